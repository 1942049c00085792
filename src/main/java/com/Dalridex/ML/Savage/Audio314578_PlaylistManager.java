/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a broadcast. The resulting playlist is kept in a static field
 * that other components read. Each step records a PlaylistStatus both in a field and in private
 * shared preferences, so the static is-queries can read progress from any context. LOAD reads a
 * file only if it is recent enough. EXPAND rebuilds the current playlist from four string-array
 * resources and can then save it. CANCEL is handled in onStartCommand on the main thread, where it
 * flags the instance and cancels the active loader or builder.
 */
package com.Dalridex.ML.Savage;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio314578_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives a single service instance. It is replaced only after a load or expand
	 * succeeds.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread; volatile makes
	 * the write visible there.
	 */
	private volatile boolean cancelled;

	/**
	 * Volatile so onStartCommand and onDestroy see the instance that the worker thread created
	 * most recently.
	 */
	private volatile Playlist.PlaylistFileIo loader;

	private volatile Playlist.PlaylistBuilder expander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio314578_PlaylistManager() {
		super("Audio314578_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null unless the file opens without cancellation or failure and its age is within the
	 * limit; a limit of zero or less disables the age check. Example: with a limit of 86400000 and
	 * a file saved 7200000 ms ago, the age is within range, so it is read and marked FRESH. A
	 * negative age (a saved time after now) counts as STALE. If loading is cancelled without
	 * failing, the status is left as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;

		this.loader = new Playlist.PlaylistFileIo();
		if (this.loader != null) {
			try {
				// Taken before open, so time spent opening does not add to the age.
				long now = System.currentTimeMillis();
				this.loader.open(this, filename);
				if (!(this.loader.isCancelled() || this.loader.isFailed())) {
					long age = now - this.loader.savedTimeMillis;
					if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
						result = this.loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (this.loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Reads back what setStatus stored and falls back to UNKNOWN when nothing is stored yet;
	 * valueOf throws if the stored name is not a constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences pref = ctx.getSharedPreferences("com.Dalridex.ML.Savage.Audio314578.PlaylistManager", MODE_PRIVATE);
		if ((pref != null) && (pref.contains("STATUS"))) {
			String statusName = pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips writing and goes straight to
	 * ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			this.loader = new Playlist.PlaylistFileIo(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent saveDoneIntent = new Intent();
				saveDoneIntent.setAction("com.Dalridex.ML.Savage.Audio314578.PlaylistManager.broadcast.PLAYLIST_SAVED");
				saveDoneIntent.addCategory(Intent.CATEGORY_DEFAULT);
				saveDoneIntent.putExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(saveDoneIntent);

				// Returning here keeps a successful save from reaching the error report below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Reached both for rejected arguments and for a failed write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after this returns already sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences sharedPrefs = getSharedPreferences("com.Dalridex.ML.Savage.Audio314578.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Carries the current status name, which callers set just before, so receivers can tell which
	 * failure occurred.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.Dalridex.ML.Savage.Audio314578.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			errorIntent.putExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(errorIntent);
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is writing during SAVING is left alone; otherwise an open or read in
		// progress is marked cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if ((this.loader != null) && (this.loader.isOpening() || this.loader.isReading())) {
				this.loader.state = Playlist.PlaylistFileIo.LoadState.CANCELLED;
			}
		}
		if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.Dalridex.ML.Savage.Audio314578.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.FILENAME");
				// The default maximum age is one day in milliseconds.
				long maxAgeMillisecs = intent.getLongExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// The result counts only if neither the cancel flag, the loader nor the
					// builder reports cancellation; otherwise CANCELLED_LOADING is reported.
					if (!this.cancelled && ((this.loader == null) || !this.loader.isCancelled()) && ((this.expander == null) || !this.expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent loadDoneIntent = new Intent();
								loadDoneIntent.setAction("com.Dalridex.ML.Savage.Audio314578.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadDoneIntent.addCategory(Intent.CATEGORY_DEFAULT);

								setCurrentPlaylist(playlist);
								loadDoneIntent.putExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(loadDoneIntent);
							}
						} else {
							// Status is whatever loadPlaylist left: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING.
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction("com.Dalridex.ML.Savage.Audio314578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							notLoadedIntent.putExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.STATUS", this.status.name());
							notLoadedIntent.putExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(notLoadedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// Reached when the filename extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.Dalridex.ML.Savage.Audio314578.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				String playlistId = null;
				String filename = null;

				// Expansion works on the playlist already in memory, so a LOAD must have succeeded
				// first.
				playlist = getCurrentPlaylist();
				if (playlist != null) {
					playlistId = playlist.id;

					// The four arrays fetched by these IDs are handed to addTracks together.
					int templateFilesResId = intent.getIntExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.FILES_RES_ID", 0);
					int templateTitlesResId = intent.getIntExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.TITLES_RES_ID", 0);
					int templateDescriptionsResId = intent.getIntExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int templateTypesResId = intent.getIntExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					filename = intent.getStringExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.FILENAME");

					boolean saveAfterExpanding = false;
					// A null filename passes this check, and savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					// A cancel that arrives before building reports the template's id and leaves
					// the current playlist untouched.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					} else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The builder keeps the template's id and name. It is stored in
								// the field so that CANCEL can reach it while it runs.
								this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
								if (this.expander != null) {
									String[] urls = resources.getStringArray(templateFilesResId);
									String[] titles = resources.getStringArray(templateTitlesResId);
									String[] descrs = resources.getStringArray(templateDescriptionsResId);
									String[] types = resources.getStringArray(templateTypesResId);

									this.expander.loadMode = playlist.loadMode;
									this.expander.shuffleMode = playlist.shuffleMode;
									this.expander.repeatMode = playlist.repeatMode;
									// The template's modes and screen are copied, and addTracks
									// then adds the tracks.
									this.expander.activityClassName = playlist.activityClassName;
									// The built result goes into the local only; the shared
									// current playlist changes after the cancellation check below.
									playlist = this.expander.addTracks(urls, titles, descrs, types).build();
								} else {
									playlist = null;
								}
							} else {
								playlist = null;
							}
						}
					}

					// Cancellation during the build wins over any result it produced.
					if ((this.expander != null) && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							Intent expandDoneIntent = new Intent();
							expandDoneIntent.setAction("com.Dalridex.ML.Savage.Audio314578.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandDoneIntent.addCategory(Intent.CATEGORY_DEFAULT);

							setCurrentPlaylist(playlist);
							expandDoneIntent.putExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(expandDoneIntent);
						}

						// Runs on the same worker thread, so the status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.Dalridex.ML.Savage.Audio314578.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.FILENAME");
				// If nothing has been loaded or expanded yet, the current playlist is null and
				// this ends in ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if ("com.Dalridex.ML.Savage.Audio314578.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so it can cancel work that the
		// worker thread is still doing. The CANCEL intent is still queued afterwards, and
		// onHandleIntent ignores it.
		if ((intent != null) && "com.Dalridex.ML.Savage.Audio314578.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistFileIo.LoadState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			// Stopping leads to onDestroy, which again cancels any loader or builder still
			// running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
