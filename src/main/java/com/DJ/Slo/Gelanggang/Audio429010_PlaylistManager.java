/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the current playlist in a static field that other code in the package reads and
 * replaces. A LOAD reads a file through Playlist.PlaylistLoader and rejects it when it is older
 * than a maximum age. An EXPAND rebuilds the loaded playlist from four string-array resources
 * through Playlist.PlaylistExpander and can then save it, and a SAVE writes the loaded playlist
 * back out. Each step records a PlaylistStatus both in a field and in shared preferences, so
 * static helpers can query progress from another component, and each outcome is announced with a
 * local broadcast. A CANCEL intent is acted on in onStartCommand on the main thread, which sets
 * volatile flags that the worker checks after loading or expanding.
 */
package com.DJ.Slo.Gelanggang;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

// Can be used on all playlist management (loading, expansion, saving) operations.
// Maintains the loaded playlist and provides access to it.
public class Audio429010_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and outlives the service: it is set by a successful LOAD or EXPAND
	 * and by setLoadedPlaylist, and it is the input of EXPAND and SAVE, so an EXPAND or SAVE
	 * before any playlist is set ends in an error status.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy, on the main thread, mark the loader cancelled
	 * while the worker thread may be using it; each load and each save replaces it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set by a CANCEL intent and not cleared anywhere here, so once true every later LOAD in this
	 * instance ends as CANCELLED_LOADING and every EXPAND as CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Mirrors the value last passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast send its name, so the status must be set before those broadcasts go out.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	/*package*/ static Intent createLoadIntent(
												Context activity,
												String filename
												)
	{
		// Builds an explicit LOAD intent for this service; without the max-age extra added below,
		// onHandleIntent would apply its one-day default instead.
		final Intent outIntent = new Intent(
											"com.DJ.Slo.Gelanggang.Audio429010.PlaylistManager.action.LOAD",
											null,
											activity,
											Audio429010_PlaylistManager.class);
		outIntent.putExtra(
							"com.DJ.Slo.Gelanggang.PlaylistManager.extra.FILENAME",
							filename);
		// a max age of 0 disables the staleness check, so the playlist is always loaded
		outIntent.putExtra(
							"com.DJ.Slo.Gelanggang.PlaylistManager.extra.MAX_AGE_MILLISECS",
							(long) 0);
		return outIntent;
	}

	public Audio429010_PlaylistManager() {
		super("Audio429010_PlaylistManager");
	}


	/**
	 * Returns null when the loader is cancelled or failed, or the file is stale, missing or
	 * unreadable. Failed sets ERROR_LOADING; cancelled leaves the status as the caller set it (LOADING).
	 */
	private Playlist loadPlaylist(
									String filename,
									long maxAgeInMillisecs
									)
	{
		Playlist retval = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The clock is read before loading, so the age is measured from when the request
				// started, not from when the read finished.
				final long startTimeInMillisecs = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if ((playlistLoader.isCancelled() == false)
						&& (playlistLoader.hasFailed() == false)
						)
				{
					// Age is start time minus the loader's timestamp: with the one-day default of
					// 86,400,000 ms, a file stamped 90,000,000 ms before the start is stale, as is
					// any timestamp later than the start (negative age); a max age of 0 or less
					// skips the check.
					final long fileAgeInMillisecs = (startTimeInMillisecs - playlistLoader.timestamp);
					final boolean fileIsOld = (
										(maxAgeInMillisecs > 0)
										&& 
										(
											(fileAgeInMillisecs < 0)
											||
											(fileAgeInMillisecs > maxAgeInMillisecs)
										)
									    );
					if (fileIsOld) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						retval = playlistLoader.getPlaylist(Audio429010_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent checks
						// for cancellation, so it can receive a playlist that is then reported as
						// CANCELLED_LOADING.
						AudioService.onPlaylistLoaded(retval);
					}
				}
				else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e1) {
				// FileNotFoundException extends IOException, so this catch must stay ahead of the
				// general one for NOT_FOUND to be reported.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e1) {
				e1.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return retval;
	}



	// Reads the last stored status from shared preferences.
	/*package*/ static PlaylistStatus readStatus(ContextWrapper sharedPrefsContext) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		// Uses the same preferences file and key that setStatus writes, so any component with a
		// Context can read the service's progress.
		final SharedPreferences settings = sharedPrefsContext.getSharedPreferences( "com.DJ.Slo.Gelanggang.Audio429010.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored text names no
				// PlaylistStatus constant.
				retval = PlaylistStatus.valueOf(settings.getString(
																	"STATUS",
																	PlaylistStatus.UNKNOWN.name()));
			}
		}
		return retval;
	}


	public static String getActionPrefix() {
		// The prefix matches the action and broadcast names used here but not the extra keys,
		// which lack the Audio429010 segment.
		return "com.DJ.Slo.Gelanggang.Audio429010.PlaylistManager.";
	}

	/*package*/ static void setLoadedPlaylist(final Playlist loadedPlaylist) {
		// Replaces the playlist that later EXPAND and SAVE requests act on.
		Audio429010_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}



	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// A null playlist, or a null or empty filename, skips the write and falls through to
		// ERROR_SAVING.
		if ( (playlist != null)
				&&
				((filename != null) && (!"".equals(filename)))
				)
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					final Intent intent = new Intent();
					intent.setAction("com.DJ.Slo.Gelanggang.Audio429010.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(
									"com.DJ.Slo.Gelanggang.PlaylistManager.extra.FILENAME",
									filename);
					broadcastManager.sendBroadcast(intent);
					// Returning here keeps a successful save from reaching the error status and
					// broadcast below.
					return;
				}
				catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		// Also reached when save throws an IOException; the error broadcast carries the filename,
		// which may be null.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	// Set the local status and store it in shared preferences.
	private void setStatus(final PlaylistStatus status) {
		this.status = status;

		final SharedPreferences settings = getSharedPreferences( "com.DJ.Slo.Gelanggang.Audio429010.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {

			final SharedPreferences.Editor edit = settings.edit();
			if (edit != null) {

				edit.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// status once this returns.
				edit.commit();
			}
		}
	}


	private void broadcastError(final String filename, final String playlistId)
	{
		// Sends the current status field, so callers set the failing status first; the filename
		// and playlist id are added only when non-null.
		final Intent intent = new Intent();
		intent.setAction("com.DJ.Slo.Gelanggang.Audio429010.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
						"com.DJ.Slo.Gelanggang.PlaylistManager.extra.STATUS",
						status.name());
		if (filename != null) {
			intent.putExtra(
							"com.DJ.Slo.Gelanggang.PlaylistManager.extra.FILENAME",
							filename);
		}
		if (playlistId != null) {
			intent.putExtra(
							"com.DJ.Slo.Gelanggang.PlaylistManager.extra.PLAYLIST_ID",
							playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}




	// Allow global access to the loaded playlist.
	/*package*/ static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/*package*/ static boolean isExpanding(ContextWrapper sharedPrefsContext) {
		// Reads the persisted status rather than the field, so callers need no reference to a
		// running service.
		return (readStatus(sharedPrefsContext) == PlaylistStatus.EXPANDING);
	}

	/*package*/ static boolean isLoadingOrExpanding(ContextWrapper sharedPrefsContext) {
		final PlaylistStatus status = readStatus(sharedPrefsContext);
		return (
									(status == PlaylistStatus.LOADING)
									|| (status == PlaylistStatus.EXPANDING)
								);
	}

	/*package*/ static boolean isSavingOrExpanding(ContextWrapper sharedPrefsContext) {
		final PlaylistStatus status = readStatus(sharedPrefsContext);
		return (
									(status == PlaylistStatus.SAVING)
									|| (status == PlaylistStatus.EXPANDING)
								);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, since every outcome of onHandleIntent broadcasts
		// through it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running or pending loader is marked cancelled unless a save is under way, while a
		// running or pending expander is always cancelled.
		if (
			(status != PlaylistStatus.SAVING)
			&& (playlistLoader != null)
			&&
			(
				(playlistLoader.isRunning())
				|| (playlistLoader.isPending())
			)
			)
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if (
			(playlistExpander != null)
			&&
			(
				(playlistExpander.isRunning())
				|| (playlistExpander.isPending())
			)
			)
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	// Handles load, expand and save requests.
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if ("com.DJ.Slo.Gelanggang.Audio429010.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(
																"com.DJ.Slo.Gelanggang.PlaylistManager.extra.FILENAME");
				// A missing max-age extra defaults to one day (DateUtils.DAY_IN_MILLIS).
				final long maxAgeInMillisecs = intent.getLongExtra(
																"com.DJ.Slo.Gelanggang.PlaylistManager.extra.MAX_AGE_MILLISECS",
																DateUtils.DAY_IN_MILLIS);

				// An empty or missing filename fails at once with ERROR_LOADING, before any loader
				// is created.
				if ( (filename == null) || ("".equals(filename)) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist loadedPlaylist = loadPlaylist(
																filename,
																maxAgeInMillisecs
																);

				// Cancellation wins over a successful load: if the CANCEL flag or either worker
				// reports cancelled, the result is dropped, the static playlist stays as it was
				// and CANCELLED_LOADING is broadcast.
				if (cancelled
						|| (
							(playlistLoader != null)
							&&
							(playlistLoader.isCancelled())
							)
						|| (
							(playlistExpander != null)
							&&
							(playlistExpander.isCancelled())
							)
					)
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						final Intent outIntent = new Intent();
						outIntent.setAction("com.DJ.Slo.Gelanggang.Audio429010.PlaylistManager.broadcast.PLAYLIST_LOADED");
						outIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static field is set before the broadcast, so receivers that call
						// getLoadedPlaylist get this playlist.
						Audio429010_PlaylistManager.loadedPlaylist = loadedPlaylist;
						outIntent.putExtra(
											"com.DJ.Slo.Gelanggang.PlaylistManager.extra.FILENAME",
											filename);
						outIntent.putExtra(
											"com.DJ.Slo.Gelanggang.PlaylistManager.extra.PLAYLIST_ID",
											loadedPlaylist.id);
						broadcastManager.sendBroadcast(outIntent);
					}
				}
				else {
					final Intent outIntent = new Intent();
					outIntent.setAction("com.DJ.Slo.Gelanggang.Audio429010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					outIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is STALE, NOT_FOUND or ERROR_LOADING.
					outIntent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.STATUS", status.name());
					outIntent.putExtra(
										"com.DJ.Slo.Gelanggang.PlaylistManager.extra.FILENAME",
										filename);
					broadcastManager.sendBroadcast(outIntent);
				}
			}
			else if ("com.DJ.Slo.Gelanggang.Audio429010.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from whatever playlist is currently loaded and keeps its id for
				// error broadcasts.
				final Playlist sourcePlaylist = Audio429010_PlaylistManager.loadedPlaylist;
				if (sourcePlaylist != null) {
					final String playlistId = sourcePlaylist.id;

					boolean savePlaylistAfterExpansion = false;
					Playlist expandedPlaylist = null;
					// The four resource ids default to 0, which names no resource, so callers must
					// supply each of them for getStringArray to find an array.
					final int filesResId = intent.getIntExtra(
														"com.DJ.Slo.Gelanggang.PlaylistManager.extra.FILES_RES_ID",
														0);
					final int titlesResId = intent.getIntExtra(
														"com.DJ.Slo.Gelanggang.PlaylistManager.extra.TITLES_RES_ID",
														0);
					final int descriptionsResId = intent.getIntExtra(
														"com.DJ.Slo.Gelanggang.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
														0);
					final int trackTypesResId = intent.getIntExtra(
														"com.DJ.Slo.Gelanggang.PlaylistManager.extra.TRACK_TYPES_RES_ID",
														0);
					final String filename = intent.getStringExtra(
														"com.DJ.Slo.Gelanggang.PlaylistManager.extra.FILENAME");
					// Saving after expansion needs the SAVE_AFTER_EXPANDING flag; a null filename
					// still passes this test, and savePlaylist then reports ERROR_SAVING.
					if (
						(!"".equals(filename))
						&&
						(
							(intent.getBooleanExtra(
												"com.DJ.Slo.Gelanggang.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
												false
												))
						)
						)
					{
						savePlaylistAfterExpansion = true;
					}

					// Checked before any resource is read, so a cancel that arrived earlier skips
					// the expansion entirely.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(
											sourcePlaylist.id,
											sourcePlaylist.name
											);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
								final Playlist.PlaylistExpander expander = playlistExpander;
								// The expander carries over the source playlist's id, name,
								// description, author, category and version; only the track data
								// comes from the resources.
								expander.description = sourcePlaylist.description;
								expander.author = sourcePlaylist.author;
								expander.category = sourcePlaylist.category;
								expander.version = sourcePlaylist.version;
								expandedPlaylist = (expander
										.expand(
											files,
											titles,
											descriptions,
											trackTypeStrings
											)
										.build()
										);
							}
						}
					}

					// Cancellation is checked before the result, so a built playlist is still
					// discarded when the expander reports cancelled.
					if ((playlistExpander != null)
							&& (playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist before the static field is
						// replaced and the broadcast goes out.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							final Intent outIntent = new Intent();
							outIntent.setAction("com.DJ.Slo.Gelanggang.Audio429010.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							outIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio429010_PlaylistManager.loadedPlaylist = expandedPlaylist;
							outIntent.putExtra(
												"com.DJ.Slo.Gelanggang.PlaylistManager.extra.PLAYLIST_ID",
												expandedPlaylist.id);
							broadcastManager.sendBroadcast(outIntent);
						}

						// The save runs after the EXPANDED broadcast, so listeners see
						// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an ERROR broadcast.
						if (savePlaylistAfterExpansion) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// With no loaded playlist, the failure is reported with neither a filename nor
					// an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.DJ.Slo.Gelanggang.Audio429010.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again and finishes with SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist loadedPlaylist = Audio429010_PlaylistManager.loadedPlaylist;
				final String filename = intent.getStringExtra(
																"com.DJ.Slo.Gelanggang.PlaylistManager.extra.FILENAME");
				savePlaylist(loadedPlaylist, filename);
			}
			else if ("com.DJ.Slo.Gelanggang.Audio429010.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.DJ.Slo.Gelanggang.Audio429010.PlaylistManager.action.CANCEL".equals(action)) {
				// Runs on the main thread while the worker may be loading or expanding; the worker
				// reads these volatile flags and the loader state once its current step returns.
				cancelled = true;

				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}
		// super still queues the intent for onHandleIntent, where CANCEL does nothing further.
		return super.onStartCommand(intent, flags, startId);
	}



}
