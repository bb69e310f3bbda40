/*
 * Robolectric tests that drive the Audio545608 screen against a real SoundboardService object.
 * setUp creates the service, registers its binder so the screen's bind reaches that same object,
 * and then launches the screen from its launcher intent. Intents the screen starts toward the
 * player are only queued by the shadow application. deliverToPlayer hands the oldest one to the
 * service controller, so each test clicks, delivers and then checks the service's state. Rows are
 * read only after a forced layout pass, and the main looper is idled after each step so that
 * posted callbacks run.
 */
package com.cynelia.fartsoundsprank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio545608Test {
	/**
	 * Prefix of broadcast extra keys; the rotation test joins it with "ERROR_MESSAGE".
	 */
	private static final String EXTRA = "com.cynelia.fartsoundsprank.extra.";
	/**
	 * Prefix of the SetRingtoneService extra keys; joined with AUDIO_ITEM, AUDIO_FOLDER and
	 * RINGTONE_TYPE.
	 */
	private static final String RINGTONE = "com.cynelia.fartsoundsprank.SetRingtoneService.";

	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<SoundboardService> serviceController;
	/**
	 * Same object that serviceController created and bound, so state checks here see what
	 * delivered intents did.
	 */
	private AudioService service;
	private ActivityController<Audio545608> controller;
	private Audio545608 activity;
	/**
	 * Bumped before each delivery so startCommand gets ids 1, 2, 3 and so on.
	 */
	private int startId;

	@Before
	public void setUp() {
		// Gives ShadowMediaPlayer info for any data source: 1000 ms long and ready with no delay,
		// so every asset the player sets can be prepared.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The screen binds the real player.
		Intent bind = new Intent("com.cynelia.fartsoundsprank.soundboard.action.START", null, app, SoundboardService.class);
		serviceController = Robolectric.buildService(SoundboardService.class, bind).create();
		service = serviceController.get();
		// Without this, the screen's bindService would not connect to the service created above.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoundboardService.class), service.onBind(bind));
		// The screen starts from its launcher entry and binds the player.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, Audio545608.class.getName());
		// Fails unless the manifest gives exactly one launcher entry for this class.
		assertEquals(1, app.getPackageManager().queryIntentActivities(launcher, 0).size());
		controller = Robolectric.buildActivity(Audio545608.class, launcher).setup();
		activity = controller.get();
		idle();
		// The screen also starts the service with START; consuming it here leaves only intents
		// caused by each test's own actions in the queue.
		assertEquals("com.cynelia.fartsoundsprank.soundboard.action.START", shadowOf(app).getNextStartedService().getAction());
	}

	private void idle() {
		// Runs everything queued on the paused main looper, such as service connections, toasts
		// and dialog callbacks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View row(int position) {
		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		// A RecyclerView that has never been measured and laid out has no child views, so
		// findViewByPosition would return null; 480x800 leaves room for the first rows.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 800);
		return recycler.getLayoutManager().findViewByPosition(position);
	}

	/** Hands the screen's next start of the player to the player; returns its action. */
	private String deliverToPlayer() {
		// Takes the oldest queued start and fails if it is not addressed to SoundboardService.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(SoundboardService.class.getName(), intent.getComponent().getClassName());
		// Robolectric does not call onStartCommand by itself; this runs it, as the system would.
		serviceController.withIntent(intent).startCommand(0, ++startId);
		idle();
		// Strips the shared action prefix, so that for example ".../audio.action.PLAY" comes back
		// as "PLAY".
		return intent.getAction().substring("com.cynelia.fartsoundsprank.audio.action.".length());
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	/** The long-press menu item of a row, as the screen builds it. */
	private MenuItem contextItem(int position, int group) {
		// Building a fresh menu lets the row's context-menu code run without a real long press.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(position).createContextMenu(menu);
		// Returns the first item in the group, or null if the row adds none. In these tests group
		// 1 leads to ringtone type 1, groups 2 and 3 to types 2 and 4, group 4 to a share, and
		// group 6 to track info.
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	@Test
	public void listShowsTheTracksAndATapPlaysOne() {
		// Each row view is itself the TextView that shows the title.
		assertEquals("Fart 1", ((TextView) row(0)).getText().toString());
		assertEquals("Fart 2", ((TextView) row(1)).getText().toString());

		row(1).performClick();
		// A row tap only queues a start; the service plays once it is delivered.
		assertEquals("PLAY", deliverToPlayer());
		assertTrue(service.isPlaying());
		assertEquals("Fart 2", service.getCurrentItem().title);
	}

	@Test
	public void playerButtons() {
		row(0).performClick();
		deliverToPlayer();
		click(R.id.pause);
		assertEquals("PAUSE", deliverToPlayer());
		assertTrue(service.isPaused());
		click(R.id.play);
		assertEquals("PLAY", deliverToPlayer());
		assertTrue(service.isPlaying());
		click(R.id.next);
		assertEquals("NEXT", deliverToPlayer());
		assertEquals("Fart 2", service.getCurrentItem().title);
		click(R.id.prev);
		assertEquals("PREVIOUS", deliverToPlayer());
		assertEquals("Fart 1", service.getCurrentItem().title);
		click(R.id.stop);
		assertEquals("STOP", deliverToPlayer());
		assertTrue(service.isStopped());

		// The repeat indicator changes the mode without any started intent, so nothing is
		// delivered here.
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void optionsMenu() {
		// Nothing has played yet, so there is no current track to go to.
		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

		row(0).performClick();
		deliverToPlayer();
		shadowOf(activity).clickMenuItem(R.id.share);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Fart 1", share.getStringExtra(Intent.EXTRA_TEXT));

		// The options-menu stop takes the same STOP path as the stop button.
		shadowOf(activity).clickMenuItem(R.id.stop);
		assertEquals("STOP", deliverToPlayer());
		assertTrue(service.isStopped());
	}

	@Test
	public void longPressSetsRingtoneThroughThePermissionStepsAndShares() {
		// Storage must read as mounted for the ringtone steps to go on.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The app op is left to the WRITE_SETTINGS permission, not yet granted.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
		// With the op on MODE_DEFAULT, canWrite falls back to the WRITE_SETTINGS permission, which
		// is not yet held.
		assertFalse(Settings.System.canWrite(app));
		activity.onContextItemSelected(contextItem(1, 1));
		// May the app change system settings? The system's screen answers yes.
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The system settings screen is started for a result, so the screen can check again when
		// it returns.
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
		assertTrue(Settings.System.canWrite(app));
		// The grant above must come before this result, or the screen would still see canWrite as
		// false.
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		// Then storage is asked for and granted.
		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Robolectric does not answer permission requests, so the result is passed to the screen
		// directly.
		activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		Intent set = shadowOf(app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals("Fart 2", ((AudioItem) set.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).title);
		assertEquals("Audio545608", set.getStringExtra(RINGTONE + "AUDIO_FOLDER"));
		assertEquals(1, set.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));

		// With both granted, notification and alarm go straight to the service.
		activity.onContextItemSelected(contextItem(0, 2));
		// Storage and settings are already granted, so the service starts at once with type 2, and
		// then with type 4 for the alarm.
		assertEquals(2, shadowOf(app).getNextStartedService().getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
		activity.onContextItemSelected(contextItem(0, 3));
		assertEquals(4, shadowOf(app).getNextStartedService().getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));

		activity.onContextItemSelected(contextItem(0, 4));
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Fart 1", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** Long-press "Track info" on a row; waits for the tag task and returns the dialog shown then. */
	private Dialog trackInfo(int position) throws Exception {
		// Group 6 is track info, which reads the tags in pendingTask.
		activity.onContextItemSelected(contextItem(position, 6));
		// Waits for the background work so its result is posted to the main looper; the idle below
		// then runs it.
		if (activity.pendingTask != null) {
			((AsyncTask<?, ?, ?>) activity.pendingTask).get(10, TimeUnit.SECONDS);
		}
		idle();
		// May be null or a dialog from an earlier step, which is why callers check its type.
		return ShadowDialog.getLatestDialog();
	}

	private String dialogText(Dialog dialog, int id) {
		View view = dialog.findViewById(id);
		// A hidden field reads as null, so an absent tag can be asserted with assertNull.
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
	}

	@Test
	public void trackInfoShowsTitleAndDescription() throws Exception {
		Dialog dialog = trackInfo(1);
		assertTrue(dialog instanceof AlertDialog);
		assertTrue(dialog.isShowing());
		assertEquals("Fart 2", dialogText(dialog, R.id.title_text));
		assertEquals("A long rumble", dialogText(dialog, R.id.description_text));
		assertNull(dialogText(dialog, R.id.artist_text));
	}

	@Test
	public void trackInfoOfAMissingFileToastsTheError() throws Exception {
		// Changes the adapter's item in place, before the info task opens the sound.
		AudioItem item = (AudioItem) ((TrackAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(0);
		item.uri = "gone.ogg";
		// On the failure path a toast is shown and no AlertDialog; a null dialog also fails
		// instanceof.
		assertFalse(trackInfo(0) instanceof AlertDialog);
		assertEquals(app.getString(R.string.error_trying_to_get_track_information_param, "Fart 1"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aRotationKeepsPlaybackAndTheStatusAndLeavingStopsIt() {
		row(0).performClick();
		deliverToPlayer();
		// A message of the player is the screen's status.
		String message = app.getString(R.string.task_file_failed_message);
		// The local broadcast carries an error message that the screen shows in its track title
		// view.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.cynelia.fartsoundsprank.broadcast.ERROR")
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "ERROR_MESSAGE", message));
		// A rotation recreates the screen: the sound plays on, the status stays.
		RuntimeEnvironment.setQualifiers("+land");
		controller.recreate();
		activity = controller.get();
		idle();
		// The new screen sends one START and then nothing more, in particular no STOP, so playback
		// goes on.
		assertEquals("com.cynelia.fartsoundsprank.soundboard.action.START", shadowOf(app).getNextStartedService().getAction());
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(service.isPlaying());
		assertEquals(message, ((TextView) activity.findViewById(R.id.track_title)).getText().toString());

		// Leaving the screen stops it.
		controller.pause();
		assertEquals("STOP", deliverToPlayer());
		assertTrue(service.isStopped());
	}
}
