/*
 * Turns start commands and bound calls into MediaPlayer work for one playlist and reports every
 * step as a local broadcast. onStartCommand sends each action to play, pause, stop or playTrack;
 * playTrack builds a new MediaPlayer for each track and prepares it asynchronously, and the
 * player's onPrepared, onCompletion and onError callbacks carry playback on from there. The fields
 * player, prepared, currentItem and startPosition describe one track and are always cleared
 * together by releasePlayer. Every state change goes through setState, which also keeps the
 * playlist's playerState and the foreground notification in step. Playlist managers reach the
 * running service through the static instance, and their hooks post to the main thread before
 * touching it.
 */
package com.ralvitro.ardila;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one Playlist with a MediaPlayer. The screens bind it with the START action
 * (the binder is a CacheBinder), hand it their playlist with setPlaylist and control it with the
 * PLAY, PAUSE, STOP, PREV and NEXT start commands. Every change is reported as a local broadcast
 * in category DEFAULT. A foreground notification runs while a track prepares or plays.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Player states; STATE_CHANGED carries the name in its STATE extra
     */
    public enum PlaybackState {
        Preparing,
        Stopped,
        Paused,
        Playing
    }

    /**
     * The actions are private; clients get them from getPlayAction and the other getters and put
     * them on the intents they start the service with.
     */
    private static final String ACTION_PLAY = "com.ralvitro.ardila.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.ralvitro.ardila.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.ralvitro.ardila.audio.action.STOP";
    private static final String ACTION_PREV = "com.ralvitro.ardila.audio.action.PREV";
    private static final String ACTION_NEXT = "com.ralvitro.ardila.audio.action.NEXT";

    /**
     * TRACK_INDEX, PLAYLIST_ID and PLAYLIST_LOAD_INTENT are read only from PLAY; PLAYER_TYPE is
     * read from any command and echoed in every STATE_CHANGED.
     */
    private static final String EXTRA_TRACK_INDEX = "com.ralvitro.ardila.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.ralvitro.ardila.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.ralvitro.ardila.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.ralvitro.ardila.extra.PLAYLIST_LOAD_INTENT";

    /**
     * Used both for the channel created on Android O and later and for every notification built in
     * setState.
     */
    private static final String CHANNEL_ID = "audio_player";
    /**
     * Every startForeground call uses this id, so a new title replaces the notification rather
     * than adding one.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running service, for the static playlist hooks called by the playlist managers
     */
    private static AudioService instance;

    /**
     * Position in milliseconds at which the next prepared track starts; used once, then reset to 0
     */
    public int startPosition;

    /**
     * May be null until setPlaylist or a load hook supplies one; every command checks for that
     * before using it.
     */
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    /**
     * True only from onPrepared until the next releasePlayer; it guards every call that needs a
     * prepared player.
     */
    private boolean prepared;
    private AudioItem currentItem;
    /**
     * True while the current track comes over the network rather than from the app or a download
     */
    private boolean streaming;
    /**
     * Keeps the last PLAYER_TYPE given, so a command without that extra reuses the previous value
     * (0 at first).
     */
    private int playerType;
    /**
     * While true, a PLAY for a playlist this service does not hold plays once that list is loaded
     */
    private boolean autoPlay;
    /**
     * Set by play when it sends a load request and read by onPlaylistLoaded to recognise the list
     * and the track to start.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Lets the static onPlaylistLoaded and onPlaylistExpanded hooks reach this object.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android O; older versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, AppLabel.getLabel(this, AppLabel.getLabelRes(this)),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder holding this service only weakly.
        return new CacheBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an intent without an action does nothing, and the service simply stays
        // as it is.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            // Updated before the action runs so that the STATE_CHANGED broadcasts this command
            // causes carry the new type.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
                // STOP also ends the service, and onDestroy then releases whatever is left.
                stopSelf();
            } else if (ACTION_PREV.equals(action)) {
                // When previous() reports no move, the current track goes on unchanged.
                if (playlist != null && playlist.previous()) playTrack(playlist.getCurrentIndex());
            } else if (ACTION_NEXT.equals(action)) {
                // A MANUAL advance that reports no move leaves the current track playing.
                if (playlist != null && playlist.advance(Playlist.AdvanceType.MANUAL)) {
                    playTrack(playlist.getCurrentIndex());
                }
            }
        }
        // The system does not recreate the service after killing it; playback resumes only through
        // a new command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        stopForeground(true);
        // Cleared only when it still points at this object, so a service created later is not lost
        // from the hooks.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    /**
     * Handles PLAY. A PLAY naming a playlist id this service does not hold (the one a finished
     * download sends) sends its PLAYLIST_LOAD_INTENT and plays once onPlaylistLoaded delivers that
     * list. Otherwise the TRACK_INDEX track of the held list plays (the first track when that is
     * -1); the track that is already current is resumed rather than restarted.
     */
    private void play(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Without TRACK_INDEX the held list's current track is meant, or -1 when there is no list.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : -1);
        // Also true when no list is held at all; the PLAY is then resolved by loading the named
        // list.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                // Example: PLAY with PLAYLIST_ID "b" and TRACK_INDEX 3 while list "a" is held
                // stores "b" and 3, and track 3 of "b" starts once onPlaylistLoaded delivers "b".
                pendingTrackIndex = index;
                autoPlay = true;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    sendError(e.getMessage());
                }
            }
            // Without a PLAYLIST_LOAD_INTENT such a PLAY is dropped.
            return;
        }
        // A direct PLAY replaces one still waiting for its playlist.
        autoPlay = false;
        // Example: TRACK_INDEX -1 or any out-of-range value becomes 0, the first track; with no
        // list held the index stays as it is and playTrack stops.
        if (playlist != null && !playlist.isValidIndex(index)) index = 0;
        // The track counts as current only when the held item at index is the same item that is
        // loaded in the player.
        boolean isCurrent = playlist != null && playlist.isValidIndex(index)
                && AudioItem.areSame(currentItem, playlist.getItem(index));
        if (isCurrent && state == PlaybackState.Paused) {
            // Resumes the paused track; an unprepared one starts when onPrepared runs.
            if (prepared) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                setState(PlaybackState.Preparing);
            }
        } else if (!(isCurrent && isActive())) {
            playTrack(index);
        }
    }

    private void pause() {
        // A track that is still preparing is paused too: onPrepared then leaves it unstarted.
        if (state == PlaybackState.Playing) {
            // player is never null in Playing, because that state is set only after a player was
            // built and started.
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    /**
     * Makes the track at index of the held playlist current and starts preparing it; stops when
     * there is no such track. Asset tracks are read from the app's assets at
     * playlist.folder + "/" + item.uri, other tracks from item.uri.
     */
    private void playTrack(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            // Leaves a Stopped state and no current track, whether the list is missing or the
            // index is out of range.
            stop();
            return;
        }
        // Clears the old player and the old track's prepared flag, item and startPosition, so a
        // startPosition meant for this track must be given through seekTo after this point.
        releasePlayer();
        // The playlist's current index moves first so that NEXT, PREV and onCompletion advance
        // from this track.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        // The listeners are attached before prepareAsync so that neither onPrepared nor onError
        // can be missed.
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Preparing is set before the broadcasts so that the notification and the TRACK_CHANGED
        // receivers already see the new title from getNowPlayingText.
        setState(PlaybackState.Preparing);
        broadcast(new Intent("com.ralvitro.ardila.broadcast.TRACK_CHANGED"));
        broadcast(new Intent("com.ralvitro.ardila.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.ralvitro.ardila.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        try {
            // Reset first so an asset track never inherits the previous track's streaming flag.
            streaming = false;
            if (currentItem.isAsset()) {
                // Example: folder "songs" and uri "a.mp3" open the asset "songs/a.mp3"; the
                // descriptor is closed once the player has taken the source.
                try (AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.uri)) {
                    // Offset and length are passed because the descriptor can cover more than this
                    // one asset.
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                // A track downloaded into the shared cache plays from its file; any other streams.
                File cached = AudioCacheMap.downloadedCopy(currentItem.uri);
                streaming = cached == null;
                player.setDataSource(streaming ? currentItem.uri : cached.getPath());
            }
            // Returns at once; onPrepared or onError follows later, and the state stays Preparing
            // until then.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            // A source that cannot be opened or set stops playback and sends ERROR with the
            // exception's message.
            fail(e.getMessage());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Applies a position stored by seekTo before the track was ready, then clears it so the
        // next track starts at 0.
        if (startPosition > 0) mp.seekTo(startPosition);
        startPosition = 0;
        // If PAUSE came during preparation the state is Paused and the track stays unstarted until
        // a PLAY resumes it.
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * At the end of a track the playlist's automatic advance applies the repeat and shuffle rules:
     * ONE_TRACK plays the track again, ALL_TRACKS wraps to the first track, OFF stops after the last.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // When the AUTOMATIC advance reports no next track, playback stops and the player is
        // released.
        if (playlist != null && playlist.advance(Playlist.AdvanceType.AUTOMATIC)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The title is read before fail calls stop, because stop clears currentItem and the text
        // would then be empty.
        fail(getNowPlayingText() + ": playback error " + what + "/" + extra);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * Stops on a broken source. ERROR goes out after STATE_CHANGED, so the screens show the message
     * as the title after blanking it for the stop.
     */
    private void fail(String message) {
        stop();
        sendError(message);
    }

    private void sendError(String message) {
        broadcast(new Intent("com.ralvitro.ardila.broadcast.ERROR")
                .putExtra("com.ralvitro.ardila.extra.ERROR_MESSAGE", message));
    }

    /**
     * Does not change the state; each caller sets the state it needs afterwards.
     */
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        currentItem = null;
        startPosition = 0;
    }

    /**
     * Sets the state, mirrors it into the playlist's playerState, broadcasts it and shows the
     * foreground notification while preparing or playing
     */
    private void setState(PlaybackState newState) {
        state = newState;
        // Keeps a list handed out through getPlaylist showing the same state as the service.
        if (playlist != null) playlist.playerState = newState;
        broadcast(new Intent("com.ralvitro.ardila.broadcast.STATE_CHANGED")
                .putExtra("com.ralvitro.ardila.extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
        // startForeground is called again on every active state change, which refreshes the
        // notification text.
        if (isActive()) {
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(AppLabel.getLabel(this, AppLabel.getLabelRes(this)))
                    .setContentText(getNowPlayingText())
                    .setOngoing(true)
                    .build();
            startForeground(NOTIFICATION_ID, notification);
        } else {
            // Paused and Stopped drop foreground status and remove the notification.
            stopForeground(true);
        }
    }

    private void broadcast(Intent intent) {
        // Receivers in this app filter on category DEFAULT, so every broadcast carries it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public PlaybackState getState() {
        return state;
    }

    /**
     * @return True while playing or preparing
     */
    public boolean isActive() {
        return state == PlaybackState.Playing || state == PlaybackState.Preparing;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /**
     * @return True when the current track is played from the network
     */
    public boolean isStreaming() {
        // currentItem is checked because releasePlayer does not reset streaming.
        return currentItem != null && streaming;
    }

    /**
     * @return True while a track is preparing, playing or paused
     */
    public boolean hasTrack() {
        return currentItem != null;
    }

    /**
     * @return The current track's title, or "" without one
     */
    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : "";
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * @return The position in milliseconds, or -1 while unknown
     */
    public int getPosition() {
        // The player may be null or unprepared, so it is only asked once onPrepared has run.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * @return The duration in milliseconds, or -1 while unknown and for live streams
     */
    public int getDuration() {
        // currentItem is never null while prepared is true, since both are reset together by
        // releasePlayer.
        return prepared && !currentItem.source.isLive() ? player.getDuration() : -1;
    }

    /**
     * Seeks the current track. Before it is prepared the position is kept in startPosition.
     */
    public void seekTo(int position) {
        // Nothing current means nothing to seek, so no POSITION_CHANGED is sent in that case.
        if (prepared) {
            player.seekTo(position);
        } else if (currentItem != null) {
            startPosition = position;
        } else {
            return;
        }
        broadcast(new Intent("com.ralvitro.ardila.broadcast.POSITION_CHANGED")
                .putExtra("com.ralvitro.ardila.extra.SEEK_POSITION", position));
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands the service the list it plays from; the track playing now goes on playing. The list's
     * playerState takes the service's state.
     */
    public void setPlaylist(Playlist playlist) {
        // Neither the player nor currentItem changes here; the new list is used from the next
        // command on.
        this.playlist = playlist;
        if (playlist != null) playlist.playerState = state;
    }

    /**
     * @param autoPlay False drops a PLAY still waiting for its playlist to load
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a list the service reports sequential order and no repeat.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a list the mode is dropped.
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Called by a playlist manager (on its worker thread) with a list it loaded. A PLAY waiting for
     * that list's id plays now; otherwise a reload of the list being played replaces it.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Posting moves the work onto the main thread, where every other use of the service's
        // fields happens.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // instance is read when the runnable runs, so a service destroyed in the meantime
                // is skipped.
                AudioService service = instance;
                if (service == null || loaded == null) return;
                // A direct PLAY or setAutoPlay(false) clears autoPlay, so the loaded list then
                // only goes through keepInStep.
                if (service.autoPlay && service.pendingPlaylistId != null && service.pendingPlaylistId.equals(loaded.id)) {
                    service.autoPlay = false;
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    // An index that is not valid in the loaded list makes playTrack stop.
                    service.playTrack(service.pendingTrackIndex);
                } else {
                    service.keepInStep(loaded);
                }
            }
        });
    }

    /**
     * Called by a playlist manager (on its worker thread) when it has expanded a list, with the
     * expanded list
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // An expanded list is only adopted through keepInStep; it never starts playback.
                if (service != null && expanded != null) service.keepInStep(expanded);
            }
        });
    }

    /**
     * Adopts another instance of the list being played (same id) while a track is current. The
     * current track stays current: it is looked up in the new instance by item, then by uri; when
     * it is not there the held list is kept. Without a current track the held list is kept too:
     * the screens give the service their list themselves.
     */
    private void keepInStep(Playlist other) {
        // Nothing is adopted when no list is held, the same object comes back, no track is
        // current, or the lists differ by id.
        if (playlist == null || playlist == other || currentItem == null || !playlist.isSamePlaylist(other)) return;
        int index = other.indexOf(currentItem);
        if (index == -1) index = other.indexOfUri(currentItem.uri);
        if (index == -1) return;
        // The new instance is pointed at the playing track first, so NEXT, PREV and onCompletion
        // continue from there.
        other.setCurrentIndex(index);
        setPlaylist(other);
    }
}
