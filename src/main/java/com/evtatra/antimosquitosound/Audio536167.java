/*
 * Drives an audio player screen: a track list, playback controls and shuffle/repeat indicators.
 * Playback runs in a bound AudioService, and download state lives in a bound AudioCacheService.
 * onCreate either builds a fixed playlist from resource arrays or asks Audio536167_PlaylistManager
 * to load or expand one; PlaylistManagerReceiver puts the result in the playlist field and passes
 * it to the service. onStart binds both services and registers local broadcast receivers, and
 * onStop undoes each step, so service and view fields are live only between the two. Buttons and
 * context-menu items become intents started on the services, and service broadcasts flow back
 * through AudioServiceReceiver to the controls.
 */
package com.evtatra.antimosquitosound;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.content.res.Resources;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
import java.util.ArrayList;

public class Audio536167 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnItemSelectedListener, TrackListAdapter.OnItemContextMenuListener {
   
	private static boolean showToolbarTitle = true;  
    private static AndromoActivity.ParentNavigator navHelper = new AndromoActivity.ParentNavigator();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int toolbarColor;
    /**
     * The views below are looked up lazily and cached. onStop nulls seekBar and trackTitleView, so
     * both are found again once the screen comes back.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Holds the last text passed to setTrackTitle, even when the title view is missing. Several
     * checks compare it with the no_track string to tell a real title from the placeholder, and it
     * is saved across recreation.
     */
    private String statusText;
    /**
     * After the service connects, this can be the very same object the service plays (see
     * onServiceConnected). Cursor or mode changes made through this field then reach the service's
     * list as well.
     */
    private Playlist playlist;
    private AudioCacheApi pendingCacheInfo;
    /**
     * Stays null until the bind completes, so callers test it, directly or through
     * isPlayingCurrentPlaylist, before sending commands. onDestroy drops it.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;    
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * serviceBound is set on connect and cleared on disconnect or in onStop. serviceBinding is set
     * when bindService is called and cleared in onStop. Together they keep onStart from binding a
     * second time.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Guards the cache bind in onStart and the matching unbind in onStop.
     */
    private boolean cacheBound;
    /**
     * The running cache reconciliation; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog. It is captured in onSaveInstanceState, reapplied
     * in onPrepareDialog and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Contents of the track-info dialog. fillTrackInfo writes them, onPrepareDialog reads them,
     * and they are saved across recreation; a null or empty value hides its section.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose track info is being fetched while progress dialog 3 shows. The context menu
     * sets it, and onPrepareDialog uses it to pick the fetch task. It is saved as a Parcelable, so
     * a recreated screen starts the fetch again.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * hasNewHtml compares URIs against this value. Volatile, so a write on one thread is visible
     * to readers on other threads; it is saved and restored under its bundle key.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the manager rather than from the fixed arrays. It turns on
     * loading in onCreate, refreshing in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to play once both the service and a playlist exist. onServiceConnected or
     * refreshPlaylistView consumes it, whichever sees both first.
     */
    private boolean autoPlayPending;
    private boolean retainedInstance;   
    /**
     * The refresh menu item; null before the menu is built or when the refresh action is removed.
     * refreshSpinning records a spinner request that arrived while the item was null, and
     * needRefreshAction decides whether the item stays in the menu.
     */
    private MenuItem refreshItem;
    private boolean refreshSpinning;
    private boolean needRefreshAction;
    /**
     * True while track-info dialog 2 is meant to be visible; its OK button and its cancel listener
     * clear it.
     */
    boolean showingTrackInfo;
    /**
     * Position of this class in the activity_000_classes array. It is -1 until onCreate finds it,
     * or when the class is absent, and it is used to look up the screen title for share text.
     */
    int activityIndex = -1;
    /**
     * Pending sound request: the type code (1 ringtone, 2 notification, 3 alarm) and the track
     * position, both -1 when nothing waits. They survive the trip to the write-settings screen or
     * the permission prompt and are reset when that trip ends.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast that showToast reuses.
     */
    private Toast toast = null;
    
    /**
     * Tints for the ordinary controls and for the shuffle and repeat indicators.
     * applyToolbarColors recomputes both from the toolbar theme or the swatch foreground.
     */
    private int normalTint = 0xdfffffff;
    private int activeTint = 0xdfffffff;

    /**
     * Switches for the context-menu sound and share entries and for the share action in the
     * options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    
    /**
     * Current phase of the elapsed-time label while it blinks during pause.
     */
    private boolean blinkVisible = false;
    /**
     * Bound to the looper of the thread that constructs the activity. It moves track-info results
     * and dialog removal onto that UI thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is reset to -1
     * once it has been acted on.
     */
    private int autoPlayTrack = -1;
    
