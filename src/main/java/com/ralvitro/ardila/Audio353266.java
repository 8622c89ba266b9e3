/*
 * Shows one playlist of audio tracks in a RecyclerView with a transport bar (play, pause,
 * previous, next, shuffle, repeat, seek bar). It drives playback by sending explicit intents to
 * AudioService and also reads the service's state through a bound reference. The playlist is
 * either built at once from string-array resources or, when Playlist.isExpandable says so, loaded,
 * expanded and saved by the Audio353266_PlaylistManager service, which hands results over through
 * a static slot and answers with local broadcasts. onStart binds AudioService and
 * AudioCacheService and registers four LocalBroadcastManager receivers, and onStop unbinds,
 * unregisters and drops view references, so bound state is only fresh between the two. A per-row
 * context menu, keyed by group id with the row position as item id, sets tones, shares, downloads
 * to the cache, sends playback commands, resets saved progress and opens a track-info dialog fed
 * by background tasks.
 */
package com.ralvitro.ardila;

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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvitro.ardila.AudioService.PlaybackState;
import com.ralvitro.ardila.CacheItem.ItemStatus;
import com.ralvitro.ardila.Playlist.AdvanceType;
import com.ralvitro.ardila.Playlist.ExpandMode;
import com.ralvitro.ardila.Playlist.PlaylistExpander;
import com.ralvitro.ardila.Playlist.ShuffleMode;
import com.ralvitro.ardila.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and its own row-click and
 * context-menu listener for PlaylistAdapter, which refreshPlaylistView constructs with this in
 * those roles.
 */
