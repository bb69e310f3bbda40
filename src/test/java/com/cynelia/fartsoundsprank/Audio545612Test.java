package com.cynelia.fartsoundsprank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class Audio545612Test {
    private static final String EXTRA = "com.cynelia.fartsoundsprank.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<SoundboardService> service;
    private ActivityController<Audio545612> controller;
    private Audio545612 activity;
    private int startId;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent bind = new Intent("com.cynelia.fartsoundsprank.soundboard.action.START", null, app, SoundboardService.class);
        service = Robolectric.buildService(SoundboardService.class, bind).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoundboardService.class), service.get().onBind(bind));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Audio545612.class);
        controller = Robolectric.buildActivity(Audio545612.class, launcher).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearStartedServices();
    }

    /** The list's row at position, laid out as on screen. */
    private View row(int position) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Hands the next intent the screen started to the service, as Android would; returns its action. */
    private String deliver() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(SoundboardService.class.getName(), intent.getComponent().getClassName());
        service.withIntent(intent).startCommand(0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
        return intent.getAction();
    }

    @Test
    public void listsTheSoundsAndATapPlaysOne() {
        assertEquals("Fart 1", ((TextView) row(0)).getText().toString());
        assertEquals("Fart 2", ((TextView) row(1)).getText().toString());

        row(1).performClick();

        assertEquals(service.get().getPlayAction(), deliver());
        assertTrue(service.get().isPlaying());
        assertEquals("Fart 2", service.get().getCurrentItem().title);
    }
}
