/*
 * Runs playlist load, expand and save requests one at a time on a worker thread, and reports each
 * outcome with a broadcast intent. Each step records a status both in a field and in private
 * shared preferences, so other components can query it through the static helpers without binding.
 * Load reads a named file unless its saved time is older than a maximum age. Expand rebuilds the
 * static current playlist from four resource string arrays and can then save it, and save writes
 * that playlist out. A CANCEL intent is caught in onStartCommand on the main thread, which sets a
 * flag and cancels the file reader or builder that the worker checks afterwards.
 */
package com.Dalridex.ML.Savage;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio314604_PlaylistManager extends IntentService
{
	/**
	 * Reader or writer for the load or save under way; volatile because onStartCommand and
	 * onDestroy cancel it from the main thread while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistFileIo playlistFile;
	/**
	 * Builder for the expand under way, cancelled from the main thread in the same way as
	 * playlistFile.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL intent in onStartCommand and read by onHandleIntent on the worker
	 * thread.
	 */
	private volatile boolean cancelled;
	
	// Current status, also persisted in the shared preferences.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so the playlist outlives this service instance and is shared with callers; it is
	 * replaced after each successful load or expand.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public Audio314604_PlaylistManager() {
		super("Audio314604_PlaylistManager");
	}
	
	/**
	 * Returns null when the file is stale, missing, failed or cancelled, and the status tells
	 * which. Example: with a maxAge of 86400000 and a file saved 25 hours ago, age is 90000000,
	 * which exceeds the limit, so the status becomes STALE and nothing is read. A negative age
	 * (saved time in the future) also counts as stale, and a maxAge of zero or less turns the
	 * check off.
	 */
	private Playlist loadPlaylist(final String playlistFileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		playlistFile = new Playlist.PlaylistFileIo();
		if (playlistFile == null)
			return null;
		
		try {
			long now = System.currentTimeMillis();
			playlistFile.open(this, playlistFileName);
			// If opening was cancelled, neither branch runs, so the status stays as the caller set
			// it (LOADING).
			if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
				long age = (now - playlistFile.savedTimeMillis);
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
					updateStatus(PlaylistStatus.STALE);
				else {
					playlist = playlistFile.read(this);
					updateStatus(PlaylistStatus.FRESH);
				}
			}
			else if (playlistFile.isFailed())
				updateStatus(PlaylistStatus.ERROR_LOADING);
		}
		catch (FileNotFoundException e) {
			updateStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	} // end loadPlaylist().
	
	/**
	 * Lets other components read the persisted status; it returns UNKNOWN when no status has been
	 * stored yet.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS))
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	} // end getStoredStatus().
	
	static final String PREFS_NAME = "com.Dalridex.ML.Savage.Audio314604.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Writes only when both the playlist and a non-empty file name are given; otherwise it goes
	 * straight to ERROR_SAVING and an error broadcast, as it does after an IOException.
	 */
	private void savePlaylist(Playlist playlist, final String playlistFileName) {
		boolean saved = false;
		
		if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
			updateStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFileIo(playlist);
			if (playlistFile == null)
				return;
			try {
				playlistFile.write(this, playlistFileName);
				saved = true;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if (saved) {
			updateStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction("com.Dalridex.ML.Savage.Audio314604.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.FILENAME", playlistFileName);
			sendBroadcast(broadcast);
		}
		else {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
		}
	} // end savePlaylist().
	
	/**
	 * Persists the name with commit(), which writes synchronously, so a getStoredStatus call made
	 * right after this returns sees the new value.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	} // end updateStatus().
	
	/**
	 * Carries the current status name so receivers can tell which failure happened; the file name
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(final String playlistFileName, final String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.Dalridex.ML.Savage.Audio314604.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.STATUS", status.name());
		if (playlistFileName != null)
			broadcast.putExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.FILENAME", playlistFileName);
		if (playlistId != null)
			broadcast.putExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcast);
	} // end broadcastError().
	
	/**
	 * Returns true if the stored status is EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStoredStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if the stored status is LOADING or EXPANDING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Same lookup as isLoadingOrExpanding, but it matches SAVING instead of LOADING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Playlist will be loaded when an ACTION_LOAD intent is delivered.
	}
	
	@Override
	public void onDestroy() {	
		// Cancel our IO streams.
		if (status != PlaylistStatus.SAVING) {
			// A save under way is not marked cancelled, so a write can complete; only an open or a
			// read is stopped.
			if (playlistFile != null && (playlistFile.isOpening() || playlistFile.isReading()))
				playlistFile.state = Playlist.PlaylistFileIo.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	} // end onDestroy().
	
	/**
	 * Called in the worker thread to load, expand or save the current playlist and broadcast the result.
	 */
	@Override
	protected void onHandleIntent(Intent workIntent) {
		if (workIntent == null)
			return;
		String action = workIntent.getAction();
		
		// Status goes to LOADING before any work, so callers polling getStoredStatus see the load
		// at once.
		if ("com.Dalridex.ML.Savage.Audio314604.PlaylistManager.action.LOAD".equals(action)) {
			updateStatus(PlaylistStatus.LOADING);
			String fileName = workIntent.getStringExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.FILENAME");
			// The default maximum age is 86400000 ms, which is 24 hours.
			long maxAge = workIntent.getLongExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if (fileName != null && !"".equals(fileName)) {
				Playlist newPlaylist = loadPlaylist(fileName, maxAge);
				// Any of the three cancellation sources turns the result into CANCELLED_LOADING,
				// even if a playlist was read.
				if (cancelled
				|| (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				}
				else {
					if (newPlaylist != null) {
						if (newPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.Dalridex.ML.Savage.Audio314604.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast is sent, so
							// receivers calling getCurrentPlaylist see the new one.
							currentPlaylist = newPlaylist;
							broadcast.putExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(broadcast);
						}
					}
					else {
						Intent broadcast = new Intent();
						broadcast.setAction("com.Dalridex.ML.Savage.Audio314604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// This carries the status left by loadPlaylist: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.putExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(broadcast);
					}
				}
			}
			else {
				// A missing or empty file name is reported as ERROR_LOADING without touching any
				// file.
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
			}
		}
		else if ("com.Dalridex.ML.Savage.Audio314604.PlaylistManager.action.EXPAND".equals(action)) {
			updateStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = getCurrentPlaylist();
			final String playlistId = (playlist != null ? playlist.id : null);
			if (playlist != null) {
				// Expand the playlist from the resource arrays named in the intent and broadcast the result.
				int filesId = workIntent.getIntExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesId = workIntent.getIntExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsId = workIntent.getIntExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesId = workIntent.getIntExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String newPlaylistFileName = workIntent.getStringExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.FILENAME");
				// Saving needs the boolean extra to be true and a file name that is not empty; a
				// null name passes this test, and savePlaylist then rejects it with ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(newPlaylistFileName) && workIntent.getBooleanExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist newPlaylist = null;
				// Cancellation is checked before any resources are read, so a cancelled expand
				// does no work.
				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
						if (expander != null) {
		    				String[] files = res.getStringArray(filesId);
		    				String[] titles = res.getStringArray(titlesId);
		    				String[] descriptions = res.getStringArray(descriptionsId);
		    				String[] trackTypes = res.getStringArray(trackTypesId);
							Playlist.PlaylistBuilder builder = expander;
							// Copies the load, shuffle and repeat modes and the activity class
							// from the source playlist, so the expanded playlist keeps its
							// settings.
							builder.loadMode = playlist.loadMode;
							builder.shuffleMode = playlist.shuffleMode;
							builder.repeatMode = playlist.repeatMode;
							builder.activityClassName = playlist.activityClassName;
							// Tracks come in as four arrays, passed in a fixed order: files,
							// titles, descriptions, track types.
							newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
						}
    				}
    			}
    			
    			// A cancel during the build takes precedence over any playlist the builder
    			// returned.
    			if (expander != null && expander.isCancelled()) {
    				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, playlistId);
    			}
   				else if (newPlaylist != null) {
    				updateStatus(PlaylistStatus.EXPANDED);
    	            if (newPlaylist != null) {
    	            	Intent broadcast = new Intent();
    	            	broadcast.setAction("com.Dalridex.ML.Savage.Audio314604.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    	            	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    					// The new playlist is installed and PLAYLIST_EXPANDED is sent before the
    					// optional save, so receivers get that broadcast before PLAYLIST_SAVED.
    					currentPlaylist = newPlaylist;
    	            	broadcast.putExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
   	            		sendBroadcast(broadcast);
   						if (saveAfterExpanding)
   							savePlaylist(newPlaylist, newPlaylistFileName);
    				}
    			}
    			else {
    				updateStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, playlistId);
    			}
    		}
    		else {
    			// There is no current playlist to expand, so the result is ERROR_EXPANDING with a
    			// null id.
    			updateStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, playlistId);
    		}
		}
		else if ("com.Dalridex.ML.Savage.Audio314604.PlaylistManager.action.SAVE".equals(action)) {
			// SAVING is stored here and again inside savePlaylist when the input is valid.
			updateStatus(PlaylistStatus.SAVING);
			Playlist playlist = getCurrentPlaylist();
			String playlistFileName = workIntent.getStringExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, playlistFileName);
		}
		else if ("com.Dalridex.ML.Savage.Audio314604.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancellation is handled in onStartCommand().
		}
	} // end onHandleIntent().
	
	/**
	 * Set cancelled to true for the benefit of onHandleIntent() when it lifts off. Cancel our IO streams.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued for onHandleIntent, so a CANCEL
		// takes effect on the current worker task at once instead of waiting behind it in the
		// queue.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.Dalridex.ML.Savage.Audio314604.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistFileIo.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stops the service; onDestroy then also cancels any reader or builder that is
				// still active.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
} // end Audio314604_PlaylistManager.
