/*
 * Runs a playlist screen for audio tracks: it binds to AudioService for playback and to
 * AudioCacheService for downloads, and drives the play, pause, previous, next, shuffle, repeat and
 * seek controls from the service's state. The playlist is either built directly from resource
 * arrays or loaded and expanded by Audio353258_PlaylistManager. Its results come back as local
 * broadcasts, handled by receivers that are registered from onStart to onStop. The playlist and
 * audioService fields are the main shared state, and after binding both sides may hold one
 * Playlist object. Row context menus set a track as a system sound after permission steps, share
 * it, show a fetched track-info dialog or manage its cached file.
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

import java.io.File;
import java.io.IOException;

public class Audio353258 extends AndromoActivity 
    implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean verbose = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it about reachability with
     * the string "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set only by onToolbarSwatchReady when the swatch is not -1, and then used as the background
     * of the music controls bar.
     */
    private int toolbarSwatchColor;
    /**
     * The last text given to setStatusText, kept apart from the view so it survives the view
     * lookup being reset and can be saved under "StatusText". The Stopped handling compares it
     * with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Comes from the binder in onServiceConnected and is set to null in onDestroy, so it is null
     * before the first bind and most callers guard against that. Unbinding in onStop does not
     * clear it.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while it is registered with localBroadcastManager.
     * onStart creates and registers it only when the field is null, and onStop unregisters it and
     * sets it back to null, so a receiver is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * onStart sets this from bindService's return value, and onServiceConnected sets it true
     * again. The disconnect callback and onStop clear it, and onStop unbinds only while it is
     * true.
     */
    private boolean isCacheServiceBound;
    /**
     * Set when the cache service connects and cleared in onStop. CacheUpdateTask reads it from a
     * background thread, so it can become null while a sync is running.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained once in onCreate. All four receivers register through it, so they only see
     * broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync task is kept; startCacheSync cancels the previous one and onStop cancels
     * the current one.
     */
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Inflated when dialog 2 is created. onPrepareDialog fills its sections and
     * onSaveInstanceState reads the scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog's scroll view. It is saved under "TrackInfoScrollY"
     * and applied again after layout in onPrepareDialog, and new track info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * These strings, together with trackInfoArt, are the text shown by the track-info dialog. In
     * onPrepareDialog a null or empty value hides the matching heading, line and text view, and
     * each value is saved and restored through the instance bundle.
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
     * The item whose info is being fetched. A non-null value means a fetch is pending: it is saved
     * as "GettingTrackInfo", and after recreation it counts as the dialog showing when onCreate
     * picks the playlist load age.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task. The progress dialog's cancel listener and onDestroy cancel it,
     * and it is cleared once results are shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds a stream URI for which no live metadata fetch is made; isNewTrackUrl compares against it.
     * Volatile because it is read where metadata callbacks run. Saved and restored under the
     * "LastBad7Html" key.
     */
    volatile String lastBadUrl;
    /**
     * True when the resource arrays describe a playlist that needs expanding by the playlist
     * manager. It decides whether onCreate loads through the manager, whether onStop saves the
     * playlist and whether onRestart reloads it.
     */
    private boolean playlistIsExpandable;
    private boolean autoPlayFirstTrack;
    private boolean retainingConfig;
    /**
     * Found in onCreate. Several methods call getAdapter on it without a null check, so they rely
     * on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item. It is null before the options menu is created and when the refresh
     * action was removed, and in that case startRefreshAnimation records the request in
     * startProgressWhenActionReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh animation was asked for before the menu item existed.
     * onCreateOptionsMenu starts it once the item is found, and the flag is saved across
     * recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it when the playlist is
     * expandable, and it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment stream metadata is about to be shown until the dialog's OK button or
     * cancel clears it. onPrepareDialog fills dialog 2 only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. After binding or loading it may be the same object the
     * service plays, so changes to its index or modes can also reach the service.
     */
    private Playlist playlist;
    private AudioCacheControl cacheControl;
    /**
     * The seek bar and the three text views are looked up lazily and cached. onStop clears seekBar
     * and trackTitleView so that the next lookup finds the views again, and playTrack clears
     * trackTitleView so that updateSeekBar rewrites the title from the service.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the app label, resolved once in onCreate while still -1; share actions fall
     * back to a "listening to" text built from that label.
     */
    int appLabelId = -1;
    /**
     * The pending system-sound request carried across the permission dialogs, the write-settings
     * screen and the permission result. -1 means nothing is pending; the request codes 1, 2 and 3
     * stand for ringtone, notification and alarm, and the second field holds the track index.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * A single Toast is reused, so a new message replaces the text of the one already showing
     * instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Tint for play, pause, previous, next, the title and both time labels; applyThemeColors
     * replaces the initial value. The secondary colour below tints the shuffle and repeat
     * indicators in their inactive state.
     */
    private int controlColor = -536870913;
    private int secondaryControlColor = -536870913;
    /**
     * bindRequested is set as soon as bindService is called and stays set until onStop. This stops
     * onStart and playTrack from binding a second time before onServiceConnected has arrived.
     * onStop unbinds when either flag is set.
     */
    private boolean isAudioServiceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate both the context menu entries and the matching handlers in
     * onContextItemSelected; showShareAction decides whether the toolbar share item is shown as an
     * action or removed.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    /**
     * Flipped on every blink tick, so the label alternates between visible and invisible.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created while the activity is constructed, so it is tied to the main thread's looper and the
     * runnables posted to it touch views safely.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. -1 means none, and it is
     * reset to -1 once it has been used.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a CacheBinder; the referenced service is used on the
            // next lines without a null check.
            audioService = (AudioService) ((CacheBinder) binder).serviceRef.get();
            isAudioServiceBound = true;
            // Binding can complete after onStart's updateSeekBar has already disabled the bar, so
            // the bar is refreshed here with a live service.
            updateSeekBar();
            // A service that is already paused when this screen binds gets the blinking time label
            // right away, since no Paused broadcast will arrive for it.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            // If the service already holds the same non-empty playlist, this screen adopts the
            // service's object so that current index and order are shared. If the service holds
            // nothing, it receives this screen's playlist. A service holding a different non-empty
            // playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Both branches reset the service's start position to 0 and its auto-play
                        // flag to false before any play request from this screen.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // An index from the launching intent takes precedence over the first-track flag,
                // and both are consumed here so updatePlaylistView will not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                } else if (autoPlayFirstTrack) {
                    playTrack(0);
                    autoPlayFirstTrack = false;
                }
            }
            // Done after binding because getRepeatMode and getPlaylistMode can fall back to the
            // service's modes.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            isAudioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((CacheBinder) binder).serviceRef.get();
            isCacheServiceBound = true;
            // The cache service is given two file names in this order before anything else is
            // asked of it.
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.loadFile("Audio353258_cache.dat");
            // Without a playlist there is nothing to reconcile yet; a later LOADED broadcast from
            // the cache service starts the sync through AudioCacheServiceReceiver.
            if (playlist != null) {
                startCacheSync();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            isCacheServiceBound = false;
            // cacheControl is dropped together with the connection.
            cacheControl = null;
        }
    };

    // toggles the current time label while playback is paused
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // The label is found lazily by setCurrentTime, so early ticks may find it null and do
            // nothing.
            if (timeCurrentView != null) {
                TextView view;
                int visibility;
                // The flag starts false, so the first tick hides the label and sets the flag true,
                // and the second tick shows it again.
                if (timeBlinkVisible) {
                    view = timeCurrentView;
                    visibility = View.VISIBLE;
                } else {
                    view = timeCurrentView;
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    private Runnable updateProgressRunnable = new Runnable() {
        @Override
        public final void run() {
            // The update chain ends whenever the service or seek bar is gone, or when the service
            // is no longer playing, because only the playing case posts the runnable again.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 from the service shows "0:00" in place of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Reposts itself every 1000 ms while playing; updateSeekBar and the
                        // Playing broadcast start the chain again after a pause.
                        seekBar.postDelayed(updateProgressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds "Title (artist, album, year)", leaving out absent parts and the brackets when all
     * three are missing, then adds the URI when the item shows it. For example, title "Song",
     * artist "A" and album "B" give "Song (A, B)". Without a title the URI alone is used. The
     * result always passes through the listening_to format string.
     */
    private String getShareText(AudioItem item) {
        String shareText = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                // has a title
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean has_artist = (artist != null && artist.length() > 0);
                boolean has_album = (album != null && album.length() > 0);
                boolean has_year = (year != null && year.length() > 0);

                // Album and year alone give "Song (B, Y)"; a year alone gives "Song (Y)".
                if (has_artist || has_album || has_year) {
                    title += " (";
                    if (has_artist) {
                        title += artist;
                        if (has_album) {
                            title += ", " + album;
                        }

                        if (has_year) {
                            title += ", " + year;
                        }
                    } else if (has_album) {
                        title += album;
                        if (has_year) {
                            title += ", " + year;
                        }
                    } else if (has_year) {
                        title += year;
                    }

                    title += ")";
                }

                // showsUrl alone decides whether the track URI is exposed in shared text.
                if (item.showsUrl()) {
                    // append the track's URI to the title
                    if (title.length() > 0) {
                        title += " ";
                    }
                    shareText = title + item.uri;
                } else {
                    shareText = title;
                }
            } else {
                // doesn't have a title
                title = item.uri;
                // A null or empty URI leaves shareText empty, so only the format string's own text
                // remains.
                if ((title != null) && (title.length() > 0)) {
                    // try to use the URI
                    shareText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, shareText);
    }

    /**
     * Stores the request as pending, then checks the storage permission. When it is missing,
     * either a rationale dialog or a direct system request follows, and the answer arrives in
     * onRequestPermissionsResult under the same request code. When it is already granted, codes 1,
     * 2 and 3 go straight to setTrackAsSound. The pending fields are cleared only on this granted
     * path or by the dialog's refusal paths.
     */
    private void setSoundWithStoragePermission(final int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog's OK starts the system request; Cancel, any other button or
            // dismissing the dialog drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio353258.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                                return;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        switch (requestCode) {
            case 1:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing how old it may be
     * in milliseconds. The loaded and not-loaded broadcasts that follow are handled by
     * PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.ralvitro.ardila.Audio353258.PlaylistManager.action.LOAD", null, this,
                Audio353258_PlaylistManager.class);
        intent.putExtra("com.ralvitro.ardila.PlaylistManager.extra.FILENAME", "Audio353258_playlist.json");
        intent.putExtra("com.ralvitro.ardila.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a stream. The title gets the current song on its own paragraph:
     * item "Radio" and song "Tune" give "Radio", a blank line, then "Tune". The stream block lists
     * status, current and unique listeners, peak, maximum and bitrate, one per line. Artist, album
     * and year are blanked so those sections hide.
     */
    private void fillStreamTrackInfo(AudioItem item, TrackMetadata2 data) {
        String shoutcastInfo;
        // Compared by identity with the shared empty instance; empty or null metadata gives just
        // the item title and no stream block.
        if (data != null && data != TrackMetadata2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = data.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + data.getSongTitle() : item.title;
            shoutcastInfo = new StringBuilder()
                    .append(getString(data.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    data.currentListeners, data.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    data.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    data.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                    data.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showStreamMetadata(final AudioItem audioItem, final TrackMetadata2 data) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // The dialog work is posted to the main-thread handler instead of running on the
            // calling thread.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed first so it does not stay under the info
                    // dialog.
                    removeDialog(3);
                    fillStreamTrackInfo(audioItem, data);
                    trackInfoScrollY = 0;
                    prepareAlbumArt();
                    // Must be set before showDialog, because onPrepareDialog only fills the view
                    // while this flag is true.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * Called by the track-info helpers before they fill the fields: the fetch is over, so task
     * and item are cleared as showStreamMetadata does.
     */
    void clearPendingTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * New track info starts at the top of the dialog.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * The dialog shows the playlist's cover image, if it has one.
     */
    void prepareAlbumArt() {
        // A null playlist or one without cover art leaves this null, and onPrepareDialog then
        // hides the album art view.
        trackInfoArt = playlist != null ? playlist.coverArt : null;
    }

    /**
     * SEQUENTIAL shows the shuffle icon with the secondary tint. SHUFFLE keeps the current
     * drawable and switches to the control tint. Any other mode gets the sequential look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryControlColor;
                    break;
                case SHUFFLE:
                    color = controlColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, shuffling when the
     * mode is SHUFFLE. It then redraws the indicator and rows, stores the mode's name under
     * "PLAYLIST_MODE" and shows the optional message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's copy is shuffled only when there is no local playlist or its order
            // differs from the local one, so a playlist whose order already matches is not
            // shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // Rows are redrawn because a shuffle changes the order in which they are listed.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getPlaylistMode reads the new name right away.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon with the secondary tint. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the repeat icon, both with the control tint. Any other mode looks like OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryControlColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = controlColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = controlColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service, the local playlist, the indicator and the "REPEAT_MODE" preference all receive
     * the same mode, so the menu, indicator and playback agree.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the button constant; pressing
        // back or touching outside the dialog calls the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown only while the service is playing this playlist; otherwise play is shown.
     * Exactly one of the two is visible, and the other is GONE. Views are looked up lazily
     * when not cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        // Pause is shown only when playback is running for this screen's playlist. Playback of
        // another playlist shows the play button.
        if (playing && isPlayingThisPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean cacheFileExists(String fileName) {
        // False for a missing cache service or a null or empty name; otherwise it checks whether
        // the cache service's path for the name exists on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Runs a fresh CacheUpdateTask, cancelling one still running, so onStop can cancel it.
     */
    private void startCacheSync() {
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
        }
        cacheUpdateTask = new CacheUpdateTask();
        cacheUpdateTask.activity = this;
        cacheUpdateTask.execute();
    }

    /**
     * A null URI is never "new". Any other URI is new unless it equals lastBadUrl.
     */
    private boolean isNewTrackUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    private static String formatTime(int millis) {
        // Formats a position or duration given in milliseconds.
        return TimeFormat.format(millis);
    }

    /**
     * Stores the pending request and asks the user to continue. OK opens the system write-settings
     * screen for this package with request code 50, and onActivityResult picks the request up from
     * there. Cancel, any other button or dismissing the dialog drop it.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ralvitro.ardila"));
                        startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    // hands the given playlist to the service, keeping the service's current track selected in it
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The rest of this step keeps the service's current track selected when it
                // receives the new playlist.
                Playlist.logDebug();
                // When the contents differ but it is the same playlist, the current track is
                // looked up in the new playlist. A different playlist with different contents
                // makes the method return without touching the service.
                if (!servicePlaylist.isSameContent(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept if it still points at the service's current
                    // item. Otherwise the item is searched in the new playlist, first as an item
                    // and then by URI, so a track whose entry changed but whose URI stayed the
                    // same is still found.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new playlist leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state before it is handed
                // over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void showToast(final String text) {
        // Empty or null text is ignored; otherwise the single cached toast gets the new text and
        // is shown again.
        if (text != null && text.length() > 0) {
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
     * With -1 the control colour comes from the toolbar theme's primary colour, and it stays
     * unchanged when there is no toolbar theme. The secondary colour is derived from the theme and
     * the control colour. Called with -1 from onCreate, and with the text colour from
     * onToolbarSwatchReady.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                controlColor = color;
            }
        } else {
            controlColor = color;
        }
        secondaryControlColor = controlColor;
        int toolbarTheme = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryControlColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), controlColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(controlColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(controlColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(controlColor);
        }
    }

    /**
     * Checks, in this order, that external storage is mounted, that there is a playlist, that the
     * index is valid, that the item is not a live stream, and that a ringtone request has
     * telephony. The first failing check shows a long toast. If all pass, SetRingtoneService
     * receives the item, the playlist folder and the sound type.
     */
    private void setTrackAsSound(int trackIndex, int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ralvitro.ardila.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ralvitro.ardila.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ralvitro.ardila.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Without an adapter row at the index, or without a bound service, only the playlist's
        // current index changes.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ralvitro.ardila.extra.TRACK_INDEX", index);
            // The play request goes through startService, so it reaches the service whether or not
            // this screen is bound yet.
            startService(intent);
            // Cleared so that the next updateSeekBar takes the title from the service's
            // now-playing text.
            trackTitleView = null;
            if (!isAudioServiceBound) {
                bindRequested = true;
                // When not yet bound, binding with the same intent leads to onServiceConnected,
                // which refreshes the seek bar there.
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    private void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private static String getAudioEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their labels and throws for any other value; callers
     * in this class pass only those three.
     */
    private String getSoundTypeLabel(final int type) {
        int label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                label = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(label);
    }

    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.ralvitro.ardila.Audio353258.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio353258_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // The playlist to expand is built with the same storage key and the current shuffle and
        // repeat modes. It is handed to the manager before the service is started, so the service
        // works on it.
        builder.storageKey = "Audio353258/playlist_824058_714223_353258";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio353258_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ralvitro.ardila.PlaylistManager.extra.FILES_RES_ID", R.array.Audio353258_track_files);
        intent.putExtra("com.ralvitro.ardila.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio353258_track_titles);
        intent.putExtra("com.ralvitro.ardila.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio353258_track_descriptions);
        intent.putExtra("com.ralvitro.ardila.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio353258_track_types);
        intent.putExtra("com.ralvitro.ardila.PlaylistManager.extra.FILENAME", "Audio353258_playlist.json");
        // Asks the manager to expand the playlist from the track resource arrays and to save it as
        // JSON afterwards. The PLAYLIST_EXPANDED broadcast, or an ERROR_EXPANDING error, stops the
        // refresh animation started just below.
        intent.putExtra("com.ralvitro.ardila.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void updatePlaylistView() {
        // Does nothing until onCreate has found the recycler view.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio353258));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The scroll position comes from the activity's own preferences under "listIndex", written
        // by savePreferences; these are separate from the shared file used by getPrefs.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // A pending autoplay is acted on only once both a playlist and a service exist. It plays
        // when the service is stopped, or when it is paused on a different playlist, because &&
        // binds tighter than ||. Otherwise nothing is started.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The intent's index is consumed even when playback was not started, so it never
                // fires twice.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirstTrack) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayFirstTrack = false;
        }
    }

    private SharedPreferences getPrefs() {
        // One shared preferences file holds the shuffle and repeat modes; it is separate from the
        // per-activity preferences used for the list position.
        return getSharedPreferences("com.ralvitro.ardila.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            // When preferences exist the stored name, or OFF by default, is parsed. An unknown
            // name makes valueOf throw. The fallback to the playlist, then the service, then OFF
            // is reached only when preferences are null.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            // Same scheme as getRepeatMode, with SEQUENTIAL as the default and "PLAYLIST_MODE" as
            // the key.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void savePreferences() {
        if (layoutManager != null) {
            // Remembers the first fully visible row; -1, when no row is fully visible, is stored
            // as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // The player state and current index are written only when a playlist
                        // exists; the list position is written regardless.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when a service is bound, a playlist is loaded and the service's playlist
        // counts as the same one.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void stopTimeBlink() {
        if (timeBlinker != null && timeCurrentView != null) {
            timeBlinker.stop();
            // The blink may have left the label invisible, so it is shown again when blinking
            // stops.
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) there is no runtime write-settings grant to check, so the
        // answer is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // An unavailable TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
        // none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            // Expands the refresh item's action view; the flag below is cleared because the
            // request has been handled.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenActionReady = pending;
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            // Also resets the time label to "0:00"; used when the service reports Stopped.
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    private void updateSeekBar() {
        // Always looks the bar up again, since onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service plays this screen's playlist; otherwise it
            // is disabled and the listener and buttons are left as they are.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the cached title view has been
                    // cleared, for example by playTrack or onStop.
                    if (trackTitleView == null) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows "0:00" as the total time.
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(updateProgressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                    // The track may have stopped while this screen was away: time and title as on Stopped.
                    setCurrentTime("0:00");
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setStatusText("");
                    }
                }
                // Replaced on each call. User drags seek the service only while this playlist
                // plays, but the time label follows the thumb in every case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.ralvitro.ardila.Audio353258.PlaylistManager.action.SAVE", null, this,
                Audio353258_PlaylistManager.class);
        intent.putExtra("com.ralvitro.ardila.PlaylistManager.extra.FILENAME", "Audio353258_playlist.json");
        // The manager's current playlist is set before the save service is started, so this
        // playlist is the one written to the JSON file.
        Audio353258_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    private void updateModeIndicators() {
        // Both indicators read the stored modes, falling back as getPlaylistMode and getRepeatMode
        // describe.
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id carries the track index: 6 info, 1 ringtone,
     * 2 notification, 3 alarm, 4 share. onContextItemSelected decodes the same numbers. Ringtone
     * is offered only with telephony, and info only for a non-null item.
     * Groups 11 to 19 handle the cache and the player for the row.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        // Nothing is added for a missing playlist or an invalid index, so the menu stays empty.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtone && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            // Download actions only for downloadable rows; resume, pause and stop only for the
            // row the service is playing or paused at in this playlist.
            boolean downloadable = item != null && item.isDownloadable();
            // isPlayingThisPlaylist is evaluated first and checks audioService, so the service's
            // playlist is only read when a service exists.
            boolean currentRow = isPlayingThisPlaylist() && audioService.getPlaylist().getCurrentIndex() == index;
            if (downloadable) {
                menu.add(11, index, 0, R.string.audio_context_menu_download);
                menu.add(12, index, 0, R.string.audio_context_menu_enqueue);
                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            }
            menu.add(14, index, 0, R.string.audio_context_menu_play);
            if (currentRow && audioService.isPaused()) {
                menu.add(15, index, 0, R.string.audio_context_menu_resume);
            }
            if (currentRow && audioService.isPlaying()) {
                menu.add(16, index, 0, R.string.audio_context_menu_pause);
                menu.add(17, index, 0, R.string.audio_context_menu_stop);
            }
            menu.add(18, index, 0, R.string.audio_context_menu_reset_progress);
            if (downloadable) {
                menu.add(19, index, 0, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio353258_activity_title);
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
        // The possible parent screens are read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the string "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when asking for the write settings permission
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // The flow continues to the storage permission step only while a request is still
                // pending; a refusal drops it.
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    setSoundWithStoragePermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands this screen's playlist to the service and sends the play action with
                // the current index, or 0 when there is no playlist, and player type 0. A missing
                // service makes the click do nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ralvitro.ardila.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ralvitro.ardila.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    // While the service plays this playlist, previous and next are sent to the
                    // service. Otherwise only the local current index moves and the rows are
                    // redrawn, so the highlight changes without starting playback.
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    // Toggles between sequential and shuffle, announcing the new state with a
                    // toast.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, announcing
                    // each change.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track index from onCreateContextMenu; -1 is passed on to the
        // superclass.
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean changed = false;
                // Groups 1 to 3 go through write-settings first and then storage permission, with
                // the request code equal to the group. Group 4 shares. Groups 11 to 19 use the
                // labelled switch: an unlabelled break leaves only the inner switch and returns
                // true after the analytics calls, while "break groups" leaves both and returns
                // true at the end.
                groups: switch (groupId) {
                    case 1:
                        // A disabled sound option falls through to the shared return true without
                        // doing anything.
                        if (allowRingtone) {
                            if (canWriteSettings()) {
                                setSoundWithStoragePermission(1, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (allowNotificationSound) {
                            if (canWriteSettings()) {
                                setSoundWithStoragePermission(2, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (allowAlarmSound) {
                            if (canWriteSettings()) {
                                setSoundWithStoragePermission(3, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (allowShare) {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(itemId);
                                if (audioItem != null) {
                                    String shareText = getShareText(audioItem);
                                    // The share text falls back to "listening to" plus the app
                                    // label only when the formatted text comes out empty.
                                    String text = shareText.length() == 0
                                            ? getString(R.string.listening_to, AppLabel.getLabel(this, appLabelId)) : shareText;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default: {
                        switch (groupId) {
                            case 11:
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(itemId);
                                    // Download with autoplay: a PendingIntent to AudioService's
                                    // PLAY action carries the track index, playlist id, manager
                                    // prefix, title and a second PendingIntent that loads the
                                    // saved playlist JSON. It is then handed to the cache
                                    // service's download, or sent in a DOWNLOAD intent when the
                                    // cache service is not bound.
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        // Fresh request codes from IdGenerator keep each
                                        // PendingIntent from matching, and so reusing, an earlier
                                        // one with an equal intent.
                                        int requestCode = IdGenerator.next();
                                        Playlist currentPlaylist = playlist;
                                        String title = audioItem.title;
                                        Intent playIntent = new Intent("com.ralvitro.ardila.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("com.ralvitro.ardila.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.ralvitro.ardila.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.ralvitro.ardila.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.ralvitro.ardila.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio353258_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.ralvitro.ardila.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Audio353258_PlaylistManager.newLoadIntent(this,
                                                "Audio353258_playlist.json");
                                        playIntent.putExtra("com.ralvitro.ardila.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (autoplayIntent != null) {
                                            if (audioCacheService != null) {
                                                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.ralvitro.ardila.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.ralvitro.ardila.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("com.ralvitro.ardila.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.ralvitro.ardila.extra.AUTOPLAY_INTENT", autoplayIntent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        // Reached only when PendingIntent.getService returned
                                        // null.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;
                            case 12:
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(itemId);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        // Queues the download without autoplay, either directly or
                                        // through a DOWNLOAD intent with AUTOPLAY false when the
                                        // cache service is not bound.
                                        if (audioCacheService != null) {
                                            audioCacheService.enqueueDownload(audioItem.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.ralvitro.ardila.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.ralvitro.ardila.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.ralvitro.ardila.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            case 13:
                                // Cancelling needs a bound cache service; otherwise nothing
                                // happens.
                                if (playlist != null && audioCacheService != null) {
                                    AudioItem audioItem = playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        audioCacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            case 14:
                            case 15:
                                // Play and resume both restart the track through playTrack.
                                playTrack(itemId);
                                break;
                            case 16:
                                // Pause and stop act only when the row is the current track of the
                                // playlist the service is playing.
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                    audioService.startPosition = 0;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            case 17:
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                    audioService.startPosition = 0;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            case 18:
                                if (audioService != null && playlist != null) {
                                    // On the current row the service seeks to 0 and the stored
                                    // progress is cleared. On other rows only the stored progress
                                    // is cleared, which needs a bound cache service. Rows are
                                    // redrawn when something changed.
                                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                        audioService.startPosition = 0;
                                        audioService.setAutoPlay(false);
                                        audioService.seekTo(0);
                                        if (audioCacheService != null) {
                                            audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                                        }
                                        changed = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            case 19:
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        // Deletes the cached file directly, or through a DELETE
                                        // intent when the cache service is not bound.
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteItem(audioItem.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.ralvitro.ardila.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.ralvitro.ardila.extra.FROM_URI", audioItem.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        getAudioEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.source.isLive();
                    // The item is stored before showDialog(3), because onPrepareDialog for the
                    // progress dialog reads it to start the fetch.
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio353258_activity_title);

        final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout's own ids in place, so lookups such as
            // R.id.music_controls find the inflated controls.
            viewStub.setInflatedId(View.NO_ID);
            // A failed inflation hides the stub, and each control lookup below then finds nothing
            // and is skipped.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev_button = (ImageButton) findViewById(R.id.prev);
        if (prev_button != null) {
            prev_button.setOnClickListener(this);
        }
        ImageButton next_button = (ImageButton) findViewById(R.id.next);
        if (next_button != null) {
            next_button.setOnClickListener(this);
        }
        ImageButton indicator_shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator_shuffle != null) {
            indicator_shuffle.setOnClickListener(this);
        }
        ImageButton indicator_repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicator_repeat != null) {
            indicator_repeat.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not change its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appLabelId == -1) {
            appLabelId = AppLabel.getLabelRes(this);
        }
        boolean is_showing_track_info;
        // Restores the track-info dialog state, status text and refresh-action flags. A pending
        // track-info item counts as the dialog showing when the load age is chosen below.
        if (bundle != null) {
            is_showing_track_info = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = is_showing_track_info;
            lastBadUrl = bundle.getString("LastBad7Html");
            trackInfoItem = bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                is_showing_track_info = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            trackInfoArt = bundle.getString("TrackInfoArt");
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            is_showing_track_info = false;
        }
        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirstTrack = false;
        // When the manager is idle, an expandable playlist is loaded from its saved JSON,
        // accepting one up to 86,400,000 ms (one day) old, or with age 0 while the track-info
        // dialog is showing or being fetched. A non-expandable playlist is built straight from the
        // resource arrays and shown right away.
        if (!Audio353258_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio353258_track_types, R.array.Audio353258_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                startPlaylistLoad(!showingTrackInfo && !is_showing_track_info ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.storageKey = "Audio353258/playlist_824058_714223_353258";
                Playlist.PlaylistExpander expander = builder.withResources(this, R.array.Audio353258_track_files,
                        R.array.Audio353258_track_titles, R.array.Audio353258_track_descriptions,
                        R.array.Audio353258_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();

                updatePlaylistView();
            }
        } else {
            // While the manager is busy, no new request is made. Only a fresh start recomputes
            // expandability, and an expansion in progress shows the refresh animation.
            if (bundle == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio353258_track_types,
                        R.array.Audio353258_track_files);
            }
            if (Audio353258_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdsHelper.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes the control colours come from the toolbar theme until onToolbarSwatchReady
        // supplies a colour.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // The track-info dialog is built once around trackInfoView. OK and cancel both
                // clear showingTrackInfo, so it is not shown again after recreation.
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and removes the dialog,
                // so the next showDialog(3) builds a new one and starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing on, the share item always shows as an action with the share icon; otherwise
        // it is removed from the menu.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needed, and an animation requested before the menu
        // existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdsHelper.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Stops a running metadata task so that it does not report to this screen after it is
        // destroyed.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // Always shows the no-current-track toast and counts as handled.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so updatePlaylistView can scroll
                // back to it when the expanded playlist arrives.
                savePreferences();
                expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat choices count as handled only when a playlist exists; otherwise the item
                // is passed to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String currentText = "";
                // With a track loaded, the text comes from the service's now-playing text, unless
                // it is the no_track string, and the current item's URI is added when it shows
                // URLs. Otherwise the local current item is formatted by getShareText.
                if (audioService != null && audioService.hasTrack()) {
                    final String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        currentText = getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl()) {
                        if (currentText.length() > 0) {
                            currentText = currentText + " ";
                        }
                        currentText = currentText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    currentText = getShareText(playlist.getCurrentItem());
                }
                String shareText = currentText.length() == 0
                        ? getString(R.string.listening_to, AppLabel.getLabel(this, appLabelId)) : currentText;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // The mode is applied, but the item still goes on to the superclass because
                // handled stays false.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position and player state each time the screen leaves the foreground.
        savePreferences();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Filled only while showingTrackInfo is set, so a recreated dialog whose flag was
            // cleared keeps its old contents.
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title is replaced by the track_has_no_title text.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                final ImageView albumArt = trackInfoView.findViewById(R.id.album_art);
                if (albumArt != null) {
                    if (trackInfoArt != null && trackInfoArt.length() > 0) {
                        albumArt.setVisibility(View.VISIBLE);
                        // The cover URL is loaded into the view by AlbumArtTask; without a URL the
                        // view is hidden.
                        new AlbumArtTask(albumArt).execute(trackInfoArt);
                    } else {
                        albumArt.setVisibility(View.GONE);
                    }
                }
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream and description follow the same rule: heading, line
                // and text are visible only when the value is non-empty, and gone otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollview = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            // The saved scroll is applied in a posted runnable so that it runs
                            // after the dialog's layout has measured the text.
                            scrollview.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Live streams use MetadataTask unless the URI equals lastBadUrl, in which case empty
            // metadata is shown. Assets are read through AssetMetadataTask. Everything else goes
            // to StreamMetadataTask.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.source.isLive()) {
                    if (isNewTrackUrl(item.uri)) {
                        trackInfoItem = item;
                        PlaylistLoadCallback callback = new PlaylistLoadCallback(this, item);
                        MetadataTask task = new MetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                        return;
                    }
                    showStreamMetadata(item, TrackMetadata2.empty());
                    return;
                }
                trackInfoItem = item;
                TrackInfoCallback callback = new TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(callback);
                    trackInfoTask = task;
                    try {
                        String uri = item.uri;
                        String folder = playlist.folder;
                        // Asset paths are prefixed by the playlist folder when it is not empty:
                        // folder "music" and URI "a.mp3" give "music/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException ex) {
                        // When the asset cannot be opened, the pending state is cleared and
                        // ResetTrackTask is posted with the item.
                        ex.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new ResetTrackTask(this, item));
                        }
                        return;
                    }
                }
                StreamMetadataTask task = new StreamMetadataTask(callback);
                trackInfoTask = task;
                task.execute(item.uri);
                return;
            }
            // Without a track to inspect, TrackInfoErrorTask is posted.
            if (handler != null) {
                handler.post(new TrackInfoErrorTask(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                // Checks the submenu item matching the stored shuffle mode: SEQUENTIAL checks
                // "off" and any other mode checks "on".
                final MenuItem checkedShuffleItem = shuffleMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedShuffleItem != null) {
                    checkedShuffleItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                // Defaults to the "off" item, so any mode other than ONE_TRACK or ALL_TRACKS
                // checks "off".
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem checkedRepeatItem = repeatMenu.findItem(checkedId);
                if (checkedRepeatItem != null) {
                    checkedRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 are the requests made by setSoundWithStoragePermission and go on only
        // when the first result is a grant. Other codes go to the superclass. The pending request
        // is cleared in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react here. An already expanded status expands again, and a
        // saved status reloads the JSON, accepting one up to one day old.
        if (playlistIsExpandable) {
            AdsHelper.refresh();
            final PlaylistStatus status = Audio353258_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Recorded when the activity is being recreated for a configuration change; onPause clears
        // it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // A pending fetch is saved so the recreated screen knows track info was being loaded.
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog at save time, so the restored dialog
        // opens where the user left it.
        if (showingTrackInfo && trackInfoView != null) {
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
        bundle.putString("TrackInfoArt", trackInfoArt);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        // Binds with a START action and player type 0. bindRequested prevents a second bind before
        // the connection callback arrives.
        if (!isAudioServiceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.ralvitro.ardila.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ralvitro.ardila.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!isCacheServiceBound) {
            // The returned flag records whether the bind was accepted, so onStop unbinds only an
            // accepted bind.
            isCacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Playback broadcasts: state, now-playing text, position, track change and error, all
            // handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.ralvitro.ardila.broadcast.STATE_CHANGED");
            filter.addAction("com.ralvitro.ardila.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ralvitro.ardila.broadcast.POSITION_CHANGED");
            filter.addAction("com.ralvitro.ardila.broadcast.TRACK_CHANGED");
            filter.addAction("com.ralvitro.ardila.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralvitro.ardila.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ralvitro.ardila.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Playlist manager broadcasts: loaded, not loaded, saved, expanded and error.
            IntentFilter filter = new IntentFilter("com.ralvitro.ardila.Audio353258.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralvitro.ardila.Audio353258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralvitro.ardila.Audio353258.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralvitro.ardila.Audio353258.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralvitro.ardila.Audio353258.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            // Cache broadcasts: status change, downloaded, deleted and loaded; each one redraws
            // the rows.
            IntentFilter filter = new IntentFilter("com.ralvitro.ardila.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ralvitro.ardila.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ralvitro.ardila.AudioCache.broadcast.DELETED");
            filter.addAction("com.ralvitro.ardila.AudioCache.broadcast.LOADED");
            filter.addCategory("android.intent.category.DEFAULT");
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        // Refreshes the seek bar from an already bound service; on a first start the service
        // arrives later through onServiceConnected.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved as the screen stops, unless the manager is already
        // saving or expanding.
        if (playlistIsExpandable && !Audio353258_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        // Unbinding on either flag also undoes a bind that has been requested but not yet
        // connected.
        if (isAudioServiceBound || bindRequested) {
            unbindService(audioServiceConnection);
            isAudioServiceBound = false;
            bindRequested = false;
        }
        if (isCacheServiceBound) {
            unbindService(cacheServiceConnection);
            isCacheServiceBound = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Cached views are cleared so the next start looks them up again and rewrites the title.
        trackTitleView = null;
        seekBar = null;
        // A paused service starts the blinking again on the next bind.
        stopTimeBlink();
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            // The swatch colour becomes the background of the music controls, and the text colour
            // becomes the control tint through applyThemeColors.
            toolbarSwatchColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered from onStart to onStop for the ringtone service's set and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Compares the action with the set broadcast and then with the error broadcast.
            if (!"com.ralvitro.ardila.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ralvitro.ardila.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Decided before the playlist field is replaced. The service is updated only when it
            // exists and either holds no playlist or holds one that matches this screen's current
            // playlist, so a service playing another playlist keeps it.
            boolean updateService = true;
            if ("com.ralvitro.ardila.Audio353258.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                // The stored modes are applied to the loaded playlist, so the saved JSON cannot
                // override the user's current shuffle and repeat choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio353258_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing the service, redrawing rows and indicators, and saving all happen
                    // before the seek bar refresh, so the refresh sees the new playlist.
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIndicators();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // A service already paused on this playlist gets the blinking time label, as
                    // on bind.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
                return;
            }
            if ("com.ralvitro.ardila.Audio353258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the playlist is expanded from resources
                // instead.
                expandPlaylist();
                return;
            }
            if ("com.ralvitro.ardila.Audio353258.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same decision as for a loaded playlist, but the expanded playlist is not saved
                // here, and the refresh animation is stopped whether or not a playlist arrived.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio353258_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            if (!"com.ralvitro.ardila.Audio353258.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ralvitro.ardila.Audio353258.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ralvitro.ardila.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for an unknown status name. Only an expanding error has an
                    // effect, stopping the refresh animation; saving and loading errors change
                    // nothing here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Any cache change redraws the rows; a loaded cache file also brings the rows' cache state in
     * line with the files and the player.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any cache broadcast redraws the rows, since download or deletion changes what each
            // row shows.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            if ("com.ralvitro.ardila.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startCacheSync();
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this screen's playlist, so
            // another screen's playback does not change these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.ralvitro.ardila.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ralvitro.ardila.extra.STATE");
                intent.getIntExtra("com.ralvitro.ardila.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button and new title and resets the time to zero.
                    // Stopped resets the bar and blanks the title unless it is the no_track
                    // string. Playing refreshes the bar, which restarts the one-second updates.
                    // Paused shows play and starts blinking.
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change, so the playing row's look follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.ralvitro.ardila.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra moves the bar to 0.
                    int position = intent.getIntExtra("com.ralvitro.ardila.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                }
                return;
            }
            if ("com.ralvitro.ardila.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ralvitro.ardila.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. A non-empty text is
                // blanked while the service is stopped and the title is not the no_track string.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setStatusText(text);
                return;
            }
            if (!"com.ralvitro.ardila.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ralvitro.ardila.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves it as is.
                String errorMessage = intent.getStringExtra("com.ralvitro.ardila.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Runs on a background thread and reconciles each playlist entry's cache record with the files
     * on disk and with playback. The result tells onPostExecute whether rows need redrawing. It
     * reads the activity's fields directly, and startCacheSync sets activity before execute.
     */
    final class CacheUpdateTask extends AsyncTask
    {
        Audio353258 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Both network policies are read once per run and apply to every row.
                boolean cacheAllowed = NetworkPolicy.shouldKeepCache();
                boolean autoDownloadAllowed = NetworkPolicy.shouldResumeQueued();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Only with this screen's playlist playing is the service's current item used;
                    // otherwise the empty item is compared.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    updated = false;
                    // isCancelled is checked on every row, so cancellation stops the loop at the
                    // next row.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if (activity.audioCacheService.isItemLoaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.fileCached) {
                                    // An entry marked as cached whose file is missing, or for
                                    // which caching is not allowed, is marked not downloaded.
                                    if (!(cacheAllowed && activity.cacheFileExists(cacheItem.cacheFileName))) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.ItemStatus.DOWNLOADED) {
                                    if (cacheAllowed && activity.cacheFileExists(cacheItem.cacheFileName)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.ItemStatus.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.ItemStatus status = cacheItem.status;
                                // Queued entries are sent to the download queue again when the
                                // policy allows it and the item is a downloadable, non-live track.
                                if (autoDownloadAllowed && status == CacheItem.ItemStatus.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        activity.audioCacheService.enqueueDownload(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.ItemStatus.PLAYING || status == CacheItem.ItemStatus.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.ItemStatus.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current track's status follows the service: streaming or playing
                            // while playing, PAUSED while paused. Any other state leaves the
                            // status alone and goes on to the next row.
                            if (playingThisPlaylist && isCurrent) {
                                AudioCacheService cacheService;
                                CacheItem.ItemStatus newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService = activity.audioCacheService;
                                        newStatus = CacheItem.ItemStatus.STREAMING;
                                    } else {
                                        cacheService = activity.audioCacheService;
                                        newStatus = CacheItem.ItemStatus.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService = activity.audioCacheService;
                                    newStatus = CacheItem.ItemStatus.PAUSED;
                                }
                                cacheService.setItemStatus(uri, newStatus);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a bound playback service, only the cached flag and the DOWNLOADED
                    // status are checked against the files; rows that already agree are skipped.
                    int count = activity.playlist.size();
                    updated = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isItemLoaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.fileCached) {
                                    if (cacheAllowed && activity.cacheFileExists(cacheItem.cacheFileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.ItemStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAllowed && activity.cacheFileExists(cacheItem.cacheFileName)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.ItemStatus.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return updated;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a boxed boolean, so the cast and unboxing hold. Rows
            // are redrawn only when something changed, the task was not cancelled and the list
            // still exists.
            Boolean isUpdated = (Boolean) result;
            if (!isCancelled() && isUpdated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
