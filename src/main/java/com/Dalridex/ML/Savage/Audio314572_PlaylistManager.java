/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome by broadcast. Each step records a PlaylistStatus both in the status field and in private
 * SharedPreferences, so the static getStatus helpers can read it from any ContextWrapper. A loaded
 * or expanded playlist is kept in the static currentPlaylist, which EXPAND and SAVE read, so one
 * of those must succeed first. Cancel intents act in onStartCommand on the main thread, because
 * onHandleIntent handles queued intents one at a time.
 */
package com.Dalridex.ML.Savage;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.Dalridex.ML.Savage.Playlist.PlaylistBuilder;
import com.Dalridex.ML.Savage.Playlist.PlaylistFileIo;
import com.Dalridex.ML.Savage.Playlist.PlaylistFileIo.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio314572_PlaylistManager extends IntentService {
 
	public Audio314572_PlaylistManager() {
		// The name passed to super names the worker thread.
		super("Audio314572_PlaylistManager");
	}
	
	/**
	 * Get the last playlist loaded by this service;
	 * @return may be null
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * These checks read the status persisted in SharedPreferences rather than the field, so they
	 * need no reference to the running service.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Handled here, when the intent arrives, because the worker thread would reach a
			// queued cancel only after the current job finished.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// interrupt any active load or expand operations
				cancelled = true;
				if (loader != null) {
					// Marks the loader so the isCancelled checks in loadPlaylist and in the LOAD
					// branch see the cancel.
					loader.state = LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisted before work starts, so isLoadingOrExpanding reports true while the
				// load runs.
				setStatus(PlaylistStatus.LOADING);
				final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 24*60*60*1000 = 86,400,000 ms (24 h); zero or less turns off the
				// expiry check in loadPlaylist.
				final long maxAge =
					intent.getLongExtra(
							EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000
					);
				if (filename != null && !"".equals(filename)) {
					// load the playlist file
					final Playlist playlist = loadPlaylist(filename, maxAge);
					
					/*
					 * Discard the result if the operation was cancelled:
					 */
					if (cancelled
					 || (loader != null && loader.isCancelled())
					 || (expander != null && expander.isCancelled())) {
						// A cancel beats any result, even a fully loaded playlist; the flag, the
						// loader, or an expander left cancelled by an earlier job can each trigger
						// it.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						// send it to the UI thread
						final Intent loadIntent =
							new Intent();
						loadIntent.setAction(
								BROADCAST_PLAYLIST_LOADED
						);
						loadIntent.addCategory(
								Intent.CATEGORY_DEFAULT
						);
						if (playlist != null) {
							setCurrentPlaylist(playlist);
							loadIntent.putExtra(
									EXTRA_FILENAME,
									filename
							);
							sendBroadcast(loadIntent);
						}
					}
					else {
						// No cancel and no playlist: the status loadPlaylist set, such as STALE or
						// NOT_FOUND, goes out in EXTRA_STATUS.
						final Intent errorIntent =
								new Intent();
							errorIntent.setAction(
									BROADCAST_PLAYLIST_NOT_LOADED
							);
							errorIntent.addCategory(
									Intent.CATEGORY_DEFAULT
							);
							errorIntent.putExtra(
									EXTRA_STATUS,
									status.name()
							);
							errorIntent.putExtra(
									EXTRA_FILENAME,
									filename
							);
							sendBroadcast(errorIntent);
					}
				}
				else {
					// A missing or empty filename fails at once.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfterExpanding = false;
				String filename = null;
				// Expansion works on the playlist left by an earlier load or expand.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// All four ids default to 0 and each is passed to getStringArray, so each must
					// name a string-array resource.
					final int filesResId =
						intent.getIntExtra(
								EXTRA_FILES_RES_ID, 0
						);
					final int titlesResId =
						intent.getIntExtra(
								EXTRA_TITLES_RES_ID, 0
						);
					final int descResId =
						intent.getIntExtra(
								EXTRA_DESCRIPTIONS_RES_ID, 0
						);
					final int trackTypesResId =
						intent.getIntExtra(
								EXTRA_TRACK_TYPES_RES_ID, 0
						);
					filename =
						intent.getStringExtra(
								EXTRA_FILENAME
					);
					// Saving after expanding needs the flag and a filename savePlaylist accepts; a
					// null name passes this test, but savePlaylist then sets ERROR_SAVING.
					saveAfterExpanding =
						!"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Since playlist was checked above, only the cancel flag can be true here; a
					// cancel already received stops the job before any resources are read.
					if (playlist == null || cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources == null) {
							playlist = null;
						}
						else {
							// The builder takes id, name, the three modes and activityClassName
							// from the current playlist, and adds tracks from the four resource
							// arrays.
							expander = new PlaylistBuilder(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.loadMode = playlist.loadMode;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								expander.activityClassName = playlist.activityClassName;
								// expander stays in the field so a cancel from onStartCommand or
								// onDestroy can reach the running build.
								Playlist expandedPlaylist = expander
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
								// publish result
								playlist = expandedPlaylist;
							}
							else {
								playlist = null;
							}
						}
					}
					/*
					 * Discard the result if the operation was cancelled:
					 */
					if (expander != null && expander.isCancelled())
					{
						// A cancel during the build discards the result, and currentPlaylist is
						// left unchanged.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						// currentPlaylist is replaced before the broadcast, so receivers that call
						// getCurrentPlaylist see the expanded one; the optional save runs after
						// and sends its own broadcast.
						setStatus(PlaylistStatus.EXPANDED);
						// send it to the UI thread
						final Intent expandIntent =
							new Intent();
						expandIntent.setAction(
								BROADCAST_PLAYLIST_EXPANDED
						);
						expandIntent.addCategory(
								Intent.CATEGORY_DEFAULT
						);
						if (playlist != null) {
							setCurrentPlaylist(playlist);
							expandIntent.putExtra(
									EXTRA_PLAYLIST_ID, 
									playlist.id
							);	// result needed in UI
							sendBroadcast(expandIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// nothing to do
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; a null playlist or an empty filename ends
				// in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/*
	 * Load the specified playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxLoadedPlaylistAge) {
		// Returns a playlist only when the file opens, is neither cancelled nor failed, and is
		// within the age limit; otherwise it returns null and leaves a status for the caller to
		// report.
		Playlist playlist = null;
		// Kept in a field so onStartCommand and onDestroy can mark it cancelled while open or read
		// runs.
		loader = new PlaylistFileIo();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.open(this, filename);
				// If the loader reports an error, playlist stays null and the status is ERROR_LOADING.
				if (!loader.isCancelled()) {
					if (!loader.isFailed()) {
						// A negative age means a save time in the future and also counts as stale.
						// Example: with the 24 h default, a file saved 25 h ago is STALE and
						// nothing is read.
						long playlistAge = now - loader.savedTimeMillis;
						// use the saved playlist if it hasn't expired
						if (maxLoadedPlaylistAge > 0
						 && (playlistAge < 0 || playlistAge > maxLoadedPlaylistAge))
						{
							setStatus(PlaylistStatus.STALE);
						}
						else {
							playlist = loader.read(this);
							setStatus(PlaylistStatus.FRESH);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Get a contextual reference to this service's PlaylistStatus.
	 * @param context ContextWrapper whose context will be dereferenced to report the status.
	 * @return PlaylistStatus
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		// Falls back to UNKNOWN when no status is stored; setStatus stores enum names, so valueOf
		// maps them back.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			context.getSharedPreferences(
					PREFERENCES_NAME,
					Context.MODE_PRIVATE
					);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(
					prefs.getString(
							PREF_STATUS,
							PlaylistStatus.UNKNOWN.name()
							)
					);
		}
		return status;
	}
	
	private void setStatus(PlaylistStatus status) {
		// The field feeds EXTRA_STATUS in broadcastError and the check in onDestroy; the
		// preference lets other components read the same value.
		this.status = status;
		SharedPreferences prefs =
			getSharedPreferences(
					PREFERENCES_NAME,
					Context.MODE_PRIVATE
			);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows.
				ed.commit();
			}
		}
	}
	
	/**
	 * Save the specified playlist to the specified filename.
	 * If successful, broadcasts BROADCAST_PLAYLIST_SAVED.
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, goes straight to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The writer replaces loader, so during a save onDestroy finds the writer in that
			// field.
			loader =
				new PlaylistFileIo(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				/*
				 * Pass the filename so the client can reload:
				 */
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				// An IO failure falls through to the ERROR_SAVING report below.
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	/**
	 * Broadcast message indicating a playlist operation (load, expand, save)
	 * failed or was cancelled. 
	 */
	private void broadcastError(String filename, String playlistId) {
		// EXTRA_STATUS comes from the status field, so each caller sets the failure status first.
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.sendBroadcast(errorIntent);
	}
	
	@Override
	public void onDestroy() {
		// don't interrupt a save in progress
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isOpening() || loader.isReading())) 
			{
				loader.state = LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/*
	 * Service state variables:
	 */
	private static Playlist currentPlaylist;
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistFileIo loader;
	private volatile PlaylistBuilder expander;
	/**
	 * Set only by a cancel intent; read after a load and before an expand.
	 */
	private volatile boolean cancelled;
	
	/*
	 * IntentService actions:
	 */
	/**
	 * Request to cancel loading, expanding, and/or saving.
	 */
	static final String ACTION_CANCEL =
		"com.Dalridex.ML.Savage.Audio314572.PlaylistManager" +
		".action.CANCEL";

	/**
	 * Request to load a saved playlist.
	 */
	static final String ACTION_LOAD =
		"com.Dalridex.ML.Savage.Audio314572.PlaylistManager" +
		".action.LOAD";

	/**
	 * Request to save the current playlist.
	 */
	static final String ACTION_SAVE =
		"com.Dalridex.ML.Savage.Audio314572.PlaylistManager" +
		".action.SAVE";
	
	/**
	 * Request to expand the current playlist from resource arrays.
	 */
	static final String ACTION_EXPAND =
		"com.Dalridex.ML.Savage.Audio314572.PlaylistManager" +
		".action.EXPAND";

	/*
	 * Extras:
	 */
	static final String EXTRA_FILENAME =
		"com.Dalridex.ML.Savage.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID =
		"com.Dalridex.ML.Savage.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * A long in milliseconds.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = 
		"com.Dalridex.ML.Savage.PlaylistManager.extra.MAX_AGE_MILLISECS";

	static final String EXTRA_TITLES_RES_ID =
		"com.Dalridex.ML.Savage.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_FILES_RES_ID =
		"com.Dalridex.ML.Savage.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.Dalridex.ML.Savage.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.Dalridex.ML.Savage.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * A boolean; a save also needs a non-empty filename.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.Dalridex.ML.Savage.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carries PlaylistStatus.name() on error and not-loaded broadcasts.
	 */
	static final String EXTRA_STATUS =
		"com.Dalridex.ML.Savage.PlaylistManager.extra.STATUS";
	
	/*
	 * Public broadcast actions:
	 */
	static final String BROADCAST_PLAYLIST_SAVED =
		"com.Dalridex.ML.Savage.Audio314572.PlaylistManager" +
		".broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_LOADED =
		"com.Dalridex.ML.Savage.Audio314572.PlaylistManager" +
		".broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.Dalridex.ML.Savage.Audio314572.PlaylistManager" +
		".broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.Dalridex.ML.Savage.Audio314572.PlaylistManager" +
		".broadcast.PLAYLIST_EXPANDED";
	
	static final String BROADCAST_PLAYLIST_ERROR =
		"com.Dalridex.ML.Savage.Audio314572.PlaylistManager" +
		".broadcast.ERROR";
	
	/*
	 * Private preference constants:
	 */
	static final String PREFERENCES_NAME =
		"com.Dalridex.ML.Savage.Audio314572.PlaylistManager";

	/**
	 * Key of the status string in the PREFERENCES_NAME preferences.
	 */
	static final String PREF_STATUS = "STATUS";
}
