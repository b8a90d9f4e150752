package com.ralvirex.cyprexx.util.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.ralvirex.cyprexx.reophoto.model.Photo;
import com.ralvirex.cyprexx.reophoto.task.BitmapProcessingOperation;
import com.ralvirex.cyprexx.reophoto.viewcontroller.CameraActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Static steps of photo processing: decode, shrink and turn upright, stamp the time, name. A null
 * bitmap passes through as null, and an OutOfMemoryError is left to the callers, which retry.
 */
public class ImageTools {

    /**
     * Decodes camera bytes at the sample size BitmapProcessingOperation.calculateInSampleSize
     * gives, as its decodeSampledBitmap does for a file.
     */
    public static Bitmap decodeSampledBitmap(byte[] data, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);

        options.inSampleSize = BitmapProcessingOperation.calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * Shrinks the bitmap so its long side is at most longSide, keeping its shape, and turns it by
     * the orientation code: 0 and 1 upright, 2 a quarter turn counter-clockwise, 3 a half turn,
     * 4 a quarter turn clockwise. The source is recycled when a new bitmap is made.
     */
    public static Bitmap scaleAndResize(Bitmap src, int longSide, int orientation) {
        if (src == null) {
            return null;
        }
        int width = src.getWidth();
        int height = src.getHeight();
        Matrix matrix = new Matrix();
        float scale = (float) longSide / Math.max(width, height);
        if (scale < 1) {
            matrix.postScale(scale, scale);
        }
        if (orientation == CameraActivity.LANDSCAPE_LEFT) {
            matrix.postRotate(270);
        } else if (orientation == CameraActivity.UPSIDE_DOWN) {
            matrix.postRotate(180);
        } else if (orientation == CameraActivity.LANDSCAPE_RIGHT) {
            matrix.postRotate(90);
        }
        Bitmap result = Bitmap.createBitmap(src, 0, 0, width, height, matrix, true);
        if (result != src) {
            src.recycle();
        }
        return result;
    }

    /**
     * Draws the date in the bottom right corner, on a mutable copy; the source is recycled.
     */
    public static Bitmap addTimestamp(Bitmap bmp, Date date) {
        if (bmp == null) {
            return null;
        }
        Bitmap result = bmp.copy(Bitmap.Config.ARGB_8888, true);
        bmp.recycle();
        String text = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a").format(date);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.YELLOW);
        paint.setTextSize(Math.max(12, result.getWidth() / 30));
        paint.setShadowLayer(2, 1, 1, Color.BLACK);
        paint.setTextAlign(Paint.Align.RIGHT);
        float margin = paint.getTextSize() / 2;

        Canvas canvas = new Canvas(result);
        canvas.drawText(text, result.getWidth() - margin, result.getHeight() - margin, paint);
        return result;
    }

    /**
     * The task name is preferred; the job name is used only when no task is set.
     */
    public static String createPhotoFileName(Photo photo, Date date) {
        String name = photo.getTask() != null ? photo.getTask().getName() : photo.getJob().getName();
        return name + " - " + new SimpleDateFormat("MM/dd/yy HH:mm:ss").format(date);
    }
}
