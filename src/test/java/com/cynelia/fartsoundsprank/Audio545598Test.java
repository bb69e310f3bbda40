/*
 * Drives the Audio545598 soundboard screen end to end under Robolectric, against a
 * SoundboardService instance that Robolectric builds. setUp creates the service and registers its
 * binder, so the screen's bindService reaches that instance. The helpers start the screen from its
 * launcher entry, lay out the list so its rows exist, hand each intent the screen starts to the
 * service by hand, and pick context-menu items by their titles. The tests cover the list, the
 * player buttons, the options menu, setting sounds through the write-settings and storage
 * permission steps, and the track-info dialogs, also after the screen is recreated.
 */
package com.cynelia.fartsoundsprank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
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
public class Audio545598Test {
    /**
     * Prefix of the extras the screen puts on intents for SetRingtoneService.
     */
    private static final String RINGTONE = "com.cynelia.fartsoundsprank.SetRingtoneService.";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<SoundboardService> service;
    private ActivityController<Audio545598> controller;
    private Audio545598 activity;
    /**
     * Start id passed to the service's onStartCommand; each delivered intent gets the next one.
     */
    private int startId;

    @Before
    public void setUp() {
        // Every media source reports a 1000 ms duration and no preparation delay, so playback can
        // start without real sound files.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Track-info tasks run at once; their results reach the screen when the main looper runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent bind = new Intent("com.cynelia.fartsoundsprank.soundboard.action.START", null, app, SoundboardService.class);
        service = Robolectric.buildService(SoundboardService.class, bind).create();
        // The screen's bindService then connects to this very service, which the tests query
        // directly.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoundboardService.class), service.get().onBind(bind));
    }

