/*
 * Robolectric tests that drive the Audio545612 screen through its real touch paths against one
 * SoundboardService object. setUp creates the service, binds the screen to it through the shadow
 * application, launches the screen once its launcher entry is found, and clears the intents it
 * started, so later queues hold only test-caused starts. Long presses go through the context-menu
 * dialog that choose() taps, permission steps are answered by ok() and grantStorage(), and queued
 * intents reach the service only through deliver(). Actions are compared with the service's own
 * action getters rather than literal strings. Ringtone starts are checked by
 * assertSetRingtoneService, and dialog fields by text().
 */
package com.cynelia.fartsoundsprank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio545612Test {
    /**
     * Prefix of the SetRingtoneService extra keys; joined with AUDIO_ITEM, AUDIO_FOLDER and
     * RINGTONE_TYPE.
     */
    private static final String RINGTONE = "com.cynelia.fartsoundsprank.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The controller; service.get() is the single instance that both the bind and every delivered
     * start reach.
     */
    private ServiceController<SoundboardService> service;
    private ActivityController<Audio545612> controller;
    private Audio545612 activity;
    /**
     * Bumped before each delivery so startCommand receives ids 1, 2, 3 and so on.
     */
    private int startId;

    @Before
    public void setUp() {
        // Every media source reports a 1000 ms length and no preparation delay, so
        // ShadowMediaPlayer can prepare any asset the player sets.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent bind = new Intent("com.cynelia.fartsoundsprank.soundboard.action.START", null, app, SoundboardService.class);
        service = Robolectric.buildService(SoundboardService.class, bind).create();
        // Makes the screen's bindService connect to this instance instead of a new one.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoundboardService.class), service.get().onBind(bind));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        boolean listed = false;
        // Scans every launcher activity of the package, and setUp passes if any of them is this
        // screen.
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            listed |= info.activityInfo.name.equals(Audio545612.class.getName());
        }
        assertTrue(listed);
        // The same launcher intent, now aimed at this class, starts the screen through create,
        // start and resume.
        controller = Robolectric.buildActivity(Audio545612.class, launcher.setClass(app, Audio545612.class)).setup();
        activity = controller.get();
        idle();
        // Drops the START intents sent during launch, so deliver() only sees starts caused by a
        // test.
        shadowOf(app).clearStartedServices();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list's row at position, laid out as on screen. */
    private View row(int position) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Measuring and laying out first creates the view holders; without that the lookup below
        // returns null and .itemView throws.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the row and taps the entry of its menu that has the title. */
    private void choose(int position, int titleId) {
        // The long press shows the context menu as a framework AlertDialog whose list entries are
        // MenuItems. That is why this cast uses android.app.AlertDialog, not the support class
        // used in ok().
        row(position).performLongClick();
        idle();
        ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            // Entries are matched by their shown title string, and each matching entry is clicked.
            if (app.getString(titleId).equals(((MenuItem) entries.getItemAtPosition(i)).getTitle().toString())) {
                entries.performItemClick(null, i, i);
            }
        }
        idle();
    }

    /** Hands the next intent the screen started to the service, as Android would; returns its action. */
    private String deliver() {
        // Takes the oldest queued start and fails if it is not for SoundboardService.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(SoundboardService.class.getName(), intent.getComponent().getClassName());
        // Robolectric never runs onStartCommand on its own; this delivers the intent as the system
        // would.
        service.withIntent(intent).startCommand(0, ++startId);
        idle();
        // The full action is returned, so tests compare it with getPlayAction() and the other
        // getters.
        return intent.getAction();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Confirms the latest support AlertDialog, such as a permission explanation, then runs what
     * its click posted.
     */
    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Answers the screen's last permission request with a grant. */
    private void grantStorage(int requestCode) {
        // Fails if the screen's last request used another code; the ringtone path uses 1 and the
        // notification path uses 2.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The granted result is passed straight to the screen, because Robolectric does not answer
        // permission requests.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
    }

    private void assertSetRingtoneService(String title, int type) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        assertEquals(title, ((AudioItem) intent.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).title);
        // The folder extra equals the screen's simple class name.
        assertEquals("Audio545612", intent.getStringExtra(RINGTONE + "AUDIO_FOLDER"));
        assertEquals(type, intent.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
    }

    /** Points the row's sound at an asset that is not there. */
    private void missingAsset(int position) {
        ((AudioItem) ((TrackAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(position)).uri = "missing.ogg";
    }

    /**
     * Reads from whichever dialog was shown last, and throws if it has no such view.
     */
    private static String text(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheSoundsAndATapPlaysOne() {
        assertEquals("Fart 1", ((TextView) row(0)).getText().toString());
        assertEquals("Fart 2", ((TextView) row(1)).getText().toString());

        row(1).performClick();

        // The tap on row 1 must queue exactly the service's play action.
        assertEquals(service.get().getPlayAction(), deliver());
        assertTrue(service.get().isPlaying());
        assertEquals("Fart 2", service.get().getCurrentItem().title);
    }

    @Test
    public void playerButtonsPauseResumeSkipStopAndRepeat() {
        row(0).performClick();
        deliver();

        click(R.id.pause);
        assertEquals(service.get().getPauseAction(), deliver());
        assertTrue(service.get().isPaused());
        click(R.id.play);
        assertEquals(service.get().getPlayAction(), deliver());
        assertTrue(service.get().isPlaying());
        click(R.id.next);
        assertEquals(service.get().getNextAction(), deliver());
        assertEquals("Fart 2", service.get().getCurrentItem().title);
        click(R.id.prev);
        assertEquals(service.get().getPreviousAction(), deliver());
        assertEquals("Fart 1", service.get().getCurrentItem().title);
        click(R.id.stop);
        assertEquals(service.get().getStopAction(), deliver());
        assertTrue(service.get().isStopped());

        // The repeat indicator reaches the service without a started intent, so nothing is
        // delivered before these checks.
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.get().getRepeatMode());
    }

    @Test
    public void optionsMenuRepeatAllShowsCheckedThenShareStopAndGotoCurrentTrack() {
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        // Rebuilding the menu and idling lets the screen apply the checked state for the new
        // repeat mode.
        activity.invalidateOptionsMenu();
        idle();
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.get().getRepeatMode());

        row(1).performClick();
        deliver();
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.listening_to, "Fart 2"), share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.stop);
        assertEquals(service.get().getStopAction(), deliver());
        assertTrue(service.get().isStopped());

        // After the stop, goto-current-track still toasts that there is no current track.
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ringtoneAsksForWriteSettingsThenStorageThenStartsSetRingtoneService() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED makes canWrite false, so the ringtone choice first asks to open the system
        // settings screen.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);

        choose(0, R.string.audio_context_menu_ringtone);
        ok();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The settings intent names this app's package in its data.
        assertEquals("package:com.cynelia.fartsoundsprank", settings.intent.getDataString());

        // The op is allowed before the result comes back, so the screen's check on return passes
        // and it moves on to storage.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // Code 1 is the ringtone path's storage request.
        grantStorage(1);

        assertSetRingtoneService("Fart 1", RingtoneManager.TYPE_RINGTONE);
    }

    @Test
    public void notificationAsksWithARationaleAndAlarmIsSetAtOnceWhenStorageIsGranted() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With a rationale wanted, the screen shows an explanation dialog before it asks for
        // storage; ok() accepts it.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);

        choose(1, R.string.audio_context_menu_notification_sound);
        ok();
        // Code 2 is the notification path's storage request.
        grantStorage(2);
        assertSetRingtoneService("Fart 2", RingtoneManager.TYPE_NOTIFICATION);

        // Storage is already granted here, so the alarm choice starts the service with no dialog
        // and no request.
        choose(0, R.string.audio_context_menu_alarm_sound);
        assertSetRingtoneService("Fart 1", RingtoneManager.TYPE_ALARM);
    }

    @Test
    public void longPressShareSendsTheSound() {
        choose(0, R.string.audio_context_menu_share);

        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.listening_to, "Fart 1"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheTitleAndDescriptionInDialog2() {
        // Runs AsyncTask background work on the calling thread, so the tag read finishes inside
        // choose().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        choose(0, R.string.track_info_dialog_title);
        idle();

        assertEquals("Fart 1", text(R.id.title_text));
        assertEquals("A short one", text(R.id.description_text));
        // No artist tag was read, so the artist field is hidden.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsDialog2WithTheTitleOnly() {
        // The info task cannot open the asset, yet a dialog still shows the title while the
        // description stays hidden.
        missingAsset(1);

        choose(1, R.string.track_info_dialog_title);

        assertEquals("Fart 2", text(R.id.title_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.description_text).getVisibility());
    }

    @Test
    public void leavingTheScreenStopsPlayback() {
        row(0).performClick();
        deliver();

        controller.pause();

        assertEquals(service.get().getStopAction(), deliver());
        assertTrue(service.get().isStopped());
    }

    @Test
    public void aRotationKeepsPlayingAndTheErrorShown() {
        // Playing the missing Fart 2 sets the failed-file message as the status; Fart 1 then plays
        // normally.
        missingAsset(1);
        row(1).performClick();
        deliver();
        row(0).performClick();
        deliver();

        // Turning the display and recreating makes a new activity, which must be read again from
        // the controller.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        controller.recreate();
        activity = controller.get();
        idle();

        // Drains every start sent after recreation and fails if any of them is the stop action.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            assertNotEquals(service.get().getStopAction(), started.getAction());
        }
        assertTrue(service.get().isPlaying());
        // The failure status set before the rotation is still shown by the new screen.
        assertEquals(app.getString(R.string.task_file_failed_message), ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals("Fart 1", ((TextView) row(0)).getText().toString());
    }
}
