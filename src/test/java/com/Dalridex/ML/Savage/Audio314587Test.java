/*
 * Runs the shared audio-screen tests against Audio314587 and adds its own cases. select picks a
 * context action directly, so an action the row's menu hides can still be tried.
 */
package com.Dalridex.ML.Savage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Audio314587's own paths beside the shared jobs: the row actions on the current track only, the
 * playlist id that lets a reopened screen follow the playing track, the cache sync's saved flags,
 * the app-name share text and the no-phone refusal.
 */
public class Audio314587Test extends AudioScreenTest
{
	@Override
	Class<? extends Activity> screenClass()
	{
		return Audio314587.class;
	}

	/** Picks a context item whether or not the row's menu offers it */
	void select(int position, int group)
	{
		// The item's id carries the row position and its group carries the action.
		screen.onContextItemSelected(new ContextMenuBuilder(screen).add(group, position, 0, ""));
		driver.settle();
	}

	@Test
	public void rowPauseAndStopActOnlyOnTheCurrentTrack()
	{
		play(ASSET);
		// Groups 16 and 17 pause and stop a row, as the shared row test shows. Aimed at the second
		// row while the first plays, they leave playback running.
		select(ASSET + 1, 16);
		select(ASSET + 1, 17);
		assertTrue(audio.isPlaying());
	}

	@Test
	public void aReopenedScreenFollowsThePlayingTrack()
	{
		play(ASSET + 1);
		// Opened anew while the service still plays, so the pause button and the current-row mark
		// can only come from the service's state.
		screen = driver.open(Audio314587.class);
		assertTrue(shows(R.id.pause) && isCurrentRow(ASSET + 1));
	}

	@Test
	public void theCacheSyncKeepsTheSavedFlagWhileTheFileIsThere()
	{
		AudioCacheService cache = driver.service(AudioCacheService.class);
		String uri = track(REMOTE_FILE).uri;
		pick(REMOTE_FILE, 12);
		// At most 40 settles for the download to mark the item saved.
		for (int i = 0; i < 40 && !cache.getItem(uri).saved; i++)
			driver.settle();
		// A full stop and restart runs the cache sync while the file is on disk.
		driver.controller.stop().restart().start();
		driver.settle();
		assertTrue(cache.getItem(uri).saved);

		// With the file removed, the next sync clears the flag.
		new File(cache.getPath(uri)).delete();
		driver.controller.stop().restart().start();
		driver.settle();
		assertFalse(cache.getItem(uri).saved);
	}

	@Test
	public void sharingWithNoTrackNamesTheApp()
	{
		menu(R.id.share);
		assertEquals(string(R.string.listening_to, screen.getApplicationInfo().loadLabel(screen.getPackageManager())),
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aRingtoneIsRefusedWithoutAPhone()
	{
		shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		// The menu hides the item, but select below still chooses it to reach the refusal.
		assertNull(item(contextMenu(ASSET), 1));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		select(ASSET, 1);
		// Storage is mounted and granted, so the toast comes from the phone check, not from a
		// storage refusal.
		screen.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals(string(R.string.unable_to_set_ringtone_on_wifi), toast());
	}
}
