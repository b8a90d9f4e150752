package com.ralvirex.cyprexx.reophoto.viewcontroller;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.RadioGroup;

import com.ralvirex.cyprexx.R;
import com.ralvirex.cyprexx.reophoto.database.DataManager;
import com.ralvirex.cyprexx.reophoto.model.ImageDataHolder;
import com.ralvirex.cyprexx.reophoto.model.Job;
import com.ralvirex.cyprexx.reophoto.model.Photo;
import com.ralvirex.cyprexx.reophoto.model.TMApplication;
import com.ralvirex.cyprexx.reophoto.model.Task;
import com.ralvirex.cyprexx.reophoto.view.CameraView;
import com.ralvirex.cyprexx.reophoto.view.VerticalTextView;
import com.ralvirex.cyprexx.util.Util;
import com.ralvirex.cyprexx.util.image.ImageTools;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressWarnings("deprecation")
public class CameraActivity extends Activity implements SensorEventListener {
	private static final String TAG = "CameraActivity";
	
	/**
	 * The view on which the camera preview will be displayed
	 */
	private CameraView mCameraView;
	
	/**
	 * The camera which will be the source of said preview.
	 */
	private Camera mCamera;
	
	/**
	 * Manage the sensor events.
	 */
	private SensorManager       mSensorManager;

	/**
	 * Data from the accelerometer.
	 */

	private Sensor              mAccelerometer;
	private RadioGroup rg;
	private int photosTaken;
	private TMApplication app;
	
	public static final int PORTRAIT       = 1;
	public static final int LANDSCAPE_LEFT = 2;
	public static final int UPSIDE_DOWN        = 3;
	public static final int LANDSCAPE_RIGHT    = 4;
	
	/**
	 * Warning! the values of the _DATA_X _DATA_Y and _DATA_Z
	 * must be the index of X, Y and Z values or a change 
	 * must be done in the computation below and everywhere
	 * or you will see your orientation interverted
	 * <p>
	 * they are defined as is to directly match the result of event.values
	 */
	private static final int _DATA_X = SensorManager.DATA_X;
	private static final int _DATA_Y = SensorManager.DATA_Y;
	private static final int _DATA_Z = SensorManager.DATA_Z;
	
	private int status;
	
