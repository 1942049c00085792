package com.Dalridex.ML.Savage;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Shows the track list, drives AudioService for playback, reads cache state from
 * AudioCacheService, loads, expands and saves the playlist through Audio314578_PlaylistManager,
 * and sets ringtone, notification and alarm sounds through SetRingtoneService. Track info is
 * shown by the companions Audio314578_TrackInfoResultListener (stream statistics),
 * Audio314578_TrackMetadataCallback (a file's tags), Audio314578_ShowTrackInfoRunnable (title and
 * description only) and Audio314578_UnableTrackInfoRunnable (failure).
 */
public class Audio314578 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static final String PLAYLIST_ID = "Audio314578/playlist_794989_697570_314578";
	private static final String PLAYLIST_FILE = "Audio314578_playlist.json";
	private static final String MANAGER = "com.Dalridex.ML.Savage.Audio314578.PlaylistManager";
	private static final String EXTRA = "com.Dalridex.ML.Savage.PlaylistManager.extra.";
	/** A saved playlist is reloaded while it is at most a day old */
	private static final long MAX_AGE_MILLISECONDS = 86400000L;

	private static ActivityHelper activityHelper = new ActivityHelper();

	private ImageButton playButton, pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView, trackTitleView;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private AudioService audioService;
	private boolean serviceBound, serviceStartRequested;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService cacheService;
	private CacheStateSyncTask cacheStateSyncTask;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private String statusText;
	private int themeIndex = -1;

	// Track info dialog (2) and its wait dialog (3); the companions fill these fields
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	boolean showingTrackInfo;
	AudioItem pendingTrackInfoItem;
	TrackInfoLoader trackInfoTask;
	/** The URI of the last live stream whose statistics page was not one */
	volatile String lastBadStatsUri;

	// A ringtone request waiting for a permission: its request code (1 ringtone, 2 notification,
	// 3 alarm) and the track position; -1 when none waits
	private int pendingRequestCode = -1, pendingPosition = -1;

	private boolean playlistExpandable, startProgressWhenReady, needRefreshAction;
	private MenuItem refreshMenuItem;
	private Playlist playlist;
	private Toast toast;

	private int accentColor = 0xDFFFFFFF, inactiveTint = 0xDFFFFFFF;

	private final Handler handler = new Handler();
	private boolean blinkOn;
	/** Blinks the current time while playback is paused */
	private Blinker blinkTimer = new Blinker(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	private ServiceConnection playbackConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				blinkTimer.start();
			// Share the service's instance of this list, or hand it this one
			Playlist servicePlaylist = audioService.getPlaylist();
			boolean serviceHasList = (servicePlaylist != null && servicePlaylist.size() != 0);
			if (playlist != null && (!serviceHasList || playlist.isSameAs(servicePlaylist))) {
				if (serviceHasList) {
					playlist = servicePlaylist;
					((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
				}
				else
					audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);
			}
			updateShuffleAndRepeatIcons();
		}

		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheService.requestFile("Audio314578_cache.dat");
			// Sync the rows' cache state with the service
			cacheStateSyncTask = new CacheStateSyncTask();
			cacheStateSyncTask.execute();
		}

		public void onServiceDisconnected(ComponentName className) {
			cacheService = null;
		}
	};

	/** Moves the seek bar and time once a second while playing */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null && seekBar != null) {
				int seekPosition = audioService.getCurrentPosition();
				seekBar.setProgress(seekPosition);
				setCurrentTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	private SharedPreferences getModePreferences() {
		return getSharedPreferences("com.Dalridex.ML.Savage.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.valueOf(getModePreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	private Playlist.ShuffleMode getShuffleMode() {
		return Playlist.ShuffleMode.valueOf(getModePreferences().getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name()));
	}

	/** Sets the shuffle mode of the local and the service's playlist and stores it, with a toast */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// Don't shuffle the same playlist twice
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && !servicePlaylist.isSameInstance(playlist))
				servicePlaylist.shuffle();
		}
		updateShuffleIcon(shuffleMode);
		getModePreferences().edit().putString("PLAYLIST_MODE", shuffleMode.name()).commit();
		showToast(message);
	}

	/** Sets the repeat mode of the service and the local playlist and stores it, with a toast */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIcon(repeatMode);
		getModePreferences().edit().putString("REPEAT_MODE", repeatMode.name()).commit();
		showToast(message);
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setColorFilter(shuffleMode == Playlist.ShuffleMode.SHUFFLE ? accentColor : inactiveTint,
					PorterDuff.Mode.SRC_IN);
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setImageResource(repeatMode == Playlist.RepeatMode.ONE_TRACK
					? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
			repeatIndicator.setColorFilter(repeatMode == Playlist.RepeatMode.OFF ? inactiveTint : accentColor,
					PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateShuffleAndRepeatIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/** Without the menu item yet, the ring starts when onCreateOptionsMenu makes it */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	private void showCurrentTime() {
		blinkTimer.stop();
		if (currentTimeView != null)
			currentTimeView.setVisibility(View.VISIBLE);
	}

	/** True when the service holds a playlist isSameAs this one, whether or not sound is playing */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private void setCurrentTimeText(String timeString) {
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeString);
	}

	private void setTrackTitle(String message) {
		statusText = message;
		if (trackTitleView == null)
			trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(message);
	}

	/** The pause button shows only while the service plays this list; otherwise play shows */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isPlayingPlaylist = (isPlaying && isPlaylistPlaying());
		if (playButton != null)
			playButton.setVisibility(isPlayingPlaylist ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(isPlayingPlaylist ? View.VISIBLE : View.GONE);
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One toast is reused, so a new message replaces one still showing
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			toast.setText(message);
			toast.show();
		}
	}

	/** Tints the controls with an accent colour, or Color.WHITE (-1) for the toolbar theme's */
	private void applyThemeColors(int designatedMainColor) {
		int toolbarTheme = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
		if (designatedMainColor != Color.WHITE)
			accentColor = designatedMainColor;
		else if (toolbarTheme != 0)
			accentColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, toolbarTheme));
		inactiveTint = (toolbarTheme != 0
				? ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor) : accentColor);
		for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next }) {
			ImageView button = findViewById(id);
			if (button != null)
				button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		for (int id : new int[] { R.id.track_title, R.id.time_current, R.id.time_total }) {
			TextView text = findViewById(id);
			if (text != null)
				text.setTextColor(accentColor);
		}
		updateShuffleAndRepeatIcons();
	}

	private void resetSeekBar() {
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/** Shows the service's track, position and duration while it plays this list, else disables */
	private void updateSeekBar() {
		// Looked up again, because onStop clears the field
		seekBar = findViewById(R.id.seekbar);
		if (seekBar == null)
			return;
		if (audioService != null && isPlaylistPlaying()) {
			seekBar.setEnabled(true);
			if (audioService.hasCurrentTrack()) {
				seekBar.setMax(audioService.getDuration());
				// onStop and playTrackAt clear the title view so that it shows the service's text
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int seekPosition = audioService.getCurrentPosition();
				seekBar.setProgress(seekPosition != -1 ? seekPosition : 0);
				setCurrentTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
				int totalTime = audioService.getDuration();
				((TextView) findViewById(R.id.time_total)).setText(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");
				if (audioService.isPlaying()) {
					seekBar.removeCallbacks(progressUpdater);
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
				seekBar.setProgress(0);
			updatePlayPauseButtons(audioService.isPlaying());
		}
		else
			seekBar.setEnabled(false);
	}

	private void notifyTrackList() {
		if (recyclerView.getAdapter() != null)
			recyclerView.getAdapter().notifyDataSetChanged();
	}

	private Intent getServiceIntent(String action) {
		return new Intent(action, null, this, audioService.getClass());
	}

	private void playTrackAt(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);
		PlaylistAdapter trackListAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = (trackListAdapter != null ? trackListAdapter.getItem(position) : null);
		if (selectedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = getServiceIntent(audioService.getPlayAction());
			playIntent.putExtra("com.Dalridex.ML.Savage.extra.TRACK_INDEX", position);
			startService(playIntent);
			// The title then shows the service's now-playing text
			trackTitleView = null;
			if (!serviceBound) {
				serviceStartRequested = true;
				bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateSeekBar();
		}
	}

	/** Moves playback (when the service plays this list) or else the local cursor */
	private void skip(boolean next) {
		if (isPlaylistPlaying())
			startService(getServiceIntent(next ? audioService.getNextAction() : audioService.getPreviousAction()));
		else if (playlist != null) {
			if (next)
				playlist.advance(Playlist.AdvanceReason.MANUAL);
			else
				playlist.previous();
			notifyTrackList();
		}
		else
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	/** Takes over a new instance of the list the service plays, on the service's current track */
	private void adoptPlaylist(Playlist incomingList) {
		if (audioService == null || incomingList == null)
			return;
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			if (!servicePlaylist.isSameInstance(playlist)) {
				if (!servicePlaylist.isSameAs(incomingList))
					return;
				int playingIndex = servicePlaylist.getCurrentIndex();
				AudioItem playingItem = audioService.getCurrentItem();
				if (playingIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playingIndex), playingItem)) {
					playingIndex = (playingItem != null ? incomingList.indexOf(playingItem) : -1);
					if (playingIndex == -1 && playingItem != null)
						playingIndex = incomingList.indexOf(playingItem.uri);
				}
				if (incomingList.isValidIndex(playingIndex))
					incomingList.setCurrentIndex(playingIndex);
			}
			incomingList.playbackState = audioService.getPlaybackState();
		}
		audioService.setPlaylist(incomingList);
		audioService.retryCount = 0;
	}

	private void loadPlaylistWithMaxAge(long maxAgeMilliseconds) {
		Intent intent = new Intent(MANAGER + ".action.LOAD", null, this, Audio314578_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/** Expands the playlist from its sources; the manager saves it afterwards */
	private void expandPlaylist() {
		// The manager expands this template, with the list's id and modes, from the arrays
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = PLAYLIST_ID;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		Audio314578_PlaylistManager.setCurrentPlaylist(builder.build());
		Intent intent = new Intent(MANAGER + ".action.EXPAND", null, getApplicationContext(),
				Audio314578_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio314578_track_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio314578_track_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio314578_track_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio314578_track_types);
		intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	private void savePlaylist() {
		Intent intent = new Intent(MANAGER + ".action.SAVE", null, this, Audio314578_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
		Audio314578_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/** Fills the track list and scrolls it to the position stored when the screen was last paused */
	private void refreshPlaylistAdapter() {
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio314578));
		else
			((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
		layoutManager.scrollToPosition(getPreferences(MODE_PRIVATE).getInt("listIndex", 0));
	}

	/** Saves the list position and playlist state for the next start */
	private void savePlaybackPosition() {
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
		editor.putInt("listIndex", listIndex != RecyclerView.NO_POSITION ? listIndex : 0);
		if (playlist != null) {
			editor.putString("playerState", playlist.playbackState.name());
			editor.putInt("currentTrack", playlist.getCurrentIndex());
		}
		editor.commit();
	}

	private void showConfirmDialog(String messageText, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(messageText)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private final DialogInterface.OnCancelListener forgetRequest = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	};

	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	/** Asks the user to let the app write system settings; onActivityResult goes on from there */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingPosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.Dalridex.ML.Savage"));
					startActivityForResult(intent, 50);
				}
				else
					forgetRequest.onCancel(dialog);
			}
		}, forgetRequest);
	}

	/**
	 * Sets the sound once the app may write external storage, asking for that permission first
	 * @param requestCode	1 ringtone, 2 notification, 3 alarm; also the permission request code
	 */
	private void setWithStoragePermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingPosition = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE)
							ActivityCompat.requestPermissions(Audio314578.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
						else
							forgetRequest.onCancel(dialog);
					}
				}, forgetRequest);
			else
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
		}
		else {
			startSetRingtoneService(position, getRingtoneType(requestCode));
			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}

	/** @return	The RingtoneManager type of a request code: 1 ringtone, 2 notification, 3 alarm */
	private static int getRingtoneType(int requestCode) {
		switch (requestCode) {
		case 1: return RingtoneManager.TYPE_RINGTONE;
		case 2: return RingtoneManager.TYPE_NOTIFICATION;
		default: return RingtoneManager.TYPE_ALARM;
		}
	}

	private String getMediaTypeName(int ringtoneType) {
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
		default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * Sets a track as a sound, refusing live streams, a ringtone without a phone and a device
	 * without external storage
	 */
	private void startSetRingtoneService(int position, int ringtoneType) {
		AudioItem selectedItem = (playlist != null ? playlist.getItem(position) : null);
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getMediaTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		else if (playlist == null)
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		else if (selectedItem == null)
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		else if (selectedItem.type.isLiveStream())
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getMediaTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		else {
			Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
			setRingtoneIntent.putExtra("com.Dalridex.ML.Savage.SetRingtoneService.AUDIO_ITEM", selectedItem);
			setRingtoneIntent.putExtra("com.Dalridex.ML.Savage.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			setRingtoneIntent.putExtra("com.Dalridex.ML.Savage.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(setRingtoneIntent);
		}
	}

	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * "Song (Band, Live, 1999) url": the title, the tags that exist and a shareable URL, or the URL
	 * alone without a title, in the listening_to text
	 */
	private String getListeningToText(AudioItem item) {
		String text = "";
		if (item.title != null && item.title.length() > 0) {
			String details = "";
			for (String tag : new String[] { item.artist, item.album, item.year })
				if (tag != null && tag.length() > 0)
					details += (details.length() > 0 ? ", " : "") + tag;
			text = item.title + (details.length() > 0 ? " (" + details + ")" : "");
			if (item.hasShareableUrl())
				text += " " + item.uri;
		}
		else if (item.uri != null)
			text = item.uri;
		return getString(R.string.listening_to, text);
	}

	private void share(String listeningText) {
		if (listeningText.length() == 0)
			listeningText = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeIndex));
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
		startActivity(shareIntent);
	}

	/** The now-playing track of the service, else this list's current track */
	private void shareCurrentTrack() {
		String listeningText = "";
		if (audioService != null && audioService.hasCurrentTrack()) {
			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
				listeningText = getString(R.string.listening_to, title);
			AudioItem currentItem = audioService.getCurrentItem();
			if (currentItem != null && currentItem.hasShareableUrl())
				listeningText += (listeningText.length() > 0 ? " " : "") + currentItem.uri;
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1)
			listeningText = getListeningToText(playlist.getCurrentItem());
		share(listeningText);
	}

	private boolean isNotLastBadStatsUri(String uri) {
		return uri != null && !uri.equals(lastBadStatsUri);
	}

	/** Stream statistics: closes the wait dialog and shows the stream's statistics, if any */
	void showTrackInfo(final AudioItem item, final ShoutcastStats stats) {
		clearTrackInfoRequest();
		handler.post(new Runnable() {
			public void run() {
				removeDialog(3);
				trackInfoTitle = item.title;
				trackInfoShoutcast = "";
				// Only the one empty() instance means no statistics
				if (stats != null && stats != ShoutcastStats.empty()) {
					String newline = System.getProperty("line.separator");
					if (stats.getSongTitle().length() > 0)
						trackInfoTitle = item.title + newline + newline + stats.getSongTitle();
					trackInfoShoutcast = getString(stats.online != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline) + newline
							+ getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)
							+ newline + getString(R.string.metadata_peak_listeners, stats.peakListeners)
							+ newline + getString(R.string.metadata_max_listeners, stats.maxListeners)
							+ newline + getString(R.string.metadata_bitrate, stats.bitrate);
				}
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				resetTrackInfoScroll();
				showingTrackInfo = true;
				dismissTrackInfoDialog();
				showDialog(2);
			}
		});
	}

	/** Once the wait dialog is removed: the request is no longer in progress */
	void clearTrackInfoRequest() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/** Once the fields are filled: the dialog shows them from the top */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/** Before the dialog shows: an earlier track info dialog is dropped and built afresh */
	void dismissTrackInfoDialog() {
		removeDialog(2);
	}

	/**
	 * Starts fetching the pending item's info: a live stream's statistics (unless it is the known
	 * bad stream) or a file's tags
	 */
	private void startTrackInfoTask() {
		AudioItem item = pendingTrackInfoItem;
		if (item == null)
			handler.post(new Audio314578_UnableTrackInfoRunnable(this));
		else if (item.type.isLiveStream()) {
			if (isNotLastBadStatsUri(item.uri)) {
				HttpTrackInfoTask httpTask = new HttpTrackInfoTask(new Audio314578_TrackInfoResultListener(this, item));
				trackInfoTask = httpTask;
				httpTask.execute(item.uri);
			}
			else
				showTrackInfo(item, ShoutcastStats.empty());
		}
		else if (item.isAsset()) {
			AssetTrackInfoTask assetTask = new AssetTrackInfoTask(new Audio314578_TrackMetadataCallback(this, item));
			trackInfoTask = assetTask;
			// An asset lies under the playlist's folder, if it names one
			String folder = (playlist != null ? playlist.folder : Playlist.ASSET_FOLDER);
			try {
				assetTask.execute(
						getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri));
			}
			catch (IOException exc) {
				exc.printStackTrace();
				handler.post(new Audio314578_ShowTrackInfoRunnable(this, item));
			}
		}
		else {
			StreamTrackInfoTask streamTask = new StreamTrackInfoTask(new Audio314578_TrackMetadataCallback(this, item));
			trackInfoTask = streamTask;
			streamTask.execute(item.uri);
		}
	}

	/** Shows a field of the track info dialog with its heading and line, or hides them when empty */
	private void showTrackInfoField(int headingId, int lineId, int textId, String value) {
		int visibility = (value != null && value.length() > 0 ? View.VISIBLE : View.GONE);
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView text = trackInfoView.findViewById(textId);
		text.setText(value);
		text.setVisibility(visibility);
	}

	@Override
	public void onItemClick(int position) {
		if (position >= 0)
			playTrackAt(position);
	}

	/** The row's own items; the adapter adds the cache and playback items (groups 11-19) */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			// The group selects the action in onContextItemSelected and the item id is the position
			menu.setHeaderTitle(playlist.getItem(position).title);
			menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			if (hasPhoneService())
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio314578_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
		// A white primary leaves the controls' background alone
		if (primaryColor != Color.WHITE)
			findViewById(R.id.music_controls).setBackgroundColor(primaryColor);
		applyThemeColors(accentColor);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio314578_activity_title);

		ViewStub stub = findViewById(R.id.music_controls);
		stub.setLayoutResource(R.layout.music_controls);
		stub.setInflatedId(View.NO_ID);
		stub.inflate();
		playButton = findViewById(R.id.play);
		pauseButton = findViewById(R.id.pause);
		for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat })
			findViewById(id).setOnClickListener(this);
		((SeekBar) findViewById(R.id.seekbar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The label follows the thumb; the service seeks only while it plays this list
				if (fromUser && audioService != null) {
					if (isPlaylistPlaying())
						audioService.seekTo(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}
		});

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		themeIndex = ThemeResolver.getThemeIndex(this);

		// After a rotation: the track info shown or being fetched, the title and the refresh ring
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadStatsUri = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = showingTrackInfo || pendingTrackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// A load starts only when the manager is idle; otherwise its running job reports back
		if (!Audio314578_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio314578_track_types,
					R.array.Audio314578_track_files);
			if (playlistExpandable) {
				// A saved list may be a day old, unless track info is being shown
				needRefreshAction = true;
				loadPlaylistWithMaxAge(!gettingTrackInfo ? MAX_AGE_MILLISECONDS : 0L);
			}
			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = PLAYLIST_ID;
				builder.addTracks(this, R.array.Audio314578_track_files, R.array.Audio314578_track_titles,
						R.array.Audio314578_track_descriptions, R.array.Audio314578_track_types);
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				playlist = builder.build();
				refreshPlaylistAdapter();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio314578_track_types,
						R.array.Audio314578_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio314578_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
			// Until the manager's broadcast brings its result, the list it holds is shown
			playlist = Audio314578_PlaylistManager.getCurrentPlaylist();
			if (playlist != null)
				refreshPlaylistAdapter();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		applyThemeColors(Color.WHITE);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Bound until onStop; serviceStartRequested covers the wait for onServiceConnected
		if (!serviceBound && !serviceStartRequested) {
			serviceStartRequested = true;
			Intent serviceIntent = new Intent("com.Dalridex.ML.Savage.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.Dalridex.ML.Savage.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		IntentFilter filter = new IntentFilter("com.Dalridex.ML.Savage.broadcast.STATE_CHANGED");
		filter.addAction("com.Dalridex.ML.Savage.broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addAction("com.Dalridex.ML.Savage.broadcast.POSITION_CHANGED");
		filter.addAction("com.Dalridex.ML.Savage.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		audioServiceReceiver = new AudioServiceReceiver();
		registerReceiver(audioServiceReceiver, filter);

		filter = new IntentFilter(MANAGER + ".broadcast.PLAYLIST_LOADED");
		filter.addAction(MANAGER + ".broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(MANAGER + ".broadcast.PLAYLIST_EXPANDED");
		filter.addAction(MANAGER + ".broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		playlistManagerReceiver = new PlaylistManagerReceiver();
		registerReceiver(playlistManagerReceiver, filter);

		updateSeekBar();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Re-expand or reload the list by the manager's stored status
		if (playlistExpandable) {
			AdManager.onRestart();
			PlaylistStatus lastStatus = Audio314578_PlaylistManager.getStatus(this);
			if (lastStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (lastStatus == PlaylistStatus.SAVED)
				loadPlaylistWithMaxAge(MAX_AGE_MILLISECONDS);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackPosition();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expansion saves its own result
		if (playlistExpandable && !Audio314578_PlaylistManager.isSaving(this))
			savePlaylist();
		if (cacheStateSyncTask != null) {
			cacheStateSyncTask.cancel(true);
			cacheStateSyncTask = null;
		}
		unbindService(cacheConnection);
		cacheService = null;
		if (serviceBound || serviceStartRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}
		unregisterReceiver(audioServiceReceiver);
		unregisterReceiver(playlistManagerReceiver);
		// Clearing seekBar also stops progressUpdater; both views are looked up again
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null)
			trackInfoTask.cancel(true);
		clearTrackInfoRequest();
		audioService = null;
	}

	@Override
	public void onSaveInstanceState(Bundle instanceState) {
		super.onSaveInstanceState(instanceState);
		if (pendingTrackInfoItem != null)
			instanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		instanceState.putString("LastBad7Html", lastBadStatsUri);
		instanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
			instanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
		}
		instanceState.putString("TrackInfoTitle", trackInfoTitle);
		instanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		instanceState.putString("TrackInfoArtist", trackInfoArtist);
		instanceState.putString("TrackInfoYear", trackInfoYear);
		instanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		instanceState.putString("TrackInfoDescription", trackInfoDescription);
		instanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		instanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		instanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		instanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the system's write settings screen
		if (requestCode == 50) {
			if (canWriteSettings() && pendingRequestCode != -1 && pendingPosition != -1)
				setWithStoragePermission(pendingRequestCode, pendingPosition);
			else
				forgetRequest.onCancel(null);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode >= 1 && requestCode <= 3) {
			// An empty result is a cancelled request
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				startSetRingtoneService(pendingPosition, getRingtoneType(requestCode));
		}
		else
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		forgetRequest.onCancel(null);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
		}
		if (id == 3) {
			ProgressDialog waitDialog = new ProgressDialog(this);
			waitDialog.setMessage(getString(R.string.getting_track_info));
			waitDialog.setIndeterminate(true);
			waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						// A cancelled task calls back nothing; the next dialog 3 starts afresh
						trackInfoTask.cancel(true);
						clearTrackInfoRequest();
						removeDialog(3);
					}
				}
			});
			return waitDialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2 && showingTrackInfo && trackInfoView != null) {
			((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
					trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			showTrackInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
			showTrackInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
			showTrackInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
			showTrackInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
			showTrackInfoField(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
			// Scroll back to the earlier position once the text is laid out
			final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
			scrollView.post(new Runnable() {
				public void run() {
					scrollView.scrollTo(0, trackInfoScrollY);
				}
			});
		}
		else if (id == 3)
			startTrackInfoTask();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
		if (needRefreshAction) {
			// A ring requested before the menu existed starts now
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshAnimation();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
	}

	/** Checks the submenu items of the current shuffle and repeat modes */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		SubMenu shuffleMenu = menu.findItem(R.id.shuffle_mode).getSubMenu();
		shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SHUFFLE ? R.id.shuffle_mode_on
				: R.id.shuffle_mode_off).setChecked(true);
		int repeatItemId = R.id.repeat_mode_off;
		switch (getRepeatMode()) {
		case ONE_TRACK: repeatItemId = R.id.repeat_mode_single; break;
		case ALL_TRACKS: repeatItemId = R.id.repeat_mode_all; break;
		default: break;
		}
		menu.findItem(R.id.repeat_mode).getSubMenu().findItem(repeatItemId).setChecked(true);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null)
				startService(getServiceIntent(audioService.getStopAction()));
			break;
		// The shuffle items go on to the base activity as well
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		// Without a playlist the repeat items go on to the base activity
		case R.id.repeat_mode_single:
		case R.id.repeat_mode_all:
		case R.id.repeat_mode_off:
			if (playlist != null)
				setRepeatMode(item.getItemId() == R.id.repeat_mode_single ? Playlist.RepeatMode.ONE_TRACK
						: item.getItemId() == R.id.repeat_mode_all ? Playlist.RepeatMode.ALL_TRACKS
						: Playlist.RepeatMode.OFF, null);
			else
				handled = false;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.share:
			shareCurrentTrack();
			break;
		case R.id.refresh:
			// The list position is saved so that it survives the rebuild
			savePlaybackPosition();
			expandPlaylist();
			break;
		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// The current track, or the first without a playlist
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent intent = getServiceIntent(audioService.getPlayAction());
				intent.putExtra("com.Dalridex.ML.Savage.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.Dalridex.ML.Savage.extra.PLAYER_TYPE", 0);
				startService(intent);
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null)
				startService(getServiceIntent(audioService.getPauseAction()));
		}
		else if (id == R.id.prev || id == R.id.next)
			skip(id == R.id.next);
		else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat) {
			// OFF, ONE_TRACK, ALL_TRACKS, then OFF again
			switch (getRepeatMode()) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			default:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}
		}
	}

	/** Sends the cache service an action by intent while it isn't bound */
	private void startCacheService(String action, String uri, boolean autoPlay) {
		Intent cacheIntent = new Intent("com.Dalridex.ML.Savage.AudioCache.action." + action, null,
				getApplicationContext(), AudioCacheService.class);
		cacheIntent.putExtra("com.Dalridex.ML.Savage.extra.FROM_URI", uri);
		cacheIntent.putExtra("com.Dalridex.ML.Savage.extra.AUTOPLAY", autoPlay);
		startService(cacheIntent);
	}

	/** The row's context items: the group is the action, the item id the row's position */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		AudioItem selectedItem = (playlist != null ? playlist.getItem(position) : null);
		switch (item.getGroupId()) {
		// Ringtone, notification or alarm sound
		case 1:
		case 2:
		case 3:
			if (canWriteSettings())
				setWithStoragePermission(item.getGroupId(), position);
			else
				requestWriteSettingsPermission(item.getGroupId(), position);
			break;
		case 4:
			if (playlist == null)
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			else if (selectedItem == null)
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			else
				share(getListeningToText(selectedItem));
			break;
		// Track info: preparing dialog 3 starts the task for the pending item
		case 6:
			if (selectedItem != null) {
				pendingTrackInfoItem = selectedItem;
				showDialog(3);
			}
			break;
		// Download and play, download
		case 11:
		case 12:
			if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
				boolean autoPlay = (item.getGroupId() == 11);
				if (cacheService != null)
					cacheService.download(selectedItem.uri, false, autoPlay);
				else
					startCacheService("DOWNLOAD", selectedItem.uri, autoPlay);
			}
			break;
		// Stop downloading
		case 13:
			if (selectedItem != null && cacheService != null)
				cacheService.cancelDownload(selectedItem.uri);
			break;
		// Play next, play now: both start the track at once
		case 14:
		case 15:
			playTrackAt(position);
			break;
		// Pause or stop the current track
		case 16:
		case 17:
			if (isPlaylistPlaying() && playlist.isCurrentIndex(position)) {
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);
				startService(getServiceIntent(item.getGroupId() == 16 ? audioService.getPauseAction()
						: audioService.getStopAction()));
			}
			break;
		// Reset: back to the start of the track, and of its position in the cache
		case 18:
			if (audioService != null && playlist != null) {
				if (isPlaylistPlaying() && playlist.isCurrentIndex(position)) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
				}
				if (cacheService != null) {
					cacheService.setProgress(playlist.getUri(position), 0);
					notifyTrackList();
				}
			}
			break;
		// Delete from the cache
		case 19:
			if (selectedItem != null && cacheService != null)
				cacheService.deleteCachedFile(selectedItem.uri);
			else if (selectedItem != null)
				startCacheService("DELETE", selectedItem.uri, false);
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/** Follows the playback service while it plays this list */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistPlaying())
				return;
			if ("com.Dalridex.ML.Savage.broadcast.STATE_CHANGED".equals(action)) {
				switch (AudioService.PlaybackState.valueOf(intent.getStringExtra("com.Dalridex.ML.Savage.extra.STATE"))) {
				case Paused:
					updatePlayPauseButtons(false);
					blinkTimer.start();
					break;
				case Playing:
					updateSeekBar();
					updatePlayPauseButtons(true);
					showCurrentTime();
					break;
				case Preparing:
					setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					showCurrentTime();
					resetSeekBar();
					break;
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					showCurrentTime();
					// The title is cleared, unless it shows the no-track text
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				}
				notifyTrackList();
			}
			else if ("com.Dalridex.ML.Savage.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int time = intent.getIntExtra("com.Dalridex.ML.Savage.extra.SEEK_POSITION", 0);
					seekBar.setProgress(time);
					setCurrentTimeText(TimeFormatter.format(time));
				}
			}
			else if ("com.Dalridex.ML.Savage.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.Dalridex.ML.Savage.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				// While stopped, a title other than the no-track text is cleared
				else if (audioService.isStopped() && statusText != null && !statusText.equals(getString(R.string.no_track)))
					text = "";
				setTrackTitle(text);
			}
			else if ("com.Dalridex.ML.Savage.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.Dalridex.ML.Savage.extra.ERROR_MESSAGE");
				if (text != null)
					setTrackTitle(text);
			}
		}
	}

	/** Takes the list the manager loaded or expanded; a list that can't be loaded is expanded */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean loaded = (MANAGER + ".broadcast.PLAYLIST_LOADED").equals(action);
			if (loaded || (MANAGER + ".broadcast.PLAYLIST_EXPANDED").equals(action)) {
				// The service takes the new list only if it holds none or this one; decided
				// before the old list is replaced
				boolean tryToMatchPlayback = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist newList = Audio314578_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = getRepeatMode();
					playlist.shuffleMode = getShuffleMode();
					adoptPlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleAndRepeatIcons();
					// An expansion asked the manager to save afterwards; a loaded list is saved here
					if (loaded)
						savePlaylist();
					if (tryToMatchPlayback) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					if (loaded) {
						updateSeekBar();
						if (isPlaylistPlaying() && audioService.isPaused())
							blinkTimer.start();
					}
				}
				if (!loaded)
					stopRefreshAnimation();
			}
			else if ((MANAGER + ".broadcast.PLAYLIST_NOT_LOADED").equals(action))
				expandPlaylist();
			else if ((MANAGER + ".broadcast.ERROR").equals(action)
					&& PlaylistStatus.ERROR_EXPANDING.name().equals(intent.getStringExtra(EXTRA + "STATUS")))
				stopRefreshAnimation();
		}
	}

	private boolean isFileCached(String url) {
		return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getPath(url)).exists();
	}

	/**
	 * Marks the rows' cache state once the cache service is connected: clears the saved flag of
	 * files no longer kept, starts queued downloads, and sets the current track's state from the
	 * playback service. The rows are redrawn when something changed.
	 */
	private class CacheStateSyncTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			AudioCacheService cache = cacheService;
			Playlist list = playlist;
			if (list == null || cache == null)
				return false;
			boolean modified = false;
			boolean keepCacheFiles = CacheSettings.isCacheEnabled();
			boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
			boolean isPlaying = isPlaylistPlaying();
			AudioItem currentItem = (isPlaying ? audioService.getCurrentItem() : AudioItem.empty());
			for (int i = 0; i < list.size() && !isCancelled(); ++i) {
				AudioItem item = list.getItem(i);
				String url = item.uri;
				boolean itemIsCurrent = item.isSameAs(currentItem);
				if (cache.hasItem(url)) {
					CacheItem cacheItem = cache.getItem(url);
					if (cacheItem.saved && !(keepCacheFiles && isFileCached(url))) {
						cache.setSaved(url, false);
						modified = true;
					}
					// Without the playback service only the saved flags are checked
					if (audioService == null)
						continue;
					if (autoDownload && cacheItem.state == CacheItem.CacheState.QUEUED) {
						if (item.isDownloadable() && !item.type.isLiveStream())
							cache.download(url, false, false);
					}
					else if ((cacheItem.state == CacheItem.CacheState.PLAYING
							|| cacheItem.state == CacheItem.CacheState.STREAMING) && !(isPlaying && itemIsCurrent)) {
						cache.setStatus(url, CacheItem.CacheState.STOPPED);
						modified = true;
					}
				}
				if (isPlaying && itemIsCurrent && (audioService.isPlaying() || audioService.isPaused())) {
					cache.setStatus(url, audioService.isPaused() ? CacheItem.CacheState.PAUSED
							: audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
					modified = true;
				}
			}
			return modified;
		}

		@Override
		protected void onPostExecute(Boolean modified) {
			if (!isCancelled() && modified)
				notifyTrackList();
		}
	}
}
