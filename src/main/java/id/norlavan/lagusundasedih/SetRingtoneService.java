/*
 * Runs on IntentService's worker thread, one request at a time. onHandleIntent reads the track,
 * folder and type from the intent. copyToPublicFolder writes the audio into the type's public
 * directory, addToMediaStore registers that file, and its content Uri becomes the default. The
 * steps must keep this order, because the MediaStore row points at the copied path and
 * RingtoneManager needs the row's Uri. Any IOException turns into an ERROR broadcast naming the
 * track; otherwise RINGTONE_SET is sent.
 */
package id.norlavan.lagusundasedih;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies its audio (an asset, the
 * offline cache's copy or a remote file) to the public folder for that type, adds the copy to the
 * MediaStore and sets it as the default. Reports RINGTONE_SET or ERROR through a local broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "id.norlavan.lagusundasedih.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "id.norlavan.lagusundasedih.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "id.norlavan.lagusundasedih.SetRingtoneService.RINGTONE_TYPE";

    private static final String ACTION_RINGTONE_SET = "id.norlavan.lagusundasedih.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_ERROR = "id.norlavan.lagusundasedih.SetRingtoneService.ERROR";
    private static final String EXTRA_ERROR_MESSAGE = "id.norlavan.lagusundasedih.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /** The ringtone type is RingtoneManager's: 1 ringtone, 2 notification, 4 alarm. */
    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type falls back to the ringtone, and any value other than notification or
        // alarm is copied to the ringtones folder.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        Intent result;
        try {
            File file = copyToPublicFolder(item, folder, type);
            Uri uri = addToMediaStore(file, item.title, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(ACTION_RINGTONE_SET);
        } catch (IOException e) {
            e.printStackTrace();
            result = new Intent(ACTION_ERROR);
            result.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_copy_sound, item.title));
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private File copyToPublicFolder(AudioItem item, String folder, int type) throws IOException {
        String directory;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        } else {
            directory = Environment.DIRECTORY_RINGTONES;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The mkdirs result is ignored; a folder that still does not exist makes the
        // FileOutputStream fail with an IOException.
        dir.mkdirs();
        // The copy is named after the uri's last path segment, so a uri ending in song.mp3 becomes
        // song.mp3 in the folder, overwriting an earlier copy of that name.
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());

        InputStream in = openAudio(item, folder);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 at the end of the stream, which stops the loop; each pass writes
                // only the n bytes read, at most 8192.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // The output closes before the input, and the input is still closed when the
                // output file cannot be opened.
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    /**
     * An asset from the playlist's folder (the uri alone when there is none), else the offline
     * cache's copy of the remote file, else the remote file itself.
     */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        // Assets are tried first, with the uri as a path inside the assets: folder x and uri a.mp3
        // open x/a.mp3.
        if (item.isAsset()) {
            if (folder != null && !folder.isEmpty()) {
                return getAssets().open(folder + "/" + item.uri);
            }
            return getAssets().open(item.uri);
        }
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // A copy that isCached accepts saves a download; any other track is fetched over the
        // network.
        if (cache != null && cache.isCached(item.uri)) {
            return new FileInputStream(cache.getPath(item.uri));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        // The stream is closed by copyToPublicFolder after copying, and an HTTP error status
        // surfaces as an IOException from getInputStream.
        return connection.getInputStream();
    }

    private Uri addToMediaStore(File file, String title, int type) throws IOException {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path)));
        // For types 1, 2 and 4 exactly one of the three flags is true, so the sound is listed only
        // under its own kind.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // A copy set before has its row replaced rather than listed twice
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri uri = getContentResolver().insert(contentUri, values);
        if (uri == null) {
            throw new IOException("MediaStore refused " + path);
        }
        return uri;
    }
}
