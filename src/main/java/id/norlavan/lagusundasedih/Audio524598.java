/*
 * Shows one page's audio tracks in a list and controls their playback through a bound playback
 * service, with a second bound service that tracks each file's download cache. The track list is
 * built straight from resource arrays, or it is loaded or expanded by the page's playlist manager
 * service, which reports back through local broadcasts that PlaylistManagerReceiver handles.
 * onStart binds both services and registers the receivers, and onStop undoes all of it. Once the
 * player connects, its playlist and this page's `playlist` field are reconciled, and from then on
 * AudioServiceReceiver's broadcasts drive the seek bar, the time labels, the title and the
 * play/pause buttons. Each row's context menu can set the track as a ringtone, notification or
 * alarm sound, share it, show its metadata in a dialog, or manage its cached copy.
 */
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
 * This is the audio list activity.
 */
public class Audio524598 extends AndromoActivity implements View.OnClickListener,
                                                                   PlaylistAdapter.TrackClickListener,
                                                                   PlaylistAdapter.TrackContextMenuListener {
    /**
     * Static, so every instance of this page uses one helper; here it is used only by
     * isParentReachable.
     */
    private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();

    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Each time the scheduler runs this task, it shows or hides the current-time label by the flag
     * and then flips the flag, so the label alternates while a track is paused. It does nothing
     * until currentTimeView has been looked up. stopBlinking halts the scheduler and leaves the
     * label visible.
     */
    private BlinkScheduler blinker = new BlinkScheduler(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * This page's track list. onServiceConnected can replace it with the service's own object when
     * both describe the same playlist. After that, mode and index changes made here land on the
     * very list the service plays.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    /**
     * The text last passed to setTrackTitle. Several places compare it with the no_track string to
     * decide whether the title may be overwritten or blanked, and it is saved and restored with
     * the instance state.
     */
    private String statusText;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * A single toast is created lazily and reused by showToast, so a new message replaces the text
     * of the one on screen instead of queuing behind it.
     */
    private Toast toast = null;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * -1 means the accent colour has not been looked up yet; onCreate fills it once, and the share
     * fallback text uses it.
     */
    int accentColor = -1;
    /**
     * pendingRequestType holds the sound type (1 ringtone, 2 notification, 3 alarm) and
     * pendingRequestTrack the row index while permission dialogs or the system settings screen are
     * open, with -1 meaning nothing pending. The type is also used as the storage-permission
     * request code, which is how onRequestPermissionsResult maps the answer back to a sound type.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private int toolbarColor;

    /**
     * Both start as the same semi-transparent white and are replaced in applyThemeColors: active
     * tints the controls and any shuffle or repeat mode that is switched on, inactive tints the
     * modes that are off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBound is set once the player connection completes. bindPending is set just before
     * bindService and cleared in onStop. cacheBound holds the result of bindService for the cache
     * and is cleared on disconnect or unbind.
     */
    private boolean serviceBound = false;
    private boolean cacheBound = false;
    private boolean bindPending = false;

    /**
     * These flags decide which context-menu entries appear and whether a chosen entry acts. The
     * share-menu flag decides whether the toolbar share action is kept.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private static boolean initialized = true;
    private boolean blinkVisible = false;


    private final Handler handler = new Handler();
    private CacheListener cacheListener;
    private CacheSyncTask cacheSyncTask;

    /**
     * The display rotation read in onCreate.
     */
    private int lastRotation = -1;

    /**
     * A row index passed in the launching intent as AutoPlayTrack, or -1 if none. It is consumed
     * once, by refreshList or by the player connection, whichever first has both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;

    /**
     * True only on a fresh launch that did not come from a notification. It asks for row 0 to
     * start once a playlist and the service are both ready.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;

    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner is wanted before the refresh menu item exists. onCreateOptionsMenu
     * replays it, and hideRefreshSpinner clears it.
     */
    private boolean startProgressPending;
    /**
     * playlistExpandable marks a list that the playlist manager has to build and persist. It makes
     * onStop save the list and onRestart reload or re-expand it. needRefresh keeps the refresh
     * menu item in the toolbar.
     */
    private boolean playlistExpandable;
    private boolean needRefresh;

    /* Track info */

    AudioItem pendingTrackItem;

    /**
     * The track-info state that onPrepareDialog(2) renders into the info dialog. All of it is
     * saved in onSaveInstanceState and restored in onCreate, so the dialog reappears with the same
     * text and scroll offset after recreation. The showing flag is cleared by the dialog's OK
     * button and by cancelling it.
     */
    boolean showingTrackInfo;
    InfoTask infoTask;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    volatile String lastTrackInfoUrl;

    /**
     * Inflated in onCreateDialog(2) and null before that. onPrepareDialog and onSaveInstanceState
     * check it before touching the info views.
     */
    private View trackInfoView;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /* UI controls */

    private ImageButton playButton;
    /**
     * Play and pause share one slot: updatePlayPauseButtons makes exactly one of them visible.
     * Both are looked up lazily if still null.
     */
    private ImageButton pauseButton;

    /**
     * This is the list item context menu
     * @param menu The context menu
     **/
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // The group id of each entry encodes the action, and the item id carries the row index;
        // onContextItemSelected reads both back. If the row exists but has no item, the sound and
        // share entries still appear under a generic header, and only the track-info entry is left
        // out.
        if (playlist != null && playlist.hasIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else

                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Only storage permission is checked here; callers check write-settings permission first. If
     * storage permission is missing, a rationale dialog or a direct request follows, with `type`
     * as the request code, and onRequestPermissionsResult finishes the job. If it is granted, the
     * sound is set now. For example, type 2 for row 5 with permission granted calls setRingtone(5,
     * TYPE_NOTIFICATION) and clears the pending pair.
     */
    private void setSoundWithPermission(int type, int index) {
        pendingRequestType = type;
        pendingRequestTrack = index;

        int storagePermission = ContextCompat.checkSelfPermission(this,
                                                                  Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (storagePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK sends the permission request with the pending type as its request code.
                // Cancel, any other button and the cancel listener below all drop the pending
                // pair, so a later result cannot act on a stale row.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio524598.this,
                                                                  new String [] {Manifest.permission.
                                                                          WRITE_EXTERNAL_STORAGE},
                                                                  pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.
                                                                                             OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                                                  new String [] {Manifest.permission.
                                                          WRITE_EXTERNAL_STORAGE},
                                                  type);
            }
        } else {
            // A type outside 1 to 3 sets nothing, but the pending pair is still cleared below.
            switch (type) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingRequestTrack = -1;
        }
    }

    private static String getEventName() {
        return "audio_event";
    }

    /**
     * Maps the three RingtoneManager types to their display names for the error toasts. Any other
     * value throws IllegalArgumentException, so callers may only pass the types that setRingtone
     * receives.
     */
    private String getRingtoneTypeName(int type) {
        int stringId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringId);
    }

    /**
     * Returns true when no TelephonyManager is available. It returns false only when the device
     * reports PHONE_TYPE_NONE, which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio524598_activity_title);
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

    /**
     * Clearing the pending flag keeps onCreateOptionsMenu from reopening the spinner when the menu
     * is rebuilt later.
     */
    private void hideRefreshSpinner() {

        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressPending = false;
    }

    /**
     * Callback target of the info tasks. infoTask and pendingTrackItem are cleared at once so a
     * state save after this point does not restart the lookup. The UI work is posted to the
     * handler, which was created on the thread that built this activity. Once there, it drops the
     * progress dialog 3, fills the info fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String text = "";
                    // With no metadata, only the title is set. The status text stays empty, so
                    // onPrepareDialog hides that section.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
            /* No metadata */
                        trackInfoTitle = item.title;
                    } else {
                        final String newLine = System.getProperty("line.separator");

                        // Now-playing text goes under the title after a blank line. For example,
                        // title "Song" with now-playing "Live X" gives "Song", an empty line, then
                        // "Live X".
                        if (metadata.getNowPlaying().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + metadata.getNowPlaying();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        final String onLine = getString(R.string.metadata_status_online);
                        final String onLineListeners =
                                getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                          metadata.uniqueListeners);
                        final String peakListeners =
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        final String maxListeners =
                                getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        final String bitRate =
                                getString(R.string.metadata_bitrate, metadata.bitrate);

                        final String offLine = getString(R.string.metadata_status_offline);

                        StringBuilder sb = new StringBuilder();

                        // An online value of 0 is shown as offline and any other value as online.
                        // Listeners, peak, maximum and bitrate follow, each on its own line.
                        sb.append((metadata.online == 0 ? offLine : onLine)).append(newLine).
                                append(onLineListeners).append(newLine).append(peakListeners).
                                append(newLine).append(maxListeners).append(newLine).
                                append(bitRate);
                        text = sb.toString();
                    }
                    trackInfoShoutcast = text;

                    // Artist, album and year are blanked, so their dialog sections are hidden;
                    // only the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A fresh result always opens at the top of the scroll view.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Audio524598.this.hasNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * Blanks the info fields before a lookup's result fills them.
     */
    static void clearTrackInfo(Audio524598 page) {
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
    static void updateTrackInfoText(Audio524598 page) {
        if (page.showingTrackInfo && page.trackInfoView != null) {
            page.showDialog(2);
        }
    }

    /**
     * Puts the info dialog back to its start, scrolled to the top.
     */
    static void resetTrackInfoDialog(Audio524598 page) {
        page.trackInfoScrollY = 0;
    }

    /**
     * SEQUENTIAL and unknown values get the shuffle drawable with the inactive tint. SHUFFLE keeps
     * the current drawable and switches it to the active tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton icon = this.findViewById(R.id.indicator_shuffle);

        if (icon != null) {
            int colorFilter;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = inactiveColor;
                    break;
                case SHUFFLE:
                    colorFilter = activeColor;
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            icon.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode first to this page's list, reshuffling it on SHUFFLE, and then to the
     * service's list. The service's list is reshuffled only when this page has no list or
     * hasSameTracks reports different tracks, so a list holding the same tracks is not shuffled a
     * second time. The icon and the stored preference are updated next, and the toast is shown
     * only for a non-empty message; the menu handlers pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        Playlist playlist = this.playlist;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        AudioService service = this.audioService;

        playlist = (service != null) ? service.getPlaylist() : null;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean refreshSequence;

                refreshSequence = (this.playlist == null || !playlist.hasSameTracks(this.playlist));
                if (refreshSequence) {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE as the enum name, which loadShuffleMode parses back
                // with valueOf. commit writes synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)

            showToast(toastMessage);
    }

    /**
     * OFF and unknown values use the plain repeat drawable with the inactive tint, ONE_TRACK uses
     * the repeat-one drawable, and ALL_TRACKS uses the plain drawable, both with the active tint
     * applied last.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView icon = this.findViewById(R.id.indicator_repeat);

        if (icon != null) {
            int colorFilter;

            switch (repeatMode) {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = inactiveColor;
                    break;
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = activeColor;
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    colorFilter = activeColor;
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            icon.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and on this page's list independently, since they can be
     * different objects, then updates the icon and stores the name under REPEAT_MODE for
     * loadRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {

        AudioService service = this.audioService;
        if (service != null) {
            service.setRepeatMode(repeatMode);
        }

        Playlist playlist = this.playlist;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)

            showToast(toastMessage);
    }

    /**
     * One click listener serves both OK and Cancel and tells them apart by `which`
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). The cancel listener covers back presses and touches
     * outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Pause is shown only while playing and while the service plays this page's list; otherwise
     * play is shown. For example, if another page's list is playing, this page shows play even
     * though isPlaying is true.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playButtonVisible = !isPlaying;
        boolean pauseButtonVisible = isPlaying;

        if (pauseButtonVisible && !isPlayingCurrentPlaylist()) {
            pauseButtonVisible = false;
            playButtonVisible = true;
        }

        if (playButton == null) {
            playButton = this.findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(playButtonVisible ? View.VISIBLE
                                                             : View.GONE);
        }

        if (pauseButton == null) {
            pauseButton = this.findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(pauseButtonVisible ? View.VISIBLE
                                                                 : View.GONE);
        }
    }

    /**
     * True for a non-null URL that differs from lastTrackInfoUrl; a null URL counts as not new.
     */
    private boolean hasNewTrackInfo(String url) {
        return (url != null && !url.equals(lastTrackInfoUrl));
    }

    /**
     * Needed on API 23 and up, where canWriteSettings fails until the user allows it. OK opens the
     * system write-settings screen for this package with request code 50. onActivityResult then
     * re-checks the permission and, if the pair is still pending, continues with
     * setSoundWithPermission.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingRequestType = type;
        pendingRequestTrack = index;

        DialogInterface.OnClickListener settingsListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:id.norlavan.lagusundasedih"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          settingsListener, cancelListener);
    }

    /**
     * On connect this reads the service from the binder, refreshes the controls and restarts the
     * blink if this page's track is paused. Then it reconciles the two lists: if the service holds
     * a non-empty list that isSamePlaylist with this page's, the service's object is adopted here
     * and in the adapter. If the service holds no list or an empty one, this page's list is handed
     * over. A different non-empty list in the service is left as it is.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).
                    serviceRef.get();
            serviceBound = true;

            refreshControls();

            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() ==
                    AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {

                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
            /* Adopt the service's copy of the playlist */
                        playlist = audioServicePlaylist;
                        // Each hand-over resets startIndex to 0 and turns autoplay off, so the
                        // service does not start on its own.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
        /* Hand the playlist to the service */
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit track wins over the plain autoplay request. Both are cleared, so
                // playback starts once even if refreshList runs later.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared. audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Selects the shared cache file first and merges this page's file second, and starts
     * CacheSyncTask only after both calls, so each row's cache record can be checked against the
     * disk and the player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).
                    serviceRef.get();
            cacheBound = true;

            final String sharedCacheName = "audio_cache.dat";

            cacheService.setCurrentCache(sharedCacheName);

            String pageCacheName = "Audio524598_cache.dat";
            cacheService.loadAndMerge(pageCacheName);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio524598.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The cache listener is dropped together with the binding.
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Every broadcast is ignored unless the service is playing this page's list, so another page's
     * player does not change these controls. The STATE extra must be the exact name of a
     * PlayerState constant, because valueOf throws for a missing or unknown name.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("id.norlavan.lagusundasedih.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("id.norlavan.lagusundasedih.extra.STATE");

                intent.getIntExtra("id.norlavan.lagusundasedih.extra.PLAYER_TYPE", 0);

                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

                // Paused starts the time blink. Preparing, Stopped and Playing stop it through
                // stopBlinking.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);

                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // After any state change the whole list is redrawn, so row indicators follow the
                // player. recyclerView is set in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("id.norlavan.lagusundasedih.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int progress = intent.getIntExtra("id.norlavan.lagusundasedih.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }

            } else if ("id.norlavan.lagusundasedih.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("id.norlavan.lagusundasedih.extra.NOW_PLAYING_TEXT");

                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("id.norlavan.lagusundasedih.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("id.norlavan.lagusundasedih.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("id.norlavan.lagusundasedih.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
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
            final String action = intent.getAction();

            if ("id.norlavan.lagusundasedih.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("id.norlavan.lagusundasedih.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * PLAYLIST_LOADED: `playing` is worked out before the list is replaced, and it is false when
     * there is no service or when the service holds a different list. A service with no list
     * counts as playing. The manager's current list is then adopted with the stored modes, handed
     * to the service, shown, saved and refreshed. PLAYLIST_NOT_LOADED falls back to expanding from
     * resources. PLAYLIST_EXPANDED adopts the list the same way without saving here, since the
     * expand request asks the manager to save, and then drops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("id.norlavan.lagusundasedih.Audio524598.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                boolean playing = true;
                if (audioService == null ||
                    audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playing = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio524598_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshControls();

                    if (audioService != null && isPlayingCurrentPlaylist()
                        && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("id.norlavan.lagusundasedih.Audio524598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("id.norlavan.lagusundasedih.Audio524598.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = true;

                if (audioService == null ||
                    audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playing = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio524598_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshSpinner();
            } else if ("id.norlavan.lagusundasedih.Audio524598.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("id.norlavan.lagusundasedih.Audio524598.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("id.norlavan.lagusundasedih.PlaylistManager.extra.STATUS");

                if (value != null) {
                    // The STATUS extra must name a PlaylistStatus constant for valueOf. Only an
                    // expansion error changes anything here: it stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Callers assign the field before calling, so `playlist` here already refers to newPlaylist.
     * When the service's list is not that same list but isSamePlaylist matches, the current row is
     * carried over. The service's index is kept if its item matches the service's current item;
     * otherwise the current item is looked up in the new list, first as an item and then by URI. A
     * service busy with an unrelated list returns early and keeps its list. For example, service
     * index 3 with a matching item gives newPlaylist index 3.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.ensureLoaded();

                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index),
                                                          audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // Only a valid index is applied, so -1 or a track missing from the new list
                    // leaves the new list's own current index unchanged.
                    if (newPlaylist.hasIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the player's state, which saveListPosition later stores
                // as playerState.
                newPlaylist.playerState = audioService.getState();
            }

            // startIndex is reset to 0 every time a playlist is handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * A statusBarColor of -1 means no colour was supplied: the active colour then comes from the
     * accent of the toolbar theme, if that attribute resolves, and otherwise keeps its current
     * value. The inactive colour is a tint of the active one in the toolbar theme's context, or
     * equals it if there is no toolbar theme. The controls and labels take the active colour, and
     * the shuffle and repeat icons start out inactive.
     */
    private void applyThemeColors(int statusBarColor) {

        if (statusBarColor == -1) {
            int toolbarTheme = ThemeAttrs.resolveResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeAttrs.accentColor(ThemeAttrs.themedContext(this, toolbarTheme));
            }
        } else {
            activeColor = statusBarColor;
        }

        inactiveColor = activeColor;

        int toolbarTheme = ThemeAttrs.resolveResId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            inactiveColor = ThemeAttrs.tint(ThemeAttrs.themedContext(this, toolbarTheme),
                                                         activeColor);
        }

        ImageView icon = this.findViewById(R.id.play);

        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = this.findViewById(R.id.pause);

        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = this.findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = this.findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        icon = this.findViewById(R.id.prev);

        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = this.findViewById(R.id.next);

        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = this.findViewById(R.id.indicator_shuffle);

        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        icon = this.findViewById(R.id.indicator_repeat);

        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = this.findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The checks run in this order: external storage mounted, a playlist present, a valid row, a
     * track that is not a live stream, and telephony when the type is ringtone. Each failure shows
     * a long toast and stops. When all pass, SetRingtoneService receives the item, the playlist's
     * audio folder and the type. For example, a notification sound on a device without a phone
     * passes, because only ringtones need telephony.
     */
    private void setRingtone(int index, int type) {
        boolean externalStorage = isStorageMounted();
        String text = "";

        if (externalStorage) {
            Playlist playlist = this.playlist;

            if (playlist != null) {
                AudioItem item = playlist.hasIndex(index) ? playlist.getItem(index) : null;

                if (item != null) {
                    if (item.source.isLive()) {
                        text = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony()
                               && type == RingtoneManager.TYPE_RINGTONE) {
                        text = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("id.norlavan.lagusundasedih.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("id.norlavan.lagusundasedih.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("id.norlavan.lagusundasedih.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                } else {
                    text = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                }
            } else {
                text = getString(R.string.error_no_playlist);
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            }
        } else {
            text = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Null or empty messages are ignored. Otherwise the single reused toast gets the new text and
     * is shown again.
     */
    private void showToast(String message) {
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

    private void setTrackTitle(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The menu is created after onCreate, so an early request only sets the pending flag, and
     * onCreateOptionsMenu expands the item once it exists.
     */
    private void showRefreshSpinner() {
        boolean pendingFlag;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pendingFlag = false;
        } else

            pendingFlag = true;

        startProgressPending = pendingFlag;
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int statusBarColor) {
        // A vibrant colour of -1 leaves the controls' background as it is; the remaining theme
        // colours are still applied.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout controls = findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(statusBarColor);
    }

    /**
     * Asks the playlist manager service to load the list saved in the page's JSON file, passing
     * maxAgeMillis (onCreate passes one day, or 0 while track info is being restored, and
     * onRestart passes one day). The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent("id.norlavan.lagusundasedih.Audio524598.PlaylistManager.action.LOAD",
                                         null, this, Audio524598_PlaylistManager.class);

        intent.putExtra("id.norlavan.lagusundasedih.PlaylistManager.extra.FILENAME", "Audio524598_playlist.json");
        intent.putExtra("id.norlavan.lagusundasedih.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the file
     * at the cache path must exist. CacheSyncTask calls this from its background thread.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
               && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * The current index is set on this page's list even when no service is connected. Playback
     * needs both an item from the adapter and a service: the list is handed over and a start
     * intent carries TRACK_INDEX. titleView is dropped so the next title update looks the view up
     * again. If the player is not bound, the same intent is used to bind it, and the connection
     * callback then refreshes the controls.
     */
    private void playTrackAt(int index) {
        Playlist playlist = this.playlist;

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(this.playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent startIntent = new Intent(audioService.getStartAction(), null,
                                                      this, audioService.getClass());

            startIntent.putExtra("id.norlavan.lagusundasedih.extra.TRACK_INDEX", index);

            startService(startIntent);
            titleView = null;

            if (!serviceBound) {
                int flags = Context.BIND_AUTO_CREATE;

                bindPending = true;
                bindService(startIntent, playerConnection, flags);
            } else {
        /* Update the UI */
                refreshControls();
            }
        }
    }

    /**
     * Builds "title (artist, album, year)" and leaves out empty parts and the parentheses when all
     * three are empty. A link URI follows after a space when the item has one. For example, title
     * "A", artist "B", no album, year "1999" gives "A (B, 1999)". A track without a title uses its
     * URI instead. The result is wrapped in the listening_to string.
     */
    private String describeNowPlaying(AudioItem item) {
        String text = "";

        if (item != null) {
            String subject = item.title;

            if (subject == null || subject.length() <= 0) {
                subject = item.uri;

                if (subject != null && subject.length() > 0) {
                    text = item.uri;
                }
            } else {
                text = item.title;
                subject = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (subject != null && subject.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    text = text + " (";

                    if (hasArtist) {
                        text = text + subject;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }

                    text = text + ")";
                }

                if (item.hasLink()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            }
        }

        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * The intent carries only the file name. The playlist itself is handed to the manager through
     * setCurrentPlaylist just before the service is started.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("id.norlavan.lagusundasedih.Audio524598.PlaylistManager.action.SAVE",
                                         null, this, Audio524598_PlaylistManager.class);

        intent.putExtra("id.norlavan.lagusundasedih.PlaylistManager.extra.FILENAME", "Audio524598_playlist.json");
        Audio524598_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Runs in the background after the cache service connects and is cancelled in onStop. For each
     * row it checks the cache record against the disk and the player and returns whether any
     * record changed. onPostExecute redraws the list only when something changed and the task was
     * not cancelled. The loop stops early once isCancelled turns true.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio524598 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object [] unused) {
            Playlist playlist = activity.playlist;
            boolean dataChanged = false;

            if (playlist != null && activity.cacheService != null) {
                final boolean cacheEnabled = CachePreferences.isCacheEnabled();
                final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service plays another list, the current item is replaced by an
                    // empty item, so no row counts as the playing one.
                    boolean isPlaying =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem = isPlaying ? activity.audioService.getCurrentItem()
                                                      : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String identifier = item.uri;
                            boolean isPlayingItem = item.matchesTrack(playingItem);

                            boolean hasCacheItem = activity.cacheService.hasCacheItem(identifier);
                            if (hasCacheItem) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(identifier);

                                // A record flagged as downloaded is cleared when caching is
                                // disabled or the cached file is gone.
                                if (cacheItem.cached) {
                                    // With caching off, even an existing file fails validation,
                                    // and the record loses its downloaded flag.
                                    boolean validated = cacheEnabled
                                                        && activity.isCachedFilePresent(cacheItem.fileName);

                                    if (!validated) {
                                        activity.cacheService.setItemDownloaded(identifier, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A record in the DOWNLOADED state without the cached flag is
                                    // promoted to cached if the file is there, or reset to NONE if
                                    // not; both count as a change.
                                    boolean validated = cacheEnabled
                                                        && activity.isCachedFilePresent(cacheItem.fileName);

                                    if (validated) {
                                        activity.cacheService.setItemDownloaded(identifier, true);
                                    } else {
                                        activity.cacheService.setItemStatus(identifier, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued rows are handed back to the download queue only with
                                // auto-download on and for cacheable, non-live tracks. A PLAYING
                                // or STREAMING state left on a row that is no longer playing
                                // becomes STOPPED.
                                if (autoDownload && state ==
                                                    CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                           state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaying || !isPlayingItem) {
                                        activity.cacheService.setItemStatus(identifier,
                                                                       CacheItem.CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }

                            // The playing row takes its state from the player, STREAMING or
                            // PLAYING while playing and PAUSED while paused, whether or not it had
                            // a cache record before.
                            if (isPlaying && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {

                                        activity.cacheService.setItemStatus(identifier,
                                                                       CacheItem.CacheState.STREAMING);
                                        dataChanged = true;
                                    } else {
                                        activity.cacheService.setItemStatus(identifier,
                                                                       CacheItem.CacheState.PLAYING);
                                        dataChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(identifier,
                                                                   CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the disk checks run; no play states are touched.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String identifier = item.uri;

                            boolean hasCacheItem = activity.cacheService.
                                    hasCacheItem(identifier);

                            if (hasCacheItem) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(identifier);

                                if (cacheItem.cached) {
                                    boolean validated = cacheEnabled
                                                        && activity.isCachedFilePresent(cacheItem.fileName);

                                    if (!validated) {
                                        activity.cacheService.setItemDownloaded(identifier, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validated = cacheEnabled
                                                        && activity.isCachedFilePresent(cacheItem.fileName);

                                    if (validated) {
                                        activity.cacheService.setItemDownloaded(identifier, true);
                                    } else
                                        activity.cacheService.setItemStatus(identifier, CacheItem.CacheState.NONE);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            return dataChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean dataChanged = (Boolean) result;

            if (!isCancelled() && dataChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * The seek bar is looked up again on every call, since onStop drops it. If the service plays
     * this list and has a track, the bar gets the duration as its maximum and the current
     * position; a position or duration of -1 shows "0:00". progressUpdater is scheduled one second
     * later if playing. If the service does not play this list, everything resets to zero, the
     * title reads no_track, the blink stops and the list is redrawn.
     */
    private void refreshControls() {
        seekBar = this.findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {

                seekBar.setEnabled(true);

                boolean running = audioService.hasTrack();

                if (running) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's title is written only if there is no title yet or it still
                    // reads no_track, so a status or error message already shown is kept.
                    if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int seekPosition = audioService.getPosition();
                    String positionText = (seekPosition != -1) ? TimeFormatter.format(seekPosition)
                                                               : "0:00";

                    seekBar.setProgress((seekPosition != -1) ? seekPosition : 0);
                    setCurrentTime(positionText);

                    int durationMillis = audioService.getDuration();
                    String durationText = (durationMillis != -1) ? TimeFormatter.format(durationMillis)
                                                                 : "0:00";

                    setTotalTime(durationText);

                    boolean playing = audioService.isPlaying();

                    if (playing) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only changes made by the user are acted on. Seeking happens only while the
                // service plays this list, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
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

                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The adapter is created on first use and afterwards only given the new list; the saved scroll
     * position is then restored. Once a playlist and a service both exist, autoplay is decided: it
     * starts if the service is stopped, or is paused on another list (the && binds tighter than
     * ||). An explicit track plays that row, and otherwise row 0 plays only if autoPlayPending is
     * set. For example, a service paused on this same list does not autoplay.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                                                                         this, this, playlist,
                                                                         R.layout.audio_list_row_audio524598));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack < 0) {
                if (!autoPlayPending) {
                    return;
                }

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean autoPlay = audioService.isStopped() || audioService.isPaused() && !samePlaylist;

                if (autoPlay) {
                    playTrackAt(0);
                }
            } else {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean autoPlay = audioService.isStopped() || audioService.isPaused() && !samePlaylist;

                if (autoPlay) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Builds an empty shell playlist with this page's storage key, modes and id, and makes it the
     * manager's current playlist. The manager is then asked to fill it from the four resource
     * arrays and save it to the page's JSON file. The result arrives as a PLAYLIST_EXPANDED or
     * ERROR broadcast, and the spinner stays up until then.
     */
    private void expandPlaylist() {
        final Intent intent =
                new Intent("id.norlavan.lagusundasedih.Audio524598.PlaylistManager.action.EXPAND", null,
                                     getApplicationContext(),
                                     Audio524598_PlaylistManager.class);

        Playlist.Builder builder =
                new Playlist.Builder(this);

        builder.storageKey = "Audio524598/playlist_1";

        builder.updatePolicy = Playlist.UpdatePolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        final Playlist playlist = builder.build();

        Audio524598_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("id.norlavan.lagusundasedih.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio524598_track_files);
        intent.putExtra("id.norlavan.lagusundasedih.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio524598_track_titles);
        intent.putExtra("id.norlavan.lagusundasedih.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio524598_track_descriptions);
        intent.putExtra("id.norlavan.lagusundasedih.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio524598_track_types);
        intent.putExtra("id.norlavan.lagusundasedih.PlaylistManager.extra.FILENAME",
                        "Audio524598_playlist.json");
        intent.putExtra("id.norlavan.lagusundasedih.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);

        startService(intent);
        showRefreshSpinner();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu item that matches the stored modes: SEQUENTIAL checks shuffle-off and
        // any other shuffle mode checks shuffle-on. Repeat uses single for ONE_TRACK, all for
        // ALL_TRACKS, and off for anything else.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();

            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleActionId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                                                              ? R.id.shuffle_mode_off
                                                              : R.id.shuffle_mode_on;
                MenuItem shuffleSubItem = shuffleSubMenu.findItem(shuffleActionId);

                if (shuffleSubItem != null) {
                    shuffleSubItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();

            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatActionId;

                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatActionId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatActionId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatActionId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatSubItem = repeatSubMenu.findItem(repeatActionId);

                if (repeatSubItem != null) {
                    repeatSubItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The label is forced visible because the blink may have stopped while it was hidden. Nothing
     * happens until currentTimeView has been looked up.
     */
    private void stopBlinking() {

        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int index = item.getItemId();

        // An item id of -1 carries no row index, so the entry is passed to the base class.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        // Group ids match those added in onCreateTrackContextMenu (1 ringtone, 2 notification, 3
        // alarm, 4 share, 6 track info), and the item id carries the row index. For the three
        // sound types, write-settings permission is checked first, then storage permission in
        // setSoundWithPermission, and only then does setRingtone run.
        switch (item.getGroupId()) {
            case 1:
        /* Set ringtone */
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
        /* Set notification sound */
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
        /* Set alarm sound */
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
        /* Share */
                if (shareEnabled) {
                    // The share text describes the chosen row. If it comes out empty, a branded
                    // fallback built from the accent colour is used, and the send sheet opens only
                    // when an intent was built.
                    Intent intent = null;
                    String subject;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            subject = describeNowPlaying(audioItem);

                            if (subject.length() == 0) {
                                subject = getString(R.string.listening_to,
                                                    AppBranding.getShareTag(this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, subject);

                        } else {
                            subject = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, subject, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        subject = getString(R.string.error_no_playlist);
                        Toast.makeText(this, subject, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Showing the progress dialog 3 is what starts the lookup: onPrepareDialog(3) reads
            // pendingTrackItem and runs the matching info task.
            case 6:
        /* Show track info */
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Only cacheable, non-live tracks can be downloaded. A bound cache service queues the
            // download directly; otherwise the cache service is started with a DOWNLOAD intent and
            // autoplay off.
            case 12:
        /* Download */
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        if (cacheService == null) {
                            final Intent intent = new Intent("id.norlavan.lagusundasedih.AudioCache.action.DOWNLOAD",
                                                             null, getApplicationContext(),
                                                             AudioCacheService.class);

                            intent.putExtra("id.norlavan.lagusundasedih.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("id.norlavan.lagusundasedih.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.enqueueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            // Pause and stop act only when the chosen row is the current row of the list that the
            // service is playing; other rows are ignored.
            case 16:
        /* Pause */
                if (audioService != null && this.playlist != null) {
                    boolean playing = (this.playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                       this.playlist.isCurrentIndex(index));
                    if (playing) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                                             audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
        /* Stop */
                if (audioService != null) {
                    if (this.playlist != null) {
                        boolean playing = (this.playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                           this.playlist.isCurrentIndex(index));

                        if (playing) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this,
                                                                 audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            // For the playing row this rewinds to 0 and, when the cache is bound, zeroes the
            // cached size. Any other row only has its size zeroed, and that needs the cache. The
            // list is redrawn when either happened.
            case 18:
        /* Reset */
                if (audioService != null) {
                    boolean updated = false;

                    if (playlist != null) {
                        boolean playing = (this.playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                           this.playlist.isCurrentIndex(index));
                        if (playing) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemSize(this.playlist.uriAt(index), 0);
                            }

                            updated = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(this.playlist.uriAt(index), 0);
                            updated = true;
                        }

                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            // A bound cache deletes the cached copy at once; otherwise the cache service is
            // started with a DELETE intent for the URI.
            case 19:
        /* Delete cache */
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        if (cacheService == null) {
                            final Intent intent = new Intent("id.norlavan.lagusundasedih.AudioCache.action.DELETE",
                                                             null, getApplicationContext(),
                                                             AudioCacheService.class);

                            intent.putExtra("id.norlavan.lagusundasedih.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;
            // Builds a PLAY intent for the player with the row, playlist id, manager prefix, title
            // and a nested pending intent that reloads the page's JSON file. The whole intent is
            // wrapped in a service PendingIntent. Each PendingIntent gets a fresh request code
            // from IdGenerator, so it is not matched with an earlier one whose extras differ. The
            // cache service downloads the file and receives that pending intent, either directly
            // when bound or through a DOWNLOAD intent with autoplay on.
            case 11:
        /* Download and play */
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        final int requestCode = IdGenerator.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String trackName = audioItem.title;
                        final Intent intent = new Intent("id.norlavan.lagusundasedih.audio.action.PLAY", null,
                                                                   this, AudioService.class);

                        intent.putExtra("id.norlavan.lagusundasedih.extra.TRACK_INDEX", index);
                        intent.putExtra("id.norlavan.lagusundasedih.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            intent.putExtra("id.norlavan.lagusundasedih.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        intent.putExtra("id.norlavan.lagusundasedih.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio524598_PlaylistManager.getActionPrefix());

                        if (trackName != null && !trackName.isEmpty()) {
                            intent.putExtra("id.norlavan.lagusundasedih.extra.TITLE", trackName);
                        }

                        Intent loadPlaylistIntent =
                                Audio524598_PlaylistManager.createLoadIntent(this, "Audio524598_playlist.json");

                        PendingIntent loadPlaylistPendingIntent =
                                PendingIntent.getService(this, IdGenerator.next(),
                                                         loadPlaylistIntent, 0);

                        intent.putExtra("id.norlavan.lagusundasedih.extra.PLAYLIST_LOAD_INTENT",
                                        loadPlaylistPendingIntent);

                        final PendingIntent pendingIntent = PendingIntent.getService(this,
                                                                                     requestCode, intent, 0);
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("id.norlavan.lagusundasedih.AudioCache.action.DOWNLOAD",
                                                                   null, getApplicationContext(),
                                                                   AudioCacheService.class);

                                downloadIntent.putExtra("id.norlavan.lagusundasedih.extra.FROM_URI",
                                                        audioItem.uri);
                                downloadIntent.putExtra("id.norlavan.lagusundasedih.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("id.norlavan.lagusundasedih.extra.AUTOPLAY_INTENT",
                                                        pendingIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            String message = getString(R.string.error_unable_to_start_audio_service);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one the entry does nothing.
            case 13:
        /* Cancel download */
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
        /* Play */
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Before API 23 (M) there is no write-settings permission to grant, so the check passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent is reachable only under a theme that NavigationHelper reports as "material".
        return helper.isReachable(this, "material");
    }

    /**
     * True only when a service is connected, this page has a list, and isSamePlaylist matches it
     * with the service's list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * A missing key falls back to SEQUENTIAL, and a stored name that is not a constant makes
     * valueOf throw. A null result (no prefs) lets getShuffleMode fall back to the playlist, then
     * the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getAppPrefs();
        return (prefs != null) ? Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getAppPrefs();
        return (prefs != null) ? Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * The stored preference takes precedence over the playlist's or the service's own mode; they
     * are consulted only when no prefs are available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is, to this activity's private
     * preferences, together with the player state and current track when a list exists.
     * restoreListPosition reads back only listIndex.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * A named preferences file, so any activity opening the same name reads the same repeat and
     * shuffle modes, unlike getPreferences, which is private to this activity.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("id.norlavan.lagusundasedih.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Inflates the control bar, wires the buttons and list, and restores the saved fields. Then it
     * picks the source of the list. If the manager is idle and the list needs expansion, it loads
     * the saved copy; if the list needs no expansion, it is built synchronously from resources and
     * shown. If the manager is already busy, its broadcast will deliver the list later.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio524598_activity_title);

        ViewStub controlsStub = findViewById(R.id.music_controls);

        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from the music_controls layout instead of
            // taking the stub's id.
            controlsStub.setInflatedId(View.NO_ID);

            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The accent colour is looked up only once per instance.
        if (accentColor == -1) {
            accentColor = AppBranding.getAccentColor(this);
        }

        boolean trackInfoActive;

        // A pending track item in the saved state means a lookup was running; it counts as active
        // track info, and the info dialog's prepare step starts it again. The key "LastBad7Html"
        // is used as it stands here and in onSaveInstanceState.
        if (savedState != null) {
            trackInfoActive = savedState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastTrackInfoUrl = savedState.getString("LastBad7Html");
            pendingTrackItem = savedState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null) {
                trackInfoActive = true;
            }

            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressPending = savedState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // Recreation from saved state or a launch from the notification shows the list without
        // starting playback.
        autoPlayPending = savedState == null && !fromNotification;

        if (!Audio524598_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.needsExpansion(this, R.array.Audio524598_track_types,
                                                       R.array.Audio524598_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // While a track-info dialog is being restored, 0 is passed as the maximum age
                // instead.
                loadPlaylist(!showingTrackInfo && !trackInfoActive ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // No expansion needed: the four resource arrays become the list at once, with the
                // stored modes and the class name as its id.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.storageKey = "Audio524598/playlist_1";

                Playlist.Builder resourceBuilder = builder.withResources(this, R.array.Audio524598_track_files,
                                                                         R.array.Audio524598_track_titles,
                                                                         R.array.Audio524598_track_descriptions,
                                                                         R.array.Audio524598_track_types);
                resourceBuilder.updatePolicy = Playlist.UpdatePolicy.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // Saved state already restored both flags, so they are recomputed only on a fresh
            // start. An expansion already under way brings the spinner back.
            if (savedState == null) {
                needRefresh = playlistExpandable = Playlist.needsExpansion(this,
                                                                         R.array.Audio524598_track_types,
                                                                         R.array.Audio524598_track_files);
            }

            if (Audio524598_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.load();

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * For dialog 2 each section (artist, album, year, status, description) hides its heading, line
     * and text when its field is empty. The description's scroll offset is applied in a posted
     * task, after layout. For dialog 3 a lookup is started for pendingTrackItem: live streams with
     * a new URL use LiveStreamInfoTask and others get empty metadata; assets open a descriptor;
     * other tracks use StreamMetadataTask. Without an item the progress dialog is removed in a
     * posted task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View separator;
                View heading;

                textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = (trackInfoTitle != null &&
                                    trackInfoTitle.length() > 0)
                                                           ? trackInfoTitle
                                                           : getString(R.string.track_has_no_title);
                    textView.setText(title);
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                separator = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {

                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                separator = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {

                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                separator = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear == null || trackInfoYear.length() <= 0) {

                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                separator = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {

                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                separator = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {

                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scroller = trackInfoView.findViewById(R.id.scrollview);

                        if (scroller != null) {
                            scroller.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackItem;

            if (item != null) {
                if (item.source.isLive()) {
                    boolean newTrackInfo = hasNewTrackInfo(item.uri);

                    if (newTrackInfo) {
                        pendingTrackItem = item;

                        TrackCallback listener = new TrackCallback() {
                            @Override
                            public void onTrackInfoReady(TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };

                        LiveStreamInfoTask task = new LiveStreamInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[] {item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackItem = item;

                    TrackCallback listener = new TrackCallback() {
                        @Override
                        public void onTrackInfoReady(TrackMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;
                        try {
                            String path = item.uri;
                            AssetFileDescriptor assetFd;

                            // The asset path is prefixed with the playlist's audio folder when one
                            // is set. For example, folder "audio" and URI "a.mp3" give
                            // "audio/a.mp3".
                            String folder = playlist.audioFolder;

                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            assetFd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[] {assetFd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        infoTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Dialog 2 inflates the info view and keeps it in trackInfoView so onPrepareDialog can fill
     * it; both OK and cancel clear the showing flag. Dialog 3 is an indeterminate progress dialog.
     * Cancelling it stops the running task and removes the dialog, so the next showDialog(3)
     * builds it again; this happens only while a task is set.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.
                                                                          audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(
                        trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                dialog = new ProgressDialog(this);
                ProgressDialog progressDialog = (ProgressDialog) dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                };
                progressDialog.setOnCancelListener(onCancelListener);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Reschedules itself every second only while the service reports playing, so pausing, stopping
     * or a null service or seek bar ends the loop. A position of -1 is passed to the bar
     * unchanged, and the label shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            AudioService service = audioService;
            if (service == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int position = service.getPosition();
            String text;

            if (position != -1) {
                seekBar.setProgress(position);
                text = TimeFormatter.format(position);
            } else {
                seekBar.setProgress(position);
                text = "0:00";
            }

            setCurrentTime(text);

            boolean playing = service.isPlaying();

            if (playing) {
        /* Schedule next progress update */
                seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
            }
        }
    };

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        findViewById(R.id.contentAdLayout);
        AdManager.load();
    }

    /**
     * The scroll offset is read from the live view only while the info dialog is up; otherwise the
     * value already in the field is not saved.
     */
    @Override
    public void onSaveInstanceState(Bundle saveState) {
        super.onSaveInstanceState(saveState);
        AudioItem trackItem = pendingTrackItem;

        if (trackItem != null) {
            saveState.putParcelable("GettingTrackInfo", trackItem);
        }

        saveState.putString("LastBad7Html", lastTrackInfoUrl);

        saveState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                saveState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        saveState.putString("TrackInfoTitle", trackInfoTitle);
        saveState.putString("TrackInfoAlbum", trackInfoAlbum);
        saveState.putString("TrackInfoArtist", trackInfoArtist);
        saveState.putString("TrackInfoYear", trackInfoYear);
        saveState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        saveState.putString("TrackInfoDescription", trackInfoDescription);

        saveState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        saveState.putBoolean("NeedRefreshAction", needRefresh);
        saveState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        saveState.putString("StatusText", statusText);
    }

    /**
     * Cancels any running lookup so its callback does not post into a destroyed activity, and
     * drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle instanceState) {
        super.onRestoreInstanceState(instanceState);
    }

    /**
     * The share action is either forced into the toolbar or removed. The refresh item is kept only
     * when needRefresh is set, and then a spinner requested before the menu existed is started
     * now. A missing refresh item leaves refreshMenuItem null, so spinner requests stay pending.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressPending) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Share uses the service's current track title, unless it is empty or reads no_track, plus its
     * link. Without a service track it describes the list's current row, with the branded fallback
     * for empty text. The shuffle cases leave `handled` false, so the base class also receives
     * them. The repeat cases act only when a list exists. Refresh saves the scroll position before
     * re-expanding.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;

        switch (menuItem.getItemId()) {
            case R.id.share:

                String subject = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                        subject = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.hasLink()) {
                        if (subject.length() > 0) {
                            subject = subject + " ";
                        }

                        subject = subject + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    subject = describeNowPlaying(playlist.getCurrentItem());
                }

                if (subject.length() == 0) {
                    subject = getString(R.string.listening_to, AppBranding.getShareTag(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(intent);

                handled = true;
                break;
            case R.id.goto_current_track:
                subject = getString(R.string.no_current_track);
                Toast.makeText(this, subject, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                                             audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request codes 1 to 3 are the sound types passed to requestPermissions; a grant sets that
     * sound for the pending row, and a denial does nothing. The pending pair is cleared in every
     * case, including unrelated codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] ==
                                               PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] ==
                                               PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] ==
                                               PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    /**
     * Code 50 is the return from the write-settings screen. The result code is ignored and the
     * permission is checked again; if it is now allowed, the storage-permission step runs for the
     * still-pending row.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        final int WRITE_SETTINGS_PERMISSION = 50;

        if (requestCode == WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestTrack != -1) {
                    setSoundWithPermission(pendingRequestType, pendingRequestTrack);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, returnIntent);
    }

    /**
     * Only for expandable lists: after a stop, the manager's stored status decides what happens.
     * EXPANDED re-expands from resources, SAVED reloads the file with a one-day limit, and other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status =
                    Audio524598_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {

                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;

                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * retainingConfig is set while a configuration change keeps this instance's data and is reset
     * in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Binds the player with a START intent, binds the cache, and registers three local receivers,
     * each only if not already registered, so a second onStart adds no duplicates. refreshControls
     * runs last; until the player connects it shows the idle state.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only once. bindPending blocks a second bind until onStop, which unbinds and clears
        // it whether or not the bind has completed.
        if (!serviceBound && !bindPending) {
            // Binding with BIND_AUTO_CREATE creates the service if it is not running yet.
            int flags = Context.BIND_AUTO_CREATE;

            bindPending = true;

            String action = "id.norlavan.lagusundasedih.audio.action.START";
            Intent intent = new Intent(action, null, this, AudioService.class);
            intent.putExtra("id.norlavan.lagusundasedih.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, flags);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("id.norlavan.lagusundasedih.broadcast.STATE_CHANGED");

            filter.addAction("id.norlavan.lagusundasedih.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("id.norlavan.lagusundasedih.broadcast.POSITION_CHANGED");
            filter.addAction("id.norlavan.lagusundasedih.broadcast.TRACK_CHANGED");
            filter.addAction("id.norlavan.lagusundasedih.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("id.norlavan.lagusundasedih.SetRingtoneService.RINGTONE_SET");
            filter.addAction("id.norlavan.lagusundasedih.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "id.norlavan.lagusundasedih.Audio524598.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("id.norlavan.lagusundasedih.Audio524598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("id.norlavan.lagusundasedih.Audio524598.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("id.norlavan.lagusundasedih.Audio524598.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("id.norlavan.lagusundasedih.Audio524598.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshControls();
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the cache sync, and
     * unbinds both services. The pending flag is cleared along with the player binding so the next
     * onStart can bind again. The receivers are unregistered and nulled so onStart re-registers
     * them. The cached title and seek bar views are dropped, which also ends the progress loop.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio524598_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        // A paused track blinks again once onStart has bound the service.
        stopBlinking();
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;

        seekBar = null;

        hideRefreshSpinner();
    }

    /**
     * Play hands this page's list to the service and starts it at the list's current index (0
     * without a list). Prev and next go through the service when it plays this list; otherwise
     * they only move the selection in this list and redraw, without playing. Shuffle toggles
     * between on and off. Repeat cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, with a toast each
     * time.
     */
    @Override
    public void onClick(View view) {
        Intent startIntent;

        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    startIntent = new Intent(audioService.getStartAction(), null, this,
                                                       audioService.getClass());

                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    startIntent.putExtra("id.norlavan.lagusundasedih.extra.TRACK_INDEX", index);
                    startIntent.putExtra("id.norlavan.lagusundasedih.extra.PLAYER_TYPE", 0);

                    startService(startIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startIntent = new Intent(audioService.getPauseAction(), null, this,
                                                       audioService.getClass());
                    startService(startIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startIntent = new Intent(audioService.getStopAction(), null, this,
                                                       audioService.getClass());
                    startService(startIntent);
                }
            } else if (id == R.id.prev) {
    /* Skip to the previous track */
                if (isPlayingCurrentPlaylist()) {
                    startIntent = new Intent(audioService.getPreviousAction(), null,
                                             this, audioService.getClass());
                    startService(startIntent);
                } else {
                    Playlist playlist = this.playlist;

                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).
                                show();
                    }
                }
            } else if (id == R.id.next) {
    /* Skip to the next track */
                if (isPlayingCurrentPlaylist()) {
                    startIntent = new Intent(audioService.getNextAction(), null,
                                             this, audioService.getClass());
                    startService(startIntent);
                } else {
                    Playlist playlist = this.playlist;

                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).
                                show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                   getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.
                                                                                                   audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                      getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                      getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.
                                                                                              repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onTrackClick(int index) {
        // Negative indices, such as a row that is no longer in the adapter, are ignored.
        if (index < 0) {
            return;
        }

        playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
    }
}
