package com.zalriBex.remixenak;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Plays a playlist with {@link MediaPlayer}. Clients in this process bind it through a
 * {@link LocalBinder} and send it the actions that {@link #getPlayAction()} and the other
 * get...Action methods name; it tells them what it does with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener {

    enum State { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PREFIX = "com.zalriBex.remixenak.audio.action.";
    static final String PLAY_ACTION = ACTION_PREFIX + "PLAY";
    static final String PAUSE_ACTION = ACTION_PREFIX + "PAUSE";
    static final String STOP_ACTION = ACTION_PREFIX + "STOP";
    static final String PREVIOUS_ACTION = ACTION_PREFIX + "PREVIOUS";
    static final String NEXT_ACTION = ACTION_PREFIX + "NEXT";

    private static final String EXTRA_PREFIX = "com.zalriBex.remixenak.extra.";
    static final String TRACK_INDEX_EXTRA = EXTRA_PREFIX + "TRACK_INDEX";
    static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String PLAYLIST_LOAD_INTENT_EXTRA = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    static final String TITLE_EXTRA = EXTRA_PREFIX + "TITLE";

    private static final String BROADCAST_PREFIX = "com.zalriBex.remixenak.broadcast.";
    static final String STATE_CHANGED_BROADCAST = BROADCAST_PREFIX + "STATE_CHANGED";
    static final String NOW_PLAYING_TEXT_CHANGED_BROADCAST = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    static final String POSITION_CHANGED_BROADCAST = BROADCAST_PREFIX + "POSITION_CHANGED";
    static final String TRACK_CHANGED_BROADCAST = BROADCAST_PREFIX + "TRACK_CHANGED";
    static final String ERROR_BROADCAST = BROADCAST_PREFIX + "ERROR";

    /** The running service, which the playlist manager hands new versions of playlists to. */
    private static AudioService instance;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Where, in milliseconds, the next track that is started begins. */
    int startPosition;

    private Playlist playlist;
    private boolean resumePlayback = true;
    private State state = State.Stopped;
    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    private AudioItem currentItem;
    private String nowPlayingText = "";

    // A play request for a playlist that the service doesn't hold, waiting for it to be loaded
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private String pendingTitle;

    String getPlayAction() {
        return PLAY_ACTION;
    }

    String getPauseAction() {
        return PAUSE_ACTION;
    }

    String getStopAction() {
        return STOP_ACTION;
    }

    String getPreviousAction() {
        return PREVIOUS_ACTION;
    }

    String getNextAction() {
        return NEXT_ACTION;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * @param resume {@code false} makes the next play request start its track at
     * {@link #startPosition} even when that track is paused; after that request a paused track
     * resumes again.
     */
    void setResumePlayback(boolean resume) {
        resumePlayback = resume;
    }

    State getState() {
        return state;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    /** @return {@code true} if a track is loaded, so its position and duration are known. */
    boolean isPrepared() {
        return prepared;
    }

    /** @return {@code true} if the current track plays from its remote URI. */
    boolean isStreaming() {
        return streaming;
    }

    /** @return The play position in milliseconds, or -1 when it isn't known. */
    int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** @return The track's length in milliseconds, or -1 when it isn't known. */
    int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
        }
    }

    /** @return The track that is loaded, or {@code null} when stopped. */
    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Hands a loaded version of a playlist to the running service. */
    static void onPlaylistLoaded(Playlist loaded) {
        takeNewVersion(loaded);
    }

    /** Hands an expanded version of a playlist to the running service. */
    static void onPlaylistExpanded(Playlist expanded) {
        takeNewVersion(expanded);
    }

    /**
     * The manager calls from its worker thread, so the playlist is handed over on the main thread.
     * The service takes it if it waits for it to play a track, or if it is a new version of the
     * one it holds; then the track being played stays the current one.
     */
    private static void takeNewVersion(final Playlist newPlaylist) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service == null || newPlaylist == null) {
                    return;
                }
                if (newPlaylist.id != null && newPlaylist.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.playlist = newPlaylist;
                    service.play(service.findTrack(service.pendingTrackIndex, service.pendingTitle));
                } else if (newPlaylist.isSameAs(service.playlist)) {
                    Playlist old = service.playlist;
                    newPlaylist.shuffleMode = old.shuffleMode;
                    newPlaylist.repeatMode = old.repeatMode;
                    if (service.currentItem != null) {
                        for (int i = 0; i < newPlaylist.size(); i++) {
                            if (AudioItem.isSame(service.currentItem, newPlaylist.getItem(i))) {
                                newPlaylist.setCurrentIndex(i);
                                break;
                            }
                        }
                    }
                    service.playlist = newPlaylist;
                }
            }
        });
    }

    /** @return The index, or the index of the track with the title when the index holds another. */
    private int findTrack(int index, String title) {
        AudioItem item = playlist.getItem(index);
        if (title != null && (item == null || !title.equals(item.title))) {
            for (int i = 0; i < playlist.size(); i++) {
                if (title.equals(playlist.getItem(i).title)) {
                    return i;
                }
            }
        }
        return index;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (PLAY_ACTION.equals(action)) {
            onPlayRequest(intent);
        } else if (PAUSE_ACTION.equals(action)) {
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (STOP_ACTION.equals(action)) {
            stopPlayback();
        } else if (PREVIOUS_ACTION.equals(action) || NEXT_ACTION.equals(action)) {
            if (playlist != null) {
                int index = PREVIOUS_ACTION.equals(action) ? playlist.previous() :
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                if (index != -1) {
                    startTrack(index);
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays the requested track. A request for another playlist than the one held asks for that
     * playlist with the request's load intent; the track plays once the playlist is loaded.
     */
    private void onPlayRequest(Intent intent) {
        int index = intent.getIntExtra(TRACK_INDEX_EXTRA,
                playlist != null ? Math.max(playlist.getCurrentIndex(), 0) : 0);
        String playlistId = intent.getStringExtra(PLAYLIST_ID_EXTRA);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(PLAYLIST_LOAD_INTENT_EXTRA);
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                pendingTitle = intent.getStringExtra(TITLE_EXTRA);
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                }
            }
            return;
        }
        play(index);
    }

    /**
     * Plays the track at the index: resumes it if it is the paused current track. Index -1 (no
     * track chosen) plays the first track of the play order.
     */
    private void play(int index) {
        boolean resume = resumePlayback;
        resumePlayback = true;
        if (index == -1 && playlist != null) {
            index = playlist.next(Playlist.AdvanceReason.MANUAL);
        }
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        if (resume && state == State.Paused && playlist.isCurrentIndex(index) &&
                AudioItem.isSame(currentItem, playlist.getItem(index))) {
            player.start();
            setState(State.Playing);
        } else {
            startTrack(index);
        }
    }

    /**
     * Loads the track at the index and starts it once it is prepared: an asset from its file
     * descriptor, a downloaded track from its file in the audio cache, any other from its URI.
     */
    private void startTrack(int index) {
        releasePlayer();
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        setNowPlayingText(item.title);
        setState(State.Preparing);
        localBroadcast(new Intent(TRACK_CHANGED_BROADCAST));
        try {
            String cachedPath = getCachedPath(item);
            streaming = !item.isAsset() && cachedPath == null;
            if (item.isAsset()) {
                String folder = playlist.folder;
                String path = (folder != null) && !folder.isEmpty() ? folder + "/" + item.uri : item.uri;
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else if (cachedPath != null) {
                player.setDataSource(cachedPath);
            } else {
                player.setDataSource(this, Uri.parse(item.uri));
            }
            player.prepareAsync();
        } catch (Exception e) {
            // Unreadable and unknown sources fail here, as IOException or as runtime exceptions.
            fail(item);
        }
    }

    /** @return The path of the track's downloaded file in the audio cache, or {@code null}. */
    static String getCachedPath(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getRegisteredCache(Audio578620.CACHE_FILENAME);
        if (cache != null && item.uri != null && cache.isCached(item.uri)) {
            String path = cache.getPath(item.uri);
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void fail(AudioItem item) {
        releasePlayer();
        setState(State.Stopped);
        Intent broadcast = new Intent(ERROR_BROADCAST);
        broadcast.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE",
                getString(R.string.unable_to_play_track, item.title));
        localBroadcast(broadcast);
    }

    private void stopPlayback() {
        releasePlayer();
        currentItem = null;
        setState(State.Stopped);
        setNowPlayingText("");
    }

    private void releasePlayer() {
        prepared = false;
        streaming = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        mp.start();
        setState(State.Playing);
    }

    /** At a track's end the next one plays, as the playlist's shuffle and repeat modes say. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        int index = playlist != null ? playlist.next(Playlist.AdvanceReason.TRACK_ENDED) : -1;
        if (index == -1) {
            stopPlayback();
        } else {
            startTrack(index);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(currentItem);
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Intent broadcast = new Intent(POSITION_CHANGED_BROADCAST);
        broadcast.putExtra(EXTRA_PREFIX + "SEEK_POSITION", mp.getCurrentPosition());
        localBroadcast(broadcast);
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent broadcast = new Intent(STATE_CHANGED_BROADCAST);
        broadcast.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        localBroadcast(broadcast);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        Intent broadcast = new Intent(NOW_PLAYING_TEXT_CHANGED_BROADCAST);
        broadcast.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText);
        localBroadcast(broadcast);
    }

    /** Sends a local broadcast in the default category, as the activity's receiver expects. */
    private void localBroadcast(Intent broadcast) {
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