    /** Starts the screen from its launcher entry in the manifest. */
    private void start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        boolean listed = false;
        // The screen must be declared as a launcher activity, or the assertion below fails.
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            listed |= info.activityInfo.name.equals(Audio545598.class.getName());
        }
        assertTrue(listed);
        // setup runs the screen through create, start and resume; idling afterwards lets posted
        // work, such as the service connection, run.
        controller = Robolectric.buildActivity(Audio545598.class, launcher.setClass(app, Audio545598.class)).setup();
        activity = controller.get();
        idle();
        // The bind intent is kept with the started ones.
        shadowOf(app).clearStartedServices();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int position) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // A RecyclerView makes its view holders only on layout, so it is measured and laid out at
        // 480 by 800 before a row is looked up.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a row and picks the item with that title from the context menu it shows. */
    private void longPress(int position, int title) {
        row(position).performLongClick();
        idle();
        // Robolectric shows the context menu as an AlertDialog whose list holds the menu items.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Items are matched by their title string, so the test does not depend on their order
            // in the menu.
            if (app.getString(title).equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
                shadowOf(menu).clickOnItem(i);
            }
        }
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /** Hands the next intent the screen started to the bound service, as the system would. */
    private Intent deliver() {
        Intent intent = shadowOf(app).getNextStartedService();
        // Started services are only recorded by Robolectric, not run, so the intent is passed to
        // onStartCommand here with a new start id.
        service.withIntent(intent).startCommand(0, ++startId);
        idle();
        return intent;
    }

    private String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void clickOk(Dialog dialog) {
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void allowWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Sets the write-settings app op for this package; allowed or errored is what the screen
        // sees when it checks whether it may change system settings.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void listShowsTheTracksAndATapPlaysThroughTheBoundService() {
        start();
        assertEquals("Fart 1", ((TextView) row(0)).getText().toString());
        assertEquals("Fart 2", ((TextView) row(1)).getText().toString());

        row(1).performClick();
        // The tap on row 1 must reach the service as its play action with track index 1.
        Intent play = deliver();
        assertEquals(service.get().getPlayAction(), play.getAction());
        assertEquals(1, play.getIntExtra("com.cynelia.fartsoundsprank.extra.TRACK_INDEX", -1));
        assertTrue(service.get().isPlaying());
        assertEquals("Fart 2", service.get().getCurrentItem().title);
    }

    @Test
    public void playerButtonsActOnTheService() {
        start();
        row(0).performClick();
        deliver();
        click(R.id.pause);
        deliver();
        // Each button's intent is delivered before the state is checked, since the service acts
        // only on delivery.
        assertTrue(service.get().isPaused());
        click(R.id.play);
        deliver();
        assertTrue(service.get().isPlaying());
        click(R.id.next);
        // Next from the first track plays the second, and prev goes back to the first.
        assertEquals(service.get().getNextAction(), deliver().getAction());
        assertEquals("Fart 2", service.get().getCurrentItem().title);
        click(R.id.prev);
        assertEquals(service.get().getPreviousAction(), deliver().getAction());
        assertEquals("Fart 1", service.get().getCurrentItem().title);
        click(R.id.stop);
        deliver();
        assertTrue(service.get().isStopped());
    }

    @Test
    public void withoutAPlaylistPreviousAndNextShowErrorNoPlaylist() {
        // The manager is still loading: the screen waits for its playlist.
        app.getSharedPreferences("com.cynelia.fartsoundsprank.Audio545598.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        start();
        click(R.id.next);
        assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        click(R.id.prev);
        assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        // No button may start the service while the playlist is not there.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void optionsMenuRepeatShareStopAndGotoCurrentTrack() {
        start();
        row(0).performClick();
        deliver();
        ShadowActivity shadow = shadowOf(activity);
        int[] ids = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        // Each repeat item sets the service playlist's mode, and after the menu is rebuilt that
        // item is the checked one.
        for (int i = 0; i < ids.length; i++) {
            assertTrue(shadow.clickMenuItem(ids[i]));
            assertEquals(modes[i], service.get().getPlaylist().repeatMode);
            activity.invalidateOptionsMenu();
            idle();
            Menu menu = shadow.getOptionsMenu();
            assertTrue(menu.findItem(ids[i]).isChecked());
        }

        shadow.clickMenuItem(R.id.share);
        Intent share = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text names the track being played.
        assertEquals(app.getString(R.string.listening_to, "Fart 1"), share.getStringExtra(Intent.EXTRA_TEXT));

        shadow.clickMenuItem(R.id.stop);
        deliver();
        assertTrue(service.get().isStopped());

        shadow.clickMenuItem(R.id.goto_current_track);
        // After stop there is no current track, so going to it only shows a toast.
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressSetsSoundsThroughThePermissionStepsAndShares() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Starting with write settings not allowed forces the dialog that asks for it first.
        allowWriteSettings(false);
        start();
        longPress(0, R.string.audio_context_menu_ringtone);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request), text(ask, android.R.id.message));
        clickOk(ask);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The settings screen opens for this app's package.
        assertEquals("package:com.cynelia.fartsoundsprank", settings.intent.getDataString());

        // The user allows it and comes back; storage access is asked for next.
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(STORAGE);
        // Granting the storage permission is what lets the screen start SetRingtoneService for the
        // pending sound.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals("Fart 1", ((AudioItem) set.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).title);
        assertEquals("Audio545598", set.getStringExtra(RINGTONE + "AUDIO_FOLDER"));
        // Ringtone is type 1, the first row's item and the screen's own folder are passed along.
        assertEquals(1, set.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));

        // Both granted now: notification (2) and alarm (4) are set at once.
        longPress(1, R.string.audio_context_menu_notification_sound);
        assertEquals(2, shadowOf(app).getNextStartedService().getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
        longPress(1, R.string.audio_context_menu_alarm_sound);
        assertEquals(4, shadowOf(app).getNextStartedService().getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));

        longPress(1, R.string.audio_context_menu_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.listening_to, "Fart 2"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aDeniedPermissionSetsNothing() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Makes the screen show its reason for wanting storage access before asking for it.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        start();
        longPress(0, R.string.audio_context_menu_alarm_sound);
        Dialog rationale = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.file_save_permission_request), text(rationale, android.R.id.message));
        clickOk(rationale);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        // A denied storage permission must start no service.
        assertNull(shadowOf(app).getNextStartedService());

        // Write settings still not allowed on return from the settings screen: no storage step.
        allowWriteSettings(false);
        longPress(0, R.string.audio_context_menu_notification_sound);
        clickOk(ShadowDialog.getLatestDialog());
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // A cancelled return from the settings screen leads to no new permission request: the last
        // one is still the earlier one.
        assertEquals(request, shadowOf(activity).getLastRequestedPermission());
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** Long-press, track info: dialog 3 while the task runs, then what the task's result shows. */
    private Dialog showTrackInfo(int position) {
        longPress(position, R.string.track_info_dialog_title);
        // The progress dialog must be showing while the task has not yet reported back.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The task has already run on the direct executor; idling the main looper delivers its
        // result, which replaces the progress dialog.
        idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void trackInfoShowsProgressThenTitleAndDescription() {
        start();
        Dialog info = showTrackInfo(0);
        assertTrue(info.isShowing());
        assertEquals("Fart 1", text(info, R.id.title_text));
        // The first track's title and description fill the info dialog.
        assertEquals("A short one", text(info, R.id.description_text));
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsTaskFileFailed() {
        start();
        // A stored playlist whose sound is gone arrives from the manager.
        Audio545598_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(Audio545598.class.getName(), "Audio545598/playlist_987297_856181_545598")
                .addTracks(new String[] {"gone.ogg"}, new String[] {"Gone"}, new String[] {""}, new String[] {"asset"}).build());
        Intent loaded = new Intent("com.cynelia.fartsoundsprank.Audio545598.PlaylistManager.broadcast.PLAYLIST_LOADED");
        // The broadcast tells the screen the manager's playlist is loaded, so it shows this one.
        LocalBroadcastManager.getInstance(app).sendBroadcast(loaded.addCategory(Intent.CATEGORY_DEFAULT));
        idle();
        Dialog failed = showTrackInfo(0);
        // Opening the missing asset ends in the failure dialog instead of the info dialog.
        assertEquals(app.getString(R.string.task_file_failed_message), text(failed, android.R.id.message));
    }

    @Test
    public void leavingStopsPlaybackAndRecreationBringsTheInfoDialogBack() {
        start();
        row(0).performClick();
        deliver();
        controller.pause();
        // Pausing the screen makes it send the stop action to the service.
        assertEquals(service.get().getStopAction(), deliver().getAction());
        assertTrue(service.get().isStopped());
        controller.resume();

        showTrackInfo(1);
        // Recreation saves and restores the track info, so the second track's values must reach
        // the rebuilt dialog.
        controller.recreate();
        activity = controller.get();
        idle();
        // Android shows the saved dialog 2 again on the new screen (onCreateDialog, onPrepareDialog);
        // Robolectric's showDialog keeps no saved dialogs, so the test shows it as that restore would.
        activity.showDialog(2);
        Dialog info = shadowOf(activity).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("Fart 2", text(info, R.id.title_text));
        assertEquals("A long rumble", text(info, R.id.description_text));
    }
}
