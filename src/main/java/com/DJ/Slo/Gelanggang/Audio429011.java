/*
 * Shows one playlist as a list with a transport bar and keeps it in step with a bound playback
 * service. The playlist is either built at once from resource arrays in onCreate or arrives later
 * from Audio429011_PlaylistManager. That manager loads, expands and saves the list and answers
 * with local broadcasts; each result replaces the playlist, is pushed into the service and rebinds
 * the adapter. Button clicks, options items and context items mostly turn into service intents.
 * Track info runs through two managed dialogs: a progress dialog whose preparation starts a
 * background lookup, and a result dialog filled from the trackInfo fields.
 */
package com.DJ.Slo.Gelanggang;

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
 * Activity for one fixed playlist, built from the Audio429011 track arrays or loaded from
 * PLAYLIST_FILENAME, with play controls that drive AudioService. It binds the playback and cache
 * services in onStart and unbinds them in onStop, and registers four local receivers over the
 * same span. Shuffle and repeat modes live in the PREFS shared preferences. The list position and
 * player state live in the activity's own preferences.
 */
public class Audio429011 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * getPrefs opens this file by name, so every instance of this screen reads and writes the same
	 * modes. savePlaybackState writes instead through getPreferences, whose file is keyed to this
	 * activity class.
	 */
	private static final String PREFS = "com.DJ.Slo.Gelanggang.AudioActivity";
	/**
	 * The two mode keys hold enum names, written with name() and read back with valueOf, so
	 * renaming an enum constant leaves a stored value that no longer parses.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE", PREF_REPEAT_MODE = "REPEAT_MODE", PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState", PREF_SAVED_TRACK = "currentTrack";
	/**
	 * Intent extras read in onCreate; AutoPlayTrack is a list position, and -1 stands for its
	 * absence.
	 */
	private static final String INTENT_FROM_NOTIFICATION = "fromNotification", INTENT_AUTOPLAY_TRACK = "AutoPlayTrack";
	/**
	 * PLAYLIST_ID names the playlist built here, and onPrepareDialog also uses it as the asset
	 * folder while no playlist exists yet. PLAYLIST_FILENAME is the file the playlist manager is
	 * told to load and save.
	 */
	private static final String PLAYLIST_ID = "Audio429011/playlist_856943_672437_429011", PLAYLIST_FILENAME = "Audio429011_playlist.json";
	/**
	 * Bundle keys shared by onSaveInstanceState and onCreate; each value is written and read under
	 * the same constant, so changing only one side loses that value across recreation.
	 */
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo", KEY_LAST_BAD7_HTML = "LastBad7Html", KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle", KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum", KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear", KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast", KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY", KEY_START_PROGRESS = "StartProgressWhenActionReady", KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_IS_EXPANDABLE = "PlaylistIsExpandable", KEY_STATUS_TEXT = "StatusText";
	private static final String NO_TITLE_STRING = "";
	private static boolean flagEnabled = true;
	/**
	 * One checker shared by every instance of this activity, consulted by isParentReachable.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	private int toolbarColor;
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy, so it outlives an
	 * unbind in onStop. Most methods test it for null because clicks and broadcasts can arrive
	 * before the first connection.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	/**
	 * Set when the cache connection arrives and cleared in onStop or on disconnection; onStart
	 * binds the cache service only while it is false.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Started once per cache connection and cancelled in onStop, so no reconciliation pass keeps
	 * running after the activity stops.
	 */
	private CacheWarmupTask warmupTask;
	/**
	 * Body of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset. It stays null until that dialog is first
	 * created.
	 */
	private View trackInfoView;
	/**
	 * Texts and scroll offset shown by dialog 2. fillTrackInfo writes the texts, onPrepareDialog
	 * reads them, and they survive recreation through the saved instance state.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info the progress dialog 3 is fetching, or null when no lookup is wanted. It
	 * is saved as a parcelable, so a recreated activity still knows the request.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info lookup, kept so that cancelling dialog 3 or destroying the activity can
	 * cancel it.
	 */
	BackgroundTask pendingInfoTask;
	/**
	 * Compared by isNewBadUrl; a stream item whose URI equals it skips the metadata fetch and is
	 * shown with empty metadata.
	 */
	volatile String lastBadUrl;
	/**
	 * True when the track arrays must be expanded by the playlist manager. Then onStop saves the
	 * playlist, onRestart reloads or re-expands it, and the refresh menu item is kept.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next point that has both a playlist and a service may start the first track.
	 * onCreate sets it false, and both consumers clear it once they act.
	 */
	private boolean needsPlaylistRefresh;
	/**
	 * Set while the base class hands over a non-configuration instance and reset in onPause.
	 */
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item whose action view serves as the progress sign. It is null before the
	 * options menu is built and when the refresh action is removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a progress start asked for while refreshItem was null; onCreateOptionsMenu replays
	 * it once the item exists.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
	 * is found to be expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 should be visible; its OK and cancel handlers clear it. onCreate reads
	 * the restored value to pass a zero max age to loadPlaylist.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheBinding cacheBinding;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Resource used for the fallback share text; -1 means not yet chosen, and onCreate then takes
	 * AccentColors.getDefault.
	 */
	int appNameRes = -1;
	/**
	 * The permission request in flight: a code of 1, 2 or 3 and the list position it applies to.
	 * Both are -1 when nothing is pending, and the paths that finish or abandon a request reset
	 * them.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * applyThemeColors replaces both values when an explicit color or a toolbar theme is
	 * available.
	 */
	private int accentColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBindPending marks a bindService call whose connection has not yet arrived. onStart
	 * binds only when neither flag is set, and onStop unbinds when either is, since bindService
	 * has already registered the connection.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;
	/**
	 * Switches that gate the context menu entries and their handlers; with a switch false its
	 * entry is not added and its handler does nothing.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuShown = true;
	/**
	 * Visibility the blinker applies on its next tick; each tick applies it and then flips it.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * List position from the AutoPlayTrack extra, or -1. Whichever of onServiceConnected and
	 * updateAdapter first has both a playlist and a service consumes it and resets it to -1, so it
	 * acts once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Connection to the playback service. On connect it reconciles the two playlists: if the
	 * service's list matches ours, the activity adopts the service's object so both share one
	 * current index; if the service holds no list or an empty one, it is given ours.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// Later steps test audioService for null before use, so a binder that yields no
			// service leaves the screen in its idle state.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			// Update the playback state, which is useful if we're playing the playlist this activity is managing.
			refreshPlaybackState();
			// If the audio service is currently paused and it's this playlist, start the blinker timer.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startBlink();
			}
			// Reconciliation needs both sides; without a playlist yet, the PLAYLIST_LOADED handler
			// does this later through syncServicePlaylist.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// See if the audio service's playlist is the same as the one we're showing.
					if (playlist.matches(servicePlaylist))
					{
						// It is, so show the audio service's playlist.
						playlist = servicePlaylist;
						// The start offset and resume flag are cleared so the next play request
						// starts from these values rather than earlier ones.
						audioService.startPosition = 0;
						audioService.setResuming(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// An empty or absent service list is replaced by ours, so later play intents
					// act on this playlist.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResuming(false);
				}
				// See if we were passed an auto-play track index.
				if (autoPlayTrack >= 0)
				{
					// The auto-play index takes priority over a pending refresh; both flags are
					// cleared so updateAdapter does not start playback a second time.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					needsPlaylistRefresh = false;
				}
				else if (needsPlaylistRefresh)
				{
					// Start playing at the first track.
					playTrack(0);
					needsPlaylistRefresh = false;
				}
			}
			// Update the shuffle and repeat indicators.
			updateIndicators();
		}
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};
	/**
	 * Connection to the cache service. setCacheFile and loadAndMerge run before the warmup task is
	 * started, and the task then reads the cache records through the service on a background
	 * thread.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCacheFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio429011_cache.dat");
			// Now the cache can be asked, its records are brought in line with the files and with
			// playback.
			warmupTask = new CacheWarmupTask();
			// The task reaches the playlist, both services and the list view through this field,
			// so it has to be set before execute.
			warmupTask.activity = Audio429011.this;
			warmupTask.execute();
		}
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			cacheBinding = null;
		}
	};
	/**
	 * Timer whose runnable toggles the current-time view; startBlink starts it while playback is
	 * paused, and resetTimeBlink stops it and leaves the view visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Toggle the visibility of the time display.
			if (currentTimeView != null)
			{
				// blinkVisible holds the state to apply now, so the first tick after construction
				// hides the view and the next shows it.
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Self-rescheduling tick: each run reads the position, moves the seek bar and time label, and
	 * posts itself again only while the service reports playing, so it dies out after a pause or
	 * stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// If the audio service's ready, update the progress bar and time display.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int time = audioService.getCurrentPosition();
					// A position of -1 means none is known, and the label then falls back to 0:00.
					if (time != -1)
					{
						seekBar.setProgress(time);
						setCurrentTime(TimeFormatter.format(time));
					}
					else
					{
						seekBar.setProgress(time);
						setCurrentTime("0:00");
					}
					// Post this runnable again in a second if the audio service is still playing.
					if (audioService.isPlaying())
					{
						// The delay is in milliseconds, so the label advances once a second while
						// playing.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	/**
	 * Builds the share text. With title "Song", album "A" and year "1999" the result is "Song (A,
	 * 1999)". A remote item then gets a space and its URI. With no title only the URI is used, and
	 * with neither the description is empty. A non-empty one is wrapped in the listening_to format.
	 */
	private String describeItem(AudioItem item)
	{
		String description = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album, artist = item.artist, year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Parentheses appear only when album, artist or year is present, and each field
				// after the first gets a comma and space. With title "Song" and only artist "B"
				// the text is "Song (B)"; with artist "B" and year "1999" it is "Song (B, 1999)".
				if (hasAlbum || hasArtist || hasYear)
				{
					String text = title + " (";
					if (hasAlbum)
					{
						text += album;
						if (hasArtist)
						{
							text += ", " + artist;
						}
						if (hasYear)
						{
							text += ", " + year;
						}
					}
					else
					{
						if (hasArtist)
						{
							text += artist;
							if (hasYear)
							{
								text += ", " + year;
							}
						}
						else
						{
							if (hasYear)
							{
								text += year;
							}
						}
					}
					title = text + ")";
				}
				if (item.isRemote())
				{
					description = (title.length() > 0 ? title + " " : title) + item.uri;
				}
				else
				{
					description = title;
				}
			}
			else
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
				{
					description = item.uri;
				}
			}
		}
		// Callers test for an empty return and then build their own text from appNameRes.
		return description.length() == 0 ? description : getString(R.string.listening_to, description);
	}
	/**
	 * trackIndex is the list position, forwarded to setAsRingtoneOrSound. requestCode 1, 2 and 3
	 * select ringtone, notification and alarm.
	 */
	private void requestRingtonePermission(int requestCode, int trackIndex)
	{
		// The pair is stored before any dialog, since the rationale dialog, the system prompt and
		// onRequestPermissionsResult all read it rather than these arguments.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		boolean hasPermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
		if (!hasPermission)
		{
			// When the system says a rationale is due, the app's own dialog explains first; only
			// its positive button goes on to the system prompt, passing pendingRequestCode as the
			// request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions(Audio429011.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							}
							default:
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else
			{
				// The request code doubles as the action, so onRequestPermissionsResult can map 1,
				// 2 and 3 back to ringtone, notification and alarm.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// Already granted, so the sound is set at once. A code outside 1 to 3 does nothing
			// here but still clears the pending pair.
			switch (requestCode)
			{
				case 1:
				{
					setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:
				{
					setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:
				{
					setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	/**
	 * Asks the playlist manager service to load PLAYLIST_FILENAME with the given max age in
	 * milliseconds. The result returns as a PLAYLIST_LOADED broadcast, or as PLAYLIST_NOT_LOADED,
	 * on which the receiver expands the playlist instead.
	 */
	private void loadPlaylist(long durationMillisecs)
	{
		Intent intent = new Intent("com.DJ.Slo.Gelanggang.Audio429011.PlaylistManager.action.LOAD", null, this, Audio429011_PlaylistManager.class);
		intent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.MAX_AGE_MILLISECS", durationMillisecs);
		startService(intent);
	}
	/**
	 * Copies an item and optional stream metadata into the fields dialog 2 shows. Artist, album
	 * and year are set empty every time, so those rows stay hidden; the description always comes
	 * from the item.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata)
	{
		String shoutcast;
		// A null value and the object TrackMetadata.empty() returns both take the plain branch,
		// which shows the item title alone and no listener block.
		if (metadata != null && metadata != TrackMetadata.empty())
		{
			// Use a platform-specific endline string.
			String endline = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + endline + endline + metadata.getSongTitle() : item.title;
			// Example: item title "Live" and song title "Tune" give "Live", two line separators,
			// then "Tune"; an empty song title leaves just "Live". The status line that follows
			// reads offline for a status of 0 and online otherwise, then four lines of listener
			// counts and bitrate.
			shoutcast = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(endline)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(endline)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(endline)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(endline)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
					.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	/**
	 * Clears the pending lookup at once, then posts the dialog swap through handler, which was
	 * created with the activity on the main thread, so removeDialog and showDialog run there in
	 * order.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		pendingInfoTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// Remove the progress dialog.
					removeDialog(3);
					fillTrackInfo(item, metadata);
					// A fresh result is shown from the top, while a dialog restored after
					// recreation keeps its saved offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadUrl(item.uri);
				}
			});
		}
	}
	/**
	 * The track info helpers call these three: forget the finished lookup, show the dialog from
	 * its top, forget the item whose info was asked for.
	 */
	void clearTrackInfo()
	{
		pendingInfoTask = null;
	}
	void refreshTrackInfo()
	{
		trackInfoScrollY = 0;
	}
	void closeTrackInfoPanel()
	{
		pendingTrackItem = null;
	}
	/**
	 * Only SEQUENTIAL resets the icon and uses the secondary tint; SHUFFLE keeps the current
	 * drawable and tints it with the accent color. The default branch sets the sequential look and
	 * returns before the shared tint line.
	 */
	private void updateShuffleIndicator(Playlist.PlaybackOrder mode)
	{
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			int color;
			switch (mode)
			{
				case SEQUENTIAL:
				{
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				}
				case SHUFFLE:
				{
					color = accentColor;
					break;
				}
				default:
				{
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * Applies a shuffle mode to both the activity's and the service's playlist, redraws the
	 * indicator, stores the mode in PREFS and shows the message if one is given. The options menu
	 * passes null, so those changes make no toast.
	 */
	private void setShuffleMode(Playlist.PlaybackOrder mode, String message)
	{
		// Set the shuffle mode in the current playlist if there is one.
		if (playlist != null)
		{
			playlist.playbackOrder = mode;
			if (mode == Playlist.PlaybackOrder.SHUFFLE)
			{
				// Turning shuffle on reshuffles this playlist on every call; turning it off only
				// changes the order flag.
				playlist.shuffle();
			}
		}
		// Set the shuffle mode in the audio service's playlist if there is one.
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.playbackOrder = mode;
			if (mode == Playlist.PlaybackOrder.SHUFFLE)
			{
				// The service's list is reshuffled only when hasSameOrder says it differs from
				// ours, so the two keep the same order; with no playlist of our own it is always
				// shuffled.
				boolean shouldShuffle = (playlist == null ? true : !servicePlaylist.hasSameOrder(playlist));
				if (shouldShuffle)
				{
					servicePlaylist.shuffle();
				}
			}
		}
		// Update the shuffle indicator.
		updateShuffleIndicator(mode);
		// Save the shuffle mode in the preferences.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				// commit writes before returning, and getShuffleMode reads the stored value back,
				// so the indicator and menus follow the new mode.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}
	/**
	 * OFF uses the plain repeat icon in the secondary color, ONE_TRACK the repeat-one icon and
	 * ALL_TRACKS the plain icon, both in the accent color. The tint line after the switch applies
	 * the chosen color to those three cases.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			int color;
			switch (mode)
			{
				case OFF:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				}
				case ONE_TRACK:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				}
				case ALL_TRACKS:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				}
				default:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * Same order as setShuffleMode: service first, then our playlist, indicator, PREFS and an
	 * optional toast. No reshuffling is involved.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// Set the repeat mode in the audio service if there is one.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		// Set the repeat mode in the current playlist if there is one.
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		// Update the repeat indicator.
		updateRepeatIndicator(mode);
		// Save the repeat mode in the preferences.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}
	/**
	 * Both buttons share one listener, which tells them apart by its which argument; back or an
	 * outside touch goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	/**
	 * Exactly one of play and pause is visible. Pause shows only while the service plays and its
	 * playlist matches ours, so playback of another playlist leaves play showing here. The views
	 * are looked up once and kept in the fields.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// If something is playing and it's this activity's playlist, show the pause button.
		boolean showPause = (isPlaying && isPlayingThisPlaylist());
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Resolves a cache filename to a path through the cache service and checks that the file
	 * exists; it gives false without a cache service or for a null or empty name. It runs on the
	 * warmup task's thread and touches no views.
	 */
	private boolean isCachedFilePresent(String filename)
	{
		return audioCacheService != null && filename != null && filename.length() > 0 && new File(audioCacheService.getCachePath(filename)).exists();
	}
	/**
	 * True for a non-null string that differs from lastBadUrl; null always gives false.
	 */
	private boolean isNewBadUrl(String url)
	{
		return (url != null && !url.equals(lastBadUrl));
	}
	/**
	 * Used when canWriteSettings is false: after the user agrees, the system write settings screen
	 * opens with request code 50, and onActivityResult goes on to the storage permission step with
	 * the saved pair.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the screen on this app's own entry.
						intent.setData(Uri.parse("package:com.DJ.Slo.Gelanggang"));
						startActivityForResult(intent, 50);
						break;
					}
					default:
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}
	/**
	 * Hands a freshly loaded playlist to the service without losing its place. If the service list
	 * is a different object that matches the new one, the current track is carried over. If it
	 * does not match, the method returns and the service keeps its own list.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkConsistency();
				if (!servicePlaylist.isSameAs(playlist))
				{
					if (!servicePlaylist.matches(newPlaylist))
					{
						return;
					}
					// The service's index is trusted only while it still points at the service's
					// current item. Example: index 3 holds another item, so the item is looked up
					// in the new list, then by its URI; a miss gives -1, which isValidIndex
					// rejects, so the new list keeps its own index.
					int currentTrackIndex = servicePlaylist.getCurrentIndex();
					// If the item wasn't found by index, look it up by item and then by URL.
					if (currentTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							currentTrackIndex = newPlaylist.indexOf(item);
							if (currentTrackIndex == -1)
							{
								currentTrackIndex = newPlaylist.indexOfUri(item.uri);
							}
						}
						else
						{
							currentTrackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentTrackIndex))
					{
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				// The new list copies the service's playback state, which savePlaybackState later
				// stores.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	/**
	 * Reuses one Toast, created on first use, so a new message updates the toast already on screen
	 * instead of queueing another.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	/**
	 * Computes the accent and secondary colors and tints the transport views. An argument of -1
	 * asks for the toolbar theme's primary color; any other value is taken as the accent. Without
	 * a toolbar theme the accent keeps its current value and the secondary color equals it.
	 */
	private void applyThemeColors(int overrideColor)
	{
		// Get the accent color.
		if (overrideColor == -1)
		{
			int resId = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
			if (resId != 0)
			{
				overrideColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
				accentColor = overrideColor;
			}
		}
		else
		{
			accentColor = overrideColor;
		}
		// Get the secondary color.
		secondaryColor = accentColor;
		int resId = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
		if (resId != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resId), accentColor);
		}
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
		ImageView imageView1 = (ImageView)findViewById(R.id.prev);
		if (imageView1 != null)
		{
			imageView1.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView1 = (ImageView)findViewById(R.id.next);
		if (imageView1 != null)
		{
			imageView1.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView1 = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView1 != null)
		{
			imageView1.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView1 = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView1 != null)
		{
			imageView1.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
	}
	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index names an
	 * item, the item is not a live stream and, for ringtones, that the device has telephony; the
	 * first failure shows a long toast. On success SetRingtoneService does the work and answers by
	 * broadcast.
	 */
	private void setAsRingtoneOrSound(int trackIndex, int ringtoneType)
	{
		// See if we have external storage.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem selectedItem;
				// Make sure the item index is within bounds.
				if (playlist.isValidIndex(trackIndex))
				{
					selectedItem = playlist.getItem(trackIndex);
				}
				else
				{
					selectedItem = null;
				}
				if (selectedItem != null)
				{
					// Make sure this track isn't a live stream.
					if (selectedItem.source.isStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					// A device without telephony can't set a ringtone.
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
					setRingtoneIntent.putExtra("com.DJ.Slo.Gelanggang.SetRingtoneService.AUDIO_ITEM", selectedItem);
					setRingtoneIntent.putExtra("com.DJ.Slo.Gelanggang.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setRingtoneIntent.putExtra("com.DJ.Slo.Gelanggang.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(setRingtoneIntent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}
	private void setTotalTime(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}
	/**
	 * Moves our current index, then asks the service to play that position. The item comes from
	 * the adapter, and nothing is sent while the service reference is null. If the connection was
	 * dropped, as onStop does while keeping the reference, the same intent is used to bind again.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
		{
			item = (AudioItem)adapter.getItem(index);
		}
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResuming(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.DJ.Slo.Gelanggang.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached view makes refreshPlaybackState replace the title with the
			// service's now-playing text.
			trackTitleView = null;
			// If the service isn't bound, bind it.
			if (!serviceBound)
			{
				serviceBindPending = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackState();
		}
	}
	private void setCurrentTime(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}
	/**
	 * Gives "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}
	/**
	 * Names the sound kind for toasts; any type other than the three RingtoneManager constants
	 * throws.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				resId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				resId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				resId = R.string.alarm_sound;
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return getString(resId);
	}
	/**
	 * statusText mirrors the last title shown and is saved across recreation; other methods
	 * compare it with the no_track text to decide whether to overwrite it.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}
	/**
	 * Builds a playlist shell with the stored modes but no tracks, stores it in the playlist
	 * manager and asks the manager to expand it from the four track arrays and then save it. The
	 * answer arrives as PLAYLIST_EXPANDED, which installs the result and stops the progress, or as
	 * an ERROR broadcast.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.DJ.Slo.Gelanggang.Audio429011.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio429011_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = PLAYLIST_ID;
		expander.loadType = Playlist.LoadType.AUTOMATIC;
		expander.playbackOrder = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio429011_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.FILES_RES_ID", R.array.Audio429011_track_files);
		intent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio429011_track_titles);
		intent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio429011_track_descriptions);
		intent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio429011_track_types);
		intent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}
	/**
	 * Creates the adapter on the first call and afterwards swaps its playlist, restores the saved
	 * scroll position, then may start playback. An auto-play index plays only if the service is
	 * stopped, or paused on another playlist; a pending refresh plays track 0 under the same rule,
	 * so neither interrupts playback in progress.
	 */
	private void updateAdapter()
	{
		// If there's no recycler view, do nothing.
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio429011));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		// Restore the list position.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// The first fully visible row saved by savePlaybackState, or 0 if none was saved.
			int position = prefs.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(position);
			}
		}
		if (playlist != null && audioService != null)
		{
			// See if we were passed an auto-play track index.
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrack);
				}
				// Cleared even when nothing was played, so a later connection does not act on it
				// again.
				autoPlayTrack = -1;
			}
			else
			{
				if (!needsPlaylistRefresh)
				{
					// Returning here leaves needsPlaylistRefresh untouched.
					return;
				}
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
			}
			// Reached after an auto-play or a refresh attempt; either way no later call starts
			// track 0 for this refresh.
			needsPlaylistRefresh = false;
		}
	}
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(PREFS, MODE_PRIVATE);
	}
	/**
	 * Reads the mode name from PREFS, defaulting to OFF. valueOf throws IllegalArgumentException
	 * for a name that is not a constant rather than returning null, so the playlist and service
	 * fallbacks apply only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode result = null;
		// Try to get it from the preferences.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			result = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		if (result == null)
		{
			if (playlist != null)
			{
				return playlist.repeatMode;
			}
			if (audioService != null)
			{
				return audioService.getRepeatMode();
			}
			result = Playlist.RepeatMode.OFF;
		}
		return result;
	}
	/**
	 * Mirrors getRepeatMode for the playback order, with SEQUENTIAL as the default.
	 */
	private Playlist.PlaybackOrder getShuffleMode()
	{
		Playlist.PlaybackOrder result = null;
		// Try to get it from the preferences.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			result = Playlist.PlaybackOrder.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.PlaybackOrder.SEQUENTIAL.name()));
		}
		if (result == null)
		{
			if (playlist != null)
			{
				return playlist.playbackOrder;
			}
			if (audioService != null)
			{
				return audioService.getPlaybackOrder();
			}
			result = Playlist.PlaybackOrder.SEQUENTIAL;
		}
		return result;
	}
	/**
	 * Stores the first fully visible row and, with a playlist, its playback state name and current
	 * index in this activity's preferences. Called from onPause and before a refresh; nothing is
	 * written before the layout manager exists.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION)
			{
				// NO_POSITION, which is -1, comes back when no row is fully visible, as with an
				// empty list; 0 is stored instead.
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(PREF_LIST_INDEX, firstVisible);
					if (playlist != null)
					{
						editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(PREF_SAVED_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	/**
	 * True when the service's playlist matches ours, whatever its state; it does not check that
	 * anything is playing.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}
	/**
	 * Before API 23 this permission is granted at install, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}
	/**
	 * A device reporting PHONE_TYPE_NONE has no phone radio; a missing TelephonyManager is treated
	 * as having one.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	/**
	 * Expands the refresh item's action view as a progress sign, or, while the menu is not built,
	 * records the request for onCreateOptionsMenu.
	 */
	private void startRefreshProgress()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	/**
	 * Collapses the action view and drops any deferred start, so a menu built later shows no
	 * progress.
	 */
	private void stopRefreshProgress()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}
	/**
	 * Redraws the whole transport from the service. When the service holds our playlist it sets
	 * the bar's range and position, the times and title, rearms the one-second updater while
	 * playing, and hooks the seek listener. Otherwise it disables the bar, zeroes the times, shows
	 * no_track, stops the blink and redraws the list.
	 */
	private void refreshPlaybackState()
	{
		// Looked up afresh on every call because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// Check to see if there's an audio service and we're playing this playlist.
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when unset or showing no_track, so a title set by
					// a broadcast or an error message is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					// Update the current time.
					int time = audioService.getCurrentPosition();
					String text;
					if (time != -1)
					{
						seekBar.setProgress(time);
						text = TimeFormatter.format(time);
					}
					else
					{
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTime(text);
					// Update the total time.
					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					// Keep updating the current time if it's playing.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// A new listener replaces the old one on each refresh. Only user drags act: they
				// seek while our playlist is playing and always move the label, and setProgress
				// calls made in code arrive with fromUser false and are ignored.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
					@Override
					public final void onStartTrackingTouch(SeekBar bar)
					{
					}
					@Override
					public final void onStopTrackingTouch(SeekBar bar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetTimeBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}
	/**
	 * Stores our playlist in the manager and asks it to write PLAYLIST_FILENAME; the manager
	 * answers with PLAYLIST_SAVED.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.DJ.Slo.Gelanggang.Audio429011.PlaylistManager.action.SAVE", null, this, Audio429011_PlaylistManager.class);
		intent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio429011_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	private void startBlink()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}
	/**
	 * Stops the blinker only once the time view exists, then forces that view visible so a stop in
	 * mid-blink does not leave it hidden.
	 */
	private void resetTimeBlink()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Both indicators follow the modes stored in PREFS rather than the playlist objects.
	 */
	private void updateIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	/**
	 * Row taps arrive with the adapter position; a negative one, such as RecyclerView.NO_POSITION
	 * for a row being removed, is ignored.
	 */
	@Override
	public final void onItemClick(int index)
	{
		if (index < 0)
		{
			return;
		}
		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	/**
	 * Builds the long-press menu for one row. Each group number used here must match a case in
	 * onContextItemSelected, or the entry falls through to the base class.
	 */
	@Override
	public final void populateContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Group 6 opens the track info progress dialog.
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony, which setAsRingtoneOrSound would require
			// anyway.
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
			// The cache and playback items, each where its handler in onContextItemSelected acts.
			if (item != null)
			{
				// Without a cache service every item counts as neither cached nor downloading, so
				// the download entries are offered and their handlers send intents to
				// AudioCacheService instead.
				CacheItem.CacheState cacheState = audioCacheService != null ? audioCacheService.getCacheItem(item.uri).state : CacheItem.CacheState.NONE;
				boolean downloading = cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING;
				boolean cached = audioCacheService != null && audioCacheService.isCached(item.uri);
				// Download entries appear only for a cacheable, non-stream item that is neither
				// cached nor queued or downloading.
				if (item.isCacheable() && !item.source.isStream() && !downloading && !cached)
				{
					menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, index, 0, R.string.audio_context_menu_download);
				}
				if (downloading)
				{
					menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
				}
				// current means this row is the service's current track of our playlist. Play is
				// offered unless that track is playing, Pause only while it plays, and Stop unless
				// the service is stopped.
				boolean current = isPlayingThisPlaylist() && playlist.isCurrentIndex(index);
				if (audioService != null && !(current && audioService.isPlaying()))
				{
					menu.add(14, index, 0, R.string.audio_context_menu_play);
				}
				if (current && audioService.isPlaying())
				{
					menu.add(16, index, 0, R.string.audio_context_menu_pause);
				}
				if (current && !audioService.isStopped())
				{
					menu.add(17, index, 0, R.string.audio_context_menu_stop);
				}
				// Rewind appears for the current track once a track is loaded, or for any item the
				// cache tracks, whose stored progress its handler resets.
				if ((current && audioService.hasTrack()) || (audioService != null && audioCacheService != null && audioCacheService.isTracked(item.uri)))
				{
					menu.add(18, index, 0, R.string.audio_context_menu_rewind);
				}
				if (cached)
				{
					menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
				}
			}
		}
	}
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio429011_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	/**
	 * The parent class names come from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	/**
	 * Handles the return from the write settings screen, request code 50. If writing is now
	 * allowed and a request is pending, it goes on to the storage permission step with the saved
	 * pair; otherwise the pair is dropped. The base class sees every code afterwards.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	/**
	 * Dispatches on the view id. Play hands the service our playlist and a play intent for its
	 * current index; prev and next go to the service only when it holds our playlist, and
	 * otherwise just move our own index and redraw the list.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Without a playlist, index 0 is sent.
					intent.putExtra("com.DJ.Slo.Gelanggang.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.DJ.Slo.Gelanggang.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// See if we're playing this playlist.
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					// Go back one item.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				// See if we're playing this playlist.
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					// Go forward one item.
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle flips between two states, with a toast either way.
				if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL)
				{
					setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Each tap advances OFF to ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
				// toast for the new state.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default:
					{
						break;
					}
				}
			}
		}
	}
	/**
	 * Carries out a choice from the menu populateContextMenu built. The three sound actions first
	 * need write settings access, then storage permission. Cache actions go to the bound cache
	 * service when there is one, and otherwise become intents to AudioCacheService.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		boolean result = true;
		// The menu item ID is the position in the list and the group is the action.
		int menuPosition = menuItem.getItemId();
		// An id of -1 carries no row, so the base class handles it.
		if (menuPosition == -1)
		{
			return super.onContextItemSelected(menuItem);
		}
		switch (menuItem.getGroupId())
		{
			case 1: // Set as ringtone.
			{
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						// menuPosition goes in as the second argument, travels as
						// pendingTrackIndex and reaches setAsRingtoneOrSound as the track index.
						requestRingtonePermission(1, menuPosition);
					}
					else
					{
						requestWriteSettingsPermission(1, menuPosition);
					}
				}
				break;
			}
			case 2: // Set as notification sound.
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(2, menuPosition);
					}
					else
					{
						requestWriteSettingsPermission(2, menuPosition);
					}
				}
				break;
			}
			case 3: // Set as alarm sound.
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(3, menuPosition);
					}
					else
					{
						requestWriteSettingsPermission(3, menuPosition);
					}
				}
				break;
			}
			case 4: // Share.
			{
				// describeItem supplies the text; when it is empty the listening_to text with the
				// app name is used. The share intent is started directly, without a chooser.
				if (shareEnabled)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(menuPosition);
						if (item != null)
						{
							String text = describeItem(item);
							if (text.length() == 0)
							{
								text = getString(R.string.listening_to, AccentColors.getName(this, appNameRes));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			}
			case 6: // Track info.
			{
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(menuPosition);
					if (item != null)
					{
						item.source.isStream();
						// Remembered for the preparation of dialog 3, which chooses and starts the
						// lookup for this item.
						pendingTrackItem = item;
						showDialog(3);
					}
				}
				break;
			}
			case 11: // Cache and play.
			{
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(menuPosition);
					if (item != null && item.isCacheable() && !item.source.isStream())
					{
						// Each PendingIntent gets its own request code from IdGenerator, so one
						// made for another track is neither reused nor overwritten.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = item.title;
						// The play intent names AudioService directly and carries the track index,
						// playlist id, manager action prefix, optional title and a pending intent
						// that reloads the playlist file.
						Intent playIntent = new Intent("com.DJ.Slo.Gelanggang.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.DJ.Slo.Gelanggang.extra.TRACK_INDEX", menuPosition);
						playIntent.putExtra("com.DJ.Slo.Gelanggang.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.DJ.Slo.Gelanggang.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.DJ.Slo.Gelanggang.extra.PLAYLIST_MANAGER_PREFIX", Audio429011_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.DJ.Slo.Gelanggang.extra.TITLE", title);
						}
						Intent loadIntent = Audio429011_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.DJ.Slo.Gelanggang.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoPlayIntent != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(item.uri, false, true, autoPlayIntent);
							}
							else
							{
								// Use the cache download service.
								Intent intent = new Intent("com.DJ.Slo.Gelanggang.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.DJ.Slo.Gelanggang.extra.FROM_URI", item.uri);
								intent.putExtra("com.DJ.Slo.Gelanggang.extra.AUTOPLAY", true);
								intent.putExtra("com.DJ.Slo.Gelanggang.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12: // Cache.
			{
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(menuPosition);
					if (item != null && item.isCacheable() && !item.source.isStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.enqueueDownload(item.uri);
						}
						else
						{
							// Use the cache download service.
							Intent intent = new Intent("com.DJ.Slo.Gelanggang.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.DJ.Slo.Gelanggang.extra.FROM_URI", item.uri);
							intent.putExtra("com.DJ.Slo.Gelanggang.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			case 13: // Cancel caching.
			{
				if (playlist != null && audioCacheService != null)
				{
					AudioItem item = playlist.getItem(menuPosition);
					if (item != null)
					{
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;
			}
			case 14: // Play.
			case 15:
			{
				playTrack(menuPosition);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 16: // Pause.
			{
				// Pause and Stop act only when the row is the current track of our playlist in the
				// service; a menu opened for another row does nothing.
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuPosition))
				{
					audioService.startPosition = 0;
					audioService.setResuming(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case 17: // Stop.
			{
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuPosition))
				{
					audioService.startPosition = 0;
					audioService.setResuming(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case 18: // Restart.
			{
				// For the current track it seeks the player to 0 and zeroes the cached progress;
				// for any other row it zeroes only the cached progress, which needs the cache
				// service. The list is redrawn only if something changed.
				if (audioService != null && playlist != null)
				{
					boolean updated = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuPosition))
					{
						audioService.startPosition = 0;
						audioService.setResuming(false);
						// Start at the beginning.
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getItemUri(menuPosition), 0);
						}
						updated = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getItemUri(menuPosition), 0);
						updated = true;
					}
					if (updated)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19: // Delete cached file.
			{
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(menuPosition);
					if (item != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCached(item.uri);
						}
						else
						{
							// Use the cache download service.
							Intent intent = new Intent("com.DJ.Slo.Gelanggang.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.DJ.Slo.Gelanggang.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			default:
			{
				result = super.onContextItemSelected(menuItem);
				break;
			}
		}
		return result;
	}
	/**
	 * Inflates the controls, wires their clicks, sets up the list and restores saved state, then
	 * obtains the playlist. It is built on the spot when the track arrays need no expansion, and
	 * requested from the playlist manager otherwise. If the manager is already loading or
	 * expanding, no new request is made and only the progress sign is restored.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio429011_activity_title);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id set in the inflated layout instead of assigning a new one.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.next);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// setHasFixedSize lets the list skip re-measuring itself when the adapter's contents
		// change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameRes == -1)
		{
			appNameRes = AccentColors.getDefault(this);
		}
		// Whether track info was showing or being fetched before the restart.
		boolean trackInfoPending;
		// Restores what onSaveInstanceState wrote: a pending info item, the info texts and scroll
		// offset, the title and the menu flags.
		if (savedInstanceState != null)
		{
			// Restore the screen state.
			trackInfoPending = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			showingTrackInfo = trackInfoPending;
			lastBadUrl = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			if (pendingTrackItem != null)
			{
				// A lookup in progress counts like a showing dialog when the playlist max age is
				// chosen below.
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS);
			needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_IS_EXPANDABLE);
		}
		else
		{
			trackInfoPending = false;
		}
		// If there's an intent, see if we're supposed to start playing at a specific track index.
		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 when the extra is absent.
			autoPlayTrack = intent.getIntExtra(INTENT_AUTOPLAY_TRACK, -1);
			intent.getBooleanExtra(INTENT_FROM_NOTIFICATION, false);
		}
		needsPlaylistRefresh = false;
		// When the manager is already busy, no second load is started.
		if (!Audio429011_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio429011_track_types, R.array.Audio429011_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 86400000 milliseconds is one day; 0 is passed while track info is showing or
				// being fetched.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = PLAYLIST_ID;
				// addTracks returns an expander to configure further; the modes come from PREFS,
				// so a rebuilt list keeps the stored shuffle and repeat choices.
				Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio429011_track_files, R.array.Audio429011_track_titles, R.array.Audio429011_track_descriptions, R.array.Audio429011_track_types);
				trackExpander.loadType = Playlist.LoadType.AUTOMATIC;
				trackExpander.playbackOrder = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.id = getClass().getName();
				playlist = trackExpander.build();
				// With no service yet, updateAdapter only draws the list; onServiceConnected
				// reconciles with the service later.
				updateAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// Only a fresh start recomputes both flags; a recreation keeps the restored ones.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio429011_track_types, R.array.Audio429011_track_files);
			}
			// See if the playlist is currently being expanded.
			if (Audio429011_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// Save the rotation when we started.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		// -1 asks for the theme's primary color as the accent.
		applyThemeColors(-1);
	}
	/**
	 * Managed dialogs: 2 shows track info in a scrollable layout, and 3 is an indeterminate
	 * progress dialog shown while info is fetched. The platform calls this once per id and keeps
	 * the dialog, so content for each showing belongs in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case 2:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialogInterface, int which)
					{
						// Either way of closing marks the info as no longer showing, so a
						// recreation does not reopen it.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;
			}
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling mid-lookup stops the task and drops the item; removeDialog
						// discards the managed instance, so the next showing builds and prepares
						// it afresh.
						if (pendingInfoTask != null)
						{
							pendingInfoTask.cancel(true);
							pendingInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			}
		}
		if (dialog == null)
		{
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	/**
	 * Inflates the list menu, keeps or drops the share and refresh items, and replays a progress
	 * start requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Hide the Share menu if necessary.
		if (shareMenuShown)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction)
		{
			// Keeping the item lets startRefreshProgress and stopRefreshProgress expand and
			// collapse its action view later.
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshProgress();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	/**
	 * Cancels a running lookup and stops the blink timer. Unbinding has already happened in
	 * onStop.
	 */
	@Override
	protected void onDestroy()
	{
		if (pendingInfoTask != null)
		{
			pendingInfoTask.cancel(true);
			pendingInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		blinker.stop();
		super.onDestroy();
	}
	/**
	 * Sharing prefers the service's now-playing text, plus the URI of a remote item. Otherwise it
	 * describes this playlist's current item, and when that is empty it falls back to a
	 * listening_to text built from appNameRes.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			}
			case R.id.refresh:
			{
				// The list position is saved first because the expansion replaces the playlist and
				// updateAdapter then scrolls back to the stored row.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			}
			case R.id.repeat_mode_all:
			{
				// Repeat items act only while a playlist is loaded.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			}
			case R.id.share:
			{
				String text = "";
				if (audioService != null && audioService.hasTrack())
				{
					String descriptionText = audioService.getNowPlayingText();
					// The service's text counts only when it is not the no_track text.
					if (descriptionText != null && descriptionText.length() > 0 && !descriptionText.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, descriptionText);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (text.length() > 0)
						{
							text += " ";
						}
						text += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = describeItem(playlist.getCurrentItem());
				}
				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, AccentColors.getName(this, appNameRes));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				result = true;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				result = true;
				break;
			}
			default:
			{
				break;
			}
		}
		if (!result)
		{
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	/**
	 * Saves the list position and playback state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		retainingConfig = false;
	}
	/**
	 * Runs before each showing of a managed dialog. For 2 it fills the info rows and hides every
	 * row whose text is empty; for 3 it starts the lookup that fits the pending item and returns,
	 * leaving showTrackInfo or a posted runnable to swap the dialogs.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					// An empty title shows the track_has_no_title text instead of a blank row.
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				// Each block below shows a row's heading, divider and text together, or hides all
				// three.
				View heading, line;
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the text is laid out,
							// returning the reader to the offset saved before recreation.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{
			// Read once into a local, since the field is reassigned below.
			final AudioItem toShowInfo = pendingTrackItem;
			if (toShowInfo != null)
			{
				// A stream whose URI equals lastBadUrl skips the fetch and is shown at once with
				// empty metadata.
				if (toShowInfo.source.isStream())
				{
					// Only start a new download if the url is not the one that last failed.
					if (isNewBadUrl(toShowInfo.uri))
					{
						pendingTrackItem = toShowInfo;
						MetadataFetchTask.ResultListener callback = new Audio429011ResultListener(this, toShowInfo);
						MetadataFetchTask task = new MetadataFetchTask(callback);
						pendingInfoTask = task;
						task.execute(new String[]{toShowInfo.uri});
						return;
					}
					showTrackInfo(toShowInfo, TrackMetadata.empty());
					return;
				}
				pendingTrackItem = toShowInfo;
				InfoListener callback = new TrackInfoLoadedListener(this, toShowInfo);
				// Assets are read from the app package through a file descriptor; other non-stream
				// items go to a metadata task by URI.
				if (toShowInfo.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(callback);
					pendingInfoTask = task;
					try
					{
						// Get the asset file descriptor.
						String filename = toShowInfo.uri;
						// After a recreation the list may still be loading; each list of this screen
						// takes its key as its folder.
						String folder = playlist != null ? playlist.folder : PLAYLIST_ID;
						// Example: folder "music" and file "a.mp3" give "music/a.mp3"; a null or
						// empty folder leaves just "a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e)
					{
						// When the asset cannot be opened, the pending state is cleared and
						// ShowTrackInfoRunnable is posted with the item.
						e.printStackTrace();
						pendingInfoTask = null;
						pendingTrackItem = null;
						if (handler != null)
						{
							handler.post(new ShowTrackInfoRunnable(this, toShowInfo));
						}
						return;
					}
				}
				StreamMetadataTask task = new StreamMetadataTask(callback);
				pendingInfoTask = task;
				task.execute(new String[]{toShowInfo.uri});
				return;
			}
			// Removal is posted rather than done here, because this runs while the dialog is being
			// shown; the toast tells that no track info can be had.
			if (handler != null)
			{
				handler.post(new TrackInfoErrorRunnable(this));
			}
		}
	}
	/**
	 * Each time the menu opens it checks the submenu entries matching the stored shuffle and
	 * repeat modes, so changes made with the indicator buttons show here.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				MenuItem item2 = subMenu.findItem(getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item2 != null)
				{
					item2.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				// OFF, and any mode not listed below, checks repeat_mode_off.
				int repeat = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case ONE_TRACK:
					{
						repeat = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						repeat = R.id.repeat_mode_all;
						break;
					}
					default:
					{
						break;
					}
				}
				MenuItem item2 = subMenu.findItem(repeat);
				if (item2 != null)
				{
					item2.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * Codes 1 to 3 come from requestRingtonePermission, and pendingTrackIndex holds the list
	 * position. An empty grantResults array, as when the request is interrupted, counts as denied.
	 * The pending pair is always cleared afterwards, even for denied or unrelated codes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	/**
	 * When an expandable playlist returns from the background, the manager's status decides:
	 * EXPANDED triggers a new expansion, SAVED a reload with a one-day max age, and any other
	 * status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status = Audio429011_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * Writes the keys onCreate reads back. The info scroll offset is taken from the live view only
	 * while dialog 2 shows; otherwise the key is absent and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackItem != null)
		{
			// An item is saved only while a lookup is pending; onCreate restores it into
			// pendingTrackItem and counts it as pending info.
			savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
		}
		savedInstanceState.putString(KEY_LAST_BAD7_HTML, lastBadUrl);
		savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		// Save the track info's scroll position.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(KEY_START_PROGRESS, startProgressWhenReady);
		savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(KEY_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
	}
	/**
	 * Binds both services and registers four local receivers, each step guarded so a repeated
	 * onStart does not bind or register twice, then draws the transport from the current service
	 * state.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		// Get the player type from the preferences.
		playerType = PodcastPreferences.getPlayerType(this);
		// Bind the audio service.
		if (!serviceBound && !serviceBindPending)
		{
			// Marked before binding so a second onStart does not bind again while the connection
			// is on its way.
			serviceBindPending = true;
			Intent intent = new Intent("com.DJ.Slo.Gelanggang.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.DJ.Slo.Gelanggang.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound)
		{
			bindService(new Intent("com.DJ.Slo.Gelanggang.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.DJ.Slo.Gelanggang.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.DJ.Slo.Gelanggang.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.DJ.Slo.Gelanggang.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.DJ.Slo.Gelanggang.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.DJ.Slo.Gelanggang.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (cacheServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.DJ.Slo.Gelanggang.AudioCache.broadcast.STATUS_CHANGE");
			// One filter covers STATUS_CHANGE plus each listed suffix appended to the cache
			// broadcast prefix.
			for (String action : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "CANCELLED", "ERROR", "LOADED", "SAVED"})
			{
				intentFilter.addAction("com.DJ.Slo.Gelanggang.AudioCache.broadcast." + action);
			}
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.DJ.Slo.Gelanggang.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.DJ.Slo.Gelanggang.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.DJ.Slo.Gelanggang.Audio429011.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.DJ.Slo.Gelanggang.Audio429011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.DJ.Slo.Gelanggang.Audio429011.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.DJ.Slo.Gelanggang.Audio429011.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.DJ.Slo.Gelanggang.Audio429011.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// Without a service yet this draws the idle state, and onServiceConnected redraws once
		// bound.
		refreshPlaybackState();
	}
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * warmup task, unbinds both services, unregisters all four receivers and drops cached views.
	 * The audioService reference itself is kept until onDestroy.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		// Save the playlist if appropriate.
		if (playlistExpandable && !Audio429011_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (warmupTask != null)
		{
			warmupTask.cancel(true);
			warmupTask = null;
		}
		if (serviceBound || serviceBindPending)
		{
			// Unbinding while only pending is needed because bindService registered the connection
			// even if onServiceConnected has not run.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindPending = false;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (cacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Dropping these makes setTrackTitle and refreshPlaybackState look the views up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}
	/**
	 * Receives a palette color and an accent color. A palette color of -1 leaves the controls
	 * background unchanged, and the accent goes to applyThemeColors, where -1 means the theme
	 * color.
	 */
	@Override
	protected void onToolbarSwatchReady(int paletteColor, int accentColor)
	{
		if (paletteColor != -1)
		{
			toolbarColor = paletteColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(accentColor);
	}
	@Override
	protected void onUserLeaveHint()
	{
	}
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.DJ.Slo.Gelanggang.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.DJ.Slo.Gelanggang.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	/**
	 * LOADED and EXPANDED both install the new playlist with the stored modes, sync it into the
	 * service, and redraw the list and indicators. LOADED also saves the playlist and redraws the
	 * transport, while EXPANDED ends the refresh progress. NOT_LOADED falls back to expanding, and
	 * among error statuses only ERROR_EXPANDING acts, by ending the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.DJ.Slo.Gelanggang.Audio429011.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the swap, so it compares the service's list with the old
				// playlist; a service with no list counts as the same.
				boolean samePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				// Preserve the repeat and shuffle modes.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The modes are read from PREFS before the swap and written onto the new object,
				// overriding whatever it carried.
				Playlist.PlaybackOrder shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio429011_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
					updateIndicators();
					savePlaylist();
					// When the service had no list or one matching the old playlist, it is given
					// the new object outright.
					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackState();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startBlink();
					}
				}
				return;
			}
			if ("com.DJ.Slo.Gelanggang.Audio429011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
				return;
			}
			if ("com.DJ.Slo.Gelanggang.Audio429011.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean samePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				// Preserve the repeat and shuffle modes.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio429011_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
					updateIndicators();
					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshProgress();
				return;
			}
			if (!"com.DJ.Slo.Gelanggang.Audio429011.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.DJ.Slo.Gelanggang.Audio429011.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String typeString = intent.getStringExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.STATUS");
				if (typeString != null)
				{
					// valueOf throws for a status string that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(typeString);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshProgress();
							break;
						}
						case ERROR_SAVING:
						case ERROR_LOADING:
						default:
						{
							break;
						}
					}
				}
			}
		}
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	/**
	 * Mirrors service broadcasts into the transport views: state changes swap play and pause,
	 * start or stop the blink and reset the bar; position changes move the bar; text changes set
	 * the title; errors show their message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Only handle broadcasts while this playlist is playing.
			if (!isPlayingThisPlaylist())
			{
				return;
			}
			if ("com.DJ.Slo.Gelanggang.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.DJ.Slo.Gelanggang.extra.STATE");
				intent.getIntExtra("com.DJ.Slo.Gelanggang.extra.PLAYER_TYPE", 0);
				// A missing STATE extra or an unknown name makes valueOf throw.
				switch (AudioService.PlaybackState.valueOf(stateString))
				{
					case Preparing:
					{
						// Preparing shows pause at once, before audio starts, and zeroes the bar
						// and time.
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetTimeBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Stopped:
					{
						resetSeekBar();
						updatePlayPauseButtons(false);
						resetTimeBlink();
						// Stopped blanks the title unless it already reads no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle(NO_TITLE_STRING);
						}
						break;
					}
					case Playing:
					{
						// Playing redraws everything, which also rearms the one-second updater.
						refreshPlaybackState();
						updatePlayPauseButtons(true);
						resetTimeBlink();
						break;
					}
					case Paused:
					{
						updatePlayPauseButtons(false);
						// Paused blinks the time until a play or stop calls resetTimeBlink.
						startBlink();
						break;
					}
					default:
					{
						break;
					}
				}
				// Every state change redraws the rows so they can reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.DJ.Slo.Gelanggang.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.DJ.Slo.Gelanggang.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				return;
			}
			if ("com.DJ.Slo.Gelanggang.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.DJ.Slo.Gelanggang.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText != null && nowPlayingText.length() != 0)
				{
					// After playback stopped, clear the text unless it already shows no track.
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}
				else
				{
					// A missing or empty text becomes the no_track text.
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
				return;
			}
			if (!"com.DJ.Slo.Gelanggang.broadcast.TRACK_CHANGED".equals(action) && "com.DJ.Slo.Gelanggang.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.DJ.Slo.Gelanggang.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	/**
	 * Background pass over the playlist's cache records. For each tracked item, a pinned item
	 * whose file is gone is unpinned, and a downloaded unpinned item is pinned if its file exists
	 * or reset to NONE if not. With a service it also requeues waiting downloads when allowed and
	 * corrects the play marks. It returns whether anything changed.
	 */
	final class CacheWarmupTask extends AsyncTask
	{
		/**
		 * Set by cacheConnection before execute; every access to the activity goes through it.
		 */
		Audio429011 activity;
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean result = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// Read once per run, so a change in storage or network during the pass is not
				// seen.
				boolean storageAvailable = NetworkUtils.isStorageAvailable();
				boolean onWifi = NetworkUtils.isDownloadAllowed();
				if (activity.audioService != null)
				{
					boolean isPlayingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When another playlist plays, AudioItem.empty() is compared in place of a
					// real item.
					AudioItem playingItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();
					// isCancelled in the loop condition lets onStop end the pass between items.
					for (int index = 0; index < itemCount && !isCancelled(); index++)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item != null)
						{
							String mediaId = item.uri;
							boolean isPlaying = item.matches(playingItem);
							if (activity.audioCacheService.isTracked(mediaId))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(mediaId);
								if (cacheItem.pinned)
								{
									if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.cachePath)))
									{
										activity.audioCacheService.setItemPinned(mediaId, false);
										result = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.cachePath))
									{
										activity.audioCacheService.setItemPinned(mediaId, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(mediaId, CacheItem.CacheState.NONE);
									}
									result = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// A QUEUED item is enqueued again only when downloads are allowed
								// and the item is cacheable and not a stream.
								if (onWifi && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.source.isStream())
									{
										activity.audioCacheService.enqueueDownload(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlayingThisPlaylist || !isPlaying))
								{
									// A PLAYING or STREAMING mark left on an item that is not the
									// service's current track of our playlist becomes STOPPED.
									activity.audioCacheService.setItemStatus(mediaId, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
							// Flag the item that's currently playing.
							if (isPlayingThisPlaylist && isPlaying)
							{
								// The current item gets STREAMING or PLAYING while playing and
								// PAUSED while paused; this runs for tracked and untracked items
								// alike.
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setItemStatus(mediaId, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setItemStatus(mediaId, CacheItem.CacheState.PLAYING);
									}
									result = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(mediaId, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the pin and downloaded marks are checked; play marks
					// are left alone.
					int itemCount = activity.playlist.size();
					for (int index = 0; index < itemCount && !isCancelled(); index++)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item != null)
						{
							String mediaId = item.uri;
							if (activity.audioCacheService.isTracked(mediaId))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(mediaId);
								if (cacheItem.pinned)
								{
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.cachePath))
									{
										// A pinned item whose file is present needs nothing.
										continue;
									}
									activity.audioCacheService.setItemPinned(mediaId, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.cachePath))
									{
										activity.audioCacheService.setItemPinned(mediaId, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(mediaId, CacheItem.CacheState.NONE);
									}
								}
								// Reaching here means a pinned item was unpinned or a downloaded
								// one was pinned or reset, so the list needs a redraw.
								result = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.audioCacheService;
			}
			// Boxed because this raw AsyncTask returns Object.
			return new Boolean(result);
		}
		@Override
		protected final void onCancelled()
		{
		}
		@Override
		protected final void onPostExecute(Object o)
		{
			Boolean isModified = (Boolean)o;
			// Redraws the list only when the pass changed something and the list view still
			// exists.
			if (!isCancelled() && isModified && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
