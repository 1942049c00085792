/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome by broadcast, and records progress as a status name in private shared
 * preferences. LOAD reads a saved playlist through a PlaylistFileIo and accepts it only if it is
 * recent enough. EXPAND builds a new playlist from the current one plus four string-array
 * resources, and can then save it. SAVE writes the current playlist to a file. The loaded or
 * expanded playlist lives in a static field that callers read and replace through static
 * accessors. A CANCEL intent is caught in onStartCommand on the main thread, which sets the cancel
 * flag and cancels the in-flight reader or builder before the worker next checks them.
 */
package com.Dalridex.ML.Savage;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio314590_PlaylistManager extends IntentService
{
    /**
     * Last status passed to setStatus. It is volatile because onDestroy reads it on the main
     * thread while the worker writes it, and every error and not-loaded broadcast reports it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Reader or writer for the current request, replaced on each load and save. It is held in a
     * field so that onStartCommand and onDestroy can mark the one in flight as cancelled.
     */
    private volatile Playlist.PlaylistFileIo playlistFileIo;
    /**
     * Builder from the latest expansion. It stays set after the expansion ends, so a later LOAD in
     * this instance also checks whether it was cancelled.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL and never cleared within this instance, so every later LOAD or EXPAND
     * handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives service instances and is shared with callers. It is written only
     * after a successful load or expansion, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    public Audio314590_PlaylistManager()
    {
        super("Audio314590_PlaylistManager");
    }

    /**
     * Returns the last loaded, expanded or externally set playlist, or null if there is none. The
     * worker thread can replace it at any time.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Runs on the worker thread and dispatches on the action string. A null intent or an unknown
     * action does nothing.
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            // LOADING is stored first so that isLoadingOrExpanding reports true while the file is
            // opened and read.
            if ("com.Dalridex.ML.Savage.Audio314590.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms is 24 hours. A caller can pass 0 or a negative value
                // to accept a saved playlist of any age.
                final long maxAgeMillisecs = intent.getLongExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if ((filename != null) && (!"".equals(filename)))
                {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after loading, so a CANCEL that arrives during the
                    // read overrides any result. A builder cancelled by an earlier EXPAND in this
                    // instance also counts here.
                    if ((cancelled) || ((playlistFileIo != null) && playlistFileIo.isCancelled()) ||
                            ((expander != null) && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.Dalridex.ML.Savage.Audio314590.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is set before sending, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // Loading ended without a playlist and without a cancel. The status extra
                        // carries what loadPlaylist left, such as STALE or NOT_FOUND, so receivers
                        // can tell why.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.Dalridex.ML.Savage.Audio314590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.Dalridex.ML.Savage.Audio314590.PlaylistManager.action.EXPAND".equals(action))
            {
                // EXPAND uses the current playlist as a template. Its id and name carry over to
                // the new playlist.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                boolean saveAfterExpanding = false;

                if (playlist != null)
                {
                    final String playlistId = playlist.id;

                    // Each missing resource id extra defaults to 0.
                    final int filesResId = intent.getIntExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    final int trackTypesResId = intent.getIntExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);
                    final String filename = intent.getStringExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.FILENAME");
                    // "".equals(null) is false, so a null filename with the flag set still enables
                    // saving. savePlaylist then rejects the null filename with ERROR_SAVING.
                    if ((!"".equals(filename)) && (intent.getBooleanExtra(
                            "com.Dalridex.ML.Savage.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
                        saveAfterExpanding = true;

                    Playlist expandedPlaylist = null;
                    // A CANCEL that arrived before this point ends the request without creating a
                    // builder.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        final Resources resources = getResources();
                        if (resources != null)
                        {
                            // The builder is stored in the field before the slow work starts, so a
                            // CANCEL on the main thread can reach it during addTracks or build.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (expander != null)
                            {
                                // Each extra names a string-array resource, and the four arrays
                                // are handed together to addTracks.
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copy the load, shuffle and repeat modes and the screen so the expanded
                                // playlist keeps the template's settings.
                                expander.loadMode = playlist.loadMode;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode = playlist.repeatMode;
                                expander.activityClassName = playlist.activityClassName;
                                // addTracks returns the builder, so build runs on the same
                                // instance that holds the copied modes.
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked after build, so a cancel during building is reported
                    // and the built result is dropped.
                    if ((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        // The static playlist is replaced and the expanded broadcast is sent
                        // before any save. Receivers learn of the expansion even if the save then
                        // fails, and the status then moves on through SAVING to SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null)
                        {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.Dalridex.ML.Savage.Audio314590.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    }
                    else
                    {
                        // Reached when getResources returned null or build produced no playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // No current playlist exists to expand, so the error carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.Dalridex.ML.Savage.Audio314590.PlaylistManager.action.SAVE".equals(action))
            {
                // Saves whatever playlist is current at this moment. A null playlist or an empty
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.Dalridex.ML.Savage.Audio314590.PlaylistManager.action.CANCEL".equals(action))
            {
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL acts at once instead of
     * waiting behind the running request. The intent still goes to super, so it is queued and
     * later handled as a no-op.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if ((intent != null) && "com.Dalridex.ML.Savage.Audio314590.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistFileIo != null)
                playlistFileIo.state = Playlist.PlaylistFileIo.LoadState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * A reader still opening or reading is marked cancelled. This is skipped while the status is
     * SAVING, so the writer held in the same field is left alone.
     */
    @Override
    public void onDestroy()
    {
        if ((status != PlaylistStatus.SAVING) && (playlistFileIo != null) && (playlistFileIo.isOpening() ||
                playlistFileIo.isReading()))
            playlistFileIo.state = Playlist.PlaylistFileIo.LoadState.CANCELLED;

        // A builder that is pending or running is cancelled so that its results are not used.
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * Stores the status in the field and in shared preferences. commit writes synchronously, so
     * the static queries see the new value as soon as this returns.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences("com.Dalridex.ML.Savage.Audio314590.PlaylistManager", MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Always carries the current status. The filename and playlist id extras are added only when
     * non-null, so receivers must check for them.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction("com.Dalridex.ML.Savage.Audio314590.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        sendBroadcast(intent);
    }

    /**
     * Returns null unless the file opens without cancel or failure and passes the age check.
     * Status becomes FRESH, STALE, NOT_FOUND or ERROR_LOADING, or stays LOADING when open reports
     * cancel.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
    {
        Playlist loadedPlaylist = null;
        // A new reader is made for each load and stored in the field so that a CANCEL can mark it.
        playlistFileIo = new Playlist.PlaylistFileIo();
        if (playlistFileIo != null)
        {
            try
            {
                // The time is taken before open, so the age is measured from the request and not
                // from after a slow open.
                final long now = System.currentTimeMillis();

                playlistFileIo.open(this, filename);
                if (!playlistFileIo.isCancelled() && !playlistFileIo.isFailed())
                {
                    // A non-positive max age accepts any saved playlist; otherwise it must not be older or from the future.
                    final long ageMillisecs = now - playlistFileIo.savedTimeMillis;
                    // Example with maxAge 86400000: a file saved 3600000 ms ago is accepted. One
                    // saved 90000000 ms ago, or one with a saved time 1000 ms in the future (age
                    // -1000), is STALE.
                    if ((maxAgeMillisecs <= 0) || ((ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillisecs)))
                    {
                        loadedPlaylist = playlistFileIo.read(this);
                        // FRESH is set once read returns, whatever read returned.
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistFileIo.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (final FileNotFoundException e)
            {
                // This catch must stay before the IOException catch because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * On success, stores SAVED, broadcasts the filename and returns. Invalid input or an
     * IOException from write falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if ((playlist != null) && (filename != null) && (!"".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistFileIo = new Playlist.PlaylistFileIo(playlist);
            if (playlistFileIo == null)
                return;
            try
            {
                playlistFileIo.write(this, filename);
                setStatus(PlaylistStatus.SAVED);

                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.Dalridex.ML.Savage.Audio314590.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);

                // The return skips the error reporting below.
                return;
            }
            catch (final IOException e)
            {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The static queries read shared preferences, not the field, so any component can call them
     * without a service instance. The stored value persists until the next setStatus, so EXPANDING
     * can remain after the service stops mid-expansion.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        return (getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = getStoredStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = getStoredStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf needs the stored text to match a
     * constant name, which holds for the names setStatus writes.
     */
    static PlaylistStatus getStoredStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.Dalridex.ML.Savage.Audio314590.PlaylistManager", MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Replaces the template used by the next EXPAND or SAVE. No broadcast is sent.
     */
    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }
}
