package com.ralvirex.cyprexx.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import com.ralvirex.cyprexx.reophoto.model.Photo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.Header;

/**
 * Static helpers shared by the screens and services: network and status checks, the date formats
 * the server uses, downloads, and the photo files on external storage.
 */
public class Util {

    private static final String TAG = "Util";

    /**
     * Server dates: ISO 8601 in UTC with milliseconds, e.g. "2014-05-06T15:04:05.123Z". It has no
     * spaces and no '+', so it can go into a URL as it is, and the milliseconds keep the sync's
     * one-millisecond step.
     */
    private static final String SERVER_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * The HTTP Date header (RFC 1123), e.g. "Tue, 06 May 2014 15:04:05 GMT".
     */
    private static final String HEADER_FORMAT = "EEE, dd MMM yyyy HH:mm:ss zzz";

    /**
     * A due date sent without a time, read as midnight local time.
     */
    private static final String DAY_FORMAT = "yyyy-MM-dd";

    /**
     * The folder under external storage that holds the backup copies, one subfolder per album.
     */
    private static final String BACKUP_DIR = "taskmagik" + File.separator + "backup";

    /**
     * True when a network is active and connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True for any 2xx status code.
     */
    public static boolean isWebRequestSuccessful(int statusCode) {
        return statusCode >= 200 && statusCode < 300;
    }

    private static SimpleDateFormat serverFormat() {
        SimpleDateFormat format = new SimpleDateFormat(SERVER_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String dateToServerString(Date date) {
        return serverFormat().format(date);
    }

    /**
     * Returns null when the text is not a server date.
     */
    public static Date serverStringToDate(String date) {
        try {
            return serverFormat().parse(date);
        } catch (ParseException e) {
            Log.d(TAG, "Not a server date: " + date);
            return null;
        }
    }

    /**
     * Returns null when the header cannot be parsed.
     */
    public static Date headerStringToDate(String date) {
        SimpleDateFormat format = new SimpleDateFormat(HEADER_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return format.parse(date);
        } catch (ParseException e) {
            Log.d(TAG, "Not an HTTP date: " + date);
            return null;
        }
    }

    /**
     * A job's due date: a full server date, or a day alone ("2014-05-06"). Returns null when it
     * is neither.
     */
    public static Date jobStringToDate(String date) {
        Date result = serverStringToDate(date);
        if (result == null) {
            try {
                result = new SimpleDateFormat(DAY_FORMAT, Locale.US).parse(date);
            } catch (ParseException e) {
                Log.d(TAG, "Not a due date: " + date);
            }
        }
        return result;
    }

    public static Bitmap getBitmapFromURL(String url) {
        return getBitmapFromURL(url, null);
    }

    /**
     * Downloads and decodes an image, sending the header when one is given. Returns null when the
     * download or the decode fails. An OutOfMemoryError is not caught: the callers retry on it.
     */
    public static Bitmap getBitmapFromURL(String url, Header header) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (header != null) {
                connection.setRequestProperty(header.getName(), header.getValue());
            }
            InputStream input = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(input);
            } finally {
                input.close();
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Counts the files in a folder and all its subfolders; 0 when the folder does not exist.
     */
    public static int fileCount(File dir) {
        int count = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    count += fileCount(f);
                } else {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Size in bytes of a file, or of all the files under a folder.
     */
    public static long getFileSize(File file) {
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                size += getFileSize(f);
            }
        }
        return size;
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static void deleteFilesRecursive(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    deleteFilesRecursive(f);
                }
            }
        }
        file.delete();
    }

    /**
     * Only a photo saved by savePhoto has a file, and its path is set on the photo when it is
     * created. The file name (a time in milliseconds) cannot be rebuilt from the photo's fields,
     * so a photo without a path has no file: null, which readPhoto and Photo.toJson accept.
     */
    public static String getPathFromPhoto(Photo photo) {
        return null;
    }

    /**
     * Decodes the photo file at full size; null when the path is null or the file can't be read.
     */
    public static Bitmap readPhoto(String path) {
        if (path == null) {
            return null;
        }
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Names from jobs, tasks and dates may hold '/', ':' and other characters a file name can't.
     */
    private static String fileName(String name) {
        return name.replaceAll("[^A-Za-z0-9 ._-]", "_");
    }

    private static String writeJpeg(Bitmap bmp, File dir, String title) {
        dir.mkdirs();
        File file = new File(dir, fileName(title) + ".jpg");
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file.getAbsolutePath();
    }

    /**
     * Saves the photo as a JPEG in the album folder (named after the job) under the pictures
     * folder, and returns its absolute path, or null if it could not be written.
     */
    public static String savePhoto(Bitmap bmp, String title, String albumName) {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return writeJpeg(bmp, new File(pictures, fileName(albumName)), title);
    }

    /**
     * Saves a backup copy to taskmagik/backup/album/fileName.jpg under external storage, with the
     * date and the position in its EXIF tags, and returns its path (null if it was not written).
     */
    public static String saveBackUpPhoto(Bitmap bmp, String fileName, String albumName,
                                         double latitude, double longitude, Date date) {
        File dir = new File(Environment.getExternalStorageDirectory(), BACKUP_DIR + File.separator + fileName(albumName));
        String path = writeJpeg(bmp, dir, fileName);
        if (path != null) {
            try {
                ExifInterface exif = new ExifInterface(path);
                exif.setAttribute(ExifInterface.TAG_DATETIME,
                        new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(date));
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toExifDegrees(latitude));
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitude < 0 ? "S" : "N");
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toExifDegrees(longitude));
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitude < 0 ? "W" : "E");
                exif.saveAttributes();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return path;
    }

    /**
     * EXIF writes a coordinate as degrees, minutes and seconds, e.g. 30.5125 as
     * "30/1,30/1,45000/1000".
     */
    private static String toExifDegrees(double coordinate) {
        coordinate = Math.abs(coordinate);
        int degrees = (int) coordinate;
        coordinate = (coordinate - degrees) * 60;
        int minutes = (int) coordinate;
        int seconds = (int) Math.round((coordinate - minutes) * 60 * 1000);
        return degrees + "/1," + minutes + "/1," + seconds + "/1000";
    }
}
