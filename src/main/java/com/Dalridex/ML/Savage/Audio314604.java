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

/**
 * Shows the track list, drives AudioService for playback, reads cache state from
 * AudioCacheService, loads and expands the playlist through Audio314604_PlaylistManager, and sets
 * ringtone, notification and alarm sounds through SetRingtoneService.
 */
public class Audio314604 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// static class fields
	private static boolean sFirstRun = true;
	/**
	 * Static, so shared by every instance of this activity.
	 */
	private static ActivityHelper activityHelper = new ActivityHelper();
	
	// View fields
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	
	protected RecyclerView recyclerView;							// Recycler view to hold the track list
	protected LinearLayoutManager layoutManager;
	
	// Service fields
	private AudioService audioService;								// Service for playing audio
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;
	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	private AudioCacheService cacheService;							// Service for caching files
	private boolean cacheServiceBound;
    private CacheStateSyncTask cacheStateSyncTask;
    private CacheMap cacheServiceHandle;	
		
	private PlaylistManagerReceiver playlistManagerReceiver;		// For playlist load/save/expand events
	
	// Settings values
	private StreamType playerType = StreamType.STREAM;				// Playback mode
	// Cached values
	private String statusText;		
	/**
	 * -1 until onCreate resolves the theme index.
	 */
	private int themeIndex = -1;

	
	// Dialog fields
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	AudioItem pendingTrackInfoItem;
	TrackInfoLoader trackInfoTask;
	/**
	 * volatile makes a write on one thread visible to reads on another.
	 */
	volatile String lastBadStatsUri;
	boolean showingTrackInfo;

	/**
	 * -1 in either field means no request is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;

	// State fields
	private boolean playlistExpandable; 							// Should the playlist be expanded from sources?
	private boolean pendingPlaylistUpdate;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	private boolean startProgressWhenReady;							// Should we start the progress ring when the 
																	// action bar item is ready?
    private MenuItem refreshMenuItem;
	private boolean needRefreshAction;								// Do we need an action bar item to refresh  
																	// the playlist?		
	private Playlist playlist;										// The playlist
	private Toast toast = null;										// Reusable toast for many things
	
	/**
	 * ARGB white with alpha 0xDF (223 of 255, about 87% opaque). It is used until applyThemeColors
	 * resolves a theme color.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int toolbarColor;
	private int inactiveTint = 0xDFFFFFFF;
											
	
	// Cached menu settings
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	
	
	// Blinking activity indicator
	private boolean blinkOn = false;
	private final Handler handler = new Handler();
	/**
	 * Each tick flips visibility. With blinkOn false the time is hidden and the flag set; on the
	 * next tick it is shown again.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable() {  
	    public void run() {
			if (currentTimeView != null)
			{
				if (blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkOn = !blinkOn;
			}
	    }
	});

	// Screen rotation tracking
	private int displayRotation = -1;
	
	// Binder callbacks

	private ServiceConnection playbackConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
        	// The binder must be a ServiceBinder; any other binder throws ClassCastException here.
        	ServiceBinder serviceBinder = (ServiceBinder) service;
        	audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;

        	// Update the UI
        	updateSeekBar();
            
            // Paused playback starts the blinking time display as soon as the connection is made.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            	startBlinking();
            
            // Do we have a local playlist?
            if (playlist != null)
            {
            	if (audioService != null)
            	{
	            	// Does the service already hold the playlist we're displaying?
	            	Playlist servicePlaylist = audioService.getPlaylist();
	            	if (servicePlaylist != null && servicePlaylist.size() != 0)
	            	{
		            	// Switching to the service's instance makes the activity and the service
		            	// share one list, so the index, shuffle order and state shown match what
		            	// is playing.
		            	if (playlist.isSameAs(servicePlaylist))
		            	{
		                	playlist = servicePlaylist;
		                	audioService.retryCount = 0;
		                	audioService.setAutoPlay(false);
		                	
		                	// Notify the UI
		                	PlaylistAdapter trackListAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		        			if (trackListAdapter != null)
		        				trackListAdapter.setPlaylist(servicePlaylist);
		        		}
	            	}
	            	else
	            	{
		            	// Give our playlist to the service
		        		audioService.setPlaylist(playlist);
	        			audioService.retryCount = 0;
	        			audioService.setAutoPlay(false);
	            	}
            	
	            	// Reset after use, so a later reconnect does not restart the first track.
	            	if (pendingPlaylistUpdate)
	            	{
			            // If the playlist was just loaded, play the first track now
	            		playTrackAt(0);
	            		pendingPlaylistUpdate = false;
	            	}
            	}
            }
            
            updateShuffleAndRepeatIcons();
        }

        public void onServiceDisconnected(ComponentName name) {
        	serviceBound = false;
        }
    };
    
    private ServiceConnection cacheConnection = new ServiceConnection() {    	
        public void onServiceConnected(ComponentName className, IBinder service) {
        	ServiceBinder serviceBinder = (ServiceBinder) service;
    		cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
    		cacheServiceBound = true;
    		
    		// Tell the cache service which file holds this activity's cache state
    		cacheService.requestFile("Audio314604_cache.dat");
    		
    		// Sync the rows' cache state with the service
    		cacheStateSyncTask = new CacheStateSyncTask();
    		cacheStateSyncTask.activity = Audio314604.this;
    		cacheStateSyncTask.execute();
        }

        public void onServiceDisconnected(ComponentName name) {
        	cacheServiceBound = false;
        	cacheService = null;
        }
    };

    
	// Runnables
    
	private Runnable progressUpdater = new Runnable() {
		// The updater keeps itself alive only while playing. It stops when playback stops, when
		// onStop clears seekBar, or when onDestroy clears audioService.
		public void run() {
			// Have we exited?
			if (audioService == null)
			{
				return;
			}
			
			// Have we still got a seekbar?
			else
			{
				if (seekBar != null)
				{
			        // Update the position
					int seekPosition = audioService.getCurrentPosition();
					// -1 from the service means no position is known; the label then shows 0:00.
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
	
					// While playing, schedule updating again
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	
	// Private methods
	
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		
		// All mode reads and writes use this same preferences file and the REPEAT_MODE and
		// PLAYLIST_MODE keys.
		SharedPreferences preferences = getSharedPreferences("com.Dalridex.ML.Savage.AudioActivity",  
		    																	Context.MODE_PRIVATE);
		if (preferences != null)
		{
			String repeatModeText = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// Enum.valueOf throws IllegalArgumentException for a stored name that is not a
			// RepeatMode constant. The fallbacks below are reached only when no preferences object
			// is returned.
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeText);
		}
		
		// Did we find a valid preference value?
		if (repeatMode == null)
		{
			// If the playlist exists, use the repeat mode from that
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			
			// Otherwise, fall back on the audio service
			else
			{
				if (audioService != null)
					repeatMode = audioService.getRepeatMode();
				else
				
				// Otherwise, fall back on OFF
					repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		
		return repeatMode;
	}

	
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		
		SharedPreferences preferences = getSharedPreferences("com.Dalridex.ML.Savage.AudioActivity",  
																Context.MODE_PRIVATE);
		if (preferences != null)
		{
			String shuffleModeText = preferences.getString("PLAYLIST_MODE", 
															Playlist.ShuffleMode.SEQUENTIAL.name());
			// Same rule: the stored name must be a ShuffleMode constant, and the fallbacks below
			// run only without a preferences object.
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeText);
		}
		
		// Did we find a valid preference value?
		if (shuffleMode == null)
		{		
			// If the playlist exists, use the shuffle mode from that
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			
			// Otherwise, fall back on the audio service
			else
			{
				if (audioService != null)
					shuffleMode = audioService.getShuffleMode();
				else
				
					// Otherwise, fall back on SEQUENTIAL
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}
	
	/**
	 * If the menu item does not exist yet, the request is remembered and replayed by
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		// Did we get an action bar item?
			if (refreshMenuItem != null)
			{
				// Start the animation for the progress ring in the action bar
				android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
				startProgressWhenReady = false;
			}
			else
			{
				// We didn't get an action bar item, so make sure we start the animation
				// when the menu is created again
				startProgressWhenReady = true;
			}
	}
	
	private void stopRefreshAnimation()
	{
		// Did we get an action bar item?
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		
		// In either case, don't restart the refresh animation when the menu is created again
		startProgressWhenReady = false;
	}

	private void showCurrentTime()
	{
		// Stopping the blinker can leave the label hidden mid-blink, so it is forced visible.
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private void startBlinking()
	{
		if (blinkTimer != null)
			blinkTimer.start();
	}
	
	/**
	 * True when the service holds a playlist isSameAs this one, whether or not sound is playing.
	 */
	private boolean isPlaylistPlaying()
	{
		boolean sameList = false;
		
		if (audioService != null && playlist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			sameList = playlist.isSameAs(servicePlaylist);
		}
		
		return sameList;
	}

	private void setCurrentTimeText(String timeString)
	{
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeString);
	}

	private void setTotalTimeText(String timeString)
	{
		if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeString);
	}

	private void setTrackTitle(String message)
	{
		// Store any message we want to show
		statusText = message;
		
		// Show the message
		if (trackTitleView == null)
			trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(message);
	}
	
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// The pause button shows only while playing with the service holding this list; otherwise
		// play shows.
		boolean isPlayingPlaylist = (isPlaying && isPlaylistPlaying());
		
		// Update the play button
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
		{
			if (isPlayingPlaylist)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		
		// Update the pause button
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isPlayingPlaylist)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		
		if (shuffleIndicator != null)
		{
			switch (shuffleMode)
			{
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(this.getResources().getDrawable(
																			R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
				
			// Shuffle keeps whichever drawable is already set and only changes the tint.
			case SHUFFLE:
				shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				shuffleIndicator.setImageDrawable(this.getResources().getDrawable(
																			R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		
		if (repeatIndicator != null)
		{
			switch (repeatMode)
			{
			case OFF:
				repeatIndicator.setImageDrawable(this.getResources().getDrawable(
																			R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
				
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(this.getResources().getDrawable(
																			R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
				
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(this.getResources().getDrawable(
																			R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.getColorAttribute(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				repeatIndicator.setImageDrawable(this.getResources().getDrawable(
																			R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Sets the shuffle mode for the local and the service's playlist and stores it
	 * @param shuffleMode	The new shuffle mode
	 * @param message		An optional message to show in a toast
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			// Switching to SHUFFLE reorders the list at once; switching back to SEQUENTIAL only
			// changes the flag here.
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		
		Playlist servicePlaylist;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			
			// Don't shuffle the same playlist twice
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE 
					&& (playlist != null ? !servicePlaylist.isSameInstance(playlist) : true))
				servicePlaylist.shuffle();
		}
		
		updateShuffleIcon(shuffleMode);
		
		SharedPreferences preferences = getSharedPreferences("com.Dalridex.ML.Savage.AudioActivity", 
																Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the stored mode is already current when
				// getShuffleMode next reads it.
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	/**
	 * Sets the repeat mode for the service and the local playlist and stores it
	 * @param repeatMode	The new repeat mode
	 * @param message		An optional message to show in a toast
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		
		updateRepeatIcon(repeatMode);
		
		SharedPreferences preferences = getSharedPreferences("com.Dalridex.ML.Savage.AudioActivity", 
																Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	/**
	 * Shows a toast message
	 * @param message The message to show
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// One Toast is reused, so a new message replaces the text of one still showing rather
			// than queuing behind it.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Applies theme colors to the activity, such as the accent color
	 * @param designatedMainColor	The designated main color to tint components with, or -1 to take it 
	 * 								from the toolbar theme
	 */
	private void applyThemeColors(int designatedMainColor)
	{
	    // Color.WHITE is 0xFFFFFFFF, which as a Java int is -1. So the -1 in the doc above and
	    // Color.WHITE are the same value, and both mean "take the accent from the toolbar theme".
	    if (designatedMainColor == Color.WHITE)
	    {
			int toolbarTheme = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
			// When the theme has no toolbar_theme attribute (0), accentColor keeps its previous
			// value, initially 0xDFFFFFFF.
			if (toolbarTheme != 0) 
			    accentColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, toolbarTheme));
	    }
	    else
	    	accentColor = designatedMainColor;
	    
	    // The inactive tint for the shuffle and repeat indicators comes from the toolbar theme
	    inactiveTint = accentColor;
		// With no toolbar theme the inactive tint stays equal to the accent, so active and
		// inactive indicators look alike.
		int toolbarTheme = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) 
		    inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), 
		    																		accentColor);
	    
		// Update the button icons
		ImageView playIndicator = findViewById(R.id.play);
		if (playIndicator != null)
			playIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseIndicator = findViewById(R.id.pause);
		if (pauseIndicator != null)
			pauseIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		
		// Update the track title and current time labels
		TextView trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setTextColor(accentColor);
		TextView currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setTextColor(accentColor);
	
		
		// Update the prev/next indicators
		ImageView prevIndicator = findViewById(R.id.prev);
		if (prevIndicator != null)
			prevIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView nextIndicator = findViewById(R.id.next);
		if (nextIndicator != null)
			nextIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		
		// Update the shuffle and repeat indicators
		ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		
		// Update the total time
		TextView totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setTextColor(accentColor);
	}

	private void updateShuffleAndRepeatIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}
    

	/**
	 * Shows a confirmation dialog
	 * 
	 * @param messageText	The text to display in the dialog
	 * @param listener		The listener for the dialog's buttons
	 * @param cancelListener The listener for cancelling the dialog
	 */
	private void showConfirmDialog(	String messageText, DialogInterface.OnClickListener listener,
	    DialogInterface.OnCancelListener cancelListener)
	{
	    // Show the dialog
	    new android.support.v7.app.AlertDialog.Builder(this)
		    .setMessage(messageText)
		    .setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
		    .setOnCancelListener(cancelListener)
		    .create()
		    .show();
	}
	
	/**
	 * Tells whether the file for the specified URL is in the cache
	 * @param url	The URL of the file
	 * @return		True if the file exists in the cache, false otherwise
	 */
	private boolean isFileCached(String url)
	{
		// Have we got a cache service and a url to check
		boolean fileExists = false;
		
		if (cacheService != null && url != null && url.length() > 0)
		{
			// Form the expected path and name
			String filePath = cacheService.getPath(url);
			
			// Does the file already exist?
			File cacheFile = new File(filePath);
			fileExists = cacheFile.exists();
		}

		return fileExists;
	}

	
	/**
	 * Tells whether a URL differs from the last one stored as bad
	 * 
	 * @param uri The stream URI being tested
	 * @return True if the URI is not null and differs from the last bad one.
	 */
	private boolean isNotLastBadStatsUri(String uri)
	{
		boolean isNotLastBad = false;
		
		if (uri != null)
		{
			if (!uri.equals(lastBadStatsUri))
				isNotLastBad = true;
		}
		
		return isNotLastBad;
	}
	

	
	/**
	 * Requests permission to write system settings, then the activity result will call 
	 * Settings.System.canWrite to check if it worked
	 * @param requestCode	An app-specific code we supply to onRequestPermissionResult
	 * @param position	The track position whose sound to set
	 */

	private void requestWriteSettingsPermission(int requestCode, int position)
	{
		// Store info about what we're requesting
		pendingRequestCode = requestCode;
		pendingPosition = position;
		
		// Need to redirect to system Settings for permission
		showConfirmDialog(	
				getString(R.string.write_settings_permission_request),
				// Click listener
				new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		                switch (which){
		                case DialogInterface.BUTTON_POSITIVE:
		                    // Redirect to system
			                  Intent intent = new Intent(
			                		  Settings.ACTION_MANAGE_WRITE_SETTINGS);
			                  // The package URI opens the settings page for this application only;
			                  // it must match the application id.
			                  intent.setData(Uri.parse("package:com.Dalridex.ML.Savage"));
			                  startActivityForResult(intent, 50);
			                  break;

		                case DialogInterface.BUTTON_NEGATIVE:
		                default:
		                	// No action to take
		                	pendingRequestCode = -1;
			                pendingPosition = -1;
		                    break;
		                }
		            }
				},
				// Cancel listener
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog)
					{
	                	// No action to take
	                	pendingRequestCode = -1;
		                pendingPosition = -1;
					}
				});
	}

	private boolean canWriteSettings()
	{
		boolean canWriteSettings = true;
		
		// Before API 23 (M), WRITE_SETTINGS is granted at install time, so true is returned
		// without a check.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
			canWriteSettings = Settings.System.canWrite(this);

		return canWriteSettings;
	}

	/**
	 * Requests permission to write external files, then the callback will start the requested service
	 * @param requestCode	An app-specific code we supply to onRequestPermissionResult
	 * @param position	The track position whose sound to set
	 */
	private void setWithStoragePermission(int requestCode, int position)
	{
		// Store the item for when we get permission
		pendingRequestCode = requestCode;
		// The request code 1, 2 or 3 is reused as the runtime permission request code, so
		// onRequestPermissionsResult must map the same numbers to ringtone, notification and
		// alarm.
		pendingPosition = position;
		
		// Check permission
		if (ContextCompat.checkSelfPermission(	this, 
											Manifest.permission.WRITE_EXTERNAL_STORAGE) 
											!= PackageManager.PERMISSION_GRANTED) 
		{
			// Should we show an explanation?
		if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
				
		{
			// Show an explanation to the user *asynchronously* -- don't block
			// this thread waiting for the user's response! After the user
			// sees the explanation, try again to request the permission.
			showConfirmDialog(	
					getString(R.string.file_save_permission_request),
					// Click listener
					new DialogInterface.OnClickListener() {
			            @Override
						public void onClick(DialogInterface dialog, int which) {
			                switch (which){
			                case DialogInterface.BUTTON_POSITIVE:
			                    // Request the needed permission
			    				ActivityCompat.requestPermissions(	
			    					Audio314604.this,
			                		new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
			                		pendingRequestCode);
			                    break;

			                case DialogInterface.BUTTON_NEGATIVE:
			                default:
			                	// No action to take
			                	pendingRequestCode = -1;
				                pendingPosition = -1;
			                    break;
			                }
			            }
					},
					// Cancel listener
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog)
						{
		                	// No action to take
		                	pendingRequestCode = -1;
			                pendingPosition = -1;
						}
					});
			} 
			else 
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(	
						this,
	            		new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
	            		pendingRequestCode);
			}

		} 
		else 
		{
			// Permission was granted already; do what we intended
			switch(requestCode)
			{
			case 1:
				// The first argument is the track position taken from the context menu item id.
				// The second is the RingtoneManager type, the only values getMediaTypeName
				// accepts.
				startSetRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				startSetRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				startSetRingtoneService(position, RingtoneManager.TYPE_ALARM);
				break;
			}
			
			// Forget the pending request
			pendingRequestCode = -1;
			pendingPosition = -1;

		}
	}
	
	

	/**
	 * Gets a human-readable name for a media type
	 * @param ringtoneType One of the RingtoneManager.TYPE_* values
	 * @return	A human-readable name for the type
	 */
	private String getMediaTypeName(int ringtoneType)
	{
		String mediaTypeText;
		
		// Any value other than the three RingtoneManager types throws IllegalArgumentException.
		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE: mediaTypeText = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION: mediaTypeText = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM: mediaTypeText = getString(R.string.alarm_sound);
			break;
		default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return mediaTypeText;
	}

	/**
	 * Forms the analytics event name from the activity type
	 * @return		An event name for analytics
	 */
	private static String getAnalyticsEventName()
	{
		// Worked example: "Audio" gives "audio_event".
		String activityType = "Audio";
	    return activityType.toLowerCase() + "_event";
	}

    private void playTrackAt(int position)
    {

    	// Set the playlist's current position
		if (playlist != null)
			playlist.setCurrentIndex(position);
    	
		// Get the item at that position
		AudioItem selectedItem = null;
		// The item is taken from the adapter, so the adapter must already hold the playlist.
		PlaylistAdapter trackListAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (trackListAdapter != null)
			selectedItem = trackListAdapter.getItem(position);
		
		if (selectedItem != null)
		{
			if (audioService != null)
			{
				// Start the playback service with that track
				audioService.setPlaylist(playlist);
	    		audioService.retryCount = 0;
	    		audioService.setAutoPlay(false);
	    		Intent playIntent = 
	    				new Intent(audioService.getPlayAction(), null, 
	    															this, audioService.getClass());
				playIntent.putExtra("com.Dalridex.ML.Savage.extra.TRACK_INDEX", position);
				startService(playIntent);
				// Nulling the cached title view makes updateSeekBar look it up again and write the
				// service's now-playing text, which it only does when the field is null.
				trackTitleView = null;
				if (!serviceBound)
				{
					serviceStartRequested = true;
					bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				}
			
				else
				{
					// Update the seekbar from the incoming track information
		        	updateSeekBar();
				}
			}
		}
	}

    private void startSetRingtoneService(int position, int ringtoneType)
	{
		// Setting a sound requires mounted external storage; otherwise a toast names the sound
		// type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				// Find the selected playlist item
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(position))
					selectedItem = playlist.getItem(position);
				if (selectedItem != null)
				{
					// Live streams cannot be set. A ringtone also needs a phone radio, while
					// notification and alarm sounds do not.
					if (selectedItem.type.isLiveStream())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, 
								getMediaTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					else
					if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else
					{
						// Look up details of the selected item, and set the new ringtone
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.Dalridex.ML.Savage.SetRingtoneService.AUDIO_ITEM", selectedItem);
						setRingtoneIntent.putExtra("com.Dalridex.ML.Savage.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.Dalridex.ML.Savage.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(setRingtoneIntent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			// No external storage available
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, 
					getMediaTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}
	
	private boolean hasPhoneService()
	{
		// Without a TelephonyManager the device is assumed to have a phone.
		boolean hasPhoneService = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
			hasPhoneService = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		
		return hasPhoneService;
	}
    
	/**
	 * Worked example: title "Song", artist "Band", album "Live" and year "1999" give "Song
	 * (Band, Live, 1999)"; with only a year, "Song (1999)". A shareable URL is appended after a
	 * space. Without a title only the URL is used, with no details. The result is wrapped in the
	 * listening_to string.
	 */
	private String getListeningToText(AudioItem receivedItem)
	{
		String trackListeningText = "";
		String trackName = "";
		String artist = "";
		String album = "";
		String year = "";
		boolean hasArtist = false;
		boolean hasAlbum = false;
		boolean hasYear = false;

		// Does the playlist item exist?
		if (receivedItem != null)
		{
			// Does its name exist?
			trackName = receivedItem.title;
			if (trackName != null && trackName.length() > 0)
			{
				trackListeningText += trackName;
				
				// Does the artist exist?
				artist = receivedItem.artist;
				hasArtist = (artist != null && artist.length() > 0);
				
				// Does the album exist?
				album = receivedItem.album;
				hasAlbum = (album != null && album.length() > 0);
				
				// Does the year exist?
				year = receivedItem.year;
				hasYear = (year != null && year.length() > 0);
				
				// If any of these exist, append them
				if (hasArtist || hasAlbum || hasYear)
				{
					trackListeningText += " (";
					if (hasArtist)
					{
						trackListeningText += artist;
						if (hasAlbum)
							trackListeningText += ", " + album;
						if (hasYear)
							trackListeningText += ", " + year;
					}
					else
					if (hasAlbum)
					{
						trackListeningText += album;
						if (hasYear)
							trackListeningText += ", " + year;
					}
					else
					if (hasYear)
						trackListeningText += year;
					
					trackListeningText += ")";
				}
				
				// Append the source URL if it should be shared
				if (receivedItem.hasShareableUrl())
				{
					if (trackListeningText.length() > 0)
						trackListeningText += " ";
					trackListeningText += receivedItem.uri;
				}
			}
			else
			// Does its URL exist?
			{
				String sourceUrl = receivedItem.uri;
				if (sourceUrl != null && sourceUrl.length() > 0)
					trackListeningText = receivedItem.uri;
			}
		}
		
		// Build the message
		return getString(R.string.listening_to, trackListeningText);
	}

	/**
	 * Fills the track info fields for the track info dialog
	 * @param item	The item to show info for
	 * @param stats	Stream statistics, if any
	 */
	private void fillTrackInfo(AudioItem item, ShoutcastStats stats)
	{
		// != compares references, so only the exact instance returned by ShoutcastStats.empty()
		// counts as having no statistics.
		if (stats != null && stats != ShoutcastStats.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			if (stats.getSongTitle().length() > 0)
				trackInfoTitle = item.title + lineSeparator + lineSeparator + stats.getSongTitle();
			else
				trackInfoTitle = item.title;
			// A non-zero online status is shown as online, zero as offline.
			trackInfoShoutcast = new StringBuilder()
					.append(stats.online != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate)))
					.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always cleared here, so onPrepareDialog hides those rows.
		// Only the title, stream statistics and description can show.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Closes the waiting dialog and shows the track info dialog
	 * @param item	The item to show info for
	 * @param stats	Stream statistics, if any
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastStats stats)
	{
		// Clearing these first means onSaveInstanceState no longer saves the item as in progress.
		// Posting defers removing the wait dialog and showing the info dialog to the main looper,
		// after the current callback returns.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);
					fillTrackInfo(item, stats);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNotLastBadStatsUri(item.uri);
				}
			});
		}
	}

	/**
	 * Once the waiting dialog is removed: the request is no longer in progress
	 */
	void clearTrackInfoRequest()
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/**
	 * Once the fields are filled: the dialog shows them from the top
	 */
	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Before the dialog shows: an earlier track info dialog is dropped, so the new
	 * one is built afresh
	 */
	void dismissTrackInfoDialog()
	{
		removeDialog(2);
	}

	private void savePlaylist()
	{
    	// Now save the updated playlist
		Intent intent = new Intent(
					"com.Dalridex.ML.Savage.Audio314604.PlaylistManager.action.SAVE", 
					null, this, Audio314604_PlaylistManager.class);
		// The file name must match the one used for loading and expanding, or a load will not find
		// what was saved.
		intent.putExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.FILENAME", "Audio314604_playlist.json");
		Audio314604_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        	seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}
	
	private void updateSeekBar()
	{
		// Always looked up again, because onStop clears the field.
		seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
        	// Enable it
        	if (audioService != null && isPlaylistPlaying())
        	{
				seekBar.setEnabled(true);

				// Get the currently playing track
	        	if (audioService.hasCurrentTrack())
	        	{
	        		seekBar.setMax(audioService.getDuration());
	        		
	    			// Is the title text control still around?
	        		if (trackTitleView == null)
	        			setTrackTitle(audioService.getNowPlayingText());
	        		
	        		// Show the current position
		        	int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					
					int totalTime = audioService.getDuration();
					if (totalTime != -1)
						setTotalTimeText(TimeFormatter.format(totalTime));
					else
						setTotalTimeText("0:00");
					// The progressUpdater loop starts only while playing.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
	        	}
	        	else
	        		seekBar.setProgress(0);

				// Listen for seek commands
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Do nothing
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Do nothing
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						if (fromUser)
						{
							// The label follows the thumb even when another list is playing; the
							// service seeks only for this list.
							if (audioService != null)
							{
								// Set the new position for the service
								if (isPlaylistPlaying())
									audioService.seekTo(progress);

					        	// Convert the time to a string and show it
					        	setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
						
					}
				});

	        	// Set play and pause buttons to reflect whether the service is playing
	        	updatePlayPauseButtons(audioService.isPlaying());
        	}
        	else
        	{
        		// We're not playing this playlist
        		seekBar.setEnabled(false);
        	}
        }
	}

	/**
	 * Fills the recycler view with the playlist and scrolls it to the track position we stored 
	 * when we were last paused.
	 */
	private void refreshPlaylistAdapter()
	{
        // If we have a recycler view, we can fill it
        if (recyclerView != null)
        {
        	// Is there no adapter yet?  Then we are creating it from scratch

        	if (recyclerView.getAdapter() == null)
        		// Create an adapter for the recycler
        		recyclerView.setAdapter(new PlaylistAdapter(
        				this, this, this, playlist, R.layout.audio_list_row_audio314604));
        	else
        	{
        		// We do have an existing adapter, so update its list
        		PlaylistAdapter trackListAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        		if (trackListAdapter != null)
        			trackListAdapter.setPlaylist(playlist);
        	}

			// Scroll the recycler to the previously stored position
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				// Get the list item from preferences; default to the start of the list if not found
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}
			
	    	// Do we need to start the playlist?
	    	if (pendingPlaylistUpdate && playlist != null && audioService != null)
	    	{
	    		// The first track starts only if the service is stopped, or paused on some other
	    		// list. A paused copy of this same list is left paused.
	    		boolean receivingServiceUpdates = 
	    				playlist.isSameAs(audioService.getPlaylist());
	    		if (audioService.isStopped() || 
	    					(audioService.isPaused() && !receivingServiceUpdates))
	    			playTrackAt(0);
	    		pendingPlaylistUpdate = false;
	    	}
        }
		
	}

	private void adoptPlaylist(Playlist incomingList)
	{
		// If a service is running, switch it to the new list
    	if (audioService != null && incomingList != null)
    	{
        	// Get the service's current playlist
        	Playlist servicePlaylist = audioService.getPlaylist();
        	if (servicePlaylist != null)
        	{
        		Playlist.update();
        		
        		// Is the service playing a list other than ours?
				if (!servicePlaylist.equals(playlist))
        		{
					// Only take over a list that corresponds to the incoming one
		        	if (!servicePlaylist.isSameAs(incomingList))
		        		return;
		        	
	        		// Find the item the service is playing
					int playingIndex = servicePlaylist.getCurrentIndex();
					// The stored index is trusted only if it points at the item the service
					// reports as current. Otherwise that item is searched for in the incoming
					// list.
					if (playingIndex == -1 
							|| !AudioItem.areSame(servicePlaylist.getItem(playingIndex), audioService.getCurrentItem()))
					{
						// Look up the service's current item in the new list
		        		AudioItem playingItem = audioService.getCurrentItem();
		        		if (playingItem != null)
		        		{
							playingIndex = incomingList.indexOf(playingItem);
							// If the item itself is not found, it is matched by URL. If both
							// searches fail, -1 remains and the incoming list's current index is
							// left as it was.
							if (playingIndex == -1)
								playingIndex = incomingList.indexOf(playingItem.uri);
						}
		        		else
		        			playingIndex = -1;
					}
					
					// Select the same track in the new list
					if (incomingList.isValidIndex(playingIndex))
						incomingList.setCurrentIndex(playingIndex);
				}
        		
        		// Copy the play state from the service
        		incomingList.playbackState = audioService.getPlaybackState();
        	}
        	
        	// Start using the playlist
        	audioService.setPlaylist(incomingList);
        	audioService.retryCount = 0;
    	}
	}

	/**
	 * Starts loading the playlist.
	 * @param maxAgeMilliseconds The maximum age in milliseconds allowed for the saved playlist;
	 * a value of 0 forces a fresh load.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMilliseconds)
	{
		// Now load the playlist
		Intent intent = new Intent("com.Dalridex.ML.Savage.Audio314604.PlaylistManager.action.LOAD", 
						null, this, Audio314604_PlaylistManager.class);
		intent.putExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.FILENAME", "Audio314604_playlist.json");
		intent.putExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}
	
	/** Expand the playlist
	 */
	private void expandPlaylist()
	{
		// Start the playlist manager to build the playlist
		Intent intent = new Intent(
						"com.Dalridex.ML.Savage.Audio314604.PlaylistManager.action.EXPAND", 
						null, getApplicationContext(), Audio314604_PlaylistManager.class);
		// This list is only a template, with the same id used when onCreate builds the list
		// directly. The manager reads it through setCurrentPlaylist, while the extras carry only
		// resource ids and the file name.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				
		// Create settings
		builder.id = "Audio314604/playlist_794989_697570_314604";
		builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		Playlist newPlaylist = builder.build();
		Audio314604_PlaylistManager.setCurrentPlaylist(newPlaylist);
		intent.putExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.FILES_RES_ID", 
																	R.array.Audio314604_track_files);
		intent.putExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.TITLES_RES_ID", 
																	R.array.Audio314604_track_titles);
		intent.putExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
																	R.array.Audio314604_track_descriptions);
		intent.putExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
																	R.array.Audio314604_track_types);
		intent.putExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.FILENAME", "Audio314604_playlist.json");
		// The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler does not
		// call savePlaylist.
		intent.putExtra("com.Dalridex.ML.Savage.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Show the animated refresh ring for the duration
		startRefreshAnimation();
	}
	
	/**
	 * Saves the list position and playlist state so we can resume at the 
	 * same place the next time we're started
	 */
	private void savePlaybackPosition()
	{
		// Get the current position of the first on-screen element
        int listIndex;
		if (layoutManager != null)
		{
			// findFirstCompletelyVisibleItemPosition returns -1 (RecyclerView.NO_POSITION) when no
			// row is fully visible, such as a single row taller than the screen; 0 is stored
			// instead.
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}

	
	// Track list callbacks

	@Override
	public void onItemClick(int position)
	{
		// Negative positions are ignored; RecyclerView.NO_POSITION is -1.
		if (position >= 0)
		{
			playTrackAt(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem selectedItem = playlist.getItem(position);
			if (selectedItem != null)
			{
				menu.setHeaderTitle(selectedItem.title);
				// The group id selects the action in onContextItemSelected and the item id carries
				// the track position, so every group number here must match a case there. For
				// example, group 6 with item id 4 opens track info for track 4.
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			
			if (ringtoneMenuEnabled && hasPhoneService())
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}


	// Activity settings

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio314604_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the system's write settings screen?
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				// Re-entering setWithStoragePermission may now raise the storage permission
				// prompt, so the pending values stay set for onRequestPermissionsResult.
				if (pendingRequestCode != -1 && pendingPosition != -1)
					setWithStoragePermission(pendingRequestCode, pendingPosition);
			}
			else
			{
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
    
	/* All the clickListeners */
    
	public void onClick(View v)
	{
		// Did we get a valid view?
		if (v != null)
		{
			int id = v.getId();
			
			// Is this the Play button?
			if (id == R.id.play)
			{
				// Did we get an instance of the audioService?
				if (audioService != null)
				{
					// Play the current Audio
					audioService.setPlaylist(playlist);
		    		audioService.retryCount = 0;
		    		Intent intent = new Intent(
		    				audioService.getPlayAction(),
		    				null, 
		    				this,  
		    				audioService.getClass());
					// Get the current track number; if we don't have a playlist, default to the first
					int trackNumber = (playlist != null ? playlist.getCurrentIndex() : 0);
					// Without a playlist the service is asked for track 0.
					intent.putExtra("com.Dalridex.ML.Savage.extra.TRACK_INDEX", trackNumber);
					intent.putExtra("com.Dalridex.ML.Savage.extra.PLAYER_TYPE", 0);
					startService(intent);
					
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			
			// This is the pause button
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(
							audioService.getPauseAction(),
		    				null, 
		    				this,  
		    				audioService.getClass());
					startService(intent);
				}
			}
				
			// This is the stop button
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(
							audioService.getStopAction(),
		    				null, 
		    				this,  
		    				audioService.getClass());
					startService(intent);
				}
			}
						
			// This is the previous button
			else if (id == R.id.prev)
			{
				// Is the service playing our playlist?
				if (isPlaylistPlaying())
				{
					// Only the service moves playback. Without it the local index moves and the
					// list is redrawn, but nothing starts.
					Intent intent = new Intent(
    						audioService.getPreviousAction(),
    						null, 
    						this, 
    						audioService.getClass());
					startService(intent);
				}
				else
				
				// If there is a playlist, go to its previous track
				if (playlist != null)
				{
					playlist.previous();
			    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    		if (adapter != null)
		    			adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
					
			// This is the next button
			else if (id == R.id.next)
			{
				// Is the service playing our playlist?
				if (isPlaylistPlaying())
				{
					Intent intent = new Intent(
    						audioService.getNextAction(),
    						null, 
    						this, 
    						audioService.getClass());
					startService(intent);
				}
				else
					
				// If there is a playlist, go to its next track
				if (playlist != null)
				{
					// A manual advance of the local list only; playback is not started.
					playlist.advance(Playlist.AdvanceReason.MANUAL);
			    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    		if (adapter != null)
		    			adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
					
			// This is the shuffle indicator and toggle button
			else if (id == R.id.indicator_shuffle)
			{
				// Get the old shuffle mode
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				
				// Anything other than SEQUENTIAL, including SHUFFLE, switches back to SEQUENTIAL.
				if (oldShuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					// We turned shuffle on
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					// We turned shuffle off
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
					
			// This is the repeat mode indicator and toggle button
			else if (id == R.id.indicator_repeat)
			{
				// Get the old repeat mode
				Playlist.RepeatMode repeatMode = getRepeatMode();
				
				// Increment to the next repeat mode in sequence
				switch (repeatMode)
				{
				// The cycle is OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
															getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
															getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, 
															getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Assume we'll handle the item
		boolean handled = true;
		int menuItemId = item.getItemId();
		
		// Is the item id a track position?
		if (menuItemId != -1)
		{
			// Get the menu we're in
			int groupId = item.getGroupId();
			
			// Handle the menu item
			switch (groupId)
			{
			// Optional Save as Ringtone 
			case 1:
				if (ringtoneMenuEnabled)
				{
					if (canWriteSettings())
						setWithStoragePermission(1, menuItemId);
					else
						requestWriteSettingsPermission(1, menuItemId);
				}
				break;
				
			// Optional Save as Notification Sound
			case 2:
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
						setWithStoragePermission(2, menuItemId);
					else
						requestWriteSettingsPermission(2, menuItemId);
				}
				break;
				
			// Optional save as Alarm Sound
			case 3:
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
						setWithStoragePermission(3, menuItemId);
					else
						requestWriteSettingsPermission(3, menuItemId);
				}
				break;
				
			// Optional Share menu item
			case 4:
				if (shareMenuEnabled)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						// The menu item id is the track position.
						AudioItem selectedItem = playlist.getItem(menuItemId);
						if (selectedItem != null)
						{
							String listeningText = getListeningToText(selectedItem);
							if (listeningText.length() == 0)
								listeningText = getString(R.string.listening_to, 
										ThemeResolver.getAppName(this, themeIndex));
					        shareIntent = new Intent(Intent.ACTION_SEND);
					        shareIntent.setType("text/plain");
					        shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (shareIntent != null)
						startActivity(shareIntent);
				}
				break;
				
			// Track info
			case 6:
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(menuItemId);
					if (selectedItem != null)
					{
						selectedItem.type.isLiveStream();
						pendingTrackInfoItem = selectedItem;
						// Showing dialog 3 runs onPrepareDialog for it, which starts the task for
						// pendingTrackInfoItem.
						showDialog(3);
					}
				}
				break;
				
			// Download file and play it
			case 11:
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(menuItemId);
					// Only downloadable items that are not live streams are fetched.
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
					{
						// Ask the AudioCacheService to download the file
						if (cacheService != null)
							cacheService.download(selectedItem.uri, false, true);
						else
						{
				    		// Start the service to download the file
				    		Intent cacheIntent = 
				    				new Intent("com.Dalridex.ML.Savage.AudioCache.action.DOWNLOAD", 
				    															null, 
				    															getApplicationContext(), 
				    															AudioCacheService.class);
				    		// Without a bound cache service the download goes through an intent.
				    		// The AUTOPLAY extra mirrors the last argument of the direct call.
				    		cacheIntent.putExtra("com.Dalridex.ML.Savage.extra.FROM_URI", selectedItem.uri);
				    		cacheIntent.putExtra("com.Dalridex.ML.Savage.extra.AUTOPLAY", true);
				    		startService(cacheIntent);
						}
						
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
				
			// Download file
			case 12:
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(menuItemId);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
					{
						// Ask the AudioCacheService to download the file
						if (cacheService != null)
							cacheService.download(selectedItem.uri, false, false);
						else
						{
				    		// Start the service to download the file
				    		Intent cacheIntent = 
				    				new Intent("com.Dalridex.ML.Savage.AudioCache.action.DOWNLOAD", 
				    															null, 
				    															getApplicationContext(), 
				    															AudioCacheService.class);
				    		cacheIntent.putExtra("com.Dalridex.ML.Savage.extra.FROM_URI", selectedItem.uri);
				    		cacheIntent.putExtra("com.Dalridex.ML.Savage.extra.AUTOPLAY", false);
				    		startService(cacheIntent);
						}
					}
				}
				break;

			// Stop downloading
			case 13:
				if (playlist != null && cacheService != null)
				{
					AudioItem selectedItem = playlist.getItem(menuItemId);
					if (selectedItem != null)
					{
						// Stop the AudioCacheService downloading the file for the element
						cacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
				
			// Play next
			case 14:
				// Both this case and play now start the given position immediately.
				playTrackAt(menuItemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			// Play now
			case 15:
				playTrackAt(menuItemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause the current track
			case 16:
				int itemPosition = menuItemId;

				// Only act if this playlist is playing and the item is its current track
				if (audioService != null && playlist != null)
				{
					boolean pausePlaying = false;
					boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
					// Pausing acts only on the current track of this list while the service holds
					// it; other rows do nothing.
					if (playlistPlaying && playlist.isCurrentIndex(itemPosition))
						pausePlaying = true;
					if (pausePlaying)
					{
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						
			    		Intent intent = new Intent(
			    				audioService.getPauseAction(),
			    				null, 
			    				this,  
			    				audioService.getClass());
						startService(intent);
					}
				}
				break;
				
			// Stop
			case 17:
				itemPosition = menuItemId;

				// Only act if this playlist is playing and the item is its current track
				if (audioService != null && playlist != null)
				{
					boolean stopPlaying = false;
					boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
					if (playlistPlaying && playlist.isCurrentIndex(itemPosition))
						stopPlaying = true;

					// Stop playing the track
					if (stopPlaying)
					{
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
			    		Intent intent = new Intent(
			    				audioService.getStopAction(),
			    				null, 
			    				this, 
			    				audioService.getClass());
						startService(intent);
					}
				}
				break;

			// Reset
			case 18:
				itemPosition = menuItemId;

				// Reset the track to its start
				if (audioService != null && playlist != null)
				{
					boolean playlistPlaying = false;
					boolean isCurrentTrack = false;
					playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
					isCurrentTrack = playlistPlaying &&
																		playlist.isCurrentIndex(itemPosition);
					// Set on every path; the adapter redraws only when a position was reset.
					boolean updatePlaylist;
					
					// If the position is the current playlist position, also update the service
					if (isCurrentTrack)
					{
				    	// Seek the service to the beginning of the currently playing track
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						
						// Update the position in the cache service
						if (cacheService != null)
							cacheService.setProgress(playlist.getUri(itemPosition), 0);
						updatePlaylist = true;
					}
					
					// Otherwise, set the position in the cache service
					else if (cacheService != null)
					{
						// The cache service keeps a position per URL, so a track that is not
						// playing is still reset to 0.
						cacheService.setProgress(playlist.getUri(itemPosition), 0);
						updatePlaylist = true;
					}
					else
						updatePlaylist = false;
					
					if (updatePlaylist)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
				
			// Delete from the cache
			case 19:
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(menuItemId);
					if (selectedItem != null)
					{
						// Ask the AudioCacheService to delete the file for the element
						if (cacheService != null)
							cacheService.deleteCachedFile(selectedItem.uri);
						else
						{
				    		// Start the service to delete the file from the cache
				    		Intent cacheIntent = 
				    				new Intent(	"com.Dalridex.ML.Savage.AudioCache.action.DELETE", 
				    												null, 
				    												getApplicationContext(), 
				    												AudioCacheService.class);
				    		cacheIntent.putExtra("com.Dalridex.ML.Savage.extra.FROM_URI", 
				    																	selectedItem.uri);
				    		startService(cacheIntent);
						}
					}
				}
				break;
				
			
			// Groups not handled here go to the base activity.
			default:
				// Give the base activity the item!
				handled = super.onContextItemSelected(item);
				break;
			}
		}
	    else
			// Give the base activity the item!
		    handled = super.onContextItemSelected(item);
		
		return handled;
	}
	
	/** Sets up the layout, the music controls and the playlist for the activity
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	
    	// Set the action bar text
    	setToolbarTitle(R.string.Audio314604_activity_title);
    	
    	// Set up the music controls
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null)
		{
			// Inflate our music controls
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID leaves the inflated root with the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			View musicControls = stub.inflate();
			if (musicControls == null)
				stub.setVisibility(View.GONE);
		}
		

		// Hook up the play pause buttons
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		// Hook up the previous and next buttons
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		
		// Hook up the shuffle and repeat buttons
		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);
		ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);
		
		// Set up the recycler view for the track list
		recyclerView = findViewById(R.id.recycler);
    	// findViewById must find the recycler, since it is used without a null check here and in
    	// other methods.
    	recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
    	recyclerView.setLayoutManager(layoutManager);
    	
    	// Get the current theme
    	if (themeIndex == -1)
    		themeIndex = ThemeResolver.getThemeIndex(this); 
		
		// Are we restarting after a screen rotation?
		boolean gettingTrackInfo = false;
    	if (savedInstanceState != null)
    	{
    		showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
    		// The key must match exactly the one written in onSaveInstanceState.
    		lastBadStatsUri = savedInstanceState.getString("LastBad7Html");
    		
    		pendingTrackInfoItem = 
    				savedInstanceState.getParcelable("GettingTrackInfo");
    		// Track info counts as in progress when either the dialog was open or an item was
    		// waiting for its task. Both force a fresh playlist load below.
    		gettingTrackInfo = showingTrackInfo;
    		if (pendingTrackInfoItem != null)
    			gettingTrackInfo = true;
    		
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
    	
    	pendingPlaylistUpdate = false;
		// A load is started only when the manager is idle; otherwise the running request reports
		// back through PlaylistManagerReceiver.
		if (! Audio314604_PlaylistManager.isLoadingOrExpanding(this))
		{
	    	// Can this playlist be expanded from its sources?
	    	playlistExpandable = Playlist.isExpandable(this, 
	    											R.array.Audio314604_track_types, 
	    											R.array.Audio314604_track_files);
	    	if (playlistExpandable)
	    	{
	    		// Show a refresh button and load the playlist; a saved file may be up to a day 
	    		// (86,400,000 milliseconds) old unless track info is being shown
	    		needRefreshAction = true;
	    		loadPlaylistWithMaxAge(! showingTrackInfo && ! gettingTrackInfo ? 86400000L : 0L);
	    	}

			// No, so build it now
			else
			{
				// Build the playlist
		    	Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
	    	    builder.id = "Audio314604/playlist_794989_697570_314604";
	    	    Playlist.PlaylistBuilder tracksBuilder = builder 
				    	.addTracks(this, 
								R.array.Audio314604_track_files, 
								R.array.Audio314604_track_titles, 
								R.array.Audio314604_track_descriptions, 
								R.array.Audio314604_track_types);
	    	    tracksBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
	    	    tracksBuilder.shuffleMode = getShuffleMode();
	    	    tracksBuilder.repeatMode = getRepeatMode();
	    	    tracksBuilder.activityClassName = this.getClass().getName();
    	    	playlist = tracksBuilder.build();
		    	
		    	refreshPlaylistAdapter();
	    	}
		}
		
		// The playlist manager is already busy with the playlist
		else
		{
			// After a rotation, playlistExpandable and needRefreshAction come from the saved
			// state, so they are only recomputed on a fresh start.
			if (savedInstanceState == null)
	    	{
				// Can this playlist be expanded from its sources?
				playlistExpandable = Playlist.isExpandable(this, 
												R.array.Audio314604_track_types, 
												R.array.Audio314604_track_files);
	    		if (playlistExpandable)
	    		{
	    			// Yes, so show a refresh button
	    			needRefreshAction = true;
	    		}
	    	}
			
			// If the playlist manager is still expanding, show the progress ring in the menu
			if (Audio314604_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
			// Until the manager's broadcast brings its result, the list it holds is shown
			playlist = Audio314604_PlaylistManager.getCurrentPlaylist();
			if (playlist != null)
			{
				refreshPlaylistAdapter();
			}
		}
		
	 	// Let the hardware volume buttons control the music stream
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);    
		
		// Load a banner ad into the ad layout
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));		
			
		// Keep track of screen orientation
		Display display = ((WindowManager) getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		
		// Make sure theme accent color is applied
		applyThemeColors(Color.WHITE);

		}
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
    	Dialog dialog = null;
    	
    	// Which dialog do we want?
    	switch (id)
    	{
    	// Dialog ids: 2 is track info and 3 the wait dialog. Every showDialog and removeDialog
    	// call must use the same numbers.
    	case 2:
    		// Create a track info screen
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);

	    	// Display track information
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which)
						{
							// Cleared on dismiss or cancel so a rotation does not reopen the
							// dialog.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
				}).create();
			
			break;
    		
    	case 3:
    		// Show a progress dialog for fetching track info
    		ProgressDialog waitDialog = new ProgressDialog(this);
    		waitDialog.setMessage(getString(R.string.getting_track_info));
    		waitDialog.setIndeterminate(true);
    		waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null)
					{
						// cancel(true) may interrupt the running task. Removing dialog 3 makes the
						// next showDialog(3) go through onCreateDialog and onPrepareDialog again.
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						
						// Remove this dialog so the next onPrepareDialog
						// starts from scratch
						Audio314604.this.removeDialog(3);
					}
				}
			});
    		
    		dialog = waitDialog;
    		break;
    	
    	default:
    		dialog = super.onCreateDialog(id);
    	}
    	
    	return dialog;
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate our menu
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareActionEnabled)
		{
			// Show the Share action in the action bar
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
					
			}
		}
		else
			menu.removeItem(R.id.share);

		if (needRefreshAction)
		{
			
		// The item is kept so startRefreshAnimation can act on it. A ring requested before the
		// menu existed starts now.
		refreshMenuItem = menu.findItem(R.id.refresh);
				
			// Start the animation now if it was requested before the menu was ready
			if (startProgressWhenReady)
			{
				
				startRefreshAnimation();
			}
		}
		else
			{
			// Set to null so starting and stopping the ring do not touch a removed item.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
			}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	protected void onDestroy()
	{
		// Forward handling if we can
		super.onDestroy();

		// Stop the track info task
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		
		audioService = null;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Assume we'll handle the item
		boolean handled = true;

		switch ( item.getItemId() ){
		case R.id.stop:
			if (audioService != null)
			{
				Intent intent = new Intent(
						audioService.getStopAction(),
	    				null, 
	    				this,  
	    				audioService.getClass());
				startService(intent);
			}
			break;
			
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			// Returning false passes the item on to the base activity as well.
			handled = false;
			break;
			
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
			
		case R.id.repeat_mode_single:
			// Without a playlist the repeat items fall through to the base activity.
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			else
				handled = false;
			break;
			
		case R.id.repeat_mode_all:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			else
				handled = false;
			break;
			
		case R.id.repeat_mode_off:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			else
				handled = false;
			break;
			
		case R.id.goto_current_track: 
			// Tell the user there's nothing to scroll to
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
			
		case R.id.share:
			{
				String listeningText = "";
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String title = audioService.getNowPlayingText();
					// An empty title or the no-track text leaves the share text empty, so the app
					// name is used below.
					if (title == null || title.length() <= 0 ||
																				(title.equals(getString(R.string.no_track))))
					{
						// Leave listening text empty
					}
					else
						listeningText = getString(R.string.listening_to, 
								title);
					
					// Try to append the source URL
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUrl())
					{
						if (listeningText.length() > 0)
							listeningText += " ";
						listeningText += currentItem.uri;
					}
				}
				
				else
				if (playlist != null)
				{
					// -1 means the list has no current track.
					if (playlist.getCurrentIndex() != -1)
						listeningText = getListeningToText(playlist.getCurrentItem());
				}
				if (listeningText.length() == 0)
					listeningText = getString(R.string.listening_to, 
							ThemeResolver.getAppName(this, themeIndex));
			    Intent shareIntent = new Intent(Intent.ACTION_SEND);
			    shareIntent.setType("text/plain");
			    shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
			    startActivity(shareIntent);
			}
			break;
			
		// The list position is saved before expanding, so it survives the rebuild.
		case R.id.refresh: 
			// Save the current state (so we don't lose our position in the list)
			savePlaybackPosition();
			
			// Expand the playlist
			expandPlaylist();
			
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
						
		default:
			handled = false;
			break;
		}
		
		// If we didn't handle it, give the base activity the item!
		return handled || super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause()
	{
		// Save settings
		super.onPause();
		
		savePlaybackPosition();
		
		retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		// The fields are filled only while the dialog should be showing; the view exists only
		// after dialog 2 was created.
		if (id == 2)
		{
	    	// Show fields that aren't empty; hide those that are empty
			if (showingTrackInfo && trackInfoView != null)
	    	{
	    		// Show the Title field
				TextView titleText = trackInfoView.findViewById(R.id.title_text);
	    		if (titleText != null)
	    		{
	    			if (trackInfoTitle != null && trackInfoTitle.length() > 0)
	    				titleText.setText(trackInfoTitle);
	    			else
	    				titleText.setText(getString(R.string.track_has_no_title));
	    		}
	    		
	    		// Show the Artist field if it has a value
	    		View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
	    		View artistLine = trackInfoView.findViewById(R.id.artist_line);
	    		TextView artistText = trackInfoView.findViewById(R.id.artist_text);
	    		if (trackInfoArtist != null && trackInfoArtist.length() > 0)
	    		{
	    			if (artistHeading != null)
	    				artistHeading.setVisibility(View.VISIBLE);
	    			if (artistLine != null)
	    				artistLine.setVisibility(View.VISIBLE);
	    			if (artistText != null)
	    			{
	    				artistText.setText(trackInfoArtist);
	    				artistText.setVisibility(View.VISIBLE);
	    			}
	    		}
	    		else
	    		{
	    			if (artistHeading != null)
	    				artistHeading.setVisibility(View.GONE);
	    			if (artistLine != null)
	    				artistLine.setVisibility(View.GONE);
	    			if (artistText != null)
	    				artistText.setVisibility(View.GONE);
	    		}
	    		
	    		// Show the Album field if it has a value
	    		View albumHeading = trackInfoView.findViewById(R.id.album_heading);
	    		View albumLine = trackInfoView.findViewById(R.id.album_line);
	    		TextView albumText = trackInfoView.findViewById(R.id.album_text);
	    		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
	    		{
	    			if (albumHeading != null)
	    				albumHeading.setVisibility(View.VISIBLE);
	    			if (albumLine != null)
	    				albumLine.setVisibility(View.VISIBLE);
	    			if (albumText != null)
	    			{
	    				albumText.setText(trackInfoAlbum);
	    				albumText.setVisibility(View.VISIBLE);
	    			}
	    		}
	    		else
	    		{
	    			if (albumHeading != null)
	    				albumHeading.setVisibility(View.GONE);
	    			if (albumLine != null)
	    				albumLine.setVisibility(View.GONE);
	    			if (albumText != null)
	    				albumText.setVisibility(View.GONE);
	    		}
	    		
	    		// Show the Year field if it has a value
	    		View yearHeading = trackInfoView.findViewById(R.id.year_heading);
	    		View yearLine = trackInfoView.findViewById(R.id.year_line);
	    		TextView yearText = trackInfoView.findViewById(R.id.year_text);
	    		if (trackInfoYear != null && trackInfoYear.length() > 0)
	    		{
	    			if (yearHeading != null)
	    				yearHeading.setVisibility(View.VISIBLE);
	    			if (yearLine != null)
	    				yearLine.setVisibility(View.VISIBLE);
	    			if (yearText != null)
	    			{
	    				yearText.setText(trackInfoYear);
	    				yearText.setVisibility(View.VISIBLE);
	    			}
	    		}
	    		else
	    		{
	    			if (yearHeading != null)
	    				yearHeading.setVisibility(View.GONE);
	    			if (yearLine != null)
	    				yearLine.setVisibility(View.GONE);
	    			if (yearText != null)
	    				yearText.setVisibility(View.GONE);
	    		}
	    		
	    		// Show the Shoutcast field if it has a value
	    		View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
	    		View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
	    		TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
	    		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
	    		{
	    			if (shoutcastHeading != null)
	    				shoutcastHeading.setVisibility(View.VISIBLE);
	    			if (shoutcastLine != null)
	    				shoutcastLine.setVisibility(View.VISIBLE);
	    			if (shoutcastText != null)
	    			{
	    				shoutcastText.setText(trackInfoShoutcast);
	    				shoutcastText.setVisibility(View.VISIBLE);
	    			}
	    		}
	    		else
	    		{
	    			if (shoutcastHeading != null)
	    				shoutcastHeading.setVisibility(View.GONE);
	    			if (shoutcastLine != null)
	    				shoutcastLine.setVisibility(View.GONE);
	    			if (shoutcastText != null)
	    				shoutcastText.setVisibility(View.GONE);
	    		}
	    		
	    		
	    		// Show the Description field if it has a value
	    		View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
	    		View descriptionLine = trackInfoView.findViewById(R.id.description_line);
	    		TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
	    		if (trackInfoDescription != null && trackInfoDescription.length() > 0)
	    		{
	    			if (descriptionHeading != null)
	    				descriptionHeading.setVisibility(View.VISIBLE);
	    			if (descriptionLine != null)
	    				descriptionLine.setVisibility(View.VISIBLE);
	    			if (descriptionText != null)
	    			{
	    				descriptionText.setText(trackInfoDescription);
	    				descriptionText.setVisibility(View.VISIBLE);
	    				
	    				// Scroll to any previous position
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posting the scroll lets it run after the view is laid out; scrolling
							// before the text is measured would have no effect.
							scrollView.post(new Runnable() {
							     public void run() {
							    	 scrollView.scrollTo(0, trackInfoScrollY);
							     }
							});
						}
	    			}
	    		}
	    		else
	    		{
	    			if (descriptionHeading != null)
	    				descriptionHeading.setVisibility(View.GONE);
	    			if (descriptionLine != null)
	    				descriptionLine.setVisibility(View.GONE);
	    			if (descriptionText != null)
	    				descriptionText.setVisibility(View.GONE);
	    		}
	    	}
		}
			
		else
		if (id == 3)
		{
			// Start the track info task on the pending item
			if (pendingTrackInfoItem != null)
			{
				// Is this a live stream?
				if (pendingTrackInfoItem.type.isLiveStream())
				{
					// Only query the stream if it isn't the last known bad one
					if (isNotLastBadStatsUri(pendingTrackInfoItem.uri))
					{
						// Create a task to get the stream information
						final AudioItem streamItem = pendingTrackInfoItem;
						pendingTrackInfoItem = streamItem;
						HttpTrackInfoTask.TrackInfoListener listener =
								new TrackInfoResultListener(this, streamItem);
						HttpTrackInfoTask httpTask = new HttpTrackInfoTask(listener);
						trackInfoTask = httpTask;
						httpTask.execute(pendingTrackInfoItem.uri);
					}
					
					// It's the known bad one, so show the dialog without stream data
					else
						showTrackInfo(pendingTrackInfoItem, ShoutcastStats.empty());
				}
				
				// It's a file which has music-related tags
				else
				{
					final AudioItem localItem = pendingTrackInfoItem;
					pendingTrackInfoItem = localItem;
					TrackMetadataListener listener =
							new TrackMetadataCallback(this, localItem);
					
					// If we're trying to read something from assets, feed it an asset file
					// descriptor...
					if (localItem.isAsset())
					{
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
						trackInfoTask = assetTask;
						try
						{
							// Get the URL
							String fileName = localItem.uri;
							// Check the playlist directory, if any; a list still loading after a
							// restore takes the asset folder
							String directoryName = (playlist != null ? playlist.folder : Playlist.ASSET_FOLDER);
							// Worked example: folder "tracks" and url "a.mp3" open "tracks/a.mp3".
							// A null or empty folder leaves the url as the asset path.
							if (directoryName != null && !"".equals(directoryName))
							{
								// Prepend the directory
								fileName = directoryName + "/" + fileName;
							}
							// AssetManager.openFd throws IOException when the asset is missing or
							// stored compressed. The catch still replaces the wait dialog with an
							// info dialog that has no tag data.
							assetTask.execute(getAssets().openFd(fileName));
						}
						catch (IOException exc)
						{
							// Trap errors opening the file
							exc.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null)
							{
								handler.post(new ShowTrackInfoRunnable(this, localItem));
							}
						}
					}
					else
					// ...otherwise it's a plain URL
					{
						StreamTrackInfoTask streamTask = new StreamTrackInfoTask(listener);
						trackInfoTask = streamTask;
						streamTask.execute(pendingTrackInfoItem.uri);
					}
				}
			}
			else
			if (handler != null)
				// Reached when no item is pending, for example after a restore without one
				handler.post(new UnableTrackInfoRunnable(this));
		}
		
	}
	
	/**
	 * Checks the submenu items that match the current shuffle and repeat modes
	 * @param menu
	 * @return
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		// Update shuffle mode
		MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (modeMenuItem != null)
		{
			SubMenu submenu = modeMenuItem.getSubMenu();
			if (submenu != null)
			{
				
				// Determine the current playlist mode
				int menuItemId = getShuffleMode() ==
																Playlist.ShuffleMode.SEQUENTIAL ?
																R.id.shuffle_mode_off 
						: R.id.shuffle_mode_on;
				
				// Check the matching submenu item
				MenuItem menuItem = submenu.findItem(menuItemId);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}
		


		// Update repeat mode in accordance with the current state
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			SubMenu submenu = repeatMenuItem.getSubMenu();
			if (submenu != null)
			{
				// Determine the current repeat mode
				int menuItemId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				
				switch (repeatMode)
				{
				case ONE_TRACK: menuItemId = R.id.repeat_mode_single; break;
				case ALL_TRACKS: menuItemId = R.id.repeat_mode_all; break;
				case OFF: menuItemId = R.id.repeat_mode_off; break;
				}
				
				// Check the matching submenu item
				MenuItem menuItem = submenu.findItem(menuItemId);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}

			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) 
	{
	    // Codes 1 to 3 match those passed by setWithStoragePermission. The pending fields are
	    // cleared after every result, including codes handed to the base class.
	    switch (requestCode) {
	        // In all three cases pendingPosition holds the track position stored before the
	        // request.
	        case 1:
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

	            	// Permission was granted; do what we initially wanted.
					startSetRingtoneService(pendingPosition, RingtoneManager.TYPE_RINGTONE);
	            } 
	            
	            break;
	            
	        case 2:
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

	            	// Permission was granted; do what we initially wanted.
					startSetRingtoneService(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
	            }

	            break;

	        case 3:
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

	            	// Permission was granted; do what we initially wanted.
					startSetRingtoneService(pendingPosition, RingtoneManager.TYPE_ALARM);
	            }

	            break;

	        default:
		    {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
	    }
	    
		// Forget the pending request!
		pendingRequestCode = -1;
		pendingPosition = -1;

	}

	
	@Override
	protected void onRestart()
	{
		// Forward handling if we can
		super.onRestart();

		// If the playlist can be reloaded or expanded, check its stored status
		if (playlistExpandable)
		{
			AdManager.onRestart();
			
			// EXPANDED rebuilds the list from its sources. SAVED reloads a file up to 86,400,000
			// ms old (24 × 60 × 60 × 1000, one day). Other statuses do nothing.
			PlaylistStatus lastStatus = Audio314604_PlaylistManager.getStoredStatus(this);
			
			// If the playlist was expanded, expand it again
			if (lastStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			
			// Is the playlist saved?
			else if (lastStatus == PlaylistStatus.SAVED)
			{
				// Load it if it's no older than a day
				loadPlaylistWithMaxAge(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		
		super.onRestoreInstanceState(savedInstanceState);
    }
	
	@Override
	protected void onResume()
	{
		// Forward handling if we can
		super.onResume();
	}

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
    	// Marks a configuration change; onPause clears the flag again.
    	retainingInstance = true;
    	
    	return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
	public void onSaveInstanceState(Bundle instanceState){
		super.onSaveInstanceState(instanceState);
		
		// Could we be in the middle of loading track info?
		if (pendingTrackInfoItem != null)
			instanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		
		instanceState.putString("LastBad7Html", lastBadStatsUri);
		
		instanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			// Save the ScrollView's scroll position, if possible
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				// The dialog view is rebuilt after a rotation, so its scroll offset is read here
				// and reapplied in onPrepareDialog.
				trackInfoScrollY = scrollView.getScrollY();
				instanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		// Save the track info shown in the dialog
		instanceState.putString("TrackInfoTitle", trackInfoTitle);
		instanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		instanceState.putString("TrackInfoArtist", trackInfoArtist);
		instanceState.putString("TrackInfoYear", trackInfoYear);
		instanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		instanceState.putString("TrackInfoDescription", trackInfoDescription);
		
		// Store our refresh indicator state, so when we restart we can set up the refresh indicator  
		// appropriately
		instanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		instanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		
		instanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		// Save text showing in the title area
		instanceState.putString("StatusText", statusText);
	}

    @Override
    protected void onStart()
    {
        super.onStart();
		
		// Bind to the playback service
        playerType = PodcastPreferences.getStreamType(this);
        // serviceStartRequested covers the gap between bindService and onServiceConnected, so a
        // second onStart in that window does not bind twice. Both flags are reset when onStop
        // unbinds.
        if (!serviceBound && !serviceStartRequested)
        {
			serviceStartRequested = true;
			Intent serviceIntent = new Intent(
					"com.Dalridex.ML.Savage.audio.action.START", null, 
					this, AudioService.class);
    		serviceIntent.putExtra("com.Dalridex.ML.Savage.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Bind to the cache service; onStop unbinds
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		
		// Register a broadcast receiver to listen for information the playback service 
		// wants to share
		if (audioServiceReceiver == null)
		{
			// Listen to changes of state for the current track
			IntentFilter filter = new IntentFilter("com.Dalridex.ML.Savage.broadcast.STATE_CHANGED");
			// Listen to changes in the "Now Playing" text
			filter.addAction("com.Dalridex.ML.Savage.broadcast.NOW_PLAYING_TEXT_CHANGED");
			// Listen to position changes
			filter.addAction("com.Dalridex.ML.Savage.broadcast.POSITION_CHANGED");
			// Listen to track changes
			filter.addAction("com.Dalridex.ML.Savage.broadcast.TRACK_CHANGED");
			// Listen to errors
			filter.addAction("com.Dalridex.ML.Savage.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}
		
		// Register a broadcast receiver to listen for information the set ringtone service
		// sends about any ringtone, notification or alarm request
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.Dalridex.ML.Savage.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.Dalridex.ML.Savage.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, filter);
		}
		
		// Register a broadcast receiver to listen for information for the playlist loader
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.Dalridex.ML.Savage.Audio314604.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.Dalridex.ML.Savage.Audio314604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Dalridex.ML.Savage.Audio314604.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Dalridex.ML.Savage.Audio314604.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Dalridex.ML.Savage.Audio314604.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
		}

		// Make sure the seekbar gets updated
        updateSeekBar();

    }
    
    @Override
    protected void onStop()
    {
        // After the base class runs, an expandable list is saved unless the manager is already
        // saving or expanding; an expansion saves its own result.
        super.onStop();
        
        // If the playlist is expandable, save it
        if (playlistExpandable && !Audio314604_PlaylistManager.isSavingOrExpanding(this))
        	savePlaylist();

        // Stop the CacheStateSyncTask
    	if (cacheStateSyncTask != null)
    	{
	    	cacheStateSyncTask.cancel(true);
	    	cacheStateSyncTask = null;
    	}
    	
    	// Unbind from the cache service
    	unbindService(cacheConnection);
    	cacheServiceBound = false;
    	cacheService = null;
        
        // Clean up the connection
        if (serviceBound || serviceStartRequested)
        {
        	// Unbinding once a bind was asked for, connected or not, pairs this with the bind in
        	// onStart or playTrackAt. Clearing serviceStartRequested lets the next onStart bind again.
        	unbindService(playbackConnection);
        	serviceBound = false;
        	serviceStartRequested = false;
        }
        
        // Stop listening for changes to playback from the playback service
        if (audioServiceReceiver != null)
        {
        	unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }
        
        // Stop listening for changes to ringtone setting from the SetRingtoneService
        if (setRingtoneReceiver != null)
        {
        	unregisterReceiver(setRingtoneReceiver);
        	setRingtoneReceiver = null;
        }
        
        // Stop listening for changes to playlist loading from Audio314604_PlaylistManager
        if (playlistManagerReceiver != null)
        {
        	unregisterReceiver(playlistManagerReceiver);
        	playlistManagerReceiver = null;
        }
        
        // Clean up control values
        trackTitleView = null;
        // Clearing seekBar also stops progressUpdater from rescheduling itself. Both views are
        // looked up again on their next use.
        seekBar = null;

		// This also clears startProgressWhenReady, so the ring does not restart when the menu is
		// next created.
		stopRefreshAnimation();

    }

    /** Called to set the theme colors from the toolbar's swatch
     */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor)
	{
		// Tint the music control background to match the toolbar swatch
		if (primaryColor != Color.WHITE)
		{
			// A white primary leaves the background alone. The parameter accentColor shadows the
			// field of the same name, so the swatch accent is what reaches applyThemeColors below,
			// and that call then writes the field.
			toolbarColor = primaryColor;
			// The stub with this id is replaced on inflation, so this finds the controls only if
			// their own layout root carries the same id.
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}
	
		// Make sure theme accent color is applied
		applyThemeColors(accentColor);

	}


	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}


    // Classes
	
	/**
	 * BroadcastReceiver for responding to state changes in the AudioService run by this activity
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
			// Do nothing
		}
		
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// Broadcasts are acted on only while the service holds a playlist isSameAs this one,
			// so playback of another list does not move these controls.
			String action = intent.getAction();
			// Ignore actions unless the service is playing our playlist
			if (isPlaylistPlaying())
			{
				if ("com.Dalridex.ML.Savage.broadcast.STATE_CHANGED".equals(action))
				{
					// Received a state change from the service
					String playbackStateText = intent.getStringExtra("com.Dalridex.ML.Savage.extra.STATE");
					intent.getIntExtra("com.Dalridex.ML.Savage.extra.PLAYER_TYPE", 0);
					// Enum.valueOf throws on null or an unknown name, so the STATE extra must be
					// an exact PlaybackState name.
					AudioService.PlaybackState playbackState = 
							AudioService.PlaybackState.valueOf(playbackStateText);
					
					switch (playbackState)
					{
					case Paused: 
						// Show that we're paused in the user interface
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					case Playing: 
						// Show that we're playing in the user interface
						updateSeekBar();
						updatePlayPauseButtons(true);
						showCurrentTime();
						break;
					case Preparing: 
						// Show that we're preparing to play in the user interface
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						showCurrentTime();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Stopped: 
						// Show that we're stopped in the user interface
						resetSeekBar();
						updatePlayPauseButtons(false);
						showCurrentTime();
						// The title is cleared when playback stops, except when it already shows
						// the no-track text.
						if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					default:
						break;
					}
					
					// Make sure our display is in synch with the state change
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    		if (adapter != null)
		    			adapter.notifyDataSetChanged();

				}
				else
				if ("com.Dalridex.ML.Savage.broadcast.POSITION_CHANGED".equals(action))
				{
					// Received a seek time update from the service
					if (seekBar != null)
					{
						int time = intent.getIntExtra("com.Dalridex.ML.Savage.extra.SEEK_POSITION", 0);
						seekBar.setProgress(time);
			        	setCurrentTimeText(TimeFormatter.format(time));
					}
				}
				else
				if ("com.Dalridex.ML.Savage.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					// Show the "now playing" text from the intent
					String nowPlayingText = intent.getStringExtra("com.Dalridex.ML.Savage.extra.NOW_PLAYING_TEXT");
					if (nowPlayingText != null && nowPlayingText.length() != 0)
					{
						if (audioService != null)
						{
							// When the service is stopped and a title other than the no-track text
							// is showing, the new text is replaced by an empty title.
							if (audioService.getPlaybackState() ==
																					AudioService.PlaybackState.Stopped &&
									statusText != null && 
									! statusText.equals(getString(R.string.no_track)))
								nowPlayingText = "";
						}
					}
					else
						nowPlayingText = getString(R.string.no_track);
					setTrackTitle(nowPlayingText);
				}
				else
				if ("com.Dalridex.ML.Savage.broadcast.TRACK_CHANGED".equals(action))
				{
					// Nothing to do
				}
				else
				if ("com.Dalridex.ML.Savage.broadcast.ERROR".equals(action))
				{
					// Show the error message from the intent
					String errorMessage = intent.getStringExtra("com.Dalridex.ML.Savage.extra.ERROR_MESSAGE");
					if (errorMessage != null)
						setTrackTitle(errorMessage);
				}

			}
		}
	}
	
	/**
	 * BroadcastReceiver for state changes in the AudioCacheService
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
			// Do nothing
		}
		
		@Override
		public void onReceive(Context context, Intent intent) 
		{
		}
	}

	
	/**
	 * BroadcastReceiver for responding to state changes in the PlaylistManager started by this activity
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
			// Do nothing
		}
		
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			
			if ("com.Dalridex.ML.Savage.Audio314604.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{	
				// Should the service take the loaded playlist? Only if it has no playlist or ours.
				boolean tryToMatchPlayback = true;
				// && binds tighter than ||, so this reads "no service, or a service holding a
				// playlist other than ours". With no service the value is false. With a service
				// that has no playlist, or one isSameAs ours, it stays true. It must run before
				// playlist is replaced below, because it compares against the old list.
				if (audioService == null || audioService.getPlaylist() != null 
						&& !audioService.getPlaylist().isSameAs(playlist))
					tryToMatchPlayback = false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

	        	Playlist loadedList = Audio314604_PlaylistManager.getCurrentPlaylist();
	        	if (loadedList != null)
	        	{
	        		// The old list is gone from here on, which is why tryToMatchPlayback and both
	        		// modes are read above. This path calls savePlaylist below because only the
	        		// expand request asks the manager to save afterwards; a load request does not.
	        		playlist = loadedList;
	        		
					// Apply the stored repeat and shuffle modes
	        		playlist.repeatMode = repeatMode;
	        		playlist.shuffleMode = shuffleMode;
	        		
					// Hand the playlist to the service
	        		adoptPlaylist(playlist);
					
			    	// Show the updated playlist
	    			refreshPlaylistAdapter();
	    			
	    			// Show updated icons for the repeat and shuffle buttons
					updateShuffleAndRepeatIcons();
						
					// Save the newly-loaded playlist
					savePlaylist();
			        
					// Start (or confirm) the new playlist on the service
					if (tryToMatchPlayback)
					{
						// tryToMatchPlayback can only be true when audioService was non-null
						// above, so no null check is needed as long as the two stay together.
						audioService.setPlaylist(playlist);
	        			audioService.retryCount = 0;
					}

					// Update the seekbar
					updateSeekBar();
		            
		            // In case we're paused, blink the current time indicator
		            if (audioService != null && isPlaylistPlaying())
		            {
			            if (audioService.getPlaybackState() == 
																						AudioService.PlaybackState.Paused)
							startBlinking();
	            	}
				}
			}
			
			// No playlist could be loaded, so build it
			else if ("com.Dalridex.ML.Savage.Audio314604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When no saved list can be loaded, the list is rebuilt from its sources.
				expandPlaylist();
			}
			
			// An expanding playlist has finished building
			else if ("com.Dalridex.ML.Savage.Audio314604.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Should the service take the expanded playlist? Only if it has no playlist or ours.
				boolean tryToMatchPlayback = true;
				// Same rule as for a loaded list: false without a service, or when the service
				// holds another list. Since false covers the null case, audioService is never null
				// where tryToMatchPlayback is used below.
				if (audioService == null || audioService.getPlaylist() != null 
						&& !audioService.getPlaylist().isSameAs(playlist))
					tryToMatchPlayback = false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

	        	Playlist loadedList = Audio314604_PlaylistManager.getCurrentPlaylist();
	        	if (loadedList != null)
	        	{
	        		playlist = loadedList;
	        		
					// Apply the stored repeat and shuffle modes
	        		playlist.repeatMode = repeatMode;
	        		playlist.shuffleMode = shuffleMode;
	        		
					// Hand the playlist to the service
	        		adoptPlaylist(playlist);
					
			    	// Show the updated playlist
	    			refreshPlaylistAdapter();
	    			
	    			// Show updated icons for the repeat and shuffle buttons
					updateShuffleAndRepeatIcons();
			        
					// Start (or confirm) the new playlist on the service
					if (tryToMatchPlayback)
					{
						audioService.setPlaylist(playlist);
	        			audioService.retryCount = 0;
					}
				}
	        	
	        	// Remove the refresh animation
	        	stopRefreshAnimation();
			}

			// Do nothing on save
			else if ("com.Dalridex.ML.Savage.Audio314604.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				
			}
			else
			if ("com.Dalridex.ML.Savage.Audio314604.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra(
						"com.Dalridex.ML.Savage.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
					PlaylistStatus statusValue = PlaylistStatus.valueOf(statusName);
					switch (statusValue)
					{
					case ERROR_EXPANDING:
						// Remove the refresh animation
			    		stopRefreshAnimation();
			    		break;
					default:
						break;
					}
				}
			}
		}
	}
	

	/**
	 * doInBackground runs on a worker thread and reads the activity's playlist and services.
	 * onPostExecute runs on the main thread, which is where the adapter is notified. The activity
	 * field must be set before execute.
	 */
	final class CacheStateSyncTask extends AsyncTask  {

		/**
		 * Holds the activity we must synchronize cache state with
		 */
		Audio314604 activity;



		@Override
		@SuppressWarnings("unused")
		protected Object doInBackground(Object[] params) {

			boolean modified = false;
			
			if (activity.playlist != null && activity.cacheService != null)
			{
				// Get the user's current cache preferences
				boolean keepCacheFiles = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				// Is the service running?
				if (activity.audioService != null)
				{
					// Is the service playing our playlist, and what is its current track?
					boolean servicePlaysThisList = activity.playlist.isSameAs(
							activity.audioService.getPlaylist());
					// A placeholder item stands in when the service plays another list, so
					// itemIsCurrent is decided against it instead of a null.
					AudioItem currentItem = 
							(servicePlaysThisList ? activity.audioService.getCurrentItem()
									: AudioItem.empty());
					
					// Sync every track in the playlist with the service state and the cache settings
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; ++i)
					{
						if (this.isCancelled())
							break;
						
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							boolean itemIsCurrent = item.isSameAs(currentItem);
							// Is the item known to the cache?
							if (activity.cacheService.hasItem(url))
							{
								// The downloaded flag is kept only when caching is enabled and the
								// file exists on disk. With caching on and the file present it
								// stays; with caching off, or the file missing, it is cleared.
								CacheItem cacheItem = activity.cacheService.getItem(url);
								
								// Is the item marked as downloaded without a usable cache file?
								if (cacheItem.saved 
										&& 
										!(keepCacheFiles && activity.isFileCached(url)))
								{
									activity.cacheService.setSaved(url, false);
									modified = true;
								}
								
								// Is the item queued for downloading?
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, a queued item is started here. A queued
								// item never reaches the PLAYING/STREAMING branch below.
								if ((autoDownload) && (cacheState == CacheItem.CacheState.QUEUED))
								{
									// Live streams are never downloaded
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.cacheService.download(item.uri, false, false);
								}
								
								// If the item isn't the one being played, switch it back to STOPPED
								else if (cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING)
								{
									// Any item still marked PLAYING or STREAMING that is not the
									// current track of this list is set back to STOPPED.
									if (!servicePlaysThisList || !itemIsCurrent)
									{
										activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										modified = true;
									}
								}
							}
							
							// Show the state of the current track to match the running service
							if (servicePlaysThisList && itemIsCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(	url, 
																				CacheItem.CacheState.STREAMING);
										modified = true;
									}
									else
									{
										activity.cacheService.setStatus(	url, 
																				CacheItem.CacheState.PLAYING);
										modified = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(	url, 
																			CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				}
				
				// The service isn't running
				else
				{
					// Only clear download flags whose cache files are unusable
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; ++i)
					{
						if (this.isCancelled())
							break;
						
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							if (activity.cacheService.hasItem(url)
									&& activity.cacheService.getItem(url).saved 
									&& 
									!(keepCacheFiles && activity.isFileCached(url)))
							{
								activity.cacheService.setSaved(url, false);
								modified = true;
							}
						}
					}
				}
			}
			
			else
			{
				if (activity.playlist != null)
				{
					AudioCacheService service = activity.cacheService;
				}
				modified = false;
			}

			// The result is unboxed in onPostExecute, which redraws only when something changed.
			return new Boolean(modified);
		}
		
		@Override
		protected	void onCancelled()
		{
		}
		
		/**
		 * Refreshes the list if any cache state changed
		 */
		@Override
		protected void onPostExecute(Object result)
		{
			// Did we run to completion?
			Boolean modified = (Boolean) result;
			// A cancelled run leaves the list as it is, even if it already changed cache state.
			if (!this.isCancelled() && modified)
			{
				if (activity.recyclerView != null)
				{
				  	RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
		    		if (adapter != null)
		    			adapter.notifyDataSetChanged();
				}				
			}
		}
		

    }
	
	/**
	 * BroadcastReceiver for results from the SetRingtoneService
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
			// Do nothing
		}
		
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			
			// Did we get confirmation?
			if ("com.Dalridex.ML.Savage.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else
			
			// Did we get an error?
			if ("com.Dalridex.ML.Savage.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}



}
