/*
 * Runs playback from the list a screen hands over with setPlaylist. Start intents go through
 * onStartCommand to play, resume, pause or stop. play picks an index, and open builds a fresh
 * MediaPlayer and prepares it in the background. Then onPrepared starts it, onCompletion moves on
 * through the playlist, and onError retries or gives up. Every state change goes through
 * setPlaybackState, which mirrors it into the playlist and broadcasts it. Until the cache service
 * connects, tracks play from their URL.
 */
package com.Dalridex.ML.Savage;

import java.io.File;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * The app's playback service. The screens bind it, hand it their playlist, start it with its
 * actions and follow its broadcasts. It plays the playlist's tracks through a MediaPlayer: an
 * asset, a remote file or live stream, or the file the cache service holds for a track.
 * The screens bind it with "com.Dalridex.ML.Savage.audio.action.START"; any intent binds it.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener
{
	/**
	 * Preparing covers a player still preparing, including one that resume re-armed after a pause;
	 * Stopped also holds before anything has played.
	 */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	/**
	 * The screens read these through getPlayAction and the other getters, then send them as start
	 * intents.
	 */
	private static final String ACTION_PLAY = "com.Dalridex.ML.Savage.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.Dalridex.ML.Savage.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.Dalridex.ML.Savage.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "com.Dalridex.ML.Savage.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "com.Dalridex.ML.Savage.audio.action.NEXT";
	/**
	 * EXTRA_TRACK_INDEX selects the track for PLAY; EXTRA_PLAYER_TYPE is stored from any start
	 * intent and echoed in STATE_CHANGED.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.Dalridex.ML.Savage.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.Dalridex.ML.Savage.extra.PLAYER_TYPE";

	/** Times a failing stream is opened again before the error is reported. */
	private static final int MAX_RETRIES = 2;

	/** Retries of the current stream so far; the screens reset it when they hand over a list. */
	public int retryCount;

	/**
	 * Null until setPlaylist; every playback path checks it and does nothing without a list.
	 */
	private Playlist playlist;
	/**
	 * Used only while no playlist is set; setRepeatMode writes both this and the playlist's copy.
	 */
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private PlaybackState playbackState = PlaybackState.Stopped;
	/**
	 * A new player for each opened track; null after stop.
	 */
	private MediaPlayer player;
	private AudioItem currentItem;
	/**
	 * True only from onPrepared until the next releasePlayer; position, duration and seeking
	 * depend on it.
	 */
	private boolean prepared;
	/**
	 * True only when open set the URL itself as the source; onError retries only then.
	 */
	private boolean streaming;
	private int playerType;
	/** Resume by itself when the audio focus comes back after a transient loss. */
	private boolean autoPlay;
	private AudioCacheService cacheService;
	private BroadcastReceiver cacheReceiver;

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Until this runs, cacheService is null and getCachedPath returns null, so tracks play
			// from their URL.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
		}

		public void onServiceDisconnected(ComponentName className)
		{
			cacheService = null;
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();
		// BIND_AUTO_CREATE creates the cache service if it is not running yet.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// A track downloaded (or found in the cache) with AUTOPLAY starts playing
		IntentFilter filter = new IntentFilter("com.Dalridex.ML.Savage.AudioCache.broadcast.DOWNLOADED");
		filter.addAction("com.Dalridex.ML.Savage.AudioCache.broadcast.ALREADY_IN_CACHE");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		cacheReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String uri = intent.getStringExtra("com.Dalridex.ML.Savage.extra.FROM_URI");
				// Without a list, a URI or the AUTOPLAY flag, the broadcast is ignored.
				if (playlist != null && uri != null
						&& intent.getBooleanExtra("com.Dalridex.ML.Savage.extra.AUTOPLAY", false))
				{
					// The track is looked up in the current list by URI, and only a valid index is
					// played, which resets retries and replaces what is loaded.
					int index = playlist.indexOf(uri);
					if (playlist.isValidIndex(index))
						play(index);
				}
			}
		};
		registerReceiver(cacheReceiver, filter);
	}

	@Override
	public void onDestroy()
	{
		// The player and audio focus are given up before the receiver and the cache binding are
		// dropped.
		stop();
		unregisterReceiver(cacheReceiver);
		unbindService(cacheConnection);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new binder around this service.
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent does nothing, and START_NOT_STICKY keeps the system from recreating the
		// service after it is killed.
		if (intent == null)
			return START_NOT_STICKY;
		// The player type from the intent replaces the stored one; without the extra, the old
		// value stays.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		String action = intent.getAction();
		if (ACTION_PLAY.equals(action))
		{
			// The track already loaded goes on (or resumes when paused); any other track starts,
			// the first one when the list has none selected
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
			// Example: index 5 in a three-track list becomes 0. Without a playlist the index is
			// left as is, and play returns at once.
			if (playlist != null && !playlist.isValidIndex(index))
				index = 0;
			// When the same track is already loaded, only the current index is updated and resume
			// continues it, so a paused track is not reopened from the start.
			if (playlist != null && AudioItem.areSame(playlist.getItem(index), currentItem))
			{
				playlist.setCurrentIndex(index);
				resume();
			}
			else
				play(index);
		}
		else if (ACTION_PAUSE.equals(action))
			pause();
		else if (ACTION_STOP.equals(action))
		{
			stop();
			// stopSelf ends the started state; while screens stay bound, the service keeps
			// running.
			stopSelf();
		}
		else if (ACTION_PREVIOUS.equals(action))
		{
			if (playlist != null)
				play(playlist.previous());
		}
		else if (ACTION_NEXT.equals(action))
		{
			if (playlist != null)
				play(playlist.advance(Playlist.AdvanceReason.MANUAL));
		}
		return START_NOT_STICKY;
	}

	// Playback

	private void play(int index)
	{
		if (playlist == null || !playlist.isValidIndex(index))
			return;
		playlist.setCurrentIndex(index);
		// A new track starts with no retries; onError reopens through open, so its count is kept
		// across retries.
		retryCount = 0;
		open(playlist.getItem(index));
	}

	/** Loads the item into a new player and prepares it; onPrepared starts it. */
	private void open(AudioItem item)
	{
		// releasePlayer clears currentItem, so the new item can only be stored afterwards.
		releasePlayer();
		currentItem = item;
		// These broadcasts come after currentItem is set, so the now playing text already holds
		// the new title.
		broadcast(new Intent("com.Dalridex.ML.Savage.broadcast.TRACK_CHANGED"));
		setPlaybackState(PlaybackState.Preparing);
		Intent nowPlaying = new Intent("com.Dalridex.ML.Savage.broadcast.NOW_PLAYING_TEXT_CHANGED");
		broadcast(nowPlaying.putExtra("com.Dalridex.ML.Savage.extra.NOW_PLAYING_TEXT", getNowPlayingText()));

		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			// Source order: a ready cached file first, then an asset, then the URL itself.
			String cachedPath = getCachedPath(item);
			if (cachedPath != null)
				player.setDataSource(cachedPath);
			else if (item.isAsset())
			{
				// Example: folder music and uri a.mp3 open the asset music/a.mp3; with no folder,
				// the uri is used as is.
				String path = (playlist.folder != null ? playlist.folder + "/" + item.uri : item.uri);
				AssetFileDescriptor descriptor = getAssets().openFd(path);
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				// The descriptor is closed once the player has its data source.
				descriptor.close();
			}
			else
			{
				player.setDataSource(item.uri);
				streaming = true;
			}
			// Preparation runs in the background; onPrepared or onError follows.
			player.prepareAsync();
		}
		catch (Exception e)
		{
			// Any failure here, such as a missing asset, gives up at once without the stream
			// retries.
			fail();
		}
	}

	/** The file the cache service holds for the item, or null. */
	private String getCachedPath(AudioItem item)
	{
		// Only a REMOTE_FILE track that the cache service reports ready can play from the cache.
		if (cacheService == null || !item.isDownloadable() || !cacheService.isReady(item.uri))
			return null;
		String path = cacheService.getPath(item.uri);
		// A ready entry whose file is gone falls back to playing from the URL.
		return (path != null && new File(path).exists() ? path : null);
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// prepared is set before resume, which refuses to start an unprepared player.
		prepared = true;
		// A track paused while it was preparing waits for play
		if (playbackState == PlaybackState.Preparing)
			resume();
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// The playlist picks the next index for a track that ended; an index it rejects stops
		// playback.
		int index = (playlist != null ? playlist.advance(Playlist.AdvanceReason.TRACK_ENDED) : -1);
		if (playlist != null && playlist.isValidIndex(index))
			play(index);
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		// A stream that fails is opened again a few times before the error is reported
		if (streaming && retryCount < MAX_RETRIES)
		{
			// Example: with MAX_RETRIES 2, the first two errors reopen the stream and the third
			// reports the failure, three opens in all.
			retryCount++;
			// open, not play, keeps retryCount and the list index unchanged.
			open(currentItem);
		}
		else
			fail();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	private void fail()
	{
		// The title is read first because stop clears currentItem, which would turn the text into
		// no_track.
		String title = getNowPlayingText();
		stop();
		Intent error = new Intent("com.Dalridex.ML.Savage.broadcast.ERROR");
		broadcast(error.putExtra("com.Dalridex.ML.Savage.extra.ERROR_MESSAGE", getString(R.string.unable_to_play, title)));
	}

	private void resume()
	{
		// Nothing happens without a player (stopped or never opened) or while already playing.
		if (player == null || playbackState == PlaybackState.Playing)
			return;
		if (!prepared)
		{
			// Paused while preparing: it starts once prepared
			if (playbackState == PlaybackState.Paused)
				setPlaybackState(PlaybackState.Preparing);
			// An unprepared player left in Preparing keeps waiting for onPrepared to start it.
			return;
		}
		((AudioManager) getSystemService(AUDIO_SERVICE)).requestAudioFocus(this, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);
		// Audio focus is requested each time playback starts, right before the player starts.
		player.start();
		setPlaybackState(PlaybackState.Playing);
	}

	private void pause()
	{
		// A playing track pauses the player. A track still preparing only changes state, so
		// onPrepared will not start it. Paused or Stopped changes nothing.
		if (playbackState == PlaybackState.Playing)
			player.pause();
		else if (playbackState != PlaybackState.Preparing)
			return;
		setPlaybackState(PlaybackState.Paused);
	}

	private void stop()
	{
		// Stopping twice does nothing, so Stopped is broadcast only once.
		if (player == null)
			return;
		releasePlayer();
		((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
		setPlaybackState(PlaybackState.Stopped);
	}

	private void releasePlayer()
	{
		if (player != null)
			player.release();
		// Everything tied to the released player is reset, so the getters answer as if there were
		// no track.
		player = null;
		currentItem = null;
		prepared = false;
		streaming = false;
	}

	@Override
	public void onAudioFocusChange(int focusChange)
	{
		// autoPlay is cleared on every gain, so one transient loss resumes playback at most once.
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
		{
			if (autoPlay && playbackState == PlaybackState.Paused)
				resume();
			autoPlay = false;
		}
		else if (playbackState == PlaybackState.Playing)
		{
			// Another app took the focus: a transient loss resumes when the focus returns
			autoPlay = (focusChange != AudioManager.AUDIOFOCUS_LOSS);
			// Example: a transient loss while playing sets autoPlay, so a later gain resumes
			// playback; a permanent loss leaves the track paused until it is played again. A loss
			// while not playing changes nothing.
			pause();
		}
	}

	private void setPlaybackState(PlaybackState state)
	{
		playbackState = state;
		// The state is mirrored into the current playlist's field as well.
		if (playlist != null)
			playlist.playbackState = state;
		Intent intent = new Intent("com.Dalridex.ML.Savage.broadcast.STATE_CHANGED");
		intent.putExtra("com.Dalridex.ML.Savage.extra.STATE", state.name());
		// The stored player type travels with every state broadcast.
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcast(intent);
	}

	private void broadcast(Intent intent)
	{
		// Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
		// to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	// What the screens call

	public PlaybackState getPlaybackState()
	{
		return playbackState;
	}

	public boolean isPlaying()
	{
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return playbackState == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return playbackState == PlaybackState.Stopped;
	}

	/** True while the track plays from its URL, not from an asset or the cache. */
	public boolean isStreaming()
	{
		return streaming;
	}

	public boolean hasCurrentTrack()
	{
		return currentItem != null;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public String getNowPlayingText()
	{
		return (currentItem != null ? currentItem.title : getString(R.string.no_track));
	}

	/** Position in milliseconds, -1 when unknown. */
	public int getCurrentPosition()
	{
		// Example: during Preparing, both position and duration are -1.
		return (prepared ? player.getCurrentPosition() : -1);
	}

	/** Duration in milliseconds, -1 when unknown. */
	public int getDuration()
	{
		return (prepared ? player.getDuration() : -1);
	}

	public void seekTo(int position)
	{
		// A seek before preparation is dropped, and nothing is broadcast.
		if (!prepared)
			return;
		player.seekTo(position);
		Intent intent = new Intent("com.Dalridex.ML.Savage.broadcast.POSITION_CHANGED");
		broadcast(intent.putExtra("com.Dalridex.ML.Savage.extra.SEEK_POSITION", position));
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		// With a playlist set, its own mode wins over the stored one.
		return (playlist != null ? playlist.repeatMode : repeatMode);
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		this.repeatMode = repeatMode;
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		// SEQUENTIAL is reported when no playlist is set.
		return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
	}

	public void setAutoPlay(boolean autoPlay)
	{
		// Lets a screen arm or clear the resume that follows a transient focus loss.
		this.autoPlay = autoPlay;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		// The new list keeps its own repeat mode; the stored repeatMode is not copied into it.
		this.playlist = playlist;
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}
}
