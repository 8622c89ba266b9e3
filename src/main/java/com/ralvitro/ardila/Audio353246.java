package com.ralvitro.ardila;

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
import android.content.res.AssetFileDescriptor;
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
import android.widget.AdapterView;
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
 * Playlist screen for this audio section. It owns the local Playlist and binds AudioService
 * between onStart and onStop. It also listens for local broadcasts from the player, the playlist
 * manager and the ringtone service. Most controls act on playback only when the service is playing
 * this activity's own list; otherwise they change only the local selection.
 */
public class Audio353246 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean defaultEnabled = true;
    /**
     * Resource of the application label
     */
    int appLabelRes = -1;
    /*
     * Saved variables
     */
    /**
     * Set to true when the refresh progress should start once the refresh action is ready
     */
    private boolean progressPending = false;
    /*
     * Member variables
     *
     * Anything added to onSaveInstanceState() should have a member variable
     */
    /**
     * Set to true when the refresh action is shown
     */
    private boolean needRefreshAction = false;
    /**
     * Set to true when the user is viewing TrackInfo
     */
    boolean showingTrackInfo = false;
    /**
     * Set to true if playlist should be saved/restored
     */
    private boolean playlistExpandable = false;
    /**
     * Type of permission request that is pending
     */
    private int permissionRequestType = -1;
    /**
     * Position of the track that was in the context menu
     */
    private int permissionRequestTrack = -1;
    /**
     * Refresh action item, used as progress indicator
     */
    private MenuItem refreshMenuItem;
    /**
     * The playlist shown in the list
     */
    private Playlist playlist;
    /**
     * Player type from the podcast preferences
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * IntentFilter and Receiver for AudioService messages
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Receiver for playlist manager service status messages
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * IntentFilter and Receiver for messages from SetRingtoneService
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Receiver for AudioCacheService messages
     */
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Worker thread that synchronizes Audio Cache with Audio Stream Activity
     */
    private CacheSyncTask cacheTask;
    /**
     * RecyclerView that shows the playlist
     */
    protected RecyclerView recyclerView;
    /**
     * LayoutManager for the RecyclerView
     */
    protected LinearLayoutManager layoutManager;
    /**
     * True while a bind request to the AudioService is pending or active
     */
    private boolean serviceBinding = false;
    /**
     * True during onStart()-to-onStop() block if the Audio Service is bound
     */
    private boolean serviceBound = false;
    /**
     * Set to true while the configuration is being retained
     */
    private boolean retainingConfig = false;
    /**
     * True if a new track should start after setPlaylist
     */
    private boolean autoPlayPending = false;
    /**
     * Track position requested by the launching intent
     */
    private int autoPlayTrack = -1;
    // Views
    /**
     * TextView shows the current track position
     */
    private TextView currentTimeView;
    /**
     * TextView shows the track duration
     */
    private TextView totalTimeView;
    /**
     * Toast notification view
     */
    private Toast toast = null;
    /**
     * TextView showing the current track title
     */
    private TextView titleView;
    /**
     * ImageButton for control panel
     */
    private ImageButton playButton, pauseButton;
    /**
     * SeekBar in the control panel
     */
    private SeekBar seekBar;
    /**
     * An object for sending Local Broadcasts
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Runnable that updates the position of the seekBar
     */
    private Runnable progressUpdater = new Runnable() {
        // Reposts itself once a second while the service reports playing. It stops rescheduling as
        // soon as playback stops or seekBar becomes null, which onStop arranges. A position of -1
        // means the service has no position yet, so the text shows 0:00.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int time = audioService.getPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTimeText(TimeFormat.format(time));
                    } else {
                        seekBar.setProgress(time);
                        setCurrentTimeText("0:00");
                    }
                    // Only the playing case reposts, so pausing ends the loop; refreshPlayerUi
                    // starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }//progressUpdater
                }//if seekbar
            }//audio
        }//progressupdater
    };
    /**
     * Blink controller for pausing
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        // Each tick flips currentTimeView between visible and invisible; blinkVisible holds the
        // state for the next tick.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }//current
        }//public
    });
    /**
     * Whether or not the Alarm Sound menu item appears
     */
    private boolean showAlarmMenu = true;
    /**
     * Whether or not the Notification Sound menu item appears
     */
    private boolean showNotificationMenu = true;
    /**
     * Whether or not the Ringtone menu item appears
     */
    private boolean showRingtoneMenu = true;
    /**
     * Whether or not "Share..." menu item appears in the list item context menu
     */
    private boolean showShareMenu = true;
    /**
     * Whether or not "Share..." action icon appears on the toolbar
     */
    private boolean showShareAction = true;
    /**
     * Track Info dialog view
     */
    private View trackInfoView;
    /**
     * Track Info dialog scroll position
     */
    int trackInfoScrollY;
    /**
     * Track Info dialog title
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Cover image URL shown in the Track Info dialog; prepareAlbumArt sets it
     */
    String trackInfoArt;
    /**
     * The AudioItem whose metadata is being retrieved; this item's URL will be mapped to its
     * metadata
     */
    AudioItem pendingItem;
    /**
     * The task used to retrieve metadata for pendingItem
     */
    TrackInfoTask pendingTask;
    /**
     * Prevents showing metadata for the same track repeatedly
     */
    volatile String lastBadUrl;
    /**
     * Color of active toolbar/notification icons
     */
    private int activeColor = -536870913;
    /**
     * Color of inactive toolbar/notification icons
     */
    private int inactiveColor = -536870913;
    /**
     * Toggled by the blinker to show or hide the current time
     */
    private boolean blinkVisible = false;
    /**
     * Handler object for sending messages (and runnable objects) to the UI thread message queue
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Cache control, cleared when the cache service disconnects
     */
    private AudioCacheControl cacheControl;

    /**
     * ServiceConnection for binding the cache service
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder is expected to be a CacheBinder whose serviceRef holds the
            // AudioCacheService; any other binder type fails the cast.
            cacheService = (AudioCacheService)((CacheBinder)binder).serviceRef.get();
            cacheBound = true;
            cacheService.changeFile("audio_cache.dat");
            cacheService.loadFile("Audio353246_cache.dat");
            // With a playlist present the rows' cache records are synchronized right away.
            if (playlist != null) startCacheSync();
        }//onServiceConnected

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // A disconnect clears cacheControl along with cacheBound; cacheService keeps its
            // last reference.
            cacheBound = false;
            cacheControl = null;
        }//onServiceDisconnected
    };
    /**
     * ServiceConnection for binding the AudioService
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // Same binder type as the cache connection: the serviceRef of a CacheBinder, cast here
            // to AudioService.
            audioService = (AudioService)((CacheBinder)binder).serviceRef.get();
            serviceBound = true;
            /*
             * When the service binds, ask it which item is playing
             */
            refreshPlayerUi();

            // A paused service gets a blinking time display, matching the Paused branch of
            // AudioServiceReceiver.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) blinker.start();
            }

            /*
             * Set the service's playlist if a playlist
             * has been loaded and the service does not
             * have one
             */
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // The service already has a non-empty playlist. If it is the same list as the one
                // loaded here, this activity adopts the service's instance, so both share one
                // current index and player state. If it is a different list, the service keeps
                // playing it and is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // The service has no playlist or an empty one, so it receives this activity's
                    // list without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // A track index from the launching intent wins over the generic auto-play flag.
                // Both are cleared once used, so a later reconnect does not play them again.
                if (autoPlayTrack >= 0) {
                    /*
                     * Play the track requested by the launching intent
                     */
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    /*
                     * Play the first track when auto-play is pending
                     */
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators read the saved preferences rather than the service, so they are
            // refreshed after every connect.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }//onServiceConnected

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }//onServiceDisconnected
    };
    /**
     * The bound AudioService
     */
    private AudioService audioService;
    /**
     * The bound AudioCacheService
     */
    private AudioCacheService cacheService;
    /**
     * Set to true if cacheConnection is bound
     */
    private boolean cacheBound = false;
    /**
     * Current title text; initial value is from saved instance variables
     */
    private String statusText;
    /**
     * Color of the toolbar
     */
    private int toolbarColor;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio353246_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {

        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Called once the toolbar colors are known. A value of -1 for either color means none was
     * extracted. A dark color tints the control panel background, and the light color becomes the
     * active icon color.
     */
    @Override
    protected void onToolbarSwatchReady(int rgbDark, int rgbLight) {

        if (rgbDark != -1) {
            toolbarColor = rgbDark;
            LinearLayout controlLayout = findViewById(R.id.music_controls);
            if (controlLayout != null)
                controlLayout.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(rgbLight);
    }

    /**
     * Resolves activeColor and inactiveColor and tints the control panel. An rgbLight of -1 falls
     * back to the color of the toolbar theme; if no theme resolves either, activeColor keeps its
     * previous value. inactiveColor equals activeColor unless the theme resolves, in which case it
     * is a blend of the theme and activeColor.
     */
    private void applyToolbarColors(int rgbLight) {
        if (rgbLight != -1) {
            activeColor = rgbLight;
        } else {
            int themeResId = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                int themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeResId));
                activeColor = themeColor;
            }
        }

        inactiveColor = activeColor;
        int themeResId = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeResId), activeColor);
        }

        // Play, pause, prev, next and the title and time texts use the active color. The shuffle
        // and repeat indicators start with the inactive color and are recolored later by
        // updateShuffleIndicator and updateRepeatIndicator.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Sets up the views and restores the saved fields. It then either builds the playlist directly
     * from resource arrays or asks the playlist manager service to load it. Playback waits for the
     * service connection made in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(Audio353246.this);

        setToolbarTitle(R.string.Audio353246_activity_title);

        // On first creation the control panel is a ViewStub. With an inflated id of View.NO_ID,
        // the inflated root keeps the id declared in its own layout rather than taking the stub's
        // id.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }//inflated
        }//stub

        // Buttons are looked up only when not already cached, and every control routes its clicks
        // to onClick.
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null) imageButton.setOnClickListener(this);
        imageButton = findViewById(R.id.next);
        if (imageButton != null) imageButton.setOnClickListener(this);
        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) imageButton.setOnClickListener(this);
        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) imageButton.setOnClickListener(this);

        // The list's own size does not depend on its contents, so adapter changes do not force a
        // relayout of the parent.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Load the application label resource
        if (appLabelRes == -1) appLabelRes = AppLabel.getLabelRes(this);

        /*
         * Set to true when track info was being retrieved
         */
        boolean isGettingTrackInfo = false;

        // Restore Bundle variables
        if (savedInstanceState != null) {
            // Keys here must match those written in onSaveInstanceState. A missing key yields
            // false, null or the given default.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a metadata fetch was in progress when the activity was
            // torn down; it forces the zero maximum age below.
            if (pendingItem != null) isGettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            trackInfoArt = savedInstanceState.getString("TrackInfoArt");

            statusText = savedInstanceState.getString("StatusText");
            // Passing statusText through setTrackTitle puts the last title back on screen before
            // the service reconnects.
            if (statusText != null) setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }//savedInstanceState

        // Check the intent, check for fromNotification flag
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the intent carries no AutoPlayTrack. The index is played once both the
            // service connection and the playlist are available, whichever arrives last.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }//intent

        // Start/connect to the playlist manager service
        autoPlayPending = false;
        // If the manager is already loading, no second load is started; the result arrives through
        // PlaylistManagerReceiver.
        boolean isPlaylistLoading = Audio353246_PlaylistManager.isLoadingOrExpanding(this);
        if (!isPlaylistLoading) {
            // Expandable playlists come from the manager service as saved JSON; other playlists
            // are built here synchronously from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio353246_track_types, R.array.Audio353246_track_files);
            if (playlistExpandable) {
                // The refresh action exists only for expandable playlists. The normal age limit is
                // 86400000 ms (24 × 60 × 60 × 1000, one day). If the manager answers
                // PLAYLIST_NOT_LOADED, the receiver expands the playlist instead.
                needRefreshAction = true;
                // Use a maximum age of 0 while track info is showing or being retrieved
                loadPlaylistFromFile((showingTrackInfo || isGettingTrackInfo) ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // This storage key, the AUTOMATIC expand mode and the class-name id must stay
                // identical to those in expandPlaylist, so both paths build the playlist the same
                // way.
                expander.storageKey = "Audio353246/playlist_824058_714223_353246";
                Playlist.PlaylistExpander builder = expander.withResources(this, R.array.Audio353246_track_files, R.array.Audio353246_track_titles, R.array.Audio353246_track_descriptions, R.array.Audio353246_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // The class name becomes playlist.id, which getAutoPlayIntent sends to the service
                // as PLAYLIST_ID.
                builder.id = this.getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // With saved state, playlistExpandable and needRefreshAction were already restored
            // from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio353246_track_types, R.array.Audio353246_track_files);
                if (playlistExpandable) needRefreshAction = true;
            }
            // Restore title bar "refreshing" indicator
            if (Audio353246_PlaylistManager.isExpanding(this)) updateRefreshMenu();
        }//!saving

        /*
         * Volume keys control the music stream
         */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        /*
         * Attach the content ad view
         */
        LinearLayout adView = findViewById(R.id.contentAdLayout);
        // The ad view is attached again in onDelayedAdLoad.
        AdsHelper.attachBanner(this, adView);
        /*
         * Save the current display rotation
         */
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // getDefaultDisplay may return null; displayRotation then stays -1.
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 means no extracted color, so the toolbar theme color is used until
        // onToolbarSwatchReady supplies one.
        applyToolbarColors(-1);
    }//onCreate

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }//onBackPressed

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdsHelper.attachBanner(this, adLayout);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses for the system write-settings
        // screen. The result code is ignored, and canWriteSettings is checked directly instead. If
        // the permission was granted, the remembered request moves on to the storage permission
        // step; if not, it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestType != -1 && permissionRequestTrack != -1) {
                    setRingtoneWithPermission(permissionRequestType, permissionRequestTrack);
                }
            } else {
                permissionRequestType = -1;
                permissionRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }//onActivityResult

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the sound types passed by setRingtoneWithPermission:
        // ringtone, notification sound and alarm sound. An empty grantResults array means the
        // request was interrupted, and nothing is set.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }//switch
        // The pending request is cleared whatever the outcome, so a later result cannot reuse the
        // track.
        permissionRequestType = -1;
        permissionRequestTrack = -1;
    }//onRequestPermissionsResult

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With showShareAction, Share stays a permanent toolbar icon; otherwise the item is
        // removed.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }//shareitem
            }//item
        } else {
            menu.removeItem(R.id.share);
        }//share

        // refreshMenuItem holds the refresh item so the progress indicator can be attached to it.
        // If updateRefreshMenu ran before the menu existed, progressPending is set and the
        // indicator is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) updateRefreshMenu();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }//refresh
        return super.onCreateOptionsMenu(inflater, menu, false);
    }//onCreateOptionsMenu

    /**
     * Runs each time the menu opens, so the checked shuffle and repeat entries also follow changes
     * made through the toolbar indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int menuItemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = sub.findItem(menuItemId);
                if (menuItem != null) menuItem.setChecked(true);
            }//sub
        }//shuffle

        // Highlight the repeat mode currently in use
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // The off entry stays checked if the mode matches no case.
                int checkId = R.id.repeat_mode_off;

                switch (mode) {
                    case OFF:
                        checkId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;
                }//switch
                MenuItem repeatItem = sub.findItem(checkId);
                if (repeatItem != null) repeatItem.setChecked(true);
            }//sub
        }//item
        return super.onPrepareOptionsMenu(menu);
    }//onPrepareOptionsMenu

    /**
     * consumed marks the item as handled here; the method then returns true without calling the
     * base class. The shuffle items leave it false, so the base class still receives them and its
     * result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        boolean consumed = false;

        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.refresh:
                // The list position and player state are saved before the playlist is expanded.
                savePlaybackState();
                expandPlaylist();

                String eventName = getEventName();
                String description = getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items count as handled only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }//playlist
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }//playlist
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }//playlist
                break;
            case R.id.share:
                String currentText = "";
                // When the service has a current track, the share text is built from it. The title
                // is used unless it is empty or the no_track placeholder, and the URL is added
                // when the item shows it. Without a service track, the local selection is used;
                // with neither, the app label is shared.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        currentText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.showsUrl()) {
                        if (currentText.length() > 0) currentText = currentText + " ";
                        currentText = currentText + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    currentText = buildNowPlayingText(playlist.getCurrentItem());
                }//service/playlist

                String sendText = currentText.length() == 0 ? getString(R.string.listening_to, AppLabel.getLabel(this, appLabelRes)) : currentText;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, sendText);
                startActivity(shareIntent);
                consumed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // The service is asked to stop through a start command carrying its stop
                    // action.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                consumed = true;
                break;
        }//switch

        if (!consumed) {
            boolean handled = super.onOptionsItemSelected(item);
            if (handled) return true;
        } else {
            return true;
        }//consumed
        return false;
    }//onOptionsItemSelected

    /**
     * Starts the PlaylistManager service to obtain JSON track data
     *
     * @param maxFileAgeMilliSecs The maximum amount of time since the last save
     */
    private void loadPlaylistFromFile(long maxFileAgeMilliSecs) {
        // Only the file name and the age limit travel in the intent; PlaylistManagerReceiver
        // handles the loaded and not-loaded answers.
        Intent serviceIntent = new Intent("com.ralvitro.ardila.Audio353246.PlaylistManager.action.LOAD", null,
                Audio353246.this, Audio353246_PlaylistManager.class);
        serviceIntent.putExtra("com.ralvitro.ardila.PlaylistManager.extra.FILENAME", "Audio353246_playlist.json");
        serviceIntent.putExtra("com.ralvitro.ardila.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAgeMilliSecs);
        startService(serviceIntent);
    }//loadPlaylistFromFile

    /**
     * Changes the shuffle mode
     *
     * @param shuffleMode  The new shuffle mode
     * @param toastMessage Message will be displayed in toast if not null or an
     *                     empty String
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // SHUFFLE shuffles the local list; switching back to SEQUENTIAL only changes the mode
        // field here.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }//playlist

        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = shuffleMode;
                // When servicePlaylist.hasSameOrder(playlist) is true, the second shuffle is skipped,
                // since the local list was shuffled just above.
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    boolean shuffle = true;
                    if (playlist != null) {
                        shuffle = !servicePlaylist.hasSameOrder(playlist);
                    }//playlist
                    if (shuffle) servicePlaylist.shuffle();
                }//shuffle
            }//servicelist
        }//audio

        updateShuffleIndicator(shuffleMode);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();

        // Save in preferences
        SharedPreferences prefs = getAppPreferences();
        // The mode is committed synchronously under PLAYLIST_MODE. getShuffleMode reads it back,
        // so the preference, not either Playlist object, decides the mode used next time.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }//editor
        }//prefs

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }//toastMessage
    }//setPlaylistMode

    /**
     * Sets the repeat mode and updates the indicator
     *
     * @param toastMessage Message will be displayed in toast if not null or an
     * empty String
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // The repeat mode goes to the service whatever list it plays, and is saved under
        // REPEAT_MODE for getRepeatMode.
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);
        // Save in preferences
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }//editor
        }//prefs

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }//toastMessage
    }//setRepeatMode

    /**
     * Shows a message in the shared toast
     *
     * @param message The message to show
     */
    private void showToast(String message) {
        // One Toast is reused, so a new message replaces the previous text instead of queuing
        // behind it.
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }//toast
        }//message
    }//showToast

    /**
     * Update the shuffle mode indicator icon
     *
     * @param shuffleMode The shuffle mode to set the icon
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // SHUFFLE changes only the tint; the shuffle drawable set by the other cases stays in
            // place.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }//switch
        }//indicator
    }//updateShuffleIndicator

    /**
     * Update the repeat mode indicator icon
     *
     * @param repeatMode The new repeat mode
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // OFF and unknown modes use the plain repeat icon with the inactive tint. ALL_TRACKS
            // tints the same icon active, and ONE_TRACK switches to the repeat-one icon.
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }//switch
        }//indicator
    }//updateRepeatIndicator

    @Override
    protected void onResume() {
        super.onResume();
    }//onResume

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }//onRestoreInstanceState

    @Override
    protected void onPause() {
        super.onPause();

        // Saving here covers every way of leaving the screen, including recreation after a
        // configuration change.
        savePlaybackState();

        retainingConfig = false;
    }//onPause

    /**
     * Saves the list position and the playlist state in the activity preferences
     */
    private void savePlaybackState() {
        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
        // example with an empty list; 0 is stored instead. This uses the activity's private
        // preferences, which refreshPlaylistView reads back for listIndex. The shuffle and repeat
        // modes live in the separate file from getAppPreferences.
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) position = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }//playlist
                    editor.commit();
                }//editor
            }//prefs
        }//layoutManager
    }//savePlaybackState

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        /*
         * Save each field
         */
        if (pendingItem != null) savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);

        // lastBadUrl and the track info strings are saved even when null, and onCreate reads them
        // back as null.
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is written only while the dialog is showing. Otherwise the key is
        // absent, and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }//scroller
        }//trackInfoView

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putString("TrackInfoArt", trackInfoArt);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }//onSaveInstanceState

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }//onRetainNonConfigurationInstance

    @Override
    protected void onUserLeaveHint() {
    }//onUserLeaveHint

    @Override
    protected void onDestroy() {
        // Any metadata fetch still running is cancelled, with interruption of its worker thread,
        // and forgotten.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }//onDestroy

    @Override
    protected Dialog onCreateDialog(int id) {
        // These are managed dialogs: 2 is the track info dialog, and 3 is the progress dialog
        // shown while metadata is fetched. Each is created once per id until removeDialog is
        // called, and onPrepareDialog refills it on every showDialog.
        switch (id) {
            case 2:
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its fields and scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing by button or by cancel both clear showingTrackInfo, which is
                        // saved with the instance state.
                        showingTrackInfo = false;
                    }//onClick
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }//onCancel
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes dialog 3. The next
                // showDialog(3) then creates it afresh and starts a new fetch in onPrepareDialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }//pendingTask
                    }//onCancel
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }//switch
    }//onCreateDialog

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the trackInfo fields. Each metadata row, with its heading,
        // divider and text, is hidden when its value is null or empty.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title falls back to the track_has_no_title string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }//titleText

                // The playlist's cover image is shown when it has one; otherwise the view is hidden.
                ImageView albumArt = trackInfoView.findViewById(R.id.album_art);
                if (albumArt != null) {
                    if (trackInfoArt != null && trackInfoArt.length() > 0) {
                        albumArt.setVisibility(View.VISIBLE);
                        new AlbumArtTask(albumArt).execute(trackInfoArt);
                    } else {
                        albumArt.setVisibility(View.GONE);
                    }
                }//albumArt

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }//artist

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }//album

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }//year

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }//shoutcast

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll position is restored only when a description is shown.
                        // Posting defers scrollTo until the dialog has been laid out; an earlier
                        // call would have no content height to scroll within.
                        final ScrollView scroller = trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            // Restore the saved scroll position once laid out
                            scroller.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }//run
                            });
                        }//scroller
                        return;
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }//description
                return;
            }//showingTrackInfo
        } else if (id == 3) {
            // Preparing dialog 3 is what starts the metadata fetch, so each showDialog(3) with a
            // pendingItem launches one task. Without a pendingItem, the dialog is removed again.
            final AudioItem item = pendingItem;
            if (item != null) {
                // A live stream is queried for stream metadata only when its URL differs from
                // lastBadUrl; a repeated URL shows the dialog with empty metadata.
                if (item.source.isLive()) {
                    if (isNewTrackUrl(item.uri)) {
                        pendingItem = item;
                        MetadataTask streamTask = new MetadataTask(new PlaylistLoadListener(this, item));
                        pendingTask = streamTask;
                        streamTask.execute(item.uri);
                        return;
                    }//isNewTrackUrl
                    showTrackInfo(item, TrackMetadata2.empty());
                    return;
                }//isLive

                pendingItem = item;
                InfoCallback listener = new PlaylistPrepareListener(this, item);
                // Assets are opened relative to playlist.folder when it is set: folder "audio" and
                // url "a.mp3" give "audio/a.mp3".
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    pendingTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // openFd throws IOException when the asset is missing or stored
                        // compressed. The catch then shows the dialog with empty metadata instead
                        // of leaving the progress dialog up.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, TrackMetadata2.empty());
                                }//run
                            });
                        }//uiHandler
                        return;
                    }//try
                }//isAsset
                // Anything that is neither live nor an asset is read from its URL.
                StreamMetadataTask urlTask = new StreamMetadataTask(listener);
                pendingTask = urlTask;
                urlTask.execute(item.uri);
                return;
            }//item
            // The removal is posted so it runs after showDialog has finished with this dialog.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }//run
                });
            }//uiHandler
        }//id
    }//onPrepareDialog

    /**
     * onStart and onStop bracket the two service bindings and the four receivers; each start also
     * re-reads the player type.
     */
    @Override
    protected void onStart() {
        super.onStart();

        /*
         * Player type from the podcast preferences
         */
        playerType = PodcastPreferences.getPlayerType(this);

        /*
         * Start and bind the service
         */
        if (!serviceBound && !serviceBinding) {
            // serviceBinding prevents a second bind while the first connection is still pending;
            // both flags are reset in onStop.
            serviceBinding = true;
            Intent playerIntent = new Intent("com.ralvitro.ardila.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.ralvitro.ardila.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }//playerbound

        // Binds the cache service; cacheConnection selects the cache files once connected.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }//cacheBound

        /*
         * Listen for broadcast messages
         */
        if (audioReceiver == null) {
            // Each receiver is created and registered only when its field is null. onStop
            // unregisters it and nulls the field, so each start registers exactly one of each.
            IntentFilter filter = new IntentFilter("com.ralvitro.ardila.broadcast.STATE_CHANGED");
            filter.addAction("com.ralvitro.ardila.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ralvitro.ardila.broadcast.POSITION_CHANGED");
            filter.addAction("com.ralvitro.ardila.broadcast.TRACK_CHANGED");
            filter.addAction("com.ralvitro.ardila.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        }//reciever

        // Registers a receiver for the messages sent by SetRingtoneService
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralvitro.ardila.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ralvitro.ardila.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }//reciever

        // Registers a receiver for the messages sent by PlaylistManagerService
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralvitro.ardila.Audio353246.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralvitro.ardila.Audio353246.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralvitro.ardila.Audio353246.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralvitro.ardila.Audio353246.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralvitro.ardila.Audio353246.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }//reciever

        // Registers a receiver for the messages sent by AudioCacheService
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralvitro.ardila.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ralvitro.ardila.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ralvitro.ardila.AudioCache.broadcast.DELETED");
            filter.addAction("com.ralvitro.ardila.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }//reciever

        /*
         * Update the UI
         */
        refreshPlayerUi();
    }//onStart

    @Override
    protected void onStop() {
        super.onStop();

        /*
         * Expandable playlists are saved before the
         * Activity stops
         */
        if (playlistExpandable && !Audio353246_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // cancel(true) makes the sync loop stop at its next isCancelled check.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }//cacheTask

        // Unbinds the service
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            // serviceBinding is reset together with serviceBound, so the next onStart binds again.
            serviceBinding = false;
        }//serviceBound

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }//cacheBound

        // Unregisters the LocalBroadcastReceivers
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }//receiver

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }//receiver

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }//receiver

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }//receiver

        // Null view references
        titleView = null;
        // Dropping seekBar also ends progressUpdater, which stops rescheduling once it finds the
        // field null. titleView is cleared so the next refreshPlayerUi fetches the title from the
        // service.
        seekBar = null;
        // The time stops blinking and shows; a paused service starts the blinking again on the next bind.
        if (blinker != null) blinker.stop();
        if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);

        // Update title bar
        hideRefreshProgress();
    }//onStop

    /**
     * Updates the seek bar and the player controls from the AudioService
     */
    private void refreshPlayerUi() {
        // The seek bar is looked up again each time because onStop clears the reference. It is
        // enabled only while the service plays this activity's list; otherwise it is disabled and
        // the play and pause buttons are left as they are.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Max, progress and the time texts share the service's units. A -1 from
                    // getPosition or getDuration means unknown and shows as 0:00.
                    seekBar.setMax(audioService.getDuration());
                    // The title is fetched from the service only when titleView is null, which
                    // onStop and playTrack arrange.
                    if (titleView == null) setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }//position

                    int time = audioService.getDuration();
                    if (time != -1) {
                        setTotalTimeText(TimeFormat.format(time));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second progressUpdater loop while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }//isPlaying
                } else {
                    seekBar.setProgress(0);
                    // The track may have stopped while this screen was away: time and title as on Stopped.
                    setCurrentTimeText("0:00");
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
                }//hasTrack()
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Dragging updates the time text even when the service plays another list;
                        // the seek itself is sent only for this activity's list.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }//audio
                    }//onProgressChanged

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }//service
        }//seekbar
    }//refreshPlayerUi

    /**
     * Starts the PlaylistManager service to save track JSON data
     */
    private void savePlaylist() {
        // The playlist is handed over through the static setCurrentPlaylist; the intent carries
        // only the file name.
        Intent serviceIntent = new Intent("com.ralvitro.ardila.Audio353246.PlaylistManager.action.SAVE", null,
                Audio353246.this, Audio353246_PlaylistManager.class);
        serviceIntent.putExtra("com.ralvitro.ardila.PlaylistManager.extra.FILENAME", "Audio353246_playlist.json");
        Audio353246_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }//savePlaylistToFile

    /**
     * Shows the progress indicator in the app bar, or marks it pending until the action is ready
     */
    private void updateRefreshMenu() {
        // If the refresh item does not exist yet, progressPending records the request, and
        // onCreateOptionsMenu applies it once the item is created. The flag is saved in the
        // instance state as StartProgressWhenActionReady.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }//refresh
    }//updateRefreshMenu

    /**
     * Removes the progress indicator from the app bar
     */
    private void hideRefreshProgress() {
        // Clearing progressPending also cancels a request still waiting for the menu.
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressPending = false;
    }//hideRefreshProgress

    /**
     * Updates visibility of the Play and Pause buttons
     *
     * @param isPlaying Set to true if AudioService.isPlaying()
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playing a different playlist counts as not playing here, so Play shows. Afterwards
        // exactly one of the two buttons is visible.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (!isPlaying) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }//playing
        }//playButton

        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }//pauseButton
    }//updatePlayPauseButtons

    /**
     * Whether the AudioService is using this activity's playlist
     */
    private boolean isPlayingCurrentPlaylist() {
        // True only when the service exists, a local list is loaded, and the two are the same list
        // by isSamePlaylist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }//isPlayingCurrentPlaylist

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                /*
                 * Ask the AudioService to play the current track
                 */
                if (audioService != null) {
                    // Play hands this activity's list to the service and asks for the current
                    // index, or 0 without a list, through a start command.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.ralvitro.ardila.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.ralvitro.ardila.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    String eventName = getEventName();
                    String description = getActivityTitleForAnalytics();
                }

            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }//audio

            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }//audio

            } else if (viewId == R.id.prev) {
                // When the service plays another list, prev and next only move the local selection
                // and redraw the rows; nothing starts playing.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }//not playing current playlist

            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }//no playlist

            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, taking the saved
                // mode as the current one.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }//shuffle

            } else if (viewId == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
                }//switch
            }//viewId
        }//view
    }//onClick

    /**
     * RecyclerView item click listener
     *
     * @param position The position of the item in the adapter
     */
    @Override
    public void onItemClick(int position) {
        // A negative position is ignored.
        if (position >= 0) {
            playTrack(position);

            // Log the play event
            String eventName = getEventName();
            String description = getActivityTitleForAnalytics();
        }//position
    }//onItemClick

    /**
     * Fills the context menu for a playlist row
     *
     * @param menu     The context menu
     * @param position The row position
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // The context menu encodes the action in the group id and the track position in the item
        // id, and onContextItemSelected reads them back that way. Groups 1 to 3 set sounds, 4
        // shares and 6 shows track info.
        // Groups 11 to 19 handle the cache and the player for the row.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // Track Info is offered only when the row has an item.
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony, matching the check in setRingtone.
            if (showRingtoneMenu && hasPhoneHardware()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (showNotificationMenu) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (showAlarmMenu) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (showShareMenu) menu.add(4, position, 0, R.string.audio_context_menu_share);

            // Download actions only for downloadable rows; resume, pause and stop only for the row
            // the service is paused or playing at in this playlist.
            boolean downloadable = item != null && item.isDownloadable();
            boolean currentRow = isPlayingCurrentPlaylist() && audioService.getPlaylist().getCurrentIndex() == position;
            if (downloadable) {
                menu.add(11, position, 0, R.string.audio_context_menu_download);
                menu.add(12, position, 0, R.string.audio_context_menu_enqueue);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }//downloadable
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            if (currentRow && audioService.isPaused()) menu.add(15, position, 0, R.string.audio_context_menu_resume);
            if (currentRow && audioService.isPlaying()) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }//currentRow
            menu.add(18, position, 0, R.string.audio_context_menu_reset_progress);
            if (downloadable) menu.add(19, position, 0, R.string.audio_context_menu_delete);
        }//item
    }//onCreateContextMenu

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();

        // Item ids are track positions; an id equal to AdapterView.INVALID_POSITION (-1) goes to
        // the base class.
        if (itemId != AdapterView.INVALID_POSITION) {
            Intent intent = null;

            switch (menuItem.getGroupId()) {
                case 1:
                    // Set As Ringtone
                    if (showRingtoneMenu) {
                        // Setting a sound takes two grants: write-settings, checked here, then
                        // external storage in setRingtoneWithPermission. Without the first, the
                        // system settings screen is opened, and onActivityResult resumes the
                        // request.
                        boolean writeSettingsPermission = canWriteSettings();
                        if (writeSettingsPermission) {
                            /*
                             * On Marshmallow or later, need to check if permission has been granted
                             */
                            setRingtoneWithPermission(1, itemId);
                        } else {
                            /*
                             * Can't save ringtone without permission, so ask user for permission to
                             * Change system settings.
                             */
                            requestWriteSettingsPermission(1, itemId);
                        }//!changePermission
                    }//showRingtoneMenu
                    break;
                case 2:
                    // Set As Notification Sound
                    if (showNotificationMenu) {
                        boolean writeSettingsPermission = canWriteSettings();
                        if (writeSettingsPermission) {
                            /*
                             * On Marshmallow or later, need to check if permission has been granted
                             */
                            setRingtoneWithPermission(2, itemId);
                        } else {
                            /*
                             * Can't save notification sound without permission, so ask user for
                             * permission to change system settings.
                             */
                            requestWriteSettingsPermission(2, itemId);
                        }//!writeSettingsPermission
                    }//showNotificationMenu
                    break;
                case 3:
                    // Set As Alarm Sound
                    if (showAlarmMenu) {
                        boolean writeSettingsPermission = canWriteSettings();
                        if (writeSettingsPermission) {
                            /*
                             * On Marshmallow or later, need to check if permission has been granted
                             */
                            setRingtoneWithPermission(3, itemId);
                        } else {
                            /*
                             * Can't save alarm sound without permission, so ask user for permission
                             * to change system settings.
                             */
                            requestWriteSettingsPermission(3, itemId);
                        }//!writeSettingsPermission
                    }//showAlarmMenu
                    break;
                case 4:
                    // Share Track Link
                    if (showShareMenu) {
                        int errorMessage = 0;

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null) {
                                String nowPlayingText = buildNowPlayingText(item);

                                if (nowPlayingText.length() == 0) nowPlayingText = getString(R.string.listening_to, AppLabel.getLabel(this, appLabelRes));

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                errorMessage = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorMessage = R.string.error_no_playlist;
                        }//playlist

                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        } else if (errorMessage != 0) {
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        }//intent/errorMessage
                    }//showShareMenu
                    break;
                case 6:
                    // Track Info
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            boolean isLive = item.source.isLive();
                            // The fetch itself starts in onPrepareDialog when dialog 3 is shown.
                            pendingItem = item;
                            showDialog(3);
                        }//item
                    }//playlist
                    return true;
                case 11:
                    // Download
                    boolean startedDownload = false;

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.source.isLive()) {
                            String itemTitle = item.title;
                            // Each download gets a fresh request id, so its PendingIntent is not
                            // merged with another track's.
                            int requestId = IdGenerator.next();

                            PendingIntent autoPlayIntent = getAutoPlayIntent(playlist, itemId, itemTitle, requestId);

                            if (autoPlayIntent != null) {
                                // A bound cache service gets the call directly. Otherwise the same
                                // request goes out as a DOWNLOAD start command with AUTOPLAY set
                                // and the play intent attached.
                                if (cacheService != null) {
                                    cacheService.download(item.uri, false, true, autoPlayIntent);
                                } else {
                                    intent = new Intent("com.ralvitro.ardila.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ralvitro.ardila.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.ralvitro.ardila.extra.AUTOPLAY", true);
                                    intent.putExtra("com.ralvitro.ardila.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(intent);
                                }//cacheService
                                startedDownload = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }//autoPlayIntent
                        }//item
                    }//playlist

                    if (startedDownload) {
                        String eventName = getEventName();
                        String description = getActivityTitleForAnalytics();
                    }//startedDownload
                    return true;
                case 12:
                    // Enqueue Download
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.source.isLive()) {
                            if (cacheService != null) {
                                // Queued downloads use the same fallback, without AUTOPLAY or a
                                // play intent.
                                cacheService.enqueueDownload(item.uri);
                            } else {
                                intent = new Intent("com.ralvitro.ardila.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralvitro.ardila.extra.FROM_URI", item.uri);
                                intent.putExtra("com.ralvitro.ardila.extra.AUTOPLAY", false);
                                startService(intent);
                            }//cacheService
                            return true;
                        }//item
                    }//playlist
                    break;
                case 13:
                    // Cancel Download
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                            return true;
                        }//item
                    }//playlist
                    break;
                case 14:
                case 15:
                    // Play the selected item
                    playTrack(itemId);
                    String eventName = getEventName();
                    String description = getActivityTitleForAnalytics();
                    return true;
                case 16:
                    // Pause
                    if (audioService != null && playlist != null) {
                        // Pause and stop apply only when the service plays this list and the track
                        // is enabled. Otherwise the item falls through to the handled return
                        // below.
                        boolean thisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(itemId);
                        if (thisTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                            return true;
                        }//thisTrack
                    }//audio
                    break;
                case 17:
                    // Stop
                    if (audioService != null && playlist != null) {
                        boolean thisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(itemId);
                        if (thisTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                            return true;
                        }//thisTrack
                    }//audio
                    break;
                case 18:
                    // Reset track progress to 0
                    if (audioService != null && playlist != null) {
                        boolean resetRow = false;
                        // The service seeks to 0 only when it plays this list at this row. The cached
                        // progress is reset either way when the cache service is bound.
                        boolean thisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        if (thisTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                                cacheService.setItemProgress(playlist.getItemUri(itemId), 0);

                            resetRow = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(itemId), 0);

                            resetRow = true;
                        }//else

                        if (resetRow) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }//adapter
                        }//resetRow
                    }//audio
                    break;
                case 19:
                    // Delete
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(item.uri);
                                return true;
                            } else {
                                intent = new Intent("com.ralvitro.ardila.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralvitro.ardila.extra.FROM_URI", item.uri);
                                startService(intent);
                                return true;
                            }//cacheService
                        }//item
                    }//playlist
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }//switch
            // Any recognized group ends here as handled, even when its conditions were not met and
            // nothing was done.
            return true;
        }//itemId
        return super.onContextItemSelected(menuItem);
    }//onContextItemSelected

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart, based on the status the manager last
        // recorded. EXPANDED re-expands, SAVED reloads with the one-day limit, and any other
        // status does nothing.
        if (playlistExpandable) {
            AdsHelper.refresh();

            // If the playlist was expanded previously, re-expand it on restart
            PlaylistStatus status = Audio353246_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Loads the playlist in the background
                loadPlaylistFromFile(86400000L);
            }
        }//expandable
    }//onRestart

    /**
     * Starts the PlaylistManager service to expand the playlist
     */
    private void expandPlaylist() {
        // The expander carries only the settings and no tracks; the resource array ids travel in
        // the intent. PlaylistManagerReceiver handles PLAYLIST_EXPANDED and the ERROR_EXPANDING
        // status.
        Intent serviceIntent = new Intent("com.ralvitro.ardila.Audio353246.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio353246_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Must match the storage key and id used in onCreate.
        expander.storageKey = "Audio353246/playlist_824058_714223_353246";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio353246_PlaylistManager.setCurrentPlaylist(expander.build());

        serviceIntent.putExtra("com.ralvitro.ardila.PlaylistManager.extra.FILES_RES_ID", R.array.Audio353246_track_files);
        serviceIntent.putExtra("com.ralvitro.ardila.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio353246_track_titles);
        serviceIntent.putExtra("com.ralvitro.ardila.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio353246_track_descriptions);
        serviceIntent.putExtra("com.ralvitro.ardila.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio353246_track_types);
        serviceIntent.putExtra("com.ralvitro.ardila.PlaylistManager.extra.FILENAME", "Audio353246_playlist.json");
        // Uses the same file name as the load and save requests.
        serviceIntent.putExtra("com.ralvitro.ardila.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        // The progress indicator stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides
        // it.
        updateRefreshMenu();
    }//expandPlaylist

    /**
     * Sets the adapter's playlist, restores the list position and handles pending auto-play
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;

        // The adapter is created once and afterwards only given the new playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio353246);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex defaults to 0 when none was stored.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }//prefs

        /*
         * When playlist is loaded and a track was requested, autoplay it
         */
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads isStopped() || (isPaused() && !isSame).
                // A stopped service always gets the track; a paused one gets it only when it holds
                // another list.
                if (audioService.isStopped() || audioService.isPaused() && !isSame) playTrack(autoPlayTrack);
                // autoPlayTrack is consumed even when it was not played.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSame) playTrack(0);
            } else {
                return;
            }//autoplay

            autoPlayPending = false;
        }//playlist
    }//refreshPlaylistView

    /**
     * Plays selected track
     *
     * @param position The selected item's position
     */
    private void playTrack(int position) {
        // The index is set before the lookup, so the local selection moves even when no service is
        // bound.
        if (playlist != null) playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.ralvitro.ardila.extra.TRACK_INDEX", position);
            startService(playIntent);
            // titleView is cleared so the next refreshPlayerUi reads the new title from the
            // service.
            titleView = null;

            // If not bound yet, the play intent doubles as the bind intent, and the connection
            // callback refreshes the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }//playTrack

    /**
     * Sets the current time text view
     *
     * @param timeText The new current time text
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }//setCurrentTimeText

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Updates the title of the currently playing track
     *
     * @param title The currently playing track's title
     */
    private void setTrackTitle(String title) {
        // statusText is saved with the instance state, so the title survives recreation.
        statusText = title;
        if (titleView == null) titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }//setTrackTitle

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }//getEventName

    /**
     * Request permission for android.permission.WRITE_EXTERNAL_STORAGE, then sets the sound
     *
     * @param type           1 for ringtone, 2 for notification sound, 3 for alarm sound;
     *                       also used as the permission request code
     * @param trackPosition  The track to request permission
     */
    private void setRingtoneWithPermission(int type, int trackPosition) {
        // The type and track are kept in fields because the permission result arrives later in a
        // callback. The type also serves as the request code, so onRequestPermissionsResult maps
        // 1, 2 and 3 back to ringtone, notification and alarm.
        permissionRequestType = type;
        permissionRequestTrack = trackPosition;

        /*
         * Check the file write permission
         */
        int hasFilePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasFilePermission != PackageManager.PERMISSION_GRANTED) {
            /*
             * Before requesting the permission, check if we should give
             * the user additional context for the permission request
             */
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When a rationale should be shown, the request is made only after the user
                // accepts the explanation; declining or cancelling clears the pending request.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // permissionRequestType is read after the dialog closes, so it
                                // must still hold the type set above.
                                ActivityCompat.requestPermissions(Audio353246.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestType = -1;
                                permissionRequestTrack = -1;
                                break;
                            default:
                                permissionRequestType = -1;
                                permissionRequestTrack = -1;
                                break;
                        }//switch
                    }//onClick
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestType = -1;
                        permissionRequestTrack = -1;
                    }//onCancel
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }//shouldShowRequestPermissionRationale
        } else {
            /*
             * Create the ringtone using the type supplied
             */
            switch (type) {
                // Any other type value sets nothing but still clears the pending request.
                case 1:
                    setRingtone(trackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }//type
            permissionRequestType = -1;
            permissionRequestTrack = -1;
        }//hasFilePermission
    }//setRingtoneWithPermission

    /**
     * Show a permission dialog
     *
     * @param message    Permission dialog message
     * @param listener   DialogInterface.OnClickListener for the positive/negative buttons
     * @param onCancelListener OnCancelListener for the dialog
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        // The same listener serves the positive and negative buttons; it tells them apart by its
        // which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }//showPermissionDialog

    /**
     * Displays the track information dialog and updates the metadata
     *
     * @param item AudioItem whose metadata is being displayed
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        // Prepare the strings for display by onPrepareDialog
        pendingItem = null;
        // pendingItem and pendingTask are cleared at once, and the UI work is posted to uiHandler.
        pendingTask = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Now that the metadata task is complete, remove progress dialog
                    removeDialog(3);
                    String shoutcast;
                    // metadata is compared by reference with TrackMetadata2.empty(), which callers
                    // pass when nothing was fetched. Only real metadata adds the stream name and
                    // the listener and bitrate lines.
                    if (metadata != null && metadata != TrackMetadata2.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // With a stream name, the title is the track title, two line separators,
                        // then the stream name; otherwise it is just the track title.
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + newLine + newLine + metadata.getSongTitle() : item.title;

                        // A nonzero online reads as online.
                        shoutcast = getString(metadata.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newLine + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners)
                                + newLine + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) + newLine + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) + newLine + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }//metadata
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are emptied so their rows are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    prepareAlbumArt();
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackUrl(item.uri);
                }//run
            });
        }
    }//showTrackInfo

    /**
     * Called by the track info helpers before they fill the fields: the fetch is over, so the
     * pending task and item are cleared as showTrackInfo does.
     */
    void clearPendingTrackInfo() {
        pendingTask = null;
        pendingItem = null;
    }//clearPendingTrackInfo

    /**
     * New track info starts at the top of the dialog
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }//resetTrackInfoScroll

    /**
     * The dialog shows the playlist's cover image, if it has one
     */
    void prepareAlbumArt() {
        trackInfoArt = playlist != null ? playlist.coverArt : null;
    }//prepareAlbumArt

    /**
     * Whether or not the given String is a new track URL
     *
     * @param url The track's URL
     * @return Whether the given String is a new URL that needs to be inspected
     */
    private boolean isNewTrackUrl(String url) {
        // A null URL counts as not new, so no metadata fetch is started for it.
        boolean isNew = true;
        if (url == null || url.equals(lastBadUrl)) {
            isNew = false;
        }//null

        return isNew;
    }//isNewTrackUrl

    /**
     * Builds the "listening to" text from title, artist, album and year, excluding empty Strings
     */
    private String buildNowPlayingText(AudioItem item) {
        // Example: title "Song", artist "A" and album "B" give "Song (A, B)"; with only a year "Y"
        // the result is "Song (Y)". The URL follows after a space when the item shows it, and
        // without a title only the URL is used. The result is always wrapped in the listening_to
        // string, even when empty.
        String sendText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) title += ", " + album;
                        if (hasYear) title += ", " + year;
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) title += ", " + year;
                    } else if (hasYear) {
                        title += year;
                    }//artist
                    title += ")";
                }//metadata
                sendText = title;

                if (item.showsUrl()) {
                    if (sendText.length() > 0) sendText += " ";
                    sendText += item.uri;
                }//showsUrl()
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) sendText = item.uri;
            }//title
        }//item
        return getString(R.string.listening_to, sendText);
    }//buildNowPlayingText

    /**
     * Asks the user to allow changing system settings before setting a sound
     *
     * @param type          1 for ringtone, 2 for notification sound, 3 for alarm sound
     * @param trackPosition Track position to receive the sound
     */
    private void requestWriteSettingsPermission(int type, final int trackPosition) {
        permissionRequestType = type;
        permissionRequestTrack = trackPosition;

        showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system write-settings page for this package; its result
                        // arrives in onActivityResult with request code 50.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ralvitro.ardila"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestType = -1;
                        permissionRequestTrack = -1;
                        break;
                    default:
                        permissionRequestType = -1;
                        permissionRequestTrack = -1;
                        break;
                }//switch
            }//onClick
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                permissionRequestType = -1;
                permissionRequestTrack = -1;
            }//onCancel
        });
    }//requestWriteSettingsPermission

    /**
     * Creates the PendingIntent that plays the track once its download completes
     *
     * @param playlist  The current playlist
     * @param position  The track position
     * @param title     The track title
     * @param requestId Request code of the returned PendingIntent
     * @return A PendingIntent for the AudioService
     */
    private PendingIntent getAutoPlayIntent(Playlist playlist, int position, String title, int requestId) {
        // Returns null without a playlist; onContextItemSelected then shows an error instead of
        // downloading.
        PendingIntent pendingIntent = null;
        if (playlist != null) {
            // The PLAY intent carries the track index, the playlist id and the manager prefix, for
            // use once the download completes.
            Intent intent = new Intent("com.ralvitro.ardila.audio.action.PLAY", null, this, AudioService.class);
            intent.putExtra("com.ralvitro.ardila.extra.TRACK_INDEX", position);
            intent.putExtra("com.ralvitro.ardila.extra.PLAYER_TYPE", 0);
            if (playlist != null) intent.putExtra("com.ralvitro.ardila.extra.PLAYLIST_ID", playlist.id);
            intent.putExtra("com.ralvitro.ardila.extra.PLAYLIST_MANAGER_PREFIX", Audio353246_PlaylistManager.getPrefsPackagePrefix());
            if (title != null && !title.isEmpty()) intent.putExtra("com.ralvitro.ardila.extra.TITLE", title);
            Intent loadIntent = Audio353246_PlaylistManager.createLoadIntent(this, "Audio353246_playlist.json");
            // The nested load request gets its own id from IdGenerator. The system reuses
            // PendingIntents whose intents and request codes are equal, since extras are not
            // compared.
            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
            intent.putExtra("com.ralvitro.ardila.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
            pendingIntent = PendingIntent.getService(this, requestId, intent, 0);
        }//playlist
        return pendingIntent;
    }//getAutoPlayIntent

    /**
     * @param position Track position to receive the ringtone
     * @param type     Type of sound to set
     */
    private void setRingtone(int position, int type) {
        // Sounds require mounted external storage. A live stream cannot become a sound, and the
        // ringtone type needs telephony; the other two types work without it.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    boolean isLive = item.source.isLive();
                    if (isLive) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneHardware() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService receives the item, the asset folder and the
                        // RingtoneManager type; its answer arrives through SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ralvitro.ardila.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ralvitro.ardila.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ralvitro.ardila.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }//checks
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }//item
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }//playlist
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }//ExternalStorageState
    }//setRingtone

    /**
     * Returns a user-friendly string representing the type of audio
     *
     * @param type Among {@link android.media.RingtoneManager#TYPE_RINGTONE} or
     *             {@link android.media.RingtoneManager#TYPE_NOTIFICATION} or
     *             {@link android.media.RingtoneManager#TYPE_ALARM}
     */
    private String getRingtoneTypeName(int type) {
        // Only the three RingtoneManager types are accepted. Any other value throws
        // IllegalArgumentException, so callers must pass one of them.
        int stringId;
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
        return getString(stringId);
    }//getRingtoneTypeName

    /**
     * Returns whether or not the WRITE_SETTINGS runtime permission is granted
     *
     * @return Whether or not the WRITE_SETTINGS runtime permission is granted
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        // Below Android 6.0 (M) there is no runtime write-settings check, so this is always true
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }//permission
        return hasPermission;
    }//canWriteSettings

    /**
     * Whether the device has telephony, or its type cannot be determined
     */
    private boolean hasPhoneHardware() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE rules it out.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }//hasPhoneHardware

    /**
     * Shuffle/repeat mode convenience method gets the preferences object
     *
     * @return The app's local preferences
     */
    private SharedPreferences getAppPreferences() {
        // A named preferences file, separate from the activity's own getPreferences file that
        // holds listIndex and the playback state.
        return getSharedPreferences("com.ralvitro.ardila.AudioActivity", MODE_PRIVATE);
    }//getAppPreferences

    /**
     * Returns shuffle mode from preferences if the value is set, or from a previous playlist object
     * instance reference. If shuffle mode is not set, returns Playlist.ShuffleMode.SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getAppPreferences();

        Playlist.ShuffleMode mode = null;
        // The stored name must be a ShuffleMode constant; valueOf throws IllegalArgumentException
        // for anything else. A missing key gives SEQUENTIAL.
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }//else
        }//if
        return mode;
    }//Playlist.ShuffleMode

    /**
     * Returns repeat mode from preferences if the value is set, or from a previous playlist object
     * instance reference. If repeat mode is not set, returns Playlist.RepeatMode.OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAppPreferences();

        Playlist.RepeatMode mode = null;
        // The stored name must be a RepeatMode constant; valueOf throws IllegalArgumentException
        // for anything else. A missing key gives OFF.
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }//else
        }//if
        return mode;
    }//Playlist.RepeatMode

    /**
     * Keeps the user's place when the playlist refreshes and hands the new playlist to the service
     *
     * @param newPlaylist The newly loaded playlist
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Keeps the user's place when a refreshed playlist replaces the old one. If the service's
        // list no longer equals the local one and is also a different list from the new one, the
        // service keeps its list and nothing changes.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logDebug();
                if (!servicePlaylist.isSameContent(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;
                    // The service's own index is kept if its item there is still the current
                    // track. Otherwise the current track is looked up in the new list by item,
                    // then by URL. A result of -1 leaves the new list's index alone.
                    int selectPosition = servicePlaylist.getCurrentIndex();
                    if (selectPosition == -1 || !AudioItem.areSame(servicePlaylist.getItem(selectPosition), audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            selectPosition = newPlaylist.indexOf(serviceTrack);
                            if (selectPosition == -1) selectPosition = newPlaylist.indexOfUri(serviceTrack.uri);
                        } else {
                            selectPosition = -1;
                        }//serviceTrack
                    }//selectPosition

                    if (newPlaylist.isValidIndex(selectPosition)) {
                        newPlaylist.setCurrentIndex(selectPosition);
                    }//selectPosition
                }//isSameContent
                // The new list takes the service's player state before the service receives it.
                // When the service has no playlist yet, it receives the new one directly.
                newPlaylist.playerState = audioService.getState();
            }//servicePlaylist
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }//audioService
    }//syncPlaylistWithService

    /**
     * Runs a fresh CacheSyncTask, cancelling one still running, so onStop can cancel it
     */
    private void startCacheSync() {
        if (cacheTask != null) cacheTask.cancel(true);
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }//startCacheSync

    /**
     * BroadcastReceiver for callbacks from AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored while the service plays another playlist.
            String action = intent.getAction();
            /*
             * Check the state of the service
             */
            if (!isPlayingCurrentPlaylist()) return;

            if ("com.ralvitro.ardila.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.ralvitro.ardila.extra.STATE");
                intent.getIntExtra("com.ralvitro.ardila.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState constant name; a missing or unknown value
                // throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }//currentTimeView

                        // Set seekBar
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }//currentTimeView

                        // Set title
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Paused starts the blinker; Preparing, Stopped and Playing stop it.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) blinker.start();
                        break;
                    case Playing:
                        refreshPlayerUi();

                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                }//switch
                // Rows are redrawn after every state change so the current track's status follows
                // the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

            } else if ("com.ralvitro.ardila.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ralvitro.ardila.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }//seekBar

            } else if ("com.ralvitro.ardila.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ralvitro.ardila.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder. While stopped, any other text
                // blanks the title unless it already shows no_track.
                if (text == null || text.length() == 0) text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }//stopped
                setTrackTitle(text);
            } else if ("com.ralvitro.ardila.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.ralvitro.ardila.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.ralvitro.ardila.extra.ERROR_MESSAGE");
                if (message != null) setTrackTitle(message);
            }//action
        }//onReceive
    }//AudioServiceReceiver

    /**
     * BroadcastReceiver for callbacks from PlaylistManagerService
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            /*
             * Handle success and error statuses
             *
             * Replace playlist and playerState
             */
            if ("com.ralvitro.ardila.Audio353246.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // autoPlay is decided before the playlist is replaced: it holds when the service
                // has no list or is playing the one being replaced.
                boolean autoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio353246_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    /*
                     * Update the playlist object with the latest data, but copy instance variables
                     * from the previous playlist
                     */
                    playlist = newPlaylist;
                    // The saved modes read just above override the modes stored in the loaded
                    // playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    /*
                     * Use the old playlist item position and playerState to keep
                     * the user's place when the playlist refreshes
                     */
                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The list is written back after each load.
                    savePlaylist();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();

                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }//newPlaylist
            } else if ("com.ralvitro.ardila.Audio353246.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so it is built by expansion instead.
                expandPlaylist();
            } else if ("com.ralvitro.ardila.Audio353246.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as autoPlay in the loaded case, decided before the replacement.
                boolean isSame = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio353246_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    /*
                     * Update the playlist object with the latest data, but copy instance variables
                     * from the previous playlist
                     */
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    /*
                     * Use the old playlist item position and playerState to keep
                     * the user's place when the playlist refreshes
                     */
                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }//isSame
                }//newPlaylist
                // The refresh indicator is hidden whether or not a playlist came back.
                hideRefreshProgress();
            } else if ("com.ralvitro.ardila.Audio353246.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ralvitro.ardila.Audio353246.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.ralvitro.ardila.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must be a PlaylistStatus name; valueOf throws otherwise.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_SAVING:
                            break;
                    }//switch
                }//statusString
            }
        }//onReceive
    }//PlaylistManagerReceiver

    /**
     * BroadcastReceiver for callbacks from SetRingtoneService
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ralvitro.ardila.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.ralvitro.ardila.SetRingtoneService.ERROR".equals(action)) {

            }//action
        }//onReceive
    }//SetRingtoneReceiver

    /**
     * BroadcastReceiver for callbacks from AudioCacheService: any cache change redraws the rows,
     * and a loaded cache file also brings the rows' cache records in line
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
            if ("com.ralvitro.ardila.AudioCache.broadcast.LOADED".equals(intent.getAction())) startCacheSync();
        }//onReceive
    }//AudioCacheServiceReceiver

    /**
     * Synchronizes the cache with the current playlist
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Must be set before execute; doInBackground dereferences it without a null check.
         */
        Audio353246 activity;

        /**
         * Runs on a worker thread and reconciles the cache service's records with the files on
         * disk for every playlist item. Returns Boolean true when any record changed.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean itemUpdated = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepCache = NetworkPolicy.shouldKeepCache();
                boolean resumeQueued = NetworkPolicy.shouldResumeQueued();

                if (activity.audioService != null) {
                    /*
                     * Synchronize playerStatus for items loaded in the file, and
                     * update items whose cached files are gone.
                     */
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, currentTrack is the empty item, so no
                    // row matches it.
                    AudioItem currentTrack = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    // The loop checks isCancelled before each item, so the cancel in onStop ends
                    // it early.
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String fileUri = item.uri;
                            boolean itemMatch = item.matches(currentTrack);

                            if (activity.cacheService.isItemLoaded(fileUri)) {
                                // Item is in local cache object
                                CacheItem cacheItem = activity.cacheService.getItem(fileUri);
                                // A record marked as cached is reset to not downloaded when its
                                // file is gone or the policy says not to keep the cache.
                                if (cacheItem.fileCached) {
                                    // Cache files are present
                                    boolean deleteItem = !keepCache || !isCached(cacheItem.cacheFileName);

                                    if (deleteItem) {
                                        // Cache files need to be deleted
                                        activity.cacheService.setItemDownloaded(fileUri, false);

                                        itemUpdated = true;
                                    }//deleteItem
                                } else if (cacheItem.status == CacheItem.ItemStatus.DOWNLOADED) {
                                    // Cache files were not found
                                    boolean deleteItem = !keepCache || !isCached(cacheItem.cacheFileName);
                                    if (!deleteItem) {
                                        activity.cacheService.setItemDownloaded(fileUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(fileUri, CacheItem.ItemStatus.NONE);
                                    }//deleteItem
                                    itemUpdated = true;
                                }//cacheFileExists

                                CacheItem.ItemStatus itemStatus = cacheItem.status;
                                // Queued downloads are resumed only when the policy allows it, and
                                // never for live or non-downloadable items.
                                if (resumeQueued && itemStatus == CacheItem.ItemStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if (itemStatus == CacheItem.ItemStatus.PLAYING || itemStatus == CacheItem.ItemStatus.STREAMING) {
                                    // Item is marked as playing but is not the service's current track
                                    if (!isSamePlaylist || !itemMatch) {
                                        // Only the service's current track may stay PLAYING or
                                        // STREAMING; any other record in those states becomes
                                        // STOPPED.
                                        activity.cacheService.setItemStatus(fileUri, CacheItem.ItemStatus.STOPPED);
                                        itemUpdated = true;
                                    }//isSamePlaylist
                                }//itemStatus
                            }//!loaded

                            /*
                             * The currently playing item in the playlist should
                             * reflect the playerStatus of the AudioService.
                             */
                            if (isSamePlaylist && itemMatch) {
                                // The current track mirrors the service: STREAMING or PLAYING
                                // while playing, PAUSED while paused, and unchanged in any other
                                // state.
                                boolean statusUpdated = true;
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.ItemStatus status = activity.audioService.isStreaming() ? CacheItem.ItemStatus.STREAMING : CacheItem.ItemStatus.PLAYING;
                                    activity.cacheService.setItemStatus(fileUri, status);
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(fileUri, CacheItem.ItemStatus.PAUSED);
                                } else {
                                    statusUpdated = false;
                                }//isPlaying
                                itemUpdated |= statusUpdated;
                            }//itemMatch
                        }//item != null
                    }//index
                } else {
                    // AudioService is not running; check the files
                    int size = activity.playlist.size();
                    // Without a service, only the file checks run and no playing status is
                    // touched.
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String fileUri = item.uri;
                            if (activity.cacheService.isItemLoaded(fileUri)) {
                                // Item is in local cache object
                                CacheItem cacheItem = activity.cacheService.getItem(fileUri);
                                if (cacheItem.fileCached) {
                                    // Cache files are present
                                    boolean deleteFile = !keepCache || !isCached(cacheItem.cacheFileName);
                                    if (deleteFile) {
                                        // Cache files need to be deleted
                                        activity.cacheService.setItemDownloaded(fileUri, false);
                                        itemUpdated = true;
                                    }//keepCache
                                } else if (cacheItem.status == CacheItem.ItemStatus.DOWNLOADED) {
                                    // Cache files were not found
                                    boolean deleteFile = !keepCache || !isCached(cacheItem.cacheFileName);
                                    if (!deleteFile) {
                                        activity.cacheService.setItemDownloaded(fileUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(fileUri, CacheItem.ItemStatus.NONE);
                                    }//deleteFile
                                    itemUpdated = true;
                                }//cacheFileExists
                            }//loaded
                        }//item
                    }//index
                }//service
            }//activity

            return itemUpdated;
        }//doInBackground

        /**
         * Checks for the existence of the cached file
         *
         * @param filename The relative or absolute path of the cached file
         */
        private boolean isCached(String filename) {
            // Null or empty names count as not cached. getItemPath resolves the name through the
            // cache service before the existence check.
            boolean isFile = activity.cacheService != null && filename != null && filename.length() > 0;
            if (isFile) {
                String filePath = activity.cacheService.getItemPath(filename);
                File file = new File(filePath);
                isFile = file.exists();
            }//isFile
            return isFile;
        }//isCached

        @Override
        protected void onPostExecute(Object itemUpdated) {
            // The list is redrawn only if a record changed and the task was not cancelled.
            boolean statusUpdated = (Boolean)itemUpdated;
            if (!isCancelled() && statusUpdated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }//itemUpdated
        }//onPostExecute

        @Override
        protected void onCancelled() { }
    }//CacheSyncTask
}//Audio353246
