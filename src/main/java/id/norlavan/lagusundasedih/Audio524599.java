package id.norlavan.lagusundasedih;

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
 * The three listener interfaces route the control-bar buttons, row taps and row long-presses back
 * into this activity: buttons go through onClick, taps through onTrackClick and playTrack, and
 * long-presses build a context menu whose choices come back through onContextItemSelected.
 */
public class Audio524599
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * Static, so one NavigationHelper is shared by every instance of this screen;
     * isParentReachable is its only user here.
     */
    private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();

    /**
     * Set only by onToolbarSwatchReady when it gets a colour other than -1, and used there as the
     * background of the music controls.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several paths
     * compare it with the no_track string to decide whether a new title may overwrite it, and it
     * survives recreation through the StatusText key.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; onServiceDisconnected
     * only lowers serviceBound.
     */
    private AudioService audioService;
    /**
     * Each of the three receiver fields is non-null exactly while its receiver is registered:
     * onStart creates and registers it only when null, and onStop unregisters it and sets it back
     * to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return value in onStart and again in onServiceConnected, so onStop
     * unbinds only when a bind was accepted.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A new task is created on every cache-service connection; onStop cancels it so it does not
     * touch a stopped activity's views.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog for dialog 2; onPrepareDialog and onSaveInstanceState look up the
     * row views and scroll view inside it.
     */
    protected View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view. onSaveInstanceState reads it from
     * the live view, and onPrepareDialog reapplies it once the description row is laid out; a
     * fresh lookup resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 shows. A null or empty field hides its heading,
     * divider line and text view, so a lookup that only clears artist, album and year shows just
     * title, stream details and description.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being looked up. Non-null means the progress dialog 3 is pending;
     * it is saved as a parcelable so a recreated activity reopens the flow, and it is cleared when
     * the lookup finishes or is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata lookup, kept so cancelling dialog 3 or destroying the activity can
     * cancel it.
     */
    InfoTask trackInfoTask;
    /**
     * volatile, so a value written on one thread is seen by the UI thread; hasNewTrackInfo
     * compares live-stream uris with it, and it survives recreation.
     */
    volatile String lastTrackInfoUrl;
    /**
     * True when Playlist.needsExpansion says the resource tracks must be expanded through the
     * playlist manager; it decides whether onStop saves the playlist and whether onRestart reloads
     * or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * True only for a first creation that did not come from a notification. The first place able
     * to play (onServiceConnected or refreshPlaylistAdapter) starts track 0 once and clears it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu runs, and null again when the refresh item is removed because
     * needRefreshAction is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress should be visible; when set while refreshMenuItem is still
     * null, onCreateOptionsMenu replays showRefreshAction once the item exists. Saved across
     * recreation.
     */
    private boolean progressRunning;
    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is up; its OK button and cancel listener clear it, and it survives
     * recreation so the dialog can be rebuilt.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. When the service already holds a matching playlist,
     * onServiceConnected replaces this with the service's instance, so both then share one object
     * and its current index.
     */
    private Playlist playlist;
    private CacheListener cacheListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not resolved yet; onCreate fills it from AppBranding, and it is passed to the share
     * tag when no track text is available.
     */
    int accentColor = -1;
    /**
     * pendingRequestCode and pendingRequestArg hold a set-as request (code 1, 2 or 3 and the
     * playlist index) while a permission prompt or the settings screen is open; -1 in both means
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused, so showToast changes its text and shows it again
     * instead of building a new one each time.
     */
    private Toast toast = null;
    /**
     * Both colours keep these defaults until applyThemeColors replaces them. Text and control
     * buttons use toolbarIconColor; the shuffle and repeat indicators use activeTintColor in their
     * idle state.
     */
    private int toolbarIconColor = 0xdfffffff;
    private int activeTintColor = 0xdfffffff;
    /**
     * serviceBinding is raised when bindService is requested and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is set, so a
     * request that has not connected yet is still released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These option flags gate the ringtone, notification, alarm and share menu entries and the
     * share action; none is reassigned in this class.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    /**
     * The visibility the blink runnable applies on its next tick; it flips after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the main thread, which lets
     * showTrackInfo be called from lookup callbacks.
     */
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Index from the AutoPlayTrack intent extra, -1 for none. It takes precedence over
     * autoPlayPending and is reset to -1 once consumed.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playerServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service instance; get() may yield null, which
            // is why the code below checks audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so the seek bar reflects the
            // service's current playlist first; updateIndicators at the end refreshes shuffle and
            // repeat afterwards.
            updateSeekBarAndState();

            // A service left paused on this playlist resumes the blinking time label that onStop
            // turned off.
            if ((audioService != null) && (isPlayingCurrent()) && (audioService.getState() == AudioService.PlayerState.Paused)) {
                startBlinking();
            }

            // support special case of loading prev playlist and service already existing
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already plays a matching playlist, its instance is adopted
                    // so the activity, the adapter and the service all read the same current index
                    // and player state.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the new playlist from the service
                        playlist = servicePlaylist;
                        // Each hand-over of a playlist to the service in this class resets
                        // startIndex to 0 and turns autoplay off, as done here.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Replace the adapter's playlist with the new one
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // Remind service of current playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Handle 'play track' intent OR autoPlay pending
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // autoPlay once on this playlist
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is lowered; audioService keeps its reference, and onStart will bind
            // again when this is false and serviceBinding is false.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service reference comes from the same kind of binder as the player
            // service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // The current cache file is chosen before the per-screen cache file is merged into it,
            // so CacheSyncTask then runs against the merged state.
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio524599_cache.dat");
            // A fresh task each time because an AsyncTask can execute only once; owner is set
            // before execute because doInBackground reads everything through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio524599.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Dropping the listener here ties its lifetime to the connection.
            Audio524599.this.cacheListener = null;
        }
    };

    // toggles the visibility of the current time while paused
    private BlinkScheduler blinkTimer = new BlinkScheduler(new Runnable() {
        @Override
        public final void run() {
            // The label is looked up lazily by setCurrentTime; until then a tick changes nothing,
            // not even the blink phase.
            if (Audio524599.this.currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

                // Flipped after applying, so with blinkVisible starting false the first tick hides
                // the time, the second shows it, and so on.
                Audio524599.this.blinkVisible = (!Audio524599.this.blinkVisible);
            }
        }
    });

    /**
     * Polls the service once a second while it plays. The runnable reschedules itself on the seek
     * bar only while isPlaying is true, so the loop ends by itself on pause or stop;
     * updateSeekBarAndState and the Playing broadcast start it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();

                String timeString;
                // -1 is the service's value for no known position; the label then reads 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeString = TimeFormatter.format(position);
                }
                else {
                    seekBar.setProgress(position);
                    timeString = "0:00";
                }
                setCurrentTime(timeString);

                if (audioService.isPlaying()) {
                    // Posting on the seek bar ties the callback to that view's message queue;
                    // onStop drops the seekBar field, which stops later ticks at the null check.
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one item. With a title it appends the non-empty album, artist and
     * year in parentheses, then the uri when hasLink is true; without a title it uses the uri
     * alone. Example: title Song, no album, artist A, year 1999 gives Song (A, 1999). The result
     * is always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);

                // Each present part after the first is preceded by a comma and space, so album
                // Best, artist A, no year gives Song (Best, A).
                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }

                        if (haveYear) {
                            title += ", " + year;
                        }
                    }
                    else if (haveArtist) {
                        title += artist;

                        if (haveYear) {
                            title += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }

                // A link is added after a space because a plain text share has no other field for
                // it.
                if (item.hasLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                description = title;
            }
            else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    description = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * The request is stored first so that onRequestPermissionsResult and onActivityResult can
     * resume it. Request codes 1, 2 and 3 map to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION
     * and TYPE_ALARM.
     */
    private void handleSetAsPermission(int requestCode, int playlistIndex) {
        // Stored before any prompt so that onRequestPermissionsResult, which only receives the
        // request code, can still find the playlist index.
        this.pendingRequestCode = requestCode;
        this.pendingRequestArg = playlistIndex;

        // This branch runs only when storage access is not granted yet.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Android returns true here after the user has refused this permission before, so the
            // app explains the request first with its own dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                // The same listener serves both buttons. Any other button,
                                // like a cancel, drops the pending request.
                                switch (id) {
                                    default:
                                        Audio524599.this.pendingRequestCode = -1;
                                        Audio524599.this.pendingRequestArg = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored request code is reused as the permission
                                        // request code, so onRequestPermissionsResult maps 1, 2 or
                                        // 3 back to the same ringtone type.
                                        ActivityCompat.requestPermissions(Audio524599.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio524599.this.pendingRequestCode
                                        );
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Audio524599.this.pendingRequestCode = -1;
                                        Audio524599.this.pendingRequestArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio524599.this.pendingRequestCode = -1;
                                Audio524599.this.pendingRequestArg = -1;
                            }
                        }
                );
            }
            else {
                // Request the permission
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode
                );
            }
            // The set-as action continues asynchronously in onRequestPermissionsResult; nothing
            // more happens here.
            return;
        }

        // Permission is already granted, so the action runs now; an unknown request code does
        // nothing and only clears the pending pair.
        switch (requestCode) {
            default:
                break;

            case 1:
                setAsRingtoneOrSound(playlistIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsRingtoneOrSound(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsRingtoneOrSound(playlistIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        // The pending pair is cleared after a synchronous run so a later settings return does not
        // repeat it.
        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
    }

    /**
     * maxAgeMilliseconds is passed through to the playlist manager. onCreate uses 0 while
     * restoring a dialog and DAY_IN_MILLIS (24 h) otherwise. The answers are among the broadcasts
     * PlaylistManagerReceiver listens for.
     */
    private void requestPlaylistLoad(long maxAgeMilliseconds) {
        // The playlist manager runs as a started service; its answer comes back as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, the latter leading
        // PlaylistManagerReceiver to expand the playlist.
        Intent loadPlaylistIntent = new Intent(
                "id.norlavan.lagusundasedih.Audio524599.PlaylistManager.action.LOAD",
                null, this,
                Audio524599_PlaylistManager.class);

        loadPlaylistIntent.putExtra(
                "id.norlavan.lagusundasedih.PlaylistManager.extra.FILENAME",
                "Audio524599_playlist.json");
        loadPlaylistIntent.putExtra(
                "id.norlavan.lagusundasedih.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);

        startService(loadPlaylistIntent);
    }

    /**
     * Callback target of every metadata lookup. The task fields are cleared at once, and the view
     * work is posted to uiHandler so it runs on the main thread whatever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata result) {
        // when done, reset to null
        trackInfoTask = null;
        trackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // remove getting-info dialog
                    removeDialog(3);

                    String description;

                    // Compared by reference with TrackMetadata.empty(); any other result is treated
                    // as stream metadata.
                    if ((result != null) && (result != TrackMetadata.empty())) {
                        String lineBreak = System.getProperty("line.separator");

                        // Now-playing text from the stream goes under the item title after a blank
                        // line.
                        if (result.getNowPlaying().length() > 0) {
                            Audio524599.this.trackInfoTitle = item.title + lineBreak + lineBreak + result.getNowPlaying();
                        }
                        else {
                            Audio524599.this.trackInfoTitle = item.title;
                        }

                        int statusString;

                        // Any non-zero online value counts as online.
                        if (result.online != 0) {
                            statusString = R.string.metadata_status_online;
                        }
                        else {
                            statusString = R.string.metadata_status_offline;
                        }

                        // The stream block is five lines joined by the platform line separator:
                        // status, current and unique listeners, peak, maximum and bitrate.
                        description = Audio524599.this.getString(statusString) + lineBreak;
                        description += Audio524599.this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineBreak;
                        description += Audio524599.this.getString(R.string.metadata_peak_listeners, result.peakListeners) + lineBreak;
                        description += Audio524599.this.getString(R.string.metadata_max_listeners, result.maxListeners) + lineBreak;
                        description += Audio524599.this.getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        Audio524599.this.trackInfoTitle = item.title;
                        description = "";
                    }
                    Audio524599.this.trackInfoShoutcast = description;
                    // The lookup provides no artist, album or year, so these fields are blanked
                    // and onPrepareDialog hides their rows.
                    Audio524599.this.trackInfoArtist = "";
                    Audio524599.this.trackInfoAlbum = "";
                    Audio524599.this.trackInfoYear = "";
                    Audio524599.this.trackInfoDescription = item.description;

                    // Show result of metadata
                    Audio524599.this.trackInfoScrollY = 0;
                    Audio524599.this.showingTrackInfo = true;
                    // showDialog(2) triggers onPrepareDialog, which copies the fields set above
                    // into the dialog's views.
                    Audio524599.this.showDialog(2);

                    Audio524599.this.hasNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * Blanks the info fields before a lookup's result fills them.
     */
    static void clearTrackInfo(Audio524599 page) {
        page.trackInfoTitle = "";
        page.trackInfoArtist = "";
        page.trackInfoAlbum = "";
        page.trackInfoYear = "";
        page.trackInfoShoutcast = "";
        page.trackInfoDescription = "";
    }

    /**
     * Shows the info fields in the info dialog's views while it is up: showDialog(2) runs
     * onPrepareDialog on the dialog again, which is already showing.
     */
    static void updateTrackInfoText(Audio524599 page) {
        if (page.showingTrackInfo && page.trackInfoView != null) {
            page.showDialog(2);
        }
    }

    /**
     * Puts the info dialog back to its start, scrolled to the top.
     */
    static void resetTrackInfoDialog(Audio524599 page) {
        page.trackInfoScrollY = 0;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // The indicator lives in the inflated music controls, so it can be missing when the stub
        // did not inflate.
        ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);

        if (indicatorShuffle != null)
            switch (shuffleMode) {
                // Sequential and any other mode draw the shuffle icon in activeTintColor; shuffle
                // switches to toolbarIconColor, so the colour difference shows the mode.
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
    }

    /**
     * Applies a shuffle mode to the activity playlist, the service's playlist, the indicator and
     * the shared preferences, then optionally shows msg.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String msg) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;

            // Switching to shuffle reorders the playlist immediately; switching to sequential only
            // changes the mode field.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        // update service
        Playlist serviceList = null;
        if (this.audioService != null) {
            serviceList = this.audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist != null) {
                    // A service list for which hasSameTracks matches the activity playlist, which
                    // was just shuffled, is not shuffled a second time.
                    if (!serviceList.hasSameTracks(this.playlist)) {
                        serviceList.shuffle();
                    }
                }
                else {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        final SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // Stored as the enum name, which getSavedShuffleMode turns back with valueOf;
                // commit writes synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Options-menu callers pass null, so only the indicator button shows a toast.
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Off and any other mode use the plain repeat icon in activeTintColor; all tracks uses the
     * plain icon in toolbarIconColor; one track swaps in the repeat-one icon in toolbarIconColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);

        if (indicatorRepeat != null) {
            switch (repeatMode) {
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int highlightColor = ThemeAttrs.getColor(this, R.attr.colorPrimary);
                    indicatorRepeat.setColorFilter(highlightColor);
                    indicatorRepeat.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service first, then to the activity playlist, the indicator and
     * the REPEAT_MODE preference.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String msgString) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        final SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((msgString != null) && (msgString.length() > 0)) {
            showToast(msgString);
        }
    }

    /**
     * The same click listener serves OK and Cancel, so callers switch on the button id; the cancel
     * listener covers back-press and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button appears only when playing and the service holds this screen's playlist;
        // otherwise the play button shows, so exactly one of the two is visible when both exist.
        boolean showPauseButton = (isPlaying && isPlayingCurrent());

        // Play button
        if (playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Pause button
        if (pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isCachedFileAvailable(String fileName) {
        // False when the cache service is not bound or the name is null or empty; otherwise the
        // answer is whether the file exists at the service's cache path.
        return (audioCacheService != null)
                && (fileName != null)
                && (fileName.length() > 0)
                && (new File(audioCacheService.getCachePath(fileName))).exists();
    }

    /**
     * True for any non-null uri that differs from lastTrackInfoUrl. With lastTrackInfoUrl null,
     * every non-null uri counts as new.
     */
    private boolean hasNewTrackInfo(String url) {
        return ((url != null) &&
                !url.equals(this.lastTrackInfoUrl));
    }

    /**
     * Always shows the explanation first. OK opens the system screen for granting write-settings
     * access to this package with request code 50, and onActivityResult resumes the pending
     * request from there; any other outcome clears it.
     */
    private void handleWriteSettingsPermission(int permissionRequest, int playlistIndex) {
        this.pendingRequestCode = permissionRequest;
        this.pendingRequestArg = playlistIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            default:
                                Audio524599.this.pendingRequestCode = -1;
                                Audio524599.this.pendingRequestArg = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen is targeted at this app through a package:
                                // uri.
                                settingsIntent.setData(Uri.parse("package:id.norlavan.lagusundasedih"));
                                startActivityForResult(settingsIntent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio524599.this.pendingRequestCode = -1;
                                Audio524599.this.pendingRequestArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio524599.this.pendingRequestCode = -1;
                        Audio524599.this.pendingRequestArg = -1;
                    }
                }
        );
    }

    /**
     * Hands the loaded playlist to the service, keeping the current track when the service plays a related playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                // Runs before the comparisons below, which rely on playlists being loaded.
                Playlist.ensureLoaded();

                // When the service already holds the activity's current playlist instance, its
                // index needs no carrying over.
                if (!oldPlaylist.isSameAs(this.playlist)) {
                    // A service playing an unrelated playlist keeps it: the method returns without
                    // handing over the new one.
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = oldPlaylist.getCurrentIndex();

                    // The old current index is kept if it still points at the service's current
                    // item. Otherwise the service's item is searched in the new playlist, first
                    // with indexOf and then by uri; for example, if the old index is 3 but the
                    // service now plays an item found at 5 in the new list, index becomes 5.
                    if ((index == -1) || (!AudioItem.isSameTrack(oldPlaylist.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem newItem = audioService.getCurrentItem();

                        if (newItem != null) {
                            index = newPlaylist.indexOf(newItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(newItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // hasIndex rejects -1 and out-of-range values, so the new playlist keeps its
                    // own current index when no match was found.
                    if (newPlaylist.hasIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied so the new playlist reports playing or
                // paused correctly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (this.toast == null) {
                // Created with empty text once and reused for every later message.
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    private void applyThemeColors(int overrideToolbarColor) {
        // -1 means take the accent colour of the theme referenced by toolbar_theme; any other
        // value comes from onToolbarSwatchReady.
        if (overrideToolbarColor == -1) {
            // use toolbar color from theme
            int resId = ThemeAttrs.resolveResId(this, R.attr.toolbar_theme);

            if (resId != 0) {
                this.toolbarIconColor = ThemeAttrs.accentColor(ThemeAttrs.themedContext(this, resId));
            }
        }
        else {
            this.toolbarIconColor = overrideToolbarColor;
        }

        // activeTintColor starts equal to the icon colour and is replaced by the themed tint when
        // toolbar_theme resolves, giving the indicators a colour distinct from the buttons.
        this.activeTintColor = this.toolbarIconColor;
        int resId = ThemeAttrs.resolveResId(this, R.attr.toolbar_theme);

        if (resId != 0) {
            this.activeTintColor = ThemeAttrs.tint(ThemeAttrs.themedContext(this, resId), this.toolbarIconColor);
        }

        // Buttons and time labels take the icon colour; the shuffle and repeat indicators take the
        // tint, and updateShuffleIndicator and updateRepeatIndicator later switch them per mode.
        ImageView playBtn = findViewById(R.id.play);
        if (playBtn != null)
            playBtn.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseBtn = findViewById(R.id.pause);
        if (pauseBtn != null)
            pauseBtn.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);

        TextView title = findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(this.toolbarIconColor);

        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(this.toolbarIconColor);

        ImageView prevBtn = findViewById(R.id.prev);
        if (prevBtn != null)
            prevBtn.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);

        ImageView nextBtn = findViewById(R.id.next);
        if (nextBtn != null)
            nextBtn.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);

        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(this.toolbarIconColor);
    }

    /**
     * Checked in order: external storage mounted, playlist present, index valid, not a live
     * stream, then a phone for ringtones only. ringtoneType must be TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM, because getTypeLabel throws for anything else.
     */
    private void setAsRingtoneOrSound(final int playlistIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem = null;

                if (this.playlist.hasIndex(playlistIndex)) {
                    audioItem = this.playlist.getItem(playlistIndex);
                }

                if (audioItem != null) {
                    // A live stream cannot become a ringtone or sound; the message names the
                    // requested type through getTypeLabel.
                    if (audioItem.source.isLive()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    else if (!hasCellularPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    else {
                        // Start Set Ringtone Service
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);

                        setRingtoneIntent.putExtra(
                                "id.norlavan.lagusundasedih.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        setRingtoneIntent.putExtra(
                                "id.norlavan.lagusundasedih.SetRingtoneService.AUDIO_FOLDER",
                                this.playlist.audioFolder);
                        // destination type
                        setRingtoneIntent.putExtra(
                                "id.norlavan.lagusundasedih.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);

                        startService(setRingtoneIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String timeString) {
        // Lazily looked up and cached; onStop does not clear this one.
        if (totalTimeView == null) {
            this.totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
            totalTimeView.setText(timeString);
    }

    /**
     * Makes trackIndex current on the activity playlist, hands the playlist to the service and
     * sends it a start intent with TRACK_INDEX. The item is looked up through the adapter, so
     * nothing plays when there is no adapter or no item at that index.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null)
            this.playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();

        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        if ((item != null) && (this.audioService != null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);

            Intent intent = new Intent(this.audioService.getStartAction(), null, this, this.audioService.getClass());
            intent.putExtra("id.norlavan.lagusundasedih.extra.TRACK_INDEX", trackIndex);

            startService(intent);
            // Dropping the cached title view makes the next updateSeekBarAndState take the
            // service's track title.
            this.trackTitleView = null;

            // Binding with the same intent creates the connection if needed; serviceBinding stops
            // onStart from binding a second time, and onServiceConnected then refreshes the seek
            // bar.
            if (!serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.playerServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBarAndState();
            }
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null)
            this.currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private static String getEventKey() {
        return "audio_event";
    }

    /**
     * Throws IllegalArgumentException for any type but TYPE_RINGTONE, TYPE_NOTIFICATION and
     * TYPE_ALARM, so request codes must be mapped before calling.
     */
    private String getTypeLabel(int ringtoneType) {
        // Only the three RingtoneManager types reach a label; anything else falls into the default
        // branch and throws.
        int strRes = 0;
        switch (ringtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_RINGTONE:
                strRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                strRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                strRes = R.string.alarm_sound;
                break;
        }

        return getString(strRes);
    }

    private void setTrackTitle(String trackName) {
        // statusText is updated even when the view is missing, so the title can be restored after
        // recreation.
        this.statusText = trackName;
        if (trackTitleView == null)
            this.trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(trackName);
    }

    /**
     * Restart playlist, loading possibly new version from source, if any.
     */
    private void expandPlaylist() {
        // Starts a fresh expansion: an empty playlist with the storage key, modes and id is handed
        // to the manager through its static slot, then the EXPAND intent names the resource arrays
        // to expand from and asks for a save afterwards. The answer arrives as PLAYLIST_EXPANDED
        // or ERROR, both of which hide the refresh progress shown here.
        Intent expandPlaylistIntent = new Intent("id.norlavan.lagusundasedih.Audio524599.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio524599_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.storageKey = "Audio524599/playlist_2";
        builder.updatePolicy = Playlist.UpdatePolicy.AUTOMATIC;
        // Shuffle and repeat come from the saved preferences, so a refresh keeps the user's modes.
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The playlist id is this class's name, the same id the non-expanding path in onCreate
        // uses.
        builder.playlistId = getClass().getName();

        Audio524599_PlaylistManager.setCurrentPlaylist(builder.build());

        expandPlaylistIntent.putExtra(
                "id.norlavan.lagusundasedih.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio524599_track_files);
        expandPlaylistIntent.putExtra(
                "id.norlavan.lagusundasedih.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio524599_track_titles);
        expandPlaylistIntent.putExtra(
                "id.norlavan.lagusundasedih.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio524599_track_descriptions);
        expandPlaylistIntent.putExtra(
                "id.norlavan.lagusundasedih.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio524599_track_types);
        expandPlaylistIntent.putExtra(
                "id.norlavan.lagusundasedih.PlaylistManager.extra.FILENAME",
                "Audio524599_playlist.json");

        expandPlaylistIntent.putExtra(
                "id.norlavan.lagusundasedih.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(expandPlaylistIntent);
        showRefreshAction();
    }

    /**
     * Refresh playlist to or from adapter
     */
    private void refreshPlaylistAdapter() {
        // Creates the adapter on first use and afterwards only swaps in the current playlist, then
        // restores the saved scroll position and runs any pending autoplay.
        if (recyclerView == null) {
            // can't do anything without recyclerView
            return;
        }

        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter playlistAdapter = new PlaylistAdapter(
                    // context, onClickListener, onContextClickListener, playlist, row layout
                    this, this, this, this.playlist, R.layout.audio_list_row_audio524599);

            recyclerView.setAdapter(playlistAdapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // The scroll position saved by saveListPosition under listIndex is applied after each
        // adapter change.
        restoreListPosition();

        // Autoplay needs the service; without it the same checks run in onServiceConnected.
        if ((this.playlist != null) && (this.audioService != null)) {
            if (autoPlayTrack >= 0) {
                // Auto-play runs while nothing plays, or when the service is paused on a
                // playlist that isSamePlaylist rejects.
                final boolean serviceIsSamePlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !serviceIsSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when nothing was started, so a later refresh does not retry and a
                // paused service on this playlist is left alone.
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayPending) {
                    return;
                }
                final boolean serviceIsSamePlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());

                // autoPlay once on this playlist
                if (audioService.isStopped() || (audioService.isPaused() && !serviceIsSamePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * The file name is not tied to this class, so the shuffle and repeat modes stored here are
     * shared with any code that opens the same name.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("id.norlavan.lagusundasedih.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Because getSavedRepeatMode supplies OFF when nothing is stored, the playlist and service
     * fallbacks below apply only when getPrefs yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

        if (shuffleMode == null) {
            // If activity has a playlist, get that shuffleMode, if no playlist,
            // use service to get it (regardless if service is tracking activity playlist or not).
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();

        // valueOf throws IllegalArgumentException for a stored string that is not a constant name,
        // so only enum names may be written under REPEAT_MODE.
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();

        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private void restoreListPosition() {
        // getPreferences is this activity's own file, separate from the shared one used for
        // shuffle and repeat; listIndex defaults to the top row.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 comes back when no row is completely visible, for example when one tall row fills
            // the list; position 0 is stored instead.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        // Player state and current track are saved along with the scroll position
                        // whenever a playlist exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            // Only the bar and the label are reset; maximum and total time keep their values.
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private boolean isPlayingCurrent() {
        // True only when a bound service holds a playlist that isSamePlaylist matches with this
        // screen's, which gates transport commands, broadcasts and the pause button.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // From Android M on, writing system settings needs the user's grant through
        // Settings.System.canWrite; older versions always allow it.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasCellularPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A device with no telephony service object counts
        // as a phone, so the ringtone option stays offered.
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        // A read-only mount does not count.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Show the refresh progress, or remember to show it once the action exists.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        // progressRunning is true only when the menu item does not exist yet; onCreateOptionsMenu
        // then calls this again, which expands the new item and sets it back to false.
        progressRunning = refreshMenuItem == null;
    }

    /**
     * Hide the refresh progress
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressRunning = false;
    }

    /**
     * Re-finds the seek bar on every call because onStop clears the field. When the service does
     * not hold this playlist, the controls show an idle state; otherwise maximum, position, total
     * time and title come from the service, the one-second poll starts while playing, and a fresh
     * change listener is installed.
     */
    private void updateSeekBarAndState() {
        SeekBar seekBar = findViewById(R.id.seekbar);

        this.seekBar = seekBar;
        if (seekBar != null) {
            // This idle branch also covers a service not connected yet; onServiceConnected calls
            // this method again.
            if ((audioService == null) || (!isPlayingCurrent())) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // recyclerView is set in onCreate and read here without a check, so this must not
                // run before onCreate has found it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The service title replaces the current one only when the title view is not
                // cached, no status is set, or the status is no_track, so an error message or
                // now-playing text is left in place.
                if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                    setTrackTitle(audioService.getTrackTitle());
                }

                int position = audioService.getPosition();

                String timeString;
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeString = TimeFormatter.format(position);
                }
                else {
                    seekBar.setProgress(0);
                    timeString = "0:00";
                }
                setCurrentTime(timeString);

                // -1 means an unknown duration, shown as 0:00.
                int duration = audioService.getDuration();
                if (duration != -1) {
                    timeString = TimeFormatter.format(duration);
                }
                else {
                    timeString = "0:00";
                }
                setTotalTime(timeString);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek. The label follows the thumb even when the
                    // service plays another playlist, but the seek is sent only when it plays this
                    // one.
                    if ((fromUser) && (audioService != null)) {
                        if (isPlayingCurrent()) {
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
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        final Intent startService = new Intent("id.norlavan.lagusundasedih.Audio524599.PlaylistManager.action.SAVE", null, this, Audio524599_PlaylistManager.class);

        startService.putExtra("id.norlavan.lagusundasedih.PlaylistManager.extra.FILENAME", "Audio524599_playlist.json");

        // Put playlist to be saved into the static var in service
        Audio524599_PlaylistManager.setCurrentPlaylist(this.playlist);

        startService(startService);    // save it in background
    }

    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void stopBlinking() {
        // Visibility is forced back on so a blink stopped mid-cycle does not leave the time
        // hidden; when the label was never found, the timer is left running.
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles click on recycler view item
     */
    @Override
    public final void onTrackClick(int index) {
        // Negative indexes are dropped before playTrack.
        if (index < 0)
            return;

        playTrack(index);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu group encodes the action and the item id the playlist index, which
     * onContextItemSelected decodes: 6 is track info, 1 ringtone (only on a phone), 2 notification
     * sound, 3 alarm sound and 4 share.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.hasIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (showRingtoneOption && hasCellularPhone()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationOption) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmOption) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (showShareOption) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio524599_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // returning from settings when needing to allow WRITE_SETTINGS
                if (canWriteSettings()) {
                    // if we have a pending set-ringtone request, do it now
                    if ((this.pendingRequestCode != -1) && (this.pendingRequestArg != -1)) {
                        handleSetAsPermission(this.pendingRequestCode, this.pendingRequestArg);
                    }
                }
                else {
                    // permission was not granted, reset pending members
                    this.pendingRequestCode = -1;
                    this.pendingRequestArg = -1;
                }
                break;

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Remind the service of the current playlist
                    audioService.setPlaylist(this.playlist);
                    audioService.startIndex = 0;

                    Intent startService = new Intent(audioService.getStartAction(), null, this, audioService.getClass());
                    startService.putExtra("id.norlavan.lagusundasedih.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    startService.putExtra("id.norlavan.lagusundasedih.extra.PLAYER_TYPE", 0);

                    startService(startService);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingCurrent()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        // Nothing plays here: only the local cursor moves, and the redraw shows
                        // the newly selected row.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrent()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle flips between sequential and shuffle, each with a toast; getShuffleMode
                // reads the saved mode, so the toggle follows what was last stored.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles off, one track, all tracks and back to off.
                switch (repeatMode) {
                    default:
                        break;
                    case OFF:
                        // switch from repeat off to repeat a single track
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        // switch from repeat single track to repeat all tracks
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        // switch from repeat all tracks to repeat off
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // group ID determines which action to perform,
        // the item ID holds the playlist index the action is performed upon
        int playlistIndex = item.getItemId();

        // An item id of -1 carries no playlist index and is left to the base class.
        if (playlistIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // The track-info entry only stores the item and opens the progress dialog; onPrepareDialog
        // for dialog 3 starts the lookup.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(playlistIndex);
                if (audioItem != null) {
                    this.trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:
                if (showRingtoneOption) {
                    // Writing system settings comes first: with that grant the storage check
                    // follows at once, without it the user is sent to the settings screen and
                    // onActivityResult resumes.
                    if (canWriteSettings()) {
                        handleSetAsPermission(1, playlistIndex);
                    }
                    else {
                        handleWriteSettingsPermission(1, playlistIndex);
                    }
                }
                break;

            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        handleSetAsPermission(2, playlistIndex);
                    }
                    else {
                        handleWriteSettingsPermission(2, playlistIndex);
                    }
                }
                break;

            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        handleSetAsPermission(3, playlistIndex);
                    }
                    else {
                        handleWriteSettingsPermission(3, playlistIndex);
                    }
                }
                break;

            case 4:
                if (showShareOption) {
                    Intent shareIntent = null;

                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(playlistIndex);

                        if (audioItem != null) {
                            String trackInfo = describeTrack(audioItem);
                            // Falls back to the branded share tag when the description is empty.
                            if (trackInfo.length() == 0) {
                                trackInfo = getString(R.string.listening_to, AppBranding.getShareTag(this, this.accentColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Groups 11 to 19 manage the cache and playback of one row; each needs the playlist
            // and reads the item at the row's index.
            case 11:
                // Play, caching in background
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(playlistIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        // A distinct request code keeps this PendingIntent apart from earlier
                        // ones, since PendingIntents that differ only in extras would be treated
                        // as the same.
                        int requestCode = IdGenerator.next();

                        String trackName = audioItem.title;
                        Intent playIntent = new Intent(
                                "id.norlavan.lagusundasedih.audio.action.PLAY",
                                null, this, AudioService.class);

                        // Tell service which track to Play
                        playIntent.putExtra(
                                "id.norlavan.lagusundasedih.extra.TRACK_INDEX",
                                playlistIndex);
                        playIntent.putExtra(
                                "id.norlavan.lagusundasedih.extra.PLAYER_TYPE",
                                0);

                        if (this.playlist != null) {
                            playIntent.putExtra("id.norlavan.lagusundasedih.extra.PLAYLIST_ID", this.playlist.id);
                        }
                        playIntent.putExtra("id.norlavan.lagusundasedih.extra.PLAYLIST_MANAGER_PREFIX", Audio524599_PlaylistManager.getActionPrefix());

                        if ((trackName != null) && (!trackName.isEmpty())) {
                            playIntent.putExtra("id.norlavan.lagusundasedih.extra.TITLE", trackName);
                        }

                        // The play intent also carries a pending load of the saved playlist, so
                        // the service can reload it when it handles the play request.
                        Intent loadPlaylistIntent = Audio524599_PlaylistManager.createLoadIntent(this, "Audio524599_playlist.json");

                        playIntent.putExtra(
                                "id.norlavan.lagusundasedih.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0)
                        );

                        // Have cache service send play intent when it finishes downloading
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (playPendingIntent != null) {
                            // With a bound cache service the download is requested directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY starts the service, and
                            // the pending play intent fires when the download finishes.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                            }
                            else {
                                Intent cacheIntent = new Intent(
                                        "id.norlavan.lagusundasedih.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra(
                                        "id.norlavan.lagusundasedih.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra(
                                        "id.norlavan.lagusundasedih.extra.AUTOPLAY",
                                        true);
                                cacheIntent.putExtra(
                                        "id.norlavan.lagusundasedih.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(cacheIntent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // Queue download for caching
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(playlistIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        // Queues a download without playing: through the bound service when
                        // available, otherwise through a DOWNLOAD intent with AUTOPLAY false.
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent(
                                    "id.norlavan.lagusundasedih.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra(
                                    "id.norlavan.lagusundasedih.extra.FROM_URI",
                                    audioItem.uri);
                            cacheIntent.putExtra(
                                    "id.norlavan.lagusundasedih.extra.AUTOPLAY",
                                    false);
                            startService(cacheIntent);
                        }
                        else {
                            audioCacheService.enqueueDownload(audioItem.uri);
                        }
                    }
                }
                break;

            case 13:
                // Cancel any queued download
                if ((this.playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = this.playlist.getItem(playlistIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                // Play
                playTrack(playlistIndex);
                getEventKey();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause
                if ((audioService != null) && (this.playlist != null)
                        && this.playlist.isSamePlaylist(audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(playlistIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                // Stop
                if ((audioService != null) && (this.playlist != null)
                        && this.playlist.isSamePlaylist(audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(playlistIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18:
                // Rewind
                if ((audioService != null) && (this.playlist != null)) {
                    boolean updated = false;

                    // The current track is seeked to 0; in both branches the cache service's size
                    // for the item is set to 0, and the list redraws only when something was
                    // updated.
                    if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(playlistIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(this.playlist.uriAt(playlistIndex), 0);
                        }
                        updated = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemSize(this.playlist.uriAt(playlistIndex), 0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Delete cached file
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(playlistIndex);
                    if (audioItem != null) {
                        // Deleting uses the bound service when available, otherwise a DELETE
                        // intent starts it.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent(
                                    "id.norlavan.lagusundasedih.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra(
                                    "id.norlavan.lagusundasedih.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                        }
                        else {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // handled
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart, which registers the three receivers through it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio524599_activity_title);

        ViewStub musicControlStub = findViewById(R.id.music_controls);

        if (musicControlStub != null) {
            // setInflatedId(View.NO_ID) lets the inflated controls keep their own layout id, which
            // onToolbarSwatchReady looks up later.
            musicControlStub.setLayoutResource(R.layout.music_controls);
            musicControlStub.setInflatedId(View.NO_ID);

            View musicControlView = musicControlStub.inflate();
            if (musicControlView == null) {
                musicControlStub.setVisibility(View.GONE);
            }
        }

        // Button views are cached in fields where updatePlayPauseButtons reuses them; the others
        // are only given this activity as click listener.
        if (playButton == null) {
            this.playButton = findViewById(R.id.play);
        }

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleIndicatorButton = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorButton != null)
            shuffleIndicatorButton.setOnClickListener(this);

        ImageButton repeatIndicatorButton = findViewById(R.id.indicator_repeat);
        if (repeatIndicatorButton != null)
            repeatIndicatorButton.setOnClickListener(this);

        // The layout must contain the recycler; later code uses recyclerView without null checks.
        recyclerView = findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        // use a layout manager to position the items in the list
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(this.layoutManager);

        if (accentColor == -1) {
            accentColor = AppBranding.getAccentColor(this);
        }

        boolean showingDialog = false;
        // Restores the dialog and title state written by onSaveInstanceState; a pending track-info
        // item means the progress dialog was up, which also counts as a dialog being restored.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingDialog = showingTrackInfo;
            this.lastTrackInfoUrl = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (this.trackInfoItem != null) {
                showingDialog = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The refresh flags are restored so the options menu is rebuilt with the same refresh
            // item and progress state.
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null) {
            // An explicit track to play comes from the launching intent; notification launches are
            // marked so they do not trigger autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay of track 0 is armed only on a first creation not launched from a notification;
        // a rotation restores state and leaves it false.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // When the manager is idle, an expandable playlist is requested from it, and any other
        // playlist is built at once from the resource arrays.
        if (!Audio524599_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.needsExpansion(this, R.array.Audio524599_track_types, R.array.Audio524599_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A restoring dialog asks for age 0 instead of a day.
                long maxAgeMilliseconds = (showingDialog || showingTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS;
                requestPlaylistLoad(maxAgeMilliseconds);
            }
            else {
                Playlist.Builder localPlaylistBuilder = new Playlist.Builder(this);
                localPlaylistBuilder.storageKey = "Audio524599/playlist_2";
                localPlaylistBuilder = localPlaylistBuilder.withResources(
                        this,
                        R.array.Audio524599_track_files,
                        R.array.Audio524599_track_titles,
                        R.array.Audio524599_track_descriptions,
                        R.array.Audio524599_track_types);

                localPlaylistBuilder.updatePolicy = Playlist.UpdatePolicy.AUTOMATIC;
                localPlaylistBuilder.shuffleMode = getShuffleMode();
                localPlaylistBuilder.repeatMode = getRepeatMode();
                localPlaylistBuilder.playlistId = getClass().getName();
                this.playlist = localPlaylistBuilder.build();
                // The locally built playlist goes straight to the adapter; autoplay waits for the
                // service if it is not bound yet.
                refreshPlaylistAdapter();
            }
        }
        else {
            // The manager is already working, so no new request is sent and the result arrives by
            // broadcast; only a first creation recomputes whether the refresh action is needed.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.needsExpansion(this, R.array.Audio524599_track_types, R.array.Audio524599_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio524599_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The volume keys adjust playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdManager.load();

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The display rotation at creation is recorded in lastRotation.
            lastRotation = display.getRotation();
        }

        // apply theme colors
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Dialog 2 shows track details and dialog 3 shows progress while they are fetched; any
        // other id goes to the base class.
        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;

            case 2:
                // A new view is inflated each time the dialog is created, and removeDialog(3) does
                // not affect it; onPrepareDialog fills this view.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                // Both OK and cancel clear showingTrackInfo, so a later recreation
                                // does not bring the dialog back.
                                Audio524599.this.showingTrackInfo = false;
                            }
                        }
                ).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio524599.this.showingTrackInfo = false;
                            }
                        }
                ).create();
                break;

            case 3:
                ProgressDialog getInfoDialog = new ProgressDialog(this);

                dialog = getInfoDialog;
                getInfoDialog.setMessage(getString(R.string.getting_track_info));
                getInfoDialog.setIndeterminate(true);
                getInfoDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog cancels the lookup and clears the
                                // item, so a recreation does not restart it; removeDialog makes
                                // the next request build a new dialog.
                                if (Audio524599.this.trackInfoTask != null) {
                                    Audio524599.this.trackInfoTask.cancel(true);
                                    Audio524599.this.trackInfoTask = null;
                                    Audio524599.this.trackInfoItem = null;

                                    Audio524599.this.removeDialog(3);
                                }
                            }
                        }
                );
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced onto the toolbar with its own icon; when sharing is off it is
        // removed.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when needed; a pending progress request from before the menu
        // existed is replayed now.
        if (needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressRunning)
                showRefreshAction();
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        findViewById(R.id.contentAdLayout);
        AdManager.load();
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled so its callback does not post work for a destroyed
        // activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // This entry always just shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // reload playlist from source
                saveListPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // Repeat items count as handled only when a playlist exists; without one they fall
                // through to the base class.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
                String shareMessage = "";

                // Sharing prefers the service's current track title plus its link; otherwise the
                // playlist's current item is described; an empty result falls back to the branded
                // share tag.
                if ((this.audioService != null) && (this.audioService.hasTrack())) {
                    String trackTitle = this.audioService.getTrackTitle();

                    if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(this.getString(R.string.no_track)))) {
                        shareMessage = this.getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.hasLink())) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }

                        // Link must be part of message because there is no other way to provide it in a Share intent
                        shareMessage += currentItem.uri;
                    }
                }
                else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    shareMessage = this.describeTrack(this.playlist.getCurrentItem());
                }

                if (shareMessage.length() == 0) {
                    shareMessage = this.getString(R.string.listening_to, AppBranding.getShareTag(this, this.accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                this.startActivity(shareIntent);
                handled = true;
                break;

            // The shuffle entries leave handled false, so after changing the mode the item is also
            // passed to the base class.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause so restoreListPosition can reapply it.
        saveListPosition();

        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Nothing is filled unless the dialog is meant to show and its view exists.
            if ((!this.showingTrackInfo) || (this.trackInfoView == null)) {
                return;
            }

            // Each row below is a heading, a divider line and a text view; all three show only
            // when the field has text, so empty fields leave no gaps.
            TextView titleView = this.trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                // A missing title shows the track_has_no_title text instead.
                titleView.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)
                        ? this.trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View audioHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
            View audioLineView = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = this.trackInfoView.findViewById(R.id.artist_text);

            if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                if (audioHeadingView != null) {
                    audioHeadingView.setVisibility(View.VISIBLE);
                }
                if (audioLineView != null) {
                    audioLineView.setVisibility(View.VISIBLE);
                }

                if (artistView != null) {
                    artistView.setText(this.trackInfoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (audioHeadingView != null) {
                    audioHeadingView.setVisibility(View.GONE);
                }
                if (audioLineView != null) {
                    audioLineView.setVisibility(View.GONE);
                }

                if (artistView != null) {
                    artistView.setVisibility(View.GONE);
                }
            }

            audioHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
            audioLineView = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumView = this.trackInfoView.findViewById(R.id.album_text);

            if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                if (audioHeadingView != null) {
                    audioHeadingView.setVisibility(View.VISIBLE);
                }
                if (audioLineView != null) {
                    audioLineView.setVisibility(View.VISIBLE);
                }
                if (albumView != null) {
                    albumView.setText(this.trackInfoAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (audioHeadingView != null) {
                    audioHeadingView.setVisibility(View.GONE);
                }
                if (audioLineView != null) {
                    audioLineView.setVisibility(View.GONE);
                }
                if (albumView != null) {
                    albumView.setVisibility(View.GONE);
                }
            }

            audioHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
            audioLineView = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearView = this.trackInfoView.findViewById(R.id.year_text);
            if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                if (audioHeadingView != null) {
                    audioHeadingView.setVisibility(View.VISIBLE);
                }
                if (audioLineView != null) {
                    audioLineView.setVisibility(View.VISIBLE);
                }
                if (yearView != null) {
                    yearView.setText(this.trackInfoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (audioHeadingView != null) {
                    audioHeadingView.setVisibility(View.GONE);
                }
                if (audioLineView != null) {
                    audioLineView.setVisibility(View.GONE);
                }
                if (yearView != null) {
                    yearView.setVisibility(View.GONE);
                }
            }

            audioHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            audioLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastView = this.trackInfoView.findViewById(R.id.shoutcast_text);
            if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                if (audioHeadingView != null) {
                    audioHeadingView.setVisibility(View.VISIBLE);
                }
                if (audioLineView != null) {
                    audioLineView.setVisibility(View.VISIBLE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setText(this.trackInfoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (audioHeadingView != null) {
                    audioHeadingView.setVisibility(View.GONE);
                }
                if (audioLineView != null) {
                    audioLineView.setVisibility(View.GONE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setVisibility(View.GONE);
                }
            }

            audioHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
            audioLineView = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionView = this.trackInfoView.findViewById(R.id.description_text);
            if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                if (audioHeadingView != null) {
                    audioHeadingView.setVisibility(View.VISIBLE);
                }
                if (audioLineView != null) {
                    audioLineView.setVisibility(View.VISIBLE);
                }
                if (descriptionView != null) {
                    descriptionView.setText(this.trackInfoDescription);
                    descriptionView.setVisibility(View.VISIBLE);

                    final ScrollView scroll = this.trackInfoView.findViewById(R.id.scrollview);

                    if (scroll != null) {
                        // The scroll is posted so it runs after the new text is laid out; the
                        // saved offset is only reapplied when a description row exists.
                        scroll.post(
                                new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroll.scrollTo(0, Audio524599.this.trackInfoScrollY);
                                    }
                                }
                        );
                    }
                }
            }
            else {
                if (audioHeadingView != null) {
                    audioHeadingView.setVisibility(View.GONE);
                }
                if (audioLineView != null) {
                    audioLineView.setVisibility(View.GONE);
                }
                if (descriptionView != null) {
                    descriptionView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            // Dialog 3 starts the lookup for the stored item, choosing a task by source: live
            // stream, packaged asset or remote file.
            final AudioItem item = this.trackInfoItem;

            if (item != null) {
                // A live stream whose uri equals lastTrackInfoUrl is not queried again and shows an
                // empty result.
                if (item.source.isLive()) {
                    // A new live uri is queried with LiveStreamInfoTask, whose callback goes
                    // through showTrackInfo.
                    if (hasNewTrackInfo(item.uri)) {
                        this.trackInfoItem = item;

                        LiveStreamInfoTask task = new LiveStreamInfoTask(new TrackCallback() {
                            @Override
                            public void onTrackInfoReady(TrackMetadata result) {
                                Audio524599.this.showTrackInfo(item, result);
                            }
                        });

                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    // Station is current
                    this.showTrackInfo(item, TrackMetadata.empty());
                    return;
                }

                this.trackInfoItem = item;
                TrackCallback callback = new TrackCallback() {
                    @Override
                    public void onTrackInfoReady(TrackMetadata result) {
                        Audio524599.this.showTrackInfo(item, result);
                    }
                };

                // Packaged assets are opened by path inside the assets folder, under the
                // playlist's audio folder when one is set.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    this.trackInfoTask = task;
                    try {
                        String localPathString = item.uri;
                        String audioFolder = this.playlist.audioFolder;

                        // Example: audio folder tracks and uri a.mp3 give tracks/a.mp3; an empty
                        // or null folder leaves the uri as the path.
                        String assetFile;
                        if ((audioFolder != null) && (!"".equals(audioFolder))) {
                            assetFile = audioFolder + "/" + localPathString;
                        } else {
                            assetFile = localPathString;
                        }

                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFile)});
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();

                        this.trackInfoTask = null;
                        this.trackInfoItem = null;

                        if (this.uiHandler != null) {
                            this.uiHandler.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            Audio524599.this.showTrackInfo(item, TrackMetadata.empty());
                                        }
                                    }
                            );
                        }
                        return;
                    }
                }

                // remote file
                StreamMetadataTask task = new StreamMetadataTask(callback);
                this.trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // With no item to look up, the progress dialog is removed through a post, after the
            // current showDialog call has returned.
            if (this.uiHandler != null) {
                this.uiHandler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                Audio524599.this.removeDialog(3);
                            }
                        }
                );
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The submenus are checked from the saved modes each time the menu opens: one shuffle
        // entry and one of the three repeat entries.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        MenuItem subMenuItem;

        if (item != null) {
            // Shuffle submenu
            SubMenu shuffleOptionsMenu = item.getSubMenu();
            if (shuffleOptionsMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int selectedResId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                subMenuItem = shuffleOptionsMenu.findItem(selectedResId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        // Repeat submenu
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatOptionsMenu = item.getSubMenu();
            if (repeatOptionsMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();

                // Off is the preset choice, which also covers any mode without its own case.
                int selectedResId = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS:
                        selectedResId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        selectedResId = R.id.repeat_mode_single;
                        break;

                    default:
                        break;
                }

                subMenuItem = repeatOptionsMenu.findItem(selectedResId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * An empty grantResults, such as when the request is
     * interrupted, counts as refused. The pending pair is cleared for every request code,
     * including ones handled by super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // The playlist index comes from pendingRequestArg, stored by
                    // handleSetAsPermission before the prompt.
                    setAsRingtoneOrSound(this.pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(this.pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(this.pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are revisited: an expanded status triggers a new expansion, a
        // saved status a load accepting data up to a day old.
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio524599_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
        // Raised when the activity is about to be recreated for a configuration change; onPause
        // lowers it.
        this.retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // GettingTrackInfo is written only while a lookup is pending, so its presence in onCreate
        // means the progress dialog should come back.
        if (this.trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastTrackInfoUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll offset is read from the live dialog view only while the info dialog shows;
        // otherwise no offset is saved and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressRunning);

        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // Binding with the START action creates the service if needed; onServiceConnected then
        // fills audioService.
        if ((!serviceBound) && (!serviceBinding)) {
            this.serviceBinding = true;

            Intent startService = new Intent("id.norlavan.lagusundasedih.audio.action.START", null, this, AudioService.class);
            startService.putExtra("id.norlavan.lagusundasedih.extra.PLAYER_TYPE", 0);
            bindService(startService, this.playerServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The return value of bindService is stored, so a refused bind leaves the flag false
            // and onStop does not unbind it.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            // Player broadcasts: state, now-playing text, position, track change and errors, all
            // with the default category.
            IntentFilter filter = new IntentFilter("id.norlavan.lagusundasedih.broadcast.STATE_CHANGED");
            filter.addAction("id.norlavan.lagusundasedih.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("id.norlavan.lagusundasedih.broadcast.POSITION_CHANGED");
            filter.addAction("id.norlavan.lagusundasedih.broadcast.TRACK_CHANGED");
            filter.addAction("id.norlavan.lagusundasedih.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();

            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Outcome broadcasts of the set-ringtone service.
            IntentFilter filter = new IntentFilter("id.norlavan.lagusundasedih.SetRingtoneService.RINGTONE_SET");
            filter.addAction("id.norlavan.lagusundasedih.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            // Answers from the playlist manager for load, save, expand and errors.
            IntentFilter filter = new IntentFilter("id.norlavan.lagusundasedih.Audio524599.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("id.norlavan.lagusundasedih.Audio524599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("id.norlavan.lagusundasedih.Audio524599.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("id.norlavan.lagusundasedih.Audio524599.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("id.norlavan.lagusundasedih.Audio524599.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new PlaylistManagerReceiver();

            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // If audioService is still null this shows the idle state; onServiceConnected refreshes
        // the controls again once the service connects.
        updateSeekBarAndState();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (this.playlistExpandable && !Audio524599_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding also covers a bind still in progress; both flags are lowered so onStart binds
        // again.
        if (serviceBound || serviceBinding) {
            unbindService(this.playerServiceConnection);

            this.serviceBound = false;
            this.serviceBinding = false;
        }
        // A paused track blinks again once onStart has bound the service.
        stopBlinking();
        if (cacheServiceBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // The cached title view and seek bar are dropped, so the next start looks them up again
        // and the position poll stops at its null check.
        this.trackTitleView = null;
        this.seekBar = null;

        // Collapses the refresh action and lowers progressRunning.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int indicatorColor) {
        // -1 means no toolbar colour is known and the controls keep their background;
        // indicatorColor is passed on, where -1 again means use the theme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(indicatorColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the set-ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"id.norlavan.lagusundasedih.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "id.norlavan.lagusundasedih.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handle broadcasts from PlaylistManager
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("id.norlavan.lagusundasedih.Audio524599.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the previous activity playlist: true when the service has no list or a
                // matching one.
                final boolean serviceIsAsExpected = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));

                // Get shuffle & repeat modes from shared preferences
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio524599_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // set repeat/shuffle early
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Order matters: the service is synced first, then the adapter may autoplay
                    // against it, then the indicators read the saved modes.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateIndicators();

                    // Save playlist so it can be reloaded at startup
                    savePlaylist();

                    // A service that had no list or a matching one gets the new playlist even if
                    // syncServicePlaylist returned early.
                    if (serviceIsAsExpected) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBarAndState();

                    // Resumes the paused blink when the service is paused on the new playlist.
                    if ((audioService != null) && (isPlayingCurrent()) && (audioService.getState() == AudioService.PlayerState.Paused)) {
                        startBlinking();
                    }
                }
            }
            else if ("id.norlavan.lagusundasedih.Audio524599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // start expanding it
                expandPlaylist();
            }
            else if ("id.norlavan.lagusundasedih.Audio524599.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as a load, without the save and seek-bar refresh; the refresh
                // progress is hidden afterwards whether or not a playlist came back.
                final boolean serviceIsAsExpected = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio524599_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // set repeat/shuffle early
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateIndicators();

                    if (serviceIsAsExpected) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            }
            else if (!"id.norlavan.lagusundasedih.Audio524599.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "id.norlavan.lagusundasedih.Audio524599.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus name, since valueOf throws for
                // anything else; only ERROR_EXPANDING changes the UI, by hiding the refresh
                // progress.
                String msg = intent.getStringExtra("id.norlavan.lagusundasedih.PlaylistManager.extra.STATUS");

                if (msg != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(msg);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service plays this screen's playlist, so another
            // screen's playback does not change these controls.
            if (!Audio524599.this.isPlayingCurrent()) {
                return;
            }

            if ("id.norlavan.lagusundasedih.broadcast.STATE_CHANGED".equals(action)) {
                String status = intent.getStringExtra("id.norlavan.lagusundasedih.extra.STATE");
                intent.getIntExtra("id.norlavan.lagusundasedih.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlayerState constant; valueOf throws for any other
                // value.
                switch (AudioService.PlayerState.valueOf(status)) {
                    // Preparing shows the service title and the pause button and rewinds the bar
                    // and label before playback starts.
                    case Preparing:
                        if (Audio524599.this.audioService != null)
                            Audio524599.this.setTrackTitle(Audio524599.this.audioService.getTrackTitle());
                        Audio524599.this.updatePlayPauseButtons(true);
                        Audio524599.this.stopBlinking();
                        if (Audio524599.this.seekBar != null) {
                            Audio524599.this.seekBar.setProgress(0);
                        }
                        Audio524599.this.setCurrentTime("0:00");
                        break;

                    case Stopped:
                        Audio524599.this.resetSeekBar();
                        Audio524599.this.updatePlayPauseButtons(false);
                        Audio524599.this.stopBlinking();

                        // Stopping clears the title unless it already shows no_track.
                        if ((Audio524599.this.statusText != null) && (!Audio524599.this.statusText.equals(Audio524599.this.getString(R.string.no_track)))) {
                            Audio524599.this.setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Playing runs a full refresh, which also restarts the one-second poll.
                        Audio524599.this.updateSeekBarAndState();
                        Audio524599.this.updatePlayPauseButtons(true);
                        Audio524599.this.stopBlinking();
                        break;

                    case Paused:
                        Audio524599.this.updatePlayPauseButtons(false);
                        Audio524599.this.startBlinking();
                        break;

                    default:
                        break;
                }
                // Each state change redraws the list so row states follow the player.
                RecyclerView.Adapter adapter = Audio524599.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("id.norlavan.lagusundasedih.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio524599.this.seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0.
                    int position = intent.getIntExtra(
                            "id.norlavan.lagusundasedih.extra.SEEK_POSITION", 0);

                    Audio524599.this.seekBar.setProgress(position);
                    Audio524599.this.setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("id.norlavan.lagusundasedih.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("id.norlavan.lagusundasedih.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track; while stopped, a title other than no_track is cleared
                // instead of showing the new text.
                if ((text == null) || (text.length() == 0)) {
                    text = Audio524599.this.getString(R.string.no_track);
                }
                else if ((Audio524599.this.audioService != null) && (Audio524599.this.audioService.getState() == AudioService.PlayerState.Stopped) && (Audio524599.this.statusText != null) && (!Audio524599.this.statusText.equals(Audio524599.this.getString(R.string.no_track)))) {
                    text = "";
                }
                Audio524599.this.setTrackTitle(text);
            }
            else if (!"id.norlavan.lagusundasedih.broadcast.TRACK_CHANGED".equals(action)
                    && "id.norlavan.lagusundasedih.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a TRACK_CHANGED broadcast gets no reaction.
                String errorMessage = intent.getStringExtra("id.norlavan.lagusundasedih.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                    Audio524599.this.setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Makes the cache status of the playlist items consistent with the cache settings and the player state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; every field the task reads goes through this reference.
         */
        Audio524599 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist ownerPlaylist = owner.playlist;
            boolean changed = false;

            // Nothing is reconciled without a playlist and a bound cache service, and the task
            // then reports no change.
            if ((ownerPlaylist != null) && (owner.audioCacheService != null)) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                // With a player service each item is also checked against the track the service is
                // playing; without one only the cache files are reconciled.
                if (owner.audioService != null) {
                    boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // For a playlist the service does not hold, the current track is a placeholder
                    // item.
                    AudioItem currentTrack = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int size = owner.playlist.size();

                    // Cancellation is checked before each item, so cancel(true) from onStop ends
                    // the loop early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem currentItem = owner.playlist.getItem(i);

                        if (currentItem != null) {
                            String uri = currentItem.uri;
                            boolean isCurrentTrack = currentItem.matchesTrack(currentTrack);

                            if (owner.audioCacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);

                                // An item flagged cached whose file is gone, or with caching
                                // turned off, is marked not downloaded.
                                if (cacheItem.cached) {
                                    // prevent using cache file that no longer exists
                                    if (!(cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName))) {
                                        owner.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // if it claims to be cached, make sure it really is
                                    if (cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemDownloaded(uri, true);
                                    }
                                    else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState stateCopy = cacheItem.state;

                                // With auto-download on, queued cacheable, non-live items are
                                // handed to the download queue.
                                if (autoDownload && (stateCopy == CacheItem.CacheState.QUEUED)) {
                                    if (currentItem.isCacheable() && (!currentItem.source.isLive())) {
                                        owner.audioCacheService.enqueueDownload(currentItem.uri);
                                    }
                                }
                                // make sure not showing playing state for old track
                                else if (((stateCopy == CacheItem.CacheState.PLAYING)
                                        || (stateCopy == CacheItem.CacheState.STREAMING))
                                        && ((!isCurrentPlaylist) || (!isCurrentTrack))) {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; in any other state the loop continues without counting
                            // a change.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    int size = owner.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (owner.audioCacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);

                                // A cached item with its file present needs nothing and is skipped
                                // without counting a change.
                                if (cacheItem.cached) {
                                    if (cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemDownloaded(uri, false);
                                }
                                else {
                                    // Items neither cached nor in the DOWNLOADED state are left as
                                    // they are.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemDownloaded(uri, true);
                                    }
                                    else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // The boolean is boxed as the task's result and unboxed in onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when the task was not cancelled and some item changed.
            if ((!isCancelled()) && (changed) && (owner.recyclerView != null)) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
