/*
 * Runs playlist work on a background worker thread: LOAD reads a playlist from a JSON file and
 * checks its age, EXPAND builds a larger playlist from the current one plus string-array
 * resources, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus
 * both in a volatile field and in private shared preferences, so static queries can read it from
 * any context. Each step reports its outcome through local broadcasts that carry the filename, the
 * playlist id or the status. The loaded or expanded playlist is kept in a static field that later
 * EXPAND and SAVE intents start from. CANCEL is caught in onStartCommand on the main thread, which
 * flags the loader and expander the worker is using.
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

public class Audio353258_PlaylistManager extends IntentService {
	/**
	 * Loader serves load and save, expander serves expand, and each is replaced per run; they are
	 * volatile because onStartCommand and onDestroy, on the main thread, mark them cancelled while
	 * the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader		loader;
	private volatile Playlist.PlaylistExpander		expander;
	private LocalBroadcastManager					broadcastManager;
	/**
	 * broadcastError and the PLAYLIST_NOT_LOADED broadcast read this field, so setStatus must run
	 * before those sends.
	 */
	private volatile PlaylistStatus					status				= PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent on the main thread; the worker checks it after loading and before
	 * expanding.
	 */
	private volatile boolean						cancelled;
	/**
	 * Static, so it outlives any one service instance in the process; LOAD and EXPAND replace it,
	 * and EXPAND and SAVE start from it.
	 */
	private static Playlist							currentPlaylist;

	/**
	 * The max-age extra is 0 and loadPlaylist checks age only when it is above 0, so playlists
	 * loaded from this intent are never rejected as stale; the one-day default in onHandleIntent
	 * applies only when the extra is absent.
	 */
	static Intent newLoadIntent(Context context, String jsonFilename) {
		Intent loadIntent = new Intent("com.ralvitro.ardila.Audio353258.PlaylistManager.action.LOAD", null,
				context, Audio353258_PlaylistManager.class);
		loadIntent.putExtra("com.ralvitro.ardila.PlaylistManager.extra.FILENAME", jsonFilename);
		loadIntent.putExtra("com.ralvitro.ardila.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}

	/**
	 * Returns the playlist only for a load that is neither cancelled nor failed and is fresh
	 * enough; status ends as FRESH, STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String jsonFilename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the age is measured against the time of the request
				// rather than the end of reading.
				long now = System.currentTimeMillis();
				loader.load(this, jsonFilename);
				// A cancelled or failed load returns null; a failure is stored as ERROR_LOADING, a
				// cancel is left to the caller.
				if (loader.hasFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// Example: with maxAgeMillis 86,400,000 and age 90,000,000 the result is STALE
					// and null is returned; a negative age, meaning a timestamp after now, is
					// stale too; maxAgeMillis 0 skips the check.
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						this.setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService learns of the playlist here, before onHandleIntent stores
						// it as currentPlaylist and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}


	/**
	 * Reads the status saved by setStatus, so callers outside the service see the last recorded
	 * state even when no service instance exists; with nothing stored it returns UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.ralvitro.ardila.Audio353258.PlaylistManager", MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}

	public static String getActionPrefix() {
		return "com.ralvitro.ardila.Audio353258.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Audio353258_PlaylistManager() {
		super("Audio353258_PlaylistManager");
	}

	/**
	 * A null playlist or a null or empty filename ends as ERROR_SAVING with an error broadcast
	 * before any loader is made. Otherwise the status moves from SAVING to SAVED with a
	 * PLAYLIST_SAVED broadcast, or to ERROR_SAVING on an IOException.
	 */
	private void savePlaylist(Playlist playlist, String jsonFilename) {
		if (playlist == null || jsonFilename == null || "".equals(jsonFilename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(jsonFilename, null);
			return;
		} else {
			this.setStatus(PlaylistStatus.SAVING);
		}

		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				this.loader.save(this, jsonFilename);
				this.setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction("com.ralvitro.ardila.Audio353258.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.ralvitro.ardila.PlaylistManager.extra.FILENAME", jsonFilename);
				this.broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(jsonFilename, null);
			}
		}
	}

	/**
	 * commit writes synchronously, so a static getStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences prefs = this.getSharedPreferences(
				"com.ralvitro.ardila.Audio353258.PlaylistManager", MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status comes from the field, so it must already be set; filename and playlist id are
	 * added only when non-null, and receivers must treat them as optional.
	 */
	private void broadcastError(String jsonFilename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.ralvitro.ardila.Audio353258.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralvitro.ardila.PlaylistManager.extra.STATUS", status.name());
		if (jsonFilename != null) {
			intent.putExtra("com.ralvitro.ardila.PlaylistManager.extra.FILENAME", jsonFilename);
		}
		if (playlistId != null) {
			intent.putExtra("com.ralvitro.ardila.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every branch of onHandleIntent broadcasts, so the manager is obtained here before any
		// intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While status is SAVING the loader is left running; otherwise a loader still loading or
	 * saving is marked CANCELLED. A pending or running expander is cancelled in either case.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time in arrival order. Each action
	 * first records its in-progress status, so the static isLoadingOrExpanding-style queries see
	 * it.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.ralvitro.ardila.Audio353258.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String jsonFilename = intent.getStringExtra("com.ralvitro.ardila.PlaylistManager.extra.FILENAME");
				// One day
				long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				maxAgeMillis = intent.getLongExtra("com.ralvitro.ardila.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAgeMillis);
				// A missing or empty filename fails at once with ERROR_LOADING, before any loader
				// is created.
				if (jsonFilename == null || "".equals(jsonFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(jsonFilename, null);
				} else {
					Playlist playlist = this.loadPlaylist(jsonFilename, maxAgeMillis);
					// Cancellation takes priority over the result: even a playlist that loaded is
					// dropped, and CANCELLED_LOADING goes out as an error. An expander left by an
					// earlier EXPAND in this instance is checked too.
					if (this.cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(jsonFilename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.ralvitro.ardila.Audio353258.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast is sent, so a receiver calling
							// getCurrentPlaylist gets the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra("com.ralvitro.ardila.PlaylistManager.extra.FILENAME", jsonFilename);
							broadcast.putExtra("com.ralvitro.ardila.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction("com.ralvitro.ardila.Audio353258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.putExtra("com.ralvitro.ardila.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.ralvitro.ardila.PlaylistManager.extra.FILENAME", jsonFilename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if ("com.ralvitro.ardila.Audio353258.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				// Works on a snapshot of the static field, so a change to currentPlaylist during
				// expansion does not affect this run.
				final Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					playlistId = playlist.id;
					final int filesResId = intent.getIntExtra(
							"com.ralvitro.ardila.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(
							"com.ralvitro.ardila.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
							"com.ralvitro.ardila.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(
							"com.ralvitro.ardila.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.ralvitro.ardila.PlaylistManager.extra.FILENAME");
					// Saving needs the flag set and a filename other than the empty string; a null
					// filename passes this test and is then rejected by savePlaylist with
					// ERROR_SAVING.
					final boolean save = (!"".equals(filename) && intent.getBooleanExtra(
							"com.ralvitro.ardila.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					// A CANCEL that arrived before this point stops the expansion before any
					// resources are read.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								// The arrays come from the resource ids in the intent, which
								// default to 0 when an extra is absent.
								String[] fileUrls = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.coverArt = playlist.coverArt;
								expander.author = playlist.author;
								expander.website = playlist.website;
								expandedPlaylist = expander.addTracks(fileUrls, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked after build, so a cancel from onStartCommand during addTracks
					// discards the result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (expandedPlaylist != null) {
						// EXPANDED is recorded before the optional save, which then moves the
						// status on to SAVING and SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.ralvitro.ardila.Audio353258.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the source, so a later SAVE or EXPAND
							// works on the expanded form.
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra("com.ralvitro.ardila.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (save) {
							this.savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.ralvitro.ardila.Audio353258.PlaylistManager.action.SAVE".equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever currentPlaylist holds at this moment; a null one ends as
				// ERROR_SAVING inside savePlaylist.
				final Playlist playlist = currentPlaylist;
				final String jsonFilename = intent.getStringExtra("com.ralvitro.ardila.PlaylistManager.extra.FILENAME");
				this.savePlaylist(playlist, jsonFilename);
			} else if ("com.ralvitro.ardila.Audio353258.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled by onStartCommand().
			}
		}
	}

	/**
	 * IntentService calls this on the main thread for each start, so a CANCEL takes effect at once
	 * instead of waiting behind queued work. It sets the flag, marks the loader and expander in
	 * use, and calls stopSelf; the intent still goes to super and is queued, and onHandleIntent
	 * ignores it there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("com.ralvitro.ardila.Audio353258.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
