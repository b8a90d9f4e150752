package com.ralvirex.cyprexx.reophoto.task;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.support.v4.content.LocalBroadcastManager;

import com.ralvirex.cyprexx.reophoto.database.DataManager;
import com.ralvirex.cyprexx.reophoto.model.Job;
import com.ralvirex.cyprexx.reophoto.model.Photo;
import com.ralvirex.cyprexx.reophoto.model.Settings;
import com.ralvirex.cyprexx.reophoto.model.TMApplication;
import com.ralvirex.cyprexx.reophoto.model.Task;
import com.ralvirex.cyprexx.reophoto.viewcontroller.CameraActivity;
import com.ralvirex.cyprexx.util.Util;
import com.ralvirex.cyprexx.util.image.ImageTools;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Service responsible for processing images passed to it as a list of file
 * paths.
 * 
 * The arguments are the job's id, the task's id, the array size, the photo
 * status and the individual image paths labeled as byteData0, byteData1, etc.
 */
public class MultipleImageService extends IntentService {
    // intent extra data identifiers
    public static final String JOB_ID     = "jobId";
    public static final String TASK_ID    = "taskId";
    public static final String ARRAY_SIZE = "arraySize";
    public static final String ALBUM_NAME = "album";
    public static final String IMAGE_DATA = "byteData";
    public static final String PHOTO_STATUS = "status";

    private Settings           settings;

