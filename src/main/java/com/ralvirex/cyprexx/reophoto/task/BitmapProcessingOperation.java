/*
 * Turns a captured image file into a stored Photo for the current job, and for the current task if
 * one is set, behind a non-cancelable progress dialog. In the background it decodes the file at a
 * reduced sample size, scales it, optionally stamps the date and saves it. It then deletes the
 * source file, builds the Photo with date text, file name, last GPS fix and NOSERVERID, and adds
 * it through the photo manager. On the UI thread a non-null photo becomes the app's current photo
 * and opens PhotoViewActivity. A null result, returned after five out-of-memory failures, shows a
 * resources toast instead.
 */
package com.ralvirex.cyprexx.reophoto.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.widget.Toast;

import com.ralvirex.cyprexx.reophoto.model.Photo;
import com.ralvirex.cyprexx.reophoto.model.TMApplication;
import com.ralvirex.cyprexx.reophoto.viewcontroller.CameraActivity;
import com.ralvirex.cyprexx.reophoto.viewcontroller.PhotoViewActivity;
import com.ralvirex.cyprexx.reophoto.viewcontroller.TMActivity;
import com.ralvirex.cyprexx.util.Util;
import com.ralvirex.cyprexx.util.image.ImageTools;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BitmapProcessingOperation extends TMOperation<Void, Void, Photo>{
  /**
   * Set when more than 300 photos are stored after this one is added, which swaps the album toast
   * for a sync reminder.
   */
  private boolean tooManyPhotos = false;
  private Uri fileUri;
  private ProgressDialog dialog;
  private String fileName;
  /**
   * Passed unchanged into the Photo constructor.
   */
  private int status;
  private TMActivity TMActivity;

  public BitmapProcessingOperation(TMApplication application, Uri fileUri, String fileName, int status, ProgressDialog pd, TMActivity TMActivity)
  {
    super(application);
    this.fileUri = fileUri;
    dialog = pd;
    this.fileName = fileName;
    this.status = status;
    this.TMActivity = TMActivity;
  }

  @Override
  protected void onPreExecute()
  {
    dialog.setMessage("Saving Photo...");
    dialog.setCancelable(false);
    dialog.show();
  }

  @Override
  protected void onPostExecute(Photo photo) {
    if (photo != null)
    {
      Intent i = new Intent(TMActivity, PhotoViewActivity.class);
      app.setCurrentPhoto(photo);

      if (dialog.isShowing()) dialog.dismiss();

      // Only one toast is shown. The album message names the task when the photo has one, and the
      // job otherwise.
      if (!tooManyPhotos)
      {
        if (photo.getTask() != null)
          Toast.makeText(TMActivity, "photo added to task album: " +photo.getTask().getName(), Toast.LENGTH_LONG).show();
        else
          Toast.makeText(TMActivity, "photo added to job album: " +photo.getJob().getName(), Toast.LENGTH_LONG).show();
      }
      else
      {
        Toast.makeText(TMActivity, "you have a large number of unsynced photos, please sync at soon as possible.", Toast.LENGTH_LONG).show();
      }
      TMActivity.startActivity(i);
    }
    else
    {
      if (dialog.isShowing()) dialog.dismiss();
      Toast.makeText(TMActivity, "phone out of resources, please close background processes and try again.", Toast.LENGTH_LONG).show();
    }
  }

  @Override
  protected Photo doInBackground(Void... params)
  {
    // Retry up to 5 times when decoding runs out of memory
    for (int i = 0; i<5; i++) {
      try {
        Date date = new Date();

        // shortSide becomes the width request and longSide the height request for the sample size;
        // longSide also drives scaleAndResize.
        int shortSide = app.getSettings().getPhotoShort();
        int longSide = app.getSettings().getPhotoLong();

        Bitmap picture = ImageTools.scaleAndResize(decodeSampledBitmap(fileUri.getPath(), shortSide, longSide), longSide, CameraActivity.PORTRAIT);

        if (app.getSettings().isTimeStamp()) {
          picture = ImageTools.addTimestamp(picture, date);
        }

        // The same date object feeds the saved file name, the Photo's date text and any generated
        // display name, so all three agree.
        String filePath = Util.savePhoto(picture, "cyprexx-" + app.getCurrentJob().getId() + "-" + date.toString(),
            app.getCurrentJob().getName());

        File imgFile = new File(fileUri.getPath());
        // The source file is removed only after the scaled copy has been saved.
        imgFile.delete();

        Photo photo = new Photo(
            status,
            new java.text.SimpleDateFormat("MM/dd/yyyy hh:mm:ss a z").format(date),
            app.getCurrentJob());

        if (app.getCurrentTask() != null)
          photo.setTask(app.getCurrentTask());

        // An empty fileName means the caller gave none, so a name is built from the task or job
        // name and the date.
        if (fileName.equals(""))
          photo.setFilename(createPhotoFileName(photo, date));
        else
          photo.setFilename(fileName);

        photo.setPath(filePath);

        LocationManager lm = (LocationManager) TMActivity.getSystemService(Context.LOCATION_SERVICE);
        // Reads only the last known GPS fix without requesting a new one; a null fix leaves
        // latitude and longitude unset.
        Location location = lm.getLastKnownLocation( LocationManager.GPS_PROVIDER );
        if (location != null)
        {
          photo.setLatitude(location.getLatitude());
          photo.setLongitude(location.getLongitude());
        }

        photo.setServerId(TMApplication.NOSERVERID);

        app.getPhotoManager().hardAddPhoto(photo);

        if (app.getPhotoManager().getAllPhotos().size() > 300)
          tooManyPhotos = true;

        return photo;
      } catch (OutOfMemoryError e) {
        e.printStackTrace();
      }
    }
    return null;
  }

  /**
   * Decodes twice: first for the dimensions only, without allocating pixels, then for real at the
   * computed sample size.
   */
  public static Bitmap decodeSampledBitmap(String path,
                                           int reqWidth, int reqHeight) {

    // First decode with inJustDecodeBounds=true to check dimensions
    final BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(path, options);

    // Calculate inSampleSize
    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

    // Decode bitmap with inSampleSize set
    options.inJustDecodeBounds = false;
    return BitmapFactory.decodeFile(path, options);
  }

  /**
   * The ratio uses the shorter side: height over reqHeight when the image is landscape, and width
   * over reqWidth otherwise.
   */
  public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
    // Raw height and width of image
    final int height = options.outHeight;
    final int width = options.outWidth;
    int inSampleSize = 1;
    int powOfTwo = 1;

    if (height > reqHeight || width > reqWidth) {

      // Calculate ratios of height and width to requested height and width
      int ratio;

      if (width > height) {
        ratio = Math.round((float) height / (float) reqHeight);
      } else {
        ratio = Math.round((float) width / (float) reqWidth);
      }

      inSampleSize = ratio;
    }

    // Find the smallest power of 2 not below the ratio, then step one power down
    while (inSampleSize > powOfTwo) {
      powOfTwo *= 2;
    }
    // Take a 4000x3000 image with reqWidth 1000 and reqHeight 1500. The ratio is
    // round(3000/1500)=2, and powOfTwo climbs to 2 and steps back to 1, so the full size is
    // decoded. A ratio of 5 climbs to 8 and returns 4.
    if (powOfTwo > 1) {
      powOfTwo /= 2;
    }

    return powOfTwo;
  }

  /**
   * Uses the 24-hour "MM/dd/yy HH:mm:ss" format, unlike the 12-hour format with zone stored as the
   * Photo's date text.
   */
  public String createPhotoFileName(Photo photo, Date date)
  {
    String fileName = "";
    if (photo.getTask() != null)
    {
      fileName = photo.getTask().getName() +
          " - " +
          new SimpleDateFormat("MM/dd/yy HH:mm:ss").format(date);
    }
    else
    {
      fileName = photo.getJob().getName() +
          " - " +
          new SimpleDateFormat("MM/dd/yy HH:mm:ss").format(date);
    }
    return fileName;
  }

}
