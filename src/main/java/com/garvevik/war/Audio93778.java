/*
 * Shows a list of bundled sound tracks and plays them through a bound audio service, with
 * per-track context actions for ringtone, notification and alarm sounds, sharing, downloading,
 * cache control and track info. onCreate either asks a playlist manager service to load a saved
 * playlist or builds one from resource arrays; the manager answers with local broadcasts that
 * PlaylistManagerReceiver turns into the `playlist` field, a service sync and a list refresh.
 * onStart binds the player and cache services and registers the receivers, and onStop saves the
 * playlist and undoes those steps. The `playlist` field is shared by the activity, both service
 * connections, the receivers and CacheSyncTask, which reads it on a background thread. Track info
 * runs through two dialogs: the info menu item shows a progress dialog, its onPrepareDialog starts
 * a lookup, and the lookup's callback fills the trackInfo fields and shows the info dialog, with
 * those fields kept across recreation in the saved-instance bundle.
 */
package com.garvevik.war;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons, its own row-click listener and
 * its own context-menu builder; refreshList hands `this` to PlaylistAdapter for all three roles.
 * Context-menu items carry the row position as their item id and the action as their group id, and
 * onContextItemSelected decodes both.
 */
public class Audio93778 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean debug = true;

    /**
     * Position of this class in the activity_000_classes array, found once in onCreate. It stays
     * -1 when no entry matches, and it is only passed to ActivityTitles.getTitle to build the
     * share text when no track text is available.
     */
    int activityIndex = -1;

    /**
     * Static, so one helper is shared by every instance of this activity; here it only answers
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper sActivityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Last text shown in the track title view. It is stored even when the view cannot be found,
     * and it is written to the saved-instance bundle so that an error message from the player
     * survives a recreation.
     */
    private String statusText;
    /**
     * Set from the binder when the player connection comes up. onServiceDisconnected leaves it in
     * place and only onDestroy clears it, which is why each use checks it for null first.
     */
    private AudioService audioService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and playlist position held across the
     * asynchronous permission steps, since the rationale dialog, the system prompt and the
     * settings screen all answer through other callbacks. -1 in either means nothing is pending;
     * each exit path, granted or not, sets both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestItem = -1;
    private AudioCacheService audioCacheService;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlaybackType playbackType = PlaybackType.STREAM;
    /**
     * Created once by setRepeatMode and then reused, so repeated taps on the repeat indicator
     * replace the text of one toast instead of queueing several.
     */
    private Toast toast = null;
    /**
     * Dominant toolbar colour reported by the base activity; a -1 from the callback leaves the
     * previous value.
     */
    private int toolbarColor;

    private int uiOptionsA = -536870913;
    private int uiOptionsB = -536870913;
    /**
     * cacheBound and serviceBound follow the two connections. serviceBindRequested is set as soon
     * as bindService is called, before the connection arrives, so onStart and playTrackAt do not
     * bind twice and onStop still unbinds a bind that has not completed yet.
     */
    private boolean cacheBound;
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created anew each time the cache service connects and cancelled in onStop; its loops check
     * for cancellation between items.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for the info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads the scroll position of its scroll view.
     */
    private View trackInfoView;
    /**
     * Switches for the context-menu entries; each is checked both when the menu is built and again
     * when an item is chosen. The ringtone entry additionally needs a cellular radio, so it is
     * hidden on devices that report no phone type.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = false;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" key.
        return sActivityHelper.isParentReachable(this, "material");
    }

    // Whether the share item is shown as an action
    private boolean shareActionVisible = false;

    /**
     * True from the moment the info dialog is requested until its OK button or a cancel clears it;
     * saved and restored so the dialog content can be rebuilt after a recreation.
     */
    boolean showingTrackInfo;
    /**
     * Texts for the info dialog, filled by a lookup callback or by showTrackInfo. In
     * onPrepareDialog a null or empty value hides the matching heading, divider and text;
     * trackInfoScrollY restores the description's scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Tracks audio info task
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup, kept so the progress dialog's cancel and onDestroy can cancel it; each
     * completion path sets it back to null.
     */
    TrackInfoTask trackInfoTask;

    // Remembers whether blink indicator is visible
    private boolean blinkVisible = false;

    /**
     * Created when the activity is constructed, so it posts to the main thread; lookup callbacks
     * use it to reach the dialog methods.
     */
    private final Handler handler = new Handler();

    // Drives the blink of the time display
    private BlinkHandler blinker = new BlinkHandler(new Runnable() {

        // Blinks the current time indicator
        @Override
        public final void run() {
            // Each run flips the indicator: blinkVisible holds the state to show next, so
            // successive runs alternate between visible and invisible. Nothing happens while the
            // time view has not been looked up yet.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });


    /**
     * Bound from onStart through SoundboardService and from playTrackAt with the play intent;
     * onStop unbinds it when either the bound or the requested flag is set.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;

            // Give the service our playlist, or take over the service's matching playlist
            if (playlist != null && audioService != null) {
                // Three cases: an empty or missing service playlist takes ours; a service playlist
                // that matches ours replaces our field so both sides share one object and its
                // selection, and the adapter is pointed at it; any other playlist is left alone.
                // Auto-play is turned off in the first two cases so handing over the playlist does
                // not start sound by itself.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A track index from the launching intent wins over the generic auto-play flag;
                // both are cleared afterwards so a later reconnection does not play again. Neither
                // runs while no playlist exists yet; refreshList checks the same requests once a
                // playlist has been shown.
                if (autoPlayTrack >= 0) {
                    // Intent extra requested specific track
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Start first track
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its reference and serviceBindRequested
            // keeps its value, so onStart does not bind again while that flag is set.
            serviceBound = false;
        }
    };

    /**
     * playlistExpandable is true when a saved playlist exists; it decides whether onStop saves and
     * onRestart reloads. autoPlayPending asks for track 0 once the list and the service are both
     * ready. retainingInstance is set in onRetainCustomNonConfigurationInstance, which the
     * platform calls between onStop and onDestroy during a configuration change, so onDestroy and
     * onUserLeaveHint then leave playback running.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;

    // Shows a progress indicator on the refresh menu item while the playlist expands
    private void showRefreshMenu() {
        // When the menu item does not exist yet, the request is only recorded: onCreateOptionsMenu
        // sees progressWhenReady and calls this again once the refresh item has been found, and
        // the flag is cleared at that point.
        progressWhenReady = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a menu created later does not start the
     * progress view for an expansion that has already ended.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private boolean progressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; onCreateOptionsMenu removes it
     * otherwise. It is set when a saved playlist exists.
     */
    private boolean needRefreshAction;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;

    private Playlist playlist;
    private AudioCacheManager cacheManager;

    /**
     * The first name is the shared cache file selected on the cache service; the second is this
     * activity's own file, which AudioCacheLoader merges into the shared one and then deletes.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    private static final String AUDIO_CACHE_MERGE_FILENAME = "Audio93778_cache.dat";

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;

            // Select our cache file, saving any other cache that is currently open
            if (AUDIO_CACHE_FILENAME.length() > 0) {
                // If the service has no open map, ours is selected directly. If it has one under
                // another name: with no file name it is replaced by ours, passing true; with a
                // name it is registered and saved under that name first and only then ours is
                // selected, so the previous cache's entries are written before the switch. If ours
                // is already open nothing changes.
                if (audioCacheService.currentMap != null) {
                    if (!AUDIO_CACHE_FILENAME.equals(audioCacheService.currentFileName)) {
                        if (audioCacheService.currentFileName == null
                                || audioCacheService.currentFileName.length() <= 0) {
                            audioCacheService.selectCache(AUDIO_CACHE_FILENAME, true);
                        } else {
                            AudioCacheService.registerMap(
                                    audioCacheService.currentFileName,
                                    audioCacheService.currentMap
                            );
                            audioCacheService.saveCache(audioCacheService.currentFileName);
                            audioCacheService.selectCache(AUDIO_CACHE_FILENAME, false);
                        }
                    }
                } else {
                    audioCacheService.selectCache(AUDIO_CACHE_FILENAME, false);
                }
            }

            // Merge this activity's own cache file into the shared one
            // The per-activity cache file is handed to AudioCacheLoader with MERGE_AND_DELETE set.
            // This is skipped when the service already knows that file or has it open as the
            // current cache.
            if (AUDIO_CACHE_MERGE_FILENAME.length() > 0
                    && !AudioCacheService.wasNotFound(audioCacheService, AUDIO_CACHE_MERGE_FILENAME)
                    && !AUDIO_CACHE_MERGE_FILENAME.equals(audioCacheService.currentFileName)) {
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.garvevik.war.extra.FILENAME", AUDIO_CACHE_MERGE_FILENAME);
                intent.putExtra("com.garvevik.war.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }

            // The cache manager is published only after the cache has been selected, so the
            // adapter reads from the right file. If the adapter does not exist yet, refreshList
            // passes cacheManager when it creates it.
            cacheManager = audioCacheService;
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheManager(cacheManager);
            }
            // The activity field must be set before execute, because doInBackground reads the
            // playlist and both services through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio93778.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // cacheManager belongs with the cache connection and is dropped when it goes.
            cacheManager = null;
        }
    };

    /**
     * Builds the share text from the item's tags. For title "Rain", album "Storms", no artist and
     * year "1999" the inner text is "Rain (Storms, 1999)"; with only an artist it is "Rain
     * (artist)". Items with details get a space and their URL appended. Without a title the URL
     * alone is used, and a null item gives an empty inner text; in each case the result is
     * formatted through listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Format the "listening to" message

        String nowPlaying = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                nowPlaying = item.title;

                String partAlbum = item.album;
                String partArtist = item.artist;
                String partYear = item.year;
                boolean hasAlbum = partAlbum != null && partAlbum.length() > 0;
                boolean hasArtist = partArtist != null && partArtist.length() > 0;
                boolean hasYear = partYear != null && partYear.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying += " (";
                    if (hasAlbum) {
                        nowPlaying += partAlbum;
                        if (hasArtist) {
                            nowPlaying += ", " + partArtist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + partYear;
                        }
                    } else if (hasArtist) {
                        nowPlaying += partArtist;
                        if (hasYear) {
                            nowPlaying += ", " + partYear;
                        }
                    } else if (hasYear) {
                        nowPlaying += partYear;
                    }
                    nowPlaying += ")";
                }
                if (item.hasDetails()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.url;
                }
            } else if (item.url != null && item.url.length() > 0) {
                nowPlaying = item.url;
            }
        }

        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * The request is recorded first because both the rationale dialog and the system prompt answer
     * later, in the click listener and in onRequestPermissionsResult. When write access is already
     * granted the sound is set at once with the same 1, 2 or 3 mapping and the pending values are
     * cleared.
     */
    private void requestStoragePermission(int requestCode, int requestItem) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestItem = requestItem;
        if (ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) != PackageManager.PERMISSION_GRANTED
        ) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            ) {
                // Explain to the user why we need to write the file.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(
                                    final DialogInterface dialogInterface, final int which) {
                                // OK starts the system prompt with the stored request code, whose
                                // answer arrives in onRequestPermissionsResult; Cancel or any
                                // other button drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio93778.this,
                                                new String[]{
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestCode
                                        );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingRequestItem = -1;
                            }
                        }
                );
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        requestCode
                );
            }
        } else {
            // Already has the permission
            switch (requestCode) {
                case 1: // ringtone
                    setAsRingtone(requestItem, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2: // notification
                    setAsRingtone(requestItem, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: // alarm
                    setAsRingtone(requestItem, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestItem = -1;
        }
    }

    /**
     * Lower-cases the activity type and appends "_event", giving "soundboard_event".
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Selects the position in the playlist even when no service is bound, then, if the adapter has
     * an item there and the service is known, hands the playlist to the service and starts its
     * play action with TRACK_INDEX set. Precondition: recyclerView is set, which onCreate does. If
     * the player is not bound, the same play intent is also used to bind, with
     * serviceBindRequested set first so onStart does not bind again.
     */
    private void playTrackAt(int pos) {

        if (playlist != null) {
            playlist.select(pos);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(pos) : null;
        if (item != null) {

            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                intent.putExtra("com.garvevik.war.extra.TRACK_INDEX", pos);
                startService(intent);

                trackTitleView = null;  // looked up again when the status text is next set

                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                }
            }
        }

    }

    /**
     * Only a read-write mount counts; MEDIA_MOUNTED_READ_ONLY returns false here, unlike the
     * readability check in CacheSyncTask.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before API 23 there is no separate write-settings grant, so true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE reports a
     * device without a cellular radio.
     */
    private boolean hasCellRadio() {
        boolean hasCellRadio = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasCellRadio = false;
        }
        return hasCellRadio;
    }

    /**
     * Checks in order: writable external storage, a playlist, a valid index, not a live stream,
     * and, for the ringtone type only, a cellular radio; each failure shows a toast and stops.
     * Notification and alarm sounds are allowed without a radio. The item, the playlist folder and
     * the type go to SetRingtoneService, whose results are broadcast to SetRingtoneReceiver.
     */
    private void setAsRingtone(int pos, int ringtoneType) {

        if (!isExternalStorageMounted()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG
                    ).show();
                    return;
                }

                if (!hasCellRadio() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG
                    ).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.garvevik.war.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.garvevik.war.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.garvevik.war.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * One listener serves both buttons, telling them apart by `which`; back or an outside touch
     * goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener handler
            , DialogInterface.OnCancelListener cancelListener
    ) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * maxAgeMillisecs goes to the manager unchanged. Callers pass 0 or DAY_IN_MILLIS (24 hours).
     */
    private void startPlaylistLoad(long maxAgeMillisecs) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled in
        // PlaylistManagerReceiver; the latter leads to expandPlaylistFromResources.
        Intent intent = new Intent(
                "com.garvevik.war.Audio93778.PlaylistManager.action.LOAD",
                null,
                this,
                Audio93778_PlaylistManager.class
        );
        intent.putExtra(
                "com.garvevik.war.PlaylistManager.extra.FILENAME",
                "Audio93778_playlist.json"
        );
        intent.putExtra("com.garvevik.war.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Registers a playlist that carries only id, source, modes and owner class as the manager's
     * current playlist before starting it, so the manager fills that object from the four resource
     * arrays passed by id. SAVE_AFTER_EXPANDING makes the manager write the file itself, which is
     * why the EXPANDED branch of the receiver does not save. The refresh progress runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylistFromResources() {
        Intent intent = new Intent(
                "com.garvevik.war.Audio93778.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio93778_PlaylistManager.class
        );
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio93778/playlist_0";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio93778_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.garvevik.war.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio93778_track_files);
        intent.putExtra("com.garvevik.war.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio93778_track_titles);
        intent.putExtra("com.garvevik.war.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio93778_track_descriptions);
        intent.putExtra("com.garvevik.war.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio93778_track_types);
        intent.putExtra("com.garvevik.war.PlaylistManager.extra.FILENAME", "Audio93778_playlist.json");
        intent.putExtra("com.garvevik.war.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshMenu();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio93778_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Shows the service position on the seek bar and time label. A position of -1 means none: it
     * is still passed to the seek bar and the label reads 0:00. While the service is playing it
     * reposts itself on the seek bar every 1000 ms, so the loop ends by itself on pause or stop;
     * with no seek bar nothing is updated or reposted.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                } else {
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * True only when the service's playlist matches ours; the broadcast receiver and the prev and
     * next buttons use it to leave another activity's playback alone.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Resolves the cache-relative path through the cache service and checks the file; false when
     * the service is not connected or the path is null or empty. It is called from CacheSyncTask's
     * background thread.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * The task is recorded before the asset is opened so a cancel can reach it. With folder
     * "sounds" and url "a.mp3" the asset opened is "sounds/a.mp3". If openFd throws, the task
     * never starts, the lookup state is cleared so a restore does not retry it, and
     * ShowTrackInfoTask is posted so the user still gets a dialog.
     */
    private void startTrackInfoAssetTask(
            final AudioItem item, TrackInfoTask.Listener callback) {
        AssetInfoTask task = new AssetInfoTask(callback);
        trackInfoTask = task;
        try {
            // The playlist folder, if any, is prefixed to the asset path
            String url = item.url;
            String folder = playlist.folder;
            if (folder != null && !"".equals(folder)) {
                url = folder + "/" + url;
            }
            task.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
        } catch (IOException e) {
            e.printStackTrace();
            trackInfoTask = null;
            pendingTrackInfoItem = null;
            if (handler != null) {
                handler.post(new ShowTrackInfoTask(this, item));
            }
        }
    }

    /**
     * Local files need no descriptor, so the item URL goes straight to the task.
     */
    private void startTrackInfoLocalTask(AudioItem item, TrackInfoTask.Listener callback) {
        LocalInfoTask task = new LocalInfoTask(callback);
        trackInfoTask = task;
        task.execute(new String[]{item.url});
    }

    /**
     * URL whose stream lookup returned bad HTML, saved under "LastBad7Html". hasNewBadHtml is true
     * for any other non-null URL, so with lastBadHtml equal to the URL, onPrepareDialog shows the
     * dialog with empty stream data instead of looking it up again.
     */
    volatile String lastBadHtml;

    private boolean hasNewBadHtml(String url) {
        // Don't retry if previous attempt produced bad html
        return url != null && !url.equals(lastBadHtml);
    }

    // Shows the track info dialog after a lookup

    void showTrackInfo(final AudioItem item, final ShoutcastMetadata meta) {
        // The lookup state is cleared at once, since this may be reached from a task callback; the
        // dialog work itself is posted to the main-thread handler.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast = "";
                    // Identity comparison: the empty metadata passed by onPrepareDialog skips the
                    // stream section. Otherwise the station name follows the title after a blank
                    // line, and five entries are built, online or offline, current and unique
                    // listeners, peak, maximum and bitrate, separated by the platform line
                    // separator. Artist, album and year are cleared so those sections are hidden.
                    if (meta != null && meta != ShoutcastMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (meta.getStationName().length() > 0) {
                            trackInfoTitle += newline + newline + meta.getStationName();
                        }
                        shoutcast += getString(meta.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline
                        );
                        shoutcast += newline;
                        shoutcast += getString(R.string.metadata_current_listeners
                                , meta.currentListeners
                                , meta.uniqueListeners
                        );
                        shoutcast += newline;
                        shoutcast += getString(R.string.metadata_peak_listeners
                                , meta.peakListeners
                        );
                        shoutcast += newline;
                        shoutcast += getString(R.string.metadata_max_listeners
                                , meta.maxListeners
                        );
                        shoutcast += newline;
                        shoutcast += getString(R.string.metadata_bitrate
                                , meta.bitrate
                        );
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The dialog opens at its top; showingTrackInfo lets a recreation show it
                    // again.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * Cached lookup of the track title view. playTrackAt and onStop null it so the next
     * setStatusText finds the view again.
     */
    private TextView trackTitleView;

    /** Forgets the texts that the track info dialog showed. */
    void clearTrackInfo() {
        trackInfoTitle = null;
        trackInfoArtist = null;
        trackInfoAlbum = null;
        trackInfoYear = null;
        trackInfoShoutcast = null;
        trackInfoDescription = null;
    }

    /** The fields hold the info to show: the lookup is over, so a restore won't start it again. */
    void refreshTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /** The track info dialog opens at its top. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    // Sets the repeat mode for all players

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Applies the mode to the service and the playlist and writes it to shared preferences,
        // which getRepeatMode reads first, so the stored value wins over what a loaded playlist
        // carries. commit writes synchronously. The toast appears only for a non-empty message;
        // the options menu passes null, the repeat indicator passes text.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences(
                "com.garvevik.war.SoundBoardActivity",
                Context.MODE_PRIVATE
        );
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }

    }

    // Makes the service use the given playlist, keeping the current track selected in it
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service while keeping the service's current track selected.
        // With no service playlist it is simply set. Otherwise `playlist` is compared with the
        // service's playlist by identity or field by field; when they differ and the service
        // playlist does not match newPlaylist, the method returns without touching the service, so
        // another activity's playback continues.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                Playlist current = playlist;
                boolean same;
                if (current != servicePlaylist) {
                    same = current != null
                            && ObjectUtils.equal(servicePlaylist.name, current.name)
                            && ObjectUtils.equal(servicePlaylist.id, current.id)
                            && ObjectUtils.equal(servicePlaylist.description, current.description)
                            && ObjectUtils.equal(servicePlaylist.folder, current.folder)
                            && ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                            && ObjectUtils.equal(servicePlaylist.source, current.source)
                            && ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                            && ObjectUtils.equal(servicePlaylist.ownerClass, current.ownerClass)
                            && ObjectUtils.equal(servicePlaylist.items, current.items)
                            && ObjectUtils.equal(servicePlaylist.uri, current.uri);
                } else {
                    same = true;
                }
                if (!same) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is reused when it still points at the item being played;
                    // otherwise the played item is searched in newPlaylist by equals, then by URL
                    // ignoring case. For example, index 3 holding the played item selects 3; if
                    // index 3 holds another item and the played one is found at 5, 5 is selected;
                    // no match leaves -1, which isValidIndex rejects.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (currentItem.equals(newPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String url = currentItem.url;
                                if (newPlaylist.items != null && url != null) {
                                    int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (url.equalsIgnoreCase(newPlaylist.items.get(n).url)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.select(index);
                    }
                }
                // The service's playback state is copied into the new object before it replaces
                // the old one in the service.
                newPlaylist.state = audioService.getPlaylistState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Ignores every broadcast while the player holds another playlist. State changes redraw the
     * whole list so each row's play indicator updates, position changes update the seek bar and
     * time label, and errors go to the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Do nothing if our playlist isn't in the player
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.garvevik.war.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.garvevik.war.extra.STATE");
                intent.getIntExtra("com.garvevik.war.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.garvevik.war.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // 0 is used when the position extra is absent.
                    int position = intent.getIntExtra("com.garvevik.war.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                }
            } else if ("com.garvevik.war.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.garvevik.war.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * The view is looked up lazily because playTrackAt and onStop clear the cached reference.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int dominantColor, final int alternateColor) {
        // -1 is treated as no colour and keeps the earlier value.
        if (dominantColor != -1) {
            toolbarColor = dominantColor;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.garvevik.war.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.garvevik.war.SetRingtoneService.ERROR".equals(action)) {
            }

        }
    }

    /**
     * Reacts to the playlist manager's results. For LOADED and EXPANDED, playerIsOurs is decided
     * against the old playlist before it is replaced, and the repeat and shuffle modes are read
     * first and reapplied so the activity's modes override those stored with the playlist. The new
     * playlist is synced to the service, shown, and for LOADED saved again. NOT_LOADED falls back
     * to building from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            boolean playerIsOurs = false;

            if ("com.garvevik.war.Audio93778.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist))
                ) {
                    playerIsOurs = true;
                }
                // Always get these and apply them again
                Playlist.RepeatMode prevRepeatMode = getRepeatMode();
                Playlist.ShuffleMode prevShuffleMode = getShuffleMode();
                // Only a non-null playlist from the manager replaces ours; with null the broadcast
                // changes nothing.
                Playlist currentPlaylist = Audio93778_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    // An idle player, or one whose playlist matched the old list, is given the new
                    // object directly, even when syncServicePlaylist returned without setting it.
                    if (playerIsOurs) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                return;
            }

            if ("com.garvevik.war.Audio93778.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylistFromResources();
                return;
            }

            if ("com.garvevik.war.Audio93778.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist))
                ) {
                    playerIsOurs = true;
                }
                Playlist.RepeatMode prevRepeatMode = getRepeatMode();
                Playlist.ShuffleMode prevShuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio93778_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (playerIsOurs) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // Ends the refresh progress started by expandPlaylistFromResources.
                hideRefreshMenu();
                return;
            }

            // Only the ERROR broadcast reaches the status check; SAVED has no effect. Only the
            // ERROR_EXPANDING status hides the progress, and valueOf throws
            // IllegalArgumentException for a status name the enum does not hold.
            if (!"com.garvevik.war.Audio93778.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.garvevik.war.Audio93778.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.garvevik.war.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Creates the adapter on first use, with this activity for all three listener roles and the
     * current cache manager, or points the existing one at the playlist; then restores the saved
     * scroll. Requested playback starts only when the service is stopped, or paused on another
     * playlist, since && binds tighter than ||. For example, autoPlayTrack 2 with the service
     * paused on this playlist plays nothing, but the request is still cleared.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist);
            adapter.setCacheManager(cacheManager);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending request the method returns here and autoPlayPending keeps its
                // value.
                if (!autoPlayPending) {
                    return;
                }
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int pos) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (pos < 0) {
            return;
        }
        playTrackAt(pos);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int pos) {
        // Group ids Menu.FIRST to Menu.FIRST + 3 are 1 to 4, matching the ringtone, notification,
        // alarm and share cases of onContextItemSelected; the row position travels as the item id.
        // A position outside the playlist produces an empty menu.
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasCellRadio()) {
                menu.add(
                        Menu.FIRST,
                        pos,
                        Menu.NONE,
                        R.string.audio_context_menu_ringtone
                );
            }
            if (notificationMenuEnabled) {
                menu.add(
                        Menu.FIRST + 1,
                        pos,
                        Menu.NONE,
                        R.string.audio_context_menu_notification_sound
                );
            }
            if (alarmMenuEnabled) {
                menu.add(
                        Menu.FIRST + 2,
                        pos,
                        Menu.NONE,
                        R.string.audio_context_menu_alarm_sound
                );
            }
            if (shareMenuEnabled) {
                menu.add(
                        Menu.FIRST + 3,
                        pos,
                        Menu.NONE,
                        R.string.audio_context_menu_share
                );
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Return from the write-settings screen: if the grant now exists and a request is pending,
        // the flow continues with the storage permission step; otherwise the pending request is
        // dropped. Each request code still reaches the base class afterwards.
        if (requestCode == REQUEST_CAN_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestItem != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRequestItem);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        // Play hands our playlist to the service even when another one was loaded, then starts the
        // current selection, or index 0 without a playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                intent.putExtra(
                        "com.garvevik.war.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0
                );
                intent.putExtra("com.garvevik.war.extra.PLAYER_TYPE", 1);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
            return;
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(
                        new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()
                        )
                );
            }
            return;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(
                        new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()
                        )
                );
            }
            return;
        } else if (id == R.id.prev) {
            // When our playlist is playing, the service moves to the previous track; otherwise
            // only the local selection moves and the list is redrawn, without starting sound. Next
            // works the same way below.
            if (isPlayingThisPlaylist()) {
                startService(
                        new Intent(
                                audioService.getPrevAction(),
                                null,
                                this,
                                audioService.getClass()
                        )
                );
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(
                        new Intent(
                                audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass()
                        )
                );
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode =
                    getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                            ? Playlist.ShuffleMode.SHUFFLE
                            : Playlist.ShuffleMode.SEQUENTIAL;
            getString(
                    mode == Playlist.ShuffleMode.SHUFFLE ? R.string.audio_shuffle_is_on
                            : R.string.audio_shuffle_is_off
            );
            return;
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, OFF and reports the new mode in a toast; an enum
            // value outside these three returns without change.
            Playlist.RepeatMode mode = getRepeatMode();
            String modeText;
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    modeText = getString(R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    modeText = getString(R.string.repeating_all_songs);
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    modeText = getString(R.string.repeat_is_off);
                    break;
                default:
                    return;
            }
            setRepeatMode(mode, modeText);
            return;
        }
    }

    /**
     * The item id is the row position and the group id the action; -1 and unknown groups go to the
     * base class. For the three sound types the chain is: write-settings screen if needed, then
     * onActivityResult, then requestStoragePermission, then onRequestPermissionsResult, then
     * setAsRingtone. A disabled entry still counts as handled and returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int pos = item.getItemId();
        if (pos != -1) {
            switch (item.getGroupId()) {
                case 1: // ringtone
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, pos);
                        } else {
                            requestSettingsPermission(1, pos);
                        }
                    }
                    break;
                case 2: // notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, pos);
                        } else {
                            requestSettingsPermission(2, pos);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, pos);
                        } else {
                            requestSettingsPermission(3, pos);
                        }
                    }
                    break;
                case 4: // share
                    if (shareMenuEnabled) {

                        // Share this item

                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(pos);
                            if (audioItem != null) {

                                // Same fallback as the options menu: an empty text uses the
                                // activity title found through activityIndex.
                                String nowPlaying = buildNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            ActivityTitles.getTitle(this, activityIndex));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(
                                    this, R.string.error_no_playlist, Toast.LENGTH_LONG
                            ).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                // Skips missing, unplayable and live items. Two PendingIntents are built with
                // fresh ids from NotificationIds: the play intent, carrying track index, player
                // type, playlist id, manager prefix and title, and inside it a load intent for the
                // saved playlist file. Distinct request codes keep the platform from returning an
                // earlier PendingIntent that still holds older extras. The play intent goes with
                // the download, directly to a bound cache service or as extras of a DOWNLOAD
                // intent.
                case 11: // download and play

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem == null || !audioItem.isPlayable() || audioItem.type.isLiveStream()) {
                            break;
                        }

                        int queryId = NotificationIds.nextId();
                        Playlist callerPlaylist = playlist;
                        String callerTitle = audioItem.title;

                        // Intent to auto-play item

                        Intent playIntent = new Intent(
                                "com.garvevik.war.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class
                        );
                        playIntent.putExtra("com.garvevik.war.extra.TRACK_INDEX", pos);
                        playIntent.putExtra("com.garvevik.war.extra.PLAYER_TYPE", 1);
                        if (callerPlaylist != null) {
                            playIntent.putExtra(
                                    "com.garvevik.war.extra.PLAYLIST_ID",
                                    callerPlaylist.id
                            );
                        }
                        playIntent.putExtra(
                                "com.garvevik.war.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio93778_PlaylistManager.getActionPrefix()
                        );
                        if (callerTitle != null && !callerTitle.isEmpty()) {
                            playIntent.putExtra("com.garvevik.war.extra.TITLE", callerTitle);
                        }

                        // Intent to reload playlist if necessary
                        Intent loadIntent = Audio93778_PlaylistManager
                                .createLoadIntent(
                                        this,
                                        "Audio93778_playlist.json"
                                );

                        playIntent.putExtra(
                                "com.garvevik.war.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        NotificationIds.nextId(),
                                        loadIntent,
                                        0
                                )
                        );

                        PendingIntent playPendingIntent = PendingIntent.getService(
                                this,
                                queryId,
                                playIntent,
                                0
                        );

                        if (playPendingIntent != null) {

                            if (audioCacheService != null) {
                                audioCacheService.download(
                                        audioItem.url,
                                        false,
                                        true,
                                        playPendingIntent
                                );
                            } else {
                                Intent dlIntent = new Intent(
                                        "com.garvevik.war.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                dlIntent.putExtra(
                                        "com.garvevik.war.extra.FROM_URI",
                                        audioItem.url
                                );
                                dlIntent.putExtra(
                                        "com.garvevik.war.extra.AUTOPLAY",
                                        true
                                );
                                dlIntent.putExtra(
                                        "com.garvevik.war.extra.AUTOPLAY_INTENT",
                                        playPendingIntent
                                );
                                startService(dlIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();

                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                    break;
                // Same filter as download-and-play, but AUTOPLAY is false and no play intent is
                // attached.
                case 12: // download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem == null || !audioItem.isPlayable() || audioItem.type.isLiveStream()) {
                            break;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.downloadWithDefaults(audioItem.url);
                        } else {
                            Intent intent = new Intent(
                                    "com.garvevik.war.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            intent.putExtra(
                                    "com.garvevik.war.extra.FROM_URI",
                                    audioItem.url
                            );
                            intent.putExtra(
                                    "com.garvevik.war.extra.AUTOPLAY",
                                    false
                            );
                            startService(intent);
                        }
                    }
                    break;
                case 13: // cancel download
                    // Cancelling needs the bound service because it reads the current map; only
                    // QUEUED or DOWNLOADING entries are cancelled, and the request goes to
                    // FileDownloader with the URL, the current time and the open cache file name.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            if (audioCacheService.currentMap != null && url != null && url.length() > 0) {
                                CacheItem.State state = audioCacheService.currentMap.getState(url);
                                if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                                    Intent cancelIntent = new Intent(
                                            "com.garvevik.war.FileDownloader.action.CANCEL",
                                            null,
                                            audioCacheService.getApplicationContext(),
                                            FileDownloader.class
                                    );
                                    cancelIntent.putExtra("com.garvevik.war.extra.FROM_URI", url);
                                    cancelIntent.putExtra("com.garvevik.war.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                    cancelIntent.putExtra("com.garvevik.war.extra.AUDIO_CACHE_FILENAME",
                                            audioCacheService.currentFileName);
                                    audioCacheService.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both start the row, like a row click.
                case 14: // play
                case 15:
                    playTrackAt(pos);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // pause
                    // Pause and stop act only when the service holds our playlist and the row is
                    // selectable; auto-play is turned off so the service does not continue by
                    // itself.
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(
                                audioService.getPlaylist()
                        ) && playlist.isSelectable(pos)
                        ) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            );
                            startService(intent);
                        }
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(
                                audioService.getPlaylist()
                        ) && playlist.isSelectable(pos)
                        ) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            );
                            startService(intent);
                        }
                    }
                    break;
                case 18: // reset cached item
                    // With our playlist in the player, the player is also reset before the cached
                    // size is set to 0; otherwise only the size is reset, and only with a bound
                    // cache service. The list is redrawn when anything changed.
                    if (audioService != null && playlist != null) {
                        boolean needsRefresh = false;
                        if (playlist.matches(
                                audioService.getPlaylist()
                        ) && playlist.isSelectable(pos)
                        ) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.reset();
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getItemUrl(pos), 0);
                            }
                            needsRefresh = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getItemUrl(pos), 0);
                                needsRefresh = true;
                            }
                        }
                        if (needsRefresh) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes directly through a bound cache service, otherwise through a DELETE
                // intent that starts it.
                case 19: // remove file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.url);
                            } else {
                                Intent intent = new Intent(
                                        "com.garvevik.war.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra(
                                        "com.garvevik.war.extra.FROM_URI",
                                        audioItem.url
                                );
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Only records the item and shows the progress dialog; the lookup itself starts in
                // onPrepareDialog for that dialog.
                case 6: // info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * OK opens the system screen for this package's write-settings grant; its result returns to
     * onActivityResult under REQUEST_CAN_WRITE_SETTINGS. Cancel, other buttons and dismissal drop
     * the pending request.
     */
    private void requestSettingsPermission(int requestCode, final int requestItem) {
        pendingRequestCode = requestCode;
        pendingRequestItem = requestItem;

        // Explain to the user why we need to write the settings.
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.garvevik.war"));
                                startActivityForResult(intent, REQUEST_CAN_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestItem = -1;
                    }
                }
        );
    }

    /**
     * Sets up the list, finds the activity index, restores dialog and status state, reads the
     * auto-play extra, then obtains a playlist: while the manager is busy only flags are set and
     * its broadcast arrives once onStart has registered the receiver; with a saved playlist a load
     * is requested; otherwise a playlist is built from resources and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio93778_activity_title);

        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        // For example, package "com.garvevik.war" and entry "Audio93778" give
        // "com.garvevik.war.Audio93778". The index stays -1 when no entry matches. It picks the
        // title used as the share fallback.
        if (activityIndex == -1) {
            // Find this activity's position in the list of activity classes
            String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
            int currentTarget = -1;
            final String currentClassName = getClass().getName();
            final String currentActivityCode = getPackageName() + ".";
            int numClasses = activityClasses.length;
            for (int i = 0; i < numClasses; ++i) {
                String classCodeName = currentActivityCode + activityClasses[i];
                if (currentClassName.equals(classCodeName)) {
                    currentTarget = i;
                    break;
                }
            }
            activityIndex = currentTarget;
        }

        boolean trackInfoPending = false;

        // Keys mirror onSaveInstanceState. A restored pending item means a lookup was running,
        // which changes the load age below; the status text is reapplied to the view.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no particular track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Reset so nothing plays until a request sets it.
        autoPlayPending = false;

        // Check if playlist loaded

        if (Audio93778_PlaylistManager.isLoading(this)) {
            // On a fresh start the flags are derived from the saved file; after a recreation the
            // restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasSavedPlaylist(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio93778_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        } else {

            // Not loading, so load the saved playlist if there is one

            playlistExpandable = Playlist.hasSavedPlaylist(this);
            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAgeMillisecs = 0L;

                // While the info dialog is showing or a lookup is pending, 0 is passed. Otherwise
                // DAY_IN_MILLIS (24 hours) is passed.
                if (!showingTrackInfo && !trackInfoPending) {
                    maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;
                }

                startPlaylistLoad(maxAgeMillisecs);
            } else {

                // No saved playlist found, so build one from resources now

                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Built synchronously from the four resource arrays. playlistExpandable stays
                // false on this path, so onStop does not save this playlist and onRestart does not
                // reload it.
                builder.id = "Audio93778/playlist_0";
                builder.origin = Playlist.PlaylistBuilder.Origin.RESOURCES;
                Resources resources = getResources();
                String[] trackFiles = resources.getStringArray(R.array.Audio93778_track_files);
                String[] trackTitles = resources.getStringArray(R.array.Audio93778_track_titles);
                String[] trackDescriptions = resources.getStringArray(R.array.Audio93778_track_descriptions);
                String[] trackTypes = resources.getStringArray(R.array.Audio93778_track_types);
                builder.setTracks(trackFiles, trackTitles, trackDescriptions, trackTypes);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = this.getClass()
                        .getName();
                playlist = builder.build();

                refreshList();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        // Remember the rotation so playback isn't stopped by an orientation change
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Recorded so onPause can tell a rotation from leaving the screen.
        if (display != null) {
            initialRotation = display.getRotation();
        }

    }

    /**
     * Each dialog is created once and then prepared by onPrepareDialog every time it is shown. OK
     * and cancel on the info dialog clear showingTrackInfo so a recreation does not reopen it.
     * Cancelling the progress dialog cancels a running lookup and clears its state.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info,
                        null
                );

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(
                                    final DialogInterface dialogInt,
                                    final int which
                            ) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(
                                    final DialogInterface dialogInt
                            ) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                return dialog;

            case DIALOG_GETTING_TRACK_INFO:

                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }

    }

    /**
     * Share appears as an action only when shareActionVisible; otherwise it is removed. The
     * refresh item is kept only when a saved playlist exists, and a progress request made before
     * the menu existed is replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            this.refreshMenuItem = menu
                    .findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshMenu();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    /**
     * Stops playback unless the activity is being recreated, cancels the lookup and clears
     * references before the base class runs.
     */
    @Override
    public void onDestroy() {
        // Stop playback unless the activity is only being recreated
        if (audioService != null
                && !retainingInstance
                && audioService.isPlaying()) {

            startService(
                    new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    )
            );
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Prefers the player: its title, unless empty or equal to the no_track text, then the
            // URL of items with details. Without a player track the current playlist item is used;
            // an empty result falls back to the activity title.
            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.hasDetails()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += nowPlayingItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            ActivityTitles.getTitle(this, activityIndex));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                handled = true;
                }

                break;
            // The scroll is saved first so refreshList can restore the same row after the
            // expansion.
            case R.id.refresh:
                saveListScroll();
                expandPlaylistFromResources();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Repeat items count as handled only with a playlist; without one they fall through to
            // the base class.
            case R.id.repeat_mode_off:
                handled = false;
                Playlist.RepeatMode mode;
                if (playlist != null) {
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                handled = false;
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                handled = false;
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                handled = false;
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;

            case R.id.shuffle_mode_off:
                handled = false;
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        // Anything not handled here is offered to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Playback stops when the screen is left, except when the rotation differs from the one
     * recorded in onCreate. For example, created at ROTATION_0 and paused at ROTATION_90 counts as
     * a rotation and keeps playing. The list scroll is saved in both cases.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Stop playback when leaving, but not when the screen is only rotating
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int currentRotation = display.getRotation();
                if (initialRotation == currentRotation) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
        }

        saveListScroll();
        retainingInstance = false;
    }

    /**
     * For the info dialog each section, artist, album, year, stream data and description, is shown
     * with its heading and divider only when its text is non-empty and hidden with GONE otherwise;
     * a missing title shows track_has_no_title. For the progress dialog the lookup for
     * pendingTrackInfoItem starts here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Content is written only while the dialog is meant to show and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textTitle = trackInfoView
                        .findViewById(R.id.title_text);
                if (textTitle != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textTitle.setText(trackInfoTitle);
                    } else {
                        textTitle.setText(getString(R.string.track_has_no_title));
                    }
                }

                View viewArtistTitle = trackInfoView.findViewById(R.id.artist_heading);
                View viewArtistLines = trackInfoView.findViewById(R.id.artist_line);
                TextView textArtist = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (viewArtistTitle != null) {
                        viewArtistTitle.setVisibility(View.VISIBLE);
                    }
                    if (viewArtistLines != null) {
                        viewArtistLines.setVisibility(View.VISIBLE);
                    }
                    if (textArtist != null) {
                        textArtist.setText(trackInfoArtist);
                        textArtist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewArtistTitle != null) {
                        viewArtistTitle.setVisibility(View.GONE);
                    }
                    if (viewArtistLines != null) {
                        viewArtistLines.setVisibility(View.GONE);
                    }
                    if (textArtist != null) {
                        textArtist.setVisibility(View.GONE);
                    }
                }

                View viewAlbumTitle = trackInfoView.findViewById(R.id.album_heading);
                View viewAlbumLines = trackInfoView.findViewById(R.id.album_line);
                TextView textAlbum = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (viewAlbumTitle != null) {
                        viewAlbumTitle.setVisibility(View.VISIBLE);
                    }
                    if (viewAlbumLines != null) {
                        viewAlbumLines.setVisibility(View.VISIBLE);
                    }
                    if (textAlbum != null) {
                        textAlbum.setText(trackInfoAlbum);
                        textAlbum.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewAlbumTitle != null) {
                        viewAlbumTitle.setVisibility(View.GONE);
                    }
                    if (viewAlbumLines != null) {
                        viewAlbumLines.setVisibility(View.GONE);
                    }
                    if (textAlbum != null) {
                        textAlbum.setVisibility(View.GONE);
                    }
                }

                View viewYearTitle = trackInfoView.findViewById(R.id.year_heading);
                View viewYearLines = trackInfoView.findViewById(R.id.year_line);
                TextView textYear = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (viewYearTitle != null) {
                        viewYearTitle.setVisibility(View.VISIBLE);
                    }
                    if (viewYearLines != null) {
                        viewYearLines.setVisibility(View.VISIBLE);
                    }
                    if (textYear != null) {
                        textYear.setText(trackInfoYear);
                        textYear.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewYearTitle != null) {
                        viewYearTitle.setVisibility(View.GONE);
                    }
                    if (viewYearLines != null) {
                        viewYearLines.setVisibility(View.GONE);
                    }
                    if (textYear != null) {
                        textYear.setVisibility(View.GONE);
                    }
                }

                View viewShoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
                View viewShoutcastLines = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView textShoutcast = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (viewShoutcastTitle != null) {
                        viewShoutcastTitle.setVisibility(View.VISIBLE);
                    }
                    if (viewShoutcastLines != null) {
                        viewShoutcastLines.setVisibility(View.VISIBLE);
                    }
                    if (textShoutcast != null) {
                        textShoutcast.setText(trackInfoShoutcast);
                        textShoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewShoutcastTitle != null) {
                        viewShoutcastTitle.setVisibility(View.GONE);
                    }
                    if (viewShoutcastLines != null) {
                        viewShoutcastLines.setVisibility(View.GONE);
                    }
                    if (textShoutcast != null) {
                        textShoutcast.setVisibility(View.GONE);
                    }
                }

                View viewDescriptionTitle = trackInfoView.findViewById(R.id.description_heading);
                View viewDescriptionLines = trackInfoView.findViewById(R.id.description_line);
                TextView textDescription = trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (viewDescriptionTitle != null) {
                        viewDescriptionTitle.setVisibility(View.VISIBLE);
                    }
                    if (viewDescriptionLines != null) {
                        viewDescriptionLines.setVisibility(View.VISIBLE);
                    }
                    if (textDescription != null) {
                        textDescription.setText(trackInfoDescription);
                        textDescription.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the text has been laid out; it
                            // restores the position saved in onSaveInstanceState.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView
                                            .scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                    }
                } else {
                    if (viewDescriptionTitle != null) {
                        viewDescriptionTitle.setVisibility(View.GONE);
                    }
                    if (viewDescriptionLines != null) {
                        viewDescriptionLines.setVisibility(View.GONE);
                    }
                    if (textDescription != null) {
                        textDescription.setVisibility(View.GONE);
                    }
                }

            }

        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Look up the track info in the background
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams get a stream metadata lookup unless their URL last produced bad
                // HTML, in which case the dialog shows with empty metadata. Other items read tags,
                // from an asset descriptor or from a local path.
                if (item.type.isLiveStream()) {

                    if (hasNewBadHtml(item.url)) {
                        // The item stays pending while the task runs, so a recreation during the
                        // lookup saves it and the restored progress dialog starts the lookup
                        // again.
                        pendingTrackInfoItem = item;
                        ShoutcastLookupTask task = new ShoutcastLookupTask(
                                new TrackInfoCallback(this, item), new UnableToGetInfoTask(this)
                        );
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(
                                item,
                                ShoutcastMetadata.empty()
                        );
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoTask.Listener listener =
                            new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfoLoaded(String title, String artist, String album, String year) {
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    // An empty title from the tags falls back to the playlist
                                    // title; stream data is blanked so its section is hidden.
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            };
                    if (item.isAsset()) {
                        startTrackInfoAssetTask(item, listener);
                    } else {
                        startTrackInfoLocalTask(item, listener);
                    }
                }
            } else if (this.handler != null) {
                // With no item to look up the progress dialog is removed in a posted task, after
                // preparation has finished.
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu item for the current mode; the default branch covers OFF.
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                MenuItem checkedItem = null;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedItem = repeatModeMenu.findItem(R.id.repeat_mode_single);
                        break;

                    case ALL_TRACKS:
                        checkedItem = repeatModeMenu.findItem(R.id.repeat_mode_all);
                        break;

                    default:
                        checkedItem = repeatModeMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 set the sound only when the first result is a grant; a denial does nothing
        // further. The pending values are cleared for every code afterwards.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRequestItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only with a saved playlist: the manager's last status decides, EXPANDED expanding again
        // from resources and SAVED reloading with a 24-hour age; other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Audio93778_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the coming onDestroy as part of a recreation so it leaves playback running.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is written only when a lookup runs, so its presence tells onCreate that
        // a lookup was in progress.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while the info dialog shows;
        // otherwise the key is absent and onCreate reads 0.
        if (showingTrackInfo && null != trackInfoView) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The rest binds the player through SoundboardService with player type 1 unless bound or
        // already requested, binds the cache service, and registers three local receivers. Each
        // receiver is created only when its field is null, so it is registered once per start;
        // onStop unregisters and nulls them.
        playbackType = PodcastPreferences.getPlaybackType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent(
                    "com.garvevik.war.soundboard.action.START",
                    null,
                    this,
                    SoundboardService.class
            );
            intent.putExtra("com.garvevik.war.extra.PLAYER_TYPE", 1);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvevik.war.broadcast.STATE_CHANGED");
            filter.addAction("com.garvevik.war.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garvevik.war.broadcast.POSITION_CHANGED");
            filter.addAction("com.garvevik.war.broadcast.TRACK_CHANGED");
            filter.addAction("com.garvevik.war.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvevik.war.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garvevik.war.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvevik.war.Audio93778.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garvevik.war.Audio93778.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garvevik.war.Audio93778.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garvevik.war.Audio93778.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garvevik.war.Audio93778.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves only when a saved playlist exists and the manager is not already saving or
        // expanding.
        if (playlistExpandable && !Audio93778_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A requested bind is unbound too, since bindService has already registered the
        // connection.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // The adapter drops the cache manager together with the connection.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheManager(null);
            }
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so they are looked up again after the next start.
        trackTitleView = null;

        seekBar = null;

        hideRefreshMenu();
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving through Home or a similar user action stops playback, unless the activity is
        // being recreated.
        if (audioService != null
                && !retainingInstance
                && audioService.isPlaying()
        ) {
            startService(
                    new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    )
            );
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The stored preference comes first; loadRepeatMode returns OFF when nothing is stored, so the
     * playlist and service fallbacks apply only when it returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Normal case is playlist set for this activity
        Playlist.RepeatMode mode = loadRepeatMode();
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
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

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs =
                getSharedPreferences("com.garvevik.war.SoundBoardActivity", Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * -1 until onCreate reads the display rotation.
     */
    private int initialRotation = -1;
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private TextView currentTimeView;
    /**
     * Track index from the AutoPlayTrack extra; -1 means none.
     */
    private int autoPlayTrack = -1;
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Request code matched in onActivityResult for the write-settings screen.
     */
    private static final int REQUEST_CAN_WRITE_SETTINGS = 50;
    private SeekBar seekBar;

    /**
     * Reads the activity-private listIndex value, 0 when absent.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (null != prefs) {
            int firstVisibleIndex = prefs.getInt("listIndex", 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(firstVisibleIndex);
            }
        }
    }

    private void saveListScroll() {
        if (null != layoutManager) {
            // NO_POSITION, for example with an empty list or no fully visible row, is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putInt("listIndex", index);
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist is set as the manager's current playlist before the service starts, so the
     * manager writes this object.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.garvevik.war.Audio93778.PlaylistManager.action.SAVE",
                null,
                this,
                Audio93778_PlaylistManager.class
        );
        intent.putExtra("com.garvevik.war.PlaylistManager.extra.FILENAME", "Audio93778_playlist.json");
        Audio93778_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Runs on a background thread and reads the activity's playlist and services through
         * `activity`. It reconciles each item's cache entry with the files on storage and, when a
         * player is connected, with what it is playing, and returns whether any entry changed;
         * onPostExecute then redraws the list. The loops stop early once onStop cancels the task.
         */
        Audio93778 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                boolean storageReadable;
                // A read-only mount still counts as readable because only file existence is
                // checked.
                if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)
                        && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState)) {
                    storageReadable = false;
                } else {
                    storageReadable = true;
                }
                // Checked once per run; queued downloads are restarted only when a network is
                // available.
                boolean connected = NetworkChecker.isNetworkAvailable();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playingThisPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // When another playlist is playing, AudioItem.empty() is used as the
                        // current item; no row is then treated as current, because the state
                        // checks below also require playingThisPlaylist.
                        currentItem = AudioItem.empty();
                    }
                    int size = activity.playlist.size();
                    changed = false;
                    for (int n = 0; n < size && !isCancelled(); n++) {
                        AudioItem item = activity.playlist.getItem(n);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrent;
                            // URLs are compared after normalizeUrl and ignoring case; a null URL
                            // on either side means not current.
                            if (currentItem != null && item.url != null && currentItem.url != null) {
                                isCurrent = AudioItem.normalizeUrl(item.url)
                                        .equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.url));
                            } else {
                                isCurrent = false;
                            }
                            if (activity.audioCacheService.isItemCached(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A downloaded entry whose file is gone, or whose storage is
                                // unreadable, is marked unsaved; an entry in DOWNLOADED state
                                // without the flag is marked saved if its file exists and reset to
                                // NONE otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(storageReadable && activity.cachedFileExists(cacheItem.path))) {
                                        activity.audioCacheService.markItemSaved(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (storageReadable && activity.cachedFileExists(cacheItem.path)) {
                                        activity.audioCacheService.markItemSaved(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.State state = cacheItem.state;
                                // Queued playable non-live items are handed to the downloader
                                // again; a PLAYING or STREAMING entry that is not the current
                                // track of our playlist is set to STOPPED.
                                if (connected && state == CacheItem.State.QUEUED) {
                                    if (item.isPlayable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadWithDefaults(item.url);
                                    }
                                } else if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes the player's state: STREAMING or PLAYING while
                            // playing, PAUSED when paused; a stopped player leaves the entry as it
                            // is.
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.State newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.State.STREAMING;
                                    } else {
                                        newState = CacheItem.State.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.State.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks run; play states are left untouched.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int n = 0; n < size && !isCancelled(); n++) {
                        AudioItem item = activity.playlist.getItem(n);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.isItemCached(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (storageReadable && activity.cachedFileExists(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.audioCacheService.markItemSaved(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.State.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && activity.cachedFileExists(cacheItem.path)) {
                                        activity.audioCacheService.markItemSaved(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.State.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the task was not cancelled and something changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
