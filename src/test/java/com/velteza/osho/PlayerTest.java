/*
 * Drives Player end to end under Robolectric against the packaged catalogue and a python3
 * http.server that serves stubs/media at MEDIA_SERVER. Before each test, the static playlist is
 * emptied, the three wav URLs are registered with ShadowMediaPlayer as 60 s tracks that prepare in
 * 500 ms, and one real MusicService is made the target of bindService. The main looper is paused,
 * and the helpers run queued work with idle, so anything timed, such as preparing or progress
 * updates, happens only when a test idles long enough.
 */
package com.velteza.osho;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// The jobs, through Player as the app joins it; the host binds MusicService and knows the media's length
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	/**
	 * The playing titles Player shows for the files Discourse 01 and Discourse 02 under Hindi,
	 * Talks A, Volume 1.
	 */
	static final String FIRST = "Discourse 01-Talks A", SECOND = "Discourse 02-Talks A";
	Application app;
	ActivityController<Player> controller;
	Player player;
	ListView list;

	@Before
	public void start() {
		app = RuntimeEnvironment.getApplication();
		// The list is static, so without this, tracks queued by one test would still be there in
		// the next.
		new SongsManager().clearList();
		for (String file : new String[] { "one.wav", "two.wav", "three.wav" }) {
			// Lets ShadowMediaPlayer accept each URL as 60000 ms long and ready 500 ms after
			// prepareAsync, which is why tests idle 600 ms after starting a track.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Utilities.MEDIA_SERVER + file),
					new ShadowMediaPlayer.MediaInfo(60000, 500));
		}
		MusicService service = Robolectric.buildService(MusicService.class).create().get();
		// Robolectric does not create services on bindService; this hands Player's connection this
		// instance's binder, so the test and Player drive the same service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class), service.onBind(null));
		controller = Robolectric.buildActivity(Player.class).setup();
		player = controller.get();
		// Runs the work that setup posted, such as the service connection callback, before the
		// list is read.
		idle(0);
		list = player.findViewById(R.id.listView);
	}

	void idle(long ms) {
		// idleFor advances the paused main looper's clock and runs everything that falls due,
		// including MediaPlayer prepare and completion callbacks.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	List<String> rows() {
		// Lays out the adapter's rows so getChildAt sees them; every row must be a TextView.
		shadowOf(list).populateItems();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(((TextView) list.getChildAt(i)).getText().toString());
		}
		return rows;
	}

	void tap(String... path) {
		for (String row : path) {
			// Each row is looked up by its text after the previous tap has refreshed the list, so
			// a path must name visible rows from the top down.
			shadowOf(list).performItemClick(rows().indexOf(row));
			idle(0);
		}
	}

	String text(int id) {
		return ((TextView) player.findViewById(id)).getText().toString();
	}

	int icon(int id) {
		// Compares icons by the drawable resource they were made from, so play and pause are
		// checked as R.drawable ids.
		return shadowOf(((ImageButton) player.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	void click(int id) {
		player.findViewById(id).performClick();
		idle(0);
	}

	// Opens a file's context menu and picks an entry; Play and the others start playback (prepared after 500 ms)
	void menu(String file, String entry) {
		tap(file);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		List<String> entries = new ArrayList<>();
		for (int i = 0; i < shadowOf(menu).getAdapter().getCount(); i++) {
			entries.add(shadowOf(menu).getAdapter().getItem(i).toString());
		}
		// Every file menu must offer these four entries in this order, which lets an entry be
		// picked by its text.
		assertEquals(Arrays.asList("Play", "Add to Playlist", "Add All to Playlist", "Download"), entries);
		shadowOf(menu).clickOnItem(entries.indexOf(entry));
		idle(0);
	}

	void playFirst() {
		tap("Hindi", "Talks A", "Volume 1");
		// Queues Discourse 01 and Discourse 02, then idles past preparation, leaving FIRST playing
		// at playlist index 0 and SECOND at index 1.
		menu("Discourse 01", "Add All to Playlist");
		idle(600);
	}

	MusicService service() {
		return player.mService;
	}

	@Test
	public void startShowsTopFoldersNotificationAndBindsService() {
		assertEquals(app.getString(R.string.Title), text(R.id.songTitle));
		assertEquals(Arrays.asList("Hindi", "English"), rows());
		assertTrue(player.findViewById(R.id.adView) instanceof AdView);
		assertEquals(0, service().playlistSize());
		// Notification id 1 must carry PendingIntents whose saved actions come in this order,
		// which notificationActionsDriveTheService relies on as indexes 0, 1 and 2.
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		List<String> actions = new ArrayList<>();
		for (Notification.Action action : notification.actions) {
			actions.add(shadowOf(action.actionIntent).getSavedIntent().getAction());
		}
		assertEquals(Arrays.asList("PREVIOUS", "PLAY", "NEXT"), actions);
	}

	@Test
	public void browseDownTheLevelsToAFileMenu() {
		// A long press or context-menu request on a folder row must open no dialog.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		list.showContextMenuForChild(list.getChildAt(0));
		assertNull(ShadowDialog.getLatestDialog());
		tap("Hindi");
		assertEquals("Hindi", text(R.id.songTitle));
		assertEquals(Arrays.asList("Talks A", "Talks B"), rows());
		tap("Talks A");
		assertEquals(Arrays.asList("Volume 1", "Volume 2"), rows());
		tap("Volume 1");
		assertEquals("Volume 1", text(R.id.songTitle));
		assertEquals(Arrays.asList("Discourse 01", "Discourse 02"), rows());
		menu("Discourse 02", "Download");
	}

	@Test
	public void backGoesUpAndHomeReturnsToTop() {
		tap("Hindi", "Talks A", "Volume 1");
		player.onBackPressed();
		assertEquals(Arrays.asList("Volume 1", "Volume 2"), rows());
		player.onBackPressed();
		assertEquals("Hindi", text(R.id.songTitle));
		click(R.id.playerButton);
		assertEquals("Playlist", text(R.id.songTitle));
		player.onBackPressed();
		assertEquals(Arrays.asList("Talks A", "Talks B"), rows());
		tap("Talks B");
		click(R.id.homeButton);
		assertEquals(Arrays.asList("Hindi", "English"), rows());
		// At the top level, back moves the task to the background instead of finishing the
		// activity.
		assertFalse(shadowOf(player).isTaskMovedToBack());
		player.onBackPressed();
		assertTrue(shadowOf(player).isTaskMovedToBack());
	}

	@Test
	public void playStreamsTheFile() {
		tap("Hindi", "Talks A", "Volume 1");
		menu("Discourse 01", "Play");
		AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Loading", shadowOf(loading).getTitle());
		assertTrue(loading.isShowing());
		// 600 ms covers the 500 ms preparation, so onPrepared has started playback and the
		// broadcast with IS_PREPARING false has closed the dialog.
		idle(600);
		assertFalse(loading.isShowing());
		assertEquals(FIRST, text(R.id.playingTitle));
		assertEquals(R.drawable.ic_pause, icon(R.id.btnPlay));
		assertEquals(Arrays.asList(FIRST), rows());
		// Two more seconds of playback give 0:02, and about 2100 of 60000 ms through
		// getProgressPercentage gives integer 3.
		idle(2000);
		assertEquals("1:00", text(R.id.songTotalDurationLabel));
		assertEquals("0:02", text(R.id.songCurrentDurationLabel));
		assertEquals(3, ((SeekBar) player.findViewById(R.id.songProgressBar)).getProgress());
	}

	@Test
	public void addAndAddAllQueueAndStartTheFirst() {
		tap("Hindi", "Talks A", "Volume 1");
		menu("Discourse 02", "Add to Playlist");
		assertEquals("Added to Playlist!", ShadowToast.getTextOfLatestToast());
		// Adding to an empty playlist also starts that track, so SECOND becomes the playing title.
		idle(600);
		assertEquals(SECOND, text(R.id.playingTitle));
		player.onBackPressed();
		menu("Discourse 01", "Add All to Playlist");
		idle(600);
		// Add All appends every file of the folder, even one already queued, and leaves the
		// playing track alone.
		assertEquals(Arrays.asList(SECOND, FIRST, SECOND), rows());
		assertEquals(SECOND, text(R.id.playingTitle));
	}

	@Test
	public void playlistViewListsAndPlaysTheQueue() {
		click(R.id.playerButton);
		assertEquals("Please add Discourse to Play!", ShadowToast.getTextOfLatestToast());
		click(R.id.playingTitle);
		assertEquals(app.getString(R.string.Title), text(R.id.songTitle));
		playFirst();
		shadowOf(list).performItemClick(1);
		idle(600);
		assertEquals(SECOND, text(R.id.playingTitle));
	}

	@Test
	public void controlsDriveTheService() {
		playFirst();
		click(R.id.btnPlay);
		assertEquals(R.drawable.ic_play, icon(R.id.btnPlay));
		click(R.id.btnPlay);
		assertEquals(R.drawable.ic_pause, icon(R.id.btnPlay));
		int at = service().getCurrentPosition();
		click(R.id.btnForward);
		// click idles without advancing the clock, so the position moves only by the 5000 ms step
		// each way.
		assertEquals(at + 5000, service().getCurrentPosition());
		click(R.id.btnBackward);
		assertEquals(at, service().getCurrentPosition());
		click(R.id.btnNext);
		idle(600);
		assertEquals(SECOND, text(R.id.playingTitle));
		click(R.id.btnPrevious);
		idle(600);
		assertEquals(FIRST, text(R.id.playingTitle));
	}

	@Test
	public void seekBarMovesTheTrack() {
		playFirst();
		SeekBar bar = player.findViewById(R.id.songProgressBar);
		player.onStartTrackingTouch(bar);
		bar.setProgress(50);
		// Player seeks when tracking stops: 50 of 60000 ms through progressToTimer gives 30000.
		player.onStopTrackingTouch(bar);
		idle(0);
		assertEquals(30000, service().getCurrentPosition());
		// 200 ms lets Player's periodic update refresh the label to the new position.
		idle(200);
		assertEquals("0:30", text(R.id.songCurrentDurationLabel));
	}

	@Test
	public void notificationActionsDriveTheService() throws Exception {
		playFirst();
		Notification.Action[] actions = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1).actions;
		// Index 2 is NEXT, 0 is PREVIOUS and 1 is PLAY, as the start test asserts.
		actions[2].actionIntent.send();
		idle(600);
		assertEquals(SECOND, text(R.id.playingTitle));
		actions[0].actionIntent.send();
		idle(600);
		assertEquals(FIRST, text(R.id.playingTitle));
		actions[1].actionIntent.send();
		idle(0);
		assertEquals(R.drawable.ic_play, icon(R.id.btnPlay));
		// The screen made anew while a track loads shows it loaded, and takes each action once
		actions[2].actionIntent.send();
		// With only idle(0), NEXT's track is still preparing when the activity is recreated, and
		// the 600 ms after that finishes it.
		idle(0);
		player = controller.recreate().get();
		idle(600);
		assertEquals(SECOND, text(R.id.playingTitle));
		int toasts = ShadowToast.shownToastCount();
		actions[0].actionIntent.send();
		idle(600);
		// Exactly one more toast: a receiver left over from the old Player would show a second.
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals(FIRST, text(R.id.playingTitle));
	}

	// The media server stand-in runs for every test but the offline part of the network check
	static Process server;

	/**
	 * Launches python3's http.server on MEDIA_SERVER's host and port, serving stubs/media, then
	 * tries to connect every 100 ms for up to 100 tries until the port answers.
	 */
	@BeforeClass
	public static void startMediaServer() throws Exception {
		URI uri = URI.create(Utilities.MEDIA_SERVER);
		server = new ProcessBuilder("python3", "-m", "http.server", "" + uri.getPort(), "--bind", uri.getHost(),
				"-d", "stubs/media").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket(uri.getHost(), uri.getPort())) {
				break;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopMediaServer() throws Exception {
		server.destroy();
		// waitFor returns only after the process has exited, so the network test can start a new
		// server on the same port.
		server.waitFor();
	}

	// Waits for the network check's answer to reach the main looper
	void awaitNetworkCheck() throws InterruptedException {
		// The check answers from its own thread, so the test sleeps in 10 ms steps for up to 3 s
		// while the main looper has nothing due, then runs the message.
		for (int i = 0; i < 300 && shadowOf(getMainLooper()).isIdle(); i++) {
			Thread.sleep(10);
		}
		idle(0);
	}

	@Test
	public void downloadSavesTheFileOrToastsFailure() throws IOException {
		tap("Hindi", "Talks A", "Volume 1");
		menu("Discourse 01", "Download");
		List<Intent> started = shadowOf(app).getAllStartedServices();
		// Robolectric only records started services, so the last recorded intent is run through
		// handleIntent on this thread.
		Intent intent = started.get(started.size() - 1);
		assertEquals(FIRST, intent.getStringExtra("filename"));
		Robolectric.buildIntentService(DownloadService.class, intent).create().handleIntent();
		idle(0);
		assertEquals("Download Started...", ShadowToast.getTextOfLatestToast());
		File saved = new File(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), FIRST);
		// The saved file must match the served one byte for byte; the catalogue points Discourse
		// 01 at one.wav.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/media/one.wav")), Files.readAllBytes(saved.toPath()));
		// The server lacks this file, so openStream throws, the service broadcasts
		// RESULT_CANCELED, and Player toasts the failure.
		intent.putExtra("urlpath", Utilities.MEDIA_SERVER + "missing.wav");
		Robolectric.buildIntentService(DownloadService.class, intent).create().handleIntent();
		idle(0);
		assertEquals("Download failed!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void networkCheckWarnsOnlyWithoutTheServer() throws Exception {
		tap("Hindi", "Talks A", "Volume 1");
		menu("Discourse 01", "Download");
		awaitNetworkCheck();
		assertNotEquals("Internet not available!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Stopping the server makes the next check fail to connect; finally restarts it so later
		// tests and stopMediaServer find it running.
		stopMediaServer();
		try {
			menu("Discourse 01", "Download");
			awaitNetworkCheck();
			assertEquals("Internet not available!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
			assertEquals("Internet not available!", text(R.id.playingTitle));
		} finally {
			startMediaServer();
		}
	}

	@Test
	public void shareOpensAChooser() {
		click(R.id.shareButton);
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertNotNull(send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void rateOpensMarketElseWebStore() {
		click(R.id.rateButton);
		assertEquals("market", shadowOf(app).getNextStartedActivity().getData().getScheme());
		shadowOf(app).checkActivities(true);
		Uri web = Uri.parse("http://play.google.com/store/apps/details?id=com.velteza.osho");
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
		click(R.id.rateButton);
		assertEquals(web, shadowOf(app).getNextStartedActivity().getData());
	}

	@Test
	public void catalogueQueriesGiveDistinctEntriesOfOneFolder() {
		DataAdapter catalogue = player.adapter_ob;
		// Player has already filled the table, so this call must add nothing; a single row for
		// Volume 2 in queryFiles shows no duplicates.
		catalogue.insertRowsProd();
		Cursor top = catalogue.queryFolder1();
		assertEquals(2, top.getCount());
		assertTrue(top.getColumnIndex("_id") >= 0);
		assertEquals(2, catalogue.queryFolder3("Hindi", "Talks A").getCount());
		// The quoted value is bound as a parameter, so it matches no folder instead of widening
		// the WHERE clause.
		assertEquals(0, catalogue.queryFolder2("Hindi' OR '1'='1").getCount());
		Cursor files = catalogue.queryFiles("Hindi", "Talks A", "Volume 2");
		assertTrue(files.moveToFirst());
		assertEquals(1, files.getCount());
		assertEquals("Discourse 03", files.getString(files.getColumnIndex(DataOpenHelper.FILE_NAME)));
		assertEquals(Utilities.MEDIA_SERVER + "three.wav", files.getString(files.getColumnIndex(DataOpenHelper.FILE_URL)));
	}

	@Test
	public void timeLabelsAndProgressMath() {
		Utilities utils = new Utilities();
		assertEquals("1:02:03", utils.milliSecondsToTimer(3723000));
		assertEquals("1:05", utils.milliSecondsToTimer(65000));
		assertEquals(25, utils.getProgressPercentage(15000, 60000));
		assertEquals(0, utils.getProgressPercentage(5, 0));
		assertEquals(15000, utils.progressToTimer(25, 60000));
	}

	@Test
	public void trackEndsIntoNextAndStepsStayInsidePlaylistAndTrack() {
		playFirst();
		click(R.id.btnPrevious);
		assertEquals(FIRST, text(R.id.playingTitle));
		// PREVIOUS at index 0 did nothing; FIRST ends 60000 ms after it started at 500 ms, and
		// onCompletion moves to SECOND within this idle.
		idle(60600);
		assertEquals(SECOND, text(R.id.playingTitle));
		click(R.id.btnNext);
		assertEquals(SECOND, text(R.id.playingTitle));
		click(R.id.btnBackward);
		// SECOND has played about 200 ms, and max(200 - 5000, 0) gives 0.
		assertEquals(0, service().getCurrentPosition());
		service().seekTo(58000);
		idle(0);
		click(R.id.btnForward);
		// 58000 + 5000 is clamped to the 60000 ms duration.
		assertEquals(60000, service().getCurrentPosition());
	}
}
