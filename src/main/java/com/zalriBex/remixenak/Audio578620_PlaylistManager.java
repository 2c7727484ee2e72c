package com.zalriBex.remixenak;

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

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists.
 */
public class Audio578620_PlaylistManager extends IntentService {
    // The current playlist
    private static Playlist currentPlaylist;

    // Current status
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

    // Object used to load the playlist file in the background
    private volatile Playlist.FileHandler playlistLoader;

    // Object used to expand the playlist in the background
    private volatile Playlist.Expander playlistExpander;

    // Flag that's set to true when we receive a request to cancel this service
    private volatile boolean cancelled;

    /**
     * The service is being created. 
     */
    public Audio578620_PlaylistManager() {
        // IntentService handles intents one at a time on a worker thread named by this string.
        super("Audio578620_PlaylistManager");        
    }

    /**
     * Creates an intent that will cause the playlist manager to load a playlist file, whatever
     * the file's age.
     * @param context Context to use when creating the intent.
     * @param filename  The name of the file to load.
     * @return  The created intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent, so only this service receives it.
        Intent intent = new Intent(LOAD_ACTION, null, context, Audio578620_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        // A max age of 0 turns off the age check in loadPlaylist. Without this extra,
        // onHandleIntent uses one day.
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    /**
     * Load a playlist from a playlist file.
     * @param filename  Name of the playlist file to load.
     * @param maxAge    The maximum permissible age of the file, in milliseconds. If it is positive
     * and the file's timestamp is older than the current time by more than this much, or lies in
     * the future, the status is set to {@link PlaylistManagerStatus#STALE} and the loaded data is
     * discarded.
     * @return  If the playlist file can be loaded, return an initialized {@link Playlist} object.
     * Otherwise, return {@code null}.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        playlistLoader = new Playlist.FileHandler();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the load time isn't counted in the file's
                // age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled load returns null and leaves the status as onHandleIntent set it; a
                // failed one returns null with ERROR_LOADING.
                if (! playlistLoader.isCancelled() &&
                    (playlistLoader.state != Playlist.FileHandler.State.FAILED)) {
                    long age = now - playlistLoader.timestamp;
                    // Example: with maxAge 86400000 (one day), a two-hour-old file (age 7200000)
                    // loads. A timestamp ahead of now gives a negative age and STALE.
                    if ((maxAge <= 0L) || (age >= 0L && age <= maxAge)) {
                        result = new Playlist(playlistLoader, this);
                        setStatus(PlaylistManagerStatus.FRESH);
                        // AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistManagerStatus.STALE);
                    }
                } else if (playlistLoader.state == Playlist.FileHandler.State.FAILED) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Playlist file is not present
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException e) {
                // I/O error reading playlist file
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Get the playlist being managed by {@link Audio578620_PlaylistManager}.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Set the playlist being managed by {@link Audio578620_PlaylistManager}.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Set the current status of {@link Audio578620_PlaylistManager} and the persistent status in
     * the manager's own preferences file.
     * @param status The new status value.
     */
    private void setStatus(PlaylistManagerStatus status) {
        // broadcastError and broadcastPlaylistNotLoaded send this.status, so setStatus must run
        // before them.
        this.status = status;
        writeStatus(STATUS_PREF, status);
    }