	int defaultCameraId;
	Camera.ShutterCallback scb = new Camera.ShutterCallback() {
		public void onShutter() {}
	};
	Camera.PictureCallback pcbRaw = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera k) {}
	};
	Camera.PictureCallback pcbJpg = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera k) {
			// Save the image in the background.
			BackUpPhotoTask task = new BackUpPhotoTask();
			// The camera stops its preview after takePicture. BackUpPhotoTask restarts it and
			// clears cameraBusy in onPostExecute, so the next shot waits for this save to finish.
			task.execute(data);
		}
	};
	
	private boolean cameraBusy = false;
	
	private List<ImageDataHolder> byteArray = new ArrayList<ImageDataHolder>();
	private double latitude = 0.0;
	private double longitude = 0.0;
	
	private List<String> filePaths = new ArrayList<String>();
	
	/**
	 * When the activity starts, we set up the preview view, location, flash controls and sensors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set a counter to 0.
		photosTaken = 0;
		// Pull in the app reference.
		app = (TMApplication)getApplication();
		// Set the status.
		status = getIntent().getIntExtra("status", TMApplication.BEFORE);
		
        setContentView(R.layout.camera);
        
        mCameraView = (CameraView)findViewById(R.id.camPreview);
        
        // Grab the current location, if possible.
        LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        // This is only the last cached GPS fix, with no new request. If there is none, latitude
        // and longitude stay 0.0 and are stored on every Photo that way.
        Location l = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if(l != null) {
	        latitude  = l.getLatitude();
	        longitude = l.getLongitude();
        }
		
		int numberOfCameras = android.hardware.Camera.getNumberOfCameras();
        
        rg = (RadioGroup)findViewById(R.id.camFlashGroup);
        
        if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
        	rg.setVisibility(View.GONE);
        }
		
	    android.hardware.Camera.CameraInfo cameraInfo=
	        new android.hardware.Camera.CameraInfo();
		
	    // CameraID.
	    for (int i=0;i<numberOfCameras;i++) {
	        android.hardware.Camera.getCameraInfo(i, cameraInfo);
	        // No break, so the last back-facing camera wins. If there is none, the id stays 0.
	        if (cameraInfo.facing==Camera.CameraInfo.CAMERA_FACING_BACK){
	            defaultCameraId=i;
	        }
	    }
	    
	    /* Sensor Manager allows us to check the orientation of the device during image taking. */
	    mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	    
		myOrientationEventListener
        = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL){

	@Override
	public void onOrientationChanged(int arg0) {
		Log.d(TAG, "Orientation: " + String.valueOf(arg0));
	}};

	}
	
	/**
	 * Open the camera upon onResume and set up the flash mode selection.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// The camera is opened on every resume and released in onPause, so it is held only while
		// this screen is in front.
		mCamera = Camera.open();
		
		if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
			// The listener below keeps this one Parameters object. Each flash change sets the mode
			// on it and re-applies the whole object. Auto is applied first so the camera starts in
			// auto flash.
			final Camera.Parameters param = mCamera.getParameters();
			param.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
			mCamera.setParameters(param);
			
			rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				public void onCheckedChanged(RadioGroup g, int c) {	
					
					switch (c) {
						case R.id.camFlashAuto:
							param.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
							mCamera.setParameters(param);
							break;
						case R.id.camFlashOn:
							param.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
							mCamera.setParameters(param);
							break;
						case R.id.camFlashOff:
							param.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
							mCamera.setParameters(param);
							break;
					}
				}
			});	
		}

		// Let the CameraView display the camera preview.
		mCameraView.setCamera(mCamera);
		
		mSensorManager.registerListener(this, mAccelerometer ,
				SensorManager.SENSOR_DELAY_NORMAL);
	}
	
	/**
	 * Release the camera and stop listening to the sensor.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Stop the camera preview (thus the camera) if the camera was opened.
		if(mCamera!=null) {
			// Detach the camera from the view before releasing it, so the preview never touches a
			// released camera.
			mCameraView.setCamera(null);
			mCamera.release();
			mCamera = null;
			// A picture not yet delivered is lost with the camera, so the shutter works again
			// after resume.
			cameraBusy = false;
		}
		mSensorManager.unregisterListener(this);
	}
	
	/**
	 * Close this screen on click.
	 */
	public void doneBtn(View v) {
			finish();
	}
	/**
	 * Write the image data to a temp file and set its EXIF orientation.
	 */
	public void saveBytesThread(ImageDataHolder idh) {
		String sdCardDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		String dirPath = sdCardDir + File.separator + "taskmagik" + File.separator + "Temp" + File.separator;
		File directory = new File(dirPath);
		if(!directory.exists()){
        	directory.mkdirs();
        }
		
		String filename = dirPath + "tempFile" + photosTaken + ".jpg";
		File imageFile = new File(filename);
		if(imageFile.exists()) {
			imageFile.delete();
		}
		try {
			imageFile.createNewFile();
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(imageFile));
			try {
				bos.write(idh.getImageData());
				bos.flush();
			} finally {
				bos.close();
			}
			ExifInterface ei = new ExifInterface(imageFile.getCanonicalPath());
			// Maps mOrientationRounded to an EXIF orientation value. 0 (no reading yet), PORTRAIT
			// and unknown values give 1 (normal), UPSIDE_DOWN gives 3, and the two landscape
			// values give 8 and 6.
			switch (mOrientationRounded) {
			case 0:
				ei.setAttribute(ExifInterface.TAG_ORIENTATION,
						String.valueOf(1));
				break;
			case PORTRAIT:
				ei.setAttribute(ExifInterface.TAG_ORIENTATION,
						String.valueOf(1));
				break;
			case LANDSCAPE_LEFT:
				ei.setAttribute(ExifInterface.TAG_ORIENTATION,
						String.valueOf(8));
				break;
			case UPSIDE_DOWN:
				ei.setAttribute(ExifInterface.TAG_ORIENTATION,
						String.valueOf(3));
				break;
			case LANDSCAPE_RIGHT:
				ei.setAttribute(ExifInterface.TAG_ORIENTATION,
						String.valueOf(6));
				break;
			default:
				ei.setAttribute(ExifInterface.TAG_ORIENTATION,
						String.valueOf(1));
			}
			ei.saveAttributes();
			if(imageFile.exists()) {
				filePaths.add(imageFile.getPath());
			}else {
				Log.d("CGA", filename + " not created.");
			}
		} catch (IOException e) {
			e.printStackTrace();
			Log.d("CGA", filename + " not created.");
		};
	}
	
	public void takePhotoBtn(View v) {
		// Take another photo.
		if(!cameraBusy) {
			// Busy, don't let them take another photo.
			cameraBusy = true;
						// Take another photo.
						mCamera.takePicture(scb, pcbRaw, pcbJpg);
						photosTaken++;
						// Update the # of photos taken text.
						VerticalTextView tv = (VerticalTextView)findViewById(R.id.camPhotoNumber);
						tv.setText(String.valueOf(photosTaken));
		}
	}
	
	/**
	 * Alias for done.
	 */
	@Override
	public void onBackPressed() {
		doneBtn(null);
	}

	/**
	 * Sensor data (accelerometer)
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		Log.d(TAG, "Sensor Changed");

		float[] values = event.values;
		int orientation = ORIENTATION_UNKNOWN;
		// The readings are negated. Only the X/Y tilt is used for the angle. Z only decides
		// whether that angle is reliable.
		float X = -values[_DATA_X];
		float Y = -values[_DATA_Y];
		float Z = -values[_DATA_Z];
		float magnitude = X * X + Y * Y;
		// Don't trust the angle if the magnitude is small compared to the z
		// value
		if (magnitude * 4 >= Z * Z) {
			float OneEightyOverPi = 57.29577957855f;
			// Example: X = 0, Y = -9.8 gives atan2(9.8, 0) = 90 degrees, so orientation = 0
			// (PORTRAIT). X = -9.8, Y = 0 gives 180 degrees, so orientation = -90, which
			// normalizes to 270 (LANDSCAPE_RIGHT).
			float angle = (float) Math.atan2(-Y, X) * OneEightyOverPi;
			orientation = 90 - Math.round(angle);
			// normalize to 0 - 359 range
			while (orientation >= 360) {
				orientation -= 360;
			}
			while (orientation < 0) {
				orientation += 360;
			}
		}

		Log.d("Oreination", "" + orientation);

		if (orientation != mOrientationDeg) {
			mOrientationDeg = orientation;

			// round the orientation to the nearest 90 degree increment
			if (mOrientationDeg != -1) {
				// Buckets: (45,135] is LANDSCAPE_LEFT, (135,225] is UPSIDE_DOWN, (225,315] is
				// LANDSCAPE_RIGHT, and 0 to 45 or 316 to 359 is PORTRAIT. A reading of -1 keeps
				// the previous bucket.
				if (mOrientationDeg > 45 && mOrientationDeg <= 315) {
					if (mOrientationDeg > 45 && mOrientationDeg <= 135) {
						tempOrientRounded = LANDSCAPE_LEFT;
					} else if (mOrientationDeg > 135 && mOrientationDeg <= 225) {
						tempOrientRounded = UPSIDE_DOWN;
					} else if (mOrientationDeg > 225 && mOrientationDeg <= 315) {
						tempOrientRounded = LANDSCAPE_RIGHT;
					}
				} else {
					tempOrientRounded = PORTRAIT;
				}
			}
		}

		if (mOrientationRounded != tempOrientRounded) {
			mOrientationRounded = tempOrientRounded;
			Log.d(TAG, "Orientation: " + mOrientationRounded);
		}
	}

	private int ORIENTATION_UNKNOWN = -1;

	public int mOrientationDeg; //last rotation in degrees
	/**
	 * This stays 0 until the first reliable reading, and afterwards holds only 1 to 4.
	 */
	public int mOrientationRounded = 0; //last orientation - 0 to 4
	int tempOrientRounded = 0; //new orientation - 0 to 4
	OrientationEventListener myOrientationEventListener;
	
	/*
	 * 
	 * This will take care of the Bitmap.
	 * 
	 */
	public class BackUpPhotoTask extends AsyncTask<byte[], Void,Void>{


		@Override
		protected Void doInBackground(byte[]... b) {
			// Empty data or no current job skips saving. onPostExecute still runs, so the camera
			// is unblocked either way.
			if(b[0]!=null && b[0].length > 0 && app.getCurrentJob() != null){
				
				Bitmap pictureBitmap = ImageTools.decodeSampledBitmap(b[0], 480,640);
				// mOrientationRounded is read when this task runs, not when the shutter fired.
				pictureBitmap = ImageTools.scaleAndResize(pictureBitmap, 640, mOrientationRounded);
				// Add a timestamp to the image.

				// Get the current date for naming.
				Date now = new Date();
				pictureBitmap = ImageTools.addTimestamp(pictureBitmap, now);
				if(pictureBitmap != null){
					String backupFileName;
					
					if(status == TMApplication.DURING) {
						// The backup name takes its own timestamp, which can differ by a few
						// milliseconds from `now` used for the main file.
						backupFileName = "during_" + (new Date()).getTime();
					}
					else if(status == TMApplication.AFTER) {
						backupFileName = "after_" + (new Date()).getTime();
					}
					else {
						backupFileName = "before_" + (new Date()).getTime();
					}
					Job currentJob = app.getCurrentJob();
					Task currentTask = app.getCurrentTask();
					
					String path = Util.savePhoto(pictureBitmap, "taskmagik-" + currentJob.getId()+"-"+now.getTime(), currentJob.getName());
					
					if(app.getSettings().isImageBackup()) {
						// Backups are written only when the image backup setting is on. The main
						// file is always written.
						String backupPath = Util.saveBackUpPhoto(pictureBitmap, backupFileName, currentJob.getName(), latitude, longitude, now);
						Log.d("Camera Activity", "Backup saved to: " + backupPath);
					}
					
					// "hh" is the 12-hour clock with an AM/PM marker, using the device's default
					// locale and time zone.
					Photo p = new Photo(status,new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a z").format(now), currentJob);
					
					if(currentTask != null) {
						p.setTask(currentTask);
					}
					
					p.setFilename(ImageTools.createPhotoFileName(p, now));
					p.setPath(path);
					p.setServerId(TMApplication.NOSERVERID);
					p.setLatitude(latitude);
					p.setLongitude(longitude);
					
					try {
						// A database failure is only logged. The saved image file stays on disk
						// with no Photo row.
						DataManager.getInstance().getHelper().getPhotoDao().create(p);
					} catch (SQLException e) {
						e.printStackTrace();
					}
					pictureBitmap.recycle();
					System.gc();
				}
			}
			return null;
	
		}
	
		@Override
		protected void onPostExecute(Void result) {
			// This runs on the UI thread. If the activity was paused meanwhile, mCamera is null,
			// and the resulting exception is caught here.
			cameraBusy = false;
			try{	
				mCamera.startPreview();
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		}
		
	}
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

}