    /**
     * Reconciles this screen with the playback service as soon as the bind completes, then applies
     * any pending auto-play and redraws the mode indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        
        @Override
    	public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            Audio536167.this.updatePlayerUi();
            
            // A paused service that plays this list makes the elapsed time blink, the same as a
            // Paused broadcast would.
            if (audioService != null && Audio536167.this.isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
                Audio536167.this.startBlinking();
            }
            // Three cases. If the service holds a non-empty list that isSameAs this one, this
            // screen adopts the service's object and both share it. If the service list is null or
            // empty, the service receives this one. If it holds a different list, nothing is
            // replaced.
            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList != null) && (serviceList.size() != 0)) {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.retryCount = 0;
                        audioService.setResumePlayback(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setResumePlayback(false);
                }                
                // An explicit track from the launching intent wins over autoPlayPending, and both
                // are cleared so the request runs once. Example: AutoPlayTrack 2 plays index 2 and
                // sets autoPlayTrack back to -1.
                if (Audio536167.this.autoPlayTrack >= 0) {
                    Audio536167.this.playTrackAt(Audio536167.this.autoPlayTrack);
                    Audio536167.this.autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    Audio536167.this.playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            
            // The indicators are drawn from the saved preferences, not from the service's list.
            Audio536167.this.updateShuffleIndicator(Audio536167.this.getShuffleMode());
            Audio536167.this.updateRepeatIndicator(Audio536167.this.getRepeatMode());
        }        
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    
    /**
     * Points the bound cache service at the shared cache file, folds in a per-screen cache file if
     * one exists, then starts a CacheSyncTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    	
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            AudioCacheService cacheService = audioCacheService;
            String cacheFilename = "audio_cache.dat";
            if (cacheFilename.length() > 0) {
                // If another cache file is open, it is registered and saved before switching, so
                // its records are kept. An open cache without a file name selects the shared file
                // with true as the second argument. With no cache loaded at all, the file is
                // selected with false.
                if (cacheService.currentCache != null) {
                    if (!cacheFilename.equals(cacheService.currentFilename)) {
                        if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
                            cacheService.selectFile(cacheFilename, true);
                        } else {
                            AudioCacheService.registerCache(cacheService.currentFilename, cacheService.currentCache);
                            cacheService.saveCache(cacheService.currentFilename);
                            cacheService.selectFile(cacheFilename, false);
                        }
                    }

                } else {
                    cacheService.selectFile(cacheFilename, false);
                }
            }
                        
            cacheService = audioCacheService;
            cacheFilename = "Audio536167_cache.dat";
            if (cacheFilename.length() > 0) {
                // When the per-screen cache file exists and is not the current one,
                // AudioCacheLoader is started on it with the MERGE_AND_DELETE extra set.
                if (!AudioCacheService.isNotFound(cacheService, cacheFilename)) {
                    if (!cacheFilename.equals(cacheService.currentFilename)) {
                        Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                        intent.putExtra("com.evtatra.antimosquitosound.extra.FILENAME", cacheFilename);
                        intent.putExtra("com.evtatra.antimosquitosound.extra.MERGE_AND_DELETE", true);
                        cacheService.startService(intent);
                    }
                }
            }
            // A new sync task runs on each connection. Its activity field must be set before
            // execute, because doInBackground reads everything through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio536167.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound lets the next onStart bind again.
            cacheBound = false;
            pendingCacheInfo = null;
        }
    };
    
    /**
     * Each run flips the elapsed-time label between visible and invisible. startBlinking posts the
     * task with the blinker's interval, and stopBlinking removes it and leaves the label visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        
        @Override
    	public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });  
    
    /**
     * Copies the service position into the seek bar and the elapsed time. It reposts itself one
     * second later only while the service reports playing, so the loop ends by itself when
     * playback stops. updatePlayerUi starts it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && Audio536167.this.seekBar != null) {
                int position = audioService.getCurrentPosition();
                // A position of -1 shows 0:00; the -1 passed to setProgress is clamped by
                // ProgressBar to its minimum.
                if (position != -1) {
                    Audio536167.this.seekBar.setProgress(position);
                    Audio536167.this.setCurrentTime(TimeFormatter.format(position));
                } else {
                    Audio536167.this.seekBar.setProgress(position);
                    Audio536167.this.setCurrentTime("0:00");

                }

                if (audioService.isPlaying()) {
                    Audio536167.this.seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };    
    
    /**
     * Turns service broadcasts into control updates, but only while the service plays this
     * screen's playlist; broadcasts about any other list are ignored. It is registered in onStart
     * and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        
        @Override
    	public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio536167.this.isPlayingCurrentPlaylist()) {
                if ("com.evtatra.antimosquitosound.broadcast.STATE_CHANGED".equals(action)) {
                    String serviceStateName = intent.getStringExtra("com.evtatra.antimosquitosound.extra.STATE");
                    intent.getIntExtra("com.evtatra.antimosquitosound.extra.PLAYER_TYPE", 0);
                    // valueOf needs the STATE extra to hold an AudioService.State name. A null
                    // extra throws NullPointerException, and an unknown name throws
                    // IllegalArgumentException.
                    switch (AudioService.State.valueOf(serviceStateName)) {

                        // Preparing shows the new title and the pause button and zeroes the
                        // progress before any position arrives.
                        case Preparing:
                            
                        	if (audioService != null) {
                                Audio536167.this.setTrackTitle(audioService.getNowPlayingText());
                            }
                            Audio536167.this.updatePlayPauseButtons(true);
                            Audio536167.this.stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            Audio536167.this.setCurrentTime("0:00");
                            break;
                            
                        case Playing:
                            
                        	Audio536167.this.updatePlayerUi();
                            updatePlayPauseButtons(true);
                            Audio536167.this.stopBlinking();
                            break;
                            
                        case Stopped:
                        	
                        	// onStop may have nulled seekBar, so it is looked up again before it
                        	// is zeroed.
                        	if (seekBar == null) {
                                seekBar = (SeekBar) Audio536167.this.findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            Audio536167.this.setCurrentTime("0:00");
                            Audio536167.this.updatePlayPauseButtons(false);                            
                            Audio536167.this.stopBlinking();
                            // A stop clears a real title but keeps the placeholder. Example: a
                            // statusText of "Song" becomes empty, while the no_track text stays.
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                            
                        case Paused:
                        	
                        	Audio536167.this.updatePlayPauseButtons(false);
                            Audio536167.this.startBlinking();
                            break;
                            
                        default:
                        	
                            break;
                    }

                    // Rows are redrawn after every state change so they can show the new playing
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.evtatra.antimosquitosound.broadcast.POSITION_CHANGED".equals(action)) {
                    
                	if (seekBar != null) {
                        // The seek position extra defaults to 0 when it is missing.
                        int position = intent.getIntExtra("com.evtatra.antimosquitosound.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        Audio536167.this.setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.evtatra.antimosquitosound.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    
                	String nowPlayingText = intent.getStringExtra("com.evtatra.antimosquitosound.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. A non-empty text is blanked when the service is
                    // stopped and a real title already shows, matching the Stopped case above.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if ((audioService != null) && (audioService.getState() == AudioService.State.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                    Audio536167.this.setTrackTitle(nowPlayingText);
                } else if ("com.evtatra.antimosquitosound.broadcast.ERROR".equals(action)) {
                    
                	String errorMessage = intent.getStringExtra("com.evtatra.antimosquitosound.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio536167.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
        
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        
        @Override
    	public void onReceive(Context context, Intent intent) {
        }
    }    
    
    /**
     * Builds "audio_event": lowercasing "Audio" gives "audio", and the suffix is appended.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }    
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        
        @Override
    	public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evtatra.antimosquitosound.SetRingtoneService.RINGTONE_SET".equals(action)) {
            	
            } else if ("com.evtatra.antimosquitosound.SetRingtoneService.ERROR".equals(action)) {
                
            }
        }
    }    

    /**
     * Applies the playlist manager's results. A loaded or expanded list replaces the playlist
     * field, takes the saved repeat and shuffle modes, is synced with the service and redrawn. A
     * missing saved list triggers an expand, and an expand error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        
        @Override
    	public void onReceive(Context context, Intent intent) {
            
    		String action = intent.getAction();
            boolean playerPlayingThisPlaylist = true;
            if ("com.evtatra.antimosquitosound.Audio536167.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                
            	// Decided before the swap: false without a service or when the service holds a
            	// different list, true when it holds this list or no list at all.
            	if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    playerPlayingThisPlaylist = false;
                }
                // The modes come from preferences, so the loaded list takes the user's last
                // shuffle and repeat choice rather than whatever was stored with it.
                Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode loadedShuffleMode = getShuffleMode();
                
                Playlist loadedPlaylist = Audio536167_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;
                    Audio536167.this.syncServicePlaylist(playlist);
                    Audio536167.this.refreshPlaylistView();
                    Audio536167.this.updateShuffleIndicator(Audio536167.this.getShuffleMode());
                    Audio536167.this.updateRepeatIndicator(Audio536167.this.getRepeatMode());
                    // The updated list is written back to the playlist file.
                    Audio536167.this.savePlaylist();

                    // audioService is non-null here, because the flag is false without it. The
                    // list is handed over again and the retry count is reset.
                    if (playerPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    Audio536167.this.updatePlayerUi();

                    if (audioService != null && Audio536167.this.isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        Audio536167.this.startBlinking();
                    }
                }
            } else if ("com.evtatra.antimosquitosound.Audio536167.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                
            	// There is no saved list to load, so the list is rebuilt by expanding it.
            	Audio536167.this.expandPlaylist();
            } else {
                // Same steps as a load, except that nothing is saved here, because expandPlaylist
                // asked the manager to save after expanding. The spinner stops even when no list
                // came back.
                if ("com.evtatra.antimosquitosound.Audio536167.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    
                	if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                        playerPlayingThisPlaylist = false;
                    }

                    Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
                    Playlist.ShuffleMode loadedShuffleMode = getShuffleMode();
                    
                    Playlist loadedPlaylist = Audio536167_PlaylistManager.getLoadedPlaylist();
                    if (loadedPlaylist != null) {
                        playlist = loadedPlaylist;
                        playlist.repeatMode = loadedRepeatMode;
                        playlist.shuffleMode = loadedShuffleMode;
                        Audio536167.this.syncServicePlaylist(playlist);
                        Audio536167.this.refreshPlaylistView();
                        Audio536167.this.updateShuffleIndicator(Audio536167.this.getShuffleMode());
                        Audio536167.this.updateRepeatIndicator(Audio536167.this.getRepeatMode());

                        if (playerPlayingThisPlaylist) {
                            audioService.setPlaylist(playlist);
                            audioService.retryCount = 0;
                        }
                    }
                    Audio536167.this.hideRefreshProgress();
                } else if ("com.evtatra.antimosquitosound.Audio536167.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    
                	
                } else if ("com.evtatra.antimosquitosound.Audio536167.PlaylistManager.broadcast.ERROR".equals(action)) {
                    
                	// The STATUS extra names a PlaylistStatus. Only ERROR_EXPANDING changes the
                	// screen, by stopping the spinner that expandPlaylist started.
                	String statusName = intent.getStringExtra("com.evtatra.antimosquitosound.PlaylistManager.extra.STATUS");
                    if (statusName != null) {
                        switch (PlaylistStatus.valueOf(statusName)) {
                            
                        	case ERROR_SAVING:
                        	case ERROR_LOADING:
                                break;
                                
                            case ERROR_EXPANDING:
                                Audio536167.this.hideRefreshProgress();
                                break;
                                
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }    
    
    /**
     * Background pass over every playlist track that brings its cache record in line with storage
     * and playback. Missing files are marked unavailable and files that turned up are marked
     * available. Queued items are resubmitted when online, and play-state statuses follow the
     * service's current track. It returns Boolean true when any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio536167 activity;

        CacheSyncTask() {
        }
        
        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist pl = activity.playlist;
            boolean cacheChanged = false;
            if ((pl != null) && (activity.audioCacheService != null)) {
                String state = Environment.getExternalStorageState();
                // Storage counts as available whether it is mounted read-write or read-only, since
                // only the existence of files is checked.
                boolean extAvailable = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                
                boolean isConnected = ConnectivityChecker.isConnected();
                if (activity.audioService != null) {
                    // The status updates for the current track further down also require
                    // audioServiceUsesPlaylist. So while another list plays, no row is treated as
                    // current.
                    boolean audioServiceUsesPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem serviceItem;
                    if (audioServiceUsesPlaylist) {
                        serviceItem = activity.audioService.getCurrentItem();
                    } else {
                        serviceItem = AudioItem.empty();
                    }
                    int numTracks = activity.playlist.size();
                    int i = 0;
                    while (true) {
                        if (i >= numTracks) {
                            break;
                        }
                        // Cancellation is checked once per track, so the cancel in onStop ends the
                        // pass at the next track.
                        if (isCancelled()) {
                            break;
                        }
                        
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentItem;
                            // The URIs are normalized and then compared ignoring case, so
                            // spellings that differ only in letter case count as the same track.
                            if ((serviceItem != null) && (item.uri != null) && (serviceItem.uri != null)) {
                                String itemNormalizedUri = AudioItem.normalizeUri(item.uri);
                                String serviceNormalizedUri = AudioItem.normalizeUri(serviceItem.uri);
                                currentItem = itemNormalizedUri.equalsIgnoreCase(serviceNormalizedUri);
                            }                            
                            else {
                            	currentItem = false;
                            }
                            if (activity.audioCacheService.hasFile(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record flagged as downloaded is marked unavailable when its
                                // file is gone, its file name is empty, or storage is unavailable.
                                if (cacheItem.downloaded) {
                                    boolean isCached = extAvailable && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(uri)).exists());
                                    if (!isCached) {
                                        activity.audioCacheService.setAvailable(uri, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean isCached = extAvailable && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(uri)).exists());
                                    if (isCached) {
                                        
                                    	activity.audioCacheService.setAvailable(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    cacheChanged = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Queued items are resubmitted only with a network connection, a
                                // cacheable item and a track that is not a live stream.
                                if (isConnected && status == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.trackType.isLiveStream()) {
                                            activity.audioCacheService.enqueueDownload(item.uri);
                                        }
                                    }
                                } else if ((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING)) {
                                    // A PLAYING or STREAMING status left on a track that is no
                                    // longer current becomes STOPPED.
                                    if (!audioServiceUsesPlaylist || !currentItem) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; in any other state it is skipped. The continue
                            // advances i itself, because it bypasses the increment at the end of
                            // the loop.
                            if (audioServiceUsesPlaylist && currentItem) {
                                CacheItem.Status status;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.Status.STREAMING;
                                    }

                                    else {
                                        status = CacheItem.Status.PLAYING;
                                    }
                                }

                                else if (activity.audioService.isPaused()) {
                                    status = CacheItem.Status.PAUSED;
                                } else {
                                    i = i + 1;
                                    continue;
                                }
                                activity.audioCacheService.setStatus(uri, status);
                                cacheChanged = true;
                            }
                        }
                        i = i + 1;
                    }
                } else {
                    // Without a bound player only the file checks run, and play-state statuses
                    // stay as they are.
                    int numTracks = activity.playlist.size();
                    int i = 0;
                    while (true) {
                        if (i >= numTracks) {
                            break;
                        }
                        if (isCancelled()) {
                            break;
                        }
                        
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasFile(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean isCached = extAvailable && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(uri)).exists());
                                    if (!isCached) {
                                        activity.audioCacheService.setAvailable(uri, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean isCached = extAvailable && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(uri)).exists());
                                    if (isCached) {
                                        activity.audioCacheService.setAvailable(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    cacheChanged = true;
                                }
                            }
                        }
                        i = i + 1;
                    }
                }
            }

            return cacheChanged;
        }

        @Override
        protected final void onCancelled() {
            
        }

        @Override
        protected final void onPostExecute(Object result){
            // Rows are redrawn only when the pass changed something and was not cancelled. The
            // cast relies on doInBackground returning a Boolean.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    
    @Override
    public void onItemSelected(int index) {
        // Negative indexes are ignored; any other index plays that row through playTrackAt.
        if (index < 0) {
        	
        } else {
        	
        	this.playTrackAt(index);
            Audio536167.getAnalyticsEventName();
            getActivityTitleForAnalytics();
            
        }
    }
    
    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        // Item ids carry the track position and group ids carry the action, which
        // onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification sound, 3
        // alarm sound, 4 share. An invalid position adds no entries.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, the same condition that setRingtoneOfType
            // checks.
            if (this.ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }    

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio536167_activity_title);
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
        return navHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the system write-settings screen opened by requestWriteSettingsAndSet. The
		// grant is read back with canWriteSettings rather than from resultCode. If granted, the
		// recorded request resumes; otherwise it is dropped.
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1)) {
					this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
				}
			}
			else {
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);

	}
	
	@Override
    public void onBackPressed() {
        super.onBackPressed();
    }	    
    
    /**
     * Routes the control buttons. Play, pause and stop become intents to the service. Previous and
     * next go to the service only when it plays this list, and otherwise just move the local
     * cursor. The indicators toggle shuffle and cycle repeat.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            Intent serviceIntent;
            if (viewId == R.id.play) {
                // Play first hands this playlist to the service, then asks it to play the current
                // index (0 without a playlist) with player type 0.
                if (this.audioService != null) {
                    audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;
                    serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    serviceIntent.putExtra("com.evtatra.antimosquitosound.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.evtatra.antimosquitosound.extra.PLAYER_TYPE", 0);
                    this.startService(serviceIntent);
                    Audio536167.getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                }        	
            } else if (viewId == R.id.prev) {
                
            	if (this.isPlayingCurrentPlaylist()) {
                    serviceIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                } else {
                    // With another list playing, or no service, the step only moves this list's
                    // current index and redraws the rows; nothing starts playing.
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                
            	if (this.isPlayingCurrentPlaylist()) {
                    serviceIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Playlist.ShuffleMode shuffleMode;
                if (viewId == R.id.indicator_shuffle) {
                    shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                } else if (viewId == R.id.indicator_repeat) {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                    // toast naming the new mode.
                    switch (repeatMode) {

                        case OFF: 
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;

                    }
                }
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set when the menu was built, and the group id picks
        // the action. An id of -1 is not a track row and goes to the base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        AudioItem audioItem;
        int groupId = item.getGroupId();
        switch (groupId) {
            
        	// Groups 1 to 3 set the ringtone, notification sound or alarm sound. Without
        	// permission to write system settings the user is asked for it first, and the request
        	// continues in onActivityResult.
        	case 1:
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(1, position);
                        break;
                    }
                    this.requestWriteSettingsAndSet(1, position);
                    break;
                }

                break;
                
        	case 2:
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(2, position);
                        break;
                    }
                    this.requestWriteSettingsAndSet(2, position);
                    break;
                }

                break;
                
        	case 3:
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(3, position);
                        break;
                    }
                    this.requestWriteSettingsAndSet(3, position);
                }

                break;
                
        	case 4:
                // Share builds text with buildNowPlayingText and starts a plain-text ACTION_SEND
                // activity only when an item was found; otherwise a toast explains why.
                if (this.shareEnabled) {
                    String text = "";
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            text = this.buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                // If the item yields no text, the share falls back to the
                                // listening_to string with this screen's title.
                                text = this.getString(R.string.listening_to, ActivityTitles.get(this, this.activityIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }

                break;
                
        	case 6:
                // Remembering the item and then showing dialog 3 makes onPrepareDialog start the
                // info fetch for it.
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.trackType.isLiveStream();
                        this.pendingTrackItem = audioItem;
                        this.showDialog(3);
                    }
                }

                break;
                
            case 11:
                
            	// Download, then play. A PLAY PendingIntent for this position, carrying the
            	// playlist id and a nested PendingIntent that loads the saved playlist file, goes
            	// to the cache service with the download. Live streams and non-cacheable items are
            	// skipped.
            	if ((this.playlist != null) && ((audioItem = this.playlist.getItem(position)) != null) && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                    // Each PendingIntent gets a fresh request code, because PendingIntents that
                    // differ only in their extras would otherwise match and replace one another.
                    int requestCode = RequestCodes.next();
                    Playlist pl = this.playlist;
                    String trackTitle = audioItem.title;
                    Intent playIntent = new Intent("com.evtatra.antimosquitosound.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.evtatra.antimosquitosound.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.evtatra.antimosquitosound.extra.PLAYER_TYPE", 0);
                    if (pl != null) {
                        playIntent.putExtra("com.evtatra.antimosquitosound.extra.PLAYLIST_ID", pl.id);
                    }
                    playIntent.putExtra("com.evtatra.antimosquitosound.extra.PLAYLIST_MANAGER_PREFIX", Audio536167_PlaylistManager.getActionPrefix());
                    if ((trackTitle != null) && (!trackTitle.isEmpty())) {
                        playIntent.putExtra("com.evtatra.antimosquitosound.extra.TITLE", trackTitle);
                    }
                    Intent loadIntent = Audio536167_PlaylistManager.createLoadIntent(this, "Audio536167_playlist.json");
                    playIntent.putExtra("com.evtatra.antimosquitosound.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                    if (pendingIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // When the cache service is not bound yet, the same request is sent as a
                    // DOWNLOAD intent with the auto-play flag and the PendingIntent as extras.
                    if (this.audioCacheService != null) {
                        this.audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                    } else {
                        Intent downloadIntent = new Intent("com.evtatra.antimosquitosound.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.evtatra.antimosquitosound.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.evtatra.antimosquitosound.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.evtatra.antimosquitosound.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(downloadIntent);
                    }
                    Audio536167.getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }

                break;
                
            case 12:
                
            	// Queues a download without playing; the item must pass the same checks as in the
            	// previous case.
            	if ((this.playlist != null) && ((audioItem = this.playlist.getItem(position)) != null) && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                    if (this.audioCacheService != null) {
                        this.audioCacheService.enqueueDownload(audioItem.uri);
                    } else {
                        intent = new Intent("com.evtatra.antimosquitosound.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.evtatra.antimosquitosound.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.evtatra.antimosquitosound.extra.AUTOPLAY", false);
                        this.startService(intent);
                    }
                }

                break;
                
            case 13:
                
            	// Cancel download: only a QUEUED or DOWNLOADING record leads to a CANCEL intent to
            	// FileDownloader. The intent carries the URI, the current time and the name of the
            	// open cache file.
            	if (this.playlist != null && this.audioCacheService != null) {
                    audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        AudioCacheService service = this.audioCacheService;
                        String fromUri = audioItem.uri;
                        if (service.currentCache != null && fromUri != null && fromUri.length() > 0) {
                            CacheItem.Status cacheStatus = service.currentCache.getStatus(fromUri);
                            if ((cacheStatus == CacheItem.Status.QUEUED) || (cacheStatus == CacheItem.Status.DOWNLOADING)) {
                                Intent cancelIntent = new Intent("com.evtatra.antimosquitosound.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.evtatra.antimosquitosound.extra.FROM_URI", fromUri);
                                cancelIntent.putExtra("com.evtatra.antimosquitosound.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.evtatra.antimosquitosound.extra.AUDIO_CACHE_FILENAME", service.currentFilename);
                                service.startService(cancelIntent);
                            }
                        }
                    }
                }

                break;
                
        	case 14:
            case 15: 
                
            	this.playTrackAt(position);
                Audio536167.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
                
            case 16:
                // Pause and stop act only when this row is the current track of the list the
                // service is playing.
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setResumePlayback(false);
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
                
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setResumePlayback(false);
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
                
            case 18:
                
            	// Restart: for the current track the service seeks to 0 and the stored progress
            	// resets. For any other row only the stored progress resets, which needs the cache
            	// service. Rows redraw when something changed.
            	if (this.audioService != null && this.playlist != null) {
                    boolean handled = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setResumePlayback(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            String fromUri = this.playlist.getUri(position);
                            this.audioCacheService.setProgress(fromUri, 0);
                        }

                        handled = true;
                    } else if (this.audioCacheService != null) {
                        String fromUri = this.playlist.getUri(position);
                        this.audioCacheService.setProgress(fromUri, 0);
                        handled = true;
                    }

                    if (handled) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
                
            case 19:
                
            	// Deletes the cached copy, directly when the cache service is bound, or through a
            	// DELETE intent otherwise.
            	if (this.playlist != null) {
                    audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.evtatra.antimosquitosound.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evtatra.antimosquitosound.extra.FROM_URI", audioItem.uri);
                            this.startService(intent);
                        }
                    }
                }
                break;
                
            default:
            	
                return super.onContextItemSelected(item);
        }
        // Known groups report the event as handled even when their preconditions failed and
        // nothing was done.
        return true;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);        
        this.setToolbarTitle(R.string.Audio536167_activity_title);
        
        // The controls layout is inflated into its stub; if inflation yields no view, the stub is
        // hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // The inflated view keeps the id given in its own layout.
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayPauseButtons switches their
        // visibility. The other buttons only need this activity as their click listener.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        
        // A fixed size lets the RecyclerView skip measuring itself again when the adapter contents
        // change.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);  
        
        boolean restoringTrackInfo;
        // Finds this class in activity_000_classes by comparing its full name with the package
        // name, a dot and each entry. Example: package p with entries {X, Audio536167} gives index
        // 1; no match leaves -1.
        if (this.activityIndex == -1) {
            String[] activities = this.getResources().getStringArray(R.array.activity_000_classes);
            String thisClassName = this.getClass().getName();
            String packageName = this.getPackageName() + ".";
            int foundIndex = -1;
            int numActivities = activities.length;
            int index = 0;
            while (true) {
                boolean found;
                if (index < numActivities) {
                    if (!thisClassName.equals(packageName + activities[index])) {
                        index += 1;
                        continue;
                    }
                    found = true;
                } else {
                    found = false;
                }
                if (found) {
                    foundIndex = index;
                }

                this.activityIndex = foundIndex;
                break;
            }
        }
        
        // The restore mirrors onSaveInstanceState key for key. A pending track-info item forces
        // restoringTrackInfo to true even when the dialog was not showing.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            
            // The spinner and refresh flags restored here take effect when the options menu is
            // built.
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            // AutoPlayTrack picks a track to start once both the playlist and the service are
            // ready; -1 means none.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // If the manager is neither loading nor expanding, an expandable playlist is loaded from
        // its file, and a fixed one is built at once from the four track arrays and shown. While
        // the manager is busy, its broadcast supplies the list, so only the refresh flags and
        // spinner are set here.
        if (!Audio536167_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAgeMillis;
                // The local flag is also true when a track-info fetch was pending. In that case,
                // or when the dialog was showing, a max age of 0 is passed. Otherwise the age is
                // one day.
                if (!this.showingTrackInfo && !restoringTrackInfo) {
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                } else {
                    maxAgeMillis = 0L;
                }
                this.loadPlaylist(maxAgeMillis);
            } 
            else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio536167/playlist_977226_856181_536167";
                playlistExpander.state = Playlist.PlaylistExpander.ExpanderState.STATIC;
                Resources resources = this.getResources();
                String[] trackFiles = resources.getStringArray(R.array.Audio536167_track_files);
                String[] trackTitles = resources.getStringArray(R.array.Audio536167_track_titles);
                String[] trackDescriptions = resources.getStringArray(R.array.Audio536167_track_descriptions);
                String[] trackTypes = resources.getStringArray(R.array.Audio536167_track_types);
                playlistExpander.setTracks(trackFiles, trackTitles, trackDescriptions, trackTypes);
                playlistExpander.refreshMode = Playlist.RefreshMode.AUTOMATIC;
                // The saved shuffle and repeat modes apply to the freshly built list.
                playlistExpander.shuffleMode = this.getShuffleMode();
                playlistExpander.repeatMode = this.getRepeatMode();
                playlistExpander.ownerClassName = this.getClass().getName();
                // The fixed list shows immediately; the service connection later reconciles it
                // with whatever the service is playing.
                this.playlist = playlistExpander.build();
                this.refreshPlaylistView();
            }
        } 
        else {
            // The flags are derived only on a fresh start; a recreated screen has already restored
            // them from the bundle.
            if (savedInstanceState == null) {
                this.playlistExpandable = this.needRefreshAction = Playlist.isExpandable(this);
            }
            if (Audio536167_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        // The hardware volume keys control media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.showContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        
        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        
        // Passing -1 makes applyToolbarColors take the foreground from the toolbar theme;
        // onToolbarSwatchReady repaints later with a real color.
        this.applyToolbarColors(-1);
    }    
    
	@Override
	protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            
        	// Dialog 2 shows track info in a custom view kept in trackInfoView, so onPrepareDialog
        	// can fill it each time it opens. Closing it either way clears showingTrackInfo.
        	case 2:
                
        		this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(this.trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    
                    @Override
                	public void onClick(DialogInterface di, int button) {
                        Audio536167.this.showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    
                    @Override
                	public void onCancel(DialogInterface di) {
                        Audio536167.this.showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
                
            case 3:
                
            	// Dialog 3 is an indeterminate progress dialog shown while the info loads.
            	// Cancelling it cancels the task, forgets the item and removes the dialog, so the
            	// next showDialog(3) builds it again and prepares a new fetch.
            	ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    
                    @Override
                	public void onCancel(DialogInterface di) {
                        if (Audio536167.this.trackInfoTask != null) {
                            Audio536167.this.trackInfoTask.cancel(true);
                            Audio536167.this.trackInfoTask = null;
                            Audio536167.this.pendingTrackItem = null;
                            Audio536167.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
                
            default:
            	
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem shareItem;
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing enabled, the share item is pinned to the action bar with its icon;
        // otherwise it is removed.
        if (this.shareMenuEnabled) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } 
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only when needRefreshAction is set. A spinner requested before
        // the menu existed starts now.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
	
	@Override
	public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.showContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }	
    
	@Override
	protected void onDestroy() {
        // cancel(true) also interrupts the task's worker thread; the references are then dropped
        // along with the service.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        // Repeat items count as handled only when a playlist exists. Shuffle items leave handled
        // false, so after changing the mode they are also offered to the base class.
        if (itemId == R.id.repeat_mode_off) {
            if (this.playlist != null) {
                handled = true;
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (this.playlist != null) {
                handled = true;
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (this.playlist != null) {
                handled = true;
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
        } else if (itemId == R.id.shuffle_mode_on) {
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.shuffle_mode_off) {
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.stop) {
            handled = true;
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            }
        } else if (itemId == R.id.goto_current_track) {
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (itemId == R.id.refresh) {
            handled = true;
            this.savePlaybackState();
            this.expandPlaylist();
            Audio536167.getAnalyticsEventName();
            getActivityTitleForAnalytics();
        } else if (itemId == R.id.share) {
            handled = true;
            String text = "";
            if (this.audioService != null && this.audioService.isPrepared()) {
                String title = this.audioService.getNowPlayingText();
                if (title != null) {
                    if (title.length() > 0) {
                        if (!title.equals(this.getString(R.string.no_track))) {
                            text = this.getString(R.string.listening_to, title);
                        }
                    }
                }
                AudioItem currentItem = this.audioService.getCurrentItem();
                if (currentItem != null) {
                    if (currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                }

            } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                text = this.buildNowPlayingText(this.playlist.getCurrentItem());
            }

            if (text.length() == 0) {
                text = this.getString(R.string.listening_to, ActivityTitles.get(this, this.activityIndex));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            this.startActivity(intent);
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
            if (handled) {
                return true;
            }
            return false;
        }
        return true;
    }
	
    @Override
    protected void onPause() {
        super.onPause();
        // Each time the screen leaves the foreground, the list scroll position and playback state
        // are stored.
        this.savePlaybackState();
        this.retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section of dialog 2 has a heading, a divider and a text view. All three show only
        // when the value is non-empty and are gone otherwise; a missing title shows
        // track_has_no_title instead.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title;
                    if (this.trackTitle != null && this.trackTitle.length() > 0) {
                        title = this.trackTitle;
                    } else {
                        title = this.getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }
                View labelView = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackArtist != null && this.trackArtist.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                labelView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                labelView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear != null && this.trackYear.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                labelView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                labelView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescription != null && this.trackDescription.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, after the new
                        // text has been laid out.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                
                                @Override
                            	public final void run() {
                                    scrollView.scrollTo(0, Audio536167.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for pendingTrackItem. Live streams use the stream-info
            // task unless their URI equals lastBadHtml, assets read tags from the packaged file,
            // and other items use RemoteTagTask. Every listener ends in showTrackInfo.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    if (this.hasNewHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            
                            @Override
                        	public final void onTrackInfoLoaded(ShoutcastInfo info) {
                                Audio536167.this.showTrackInfo(item, info);
                            }
                        };
                        ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                        this.trackInfoTask = task;
                        task.execute(item.uri);
                        return;
                    }
                    // A live stream whose URI equals lastBadHtml skips the fetch and opens the
                    // dialog with empty info.
                    this.showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                this.pendingTrackItem = item;
                final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    
                    @Override
                	public final void onTrackInfoLoaded(ShoutcastInfo info) {
                        Audio536167.this.showTrackInfo(item, info);
                    }
                };
                if (item.isAsset()) {
                    AssetTagTask task = new AssetTagTask(listener);
                    this.trackInfoTask = task;
                    try {
                        // Asset paths are relative to the playlist folder when one is set.
                        // Example: folder "sounds" and uri "a.mp3" open "sounds/a.mp3", while a
                        // null or empty folder opens "a.mp3".
                        String assetPath = item.uri;
                        // A screen restored while its list still loads has no list yet.
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + assetPath : assetPath;
                        task.execute(this.getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the fetch is abandoned and the progress
                        // dialog is removed in a posted runnable, after the current showDialog
                        // call returns.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.mainHandler != null) {
                            this.mainHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio536167.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteTagTask remoteTask = new RemoteTagTask(listener);
                this.trackInfoTask = remoteTask;
                remoteTask.execute(item.uri);
                return;
            }
            // With no pending item, the progress dialog is removed in the same deferred way.
            if (this.mainHandler != null) {
                this.mainHandler.post(new Runnable() {
                    
                    @Override
                	public final void run() {
                        Audio536167.this.removeDialog(3);
                    }
                });
            }
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the submenu entries that match the saved shuffle and repeat
        // modes are checked. Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off
        // entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                int shuffleMenuItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                shuffleItem = shuffleSubMenu.findItem(shuffleMenuItemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatMenuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {

                    case ONE_TRACK:
                        repeatMenuItemId = R.id.repeat_mode_single;

                        break;
                    case ALL_TRACKS:
                        repeatMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:

                        break;
                }
                repeatItem = repeatSubMenu.findItem(repeatMenuItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the type codes passed by setRingtoneWithPermission and map to
        // the RingtoneManager types. A grant sets the sound for pendingTrackIndex, and the pending
        // state is cleared afterwards whatever the outcome.
        switch (requestCode) {
            
        	case 1:
                
            	// An empty grant array means the request was interrupted, so nothing is set.
            	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOfType(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
                
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOfType(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOfType(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }    

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists the list is refreshed from the status the manager last
        // recorded. EXPANDED expands again, and SAVED reloads the file when it is under a day old.
        if (this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus playlistStatus = Audio536167_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } 
            else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
	
	@Override
	protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }	
    
    @Override
    protected void onResume() {
        super.onResume();
    }    
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retainedInstance is true from a configuration-change retain until the next onPause.
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys match the reads in onCreate; the pending item is stored only when present.
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is written only while the dialog shows; otherwise no TrackInfoScrollY
        // entry is stored, and onCreate reads 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }    
    
    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read from preferences on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding blocks a second bindService while a bind is in progress.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // With BIND_AUTO_CREATE the service is created if needed; the START action and player
            // type 0 travel with the bind intent.
            Intent intent = new Intent("com.evtatra.antimosquitosound.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evtatra.antimosquitosound.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered with LocalBroadcastManager, so only broadcasts sent inside this
        // process reach them. The null checks keep a second onStart without an onStop from
        // registering twice.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evtatra.antimosquitosound.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.evtatra.antimosquitosound.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.evtatra.antimosquitosound.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.evtatra.antimosquitosound.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.evtatra.antimosquitosound.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evtatra.antimosquitosound.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.evtatra.antimosquitosound.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evtatra.antimosquitosound.Audio536167.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.evtatra.antimosquitosound.Audio536167.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.evtatra.antimosquitosound.Audio536167.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.evtatra.antimosquitosound.Audio536167.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.evtatra.antimosquitosound.Audio536167.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // The controls are reset from what is known now; the service connection redraws them again
        // when it arrives.
        this.updatePlayerUi();
    }	 

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving or expanding.
        if (this.playlistExpandable) {
            if (!Audio536167_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // The sync task is cancelled before the services it reads are unbound below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still waiting for its connection, or one whose service disconnected, is
        // released too.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are dropped, so the next updatePlayerUi, receiver or setTrackTitle call
        // looks them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }    
	
    @Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means the swatch has no background color. The controls keep their background, but the
        // tints still follow the foreground.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout contentLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (contentLayout != null) {
                contentLayout.setBackgroundColor(toolbarColor);
            }
        }
        this.applyToolbarColors(foregroundColor);
    }    
    
	@Override
	protected void onUserLeaveHint() {
        
    }    
    
    @Override
    protected void setContentView() {
		this.setContentView(R.layout.audio_main);    	
	}        

	/**
	 * Formats a share line for an item: the title, then artist, album and genre in parentheses
	 * separated by commas, then a space and the URI for remote items; with no title, the URI
	 * alone. Example: title T, artist A, no album, genre G gives "T (A, G)". The result is wrapped
	 * in the listening_to string, even for a null item.
	 */
	private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String art = item.artist;
                String album = item.album;
                String genre = item.genre;
                boolean hasArt = (art != null) && (art.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasGenre = (genre != null) && (genre.length() > 0);
                if (hasArt || hasAlbum || hasGenre) {
                    String format = title + " (";
                    if (hasArt) {
                        format = format + art;
                        if (hasAlbum) {
                            format = format + ", " + album;
                        }
                        if (hasGenre) {
                            format = format + ", " + genre;
                        }
                    } 
                    else if (!hasAlbum) {
                        // Without an artist the parenthesis starts at the album, or at the genre
                        // when there is no album either.
                        if (hasGenre) {
                            format = format + genre;
                        }
                    } else {
                        format = format + album;
                        if (hasGenre) {
                            format = format + ", " + genre;
                        }
                    }
                    title = format + ")";
                }		           
                if (item.isRemote()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                String filename = item.uri;
                if ((filename != null) && (filename.length() > 0)) {
                    text = item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }    
	
    /**
     * Sets the control tints. A foreground of -1 reads the text color of the toolbar theme,
     * keeping the old tint when the theme attribute is missing. The shuffle and repeat indicators
     * get activeTint, the theme's secondary color derived from normalTint, and the other controls
     * get normalTint.
     */
    private void applyToolbarColors(int foreground) {
        if (foreground == -1) {
            int themeResId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                foreground = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.normalTint = foreground;
            }
        } else {
            this.normalTint = foreground;
        }
        this.activeTint = this.normalTint;

        int themeResId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.activeTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), this.normalTint);
        }
        ImageView img = (ImageView) this.findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) this.findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.normalTint);
        }
        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.normalTint);
        }
        img = (ImageView) this.findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) this.findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.normalTint);
        }
    }

    /**
     * Called from a fetch task's listener. The task and pending item are cleared at once, and the
     * dialog swap is posted to the main handler: the progress dialog goes, the info is stored, the
     * scroll resets to the top and dialog 2 opens.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio536167.this.removeDialog(3);
                    Audio536167.this.fillTrackInfo(item, info);
                    Audio536167.this.trackInfoScrollY = 0;
                    Audio536167.this.showingTrackInfo = true;
                    Audio536167.this.showDialog(2);
                    Audio536167.this.hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * With real info, the title gets the current song after a blank line, and the stream section
     * lists online status, current and unique listeners, peak, maximum and bitrate on separate
     * lines. Null info, or the very object returned by empty(), leaves the stream section blank.
     * Artist, album and year are blanked in both branches, so their sections hide.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            this.trackTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, info.bitrate)).toString();
        } else {
            this.trackTitle = item.title;
            shoutcastText = "";
        }
        this.trackShoutcast = shoutcastText;
        this.trackArtist = "";
        this.trackAlbum = "";
        this.trackYear = "";
        this.trackDescription = item.description;
    }

    // Makes the service adopt the given playlist, keeping its current track position when the lists differ.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. If the service has no list, it simply
        // receives this one.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // Compares this.playlist with the service's list field by field. The same object,
                // or equal fields, skips the index search.
                Playlist current = this.playlist;
                boolean isEqual = true;
                if (current != servicePlaylist) {
                    // A null activity playlist counts as different.
                    if (current != null) {
                        if (!ObjectUtils.equal(servicePlaylist.refreshMode, current.refreshMode) || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.ownerClassName, current.ownerClassName) || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode) || !ObjectUtils.equal(servicePlaylist.title, current.title)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode) || !ObjectUtils.equal(servicePlaylist.currentIndex, current.currentIndex)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items) || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            isEqual = false;
                        }
                    } else {
                        isEqual = false;
                    }
                }
                if (!isEqual) {
                    // If the service's list is a different playlist altogether, the method returns
                    // without handing anything over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The track to keep is the service's current item. It is taken at the
                    // service's own index when that slot holds the same item, else found by equals
                    // over the new list, else by URI ignoring case. Example: the service plays
                    // b.mp3, which sits at index 1 of the new list, so index 1 becomes current.
                    if ((trackIndex == -1) || (!AudioItem.same(servicePlaylist.getItem(trackIndex), this.audioService.getCurrentItem()))) {
                        trackIndex = -1;
                        AudioItem serviceItem = this.audioService.getCurrentItem();
                        if (serviceItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (serviceItem.equals(newPlaylist.items.get(i))) {
                                        trackIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (trackIndex == -1) {
                                String serviceFile = serviceItem.uri;
                                if (newPlaylist.items != null && serviceFile != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (serviceFile.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            trackIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // When no match is found, the new list keeps its current index.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's player state is copied into the list before the handover.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }
    
    /**
     * True only when both the service and a playlist exist and the service's list isSameAs this
     * one.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playingCurrentPlaylist;
        if ((this.audioService != null) && (this.playlist != null)) {
            playingCurrentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        } else {
            playingCurrentPlaylist = false;
        }
        return playingCurrentPlaylist;
    }

    private boolean canWriteSettings() {
        // From API 23, writing system settings needs a grant the user gives in the system settings
        // screen, read with Settings.System.canWrite. Earlier versions need no such grant at run
        // time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Records the request, then asks the user. OK opens the system write-settings screen for this
     * package under request code 50. Cancel, back or dismissing drops the pending request, and
     * onActivityResult resumes from the recorded values.
     */
    private void requestWriteSettingsAndSet(final int type, final int index) {
        this.pendingRequestCode = type;
        this.pendingTrackIndex = index;

        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            
            @Override
        	public final void onClick(DialogInterface dialog, int which) {
                switch (which) {

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.evtatra.antimosquitosound"));
                        Audio536167.this.startActivityForResult(intent, 50);
                        break;

                    default:
                        Audio536167.this.pendingRequestCode = -1;
                        Audio536167.this.pendingTrackIndex = -1;
                        break;
                }
            }
        };
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), listener, new DialogInterface.OnCancelListener() {
            
            @Override
        	public final void onCancel(DialogInterface dialog) {
                Audio536167.this.pendingRequestCode = -1;
                Audio536167.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Second stage of setting a sound: storage write permission. Without it, the request code is
     * the type code, with a rationale dialog first when the platform suggests one, and the answer
     * arrives in onRequestPermissionsResult. With it, type 1, 2 or 3 maps to TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM, and the pending request clears.
     */
    private void setRingtoneWithPermission(int type, int index) {
        this.pendingRequestCode = type;
        this.pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The platform reports that a rationale should be shown after an earlier refusal, so
            // the explanation comes before the second request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    
                    @Override
                	public final void onClick(DialogInterface dialog, int which) {
                        int permissionCode;
                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingRequestCode when OK is
                                // pressed, which holds the type recorded when this method ran.
                                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                permissionCode = Audio536167.this.pendingRequestCode;
                                ActivityCompat.requestPermissions(Audio536167.this, permissions, permissionCode);
                                break;

                            default:
                                Audio536167.this.pendingRequestCode = -1;
                                Audio536167.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), listener, new DialogInterface.OnCancelListener() {
                    
                    @Override
                	public final void onCancel(DialogInterface dialog) {
                        Audio536167.this.pendingRequestCode = -1;
                        Audio536167.this.pendingTrackIndex = -1;
                    }
                });
            } 
            else {
                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, permissions, type);
            }
        } else {
            switch (type) {

                case 1:
                    this.setRingtoneOfType(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtoneOfType(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtoneOfType(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:

                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }
    
    /**
     * OK and Cancel share one listener, which tells them apart by its which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }    

    /**
     * Writes the first fully visible row (0 when none is), the list's player state name and its
     * current index to this activity's private preferences. commit writes synchronously, and
     * refreshPlaylistView scrolls back to listIndex.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int first = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION) {
                first = 0;
            }
            SharedPreferences  preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor  editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private String getRingtoneTypeName(int type) {
        int stringId;
        // Any type other than the three RingtoneManager types throws IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return this.getString(stringId);
    }
    
    private void setRingtoneOfType(int position, int type) {
        // Each check stops with a toast, in this order: external storage mounted writable
        // (read-only fails), a playlist, a valid item, not a live stream, and telephony for
        // TYPE_RINGTONE. SetRingtoneService then gets the item, the playlist folder and the type;
        // SetRingtoneReceiver listens for its actions.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String errorMsg = this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type));
            Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem selectedItem = null;
        // A position outside the playlist leaves the item null, which leads to the
        // could-not-get-item toast.
        boolean isValidPosition = this.playlist.isValidIndex(position);
        if (isValidPosition) {
            selectedItem = this.playlist.getItem(position);
        }
        if (selectedItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (selectedItem.trackType.isLiveStream()) {
            String ringtoneTypeName = this.getRingtoneTypeName(type);
            String errorMsg = this.getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
            Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.evtatra.antimosquitosound.SetRingtoneService.AUDIO_ITEM", selectedItem);
        intent.putExtra("com.evtatra.antimosquitosound.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("com.evtatra.antimosquitosound.SetRingtoneService.RINGTONE_TYPE", type);
        this.startService(intent);
    }
    
    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony. Only PHONE_TYPE_NONE, as on a device
        // without a phone radio, returns false.
        TelephonyManager telephony = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    private void setTotalTime(final String totalTimeText) {
        // The view is found once and cached; if it is missing, the call does nothing.
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTimeText);
        }
    }

    private void setCurrentTime(final String currentTimeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTimeText);
        }
    }
    
    
    /**
     * Moves the cursor and asks the service to play that index. The item is looked up through the
     * adapter's list, so nothing plays before refreshPlaylistView has installed an adapter, or
     * without a service.
     */
    private void playTrackAt(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        AudioItem trackItem = null;
        TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
        if (adapter != null && adapter.playlist != null) {
            trackItem = adapter.playlist.getItem(trackIndex);
        }
        if ((trackItem != null) && (this.audioService != null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setResumePlayback(false);
            Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            serviceIntent.putExtra("com.evtatra.antimosquitosound.extra.TRACK_INDEX", trackIndex);
            this.startService(serviceIntent);
            // Dropping the title view makes setTrackTitle look it up again.
            this.trackTitleView = null;

            // If the service is not bound yet, the play intent is also used to bind it, and
            // onServiceConnected redraws the controls; otherwise they redraw now.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlayerUi();
            }
        }
    }    
    
    /**
     * Redraws the controls from the service. When it plays this list, the seek bar is enabled and,
     * once the player is prepared, its range, progress, times and title are filled. Otherwise
     * everything resets to 0:00 and no_track, and the rows redraw.
     */
    private void updatePlayerUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        String currentTimeText;
        if (this.seekBar != null) {
            if ((this.audioService != null) && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (!this.audioService.isPrepared()) {
                    this.seekBar.setProgress(0);
                } else {
                    // The duration becomes the seek bar's range, so a progress value passes
                    // straight to seekTo.
                    int max = this.audioService.getDuration();
                    this.seekBar.setMax(max);
                    // The title is replaced only when no title view is cached, no status text
                    // exists, or the placeholder shows, so an error or other status text stays.
                    if ((this.trackTitleView == null) || (this.statusText == null) || (this.statusText.equals(this.getString(R.string.no_track)))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int currentPosition = this.audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        currentTimeText = TimeFormatter.format(currentPosition);
                    } else {
                        this.seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTime(currentTimeText);
                    int totalTimeMs = this.audioService.getDuration();
                    setTotalTime(totalTimeMs != -1 ? TimeFormatter.format(totalTimeMs) : "0:00");
                    // While playing, the one-second progress loop starts.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                // The listener seeks only for user drags, and only while this list is still
                // playing; the elapsed label follows the thumb in either case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio536167.this.audioService != null) {
                            if (Audio536167.this.isPlayingCurrentPlaylist()) {
                                Audio536167.this.audioService.seekTo(progress);
                            }
                            Audio536167.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(this.getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Asks the manager to rebuild the playlist from the track resource arrays. An expander with
     * this playlist's id, modes and owner is placed in the manager first. The intent carries the
     * array ids and the file name and asks for a save after expanding; the answer arrives as
     * PLAYLIST_EXPANDED or ERROR, both of which stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evtatra.antimosquitosound.Audio536167.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio536167_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio536167/playlist_977226_856181_536167";
        playlistExpander.refreshMode = Playlist.RefreshMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Audio536167_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        intent.putExtra("com.evtatra.antimosquitosound.PlaylistManager.extra.FILES_RES_ID", R.array.Audio536167_track_files);
        intent.putExtra("com.evtatra.antimosquitosound.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio536167_track_titles);
        intent.putExtra("com.evtatra.antimosquitosound.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio536167_track_descriptions);
        intent.putExtra("com.evtatra.antimosquitosound.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio536167_track_types);
        intent.putExtra("com.evtatra.antimosquitosound.PlaylistManager.extra.FILENAME", "Audio536167_playlist.json");
        intent.putExtra("com.evtatra.antimosquitosound.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }    
    
    private void showRefreshProgress() {
        boolean startProgressWhenActionReady;
        // Once the menu is built, a ProgressBar replaces the refresh icon; otherwise
        // refreshSpinning keeps the request for onCreateOptionsMenu.
        if (this.refreshItem != null) {
            this.refreshItem.setActionView(new android.widget.ProgressBar(this));
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
        this.refreshSpinning = startProgressWhenActionReady;
    }    
    
    private void setTrackTitle(String title) {
        // statusText is updated even without a view, because other checks and the saved state read
        // it.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }    

    private void hideRefreshProgress() {
        if (this.refreshItem != null) {
            this.refreshItem.setActionView(null);
        }
        this.refreshSpinning = false;
    }
 
    /**
     * maxAgeMillis is passed to the manager unchanged. Callers use DateUtils.DAY_IN_MILLIS (24 h) or 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver expand instead.
        String filename = "Audio536167_playlist.json";
        Intent intent = new Intent("com.evtatra.antimosquitosound.Audio536167.PlaylistManager.action.LOAD", null, this, Audio536167_PlaylistManager.class);
        intent.putExtra("com.evtatra.antimosquitosound.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.evtatra.antimosquitosound.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }    
    
    private void savePlaylist() {
        Intent intent = new Intent("com.evtatra.antimosquitosound.Audio536167.PlaylistManager.action.SAVE", null, this, Audio536167_PlaylistManager.class);
        intent.putExtra("com.evtatra.antimosquitosound.PlaylistManager.extra.FILENAME", "Audio536167_playlist.json");
        // The list reaches the manager through its static loaded-playlist slot, not through the
        // intent, so the slot is filled before the service starts.
        Audio536167_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }    
    
    private boolean hasNewHtml(String fromUri) {
        // False for a null URI or for the URI held in lastBadHtml; true otherwise.
        return (fromUri != null) && (!fromUri.equals(this.lastBadHtml));
    }    
    
    /**
     * Applies the mode to this list, reshuffling it on SHUFFLE, and to the service's list. It then
     * redraws the indicator, saves PLAYLIST_MODE and shows the toast when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        Playlist servicePlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list copies this list's shuffle order when the sizes agree, so both
                // follow one order; otherwise it shuffles itself. Example: an order of 5 entries
                // is copied to a service list of 5 items or an empty one, while a list of 6 items
                // reshuffles.
                boolean copied = false;
                if (this.playlist != null && this.playlist != null && this.playlist.shuffleOrder != null && (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || this.playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
                    copied = true;
                }
                if (!copied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor  editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            this.showToast(toastMessage);
        }
    }    
    
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // SEQUENTIAL and any other mode show the shuffle icon in activeTint; SHUFFLE keeps the
            // current icon and switches it to normalTint.
            switch (shuffleMode) {

                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The Toast is created once and reused, so each call updates the same toast rather
            // than creating another.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }        
    
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // The service gets the mode through its setter and this list gets it as a field. Then the
        // indicator redraws, REPEAT_MODE is saved, and a null or empty message shows no toast.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor  editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            this.showToast(toastMessage);
        }
    }    
    
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // OFF shows the repeat icon in activeTint. ONE_TRACK shows the repeat-one icon and
            // ALL_TRACKS the repeat icon, both in normalTint.
            switch (repeatMode) {

                case OFF:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }    
    
    /**
     * Shows this.playlist in the list, creating the adapter on first use. It then restores the
     * saved scroll row and resolves auto-play.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            // The activity serves as the context and as both the item-select and the context-menu
            // listener.
            this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist));
        } else {
            TrackListAdapter audioAdapter = (TrackListAdapter) this.recyclerView.getAdapter();
            if (audioAdapter != null) {
                audioAdapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences p = this.getPreferences(MODE_PRIVATE);
        if (p != null) {
            // listIndex is the row saved by savePlaybackState, or 0 when nothing was saved.
            int listIndex = p.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play waits for a service; without one, onServiceConnected handles it later. An
        // explicit track plays only if the service is stopped, or paused on a different list, and
        // is cleared either way; autoPlayPending does the same with track 0.
        if ((this.playlist != null) && (this.audioService != null)) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (this.autoPlayPending) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrackAt(0);
                }
            } else {
                return;
            }
            this.autoPlayPending = false;
        }
    }
    
    /**
     * A named preferences file that holds PLAYLIST_MODE and REPEAT_MODE, separate from the
     * activity-private preferences written by savePlaybackState.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.evtatra.antimosquitosound.AudioActivity", MODE_PRIVATE);
    }
    
    /**
     * The saved name wins, defaulting to OFF; the playlist, service and OFF fallbacks apply only
     * when getPrefs returns null. A stored name that is not a RepeatMode makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            String defaultVal = Playlist.RepeatMode.OFF.name();
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", defaultVal));
        }

        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }    
    
    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default. An unknown stored name makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getPrefs();

        if (prefs != null) {
            String defaultVal = Playlist.ShuffleMode.SEQUENTIAL.name();
            String modeName = prefs.getString("PLAYLIST_MODE", defaultVal);
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }    
    
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when the service is playing and plays this list; otherwise play shows.
        // Once both buttons are found, exactly one of them is visible.
        boolean show = isPlaying && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (show) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (show) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }    

    private void startBlinking() {
        if (this.blinker != null) {
            // The running flag keeps a second call from posting the task again while one is
            // pending.
            if (!this.blinker.running) {
                this.blinker.handler.postDelayed(this.blinker.task, this.blinker.interval);
                this.blinker.running = true;
            }
        }
    }
    
    private void stopBlinking() {
        // Runs only once the elapsed-time view has been looked up. It removes the pending task,
        // clears the running flag and leaves the label visible.
        if ((this.blinker != null) && (this.currentTimeView != null)) {
            this.blinker.handler.removeCallbacks(this.blinker.task);
            this.blinker.running = false;
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }    
}
