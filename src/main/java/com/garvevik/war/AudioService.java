/*
 * onStartCommand dispatches each action; PLAY either uses the held playlist or fires a manager's
 * load intent and waits for its PLAYLIST_LOADED broadcast, then takes the playlist a manager
 * worker left in a static field. Every track gets a new MediaPlayer, fed from an asset, a cached
 * download or the URL, and prepared asynchronously, after which onPrepared, onCompletion and
 * onError drive playback. Each state change goes through setState, which mirrors it into the
 * playlist, broadcasts it and restarts the once-a-second position broadcasts.
 */
package com.garvevik.war;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer: assets, local files, remote files and live streams. Started
 * with its play, pause, stop, prev and next actions; the player's state is kept in the playlist
 * and told to the screens by local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    static final String EXTRA_TRACK_INDEX = "com.garvevik.war.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.garvevik.war.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.garvevik.war.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX =
            "com.garvevik.war.extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.garvevik.war.extra.PLAYLIST_LOAD_INTENT";
    private static final String MANAGER_EXTRA_PLAYLIST_ID =
            "com.garvevik.war.PlaylistManager.extra.PLAYLIST_ID";
    private static final String BROADCAST = "com.garvevik.war.broadcast.";
    private static final int POSITION_INTERVAL_MS = 1000;
    /**
     * The cache whose registered map start asks for the downloaded file of a REMOTE URL.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    /** The playlist a playlist manager loaded or expanded last, for a PLAY that waits for it. */
    private static volatile Playlist managedPlaylist;

    /**
     * Kept across commands: a start command without EXTRA_PLAYER_TYPE leaves the last value, which
     * every STATE_CHANGED broadcast carries.
     */
    int playerType;
    private Playlist playlist;
    /**
     * The service's own state, kept while no playlist is held; setState and setPlaylist copy it
     * into the playlist.
     */
    private Playlist.PlayState state = Playlist.PlayState.STOPPED;
    private boolean autoPlay;
    private MediaPlayer player;
    /**
     * True only from onPrepared until release; calls to start, pause or getCurrentPosition on the
     * player check it first.
     */
    private boolean prepared;
    private AudioItem currentItem;
    /** The cached file that the current REMOTE item plays from; null while it streams. */
    private String cachedPath;
    private LocalBroadcastManager broadcaster;
    private final Handler handler = new Handler();
    private BroadcastReceiver playlistLoadedReceiver;

    /**
     * Reposts itself only while playing with a prepared player, so pausing, stopping or a pending
     * prepare ends the chain without it being removed.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == Playlist.PlayState.PLAYING && prepared) {
                Intent intent = broadcastIntent("POSITION_CHANGED");
                intent.putExtra("com.garvevik.war.extra.SEEK_POSITION", getPosition());
                broadcaster.sendBroadcast(intent);
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    /** Called by a playlist manager's worker when it has loaded a playlist. */
    static void onPlaylistLoaded(Playlist playlist) {
        // Volatile because a manager's worker thread writes it while the load receiver reads it on
        // the main thread.
        managedPlaylist = playlist;
    }

    /** Called by a playlist manager's worker when it has expanded a playlist. */
    static void onPlaylistExpanded(Playlist playlist) {
        managedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or one without an action does nothing, and START_NOT_STICKY keeps the
        // system from recreating the service with a null intent after killing it.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (action.equals(getPlayAction())) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // A load is asked for only when an id and a load intent both come and the id differs
            // from the held playlist's; otherwise index plays from the held playlist, and with
            // none nothing happens.
            if (playlistId != null && loadIntent != null
                    && (playlist == null || !playlistId.equals(playlist.id))) {
                loadAndPlay(playlistId, index,
                        intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX), loadIntent);
            } else {
                play(index);
            }
        } else if (action.equals(getPauseAction())) {
            pause();
        } else if (action.equals(getStopAction())) {
            stop();
        } else if (action.equals(getPrevAction())) {
            if (playlist != null && playlist.previous()) {
                start(playlist.getCurrentItem());
            }
        } else if (action.equals(getNextAction())) {
            // MANUAL tells the playlist the user skipped, where onCompletion passes COMPLETED;
            // when advance returns false nothing changes.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                start(playlist.getCurrentItem());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Dropping the receiver keeps a late PLAYLIST_LOADED from calling play on a destroyed
        // service.
        release();
        if (playlistLoadedReceiver != null) {
            broadcaster.unregisterReceiver(playlistLoadedReceiver);
            playlistLoadedReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Asks the playlist manager to load the playlist, and plays the track at index once the
     * manager reports that playlist loaded.
     */
    private void loadAndPlay(final String playlistId, final int index, String managerPrefix,
                             PendingIntent loadIntent) {
        // Only the latest load request is waited for; an earlier receiver is dropped, so its
        // playlist never plays.
        if (playlistLoadedReceiver != null) {
            broadcaster.unregisterReceiver(playlistLoadedReceiver);
        }
        playlistLoadedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Playlist loaded = managedPlaylist;
                // Both the broadcast's id and the stored playlist's id must match, since the
                // static field holds whichever playlist a manager wrote last.
                if (playlistId.equals(intent.getStringExtra(MANAGER_EXTRA_PLAYLIST_ID))
                        && loaded != null && playlistId.equals(loaded.id)) {
                    // Removing itself keeps a later load of the same playlist from restarting
                    // playback.
                    broadcaster.unregisterReceiver(this);
                    playlistLoadedReceiver = null;
                    setPlaylist(loaded);
                    play(index);
                }
            }
        };
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.registerReceiver(playlistLoadedReceiver, filter);
        // The receiver is registered before the intent is sent, so a manager that answers at once
        // is still heard.
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            error(getString(R.string.error_no_playlist));
        }
    }

    /** Plays the track at index, or the current one for an invalid index; resumes when paused. */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // An invalid index, such as the -1 of a command without EXTRA_TRACK_INDEX, keeps the
        // current selection.
        if (playlist.isValidIndex(index)) {
            playlist.select(index);
        }
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            return;
        }
        // Resuming needs the very object (==) that was paused; any other item, even an equal one,
        // starts over. If the player is still preparing, only the state changes and onPrepared
        // starts it.
        if (state == Playlist.PlayState.PAUSED && item == currentItem) {
            if (prepared) {
                player.start();
            }
            setState(Playlist.PlayState.PLAYING);
        } else {
            start(item);
        }
    }

    /** Starts item from its beginning in a new player; it plays once prepared. */
    private void start(AudioItem item) {
        // The old player goes first, which also clears prepared and stops position updates before
        // the new track's broadcasts.
        release();
        currentItem = item;
        broadcaster.sendBroadcast(broadcastIntent("TRACK_CHANGED"));
        Intent nowPlaying = broadcastIntent("NOW_PLAYING_TEXT_CHANGED");
        nowPlaying.putExtra("com.garvevik.war.extra.TITLE", getTitle());
        broadcaster.sendBroadcast(nowPlaying);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Looked up once per start; isStreaming reads it too, so a cached REMOTE track doesn't
        // count as streaming.
        cachedPath = item.type == AudioItem.TrackType.REMOTE
                ? AudioCacheService.getDownloadedPath(AUDIO_CACHE_FILENAME, item.url) : null;
        try {
            if (item.isAsset()) {
                String path = item.url;
                // Folder "music" and url "a.mp3" open the asset "music/a.mp3"; a null or empty
                // folder uses the url as it is.
                if (playlist.folder != null && !"".equals(playlist.folder)) {
                    path = playlist.folder + "/" + path;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                        afd.getLength());
                // MediaPlayer leaves closing a descriptor given to setDataSource to the caller,
                // who may close it once the call returns.
                afd.close();
            } else {
                // LOCAL is a path, REMOTE and LIVE_STREAM a URL: MediaPlayer takes either. A
                // REMOTE item that the screen's cache holds plays from its download.
                player.setDataSource(cachedPath != null ? cachedPath : item.url);
            }
            // prepareAsync returns at once; the PLAYING state set below is what makes onPrepared
            // start the track.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            // error has already stopped and broadcast STOPPED, so returning skips the PLAYING
            // state.
            error(getString(R.string.unable_to_play_track, getTitle()));
            return;
        }
        setState(Playlist.PlayState.PLAYING);
    }

    private void pause() {
        if (state == Playlist.PlayState.PLAYING) {
            // Before prepare only the state flips to PAUSED; onPrepared then leaves the player
            // idle until play resumes it.
            if (prepared) {
                player.pause();
            }
            setState(Playlist.PlayState.PAUSED);
        }
    }

    private void stop() {
        release();
        // With no current item, getPosition gives -1 and getTitle the no-track text.
        currentItem = null;
        setState(Playlist.PlayState.STOPPED);
    }

    private void release() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    /** Stops and tells the screens why: the message goes out with the ERROR broadcast. */
    private void error(String message) {
        // Stopping first sends STATE_CHANGED with STOPPED before the ERROR broadcast.
        stop();
        Intent intent = broadcastIntent("ERROR");
        intent.putExtra("com.garvevik.war.extra.ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(intent);
    }

    private void setState(Playlist.PlayState newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        Intent intent = broadcastIntent("STATE_CHANGED");
        intent.putExtra("com.garvevik.war.extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcaster.sendBroadcast(intent);
        // Removing any pending run before running once at once keeps a single chain; it reposts
        // only when the new state is PLAYING and the player is prepared.
        handler.removeCallbacks(positionUpdater);
        positionUpdater.run();
    }

    private Intent broadcastIntent(String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Set even when paused, so a later resume starts the player directly; the position chain
        // begins here because setState's run, made before prepare, did not repost.
        prepared = true;
        if (state == Playlist.PlayState.PLAYING) {
            mp.start();
            positionUpdater.run();
        }
    }

    /** The end of a track: the next follows the playlist's repeat rules, or playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            start(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        error(getString(R.string.unable_to_play_track, getTitle()));
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /** Takes playlist with the player's state; with auto-play on, its current track plays. */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The new playlist takes the player's current state; play(-1) keeps its current
            // selection and plays it.
            playlist.state = state;
            if (autoPlay) {
                play(-1);
            }
        }
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    String getPlayAction() {
        return "com.garvevik.war.audio.action.PLAY";
    }

    String getPauseAction() {
        return "com.garvevik.war.audio.action.PAUSE";
    }

    String getStopAction() {
        return "com.garvevik.war.audio.action.STOP";
    }

    String getPrevAction() {
        return "com.garvevik.war.audio.action.PREV";
    }

    String getNextAction() {
        return "com.garvevik.war.audio.action.NEXT";
    }

    /** The position in the track in milliseconds, or -1 without a track. */
    int getPosition() {
        if (!hasTrack()) {
            return -1;
        }
        return prepared ? player.getCurrentPosition() : 0;
    }

    boolean isPlaying() {
        return state == Playlist.PlayState.PLAYING;
    }

    boolean isPaused() {
        return state == Playlist.PlayState.PAUSED;
    }

    boolean isStopped() {
        return state == Playlist.PlayState.STOPPED;
    }

    boolean isStreaming() {
        // LIVE_STREAM tracks and REMOTE tracks without a cached download count as streaming.
        return hasTrack() && cachedPath == null && (currentItem.type == AudioItem.TrackType.REMOTE
                || currentItem.type == AudioItem.TrackType.LIVE_STREAM);
    }

    boolean hasTrack() {
        return currentItem != null;
    }

    String getTitle() {
        if (!hasTrack()) {
            return getString(R.string.no_track);
        }
        return currentItem.title != null && currentItem.title.length() > 0
                ? currentItem.title : currentItem.url;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    Playlist.PlayState getPlaylistState() {
        return state;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Without a playlist the mode is dropped, and getRepeatMode reports OFF.
            playlist.repeatMode = mode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Releases the player; nothing plays until the next play. */
    void reset() {
        // Same as stop, so STATE_CHANGED with STOPPED is broadcast too.
        stop();
    }
}
