/*
 * Drives an audio player screen: a RecyclerView shows the playlist, control buttons send intents
 * to a bound AudioService, and a bound AudioCacheService handles downloads. The list is either
 * built at once from resource arrays or loaded, expanded and saved by the
 * Audio429009_PlaylistManager service, whose results return as local broadcasts to
 * PlaylistManagerReceiver. AudioServiceReceiver turns playback broadcasts into title, button, seek
 * bar and row updates, while progressRunnable polls the position each second during playback. The
 * playlist, audioService and audioCacheService fields are shared by all handlers; onStart binds
 * and registers, the connection callbacks attach the playlist, and onStop undoes both.
 */
package com.DJ.Slo.Gelanggang;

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
 * The activity answers three callbacks: onClick for the control strip, whose buttons onCreate
 * wires to this activity, and onItemClick and populateContextMenu, which PlaylistAdapter calls
 * because refreshAdapter passes this activity as its listeners. The AndromoActivity hooks
 * overridden below supply the analytics title and type, the toolbar colours and the delayed
 * content ad.
 */
public class Audio429009
        extends AndromoActivity
        implements
          View.OnClickListener,
          PlaylistAdapter.ItemClickListener,
          PlaylistAdapter.ContextMenuListener
{
    /**
     * Receives broadcasts from the AudioCacheService; nothing is done with them here.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Registered in onStart for STATUS_CHANGE and the eight per-action cache broadcasts, and
         * unregistered in onStop; cache icons in the list are brought up to date by CacheSyncTask
         * when the cache service binds, not by this receiver.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * broadcast receiver feeds playback status messages from the AudioService
     * back to the UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        // receive notifications from the audio service
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // isPlayingCurrentPlaylist is also false while audioService or playlist is null, so no
            // broadcast is handled before the service binding has completed and the list exists;
            // the action then selects one of the five branches, which match the filter built in
            // onStart.
            String action = intent.getAction();
            // ignore broadcasts while another playlist is playing
            if (!isPlayingCurrentPlaylist())
                return;
            // handle active intents
            if ("com.DJ.Slo.Gelanggang.broadcast.STATE_CHANGED".equals(action))
            {
                // The state arrives as the name of an AudioService.PlaybackState constant;
                // Enum.valueOf throws on a null or unknown name, so the service must send one of
                // those names.
                String state = intent.getStringExtra("com.DJ.Slo.Gelanggang.extra.STATE");
                intent.getIntExtra("com.DJ.Slo.Gelanggang.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // Preparing means a new track is loading: the title is taken from the service,
                    // the pause button replaces play, and the position display is cleared so the
                    // previous track's progress does not linger.
                    case Preparing:
                        // use service metadata to update title
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // show pause button; prepare
                        updatePlayPauseButtons(true);
                        // stop blinking timer
                        stopBlinking();
                        // reset progress widgets
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // seekBar can be null here because onStop clears it, so the view is looked up
                    // again before the progress is reset.
                    case Stopped:
                        // reset progress seek bar
                        if (seekBar == null)
                            seekBar = ((SeekBar)findViewById(R.id.seekbar));
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        // show play button
                        updatePlayPauseButtons(false);
                        // stop blinking timer
                        stopBlinking();
                        // clear the title unless it already shows "no track"
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            // Blanking stores "" in statusText through setTrackTitle; the check
                            // above keeps a title that already reads no_track, such as the one
                            // refreshPlaybackUi sets when nothing plays.
                            setTrackTitle("");
                        }
                        break;
                    // refreshPlaybackUi reads the duration, position and title from the service
                    // and schedules progressRunnable, so a Playing broadcast restarts the
                    // once-a-second progress updates; the pause button is then shown and any
                    // blinking left from a pause is stopped.
                    case Playing:
                        // change playback UI
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        // stop blinking timer
                        stopBlinking();
                        break;
                    // Pausing leaves the seek bar where it is and starts blinkTimer, whose
                    // runnable toggles the current time view between visible and invisible; the
                    // other three states call stopBlinking, which makes it visible again.
                    case Paused:
                        // show play button
                        updatePlayPauseButtons(false);
                        // start blinking timer
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // refresh the adapter (adjusts status icons)
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The list is redrawn after every state change, the unlisted ones included, so the
                // adapter can mark the playing or paused row.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.DJ.Slo.Gelanggang.broadcast.POSITION_CHANGED".equals(action))
            {
                // update seek bar progress & time display
                if (seekBar != null)
                {
                    // The position is in the same units as the seek bar maximum, which
                    // refreshPlaybackUi takes from audioService.getDuration; without a seek bar
                    // the broadcast is ignored, time text included.
                    int position = intent.getIntExtra("com.DJ.Slo.Gelanggang.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.DJ.Slo.Gelanggang.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes the no_track string. Non-empty text is blanked instead when
                // the service is stopped and the title does not already read no_track: for example
                // "Song A" arriving while stopped with the title "Song B" leaves the title empty,
                // the same text during playback shows "Song A", and while stopped with a no_track
                // title it also shows "Song A".
                String text = intent.getStringExtra("com.DJ.Slo.Gelanggang.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.DJ.Slo.Gelanggang.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.DJ.Slo.Gelanggang.broadcast.ERROR".equals(action))
            {
                // use custom error string to update title
                String errorMessage = intent.getStringExtra("com.DJ.Slo.Gelanggang.extra.ERROR_MESSAGE");
                // A null message leaves the current title in place.
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService, which
     * setAsRingtone starts; neither action changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        //
        // receive Intents from the SetRingtoneService
        //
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
     * Receives the outcome of the requests this activity sends to Audio429009_PlaylistManager
     * through loadPlaylist, expandPlaylist and savePlaylist. The playlist itself does not travel
     * in the intent: it is read from the manager's static getCurrentPlaylist, which expandPlaylist
     * and savePlaylist set before starting the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        //
        // receive Intents from the PlaylistManager service
        //
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // PLAYLIST_LOADED follows a loadPlaylist request, made from onCreate or onRestart.
            if ("com.DJ.Slo.Gelanggang.Audio429009.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // reload the playlist if needed
                boolean refreshService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // refreshService, computed above while playlist still holds the old list, is true
                // when the service has no list or is on this screen's list, and only then is the
                // service moved to the new one. The repeat and shuffle modes come from the saved
                // preferences and overwrite whatever the loaded list carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                // A null list from the manager leaves the screen unchanged.
                Playlist tempList = Audio429009_PlaylistManager.getCurrentPlaylist();
                if (tempList != null)
                {
                    playlist = tempList;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    // syncPlaylistWithService copies the service's current track position and
                    // playback state into the new list before the adapter draws it, so the playing
                    // row stays marked.
                    syncPlaylistWithService(playlist);
                    // show loaded list in adapter
                    refreshAdapter();
                    // show shuffle & repeat icons
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // store playlist in local file
                    savePlaylist();
                    // connect playlist to service
                    if (refreshService)
                    {
                        // When refreshService holds, the service is given the new instance and
                        // startPosition 0, even if syncPlaylistWithService already handed it over.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // refresh the playback controls
                    refreshPlaybackUi();
                    // refreshPlaybackUi does not start the blink, so a list loaded while the
                    // service is paused on it restarts blinkTimer here.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        // ensure that the progress indicator is blinking
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.DJ.Slo.Gelanggang.Audio429009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // expand the playlist, then reload
                expandPlaylist();
            }
            else if ("com.DJ.Slo.Gelanggang.Audio429009.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // reload the playlist if needed
                boolean refreshService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // PLAYLIST_EXPANDED follows expandPlaylist, which runs after PLAYLIST_NOT_LOADED,
                // from the refresh menu item and from onRestart. The steps match the load branch
                // except that savePlaylist is not called, because expandPlaylist asked the manager
                // to save after expanding, and that the refresh animation is stopped whether or
                // not a list came back.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                Playlist tempList = Audio429009_PlaylistManager.getCurrentPlaylist();
                if (tempList != null)
                {
                    playlist = tempList;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    syncPlaylistWithService(playlist);
                    // show expanded list in adapter
                    refreshAdapter();
                    // show shuffle & repeat icons
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // connect playlist to service
                    if (refreshService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // stop the refresh animation
                stopRefreshAnimation();
            }
            else if ("com.DJ.Slo.Gelanggang.Audio429009.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // save completed
            }
            else if ("com.DJ.Slo.Gelanggang.Audio429009.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // examine the status
                String statusName = intent.getStringExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.STATUS");
                // The status extra holds a PlaylistStatus constant name; without it the error is
                // ignored, and Enum.valueOf throws on an unknown name.
                if (statusName != null)
                {
                    switch (PlaylistStatus.valueOf(statusName))
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            // nothing to do here
                            break;
                        // Only an expansion failure leaves visible state to undo: the refresh
                        // animation started by expandPlaylist.
                        case ERROR_EXPANDING:
                            // stop the refresh animation
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * CacheSyncTask brings the cache states of the playlist items in line with the files
     * present in the cache and with the current playback state of the service.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by cacheConnection before execute; doInBackground and onPostExecute reach the
         * playlist, both services and the list view through this reference.
         */
        Audio429009 audio;

        /**
         * Runs on a background thread once per cache binding. For every playlist item the cache
         * service tracks, it unpins a pinned item whose cache file is gone, pins a DOWNLOADED item
         * whose file exists or resets it to NONE, queues a QUEUED download again when downloads
         * are allowed, and marks a PLAYING or STREAMING item STOPPED when it is not the service's
         * current track. With a bound AudioService the current track then gets PLAYING, STREAMING
         * or PAUSED from the service. The Boolean result tells onPostExecute whether anything
         * changed.
         */
        @Override
        protected final Object doInBackground(Object[] args)
        {
            Playlist currentList = audio.playlist;
            boolean changed = false;
            // Without a list or a bound cache service nothing is checked and false is returned.
            if (currentList != null && audio.audioCacheService != null)
            {
                // Both checks are read once before the loop, so a storage or network change during
                // the pass is only seen on the next pass.
                boolean cacheAvailable = NetworkUtils.isStorageAvailable();
                boolean canDownload = NetworkUtils.isDownloadAllowed();
                if (audio.audioService != null)
                {
                    // contextMatch tells whether the service plays this screen's list; when it
                    // does not, track is the AudioItem.empty() placeholder rather than null, and
                    // the status block at the end of the loop is skipped for every item.
                    boolean contextMatch = audio.playlist.matches(audio.audioService.getPlaylist());
                    AudioItem track = contextMatch ? audio.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = audio.playlist.size();
                    // The loop tests isCancelled at each step, so cancel(true) from onStop ends
                    // the pass between items.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i)
                    {
                        AudioItem item = audio.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String itemPath = item.uri;
                        boolean sameItem = item.matches(track);
                        // An untracked item has no cache entry and goes straight to the playback
                        // status check below.
                        if (audio.audioCacheService.isTracked(itemPath))
                        {
                            CacheItem ci = audio.audioCacheService.getCacheItem(itemPath);
                            // A pinned item keeps its pin only while its cache file exists.
                            if (ci.pinned)
                            {
                                boolean cacheFileOK = false;
                                // The file is looked for only when storage is available and
                                // cachePath is non-empty; otherwise cacheFileOK stays false, so
                                // with storage unavailable, or an item whose cachePath is "", the
                                // pin is removed.
                                if (cacheAvailable && audio.audioCacheService != null && ci.cachePath != null && ci.cachePath.length() > 0)
                                {
                                    File f = new File(audio.audioCacheService.getCachePath(ci.cachePath));
                                    cacheFileOK = f.exists();
                                }
                                if (!cacheFileOK)
                                {
                                    audio.audioCacheService.setItemPinned(itemPath, false);
                                    changed = true;
                                }
                            }
                            else
                            if (ci.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // An unpinned DOWNLOADED item is pinned again when its file is
                                // still there and otherwise falls back to NONE; either way the
                                // pass reports a change.
                                boolean cacheRestored = false;
                                if (cacheAvailable && audio.audioCacheService != null && ci.cachePath != null && ci.cachePath.length() > 0)
                                {
                                    File f = new File(audio.audioCacheService.getCachePath(ci.cachePath));
                                    cacheRestored = f.exists();
                                }
                                if (cacheRestored)
                                {
                                    audio.audioCacheService.setItemPinned(itemPath, true);
                                }
                                else
                                {
                                    audio.audioCacheService.setItemStatus(itemPath, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // The state tested here is read from the same CacheItem fetched at the
                            // top of this item.
                            CacheItem.CacheState state = ci.state;
                            // QUEUED items go back to the download queue only while downloads are
                            // allowed, and only if cacheable and not a stream, the same test
                            // populateContextMenu uses before offering a download.
                            if (canDownload && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isCacheable() && !item.source.isStream())
                                {
                                    // enqueue queued items so they download when possible
                                    audio.audioCacheService.enqueueDownload(item.uri);
                                }
                            }
                            else
                            if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!contextMatch || !sameItem))
                            {
                                // the item is marked as playing but is no longer the current track
                                audio.audioCacheService.setItemStatus(itemPath, CacheItem.CacheState.STOPPED);
                                // A row still marked PLAYING or STREAMING after playback moved to
                                // another track or list is reset to STOPPED.
                                changed = true;
                            }
                        }

                        // For the service's current track on this list the status follows the
                        // service: playing gives STREAMING or PLAYING by isStreaming, paused gives
                        // PAUSED, and any other state skips the item unchanged.
                        if (contextMatch && sameItem)
                        {
                            CacheItem.CacheState state;
                            if (audio.audioService.isPlaying())
                            {
                                if (audio.audioService.isStreaming())
                                    state = CacheItem.CacheState.STREAMING;
                                else
                                    state = CacheItem.CacheState.PLAYING;
                            }
                            else
                            {
                                if (!audio.audioService.isPaused())
                                    continue;
                                state = CacheItem.CacheState.PAUSED;
                            }
                            audio.audioCacheService.setItemStatus(itemPath, state);
                            changed = true;
                        }
                    }
                }
                else
                {
                    // Without a bound AudioService only the file checks run; the playback status
                    // of rows is left as it is.
                    int itemCount = audio.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i)
                    {
                        AudioItem item = audio.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String itemPath = item.uri;
                        if (audio.audioCacheService.isTracked(itemPath))
                        {
                            CacheItem ci = audio.audioCacheService.getCacheItem(itemPath);
                            if (ci.pinned)
                            {
                                boolean cacheFileOK = false;
                                if (cacheAvailable && audio.audioCacheService != null && ci.cachePath != null && ci.cachePath.length() > 0)
                                {
                                    File f = new File(audio.audioCacheService.getCachePath(ci.cachePath));
                                    cacheFileOK = f.exists();
                                }
                                if (!cacheFileOK)
                                {
                                    audio.audioCacheService.setItemPinned(itemPath, false);
                                    changed = true;
                                }
                            }
                            else
                            if (ci.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean cacheRestored = false;
                                if (cacheAvailable && audio.audioCacheService != null && ci.cachePath != null && ci.cachePath.length() > 0)
                                {
                                    File f = new File(audio.audioCacheService.getCachePath(ci.cachePath));
                                    cacheRestored = f.exists();
                                }
                                if (cacheRestored)
                                {
                                    audio.audioCacheService.setItemPinned(itemPath, true);
                                }
                                else
                                {
                                    audio.audioCacheService.setItemStatus(itemPath, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            if (audio.playlist != null)
            {
                AudioCacheService service = audio.audioCacheService;
            }

            // The Boolean is unboxed again in onPostExecute.
            return new Boolean(changed);
        }

        /**
         * Runs on the main thread after doInBackground; a pass cancelled by onStop does not
         * redraw, and neither does one that changed nothing.
         */
        @Override
        protected final void onPostExecute(Object theResult)
        {
            Boolean changed = (Boolean)theResult;
            if (!isCancelled() && changed && audio.recyclerView != null)
            {
                // redraw list/track icons
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {
            // nothing to do here
        }
    }

    /**
     * Positions below zero, such as RecyclerView.NO_POSITION, are dropped; playTrackAt sets the
     * list cursor and starts the service on that track.
     */
    @Override
    public void onItemClick(int position)
    {
        // don't handle invalid positions
        if (position < 0)
            return;
        // play the selected track
        playTrackAt(position);

        audioEventName();
        getActivityTitleForAnalytics();

    }   // onItemClick

    /**
     * Each entry is added with its action as the group id and the list position as the item id,
     * and onContextItemSelected reads both back. The groups are 6 for track info, 1 to 4 for
     * ringtone, notification sound, alarm sound and share, and 11 to 19 for download and playback
     * actions; an invalid position adds nothing.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int position)
    {
        // create a context menu with option(s) pertaining to the selected item
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        // A missing item gets the generic title and no track info, download or playback entries.
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs a phone; hasTelephony also counts a device whose
        // TelephonyManager is unavailable.
        if (ringtoneEnabled && hasTelephony())
        {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled)
        {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled)
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        // the cache and playback items, each where its handler in onContextItemSelected acts
        if (audioItem != null)
        {
            // Without a bound cache service the state is taken as NONE and cached as false, so the
            // download entries can still appear; their handlers then reach AudioCacheService by
            // intent.
            CacheItem.CacheState cacheState = audioCacheService != null
                    ? audioCacheService.getCacheItem(audioItem.uri).state : CacheItem.CacheState.NONE;
            boolean downloading = cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING;
            boolean cached = audioCacheService != null && audioCacheService.isCached(audioItem.uri);
            // Downloads are offered only for cacheable, non-stream items that are neither queued,
            // downloading nor cached, the same item test onContextItemSelected applies for groups
            // 11 and 12.
            if (audioItem.isCacheable() && !audioItem.source.isStream() && !downloading && !cached)
            {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            if (downloading)
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            // current is true only when the service plays this list and the row is the list's
            // current index; it implies audioService is non-null, which the pause, stop and rewind
            // tests below rely on.
            boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position);
            // Play is offered on every row except the one the service is playing right now.
            if (audioService != null && !(current && audioService.isPlaying()))
                menu.add(14, position, 0, R.string.audio_context_menu_play);
            if (current && audioService.isPlaying())
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            if (current && !audioService.isStopped())
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            // Rewind is offered for the current track when the service has one, or for any row
            // whose uri the cache service tracks, where only its saved progress is reset.
            if ((current && audioService.hasTrack())
                    || (audioService != null && audioCacheService != null && audioCacheService.isTracked(audioItem.uri)))
                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            if (cached)
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }

    }   // populateContextMenu

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio429009_activity_title);
    }   // getActivityTitleForAnalytics

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // The same word, lowercased, forms the "audio_event" name in audioEventName.
        return "Audio";
    }   // getActivityTypeForAnalytics

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }   // getHandleCustomWindowColor

    @Override
    public String[] getParentClassNamesArray()
    {
        // The class names come from a string array resource; the checker used by isParentReachable
        // is static and shared by all instances.
        return getResources().getStringArray(R.array.activity_000_classes);
    }   // getParentClassNamesArray

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }   // isDetailActivity

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }   // isParentReachable

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }   // isToolbarEnabled

    /**
     * Request code 50 is the one requestWriteSettings uses for the system write-settings screen.
     * The grant is read back with canWriteSettings, not from resultCode; with it the saved request
     * moves on to the storage permission step, without it both pending fields are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // dispatch event(s) based on the request code
        switch (requestCode)
        {
            case 50: // return from write settings permission request
                if (canWriteSettings())
                {
                    // got permission to write settings -> repeat the original request
                    if (pendingRequestType != -1 && pendingTrackIndex != -1)
                    {
                        // requestStoragePermission stores the pair again and either sets the sound
                        // at once or asks for WRITE_EXTERNAL_STORAGE.
                        requestStoragePermission(pendingRequestType, pendingTrackIndex);
                    }
                }
                else
                {
                    // no permission to write settings -> drop the pending request
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        // Every request code, 50 included, is passed on to the superclass afterwards.
        super.onActivityResult(requestCode, resultCode, data);

    }   // onActivityResult

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

    }   // onBackPressed

    /**
     * Each button handler ends with return, and an unknown id falls through doing nothing. Play,
     * pause and stop only send intents to the bound service; the screen changes when the service's
     * STATE_CHANGED broadcast comes back.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        switch (v.getId())
        {
            // Play hands this screen's list to the service first, so the TRACK_INDEX extra refers
            // to this list; the index is the list cursor, or 0 when there is no list.
            case R.id.play:
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    // The intent names the service's own class and the action string it reports,
                    // so startService delivers it to the AudioService instance already running.
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio429009.this, audioService.getClass());
                    int playIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.DJ.Slo.Gelanggang.extra.TRACK_INDEX", playIndex);
                    intent.putExtra("com.DJ.Slo.Gelanggang.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    audioEventName();
                    getActivityTitleForAnalytics();

                }
                return;

            case R.id.pause:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio429009.this, audioService.getClass());
                    startService(intent);
                }
                return;

            case R.id.stop:
                if (audioService != null)
                {
                    // stop playing
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio429009.this, audioService.getClass());
                    startService(intent);
                }
                return;

            // While the service plays this list, previous is a request to the service. Otherwise
            // only the local cursor moves back and the list is redrawn, with nothing played;
            // without a list a toast reports it.
            case R.id.prev:
                if (isPlayingCurrentPlaylist())
                {
                    // play previous track
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio429009.this, audioService.getClass());
                    startService(intent);
                    return;
                }
                else
                if (playlist != null)
                {
                    // move backward through the list
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    return;
                }
                Toast.makeText(Audio429009.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;

            // Same as prev, with the cursor advanced through next(MANUAL) when the service is on
            // another list.
            case R.id.next:
                if (isPlayingCurrentPlaylist())
                {
                    // play next track
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio429009.this, audioService.getClass());
                    startService(intent);
                    return;
                }
                else
                if (playlist != null)
                {
                    // move forward through the list
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    return;
                }
                Toast.makeText(Audio429009.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;

            // Any order other than SEQUENTIAL counts as on, so the button then turns shuffle off.
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL)
                {
                    // shuffle is off; show alert and enable it
                    setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    // shuffle is on; show alert and disable it
                    setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;

            // The button cycles: OFF becomes ONE_TRACK, ONE_TRACK becomes ALL_TRACKS, ALL_TRACKS
            // becomes OFF, each with its toast.
            case R.id.indicator_repeat:
                // move through the possible repeat states, displaying a Toast for each as it is selected
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                return;
        }

    }   // onClick

    /**
     * The item id is the list position set by populateContextMenu and the group id is the action.
     * Every group handled here ends in true, whether or not it acted; only an item id of -1 and
     * unknown groups reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(item);

        Intent intent = null;
        // handle context menu selection
        switch (item.getGroupId())
        {
            // Setting a system sound needs write-settings access first and storage permission
            // second: with access the storage step runs now, otherwise requestWriteSettings asks
            // and onActivityResult continues, and onRequestPermissionsResult or
            // requestStoragePermission finally calls setAsRingtone with the stored type and
            // position.
            case 1:     // ringtone
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(1, itemId);
                        return true;
                    }
                    requestWriteSettings(1, itemId);
                    return true;
                }
                break;
            case 2:     // notification sound
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(2, itemId);
                        return true;
                    }
                    requestWriteSettings(2, itemId);
                    return true;
                }
                break;
            case 3:     // alarm sound
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(3, itemId);
                        return true;
                    }
                    requestWriteSettings(3, itemId);
                    return true;
                }
                break;
            // The item's description is sent as plain text through ACTION_SEND; a missing list or
            // item shows a toast and nothing is sent.
            case 4:     // share
                if (shareEnabled)
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            String info = describeItem(audioItem);
                            // When describeItem gives nothing, the text falls back to the app name.
                            String shareText = info.length() == 0
                                    ? getString(R.string.listening_to, AccentColors.getName(Audio429009.this, appNameRes))
                                    : info;
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(Audio429009.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(Audio429009.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    // if there is some sharable text, open the chooser
                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // The item is parked in pendingTrackInfoItem and the busy dialog shown;
            // onPrepareDialog for dialog 3 starts the fetch from that field, which
            // onSaveInstanceState also keeps across recreation.
            case 6:     // track info
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        audioItem.source.isStream();
                        pendingTrackInfoItem = audioItem;
                        // show the "busy" dialog; it starts the track info request
                        showDialog(3);
                    }
                }
                break;
            // Download and play: playIntent would start AudioService on this position and goes to
            // the cache service as a PendingIntent, carrying the playlist id, the manager's action
            // prefix, the title when non-empty, and a second PendingIntent built from the
            // manager's load intent for the saved playlist file.
            case 11:    // download and play
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isStream())
                    {
                        // Each PendingIntent gets its own request code from IdGenerator.next().
                        // The system matches PendingIntents by intent and request code but not by
                        // extras, so a shared code could hand back an older intent with stale
                        // extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentList = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.DJ.Slo.Gelanggang.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.DJ.Slo.Gelanggang.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.DJ.Slo.Gelanggang.extra.PLAYER_TYPE", 0);
                        if (currentList != null)
                        {
                            playIntent.putExtra("com.DJ.Slo.Gelanggang.extra.PLAYLIST_ID", currentList.id);
                        }
                        playIntent.putExtra("com.DJ.Slo.Gelanggang.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio429009_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.DJ.Slo.Gelanggang.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio429009_PlaylistManager.createLoadIntent(this, "Audio429009_playlist.json");
                        playIntent.putExtra("com.DJ.Slo.Gelanggang.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // Flags 0 with a fresh request code; a null PendingIntent ends the action
                        // with a toast and nothing is downloaded.
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // with AUTOPLAY true and the PendingIntent starts AudioCacheService.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri, false, true, service);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.DJ.Slo.Gelanggang.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.DJ.Slo.Gelanggang.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.DJ.Slo.Gelanggang.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.DJ.Slo.Gelanggang.extra.AUTOPLAY_INTENT", service);
                            startService(downloadIntent);
                        }
                        audioEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            // Plain download: the same cacheable, non-stream test, with AUTOPLAY false when the
            // service is reached by intent.
            case 12:    // download
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.enqueueDownload(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.DJ.Slo.Gelanggang.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.DJ.Slo.Gelanggang.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.DJ.Slo.Gelanggang.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the selection still returns
            // true.
            case 13:    // cancel download
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            // Group 15 is never added by populateContextMenu but is played the same way as 14.
            case 14:
            case 15:    // play
                playTrackAt(itemId);
                audioEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the row is the current index of the list the service
            // plays; startPosition 0 and setResuming(false) are set on the service before the
            // intent goes out.
            case 16:    // pause the current track
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startPosition = 0;
                    audioService.setResuming(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 17:    // stop the current track
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startPosition = 0;
                    audioService.setResuming(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            // Rewind seeks the service to 0 when the row is the current track and also clears its
            // stored progress; for any other row only the cache service's stored progress is
            // reset. Either change redraws the list.
            case 18:    // rewind to the beginning
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startPosition = 0;
                        audioService.setResuming(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // A bound cache service deletes the file directly; otherwise a DELETE intent starts
            // AudioCacheService with the item's uri.
            case 19:    // delete the downloaded file
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCached(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.DJ.Slo.Gelanggang.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.DJ.Slo.Gelanggang.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;

    }   // onContextItemSelected

    /**
     * Wires the control strip and the list, restores the track info state and title from the
     * bundle, then picks how to get the playlist: wait for a manager job already running, load the
     * saved file, or build the list from resource arrays. Binding the services is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // initialize broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(Audio429009.this);

        // configure the layout toolbar
        setToolbarTitle(R.string.Audio429009_activity_title);

        // get the playback control strip and activate it if present
        View musicControlsView = null;
        int controlsId = R.id.music_controls;
        // The control strip is a ViewStub; inflate replaces the stub in the layout and a second
        // inflate would throw because the stub has no parent any more, so this runs once per view
        // hierarchy.
        ViewStub musicControls = (ViewStub)findViewById(controlsId);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps the id from its own root.
            musicControls.setInflatedId(View.NO_ID);
            musicControlsView = musicControls.inflate();
            if (musicControlsView == null)
                musicControls.setVisibility(View.GONE);
        }

        // attach click handlers
        if (playButton == null)
            playButton = ((ImageButton)findViewById(R.id.play));
        // The play and pause buttons are cached in fields; updatePlayPauseButtons looks them up
        // again when null.
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = ((ImageButton)findViewById(R.id.pause));
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton control = ((ImageButton)findViewById(R.id.prev));
        if (control != null)
            control.setOnClickListener(this);
        control = ((ImageButton)findViewById(R.id.next));
        if (control != null)
            control.setOnClickListener(this);
        control = ((ImageButton)findViewById(R.id.indicator_shuffle));
        if (control != null)
            control.setOnClickListener(this);
        control = ((ImageButton)findViewById(R.id.indicator_repeat));
        if (control != null)
            control.setOnClickListener(this);

        // get handle(s) for playlist layout
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // improve performance if changes in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // layoutManager is kept for refreshAdapter, which scrolls to the saved row, and for
        // savePlaylistState, which reads the first fully visible row.
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks an app name not yet resolved.
        if (appNameRes == -1)
            appNameRes = AccentColors.getDefault(this);

        // initialize state from bundle, if present
        boolean showingTrackInfoAfterRecreate;
        if (savedInstanceState != null)
        {
            // restore the state of the track info dialog
            showingTrackInfoAfterRecreate = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrackInfoAfterRecreate;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            // A parcelled pending item means a fetch was running at recreation, so the screen
            // counts as showing track info, which makes the playlist load below use a maximum age
            // of 0.
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                showingTrackInfoAfterRecreate = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // restore status
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle puts the saved text back on screen and stores it in statusText again.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            // restore settings that apply to loading/expanding from resources
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            showingTrackInfoAfterRecreate = false;
        }

        // if present, use the intent to determine what to do
        Intent intent = getIntent();
        // AutoPlayTrack is a list position, -1 when absent; onServiceConnected or refreshAdapter
        // plays it and resets it to -1.
        if (intent != null)
        {
            // get the track index, if given
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        // While the manager is already loading or expanding, no new request is sent and its
        // broadcast will fill the list; a fresh start still works out playlistExpandable and the
        // refresh item, and a running expansion restarts the animation.
        if (Audio429009_PlaylistManager.isLoadingOrExpanding(Audio429009.this))
        {
            // deal with configuration changes while loading
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(
                        Audio429009.this, R.array.Audio429009_track_types, R.array.Audio429009_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio429009_PlaylistManager.isExpanding(Audio429009.this))
                startRefreshAnimation();
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(Audio429009.this,
                                                          R.array.Audio429009_track_types, R.array.Audio429009_track_files);
            if (playlistExpandable)
            {
                // load the saved playlist; reload it at once while track info is shown
                needRefreshAction = true;
                // Example: a normal start passes 86400000 ms, 24 hours, as the maximum age; when
                // track info is shown, or was being fetched at recreation, the age is 0.
                loadPlaylist(!showingTrackInfo && !showingTrackInfoAfterRecreate ? 86400000L : 0L);
            }
            else
            {
                // build the playlist from the resources
                Playlist.PlaylistExpander loader = new Playlist.PlaylistExpander(this);
                // The name is also the folder that onPrepareDialog falls back to for asset tracks,
                // and the id is this class name, as in expandPlaylist.
                loader.name       = "Audio429009/playlist_856943_672437_429009";
                loader                = loader.addTracks(this, R.array.Audio429009_track_files, R.array.Audio429009_track_titles,
                                                                     R.array.Audio429009_track_descriptions,
                                                                     R.array.Audio429009_track_types);
                loader.loadType       = Playlist.LoadType.AUTOMATIC;
                loader.playbackOrder  = getShuffleMode();
                loader.repeatMode     = getRepeatMode();
                loader.id     = this.getClass().getName();
                // build returns the list here and now, so refreshAdapter can draw it at once.
                playlist = loader.build();

                // show the list and scroll to the saved position
                refreshAdapter();
            }
        }

        // ensure that volume is controlled by the media stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load the content ad
        AdHelper.showContentAd(this, ((LinearLayout)findViewById(R.id.contentAdLayout)));

        // save the configuration rotation in case it changes
        Display display = ((WindowManager)getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // set initial theme-specific resources
        applyToolbarColors(-1);

    }   // onCreate

    /**
     * Managed dialogs: 2 is the track info dialog and 3 the busy dialog shown while info is
     * fetched. Dialog 2 is built once and reused, so its content is filled in by onPrepareDialog
     * each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog = null;
        ProgressDialog progressDialog;
        String message;

        switch (dialogId)
        {
            case 2:
                // the track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so onSaveInstanceState no longer
                // records the dialog as open and onPrepareDialog stops filling it.
                dialog = new android.support.v7.app.AlertDialog.Builder(Audio429009.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create()
                        ;
                break;

            case 3:
                // use a progress dialog in "indeterminate" mode while the track info is fetched
                progressDialog = new ProgressDialog(this);
                message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                // allow the task to be canceled by the user
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // A cancel after the fetch has ended finds no task and does nothing more;
                        // removeDialog drops the managed instance so it is not restored after a
                        // recreation.
                        if (trackInfoTask != null)
                        {
                            // cancel the current request
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // remove the "busy" dialog now
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;

    }   // onCreateDialog

    /**
     * The share item is forced into the action bar or removed; the refresh item is kept only while
     * needRefreshAction holds, and refreshMenuItem is the handle both refresh animation methods
     * use.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // show the share action in the action bar
        MenuItem item;
        if (shareMenuEnabled)
        {
            item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // if we need a "refresh" icon, remember it
        if (needRefreshAction)
        {
            // An expansion can begin before the menu exists; startRefreshAnimation then set
            // startProgressWhenReady, so the animation starts now that the item is here.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // if the refresh action is underway, ensure that the action is active
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            // With no item, a later startRefreshAnimation only sets startProgressWhenReady.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);

    }   // onCreateOptionsMenu

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.showContentAd(this, ((LinearLayout)findViewById(R.id.contentAdLayout)));

    }   // onDelayedAdLoad

    /**
     * Cancels a running track info fetch and stops blinkTimer; the services were unbound in
     * onStop, and audioService is set to null here.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
        blinkTimer.stop();

        super.onDestroy();

    }   // onDestroy

    /**
     * Items handled here set isHandled; anything else, the two shuffle items included, is passed
     * to the superclass afterwards.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean isHandled = false;
        switch (item.getItemId())
        {
            // This item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(Audio429009.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;
            // The scroll position and playback state are stored first, then the list is rebuilt
            // from resources through the manager.
            case R.id.refresh:
                // regenerate the playlist from the resources
                savePlaylistState();
                expandPlaylist();
                audioEventName();
                getActivityTitleForAnalytics();
                isHandled = true;
                break;
            case R.id.share:
                String infoText = "";
                // The service's track is shared whenever it has one, even if it belongs to another
                // list. Otherwise the current item of our playlist is described, and the app
                // name is the last fallback.
                if (audioService != null && audioService.hasTrack())
                {
                    // Example: now-playing text "Song" with a remote current item gives the
                    // listening_to string for "Song", a space and the item's uri; the no_track
                    // text is never used as a title here.
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        infoText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote())
                    {
                        if (infoText.length() > 0)
                            infoText += " ";
                        infoText += track.uri;
                    }
                }
                else
                if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // not playing, but playlist has been created...
                    infoText = describeItem(playlist.getCurrentItem());
                }
                String shareText = infoText.length() == 0
                        ? getString(R.string.listening_to, AccentColors.getName(Audio429009.this, appNameRes))
                        : infoText;

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                isHandled = true;
                break;
            case R.id.stop:
                // stop playing
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio429009.this, audioService.getClass());
                    startService(intent);
                }
                isHandled = true;
                break;
            // The repeat items need a list; without one they go on to the superclass.
            case R.id.repeat_mode_off:
                // disable repeat mode
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                // repeat current
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                // repeat playlist
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                // shuffle mode
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                // sequential mode
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            default:
                // nothing to do here
                break;
        }
        if (!isHandled)
        {
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        }
        return true;

    }   // onOptionsItemSelected

    /**
     * Each pause stores the first fully visible row, the list's playback state and its current
     * index in this activity's own preferences; refreshAdapter reads the row back.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // store playlist state so we can recover it later
        savePlaylistState();

        activityRetained = false;

    }   // onPause

    /**
     * For dialog 2 each optional section is shown or hidden to match the stored fields; for dialog
     * 3 the fetch for pendingTrackInfoItem is started.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        // prepare request-specific dialog(s)
        if (dialogId == 2)
        {
            // The fields are drawn only while showingTrackInfo is true, which showTrackInfo sets
            // just before showDialog(2).
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView title_text = ((TextView)trackInfoView.findViewById(R.id.title_text));
                // An empty or null title shows the track_has_no_title text.
                if (title_text != null)
                    title_text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                       ? trackInfoTitle : getString(R.string.track_has_no_title));
                View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
                View artist_line = trackInfoView.findViewById(R.id.artist_line);
                TextView artist_text = ((TextView)trackInfoView.findViewById(R.id.artist_text));
                // Each optional field shows its heading, divider and text only when non-empty.
                // showTrackInfo clears artist, album and year, so for a stream those
                // sections are hidden.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artist_heading != null) artist_heading.setVisibility(View.VISIBLE);
                    if (artist_line != null) artist_line.setVisibility(View.VISIBLE);
                    if (artist_text != null)
                    {
                        artist_text.setText(trackInfoArtist);
                        artist_text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artist_heading != null) artist_heading.setVisibility(View.GONE);
                    if (artist_line != null) artist_line.setVisibility(View.GONE);
                    if (artist_text != null) artist_text.setVisibility(View.GONE);
                }
                View album_heading = trackInfoView.findViewById(R.id.album_heading);
                View album_line = trackInfoView.findViewById(R.id.album_line);
                TextView album_text = ((TextView)trackInfoView.findViewById(R.id.album_text));
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (album_heading != null) album_heading.setVisibility(View.VISIBLE);
                    if (album_line != null) album_line.setVisibility(View.VISIBLE);
                    if (album_text != null)
                    {
                        album_text.setText(trackInfoAlbum);
                        album_text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (album_heading != null) album_heading.setVisibility(View.GONE);
                    if (album_line != null) album_line.setVisibility(View.GONE);
                    if (album_text != null) album_text.setVisibility(View.GONE);
                }
                View year_heading = trackInfoView.findViewById(R.id.year_heading);
                View year_line = trackInfoView.findViewById(R.id.year_line);
                TextView year_text = ((TextView)trackInfoView.findViewById(R.id.year_text));
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (year_heading != null) year_heading.setVisibility(View.VISIBLE);
                    if (year_line != null) year_line.setVisibility(View.VISIBLE);
                    if (year_text != null)
                    {
                        year_text.setText(trackInfoYear);
                        year_text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (year_heading != null) year_heading.setVisibility(View.GONE);
                    if (year_line != null) year_line.setVisibility(View.GONE);
                    if (year_text != null) year_text.setVisibility(View.GONE);
                }
                View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast_text = ((TextView)trackInfoView.findViewById(R.id.shoutcast_text));
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcast_heading != null) shoutcast_heading.setVisibility(View.VISIBLE);
                    if (shoutcast_line != null) shoutcast_line.setVisibility(View.VISIBLE);
                    if (shoutcast_text != null)
                    {
                        shoutcast_text.setText(trackInfoShoutcast);
                        shoutcast_text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcast_heading != null) shoutcast_heading.setVisibility(View.GONE);
                    if (shoutcast_line != null) shoutcast_line.setVisibility(View.GONE);
                    if (shoutcast_text != null) shoutcast_text.setVisibility(View.GONE);
                }
                View description_heading = trackInfoView.findViewById(R.id.description_heading);
                View description_line = trackInfoView.findViewById(R.id.description_line);
                TextView description_text = ((TextView)trackInfoView.findViewById(R.id.description_text));
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (description_heading != null) description_heading.setVisibility(View.VISIBLE);
                    if (description_line != null) description_line.setVisibility(View.VISIBLE);
                    if (description_text != null)
                    {
                        description_text.setText(trackInfoDescription);
                        description_text.setVisibility(View.VISIBLE);
                        // scroll to the restored position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so it runs after the dialog has been laid out; an earlier
                            // scrollTo would be clamped against content not yet measured.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (description_heading != null) description_heading.setVisibility(View.GONE);
                    if (description_line != null) description_line.setVisibility(View.GONE);
                    if (description_text != null) description_text.setVisibility(View.GONE);
                }
            }
        }
        else
        if (dialogId == 3)
        {
            // Starts the fetch for the busy dialog; every path closes this dialog and opens the
            // info dialog.
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null)
            {
                // Streams get station metadata from MetadataFetchTask; an address equal to
                // lastBadUrl skips the fetch and shows the dialog with empty metadata.
                if (audioItem.source.isStream())
                {
                    // stream: fetch the station info unless this address failed last time
                    if (isNewBadUrl(audioItem.uri))
                    {
                        pendingTrackInfoItem = audioItem;
                        // trackInfoTask keeps the task so cancelling the busy dialog or onDestroy
                        // can cancel it; the listener carries the result back.
                        MetadataFetchTask fetchTask = new MetadataFetchTask(new MetadataResultListener(this, audioItem));
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, TrackMetadata.empty());
                    return;
                }

                // Other tracks read their tags through AssetInfoTask for bundled assets or
                // StreamMetadataTask for anything else, both reporting to the same
                // TrackInfoListener.
                pendingTrackInfoItem = audioItem;
                TrackInfoListener listener = new TrackInfoListener(this, audioItem);
                if (audioItem.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try
                    {
                        // the asset lies in the playlist folder, if one is defined
                        String from = audioItem.uri;
                        // After a recreation the list may still be loading; each list of this
                        // screen takes its key as its folder.
                        String folder = playlist != null ? playlist.folder : "Audio429009/playlist_856943_672437_429009";
                        // Example: folder F and uri a.mp3 open the asset F/a.mp3; a null or empty
                        // folder opens a.mp3 as it is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + from : from;
                        // openFd throws IOException when the asset cannot be opened, including
                        // when it is stored compressed in the package.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // The task and item are cleared and ResetTrackInfoRunnable is posted to
                        // the handler, so it runs after this callback has returned.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null)
                            handler.post(new ResetTrackInfoRunnable(this, audioItem));
                        return;
                    }
                }
                StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                trackInfoTask = streamTask;
                streamTask.execute(new String[]{audioItem.uri});
                return;
            }
            // No pending item is left, e.g. the fetch ended before a recreation, so the busy
            // dialog is closed on the next loop, with a toast that no info could be got.
            if (handler != null)
                handler.post(new UnableToGetInfoRunnable(this));
        }

    }   // onPrepareDialog

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // initialize shuffle submenu state
        MenuItem parent = menu.findItem(R.id.shuffle_mode);
        if (parent != null)
        {
            SubMenu submenu = parent.getSubMenu();
            if (submenu != null)
            {
                // The checked entry is set from the saved preference each time the menu opens,
                // since the control strip can change the mode too.
                MenuItem child = submenu.findItem(getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (child != null)
                    child.setChecked(true);
            }
        }
        // initialize repeat submenu state
        parent = menu.findItem(R.id.repeat_mode);
        if (parent != null)
        {
            SubMenu submenu = parent.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                // Any mode other than ONE_TRACK and ALL_TRACKS checks the off item.
                int itemId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem child = submenu.findItem(itemId);
                if (child != null)
                    child.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);

    }   // onPrepareOptionsMenu

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // dispatch event(s) based on the request code; the result arrays are empty if the request was cancelled
        switch (requestCode)
        {
            // Codes 1 to 3 are the pending types used as request codes; pendingTrackIndex still
            // holds the playlist position of the original request. An empty result array means the
            // request was cancelled.
            case 1: // permission for ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted, set ringtone (repeat original request)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // permission for notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted, set notification sound (repeat original request)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // permission for alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted, set alarm sound (repeat original request)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared after any result, codes passed to the superclass included.
        pendingRequestType = -1;
        pendingTrackIndex = -1;

    }   // onRequestPermissionsResult

    /**
     * EXPANDED starts a new expansion and SAVED loads the file with a 24-hour maximum age; any
     * other status changes nothing, and lists built from resources are left alone.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // if the playlist is expandable, it may have changed from another Activity/Audio instance
        if (playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus loaded = Audio429009_PlaylistManager.getStatus(this);
            if (loaded == PlaylistStatus.EXPANDED)
            {
                // expand the new playlist to the local file(s)
                expandPlaylist();
            }
            else if (loaded == PlaylistStatus.SAVED)
            {
                // get the track list from the saved file
                loadPlaylist(86400000L);
            }
        }

    }   // onRestart

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

    }   // onRestoreInstanceState

    @Override
    protected void onResume()
    {
        super.onResume();

    }   // onResume

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // remember that the activity is being retained, then call super to save the rest
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();

    }   //  onRetainCustomNonConfigurationInstance

    /**
     * The track info texts and status are written whether or not the dialog is open; the scroll
     * offset only when it is, otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // save objects needing restoration
        super.onSaveInstanceState(outState);

        // save the state of the track info dialog so it can be restored
        // because it may be visible when a configuration change occurs
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null)
            {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // save Refresh progress-active and button-active states
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        // save settings that apply to loading/expanding from resources
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // save the status text
        outState.putString("StatusText", statusText);

    }   // onSaveInstanceState

    /**
     * Binds both services with BIND_AUTO_CREATE, registers the four receivers and redraws the
     * controls; onStop reverses each step, and the flag and null checks keep a repeated onStart
     * from registering a receiver twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // configure playerType from preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // start AudioService service if needed
        if (!serviceBound && !serviceStarting)
        {
            // start and bind AudioService
            serviceStarting = true;
            // serviceStarting, set above, covers the gap until onServiceConnected sets
            // serviceBound, so playTrackAt and the next onStart see a binding in progress.
            Intent intent = new Intent("com.DJ.Slo.Gelanggang.audio.action.START", null, Audio429009.this, AudioService.class);
            intent.putExtra("com.DJ.Slo.Gelanggang.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // bind AudioCacheService
        if (!cacheBound)
        {
            // The cache connection's callback sets the cache files and starts CacheSyncTask.
            bindService(new Intent("com.DJ.Slo.Gelanggang.AudioCache.action.START", null, Audio429009.this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // register to receive AudioService broadcasts
        if (audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.DJ.Slo.Gelanggang.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.DJ.Slo.Gelanggang.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.DJ.Slo.Gelanggang.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.DJ.Slo.Gelanggang.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.DJ.Slo.Gelanggang.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // register the BroadcastReceiver
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // register to receive AudioCacheService broadcasts
        if (cacheReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.DJ.Slo.Gelanggang.AudioCache.broadcast.STATUS_CHANGE");
            // Example: "DELETED" adds the action
            // com.DJ.Slo.Gelanggang.AudioCache.broadcast.DELETED; with STATUS_CHANGE the filter
            // holds nine actions.
            for (String action : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "CANCELLED", "ERROR", "LOADED", "SAVED"})
                intentFilter.addAction("com.DJ.Slo.Gelanggang.AudioCache.broadcast." + action);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        // register to receive SetRingtoneService Broadcasts
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.DJ.Slo.Gelanggang.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.DJ.Slo.Gelanggang.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // register the BroadcastReceiver
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // register to receive PlaylistManager Broadcasts
        if (playlistReceiver == null)
        {
            // The filter covers the five results PlaylistManagerReceiver handles.
            IntentFilter intentFilter = new IntentFilter("com.DJ.Slo.Gelanggang.Audio429009.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.DJ.Slo.Gelanggang.Audio429009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.DJ.Slo.Gelanggang.Audio429009.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.DJ.Slo.Gelanggang.Audio429009.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.DJ.Slo.Gelanggang.Audio429009.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // register the BroadcastReceiver
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // set the initial UI state
        refreshPlaybackUi();

    }   // onStart

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels
     * CacheSyncTask, unbinds, unregisters all four receivers and clears the title and seek bar
     * references so they are looked up again after the next start.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // if the playlist is expandable, save it to file
        if (playlistExpandable && !Audio429009_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        // stop the cache synchronizer
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbind from/unregister from any service(s)
        if (serviceBound || serviceStarting)
        {
            // A binding still in progress is unbound too, because bindService was already called
            // for it.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;

        // stop the refresh animation
        stopRefreshAnimation();

    }   // onStop

    /**
     * A background of -1 means none was found; otherwise it becomes the control strip's
     * background. titleText goes to applyToolbarColors, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarBackground, int titleText)
    {
        if (toolbarBackground != -1)
        {
            toolbarColor = toolbarBackground;
            // use this color as the background color of the music controls
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        // configure the control colors based on the toolbar colors
        applyToolbarColors(titleText);

    }   // onToolbarSwatchReady

    @Override
    protected void onUserLeaveHint()
    {

    }   // onUserLeaveHint

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);

    }   // setContentView

    //
    // private declarations
    //

    int appNameRes = -1;
    /**
     * The last toolbar background passed to onToolbarSwatchReady.
     */
    private int toolbarColor;

    // the text last shown as the track title
    private String statusText;

    private static boolean initialized = true;

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Each receiver is non-null only while registered, between onStart and onStop.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set by cacheConnection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    // pending request that requires storage or write settings permission
    private int pendingRequestType = -1;
    /**
     * The pending pair is -1 when no request waits; the type, 1 to 3, doubles as the permission
     * request code.
     */
    private int pendingTrackIndex = -1;

    /**
     * Root view of dialog 2, inflated in onCreateDialog.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text, applied by onPrepareDialog and reset to 0 by
     * showTrackInfo and refreshTrackInfo.
     */
    int trackInfoScrollY;
    /**
     * These six texts are set by showTrackInfo, drawn by onPrepareDialog and kept across
     * recreation by onSaveInstanceState.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is wanted; set by the track info action and cleared by showTrackInfo, a
     * cancel, an asset error, closeTrackInfoPanel or onDestroy.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch, cancelled by the busy dialog and by onDestroy.
     */
    BackgroundTask trackInfoTask;
    /**
     * Written by the stream metadata listener and read by isNewBadUrl.
     */
    volatile String lastBadUrl;

    /**
     * Local broadcasts reach only receivers registered in this process.
     */
    private LocalBroadcastManager broadcastManager;

    // when true, the playlist can be updated from resources
    private boolean playlistExpandable;
    // when true, the first track is played once the service and adapter are ready
    private boolean playFirstPending;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // set true when the activity is to be retained
    private boolean activityRetained;

    // Refresh button reference
    private MenuItem refreshMenuItem;
    // set primary state of Refresh progress bar
    private boolean startProgressWhenReady;
    // set primary state of Refresh button enable status
    private boolean needRefreshAction;

    /**
     * True while dialog 2 is open; it selects the zero maximum age in onCreate and gates
     * onPrepareDialog.
     */
    boolean showingTrackInfo;

    // reference to the current playlist
    private Playlist playlist;

    private CacheBinding cacheInfo;

    // link to the audio service
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Set by onServiceConnected and cleared in onDestroy; onServiceDisconnected clears only
     * serviceBound, so the reference can outlive the binding.
     */
    private AudioService audioService;

    // link to the cache service
    private boolean cacheBound;
    /**
     * Set when the cache binding connects.
     */
    private AudioCacheService audioCacheService;

    // defines callbacks for service binding, passed to bindService()
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Gets the service from the binder, redraws the controls and restarts the blink if it is
        // paused on this list, then connects the lists: a non-empty service list that matches is
        // adopted so both share one instance, a non-empty one that does not match is left playing,
        // and an empty or missing one is replaced by this screen's list. A pending autoplay runs
        // last.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // we've bound to AudioService, cast the IBinder and get AudioService instance
            ServiceBinder binder = (ServiceBinder) service;
            // The later steps check audioService for null before use.
            audioService = ((AudioService)binder.serviceRef.get());
            serviceBound = true;

            // restore state to our UI from the service
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                // resume blinking
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }

            // connect our playlist to the service
            if (playlist != null && audioService != null) {
                Playlist currentSrvList = audioService.getPlaylist();
                if (currentSrvList != null && currentSrvList.size() != 0) {
                    if (playlist.matches(currentSrvList)) {
                        // the service already plays this playlist: use its instance
                        playlist = currentSrvList;
                        audioService.startPosition = 0;
                        audioService.setResuming(false);

                        // The adapter is pointed at the shared instance as well, so its rows
                        // follow the service's cursor.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(currentSrvList);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResuming(false);
                }

                // AutoPlayTrack from the launching intent takes priority over playFirstPending,
                // and both are consumed here.
                if (autoPlayTrack >= 0) {
                    // play the requested track
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    // play the first track
                    playTrackAt(0);
                    playFirstPending = false;
                }
            }

            // initialize shuffle display state
            updateShuffleIcon(getShuffleMode());

            // initialize repeat display state
            updateRepeatIcon(getRepeatMode());
        }

        // Only serviceBound is cleared; audioService keeps its reference.
        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    // defines callbacks for cache service binding, passed to bindService()
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // The cache file is set before loadAndMerge adds this screen's own cache file, and
        // CacheSyncTask starts only after both, so it compares against the merged states.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // we've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = ((AudioCacheService)binder.serviceRef.get());
            cacheBound = true;

            // "bind" to the file cache
            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio429009_cache.dat");

            // bring the cache states of the list in line with the files and with playback
            cacheTask = new CacheSyncTask();
            cacheTask.audio = Audio429009.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheInfo = null;
        }
    };

    // toggles the visibility of the current time while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        // Each tick flips the time view: with blinkVisible false it becomes INVISIBLE and the flag
        // turns true, so the next tick shows it again.
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // toggle the visibility
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // main layout elements
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Replaced from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast.
     */
    private Toast toast = null;
    /**
     * Icon colours used until applyToolbarColors replaces them; iconTintColor is the secondary
     * variant for shuffle and repeat when they are off.
     */
    private int iconColor = 0xdfffffff;
    private int iconTintColor = 0xdfffffff;
    /**
     * These flags gate the context and options menu entries; all start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it run there.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    private int autoPlayTrack = -1;
    private Runnable progressRunnable = new Runnable()
    {
        // use a Runnable to update the progress tracker using postDelayed
        @Override
        public void run()
        {
            // update progress based on the service state
            if (audioService != null)
            {
                // get current position and update progress tracker
                if (seekBar != null)
                {
                    // A position of -1 means none; the seek bar clamps the value to its minimum
                    // and the time reads 0:00.
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // The runnable reposts itself every 1000 ms only while playing, so a pause or
                    // stop ends the loop until refreshPlaybackUi schedules it again.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
            }

        }   // progressRunnable.run
    };



    /**
     * Builds share text from an item: the title with album, artist and year in brackets, then the
     * uri for remote items, or the uri alone when there is no title. Examples: title "T", album
     * "A", year "Y" gives "T (A, Y)"; artist "B" alone gives "T (B)". A null item, or one with
     * neither title nor uri, gives "", which callers replace with the app name.
     */
    private String describeItem(AudioItem item)
    {
        String result = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear)
                {
                    // show title plus any meta info
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                result = title;
                if (item.isRemote())
                {
                    if (result.length() > 0)
                        result += " ";
                    result += item.uri;
                }
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    result = item.uri;
            }
        }

        // The result is wrapped in the listening_to string unless it is empty.
        return result.length() == 0 ? result : getString(R.string.listening_to, result);

    }   // describeItem

    // permission request utility: ensures permission before proceeding
    private void requestStoragePermission(int reqType, int positionId)
    {
        // save the pending request
        pendingRequestType = reqType;
        // The pair is stored first because the dialog callbacks and onRequestPermissionsResult
        // finish the request later; reqType doubles as the permission request code, so the result
        // lands in cases 1 to 3.
        pendingTrackIndex = positionId;

        // check whether we need to ask the user for permission
        if (ContextCompat.checkSelfPermission(Audio429009.this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog's OK asks for the permission with the stored type; its Cancel
            // button reaches the default branch through the same listener.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio429009.this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                // tell the user why permission is needed before asking for it
                String message =
                        getString(R.string.file_save_permission_request);
                // show confirmation dialog
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button)
                    {
                        switch (button)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // request permission from the user
                                ActivityCompat.requestPermissions(
                                        Audio429009.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRequestType);
                                break;
                            default:
                                // drop the pending request
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // drop the pending request
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // just ask for permission now
                ActivityCompat.requestPermissions(Audio429009.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, reqType);
            }
        }
        else
        {
            // permission is granted: proceed with the original request
            switch (reqType)
            {
            // With the permission already held the sound is set now and the pair is cleared.
            case 1: // ringtone
                setAsRingtone(positionId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2: // notification sound
                setAsRingtone(positionId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3: // alarm sound
                setAsRingtone(positionId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }

    }   // requestStoragePermission

    /**
     * The manager service gets the JSON file name and maxAge in milliseconds; its outcome is
     * expected as one of the PlaylistManager broadcasts handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge)
    {
        // load serialized playlist from local file storage
        Intent intent = new Intent("com.DJ.Slo.Gelanggang.Audio429009.PlaylistManager.action.LOAD", null, Audio429009.this, Audio429009_PlaylistManager.class);
        intent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.FILENAME", "Audio429009_playlist.json");
        intent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);

    }   // loadPlaylist

    /**
     * Called with the fetch result by the track info listeners, and directly by onPrepareDialog
     * for a stream whose address failed before. The busy dialog is removed, the fields are filled
     * and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        // run on the main UI thread
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    // examine the result
                    boolean badResult = metadata == null || metadata == TrackMetadata.empty();
                    String lineSeparator = System.getProperty("line.separator");
                    String shoutcastInfo;
                    if (badResult)
                    {
                        // result is undefined: just use the track info as-is
                        trackInfoTitle = audioItem.title;
                        shoutcastInfo = "";
                    }
                    else
                    {
                        // good result: fill in the track title & description, then supply shoutcast info
                        String description = metadata.getSongTitle();
                        // Example: item title "Radio" and song title "Song" give "Radio", two line
                        // separators and "Song"; an empty song title leaves "Radio".
                        trackInfoTitle = description.length() > 0 ? audioItem.title + lineSeparator + lineSeparator + description : audioItem.title;
                        StringBuilder sb = new StringBuilder();
                        // A non-zero status shows the online text; the listener counts and bitrate
                        // follow, one per line.
                        sb.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(lineSeparator).append(getString(R.string.metadata_current_listeners,
                                Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)));
                        sb.append(lineSeparator).append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)));
                        sb.append(lineSeparator).append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)));
                        sb.append(lineSeparator).append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)));
                        shoutcastInfo = sb.toString();
                    }

                    trackInfoShoutcast   = shoutcastInfo;

                    // The description comes from the playlist item, not from the fetched metadata.
                    trackInfoArtist      = "";
                    trackInfoAlbum       = "";
                    trackInfoYear        = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadUrl(audioItem.uri);
                }
            });
        }
    }   // showTrackInfo

    // The track info helpers call these: forget the finished fetch, show the dialog from its top,
    // forget the item whose info was asked for.
    void clearTrackInfo()
    {
        trackInfoTask = null;
    }   // clearTrackInfo

    void refreshTrackInfo()
    {
        trackInfoScrollY = 0;
    }   // refreshTrackInfo

    void closeTrackInfoPanel()
    {
        pendingTrackInfoItem = null;
    }   // closeTrackInfoPanel

    // hands the given playlist to the service, keeping the service's current track
    private void syncPlaylistWithService(Playlist newList)
    {
        // Keeps the service's position when a new instance of the same list arrives. When the
        // service holds a different instance that does not match newList, nothing changes and the
        // service keeps its list. Otherwise the current index carries over: the service list's own
        // cursor while it still points at the service's current item, else that item's position in
        // newList by indexOf, then by uri. Example: the service playing uri X, which sits at
        // position 5 in newList, makes 5 the current index; an index not valid in newList is not
        // applied.
        if (audioService != null && newList != null)
        {
            Playlist servicePL = audioService.getPlaylist();
            if (servicePL != null)
            {
                Playlist.checkConsistency();
                if (!servicePL.isSameAs(playlist))
                {
                    if (!servicePL.matches(newList))
                        return;
                    int index = servicePL.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePL.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newList.indexOf(current);
                            if (index == -1)
                                index = newList.indexOfUri(current.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index))
                        newList.setCurrentIndex(index);
                }
                // The playback state is copied as well, so the adapter can mark the row.
                newList.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }

    }   // syncPlaylistWithService

    /**
     * SEQUENTIAL and unknown orders show the plain icon in the tint colour; SHUFFLE uses the full
     * icon colour.
     */
    private void updateShuffleIcon(Playlist.PlaybackOrder shuffleMode)
    {
        // use the full icon color when shuffle mode is enabled
        ImageButton icon = ((ImageButton)findViewById(R.id.indicator_shuffle));
        if (icon != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }   // updateShuffleIcon

    /**
     * Updates this screen's list, the service's list, the icon and the saved preference together.
     * Enabling shuffle reshuffles this list; the service's list is reshuffled only when its order
     * differs from this list's, so a shared instance is not shuffled twice.
     */
    private void setShuffleMode(Playlist.PlaybackOrder shuffleMode, String alertMsg)
    {
        // manage shuffle mode(s)
        if (playlist != null)
        {
            // remember the setting right away
            playlist.playbackOrder = shuffleMode;
            // if enabling shuffle mode, shuffle the playlist immediately
            if (shuffleMode == Playlist.PlaybackOrder.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePL = audioService != null ? audioService.getPlaylist() : null;
        if (servicePL != null)
        {
            // remember the setting right away
            servicePL.playbackOrder = shuffleMode;
            // if enabling shuffle mode AND the service is not using the same tracks, shuffle the playlist immediately
            if (shuffleMode == Playlist.PlaybackOrder.SHUFFLE && (playlist != null ? !servicePL.hasSameOrder(playlist) : true))
                servicePL.shuffle();
        }
        // show shuffle state in the indicators display
        updateShuffleIcon(shuffleMode);
        // save the shuffle mode
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
        if (editor != null)
        {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            // commit writes the file before returning.
            editor.commit();
        }
        if (alertMsg != null && alertMsg.length() > 0)
        {
            showToast(alertMsg);
        }

    }   // setShuffleMode

    /**
     * OFF and unknown modes show the plain repeat icon in the tint colour; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both ending in the full icon colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        // use the full icon color when repeat mode is enabled
        ImageView icon = ((ImageView)findViewById(R.id.indicator_repeat));
        int color;
        if (icon != null)
        {
            switch (repeatMode)
            {
                default:
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable((R.drawable.ic_repeat_black_24dp)));
                    icon.setColorFilter(iconTintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable((R.drawable.ic_repeat_one_black_24dp)));
                    icon.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable((R.drawable.ic_repeat_black_24dp)));
                    color = ThemeUtils.resolveColor(Audio429009.this, R.attr.colorPrimary);
                    icon.setColorFilter(color);
                    icon.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }   // updateRepeatIcon

    /**
     * The mode goes to the service, this list, the icon and the REPEAT_MODE preference that
     * getRepeatMode reads; the toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String alertMsg)
    {
        // manage repeat state
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        // remember the setting right away
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        // show repeat state in the indicators display
        updateRepeatIcon(repeatMode);
        // save the repeat mode
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
        if (editor != null)
        {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
        }
        if (alertMsg != null && alertMsg.length() > 0)
        {
            showToast(alertMsg);
        }

    }   // setRepeatMode

    /**
     * One listener serves both buttons and tells them apart by the button argument; the cancel
     * listener covers back presses and taps outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // show a confirmation dialog requesting permission
        android.support.v7.app.AlertDialog.Builder alertBox = new android.support.v7.app.AlertDialog.Builder(Audio429009.this);

        alertBox
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();

    }   // showConfirmDialog

    /**
     * The pause button shows only when playPressed is true and the service plays this list, and
     * exactly one of the two buttons is visible.
     */
    private void updatePlayPauseButtons(boolean playPressed)
    {
        // update the play/pause button(s)
        boolean showingPause = playPressed && isPlayingCurrentPlaylist();
        // initialize button(s) if first time this runs
        if (playButton == null)
            playButton = ((ImageButton)findViewById(R.id.play));
        if (playButton != null)
        {
            if (showingPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = ((ImageButton)findViewById(R.id.pause));
        if (pauseButton != null)
        {
            if (showingPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }

    }   // updatePlayPauseButtons

    /**
     * Example: with lastBadUrl "u" the call returns false for "u" and true for "v"; a null url
     * returns false.
     */
    private boolean isNewBadUrl(String url)
    {
        // true unless this address gave no station info last time
        return url != null && !url.equals(lastBadUrl);

    }   // isNewBadUrl

    /**
     * Reusing one Toast replaces the text of one already on screen instead of queueing another, as
     * when the repeat button is tapped several times.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // reuse or create the shared Toast
            if (toast == null)
            {
                toast = Toast.makeText(Audio429009.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }

    }   // showToast

    /**
     * The pair is saved, then a confirmation explains the need; OK opens the system write-settings
     * screen for this package with request code 50, answered in onActivityResult, and Cancel or
     * dismissal clears the pair.
     */
    private void requestWriteSettings(int reqType, int positionId)
    {
        // save the pending request
        pendingRequestType = reqType;
        pendingTrackIndex = positionId;

        // writing settings needs the user to grant it in the system settings
        String message =
                getString(R.string.write_settings_permission_request);
        // show confirmation dialog
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button)
            {
                switch (button)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // open the settings screen; we'll be notified via onActivityResult() when it closes
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.DJ.Slo.Gelanggang"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        // drop the pending request
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // drop the pending request
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }

        });

    }   // requestWriteSettings

    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null)
            totalTimeView = ((TextView)findViewById(R.id.time_total));
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);

    }   // setTotalTime

    /**
     * A colour of -1 means none was given; iconColor then comes from the toolbar theme's primary
     * colour when the theme attribute resolves, else it keeps its current value. iconTintColor
     * starts equal to iconColor and becomes the theme's secondary text colour when the theme
     * resolves. Play, pause, prev, next and the texts take iconColor; shuffle and repeat take
     * iconTintColor until updateShuffleIcon and updateRepeatIcon change them.
     */
    private void applyToolbarColors(int controlsColor)
    {
        // if a control color is specified, use it; otherwise take it from the toolbar theme
        if (controlsColor != -1)
        {
            iconColor = controlsColor;
        }
        else
        {
            int themeResId = ThemeUtils.getResourceAttribute(Audio429009.this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                iconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(Audio429009.this, themeResId));
            }
        }
        // get a tinted color for some buttons
        iconTintColor = iconColor;
        int themeResId = ThemeUtils.getResourceAttribute(Audio429009.this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            iconTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(Audio429009.this, themeResId), iconColor);
        }
        // set corresponding colors for the controls
        ImageView view;
        view = ((ImageView)findViewById(R.id.play));
        if (view != null) view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        view = ((ImageView)findViewById(R.id.pause));
        if (view != null) view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        TextView text = ((TextView)findViewById(R.id.track_title));
        if (text != null) text.setTextColor(iconColor);
        text = ((TextView)findViewById(R.id.time_current));
        if (text != null) text.setTextColor(iconColor);
        view = ((ImageView)findViewById(R.id.prev));
        if (view != null) view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        view = ((ImageView)findViewById(R.id.next));
        if (view != null) view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        view = ((ImageView)findViewById(R.id.indicator_shuffle));
        if (view != null) view.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        view = ((ImageView)findViewById(R.id.indicator_repeat));
        if (view != null) view.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        text = ((TextView)findViewById(R.id.time_total));
        if (text != null) text.setTextColor(iconColor);

    }   // applyToolbarColors

    /**
     * Checks in turn for mounted external storage, a list, a valid position, a non-stream item
     * and, for the ringtone type only, telephony, each failure showing its own toast; on success
     * SetRingtoneService gets the item, the list folder and the RingtoneManager type.
     */
    private void setAsRingtone(int positionId, int ringtoneType)
    {
        boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (externalStorageAvailable)
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(positionId) ? playlist.getItem(positionId) : null;
                if (audioItem != null)
                {
                    if (!audioItem.source.isStream())
                    {
                        if (!(hasTelephony()) && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(Audio429009.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // initiate set-ringtone operation
                        Intent intent = new Intent(Audio429009.this, SetRingtoneService.class);
                        intent.putExtra("com.DJ.Slo.Gelanggang.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.DJ.Slo.Gelanggang.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.DJ.Slo.Gelanggang.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                    else
                    {
                        // cannot set a stream as the ringtone
                        Toast.makeText(Audio429009.this, getString(R.string.unable_to_set_live_stream, typeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(Audio429009.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Audio429009.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        {
            // external storage is unavailable
            Toast.makeText(Audio429009.this, getString(R.string.unable_to_set_no_external_storage, typeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }   // setAsRingtone

    /**
     * Moves the list cursor first, then takes the item from the adapter at the same position;
     * without an item or a service nothing is sent. The service gets this list, startPosition 0
     * and the PLAY intent; when it is not bound yet the same intent binds it and
     * onServiceConnected redraws, otherwise refreshPlaybackUi redraws now.
     */
    private void playTrackAt(int positionId)
    {
        // set the current item based on the requested position
        if (playlist != null)
            playlist.setCurrentIndex(positionId);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem theItem = adapter != null ? (AudioItem)adapter.getItem(positionId) : null;
        if (theItem != null && audioService != null)
        {
            // play the item right away
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResuming(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio429009.this, audioService.getClass());
            intent.putExtra("com.DJ.Slo.Gelanggang.extra.TRACK_INDEX", positionId);
            startService(intent);
            // Clearing titleView makes the next setTrackTitle look the view up again.
            titleView = null;
            if (!serviceBound)
            {
                // bind AudioService
                serviceStarting = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // enable contextual player controls
            refreshPlaybackUi();
        }
    }   // playTrackAt

    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null)
            currentTimeView = ((TextView)findViewById(R.id.time_current));
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }   // setCurrentTime

    /**
     * Returns "audio_event".
     */
    private static String audioEventName()
    {
        return "Audio".toLowerCase() + "_event";

    }   // audioEventName

    /**
     * Maps the three RingtoneManager types to their label strings; any other value throws
     * IllegalArgumentException, and setAsRingtone is only reached with those three.
     */
    private String typeLabel(int indx)
    {
        int format;
        switch (indx)
        {
            default: throw new IllegalArgumentException("Invalid type: " + indx);
            case RingtoneManager.TYPE_RINGTONE:
                format = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                format = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                format = R.string.alarm_sound;
                break;
        }

        return getString(format);
    }   // typeLabel

    /**
     * statusText is set even when the view is missing, so onSaveInstanceState and the no_track
     * checks see the latest text.
     */
    private void setTrackTitle(String text)
    {
        // save the text for later
        statusText = text;

        // change the text now
        if (titleView == null)
            titleView = ((TextView)findViewById(R.id.track_title));
        if (titleView != null)
            titleView.setText(text);

    }   // setTrackTitle

    /**
     * Builds a list shell with this screen's name, id and modes, hands it to the manager through
     * its static setCurrentPlaylist, and sends the resource array ids, the file name and a request
     * to save after expanding; PLAYLIST_EXPANDED and an ERROR with ERROR_EXPANDING both stop the
     * animation started here.
     */
    private void expandPlaylist()
    {
        // launch playlist manager to expand and save playlist
        Intent intent = new Intent(
                "com.DJ.Slo.Gelanggang.Audio429009.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio429009_PlaylistManager.class);
        Playlist.PlaylistExpander theLoader = new Playlist.PlaylistExpander(this);
        theLoader.name = "Audio429009/playlist_856943_672437_429009";
        theLoader.loadType = Playlist.LoadType.AUTOMATIC;
        theLoader.playbackOrder = getShuffleMode();
        theLoader.repeatMode = getRepeatMode();
        theLoader.id = this.getClass().getName();

        Audio429009_PlaylistManager.setCurrentPlaylist(theLoader.build());
        intent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.FILES_RES_ID", R.array.Audio429009_track_files);
        intent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio429009_track_titles);
        intent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio429009_track_descriptions);
        intent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio429009_track_types);
        intent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.FILENAME", "Audio429009_playlist.json");
        intent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // start action
        startRefreshAnimation();

    }   // expandPlaylist

    /**
     * Creates the adapter on first use or points the existing one at the current list, then
     * scrolls to the row savePlaylistState stored. A pending autoplay starts only when the service
     * is stopped, or paused on another list: AutoPlayTrack 4 while the service plays this list
     * leaves playback alone and just clears the request.
     */
    private void refreshAdapter()
    {
        // initialize/update the adapter
        if (recyclerView == null)
        {
            // we have nothing to do if the list hasn't been created yet
            return;
        }
        else
        {
            if (recyclerView.getAdapter() == null)
            {
                // create the adapter instance
                PlaylistAdapter adapter = new PlaylistAdapter(Audio429009.this, Audio429009.this, Audio429009.this, playlist, R.layout.audio_list_row_audio429009);

                // set the new adapter
                recyclerView.setAdapter(adapter);
            }
            else
            {
                // update adapter display
                PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
        }

        // get the prefs
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // scroll to the saved list element
            int indx = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(indx);
        }

        // start playing the correct track if necessary
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                // play the requested track now
                boolean sameContext = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameContext))
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                if (!playFirstPending)
                    return;
                // play the first track when adapter is ready
                boolean sameContext = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameContext))
                    playTrackAt(0);
            }
            playFirstPending = false;
        }

    }   // refreshAdapter


    /**
     * A named preferences file for the shuffle and repeat modes, unlike getPreferences, which is
     * per activity class and holds the scroll row and playback state.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.DJ.Slo.Gelanggang.AudioActivity", Context.MODE_PRIVATE);

    }   // getPrefs

    /**
     * The saved name wins, defaulting to OFF; the list or service mode is consulted only when no
     * preferences object comes back. Enum.valueOf throws on a saved name that is not a RepeatMode
     * constant.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        // get the saved repeat attribute
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String saved = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(saved);
        }
        // if the preference is not available, use the mode of the current context
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;

    }   // getRepeatMode

    /**
     * Same rule as getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.PlaybackOrder getShuffleMode()
    {
        Playlist.PlaybackOrder shuffleMode = null;
        // get the saved shuffle attribute
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String saved = prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name());
            shuffleMode = Playlist.PlaybackOrder.valueOf(saved);
        }
        // if the preference is not available, use the mode of the current context
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.playbackOrder;
            else if (audioService != null)
                shuffleMode = audioService.getPlaybackOrder();
            else
                shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
        }
        return shuffleMode;

    }   // getShuffleMode

    /**
     * The first fully visible row is stored, or 0 when none is fully visible.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int idx = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (idx == RecyclerView.NO_POSITION)
                idx = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", idx);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }   // savePlaylistState

    /**
     * True when the service's list matches this screen's, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());

    }   // isPlayingCurrentPlaylist

    /**
     * Before Android 6.0 write-settings access needs no grant from the user, so true is returned.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(Audio429009.this)
                : true;

    }   // canWriteSettings

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

    }   // hasTelephony

    /**
     * The flag ends up true only when the item is missing, so onCreateOptionsMenu can start the
     * animation once the item exists.
     */
    private void startRefreshAnimation()
    {
        // start the refresh animation
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        // remember to start it later if the menu item is not ready yet
        startProgressWhenReady = refreshMenuItem == null;

    }   // startRefreshAnimation

    /**
     * The flag is cleared too, so a later menu build does not start the animation again.
     */
    private void stopRefreshAnimation()
    {
        // stop the refresh animation
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;

    }   // stopRefreshAnimation

    /**
     * Redraws the control strip from the service. While the service plays this list the seek bar
     * is enabled, sized to the track duration, set to the position and given a seek listener, and
     * during playback progressRunnable is scheduled a second later. Otherwise the times read 0:00,
     * the title reads no_track, blinking stops and the list is redrawn.
     */
    private void refreshPlaybackUi()
    {
        // The seek bar is looked up on every call, replacing the reference onStop cleared.
        seekBar = ((SeekBar)findViewById(R.id.seekbar));
        if (seekBar != null)
        {
            boolean isPlaying = audioService != null && isPlayingCurrentPlaylist();
            seekBar.setEnabled(isPlaying);
            if (isPlaying)
            {
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // use the service track title unless a title is already shown
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    // show progress and time, and start the progress timer
                    int position = audioService.getCurrentPosition();
                    String time;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int total = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    time = total != -1 ? TimeFormatter.format(total) : "0:00";
                    setTotalTime(time);
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // seek on user changes and update the time display
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service plays this list; the
                        // time text follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                // use the service state to update the play/pause state of the indicators
                boolean playPressed = audioService.isPlaying();
                updatePlayPauseButtons(playPressed);
            }
            else
            {
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

    }   // refreshPlaybackUi

    /**
     * The list reaches the manager through its static setCurrentPlaylist, set just before the
     * request goes out.
     */
    private void savePlaylist()
    {
        // launch playlist manager to save the playlist
        Intent intent = new Intent("com.DJ.Slo.Gelanggang.Audio429009.PlaylistManager.action.SAVE", null, Audio429009.this, Audio429009_PlaylistManager.class);
        intent.putExtra("com.DJ.Slo.Gelanggang.PlaylistManager.extra.FILENAME", "Audio429009_playlist.json");
        Audio429009_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);

    }   // savePlaylist

    /**
     * Does nothing while the time view has not been looked up; otherwise the timer stops and the
     * view is left visible, whichever phase it was in.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }   // stopBlinking

}
