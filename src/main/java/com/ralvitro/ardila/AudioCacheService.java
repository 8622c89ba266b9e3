/*
 * Keeps an in-memory map of audio items, keyed by media URI and tied to a named cache list file,
 * and runs the work on that map through other services. Clients call the AudioCacheControl methods
 * through the binder or send start intents. Loading, saving, downloading and out-of-file updates
 * go to AudioCacheLoader, AudioCacheSaver, FileDownloader and AudioCacheUpdater, and their local
 * broadcasts come back to the four inner receivers registered in onCreate. Those receivers update
 * cacheMap, send matching AudioCache broadcasts and keep pendingDownloads and activeDownloads in
 * step. When the download count reaches zero, the map is saved if it changed, the foreground
 * notification is removed and the service stops. A static registry holds maps by file name, and
 * the savingFileName and loadingFileName slots turn down a repeat save or load of the same file
 * until its result broadcast clears them.
 */
package com.ralvitro.ardila;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Background service and API for managing downloading and caching of audio files from disk or network.
 */
public class AudioCacheService extends Service
    implements AudioCacheControl
{
  /**
   * Static registry of maps keyed by cache file name, shared by every instance of the service and
   * kept after onDestroy. It is created lazily by registerMap and read by getCacheMap, selectFile
   * and the loader receiver.
   */
  private static Map<String, AudioCacheMap> cacheMaps;

  /**
   * Name of the cache file that cacheMap belongs to; empty means no file has been selected yet. It
   * is sent as AUDIO_CACHE_FILENAME with each download, so FileDownloaderReceiver can tell whether
   * an event concerns this file.
   */
  private String currentFileName = "";
  /**
   * File whose save is in flight. startSaver refuses the same name while it is set, and the saver
   * receiver only reacts to a result whose name matches it; it is reset to empty after SAVED,
   * CANCELLED or ERROR and in onCreate and onDestroy.
   */
  private String savingFileName;
  /**
   * Optional extra listener; statusBroadcaster calls it after sending the STATUS_CHANGE broadcast,
   * and only when it is non-null.
   */
  private AudioCacheControl.StatusListener listener;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * Stamped on every status change and on a merge or load; isChanged compares it with
   * lastSaveTime.
   */
  private long lastUpdateTime;
  /**
   * Stamped when the saver confirms the file in savingFileName. For example, an update at 1000 and
   * a save confirmed at 900 make isChanged true; a later save confirmed at 1200 makes it false.
   */
  private long lastSaveTime;
  /**
   * Count of downloads started by download() that have not yet ended. It is decremented on
   * DOWNLOADED, CANCELLED or ERROR for a pending item, and on the updater results, and is clamped
   * at zero; reaching zero stops the service.
   */
  private int activeDownloads;
  /**
   * URIs with a download in progress. The set is created on first add and set back to null once it
   * empties, so every reader must check for null first, as isPending does.
   */
  private Set<String> pendingDownloads;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  /**
   * File whose load is in flight; it de-duplicates startLoader the way savingFileName
   * de-duplicates startSaver, and the loader receiver resets it.
   */
  private String loadingFileName;
  /**
   * File to load once the current save finishes. Each saver result starts the loader for it and
   * then empties it, and startLoader empties it when that file is loaded directly.
   */
  private String pendingFileName = "";
  /**
   * Set in onCreate. Every broadcast this class sends or receives goes through it, so these events
   * stay inside the app's process.
   */
  LocalBroadcastManager localBroadcastManager;

  /**
   * Attached to every map this service creates or adopts. It turns a map's delete result into a
   * DELETED broadcast or into an ERROR broadcast that carries the formatted unable_to_delete_file
   * message.
   */
  private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback()
  {
    @Override
    public final void
    onDeleted( String aKey, String aPath, boolean aSuccess )
    {
      if (aSuccess)
      {
        broadcastDeleted( aKey, aPath );
      }
      else
        broadcastErrorMessage( aKey, getString( R.string.unable_to_delete_file, aPath ) );

    }
  };
  /**
   * Created at field initialisation, before onCreate runs. onCreate replaces it only when it is
   * null or AudioCacheMap.EMPTY, selectFile and the loader receiver swap it, and onDestroy sets it
   * to null, which is why most methods check it.
   */
  AudioCacheMap cacheMap = new AudioCacheMap( deleteCallback );
  /**
   * Installed as statusListener on the active map. Each status change stamps lastUpdateTime, so
   * isChanged turns true, and then broadcasts STATUS_CHANGE with the enum name and the key.
   */
  private StatusListener statusBroadcaster = new AudioCacheControl.StatusListener()
  {
    @Override
    public final void onStatusChanged( String aKey, CacheItem.ItemStatus aStatus )
    {
      lastUpdateTime = System.currentTimeMillis();

      Intent intent = new Intent();
      intent.setAction( "com.ralvitro.ardila.AudioCache.broadcast.STATUS_CHANGE" );
      intent.addCategory( Intent.CATEGORY_DEFAULT );
      intent.putExtra( "com.ralvitro.ardila.extra.STATUS", aStatus.name() );
      intent.putExtra( "com.ralvitro.ardila.extra.FILE", aKey );
      localBroadcastManager.sendBroadcast( intent );

      if (listener != null)
      {
        listener.onStatusChanged( aKey, aStatus );
      }
    }
  };

  /**
   * A null or empty key is ignored. A null map removes the entry for that key, and a non-null map
   * replaces any earlier map stored under the same name.
   */
  public static void
  registerMap( String aKey, AudioCacheMap aMap )
  {
    if (aKey != null && aKey.length() > 0)
    {
      if (cacheMaps == null)
      {
        cacheMaps = new ConcurrentHashMap<>();
      }
      if (cacheMaps != null)
      {
        if (aMap != null)
          cacheMaps.put( aKey, aMap );
        else
          cacheMaps.remove( aKey );
      }
    }
  }

  /**
   * Returns null for a null or empty key, or when no map has been registered yet.
   */
  public static AudioCacheMap
  getCacheMap( String aKey )
  {
    if (aKey != null && aKey.length() > 0 && cacheMaps != null)
      return cacheMaps.get( aKey );
    return null;
  }

  /**
   * Saves the current map under currentFileName only when a status change is newer than the last
   * confirmed save. With no file selected, startSaver gets an empty name and nothing is started.
   */
  private void
  saveIfChanged()
  {
    if (isChanged())
    {
      System.currentTimeMillis();
      startSaver( currentFileName, cacheMap );
    }
  }

  /**
   * Writes a flag named "notfound_" plus the path into the "AudioCacheService" preferences, the
   * same key loadFile checks. apply() writes the flag in the background, and a null or empty path
   * is ignored.
   */
  private static void
  markNotFound( Context aContext, String aFilePath )
  {

    if (aFilePath != null && aFilePath.length() > 0)
    {
      // Remember that this cache file should not be loaded again.
      //
      SharedPreferences prefs = aContext.getSharedPreferences( "AudioCacheService", Context.MODE_PRIVATE );
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putBoolean( "notfound_" + aFilePath, true );
          editor.apply();
        }
      }
    }
  }

  /**
   * Save the specified AudioCacheMap to disk.
   * @param aFilePath the full path of the cache file.
   * @param aCacheMap the AudioCacheMap to save.
   */
  private void
  startSaver( String aFilePath, AudioCacheMap aCacheMap )
  {
    // Skips an empty path, a null map, and a save of the file already being saved. Starting a save
    // for a different file overwrites savingFileName, so the saver receiver then ignores the
    // result of the earlier save.
    if (aFilePath != null && aFilePath.length() > 0 && aCacheMap != null && !aFilePath.equals( savingFileName ))
    {
      Intent intent = new Intent( this, AudioCacheSaver.class );

      // Remember the map under its file name.
      //
      registerMap( aFilePath, aCacheMap );

      // The intent carries only the file name; the map is reachable through the registry under
      // that same name.
      intent.putExtra( "com.ralvitro.ardila.extra.FILENAME", aFilePath );

      savingFileName = aFilePath;

      // ContextCompat uses startForegroundService on API 26 and above, and startService below
      // that.
      ContextCompat.startForegroundService( this, intent );
    }
  }

  private boolean
  isChanged()
  {
    return lastUpdateTime > lastSaveTime;
  }

  /**
   * The builder is made once and reused, so the content text and progress set by download() and by
   * PROGRESS events stay on it between builds. Its channel id "audio_cache" must match the channel
   * created in onCreate.
   */
  private NotificationCompat.Builder
  getNotificationBuilder()
  {
    if (notificationBuilder == null)
    {
      notificationBuilder =
          new NotificationCompat.Builder(
              getApplicationContext(),
              "audio_cache" )
              .setContentTitle(
                  getString( R.string.status_downloading ) )
              .setCategory( NotificationCompat.CATEGORY_SERVICE )
              .setSmallIcon(
                  android.R.drawable.stat_sys_download )
              .setTicker(
                  "" )
              .setOnlyAlertOnce( true )
              .setOngoing(
                  true )
              .setShowWhen(
                  false );
    }
    return notificationBuilder;
  }

  /**
   * Save the current AudioCacheMap to disk.
   * @param aFilePath the full path of the cache file.
   */
  private void
  saveFile( String aFilePath )
  {
    startSaver( aFilePath, cacheMap );
  }

  /**
   * Switch to a specific audio cache file, possibly merging the current cache file.
   * @param aFileName the file name of the new cache file.
   * @param aMergePreviousFile true if the previous cache file needs to be merged into the new one, false if not.
   */
  private void
  selectFile( String aFileName, boolean aMergePreviousFile )
  {
    // this.cacheMap is the map being replaced.
    AudioCacheMap registeredMap = getCacheMap( aFileName );
    if (registeredMap == null)
    {
      // No map for this file yet; create one and load the file.
      //
      this.cacheMap = new AudioCacheMap( deleteCallback );
      this.cacheMap.statusListener = statusBroadcaster;
      registerMap( aFileName, this.cacheMap );
      startLoader( aFileName );
    }
    else
    {
      // Callbacks are attached again because onDestroy clears them from the active map, while that
      // map can stay in the static registry.
      registeredMap.deleteCallback = deleteCallback;
      registeredMap.statusListener = statusBroadcaster;
      // The identity check keeps a map from being merged into itself when the registered map is
      // already the current one.
      if (aMergePreviousFile && this.cacheMap != null && registeredMap != this.cacheMap)
      {
        // Merge the previous cache into the new one
        //
        registeredMap.merge( this.cacheMap );
      }
      this.cacheMap = registeredMap;
    }
    // Updated last, after the map swap, so currentFileName and cacheMap always change together.
    currentFileName = aFileName;
  }

  /**
   * Creates the set on first use, because the terminal handlers set it to null when it empties.
   */
  private void
  addPending( String aKey )
  {
    if (pendingDownloads == null)
    {
      pendingDownloads = new ArraySet<>();
    }
    pendingDownloads.add( aKey );
  }

  /**
   * False for a null key or when no download is tracked.
   */
  final boolean
  isPending( String aKey )
  {
    return pendingDownloads != null && aKey != null && pendingDownloads.contains( aKey );
  }

  /**
   * Sends DELETED with the media URI as FROM_URI and the removed file as TO_PATH. Each helper
   * below adds CATEGORY_DEFAULT so the intent matches filters that declare that category.
   */
  void broadcastDeleted( String aKey, String aPath )
  {
    Intent intent = new Intent();
    intent.setAction( "com.ralvitro.ardila.AudioCache.broadcast.DELETED" );
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    intent.putExtra( "com.ralvitro.ardila.extra.FROM_URI", aKey );
    intent.putExtra( "com.ralvitro.ardila.extra.TO_PATH", aPath );
    localBroadcastManager.sendBroadcast( intent );
  }

  void broadcastDownloaded( String aKey, String aPath )
  {
    Intent intent = new Intent();
    intent.setAction( "com.ralvitro.ardila.AudioCache.broadcast.DOWNLOADED" );
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    intent.putExtra( "com.ralvitro.ardila.extra.FROM_URI", aKey );
    intent.putExtra( "com.ralvitro.ardila.extra.TO_PATH", aPath );
    localBroadcastManager.sendBroadcast( intent );
  }

  /**
   * Generic error with an empty FILE extra and no message. Load failures, saver errors and
   * downloader errors that have no message all use it.
   */
  void broadcastError()
  {
    Intent intent = new Intent();
    intent.setAction( "com.ralvitro.ardila.AudioCache.broadcast.ERROR" );
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    intent.putExtra( "com.ralvitro.ardila.extra.FILE", "" );
    localBroadcastManager.sendBroadcast( intent );
  }


  /**
   * Error broadcast that names the item and carries a readable message, used when a delete fails.
   */
  void broadcastErrorMessage( String aKey, String aMessage )
  {
    Intent intent = new Intent();
    intent.setAction( "com.ralvitro.ardila.AudioCache.broadcast.ERROR" );
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    intent.putExtra( "com.ralvitro.ardila.extra.ERROR_MESSAGE", aMessage );
    intent.putExtra( "com.ralvitro.ardila.extra.FILE", aKey );
    localBroadcastManager.sendBroadcast( intent );
  }

  /**
   * Sent both after a plain load of the current file and after a merge-and-delete load.
   */
  void broadcastLoaded( String aFilePath )
  {
    Intent intent = new Intent();
    intent.setAction( "com.ralvitro.ardila.AudioCache.broadcast.LOADED" );
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    intent.putExtra( "com.ralvitro.ardila.extra.FILENAME", aFilePath );
    localBroadcastManager.sendBroadcast( intent );
  }

  void broadcastCancelled( String aFilePath )
  {
    Intent intent = new Intent();
    intent.setAction( "com.ralvitro.ardila.AudioCache.broadcast.CANCELLED" );
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    intent.putExtra( "com.ralvitro.ardila.extra.FILENAME", aFilePath );
    localBroadcastManager.sendBroadcast( intent );
  }

  /**
   * Start another service to load the requested cache file.
   * @param aFilePath the full path of the file to load.
   */
  final void
  startLoader( String aFilePath )
  {
    if (aFilePath != null && aFilePath.length() > 0 && !aFilePath.equals( loadingFileName ))
    {
      Intent intent = new Intent( this, AudioCacheLoader.class );
      intent.putExtra( "com.ralvitro.ardila.extra.FILENAME", aFilePath );
      loadingFileName = aFilePath;
      startService( intent );
      if (aFilePath.equals( pendingFileName ))
      {
        pendingFileName = "";
      }

    }
  }

  /**
   * Returns a new CacheBinder wrapping this service on each bind.
   */
  @Override
  public IBinder
  onBind( Intent intent )
  {
    return new CacheBinder<>( this );
  }

  @Override
  public void
  onCreate()
  {
    // The order matters: the broadcast manager and notification manager must exist before the
    // receivers are registered and before any notification is posted.
    super.onCreate();

    localBroadcastManager = LocalBroadcastManager.getInstance( this );
    notificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
    // Downloaded files are kept in the "audio" directory of the app's files.
    AudioCacheMap.setDirectory( new File( getFilesDir(), "audio" ).getAbsolutePath() );

    // Notification channels exist only from API 26. This one is low importance, hidden on the lock
    // screen and has no badge, lights or vibration, so progress updates stay quiet.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      // Create notification channels for Android O and above.
      //
      NotificationChannel channel = new NotificationChannel(
          "audio_cache",
          getString( R.string.audio_manager_notification_channel ),
          NotificationManager.IMPORTANCE_LOW );
      channel.setLockscreenVisibility( Notification.VISIBILITY_SECRET );
      channel.setShowBadge( false );
      channel.enableLights( false );
      channel.enableVibration( false );
      notificationManager.createNotificationChannel( channel );
    }

    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
    {
      // Make sure a usable cache map exists.
      //
      cacheMap = new AudioCacheMap( deleteCallback );
    }
    // The map is wired to the broadcaster so that status changes reach listeners and mark the map
    // as changed.
    cacheMap.statusListener = statusBroadcaster;

    // Each receiver is registered only once per instance, guarded by its null field, and listens
    // for all result actions of its worker under CATEGORY_DEFAULT.
    if (downloaderReceiver == null)
    {

      IntentFilter intentFilter =
          new IntentFilter( "com.ralvitro.ardila.FileDownloader.broadcast.DOWNLOADED" );
      intentFilter.addAction( "com.ralvitro.ardila.FileDownloader.broadcast.DOWNLOADING" );
      intentFilter.addAction( "com.ralvitro.ardila.FileDownloader.broadcast.PROGRESS" );
      intentFilter.addAction( "com.ralvitro.ardila.FileDownloader.broadcast.CANCELLED" );
      intentFilter.addAction( "com.ralvitro.ardila.FileDownloader.broadcast.ERROR" );
      intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null)
      {
        localBroadcastManager.registerReceiver(
            downloaderReceiver, intentFilter );
      }
    }
    if (saverReceiver == null)
    {
      IntentFilter intentFilter =
          new IntentFilter( "com.ralvitro.ardila.AudioCacheSaver.broadcast.SAVED" );
      intentFilter.addAction( "com.ralvitro.ardila.AudioCacheSaver.broadcast.CANCELLED" );
      intentFilter.addAction( "com.ralvitro.ardila.AudioCacheSaver.broadcast.ERROR" );
      intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null)
      {
        localBroadcastManager.registerReceiver(
            saverReceiver,
            intentFilter );
        // No save can be in flight for a new instance, so the de-duplication slot starts empty.
        savingFileName = "";
      }
    }


    if (loaderReceiver == null)
    {
      IntentFilter intentFilter =
          new IntentFilter( "com.ralvitro.ardila.AudioCacheLoader.broadcast.LOADED" );
      intentFilter.addAction( "com.ralvitro.ardila.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
      intentFilter.addAction( "com.ralvitro.ardila.AudioCacheLoader.broadcast.CANCELLED" );
      intentFilter.addAction( "com.ralvitro.ardila.AudioCacheLoader.broadcast.ERROR" );
      intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null)
      {
        localBroadcastManager.registerReceiver(
            loaderReceiver,
            intentFilter );
        // Same reset for the load slot.
        loadingFileName = "";
      }
    }


    if (updaterReceiver == null)
    {
      IntentFilter intentFilter =
          new IntentFilter( "com.ralvitro.ardila.AudioCacheUpdater.broadcast.SAVED" );
      intentFilter.addAction( "com.ralvitro.ardila.AudioCacheUpdater.broadcast.CANCELLED" );
      intentFilter.addAction( "com.ralvitro.ardila.AudioCacheUpdater.broadcast.ERROR" );
      intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null)
      {
        localBroadcastManager.registerReceiver(
            updaterReceiver,
            intentFilter );
      }
    }
  }

  @Override
  public void
  onDestroy()
  {
    if (downloaderReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(
          downloaderReceiver );
      downloaderReceiver = null;
    }
    if (saverReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(
          saverReceiver );
      saverReceiver = null;
      savingFileName = "";
    }
    if (loaderReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(
          loaderReceiver );
      loaderReceiver = null;
      loadingFileName = "";
    }
    if (updaterReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(
          updaterReceiver );
      updaterReceiver = null;
    }

    // Save the audio file list cache if it has changed.
    //
    saveIfChanged();

    // The map may stay in the static registry, so its callbacks are removed to stop it from
    // calling into this destroyed service.
    if (cacheMap != null)
    {
      cacheMap.statusListener = null;
      cacheMap.deleteCallback = null;
    }
    cacheMap = null;

    super.onDestroy();
  }

  @Override
  public void
  onLowMemory()
  {
    super.onLowMemory();
  }

  @Override
  public int
  onStartCommand( Intent intent, int flags, int startId )
  {
    String action = intent.getAction();
    if (action.equals( "com.ralvitro.ardila.AudioCache.action.START" ))
    {
      // Starting the service is all that is needed.
    }
    else if (action.equals( "com.ralvitro.ardila.AudioCache.action.SAVE_CACHE" ))
    {
      // Save the audio file list cache to disk, optionally only if
      // it has changed since the last save.
      //
      String fileName = intent.getStringExtra( "com.ralvitro.ardila.extra.FILENAME" );
      if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
        fileName = currentFileName;

      // With ONLY_IF_CHANGED false, or with the extra missing, the save always runs; with it true,
      // the save runs only when isChanged() holds.
      boolean checkIfChanged =
          intent.getBooleanExtra( "com.ralvitro.ardila.extra.ONLY_IF_CHANGED", false );

      if (!checkIfChanged || isChanged())
      {
        saveFile( fileName );
      }
    }
    else if (action.equals( "com.ralvitro.ardila.AudioCache.action.LOAD_CACHE" ))
    {
      String fileName = intent.getStringExtra( "com.ralvitro.ardila.extra.FILENAME" );
      if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
        fileName = currentFileName;

      startLoader( fileName );
    }
    else if (action.equals( "com.ralvitro.ardila.AudioCache.action.SET_ITEM" ))
    {
      // Nothing to do.
    }
    else if (action.equals( "com.ralvitro.ardila.AudioCache.action.DOWNLOAD" ))
    {
      // Unpacks the download request and passes it to download(), the same method the binder API
      // uses.
      String fromUri = intent.getStringExtra( "com.ralvitro.ardila.extra.FROM_URI" );
      boolean replace = intent.getBooleanExtra( "com.ralvitro.ardila.extra.OVERWRITE", false );
      boolean autoPlay = intent.getBooleanExtra( "com.ralvitro.ardila.extra.AUTOPLAY", false );
      PendingIntent autoplayIntent = intent.getParcelableExtra( "com.ralvitro.ardila.extra.AUTOPLAY_INTENT" );
      download( fromUri, replace, autoPlay, autoplayIntent );
    }
    else if (action.equals( "com.ralvitro.ardila.AudioCache.action.DELETE" ))
    {
      deleteItem( intent.getStringExtra( "com.ralvitro.ardila.extra.FROM_URI" ) );
    }
    // Any action not matched above is ignored.
    return Service.START_NOT_STICKY;
  }

  @Override
  public void
  onTaskRemoved( Intent rootIntent )
  {
    super.onTaskRemoved( rootIntent );
  }

  /**
   * Returning true makes the system call onRebind when a client binds again, rather than onBind.
   */
  @Override
  public boolean
  onUnbind( Intent intent )
  {
    return true;
  }

  /**
   * Setters forward to the current map and do nothing when there is none, for example after
   * onDestroy.
   */
  @Override
  public void
  setItemStatus( String aKey, CacheItem.ItemStatus aStatus )
  {
    if (cacheMap != null)
    {
      cacheMap.setStatus( aKey, aStatus );
    }
  }

  @Override
  public void
  setItemProgress( String aKey, int aProgress )
  {
    if (cacheMap != null)
    {
      cacheMap.setProgress( aKey, aProgress );
    }
  }

  @Override
  public void
  setItemDownloaded( String aKey, boolean aDownloaded )
  {
    if (cacheMap != null)
    {
      cacheMap.setDownloaded( aKey, aDownloaded );
    }
  }

  /**
   * Merges another cache file into the current map rather than switching to it. The loader is
   * started directly with MERGE_AND_DELETE, bypassing loadingFileName, and the loader receiver
   * uses that flag to choose the merge branch.
   */
  @Override
  public void
  loadFile( String aFilePath )
  {
    if (aFilePath.length() == 0)
    {
      return;
    }

    // Load the cache file only if it has not been marked as not found.
    //
    boolean notFound = false;
    if (aFilePath.length() > 0)
    {
      SharedPreferences prefs = getSharedPreferences( "AudioCacheService", Context.MODE_PRIVATE );
      if (prefs != null)
      {
        notFound = prefs.getBoolean( "notfound_" + aFilePath, false );
      }
    }
    // A file flagged by markNotFound, or the current file itself, is never merged.
    if (!notFound && !aFilePath.equals( currentFileName ))
    {
      Intent intent = new Intent( this, AudioCacheLoader.class );
      intent.putExtra( "com.ralvitro.ardila.extra.FILENAME", aFilePath );
      // Merge the loaded file into the current map, then delete the file.
      //
      intent.putExtra( "com.ralvitro.ardila.extra.MERGE_AND_DELETE", true );
      startService( intent );
    }
  }

  @Override
  public void
  changeFile( String aFilePath )
  {
    if (aFilePath.length() > 0)
    {
      if (cacheMap != null)
      {
        if (aFilePath.equals( currentFileName ))
        {
          // Same file as the currently selected; do nothing.
          //
          return;
        }

        if (currentFileName == null || currentFileName.length() <= 0)
        {
          // No previous file; merge the current cache map into the new one.
          //
          selectFile( aFilePath, true );
          return;
        }

        // Keep the cache map registered under the previous file and save it
        // before switching to the new file.
        //
        registerMap( currentFileName, cacheMap );
        saveFile( currentFileName );
      }
      // Also reached when cacheMap is null, so a file can still be selected after the map has been
      // cleared.
      selectFile( aFilePath, false );
    }
  }

  @Override
  public CacheItem
  getItem( String aKey )
  {
    // Without a map, callers get CacheItem.empty() rather than null.
    if (cacheMap != null)
    {
      return cacheMap.getItem( aKey );
    }
    return CacheItem.empty();
  }

  @Override
  public boolean
  isItemLoaded( String aKey )
  {
    return cacheMap != null && cacheMap.hasItem( aKey );
  }

  @Override
  public boolean
  isItemCached( String aKey )
  {
    return cacheMap != null && cacheMap.isCached( aKey );
  }

  @Override
  public String
  getItemPath( String aKey )
  {
    // Returns an empty string when there is no map.
    return cacheMap != null ? cacheMap.getPath( aKey ) : "";
  }

  /**
   * Queues a plain download: no overwrite, no autoplay and no play intent.
   */
  @Override
  public boolean
  enqueueDownload( String aMediaUri )
  {
    return download( aMediaUri, false, false, null );
  }

  @Override
  public void
  cancelDownload( String aMediaUri )
  {
    if (cacheMap != null)
    {
      if (aMediaUri != null && aMediaUri.length() > 0)
      {
        CacheItem.ItemStatus status = cacheMap.getStatus( aMediaUri );
        if (status == CacheItem.ItemStatus.QUEUED || status == CacheItem.ItemStatus.DOWNLOADING)
        {
          Intent intent =
              new Intent(
                  "com.ralvitro.ardila.FileDownloader.action.CANCEL", null,
                  getApplicationContext(), FileDownloader.class );
          intent.putExtra( "com.ralvitro.ardila.extra.FROM_URI", aMediaUri );
          intent.putExtra( "com.ralvitro.ardila.extra.TIMESTAMP", System.currentTimeMillis() );
          intent.putExtra( "com.ralvitro.ardila.extra.AUDIO_CACHE_FILENAME", currentFileName );
          startService( intent );
        }
      }
    }
  }

  @Override
  public boolean
  download( final String aMediaUri, boolean aOverwrite, boolean aPlayImmediately, final PendingIntent aPlayIntent )
  {

    // A second request for a pending URI returns before activeDownloads is incremented, so each
    // URI is counted once.
    if (isPending( aMediaUri ))
    {
      // The specified URI is already pending so just return true to avoid overlapping
      // requests for the same resource.
      //
      return true;
    }

    // Run in the foreground with a progress notification while downloading.
    //
    Notification notification;
    // The notification is built up front with empty text; PROGRESS events later fill in the file
    // name and the progress bar.
    notification =
        getNotificationBuilder()
            .setContentText(
                "" )
            .build();

    if (cacheMap != null)
    {
      if (aMediaUri != null && aMediaUri.length() > 0)
      {
        // With aOverwrite false, an item that is cached and whose file exists is marked READY and
        // announced with ALREADY_IN_CACHE. No download is started and nothing is counted.
        if (!aOverwrite)
        {

          // If the item is already cached and its file exists, skip the download.
          //
          if (cacheMap.isCached( aMediaUri ))
          {

            String path = cacheMap.getPath( aMediaUri );
            File file = new File( path );
            if (file.exists())
            {

              cacheMap.setStatus( aMediaUri, CacheItem.ItemStatus.READY );

              Intent intent = new Intent();
              intent.setAction( "com.ralvitro.ardila.AudioCache.broadcast.ALREADY_IN_CACHE" );
              intent.addCategory( Intent.CATEGORY_DEFAULT );
              intent.putExtra( "com.ralvitro.ardila.extra.FROM_URI", aMediaUri );
              intent.putExtra( "com.ralvitro.ardila.extra.TO_PATH", path );
              localBroadcastManager.sendBroadcast( intent );
              return true;
            }
          }
        }

        if (NetworkPolicy.isCacheWritable())
        {

          // Mark the item as queued.
          //
          cacheMap.setStatus( aMediaUri, CacheItem.ItemStatus.QUEUED );
          // The target directory may not exist yet, so it is created before the path is assigned.
          File file = new File( cacheMap.getDirectory() );
          file.mkdirs();
          // A fresh target path is made for the URI and stored in the map before the downloader is
          // started, so getItemPath answers during the download.
          String externalPath =
              cacheMap.createPath( aMediaUri );

          cacheMap.setPath( aMediaUri, externalPath );

          Intent intent = new Intent( this, FileDownloader.class );
          intent.putExtra( "com.ralvitro.ardila.extra.FROM_URI", aMediaUri );
          intent.putExtra( "com.ralvitro.ardila.extra.TO_PATH", cacheMap.getPath( aMediaUri ) );
          intent.putExtra( "com.ralvitro.ardila.extra.ACCEPT_HEADER", "audio/*" );

          intent.putExtra( "com.ralvitro.ardila.extra.AUTOPLAY", aPlayImmediately );
          intent.putExtra( "com.ralvitro.ardila.extra.AUDIO_CACHE_FILENAME", currentFileName );
          intent.putExtra( "com.ralvitro.ardila.extra.TIMESTAMP", System.currentTimeMillis() );
          if (aPlayIntent != null)
            intent.putExtra( "com.ralvitro.ardila.extra.AUTOPLAY_INTENT", aPlayIntent );
          intent.putExtra( "com.ralvitro.ardila.extra.OVERWRITE", false );

          ArrayList<String> types = new ArrayList<>();
          types.add( "text/html" );
          intent.putStringArrayListExtra( "com.ralvitro.ardila.extra.UNACCEPTABLE_MIME_TYPES", types );

          // The same notification id is reused by PROGRESS updates and removed by stopForeground once
          // activeDownloads returns to zero. Started, the service outlives the screens' bindings
          // until then.
          startService( new Intent( "com.ralvitro.ardila.AudioCache.action.START", null, this, AudioCacheService.class ) );
          // The count goes up before startForeground and before the downloader starts, so a quick
          // completion event cannot take the count below zero and stop the service early.
          activeDownloads++;
          startForeground( R.id.audio_download_notification, notification );
          startService( intent );
          // Marked pending only after the downloader has been started; the DOWNLOADING event also
          // adds the URI, and adding it twice has no effect on the set.
          addPending( aMediaUri );
          return true;
        }
      }
    }

    return false;
  }

  @Override
  public boolean
  deleteItem( final String aMediaUri )
  {
    if (cacheMap != null && aMediaUri != null && aMediaUri.length() > 0)
    {
      if (NetworkPolicy.isCacheWritable())
      {
        if (cacheMap.isCached( aMediaUri ))
        {
          final String path = cacheMap.getPath( aMediaUri );
          if (path != null && path.length() > 0)
          {
            File file = new File( path );
            if (file.exists())
            {
              // The callback may run after onDestroy has cleared cacheMap, so it keeps this map.
              final AudioCacheMap map = cacheMap;
              // The deletion runs as a FileDeleteTask. On success the item is marked not
              // downloaded, set to READY and a DELETED broadcast is sent; on failure an ERROR
              // broadcast is sent with the formatted message.
              new FileDeleteTask(
                  new FileDeleteTask.DeleteListener()
                  {
                    @Override
                    public final void onComplete( boolean aSuccess )
                    {
                      if (aSuccess)
                      {
                        // Forget the downloaded file and reset the status.
                        //
                        map.setDownloaded( aMediaUri, false );
                        map.setStatus( aMediaUri, CacheItem.ItemStatus.READY );
                        broadcastDeleted( aMediaUri, path );
                      }
                      else
                      {
                        broadcastErrorMessage( aMediaUri, getString( R.string.unable_to_delete_file, path ) );

                      }
                    }

                  }
              ).execute( path );
              return true;
            }
            else
            {
              // The file cannot be found; forget it and reset the status anyway.
              //
              cacheMap.setDownloaded( aMediaUri, false );
              cacheMap.setStatus( aMediaUri, CacheItem.ItemStatus.READY );

            }
          }
          return true;
        }
      }

    }

    return false;
  }

  /**
   * Receives and processes broadcast Intent messages sent by {@link AudioCacheSaver}.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver
  {
    @Override
    public void
    onReceive( Context context, Intent aIntent )
    {
      String action = aIntent.getAction();
      if ("com.ralvitro.ardila.AudioCacheSaver.broadcast.SAVED".equals( action ))
      {
        String filePath = aIntent.getStringExtra( "com.ralvitro.ardila.extra.FILENAME" );
        if (filePath != null && filePath.equals( savingFileName ))
        {
          // Remember the last time the cache map was saved.
          //
          lastSaveTime = System.currentTimeMillis();

          // Mirror the save event with the equivalent broadcast.
          //
          Intent intent = new Intent();
          intent.setAction( "com.ralvitro.ardila.AudioCache.broadcast.SAVED" );
          intent.addCategory( Intent.CATEGORY_DEFAULT );
          intent.putExtra( "com.ralvitro.ardila.extra.FILENAME", filePath );
          localBroadcastManager.sendBroadcast( intent );

          // Completed successfully; reset the saving file name.
          //
          savingFileName = "";

          // The slot is cleared before the deferred load starts, so a save that startLoader's own
          // flow triggers is not refused.
          if (pendingFileName != null && pendingFileName.length() > 0)
          {
            startLoader( pendingFileName );
            pendingFileName = "";
          }
        }
      }
      else if ("com.ralvitro.ardila.AudioCacheSaver.broadcast.CANCELLED".equals( action ))
      {
        String filePath = aIntent.getStringExtra( "com.ralvitro.ardila.extra.FILENAME" );
        if (filePath != null && filePath.equals( savingFileName ))
        {
          broadcastCancelled( filePath );

          // Cancelled; reset the saving file name.
          //
          savingFileName = "";

          if (pendingFileName != null && pendingFileName.length() > 0)
          {
            startLoader( pendingFileName );
            pendingFileName = "";
          }
        }
      }
      else if ("com.ralvitro.ardila.AudioCacheSaver.broadcast.ERROR".equals( action ))
      {
        String filePath = aIntent.getStringExtra( "com.ralvitro.ardila.extra.FILENAME" );
        if (filePath != null && filePath.equals( savingFileName ))
        {
          broadcastError();

          // Completed with error; reset the saving file name.
          //
          savingFileName = "";

          if (pendingFileName != null && pendingFileName.length() > 0)
          {
            startLoader( pendingFileName );
            pendingFileName = "";
          }
        }
      }
    }
  }

  /**
   * Receives and processes broadcast Intent messages sent by {@link AudioCacheLoader}.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver
  {
    @Override
    public void
    onReceive( Context context, Intent aIntent )
    {
      String action = aIntent.getAction();
      if ("com.ralvitro.ardila.AudioCacheLoader.broadcast.LOADED".equals( action ))
      {
        String filePath = aIntent.getStringExtra( "com.ralvitro.ardila.extra.FILENAME" );
        if (filePath != null && filePath.length() > 0)
        {
          boolean mergeAndDelete = aIntent.getBooleanExtra( "com.ralvitro.ardila.extra.MERGE_AND_DELETE", false );
          if (mergeAndDelete)
          {

            boolean done = false;
            // Merge a map registered for the loaded file with the current map,
            // then delete the loaded file.
            //
            if (filePath.length() > 0)
            {
              // The merge branch runs only when the loaded file differs from the current file and
              // a map is registered under its name; otherwise nothing happens and no LOADED
              // broadcast is sent.
              if (filePath.equals( currentFileName ))
              {
                // Already the current file; nothing to merge.
                //
              }
              else
              {
                AudioCacheMap oldCacheMap = getCacheMap( filePath );
                if (oldCacheMap != null)
                {
                  if (oldCacheMap != null)
                  {
                    oldCacheMap.deleteCallback = deleteCallback;
                    oldCacheMap.statusListener = statusBroadcaster;
                    // The current map is merged into the loaded one, the loaded map becomes
                    // current and is registered under currentFileName, so later saves write the
                    // merged result.
                    if (oldCacheMap != cacheMap && cacheMap != null)
                    {
                      // Merge the current in-memory map into the loaded one.
                      //
                      oldCacheMap.merge( cacheMap );
                    }
                    cacheMap = oldCacheMap;
                    // Keep the merged map registered under the current file name.
                    //
                    registerMap( currentFileName, cacheMap );
                  }
                  // getFileStreamPath resolves the name inside the app's private files directory,
                  // and the merged file there is deleted in the background with no result
                  // handling.
                  String pathName = getFileStreamPath( filePath ).getAbsolutePath();
                  final File file = new File( pathName );
                  if (file.exists())
                  {
                    new FileDeleteTask(
                        new FileDeleteTask.DeleteListener()
                        {
                          @Override
                          public final void
                          onComplete( boolean aSuccess )
                          {
                          }
                        }
                    ).execute( pathName );
                  }

                  // After the merge, the file is flagged so that loadFile will not merge it again,
                  // and its registry entry is removed so the old name no longer maps to the merged
                  // map.
                  markNotFound( AudioCacheService.this, filePath );
                  if (filePath != null && filePath.length() > 0 && cacheMaps != null)
                  {
                    // Remove the previous map from use in the cacheMaps collection.
                    //
                    cacheMaps.remove( filePath );
                  }

                  done = true;
                }
              }
            }
            if (done)
            {
              // The merge counts as a change, so the next saveIfChanged writes the combined map.
              lastUpdateTime = System.currentTimeMillis();
              broadcastLoaded( filePath );
              return;
            }
          }
          else
          {
            // Only a load of the current file is applied. selectFile then adopts the registered
            // map for that name and merges the map in use into it if the two differ. LOADED
            // results for any other file are ignored and leave loadingFileName set.
            if (filePath.equals( currentFileName ))
            {
              // Successfully loaded the requested file into memory.
              //
              selectFile( filePath, true );
              if (filePath.equals( pendingFileName ))
              {
                pendingFileName = "";
              }

              // Remember when we did the last update.
              //
              lastUpdateTime = System.currentTimeMillis();

              // Mirror the loaded event with an equivalent broadcast.
              //
              broadcastLoaded( filePath );
              loadingFileName = "";
            }
          }
        }
      }
      else if ("com.ralvitro.ardila.AudioCacheLoader.broadcast.CANCELLED".equals( action ))
      {
        // A cancelled load is reported only when it is the load being tracked.
        String filePath = aIntent.getStringExtra( "com.ralvitro.ardila.extra.FILENAME" );
        if (filePath != null && filePath.equals( loadingFileName ))
        {
          broadcastCancelled( filePath );
          loadingFileName = "";
        }
      }
      else if ("com.ralvitro.ardila.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals( action ))
      {
        String filePath = aIntent.getStringExtra( "com.ralvitro.ardila.extra.FILENAME" );

        boolean mergeAndDelete = aIntent.getBooleanExtra( "com.ralvitro.ardila.extra.MERGE_AND_DELETE", false );
        // A missing file in a merge request is flagged so that loadFile skips it from now on. For
        // a tracked plain load, it is reported as a generic error instead.
        if (mergeAndDelete)
        {

          // Mark the audio list file as non-existent so that it is not loaded again.
          //
          markNotFound( AudioCacheService.this, filePath );
        }
        else if (filePath != null && filePath.equals( loadingFileName ))
        {
          // Mirror the File not found event with an equivalent Error broadcast.
          //
          broadcastError();
          loadingFileName = "";
        }
      }
      else if (
          "com.ralvitro.ardila.AudioCacheLoader.broadcast.ERROR".equals( action ) )
      {
        String filePath = aIntent.getStringExtra( "com.ralvitro.ardila.extra.FILENAME" );

        boolean mergeAndDelete = aIntent.getBooleanExtra( "com.ralvitro.ardila.extra.MERGE_AND_DELETE", false );
        // Merge failures are dropped without setting the not-found flag, so a later loadFile tries
        // the file again.
        if (mergeAndDelete)
        {
          // Do nothing.
        }
        else if (filePath != null && filePath.equals( loadingFileName ))
        {
          // Mirror the load error with an equivalent Error broadcast.
          //
          broadcastError();
          loadingFileName = "";
        }
      }
    }
  }

  /**
   * Receives and processes broadcast Intent messages sent by {@link FileDownloader}.
   *
   * <p>Only responds to events that concern the cache maintained by this {@link AudioCacheService} as
   * identified by the audio listing file containing the list of media files associated with
   * this cache.</p>
   */
  public class FileDownloaderReceiver extends BroadcastReceiver
  {

    @Override
    public void
    onReceive( Context context, Intent aIntent )
    {
      String action = aIntent.getAction();

      String audioCacheFileName = aIntent.getStringExtra( "com.ralvitro.ardila.extra.AUDIO_CACHE_FILENAME" );
      // An event counts as belonging to this cache when its AUDIO_CACHE_FILENAME equals
      // currentFileName. Events for other files are still applied when the current map happens to
      // hold the URI.
      boolean sameFile =
          audioCacheFileName != null && audioCacheFileName.equals( currentFileName );

      if ("com.ralvitro.ardila.FileDownloader.broadcast.DOWNLOADING".equals( action ))
      {
        String fromUri = aIntent.getStringExtra( "com.ralvitro.ardila.extra.FROM_URI" );

        if (fromUri != null && fromUri.length() > 0)
        {

          if (sameFile || cacheMap.hasItem( fromUri ))
          {
            String path = aIntent.getStringExtra( "com.ralvitro.ardila.extra.TO_PATH" );

            // The download of the requested item has started.
            //
            cacheMap.setStatus( fromUri, CacheItem.ItemStatus.DOWNLOADING );
            // Adds the URI to the pending set; for a URI already added by download(), this has no
            // further effect.
            addPending( fromUri );

            // Mirror the event with a DOWNLOADING broadcast.
            //
            Intent intent = new Intent();
            intent.setAction( "com.ralvitro.ardila.AudioCache.broadcast.DOWNLOADING" );
            intent.addCategory( Intent.CATEGORY_DEFAULT );
            intent.putExtra( "com.ralvitro.ardila.extra.FROM_URI", fromUri );
            intent.putExtra( "com.ralvitro.ardila.extra.TO_PATH", path );
            localBroadcastManager.sendBroadcast( intent );
          }
        }
      }

      if ("com.ralvitro.ardila.FileDownloader.broadcast.DOWNLOADED".equals( action ))
      {
        // The requested item was downloaded.
        //
        String fromUri = aIntent.getStringExtra( "com.ralvitro.ardila.extra.FROM_URI" );
        if (fromUri != null && fromUri.length() > 0)
        {

          if (sameFile || cacheMap.hasItem( fromUri ))
          {
            String path = aIntent.getStringExtra( "com.ralvitro.ardila.extra.TO_PATH" );

            // Mark the item as downloaded and update its status.
            //
            cacheMap.setDownloaded( fromUri, true );
            cacheMap.setStatus( fromUri, CacheItem.ItemStatus.DOWNLOADED );

            // Autoplay fires the caller's PendingIntent once the file is in place; a PendingIntent
            // that has already been cancelled is ignored.
            if (aIntent.getBooleanExtra( "com.ralvitro.ardila.extra.AUTOPLAY", false ))
            {
              PendingIntent playIntent =
                  aIntent.getParcelableExtra( "com.ralvitro.ardila.extra.AUTOPLAY_INTENT" );
              if (playIntent != null)
              {
                try
                {
                  playIntent.send();
                }
                catch ( PendingIntent.CanceledException e )
                {
                  // Ignore the error.
                }
              }
            }

            // An event for the current file always counts against activeDownloads; an event for
            // another file counts only if this service is tracking that URI.
            boolean pending = sameFile;
            if (!pending)
            {
              pending = isPending( fromUri );
            }

            if (pendingDownloads != null)
            {
              pendingDownloads.remove( fromUri );
              if (pendingDownloads.isEmpty())
              {
                pendingDownloads = null;
              }
            }

            // Successfully received the downloaded item.
            //
            broadcastDownloaded( fromUri, path );
            // For example, with two downloads active, the first DOWNLOADED event brings the count
            // to 1. The second brings it to 0, which triggers the save, removes the notification
            // through stopForeground(true) and calls stopSelf.
            if (pending)
            {
              activeDownloads--;
              // The count is clamped at zero. At zero, the map is saved if changed, the
              // foreground notification is removed and the service stops itself.
              if (activeDownloads <= 0)
              {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground( true );
                stopSelf();
              }
            }

          }
          // When the current map also holds the URI, both the in-memory update above and this
          // forwarded update run.
          if (!sameFile)
          {
            // The file to which the item belongs is not the current cache file. So queue an update
            // to set the downloaded status on the corresponding item in the corresponding file.
            //
            String path = aIntent.getStringExtra( "com.ralvitro.ardila.extra.TO_PATH" );

            if (audioCacheFileName != null && audioCacheFileName.length() > 0)
            {
              if (fromUri != null && fromUri.length() > 0)
              {
                if (path != null && path.length() > 0)
                {
                  // The updater gets every extra from the downloader event, including autoplay and
                  // the play intent, plus the target file, key and path; its SAVED result returns
                  // to AudioCacheUpdaterReceiver.
                  Intent intent =
                      new Intent(
                          "com.ralvitro.ardila.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                          getApplicationContext(), AudioCacheUpdater.class );

                  if (aIntent != null)
                  {
                    intent.putExtras( aIntent.getExtras() );
                  }
                  intent.putExtra( "com.ralvitro.ardila.extra.AUDIO_CACHE_FILENAME", audioCacheFileName );
                  intent.putExtra( "com.ralvitro.ardila.extra.KEY", fromUri );
                  intent.putExtra( "com.ralvitro.ardila.extra.PATH", path );

                  ContextCompat.startForegroundService( AudioCacheService.this, intent );
                }
              }
            }
          }
        }
      }
      else if ("com.ralvitro.ardila.FileDownloader.broadcast.PROGRESS".equals( action ))
      {
        String fromUri = aIntent.getStringExtra( "com.ralvitro.ardila.extra.FROM_URI" );
        if (fromUri != null && fromUri.length() > 0)
        {

          if (sameFile || cacheMap.hasItem( fromUri ))
          {

            // The byte counts are cast to int for the progress bar. A TOTAL_BYTES value missing
            // from the event reads as 0.
            long actual = aIntent.getLongExtra( "com.ralvitro.ardila.extra.PROGRESS_BYTES", 0 );
            long total = aIntent.getLongExtra( "com.ralvitro.ardila.extra.TOTAL_BYTES", 0 );
            String fileName = "";

            // Show only the file name part of the target path.
            //
            String path = aIntent.getStringExtra( "com.ralvitro.ardila.extra.TO_PATH" );
            // Only the last path segment is shown, for example "a/b/c.mp3" becomes "c.mp3". A
            // backslash is tried only when no slash is found, and a path with neither separator is
            // shown whole.
            if (path != null)
            {
              int index = path.lastIndexOf( '/' );
              if (index < 0)
                index = path.lastIndexOf( '\\' );
              if (index >= 0)
              {
                path = path.substring( index + 1 );
              }
              fileName = path;
            }
            Notification notification =
                getNotificationBuilder()
                    .setContentText( fileName )
                    .setProgress( (int) total, (int) actual, false )
                    .build();

            // Posting with the id used in startForeground replaces the foreground notification in
            // place instead of adding a new one.
            notificationManager.notify( R.id.audio_download_notification, notification );
          }
        }
      }
      else if ("com.ralvitro.ardila.FileDownloader.broadcast.CANCELLED".equals( action ))
      {
        String fromUri = aIntent.getStringExtra( "com.ralvitro.ardila.extra.FROM_URI" );
        if (fromUri != null && fromUri.length() > 0)
        {
          if (sameFile || cacheMap.hasItem( fromUri ))
          {
            // A cancel sends no broadcast of its own; the status change reaches listeners through
            // statusBroadcaster.
            cacheMap.setStatus( fromUri, CacheItem.ItemStatus.CANCELLED );

            boolean pending = sameFile;
            if (!pending)
            {
              pending = isPending( fromUri );
            }
            if (pending)
            {

              if (pendingDownloads != null)
              {
                pendingDownloads.remove( fromUri );
                if (pendingDownloads.isEmpty())
                {
                  pendingDownloads = null;
                }
              }
              activeDownloads--;
              if (activeDownloads <= 0)
              {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground( true );
                stopSelf();
              }
            }
          }

        }
      }
      else if ("com.ralvitro.ardila.FileDownloader.broadcast.ERROR".equals( action ))
      {
        String fromUri = aIntent.getStringExtra( "com.ralvitro.ardila.extra.FROM_URI" );
        if (fromUri != null && fromUri.length() > 0)
        {
          if (sameFile || cacheMap.hasItem( fromUri ))
          {

            // There was an error while trying to download the requested item.
            //
            cacheMap.setStatus( fromUri, CacheItem.ItemStatus.ERROR );

            // With a message, the ERROR broadcast carries it but no FILE extra; without one, the
            // generic error helper is used.
            String errorMessage = aIntent.getStringExtra( "com.ralvitro.ardila.extra.ERROR_MESSAGE" );
            if (errorMessage != null && errorMessage.length() > 0)
            {
              // Mirror the Download error with an equivalent Error broadcast.
              //
              Intent intent = new Intent();
              intent.setAction( "com.ralvitro.ardila.AudioCache.broadcast.ERROR" );
              intent.addCategory( Intent.CATEGORY_DEFAULT );
              intent.putExtra( "com.ralvitro.ardila.extra.ERROR_MESSAGE", errorMessage );
              localBroadcastManager.sendBroadcast( intent );
            }
            else
            {
              // Mirror the Download error with an equivalent Error broadcast.
              //
              broadcastError();
            }

            // Same pending and count bookkeeping as for DOWNLOADED, so a failed download still
            // lets the service stop.
            boolean pending = sameFile;
            if (!pending)
            {
              pending = isPending( fromUri );
            }
            if (pending)
            {

              if (pendingDownloads != null)
              {
                pendingDownloads.remove( fromUri );
                if (pendingDownloads.isEmpty())
                {
                  pendingDownloads = null;
                }
              }
              activeDownloads--;
              if (activeDownloads <= 0)
              {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground( true );
                stopSelf();
              }
            }
          }

        }
      }
    }
  }


  /**
   * Handles results of updates made to items stored in other cache files. SAVED reports the item
   * as downloaded; CANCELLED and ERROR only settle the pending set and activeDownloads.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver
  {

    @Override
    public void
    onReceive( Context context, Intent aIntent )
    {
      String action = aIntent.getAction();
      if ("com.ralvitro.ardila.AudioCacheUpdater.broadcast.SAVED".equals( action ))
      {
        String key = aIntent.getStringExtra( "com.ralvitro.ardila.extra.KEY" );
        if (key != null && key.length() > 0)
        {
          String path = aIntent.getStringExtra( "com.ralvitro.ardila.extra.PATH" );
          // The autoplay intent arrives here because the updater request copied all extras from
          // the original downloader event.
          if (aIntent.getBooleanExtra( "com.ralvitro.ardila.extra.AUTOPLAY", false ))
          {
            PendingIntent playIntent =
                aIntent.getParcelableExtra( "com.ralvitro.ardila.extra.AUTOPLAY_INTENT" );
            if (playIntent != null)
            {
              try
              {
                playIntent.send();
              }
              catch ( PendingIntent.CanceledException e )
              {
                // Ignore the error.
              }
            }
          }

          // isPending is true only when the set is non-null, so removing from it below is safe. A
          // URI already settled by the DOWNLOADED handler is not pending here and is only
          // broadcast.
          if (isPending( key ))
          {
            // No longer pending; note it as complete.
            //
            pendingDownloads.remove( key );
            if (pendingDownloads.isEmpty())
            {
              pendingDownloads = null;
            }

            broadcastDownloaded( key, path );

            // The same stop rule as the downloader handlers: the count is clamped at zero, and
            // reaching zero saves, removes the notification and stops the service.
            activeDownloads--;
            if (activeDownloads <= 0)
            {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground( true );
              stopSelf();
            }
          }
          else
          {
            broadcastDownloaded( key, path );
          }
        }
      }
      else if ("com.ralvitro.ardila.AudioCacheUpdater.broadcast.CANCELLED".equals( action ))
      {
        String key = aIntent.getStringExtra( "com.ralvitro.ardila.extra.KEY" );
        if (key != null && key.length() > 0)
        {
          // A cancelled update sends no broadcast; it only releases the URI and its count.
          if (isPending( key ))
          {
            // No longer pending; note it as complete.
            //
            pendingDownloads.remove( key );
            if (pendingDownloads.isEmpty())
            {
              pendingDownloads = null;
            }

            activeDownloads--;
            if (activeDownloads <= 0)
            {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground( true );
              stopSelf();
            }
          }
        }
      }
      else if ("com.ralvitro.ardila.AudioCacheUpdater.broadcast.ERROR".equals( action ))
      {
        String key = aIntent.getStringExtra( "com.ralvitro.ardila.extra.KEY" );
        if (key != null && key.length() > 0)
        {
          // An update error also sends no broadcast and only releases the URI and its count, so
          // the service can still stop.
          if (isPending( key ))
          {
            // No longer pending; note it as complete.
            //
            pendingDownloads.remove( key );
            if (pendingDownloads.isEmpty())
            {
              pendingDownloads = null;
            }

            activeDownloads--;
            if (activeDownloads <= 0)
            {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground( true );
              stopSelf();
            }
          }
        }
      }
    }
  }

}