public class Audio353266 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it
     * whether the "material" parent can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;
    /**
     * -1 means not yet set. onCreate fills it from AppLabel.getLabelRes, and it is later passed to
     * AppLabel.getLabel to build the fallback share text when an item gives no usable text.
     */
    int themeColor;
    /**
     * Vertical scroll offset of the track-info dialog's ScrollView. onSaveInstanceState reads it
     * from the live view, onCreate restores it, and onPrepareDialog scrolls back to it after
     * layout.
     */
    int trackInfoScrollY;
    /**
     * These fields back the track-info dialog (id 2). showTrackInfo fills them, onPrepareDialog
     * copies them into the views, and each one is saved to and restored from the instance bundle
     * so an open dialog keeps its content across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Cover image URL shown in the track-info dialog; prepareAlbumArt sets it.
     */
    String trackInfoArt;
    /**
     * Item whose details are being fetched. It is set before showDialog(3), read by
     * onPrepareDialog to pick a fetch task, parcelled into the bundle under "GettingTrackInfo",
     * and cleared when the fetch ends, fails or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running fetch for pendingItem. The progress dialog's cancel listener and onDestroy cancel it
     * with interruption allowed, then null it.
     */
    TrackInfoTask pendingTask;
    /**
     * URI that isNewTrackUrl refuses, so a live stream with this URI shows empty metadata without
     * starting MetadataTask. It is saved under the key "LastBad7Html". volatile makes a write from
     * any thread visible to the UI thread that reads it.
     */
    volatile String lastBadUrl;
    /**
     * True while the track-info dialog should be showing; the dialog's OK and cancel handlers
     * clear it. In onCreate it forces a playlist load with a maximum age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, saved to
     * the bundle, and compared with the no_track string to decide whether a stop should blank the
     * title.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * True when the playlist comes from the playlist manager service rather than straight from
     * resources; it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first point at which both playlist and service are available plays track 0,
     * unless autoPlayTrack asks for a specific track; it is cleared once acted on.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Refresh menu item whose action view is expanded while the manager works; null before the
     * menu exists or when the refresh item was removed from it.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh action view was asked to expand before the menu existed, so
     * onCreateOptionsMenu can expand it once refreshItem is found; it is saved to the bundle.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it from playlistExpandable.
     */
    private boolean needsRefresh;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * Together with pendingTrackIndex this remembers a tone request waiting on a permission: 1
     * ringtone, 2 notification, 3 alarm, matching the context menu groups and the permission
     * request codes. -1 in either means nothing is pending, and each outcome path resets both.
     */
    private int permissionRequestCode;
    private int pendingTrackIndex;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    private Toast toast;
    /**
     * Tints for the transport bar: activeColor for buttons, title and times, inactiveColor for
     * shuffle and repeat when they are off. Both start with the same value and keep it if
     * applyThemeColors is given -1 and finds no toolbar theme.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * serviceBound turns true in onServiceConnected; serviceBinding turns true when bindService is
     * called. onStart binds only when both are false, so it does not issue a second bind while one
     * is in progress, and onStop unbinds when either is true.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Set from bindService's return value, so true means the bind was accepted, not that
     * onServiceConnected has run; cacheService stays null until it does.
     */
    private boolean cacheBound;
    private ServiceConnection cacheConnection;
    private AudioCacheService cacheService;
    private AudioCacheControl cacheBinding;
    private ServiceConnection serviceConnection;
    private AudioService audioService;
    /**
     * Per-action switches for the row context menu; the constructor sets them all to true, and
     * each gates both adding its menu entry and acting on the chosen entry.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    /**
     * Chooses whether the options menu shows share as an always-visible action with its icon or
     * removes the share item.
     */
    private boolean shareAsAction;
    /**
     * Visibility the next blink tick applies to the current-time label; it flips on each tick.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor on the main thread, so it posts to the main looper; track-info
     * code uses it to run dialog work on the UI thread.
     */
    private final Handler handler;
    private BlinkController blinker;
    private CacheSyncTask cacheTask;
    /**
     * Rotation of the default display, read in onCreate; -1 until then.
     */
    private int rotation;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. Whichever of
     * onServiceConnected or refreshPlaylistView sees it first with both a playlist and a service
     * acts on it and resets it.
     */
    private int autoPlayTrack;
    /**
     * Seek bar updater that reposts itself every second while the service plays.
     */
    private Runnable progressUpdater;

    /**
     * Sets the -1 sentinels and creates the callback objects once, so the same ServiceConnection
     * instances go to bindService and later to unbindService, which needs the instance that was
     * bound.
     */
    public Audio353266() {
        super();
        this.themeColor = -1;
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareAsAction = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.rotation = -1;
        this.autoPlayTrack = -1;
        // Binding to AudioService: the callback keeps the service reference, refreshes the
        // transport bar, and reconciles the playlist the service holds with this screen's
        // playlist.
        this.serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The binder carries a reference to the service object, so this cast only works
                // for an in-process CacheBinder.
                Audio353266.this.audioService = (AudioService) ((CacheBinder) iBinder).serviceRef.get();
                Audio353266.this.serviceBound = true;
                // updateSeekBar now sees a live service and enables the bar if the service holds
                // this playlist.
                Audio353266.this.updateSeekBar();
                // A service already paused when the screen binds gets the blinking time straight
                // away, just as a Paused broadcast would start it.
                if (Audio353266.this.audioService.getState() == PlaybackState.Paused && Audio353266.this.blinker != null) {
                    Audio353266.this.blinker.start();
                }
                // An empty service takes this playlist without playing; startPosition 0 and
                // autoplay off keep the handoff from starting a track. If the service already
                // holds the same playlist, this screen adopts the service's instance so its
                // current index and player state show here, and the adapter is pointed at it. A
                // different playlist in the service is left alone.
                if (Audio353266.this.playlist != null && Audio353266.this.audioService != null) {
                    Playlist playlist = Audio353266.this.audioService.getPlaylist();
                    if (playlist == null || playlist.size() == 0) {
                        Audio353266.this.audioService.setPlaylist(Audio353266.this.playlist);
                        Audio353266.this.audioService.startPosition = 0;
                        Audio353266.this.audioService.setAutoPlay(false);
                    } else if (Audio353266.this.playlist.isSamePlaylist(playlist)) {
                        Audio353266.this.playlist = playlist;
                        Audio353266.this.audioService.startPosition = 0;
                        Audio353266.this.audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio353266.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist);
                        }
                    }
                    // An explicit autoPlayTrack wins over autoPlayPending, and both are cleared so
                    // refreshPlaylistView does not play again. Example: an extra of 3 plays track
                    // 3 here and sets autoPlayTrack back to -1.
                    if (Audio353266.this.autoPlayTrack >= 0) {
                        Audio353266.this.playTrack(Audio353266.this.autoPlayTrack);
                        Audio353266.this.autoPlayTrack = -1;
                        Audio353266.this.autoPlayPending = false;
                    } else if (Audio353266.this.autoPlayPending) {
                        Audio353266.this.playTrack(0);
                        Audio353266.this.autoPlayPending = false;
                    }
                }
                // Indicators are redrawn from the stored modes, which getShuffleMode and
                // getRepeatMode read from preferences first.
                Audio353266.this.updateShuffleIndicator(Audio353266.this.getShuffleMode());
                Audio353266.this.updateRepeatIndicator(Audio353266.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Only the flag is cleared here; audioService keeps the last reference it had.
                Audio353266.this.serviceBound = false;
            }
        };
        // Binding to AudioCacheService: keeps the service reference, points it at its data files,
        // and starts a cache sync if a playlist already exists so the rows show cache state.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Audio353266.this.cacheService = (AudioCacheService) ((CacheBinder) iBinder).serviceRef.get();
                Audio353266.this.cacheBound = true;
                // changeFile runs before loadFile with the file names as given. The sync here
                // starts only when a playlist exists; otherwise a LOADED broadcast, if one
                // arrives, starts it through AudioCacheServiceReceiver.
                Audio353266.this.cacheService.changeFile("audio_cache.dat");
                Audio353266.this.cacheService.loadFile("Audio353266_cache.dat");
                if (Audio353266.this.playlist != null) {
                    Audio353266.this.startCacheSync();
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // cacheService keeps its reference here; onStop is what nulls it.
                Audio353266.this.cacheBound = false;
                Audio353266.this.cacheBinding = null;
            }
        };
        // Toggles the current time label to make it blink while paused
        this.blinker = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if (Audio353266.this.currentTimeView != null) {
                    if (Audio353266.this.blinkVisible) {
                        Audio353266.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio353266.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    // Trace: blinkVisible starts false, so the first tick hides the label and sets
                    // the flag true, the second shows it and sets it false, and so on until
                    // blinker.stop.
                    Audio353266.this.blinkVisible = !Audio353266.this.blinkVisible;
                }
            }
        });
        // Polls the bound service once a second: progress and current time follow getPosition, and
        // the runnable reposts itself on the seek bar only while isPlaying is true. onStop nulls
        // seekBar, which makes the next tick do nothing and ends the loop.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio353266.this.audioService != null && Audio353266.this.seekBar != null) {
                    int pos = Audio353266.this.audioService.getPosition();
                    // -1 means the service has no position; the label shows "0:00" and the bar is
                    // given -1, which the progress bar clamps to its minimum.
                    if (pos != -1) {
                        Audio353266.this.seekBar.setProgress(pos);
                        Audio353266.this.setCurrentTime(TimeFormat.format(pos));
                    } else {
                        Audio353266.this.seekBar.setProgress(pos);
                        Audio353266.this.setCurrentTime("0:00");
                    }

                    if (Audio353266.this.audioService.isPlaying()) {
                        Audio353266.this.seekBar.postDelayed(this, 1000);
                    }
                }
            }
        };
    }

    /**
     * Returns "audio_event": "Audio" lower-cased to "audio", then the "_event" suffix.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Attaches the banner again once the base class reports a delayed ad load; onCreate attaches
     * it the first time.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdsHelper.attachBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio353266_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * rgbDark -1 means no dark swatch, and the controls bar keeps its background. The light swatch
     * goes to applyThemeColors, which treats -1 as a request for the toolbar theme's primary
     * color.
     */
    @Override
    protected void onToolbarSwatchReady(int rgbDark, int rgbLight) {
        if (rgbDark != -1) {
            this.toolbarColor = rgbDark;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(rgbLight);
    }

    /**
     * 50 is the request code requestWriteSettings uses for the system write-settings screen. If
     * access is now granted and a tone request is pending, it resumes through requestSetTone,
     * which next checks the storage permission; otherwise the pending pair is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.pendingTrackIndex != -1) {
                    requestSetTone(this.permissionRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.permissionRequestCode = -1;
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
     * Transport bar clicks. Play, pause and stop do nothing until the service reference exists;
     * previous and next fall back to moving the local cursor.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The service is handed this playlist before the play intent so TRACK_INDEX
                    // refers to it; the index is the local current one, or 0 without a playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.ralvitro.ardila.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ralvitro.ardila.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Only when the service holds this playlist does the command go to the service;
                // otherwise the local cursor moves and the list is redrawn to mark the new current
                // row, with no playback started.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    // MANUAL tells Playlist.advance the step came from the user; the same
                    // service-or-local split applies as for previous.
                    this.playlist.advance(AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Two-state toggle: SEQUENTIAL becomes SHUFFLE and any other mode becomes
                // SEQUENTIAL, with a toast confirming the new state.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step in a
                // toast.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Context menu actions. The group id picks the action and the item id is the row position,
     * both set in onCreateContextMenu; an item id of -1 goes straight to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Track info: the item is remembered and the progress dialog is shown; onPrepareDialog(3)
        // then starts the fetch that leads to the info dialog.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem infoItem = this.playlist.getItem(itemId);
                if (infoItem != null) {
                    infoItem.source.isLive();
                    this.pendingItem = infoItem;
                    showDialog(3);
                }
            }
            return true;
        }
        Intent intent;
        AudioItem contextItem;
        switch (groupId) {
            // Tone groups 1 to 3 double as request codes. With write-settings access the request
            // goes on at once; otherwise the user is asked to grant it first, and onActivityResult
            // resumes it.
            case 1:
                if (this.ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSetTone(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                return true;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSetTone(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                return true;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSetTone(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                return true;
            // Shares a text/plain SEND intent built from the row's item; a missing playlist or
            // item shows a toast instead of sharing.
            case 4:
                if (this.shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem shareItem = this.playlist.getItem(itemId);
                        if (shareItem != null) {
                            String listeningText = buildListeningText(shareItem);
                            if (listeningText.length() == 0) {
                                listeningText = getString(R.string.listening_to, AppLabel.getLabel(this, this.themeColor));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", listeningText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            case 11:
                // Download the track and play it once the download is done
                if (this.playlist != null) {
                    contextItem = this.playlist.getItem(itemId);
                    if (contextItem != null && contextItem.isDownloadable() && !contextItem.source.isLive()) {
                        // Each PendingIntent gets its own IdGenerator request code. With flags 0,
                        // an existing PendingIntent that matches on action, component and request
                        // code would be handed back with its old extras, so distinct codes keep
                        // each download's index and title.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = contextItem.title;
                        // The play intent carries what the service needs to play this row after
                        // the download without this screen: the index, playlist id, manager
                        // prefix, an optional title, and a PendingIntent that loads the playlist
                        // JSON.
                        Intent playIntent = new Intent("com.ralvitro.ardila.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ralvitro.ardila.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ralvitro.ardila.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ralvitro.ardila.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ralvitro.ardila.extra.PLAYLIST_MANAGER_PREFIX", Audio353266_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ralvitro.ardila.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio353266_PlaylistManager.buildLoadIntent(this, "Audio353266_playlist.json");
                        playIntent.putExtra("com.ralvitro.ardila.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlay != null) {
                            // A bound cache service gets the download call directly with the play
                            // PendingIntent; otherwise the same request goes through a DOWNLOAD
                            // intent with AUTOPLAY set.
                            if (this.cacheService != null) {
                                this.cacheService.download(contextItem.uri, false, true, pendingPlay);
                            } else {
                                intent = new Intent("com.ralvitro.ardila.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralvitro.ardila.extra.FROM_URI", contextItem.uri);
                                intent.putExtra("com.ralvitro.ardila.extra.AUTOPLAY", true);
                                intent.putExtra("com.ralvitro.ardila.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // Reached only when PendingIntent.getService returned null for the play
                        // intent.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            // Queues a download without autoplay, under the same downloadable and not-live
            // conditions as group 11.
            case 12:
                if (this.playlist != null) {
                    contextItem = this.playlist.getItem(itemId);
                    if (contextItem != null && contextItem.isDownloadable() && !contextItem.source.isLive()) {
                        if (this.cacheService != null) {
                            this.cacheService.enqueueDownload(contextItem.uri);
                            return true;
                        }
                        intent = new Intent("com.ralvitro.ardila.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.ralvitro.ardila.extra.FROM_URI", contextItem.uri);
                        intent.putExtra("com.ralvitro.ardila.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            // Cancelling needs the bound cache service; there is no intent fallback, so nothing
            // happens while unbound.
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    contextItem = this.playlist.getItem(itemId);
                    if (contextItem != null) {
                        this.cacheService.cancelDownload(contextItem.uri);
                    }
                }
                return true;
            // Play (14) and resume (15) both go through playTrack, which sends the service's play
            // action for this row.
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause (16) and stop (17) act only when the service holds this playlist and the
                // index is playable. startPosition and autoplay are reset first so the command
                // doesn't restart a track.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isPlayable(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                return true;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isPlayable(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                return true;
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    // Restart (18) seeks the service to 0 only when it plays this playlist at this
                    // row. Otherwise only the saved cache position is reset. The list is redrawn
                    // only if one of these happened.
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            // The cache's saved progress for this row's URI is set back to 0.
                            this.cacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes this row's cached download through the bound service, or through a DELETE
            // intent when unbound.
            case 19:
                if (this.playlist != null) {
                    contextItem = this.playlist.getItem(itemId);
                    if (contextItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteItem(contextItem.uri);
                            return true;
                        }
                        intent = new Intent("com.ralvitro.ardila.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.ralvitro.ardila.extra.FROM_URI", contextItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Builds the screen in order: layout and controls, list, saved state, launch extras, then the
     * playlist source, and finally volume stream, banner, rotation and colors.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Receivers for this bus are registered in onStart and removed in onStop.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio353266_activity_title);
        // The stub is replaced by the controls layout. Inflated id View.NO_ID keeps the
        // inflated layout's own id, and a failed inflate hides the stub.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Buttons may already be cached from an earlier lookup; each button found routes its
        // clicks to onClick.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize lets the RecyclerView skip re-measuring itself when the adapter contents
        // change, since its size does not depend on them.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The theme color is looked up only while the constructor default -1 is still there.
        if (this.themeColor == -1) {
            this.themeColor = AppLabel.getLabelRes(this);
        }
        boolean trackInfoPending = false;
        // Keys must match those in onSaveInstanceState. A restored pendingItem means a fetch was
        // under way, and it forces a fresh playlist load below.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadUrl = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.trackInfoArt = bundle.getString("TrackInfoArt");
            this.statusText = bundle.getString("StatusText");
            // A restored status line is put back on the title view straight away.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needsRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is already loading or expanding, no new load starts; a fresh start only
        // works out whether the list is expandable, and an expansion in progress shows the refresh
        // indicator. The result arrives through PlaylistManagerReceiver once onStart registers it.
        if (Audio353266_PlaylistManager.isLoadingOrExpanding(this)) {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio353266_track_types, R.array.Audio353266_track_files);
                this.needsRefresh = this.playlistExpandable;
            }
            if (Audio353266_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        } else {
            // Not busy: an expandable list is loaded from the saved JSON with a maximum age of one
            // day (86400000 ms = 24 × 60 × 60 × 1000), or 0 when the info dialog is showing or
            // pending.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio353266_track_types, R.array.Audio353266_track_files);
            if (this.playlistExpandable) {
                long maxAgeMillis;
                this.needsRefresh = true;
                if (this.showingTrackInfo || trackInfoPending) {
                    maxAgeMillis = 0;
                } else {
                    maxAgeMillis = 86400000;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // A fixed list is built synchronously from the resource arrays with the stored
                // modes and shown at once; its id is the class name, as in expandPlaylist.
                PlaylistExpander playlistExpander = new PlaylistExpander(this);
                playlistExpander.storageKey = "Audio353266/playlist_824058_714223_353266";
                playlistExpander = playlistExpander.withResources(this, R.array.Audio353266_track_files, R.array.Audio353266_track_titles, R.array.Audio353266_track_descriptions, R.array.Audio353266_track_types);
                playlistExpander.expandMode = ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.id = getClass().getName();
                this.playlist = playlistExpander.build();
                refreshPlaylistView();
            }
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdsHelper.attachBanner(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the toolbar theme's primary color until a swatch arrives
        // through onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: the platform calls this once per id and reuses the dialog until
     * removeDialog, calling onPrepareDialog before each show. Id 2 is the track-info dialog, id 3
     * the progress dialog shown during a fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // OK and cancel both clear the flag, so the saved state no longer records
                        // the dialog as showing.
                        Audio353266.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio353266.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch, forgets the item and removes the dialog, so the next
                // showDialog(3) builds a new one; with no task running it does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio353266.this.pendingTask != null) {
                            Audio353266.this.pendingTask.cancel(true);
                            Audio353266.this.pendingTask = null;
                            Audio353266.this.pendingItem = null;
                            Audio353266.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share becomes an always-shown action with its icon, or is removed. Refresh stays only when
     * needsRefresh is set, and if expansion was requested before the menu existed, its action view
     * is expanded now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareAsAction) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (findItem != null) {
                    findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    findItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needsRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                updateRefreshAction();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels a running fetch and drops the item and service reference before the activity goes.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Items left with handled false also go to the base class. The shuffle items set it false
     * after acting, so the base class sees them too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent;
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // Scroll position and current track are saved before the manager re-expands the
                // list; expandPlaylist also shows the refresh indicator.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                // Repeat items need a playlist; without one they fall through to the base class.
                if (this.playlist != null) {
                    RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    RepeatMode repeatMode2 = RepeatMode.OFF;
                    setRepeatMode(repeatMode2, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    RepeatMode repeatMode3 = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode3, null);
                    break;
                }
                handled = false;
                break;
            // Share text, in order of preference: the service's now-playing text when it has a
            // track (no_track counts as empty), with the item URI appended when showsUrl is true;
            // else the local current item through buildListeningText; else the listening_to text
            // for the app label.
            case R.id.share:
                String buildListeningText;
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String shareText;
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle == null || trackTitle.length() <= 0 || trackTitle.equals(getString(R.string.no_track))) {
                        shareText = "";
                    } else {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        // Example: now-playing "Song" with URI u gives the listening_to text for
                        // "Song", a space, then u; an empty now-playing text leaves just u.
                        shareText = shareText + currentItem.uri;
                    }
                    buildListeningText = shareText;
                } else if (this.playlist == null || this.playlist.getCurrentIndex() == -1) {
                    buildListeningText = "";
                } else {
                    buildListeningText = buildListeningText(this.playlist.getCurrentItem());
                }
                if (buildListeningText.length() == 0) {
                    buildListeningText = getString(R.string.listening_to, AppLabel.getLabel(this, this.themeColor));
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", buildListeningText);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stops playback through the service; without a service it does nothing and still
            // counts as handled.
            case R.id.stop:
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                    break;
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled ? true : super.onOptionsItemSelected(menuItem);
    }

    /**
     * savePlaylistState runs on every pause so the scroll position and current track survive
     * leaving the screen.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView textView;
        View heading;
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Empty fields hide their heading, rule and text. Only the title has a
            // fallback text.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = this.trackInfoTitle;
                    if (title == null || title.length() <= 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(this.trackInfoTitle);
                    }
                }
                // Art is loaded in the background by AlbumArtTask on every prepare; without a URL
                // the image is hidden.
                ImageView albumArt = this.trackInfoView.findViewById(R.id.album_art);
                if (albumArt != null) {
                    if (this.trackInfoArt != null && this.trackInfoArt.length() > 0) {
                        albumArt.setVisibility(View.VISIBLE);
                        new AlbumArtTask(albumArt).execute(this.trackInfoArt);
                    } else {
                        albumArt.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                // Album, year, trackInfoShoutcast and description follow the same show-or-hide
                // pattern as artist, with heading, rule and text toggled together.
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after layout; a scrollTo on a ScrollView
                        // before its content is laid out would be clamped to 0. It happens only
                        // when a description is shown, since this branch holds the only scroll
                        // restore.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio353266.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Picks the fetch for pendingItem: live streams use MetadataTask unless the URI failed
            // before, assets read their file descriptor through AssetMetadataTask, and other items
            // go to StreamMetadataTask with the URI. Each task is kept in pendingTask so it can be
            // cancelled.
            AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                boolean isStream = audioItem.source.isLive();
                if (isStream) {
                    // A stream whose URI equals lastBadUrl skips the network fetch and shows
                    // empty metadata at once.
                    if (isNewTrackUrl(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        Audio353266PlaylistLoadCallback metadataLoadCallback = new Audio353266PlaylistLoadCallback(this, audioItem);
                        MetadataTask metadataTask = new MetadataTask(metadataLoadCallback);
                        this.pendingTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, TrackMetadata2.empty());
                    }
                } else {
                    this.pendingItem = audioItem;
                    Audio353266TrackInfoCallback trackInfoCallback = new Audio353266TrackInfoCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(trackInfoCallback);
                        this.pendingTask = assetMetadataTask;
                        try {
                            // Example: folder "music" and URI "a.mp3" open "music/a.mp3"; a null
                            // or empty folder opens the URI as it is.
                            String assetPath = audioItem.uri;
                            String folder = this.playlist.folder;
                            if (!(folder == null || "".equals(folder))) {
                                assetPath = folder + "/" + assetPath;
                            }
                            assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio353266ResetTrackTask(this, audioItem));
                            }
                        }
                    } else {
                        StreamMetadataTask streamMetadataTask = new StreamMetadataTask(trackInfoCallback);
                        this.pendingTask = streamMetadataTask;
                        streamMetadataTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Audio353266TrackInfoErrorTask(this));
            }
        }
    }

    /**
     * Checks the radio entries that match the stored modes; any repeat mode besides ONE_TRACK and
     * ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem findItem = menu.findItem(R.id.shuffle_mode);
        if (findItem != null) {
            SubMenu subMenu = findItem.getSubMenu();
            if (subMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                findItem = subMenu.findItem(shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (findItem != null) {
                    findItem.setChecked(true);
                }
            }
        }
        findItem = menu.findItem(R.id.repeat_mode);
        if (findItem != null) {
            SubMenu subMenu = findItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        checkedItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        checkedItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from requestSetTone; only the first result is checked because a single
     * permission is asked for. The pending pair is cleared afterwards for every code, granted or
     * not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * When a stopped screen returns, an expandable list is refreshed from the manager's last
     * status: EXPANDED re-runs the expansion, SAVED reloads the file with a one-day maximum age,
     * and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdsHelper.refresh();
            PlaylistStatus readStatus = Audio353266_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (readStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The item under fetch is saved only when present. The dialog scroll offset is read from the
     * live view only while the dialog shows; otherwise the last stored value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putString("TrackInfoArt", this.trackInfoArt);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needsRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binding and receiver registration are guarded by flags and null checks, so a repeated
     * onStart does not register a receiver twice; onStop reverses each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!(this.serviceBound || this.serviceBinding)) {
            Intent intent;
            this.serviceBinding = true;
            // The START action with BIND_AUTO_CREATE creates the service if needed; the connection
            // result arrives in serviceConnection.
            intent = new Intent("com.ralvitro.ardila.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ralvitro.ardila.extra.PLAYER_TYPE", 0);
            bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }
        // Player broadcasts for state, now-playing text, position, track change and errors,
        // handled by AudioServiceReceiver.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ralvitro.ardila.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ralvitro.ardila.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ralvitro.ardila.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ralvitro.ardila.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ralvitro.ardila.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        // Tone-setting results from SetRingtoneService, handled by SetRingtoneReceiver.
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.ralvitro.ardila.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.ralvitro.ardila.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        // Playlist manager results for loaded, not loaded, saved, expanded and error, handled by
        // PlaylistManagerReceiver.
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.ralvitro.ardila.Audio353266.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.ralvitro.ardila.Audio353266.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.ralvitro.ardila.Audio353266.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.ralvitro.ardila.Audio353266.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.ralvitro.ardila.Audio353266.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                broadcastManager.registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        // Cache service events; any of them redraws the rows, and LOADED also starts a cache sync.
        if (this.cacheReceiver == null) {
            IntentFilter intentFilter4 = new IntentFilter("com.ralvitro.ardila.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter4.addAction("com.ralvitro.ardila.AudioCache.broadcast.DOWNLOADED");
            intentFilter4.addAction("com.ralvitro.ardila.AudioCache.broadcast.DELETED");
            intentFilter4.addAction("com.ralvitro.ardila.AudioCache.broadcast.LOADED");
            intentFilter4.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(this.cacheReceiver, intentFilter4);
        }
        // Refreshes the seek bar from the service reference held now; on a first start the bind
        // has not completed yet, so the reference is null and the bar stays disabled.
        updateSeekBar();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, then stops the
     * cache sync, unbinds both services, unregisters all four receivers and forgets views the next
     * start looks up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio353266_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheService = null;
        }
        if (this.audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (this.cacheReceiver != null) {
            broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        // Nulling trackTitleView makes the next updateSeekBar set the title from the service
        // again; nulling seekBar ends the progress loop at its next tick.
        this.trackTitleView = null;
        this.seekBar = null;
        // The time stops blinking and shows; a paused service starts the blinking again on the next bind.
        if (this.blinker != null) this.blinker.stop();
        if (this.currentTimeView != null) this.currentTimeView.setVisibility(View.VISIBLE);
        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Works out the two tints and applies them to the transport bar. color -1 takes the primary
     * color of the toolbar theme when that attribute is set, and any other value is used as is.
     * The inactive tint is the theme's secondary color derived from the active one, or equal to it
     * without a toolbar theme.
     */
    private void applyThemeColors(int color) {
        int toolbarTheme;
        if (color == -1) {
            toolbarTheme = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        toolbarTheme = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.activeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator switch it per mode.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.activeColor);
        }
    }

    /**
     * Before API 23 apps need no runtime grant to write system settings, so access is assumed
     * there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Builds the share text for an item. Examples: title "Song" with artist "A" and year "1999"
     * gives "Song (A, 1999)"; album "B" alone gives "Song (B)"; year alone gives "Song (1999)"; no
     * details gives "Song". showsUrl appends a space and the URI, a missing title uses the URI
     * alone, and the result is always wrapped in the listening_to string, even when empty.
     */
    private String buildListeningText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = audioItem.showsUrl() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                text = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * A missing TelephonyManager counts as phone-capable; PHONE_TYPE_NONE, as on devices without
     * telephony, does not.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Remembers the tone request and asks the user to allow settings writes. OK opens the system
     * write-settings screen for this app's package with request code 50, which onActivityResult
     * handles; Cancel, any other button or dismissing the dialog drops the pending request.
     * showConfirmDialog gives both buttons this listener, so which tells them apart.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio353266.this.permissionRequestCode = -1;
                        Audio353266.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ralvitro.ardila"));
                        Audio353266.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio353266.this.permissionRequestCode = -1;
                        Audio353266.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio353266.this.permissionRequestCode = -1;
                Audio353266.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Stores the first fully visible row, the player state name and the current index in this
     * activity's private preferences. -1 from the layout manager, as when no row is fully visible,
     * is stored as 0, and commit writes synchronously.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences.Editor edit;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view; if the menu does not exist yet, progressWhenReady
     * records the request for onCreateOptionsMenu.
     */
    private void updateRefreshAction() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
        this.progressWhenReady = this.refreshItem == null;
    }

    /**
     * Collapses the refresh action view and drops any deferred request to expand it.
     */
    private void stopRefreshSpinner() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Asks the manager to load the saved JSON within maxAgeMillis; PLAYLIST_LOADED delivers the
     * list, and PLAYLIST_NOT_LOADED makes the receiver start an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ralvitro.ardila.Audio353266.PlaylistManager.action.LOAD", null, this, Audio353266_PlaylistManager.class);
        intent.putExtra("com.ralvitro.ardila.PlaylistManager.extra.FILENAME", "Audio353266_playlist.json");
        intent.putExtra("com.ralvitro.ardila.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Negative positions, such as the RecyclerView's -1 for no position, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu. Each entry uses a group id for the action and the row position as item
     * id, read back in onContextItemSelected. An invalid position adds nothing; a null item gets a
     * generic header and no info entry. The ringtone entry also needs a phone-capable device.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && isPhoneCapable()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Download actions only for downloadable rows; resume, pause and stop only for the
            // row the service is playing or paused at in this playlist.
            boolean downloadable = item != null && item.isDownloadable();
            // isPlayingCurrentPlaylist is evaluated first, so audioService is non-null when it is
            // dereferenced.
            boolean currentRow = isPlayingCurrentPlaylist() && this.audioService.getPlaylist().getCurrentIndex() == position;
            if (downloadable) {
                contextMenu.add(11, position, 0, R.string.audio_context_menu_download);
                contextMenu.add(12, position, 0, R.string.audio_context_menu_enqueue);
                contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            // Play and reset-progress entries are added for every valid row; resume shows only on
            // the paused current row, pause and stop only on the playing one.
            contextMenu.add(14, position, 0, R.string.audio_context_menu_play);
            if (currentRow && this.audioService.isPaused()) {
                contextMenu.add(15, position, 0, R.string.audio_context_menu_resume);
            }
            if (currentRow && this.audioService.isPlaying()) {
                contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            contextMenu.add(18, position, 0, R.string.audio_context_menu_reset_progress);
            if (downloadable) {
                contextMenu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Seeds the manager with a list built from the same storage key and modes through the static
     * setLoadedPlaylist, then asks it to expand from the resource arrays and save to the JSON file
     * afterwards. The application context keeps the intent independent of this activity.
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status ends the refresh indicator.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ralvitro.ardila.Audio353266.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio353266_PlaylistManager.class);
        PlaylistExpander playlistExpander = new PlaylistExpander(this);
        playlistExpander.storageKey = "Audio353266/playlist_824058_714223_353266";
        playlistExpander.expandMode = ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.id = getClass().getName();
        Audio353266_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        intent.putExtra("com.ralvitro.ardila.PlaylistManager.extra.FILES_RES_ID", R.array.Audio353266_track_files);
        intent.putExtra("com.ralvitro.ardila.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio353266_track_titles);
        intent.putExtra("com.ralvitro.ardila.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio353266_track_descriptions);
        intent.putExtra("com.ralvitro.ardila.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio353266_track_types);
        intent.putExtra("com.ralvitro.ardila.PlaylistManager.extra.FILENAME", "Audio353266_playlist.json");
        intent.putExtra("com.ralvitro.ardila.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshAction();
    }

    /**
     * Reads "PLAYLIST_MODE" with SEQUENTIAL as the default. Enum.valueOf throws on a name that is
     * not a constant, so the playlist, service and SEQUENTIAL fallbacks apply only when no
     * preferences object is returned.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode playlistMode = null;
        SharedPreferences audioPrefs = getAudioPrefs();
        if (audioPrefs != null) {
            playlistMode = ShuffleMode.valueOf(audioPrefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            playlistMode = ShuffleMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    /**
     * Same scheme as getShuffleMode, with the "REPEAT_MODE" key and OFF as the default.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences audioPrefs = getAudioPrefs();
        if (audioPrefs != null) {
            repeatMode = RepeatMode.valueOf(audioPrefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode != null) {
            return repeatMode;
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        if (this.audioService != null) {
            return this.audioService.getRepeatMode();
        }
        return RepeatMode.OFF;
    }

    /**
     * One named preferences file holds the modes, separate from the per-activity file
     * savePlaylistState uses.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.ralvitro.ardila.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Hands the current list to the manager through the static slot, then starts a SAVE into the
     * JSON file; a null playlist is handed over as it is.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ralvitro.ardila.Audio353266.PlaylistManager.action.SAVE", null, this, Audio353266_PlaylistManager.class);
        intent.putExtra("com.ralvitro.ardila.PlaylistManager.extra.FILENAME", "Audio353266_playlist.json");
        Audio353266_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Shows the current playlist: the adapter is made on the first call and given the new list
     * afterwards, and the saved scroll position is restored. Then any auto-play request is acted
     * on once playlist and service both exist.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio353266));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            boolean isSameAs;
            // An auto-play request starts a track only when the service is stopped, or is paused
            // on a different playlist, so it never interrupts this playlist.
            if (this.autoPlayTrack >= 0) {
                isSameAs = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSameAs)) {
                    playTrack(this.autoPlayTrack);
                }
                // Example: AutoPlayTrack 2 while the service is stopped plays row 2; while it
                // plays anything, nothing starts, and the request is still cleared.
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                isSameAs = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSameAs)) {
                    playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Marks position as current, looks it up through the adapter, and asks the service to play it
     * with this playlist; nothing is sent when the adapter has no item there or there is no
     * service reference.
     */
    private void playTrack(int position) {
        Intent intent;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? playlistAdapter.getItem(position) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.ralvitro.ardila.extra.TRACK_INDEX", position);
            startService(intent);
            // Nulling trackTitleView makes updateSeekBar fetch the new track's title from the
            // service.
            this.trackTitleView = null;
            // Without a live binding the play intent is also bound so onServiceConnected refreshes
            // the bar; otherwise the bar is refreshed now.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    // Pushes a freshly loaded playlist to the service, keeping the track that is currently playing
    private void updateSharedPlaylist(Playlist newPlaylist) {
        // A service list that is this very instance goes straight to the handoff, and so does a
        // service with no list at all. A different instance is reindexed only if isSamePlaylist
        // says it is the same list; another list makes the method return and leaves the service
        // alone.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logDebug();
                if (!servicePlaylist.isSameInstance((Object) this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Finding the playing track in the new list: the service list's index is
                    // trusted if its item matches the service's current item; otherwise the
                    // current item is looked up in the new list, first as an item, then by URI. -1
                    // leaves the new list's index as it was.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list inherits the player state so its rows show the same playing or
                // paused state.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, reshuffling on SHUFFLE,
     * then redraws, stores the mode and shows the message when one is given. The service list is
     * reshuffled when there is no local list or when differsFrom reports no difference.
     */
    private void setPlaylistMode(ShuffleMode playlistMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = playlistMode;
            if (playlistMode == ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == ShuffleMode.SHUFFLE) {
                if ((this.playlist != null ? !playlist.differsFrom(this.playlist) : true)) {
                    playlist.shuffle();
                }
            }
        }
        updateShuffleIndicator(playlistMode);
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        SharedPreferences audioPrefs = getAudioPrefs();
        if (audioPrefs != null) {
            SharedPreferences.Editor edit = audioPrefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", playlistMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode through the service setter and on the local list, updates the indicator and
     * stores the mode; menu choices pass a null message, so no toast shows.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences audioPrefs = getAudioPrefs();
        if (audioPrefs != null) {
            SharedPreferences.Editor edit = audioPrefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL resets the icon and uses the inactive tint; SHUFFLE keeps the icon and uses the
     * active tint.
     */
    private void updateShuffleIndicator(ShuffleMode playlistMode) {
        int color;
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the plain repeat icon with the inactive tint; ONE_TRACK uses the repeat-one icon
     * and ALL_TRACKS the plain icon, both ending with the active tint applied last.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        int color;
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * One Toast is reused, so quick toggles replace the text instead of queuing several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Pause is shown only when playing is true and the service holds this playlist; otherwise play
     * is shown. The buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton == null) {
            return;
        }
        if (showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
        } else {
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True when the service reference and a local playlist exist and the service holds the same
     * playlist per isSamePlaylist, whatever its playback state.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Looks the seek bar up again on each call, since onStop clears it. The bar is enabled only
     * when the service holds this playlist; then max, position, times and play/pause buttons
     * follow the service, and the progress loop starts if it plays. The change listener is
     * installed again on each such call.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
            } else {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    String timeText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        timeText = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);
                    // A duration of -1 shows "0:00" as the total, the same rule as for the
                    // position.
                    position = this.audioService.getDuration();
                    if (position != -1) {
                        timeText = TimeFormat.format(position);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTime(timeText);
                    if (this.audioService.isPlaying()) {
                        // First poll one second later; progressUpdater then keeps reposting itself
                        // while the service plays.
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                    // The track may have stopped while this screen was away: time and title as on Stopped.
                    setCurrentTime("0:00");
                    if (this.statusText != null && !this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service still holds this
                        // playlist; the time label follows the thumb either way.
                        if (fromUser && Audio353266.this.audioService != null) {
                            if (Audio353266.this.isPlayingCurrentPlaylist()) {
                                Audio353266.this.audioService.seekTo(progress);
                            }
                            Audio353266.this.setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                if (this.audioService.isPlaying()) {
                    updatePlayPauseButtons(true);
                } else {
                    updatePlayPauseButtons(false);
                }
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so it can be saved and restored.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * Setting a tone needs write access to external storage. Without it the rationale dialog or
     * the system prompt is shown with the pending request code, so onRequestPermissionsResult can
     * map 1, 2 or 3 back to a tone type. With it the tone is set now and the pending pair cleared;
     * an unknown code does nothing but still clears it.
     */
    private void requestSetTone(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio353266.this.permissionRequestCode = -1;
                                Audio353266.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio353266.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio353266.this.permissionRequestCode);
                                return;
                            default:
                                Audio353266.this.permissionRequestCode = -1;
                                Audio353266.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio353266.this.permissionRequestCode = -1;
                        Audio353266.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setTone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.permissionRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Checks before handing the item to SetRingtoneService: external storage must report
     * "mounted", a playlist and a valid item must exist, live streams are refused, and a ringtone
     * needs a phone-capable device. Each failure shows its own toast.
     */
    private void setTone(int trackIndex, int toneType) {
        AudioItem audioItem;
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                audioItem = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getToneTypeName(toneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!isPhoneCapable() && toneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // The service gets the item, the playlist folder and the RingtoneManager
                        // type; SetRingtoneReceiver listens for its RINGTONE_SET and ERROR
                        // broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ralvitro.ardila.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.ralvitro.ardila.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.ralvitro.ardila.SetRingtoneService.RINGTONE_TYPE", toneType);
                        startService(intent);
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getToneTypeName(toneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Only the three RingtoneManager types that setTone receives are named; any other value
     * throws.
     */
    private String getToneTypeName(int toneType) {
        switch (toneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + toneType);
        }
    }

    /**
     * Clears the fetch state at once, then posts the UI work to the handler: the progress dialog
     * is removed, the info fields are filled and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 metadata) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio353266.this.removeDialog(3);
                    String shoutcastText;
                    // Without metadata only the item title is shown. With metadata a non-empty
                    // song title goes under the item title after a blank line, and five lines
                    // (status, current and unique listeners, peak, maximum, bitrate) fill
                    // trackInfoShoutcast.
                    if (metadata == null || metadata == TrackMetadata2.empty()) {
                        Audio353266.this.trackInfoTitle = audioItem.title;
                        shoutcastText = "";
                    } else {
                        String separator = System.getProperty("line.separator");
                        Audio353266.this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? audioItem.title + separator + separator + metadata.getSongTitle() : audioItem.title;
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append(Audio353266.this.getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        stringBuilder.append(separator);
                        stringBuilder.append(Audio353266.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
                        stringBuilder.append(separator);
                        stringBuilder.append(Audio353266.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners));
                        stringBuilder.append(separator);
                        stringBuilder.append(Audio353266.this.getString(R.string.metadata_max_listeners, metadata.maxListeners));
                        stringBuilder.append(separator);
                        stringBuilder.append(Audio353266.this.getString(R.string.metadata_bitrate, metadata.bitrate));
                        shoutcastText = stringBuilder.toString();
                    }
                    Audio353266.this.trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are blanked, which hides their rows in
                    // onPrepareDialog; the description comes from the item.
                    Audio353266.this.trackInfoArtist = "";
                    Audio353266.this.trackInfoAlbum = "";
                    Audio353266.this.trackInfoYear = "";
                    Audio353266.this.trackInfoDescription = audioItem.description;
                    Audio353266.this.trackInfoScrollY = 0;
                    Audio353266.this.prepareAlbumArt();
                    Audio353266.this.showingTrackInfo = true;
                    Audio353266.this.showDialog(2);
                    Audio353266.this.isNewTrackUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * Called by the track-info helpers before they fill the fields: the fetch is over, so task
     * and item are cleared as showTrackInfo does.
     */
    void clearPendingTrackInfo() {
        this.pendingTask = null;
        this.pendingItem = null;
    }

    /**
     * New track info starts at the top of the dialog.
     */
    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    /**
     * The dialog shows the playlist's cover image, if it has one.
     */
    void prepareAlbumArt() {
        this.trackInfoArt = this.playlist != null ? this.playlist.coverArt : null;
    }

    /**
     * Runs a fresh CacheSyncTask, cancelling one still running, so onStop can cancel it.
     */
    private void startCacheSync() {
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
        }
        this.cacheTask = new CacheSyncTask();
        this.cacheTask.activity = this;
        this.cacheTask.execute();
    }

    private boolean isNewTrackUrl(String url) {
        // A null URI never counts as new, and a URI equal to lastBadUrl is treated as already
        // failed.
        return url != null && !url.equals(this.lastBadUrl);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the
     * service's path for that name exists on disk.
     */
    private boolean cachedFileExists(String path) {
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getItemPath(path)).exists();
    }

    /**
     * Background reconciliation of the cache service's records with the files on disk and, when a
     * player reference exists, with the player. activity must be set before execute. The result is
     * a Boolean saying whether anything changed, which onPostExecute turns into a redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio353266 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                // With the first NetworkPolicy flag false, every cached record is treated as
                // missing its file; the second gates re-queueing of QUEUED downloads.
                boolean storageAvailable = NetworkPolicy.shouldKeepCache();
                boolean downloadAllowed = NetworkPolicy.shouldResumeQueued();
                if (this.activity.audioService != null) {
                    boolean isSameAs = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current item, and the checks below that need isSameAs skip the current-row
                    // updates.
                    AudioItem currentItem = isSameAs ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if (this.activity.cacheService.isItemLoaded(uri)) {
                                CacheItem item = this.activity.cacheService.getItem(uri);
                                // A record marked as cached whose file is gone becomes not
                                // downloaded; a DOWNLOADED record without the cached flag is
                                // marked downloaded if its file exists, or reset to NONE.
                                if (item.fileCached) {
                                    if (!(storageAvailable && this.activity.cachedFileExists(item.cacheFileName))) {
                                        this.activity.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (item.status == ItemStatus.DOWNLOADED) {
                                    if (storageAvailable && this.activity.cachedFileExists(item.cacheFileName)) {
                                        this.activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, ItemStatus.NONE);
                                    }
                                    changed = true;
                                }
                                ItemStatus itemStatus = item.status;
                                // Queued items go back to the download queue when allowed,
                                // downloadable and not live. A PLAYING or STREAMING status on a
                                // row other than the playing one becomes STOPPED.
                                if (downloadAllowed && itemStatus == ItemStatus.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        this.activity.cacheService.enqueueDownload(audioItem.uri);
                                    }
                                } else if ((itemStatus == ItemStatus.PLAYING || itemStatus == ItemStatus.STREAMING) && (!isSameAs || !isCurrent)) {
                                    this.activity.cacheService.setItemStatus(uri, ItemStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing row gets STREAMING or PLAYING from the player, or
                            // PAUSED; a stopped player leaves its status as it is.
                            if (isSameAs && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(uri, ItemStatus.STREAMING);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, ItemStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemStatus(uri, ItemStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player reference only the file checks run; continue skips rows
                    // whose record needs no change.
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.cacheService.isItemLoaded(uri)) {
                                CacheItem item = this.activity.cacheService.getItem(uri);
                                if (item.fileCached) {
                                    if (storageAvailable && this.activity.cachedFileExists(item.cacheFileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (item.status != ItemStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.activity.cachedFileExists(item.cacheFileName)) {
                                        this.activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, ItemStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService audioCacheService = this.activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A change redraws the rows unless the task was cancelled or the list is gone.
            if (!isCancelled() && ((Boolean) result).booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Player broadcasts update the transport bar only while the service holds this playlist, so
     * playback of another list leaves this screen alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio353266.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.ralvitro.ardila.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ralvitro.ardila.extra.STATE");
                intent.getIntExtra("com.ralvitro.ardila.extra.PLAYER_TYPE", 0);
                // valueOf throws unless the STATE extra names a PlaybackState constant. Preparing
                // shows pause and resets the time; Stopped resets the time, shows play and blanks
                // a real title; Playing refreshes everything through updateSeekBar; Paused shows
                // play and starts blinking.
                switch (PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Audio353266.this.audioService != null) {
                            Audio353266.this.setTrackTitle(Audio353266.this.audioService.getNowPlayingText());
                        }
                        Audio353266.this.updatePlayPauseButtons(true);
                        if (Audio353266.this.blinker != null && Audio353266.this.currentTimeView != null) {
                            Audio353266.this.blinker.stop();
                            Audio353266.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Audio353266.this.seekBar != null) {
                            Audio353266.this.seekBar.setProgress(0);
                        }
                        Audio353266.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (Audio353266.this.seekBar == null) {
                            Audio353266.this.seekBar = (SeekBar) Audio353266.this.findViewById(R.id.seekbar);
                        }
                        if (Audio353266.this.seekBar != null) {
                            Audio353266.this.seekBar.setProgress(0);
                        }
                        Audio353266.this.setCurrentTime("0:00");
                        Audio353266.this.updatePlayPauseButtons(false);
                        if (Audio353266.this.blinker != null && Audio353266.this.currentTimeView != null) {
                            Audio353266.this.blinker.stop();
                            Audio353266.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Audio353266.this.statusText != null && !Audio353266.this.statusText.equals(Audio353266.this.getString(R.string.no_track))) {
                            Audio353266.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio353266.this.updateSeekBar();
                        Audio353266.this.updatePlayPauseButtons(true);
                        if (Audio353266.this.blinker != null && Audio353266.this.currentTimeView != null) {
                            Audio353266.this.blinker.stop();
                            Audio353266.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        Audio353266.this.updatePlayPauseButtons(false);
                        if (Audio353266.this.blinker != null) {
                            Audio353266.this.blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after each state change so the current row shows the new state.
                RecyclerView.Adapter adapter = Audio353266.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ralvitro.ardila.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio353266.this.seekBar != null) {
                    int position = intent.getIntExtra("com.ralvitro.ardila.extra.SEEK_POSITION", 0);
                    Audio353266.this.seekBar.setProgress(position);
                    Audio353266.this.setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.ralvitro.ardila.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track. Example: "Song" arriving while the service is Stopped
                // and the title holds something other than no_track blanks the title; in any other
                // case "Song" is shown.
                String text = intent.getStringExtra("com.ralvitro.ardila.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = Audio353266.this.getString(R.string.no_track);
                } else if (!(Audio353266.this.audioService == null || Audio353266.this.audioService.getState() != PlaybackState.Stopped || Audio353266.this.statusText == null || Audio353266.this.statusText.equals(Audio353266.this.getString(R.string.no_track)))) {
                    text = "";
                }
                Audio353266.this.setTrackTitle(text);
            } else if (!"com.ralvitro.ardila.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ralvitro.ardila.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; TRACK_CHANGED is received but changes
                // nothing here.
                String message = intent.getStringExtra("com.ralvitro.ardila.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio353266.this.setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Any cache change redraws the rows; a loaded cache file also brings the rows' cache state in
     * line with the files and the player.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter = Audio353266.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            if ("com.ralvitro.ardila.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                Audio353266.this.startCacheSync();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ralvitro.ardila.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ralvitro.ardila.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Playlist manager results. A loaded or expanded list replaces the local one, takes the stored
     * modes, is matched with the service's list and shown, and is handed to the service when the
     * service had no list or the same one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist playlist;
            boolean giveToService;
            String action = intent.getAction();
            if ("com.ralvitro.ardila.Audio353266.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // giveToService is computed before this.playlist is replaced, so it compares the
                // service's list with the old local list.
                giveToService = Audio353266.this.audioService != null && (Audio353266.this.audioService.getPlaylist() == null || Audio353266.this.audioService.getPlaylist().isSamePlaylist(Audio353266.this.playlist));
                RepeatMode repeatMode = Audio353266.this.getRepeatMode();
                ShuffleMode shuffleMode = Audio353266.this.getShuffleMode();
                playlist = Audio353266_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    Audio353266.this.playlist = playlist;
                    Audio353266.this.playlist.repeatMode = repeatMode;
                    Audio353266.this.playlist.shuffleMode = shuffleMode;
                    Audio353266.this.updateSharedPlaylist(Audio353266.this.playlist);
                    Audio353266.this.refreshPlaylistView();
                    Audio353266.this.updateShuffleIndicator(Audio353266.this.getShuffleMode());
                    Audio353266.this.updateRepeatIndicator(Audio353266.this.getRepeatMode());
                    // A freshly loaded list is saved back at once; an expanded one is not, since
                    // the EXPAND request already asked the manager to save afterwards.
                    Audio353266.this.savePlaylist();
                    if (giveToService) {
                        Audio353266.this.audioService.setPlaylist(Audio353266.this.playlist);
                        Audio353266.this.audioService.startPosition = 0;
                    }
                    Audio353266.this.updateSeekBar();
                    // If the service is paused on this list, the time blinks as after a Paused
                    // broadcast.
                    if (Audio353266.this.audioService != null && Audio353266.this.isPlayingCurrentPlaylist() && Audio353266.this.audioService.getState() == PlaybackState.Paused && Audio353266.this.blinker != null) {
                        Audio353266.this.blinker.start();
                    }
                }
            } else if ("com.ralvitro.ardila.Audio353266.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the list is built again by expansion.
                Audio353266.this.expandPlaylist();
            } else if ("com.ralvitro.ardila.Audio353266.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                giveToService = Audio353266.this.audioService != null && (Audio353266.this.audioService.getPlaylist() == null || Audio353266.this.audioService.getPlaylist().isSamePlaylist(Audio353266.this.playlist));
                RepeatMode repeatMode = Audio353266.this.getRepeatMode();
                ShuffleMode shuffleMode = Audio353266.this.getShuffleMode();
                playlist = Audio353266_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    Audio353266.this.playlist = playlist;
                    Audio353266.this.playlist.repeatMode = repeatMode;
                    Audio353266.this.playlist.shuffleMode = shuffleMode;
                    Audio353266.this.updateSharedPlaylist(Audio353266.this.playlist);
                    Audio353266.this.refreshPlaylistView();
                    Audio353266.this.updateShuffleIndicator(Audio353266.this.getShuffleMode());
                    Audio353266.this.updateRepeatIndicator(Audio353266.this.getRepeatMode());
                    if (giveToService) {
                        Audio353266.this.audioService.setPlaylist(Audio353266.this.playlist);
                        Audio353266.this.audioService.startPosition = 0;
                    }
                }
                // The refresh indicator stops whether or not a list arrived.
                Audio353266.this.stopRefreshSpinner();
            } else if (!"com.ralvitro.ardila.Audio353266.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.ralvitro.ardila.Audio353266.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // ERROR_EXPANDING stops the refresh indicator; other statuses leave the screen
                    // as it is. valueOf throws on a status name that is not a constant.
                    String status = intent.getStringExtra("com.ralvitro.ardila.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        switch (PlaylistStatus.valueOf(status)) {
                            case ERROR_SAVING:
                            case ERROR_LOADING:
                                break;
                            case ERROR_EXPANDING:
                                Audio353266.this.stopRefreshSpinner();
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }
}