    /**
     * Store a status value under the given key in the manager's own preferences file.
     * @param key   Preference key.
     * @param value Status value to store.
     */
    private void writeStatus(String key, PlaylistManagerStatus value) {
        SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so readStatus sees the new value once setStatus
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * Get the current status, read from the manager's own preferences file.
     * @return  The status found in the preferences file, or {@link PlaylistManagerStatus#UNKNOWN}
     * if it isn't found.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper context) {
        PlaylistManagerStatus result = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences settings =
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS_PREF)) {
            // valueOf throws IllegalArgumentException if the stored text isn't a
            // PlaylistManagerStatus constant name, for example after a constant is renamed.
            result = PlaylistManagerStatus.valueOf(
                settings.getString(STATUS_PREF, PlaylistManagerStatus.UNKNOWN.name()));
        }
        return result;
    }

    /** Get the common prefix of the manager's action and broadcast names. */
    public static String getPrefix() {
        return "com.zalriBex.remixenak.Audio578620.PlaylistManager.";
    }

    /**
     * Determine whether the playlist is being expanded.
     * @param context   Context to use to access the current status.
     * @return  {@code true} if the playlist expander service is expanding the playlist. Otherwise,
     * {@code false}.
     */
    static boolean isExpanding(ContextWrapper context) {
        // The status comes from preferences, so callers need only a context, not the running
        // service.
        return (readStatus(context) == PlaylistManagerStatus.EXPANDING); 
    }

    /**
     * Determine whether the playlist is loading or being expanded.
     * @param context   Context to use to access the current status.
     * @return  {@code true} if the playlist is being loaded or expanded, or {@code false}
     * if it isn't.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = readStatus(context);
        return ((status == PlaylistManagerStatus.LOADING) ||
                (status == PlaylistManagerStatus.EXPANDING)); 
    }

    /**
     * Determine whether a service is expanding the playlist or saving it.
     * @param context   Context to use to access the current status.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = readStatus(context);
        return ((status == PlaylistManagerStatus.SAVING) ||
                (status == PlaylistManagerStatus.EXPANDING)); 
    }

    /**
     * Save the specified playlist to the specified playlist file.
     * 
     * @param playlist  Playlist to save.
     * @param filename  Name of file to receive playlist's data.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty argument gives ERROR_SAVING, and the broadcast carries the filename only
        // if it isn't null.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            // Set error status and exit without broadcasting a confirmation message.
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING must be set before saving starts. While it holds, onDestroy leaves playlistLoader
        // alone.
        setStatus(PlaylistManagerStatus.SAVING);
        playlistLoader = new Playlist.FileHandler(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistManagerStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                // I/O error writing playlist file
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Overridden from {@link Service}. Called when the service is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this, and onCreate runs before any intent reaches
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Overridden from {@link Service}. Called when the service is destroyed.
     */
    @Override
    public void onDestroy() {
        // Cancel any still-running playlist loader.
        if (((status != PlaylistManagerStatus.SAVING) &&
             (playlistLoader != null)) &&
            ((playlistLoader.state == Playlist.FileHandler.State.PENDING) ||
             (playlistLoader.state == Playlist.FileHandler.State.RUNNING))) {
            // Reached only when the status isn't SAVING, so a save in progress isn't marked
            // cancelled.
            playlistLoader.state = Playlist.FileHandler.State.CANCELLED;
        }
        if (playlistExpander != null && ((playlistExpander.state == Playlist.Expander.State.PENDING) || (playlistExpander.state == Playlist.Expander.State.RUNNING))) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Overridden from {@link IntentService}. Act on an intent that specifies an action to take.
     * 
     * @param intent    Intent supplied by the client.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                // LOADING is set even when the filename turns out to be missing.
                setStatus(PlaylistManagerStatus.LOADING);
                // If a filename was supplied, load the file and return the playlist it contains
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Default maximum age is one day
                final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA,
                                                        DateUtils.DAY_IN_MILLIS);
                Playlist loadedPlaylist = null;
                if (filename != null && ! "".equals(filename)) {
                    loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Any of the three cancel signals overrides the status loadPlaylist set.
                    // loadPlaylist may already have notified AudioService by then.
                    if (cancelled ||
                        ((playlistLoader != null) && playlistLoader.isCancelled()) ||
                        ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        broadcastPlaylistLoaded(filename, loadedPlaylist);
                    } else {
                        // Covers STALE, NOT_FOUND, ERROR_LOADING and failed loads. STATUS_EXTRA
                        // tells receivers which one.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    // Kept so the error broadcasts below carry the ID of the playlist being
                    // expanded.
                    String playlistId = playlist.id;
                    // Resource IDs of the string arrays needed to expand playlist entries
                    int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    // If the expand operation is successful and saving after expanding was
                    // requested, write the expanded playlist to the named file.
                    String filename = intent.getStringExtra(FILENAME_EXTRA);
                    // A null filename passes this test and then reaches savePlaylist, which
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding = ! "".equals(filename) &&
                        intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.Expander(playlist.id, playlist.entries);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.Expander expander = playlistExpander;
                                // Metadata is copied from the source playlist, because the
                                // expander is built from the ID and entries only.
                                expander.title = playlist.title;
                                expander.annotation = playlist.annotation;
                                expander.creator = playlist.creator;
                                expander.image = playlist.image;
                                expandedPlaylist =
                                    expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }
                    // Cancellation is checked first, so a cancelled expander reports
                    // CANCELLED_EXPANDING even if expand returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // Order: EXPANDED, AudioService, broadcast (which replaces
                        // currentPlaylist), then an optional save. Receivers therefore see
                        // EXPANDED before SAVING or SAVED.
                        setStatus(PlaylistManagerStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_ACTION.equals(action)) {
                // savePlaylist sets SAVING again when its arguments are valid.
                setStatus(PlaylistManagerStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                savePlaylist(playlist, filename);
                
            } else if (CANCEL_ACTION.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Overridden from {@link Service}. Respond to the start command for the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent runs on the worker. A cancel
        // therefore acts at once instead of waiting behind the current intent.
        if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
            // The volatile fields make these writes visible to the worker thread.
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.FileHandler.State.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /** Manager for sending local broadcasts. */
    private LocalBroadcastManager broadcastManager;

    /**
     * Send a broadcast intent when the playlist is saved.
     * @param filename      Name of the file containing the playlist
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_SAVED_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Send an error broadcast intent when an operation fails or is cancelled.
     * @param filename      Name of the playlist file, or {@code null}.
     * @param playlistId    ID of the playlist, or {@code null}.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status set just before the call, so callers set the status first.
        broadcast.putExtra(STATUS_EXTRA, status.name());

        // If the filename and/or playlist ID is non-null, add it to the broadcast
        if (filename != null) {
            broadcast.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
   }

    /**
     * Send a broadcast intent when the playlist is loaded.
     * @param filename      Name of the file containing the playlist
     * @param loadedPlaylist    Playlist.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist loadedPlaylist) {
        if (loadedPlaylist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(PLAYLIST_LOADED_ACTION);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced before sending, so receivers calling getCurrentPlaylist
            // get the new playlist.
            currentPlaylist = loadedPlaylist;
            broadcast.putExtra(FILENAME_EXTRA, filename);
            broadcast.putExtra(PLAYLIST_ID_EXTRA, loadedPlaylist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * Send a broadcast intent when the playlist is expanded.
     * @param expandedPlaylist  Expanded playlist.
     */
    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(PLAYLIST_EXPANDED_ACTION);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // As with loading, currentPlaylist is replaced before receivers are told.
            currentPlaylist = expandedPlaylist;
            broadcast.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * Send a broadcast intent when the playlist isn't loaded.
     * @param filename  Name of the file from which the playlist is to be loaded.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_NOT_LOADED_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why the playlist wasn't loaded.
        broadcast.putExtra(STATUS_EXTRA, status.name());
        broadcast.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    // The following are extras and actions associated with Intent objects used to communicate with
    // PlaylistManager.
    final static public String FILENAME_EXTRA = 
        "com.zalriBex.remixenak.PlaylistManager.extra.FILENAME";
    final static public String MAX_AGE_MILLISECS_EXTRA =
        "com.zalriBex.remixenak.PlaylistManager.extra.MAX_AGE_MILLISECS";

    final static public String FILES_RES_ID_EXTRA = 
        "com.zalriBex.remixenak.PlaylistManager.extra.FILES_RES_ID";
    final static public String TITLES_RES_ID_EXTRA = 
        "com.zalriBex.remixenak.PlaylistManager.extra.TITLES_RES_ID";
    final static public String DESCRIPTIONS_RES_ID_EXTRA = 
        "com.zalriBex.remixenak.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    final static public String TRACK_TYPES_RES_ID_EXTRA = 
        "com.zalriBex.remixenak.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    final static public String PLAYLIST_ID_EXTRA =
        "com.zalriBex.remixenak.PlaylistManager.extra.PLAYLIST_ID";
    final static public String SAVE_AFTER_EXPANDING_EXTRA =
        "com.zalriBex.remixenak.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    final static public String STATUS_EXTRA =
        "com.zalriBex.remixenak.PlaylistManager.extra.STATUS";

    /**
     * Preferences file that holds the status under STATUS_PREF.
     */
    final static private String PREFERENCES_NAME =
        "com.zalriBex.remixenak.Audio578620.PlaylistManager";

    // Actions
    final static private String ACTION_PREFIX =
        "com.zalriBex.remixenak.Audio578620.PlaylistManager.action.";
    /**
     * The action strings are built from one prefix and must match the intents callers send.
     */
    final static public String LOAD_ACTION = ACTION_PREFIX + "LOAD";
    final static public String EXPAND_ACTION = ACTION_PREFIX + "EXPAND";
    final static public String SAVE_ACTION = ACTION_PREFIX + "SAVE";
    final static public String CANCEL_ACTION = ACTION_PREFIX + "CANCEL";

    // Persistent preference names
    final static private String STATUS_PREF = "STATUS";

    // Broadcast action prefix
    final static private String BROADCAST_ACTION_PREFIX =
        "com.zalriBex.remixenak.Audio578620.PlaylistManager.broadcast.";
    final static public String PLAYLIST_LOADED_ACTION =
        BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    final static public String PLAYLIST_EXPANDED_ACTION =
        BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    final static public String ERROR_ACTION =
        BROADCAST_ACTION_PREFIX + "ERROR";
    final static public String PLAYLIST_SAVED_ACTION =
        BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    final static public String PLAYLIST_NOT_LOADED_ACTION =
        BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
}
