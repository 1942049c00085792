/*
 * Shows an audio playlist and drives playback through a bound AudioService, which it sends play,
 * pause, stop, next and previous requests as intents. It reads the service's state back through
 * the binding and through broadcasts caught by AudioServiceReceiver. A second binding to
 * AudioCacheService backs the row menu's download, cancel, delete and rewind entries, and
 * CacheSyncTask brings each row's cache state in line with the files on disk and with what the
 * service plays. Expandable playlists are loaded, expanded and saved by
 * Audio314572_PlaylistManager, which hands the list over in a static slot and reports through
 * PlaylistManagerReceiver. Bindings and receivers are made in onStart and undone in onStop, so
 * service-backed features work only between those two calls. Ringtone, notification and alarm
 * requests keep their target in pendingRequestCode and pendingTrackIndex while the WRITE_SETTINGS
 * and storage permission answers are awaited.
 */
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
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio314572 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sAutoRefresh = true;

    /**
     * -1 means the theme index has not been resolved yet. onCreate fills it from ThemeResolver,
     * and the share paths use it to put the app name into the fallback text.
     */
    int themeIndex = -1;
    /**
     * Last swatch color applied as the background of the music controls container; it is only
     * replaced when onToolbarSwatchReady receives a value other than -1.
     */
    private int toolbarSwatchColor;
    /**
     * Tint for play, pause, prev, next, the time labels and the active shuffle and repeat icons.
     * It keeps this initial value only until applyToolbarColors runs at the end of onCreate.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Tint for inactive shuffle and repeat icons. applyToolbarColors first copies accentColor into
     * it, then replaces it with the toolbar theme's inactive variant when that theme is found.
     */
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Text last passed to setTrackTitle, even when the title view was missing. It is saved as
     * "StatusText", restored in onCreate, and compared with the no_track string to decide whether
     * a stop should blank the title.
     */
    private String statusText;

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so after onStop it can still point
     * at the service while serviceBound is false. Every use checks it for null first.
     */
    private AudioService mediaPlayerService;
    /**
     * serviceBound turns true once the connection arrives. bindRequested turns true as soon as
     * bindService is called, so a bind still pending is not requested twice; onStop unbinds when
     * either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Both receivers are registered in onStart only when the field is null, and are unregistered
     * and nulled in onStop, which keeps each registration paired with a single unregistration.
     */
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * cacheBound and cacheService are set when the cache binding connects and cleared on
     * disconnect and in onStop. Every cache call checks cacheService rather than cacheBound.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheMap cacheStateHolder;
    /**
     * The running cache sync. It is started on each cache connection and cancelled in onStop so
     * that it does not outlive the binding it reads from.
     */
    private CacheSyncTask cacheTask;

    /**
     * Root view of the track info dialog, inflated when dialog 2 is created. onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Track info fields shown by dialog 2. They are saved to the bundle and restored in onCreate,
     * so that a recreated activity can fill the dialog again without fetching anything.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. While it is set, progress dialog 3 is outstanding. It
     * is saved as a parcelable, so a recreated activity restarts the fetch when the dialog is
     * prepared again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch, kept so that cancelling dialog 3 or destroying the activity can
     * cancel it with interruption.
     */
    TrackInfoLoader metadataTask;
    /**
     * Saved and restored through the bundle. A live stream whose uri equals this value skips the
     * network stats fetch in onPrepareDialog. Being volatile, a write from any thread is seen by
     * the main-thread read in isNotLastBadStatsUri.
     */
    volatile String lastBadStatsUri;

    /**
     * True when the track arrays need expanding through the playlist manager rather than being
     * built in place. It selects the load path in onCreate, the reload in onRestart and the save
     * in onStop.
     */
    private boolean playlistExpandable;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cleared in onCreate. While true, the first service connection or adapter setup starts track
     * 0 and then clears the flag again, so the resume happens at most once.
     */
    private boolean resumeProgress;
    private boolean retainingInstance;

    /**
     * Looked up in onCreate with no null check. Several methods call recyclerView.getAdapter()
     * directly, so none of them may run before onCreate has set it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list this screen shows. It may be swapped for the service's own instance when both
     * describe the same playlist, or for the manager's list when a load or expansion finishes.
     */
    private Playlist playlist;
    /**
     * seekBar is looked up again on each updateProgressUi call and nulled in onStop, which also
     * ends the self-rescheduling progressUpdater. The time and title views are looked up lazily on
     * first use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 in both fields means no ringtone request is waiting. They are set before a permission
     * prompt and cleared when the user answers, declines or cancels.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private StreamType playerType = StreamType.STREAM;

    /**
     * One Toast is reused, so quick repeated mode toggles replace the shown text instead of
     * stacking new toasts.
     */
    private Toast toast = null;

    /**
     * Static helper shared by every instance of this screen; it answers isParentReachable.
     */
    private static AndromoActivity.ActivityHelper sAppBridge = new AndromoActivity.ActivityHelper();

    /**
     * All five flags start true and are not changed here. The first four gate the row menu
     * entries, and shareActionEnabled decides whether the toolbar keeps its share action.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * True while the track info dialog is open. The OK button and cancel clear it, and its saved
     * value steers the reload age in onCreate.
     */
    boolean showingTrackInfo;
    /**
     * Remembers that the refresh spinner was asked for before the options menu existed, so
     * onCreateOptionsMenu can expand it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is only set true for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * Held while the menu keeps the refresh item and null when it was removed, so show and hide
     * can skip the action view safely.
     */
    private MenuItem refreshMenuItem;
    /**
     * Flipped on each blink tick. It starts false, so the first tick hides the current time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted work runs on the activity's thread. Fetch callbacks
     * post dialog changes through it.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Rotation recorded in onCreate; it stays -1 if no display was found.
     */
    private int displayRotation = -1;

    /**
     * Takes over the service once bound: it caches the service, refreshes the progress UI and
     * agrees with the service on one playlist.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override  public final void onServiceConnected (ComponentName className, IBinder serviceBinder) {
            // The binder carries a reference to the service, which is unwrapped and cast here.
            mediaPlayerService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            serviceBound = true;

            // Run first so the seek bar and buttons reflect the service before the playlist
            // comparison below.
            updateProgressUi();

            // Blink the elapsed time while the service is paused.
            if (mediaPlayerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // See if the service has a playlist.
            if ((playlist != null) && (mediaPlayerService != null)) {
                Playlist servicePlaylist = mediaPlayerService.getPlaylist();

                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Same playlist. Use the service's instance.
                        playlist = servicePlaylist;
                        // Retry count and autoplay are reset each time the activity hands the
                        // service a playlist or takes over its list; the same pair recurs in
                        // playTrackAt and the pause and stop row entries.
                        mediaPlayerService.retryCount = 0;
                        mediaPlayerService.setAutoPlay(false);
                        // Update adapter with service playlist.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // No playlist in Service. Get it one.
                    mediaPlayerService.setPlaylist(playlist);
                    mediaPlayerService.retryCount = 0;
                    mediaPlayerService.setAutoPlay(false);
                }
                // Runs only when resumeProgress was set, and clears it so a later reconnect does
                // not restart track 0.
                if (resumeProgress) {
                    playTrackAt(0);
                    resumeProgress = false;
                }
            }

            // Shuffle and repeat icons are drawn from the saved preferences, which win over the
            // service's own modes.
            updateModeIndicators();
        }

        // Only the flag is cleared; mediaPlayerService keeps the old reference, so code that
        // checks it for null still sees a service.
        @Override  public final void onServiceDisconnected (ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service is pointed at this screen's cache data file, then a
     * CacheSyncTask is started to refresh every row's cache state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override  public final void onServiceConnected (ComponentName className, IBinder cacheBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) cacheBinder).serviceReference.get();
            cacheBound = true;
            cacheService.requestFile("Audio314572_cache.dat");

            // Sync the rows' cache state with the service.
            cacheTask = new CacheSyncTask();
            // owner must be set before execute, because doInBackground reads the playlist and both
            // services through it.
            cacheTask.owner = Audio314572.this;
            cacheTask.execute();
        }

        @Override  public final void onServiceDisconnected (ComponentName className) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Each tick flips the current time label between visible and invisible; the Blinker decides
     * how often ticks come. Ticks do nothing until the label has been looked up.
     */
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override  public final void run () {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and current time, then posts itself again one second later while the
     * service is playing. It stops rescheduling once playback stops or seekBar is nulled in
     * onStop.
     */
    private Runnable progressUpdater = new Runnable () {
        @Override  public final void run () {
            if (mediaPlayerService != null) {
                // Update progress bar.
                if (seekBar != null) {
                    int seekPosition = mediaPlayerService.getCurrentPosition();
                    // -1 means the service has no position; the label then shows 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (mediaPlayerService.isPlaying()) {
                        // Fire this about once a second.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Starts an expansion in the playlist manager. A playlist carrying only id, modes and owner
     * class goes into the manager's static slot, and the track arrays travel as resource ids in
     * the intent. The outcome arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
     */
    private void expandPlaylist () {
        Intent expandIntent = new Intent("com.Dalridex.ML.Savage.Audio314572.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio314572_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same id is used for the fixed list built in onCreate, so isSameAs comparisons match
        // lists from either path.
        builder.id = "Audio314572/playlist_794989_697570_314572";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();

        Audio314572_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.FILES_RES_ID", R.array.Audio314572_track_files);
        expandIntent.putExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio314572_track_titles);
        expandIntent.putExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio314572_track_descriptions);
        expandIntent.putExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio314572_track_types);
        // The same file name is used by loadPlaylist and savePlaylistToFile, so a later load reads
        // what the expansion saves.
        expandIntent.putExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.FILENAME", "Audio314572_playlist.json");
        expandIntent.putExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // The spinner stays up until PLAYLIST_EXPANDED, an ERROR_EXPANDING status, or onStop hides
        // it.
        showRefreshAction();
    }

    /**
     * Entries encode the action in the group id and the track index in the item id, and
     * onContextItemSelected decodes both. Nothing is added for an invalid index, and track info is
     * offered only when the item exists.
     */
    @Override  public final void onCreateContextMenu (ContextMenu menu, int itemIndex) {
        if ((playlist != null) && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with a phone radio; notification and alarm
            // sounds are offered everywhere.
            if (ringtoneMenuEnabled && isPhoneCapable()) {
                menu.add(1, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override  protected String getActivityTitleForAnalytics () {
        return getString(R.string.Audio314572_activity_title);
    }

    @Override  protected String getActivityTypeForAnalytics () {
        return "Audio";
    }

    @Override  protected boolean getHandleCustomWindowColor () {
        return false;
    }

    @Override  public String[] getParentClassNamesArray () {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override  protected boolean isDetailActivity () {
        return false;
    }

    @Override  protected boolean isParentReachable () {
        // The helper decides reachability for the "material" style name.
        return sAppBridge.isParentReachable(this, "material");
    }

    @Override  protected boolean isToolbarEnabled () {
        return true;
    }

    /**
     * Request code 50 is the WRITE_SETTINGS screen launched by requestWriteSettingsPermission. The
     * system returns no grant result here, so canWriteSettings is asked again. super always
     * receives the result afterwards.
     */
    @Override  protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Returning from the WRITE_SETTINGS screen.
        if (requestCode == 50) {
            // Check to see if the permission was granted.
            if (canWriteSettings()) {
                // Both values were stored before the settings screen opened. The storage check
                // still follows, so a second prompt may appear before the ringtone is set.
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    saveToStorageOrRequest(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Permission request was denied.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override  public void onBackPressed () {
        super.onBackPressed();
    }

    /**
     * Controls.
     */
    @Override  public void onClick (View view) {
        // Dispatches the control buttons by view id. Transport buttons act only through the
        // service; prev and next fall back to moving the local selection, and the two mode buttons
        // cycle their mode.
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (mediaPlayerService != null) {
                    // Get the playlist into the service.
                    mediaPlayerService.setPlaylist(playlist);
                    mediaPlayerService.retryCount = 0;

                    // Send play intent to service.
                    Intent svcIntent = new Intent(mediaPlayerService.getPlayAction(), null,
                            this, mediaPlayerService.getClass());
                    // With no playlist the service is asked for track 0.
                    int position = 0;
                    if (playlist != null) {
                        position = playlist.getCurrentIndex();
                    }
                    svcIntent.putExtra("com.Dalridex.ML.Savage.extra.TRACK_INDEX", position);
                    svcIntent.putExtra("com.Dalridex.ML.Savage.extra.PLAYER_TYPE", 0);
                    startService(svcIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (mediaPlayerService != null) {
                    Intent svcIntent = new Intent(mediaPlayerService.getPauseAction(),
                            null, this, mediaPlayerService.getClass());
                    startService(svcIntent);
                }
            } else if (viewId == R.id.stop) {
                if (mediaPlayerService != null) {
                    Intent svcIntent = new Intent(mediaPlayerService.getStopAction(),
                            null, this, mediaPlayerService.getClass());
                    startService(svcIntent);
                }
            } else if (viewId == R.id.prev) {
                // Previous track.
                if (isCurrentPlaylistPlaying()) {
                    // Send prev intent to service.
                    Intent svcIntent = new Intent(mediaPlayerService.getPreviousAction(),
                            null, this, mediaPlayerService.getClass());
                    startService(svcIntent);
                } else if (playlist != null) {
                    // Prev still works even when the service isn't playing anything.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                // Next track.
                if (isCurrentPlaylistPlaying()) {
                    // Send next intent to service.
                    Intent svcIntent = new Intent(mediaPlayerService.getNextAction(),
                            null, this, mediaPlayerService.getClass());
                    startService(svcIntent);
                } else if (playlist != null) {
                    // Next still works even when the service isn't playing anything.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL is treated as on, so one press always leads to
                // SEQUENTIAL or SHUFFLE.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each press advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the track index and the group id carries the action, as set up in
     * onCreateContextMenu. An id of -1 goes to super. Every known group returns true even when
     * nothing was done, for example a disabled entry or a missing playlist.
     */
    @Override  public boolean onContextItemSelected (MenuItem item) {
        boolean actionTaken;
        int selectedIndex = item.getItemId();
        if (selectedIndex != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 share one path. With WRITE_SETTINGS granted, the break inside the
                // if leaves the case at once; otherwise the settings prompt runs, and its answer
                // continues in onActivityResult.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            saveToStorageOrRequest(1, selectedIndex);
                            break;
                        }
                        // First request the WRITE_SETTINGS permission from the user.
                        requestWriteSettingsPermission(1, selectedIndex);
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            saveToStorageOrRequest(2, selectedIndex);
                            break;
                        }
                        // First request the WRITE_SETTINGS permission from the user.
                        requestWriteSettingsPermission(2, selectedIndex);
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            saveToStorageOrRequest(3, selectedIndex);
                            break;
                        }
                        // First request the WRITE_SETTINGS permission from the user.
                        requestWriteSettingsPermission(3, selectedIndex);
                    }
                    break;
                // The share text comes from getListeningToText, with a fallback to the app name
                // when it is empty. A missing item or playlist shows a toast and sends nothing.
                case 4:
                    if (shareMenuEnabled) {
                        Intent shareIntent;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(selectedIndex);
                            if (audioItem != null) {
                                String shareText = getListeningToText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            ThemeResolver.getAppName(this, themeIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // The item is parked in pendingTrackItem and dialog 3 is shown. No info dialog can
                // appear until the fetch started in onPrepareDialog reports back.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            // onPrepareDialog starts fetching the metadata.
                            showDialog(3);
                        }
                    }
                    break;
                // Only downloadable, non-live items are downloaded. A bound cache service is
                // called directly; otherwise the cache service is started with a DOWNLOAD intent
                // carrying the uri, and AUTOPLAY true matches the third argument passed in the
                // bound path.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Download the file, then play it.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.Dalridex.ML.Savage.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Dalridex.ML.Savage.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.Dalridex.ML.Savage.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same checks as group 11, but with autoplay false in both paths, so the file is
                // only stored.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Download the file without playing it.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.Dalridex.ML.Savage.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Dalridex.ML.Savage.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.Dalridex.ML.Savage.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; with none, the entry does nothing.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both start playback of the chosen row.
                case 14:
                    playTrackAt(selectedIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(selectedIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the row is the current track of the same list the
                // service holds, so a stale row menu cannot pause another playlist.
                case 16:
                    if ((mediaPlayerService != null) && (playlist != null) &&
                            playlist.isSameAs(mediaPlayerService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                        mediaPlayerService.retryCount = 0;
                        mediaPlayerService.setAutoPlay(false);
                        // Send pause intent to service.
                        Intent svcIntent = new Intent(mediaPlayerService.getPauseAction(),
                                null, this, mediaPlayerService.getClass());
                        startService(svcIntent);
                    }
                    break;
                case 17:
                    if ((mediaPlayerService != null) && (playlist != null) &&
                            playlist.isSameAs(mediaPlayerService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                        mediaPlayerService.retryCount = 0;
                        mediaPlayerService.setAutoPlay(false);
                        // Send stop intent to service.
                        Intent svcIntent = new Intent(mediaPlayerService.getStopAction(),
                                null, this, mediaPlayerService.getClass());
                        startService(svcIntent);
                    }
                    break;
                // Rewind: for the service's current track it seeks to 0 and resets the stored
                // progress; for any other row it only resets the stored progress, which needs the
                // cache service. Rows are redrawn only when one of these happened.
                case 18:
                    if ((mediaPlayerService != null) && (playlist != null)) {
                        boolean updateView;
                        boolean isCurrentPlaylist = playlist.isSameAs(mediaPlayerService.getPlaylist())
                                && playlist.isCurrentIndex(selectedIndex);
                        if (isCurrentPlaylist) {
                            // Rewind the current track.
                            mediaPlayerService.retryCount = 0;
                            mediaPlayerService.setAutoPlay(false);
                            mediaPlayerService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(selectedIndex), 0);
                            }
                            updateView = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(selectedIndex), 0);
                            updateView = true;
                        } else {
                            updateView = false;
                        }
                        if (updateView) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletion goes to the bound cache service directly, otherwise through a DELETE
                // intent that starts the service.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                                break;
                            }
                            Intent intent = new Intent("com.Dalridex.ML.Savage.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Dalridex.ML.Savage.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                    break;
                // Unknown groups go to super, so entries super added still work.
                default:
                    return super.onContextItemSelected(item);
            }
            actionTaken = true;
        } else {
            actionTaken = super.onContextItemSelected(item);
        }
        return actionTaken;
    }

    @Override  public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio314572_activity_title);

        // The controls layout is inflated into the stub. NO_ID lets the inflated root keep the id
        // written in the controls layout instead of taking one from the stub.
        ViewStub ctrlsStub = findViewById(R.id.music_controls);
        if (ctrlsStub != null) {
            ctrlsStub.setLayoutResource(R.layout.music_controls);
            ctrlsStub.setInflatedId(View.NO_ID);
            View inflatedStub = ctrlsStub.inflate();
            if (inflatedStub == null) {
                ctrlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility;
        // the other buttons only need a click listener.
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton button = findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        button = findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        // Fixed size tells RecyclerView that adapter changes do not alter the list's own size,
        // which saves layout passes.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = ThemeResolver.getThemeIndex(this);
        }

        boolean isTrackInfoShowing = false;
        // Restores the track info and menu state saved in onSaveInstanceState. Keys missing from
        // the bundle give null, false or 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStatsUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            isTrackInfoShowing = showingTrackInfo;
            // A fetch that was under way counts as showing info, which affects the max age passed
            // to loadPlaylist below.
            if (pendingTrackItem != null) {
                isTrackInfoShowing = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title is restored only when one was saved, so a fresh bundle leaves the layout's
            // own text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        resumeProgress = false;

        // While the manager is idle, an expandable list is loaded asynchronously. It arrives
        // as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expansion. A fixed list
        // is built right here from the resource arrays.
        if (!Audio314572_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio314572_track_types, R.array.Audio314572_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist older than one day is loaded again,
                // unless track info is being shown.
                long maxAge = 1000L * 60L * 60L * 24L;
                if (showingTrackInfo || isTrackInfoShowing) maxAge = 0L;
                loadPlaylist(maxAge);
            } else {
                // A fixed list is built from four parallel resource arrays of files, titles,
                // descriptions and types, which share one index per track.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio314572/playlist_794989_697570_314572";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio314572_track_files,
                        R.array.Audio314572_track_titles, R.array.Audio314572_track_descriptions,
                        R.array.Audio314572_track_types);
                trackBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                // Shuffle and repeat come from the saved preferences, so a new list starts in the
                // modes the user last chose.
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.activityClassName = getClass().getName();
                playlist = trackBuilder.build();

                // Create an adapter to hold the playlist.
                setupAdapter();
            }
        } else {
            // The manager is already busy. Only a fresh start recomputes expandability; after
            // recreation the saved flags stand. An expansion still running keeps the refresh
            // action shown.
            if (savedInstanceState == null) {
                // The chained assignment sets both flags to the same expandability result.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio314572_track_types, R.array.Audio314572_track_files);
            }
            if (Audio314572_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
            // Until the manager's broadcast brings its result, the list it holds is shown.
            playlist = Audio314572_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                setupAdapter();
            }
        }

        // Volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display lookup can give null, which leaves displayRotation at -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the tint from the toolbar theme until a real swatch
        // arrives in onToolbarSwatchReady.
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs: 2 is track info and 3 is the fetch progress. Each is built once and then
     * reused through onPrepareDialog until removeDialog drops it.
     */
    @Override protected Dialog onCreateDialog (int dialogType) {
        Dialog dialog;
        switch (dialogType) {
            case 2:
                // Track info.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override public final void onClick (DialogInterface dialogInterface, int whichButton) {
                                // Both closing paths clear the flag, so the value saved in
                                // onSaveInstanceState no longer marks the dialog as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override public final void onCancel (DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                // Progress while the track info is fetched.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling during a fetch stops the task, drops the pending item and removes the
                // dialog, so the next showDialog(3) builds a fresh one. With no task running, the
                // cancel leaves all of these untouched.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override  public final void onCancel (DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(dialogType);
                break;
        }
        return dialog;
    }

    @Override  public boolean onCreateOptionsMenu (Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, the share item always sits on the toolbar with the share icon; otherwise
        // it is removed from the menu.
        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists. If a refresh started before the menu
        // existed, startProgressWhenReady makes it spin now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any running fetch and drops the pending item and the service reference, so late
     * callbacks find no item to work on.
     */
    @Override  protected void onDestroy () {
        super.onDestroy();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        mediaPlayerService = null;
    }

    @Override  public boolean onOptionsItemSelected (MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {

            // Only a toast is shown for this item; the list does not scroll.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The scroll position is saved first so it can be restored after the expanded list
            // arrives through setupAdapter.
            case R.id.refresh:
                // Save current list position before expanding.
                savePlaylistPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Repeat entries are marked handled only when a playlist exists; otherwise super also
            // gets the item.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                // Turn off repeat.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Share text prefers the service's now-playing text plus a shareable uri, then this
            // list's current item, then the app name. For example, now playing "Song" with a
            // shareable uri gives the listening_to text with "Song" followed by a space and the
            // uri.
            case R.id.share:
                String shareText = "";
                if ((mediaPlayerService != null) && mediaPlayerService.hasCurrentTrack()) {
                    String trackTitle = mediaPlayerService.getNowPlayingText();
                    // The service's placeholder no_track text is never shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = mediaPlayerService.getCurrentItem();
                    if ((audioItem != null) && audioItem.hasShareableUrl()) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += audioItem.uri;
                    }
                } else if ((playlist != null) &&
                        (playlist.getCurrentIndex() != -1)) {
                    shareText = getListeningToText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;

            // handled stays false for both shuffle entries, so super also receives them after the
            // mode is set.
            case R.id.shuffle_mode_off:
                // Turn off shuffle.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                // Turn on shuffle.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Stop counts as handled even when no service is known.
            case R.id.stop:
                // Stop playback.
                if (mediaPlayerService != null) {
                    Intent svcIntent = new Intent(mediaPlayerService.getStopAction(),
                            null, this, mediaPlayerService.getClass());
                    startService(svcIntent);
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled ||
                super.onOptionsItemSelected(item);
    }

    /**
     * The list position and playback fields are saved whenever the screen leaves the foreground.
     */
    @Override  protected void onPause () {
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override protected void onPrepareDialog (int dialogType, Dialog dialog) {
        super.onPrepareDialog(dialogType, dialog);

        // Fills dialog 2 from the track info fields. The title falls back to track_has_no_title,
        // and every other section shows its heading, line and text only when its field is
        // non-empty.
        if (dialogType == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Only the description section restores the saved scroll, since it is the
                        // section that can be long.
                        ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position.
                            scrollView.post(new Runnable() {
                                @Override  public final void run () {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if (dialogType == 3) {
            // Dialog 3 is the progress dialog, and preparing it starts the fetch for
            // pendingTrackItem. After recreation, the restored pendingTrackItem lets the re-shown
            // dialog start the fetch again. With no item, the dialog is removed at once with a
            // failure toast.
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                // Live streams fetch server stats over the network; other tracks read tags from an
                // asset or from their uri.
                if (audioItem.type.isLiveStream()) {
                    // The stream whose status page failed last time (lastBadStatsUri) is not fetched
                    // again; empty stats are shown straight away.
                    if (isNotLastBadStatsUri(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        // The listener receives the activity and the item so it can report the
                        // result back to this screen.
                        HttpTrackInfoTask.TrackInfoListener callbacks = new Audio314572_TrackInfoResultListener(this, audioItem);
                        HttpTrackInfoTask httpTask = new HttpTrackInfoTask(callbacks);
                        metadataTask = httpTask;
                        httpTask.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, ShoutcastStats.empty());
                    }
                } else {
                    pendingTrackItem = audioItem;
                    TrackMetadataListener callbacks = new Audio314572_TrackMetadataCallback(this, audioItem);

                    // Assets are opened as a file descriptor. If opening fails, the fetch state is
                    // cleared and Audio314572_ShowTrackInfoRunnable is posted for the item
                    // instead.
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callbacks);
                        metadataTask = assetTask;
                        try {
                            String filename = audioItem.uri;
                            // Assets live under the playlist's folder when it names one. For
                            // example, folder "tones" with uri "a.mp3" opens "tones/a.mp3". A null
                            // or empty folder opens the uri as given. A list still loading after a
                            // restore takes the asset folder.
                            String foldername = (playlist != null ? playlist.folder : Playlist.ASSET_FOLDER);
                            String path = (foldername != null && !"".equals(foldername))
                                    ? foldername + "/" + filename : filename;
                            assetTask.execute(getAssets().openFd(path));
                        } catch (IOException ex) {
                            ex.printStackTrace();

                            metadataTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Audio314572_ShowTrackInfoRunnable(this, audioItem));
                            }
                        }
                    } else {
                        // Non-asset, non-live tracks are read from their uri.
                        StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callbacks);
                        metadataTask = streamTask;
                        streamTask.execute(audioItem.uri);
                    }
                }
            } else if (mainHandler != null) {
                mainHandler.post(new Audio314572_UnableTrackInfoRunnable(this));
            }
        }
    }

    /**
     * Checks the shuffle and repeat radio entries that match the saved preferences each time the
     * menu is about to show.
     */
    @Override  public boolean onPrepareOptionsMenu (Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuId = R.id.shuffle_mode_off;
                } else {
                    menuId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleItem = subMenu.findItem(menuId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // OFF is the starting choice; the switch then picks the entry for the saved mode.
                int menuId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;

                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItem = subMenu.findItem(menuId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from saveToStorageOrRequest and pick ringtone, notification or
     * alarm for the track in pendingTrackIndex. Only a first result of PERMISSION_GRANTED sets the
     * sound.
     */
    @Override public void onRequestPermissionsResult (int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every code, including those passed to super, so a
        // later answer cannot reuse a stale index.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override protected void onRestart () {
        super.onRestart();
        // Only expandable lists are refreshed. An EXPANDED status starts a new expansion, a SAVED
        // status loads the file with the one-day age limit, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus playlistStatus = Audio314572_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAge = 1000L * 60L * 60L * 24L;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override  protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override  protected void onResume () {
        super.onResume();
    }

    @Override public Object onRetainCustomNonConfigurationInstance () {
        // Marked here and cleared in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state restored in onCreate. A missing pendingTrackItem simply leaves
     * the key out, and getParcelable then gives null.
     */
    @Override  public void onSaveInstanceState (Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadStatsUri);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is captured only while dialog 2 is showing; otherwise the last known value is
        // not written.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override protected void onStart () {
        super.onStart();
        // The stream type is refreshed on every start.
        playerType = PodcastPreferences.getStreamType(this);

        // Bind to the Service in case it is already playing.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.Dalridex.ML.Savage.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.Dalridex.ML.Savage.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Bind to the cache service; onStop unbinds.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Create a receiver to handle AudioService broadcasts.
        if (serviceReceiver == null) {
            // One receiver covers state, now-playing text, position, track change and error
            // broadcasts from the audio service.
            IntentFilter filter = new IntentFilter("com.Dalridex.ML.Savage.broadcast.STATE_CHANGED");
            filter.addAction("com.Dalridex.ML.Savage.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Dalridex.ML.Savage.broadcast.POSITION_CHANGED");
            filter.addAction("com.Dalridex.ML.Savage.broadcast.TRACK_CHANGED");
            filter.addAction("com.Dalridex.ML.Savage.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) registerReceiver(serviceReceiver, filter);
        }
        // Create a receiver for the SetRingtoneService to send its results.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Dalridex.ML.Savage.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Dalridex.ML.Savage.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, filter);
        }
        // Create a receiver for the playlist manager to send its results.
        if (playlistReceiver == null) {
            // Playlist manager results: loaded, not loaded, saved, expanded and error.
            IntentFilter filter = new IntentFilter("com.Dalridex.ML.Savage.Audio314572.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Dalridex.ML.Savage.Audio314572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Dalridex.ML.Savage.Audio314572.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Dalridex.ML.Savage.Audio314572.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Dalridex.ML.Savage.Audio314572.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) registerReceiver(playlistReceiver, filter);
        }
        // Update UI with service state.
        updateProgressUi();
    }

    @Override protected void onStop () {
        super.onStop();
        // An expandable list is written out before the activity stops, unless the manager is
        // already saving or expanding.
        if (playlistExpandable && !Audio314572_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the cache service.
        unbindService(cacheConnection);
        cacheBound = false;
        cacheService = null;
        // A binding is undone once asked for, connected or not. bindRequested is reset with it
        // so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these views makes the next updateProgressUi look them up again and refresh the
        // title, and it ends progressUpdater's rescheduling.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * -1 means no swatch was found, so the controls background keeps its previous color; the
     * inverse color is applied in either case.
     */
    @Override protected void onToolbarSwatchReady (int primarySwatchColor, int inverseColor) {
        // Set the background color of the music controls.
        if (primarySwatchColor != -1) {
            toolbarSwatchColor = primarySwatchColor;
            LinearLayout container = this.findViewById(R.id.music_controls);
            if (container != null) container.setBackgroundColor(toolbarSwatchColor);
        }
        applyToolbarColors(inverseColor);
    }

    @Override protected void onUserLeaveHint () {
    }

    @Override protected void setContentView () {
        setContentView(R.layout.audio_main);
    }

    /**
     * Called by the adapter when an item in the list is tapped.
     */
    @Override  public final void onItemClick (int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    private boolean canWriteSettings () {
        // Settings.System.canWrite exists from API 23 on; earlier versions grant the permission at
        // install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            // Older versions don't need the WRITE_SETTINGS permission.
            return true;
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName () {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for a track: the title, with artist, album and
     * year in parentheses when known, followed by the track URI if it may be shared.
     */
    private String getListeningToText (AudioItem audioItem) {
        String title = "";
        if ((audioItem != null) && (audioItem.title != null) && (audioItem.title.length() > 0)) {
            title = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean artistFlag = (artist != null) && (artist.length() > 0);
            boolean albumFlag = (album != null) && (album.length() > 0);
            boolean yearFlag = (year != null) && (year.length() > 0);
            // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
            // Only a year gives "Song (1999)", and no artist, album or year adds no parentheses.
            if (artistFlag || albumFlag || yearFlag) {
                title += " (";
                if (artistFlag) {
                    title += artist;
                    if (albumFlag) title += ", " + album;
                    if (yearFlag) title += ", " + year;
                } else if (albumFlag) {
                    title += album;
                    if (yearFlag) title += ", " + year;
                } else {
                    if (yearFlag) title += year;
                }
                title += ")";
            }
            // Add the URI.
            if (audioItem.hasShareableUrl()) {
                if (title.length() > 0) title += " ";
                title += audioItem.uri;
            }
        } else if ((audioItem != null) && (audioItem.uri != null) && (audioItem.uri.length() > 0)){
            title = audioItem.uri;
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Maps the three RingtoneManager types to their labels. Any other value throws, so callers
     * must pass one of those three.
     */
    private String getTypeLabel (int ringtoneType) {
        String typeLabel;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeLabel;
    }

    /**
     * Expanding the refresh item's action view shows its progress. Without a menu yet, the request
     * is remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction () {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // The menu isn't ready yet; show it once it is.
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction () {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * True when the service holds a playlist that isSameAs this one; playback state is not
     * checked.
     */
    private boolean isCurrentPlaylistPlaying () {
        return (mediaPlayerService != null) &&
                (playlist != null) && playlist.isSameAs(mediaPlayerService.getPlaylist());
    }

    /**
     * A null uri counts as the bad one, so it is never fetched.
     */
    private boolean isNotLastBadStatsUri (String uri) {
        return (uri != null) && !uri.equals(lastBadStatsUri);
    }

    /**
     * Assumes a phone when the telephony service is unavailable; otherwise any phone type other
     * than PHONE_TYPE_NONE counts.
     */
    private boolean isPhoneCapable () {
        boolean phoneCapable = true;

        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            phoneCapable = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return phoneCapable;
    }

    /**
     * Asks the manager to load the saved list file, passing the age limit in milliseconds.
     */
    private void loadPlaylist (long maxAgeMilliseconds) {
        Intent serviceIntent = new Intent("com.Dalridex.ML.Savage.Audio314572.PlaylistManager.action.LOAD", null,
                this, Audio314572_PlaylistManager.class);
        serviceIntent.putExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.FILENAME", "Audio314572_playlist.json");
        serviceIntent.putExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(serviceIntent);
    }

    /**
     * Shows the pause button while playing this playlist, the play button otherwise.
     *
     * @param playing {@code true} if playing, {@code false} otherwise
     */
    private void updatePlayPauseButtons (boolean playing) {
        // Pause shows only while playing this playlist; a service playing another list leaves Play
        // visible.
        boolean showPause = playing && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only tints it with the accent color; the other cases
     * reset the drawable and tint it with the secondary color.
     */
    private void updateShuffleIndicator (Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the shuffle mode on this playlist and on the service's playlist,
     * and remembers it in the preferences.
     *
     * @param shuffleMode the new shuffle mode
     * @param message the text to show the user, or null for none
     */
    private void setShuffleMode (Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Turning shuffle on reorders the list at once; turning it off only changes the mode
            // field.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (mediaPlayerService != null) {
            servicePlaylist = mediaPlayerService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleService = true;
                if (playlist != null) {
                    // When the service holds this very instance it was already shuffled above, so
                    // it is not shuffled a second time.
                    shuffleService = !servicePlaylist.isSameInstance(playlist);
                }
                if (shuffleService) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Remember this change of state across invocations of this activity.
        SharedPreferences sp = getSharedPreferences("com.Dalridex.ML.Savage.AudioActivity", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value straight
                // after.
                ed.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Active repeat modes use the accent tint and OFF the secondary tint; ONE_TRACK switches to
     * the repeat-one drawable.
     */
    private void updateRepeatIndicator (Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getColorAttribute(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on this playlist and in the service,
     * and remembers it in the preferences.
     *
     * @param repeatMode the new repeat mode
     * @param repeatText the text to show the user, or null for none
     */
    private void setRepeatMode (Playlist.RepeatMode repeatMode, String repeatText) {
        if (mediaPlayerService != null) {
            // The service gets the mode through its own setter rather than through this list, so
            // it applies even when it plays another list.
            mediaPlayerService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Update the repeat icon.
        updateRepeatIndicator(repeatMode);
        // Remember this change of state across invocations of this activity.
        SharedPreferences sp = getSharedPreferences("com.Dalridex.ML.Savage.AudioActivity", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if ((repeatText != null) && (repeatText.length() > 0)) {
            showToast(repeatText);
        }
    }

    /**
     * One listener serves both buttons, so it must switch on whichButton; back or a tap outside
     * goes to cancelListener instead.
     */
    private void showConfirmDialog (String messageText, DialogInterface.OnClickListener listener,
                                           DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(messageText)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows a brief Toast message to the user.
     */
    private void showToast (String text) {
        if ((text != null) && (text.length() > 0)) {
            // The Toast is created once with empty text and reused for every later message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Sets the ringtone if storage may be written, otherwise asks for the permission.
     * Request codes 1, 2 and 3 stand for ringtone, notification and alarm.
     */
    private void saveToStorageOrRequest (int requestCode, int trackIndex) {
        // Stored before any prompt so that onRequestPermissionsResult knows which sound and track
        // to set.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionCode = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCode != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the user first confirms a dialog; OK asks
            // for the permission and Cancel, back or any other button clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why this app needs the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override  public final void onClick (DialogInterface dialogInterface, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio314572.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override  public final void onCancel (DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // onRequestPermissionsResult is called after the user responds.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared once the sound was requested directly, since no permission answer will
            // follow.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the user to grant WRITE_SETTINGS; the answer arrives in onActivityResult.
     */
    private void requestWriteSettingsPermission (int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override  public final void onClick (DialogInterface dialogInterface, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens this app's own WRITE_SETTINGS page.
                        intent.setData(Uri.parse("package:com.Dalridex.ML.Savage"));
                        // Request code 50 matches the check in onActivityResult.
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override  public final void onCancel (DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, plus the list's
     * playback state and current index, in this activity's own preferences.
     */
    private void savePlaylistPosition () {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor ed = sp.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * The list goes into the manager's static slot before the SAVE intent starts, and both use the
     * same file name as loading.
     */
    private void savePlaylistToFile () {
        Intent saveIntent = new Intent("com.Dalridex.ML.Savage.Audio314572.PlaylistManager.action.SAVE", null,
                this, Audio314572_PlaylistManager.class);
        saveIntent.putExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.FILENAME", "Audio314572_playlist.json");
        Audio314572_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * statusText is updated even when the title view is missing, so the text survives into the
     * saved state.
     */
    private void setTrackTitle (String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setTotalTimeText (String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText (String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The checks run in this order: external storage mounted, playlist present, valid index, not a
     * live stream, and a phone radio for ringtones. Passing all of them starts SetRingtoneService
     * with the item, the playlist folder and the sound type.
     */
    private void setRingtoneFromItem (int itemIndex, int ringtoneType) {
        boolean mediaIsMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (mediaIsMounted) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getTypeLabel accepts only the three RingtoneManager types, which are the
                        // only values passed from this class.
                        String typeLabel = getTypeLabel(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        // Not a phone. Only notification and alarm sounds are available.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent svcIntent = new Intent(this, SetRingtoneService.class);
                        svcIntent.putExtra("com.Dalridex.ML.Savage.SetRingtoneService.AUDIO_ITEM", item);
                        svcIntent.putExtra("com.Dalridex.ML.Savage.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        svcIntent.putExtra("com.Dalridex.ML.Savage.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(svcIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String typeLabel = getTypeLabel(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The first call creates the adapter with this activity as its three listeners; later calls
     * only swap in the current playlist. Both paths then scroll to the saved position.
     */
    private void setupAdapter () {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(
                        this, this, this, playlist,
                        R.layout.audio_list_row_audio314572);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the saved list position.
            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                // With nothing saved, the list starts at row 0.
                int listIndex = sp.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (resumeProgress && (playlist != null) && (mediaPlayerService != null)) {
                boolean isCurrentPlaylist = playlist.isSameAs(mediaPlayerService.getPlaylist());
                // Track 0 is started when the service is stopped, or paused on another list; a
                // pause on this same list is left to resume.
                if (mediaPlayerService.isStopped() || (mediaPlayerService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(0);
                }
                resumeProgress = false;
            }
        }
    }

    /**
     * Tells the service to play the given track of this playlist.
     *
     * @param trackIndex the track index into the current playlist
     */
    private void playTrackAt (int trackIndex) {
        if (playlist != null) {
            // The index moves before the adapter lookup, so the row highlight follows even when
            // nothing can be played.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }
        // Without an item or a known service, only the selection changes and nothing plays.
        if ((audioItem != null) && (mediaPlayerService != null)) {
            mediaPlayerService.setPlaylist(playlist);
            mediaPlayerService.retryCount = 0;
            mediaPlayerService.setAutoPlay(false);
            Intent intent = new Intent(mediaPlayerService.getPlayAction(), null, this, mediaPlayerService.getClass());
            intent.putExtra("com.Dalridex.ML.Savage.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Force update of track title.
            trackTitleView = null;
            if (!serviceBound) {
                // The UI is updated once the service is bound.
                bindRequested = true;
                // Binding with the play intent creates the service if needed. bindRequested keeps
                // onStart from binding again and makes onStop unbind.
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateProgressUi();
            }
        }
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. The bar is enabled
     * only while the service holds this playlist, and user drags then seek the service.
     */
    private void updateProgressUi () {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Only enable the seek bar if the service plays this playlist.
            if ((mediaPlayerService != null) && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (mediaPlayerService.hasCurrentTrack()) {
                    // The bar's range is the track duration, so the positions reported by the
                    // service map onto it directly.
                    seekBar.setMax(mediaPlayerService.getDuration());

                    // The title is refreshed only when the view reference was cleared, for example
                    // by playTrackAt or onStop.
                    if (trackTitleView == null) {
                        setTrackTitle(mediaPlayerService.getNowPlayingText());
                    }
                    int seekPosition = mediaPlayerService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = mediaPlayerService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second refresh loop of progressUpdater while playing.
                    if (mediaPlayerService.isPlaying()) {
                        // Fire this about once a second.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override public final void onProgressChanged (SeekBar bar, int position, boolean fromUser) {
                        // Only user drags seek; progress set by code arrives with fromUser false,
                        // so updates from the service do not trigger seeks back.
                        if (fromUser && (mediaPlayerService != null)) {
                            if (isCurrentPlaylistPlaying()) {
                                mediaPlayerService.seekTo(position);
                            }
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                    }

                    @Override public final void onStartTrackingTouch (SeekBar bar) {
                    }

                    @Override public final void onStopTrackingTouch (SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(mediaPlayerService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Colors the music controls. With -1 the color is taken from the toolbar theme.
     */
    private void applyToolbarColors (int themeAccentColor) {
        if (themeAccentColor == -1) {
            int themeId = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
            // 0 means the toolbar_theme attribute was not found, leaving accentColor at its
            // previous value.
            if (themeId != 0) {
                accentColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            accentColor = themeAccentColor;
        }

        // The secondary tint starts as the accent and becomes the theme's inactive variant of it
        // when the toolbar theme is found.
        secondaryColor = accentColor;
        int themeId = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }

        ImageView playImageView = findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleText = findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(accentColor);
        }
        TextView trackCurrentTimeText = findViewById(R.id.time_current);
        if (trackCurrentTimeText != null) {
            trackCurrentTimeText.setTextColor(accentColor);
        }

        ImageView prevImageView = findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImageView = findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTotalTimeText = findViewById(R.id.time_total);
        if (trackTotalTimeText != null) {
            trackTotalTimeText.setTextColor(accentColor);
        }
    }

    /**
     * The saved preference wins, defaulting to OFF. valueOf throws on an unknown stored name. The
     * playlist and service fallbacks are reached only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode () {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sp = getSharedPreferences("com.Dalridex.ML.Savage.AudioActivity", Context.MODE_PRIVATE);
        if (sp != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (mediaPlayerService != null) {
                repeatMode = mediaPlayerService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle preference, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode () {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sp = getSharedPreferences("com.Dalridex.ML.Savage.AudioActivity", Context.MODE_PRIVATE);
        if (sp != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (mediaPlayerService != null) {
                shuffleMode = mediaPlayerService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Fills the track info fields for a live stream. Example: title "Radio" with song "Tune" gives
     * "Radio", two line separators, then "Tune". The stats block gives one line each for status,
     * listeners, peak, max and bitrate. Artist, album and year are blanked, so those sections
     * hide.
     */
    private void setShoutcastTrackInfo (AudioItem audioItem, ShoutcastStats stats) {
        // The empty stats are compared by identity with ShoutcastStats.empty(), the same call
        // onPrepareDialog uses for a known bad stream.
        if ((stats != null) && (stats != ShoutcastStats.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            if (stats.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + stats.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            trackInfoShoutcast =
                    ((stats.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
                    getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, stats.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, stats.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, stats.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Replaces the progress dialog with the track info dialog for a stream.
     */
    void showTrackInfo (final AudioItem audioItem, final ShoutcastStats stats) {
        // Cleared at once, so a cancel or onDestroy arriving before the posted work no longer
        // finds a fetch to stop.
        metadataTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override public final void run () {
                    // The progress dialog is removed before the info fields are filled and dialog
                    // 2 is shown, with its scroll reset to the top.
                    removeDialog(3);
                    setShoutcastTrackInfo(audioItem, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastBadStatsUri(audioItem.uri);
                }
            });
        }
    }

    /**
     * Once the progress dialog is removed: the fetch is over.
     */
    void clearTrackInfoRequest () {
        metadataTask = null;
        pendingTrackItem = null;
    }

    /**
     * Once the fields are filled: the dialog shows them from the top.
     */
    void resetTrackInfoScroll () {
        trackInfoScrollY = 0;
    }

    /**
     * Before the dialog shows: an earlier track info dialog is dropped, so the
     * new one is built afresh.
     */
    void dismissTrackInfoDialog () {
        removeDialog(2);
    }

    /**
     * Needs the bound cache service to turn the uri into a local path; a null or empty uri counts
     * as not cached.
     */
    private boolean cachedFileExists (String uri) {
        return (cacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Hands the new playlist to the service, keeping the service's current track
     * when the service plays the same playlist.
     */
    private void syncServicePlaylist (Playlist newPlaylist) {
        // Needs both the service and a new list; otherwise nothing is handed over.
        if ((mediaPlayerService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = mediaPlayerService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.update();
                if (!servicePlaylist.equals(playlist)) {
                    // When the service plays an unrelated list, it keeps that list and this method
                    // returns without handing over the new one.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item is still the service's current
                    // item. Otherwise the current item is searched in the new list by item, then
                    // by uri. Example: a current track that moved from index 3 to 5 is found at 5.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if ((trackIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            mediaPlayerService.getCurrentItem())) {
                        AudioItem currentItem = mediaPlayerService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index not found in the new list leaves that list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The playback state is copied so the new list shows the service's state.
                newPlaylist.playbackState = mediaPlayerService.getPlaybackState();
            }
            mediaPlayerService.setPlaylist(newPlaylist);
            mediaPlayerService.retryCount = 0;
        }
    }

    private void startBlinking () {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Stopping also forces the label visible, since the last tick may have left it hidden.
     */
    private void stopBlinking () {
        if ((blinkController != null) && (currentTimeView != null)) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the bar and the label, looking the bar up if onStop had dropped it.
     */
    private void resetProgress () {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Redraws both mode icons from the saved preferences.
     */
    private void updateModeIndicators () {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.Dalridex.ML.Savage.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.Dalridex.ML.Savage.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded list replaces this screen's list,
     * NOT_LOADED starts an expansion, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override  public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Dalridex.ML.Savage.Audio314572.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Attach the new playlist to the service only if the service
                // has no playlist or already plays this one.
                boolean attachToService = true;
                // The attach decision compares the service with the old list, before the new one
                // replaces it.
                if ((mediaPlayerService == null) || ((mediaPlayerService.getPlaylist() != null)
                        && !mediaPlayerService.getPlaylist().isSameAs(playlist))) {
                    attachToService = false;
                }
                // The saved modes are read before the swap and then applied to the new list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio314572_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateModeIndicators();
                    // A freshly loaded list is handed straight back to the manager to be saved.
                    savePlaylistToFile();
                    if (attachToService) {
                        mediaPlayerService.setPlaylist(playlist);
                        mediaPlayerService.retryCount = 0;
                    }
                    updateProgressUi();
                    // The pause blink is restarted because the new list replaced the one that had
                    // it running.
                    if ((mediaPlayerService != null) && isCurrentPlaylistPlaying() &&
                            (mediaPlayerService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.Dalridex.ML.Savage.Audio314572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded, for example one past its age limit, is rebuilt
                // by an expansion.
                expandPlaylist();
            } else if ("com.Dalridex.ML.Savage.Audio314572.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean attachToService = true;
                if ((mediaPlayerService == null) || ((mediaPlayerService.getPlaylist() != null)
                        && !mediaPlayerService.getPlaylist().isSameAs(playlist))) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio314572_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateModeIndicators();
                    if (attachToService) {
                        mediaPlayerService.setPlaylist(playlist);
                        mediaPlayerService.retryCount = 0;
                    }
                }
                // The spinner stops after an expansion result even when the manager's slot was
                // empty.
                hideRefreshAction();
            } else if (!"com.Dalridex.ML.Savage.Audio314572.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.Dalridex.ML.Savage.Audio314572.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // valueOf throws on a status name it does not know. Only ERROR_EXPANDING
                    // changes the UI.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusExtra);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from audio service broadcasts, but only while the service holds this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            // Only update this activity's display if it's the current playlist.
            if (isCurrentPlaylistPlaying()) {
                if ("com.Dalridex.ML.Savage.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.Dalridex.ML.Savage.extra.STATE");
                    intent.getIntExtra("com.Dalridex.ML.Savage.extra.PLAYER_TYPE", 0);
                    // Expects the STATE extra to name a PlaybackState, since valueOf throws on
                    // anything else.
                    switch (AudioService.PlaybackState.valueOf(stateText)) {
                        // Preparing shows the pause button early and zeroes the progress while the
                        // new track loads.
                        case Preparing:
                            if (mediaPlayerService != null) {
                                setTrackTitle(mediaPlayerService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // A stop blanks the title unless it already shows the no_track text.
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            updateProgressUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        // Pausing leaves the progress as it was and starts the blinking current
                        // time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    // Rows are redrawn after every state change so their play state icons follow.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.Dalridex.ML.Savage.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra moves the bar to 0.
                        int seekPosition = intent.getIntExtra("com.Dalridex.ML.Savage.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.Dalridex.ML.Savage.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.Dalridex.ML.Savage.extra.NOW_PLAYING_TEXT");
                    if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
                        // Text arriving while the service is stopped and a real title is shown
                        // blanks the title; empty text restores no_track.
                        if ((mediaPlayerService != null)
                                && (mediaPlayerService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                                && (statusText != null)
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        // Restore the "no track" text.
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.Dalridex.ML.Savage.broadcast.TRACK_CHANGED".equals(action)
                        && "com.Dalridex.ML.Savage.broadcast.ERROR".equals(action)) {
                    String errorText = intent.getStringExtra("com.Dalridex.ML.Savage.extra.ERROR_MESSAGE");
                    if (errorText != null) {
                        setTrackTitle(errorText);
                    }
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist's items in line with the
     * cached files and the service's playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; every read goes through it, in the background as well.
         */
        Audio314572 owner;

        /**
         * Runs off the main thread and reads the owner's playlist and both services directly,
         * returning whether any cache state changed.
         */
        @Override  protected final Object doInBackground (Object[] args) {
            boolean isChanged;
            if ((owner.playlist != null) && (owner.cacheService != null)) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (owner.mediaPlayerService != null) {
                    boolean isCurrentPlaylist = owner.playlist.isSameAs(owner.mediaPlayerService.getPlaylist());
                    // When the service plays another list, the current item is an empty item, so
                    // no row is treated as the current track.
                    AudioItem currentItem = isCurrentPlaylist ? owner.mediaPlayerService.getCurrentItem() : AudioItem.empty();
                    int itemCount = owner.playlist.size();
                    isChanged = false;
                    // The loop checks isCancelled each step, so cancelling in onStop ends it
                    // early.
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem audioItem = owner.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentItem);
                            if (owner.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                // Clear the cached flag if the file is gone.
                                if (cacheItem.saved && !(cachingEnabled && owner.cachedFileExists(uri))) {
                                    owner.cacheService.setSaved(uri, false);
                                    isChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto download on, queued items that are downloadable and
                                // not live start downloading without autoplay.
                                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        owner.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    isChanged = true;
                                }
                            }
                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and no change otherwise.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (owner.mediaPlayerService.isPlaying()) {
                                    if (owner.mediaPlayerService.isStreaming()) {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        isChanged = true;
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        isChanged = true;
                                    }
                                } else if (owner.mediaPlayerService.isPaused()) {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    isChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // No service, so just check the cached items.
                    int itemCount = owner.playlist.size();
                    isChanged = false;
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem audioItem = owner.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (owner.cacheService.hasItem(uri) && owner.cacheService.getItem(uri).saved
                                    && !(cachingEnabled && owner.cachedFileExists(uri))) {
                                owner.cacheService.setSaved(uri, false);
                                isChanged = true;
                            }
                        }
                    }
                }
            } else {
                if (owner.playlist != null) {
                    AudioCacheService service = owner.cacheService;
                }
                isChanged = false;
            }
            return new Boolean(isChanged);
        }

        @Override  protected final void onCancelled () {
        }

        @Override  protected final void onPostExecute (Object resultObject) {
            Boolean changed = (Boolean) resultObject;
            // The adapter is redrawn only when the task was not cancelled and some state changed.
            if (!isCancelled() && changed && (owner.recyclerView != null)) {
                // Only notify the adapter if something changed.
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
