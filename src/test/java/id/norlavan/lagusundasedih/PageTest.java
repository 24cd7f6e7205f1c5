/*
 * Runs each page class, Audio524598 and Audio524599 through the parameterized runner, as a user
 * would: row taps, buttons, options menu items and context menu entries. Each test checks what the
 * player, the cache, toasts, dialogs and started activities show. setUp serves stubs/media on the
 * configured port and creates a SystemHost, which exposes the app, the player and the cache and
 * runs started services through its runUntil and nextStartedService. open launches the page and
 * waits until every adapter row is laid out; rows are then found by the source of their track, and
 * context menu entries are picked by group id from the menu the row builds. tearDown takes the
 * page through pause, stop and destroy before shutting the hosts down and clearing the static
 * cache registration.
 */
package id.norlavan.lagusundasedih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.ColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Arrays;
import java.util.Collection;

/**
 * What each page does, run as a user runs it (a tap on a row, a button, an options
 * menu item, a context menu entry), with SystemHost playing the system's part and the media host
 * serving stubs/media on the port the pages' data name.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class PageTest {
    private static final String PREFIX = SystemHost.PREFIX;

    /**
     * The name pattern labels each run with its page class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> pages() {
        return Arrays.asList(new Object[][] {{Audio524598.class}, {Audio524599.class}});
    }

    private final Class<? extends Activity> pageClass;
    private MediaHost media;
    private SystemHost host;
    private ActivityController<? extends Activity> controller;
    private Activity page;
    private RecyclerView list;

    public PageTest(Class<? extends Activity> pageClass) {
        this.pageClass = pageClass;
    }

    @Before
    public void setUp() throws Exception {
        media = new MediaHost(new File("stubs/media"), MediaHost.configuredPort());
        media.start();
        host = new SystemHost();
    }

    @After
    public void tearDown() {
        // The page leaves as a user leaves it, so its receivers go with it.
        controller.pause().stop().destroy();
        host.shutDown();
        media.stop();
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    /** Launches the page as the launcher does and waits until its list shows. */
    private void open(Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume, and makes it visible.
        controller = Robolectric.buildActivity(pageClass, intent).setup();
        page = controller.get();
        list = page.findViewById(R.id.recycler);
        // Needs every row bound at once, so the whole list must fit the screen set by @Config.
        host.runUntil(() -> list.getChildCount() > 0 && list.getChildCount() == list.getAdapter().getItemCount());
    }

    private AudioItem item(int row) {
        return ((PlaylistAdapter) list.getAdapter()).getItem(row);
    }

    /** The first row whose track comes from source. */
    private int row(AudioItem.Source source) {
        // The loop has no bound and relies on the page having a row of that source.
        for (int i = 0; ; i++) {
            if (item(i).source == source) {
                return i;
            }
        }
    }

    private View rowView(int row) {
        // Returns a view only for a row laid out on screen; open made sure all rows are.
        return list.findViewHolderForAdapterPosition(row).itemView;
    }

    private void click(int id) {
        page.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** The row's context menu as the page and its adapter build it. */
    private ContextMenuBuilder contextMenu(int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(page);
        // The row fills the menu through its own listener, as a long press would, so the test sees
        // the same entries a user sees.
        rowView(row).createContextMenu(menu);
        return menu;
    }

    private MenuItem entry(ContextMenuBuilder menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        // null when no entry has the group; select asserts on that instead of failing later.
        return null;
    }

    private void select(int row, int group) {
        MenuItem entry = entry(contextMenu(row), group);
        assertNotNull("menu entry " + group, entry);
        // The page's handler is called directly, and idle runs whatever the handler posts.
        page.onContextItemSelected(entry);
        idle();
    }

    private MenuItem optionsItem(int id) {
        return ((Toolbar) page.findViewById(R.id.action_bar)).getMenu().findItem(id);
    }

    private void option(int id) {
        shadowOf(page).clickMenuItem(id);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void playRow(int row) throws Exception {
        rowView(row).performClick();
        // Waits until the player reports that it is playing, since preparation runs through the
        // hosts.
        host.runUntil(() -> host.player.isPlaying());
    }

    /** A list of another page, as the player holds it after that page played. */
    private Playlist otherList() {
        // Built from the same resources as Audio524598 but with another id, so the player treats
        // it as a list belonging to neither page.
        Playlist.Builder other = new Playlist.Builder(host.app).withResources(host.app, R.array.Audio524598_track_files,
                R.array.Audio524598_track_titles, R.array.Audio524598_track_descriptions, R.array.Audio524598_track_types);
        other.playlistId = "another page";
        return other.build();
    }

    private String sharedText() {
        // Reads the next activity started from the app and fails unless it is a send intent.
        Intent share = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithItsListTitleAndNoTrack() throws Exception {
        open(null);
        assertTrue(list.getAdapter().getItemCount() >= 4);
        assertEquals("No track", text(R.id.track_title));
        // Each page shows its own activity title in the toolbar.
        int title = pageClass == Audio524599.class ? R.string.Audio524599_activity_title : R.string.Audio524598_activity_title;
        assertEquals(page.getString(title), ((Toolbar) page.findViewById(R.id.action_bar)).getTitle());
    }

    @Test
    public void tappingARowPlaysItAndShowsItInTheControls() throws Exception {
        open(null);
        // The row just after the first asset row.
        int row = row(AudioItem.Source.ASSET) + 1;
        playRow(row);
        assertEquals(item(row).uri, host.player.getCurrentItem().uri);
        assertEquals(item(row).title, text(R.id.track_title));
        // The track lasts 2000 ms: the total shows it in whole seconds as 0:02, and the seek bar's
        // maximum is the same count in milliseconds.
        assertEquals("0:02", text(R.id.time_total));
        SeekBar seekBar = page.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(2000, seekBar.getMax());
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.play).getVisibility());
        assertEquals("Playing", ((TextView) rowView(row).findViewById(R.id.row_status)).getText().toString());
    }

    @Test
    public void freshLaunchPlaysTheFirstTrackOfAListBuiltFromResources() throws Exception {
        open(null);
        // With no extra, a fresh launch plays row 0 by itself.
        host.runUntil(() -> host.player.isPlaying());
        assertEquals(item(0).uri, host.player.getCurrentItem().uri);

        // Launched again with the player stopped, the page plays the track that it is asked for.
        controller.pause().stop().destroy();
        // Stops the player directly through onStartCommand, so the next launch finds it stopped.
        host.player.onStartCommand(new Intent(host.player.getStopAction()), 0, 1);
        host.runUntil(() -> host.player.isStopped());
        // The AutoPlayTrack extra picks the row that the new launch plays.
        open(new Intent().putExtra("AutoPlayTrack", 1));
        host.runUntil(() -> host.player.isPlaying());
        assertEquals(item(1).uri, host.player.getCurrentItem().uri);
    }

    @Test
    public void launchPlaysTheAutoPlayTrackWhenThePlayerIsPausedOnAnotherList() throws Exception {
        // The player is paused on another list, as after another page played.
        host.player.setPlaylist(otherList());
        host.player.onStartCommand(new Intent(host.player.getStartAction()).putExtra(PREFIX + "extra.TRACK_INDEX", 0), 0, 1);
        host.runUntil(() -> host.player.isPlaying());
        // The player ends paused on otherList, which the launch below has to override.
        host.player.onStartCommand(new Intent(host.player.getPauseAction()), 0, 2);

        open(new Intent().putExtra("AutoPlayTrack", 1));
        host.runUntil(() -> host.player.isPlaying());
        assertEquals(item(1).uri, host.player.getCurrentItem().uri);
    }

    @Test
    public void transportControlsDriveThePlayer() throws Exception {
        open(null);
        playRow(0);
        click(R.id.pause);
        host.runUntil(() -> host.player.isPaused());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        host.runUntil(() -> host.player.isPlaying());
        click(R.id.next);
        host.runUntil(() -> host.player.isPlaying() && item(1).uri.equals(host.player.getCurrentItem().uri));
        click(R.id.prev);
        host.runUntil(() -> host.player.isPlaying() && item(0).uri.equals(host.player.getCurrentItem().uri));

        SeekBar seekBar = page.findViewById(R.id.seekbar);
        // The listener is called with fromUser true, as a drag would be, so the page seeks the
        // player to 1500 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        idle();
        assertTrue(host.player.getPosition() >= 1500);
        // 1500 ms shows in whole seconds as 0:01.
        assertEquals("0:01", text(R.id.time_current));

        option(R.id.stop);
        host.runUntil(() -> host.player.isStopped());
        // After stop the title is empty, unlike the "No track" shown at launch.
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void previousAndNextMoveTheListWhenThePlayerIsOnAnotherList() throws Exception {
        open(null);
        host.player.setPlaylist(otherList());
        // With the player on another list, next, next and previous only move the page's cursor, 0
        // → 1 → 2 → 1, and play nothing.
        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);
        assertFalse(host.player.isPlaying());
        // Play starts the track the list's cursor is on.
        click(R.id.play);
        host.runUntil(() -> host.player.isPlaying());
        assertEquals(item(1).uri, host.player.getCurrentItem().uri);
    }

    @Test
    public void shuffleTogglesAndRepeatCycles() throws Exception {
        open(null);
        ImageButton shuffle = page.findViewById(R.id.indicator_shuffle);
        // The filter with shuffle off, kept to compare against after the toggle.
        ColorFilter off = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.player.getShuffleMode());
        assertNotEquals(off, shuffle.getColorFilter());
        // The mode is stored by name in the shared "AudioActivity" preferences.
        assertEquals("SHUFFLE", host.app.getSharedPreferences(PREFIX + "AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.player.getShuffleMode());

        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        // From OFF, each tap moves one step through ONE_TRACK, ALL_TRACKS and back to OFF, each
        // with its own toast.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], host.player.getRepeatMode());
        }
        option(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.player.getRepeatMode());
        // The repeat mode is stored by name as well.
        assertEquals("ALL_TRACKS", host.app.getSharedPreferences(PREFIX + "AudioActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
    }

    @Test
    public void sharesWhatPlaysAndARow() throws Exception {
        open(null);
        playRow(0);
        option(R.id.share);
        // Shared text for the playing track has the title only.
        assertEquals("Listening to " + item(0).title, sharedText());
        int remote = row(AudioItem.Source.REMOTE);
        select(remote, 4);
        // The entry in group 4 on a remote row shares the title and the URI.
        assertEquals("Listening to " + item(remote).title + " " + item(remote).uri, sharedText());
    }

    @Test
    public void trackInfoShowsAnAssetsTags() throws Exception {
        open(null);
        int asset = row(AudioItem.Source.ASSET);
        AssetFileDescriptor fd = page.getAssets().openFd("audio/" + item(asset).uri);
        // The tag is registered under the same source the page builds from the asset's descriptor,
        // so its retriever finds it.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
                fd.getLength()), MediaMetadataRetriever.METADATA_KEY_TITLE, "Sine");
        fd.close();
        select(asset, 6);
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        // The dialog shows the row's title, a blank line, then the tag.
        assertEquals(item(asset).title + "\n\nSine", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void trackInfoShowsALiveStreamsStatusLines() throws Exception {
        open(null);
        select(row(AudioItem.Source.LIVE), 6);
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        TextView status = ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text);
        // The status lines come from what the media host answers for the live stream.
        assertEquals("The stream is online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMaximum listeners: 32\nBitrate: 16 kbit/s",
                status.getText().toString());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        open(null);
        // The lookup waits until the user has cancelled.
        List<Runnable> waiting = new ArrayList<>();
        // The executor collects tasks instead of running them, so the lookup cannot finish before
        // the cancel.
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        select(row(AudioItem.Source.LIVE), 6);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        progress.cancel();
        idle();
        assertFalse(progress.isShowing());
        // The lookups run only after the cancel; they must open no new dialog, so the latest
        // dialog stays the cancelled progress dialog.
        for (Runnable lookup : waiting) {
            lookup.run();
        }
        idle();
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void setsANotificationSoundThroughThePermissionSteps() throws Exception {
        // Stands in for the system's media provider so the page can insert the sound and set it.
        ShadowContentResolver.registerProviderInternal("media", new SetRingtoneServiceTest.SystemMediaProvider());
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // Write-settings starts denied, so the page must first send the user to the system
        // settings.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        open(null);
        select(row(AudioItem.Source.ASSET), 2);
        // The user agrees to open the system's settings, and allows the app to change them there.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(page).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        // Allowed before the result comes back, as if the user switched it on in settings.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(page).receiveResult(settings, Activity.RESULT_OK, null);
        String[] requested = shadowOf(page).getLastRequestedPermission().requestedPermissions;
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", requested[0]);
        shadowOf(host.app).grantPermissions(requested);
        // The grant goes through the page's own result handler with the request code the page
        // used.
        page.onRequestPermissionsResult(shadowOf(page).getLastRequestedPermission().requestCode, requested, new int[] {PackageManager.PERMISSION_GRANTED});
        // Done once a default notification sound is set.
        host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION) != null);
    }

    @Test
    public void refusesWhatCannotBeASound() throws Exception {
        open(null);
        shadowOf(host.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        select(row(AudioItem.Source.LIVE), 3);
        // The entry in group 3 refuses a live stream with a toast.
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
        ContextMenuBuilder menu = contextMenu(row(AudioItem.Source.ASSET));
        // With no phone type, the entry in group 1 refuses because there is no phone to ring.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        page.onContextItemSelected(entry(menu, 1));
        assertEquals("This device has no phone to ring", ShadowToast.getTextOfLatestToast());
        // With external storage removed, the entry in group 2 refuses as well.
        ShadowEnvironment.setExternalStorageState("removed");
        select(row(AudioItem.Source.ASSET), 2);
        assertEquals("Unable to set the notification sound: there is no external storage", ShadowToast.getTextOfLatestToast());
        // Drains every started service; none of the refusals may have reached SetRingtoneService.
        for (Intent next = host.nextStartedService(); next != null; next = host.nextStartedService()) {
            assertNotEquals(SetRingtoneService.class.getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void refreshShowsTheSpinnerWhileTheListExpands() throws Exception {
        open(null);
        MenuItem refresh = optionsItem(R.id.refresh);
        // Only Audio524599 has a refresh item; the other page's menu lacks it.
        if (pageClass != Audio524599.class) {
            assertNull(refresh);
            return;
        }
        option(R.id.refresh);
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        // The spinner collapses once the list manager has finished, and the stored status is then
        // SAVED.
        host.runUntil(() -> !MenuItemCompat.isActionViewExpanded(refresh));
        assertEquals(PlaylistStatus.SAVED, Audio524599_PlaylistManager.readStatus(page));
    }

    @Test
    public void goToCurrentTrackToasts() throws Exception {
        open(null);
        option(R.id.goto_current_track);
        // Nothing is playing after launch, so the item only toasts.
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlineCacheEntriesDownloadPlayAndDelete() throws Exception {
        open(null);
        final int remote = row(AudioItem.Source.REMOTE);
        final String uri = item(remote).uri;
        // The entry in group 12 downloads the remote row into the cache.
        select(remote, 12);
        host.runUntil(() -> host.cache.isCached(uri));
        final File file = new File(host.cache.getCachePath(uri));
        assertTrue(file.exists());

        // The entry in group 14 then plays the cached file, so the player does not stream and the
        // row shows "Playing Downloaded".
        select(remote, 14);
        host.runUntil(() -> host.player.isPlaying() && uri.equals(host.player.getCurrentItem().uri));
        assertFalse(host.player.isStreaming());
        assertEquals("Playing Downloaded", ((TextView) rowView(remote).findViewById(R.id.row_status)).getText().toString());
        // The entries in groups 16 and 15 pause and resume the track.
        select(remote, 16);
        host.runUntil(() -> host.player.isPaused());
        select(remote, 15);
        host.runUntil(() -> host.player.isPlaying());
        select(remote, 18);
        // The entry in group 18 leaves the position under 500 ms.
        assertTrue(host.player.getPosition() < 500);
        // The entry in group 17 stops the player.
        select(remote, 17);
        host.runUntil(() -> host.player.isStopped());

        // The entry in group 19 deletes both the file and the cache entry.
        select(remote, 19);
        host.runUntil(() -> !file.exists() && !host.cache.isCached(uri));
    }

    @Test
    public void downloadAndPlayPlaysOnceDownloadedAndCancelAsksTheDownloaderToStop() throws Exception {
        open(null);
        int remote = row(AudioItem.Source.REMOTE);
        final String uri = item(remote).uri;
        // The entry in group 11 downloads first and plays once the track is cached.
        select(remote, 11);
        host.runUntil(() -> host.player.isPlaying() && uri.equals(host.player.getCurrentItem().uri));
        assertTrue(host.cache.isCached(uri));

        // Downloaded again, the queued track's entry is Cancel download, which asks the downloader to stop.
        select(remote, 19);
        host.runUntil(() -> !host.cache.isCached(uri));
        select(remote, 12);
        select(remote, 13);
        Intent cancel = null;
        // Scans the whole queue of started services and keeps the last cancel intent.
        for (Intent next = host.nextStartedService(); next != null; next = host.nextStartedService()) {
            if ((PREFIX + "FileDownloader.action.CANCEL").equals(next.getAction())) {
                cancel = next;
            }
        }
        assertEquals(uri, cancel.getStringExtra(PREFIX + "extra.FROM_URI"));
    }

    @Test
    public void recreationKeepsTheInfoDialogTheStatusAndThePosition() throws Exception {
        open(null);
        playRow(0);
        int asset = row(AudioItem.Source.ASSET);
        select(asset, 6);
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // recreate() builds a new activity, so page is read again from the controller.
        controller.recreate();
        page = controller.get();
        // Waits until the new page shows the playing track's title again.
        host.runUntil(() -> host.player.getTrackTitle().equals(text(R.id.track_title)));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(item(asset).title, ((TextView) info.findViewById(R.id.title_text)).getText().toString().split("\n")[0]);
        // The page keeps its list position in its own preferences across recreation.
        assertTrue(page.getPreferences(Context.MODE_PRIVATE).contains("listIndex"));
    }

    @Test
    public void restartExpandsOrReloadsAnExpandableList() throws Exception {
        open(null);
        controller.pause().stop();
        // runUntil with a condition that is already true makes one pass over the hosts before the
        // queue is drained.
        host.runUntil(() -> true);
        while (host.nextStartedService() != null) {
            // drop what stopping started
        }
        // The queue is empty now, so the next started service comes only from restart.
        controller.restart();
        Intent next = host.nextStartedService();
        if (pageClass != Audio524599.class) {
            assertNull(next);
            return;
        }
        PlaylistStatus status = Audio524599_PlaylistManager.readStatus(page);
        // An expanded list is expanded again, and any other status is loaded.
        assertEquals(status == PlaylistStatus.EXPANDED ? PREFIX + "Audio524599.PlaylistManager.action.EXPAND"
                : PREFIX + "Audio524599.PlaylistManager.action.LOAD", next.getAction());
    }

    @Test
    public void controlsReportWhenThereIsNoPlaylist() throws Exception {
        // Opens without waiting for the list, so the controls act before there is a playlist.
        controller = Robolectric.buildActivity(pageClass).setup();
        page = controller.get();
        if (pageClass == Audio524599.class) {
            // The list is still being expanded by the playlist manager.
            click(R.id.next);
            assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
        }
    }
}
