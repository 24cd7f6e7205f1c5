/*
 * Tests SetRingtoneService by building the service and calling onHandleIntent directly, then
 * taking the single local broadcast it sends. A content provider registered for the "media"
 * authority keeps the inserted rows. RingtoneManager can then turn the default-sound URI into a
 * row, its MIME type and the copied file. assertDefault follows that chain from the default URI to
 * the row and to the file in the public folder, and compares the file's bytes. The cache test
 * registers an AudioCacheMap by file name, and tearDown removes it and stops any media host.
 */
package id.norlavan.lagusundasedih;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SetRingtoneService copies a track (asset, remote or cached) to the public folder of each sound
 * type and makes it the default.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "id.norlavan.lagusundasedih.SetRingtoneService.";

    /** The system's media provider, as far as RingtoneManager asks it: rows, their type and file. */
    public static class SystemMediaProvider extends ContentProvider {
        /**
         * Rows are keyed by the URI that insert returned. Nothing is ever removed, because update
         * and delete change nothing.
         */
        final Map<Uri, ContentValues> rows = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The first insert under a table URI gets id 1, the second gets id 2, and so on. Ids
            // never repeat because rows are never deleted.
            Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
            rows.put(row, values);
            return row;
        }

        @Override
        public String getType(Uri uri) {
            // Only URIs returned by insert are answered. The type is the MIME_TYPE value stored
            // with the row.
            return rows.get(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = new File(rows.get(uri).getAsString(MediaStore.MediaColumns.DATA));
            // The DATA column holds the absolute path of the copied file, which is opened
            // read-only.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Queries get no rows, and update and delete report that no rows changed.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final SystemMediaProvider media = new SystemMediaProvider();
    private final List<Intent> broadcasts = new ArrayList<>();
    private MediaHost host;

    @Before
    public void setUp() {
        // MediaStore content URIs use the authority "media", so the service's inserts and
        // RingtoneManager's lookups reach this provider.
        ShadowContentResolver.registerProviderInternal("media", media);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // Without the default category, broadcasts tagged CATEGORY_DEFAULT would not match this
        // filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        if (host != null) {
            host.stop();
        }
        // Registering null under the same name removes the cache, so the next test starts without
        // cached entries.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    /** Runs the service for one item, as the system does for the page's startService. */
    private Intent setAs(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", folder);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // Only onCreate runs here. onHandleIntent is then called on the test thread, so the copy
        // and any download finish before the next line.
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().get();
        service.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Each run must send exactly one broadcast. Removing it leaves the list empty for the next
        // call.
        assertEquals(1, broadcasts.size());
        return broadcasts.remove(0);
    }

    private void assertDefault(int type, String directory, String name, byte[] audio) throws Exception {
        // The default URI for the type leads to the inserted row, and that row's DATA must point
        // to the item's file name inside the public folder for the type.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        ContentValues row = media.rows.get(uri);
        File copy = new File(Environment.getExternalStoragePublicDirectory(directory), name);
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("audio/ogg", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertArrayEquals(audio, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void setsEachTypeAsTheDefaultSound() throws Exception {
        byte[] toneA = Files.readAllBytes(new File("src/main/assets/audio/tone_a.ogg").toPath());
        // The folder "audio" and the file "tone_a.ogg" name the asset that the expected bytes are
        // read from in src/main/assets/audio.
        Intent result = setAs(new AudioItem("Tone A", "", "tone_a.ogg", AudioItem.Source.ASSET), "audio", RingtoneManager.TYPE_RINGTONE);
        assertEquals(PREFIX + "RINGTONE_SET", result.getAction());
        assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "tone_a.ogg", toneA);
        // A ringtone row must also carry the IS_RINGTONE flag.
        assertTrue(media.rows.get(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE)).getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));

        // an asset named with its folder, no folder given
        byte[] toneB = Files.readAllBytes(new File("src/main/assets/audio/tone_b.ogg").toPath());
        // The file name already includes its folder and no folder is given, yet the copy is still
        // named just tone_b.ogg.
        setAs(new AudioItem("Tone B", "", "audio/tone_b.ogg", AudioItem.Source.ASSET), null, RingtoneManager.TYPE_NOTIFICATION);
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "tone_b.ogg", toneB);

        // a remote file, downloaded from the media host
        host = new MediaHost(new File("stubs/media"), 0);
        // Port 0 is passed, so the item's URI is built from the port that start() returns.
        int port = host.start();
        byte[] remoteE = Files.readAllBytes(new File("stubs/media/remote_e.ogg").toPath());
        setAs(new AudioItem("Remote E", "", "http://localhost:" + port + "/remote_e.ogg", AudioItem.Source.REMOTE), "audio", RingtoneManager.TYPE_ALARM);
        assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "remote_e.ogg", remoteE);
        // An alarm row must carry IS_ALARM.
        assertTrue(media.rows.get(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM)).getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
    }

    @Test
    public void cachedRemoteFileIsCopiedFromTheCache() throws Exception {
        // No media host is started in this test, and the cached file holds tone_c's bytes. A
        // matching copy therefore shows the service read the cache and did not download.
        String uri = "http://localhost:" + MediaHost.configuredPort() + "/remote_f.ogg";
        File cached = folder.newFile("remote_f.ogg");
        byte[] audio = Files.readAllBytes(new File("src/main/assets/audio/tone_c.ogg").toPath());
        Files.write(cached.toPath(), audio);
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setPath(uri, cached.getPath());
        // The entry needs both a path and the downloaded flag to be used.
        cache.setDownloaded(uri, true);
        AudioCacheService.registerCache("audio_cache.dat", cache);

        setAs(new AudioItem("Remote F", "", uri, AudioItem.Source.REMOTE), "audio", RingtoneManager.TYPE_RINGTONE);
        assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "remote_f.ogg", audio);
    }

    @Test
    public void itemThatCannotBeCopiedReportsError() {
        // No asset named gone.ogg exists, so the copy fails. The error message is built from the
        // item's title.
        Intent result = setAs(new AudioItem("Gone", "", "gone.ogg", AudioItem.Source.ASSET), "audio", RingtoneManager.TYPE_RINGTONE);
        assertEquals(PREFIX + "ERROR", result.getAction());
        assertEquals(app.getString(R.string.unable_to_copy_sound, "Gone"),
                result.getStringExtra("id.norlavan.lagusundasedih.extra.ERROR_MESSAGE"));
        // A null default shows that no ringtone was set after the failed copy.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
