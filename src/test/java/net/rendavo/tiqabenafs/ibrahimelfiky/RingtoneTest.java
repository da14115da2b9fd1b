/*
 * Checks that SetRingtoneService copies a sound into the public alarms or notifications folder,
 * adds a media store row for the copy and makes that row the type's default. A source that cannot
 * be found must produce an ERROR answer instead. setUp puts LegacyMediaStore in place of the media
 * provider and collects the service's two answer actions through AppHarness.listen. setAsSound
 * starts the service and takes one answer. assertDefaultSound then checks the last insert the
 * content resolver recorded.
 */
package net.rendavo.tiqabenafs.ibrahimelfiky;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * SetRingtoneService, started with the intent the list screen's setAsSound builds.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Prefix shared by the service's action and extra names. The tests append RINGTONE_SET, ERROR,
     * AUDIO_ITEM, AUDIO_FOLDER and RINGTONE_TYPE to it.
     */
    private static final String P = "net.rendavo.tiqabenafs.ibrahimelfiky.SetRingtoneService.";
    private static final String ERROR_MESSAGE = "net.rendavo.tiqabenafs.ibrahimelfiky.extra.ERROR_MESSAGE";
    /**
     * Episode 1 of podcast 1593100697 on the local HTTP server at port 8093; the missing-audio
     * test derives an uncached URL from it.
     */
    private static final String EPISODE = "http://localhost:8093/podcast/1593100697/episode1.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private AppHarness harness;
    /**
     * Answers queue here in arrival order. setAsSound removes each one it returns, so a later call
     * in the same test waits for a fresh answer.
     */
    private List<Intent> answers;

    /**
     * The media store as an app with legacy storage (target SDK 28) has it: rows are added with
     * the path of their file. Robolectric's own one answers as for an app with scoped storage.
     */
    public static class LegacyMediaStore extends ContentProvider {
        /**
         * Counts inserts so that each returned URI gets a new id: 1 for the first row, 2 for the
         * second.
         */
        private int rows;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Pre-increment makes the first insert return the table URI followed by /1, which is
            // the shape assertDefaultSound expects.
            return ContentUris.withAppendedId(uri, ++rows);
        }

        @Override
        public String getType(Uri uri) {
            return "audio/mpeg";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // These three answer as if the store held nothing; the tests only look at inserts.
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

    @Before
    public void setUp() {
        // Every media store call the service makes through the resolver now reaches
        // LegacyMediaStore, so inserts carry the file path as the class comment describes.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new LegacyMediaStore());
        harness = new AppHarness();
        answers = harness.listen(P + "RINGTONE_SET", P + "ERROR");
    }

    /**
     * Starts the service as setAsSound does and waits for its answer.
     */
    private Intent setAsSound(AudioItem item, int type) {
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", "")
                .putExtra(P + "RINGTONE_TYPE", type));
        // Waits up to 5000 ms for either answer. If none arrives, the assertion fails instead of
        // the test hanging.
        assertTrue(harness.await(() -> !answers.isEmpty(), 5000));
        return answers.remove(0);
    }

    /**
     * The file is the last media store row, flagged as the one kind of sound, and the type's default.
     */
    private void assertDefaultSound(File file, String flag, int type) {
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        // Only the newest insert is checked, so it must be the row for this test's copy.
        ShadowContentResolver.InsertStatement insert = inserts.get(inserts.size() - 1);
        ContentValues row = insert.getContentValues();
        assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        for (String column : new String[]{MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM}) {
            // Exactly one of the three flags, the one passed in, must be true. The column name
            // serves as the failure message.
            assertEquals(column, column.equals(flag), row.getAsBoolean(column));
        }
        // The default must be a row under the table that was inserted into. For example, the table
        // URI followed by /1 for the first row LegacyMediaStore hands out.
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, type).toString().startsWith(insert.getUri() + "/"));
    }

    @Test
    public void downloadedEpisodeBecomesTheAlarmSound() throws Exception {
        File download = new File(app.getCacheDir(), "episode1.mp3");
        byte[] audio = {1, 2, 3, 4, 5};
        Files.write(download.toPath(), audio);
        // The cache every screen makes current records the download.
        AppHarness.cacheHolds(EPISODE, download);

        // An EPISODE item is given by URL, so the service can only reach the five bytes through
        // the file registered with cacheHolds.
        Intent answer = setAsSound(new AudioItem(EPISODE, "Episode 1", "", AudioItem.TrackType.EPISODE),
                RingtoneManager.TYPE_ALARM);

        // The error message is the assertion text, so a failure shows why the service answered
        // ERROR.
        assertEquals(answer.getStringExtra(ERROR_MESSAGE), P + "RINGTONE_SET", answer.getAction());
        File alarm = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "episode1.mp3");
        // The alarm file keeps the source's name and must be a byte-for-byte copy of the cached
        // download.
        assertArrayEquals(audio, Files.readAllBytes(alarm.toPath()));
        assertDefaultSound(alarm, MediaStore.Audio.AudioColumns.IS_ALARM, RingtoneManager.TYPE_ALARM);
    }

    @Test
    public void localFileBecomesTheNotificationSound() throws Exception {
        // A FILE item names its path directly, so no cache entry is needed.
        File file = new File(app.getFilesDir(), "chime.mp3");
        Files.write(file.toPath(), new byte[]{9, 8, 7});

        Intent answer = setAsSound(new AudioItem(file.getPath(), "Chime", "", AudioItem.TrackType.FILE),
                RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(answer.getStringExtra(ERROR_MESSAGE), P + "RINGTONE_SET", answer.getAction());
        File sound = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "chime.mp3");
        assertTrue(sound.isFile());
        assertDefaultSound(sound, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, RingtoneManager.TYPE_NOTIFICATION);
    }

    @Test
    public void missingAudioIsAnErrorAndTheDefaultStays() {
        // Set beforehand; after all three failures the alarm default must still be this URI.
        Uri before = Uri.parse("content://media/internal/audio/media/5");
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM, before);

        // One failing item per track type. The FILE path does not exist. The ASSET name is not
        // bundled. The EPISODE URL comes from replace, which swaps every 1, including those in the
        // podcast id, giving an episode2 URL that nothing has cached.
        for (AudioItem item : new AudioItem[]{
                new AudioItem("/nowhere/gone.mp3", "Gone", "", AudioItem.TrackType.FILE),
                new AudioItem(EPISODE.replace("1", "2"), "Not downloaded", "", AudioItem.TrackType.EPISODE),
                new AudioItem("gone.mp3", "Not bundled", "", AudioItem.TrackType.ASSET)}) {
            Intent answer = setAsSound(item, RingtoneManager.TYPE_ALARM);
            assertEquals(P + "ERROR", answer.getAction());
            // Each ERROR answer must carry a non-empty message.
            assertTrue(answer.getStringExtra(ERROR_MESSAGE).length() > 0);
        }
        assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        // No copy may appear in the alarms folder under the gone.mp3 name that the FILE and ASSET
        // items share.
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "gone.mp3").exists());
    }
}
