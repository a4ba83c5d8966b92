/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * each chosen by the intent's action. Every step records a PlaylistStatus both in a field and in
 * shared preferences, so the static query methods can read the last status from any context.
 * Results go out as local broadcasts. A load or expand stores its playlist in the static
 * currentPlaylist, which a later expand or save reads, so expand needs a prior successful load or
 * setCurrentPlaylist. Cancellation comes through onStartCommand on the main thread, which sets
 * volatile flags that the worker thread checks.
 */
package com.DJ.Slo.Gelanggang;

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

public class Audio429008_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX = 
			"com.DJ.Slo.Gelanggang.Audio429008.PlaylistManager.";
	private static final String INTENT_PREFIX = 
			"com.DJ.Slo.Gelanggang.PlaylistManager.";
	
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String BROADCAST_ERROR = 
			ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	private static final String EXTRA_FILENAME = 
			INTENT_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = 
			INTENT_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 
			INTENT_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
			INTENT_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
			INTENT_PREFIX + "extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_MAX_AGE_MILLISECS = 
			INTENT_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = 
			INTENT_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			INTENT_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = 
			INTENT_PREFIX + "extra.STATUS";
	private static final String STATE_PREFS = 
			"com.DJ.Slo.Gelanggang.Audio429008.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives each service instance within the process and can be read through
	 * getCurrentPlaylist without a running service.
	 */
	private static Playlist currentPlaylist = null;
	
	private LocalBroadcastManager broadcaster = null;

	/**
	 * Volatile because onStartCommand and onDestroy write these on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because it tests
	 * refreshInterval > 0. Such a load accepts a file of any age.
	 */
	static Intent createLoadIntent(final Context ctx, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio429008_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader was cancelled
	 * or failed. The status is updated in every case except a cancel, which leaves it as it was.
	 */
	private Playlist loadPlaylist(final String filename, final long refreshInterval) {
		
		Playlist nextPlaylist = null;
		PlaylistStatus newStatus = status;
		
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
			
				// The time is taken before loading, so delta measures the file's age against the
				// request time, not against the end of a slow load.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					long delta = now - this.loader.timestamp;
					// With a one-day interval of 86,400,000 ms and a file timestamp two days old,
					// delta is 172,800,000, so the result is STALE. A negative delta means a
					// timestamp in the future, which also counts as STALE.
					if (refreshInterval > 0 && (delta < 0 || delta > refreshInterval)) {
						newStatus = PlaylistStatus.STALE;
						this.setStatus(newStatus);
					} else {
						nextPlaylist = this.loader.getPlaylist(this);
						newStatus = PlaylistStatus.FRESH;
						this.setStatus(newStatus);
						
						// AudioService is told about the new playlist before onHandleIntent sends
						// the LOADED broadcast.
						AudioService.onPlaylistLoaded(nextPlaylist);
					}
				} else if (this.loader.hasFailed()) {
					newStatus = PlaylistStatus.ERROR_LOADING;
					this.setStatus(newStatus);
				}
			
			} catch (final FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
				this.setStatus(newStatus);
				
			} catch (final IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
				this.setStatus(newStatus);
			}
		}
		
		return nextPlaylist;
	}
	
	/**
	 * Reads the persisted status rather than the field, so it works while no service instance
	 * exists. It returns UNKNOWN when nothing has been stored, and valueOf throws if the stored
	 * text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper ctx) {
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences stateData = 
				ctx.getSharedPreferences(STATE_PREFS, MODE_PRIVATE);
		if (stateData != null) {
			if (stateData.contains(PREF_STATUS)) {
				stat = PlaylistStatus.valueOf(
						stateData.getString(PREF_STATUS, 
								PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return stat;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast. Only a completed save returns early with SAVED and a SAVED broadcast. It
	 * replaces this.loader, which onDestroy then sees.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				this.broadcaster.sendBroadcast(broadcastIntent);
				
				return;  // success 
				
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so a getStatus call that follows already sees the new value.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;
		
		final SharedPreferences stateData = 
				this.getSharedPreferences(STATE_PREFS, MODE_PRIVATE);
		if (stateData != null) {
			final SharedPreferences.Editor editor = stateData.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS carries the current status, so callers must call setStatus before this method
	 * for receivers to learn the cause.
	 */
	private void broadcastError(final String filename, final String id) {			
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio429008_PlaylistManager() {
		super(Audio429008_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcasting path uses this manager, so it must be set up before any intent is
		// handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so shutdown does not cut off a write in progress.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
				this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (this.expander != null && 
			(this.expander.isRunning() || this.expander.isPending())) 
		{
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				
				Playlist loadedPlaylist = null;

				final String filename = 
						intent.getStringExtra(EXTRA_FILENAME);
				// With no age extra, a file older than one day is treated as stale.
				long refreshInterval = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 
						DateUtils.DAY_IN_MILLIS);
				// A null or empty filename skips loading entirely and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					loadedPlaylist = this.loadPlaylist(filename, refreshInterval);
					// The load counts as cancelled if a cancel arrived, the loader was cancelled,
					// or an expander was cancelled.
					if (!this.cancelled && 
						(this.loader == null || !this.loader.isCancelled()) &&
						(this.expander == null || !this.expander.isCancelled())) 
					{
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only after a successful, uncancelled
								// load, so a failed load keeps the previous playlist.
								currentPlaylist = loadedPlaylist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
										loadedPlaylist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						} else {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left, such as STALE,
							// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
							// loaded.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {  // cancelled in midst of loading
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				
				Playlist expandedPlaylist = null;
				
				// Takes a snapshot so the expansion works on one playlist even if
				// setCurrentPlaylist changes the static field meanwhile.
				final Playlist playlistToExpand = currentPlaylist;
				String id = null;
				if (playlistToExpand != null) {
					id = playlistToExpand.id;
					// A missing resource id defaults to 0, so callers need to supply all four
					// array ids for getStringArray to resolve them.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = 
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = 
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = 
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = 
							intent.getStringExtra(EXTRA_FILENAME);
					// an empty filename means the expanded playlist is not saved
					final boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
					if (this.cancelled) {  // was flagged before having a chance to do anything
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						final Resources res = this.getResources();
						if (res != null) {
							this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
							if (this.expander != null) {
								final String[] files = 
										res.getStringArray(filesResId);
								final String[] titles = 
										res.getStringArray(titlesResId);
								final String[] descriptions = 
										res.getStringArray(descriptionsResId);
								final String[] types = 
										res.getStringArray(typesResId);
						
								// The expanded playlist keeps the source paths of the playlist it
								// was built from.
								this.expander.filesPath = playlistToExpand.filesPath;
								this.expander.titlesPath = playlistToExpand.titlesPath;
								this.expander.descriptionsPath = playlistToExpand.descriptionsPath;
								this.expander.typesPath = playlistToExpand.typesPath;
								expandedPlaylist = 
										this.expander.expand(files, titles, descriptions, 
												types).build();
							}
						}
					}
								
					// The cancel check comes before any result is published, so a cancelled
					// expansion changes neither currentPlaylist nor the saved file.
					if (this.expander != null && this.expander.isCancelled()) {  // cancelled in midst of expanding
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, id);
						return;
					}
								
					if (expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
									expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
									
						// Saving runs after the EXPANDED broadcast, so the status goes EXPANDED,
						// then SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							this.savePlaylist(expandedPlaylist, filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, id);
					}
				} else {
					// This branch means no playlist was loaded before the expand request.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			
			} else if (ACTION_SAVE.equals(action)) {
				// The status is already SAVING before savePlaylist checks its inputs, so
				// isSavingOrExpanding is true from the moment the request starts.
				this.setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(Audio429008_PlaylistManager.currentPlaylist, filename);
			
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
					
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
}
