/*
 * Robolectric tests that drive the FileTools module through the JsSide rule: file picks, base64
 * temp files, tar unpacking and media durations. setUp registers Picker under the "picker"
 * authority and writes a 1234-byte clip. A pick test starts a request, answers it with pick(),
 * then reads the promise through JsSide.Result. Picker is created by Robolectric, not by the test,
 * so it reads the picked file and display name from static fields that setUp resets before every
 * test.
 */
package com.torrerio.tocmobile.rnutils;

import static com.torrerio.tocmobile.JsSide.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.torrerio.tocmobile.JsSide;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarHeader;
import org.kamranzafar.jtar.TarOutputStream;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileToolsTest {
    @Rule
    public final JsSide js = new JsSide();
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private FileTools files;
    /**
     * Static so that the Picker instance Robolectric creates can reach it; each test gets a new
     * file from setUp.
     */
    private static File picked;
    /**
     * Returned for every column except last-modified; a test can change it before a pick to
     * control the name the module receives.
     */
    private static String displayName;

    /** Plays the system's document picker: serves the one file that the user picked. */
    public static class Picker extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // Answers with the columns the caller asked for, in the caller's order:
            // COLUMN_LAST_MODIFIED gets the file's mtime in milliseconds and any other column gets
            // displayName, so the module reads the same string for the display name and any other
            // text column.
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = columns[i].equals(Document.COLUMN_LAST_MODIFIED) ? picked.lastModified() : displayName;
            }
            // The row is added only while the file exists, so deleting it before the pick answer
            // yields an empty cursor; that is how the vanished-document case is produced.
            if (picked.exists()) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Fixed for every URI; the by-type test expects exactly this value as the file's
            // "type".
            return "video/mp4";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                // Every URI opens the same file read-only, and any failure to open is rethrown
                // unchecked instead of being returned.
                return ParcelFileDescriptor.open(picked, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The provider is read-only: inserts return no URI, and deletes and updates report
            // zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        files = js.module("FileTools");
        Robolectric.setupContentProvider(Picker.class, "picker");
        picked = folder.newFile("clip.mp4");
        // 1234 zero bytes and an mtime of 1_700_000_000_000 ms; the tests expect size 1234 and
        // mtime 1_700_000_000, the milliseconds divided by 1000.
        Files.write(picked.toPath(), new byte[1234]);
        picked.setLastModified(1_700_000_000_000L);
        displayName = picked.getName();
    }

    /** The picker's answer to the request the module started, as React Native hands it on. */
    private void pick(int requestCode) {
        // Takes the next activity the module started for a result and checks that it is a
        // GET_CONTENT with the expected request code: 500 when picking by type, 600 when picking
        // by path. It then delivers RESULT_OK through the React context so the module's activity
        // listener sees it. Picker ignores the URI's path and always serves the picked file.
        ShadowActivity.IntentForResult request = shadowOf(js.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        assertEquals(requestCode, request.requestCode);
        js.context.onActivityResult(js.activity, requestCode, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://picker/document/clip")));
    }

    @Test
    public void aFilePickedByTypeIsCopiedAndDescribed() throws Exception {
        // The duration is registered under the URI of the copy in the cache dir, so "duration" is
        // 3 (3000 ms / 1000) only if the module reads the copy and not the content URI.
        Uri copy = Uri.fromFile(new File(js.context.getCacheDir(), "clip.mp4"));
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(js.context, copy),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        JsSide.Result result = new JsSide.Result();
        files.loadFileByType("video/*", result.promise);
        pick(500);
        // The promise resolves to an array, and the first map describes the picked file.
        ReadableMap file = ((JavaOnlyArray) result.get()).getMap(0);
        assertEquals(copy.toString(), file.getString("path"));
        assertEquals("clip.mp4", file.getString("name"));
        assertEquals("video/mp4", file.getString("type"));
        assertEquals(1234, file.getDouble("size"), 0);
        assertEquals(3, file.getInt("duration"));
        assertEquals(1_700_000_000, file.getDouble("mtime"), 0);
    }

    @Test
    public void aFilePickedByPathIsCopiedAndItsCopyDescribed() throws Exception {
        JsSide.Result result = new JsSide.Result();
        // Unlike the by-type result, this one gives an absolute file path rather than a file URI,
        // and "type" as the number 0.
        files.loadFileByPath("*/*", "content://picker/tree/start", result.promise);
        pick(600);
        ReadableMap file = ((JavaOnlyArray) result.get()).getMap(0);
        File copy = new File(js.context.getCacheDir(), "clip.mp4");
        assertEquals(copy.getAbsolutePath(), file.getString("path"));
        assertEquals(1234, file.getDouble("size"), 0);
        assertEquals(0, file.getInt("type"));
    }

    @Test
    public void aNamePointingOutsideTheCacheIsCopiedIntoIt() throws Exception {
        // The name climbs two levels. The expected copy still lands directly in the cache dir, so
        // only the name's last segment may be used.
        displayName = "../../clip.mp4";
        JsSide.Result result = new JsSide.Result();
        files.loadFileByPath("*/*", "content://picker/tree/start", result.promise);
        pick(600);
        File copy = new File(js.context.getCacheDir(), "clip.mp4");
        assertEquals(copy.getAbsolutePath(), ((JavaOnlyArray) result.get()).getMap(0).getString("path"));
        assertEquals(1234, copy.length());
        // Unnormalised, this path points two levels above the cache dir; nothing may appear there.
        assertFalse(new File(js.context.getCacheDir(), displayName).exists());
    }

    @Test
    public void aCancelledPickAndAVanishedDocumentResolveNull() throws Exception {
        JsSide.Result cancelled = new JsSide.Result();
        files.loadFileByType("video/*", cancelled.promise);
        // A cancelled pick carries no data Intent, and the promise resolves to null rather than
        // being rejected.
        js.context.onActivityResult(js.activity, 500, Activity.RESULT_CANCELED, null);
        assertNull(cancelled.get());

        JsSide.Result byType = new JsSide.Result();
        files.loadFileByType("video/*", byType.promise);
        // Deleting the file empties Picker's cursor. The same deleted file also serves the by-path
        // pick below, so both pick modes must resolve to null.
        assertTrue(picked.delete());
        pick(500);
        assertNull(byType.get());

        JsSide.Result byPath = new JsSide.Result();
        files.loadFileByPath("*/*", "content://picker/tree/start", byPath.promise);
        pick(600);
        assertNull(byPath.get());
    }

    @Test
    public void base64IsWrittenToATempFileAndBadBase64GivesNoPath() throws Exception {
        // The decoded bytes must read as "hello". Input that is not base64 resolves to an empty
        // string rather than rejecting the promise.
        String path = call(p -> files.writeTempFileByBase64("aGVsbG8=", "tts", ".mp3", p));
        assertEquals("hello", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        assertEquals("", call(p -> files.writeTempFileByBase64("not base64!", "tts", ".mp3", p)));
    }

    /**
     * Builds a tar archive. A name ending in "/" becomes a directory entry of size 0, and any
     * other name becomes a file of size 2 holding the bytes "ok". The header size must match the
     * bytes written. Inside the loop, folder is the per-entry flag and hides the TemporaryFolder
     * field, which is used only on the line before the loop.
     */
    private File tar(String... names) throws Exception {
        File tar = folder.newFile();
        try (TarOutputStream out = new TarOutputStream(new FileOutputStream(tar))) {
            for (String name : names) {
                boolean folder = name.endsWith("/");
                out.putNextEntry(new TarEntry(TarHeader.createHeader(name, folder ? 0 : 2, 0, folder, 0755)));
                if (!folder) {
                    out.write("ok".getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        return tar;
    }

    @Test
    public void aTarIsUnpackedWithItsFoldersAndAnEntryLeavingItsFolderIsRefused() throws Exception {
        String dest = new File(folder.getRoot(), "out").getPath();
        // tiles/3/c.txt has no directory entries of its own, so unTar must create missing parent
        // folders itself.
        String good = tar("a.txt", "maps/", "maps/b.txt", "tiles/3/c.txt").getPath();
        // An entry named ../evil.txt would resolve into the parent of dest, which is the temp
        // folder root checked below.
        String evil = tar("../evil.txt").getPath();
        assertEquals(true, call(p -> files.unTar(good, dest, p)));
        assertEquals("ok", new String(Files.readAllBytes(new File(dest, "maps/b.txt").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(dest, "a.txt").isFile() && new File(dest, "tiles/3/c.txt").isFile());
        assertEquals(false, call(p -> files.unTar(evil, dest, p)));
        assertFalse(new File(folder.getRoot(), "evil.txt").exists());
    }

    @Test
    public void audioAndVideoDurationsAreInSecondsAndUnreadableMediaGivesNull() throws Exception {
        // One MediaPlayer entry of 2500 ms is keyed on the file path. Both getAudio and getVideo
        // must report 2.5, i.e. milliseconds / 1000 as a fraction and not rounded.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(picked.getPath()), new ShadowMediaPlayer.MediaInfo(2500, 0));
        assertEquals(2.5, ((JavaOnlyMap) call(p -> files.getAudio(picked.getPath(), p))).getDouble("duration"), 1e-6);
        assertEquals(2.5, ((JavaOnlyMap) call(p -> files.getVideo(picked.getPath(), p))).getDouble("duration"), 1e-6);
        // An empty file with no registered media info: both calls resolve to null instead of
        // rejecting.
        String unreadable = folder.newFile("noise.mp3").getPath();
        assertNull(call(p -> files.getAudio(unreadable, p)));
        assertNull(call(p -> files.getVideo(unreadable, p)));
    }
}
