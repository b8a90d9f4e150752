/*
 * Exercises the backup photo browser under Robolectric. Helpers write small JPEG folders or one
 * large file under the external-storage backup directory, open the browser, and read its list,
 * header and dialogs. The tests cover browsing folders and viewing a photo, deleting all backups,
 * the Drive upload started by a long press and recorded in Drive.CREATED, and the backup-size
 * warning whose limit moves with the size on disk. Every test writes under the same backup root
 * held in a field.
 */
package com.ralvirex.cyprexx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.drive.Drive;
import com.ralvirex.cyprexx.reophoto.viewcontroller.BackupPhotoActivity;
import com.ralvirex.cyprexx.reophoto.viewcontroller.JobListActivity;
import com.ralvirex.cyprexx.reophoto.viewcontroller.LoginActivity;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The backup photo browser, its Drive upload, and the backup-size warning. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackupTest extends UiTest {

    /**
     * Root that folder and backupOf write beneath; the first test expects it to be left empty
     * after delete all.
     */
    private final File backup = new File(Environment.getExternalStorageDirectory(), "taskmagik/backup");

    /** Writes the named 40 x 30 JPEGs into backup/folder. */
    private File folder(String folder, String... photos) throws Exception {
        File dir = new File(backup, folder);
        for (String p : photos) {
            // The height of 30 given here is what the first test later reads back from the
            // viewer's bitmap.
            jpeg(new File(dir, p), 40, 30);
        }
        return dir;
    }

    private ListView list() {
        return (ListView) front.get().findViewById(R.id.bpList);
    }

    private void longPress(int row) {
        ListView l = list();
        // Calls the list's long-click listener directly, with a newly built row view and with row
        // as both position and id, instead of simulating a touch; idle() then lets the toast or
        // dialog it posts appear.
        l.getOnItemLongClickListener().onItemLongClick(l, l.getAdapter().getView(row, null, l), row, row);
        idle();
    }

    /** The picture the app's own (id-less) image view in v shows. */
    private static Bitmap picture(View v) {
        // Depth-first search that takes the first ImageView with no id, so views with ids are
        // passed over; the drawable is cast to BitmapDrawable.
        if (v instanceof ImageView && v.getId() == View.NO_ID) {
            return ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
        }
        // The instanceof test in the loop condition makes a plain non-image view end the search
        // with null.
        for (int k = 0; v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++) {
            Bitmap b = picture(((ViewGroup) v).getChildAt(k));
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    private String header() {
        return text(R.id.bpSubHeaderTxt);
    }

    @Test
    public void backupsAreBrowsedViewedAndDeletedFromTheMenu() throws Exception {
        folder("12 Oak Ave", "before_1.jpg", "after_2.jpg");
        logIn("free");
        show(JobListActivity.class, null);
        click("backup photos");
        BackupPhotoActivity b = next(BackupPhotoActivity.class);
        assertEquals("backup folders", header());
        assertEquals(1, list().getCount());
        // The folder level hides clear-all and lists that folder's two photos, while the top level
        // lists one entry per folder.
        pick(R.id.bpList, 0);
        assertEquals("12 Oak Ave", header());
        assertEquals(View.GONE, b.findViewById(R.id.clearAll).getVisibility());
        assertEquals(2, list().getCount());
        pick(R.id.bpList, 0);
        // Tapping a photo opens a dialog; its bitmap height of 30 matches the JPEG written by
        // folder().
        assertEquals(30, picture(ShadowDialog.getLatestDialog().getWindow().getDecorView()).getHeight());
        // Back inside a folder returns to the folder list instead of closing the activity.
        b.onBackPressed();
        idle();
        assertEquals("backup folders", header());
        assertEquals(1, list().getCount());
        click("delete all");
        answer("Delete all");
        assertEquals(0, list().getCount());
        // The backup directory itself remains, but nothing is left inside it.
        assertEquals(0, backup.list().length);
    }

    @Test
    public void theLoginScreenLinkOpensBackupsAndBackReturnsToIt() {
        show(LoginActivity.class, null);
        click("backup photos");
        BackupPhotoActivity b = next(BackupPhotoActivity.class);
        b.onBackPressed();
        next(LoginActivity.class);
    }

    /** A long press connects to Drive, then makes a folder and uploads its photos one after another in listing order. */
    @Test
    public void aLongPressUploadsTheFolderToDriveFileByFile() throws Exception {
        File dir = folder("12 Oak Ave", "a.jpg", "b.jpg", "c.jpg");
        // CREATED is static and outlives each test, so it is cleared first; that way indices 0 to
        // 3 hold only this test's uploads.
        Drive.CREATED.clear();
        show(BackupPhotoActivity.class, null);
        longPress(0);
        // The first long press connects to Drive and reports it with a toast before asking whether
        // to upload.
        assertEquals("API connected", toast());
        answer("Upload");
        // The expected order comes from the same listFiles call, because that order is not sorted.
        File[] files = dir.listFiles();
        List<String> titles = new ArrayList<>();
        for (Drive.Created c : Drive.CREATED) {
            titles.add(c.title);
        }
        assertEquals(Arrays.asList("12 Oak Ave", files[0].getName(), files[1].getName(), files[2].getName()), titles);
        // Entry 3 is the last photo: its parent is the folder's title, its type is "image/jpg" and
        // its bytes equal the file on disk.
        Drive.Created last = Drive.CREATED.get(3);
        assertEquals("12 Oak Ave", last.parent);
        assertEquals("image/jpg", last.mimeType);
        assertArrayEquals(Files.readAllBytes(files[2].toPath()), last.bytes);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // connected now: the next long press asks at once
        longPress(0);
        answer("Cancel");
        assertEquals(4, Drive.CREATED.size());
        // a single photo uploads nothing, and its progress dialog goes away
        pick(R.id.bpList, 0);
        // After picking the folder, row 0 is a single photo, and a long press on it uploads
        // nothing.
        longPress(0);
        answer("Upload");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(4, Drive.CREATED.size());
    }

    private void backupOf(long mb) throws Exception {
        new File(backup, "big").mkdirs();
        try (RandomAccessFile f = new RandomAccessFile(new File(backup, "big/data"), "rw")) {
            // Sizes the one file big/data to mb MiB without writing data, so 1100 gives
            // 1,153,433,600 bytes; the long parameter keeps the product from overflowing, and each
            // later call resizes this same file.
            f.setLength(mb * 1024 * 1024);
        }
    }

    /** Past the limit (1024 MB at first) the warning shows and the limit steps up to the next 512 MB; far below, it steps down. */
    @Test
    public void theSizeWarningLimitStepsBy512Mb() throws Exception {
        logIn("free");
        backupOf(1100);
        show(JobListActivity.class, null);
        assertEquals("1100 MB", text(R.id.nmPhotoSize));
        // 1100 MB is past 1024, so the warning shows and the limit rises to 1536, the next 512 MB
        // step above 1100.
        assertEquals(1536, app.getBakPhotoSizeLimit());
        int shown = ShadowDialog.getShownDialogs().size();
        answer("No");
        front.pause().resume();
        idle();
        // 1100 is now below 1536, so resuming shows no new dialog.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        backupOf(1600);
        front.pause().resume();
        idle();
        // 1600 is past 1536, so the limit becomes 2048 and the warning returns.
        assertEquals(2048, app.getBakPhotoSizeLimit());
        answer("Yes");
        next(BackupPhotoActivity.class);
        backupOf(600);
        show(JobListActivity.class, null);
        // 600 MB is far below 2048, so the limit falls back to 1024 and no warning stays open.
        assertEquals(1024, app.getBakPhotoSizeLimit());
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }
}