    public MultipleImageService() {
        super("MultipleImageService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        final List<String> data = new ArrayList<String>();
        // A missing count gives 0: no images are read and only the empty status and completion
        // broadcasts go out.
        final int arraySize = intent.getIntExtra(ARRAY_SIZE, 0);
        int count = 1;
        Job job = null;
        Task task = null;

        // get the user's global device settings.
        try {
            // Read once per intent, first row only; if absent, no image is processed.
            settings = DataManager.getInstance().getHelper().getSettingsDao().queryBuilder().queryForFirst();
        } catch (final SQLException e1) {
            e1.printStackTrace();
        }

        // obtain the image paths passed to this task.
        for (int i = 0; i < arraySize; i++) {
            // Extras are named IMAGE_DATA plus index, "byteData0" up to "byteData" + (arraySize -
            // 1); a missing extra adds null.
            data.add(intent.getStringExtra(IMAGE_DATA + i));
        }

        // process each image file and save it to the database.
        for (final String imagePath : data) {
            // try up to five times to ensure image is saved.
            int j = 0;
            boolean done = false;
            // Each path gets up to five attempts, but only an OutOfMemoryError triggers a retry.
            // Every other outcome, including a skipped or unsaved image, sets done and moves on.
            // Example: four errors then success saves on the fifth try; five errors drop the image
            // with no database row.
            while ((j < 5) && !done) {
                try {
                    // Asks for a collection before each attempt, so a retry after OutOfMemoryError
                    // has a better chance of room for the decoded bitmap.
                    System.gc();
                    // send broadcast to display message on screen.
                    sendBroadcast("Processing photos... (" + count + "/" + arraySize + ")");
                    final Date now = new Date();
                    try {
                        // Job and task are looked up again on every attempt. Missing ids fall back
                        // to -1 and -2. A failed query keeps the job and task left from the
                        // previous image.
                        job = DataManager.getInstance().getHelper().getJobDao().queryForId(intent.getIntExtra(JOB_ID, -1));
                        task = DataManager.getInstance().getHelper().getTaskDao().queryForId(intent.getIntExtra(TASK_ID, -2));
                    } catch (final SQLException e1) {
                        e1.printStackTrace();
                    }
                    // Without a job or settings the image is neither saved nor deleted, yet it
                    // still counts as done.
                    if (job != null) {
                        if (settings != null) {
                            final int shortSide = settings.getPhotoShort();
                            final int longSide = settings.getPhotoLong();

                            // 1 stays for a normal, missing, unreadable or unlisted EXIF
                            // orientation; the codes set below are what ImageTools.scaleAndResize
                            // receives.
                            int orientation = CameraActivity.PORTRAIT;
                            Bitmap picture;
                            try {
                                final File f = new File(imagePath);
                                final ExifInterface exif = new ExifInterface(f.getCanonicalPath());
                                final String temp = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                                if (temp != null && !temp.equals(String.valueOf(ExifInterface.ORIENTATION_NORMAL))) {
                                    if (temp.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_90))) {
                                        orientation = CameraActivity.LANDSCAPE_RIGHT;
                                    } else if (temp.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_180))) {
                                        orientation = CameraActivity.UPSIDE_DOWN;
                                    } else if (temp.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_270))) {
                                        orientation = CameraActivity.LANDSCAPE_LEFT;
                                    }
                                }
                            } catch (final IOException e) {
                                e.printStackTrace();
                            }

                            // get rid of orientation and make smaller if
                                            // necessary.
                            picture = decodeSampledBitmap(imagePath, shortSide, longSide);

                            // Works on the subsampled bitmap, so a large source is never decoded
                            // at full size when a sample size above 1 applies.
                            picture = ImageTools.scaleAndResize(picture, longSide, orientation);

                            // add timestamp if necessary.
                            if (settings.isTimeStamp()) {
                                // Uses the same now as the title and the photo date, so all three
                                // agree.
                                picture = ImageTools.addTimestamp(picture, now);
                            }

                            if (picture != null) {
                                // saving photo to the sd card.
                                final String title = "taskmagik-" + job.getId() + "-" + now.getTime();
                                final String filename = Util.savePhoto(picture, title, job.getName());
                                // create photo object
                                Photo photo;
                                // Status defaults to 200 when the extra is absent; the date uses a
                                // 12-hour clock with AM/PM and time zone.
                                photo = new Photo(intent.getIntExtra(PHOTO_STATUS, TMApplication.BEFORE), new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a z").format(now), job);
                                if (task != null) {
                                    photo.setTask(task);
                                }
                                photo.setFilename(createPhotoFileName(photo, now));
                                photo.setPath(filename);
                                
                                photo.setServerId(TMApplication.NOSERVERID);

                                // add GPS location
                                final LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
                                // Takes only the last cached GPS fix without waiting for a new
                                // one; with no fix, latitude and longitude stay unset.
                                final Location fix = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                                if (fix != null) {
                                    photo.setLatitude(fix.getLatitude());
                                    photo.setLongitude(fix.getLongitude());
                                }

                                // Delete the source image file
                                final File fdelete = new File(imagePath);
                                // The source file is removed before the database insert, so a
                                // failed insert leaves only the copy saved at filename.
                                if (fdelete.exists()) {
                                    fdelete.delete();
                                }
                                // store photo object into database 
                                try {
                                    DataManager.getInstance().getHelper().getPhotoDao().create(photo);
                                } catch (final SQLException e) {
                                    e.printStackTrace();
                                }
                                // Recycled only after saving and inserting, since the bitmap can't
                                // be used afterwards.
                                picture.recycle();
                            }
                        }
                    }
                    done = true;
                } catch (final OutOfMemoryError e) {
                    // out of memory, try again
                    e.printStackTrace();
                    j++;
                }
            }
            // Advances per path whatever the outcome, so the progress text always reaches
            // arraySize.
            count++;
        }
        // clear status text view
        sendBroadcast("");
        // send complete broadcast.
        if (task != null) {
            // The album name comes from the last image's task, else its job, else it is empty.
            sendCompleteBroadcast(task.getName());
        } else {
            if (job != null) {
                sendCompleteBroadcast(job.getName());
            } else {
                sendCompleteBroadcast("");
            }
        }
    }

    /**
     * Two-pass decode: the first pass reads only dimensions, the second decodes with the computed
     * sample size. bitmap_size is compared with width, fullHeight with height.
     */
    public static Bitmap decodeSampledBitmap(final String imagePath, final int bitmap_size, final int fullHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(imagePath, options);
        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, bitmap_size, fullHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(imagePath, options);
    }

    /**
     * Returns 1 unless a side exceeds its limit. Example: 4000x3000 with reqWidth 800, reqHeight
     * 1200: width > height, so round(3000/1200) = round(2.5) = 3, which gives 2.
     */
    public static int calculateInSampleSize(final BitmapFactory.Options options, final int reqWidth, final int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        int powerOf2 = 1;

        if ((height > reqHeight) || (width > reqWidth)) {
            if (width > height) {
                inSampleSize = Math.round((float) height / reqHeight);
            } else {
                inSampleSize = Math.round((float) width / reqWidth);
            }
        }

        // smallest power of 2 not below the sample size, then one power down, as
        // BitmapProcessingOperation does, so a ratio rounded up does not decode too small.
        while (inSampleSize > powerOf2) {
            powerOf2 *= 2;
        }
        if (powerOf2 > 1) {
            inSampleSize = powerOf2 / 2;
        }
        return inSampleSize;
    }

    /**
     * Creates the photo's title based on the task or job name and the time it
     * was created.
     * 
     * @param photo
     * @param date
     */
    public String createPhotoFileName(final Photo photo, final Date date) {
        String filename;
        if (photo.getTask() != null) {
            // The task name is preferred over the job name; this pattern uses a 24-hour clock,
            // unlike the photo date.
            filename = photo.getTask().getName() + " - " + new SimpleDateFormat("MM/dd/yy HH:mm:ss").format(date);
        } else {
            filename = photo.getJob().getName() + " - " + new SimpleDateFormat("MM/dd/yy HH:mm:ss").format(date);
        }
        return filename;
    }

    /**
     * Send broadcast specifying status of processing.
     * 
     * @param status
     */
    private void sendBroadcast(final String status) {
        final Intent intent = new Intent();
        // Receivers match on this action; an empty status clears the displayed text.
        intent.setAction("processing_images");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("status", status);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Send broadcast specifying that processing has completed.
     */
    private void sendCompleteBroadcast(final String name) {
        final Intent intent = new Intent();
        intent.setAction("image_process_complete");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the task or job name chosen by the caller.
        intent.putExtra(ALBUM_NAME, name);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

}
