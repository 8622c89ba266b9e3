/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. A load reads a file through PlaylistLoader and
 * may reject it as stale. On success it keeps the playlist in a static field and passes it to
 * AudioService. An expand builds a larger playlist from four string-array resources around that
 * stored playlist, and may then save it. A save writes the stored playlist to a file. Progress and
 * outcomes are recorded as a PlaylistStatus, both in a volatile field and in private
 * SharedPreferences, so static helpers can check from any context whether work is under way.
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

import com.ralvitro.ardila.Playlist.PlaylistExpander;
import com.ralvitro.ardila.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio353266_PlaylistManager extends IntentService
{
  /**
   * Request actions. LOAD, EXPAND and SAVE are handled in onHandleIntent, while CANCEL is acted on
   * in onStartCommand before it reaches the worker queue.
   */
  private static final String ACTION_CANCEL = "com.ralvitro.ardila.Audio353266.PlaylistManager.action.CANCEL";

  private static final String ACTION_EXPAND = "com.ralvitro.ardila.Audio353266.PlaylistManager.action.EXPAND";

  private static final String ACTION_LOAD = "com.ralvitro.ardila.Audio353266.PlaylistManager.action.LOAD";

  private static final String ACTION_SAVE = "com.ralvitro.ardila.Audio353266.PlaylistManager.action.SAVE";

  /**
   * Result actions, sent through LocalBroadcastManager, so only receivers in this process get
   * them.
   */
  private static final String BROADCAST_ERROR = "com.ralvitro.ardila.Audio353266.PlaylistManager.broadcast.ERROR";

  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ralvitro.ardila.Audio353266.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

  private static final String BROADCAST_PLAYLIST_LOADED = "com.ralvitro.ardila.Audio353266.PlaylistManager.broadcast.PLAYLIST_LOADED";

  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ralvitro.ardila.Audio353266.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

  private static final String BROADCAST_PLAYLIST_SAVED = "com.ralvitro.ardila.Audio353266.PlaylistManager.broadcast.PLAYLIST_SAVED";

  /**
   * Intent extra keys. The four *_RES_ID extras carry ids of string-array resources that hold
   * parallel track data for an expand.
   */
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralvitro.ardila.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

  private static final String EXTRA_FILENAME = "com.ralvitro.ardila.PlaylistManager.extra.FILENAME";

  private static final String EXTRA_FILES_RES_ID = "com.ralvitro.ardila.PlaylistManager.extra.FILES_RES_ID";

  private static final String EXTRA_MAX_AGE_MILLISECS = "com.ralvitro.ardila.PlaylistManager.extra.MAX_AGE_MILLISECS";

  private static final String EXTRA_PLAYLIST_ID = "com.ralvitro.ardila.PlaylistManager.extra.PLAYLIST_ID";

  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralvitro.ardila.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  private static final String EXTRA_STATUS = "com.ralvitro.ardila.PlaylistManager.extra.STATUS";

  private static final String EXTRA_TITLES_RES_ID = "com.ralvitro.ardila.PlaylistManager.extra.TITLES_RES_ID";

  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralvitro.ardila.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  private static final String PREFIX = "com.ralvitro.ardila.Audio353266.PlaylistManager.";

  /**
   * Private preferences file and key that hold the last PlaylistStatus name, so the status can
   * still be read outside a running service instance.
   */
  private static final String PREFS_NAME = "com.ralvitro.ardila.Audio353266.PlaylistManager";

  private static final String PREF_STATUS = "STATUS";

  /**
   * Static, so it is shared by every instance and outlives a single service run; load and expand
   * replace it, and save reads it.
   */
  private static Playlist loadedPlaylist = null;

  /**
   * Set on the main thread in onStartCommand and read on the worker thread, so it needs volatile.
   */
  private volatile boolean cancelled;

  private LocalBroadcastManager broadcastManager;

  private volatile PlaylistExpander expander;

  private volatile PlaylistLoader loader;

  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio353266_PlaylistManager()
  {
    super("Audio353266_PlaylistManager");
  }

  /**
   * Builds a LOAD request with a maximum age of 0, which turns off the staleness check in
   * loadPlaylist; without this extra, onHandleIntent would default to one day.
   */
  static Intent buildLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio353266_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fileName);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns the loaded playlist, or null when the file is stale, missing, unreadable, failed or
   * cancelled. The reason is left in status for onHandleIntent to report.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist playlist = null;
    this.loader = new PlaylistLoader();
    if (this.loader == null)
      return playlist;
    try
    {
      // Taken before the load starts, so the file's age is measured from the start of the request,
      // not from the end of a slow read.
      long now = System.currentTimeMillis();
      this.loader.load(this, fileName);

      if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
      {
        // A positive maximum age rejects files that are too old or dated in the future
        long age = now - this.loader.timestamp;
        // For example, with a maximum age of 86,400,000 ms (one day) and a file timestamp 25 hours
        // old, the age is 90,000,000 ms, so the status becomes STALE and null is returned.
        if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        playlist = this.loader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService is told about the new playlist before onHandleIntent stores it in
        // loadedPlaylist and broadcasts it.
        AudioService.onPlaylistLoaded(playlist);
      }
      else
      {
        // A failure is stored as ERROR_LOADING; on cancel the status is left as the caller set
        // it, and onHandleIntent checks cancellation next.
        if (this.loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }
    }
    catch (FileNotFoundException fileNotFoundException)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException ioException)
    {
      ioException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  /**
   * Callable from any ContextWrapper. It returns UNKNOWN when nothing has been stored. setStatus
   * stores enum names, which valueOf maps back to the constant.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if ((sharedPreferences != null) && (sharedPreferences.contains(PREF_STATUS)))
      playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, playlistStatus.name()));
    return playlistStatus;
  }

  public static String getPrefix()
  {
    return PREFIX;
  }

  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty file name gives ERROR_SAVING and an error broadcast without
   * touching storage. Otherwise the status goes SAVING, then SAVED or ERROR_SAVING.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {

    if ((playlist == null) || (fileName == null) || ("".equals(fileName)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);
    // A loader wrapping the playlist replaces any earlier loader, so a later CANCEL or onDestroy
    // acts on this save.
    this.loader = new PlaylistLoader(playlist);
    if(loader == null)
      return;

    Intent intent = null;
    try
    {
      this.loader.save(this, fileName);
      setStatus(PlaylistStatus.SAVED);
      intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, fileName);
      this.broadcastManager.sendBroadcast(intent);
    }
    catch (IOException ioException)
    {
      ioException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
  }

  /**
   * commit writes synchronously, so a readStatus call made right after this sees the new value.
   */
  private void setStatus(PlaylistStatus playlistStatus)
  {
    this.status = playlistStatus;
    SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString(PREF_STATUS, playlistStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Carries the current status name, so receivers can tell why the request ended; the file name
   * and playlist id are added only when known.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, this.status.name());
    if (fileName != null)
    {
      intent.putExtra(EXTRA_FILENAME, fileName);
    }

    if (playlistId != null)
    {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }

    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }

  /**
   * These checks read the stored status, not the field, so they work without a reference to the
   * service.
   */
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader is not cancelled while the status is SAVING, so a save in progress is left to
    // finish when the service is destroyed.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && (this.loader.isLoading() || this.loader.isSaving()))
    {
      this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending() || this.expander.isRunning()))){
      this.expander.cancel();
      }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action;
      long maxAgeMillis;
      Resources resources;
      Playlist expandedPlaylist;
      Playlist currentPlaylist;
      Intent broadcastIntent;

      action = intent.getAction();

      if (ACTION_LOAD.equals(action))
      {
        // LOADING is stored before the file name is checked, so isLoadingOrExpanding reports true
        // from the start of the request.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        if ((filename == null) || ("".equals(filename)) )
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;          
        }
        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        // Cancellation is checked before the result: a playlist that finished loading is still
        // discarded, and CANCELLED_LOADING is reported, if any of the three flags is set.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }

        else if (playlist != null)
        {
          if (playlist != null)
          {
            broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(broadcastIntent);
          }
          return;
        }
        else
        {
          // Reached for STALE, NOT_FOUND and ERROR_LOADING. The status extra tells receivers which
          // of these applies.
          broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          this.broadcastManager.sendBroadcast(broadcastIntent);
        }
      }        
      


      if (ACTION_EXPAND.equals(action))
      {
        // Expanding needs a playlist already stored by an earlier load or expand; with none, the
        // branch ends in ERROR_EXPANDING with no file name or id.
        setStatus(PlaylistStatus.EXPANDING);
        currentPlaylist = loadedPlaylist;
        if (currentPlaylist != null)
        {
          String playlistId = currentPlaylist.id;           
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

          String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
          // The check only rules out an empty name. A null name with the flag set still reaches
          // savePlaylist, which then records ERROR_SAVING.
          boolean saveAfterExpanding = ((!"".equals(saveFileName)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))) ;

          expandedPlaylist = null;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylist.id);
            return;
          }
          else if (currentPlaylist != null)
          {
            resources = getResources();
            if (resources != null)
            {
              // The expanded playlist keeps the current id and title. The metadata copied below
              // carries over description, cover art, author and genre.
              this.expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                this.expander.description = currentPlaylist.description;
                this.expander.coverArt = currentPlaylist.coverArt;
                this.expander.author = currentPlaylist.author;
                this.expander.genre = currentPlaylist.genre;
                expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Cancellation can arrive from onStartCommand while addTracks runs; if it did, the built
          // result is dropped and CANCELLED_EXPANDING is reported.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);

            if (expandedPlaylist != null)
            {
              broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The stored playlist is replaced only after AudioService has been told, so later
              // SAVE or EXPAND requests act on the expanded version.
              loadedPlaylist = expandedPlaylist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              this.broadcastManager.sendBroadcast(broadcastIntent);
            }
            if (saveAfterExpanding)
            {
              // Saving runs after the EXPANDED broadcast, so the status ends as SAVED or
              // ERROR_SAVING, not EXPANDED.
              savePlaylist(expandedPlaylist, saveFileName);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }        


      if (ACTION_SAVE.equals(action))
      {
        // savePlaylist sets SAVING again, or ERROR_SAVING when nothing is loaded or no file name
        // was given.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(loadedPlaylist,
        intent.getStringExtra(EXTRA_FILENAME));
      }
      ACTION_CANCEL.equals(action);
    }
  }

      @Override
      public int onStartCommand(Intent intent, int flags, int startId)
      {
        // Runs on the main thread while the worker may be busy, so cancelling here can reach the
        // load or expand that is running. The intent is still passed to super, which queues it for
        // onHandleIntent.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
        {

          this.cancelled = true;
          if (this.loader != null)
          {
            this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
          }
          if (this.expander != null){
            this.expander.cancel();
          }
          stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
      }

    }
