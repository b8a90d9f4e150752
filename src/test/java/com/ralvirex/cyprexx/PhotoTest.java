/*
 * Robolectric tests for the photo flow of a job: each test opens a job through the shared UI test
 * base, brings photos in by a capture intent, by a shadowed camera or by running the image service
 * on file paths, then checks stored Photo and PhotoNote rows, saved file sizes, toasts and what
 * views actually draw. The @Before method runs ahead of every test, mounting external storage,
 * answering the media store authority with MediaStoreProvider and feeding a GPS fix. Camera
 * shadows are swapped in per test through @Config. Native graphics mode makes decoding, scaling
 * and drawing produce real pixels, so the pixel helpers below can compare colours and measure
 * shapes.
 */
package com.ralvirex.cyprexx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralvirex.cyprexx.reophoto.adapter.GalleryImageAdapter;
import com.ralvirex.cyprexx.reophoto.model.Job;
import com.ralvirex.cyprexx.reophoto.model.Photo;
import com.ralvirex.cyprexx.reophoto.model.PhotoNote;
import com.ralvirex.cyprexx.reophoto.model.Settings;
import com.ralvirex.cyprexx.reophoto.model.TMApplication;
import com.ralvirex.cyprexx.reophoto.task.BitmapProcessingOperation;
import com.ralvirex.cyprexx.reophoto.task.MultipleImageService;
import com.ralvirex.cyprexx.reophoto.viewcontroller.CameraActivity;
import com.ralvirex.cyprexx.reophoto.viewcontroller.CameraGalleryActivity;
import com.ralvirex.cyprexx.reophoto.viewcontroller.DetailsActivity;
import com.ralvirex.cyprexx.reophoto.viewcontroller.ImageGalleryActivity;
import com.ralvirex.cyprexx.reophoto.viewcontroller.JobHomeActivity;
import com.ralvirex.cyprexx.reophoto.viewcontroller.JohnMaddenActivity;
import com.ralvirex.cyprexx.reophoto.viewcontroller.PhotoViewActivity;
import com.ralvirex.cyprexx.reophoto.viewcontroller.TaskListActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.server.StubServer;

