/*
 * Lists the backup photos kept in a folder on external storage. A tap opens a subfolder or an
 * image, and a long press uploads a folder's photos to Google Drive. Listing and deleting run in
 * AsyncTasks whose results refill the shared fileNames list that the adapter reads. A long press
 * records the row in position; if the Drive client is not connected, it connects first and
 * onConnected offers the upload for that same row. Uploading goes down through first entries in
 * recursiveFolderCheck, creates a Drive folder, and then uploads that folder's files one by one
 * through chained recursiveUpload callbacks, which share filesToUpload and the progress dialog pd.
 */
package com.ralvirex.cyprexx.reophoto.viewcontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.MetadataChangeSet;
import com.ralvirex.cyprexx.R;
import com.ralvirex.cyprexx.reophoto.adapter.BackupPhotoAdapter;
import com.ralvirex.cyprexx.util.FontHelper;
import com.ralvirex.cyprexx.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class BackupPhotoActivity extends Activity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	public static final String TAG = "BackupPhotoActivity";
	private static final int REQUEST_CODE_CAPTURE_IMAGE = 1;
	private static final int REQUEST_CODE_CREATOR = 2;
	/**
	 * Request code given to startResolutionForResult; onActivityResult matches it to try
	 * connecting again.
	 */
	private static final int REQUEST_CODE_RESOLUTION = 3;

	/**
	 * Built in onCreate, connected on demand by a long press, and disconnected in onDestroy.
	 */
	private GoogleApiClient mGoogleApiClient;
	private static final int RESOLVE_CONNECTION_REQUEST_CODE = 201;
	BackupPhotoAdapter bpa;
	/**
	 * Absolute paths of the entries in the folder now shown. The adapter holds this same list, so
	 * tasks change it in place and then notify the adapter.
	 */
	ArrayList<String> fileNames = new ArrayList<String>();
	ListView lv;
	/**
	 * Entries of the folder being uploaded, indexed by recursiveUpload; set to null when a run
	 * ends or fails.
	 */
	File[] filesToUpload;
	private String rootString;
	/**
	 * True while the backup root is listed; onBackPressed uses it to choose between leaving the
	 * screen and going back to the root.
	 */
	private boolean root = true;
	/**
	 * Row of the last long press, read again in onConnected once a connection has been made.
	 */
	int position = -1;
	/**
	 * Progress dialog shared by connecting, uploading and deleting; each of these creates a new
	 * instance, and the callbacks dismiss whichever one is current.
	 */
	ProgressDialog pd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backup_photos);
		mGoogleApiClient = new GoogleApiClient.Builder(this)
			      .addApi(Drive.API)
			      .addScope(Drive.SCOPE_FILE)
			      .addConnectionCallbacks(this)
			      .addOnConnectionFailedListener(this)
			      .build();
		
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// Views and the adapter are set up in onStart, so the root is listed again each time the
		// screen becomes visible.
		lv = (ListView) findViewById(R.id.bpList);
		bpa = new BackupPhotoAdapter(BackupPhotoActivity.this, fileNames);
		
		String sdRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
		// With external storage at /storage/emulated/0, this gives
		// /storage/emulated/0/taskmagik/backup/ with a trailing separator.
		this.rootString = sdRoot + File.separator + "taskmagik" + File.separator + "backup" + File.separator;
		loadRoot();
		
		lv.setAdapter(bpa);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// Rows hold absolute paths, so the list entry can be turned straight into a File.
				File file = new File(fileNames.get(i));
				if (file.isDirectory()) {
					String name = fileNames.get(i);
					new LoadBackupPhotos().execute(name);
					((TextView)findViewById(R.id.bpSubHeaderTxt)).setText(file.getName());
					findViewById(R.id.clearAll).setVisibility(View.GONE);
					// Records that a subfolder is shown, so Back returns to the root instead of
					// closing the screen.
					root = false;
				}
				else {
					String name = fileNames.get(i);
					displayPic(name);
				}

			}
		});

		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
				// Stored so that onConnected can find the same row when a connection has to be
				// made first.
				position = i;
				if (mGoogleApiClient.isConnected()){
					File file = new File(fileNames.get(position));
					uploadDialog(file);
				}
				else {
					pd = new ProgressDialog(BackupPhotoActivity.this);
					pd.setMessage("Connecting...");
					pd.show();
					// The outcome arrives in onConnected, which dismisses this dialog and shows
					// the upload prompt.
					mGoogleApiClient.connect();
				}
				// Returning true consumes the long press so that no click follows it.
				return true;
			}
		});
		

		applyCustomFont();
		
		findViewById(R.id.bpSubHeaderTxt).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new AlertDialog.Builder(BackupPhotoActivity.this).setTitle("Backup location").setMessage("Your backup location is: " + Environment.getExternalStorageDirectory().getAbsolutePath() + "/taskmagik/backup")
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						
					}
				}).create().show();
			}
		});
		
	}
	
	/**
	 * The Drive connection made by a long click ends with the screen.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mGoogleApiClient.disconnect();
	}

	/**
	 * Asks for confirmation; if the user agrees, UploadFileTask starts from the given entry, which
	 * may be a folder or a file.
	 */
	public void uploadDialog(final File file) {
		new AlertDialog.Builder(this).setTitle("Upload to Drive").setMessage("Upload " + file.getName()+ " to Google Drive?").setPositiveButton("Upload", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				new UploadFileTask().execute(file);
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				
			}
		}).create().show();
	}
	
	@Override
	public void onBackPressed() {
		// At the root, a screen opened with the fromLog extra goes to LoginActivity instead of the
		// normal back; inside a subfolder, Back reloads the root.
		if (root) {
			if (getIntent().getBooleanExtra("fromLog", false)) {
				Intent i = new Intent(BackupPhotoActivity.this, LoginActivity.class);
				startActivity(i);
			}
			else {
				super.onBackPressed();
			}
		}
		else {
			loadRoot();
		}
	}
	
	/**
	 * The list updates later, when LoadBackupPhotos finishes; the header text and the Delete All
	 * button are set back to their root state at once.
	 */
	public void loadRoot() {
		new LoadBackupPhotos().execute(rootString);
		findViewById(R.id.clearAll).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.bpSubHeaderTxt)).setText(getResources().getString(R.string.backupTxt));
		this.root = true;
	}
	
	public void displayPic(final String filePath) {
		ImageView iv = new ImageView(this);
		// decodeFile returns null for unreadable or non-image files, and the dialog then shows an
		// empty ImageView.
		final Bitmap bmp = BitmapFactory.decodeFile(filePath);
		if (bmp != null) {
			iv.setImageBitmap(bmp);
		}
		final AlertDialog ad = new AlertDialog.Builder(this).setView(iv).create();
		ad.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The viewer closes on a tap outside it or, through the listener below, on a tap on the
		// image.
		ad.setCanceledOnTouchOutside(true);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (ad.isShowing()) {
					ad.dismiss();
				}				
			}
		});
		ad.show();
	}
	
	
	/**
	 * Asks for confirmation before DeleteAllTask removes every entry under the backup root.
	 */
	public void deleteAllBtn(View v) {
		new AlertDialog.Builder(this).setTitle("Delete All").setMessage("Are you sure you want to delete all backups photos? This cannot be undone.").setPositiveButton("Delete all", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				new DeleteAllTask().execute();
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
			}
		}).show();
	}
	

	
	/**
	 * Starts from the window's root view and walks the tree, setting Roboto Regular on each
	 * TextView leaf, which includes subclasses such as Button.
	 */
	public void applyCustomFont() {
		ViewGroup vg = (ViewGroup) findViewById (android.R.id.content).getRootView();
		FontHelper fh = FontHelper.getInstance(this);
		
		int numViews = vg.getChildCount();
		for (int i = 0; i < numViews; i++) {
			View v = vg.getChildAt(i);
			if (v instanceof ViewGroup) {
				applyCustomFont((ViewGroup)v);
			}
			else if (v instanceof TextView) {
				((TextView)v).setTypeface(fh.getRobotoRegular());
			}
		}
	}
	
	/**
	 * Recursive step used by both overloads; views that are neither a ViewGroup nor a TextView are
	 * left unchanged.
	 */
	public void applyCustomFont(ViewGroup vg) {
		FontHelper fh = FontHelper.getInstance(this);
		int numViews = vg.getChildCount();
		for (int i = 0; i < numViews; i++) {
			View v = vg.getChildAt(i);
			if (v instanceof ViewGroup) {
				applyCustomFont((ViewGroup)v);
			}
			else if (v instanceof TextView) {
				((TextView)v).setTypeface(fh.getRobotoRegular());
			}
		}
	}
	
	/**
	 * Deletes each entry under the backup root on a worker thread, then empties the shared list on
	 * the UI thread.
	 */
	public class DeleteAllTask extends AsyncTask<Void,Void,Boolean> {

		protected void onPreExecute() {
			pd = new ProgressDialog(BackupPhotoActivity.this);
			pd.setMessage("Deleting...");
		}

		@Override
		protected Boolean doInBackground(Void... voids) {
			File root = new File(rootString);
			if (root.exists() && root.isDirectory()) {
				File[] subFiles = root.listFiles();
				for (File f : subFiles) {
					// call recursive delete method to get all files in the folder and subfolders
					Util.deleteFilesRecursive(f);
				}
			}
			// The result is null and onPostExecute ignores it.
			return null;
		}

		@Override
		protected void onPostExecute(Boolean b) {
			if (pd.isShowing()) {
				pd.dismiss();
			}
			// Cleared in place, because the adapter holds this same list object.
			fileNames.clear();
			bpa.notifyDataSetChanged();
		}
	}
	
	/**
	 * Lists a folder's entries on a worker thread into a new list, then copies them into the
	 * shared fileNames on the UI thread, so the adapter's list is changed on the UI thread.
	 */
	public class LoadBackupPhotos extends AsyncTask<String,Void,List<String>> {

		@Override
		protected List<String> doInBackground(String... strings) {
			// This local list hides the field of the same name; the field is filled in
			// onPostExecute.
			List<String> fileNames = new ArrayList<String>();
			
			File file = new File(strings[0]);
			// A missing path or a plain file gives an empty list.
			if (file.exists() && file.isDirectory()) {
				File[] subFiles = file.listFiles();
				for (File f : subFiles) {
					fileNames.add(f.getAbsolutePath());
				}
			}
			return fileNames;
		}
		
		@Override
		protected void onPostExecute(List<String> list) {
			fileNames.clear();
			fileNames.addAll(list);
			bpa.notifyDataSetChanged();
		}
	}
	

	/**
	 * Shows the uploading dialog, then looks for the folder to upload on a worker thread. The
	 * Drive calls it starts finish later in callbacks, after the task itself has completed.
	 */
	public class UploadFileTask extends AsyncTask<File, Void, Void> {

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(BackupPhotoActivity.this);
			pd.setMessage("Uploading...");
			pd.show();
		}
		
		@Override
		protected Void doInBackground(File... file) {
			recursiveFolderCheck(file[0]);			
			return null;
		}

		/**
		 * The dialog is not dismissed here, because the upload carries on in Drive callbacks.
		 */
		@Override
		protected void onPostExecute(Void result) {
			
		}
	}
	
	/*
	 * parse into folders until we get to a folder with a file and not folder
	 * call saveFileToDrive
	 * 
	 * @param currentFolder the folder or file being checked
	 */
	public void recursiveFolderCheck(File currentFolder) {
		// Descends only through the first entry of each folder: if that entry is a directory, only
		// it is followed; otherwise the whole current folder is uploaded. Empty folders and plain
		// files upload nothing, and their progress dialog is dismissed.
		if (currentFolder.isDirectory()) {
	        File[] files = currentFolder.listFiles();
	        // For backup/site/job1/a.jpg, starting from site: its first entry job1 is a folder, so
	        // the method recurses; job1's first entry is a file, so job1 is uploaded.
	        if (files.length > 0)
		        if (files[0].isDirectory())
		        	recursiveFolderCheck(files[0]);
		        else {
		        	saveFileToDrive(currentFolder);
		        }
	        else
	        	pd.dismiss();
		}
		else
			pd.dismiss();
	}
	
	/*
	 * Creates a Drive folder named after the given directory and uploads its files into it
	 */
	private void saveFileToDrive(final File file) {
		if(file.isDirectory()) {
			Log.d(TAG, "File is directory");
			// The Drive folder takes the local directory's name and is created under the Drive
			// root.
			MetadataChangeSet changeSet = new MetadataChangeSet.Builder().setTitle(file.getName()).build();
			if(mGoogleApiClient.isConnected()) { 
				Drive.DriveApi.getRootFolder(mGoogleApiClient).createFolder(mGoogleApiClient, changeSet)
					.setResultCallback(new ResultCallback<DriveFolder.DriveFolderResult>() {
						@Override
						public void onResult(DriveFolder.DriveFolderResult driveFolderResult) {
							if(!driveFolderResult.getStatus().isSuccess()) {
								Toast.makeText(BackupPhotoActivity.this, "Error while trying to create the folder", Toast.LENGTH_SHORT).show();
								if (pd.isShowing())
									pd.dismiss();
							}
							else {
								// successfully created folder save files into it
								DriveId folderId = driveFolderResult.getDriveFolder().getDriveId();
								
								if (folderId != null) {
									// Kept in a field because each upload callback reads the next
									// index from it.
									filesToUpload = file.listFiles();  // files to upload
									recursiveUpload(0, folderId);  // locate first file and then upload
								}
							}
						}
					});
			}
			else {
				// Posted to the UI thread, since this path is reached from UploadFileTask's worker
				// thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pd.dismiss();
						Toast.makeText(BackupPhotoActivity.this, "API not connected",Toast.LENGTH_SHORT).show();
					}
				});

			}		
		}
		else {
			Log.d(TAG, "File is not directory");
		}
	}
	
	
	/**
	 * Uploads filesToUpload[i], and in the createFile callback calls itself with i+1, so files go
	 * up one at a time in order. With three files, indexes 0, 1 and 2 are uploaded; after the
	 * third succeeds, 3 is not below 3, so the dialog closes and the array is cleared. A failed
	 * createFile stops the chain.
	 */
	public void recursiveUpload(final int i, final DriveId folderId) {
		
		if (filesToUpload != null) {
		Log.d(TAG, "Uploading "+i+" of "+filesToUpload.length);
		if (filesToUpload.length > i) {
			final File fileToUpload = filesToUpload[i];
			
			// The message counts from one: i=0 shows "Uploading 1 of 3".
			if (pd.isShowing())
				pd.setMessage("Uploading "+(i+1)+" of "+filesToUpload.length);

			
				Drive.DriveApi.newDriveContents(mGoogleApiClient).setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {
				@Override
				public void onResult(DriveApi.DriveContentsResult driveContentsResult) {
					final DriveFolder folder =
							Drive.DriveApi.getFolder(mGoogleApiClient, folderId);

					final OutputStream oStream = driveContentsResult.getDriveContents().getOutputStream();
					try {
						// If reading fails, the error is logged and the file is still created with
						// whatever was written.
						oStream.write(readBytes(Uri.fromFile(fileToUpload)));
					}
					catch(IOException e) {
						Log.i(TAG, "Unable to write file contents.");
					} 

					// Each file is titled with its local name, typed image/jpg and starred.
					MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
							.setTitle(fileToUpload.getName())
							.setMimeType("image/jpg")
							.setStarred(true).build();
					folder.createFile(mGoogleApiClient, changeSet, driveContentsResult.getDriveContents())
							.setResultCallback(new ResultCallback<DriveFolder.DriveFileResult>() {
						@Override
						public void onResult(DriveFolder.DriveFileResult driveFileResult) {
							if(!driveFileResult.getStatus().isSuccess()) {
								if (pd.isShowing())
									pd.dismiss();
								// Clearing the array ends the run; the next upload sets it again.
								filesToUpload = null;
								Toast.makeText(BackupPhotoActivity.this, "Problem connecting to drive", Toast.LENGTH_SHORT).show();
							}
							else {
								// file created, check if another file to upload
								if ((i+1) < filesToUpload.length) {
									recursiveUpload((i+1), folderId);
								}
								else { 
									if (pd.isShowing())
										pd.dismiss();
									filesToUpload = null;
								}
							}
						}
					});
				}
			});
		}
		else {
			// Index past the end, as with an empty folder: close the dialog and clear the array.
			if (pd.isShowing())
				pd.dismiss();
			filesToUpload = null;
		}
		}else {
			Log.d(TAG, "file list is null");
			if (pd.isShowing())
				pd.dismiss();
		}
	}
	
	/*
	 * if pd is showing, dismiss because we are connected now, then offer the upload
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		if(pd != null && pd.isShowing()) {
			pd.dismiss();
		}
		Toast.makeText(BackupPhotoActivity.this, "API connected",Toast.LENGTH_SHORT).show();
		// position is the row whose long press started this connection.
		File file = new File(fileNames.get(position));
		uploadDialog(file);
	}

	@Override
	public void onConnectionSuspended(int i) {

	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.i(TAG, "GoogleApiClient connection failed: " + result.toString());
		// With no resolution, Play services shows its own error dialog and no retry is made here.
		if (!result.hasResolution()) {
			GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), this, 0).show();
			return;
		}
		try {
			// The user resolves the problem in another activity; onActivityResult reconnects when
			// it returns RESULT_OK.
			result.startResolutionForResult(this, REQUEST_CODE_RESOLUTION);
		} catch (IntentSender.SendIntentException e) {
			Log.e(TAG, "Exception while starting resolution activity", e);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case REQUEST_CODE_RESOLUTION:
			if (resultCode == Activity.RESULT_OK) {
				mGoogleApiClient.connect();
			}
			break;
		}
	} 
	
	/* 
	 * Used by recursiveUpload to read file contents for upload
	 */
	public byte[] readBytes(Uri uri) throws IOException {
		InputStream inputStream = getContentResolver().openInputStream(uri);
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

		// Copies in 1024-byte chunks until read returns -1 at the end of the stream; a 2500-byte
		// file is read as 1024, 1024 and 452 bytes.
		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];

		int len = 0;
		try {
			while ((len = inputStream.read(buffer)) != -1) {
				byteBuffer.write(buffer, 0, len);
			}
		} finally {
			// Closed in finally, so the stream is released even when a read throws.
			inputStream.close();
		}
		return byteBuffer.toByteArray();
	}

	
}
