/*
 * Loads, expands and saves a playlist on an IntentService worker thread, keeping the latest result
 * in a static field. Progress is stored as a status name in SharedPreferences, which other
 * components poll through readStatus and the is... helpers. Each action ends with a local
 * broadcast: loaded, not loaded, expanded, saved, or an error that carries the current status.
 * Expanding needs currentPlaylist to be set first, normally by a load, and it can chain into a
 * save. A cancel intent is caught in onStartCommand on the main thread, which flags the service
 * and cancels the live loader or expander; the worker checks these after its work finishes.
 */
package com.ralvitro.ardila;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio353246_PlaylistManager extends IntentService {

    /**
     * Static, so it is shared by every instance of the service and reachable through
     * getCurrentPlaylist/setCurrentPlaylist. A successful load or expand replaces it, and expand
     * and save use it as their input.
     */
    private static Playlist currentPlaylist;
    
    /**
     * In-memory copy of the last status written by setStatus. It is read by broadcastError and
     * onDestroy, which runs on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Created in onCreate, which must run before any broadcast is sent.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the main thread (onStartCommand, onDestroy) cancels whatever loader or
     * saver the worker most recently stored here.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent, and stays true for the rest of this service instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Actions accepted by onHandleIntent; ACTION_CANCEL is acted on in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.ralvitro.ardila.Audio353246.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.ralvitro.ardila.Audio353246.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.ralvitro.ardila.Audio353246.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.ralvitro.ardila.Audio353246.PlaylistManager.action.CANCEL";

    /**
     * Actions of the local broadcasts this service sends back.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.ralvitro.ardila.Audio353246.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.ralvitro.ardila.Audio353246.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.ralvitro.ardila.Audio353246.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.ralvitro.ardila.Audio353246.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = "com.ralvitro.ardila.Audio353246.PlaylistManager.broadcast.ERROR";

    /**
     * Intent extra keys shared by the incoming intents and the outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.ralvitro.ardila.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ralvitro.ardila.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.ralvitro.ardila.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ralvitro.ardila.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.ralvitro.ardila.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ralvitro.ardila.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralvitro.ardila.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralvitro.ardila.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralvitro.ardila.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Builds an intent that loads the named playlist file without an age limit.
     * 
     * @param filename
     *            filename of the playlist to load.
     * @return intent
     */
    static Intent createLoadIntent(final Context context,
    		final String filename) {
        // Names this class explicitly, so the intent reaches this service directly.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio353246_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist; without this extra,
        // onHandleIntent would default to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {        
    	// Stored in the field before loading so that a cancel arriving on the main thread can
    	// reach this loader.
    	storage = new Playlist.PlaylistLoader();
    	Playlist playlist = null;
    	final Playlist.PlaylistLoader loader = storage;
    	if (loader != null) {
    		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    		try {
                // Taken before the load, so the time the load itself takes does not add to the
                // computed age.
                final long now = System.currentTimeMillis();
    			loader.load(this, filename);
                // Returns null; a failure is stored as ERROR_LOADING, a cancel is left to the caller.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // nothing was loaded, so nothing more to do.
                    if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }

    			// check the time stamp on the loaded playlist data file
                final long age = now - loader.timestamp;
                // Example: with maxAgeMillis at one day, data stamped 25 hours ago is STALE, and
                // so is a timestamp in the future (negative age); 0 skips the check.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // create the playlist object from the loaded data
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService learns of the playlist before the caller sends its LOADED
                // broadcast.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
    		} catch (FileNotFoundException e) {
                // FileNotFoundException must be caught before IOException, its superclass, so that
                // a missing file gets its own NOT_FOUND status.
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
    			e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
    		}
    		// Only reached after an exception; both successful paths return earlier.
    		setStatus(status);
    	}   	
        return playlist;
    }  
    
	/**
	 * Reads the same preferences file and key that setStatus writes, and returns UNKNOWN if no
	 * status has ever been stored.
	 */
	static PlaylistStatus readStatus(final ContextWrapper owner) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = owner.getSharedPreferences("com.ralvitro.ardila.Audio353246.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

	/**
	 * Lets other code supply the playlist that a later expand or save will use, without loading
	 * one.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

	/**
	 * Updates both the field and the preferences; commit() writes synchronously, so pollers see
	 * the new status once this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences("com.ralvitro.ardila.Audio353246.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

	/**
	 * Sends whatever status was set last, so callers set the failure status first and receivers
	 * can tell which step failed. The filename and id are added only when present.
	 */
	private void broadcastError(final String filename, final String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }       
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
	static boolean isExpanding(final ContextWrapper owner) {
        // Because these checks read the persisted status, any component with a Context can call
        // them without binding to the service.
        return readStatus(owner) == PlaylistStatus.EXPANDING;
    }

	static boolean isLoadingOrExpanding(final ContextWrapper owner) {
        final PlaylistStatus status = readStatus(owner);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

	static boolean isSavingOrExpanding(final ContextWrapper owner) {
        final PlaylistStatus status = readStatus(owner);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Prefix shared by this service's action and broadcast names.
     * 
     * @return prefix
     */
    public static String getPrefsPackagePrefix() {
        return "com.ralvitro.ardila.Audio353246.PlaylistManager.";
    }
    
    public Audio353246_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio353246_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager keeps every broadcast inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Handles intents received by startService().
     * 
     * @param intent
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // Runs on the single worker thread, one intent at a time, in the order the intents were
        // queued.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before validation, so isLoadingOrExpanding already reports true while the
                // filename is checked and loaded.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                
                final Playlist playlist;
                // A null or empty filename fails at once, without creating a loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked after the load, so a cancel overrides whatever status loadPlaylist
                // stored; a cancelled expander left from an earlier expand also counts.
                if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return; 
                }
                
                // On success the static playlist is replaced, and the broadcast carries both the
                // filename and the new playlist id.
                if (playlist != null) {
                	if (playlist != null) {
                	     Intent broadcast = new Intent();
                	     broadcast.setAction(ACTION_PLAYLIST_LOADED);
                	     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                	     currentPlaylist = playlist;
                	     broadcast.putExtra(EXTRA_FILENAME, filename);
                	     broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                	     broadcastManager.sendBroadcast(broadcast);
                	}
                } else {
                    // Carries the status loadPlaylist left (STALE, NOT_FOUND or ERROR_LOADING) so
                    // the receiver can tell why nothing loaded.
                    Intent broadcast = new Intent();
               	    broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
               	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
               	    broadcast.putExtra(EXTRA_STATUS, status.name());
               	    broadcast.putExtra(EXTRA_FILENAME, filename);
               	    broadcastManager.sendBroadcast(broadcast);
               	}
              
            } else if (ACTION_EXPAND.equals(action)) {
                // Stored first so that isExpanding and the related checks report true while the
                // work is running.
                setStatus(PlaylistStatus.EXPANDING);
                
                // NOTE: a successful "load" should have already been executed on the input playlist
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return; 
                }
                // Captured before currentPlaylist is replaced, so the cancel and error broadcasts
                // name the input playlist.
                final String oldPlaylistId = currentPlaylist.id;
                
                // retrieve loading parameters from the intent
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                // Missing resource-id extras default to 0.
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A save is chained only when the flag is true and the filename is not empty; a
                // null filename passes this test and is then turned down by savePlaylist with
                // ERROR_SAVING.
                final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
                        false);
                
                Playlist playlist = null;

                // A cancel that arrived before expansion starts stops the work before any
                // resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // expand the playlist with the provided array resources
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        if (expander != null) {
                            // Arrays are read from the app's own resources.
                            final String files[] = resources.getStringArray(filesResId);
                            final String titles[] = resources.getStringArray(titlesResId);
                            final String descriptions[] = resources.getStringArray(descriptionsResId);
                            final String trackTypes[] = resources.getStringArray(trackTypesResId);
                            // seed the expander with a few of the fields from the
                            // old playlist
                            final Playlist.PlaylistExpander seeded = expander;
                            // The id and title go through the constructor, and these four fields
                            // are copied over, so the expanded playlist keeps the old one's
                            // metadata.
                            seeded.author = currentPlaylist.author;
                            seeded.description = currentPlaylist.description;
                            seeded.website = currentPlaylist.website;
                            seeded.coverArt = currentPlaylist.coverArt;
                            playlist = seeded.addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
				}
                // A cancel during addTracks/build throws away any result and reports the input
                // playlist's id.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return; 
                }
                
                if (playlist != null) {                	
                	// EXPANDED is stored before AudioService is told and before the broadcast is
                	// sent.
                	setStatus(PlaylistStatus.EXPANDED);
                    
                    // AudioService hears of the expanded playlist before the EXPANDED broadcast goes out.
                    AudioService.onPlaylistExpanded(playlist);
                	
                    if (playlist != null) {
                    	Intent broadcast = new Intent();
                    	broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    	// The expanded playlist becomes the current one, so a later ACTION_SAVE
                    	// saves it.
                    	currentPlaylist = playlist;
                    	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);                	
                    	broadcastManager.sendBroadcast(broadcast);
                    }
                    // The save runs on the same worker thread and moves the status from EXPANDED
                    // to SAVING, then to SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    // No playlist was built, for example when the resources were unavailable.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
                
            } else if (ACTION_SAVE.equals(action)) {
                // Overwritten by savePlaylist, which stores its own SAVING, SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                
                // NOTE: at the moment we only save when provided with a non-null filename.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                // Saves whatever playlist is current; savePlaylist turns down a null playlist or
                // filename.
                savePlaylist(currentPlaylist, filename);
               
            } else if (ACTION_CANCEL.equals(action)) {
                  // cancelling is handled in onStartCommand
            }
        }
    }
    
    /*
     * L I F E C Y C L E
     */
        
    @Override
    public void onDestroy() {
        // A loader that is loading is marked cancelled, but not while the stored status is SAVING,
        // so an ongoing save is left to finish.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isLoading() || storage.isSaving())) {
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // An expander that is still running or waiting to run is cancelled when the service goes
        // away.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }    

    @Override
    public int onStartCommand(final Intent intent, final int flags,
            final int startId) {
        // Runs on the main thread as soon as the intent arrives, before queued work finishes, so a
        // cancel reaches the running loader or expander at once.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf(); // will cause onDestroy to be called
            }
        }
        // Every intent, a cancel included, is still queued for onHandleIntent, which does nothing
        // with ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

	private void savePlaylist (final Playlist playlist, final String filename) {
        // Rejects a missing playlist or an empty name before touching storage.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the stored loader with one holding the playlist, so cancel and onDestroy see
        // the saver instead of an earlier loader.
        storage = new Playlist.PlaylistLoader(playlist);
        if (storage != null) {
            try {
                storage.save(this, filename);
                // SAVED is stored before the broadcast, so a receiver that polls readStatus sees
                // the final state.
                setStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);                	
                broadcastManager.sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
}