/** Taking, viewing, annotating and importing photos, and the rules they rest on. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest extends UiTest {

    /**
     * Left without its closing brace: each test appends either "}" or its own tasks and images
     * fields followed by "}", so one title and status serve every job shape.
     */
    private static final String JOB = "{title:'12 Oak Ave',status:'accepted'";

    /** The device's media store, asked by Android to scan the capture intent's output file: it names the file itself. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Wraps the path passed as arg in a file Uri under EXTRA_STREAM; the other overrides are
         * inert, with queries and types returning null and updates and deletes reporting 0 rows.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle b = new Bundle();
            b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return b;
        }
        /**
         * Returning true lets Robolectric's provider setup finish.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The device's camera: each shot is a 1600x1200 JPEG (Robolectric's camera gives empty data). */
    @Implements(Camera.class)
    public static class ShotCamera extends ShadowCamera {
        /**
         * Ignores the shutter and raw callbacks and calls only the jpeg callback, synchronously
         * and with a null camera, so every "take photo" click yields a stored shot before the next
         * test line runs.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The bitmap is freshly created and never drawn on, so only its size matters here: the
            // tests check that the 1600x1200 shot comes out 640 wide.
            Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), null);
        }
    }

    /** The device's camera when the screen goes off right after the shutter: the picture never arrives. */
    @Implements(Camera.class)
    public static class LostShotCamera extends ShadowCamera {
        /**
         * Never calling the jpeg callback leaves the activity waiting for a picture that does not
         * come, which is what shutterWorksAgainAfterAPause has to recover from.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        }
    }

    /** The device's SD card is in, its media store answers, and its GPS has a fix. */
    @Before
    public void device() {
        // Photos, backups and the image service all write under external storage, so it is
        // reported mounted before any job opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registering under MediaStore.AUTHORITY routes the app's calls to that authority into
        // MediaStoreProvider.call.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Takes the current time so the fix is recent; takePhoto later reads 39.78 back from the
        // saved photo's latitude.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.78);
        fix.setLongitude(-89.65);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /**
     * Checks blue, green and red (shifts 0, 8 and 16) each within 6 and leaves alpha (shift 24)
     * out, so small drift from JPEG and scaling passes: expected 0x336699 against 0x356498 differs
     * by 2, 2 and 1.
     */
    static void assertSameColour(int expected, int actual) {
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals(expected >> shift & 0xff, actual >> shift & 0xff, 6);
        }
    }

    /** The view as drawn on screen. */
    static Bitmap draw(View v) {
        // Uses the view's laid-out size, so the view must already be measured; Bitmap.createBitmap
        // rejects a zero width or height.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /** Runs the image service on the files, for the current job and task, as CameraGalleryActivity starts it. */
    private void importShots(int status, File... files) {
        // The extras match what importShots later asserts CameraGalleryActivity sends: status,
        // arraySize, byteData0 to byteData(n-1) holding file paths, and jobId, with taskId added
        // only while a task is current.
        Intent i = new Intent(app, MultipleImageService.class);
        i.putExtra("status", status);
        i.putExtra("arraySize", files.length);
        for (int k = 0; k < files.length; k++) {
            i.putExtra("byteData" + k, files[k].getPath());
        }
        i.putExtra("jobId", app.getCurrentJob().getId());
        if (app.getCurrentTask() != null) {
            i.putExtra("taskId", app.getCurrentTask().getId());
        }
        // The service handles the intent on this thread and is destroyed, then idle runs the
        // main-looper work it left behind, such as the toast the tests read next.
        Robolectric.buildIntentService(MultipleImageService.class, i).create().handleIntent().destroy();
        idle();
    }

    /**
     * Changes the shared settings object and stores it through updateSettings; shortSide and
     * longSide bound the saved picture, e.g. 960 and 1280 turn a 2560x1920 shot into 1280x960.
     */
    private Settings settings(boolean timeStamp, int shortSide, int longSide) {
        Settings s = app.getSettings();
        s.setTimeStamp(timeStamp);
        s.setPhotoShort(shortSide);
        s.setPhotoLong(longSide);
        app.updateSettings(s);
        return s;
    }

    /** Width over height of the part of v's drawing that shows addPhoto's picture colour. */
    private static float pictureShape(View v) {
        // Builds the bounding box of pixels whose red, green and blue lie within a summed distance
        // of 24 from 0x33, 0x66 and 0x99.
        Bitmap b = draw(v);
        int left = b.getWidth(), right = -1, top = b.getHeight(), bottom = -1;
        for (int x = 0; x < b.getWidth(); x++) {
            for (int y = 0; y < b.getHeight(); y++) {
                int c = b.getPixel(x, y);
                if (Math.abs(Color.red(c) - 0x33) + Math.abs(Color.green(c) - 0x66) + Math.abs(Color.blue(c) - 0x99) < 24) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        // A 400x300 box gives 1.33, which the landscape test compares with 4/3; if no pixel
        // matches, left stays at the width and right at -1, so the ratio works out to the view's
        // own width over height.
        return (right - left + 1) / (float) (bottom - top + 1);
    }

    /** Opens the first photo of the job's gallery, as the user does from the job home. */
    private PhotoViewActivity openFirstPhoto() {
        // Expects the job home to be in front, as it is right after openJob.
        click("photo albums");
        next(ImageGalleryActivity.class);
        pick(R.id.gridView, 0);
        return next(PhotoViewActivity.class);
    }

    // ------------------------------------------------------------------------------ jobs

    @Test
    public void takePhoto() throws Exception {
        // A free rep's shot goes through the system capture intent and not through CameraActivity.
        Job job = openJob("free", JOB + "}");
        click(R.id.takePhotoRow);
        answer("Before");
        Activity home = front.get();
        // The test writes a 2000x1500 JPEG where the intent asks the camera app to save, then
        // returns RESULT_OK with no data intent, so the app has to find the picture by the
        // EXTRA_OUTPUT path alone.
        Intent capture = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        File shot = jpeg(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 2000, 1500);
        shadowOf(home).receiveResult(capture, Activity.RESULT_OK, null);
        idle();
        // The photo is stored as DURING, the answer given after the capture result, even though
        // "Before" was answered first.
        answer("During");
        next(PhotoViewActivity.class);
        assertEquals("photo added to job album: 12 Oak Ave", toast());
        Photo p = app.getCurrentPhoto();
        assertEquals(1, app.getPhotoManager().getPhotosForJob(job).size());
        assertEquals(TMApplication.DURING, p.getType());
        assertEquals(TMApplication.NOSERVERID, p.getServerId());
        assertTrue(p.getFilename().startsWith("12 Oak Ave - "));
        assertEquals(39.78, p.getLatitude(), 1e-9);
        assertEquals("12 Oak Ave", new File(p.getPath()).getParentFile().getName());
        Bitmap saved = BitmapFactory.decodeFile(p.getPath());
        // 2000x1500 comes out 640x480, keeping 4:3.
        assertEquals(640, saved.getWidth());
        assertEquals(480, saved.getHeight());
        // After import only the app's own copy in the job-title folder remains.
        assertFalse("the camera's file is removed", shot.exists());
    }

    @Test
    @Config(shadows = ShotCamera.class)
    public void multiShot() {
        // A standard rep with multi-shot on stays in CameraActivity between shots, and image
        // backup also writes each shot to external storage.
        Job job = openJob("standard", JOB + "}");
        Settings s = app.getSettings();
        s.setMultiShot(true);
        s.setImageBackup(true);
        app.updateSettings(s);
        click("take photo");
        answer("After");
        CameraActivity cam = next(CameraActivity.class);
        click("take photo");
        click("take photo");
        // ShotCamera answers at once, so after two clicks the counter and the stored rows both
        // show 2.
        assertEquals("2", text(R.id.camPhotoNumber));
        List<Photo> photos = app.getPhotoManager().getPhotosForJob(job);
        assertEquals(2, photos.size());
        assertEquals(TMApplication.AFTER, photos.get(1).getType());
        assertEquals(640, BitmapFactory.decodeFile(photos.get(1).getPath()).getWidth());
        // Backups go to taskmagik/backup/<job title> under external storage, and their names start
        // with the photo type.
        String[] backups = new File(Environment.getExternalStorageDirectory(), "taskmagik/backup/12 Oak Ave").list();
        assertEquals(2, backups.length);
        assertTrue(backups[0].startsWith("after_"));
        click("done");
        assertTrue(cam.isFinishing());
    }

    /** A shot lost when the screen went off before its picture came leaves the shutter working after resume. */
    @Test
    @Config(shadows = LostShotCamera.class)
    public void shutterWorksAgainAfterAPause() {
        // With LostShotCamera no picture is ever delivered, yet the counter still reaches 2, so it
        // counts shutter presses rather than saved photos.
        openJob("standard", JOB + "}");
        Settings s = app.getSettings();
        s.setMultiShot(true);
        app.updateSettings(s);
        click("take photo");
        answer("After");
        next(CameraActivity.class);
        click("take photo");
        // Pausing and resuming the activity is what has to clear the wait for the lost shot;
        // without it the second click would find the shutter still blocked.
        front.pause().resume();
        click("take photo");
        assertEquals("2", text(R.id.camPhotoNumber));
    }

    @Test
    public void gallery() {
        // Job photos are Front (before), Porch (during) and Back (after), and the task adds Lawn
        // (before); the two cells shown first are the before photos, Front and Lawn.
        openJob("free", JOB + ",tasks:[{description:'Mow lawn',images:[{title:'Lawn',category:'before'}]}],"
                + "images:[{title:'Front',category:'before'},{title:'Porch',category:'during'},{title:'Back',category:'after'}]}");
        click("photo albums");
        ImageGalleryActivity g = next(ImageGalleryActivity.class);
        AbsListView grid = (AbsListView) g.findViewById(R.id.gridView);
        assertEquals(2, grid.getAdapter().getCount());
        click("during");
        assertEquals(1, grid.getAdapter().getCount());
        // A leftward swipe of 300 px moves the filter from during to after, and then the only cell
        // is Back.
        drag(grid, 400, 300, 100, 300);
        assertEquals(R.id.afterBtn, ((RadioGroup) g.findViewById(R.id.bdaRg)).getCheckedRadioButtonId());
        pick(R.id.gridView, 0);
        next(PhotoViewActivity.class);
        assertEquals("Back", app.getCurrentPhoto().getFilename());
    }

    @Test
    public void photoView() {
        // The note's x:10 and w:30 come from the server as percentages of the picture, which the
        // edge check below relies on.
        openJob("free", JOB + ",images:[{title:'Front',category:'before',notes:[{note:'Dead patch',color:'red',x:10,y:20,w:30,h:15}]}]}");
        PhotoViewActivity pv = openFirstPhoto();
        // Viewing a synced photo fetches it from /files/ exactly once, sending the rep's auth
        // token as "token".
        List<Map<String, Object>> fetch = StubServer.requests("GET /files/.*");
        assertEquals(1, fetch.size());
        assertEquals(app.getFieldRep().getAuthToken(), fetch.get(0).get("token"));
        byte[] sent = StubServer.imageBytes(app.getCurrentPhoto().getServerId());
        View preview = pv.findViewById(R.id.pvPreview);
        Bitmap before = draw(preview);
        // Checks that the preview shows the bytes the server sent, by comparing a pixel of the
        // sent image with the centre of the drawn preview.
        assertSameColour(BitmapFactory.decodeByteArray(sent, 0, sent.length).getPixel(5, 5),
                before.getPixel(preview.getWidth() / 2, preview.getHeight() / 2));
        AbsListView notes = (AbsListView) pv.findViewById(R.id.pvGridView);
        assertEquals(1, notes.getAdapter().getCount());
        assertEquals("Dead patch", ((PhotoNote) notes.getAdapter().getItem(0)).getNote());
        pick(R.id.pvGridView, 0);
        // the box's left edge (under its 4-px stroke) stands at the note's x share of the picture's width;
        // only the picture's own (opaque) pixels are compared
        Bitmap boxed = draw(preview);
        // Each differing pixel sets edge to its column, and because x < edge is the loop test, the
        // outer loop stops right after that column, so edge ends at the leftmost changed column,
        // or the full width if nothing changed.
        int edge = preview.getWidth();
        for (int x = 0; x < edge; x++) {
            for (int y = 0; y < boxed.getHeight(); y++) {
                int c = boxed.getPixel(x, y);
                if (c != before.getPixel(x, y) && Color.alpha(c) == 255) {
                    edge = x;
                }
            }
        }
        // With a 1000-px preview the box sits at 100, its stroke starts at 98, and 98 + 2 = 100
        // lies within 2 of width/10.
        assertEquals(preview.getWidth() / 10f, edge + 2, 2);
        click("delete");
        // The photo came from the server, so it counts as synced and deletion is refused.
        assertEquals("photo cannot be deleted once synced.", toast());
    }

    @Test
    public void annotate() {
        // Annotation needs a professional rep here; the photo is added locally, so it has no
        // server id.
        Job job = openJob("professional", JOB + "}");
        Photo p = addPhoto(job, null, TMApplication.BEFORE);
        openFirstPhoto();
        click("add note");
        JohnMaddenActivity jm = next(JohnMaddenActivity.class);
        View v = jm.findViewById(R.id.jmView);
        float cx = v.getWidth() / 2f, cy = v.getHeight() / 2f;
        // Drags a 40x20 box centred on the view; the first note on a photo takes REOBLUE.
        drag(v, cx - 20, cy - 10, cx + 20, cy + 10);
        typeInDialog("Cracked window");
        answer("Save");
        PhotoNote note = app.getPhotoNoteManager().getAllPhotoNotesForPhoto(p).get(0);
        assertEquals("Cracked window", note.getNote());
        assertEquals(TMApplication.REOBLUE, note.getColor());
        // Position and size are stored as shares of the view, so on an 800-px view xRat is 380/800
        // = 0.475 and width 40/800 = 0.05.
        assertEquals((cx - 20) / v.getWidth(), note.getxRat(), 0.01);
        assertEquals(40f / v.getWidth(), note.getRectWidth(), 0.01);
        assertEquals("Cracked window", text(R.id.noteTxtBlue));
        click(R.id.changeColorBlue);
        dialog().findViewById(R.id.ncdGreen).performClick();
        idle();
        assertEquals(TMApplication.REOGREEN, app.getPhotoNoteManager().getPhotoNoteWithId(note.getId()).getColor());
        // Changing the colour moves the note into the green row and hides the blue one, so the
        // delete button to press is the green row's.
        assertEquals(View.VISIBLE, jm.findViewById(R.id.greenNoteRow).getVisibility());
        assertEquals(View.GONE, jm.findViewById(R.id.blueNoteRow).getVisibility());
        click(R.id.deleteNoteGreen);
        answer("Delete");
        assertTrue(app.getPhotoNoteManager().getAllPhotoNotesForPhoto(p).isEmpty());
    }

    @Test
    public void importShots() throws Exception {
        // With nothing selected, "done" then "After" still starts the service with arraySize 0;
        // the test then runs the service itself with two files.
        Job job = openJob("free", JOB + "}");
        show(CameraGalleryActivity.class, null);
        click("done");
        answer("After");
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(0, service.getIntExtra("arraySize", -1));
        assertEquals(TMApplication.AFTER, service.getIntExtra("status", -1));
        assertEquals(job.getId(), service.getIntExtra("jobId", -1));
        // hasTasks false opens the job home without the task list.
        show(JobHomeActivity.class, new Intent(app, JobHomeActivity.class).putExtra("hasTasks", false));
        File dir = app.getExternalCacheDir();
        File a = jpeg(new File(dir, "a.jpg"), 1200, 900);
        File b = jpeg(new File(dir, "b.jpg"), 1200, 900);
        // Marks b as rotated 90 degrees, so its saved copy comes out portrait and 480 wide while a
        // stays 640 wide.
        ExifInterface exif = new ExifInterface(b.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        importShots(TMApplication.AFTER, a, b);
        assertEquals("your photos have been saved in album 12 Oak Ave", toast());
        // The send status is empty, so no upload is reported for the imported shots.
        assertEquals("", text(R.id.tbSendStatus));
        List<Photo> photos = app.getPhotoManager().getPhotosForJob(job);
        assertEquals(2, photos.size());
        Bitmap upright = BitmapFactory.decodeFile(photos.get(0).getPath());
        Bitmap turned = BitmapFactory.decodeFile(photos.get(1).getPath());
        assertEquals(640, upright.getWidth());
        assertEquals(480, turned.getWidth());
        assertEquals(TMApplication.AFTER, photos.get(1).getType());
        // The service deletes both source files after saving its copies.
        assertFalse(a.exists() || b.exists());
    }

    // ------------------------------------------------------------------------------ rules

    /** Camera files are decoded at a power-of-two sample size that keeps the resolution setting, then scaled to it, never up. */
    @Test
    public void sampleSizeAndScaling() throws Exception {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.outWidth = 4000;
        o.outHeight = 3000;
        // For a 4000x3000 source the sizes 480 and 640 give a sample size of 4, a 1000x750 decode,
        // while 1536 and 2048 give 1, a full-size decode.
        assertEquals(4, BitmapProcessingOperation.calculateInSampleSize(o, 480, 640));
        assertEquals(1, BitmapProcessingOperation.calculateInSampleSize(o, 1536, 2048));
        Job job = openJob("free", JOB + "}");
        // Timestamp off, short side 960 and long side 1280.
        settings(false, 960, 1280);
        File dir = app.getExternalCacheDir();
        importShots(TMApplication.BEFORE, jpeg(new File(dir, "wide.jpg"), 2560, 1920), jpeg(new File(dir, "tall.jpg"), 1500, 2000),
                jpeg(new File(dir, "small.jpg"), 500, 300));
        // Landscape 2560x1920 scales to 1280x960, portrait 1500x2000 to 960x1280, and 500x300 is
        // already within both bounds and is kept; rows come back in import order.
        int[][] sizes = {{1280, 960}, {960, 1280}, {500, 300}};
        List<Photo> photos = app.getPhotoManager().getPhotosForJob(job);
        for (int k = 0; k < 3; k++) {
            Bitmap b = BitmapFactory.decodeFile(photos.get(k).getPath());
            assertEquals(sizes[k][0], b.getWidth());
            assertEquals(sizes[k][1], b.getHeight());
        }
    }

    /** The time is stamped (yellow, bottom right) only when the setting is on. */
    @Test
    public void timestampSetting() throws Exception {
        Job job = openJob("free", JOB + "}");
        File dir = app.getExternalCacheDir();
        // 640x480 already fits 480 and 640, so only the timestamp differs between the two saved
        // files.
        settings(false, 480, 640);
        importShots(TMApplication.BEFORE, jpeg(new File(dir, "a.jpg"), 640, 480));
        settings(true, 480, 640);
        importShots(TMApplication.BEFORE, jpeg(new File(dir, "b.jpg"), 640, 480));
        List<Photo> photos = app.getPhotoManager().getPhotosForJob(job);
        assertFalse(hasYellow(BitmapFactory.decodeFile(photos.get(0).getPath())));
        assertTrue(hasYellow(BitmapFactory.decodeFile(photos.get(1).getPath())));
    }

    /**
     * Scans the right half of the bottom quarter for a pixel with red and green above 200 and blue
     * below 100.
     */
    private static boolean hasYellow(Bitmap b) {
        for (int x = b.getWidth() / 2; x < b.getWidth(); x++) {
            for (int y = b.getHeight() * 3 / 4; y < b.getHeight(); y++) {
                int c = b.getPixel(x, y);
                if ((c >> 16 & 0xff) > 200 && (c >> 8 & 0xff) > 200 && (c & 0xff) < 100) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A task's shot is named after the task and the time, goes to the job's album and is announced under the task's name. */
    @Test
    public void fileNaming() throws Exception {
        // Opening the task's details makes it the current task, so importShots adds its taskId.
        Job job = openJob("free", JOB + ",tasks:[{description:'Mow lawn'}]}");
        click("tasks");
        next(TaskListActivity.class);
        pick(R.id.tlList, 0);
        next(DetailsActivity.class);
        long before = System.currentTimeMillis();
        importShots(TMApplication.DURING, jpeg(new File(app.getExternalCacheDir(), "a.jpg"), 640, 480));
        assertEquals("your photos have been saved in album Mow lawn", toast());
        Photo p = app.getPhotoManager().getPhotosForJob(job).get(0);
        assertEquals("Mow lawn", p.getTask().getName());
        String stamp = p.getFilename().substring("Mow lawn - ".length());
        // The name carries the time to the second in MM/dd/yy HH:mm:ss, so parsing drops
        // milliseconds; taking the absolute difference allows for that.
        long taken = new SimpleDateFormat("MM/dd/yy HH:mm:ss").parse(stamp).getTime();
        assertTrue(p.getFilename().startsWith("Mow lawn - ") && Math.abs(taken - before) < 5000);
        File f = new File(p.getPath());
        assertEquals("12 Oak Ave", f.getParentFile().getName());
        // The file lives in the job-title folder as taskmagik-<job id>-<digits>.jpg, whichever
        // task it belongs to.
        assertTrue(f.getName().matches("taskmagik-" + job.getId() + "-\\d+\\.jpg"));
    }

    /** From a task the gallery holds the task's photos only; the job's album labels task photos; a lost unsynced file can be removed. */
    @Test
    public void galleryAlbumsAndLostFiles() {
        // The job album holds Front, the task's Lawn and a local photo whose file is then deleted,
        // all before photos, so three cells show.
        Job job = openJob("free", JOB + ",tasks:[{description:'Mow lawn',images:[{title:'Lawn',category:'before'}]}],"
                + "images:[{title:'Front',category:'before'}]}");
        Photo lost = addPhoto(job, null, TMApplication.BEFORE);
        new File(lost.getPath()).delete();
        click("photo albums");
        ImageGalleryActivity g = next(ImageGalleryActivity.class);
        AbsListView grid = (AbsListView) g.findViewById(R.id.gridView);
        assertEquals(3, grid.getAdapter().getCount());
        // Cell 0 is the task photo, and in the job's album it is labelled with the task's name.
        View lawn = grid.getAdapter().getView(0, null, grid);
        assertEquals("Mow lawn", ((TextView) lawn.findViewById(R.id.igTaskName)).getText().toString());
        // Cell 2 is the photo without a file; picking it offers Remove, which deletes its row and
        // drops the grid to 2.
        pick(R.id.gridView, 2);
        answer("Remove");
        assertEquals(2, grid.getAdapter().getCount());
        assertNull(app.getPhotoManager().getPhotoWithId(lost.getId()));
        show(TaskListActivity.class, null);
        pick(R.id.tlList, 0);
        next(DetailsActivity.class);
        click("photo albums");
        g = next(ImageGalleryActivity.class);
        grid = (AbsListView) g.findViewById(R.id.gridView);
        // Opened from the task, the gallery shows only the task's photo and hides its label.
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(View.GONE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.igTaskName).getVisibility());
    }

    /** Only unsynced photos are deleted (file and row) or renamed, and renaming needs Lite. */
    @Test
    public void deleteAndRenameUnsynced() {
        // A free rep is sent to the Account Level dialog; after logging in as standard the same
        // photo can be renamed.
        Job job = openJob("free", JOB + "}");
        Photo p = addPhoto(job, null, TMApplication.BEFORE);
        openFirstPhoto();
        click("rename");
        assertEquals("Account Level", dialogTitle());
        logIn("standard");
        click("rename");
        typeInDialog("Front door");
        answer("Ok");
        assertEquals("Front door", app.getPhotoManager().getPhotoWithId(p.getId()).getFilename());
        assertEquals("Front door", text(R.id.pvHeaderTxt));
        click("delete");
        answer("Delete Photo");
        // Deleting finishes the photo view and removes both the row and the file.
        assertTrue(front.get().isFinishing());
        assertNull(app.getPhotoManager().getPhotoWithId(p.getId()));
        assertFalse(new File(p.getPath()).exists());
    }

    /** A thumbnail whose decode was cancelled, its cell taken for another photo, still loads when shown again. */
    @Test
    public void thumbnailLoadsAfterACancelledDecode() {
        Job job = openJob("free", JOB + "}");
        addPhoto(job, null, TMApplication.BEFORE);
        addPhoto(job, null, TMApplication.BEFORE);
        click("photo albums");
        next(ImageGalleryActivity.class);
        // back on the gallery the thumbnails are decoded afresh; before they are, the first cell is reused
        front.pause().stop();
        // The latch is released only after cell 0 has been handed to position 1, so a decode
        // started for cell 0 is overtaken before it can finish.
        CountDownLatch hold = holdBackground();
        front.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        AbsListView grid = (AbsListView) front.get().findViewById(R.id.gridView);
        // Passing the first child as convertView reuses that cell for the second photo.
        grid.getAdapter().getView(1, grid.getChildAt(0), grid);
        hold.countDown();
        idle();
        View cell = grid.getAdapter().getView(0, null, grid);
        idle();
        // A fresh view for position 0 must end with a decoded drawable, not the AsyncDrawable
        // placeholder left by the overtaken decode.
        assertFalse(((ImageView) cell.findViewById(R.id.gridItem)).getDrawable() instanceof GalleryImageAdapter.AsyncDrawable);
    }

    /** On a landscape screen the picture keeps its shape in the photo view and on the annotation screen. */
    @Test
    @Config(qualifiers = "land")
    public void landscapeScreenFitsThePicture() {
        // The "land" qualifier makes the screen wider than tall; both screens must still show the
        // picture at 4:3 within 0.05.
        Job job = openJob("professional", JOB + "}");
        addPhoto(job, null, TMApplication.BEFORE);
        assertEquals(4 / 3f, pictureShape(openFirstPhoto().findViewById(R.id.pvPreview)), 0.05);
        click("add note");
        assertEquals(4 / 3f, pictureShape(next(JohnMaddenActivity.class).findViewById(R.id.jmView)), 0.05);
    }

    /** A photo has one note per colour: with all four used, a new box is refused. */
    @Test
    public void oneNotePerColour() {
        Job job = openJob("professional", JOB + "}");
        Photo p = addPhoto(job, null, TMApplication.BEFORE);
        // One note per colour is added straight to the manager, each at 0.1, 0.1 with size 0.2 by
        // 0.2.
        int[] colours = {TMApplication.REOBLUE, TMApplication.REOYELLOW, TMApplication.REOGREEN, TMApplication.REORED};
        for (int c : colours) {
            app.getPhotoNoteManager().addPhotoNote(new PhotoNote("note " + c, c, .1f, .1f, .2f, .2f, p));
        }
        openFirstPhoto();
        click("add note");
        JohnMaddenActivity jm = next(JohnMaddenActivity.class);
        View v = jm.findViewById(R.id.jmView);
        // A 30x20 box is refused with a toast and the count stays at 4, so no row is written.
        drag(v, v.getWidth() / 2f, v.getHeight() / 2f, v.getWidth() / 2f + 30, v.getHeight() / 2f + 20);
        assertEquals("all four note colors are in use, delete a note to add another", toast());
        assertEquals(4, app.getPhotoNoteManager().getAllPhotoNotesForPhoto(p).size());
    }

    /** Photo notes from the server take the app's blue and green, and a changed box is stored as ratios like a new one. */
    @Test
    public void serverPhotoNotes() {
        // The server's "blue" is stored as REOBLUE.
        openJob("free", JOB + ",images:[{title:'Front',category:'before',notes:[{note:'Gate',color:'blue',x:10,y:20,w:30,h:15}]}]}");
        PhotoNote n = app.getPhotoNoteManager().getAllPhotoNotes().get(0);
        assertEquals(TMApplication.REOBLUE, n.getColor());
        StubServer.modify("PhotoNote", n.getServerId(), "color", "green");
        StubServer.modify("PhotoNote", n.getServerId(), "x", "50");
        StubServer.modify("PhotoNote", n.getServerId(), "w", "25");
        // Fetching jobs again applies the server changes to the same row, found by its local id.
        getNewJobs();
        n = app.getPhotoNoteManager().getPhotoNoteWithId(n.getId());
        assertEquals(TMApplication.REOGREEN, n.getColor());
        // The server's 50 and 25 become 0.5 and 0.25, and the unchanged y of 20 becomes 0.2.
        assertEquals(0.5f, n.getxRat(), 1e-6);
        assertEquals(0.25f, n.getRectWidth(), 1e-6);
        assertEquals(0.2f, n.getyRat(), 1e-6);
    }
}
