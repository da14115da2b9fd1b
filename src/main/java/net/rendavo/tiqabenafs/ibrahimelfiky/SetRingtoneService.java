package net.rendavo.tiqabenafs.ibrahimelfiky;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes an episode the phone's ringtone, notification or alarm sound: copies its audio (an asset,
 * a downloaded episode or a file on this device) to the shared folder for that sound, adds it to
 * the media store as such and sets it as the default. Answers with RINGTONE_SET, or ERROR with a
 * message.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "net.rendavo.tiqabenafs.ibrahimelfiky.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";
    private static final String EXTRA_ERROR_MESSAGE = "net.rendavo.tiqabenafs.ibrahimelfiky.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            File file = copyToSharedFolder(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri = getContentResolver().insert(
                    MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (uri == null) throw new IOException(file.getAbsolutePath());
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(BROADCAST_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            result = new Intent(BROADCAST_ERROR);
            result.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_message, e.getMessage()));
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the item's audio into the shared folder for the sound type, under the name its uri
     * ends with.
     */
    private File copyToSharedFolder(AudioItem item, String audioFolder, int type) throws IOException {
        String folder = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(folder);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException(dir.getPath());
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        try (InputStream in = openAudio(item, audioFolder);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        }
        return file;
    }

    /**
     * An asset is read from the playlist's audio folder, a remote episode from its download and
     * anything else from the path its uri names.
     */
    private InputStream openAudio(AudioItem item, String audioFolder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(audioFolder != null && audioFolder.length() > 0
                    ? audioFolder + "/" + item.uri : item.uri);
        }
        if (item.isRemote()) {
            String path = AudioService.getCachedPath(item);
            if (path == null) throw new FileNotFoundException(item.uri);
            return new FileInputStream(path);
        }
        return new FileInputStream(Uri.parse(item.uri).getPath());
    }
}
