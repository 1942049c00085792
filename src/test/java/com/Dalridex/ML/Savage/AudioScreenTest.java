/*
 * Shared Robolectric tests inherited by every audio screen's test class. Before each test,
 * ScreenDriver's server is started, the AudioService is fetched and the screen is opened. The
 * helpers click views, open menus and pick row context actions, calling driver.settle() after each
 * so the services' replies reach the screen before the asserts. The context-menu groups the tests
 * use are 1 ringtone, 2 notification sound, 3 alarm, 4 share, 6 track info, 12 download, 16 pause,
 * 17 stop and 19 delete.
 */
package com.Dalridex.ML.Savage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of an audio screen, through the screen's own code with the app's services running.
 * A screen's test names the screen; its data arrays hold, in order, an asset, a second asset, a
 * remote file and a live stream ("Tone One", "Tone Three", "Tone Two", "Live Tones").
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioScreenTest
{
	/**
	 * Row positions of the first asset, the remote file and the live stream; the second asset is
	 * ASSET + 1.
	 */
	static final int ASSET = 0, REMOTE_FILE = 2, LIVE_STREAM = 3;

	ScreenDriver driver;
	Activity screen;
	AudioService audio;

	abstract Class<? extends Activity> screenClass();

	@Before
	public void openScreen() throws Exception
	{
		ScreenDriver.startServer();
		driver = new ScreenDriver();
		audio = driver.service(AudioService.class);
		screen = driver.open(screenClass());
	}

	String string(int id, Object... args)
	{
		// Formats with the screen's resources, so expected text matches what the screen shows.
		return screen.getString(id, args);
	}

	String text(int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	boolean shows(int id)
	{
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	void click(int id)
	{
		screen.findViewById(id).performClick();
		driver.settle();
	}

	Menu optionsMenu()
	{
		// The screen's toolbar carries the options menu the tests select from.
		return ((Toolbar) screen.findViewById(R.id.action_bar)).getMenu();
	}

	void menu(int id)
	{
		screen.onOptionsItemSelected(optionsMenu().findItem(id));
		driver.settle();
	}

	/** The row's context menu, as a long press builds it */
	ContextMenuBuilder contextMenu(int position)
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// Fills the menu the way the row does on a long press, so an item that is missing reflects
		// the screen's own rules.
		driver.row(position).createContextMenu(menu);
		return menu;
	}

	MenuItem item(Menu menu, int group)
	{
		// Returns the first item in the group, or null when the row leaves that action out.
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getGroupId() == group)
				return menu.getItem(i);
		return null;
	}

	void pick(int position, int group)
	{
		// Goes through the row's menu, so only actions the row offers can be chosen.
		screen.onContextItemSelected(item(contextMenu(position), group));
		driver.settle();
	}

	boolean isCurrentRow(int position)
	{
		return driver.row(position).findViewById(R.id.row_current).getVisibility() == View.VISIBLE;
	}

	void play(int position)
	{
		driver.row(position).performClick();
		driver.settle();
	}

	String toast()
	{
		// The most recent toast shown during the test.
		return ShadowToast.getTextOfLatestToast();
	}

	AudioItem track(int position)
	{
		// The adapter's own item, so a test that overwrites its uri points that row somewhere
		// else.
		return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(position);
	}

	@Test
	public void opensWithTitleControlsAndTracks()
	{
		// The title string is looked up by the name "<screen class>_activity_title", so each
		// screen is checked against its own.
		int title = screen.getResources().getIdentifier(screenClass().getSimpleName() + "_activity_title", "string",
				screen.getPackageName());
		assertEquals(string(title), screen.getTitle().toString());
		assertTrue(shows(R.id.play) && !shows(R.id.pause) && shows(R.id.prev) && shows(R.id.next));
		assertEquals("Tone One", text(driver.row(ASSET), R.id.row_title));
		assertEquals("Live Tones", text(driver.row(LIVE_STREAM), R.id.row_title));
		// Expanded from its sources, then loaded from the saved file the next time
		assertTrue(driver.wasStarted(managerAction("EXPAND")));
		// Cleared so the next checks see only the starts made by the second open.
		driver.started.clear();
		screen = driver.open(screenClass());
		assertTrue(driver.wasStarted(managerAction("LOAD")));
		assertFalse(driver.wasStarted(managerAction("EXPAND")));
		// Seven rows come back from the saved file.
		assertEquals(7, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}

	String managerAction(String action)
	{
		// Each screen's playlist manager has its own action prefix, built from the screen's class
		// name.
		return "com.Dalridex.ML.Savage." + screenClass().getSimpleName() + ".PlaylistManager.action." + action;
	}

	static String text(View row, int id)
	{
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void playPauseAndStopFollowTheService()
	{
		play(ASSET);
		assertTrue(audio.isPlaying());
		assertTrue(shows(R.id.pause) && !shows(R.id.play) && isCurrentRow(ASSET));
		// The tones last thirty seconds, shown as "0:30".
		assertEquals("0:30", text(R.id.time_total));
		assertEquals(audio.getNowPlayingText(), text(R.id.track_title));
		driver.pass(5000);
		int position = ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress();
		// Five seconds have passed; the 4000 floor leaves room for playback not starting at once.
		assertTrue(position >= 4000);
		assertEquals(TimeFormatter.format(position), text(R.id.time_current));

		click(R.id.pause);
		assertTrue(audio.isPaused() && shows(R.id.play));
		// While paused, the current time blinks: hidden after 500 ms, shown again after another
		// 500.
		driver.pass(500);
		assertFalse(shows(R.id.time_current));
		driver.pass(500);
		assertTrue(shows(R.id.time_current));

		menu(R.id.stop);
		assertTrue(audio.isStopped() && shows(R.id.play) && shows(R.id.time_current));
		// Stopping resets the clock to zero and leaves it shown.
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void previousNextAndTrackEndMoveByTheModes()
	{
		play(ASSET);
		click(R.id.next);
		assertEquals(ASSET + 1, audio.getPlaylist().getCurrentIndex());
		assertTrue(isCurrentRow(ASSET + 1));
		click(R.id.prev);
		assertTrue(isCurrentRow(ASSET));

		// Passing a whole track's length ends it, and the repeat mode decides what plays next.
		driver.pass(ScreenDriver.TRACK_MILLISECONDS);
		assertTrue("repeat off: the next track", isCurrentRow(ASSET + 1) && audio.isPlaying());
		// One press turns repeat from off to one track.
		click(R.id.indicator_repeat);
		driver.pass(ScreenDriver.TRACK_MILLISECONDS);
		assertTrue("repeat one: the same track", isCurrentRow(ASSET + 1) && audio.isPlaying());
	}

	@Test
	public void draggingTheSeekBarSeeks()
	{
		play(ASSET);
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// fromUser true makes the screen treat the change as a drag; 12000 ms shows as "0:12".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
		driver.settle();
		assertEquals(12000, audio.getCurrentPosition());
		assertEquals("0:12", text(R.id.time_current));
	}

	@Test
	public void shuffleTogglesAndIsKept()
	{
		click(R.id.indicator_shuffle);
		assertEquals(string(R.string.audio_shuffle_is_on), toast());
		// The modes are kept in the AudioActivity preferences file, whichever screen is under
		// test.
		assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
		menu(R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
	}

	android.content.SharedPreferences modes()
	{
		return screen.getSharedPreferences("com.Dalridex.ML.Savage.AudioActivity", 0);
	}

	@Test
	public void repeatCyclesOffOneAllAndIsKept()
	{
		click(R.id.indicator_repeat);
		// The first press gives one track, the second all tracks, and the third turns repeat off
		// again.
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals(string(R.string.repeating_all_songs), toast());
		click(R.id.indicator_repeat);
		assertEquals("OFF", modes().getString("REPEAT_MODE", null));
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
	}

	TextView infoField(int id)
	{
		// Fields of the most recent dialog, which is the track info once it has been shown.
		return (TextView) ShadowDialog.getLatestDialog().findViewById(id);
	}

	@Test
	public void trackInfoShowsStreamStatisticsAndFileDetails()
	{
		pick(LIVE_STREAM, 6);
		// The live stream's info holds its server statistics, opening with the online status.
		assertTrue(infoField(R.id.shoutcast_text).getText().toString()
				.startsWith(string(R.string.metadata_status_online)));
		assertEquals(View.VISIBLE, infoField(R.id.shoutcast_text).getVisibility());

		pick(ASSET, 6);
		assertEquals("Tone One", infoField(R.id.title_text).getText().toString());
		// A file has no stream statistics, so that field is hidden.
		assertEquals(View.GONE, infoField(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void anAssetThatCannotBeOpenedShowsItsTitleAndDescription()
	{
		// Points the row at an asset that doesn't exist; the info must still show what the
		// playlist knows.
		track(ASSET).uri = "missing.wav";
		pick(ASSET, 6);
		assertEquals("Tone One", infoField(R.id.title_text).getText().toString());
		assertEquals(View.VISIBLE, infoField(R.id.description_text).getVisibility());
	}

	@Test
	public void trackInfoWithNoTrackPendingFails()
	{
		// The wait dialog with no track pending, as restored after a rotation
		screen.showDialog(3);
		driver.settle();
		assertEquals(string(R.string.unable_to_get_track_info), toast());
	}

	@Test
	public void theWaitForAnAssetsInfoRestoredBeforeTheListLoadsShowsIt()
	{
		// Chosen without settling, so the info request is still pending when the state is saved.
		screen.onContextItemSelected(item(contextMenu(ASSET), 6));
		Bundle state = new Bundle();
		driver.controller.saveInstanceState(state).pause().stop().destroy();
		// Rebuilt from the saved state with its list still to load, and the wait shown again
		screen = Robolectric.buildActivity(screenClass()).setup(state).get();
		screen.showDialog(3);
		driver.settle();
		// The dialog must belong to the rebuilt screen, not to the destroyed one.
		assertSame(screen, ShadowDialog.getLatestDialog().getOwnerActivity());
		assertEquals("Tone One", infoField(R.id.title_text).getText().toString());
	}

	@Test
	public void aBadStreamPageIsAskedForOnce() throws Exception
	{
		AtomicInteger asked = new AtomicInteger();
		HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Counts every request; the page holds no statistics to read.
		other.createContext("/", exchange -> {
			asked.incrementAndGet();
			byte[] page = "<html><body>no statistics here</body></html>".getBytes();
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		other.start();
		try
		{
			track(LIVE_STREAM).uri =
					"http://127.0.0.1:" + other.getAddress().getPort() + "/stream";
			pick(LIVE_STREAM, 6);
			assertEquals(View.GONE, infoField(R.id.shoutcast_text).getVisibility());
			pick(LIVE_STREAM, 6);
			// The bad page is remembered, so the second pick doesn't ask for it again.
			assertEquals(1, asked.get());
			assertEquals("Live Tones", infoField(R.id.title_text).getText().toString());
		}
		finally
		{
			other.stop(0);
		}
	}

	@Test
	public void aSoundIsSetThroughThePermissionPrompts()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With the write-settings op denied, the screen first shows its explaining prompt.
		writeSettings(AppOpsManager.MODE_ERRORED);
		pick(ASSET, 3);
		Dialog prompt = ShadowDialog.getLatestDialog();
		((android.support.v7.app.AlertDialog) prompt).getButton(Dialog.BUTTON_POSITIVE).performClick();
		driver.settle();
		// The positive button sends the user to the system's write-settings screen, for a result.
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		writeSettings(AppOpsManager.MODE_ALLOWED);
		// Coming back with the op now allowed moves on to the storage permission request.
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		screen.onRequestPermissionsResult(3, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		driver.settle();
		// The last intent started is the SetRingtoneService job.
		Intent set = driver.started.get(driver.started.size() - 1);
		assertEquals("Tone One", ((AudioItem) set.getParcelableExtra("com.Dalridex.ML.Savage.SetRingtoneService.AUDIO_ITEM")).title);
		// Group 3 asks for the alarm sound.
		assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra("com.Dalridex.ML.Savage.SetRingtoneService.RINGTONE_TYPE", -1));
	}

	void writeSettings(int mode)
	{
		((AppOpsManager) screen.getSystemService(Activity.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				android.os.Process.myUid(), screen.getPackageName(), mode);
	}

	@Test
	public void aLiveStreamOrMissingStorageIsRefused()
	{
		// Permission and storage are in place, so only the live-stream check can refuse.
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		pick(LIVE_STREAM, 2);
		assertEquals(string(R.string.unable_to_set_live_stream, string(R.string.notification_sound)), toast());

		// With storage gone, even an asset is refused.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		pick(ASSET, 2);
		assertEquals(string(R.string.unable_to_set_no_external_storage, string(R.string.notification_sound)), toast());
	}

	@Test
	public void theRingtoneIsNotOfferedWithoutAPhone()
	{
		// Group 1 is offered with a phone and removed without one, while the alarm stays.
		assertNotNull(item(contextMenu(ASSET), 1));
		shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertNull(item(contextMenu(ASSET), 1));
		assertNotNull(item(contextMenu(ASSET), 3));
	}

	@Test
	public void aTrackOrTheNowPlayingTrackIsShared()
	{
		pick(REMOTE_FILE, 4);
		String text = shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
		// A row's share text joins its title and its URI.
		assertEquals(string(R.string.listening_to, "Tone Two http://localhost:8765/media/tone2.wav"), text);

		play(ASSET);
		menu(R.id.share);
		text = shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
		// With a track playing, the menu shares the now-playing text.
		assertEquals(string(R.string.listening_to, audio.getNowPlayingText()), text);
	}

	@Test
	public void refreshExpandsWithTheRing()
	{
		MenuItem refresh = optionsMenu().findItem(R.id.refresh);
		driver.started.clear();
		screen.onOptionsItemSelected(refresh);
		// The expanded action view is the ring shown while the manager expands; it collapses once
		// the expand is done.
		assertTrue(refresh.isActionViewExpanded());
		driver.settle();
		assertTrue(driver.wasStarted(managerAction("EXPAND")));
		assertFalse(refresh.isActionViewExpanded());

		// On restart the saved list is reloaded
		driver.started.clear();
		driver.controller.pause().stop();
		driver.settle();
		driver.controller.restart().start().resume();
		driver.settle();
		assertTrue(driver.wasStarted(managerAction("LOAD")));
	}

	@Test
	public void aScreenRebuiltWhileItsManagerLoadsShowsTheManagersList()
	{
		// The manager is still at a load, its broadcast to come, when the screen is rebuilt
		screen.getSharedPreferences("com.Dalridex.ML.Savage." + screenClass().getSimpleName() + ".PlaylistManager", 0)
				.edit().putString("STATUS", "LOADING").commit();
		// The manager's per-screen preferences hold STATUS as a PlaylistStatus name. Rebuilt while
		// that says LOADING, the screen must show the manager's list without waiting for the
		// broadcast.
		screen = driver.controller.recreate().get();
		assertEquals(7, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}

	@Test
	public void stoppingBeforeThePlayerConnectsReleasesTheBinding()
	{
		driver.controller.pause().stop().destroy();
		// Connections still bound after the first screen is gone.
		List<ServiceConnection> bound = new ArrayList<>(shadowOf(driver.app).getBoundServiceConnections());
		Robolectric.buildActivity(screenClass()).create().start().stop();
		// A screen stopped before its player connects must leave no binding of its own behind.
		assertEquals(bound, shadowOf(driver.app).getBoundServiceConnections());
	}

	@Test
	public void goToCurrentTrackSaysThereIsNone()
	{
		// Nothing has played yet.
		menu(R.id.goto_current_track);
		assertEquals(string(R.string.no_current_track), toast());
	}

	@Test
	public void aRowOffersTheCacheActionsThatApply()
	{
		ContextMenuBuilder live = contextMenu(LIVE_STREAM);
		// A live stream offers 15 but no download, and a row that isn't playing has no pause.
		assertNull(item(live, 12));
		assertNotNull(item(live, 15));
		assertNull(item(contextMenu(ASSET), 16));

		play(ASSET);
		pick(ASSET, 16);
		assertTrue(audio.isPaused());
		pick(ASSET, 17);
		assertTrue(audio.isStopped());
	}

	@Test
	public void aRemoteFileIsDownloadedAndDeleted()
	{
		AudioCacheService cache = driver.service(AudioCacheService.class);
		String uri = track(REMOTE_FILE).uri;
		pick(REMOTE_FILE, 12);
		// At most 40 settles for the download to finish.
		for (int i = 0; i < 40 && !cache.isReady(uri); i++)
			driver.settle();
		assertTrue(new File(cache.getPath(uri)).exists());
		// Group 19 deletes the cached file.
		pick(REMOTE_FILE, 19);
		assertFalse(new File(cache.getPath(uri)).exists());
	}

	@Test
	public void theCacheSyncMarksThePlayingTrack()
	{
		play(ASSET);
		String uri = audio.getCurrentItem().uri;
		// Stopping and restarting the screen runs the cache sync while the service still plays.
		driver.controller.pause().stop();
		driver.settle();
		driver.controller.restart().start().resume();
		driver.settle();
		assertEquals(CacheItem.CacheState.PLAYING, driver.service(AudioCacheService.class).getStatus(uri));
	}
}
