/*
 * Runs playlist load, expand, save and cancel requests as an IntentService, handling queued
 * intents one at a time on its worker thread and reporting outcomes as local broadcasts. Each step
 * records a PlaylistStatus both in the status field and in private SharedPreferences, so the
 * static is* helpers can read progress from any ContextWrapper without the service instance. The
 * loaded or expanded playlist is kept in a static field shared through get/setCurrentPlaylist, and
 * EXPAND and SAVE work on whatever it holds. CANCEL is acted on in onStartCommand on the main
 * thread, so it can flag the active FileStore or Builder while a load or expansion is still
 * running.
 */
package com.garvevik.war;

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

public class Audio93778_PlaylistManager extends IntentService {

    /**
     * These are volatile because onDestroy and onStartCommand read them on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.FileStore loader;
    private volatile Playlist.Builder expander;
    /**
     * Set by CANCEL and never reset, so later LOAD and EXPAND intents handled by this instance are
     * reported as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Static so the playlist is kept across service instances, and readable by callers that hold
     * no reference to the service.
     */
    private static Playlist currentPlaylist;
    
    public Audio93778_PlaylistManager() {
        super("Audio93778_PlaylistManager");
    }
    
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(getActionPrefix()+"action.LOAD",
                null, context, Audio93778_PlaylistManager.class);
        i.putExtra(getParamPrefix()+"FILENAME", filename);
        // Zero turns off the age check in loadPlaylist, so a file of any age is accepted. An
        // intent without this extra gets a one-day limit instead.
        i.putExtra(getParamPrefix()+"MAX_AGE_MILLISECS", 0L);
        return i;
    }
    static PlaylistStatus readStatus(ContextWrapper ctxt) {
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctxt.getSharedPreferences(
                getPrefsName(), MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            // setStatus stores the enum name, which valueOf maps back. With no STATUS key the
            // result stays UNKNOWN.
            ps = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return ps;
    }
    public static String getActionPrefix() {
        return "com.garvevik.war.Audio93778.PlaylistManager.";
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static boolean isExpanding(ContextWrapper ctxt) {
        return readStatus(ctxt) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoading(ContextWrapper ctxt) {
        PlaylistStatus ps = readStatus(ctxt);
        // EXPANDING counts as loading here, just as it also counts in isSavingOrExpanding.
        return (ps == PlaylistStatus.LOADING) || (ps == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper ctxt) {
        PlaylistStatus ps = readStatus(ctxt);
        return (ps == PlaylistStatus.SAVING) || (ps == PlaylistStatus.EXPANDING);
    }

    private Playlist loadPlaylist(String filename,
            long maxAgeMilliSecs) {
        Playlist result = null;
        this.loader = new Playlist.FileStore();
        long t = 0;
        try {
            t = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled or failed load returns null with CANCELLED_LOADING or ERROR_LOADING.
            if (loader.isCancelled() || 
                loader.state == Playlist.FileStore.State.FAILED) {
                // The load was cancelled or did not succeed.
                result = null;
                setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING
                        : PlaylistStatus.ERROR_LOADING);
            } else {
                // This is the age of the stored file when the load began. Example: t 10,000 and
                // timestamp 4,000 give 6,000 ms, which a limit of 6,000 or more accepts and a
                // smaller one marks STALE. A timestamp later than t gives a negative age, which
                // only a non-positive limit accepts.
                final long ms = t - loader.timestamp;
                if ((maxAgeMilliSecs <= 0) || 
                    ((ms >= 0) && (ms <= maxAgeMilliSecs))) {
                    result = new Playlist(loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent sets
                    // currentPlaylist and broadcasts the result.
                    AudioService.onPlaylistLoaded(result);
                } else {
                    setStatus(PlaylistStatus.STALE);
                    result = null;
                }
            }
        } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if ((playlist != null) && (filename != null) && 
                !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // The new FileStore replaces loader, so onDestroy and CANCEL see the store doing the
            // save. onDestroy leaves it alone while status is SAVING.
            this.loader = new Playlist.FileStore(playlist);
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                saved = true;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // This covers a null playlist, a null or empty filename and a failed write. The error
        // broadcast leaves out the filename extra when the filename is null.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    /**
     * broadcastError and the PLAYLIST_NOT_LOADED broadcast read this field, so setStatus has to
     * run before them for the broadcast to carry the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                getPrefsName(), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // updated before the next step runs.
                ed.commit();
            }
        }
    }
    private static String getPrefsName() {
        return "com.garvevik.war.Audio93778.PlaylistManager";
    }
    private static String getParamPrefix() {
        return "com.garvevik.war.PlaylistManager.extra.";
    }
    private static String getBroadcastPrefix() {
        return "com.garvevik.war.Audio93778.PlaylistManager.broadcast.";
    }
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(getBroadcastPrefix()+"ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(getParamPrefix()+"STATUS", status.name());
        if (filename != null) {
            i.putExtra(getParamPrefix()+"FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra(getParamPrefix()+"PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(i);
    }
    private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction(getBroadcastPrefix()+"PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(getParamPrefix()+"FILENAME", filename);
        broadcaster.sendBroadcast(i);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running. Only a pending or running load or expansion is
        // cancelled here.
        if ((status != PlaylistStatus.SAVING) &&
            (loader != null     ) &&
           ((loader.state == Playlist.FileStore.State.PENDING) ||
            (loader.state == Playlist.FileStore.State.RUNNING))) {
            loader.state = Playlist.FileStore.State.CANCELLED;
        }
        if ((expander != null   ) &&
           ((expander.state == Playlist.Builder.State.PENDING) ||
            (expander.state == Playlist.Builder.State.RUNNING))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix()+"action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(
                        getParamPrefix()+"FILENAME");
                long maxAgeMilliSecs = intent.getLongExtra(
                        getParamPrefix()+"MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if ((filename != null) && !("".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation takes precedence even when loadPlaylist returned a playlist, so
                    // a late CANCEL discards the loaded result.
                    if ((cancelled   ) ||
                       ((loader != null) && 
                        (loader.isCancelled())) ||
                       ((expander != null) &&
                        (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(getBroadcastPrefix()+"PLAYLIST_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast so receivers calling
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        i.putExtra(getParamPrefix()+"FILENAME", filename);
                        i.putExtra(getParamPrefix()+"PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(i);
                    } else {
                        Intent i = new Intent();
                        i.setAction(getBroadcastPrefix()+"PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // status holds the value loadPlaylist left, such as NOT_FOUND, STALE or
                        // ERROR_LOADING, so receivers can tell why nothing was loaded.
                        i.putExtra(getParamPrefix()+"STATUS", status.name());
                        i.putExtra(getParamPrefix()+"FILENAME", filename);
                        broadcaster.sendBroadcast(i);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((getActionPrefix()+"action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    Playlist expandedPlaylist = null;
                    String playlistId = playlist.id;
                    // Each id defaults to 0 when the extra is absent. The ids name the parallel
                    // string arrays that are passed to addTracks.
                    int filesId = intent.getIntExtra(getParamPrefix()+"FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra(getParamPrefix()+"TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra(
                            getParamPrefix()+"DESCRIPTIONS_RES_ID", 0);
                    int typesId = intent.getIntExtra(getParamPrefix()+"TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(getParamPrefix()+"FILENAME");
                    // A null filename still passes this test. savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && 
                            intent.getBooleanExtra(
                                    getParamPrefix()+"SAVE_AFTER_EXPANDING", false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder is stored in expander before tracks are added, so a
                            // CANCEL arriving during the build can reach it through
                            // onStartCommand.
                            expander = new Playlist.Builder(playlist.id, playlist.title);
                            String[] files = res.getStringArray(filesId);
                            String[] titles = res.getStringArray(titlesId);
                            String[] descriptions = res.getStringArray(descriptionsId);
                            String[] types = res.getStringArray(typesId);
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.category = playlist.category;
                            expander.artwork = playlist.artwork;
                            expandedPlaylist = expander.addTracks(
                                    files, titles, descriptions, types).build();
                        }
                    }
                    // A builder cancelled while building is reported as CANCELLED_EXPANDING even
                    // if build returned a playlist.
                    if ((expander != null) &&
                            expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent i = new Intent();
                        i.setAction(getBroadcastPrefix()+"PLAYLIST_EXPANDED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The save below writes the expanded playlist, not the original one.
                        currentPlaylist = expandedPlaylist;
                        i.putExtra(getParamPrefix()+"PLAYLIST_ID", expandedPlaylist.id);
                        broadcaster.sendBroadcast(i);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix()+"action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(getParamPrefix()+"FILENAME");
                // savePlaylist replaces the SAVING status with SAVED or ERROR_SAVING and
                // broadcasts the matching result.
                savePlaylist(playlist, filename);
            } else if ((getActionPrefix()+"action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix()+"action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.FileStore.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed to super and queued, and onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
