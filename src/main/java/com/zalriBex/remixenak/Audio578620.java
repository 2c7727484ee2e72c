/*
 * Runs one audio playlist screen: it builds or loads a track list, shows it in a RecyclerView, and
 * passes play, pause, seek, shuffle and repeat commands to a bound AudioService, while a bound
 * AudioCacheService keeps track of downloaded copies. onStart binds both services and registers
 * four local broadcast receivers. The connection callbacks then reconcile the activity's playlist
 * with the player's, and broadcasts from the player and the playlist manager update the controls
 * and the list. onStop saves the playlist, cancels the cache sync pass, unbinds and unregisters,
 * so receivers live between onStart and onStop. Track context menus carry the action in the group
 * id and the track index in the item id. Ringtone actions go through a write-settings step and a
 * storage permission step, and pendingRingtoneType and pendingTrackIndex hold the request until it
 * finishes or is abandoned.
 */
package com.zalriBex.remixenak;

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
import android.content.res.Resources;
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
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import java.util.ArrayList;

/**
 * Acts as the click listener for the player strip's buttons and as both adapter callbacks, which
 * is why refreshPlaylistAdapter passes this activity to the adapter three times.
 */
public class Audio578620 extends AndromoActivity
        implements View.OnClickListener, AudioTrackAdapter.OnTrackClickListener,
        AudioTrackAdapter.OnTrackContextMenuListener {
    /*
     * Constants
     */
    static final String PLAYLIST_FILENAME = "Audio578620_playlist.json";
    /**
     * Shared cache file that the cache service is switched to when it connects. It is separate
     * from the activity's own Audio578620_cache.dat, which is merged into it once.
     */
    static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * These three codes serve both as permission request codes and as pendingRingtoneType values,
     * so setRingtoneWithPermission and onRequestPermissionsResult can map each one back to a
     * RingtoneManager type. They must stay distinct from each other and from
     * REQUEST_CODE_WRITE_SETTINGS.
     */
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_TO_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_TO_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_TO_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to continue a
     * pending ringtone action.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /*
     * Statics
     */
    private static boolean defaultEnabled = true;
    /**
     * Static, so every instance shares one resolver; isParentReachable asks it with the key
     * "material".
     */
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

    /*
     * Variables
     */
    private int toolbarColor;
    /**
     * Last text put in the track title. It is kept even when no view exists, is saved under
     * StatusText for recreation, and is compared with the no_track string to decide whether a
     * title may be replaced.
     */
    private String statusText;
    /**
     * Set when the audio binding connects and cleared in onDestroy. Commands can arrive before the
     * binding does, so most code checks it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return value in onStart and again on connect; onStop unbinds the
     * cache connection only while this is true.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds at most one sync pass: startCacheSync cancels the previous one before starting
     * another, and onStop cancels the current one.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Inflated when dialog 2 is created. onPrepareDialog fills it, and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the track info scroll view. It is saved with the instance state and
     * applied in a posted runnable once the dialog is shown again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose metadata dialog 3 is fetching. It is saved in the instance state, and onCreate
     * treats a restored value as a request to reopen track info.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata lookup, kept so that cancelling the progress dialog or destroying the
     * activity can stop it.
     */
    MetadataTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata lookup returned null. A later info request for
     * the same uri skips the lookup and shows empty metadata straight away.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist is handled by the playlist manager rather than built once from
     * resources. onStop saves the playlist and onRestart refreshes it only in that case.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service exist. Whichever of
     * onServiceConnected or refreshPlaylistAdapter acts on it clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until onCreateOptionsMenu finds a refresh item. It stays null when needRefreshAction is
     * false, because that item is then removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh that began before the options menu existed, so onCreateOptionsMenu can
     * show it later. It is also saved across recreation.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps its refresh item; it is set for playlists that come from the
     * playlist manager.
     */
    private boolean needRefreshAction;
    /**
     * True from when track info is filled until dialog 2 is closed with OK or cancelled.
     * onPrepareDialog fills the view only while this is set.
     */
    boolean trackInfoShowing;
    /**
     * True once the trackInfo fields hold the values of the track whose info is shown.
     */
    boolean trackInfoReady;
    /**
     * The activity's copy of the track list. When the player already holds a matching playlist,
     * this field switches to the player's own instance.
     */
    private Playlist playlist;
    private CacheServiceApi cacheApi;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Position of this class in the activity_000_classes array, found in onCreate, or -1 if it is
     * not there. The share actions pass it to ActivityTitles when they fall back on the screen
     * title.
     */
    int activityIndex = -1;
    /**
     * Ringtone request code waiting on a permission, or -1 when nothing is pending. Every path
     * that completes or abandons the request resets both pending fields to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is created on first use and reused; each message replaces its text and shows
     * it again.
     */
    private Toast toast = null;
    /**
     * Starting colors, kept until applyToolbarColors sets them from the theme or from the toolbar
     * swatch.
     */
    private int controlColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound becomes true only when the connection arrives. serviceBindRequested stops
     * onStart from binding a second time while a bind is outstanding, and onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Switches for each context menu action and for the share action in the options menu; all
     * start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Visibility the next blink step applies to the current time view.
     */
    private boolean progressVisible = false;
    /**
     * Created with the activity, so the runnables posted to it by showTrackInfo and
     * onPrepareDialog run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is played once both
     * the playlist and the service are ready, then reset to -1.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * Connection callbacks for AudioService. On connect they adopt the service, redraw the
     * controls, start blinking if paused on this playlist, reconcile the two playlists and run any
     * pending auto-play.
     */
    private ServiceConnection audioServiceConnection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected (
                        ComponentName className, IBinder service) {
                    // The binder exposes the service through its serviceReference field, which is
                    // cast to AudioService.
                    LocalBinder binder = (LocalBinder)service;
                    audioService = (AudioService)binder.serviceReference.get();
                    serviceBound = true;

                    // The controls are redrawn before the playlists are reconciled, so they
                    // reflect the service's current state right away.
                    updateSeekBarAndState();
                    isSeekLoggingEnabled();

                    // If the service is paused on this playlist, start the
                    // progress blinker
                    if ( (audioService != null) && isPlayingThisPlaylist() &&
                            (audioService.getState() == AudioService.State.Paused) ) {
                        startProgressBlink();
                    }

                    // Reload the old playlist onto the service, or save the
                    // current playlist in the service
                    if ( (playlist != null) && (audioService != null) ) {
                        // A non-empty player playlist that matches ours wins, and the activity
                        // then shares the player's instance and current index. A missing or empty
                        // one is replaced by the activity's playlist instead.
                        Playlist playerPlaylist = audioService.getPlaylist();
                        if ( (playerPlaylist != null) &&
                                (playerPlaylist.size() != 0) ) {
                            if (playlist.isSameAs (playerPlaylist)) {
                                // Both fields now refer to the same Playlist object, so current
                                // index changes made here and by the service act on one list.
                                playlist = playerPlaylist;
                                audioService.startPosition = 0;
                                // isCacheLoggingEnabled returns false, so this turns resume
                                // playback off.
                                audioService.setResumePlayback (isCacheLoggingEnabled());
                                isCacheLoggingEnabled();
                                AudioTrackAdapter adapter =
                                        (AudioTrackAdapter)recyclerView.getAdapter();
                                // The adapter switches to the player's instance too, so its rows
                                // reflect the player's list.
                                if (adapter != null)
                                    adapter.setPlaylist (playerPlaylist);
                            }
                        } else {
                            // The player has no tracks, so it takes this activity's playlist
                            // starting at position 0.
                            audioService.setPlaylist (playlist);
                            audioService.startPosition = 0;
                            audioService.setResumePlayback (isCacheLoggingEnabled());
                        }
                        isCacheLoggingEnabled();

                        // If we're supposed to auto-play, do so now that
                        // we're connected
                        if (pendingAutoPlayTrack >= 0) {
                            // A specific track from the launching intent takes priority over the
                            // general request to start track 0. Either way, both pending flags end
                            // up cleared.
                            playTrackAt (pendingAutoPlayTrack);
                            pendingAutoPlayTrack = -1;
                            autoPlayPending = false;
                        } else if (autoPlayPending) {
                            playTrackAt (0);
                            autoPlayPending = false;
                        }
                    }

                    // Shuffle and repeat icons are redrawn last, once the playlist and the service
                    // are both settled.
                    updateModeIcons();
                }

                @Override
                public final void onServiceDisconnected (ComponentName className) {
                    // Only the flag is cleared; audioService keeps its last reference until
                    // onDestroy sets it to null.
                    serviceBound = false;
                }
            };

    private ServiceConnection audioCacheServiceConnection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected (
                        ComponentName className, IBinder service) {
                    // The cache binder exposes its service through the same serviceReference field
                    // as the audio binder.
                    audioCacheService =
                            (AudioCacheService)((LocalBinder)service).serviceReference.get();
                    cacheServiceBound = true;

                    // Switch the service over to our cache file
                    // Point the cache service at CACHE_FILENAME. With no cache open, ours is
                    // opened. A cache under another name is saved before it is closed, then ours
                    // is opened. A cache with no name is reopened with true as the second
                    // argument. Nothing happens when the service already uses CACHE_FILENAME.
                    if (CACHE_FILENAME.length() > 0) {
                        // An open cache under another name is handled below. With no cache open,
                        // CACHE_FILENAME is simply selected.
                        if (audioCacheService.cache != null) {
                            if (!CACHE_FILENAME.equals (audioCacheService.currentFile)) {
                                if ( (audioCacheService.currentFile == null) ||
                                        (audioCacheService.currentFile.length() <= 0) ) {
                                    audioCacheService.selectCacheFile (CACHE_FILENAME, true);
                                } else {
                                    // The other file is saved before it is closed, so its contents
                                    // are written out before the service moves to CACHE_FILENAME.
                                    audioCacheService.saveCache (audioCacheService.currentFile);
                                    audioCacheService.closeCache (audioCacheService.currentFile);
                                    audioCacheService.selectCacheFile (CACHE_FILENAME, false);
                                }
                            }
                        } else {
                            audioCacheService.selectCacheFile (CACHE_FILENAME, false);
                        }
                    }

                    // Merge this activity's own cache file into the shared one
                    // The merge runs only once: it is skipped when the file is already merged or
                    // is the active cache file. The request carries MERGE_AND_DELETE set to true.
                    if ( ("Audio578620_cache.dat".length() > 0) &&
                            !AudioCacheService.isMarkedNotFound (audioCacheService,
                                    "Audio578620_cache.dat") &&
                            !"Audio578620_cache.dat".equals (audioCacheService.currentFile) ) {
                        // The merge is sent to AudioCacheLoader as a separate service request
                        // rather than done inside this callback.
                        Intent intent = new Intent (audioCacheService, AudioCacheLoader.class);
                        intent.putExtra ("com.zalriBex.remixenak.extra.FILENAME",
                                "Audio578620_cache.dat");
                        intent.putExtra ("com.zalriBex.remixenak.extra.MERGE_AND_DELETE",
                                true);
                        audioCacheService.startService (intent);
                    }

                    // A sync pass runs against the newly connected cache. Another one runs when
                    // the cache service broadcasts LOADED.
                    startCacheSync();
                    isCacheLoggingEnabled();
                }

                @Override
                public final void onServiceDisconnected (
                        ComponentName className) {
                    // Marks the cache connection as gone and drops cacheApi.
                    cacheServiceBound = false;
                    cacheApi = null;
                    isCacheLoggingEnabled();
                }
            };

    // Makes the current time text blink while playback is paused
    private Blinker progressBlinker = new Blinker (new Runnable() {
        @Override
        public final void run() {
            // A blink step does nothing until the current time view has been looked up.
            if (currentTimeView != null) {
                currentTimeView.setVisibility (progressVisible ?
                        View.VISIBLE : View.INVISIBLE);
                // Flipped after it is applied, so successive steps alternate between visible and
                // invisible.
                progressVisible = !progressVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays, moving the seek bar and the current time
     * text. It reposts itself only while isPlaying is true, so a pause or stop ends the loop.
     * updateSeekBarAndState starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 from the service means no position is known: the bar gets -1 and the text
                    // shows 0:00. Any other value is formatted through formatTime.
                    if (position != -1) {
                        seekBar.setProgress (position);
                        setCurrentTimeText (formatTime (position));
                    } else {
                        seekBar.setProgress (position);
                        setCurrentTimeText ("0:00");
                    }

                    // Keep updating while playing
                    if (audioService.isPlaying())
                        seekBar.postDelayed (progressUpdater, 1000L);
                    return;
                }
                isSeekLoggingEnabled();
            }
        }
    };

    /**
     * Builds the share text for one track: the title, followed by any artist, album and year in
     * parentheses, plus the uri when the item is a web link. A track without a title falls back to
     * its uri. For example, title "Song" with artist "Band" and year "1999" gives "Song (Band,
     * 1999)". The result is always passed through the listening_to string, even when it is empty.
     */
    private String getListeningText (AudioItem item) {
        String listeningText = "";

        if (item != null) {
            String title = item.title;
            if ( (title != null) && (title.length() > 0) ) {
                // Get metadata for the item
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean artistAvailable = (artist != null) && (artist.length() > 0);
                boolean albumAvailable = (album != null) && (album.length() > 0);
                boolean yearAvailable = (year != null) && (year.length() > 0);

                // If there is artist, album, or year metadata, add it to
                // the title
                if (artistAvailable || albumAvailable || yearAvailable) {
                    // Details are joined with ", " in the order artist, album, year, skipping
                    // empty ones; for example, an album "LP" with no artist or year gives "Song
                    // (LP)".
                    String details = title + " (";

                    if (artistAvailable) {
                        details += artist;
                        if (albumAvailable)
                            details += ", " + album;

                        if (yearAvailable)
                            details += ", " + year;
                    } else if (albumAvailable) {
                        details += album;

                        if (yearAvailable)
                            details += ", " + year;
                    } else if (yearAvailable) {
                        details += year;
                    }

                    // The closing parenthesis ends the details. The title is never empty at this
                    // point, so a web link's uri is joined to it after exactly one space.
                    title = details + ")";
                }

                // Append the link for items that can be shared by URI
                if (item.isWebLink())
                    listeningText = (title.length() > 0 ? title + " " : title) + item.uri;
                else
                    listeningText = title;
            } else if ( (item.uri != null) &&
                    (item.uri.length() > 0) ) {
                // Without a title, the uri alone is used, and an item with neither leaves the text
                // empty.
                listeningText = item.uri;
            }
        }

        // Even a null item is formatted into listening_to, so this method never returns null.
        return getString (R.string.listening_to,
                listeningText);
    }

    /**
     * Storage permission step of the ringtone chain, reached after write-settings access is
     * confirmed. Without WRITE_EXTERNAL_STORAGE it asks for it, first showing a rationale dialog
     * when the system recommends one, and returns; onRequestPermissionsResult then finishes using
     * pendingTrackIndex. With the permission, it maps the code to a RingtoneManager type and calls
     * setRingtoneOrSound at once.
     */
    private void setRingtoneWithPermission (int ringtoneType, int trackIndex) {
        // Remember the operation we are attempting to retry once we get the
        // permission we need
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        // If we don't have the WRITE_EXTERNAL_STORAGE permission, try
        // to get it
        if (ContextCompat.checkSelfPermission (this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the user has declined before, the request goes out only after OK in the
            // explanation dialog. Cancel, back or any other button forgets the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale (this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog (getString (R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick (DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        return;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRingtoneType is used as the request code, so the
                                        // result handler can tell which sound type was wanted.
                                        ActivityCompat.requestPermissions (
                                                Audio578620.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        return;

                                    default:
                                        // Clear the pending ringtone type and index
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel (DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }

            // Request the permission to save the file
            ActivityCompat.requestPermissions (this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
            // The permission request is now outstanding, so the pending fields are kept for
            // onRequestPermissionsResult.
            return;
        }

        // Complete the operation with WRITE_EXTERNAL_STORAGE permission
        switch (ringtoneType) {
            // With the permission already granted, the action finishes right here. An unknown code
            // sets nothing but still clears the pending state below.
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_TO_SET_RINGTONE:
                setRingtoneOrSound (trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_TO_SET_NOTIFICATION_SOUND:
                setRingtoneOrSound (trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_TO_SET_ALARM_SOUND:
                setRingtoneOrSound (trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // Clear the pending ringtone type and index and finish up
        pendingRingtoneType = -1;
        // Both pending fields are cleared after a synchronous finish, so a later permission or
        // settings result can't repeat the action.
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load PLAYLIST_FILENAME, with maxAgeMs passed as
     * MAX_AGE_MILLISECS. Callers pass one day or 0.
     */
    private void loadPlaylist (long maxAgeMs) {
        // Sent as an explicit service intent to the playlist manager with the LOAD action.
        Intent serviceIntent = new Intent (
                "com.zalriBex.remixenak.Audio578620.PlaylistManager.action.LOAD",
                null, this, Audio578620_PlaylistManager.class);
        serviceIntent.putExtra (
                "com.zalriBex.remixenak.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        serviceIntent.putExtra (
                "com.zalriBex.remixenak.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMs);
        // A PLAYLIST_NOT_LOADED reply makes PlaylistManagerReceiver fall back on expanding the
        // playlist from resources.
        startService (serviceIntent);
    }

    // Copies the item and its stream metadata into the track info fields
    private void fillTrackInfo (AudioItem item, StreamMetadata metadata) {
        String shoutcastInfo;
        // Null metadata, or the object returned by StreamMetadata.empty() (compared by reference),
        // leaves only the item's title and no stream section.
        if ( (metadata != null) && (metadata != StreamMetadata.empty()) ) {
            String lineEnd = System.getProperty ("line.separator");
            // A non-empty stream title is added after two line separators; for example, item
            // "Radio X" with stream title "Song" gives Radio X, a blank line, then Song.
            trackInfoTitle = metadata.getTitle().length() > 0 ?
                    item.title + lineEnd + lineEnd + metadata.getTitle() : item.title;
            // The stream section lists online status, current and unique listeners, peak, maximum
            // and bitrate, one per line. Any non-zero status counts as online.
            shoutcastInfo = getString (metadata.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + lineEnd +
                    getString (R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners) + lineEnd +
                    getString (R.string.metadata_peak_listeners,
                            metadata.peakListeners) + lineEnd +
                    getString (R.string.metadata_max_listeners,
                            metadata.maxListeners) + lineEnd +
                    getString (R.string.metadata_bitrate,
                            metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are always cleared here, so onPrepareDialog hides those sections
        // for every lookup that goes through this method.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Receives lookup results, or null on failure, and posts the dialog switch to the handler, so
     * that removing progress dialog 3, filling the fields and showing dialog 2 happen on the UI
     * thread whichever thread delivered the result.
     */
    private void showTrackInfo (final AudioItem audioItem, final StreamMetadata metadata) {
        // Drop the references since we're no longer getting the metadata
        trackInfoTask = null;
        // The lookup is dropped before posting, so a state save in between doesn't restore a
        // lookup that has already finished.
        pendingTrackInfoItem = null;

        // Post results back to the UI thread
        if (handler != null) {
            handler.post (new Runnable() {
                @Override
                public final void run() {
                    // Dismiss the wait dialog
                    removeDialog (3);

                    fillTrackInfo (audioItem, metadata);

                    // Reset the scroll amount since we're showing new results
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;

                    // Show the track info dialog
                    showDialog (2);
                    isNewBadHtml (audioItem.uri);
                }
            });
        }
    }

    /**
     * Shows the track info dialog for a podcast entry, with the entry's title and description and
     * the podcast's author, title and year.
     */
    void showTrackInfo (AudioItem item, PodcastInfo info) {
        // Delegates to a StreamTrackInfoCallback built for this activity and item, which receives
        // the podcast info.
        new StreamTrackInfoCallback (this, item).onStreamInfo (info);
    }

    /**
     * Clears the track info fields before another track's info is filled in.
     */
    static void resetTrackInfo (Audio578620 audio) {
        audio.trackInfoReady = false;
        audio.trackInfoTitle = null;
        audio.trackInfoArtist = null;
        audio.trackInfoAlbum = null;
        audio.trackInfoYear = null;
        audio.trackInfoShoutcast = null;
        audio.trackInfoDescription = null;
        audio.trackInfoScrollY = 0;
    }

    /**
     * Readies the filled-in fields for the dialog: onPrepareDialog fills dialog 2 from them only
     * while trackInfoShowing is set.
     */
    static void prepareTrackInfo (Audio578620 audio) {
        audio.trackInfoShowing = true;
    }

    /**
     * Shows the current title in a track info view that exists already, from the top.
     */
    static void refreshTrackViews (Audio578620 audio) {
        if (audio.trackInfoView != null) {
            TextView title = (TextView)audio.trackInfoView.findViewById (R.id.title_text);
            if (title != null)
                title.setText (audio.trackInfoTitle);
            // The scroll offset comes from trackInfoScrollY, which resetTrackInfo sets to 0.
            audio.trackInfoView.scrollTo (0, audio.trackInfoScrollY);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle drawable in the accent color and SHUFFLE tints the current
     * drawable with the control color. Any other mode is drawn like SEQUENTIAL and returns early.
     */
    private void updateShuffleIcon (Playlist.ShuffleMode mode) {
        ImageButton shuffleButton =
                (ImageButton)findViewById (R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable (getResources().getDrawable (
                            R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;

                case SHUFFLE:
                    color = controlColor;
                    break;

                default:
                    shuffleButton.setImageDrawable (getResources().getDrawable (
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter (accentColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter (color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the player's. It keeps both in the same
     * shuffle order when their sizes allow, redraws the icon, stores the mode under PLAYLIST_MODE
     * and toasts a non-empty message.
     */
    private void setPlaylistMode (Playlist.ShuffleMode shuffleMode, String message) {
        // Set the new mode
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            // Shuffle the list locally if we are shuffling now
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        // The local list is shuffled first, so its order is ready to copy to the player's list.
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean isSameList = false;
                // The local order is copied when the player's list is empty or has exactly as many
                // items as the order has entries; otherwise the player's list is shuffled on its
                // own. For example, 10 order entries and 10 player items copy, while 10 and 12
                // reshuffle. The copy is a new list, so reshuffling one playlist later leaves the
                // other alone.
                if ( (playlist != null) &&
                        (playlist.shuffleOrder != null) &&
                        ( (servicePlaylist.items == null) ||
                                (servicePlaylist.items.size() == 0) ||
                                (playlist.shuffleOrder.size() == servicePlaylist.items.size()) ) ) {
                    // Use the same shuffle order as the local playlist
                    servicePlaylist.shuffleOrder = new ArrayList<> (
                            playlist.shuffleOrder);
                    isSameList = true;
                }

                // Otherwise reshuffle the service's list
                if (!isSameList) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the UI to reflect the requested mode
        updateShuffleIcon (shuffleMode);

        // Save the shuffle mode
        SharedPreferences preferences = getModePreferences();
        // Modes live in a named preferences file, separate from the per-activity preferences that
        // hold the list position.
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString (
                        "PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the next getSavedShuffleMode already sees the
                // new value.
                editor.commit();
            }
        }

        if ( (message != null) && (message.length() > 0) ) {
            showToast (message);
        }
    }

    /**
     * OFF shows the plain repeat drawable in the accent color. ONE_TRACK shows the repeat-one
     * drawable and ALL_TRACKS the plain one, both finally tinted with the control color. Any other
     * mode is drawn like OFF.
     */
    private void updateRepeatIcon (Playlist.RepeatMode mode) {
        ImageView repeatButton =
                (ImageView)findViewById (R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable (
                            getResources().getDrawable (
                                    R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable (
                            getResources().getDrawable (
                                    R.drawable.ic_repeat_one_black_24dp));
                    color = controlColor;
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable (
                            getResources().getDrawable (
                                    R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter (
                            ThemeUtils.getColor (this,
                                    R.attr.colorPrimary));
                    color = controlColor;
                    break;

                default:
                    repeatButton.setImageDrawable (
                            getResources().getDrawable (
                                    R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter (accentColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter (color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the player and the local playlist, redraws the icon, stores the mode
     * under REPEAT_MODE and toasts a non-empty message. onClick cycles through the modes with it,
     * and the options menu sets them directly.
     */
    private void setRepeatMode (
            Playlist.RepeatMode repeatMode, String message) {
        // Set the new mode in the player
        if (audioService != null)
            audioService.setRepeatMode (repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // Update the UI to reflect the requested mode
        updateRepeatIcon (repeatMode);

        // Save the mode
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString ("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ( (message != null) && (message.length() > 0) ) {
            showToast (message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or an
     * outside touch goes to the cancel listener.
     */
    private void showConfirmDialog (String message,
                                    DialogInterface.OnClickListener onClickListener,
                                    DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder (this).setMessage (message)
                .setPositiveButton (android.R.string.ok, onClickListener)
                .setNegativeButton (android.R.string.cancel, onClickListener)
                .setOnCancelListener (onCancelListener).create().show();
    }

    /**
     * The pause button shows only when playing and the service's playlist is this one; otherwise
     * the play button shows. Both views are looked up on first use and then cached.
     */
    private void updatePlayPauseButtons (boolean playing) {
        // Show the pause button only while this playlist is playing
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById (R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility (View.GONE);
            } else {
                playButton.setVisibility (View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById (R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility (View.VISIBLE);
                return;
            }
            pauseButton.setVisibility (View.GONE);
        }
    }

    private static boolean isPlayerUiEnabled() {
        return true;
    }

    /**
     * True only when the cache service is bound and the non-empty file name exists in its cache
     * directory.
     */
    private boolean isCachedFileAvailable (String filename) {
        return (audioCacheService != null) && (filename != null) &&
                (filename.length() > 0) &&
                new File (audioCacheService.getCacheDirectory(), filename).exists();
    }

    // Returns true if the URI wasn't the last one that returned bad data
    private boolean isNewBadHtml (String uri) {
        return (uri != null) && !uri.equals (lastBadHtml);
    }

    private static String formatTime (int milliseconds) {
        return TimeFormatter.format (milliseconds);
    }

    /**
     * Write-settings step of the ringtone chain, used when canWriteSettings is false. On OK it
     * opens the system screen for this package and keeps the pending action, so onActivityResult
     * can continue with setRingtoneWithPermission; any other outcome drops the request.
     */
    private void requestWriteSettingsPermission (int ringtoneType, int trackIndex) {
        // Remember the operation we are attempting to retry once we get the
        // permission we need
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog (getString (R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick (DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                return;

                            case DialogInterface.BUTTON_POSITIVE: {
                                // Display the settings screen so the user can
                                // grant WRITE_SETTINGS permission
                                Intent intent = new Intent (
                                        "android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData (Uri.parse ("package:com.zalriBex.remixenak"));
                                // The screen's result comes back to onActivityResult under
                                // REQUEST_CODE_WRITE_SETTINGS.
                                startActivityForResult (intent,
                                        REQUEST_CODE_WRITE_SETTINGS);
                                return;
                            }

                            default:
                                // Clear the pending ringtone type and index
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel (DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Hands the new playlist to the player, keeping the player's current track
    private void syncPlaylistWithService (Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist.
        if ( (audioService != null) && (newPlaylist != null) ) {
            Playlist playerPlaylist = audioService.getPlaylist();
            // With no playlist on the player, the new one is handed over directly below, with no
            // index carried across.
            if (playerPlaylist != null) {
                Playlist.ensureInitialized();
                Playlist activityPlaylist = playlist;
                boolean playlistsAreEqual = true;
                // The activity's current playlist is compared field by field with the player's.
                // When they are the same object or all fields match, the player's position needs
                // no carrying over and the new playlist is handed over as is.
                if (activityPlaylist != playerPlaylist) {
                    if (activityPlaylist instanceof Playlist) {
                        // Compare all the object's fields
                        if (!ObjectUtils.equal (playerPlaylist.name, activityPlaylist.name) ||
                                !ObjectUtils.equal (playerPlaylist.id, activityPlaylist.id) ||
                                !ObjectUtils.equal (playerPlaylist.sourceClassName,
                                        activityPlaylist.sourceClassName) ||
                                !ObjectUtils.equal (playerPlaylist.folder, activityPlaylist.folder) ||
                                !ObjectUtils.equal (playerPlaylist.shuffleMode,
                                        activityPlaylist.shuffleMode) ||
                                !ObjectUtils.equal (playerPlaylist.origin, activityPlaylist.origin) ||
                                !ObjectUtils.equal (playerPlaylist.repeatMode,
                                        activityPlaylist.repeatMode) ||
                                !ObjectUtils.equal (playerPlaylist.version, activityPlaylist.version) ||
                                !ObjectUtils.equal (playerPlaylist.items, activityPlaylist.items) ||
                                !ObjectUtils.equal (playerPlaylist.shuffleOrder,
                                        activityPlaylist.shuffleOrder)) {
                            playlistsAreEqual = false;
                        }
                    } else {
                        playlistsAreEqual = false;
                    }
                }

                if (!playlistsAreEqual) {
                    // When the player holds an unrelated playlist, the method returns and the
                    // player keeps it.
                    if (!playerPlaylist.isSameAs (newPlaylist)) {
                        return;
                    }

                    // Find the player's current track in the new playlist
                    int currentIndex = playerPlaylist.getCurrentIndex();
                    // The player's index counts only if the item at that index is still the one it
                    // is playing; otherwise the playing item is searched for in the new playlist.
                    if ( (currentIndex == -1) ||
                            !AudioItem.isSame (playerPlaylist.getItem (currentIndex),
                                    audioService.getCurrentItem()) ) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        currentIndex = -1;
                        if (currentItem != null) {
                            // Look up the item by equality
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals (newPlaylist.items.get (i))) {
                                        currentIndex = i;
                                        break;
                                    }
                                }
                            }

                            // If the item wasn't found by equality, check by URI
                            if (currentIndex == -1) {
                                String uri = currentItem.uri;
                                if ( (newPlaylist.items != null) && (uri != null) ) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase (newPlaylist.items.get (i).uri)) {
                                            currentIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // If the current index is valid, forward to the track
                    if (newPlaylist.isValidIndex (currentIndex)) {
                        // An index that wasn't found stays -1 and fails this check, so the new
                        // playlist keeps its own current index.
                        newPlaylist.setCurrentIndex (currentIndex);
                    }
                }

                // Keep the player state with the playlist
                newPlaylist.playerState = audioService.getState();
            }

            // Tell the service about this playlist
            audioService.setPlaylist (newPlaylist);
            // The player's state is copied onto the new playlist before it is handed over, so
            // saveListPosition can store it later.
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast (String message) {
        if ( (message != null) && (message.length() > 0) ) {
            if (toast == null)
                toast = Toast.makeText (this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText (message);
                toast.show();
            }
        }
    }

    private static boolean isSeekLoggingEnabled() {
        return false;
    }

    /**
     * -1 means no text color was supplied, so the control color comes from the toolbar theme's
     * primary color; with no toolbar theme, controlColor keeps its previous value. The accent
     * color is the theme's secondary color, falling back to the control color.
     */
    private void applyToolbarColors (int textColor) {
        // Take the control color from the toolbar theme if none was given
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getResourceId (this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getPrimaryColor (
                        ThemeUtils.getThemedContext (this, toolbarTheme));
                controlColor = textColor;
            }
        } else {
            controlColor = textColor;
        }

        // Set the accent color from the theme
        accentColor = controlColor;
        int toolbarTheme = ThemeUtils.getResourceId (this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getSecondaryColor (
                    ThemeUtils.getThemedContext (this, toolbarTheme), controlColor);
        }

        // Play, pause, prev, next and the title and time texts take the control color. Shuffle and
        // repeat take the accent color until their update methods recolor them by mode.
        ImageView play = (ImageView)findViewById (R.id.play);
        if (play != null)
            play.setColorFilter (controlColor,
                    PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView)findViewById (R.id.pause);
        if (pause != null)
            pause.setColorFilter (controlColor,
                    PorterDuff.Mode.SRC_IN);
        TextView title = (TextView)findViewById (R.id.track_title);
        if (title != null)
            title.setTextColor (controlColor);
        TextView currentTime = (TextView)findViewById (R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor (controlColor);
        ImageView prev = (ImageView)findViewById (R.id.prev);
        if (prev != null)
            prev.setColorFilter (controlColor,
                    PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView)findViewById (R.id.next);
        if (next != null)
            next.setColorFilter (controlColor,
                    PorterDuff.Mode.SRC_IN);
        ImageView shuffle = (ImageView)findViewById (R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter (accentColor,
                    PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView)findViewById (R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter (accentColor,
                    PorterDuff.Mode.SRC_IN);
        TextView totalTime = (TextView)findViewById (R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor (controlColor);
    }

    /**
     * Checks storage, playlist and item, rejects live streams, and rejects ringtones on devices
     * without telephony. It then passes the item, the playlist folder and the RingtoneManager type
     * to SetRingtoneService. Each failure shows a long toast and returns.
     */
    private void setRingtoneOrSound (int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // Get the AudioItem at the selected position
                AudioItem item = null;
                if (playlist.isValidIndex (trackIndex))
                    item = playlist.getItem (trackIndex);
                if (item != null) {
                    // Live streams can't be saved as sounds
                    if (item.type.isLiveStream()) {
                        // Callers pass only the three RingtoneManager types, so
                        // getRingtoneTypeName doesn't throw here.
                        Toast.makeText (this,
                                getString (R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName (type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Devices without telephony can't use a ringtone
                    if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText (this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Start the SetRingtoneService to save and set the sound
                    Intent intent = new Intent (this, SetRingtoneService.class);
                    // The outcome is broadcast as RINGTONE_SET or ERROR, both received by
                    // SetRingtoneReceiver.
                    intent.putExtra ("com.zalriBex.remixenak.SetRingtoneService.AUDIO_ITEM",
                            item);
                    intent.putExtra ("com.zalriBex.remixenak.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra ("com.zalriBex.remixenak.SetRingtoneService.RINGTONE_TYPE",
                            type);
                    startService (intent);
                    return;
                }
                Toast.makeText (this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText (this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText (this,
                getString (R.string.unable_to_set_no_external_storage,
                        getRingtoneTypeName (type)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText (String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById (R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText (text);
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    /**
     * Makes position current locally. If the adapter has an item there and a service reference
     * exists, it hands the playlist to the service with resume playback off and sends the play
     * action with TRACK_INDEX. With no service, only the local index changes. When the reference
     * is kept but the binding is gone, the same intent binds again.
     */
    private void playTrackAt (int position) {
        if (playlist != null)
            playlist.setCurrentIndex (position);

        AudioTrackAdapter adapter = (AudioTrackAdapter)recyclerView.getAdapter();
        // A null adapter item, as for an index outside the list, starts nothing.
        if ( ( (adapter != null) ? adapter.getItem (position) : null) != null &&
                (audioService != null) ) {
            // Set the playlist and tell the player to start from the beginning
            audioService.setPlaylist (playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback (false);

            // Send an intent to the service to play the selected track
            Intent intent = new Intent (audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra ("com.zalriBex.remixenak.extra.TRACK_INDEX",
                    position);
            startService (intent);
            // Clearing the cached title view makes the next title update look the view up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService (intent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
                return;
            }
            // Already bound, so the controls can be redrawn at once; otherwise onServiceConnected
            // does it.
            updateSeekBarAndState();
        }
    }

    private void setCurrentTimeText (String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById (R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText (text);
    }

    private static boolean isCacheLoggingEnabled() {
        return false;
    }

    /**
     * Gives "audio_event".
     */
    private static String getAudioEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName (int ringtoneType) {
        int stringResID;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResID = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringResID = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringResID = R.string.alarm_sound;
                break;

            default: {
                throw new IllegalArgumentException (
                        "Invalid type: " + ringtoneType);
            }
        }
        return getString (stringResID);
    }

    /**
     * statusText changes even when no view is found, so the text is still saved and restored
     * across recreation.
     */
    private void setTrackTitleText (String text) {
        // Save the new text
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById (R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText (text);
    }

    /**
     * Rebuilds the playlist through the playlist manager from the four resource arrays. A fresh
     * playlist with the saved modes is registered as the manager's current one, then the EXPAND
     * request is sent with a save afterwards. The reply is PLAYLIST_EXPANDED, whose handling hides
     * the refresh indicator shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent (
                "com.zalriBex.remixenak.Audio578620.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio578620_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder (this);
        builder.name = "Audio578620/playlist_0";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        // Registered before the request is sent, as the current playlist the manager works on.
        Audio578620_PlaylistManager.setCurrentPlaylist (builder.build());
        intent.putExtra ("com.zalriBex.remixenak.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio578620_track_files);
        intent.putExtra ("com.zalriBex.remixenak.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio578620_track_titles);
        intent.putExtra ("com.zalriBex.remixenak.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio578620_track_descriptions);
        intent.putExtra ("com.zalriBex.remixenak.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio578620_track_types);
        intent.putExtra ("com.zalriBex.remixenak.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra ("com.zalriBex.remixenak.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService (intent);
        showRefreshMenuItem();
    }

    /**
     * Creates the adapter on first use, otherwise gives it the current playlist, restores the
     * saved scroll position, then carries out any pending auto-play.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter (new AudioTrackAdapter (this, this, this, playlist));
        } else {
            AudioTrackAdapter adapter = (AudioTrackAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist (playlist);
        }

        restoreListPosition();

        // Without both a playlist and a service, the pending requests stay set for
        // onServiceConnected to use.
        if ( (playlist != null) && (audioService != null) ) {
            // The launching intent's track plays only when the player is stopped, or paused on
            // another playlist. If it is paused on this same playlist, nothing starts, but the
            // request is still consumed.
            if (pendingAutoPlayTrack >= 0) {
                // Check if this is the same playlist we're already playing
                boolean isSamePlaylist =
                        playlist.isSameAs (audioService.getPlaylist());

                // If we weren't playing or we were playing but
                // the playlist changed, play the selected track
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist) ) {
                    playTrackAt (pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            } else {
                if (!autoPlayPending)
                    return;
                boolean isSamePlaylist = playlist.isSameAs (
                        audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist) ) {
                    playTrackAt (0);
                }
            }
            // Reached only through the branches above, so the track 0 request is cleared whether
            // or not it started anything.
            autoPlayPending = false;
        }
    }

    private SharedPreferences getModePreferences() {
        return getSharedPreferences ("com.zalriBex.remixenak.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference comes first, and it falls back to OFF when nothing is stored. The
     * playlist, service and OFF fallbacks below apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: the saved preference, which defaults to SEQUENTIAL, then the
     * playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * valueOf throws if the stored text names no RepeatMode constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        return preferences != null ?
                Playlist.RepeatMode.valueOf (preferences.getString ("REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        return preferences != null ?
                Playlist.ShuffleMode.valueOf (preferences.getString ("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences (Context.MODE_PRIVATE);
        if (preferences != null) {
            // Restore the list position
            int index = preferences.getInt ("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition (index);
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible. It also stores the
     * playlist's player state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int lastListIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastListIndex == RecyclerView.NO_POSITION) {
                lastListIndex = 0;
            }

            SharedPreferences preferences = getPreferences (Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    // Save the list position, the player state and the current track
                    editor.putInt ("listIndex", lastListIndex);
                    if (playlist != null) {
                        // The player state and current index are stored next to the list position
                        // under playerState and currentTrack.
                        editor.putString ("playerState",
                                playlist.playerState.name());
                        editor.putInt ("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById (R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress (0);
        setCurrentTimeText ("0:00");
    }

    private boolean isPlayingThisPlaylist() {
        return (audioService != null) &&
                (playlist != null) &&
                playlist.isSameAs (audioService.getPlaylist());
    }

    /**
     * Before Android M (API 23) there is no runtime write-settings grant, so the answer is always
     * true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite (this) : true;
    }

    /**
     * A missing TelephonyManager counts as a phone; only a device reporting PHONE_TYPE_NONE counts
     * as without telephony.
     */
    private boolean hasTelephony() {
        // Determine if this is a phone or a tablet
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService (
                Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Posts the blink runnable after the blinker's interval and marks it running, so a second call
     * doesn't post another. resetProgressBlink stops it.
     */
    private void startProgressBlink() {
        if (progressBlinker != null) {
            if (!progressBlinker.running) {
                progressBlinker.handler.postDelayed (progressBlinker.runnable,
                        progressBlinker.interval);
                progressBlinker.running = true;
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals (Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records the
     * request for onCreateOptionsMenu.
     */
    void showRefreshMenuItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView (refreshMenuItem);
            refreshInProgress = false;
        } else {
            // Show the refresh state when the menu is ready
            refreshInProgress = true;
        }
    }

    void hideRefreshMenuItem() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView (refreshMenuItem);
        refreshInProgress = false;
    }

    /**
     * Redraws the player strip from the service. When this playlist is the player's, it enables
     * the bar and, once prepared, sets the maximum, position, times and title, starts polling
     * while playing and attaches the seek listener. Otherwise it disables the bar and shows
     * no_track. The bar is looked up on each call because onStop clears it.
     */
    private void updateSeekBarAndState() {
        seekBar = (SeekBar)findViewById (R.id.seekbar);
        if (seekBar != null) {
            if ( (audioService != null) && isPlayingThisPlaylist() ) {
                seekBar.setEnabled (true);

                // If it's ok to get the duration and current position...
                if (audioService.isPrepared()) {
                    seekBar.setMax (audioService.getDuration());

                    // Set the title name
                    if ( (trackTitleView == null) ||
                            (statusText == null) ||
                            statusText.equals (
                                    getString (R.string.no_track)) ) {
                        // The title is replaced only when no view is cached, no text was set, or
                        // it still reads no_track, so a newer broadcast text is not overwritten.
                        setTrackTitleText (audioService.getNowPlayingText());
                    }

                    // Update the play time text views
                    int seekPosition = audioService.getCurrentPosition();
                    String currentTime;
                    // -1 means the position is unknown: the bar goes to 0 and the text shows 0:00.
                    // The total time follows the same rule for the duration.
                    if (seekPosition != -1) {
                        seekBar.setProgress (seekPosition);
                        currentTime = TimeFormatter.format (seekPosition);
                    } else {
                        seekBar.setProgress (0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText (currentTime);
                    int duration = audioService.getDuration();
                    setTotalTimeText (duration != -1 ?
                            TimeFormatter.format (duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed (progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress (0);
                }

                // Seek when the user drags the seek bar
                seekBar.setOnSeekBarChangeListener (
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged (SeekBar bar,
                                                                 int progress, boolean fromUser) {
                                // Only user drags seek, and only on this playlist; the time text
                                // follows the drag either way.
                                if (fromUser && (audioService != null)) {
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo (progress);
                                    }

                                    // Display the current play time
                                    setCurrentTimeText (formatTime (progress));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch (SeekBar bar) {
                            }

                            @Override
                            public final void onStopTrackingTouch (SeekBar bar) {
                            }
                        });

                // Update the play button, showing pause if we are playing
                updatePlayPauseButtons (audioService.isPlaying());
                return;
            }
            seekBar.setEnabled (false);
            seekBar.setProgress (0);
            updatePlayPauseButtons (false);
            setCurrentTimeText ("0:00");
            setTotalTimeText ("0:00");
            setTrackTitleText (getString (R.string.no_track));
            resetProgressBlink();
            // The rows are redrawn so they match the stopped state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Registers this playlist as the manager's current one and asks it to write PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        // Ask the PlaylistManager to save the playlist
        Intent serviceIntent = new Intent (
                "com.zalriBex.remixenak.Audio578620.PlaylistManager.action.SAVE",
                null, this, Audio578620_PlaylistManager.class);
        serviceIntent.putExtra (
                "com.zalriBex.remixenak.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio578620_PlaylistManager.setCurrentPlaylist (playlist);
        startService (serviceIntent);
    }

    private void updateModeIcons() {
        updateShuffleIcon (getShuffleMode());
        updateRepeatIcon (getRepeatMode());
    }

    /**
     * Stops the blinking and leaves the time visible, but only once the time view has been looked
     * up.
     */
    private void resetProgressBlink() {
        if ( (progressBlinker != null) && (currentTimeView != null) ) {
            progressBlinker.stop();
            currentTimeView.setVisibility (View.VISIBLE);
        }
    }

    /**
     * Negative positions are ignored; any other position goes to playTrackAt, which checks it
     * against the adapter.
     */
    @Override
    public final void onTrackClick (int position) {
        if (position < 0)
            return;

        playTrackAt (position);

        // Analytics event details
        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the track index and its group id the action: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share, 11 download and play, 12 download, 13 cancel the download,
     * 19 delete it, 14 play, 16 pause, 17 stop, 18 rewind. The ringtone entry also needs
     * telephony, and an invalid index gets no entries.
     */
    @Override
    public final void onCreateTrackContextMenu (ContextMenu menu, int trackIndex) {
        if ( (playlist != null) && playlist.isValidIndex (trackIndex) ) {
            // Set the context menu title to the selected track title
            AudioItem item = playlist.getItem (trackIndex);
            if (item != null) {
                menu.setHeaderTitle (item.title);
                menu.add (6, trackIndex, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle (R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add (1, trackIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add (2, trackIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add (3, trackIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareContextEnabled) {
                menu.add (4, trackIndex, 0,
                        R.string.audio_context_menu_share);
            }

            if (item != null) {
                // Downloads: a remote file is offered for download until it is queued, then for
                // cancelling until it is done, then for deleting while its file is there.
                boolean cached = (audioCacheService != null) &&
                        audioCacheService.isItemCached (item.uri) &&
                        isCachedFileAvailable (audioCacheService.getItem (item.uri).filename);
                // Download entries are offered only for downloadable, non-live items that aren't
                // already on disk.
                if (item.isDownloadable() && !item.type.isLiveStream() && !cached) {
                    // Without a cache service the status is NONE, so both download entries appear.
                    CacheItem.Status status = (audioCacheService != null) ?
                            audioCacheService.getItem (item.uri).status : CacheItem.Status.NONE;
                    if ( (status == CacheItem.Status.QUEUED) ||
                            (status == CacheItem.Status.DOWNLOADING) ) {
                        menu.add (13, trackIndex, 0,
                                R.string.audio_context_menu_cancel_download);
                    } else {
                        menu.add (11, trackIndex, 0,
                                R.string.audio_context_menu_download_and_play);
                        menu.add (12, trackIndex, 0,
                                R.string.audio_context_menu_download);
                    }
                }
                if (cached) {
                    menu.add (19, trackIndex, 0,
                            R.string.audio_context_menu_delete_download);
                }

                // Playback: any track plays; the current track can be paused, stopped and rewound
                menu.add (14, trackIndex, 0, R.string.audio_context_menu_play);
                // isPlayingThisPlaylist also guarantees audioService is non-null for the calls
                // below.
                if (isPlayingThisPlaylist() && playlist.isCurrentIndex (trackIndex)) {
                    if (audioService.isPlaying())
                        menu.add (16, trackIndex, 0, R.string.audio_context_menu_pause);
                    if (!audioService.isStopped())
                        menu.add (17, trackIndex, 0, R.string.audio_context_menu_stop);
                    menu.add (18, trackIndex, 0, R.string.audio_context_menu_rewind);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString (R.string.Audio578620_activity_title);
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
        return getResources().getStringArray (
                R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared resolver with the "material" key.
        return parentResolver.isReachable (this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returns from the write-settings screen. If access is now granted and an action is pending,
     * the chain continues to the storage permission step; if not, the pending action is dropped.
     * Every result is then passed to the superclass.
     */
    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Complete the pending ringtone / notification / alarm operation
                if ( (pendingRingtoneType != -1) && (pendingTrackIndex != -1) ) {
                    setRingtoneWithPermission (pendingRingtoneType,
                            pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult (requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the strip's buttons by view id. Prev and next go through the service while it
     * plays this playlist, otherwise they only move the local current index and redraw the rows.
     * Shuffle toggles between its two modes.
     */
    @Override
    public void onClick (View v) {
        if (v == null)
            return;

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Tell the service about this playlist
                audioService.setPlaylist (playlist);
                audioService.startPosition = 0;
                // Unlike playTrackAt, which passes false, this turns resume playback on before
                // sending the play action.
                audioService.setResumePlayback (true);

                Intent intent = new Intent (
                        audioService.getPlayAction(), null,
                        this, audioService.getClass());
                // Without a playlist, index 0 is sent.
                intent.putExtra ("com.zalriBex.remixenak.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra ("com.zalriBex.remixenak.extra.PLAYER_TYPE", 0);
                startService (intent);

                // Analytics event details
                getAudioEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService (new Intent (
                        audioService.getPauseAction(), null,
                        this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService (new Intent (
                        audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService (new Intent (
                        audioService.getPreviousAction(), null,
                        this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText (this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService (new Intent (
                        audioService.getNextAction(), null,
                        this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next (Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText (this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // getShuffleMode decides the toggle, so a saved SEQUENTIAL mode turns shuffle on.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode (Playlist.ShuffleMode.SHUFFLE,
                        getString (R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode (Playlist.ShuffleMode.SEQUENTIAL,
                        getString (R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap moves to the next mode: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and
            // ALL_TRACKS back to OFF.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode (Playlist.RepeatMode.ONE_TRACK,
                            getString (R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode (Playlist.RepeatMode.ALL_TRACKS,
                            getString (R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode (Playlist.RepeatMode.OFF,
                            getString (R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Reads the action from the group id and the track index from the item id, as set by
     * onCreateTrackContextMenu. Item id -1 and unknown groups go to the superclass; handled
     * actions return true.
     */
    @Override
    public boolean onContextItemSelected (MenuItem item) {
        int itemId = item.getItemId();

        // Don't do anything for invalid item IDs
        if (itemId == -1)
            return super.onContextItemSelected (item);

        int groupId = item.getGroupId();

        // Display information about the audio track
        if (groupId == 6) {
            // Showing dialog 3 makes its onPrepareDialog start the lookup for
            // pendingTrackInfoItem.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem (itemId);
                if (audioItem != null) {
                    pendingTrackInfoItem = audioItem;
                    showDialog (3);
                }
            }
            return true;
        }

        boolean logEvent = false;
        Intent intent;
        AudioItem audioItem;
        switch (groupId) {
            case 1:
                // Set selected song to ringtone
                if (ringtoneEnabled) {
                    // Write-settings access is checked first, then the storage permission, then
                    // the sound is set; the notification and alarm cases below follow the same
                    // order.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission (
                                REQUEST_CODE_WRITE_EXTERNAL_STORAGE_TO_SET_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission (
                                REQUEST_CODE_WRITE_EXTERNAL_STORAGE_TO_SET_RINGTONE, itemId);
                    }
                }
                break;

            case 2:
                // Set selected song to notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission (
                                REQUEST_CODE_WRITE_EXTERNAL_STORAGE_TO_SET_NOTIFICATION_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission (
                                REQUEST_CODE_WRITE_EXTERNAL_STORAGE_TO_SET_NOTIFICATION_SOUND, itemId);
                    }
                }
                break;

            case 3:
                // Set selected song to alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission (
                                REQUEST_CODE_WRITE_EXTERNAL_STORAGE_TO_SET_ALARM_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission (
                                REQUEST_CODE_WRITE_EXTERNAL_STORAGE_TO_SET_ALARM_SOUND, itemId);
                    }
                }
                break;

            case 4: {
                // Share the audio track
                if (shareContextEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem (itemId);
                        if (audioItem != null) {
                            String shareMessage = getListeningText (audioItem);
                            // Falls back on the screen title when the track gives no text.
                            if (shareMessage.length() == 0) {
                                shareMessage = getString (
                                        R.string.listening_to,
                                        ActivityTitles.getTitle (this, activityIndex));
                            }
                            sendIntent = new Intent (Intent.ACTION_SEND);
                            sendIntent.setType ("text/plain");
                            sendIntent.putExtra (Intent.EXTRA_TEXT, shareMessage);
                        } else {
                            Toast.makeText (this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText (this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null)
                        startActivity (sendIntent);
                }
                break;
            }

            case 11:
                // Download the track and play it when it's ready
                if (playlist != null) {
                    audioItem = playlist.getItem (itemId);
                    if ( (audioItem != null) && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream() ) {
                        // PendingIntents with equal intents and the same request code are treated
                        // as one, so the play and load pending intents each draw their own code.
                        int requestCode = RequestCodes.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent (
                                "com.zalriBex.remixenak.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra ("com.zalriBex.remixenak.extra.TRACK_INDEX",
                                itemId);
                        playIntent.putExtra ("com.zalriBex.remixenak.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra ("com.zalriBex.remixenak.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playIntent.putExtra (
                                "com.zalriBex.remixenak.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio578620_PlaylistManager.getPrefix());
                        if ( (title != null) && !title.isEmpty() ) {
                            playIntent.putExtra ("com.zalriBex.remixenak.extra.TITLE", title);
                        }
                        // The play intent carries what starting the track later needs: index,
                        // player type, playlist id, manager prefix, the title if any, and a
                        // pending load of PLAYLIST_FILENAME.
                        Intent loadIntent = Audio578620_PlaylistManager.createLoadIntent (this,
                                PLAYLIST_FILENAME);
                        playIntent.putExtra (
                                "com.zalriBex.remixenak.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService (this, RequestCodes.next(),
                                        loadIntent, 0));
                        PendingIntent downloadPendingIntent = PendingIntent.getService (
                                this, requestCode, playIntent, 0);

                        if (downloadPendingIntent != null) {
                            // A bound cache service starts the download directly. Otherwise the
                            // DOWNLOAD action is sent with AUTOPLAY set and the same pending
                            // intent as AUTOPLAY_INTENT.
                            if (audioCacheService != null) {
                                // Start downloading the file, playing it when
                                // it's downloaded
                                audioCacheService.downloadFile (
                                        audioItem.uri, false,
                                        true, downloadPendingIntent);
                            } else {
                                // Otherwise ask the service to download it
                                intent = new Intent (
                                        "com.zalriBex.remixenak.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra ("com.zalriBex.remixenak.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra ("com.zalriBex.remixenak.extra.AUTOPLAY",
                                        true);
                                intent.putExtra ("com.zalriBex.remixenak.extra.AUTOPLAY_INTENT",
                                        downloadPendingIntent);
                                startService (intent);
                            }
                            logEvent = true;
                        } else {
                            Toast.makeText (this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // Queue the track for download
                if (playlist != null) {
                    audioItem = playlist.getItem (itemId);
                    if ( (audioItem != null) && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream() ) {
                        // Without a bound cache service, a DOWNLOAD request is sent with AUTOPLAY
                        // off; otherwise the item is queued directly.
                        if (audioCacheService == null) {
                            intent = new Intent (
                                    "com.zalriBex.remixenak.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra ("com.zalriBex.remixenak.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra ("com.zalriBex.remixenak.extra.AUTOPLAY",
                                    false);
                            startService (intent);
                        } else {
                            audioCacheService.queueDownload (audioItem.uri);
                        }
                    }
                }
                break;

            case 13:
                // Cancel a queued or running download
                if ( (playlist != null) && (audioCacheService != null) ) {
                    audioItem = playlist.getItem (itemId);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        if ( (audioCacheService.cache != null) && (uri != null) &&
                                (uri.length() > 0) ) {
                            // The status is checked again at selection time, since the download
                            // may have finished after the menu was built.
                            CacheItem.Status status = audioCacheService.cache.getStatus (uri);
                            if ( (status == CacheItem.Status.QUEUED) ||
                                    (status == CacheItem.Status.DOWNLOADING) ) {
                                Intent cancelIntent = new Intent (
                                        "com.zalriBex.remixenak.FileDownloader.action.CANCEL",
                                        null, audioCacheService.getApplicationContext(),
                                        FileDownloader.class);
                                cancelIntent.putExtra ("com.zalriBex.remixenak.extra.FROM_URI",
                                        uri);
                                // The cancel request names the uri, the current time and the cache
                                // file in use.
                                cancelIntent.putExtra ("com.zalriBex.remixenak.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra (
                                        "com.zalriBex.remixenak.extra.AUDIO_CACHE_FILENAME",
                                        audioCacheService.currentFile);
                                audioCacheService.startService (cancelIntent);
                            }
                        }
                    }
                }
                break;

            // Groups 14 and 15 both make the track current and start it.
            case 14:
            case 15:
                // Make the track active in the player
                playTrackAt (itemId);
                logEvent = true;
                break;

            // Pause and stop act only on the current track of this playlist, and they turn resume
            // playback off first.
            case 16:
                // Pause the selected track if it's the current one
                if ( (audioService != null) && (playlist != null) &&
                        playlist.isSameAs (audioService.getPlaylist()) &&
                        playlist.isCurrentIndex (itemId) ) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback (false);
                    startService (new Intent (
                            audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
                break;

            case 17:
                // Stop the selected track if it's the current one
                if ( (audioService != null) && (playlist != null) &&
                        playlist.isSameAs (audioService.getPlaylist()) &&
                        playlist.isCurrentIndex (itemId) ) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback (false);
                    startService (new Intent (
                            audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;

            // Rewinding the current track seeks the player to 0. Any track's stored cache value is
            // also reset to 0 when the cache service is bound, and the rows are redrawn.
            case 18:
                // Rewind the selected track to the beginning
                if ( (audioService != null) && (playlist != null) ) {
                    boolean updateAdapter = false;
                    if (playlist.isSameAs (audioService.getPlaylist()) &&
                            playlist.isCurrentIndex (itemId)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback (false);
                        audioService.seekTo (0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemValue (
                                    playlist.getUri (itemId), 0);
                        }
                        updateAdapter = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemValue (
                                playlist.getUri (itemId), 0);
                        updateAdapter = true;
                    }

                    if (updateAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Without a bound cache service, the delete is sent as a DELETE request; otherwise the
            // service deletes the file directly.
            case 19:
                // Delete the downloaded file
                if (playlist != null) {
                    audioItem = playlist.getItem (itemId);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            intent = new Intent (
                                    "com.zalriBex.remixenak.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra ("com.zalriBex.remixenak.extra.FROM_URI",
                                    audioItem.uri);
                            startService (intent);
                        } else {
                            audioCacheService.deleteCachedFile (audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected (item);
        }

        if (logEvent) {
            // Analytics event details
            getAudioEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * Builds the player strip and the list, restores track info and refresh state, then either
     * asks the playlist manager for the playlist or builds it straight from resources. Playback
     * starts later, once the binding made in onStart connects.
     */
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance (this);

        // Load the toolbar title
        setToolbarTitle (R.string.Audio578620_activity_title);

        // Inflate the music controls
        ViewStub musicControlsStub = (ViewStub)findViewById (R.id.music_controls);
        // If inflating the controls returns null, the stub is hidden.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource (
                    R.layout.music_controls);
            // The inflated controls keep the id from their own layout.
            musicControlsStub.setInflatedId (View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility (View.GONE);
            }
        }

        // Handle button click events
        if (playButton == null) {
            playButton = (ImageButton)findViewById (R.id.play);
        }
        if (playButton != null)
            playButton.setOnClickListener (this);
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById (R.id.pause);
        }
        if (pauseButton != null)
            pauseButton.setOnClickListener (this);
        ImageButton prevButton = (ImageButton)findViewById (R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener (this);
        ImageButton nextButton = (ImageButton)findViewById (R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener (this);
        ImageButton indicatorShuffle = (ImageButton)findViewById (R.id.indicator_shuffle);
        if (indicatorShuffle != null)
            indicatorShuffle.setOnClickListener (this);
        ImageButton indicatorRepeat = (ImageButton)findViewById (R.id.indicator_repeat);
        if (indicatorRepeat != null)
            indicatorRepeat.setOnClickListener (this);

        // Set up the layout to show the tracks
        recyclerView = (RecyclerView)findViewById (R.id.recycler);

        // Changes in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize (true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager (this);
        // The layout manager is kept so the saved list position can be read and restored.
        recyclerView.setLayoutManager (layoutManager);

        // Get the activity index
        if (activityIndex == -1) {
            // The full class name is compared with the package name plus each array entry; for
            // example, package com.zalriBex.remixenak and entry Audio578620 match this class.
            String[] activityClasses = getResources().getStringArray (
                    R.array.activity_000_classes);
            String myClassName = getClass().getName();
            String packagePrefix = getPackageName() + ".";
            for (int i = 0; i < activityClasses.length; i++) {
                if (myClassName.equals (packagePrefix + activityClasses[i])) {
                    activityIndex = i;
                    break;
                }
            }
        }

        // Restore UI-related states
        boolean showTrackInfo;
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean (
                    "ShowingTrackInfo");
            trackInfoShowing = showTrackInfo;
            lastBadHtml = savedInstanceState.getString (
                    "LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable (
                    "GettingTrackInfo");
            // A lookup that was running counts as showing track info, so the playlist below loads
            // with a maximum age of 0.
            if (pendingTrackInfoItem != null) {
                showTrackInfo = true;
            }

            trackInfoTitle =
                    savedInstanceState.getString ("TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString ("TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.getString ("TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString ("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString ("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString ("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt ("TrackInfoScrollY", 0);

            // The restored title text is put straight back into the view.
            statusText =
                    savedInstanceState.getString ("StatusText");
            if (statusText != null) {
                setTrackTitleText (statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean (
                    "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean (
                    "NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean (
                    "PlaylistIsExpandable");
        } else {
            showTrackInfo = false;
        }

        // Pick up the track to auto-play from the launching intent
        Intent sourceIntent = getIntent();
        if (sourceIntent != null) {
            // -1 when the launching intent has no AutoPlayTrack.
            pendingAutoPlayTrack = sourceIntent.getIntExtra (
                    "AutoPlayTrack", -1);
            sourceIntent.getBooleanExtra ("fromNotification", false);
        }

        // Only a specific track from the intent can auto-play on creation.
        autoPlayPending = false;

        // If we're already loading or expanding the playlist, skip this
        if (!Audio578620_PlaylistManager.isLoadingOrExpanding (this)) {
            // When the manager is already loading or expanding this playlist, its broadcast
            // delivers the result, so no new request is sent.
            playlistExpandable = Playlist.isExpandable (this);
            if (playlistExpandable) {
                // Expandable playlists come from the playlist manager, and the result arrives as a
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. The maximum age is one day
                // normally and 0 when track info is being restored.
                needRefreshAction = true;
                // Load the initial playlist
                loadPlaylist (!trackInfoShowing && !showTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Fixed playlists are built right away from the four resource arrays and shown at
                // once.
                Playlist.Builder builder = new Playlist.Builder (this);
                builder.name = "Audio578620/playlist_0";
                builder.source = Playlist.Builder.Source.RESOURCES;
                Resources resources = getResources();
                builder.addTracks (
                        resources.getStringArray (
                                R.array.Audio578620_track_files),
                        resources.getStringArray (
                                R.array.Audio578620_track_titles),
                        resources.getStringArray (
                                R.array.Audio578620_track_descriptions),
                        resources.getStringArray (
                                R.array.Audio578620_track_types));
                builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();

                refreshPlaylistAdapter();
            }
        } else {
            // Otherwise initialize the refresh state from the playlist if
            // we're not restoring our state
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable (
                    this);

            // An expansion in progress shows its refresh indicator now, or once the menu exists.
            if (Audio578620_PlaylistManager.isExpanding (this))
                showRefreshMenuItem();
        }

        // Allow the volume controls to adjust the music volume even if music
        // isn't playing
        setVolumeControlStream (AudioManager.STREAM_MUSIC);

        AdHelper.loadAd (this, (LinearLayout)findViewById (
                R.id.contentAdLayout));

        // Store the current rotation
        Display display = ((WindowManager)getSystemService (
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is stored in lastRotation.
        if (display != null)
            lastRotation = display.getRotation();

        // -1 takes the control color from the toolbar theme until onToolbarSwatchReady supplies
        // one.
        applyToolbarColors (-1);
    }

    /**
     * Dialog 2 shows track info and clears trackInfoShowing on OK or cancel. Dialog 3 is an
     * indeterminate progress dialog. Each lookup ends with removeDialog(3), so dialog 3 is created
     * again and its onPrepareDialog starts a new lookup each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog (int id) {
        Dialog dialog;

        switch (id) {
            case 2: {
                // Create a dialog to display track info
                trackInfoView = LayoutInflater.from (this).inflate (
                        R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder (this);
                builder.setTitle (R.string.track_info_dialog_title);
                dialog = builder.setView (trackInfoView).setPositiveButton (android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick (DialogInterface dialogInterface,
                                                       int which) {
                                trackInfoShowing = false;
                            }
                        }).setOnCancelListener (
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel (DialogInterface dialogInterface) {
                                trackInfoShowing = false;
                            }
                        }).create();
                break;
            }

            case 3: {
                // Create a progress dialog to indicate that we're getting track info
                ProgressDialog progressDialog = new ProgressDialog (this);
                dialog = progressDialog;
                progressDialog.setMessage (
                        getString (R.string.getting_track_info));
                progressDialog.setIndeterminate (true);
                progressDialog.setOnCancelListener (
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel (DialogInterface dialogInterface) {
                                // Cancelling cleans up only while a lookup runs; otherwise the
                                // dialog just closes.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel (true);
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog (3);
                                }
                            }
                        });
                break;
            }

            default:
                dialog = super.onCreateDialog (id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        // Inflate the menu items for use
        MenuInflater inflater = getMenuInflater();
        inflater.inflate (R.menu.audio_list_options_menu, menu);

        // Keep the share menu item if enabled or remove it otherwise
        if (shareActionEnabled) {
            MenuItem shareActionMenuItem = menu.findItem (R.id.share);
            if (shareActionMenuItem != null) {
                shareActionMenuItem.setShowAsAction (
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareActionMenuItem != null) {
                shareActionMenuItem.setShowAsAction (
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareActionMenuItem.setIcon (R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem (R.id.share);
        }

        // Get the refresh action item and show a refresh happening in the
        // background
        if (needRefreshAction) {
            // A refresh that started before the menu existed is shown now.
            refreshMenuItem = menu.findItem (R.id.refresh);

            if (refreshInProgress) {
                showRefreshMenuItem();
            }
        } else {
            // Without the refresh action, the item is removed and refreshMenuItem stays null, so
            // showRefreshMenuItem only records the request.
            refreshMenuItem = null;
            menu.removeItem (R.id.refresh);
        }

        return super.onCreateOptionsMenu (inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd (this, (LinearLayout)findViewById (
                R.id.contentAdLayout));
    }

    /**
     * Stops any lookup and drops the service reference before the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel (true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        boolean handled;
        int id = item.getItemId();
        // Each branch sets handled; an unhandled item falls through to the superclass.
        if (id == R.id.goto_current_track) {
            Toast.makeText (this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.refresh) {
            // Save the list position
            saveListPosition();

            // Refresh the contents of the list
            expandPlaylist();

            // Analytics event details
            getAudioEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode (Playlist.RepeatMode.OFF, null);
                handled = true;
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode (Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            } else {
                handled = false;
            }
        } else if (id == R.id.share) {
            // Let the user share their current track
            String shareMessage = "";

            // Share text prefers the player's now playing text and web link, then the local
            // current track, then the screen title.
            if ( (audioService != null) && audioService.isPrepared() ) {
                // Get the title of the current track
                String trackTitle = audioService.getNowPlayingText();
                if ( (trackTitle != null) &&
                        (trackTitle.length() > 0) &&
                        !trackTitle.equals (
                                getString (R.string.no_track)) ) {
                    shareMessage = getString (
                            R.string.listening_to, trackTitle);
                }

                // Append the link of the current track
                AudioItem currentItem = audioService.getCurrentItem();
                if ( (currentItem != null) && currentItem.isWebLink() ) {
                    if (shareMessage.length() > 0)
                        shareMessage += " ";
                    shareMessage += currentItem.uri;
                }
            } else if ( (playlist != null) &&
                    (playlist.getCurrentIndex() != -1) ) {
                shareMessage = getListeningText (playlist.getCurrentItem());
            }

            // If we have no message, use the activity title
            if (shareMessage.length() == 0) {
                shareMessage = getString (
                        R.string.listening_to,
                        ActivityTitles.getTitle (this, activityIndex));
            }

            Intent sendIntent = new Intent (Intent.ACTION_SEND);
            sendIntent.setType ("text/plain");
            sendIntent.putExtra (Intent.EXTRA_TEXT, shareMessage);
            startActivity (sendIntent);
            handled = true;
        } else if (id == R.id.shuffle_mode_off) {
            setPlaylistMode (Playlist.ShuffleMode.SEQUENTIAL, null);
            // Shuffle items report false, so the superclass also receives them.
            handled = false;
        } else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode (Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService (new Intent (
                        audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }
            handled = true;
        } else {
            handled = false;
        }

        return handled || super.onOptionsItemSelected (item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved on every pause so restoreListPosition can return to the same row.
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Runs each time a dialog is shown. For 2 it fills each section (title, artist, album, year,
     * stream and description). For 3 it starts the metadata lookup that suits the pending item,
     * ending in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog (int id, final Dialog dialog) {
        super.onPrepareDialog (id, dialog);

        if (id == 2) {
            // If the track info view hasn't been set...
            if ( !trackInfoShowing || (trackInfoView == null) )
                return;

            // Set the title
            TextView textView = (TextView)trackInfoView.findViewById (
                    R.id.title_text);
            if (textView != null) {
                // An empty title shows track_has_no_title instead.
                textView.setText ( (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                        trackInfoTitle : getString (R.string.track_has_no_title));
            }

            View heading = trackInfoView.findViewById (
                    R.id.artist_heading);
            View line = trackInfoView.findViewById (
                    R.id.artist_line);
            TextView text = (TextView)trackInfoView.findViewById (
                    R.id.artist_text);
            // A non-empty value shows the heading, line and text; an empty one hides all three.
            // Album, year, stream and description below follow the same pattern.
            if ( (trackInfoArtist != null) && (trackInfoArtist.length() > 0) ) {
                if (heading != null)
                    heading.setVisibility (View.VISIBLE);
                if (line != null)
                    line.setVisibility (View.VISIBLE);
                if (text != null) {
                    text.setText (trackInfoArtist);
                    text.setVisibility (View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility (View.GONE);
                if (line != null)
                    line.setVisibility (View.GONE);
                if (text != null)
                    text.setVisibility (View.GONE);
            }

            heading = trackInfoView.findViewById (R.id.album_heading);
            line = trackInfoView.findViewById (
                    R.id.album_line);
            text = (TextView)trackInfoView.findViewById (R.id.album_text);
            if ( (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0) ) {
                if (heading != null)
                    heading.setVisibility (View.VISIBLE);
                if (line != null)
                    line.setVisibility (View.VISIBLE);
                if (text != null) {
                    text.setText (trackInfoAlbum);
                    text.setVisibility (View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility (View.GONE);
                if (line != null)
                    line.setVisibility (View.GONE);
                if (text != null)
                    text.setVisibility (View.GONE);
            }

            heading = trackInfoView.findViewById (R.id.year_heading);
            line = trackInfoView.findViewById (R.id.year_line);
            text = (TextView)trackInfoView.findViewById (R.id.year_text);
            if ( (trackInfoYear != null) && (trackInfoYear.length() > 0) ) {
                if (heading != null)
                    heading.setVisibility (View.VISIBLE);
                if (line != null)
                    line.setVisibility (View.VISIBLE);
                if (text != null) {
                    text.setText (trackInfoYear);
                    text.setVisibility (View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility (View.GONE);
                if (line != null)
                    line.setVisibility (View.GONE);
                if (text != null)
                    text.setVisibility (View.GONE);
            }

            heading = trackInfoView.findViewById (R.id.shoutcast_heading);
            line = trackInfoView.findViewById (R.id.shoutcast_line);
            text = (TextView)trackInfoView.findViewById (
                    R.id.shoutcast_text);
            if ( (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0) ) {
                if (heading != null)
                    heading.setVisibility (View.VISIBLE);
                if (line != null)
                    line.setVisibility (View.VISIBLE);
                if (text != null) {
                    text.setText (trackInfoShoutcast);
                    text.setVisibility (View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility (View.GONE);
                if (line != null)
                    line.setVisibility (View.GONE);
                if (text != null)
                    text.setVisibility (View.GONE);
            }

            heading = trackInfoView.findViewById (R.id.description_heading);
            line = trackInfoView.findViewById (R.id.description_line);
            text = (TextView)trackInfoView.findViewById (
                    R.id.description_text);
            if ( (trackInfoDescription != null) &&
                    (trackInfoDescription.length() > 0) ) {
                if (heading != null)
                    heading.setVisibility (View.VISIBLE);
                if (line != null)
                    line.setVisibility (View.VISIBLE);
                if (text != null) {
                    text.setText (trackInfoDescription);
                    text.setVisibility (View.VISIBLE);

                    // Scroll to the saved scroll position
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById (
                            R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after the view has been laid out with its new
                        // text.
                        scrollView.post (new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo (0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null)
                    heading.setVisibility (View.GONE);
                if (line != null)
                    line.setVisibility (View.GONE);
                if (text != null)
                    text.setVisibility (View.GONE);
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams get their metadata from the stream server
                if (item.type.isLiveStream()) {
                    // Live streams query the stream server unless this uri failed last time, in
                    // which case empty metadata is shown at once.
                    if (isNewBadHtml (item.uri)) {
                        // Save the item in case we lose the activity
                        pendingTrackInfoItem = item;

                        GetMetadata task = new GetMetadata (
                                new MetadataTask.Listener() {
                                    @Override
                                    public void onMetadataLoaded (StreamMetadata metadata) {
                                        // Remember the URL so we don't keep checking it
                                        if (metadata == null)
                                            lastBadHtml = item.uri;
                                        showTrackInfo (item, metadata);
                                    }
                                });
                        trackInfoTask = task;
                        // The lookup reports through the listener, which records a failing uri
                        // before showing the result.
                        task.execute (new String[] {item.uri});
                        return;
                    }
                    showTrackInfo (item, StreamMetadata.empty());
                    return;
                }

                // Save the item in case we lose the activity
                pendingTrackInfoItem = item;

                MetadataTask.Listener listener = new MetadataTask.Listener() {
                    @Override
                    public void onMetadataLoaded (StreamMetadata metadata) {
                        showTrackInfo (item, metadata);
                    }
                };

                // Bundled assets are read from the asset file; anything else is read through the
                // uri.
                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask (listener);
                    trackInfoTask = task;

                    // Read the audio metadata from the asset file
                    try {
                        String folder = (playlist != null) ? playlist.folder : null;
                        // Asset path is folder + "/" + uri when the playlist has a folder. For
                        // example, folder "tracks" and uri "a.mp3" give "tracks/a.mp3"; otherwise,
                        // as while a recreated screen still loads its playlist, the uri is used
                        // alone.
                        String path = (folder != null) && !"".equals (folder) ?
                                folder + "/" + item.uri : item.uri;
                        // openFd throws IOException for a missing or compressed asset. That path
                        // clears the lookup and still shows the info, with null metadata.
                        task.execute (new AssetFileDescriptor[] {getAssets().openFd (path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post (new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo (item, (StreamMetadata)null);
                                }
                            });
                        }
                        return;
                    }
                }

                UriMetadataTask task = new UriMetadataTask (listener);
                trackInfoTask = task;
                task.execute (new String[] {item.uri});
                return;
            }

            // Nothing to look up, so drop the progress dialog
            if (handler != null) {
                // No pending item means nothing to fetch, so the progress dialog is removed.
                handler.post (new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog (3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes; OFF or any other
     * repeat mode checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        // Check the current shuffle mode
        MenuItem shuffleModeItem = menu.findItem (R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubItem = shuffleModeItem.getSubMenu();
            if (shuffleModeSubItem != null) {
                MenuItem modeItem = shuffleModeSubItem.findItem (
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);
                if (modeItem != null)
                    modeItem.setChecked (true);
            }
        }

        // Check the current repeat mode
        MenuItem repeatModeItem = menu.findItem (R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubItem = repeatModeItem.getSubMenu();
            if (repeatModeSubItem != null) {
                Playlist.RepeatMode mode = getRepeatMode();

                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem selectedRepeatModeItem = repeatModeSubItem.findItem (
                        itemId);
                if (selectedRepeatModeItem != null)
                    selectedRepeatModeItem.setChecked (true);
            }
        }

        return super.onPrepareOptionsMenu (menu);
    }

    /**
     * The request code tells which sound type was wanted, and pendingTrackIndex supplies the
     * track. An empty or denied result sets nothing.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode, String permissions[],
                                            int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_TO_SET_RINGTONE:
                if ( (grantResults.length > 0) &&
                        (grantResults[0] ==
                                PackageManager.PERMISSION_GRANTED) ) {
                    setRingtoneOrSound (pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_TO_SET_NOTIFICATION_SOUND:
                if ( (grantResults.length > 0) &&
                        (grantResults[0] ==
                                PackageManager.PERMISSION_GRANTED) ) {
                    setRingtoneOrSound (pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_TO_SET_ALARM_SOUND:
                if ( (grantResults.length > 0) &&
                        (grantResults[0] ==
                                PackageManager.PERMISSION_GRANTED) ) {
                    setRingtoneOrSound (pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult (requestCode, permissions,
                        grantResults);
                break;
        }

        // The pending state is cleared after every result, so a denial ends the chain.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * An EXPANDED status rebuilds the playlist from resources, and SAVED reloads the file with a
     * one-day maximum age. Other statuses leave the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // A dynamic playlist may need to be refreshed without re-creating
        // the activity
        if (playlistExpandable) {
            // Only manager-backed playlists are refreshed here, after the ad helper is reset.
            AdHelper.reset();

            PlaylistManagerStatus status = Audio578620_PlaylistManager.readStatus (this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist (DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState (savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here must match the ones onCreate reads, including LastBad7Html and
     * GettingTrackInfo.
     */
    @Override
    public void onSaveInstanceState (Bundle savedInstanceState) {
        super.onSaveInstanceState (savedInstanceState);

        // Save the item whose metadata is being fetched
        if (pendingTrackInfoItem != null)
            savedInstanceState.putParcelable ("GettingTrackInfo", pendingTrackInfoItem);

        // Save the last URL to return bad data
        savedInstanceState.putString ("LastBad7Html", lastBadHtml);

        // Save track info in case we lose the activity
        savedInstanceState.putBoolean ("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is read from the live view only while dialog 2 is up; otherwise no
        // offset is saved.
        if (trackInfoShowing && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById (
                    R.id.scrollview);

            // Save the scroll amount while track information is shown
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt ("TrackInfoScrollY",
                        trackInfoScrollY);
            }
        }

        savedInstanceState.putString ("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString ("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString ("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString ("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString ("TrackInfoShoutcast",
                trackInfoShoutcast);
        savedInstanceState.putString ("TrackInfoDescription",
                trackInfoDescription);

        savedInstanceState.putBoolean ("StartProgressWhenActionReady",
                refreshInProgress);
        savedInstanceState.putBoolean ("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean ("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString ("StatusText", statusText);
    }

    /**
     * Binds both services unless a bind is already outstanding, registers the four local receivers
     * that aren't registered yet, then redraws the strip. onStop undoes each of these.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType (this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent audioIntent = new Intent ("com.zalriBex.remixenak.audio.action.START",
                    null, this, AudioService.class);
            audioIntent.putExtra ("com.zalriBex.remixenak.extra.PLAYER_TYPE", 0);
            bindService (audioIntent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
            // cacheServiceBound is set from bindService's return value at once, so onStop unbinds
            // even if the connection never arrives.
            cacheServiceBound = bindService (new Intent ("com.zalriBex.remixenak.AudioCache.action.START",
                    null, this, AudioCacheService.class), audioCacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter (
                    "com.zalriBex.remixenak.broadcast.STATE_CHANGED");
            intentFilter.addAction (
                    "com.zalriBex.remixenak.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction (
                    "com.zalriBex.remixenak.broadcast.POSITION_CHANGED");
            intentFilter.addAction (
                    "com.zalriBex.remixenak.broadcast.TRACK_CHANGED");
            intentFilter.addAction (
                    "com.zalriBex.remixenak.broadcast.ERROR");
            intentFilter.addCategory (Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver (
                        audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter (
                    "com.zalriBex.remixenak.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction (
                    "com.zalriBex.remixenak.SetRingtoneService.ERROR");
            intentFilter.addCategory (Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver (
                        setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter (
                    "com.zalriBex.remixenak.Audio578620.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction (
                    "com.zalriBex.remixenak.Audio578620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction (
                    "com.zalriBex.remixenak.Audio578620.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction (
                    "com.zalriBex.remixenak.Audio578620.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction (
                    "com.zalriBex.remixenak.Audio578620.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory (Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver (
                        playlistManagerReceiver, intentFilter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter (
                    "com.zalriBex.remixenak.AudioCache.broadcast.LOADED");
            intentFilter.addCategory (Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver (
                    audioCacheServiceReceiver, intentFilter);
        }

        updateSeekBarAndState();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the current playlist in our internal format
        if (playlistExpandable &&
                !Audio578620_PlaylistManager.isSavingOrExpanding (this)) {
            // Only manager-backed playlists are saved, and not while the manager is already saving
            // or expanding.
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel (true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            // Unbinding resets both flags so the next onStart binds again. A bind that hasn't
            // connected yet is released too.
            unbindService (audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService (audioCacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver (audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver (setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver (playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver (audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Reset the seek bar and the track title text view since we could be
        // loading different layouts when we return
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh indicator, since the receiver that would have hidden it is now
        // unregistered.
        hideRefreshMenuItem();
    }

    /**
     * -1 means no background color, leaving the strip's background as it is. The text color goes
     * to applyToolbarColors, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady (int backgroundColor,
                                         int titleTextColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            // Update the background color on the controls
            LinearLayout layout = (LinearLayout)findViewById (
                    R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor (toolbarColor);
        }

        applyToolbarColors (titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView (R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.zalriBex.remixenak.SetRingtoneService.RINGTONE_SET".equals (action)) {

            } else if ("com.zalriBex.remixenak.SetRingtoneService.ERROR".equals (action)) {

            }
        }
    }

    /**
     * Handles playlist manager broadcasts. LOADED and EXPANDED install the manager's current
     * playlist with the saved modes, NOT_LOADED falls back on expanding from resources, and an
     * ERROR with status ERROR_EXPANDING clears the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.zalriBex.remixenak.Audio578620.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals (action)) {
                // Only hand the playlist to the player if it has none or the same one
                boolean restorePlayer = (audioService != null) &&
                        ( (audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs (playlist) );

                // Keep the old repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes are read before the playlist is replaced, since they can fall back on
                // the old playlist.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // restorePlayer was decided against the old local playlist, so the player is only
                // given the loaded list if it had none or was on the same playlist.
                Playlist loadedPlaylist = Audio578620_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService (playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();

                    // Save the playlist to our internal storage
                    savePlaylist();

                    if (restorePlayer) {
                        audioService.setPlaylist (playlist);
                        audioService.startPosition = 0;
                    }
                    isPlayerUiEnabled();
                    updateSeekBarAndState();
                    isSeekLoggingEnabled();
                    if ( (audioService != null) && isPlayingThisPlaylist() &&
                            (audioService.getState() == AudioService.State.Paused) ) {
                        startProgressBlink();
                    }
                    isCacheLoggingEnabled();
                }
                return;
            }
            if ("com.zalriBex.remixenak.Audio578620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals (action)) {
                expandPlaylist();
                return;
            }
            if ("com.zalriBex.remixenak.Audio578620.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals (action)) {
                // Same rule as for LOADED: the player gets the expanded list only if it had none
                // or held the old local playlist.
                boolean restorePlayer = (audioService != null) &&
                        ( (audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs (playlist) );

                // Keep the old repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio578620_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService (playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();

                    if (restorePlayer) {
                        audioService.setPlaylist (playlist);
                        audioService.startPosition = 0;
                    }
                    isCacheLoggingEnabled();
                }

                hideRefreshMenuItem();
                return;
            }
            // Only ERROR broadcasts are examined here; SAVED needs no handling.
            if (!"com.zalriBex.remixenak.Audio578620.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals (action) &&
                    "com.zalriBex.remixenak.Audio578620.PlaylistManager.broadcast.ERROR"
                            .equals (action)) {
                String statusName = intent.getStringExtra (
                        "com.zalriBex.remixenak.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws on a STATUS that names no PlaylistManagerStatus constant. Only
                    // ERROR_EXPANDING has an effect.
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf (statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshMenuItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /** Brings the cache in line with the playlist again once the cache service has loaded it. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (final Context context, final Intent intent) {
            startCacheSync();
            isCacheLoggingEnabled();
        }
    }

    /** Brings the cache in line with the playlist, in place of a pass that still runs. */
    private void startCacheSync() {
        // A cancelled AsyncTask reports through onCancelled instead of onPostExecute, so the old
        // pass won't redraw the list.
        if (cacheSyncTask != null)
            cacheSyncTask.cancel (true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Updates the strip from the player's broadcasts and ignores all of them while the player is
     * on another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (final Context context, final Intent intent) {
            String action = intent.getAction();

            // Ignore messages about other playlists
            if (!isPlayingThisPlaylist())
                return;

            if ("com.zalriBex.remixenak.broadcast.STATE_CHANGED".equals (action)) {
                String stateName = intent.getStringExtra (
                        "com.zalriBex.remixenak.extra.STATE");
                intent.getIntExtra ("com.zalriBex.remixenak.extra.PLAYER_TYPE", 0);

                // A missing STATE extra, or text that names no State constant, makes valueOf
                // throw.
                switch (AudioService.State.valueOf (stateName)) {
                    case Preparing:
                        // Update the text view with the current track
                        if (audioService != null)
                            setTrackTitleText (audioService.getNowPlayingText());

                        updatePlayPauseButtons (true);
                        resetProgressBlink();

                        // Reset the seek bar and timers
                        if (seekBar != null)
                            seekBar.setProgress (0);
                        setCurrentTimeText ("0:00");
                        break;

                    // Stopping clears the bar and the blinking. The title is cleared unless it
                    // already reads no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons (false);
                        resetProgressBlink();

                        // Clear the track title unless it says "No track"
                        if ( (statusText != null) &&
                                !statusText.equals (getString (R.string.no_track)) )
                            setTrackTitleText ("");
                        break;

                    case Playing:
                        isPlayerUiEnabled();
                        updateSeekBarAndState();
                        updatePlayPauseButtons (true);
                        resetProgressBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons (false);
                        startProgressBlink();
                        break;

                    default:
                        break;
                }

                // Update the view to show the playing indicator
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if ("com.zalriBex.remixenak.broadcast.POSITION_CHANGED".equals (action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra (
                            "com.zalriBex.remixenak.extra.SEEK_POSITION", 0);
                    seekBar.setProgress (seekPosition);
                    setCurrentTimeText (formatTime (seekPosition));
                    return;
                }
                isSeekLoggingEnabled();
                return;
            }
            if ("com.zalriBex.remixenak.broadcast.NOW_PLAYING_TEXT_CHANGED".equals (action)) {
                isNowPlayingEnabled();
                String nowPlaying = intent.getStringExtra (
                        "com.zalriBex.remixenak.extra.NOW_PLAYING_TEXT");
                // While the player is stopped, a new non-empty text is blanked unless the title
                // already reads no_track. Empty text always becomes no_track.
                if ( (nowPlaying != null) && (nowPlaying.length() != 0) ) {
                    // Keep the title cleared while stopped
                    if ( (audioService != null) &&
                            (audioService.getState() == AudioService.State.Stopped) &&
                            (statusText != null) &&
                            !statusText.equals (getString (R.string.no_track)) )
                        nowPlaying = "";
                } else {
                    nowPlaying = getString (R.string.no_track);
                }

                setTrackTitleText (nowPlaying);
                return;
            }
            // TRACK_CHANGED needs no handling here; ERROR shows its message in the title.
            if (!"com.zalriBex.remixenak.broadcast.TRACK_CHANGED".equals (action) &&
                    "com.zalriBex.remixenak.broadcast.ERROR".equals (action)) {
                String errorMessage = intent.getStringExtra (
                        "com.zalriBex.remixenak.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitleText (errorMessage);
            }
        }
    }

    /**
     * Background pass that brings each playlist item's cache record in line with the disk and the
     * player. Missing local or downloaded files lose their saved mark, queued downloads start over
     * Wi-Fi, stale PLAYING or STREAMING records become STOPPED, and the current track gets
     * PLAYING, STREAMING or PAUSED. It returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist is synchronized with the audio cache.
         */
        Audio578620 activity;

        @Override
        protected final Object doInBackground (Object[] args) {
            boolean changed = false;
            if ( (activity.playlist != null) && (activity.audioCacheService != null) ) {
                AudioCacheService cacheService = activity.audioCacheService;

                // Check if external storage is mounted or mounted read only
                String externalStorageState = Environment.getExternalStorageState();
                // A read-only mount still counts, since files only need to exist.
                boolean isMounted = Environment.MEDIA_MOUNTED.equals (externalStorageState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals (externalStorageState);

                // Queued downloads start only while Wi-Fi is connected.
                boolean allowDownloads = ConnectivityCheck.isWifiConnected();

                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSameAs (
                            activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // itemIsCurrentItem is acted on only together with isPlayingThisPlaylist, so
                    // the item taken for another playlist never marks a record as playing.
                    if (isPlayingThisPlaylist)
                        currentItem = activity.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem (i);
                        if (item == null)
                            continue;

                        // See if the playlist item is the item being played
                        String uri = item.uri;
                        boolean itemIsCurrentItem;
                        if ( (currentItem != null) && (item.uri != null) &&
                                (currentItem.uri != null) ) {
                            // Uris match after normalizing and ignoring case.
                            itemIsCurrentItem = AudioItem.normalizeUri (item.uri).equalsIgnoreCase (
                                    AudioItem.normalizeUri (currentItem.uri));
                        } else {
                            itemIsCurrentItem = false;
                        }

                        if (cacheService.hasItem (uri)) {
                            CacheItem cacheItem = cacheService.getItem (uri);

                            // A local file that is missing, or on unmounted storage, loses its
                            // saved mark.
                            if (cacheItem.isLocal) {
                                // Mark local files that are gone as unavailable
                                if (!(isMounted && activity.isCachedFileAvailable (cacheItem.filename))) {
                                    cacheService.setItemSaved (uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                // A downloaded file still on disk is marked saved, and a missing
                                // one resets to NONE; either way changed is set.
                                if (isMounted && activity.isCachedFileAvailable (cacheItem.filename)) {
                                    cacheService.setItemSaved (uri, true);
                                } else {
                                    cacheService.setItemState (uri, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.Status status = cacheItem.status;
                            // A record still showing play activity is set to STOPPED unless it
                            // belongs to the current item of the playlist being played.
                            if (allowDownloads && (status == CacheItem.Status.QUEUED) ) {
                                // Start queued downloads
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    cacheService.queueDownload (item.uri);
                            } else if ( ( (status == CacheItem.Status.PLAYING) ||
                                    (status == CacheItem.Status.STREAMING) ) &&
                                    (!isPlayingThisPlaylist || !itemIsCurrentItem) ) {
                                // The item isn't actually playing any more
                                cacheService.setItemState (uri, CacheItem.Status.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track's record follows the player: STREAMING or PLAYING
                        // while playing, PAUSED while paused.
                        if (isPlayingThisPlaylist && itemIsCurrentItem) {
                            CacheItem.Status playingStatus;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    playingStatus = CacheItem.Status.STREAMING;
                                } else {
                                    playingStatus = CacheItem.Status.PLAYING;
                                }
                            } else {
                                // A current item that is neither playing nor paused keeps its
                                // record as set above.
                                if (!activity.audioService.isPaused())
                                    continue;
                                playingStatus = CacheItem.Status.PAUSED;
                            }
                            cacheService.setItemState (uri, playingStatus);
                            changed = true;
                        }
                    }
                } else {
                    // Without the player, only file presence is checked and play states are left
                    // as they are.
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem (i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        if (cacheService.hasItem (uri)) {
                            CacheItem cacheItem = cacheService.getItem (uri);

                            if (cacheItem.isLocal) {
                                if (isMounted && activity.isCachedFileAvailable (cacheItem.filename))
                                    continue;
                                cacheService.setItemSaved (uri, false);
                            } else {
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED)
                                    continue;
                                if (isMounted && activity.isCachedFileAvailable (cacheItem.filename)) {
                                    cacheService.setItemSaved (uri, true);
                                } else {
                                    cacheService.setItemState (uri, CacheItem.Status.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The rows are redrawn only when the pass changed something and wasn't cancelled.
         */
        @Override
        protected final void onPostExecute (Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
