/*
 * Abstract base activity that gives each screen a shared title bar, a sliding navigation menu, and
 * the photo, note, sync, job-completion and logout actions they trigger. onStart sends the user to
 * login when no field rep is loaded; otherwise it sets fonts, picks the logo and fills the job and
 * task header. onResume registers seven local broadcast receivers and onPause removes them, so
 * service progress only reaches the title bar while the screen is in front. Those receivers and
 * several actions call reDisplayData, an empty hook that subclasses override to refresh their
 * content. The photo path runs snapPhoto, bdaDialog and toPhoto, then either CameraActivity or the
 * system camera, whose result goes through showStatusDialog and executeBitmapProcessing using the
 * shared fileUri and status fields, while current job, task and photo live in the application
 * object that many methods read and clear.
 */
package com.ralvirex.cyprexx.reophoto.viewcontroller;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.ralvirex.cyprexx.R;
import com.ralvirex.cyprexx.reophoto.model.Form;
import com.ralvirex.cyprexx.reophoto.model.Job;
import com.ralvirex.cyprexx.reophoto.model.Note;
import com.ralvirex.cyprexx.reophoto.model.Photo;
import com.ralvirex.cyprexx.reophoto.model.Question;
import com.ralvirex.cyprexx.reophoto.model.TMApplication;
import com.ralvirex.cyprexx.reophoto.task.BitmapProcessingOperation;
import com.ralvirex.cyprexx.reophoto.task.SyncService;
import com.ralvirex.cyprexx.reophoto.task.UpdateAlarmReceiver;
import com.ralvirex.cyprexx.reophoto.task.UpdateService;
import com.ralvirex.cyprexx.util.FontHelper;
import com.ralvirex.cyprexx.util.Util;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * The Class TMActivity.
 */
public abstract class TMActivity extends SlidingFragmentActivity {
	
	/** The capture image activity request code. */
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	
	/** The sync button. */
	ImageView syncButton;
	
	/** The anim. */
	protected RotateAnimation anim;
	
	/** The file. */
	File file;
	
	/** The photo file name. */
	private String photoFileName = "";
	
	/** The file uri. */
	private Uri fileUri = null;
	
	/** The status. */
	protected int status;
	
	/** The notes. */
	protected List<Note> notes;
	
	/** The pd. */
	protected ProgressDialog pd;
	
	/** Update receiver. */
	private BroadcastReceiver updateReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent){
			// changeNum is the count of pending server changes; a missing extra reads as 0 and
			// takes the no-updates branch below.
			int updateNum  = intent.getIntExtra("changeNum", 0);
			// Both flags default to false when the sender leaves them out, which allows the
			// automatic sync and the no-updates toast.
			boolean progress = intent.getBooleanExtra("progress", false);
			boolean fromAlert = intent.getBooleanExtra("from_alert", false);
			TextView tv = (TextView)findViewById(R.id.tbUpdateNum);
			// A positive count is written into the title-bar bubble, and the bubble is made
			// visible.
			if (updateNum > 0) {
				tv.setText(String.valueOf(updateNum));
				tv.setVisibility(View.VISIBLE);
				findViewById(R.id.tbUpdateBubble).setVisibility(View.VISIBLE);
				
				// unless the update carries the progress or alert flag, start the sync automatically
				if (!progress && !fromAlert){
					// NO_UPLOAD marks a download-only sync; syncReceiver tests only for this
					// extra's presence before showing its toast, while Send All in syncBtn starts
					// SyncService without it.
					Intent syncIntent = new Intent(TMActivity.this, SyncService.class);
					syncIntent.putExtra("NO_UPLOAD", true);
					Toast.makeText(TMActivity.this, "updates found, applying now", Toast.LENGTH_SHORT).show();
					startService(syncIntent);
				}
			} else {
				tv.setVisibility(View.GONE);
				// only show a toast if the progress flag is not set
				if (!progress){
					Toast.makeText(TMActivity.this, "no updates found", Toast.LENGTH_SHORT).show();
					reDisplayData();
					stopLoadAnim();
				}
			}
		}
	};
	
	/** Sync receiver. */
	private BroadcastReceiver syncReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent){
			// A finished sync resets the pending-change count and hides the bubble, then refreshes
			// the screen and stops the spinner started by syncBtn or loadAnimation.
			TextView tv = (TextView)findViewById(R.id.tbUpdateNum);
			tv.setText(String.valueOf(0));
			tv.setVisibility(View.GONE);
			findViewById(R.id.tbUpdateBubble).setVisibility(View.GONE);
			// hasExtra tests presence only, so the toast appears whatever value NO_UPLOAD carries.
			if (intent.hasExtra("NO_UPLOAD")){
				Toast.makeText(TMActivity.this, "updates downloaded", Toast.LENGTH_SHORT).show();
			}
			reDisplayData();
			stopLoadAnim();
		}
	};
	
	/** Status receiver. */
	private BroadcastReceiver statusReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent){
			TextView tv = (TextView)findViewById(R.id.tbSendStatus);
			// Any status message hides the sync button and the update bubble so the status text
			// takes their place; they come back only when an empty status arrives.
			syncButton.setVisibility(View.GONE);
			findViewById(R.id.tbUpdateNum).setVisibility(View.GONE);
			findViewById(R.id.tbUpdateBubble).setVisibility(View.GONE);
			String statusString = intent.getStringExtra("status_string");
			// Two status codes are turned into toasts and then blanked, which sends them through
			// the empty-status branch below and restores the sync button.
			if (statusString.equals("error")){
				Toast.makeText(TMActivity.this, "phone low on resources, please close background processes and sync again", Toast.LENGTH_LONG).show();
				statusString = "";
			} else if (statusString.equals("notReady")) {
				Toast.makeText(TMActivity.this, "one or more items not synced, check your network connection and try again", Toast.LENGTH_LONG).show();
				statusString = "";
			}
			tv.setText(statusString);
			if (statusString.isEmpty()){
				syncButton.setVisibility(View.VISIBLE);
				reDisplayData();
			}
		}
	};
	
	/** Image receiver. */
	private BroadcastReceiver imageReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent){
			// Same handling as statusReceiver, but it reads the status extra and has no special
			// codes: non-empty text hides the sync controls, and empty text restores them and
			// refreshes.
			TextView tv = (TextView)findViewById(R.id.tbSendStatus);
			syncButton.setVisibility(View.GONE);
			findViewById(R.id.tbUpdateNum).setVisibility(View.GONE);
			findViewById(R.id.tbUpdateBubble).setVisibility(View.GONE);
			String statusString = intent.getStringExtra("status");
			tv.setText(statusString);
			if (statusString.isEmpty()){
				syncButton.setVisibility(View.VISIBLE);
				reDisplayData();
			}
		}
	};
	
	/** Image complete receiver. */
	private BroadcastReceiver imageCompleteReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent){
			// A null and an empty album name both mean no photos were saved; only a non-empty name
			// is reported as the album.
			String albumName = intent.getStringExtra("album");
			if (albumName != null) {
				if (!albumName.isEmpty()){
					Toast.makeText(TMActivity.this, "your photos have been saved in album " + albumName, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(TMActivity.this, "no images added", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(TMActivity.this, "no images added", Toast.LENGTH_SHORT).show();
			}
			
		}
	};

	
	/** Completion receiver. */
	private BroadcastReceiver completeReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent){
			// Only tells the user about the removal; nothing about the job is changed in this
			// receiver.
			String jobName = intent.getStringExtra("jobName");
			Toast.makeText(TMActivity.this, "job: " + jobName + " has been reassigned or deleted, it will be removed from this device.", 
					Toast.LENGTH_LONG).show();
		}
	};
	
	/** Unauthorized receiver. */
	private BroadcastReceiver unauthorizedReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent){
			// OK is the only button, and it runs LogoutTask, which deletes local photos and
			// returns to the login screen.
			new AlertDialog.Builder(TMActivity.this)
			.setTitle("unauthorized")
			.setMessage("this device has been removed from this account. you will be logged out.")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    	@Override
		    	public void onClick(DialogInterface dialogInterface, int i) {
		    		new LogoutTask().execute();
		    	}
		    })
			.show();
		}
	};
	
	/**
	 * Gets the app.
	 *
	 * @return the app
	 */
	public TMApplication getApp(){
		// The cast assumes the application object is a TMApplication; otherwise it throws
		// ClassCastException.
		return (TMApplication)getApplicationContext();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// pd is created here so that onPause, LogoutTask and photo processing share one dialog
		// instance.
		super.onCreate(savedInstanceState);
		pd = new ProgressDialog(this);
		// setBackMenu picks the sliding menu layout from the current job as it is at creation
		// time.
		setBackMenu();
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onStart()
	 */
	@Override
	 protected void onStart() {
	     super.onStart();
	     // Looked up in onStart, which runs before onResume, so the receivers and spinner helpers
	     // find it set; the title bar must already be in the layout by then.
	     syncButton = (ImageView)findViewById(R.id.tbSync);
	     // Rotates from 360 to 0 degrees around the button's centre, so it turns
	     // counter-clockwise; linear interpolation, infinite repeat and 1000 ms give one steady
	     // turn per second.
	     anim = new RotateAnimation(360.0f, 0.0f,
	             Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF,
	             .5f);
	     anim.setInterpolator(new LinearInterpolator());
	     anim.setRepeatCount(Animation.INFINITE);
	     anim.setDuration(1000);
	     // Without a field rep there is no session, so the user is sent to login and the header
	     // setup below is skipped; CLEAR_TOP finishes any activities above an existing login
	     // screen.
	     if (getApp().getFieldRep() == null){
				Intent i = new Intent(this, LoginActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
		 } else {
			 FontHelper fh = FontHelper.getInstance(this);
			 // applyCustomFont sets the regular face on every TextView first, so the bold and
			 // italic faces set after it must come later or they would be overwritten.
			 applyCustomFont();
			 // The menu covers three quarters of the display width; for example, 1080 pixels gives
			 // 810, with any fraction dropped by the int cast.
			 getSlidingMenu().setBehindWidth((int)(getWindowManager().getDefaultDisplay().getWidth() * .75));
			 ((TextView)findViewById(R.id.nmAppMenuText)).setTypeface(fh.getRobotoBold());
			 // findViewById returns null when a view is absent, so these optional header views are
			 // styled only in layouts that contain them.
			 if (findViewById(R.id.nmJobMenuText) != null){
				((TextView)findViewById(R.id.nmJobMenuText)).setTypeface(fh.getRobotoBold());
			 }
				
			if (findViewById(R.id.thJobName) != null){
				((TextView)findViewById(R.id.thJobName)).setTypeface(fh.getRobotoMediumItalic());
				((TextView)findViewById(R.id.thTaskName)).setTypeface(fh.getRobotoLight());
			}
			// Set logo
			ImageView titleBarLogo = (ImageView)findViewById(R.id.tbLogo);
			// An auth level that matches none of the three cases leaves the layout's own logo in
			// place.
			int authLevel = getApp().getFieldRep().getAuthLevel();
			switch(authLevel){
			case TMApplication.REOFREE:
				titleBarLogo.setImageResource(R.drawable.header_logo_free);
				break;
			case TMApplication.REOLITE:
				titleBarLogo.setImageResource(R.drawable.header_logo_lite);
				break;
			case TMApplication.REOPRO:
				titleBarLogo.setImageResource(R.drawable.header_logo_pro);
				break;
			}
			
			TextView jobName = (TextView)findViewById(R.id.thJobName);
			if (jobName != null){
				// The type icon changes only for bid and QC jobs, and bid takes precedence when a
				// job is both.
				if (getApp().getCurrentJob() != null){
					Job currentJob = getApp().getCurrentJob();
					jobName.setText(currentJob.getName());
					ImageView typeIcon = (ImageView)findViewById(R.id.thStatusInd);
					if (currentJob.isBid()){
						typeIcon.setImageResource(R.drawable.ic_bid_job);
					} else if (currentJob.isQC()){
						typeIcon.setImageResource(R.drawable.ic_qc_job);
					} else if (currentJob.isReturned()){
					}
				}
				
				if (getApp().getCurrentTask() != null){
					// For a subtask the header shows its parent task's name instead of its own.
					if (getApp().getCurrentTask().getParentTask() == null){
						((TextView)findViewById(R.id.thTaskName)).setText(getApp().getCurrentTask().getName());
					} else {
						((TextView)findViewById(R.id.thTaskName)).setText(getApp().getCurrentTask().getParentTask().getName());
					}
				} else {
					// With no current task, both the task name and its drop-down arrow are hidden.
					findViewById(R.id.thTaskName).setVisibility(View.GONE);
					findViewById(R.id.thDownArrow).setVisibility(View.GONE);
				}
			}
		 }
	 }	
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Each receiver registered here has a matching unregister in onPause, so broadcasts sent
		// while the activity is paused never reach it; the saved state checked below makes up for
		// that.
		IntentFilter iFilter = new IntentFilter("update_received");
		iFilter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, iFilter);
		
		IntentFilter jFilter = new IntentFilter("sync_finished");
		jFilter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, jFilter);
		
		IntentFilter kFilter = new IntentFilter("status_update");
		kFilter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, kFilter);
		
		IntentFilter lFilter = new IntentFilter("job_complete");
		lFilter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(completeReceiver, lFilter);
		
		IntentFilter mFilter = new IntentFilter("processing_images");
		mFilter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(imageReceiver, mFilter);
		
		IntentFilter nFilter = new IntentFilter("image_process_complete");
		nFilter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(imageCompleteReceiver, nFilter);
		
		IntentFilter oFilter = new IntentFilter("unauthorized");
		oFilter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(unauthorizedReceiver, oFilter);
		
		// Resets the title bar to idle before re-applying any state from the saved change number
		// and from running services.
		TextView tv = (TextView)findViewById(R.id.tbSendStatus);
		syncButton.setVisibility(View.VISIBLE);
		tv.setText("");
		// Restores the bubble from the change number stored in settings, which covers updates
		// counted while this screen was not registered.
		if (getApp().getSettings().getChangeNumber() > 0){
			TextView tvu = (TextView)findViewById(R.id.tbUpdateNum);
			tvu.setText(String.valueOf(getApp().getSettings().getChangeNumber()));
			tvu.setVisibility(View.VISIBLE);
			findViewById(R.id.tbUpdateBubble).setVisibility(View.VISIBLE);
		}
		// Running services are checked directly because their status broadcasts may have been
		// missed; upload takes precedence over image processing, and INVISIBLE keeps the layout
		// space that GONE would free.
		if (isUploadServiceRunning()){
			if (!getApp().getSettings().getSendingString().isEmpty()){
				TextView tv1 = (TextView)findViewById(R.id.tbSendStatus);
				syncButton.setVisibility(View.INVISIBLE);
				findViewById(R.id.tbUpdateNum).setVisibility(View.INVISIBLE);
				findViewById(R.id.tbUpdateBubble).setVisibility(View.INVISIBLE);
				tv1.setText(getApp().getSettings().getSendingString());
			}
		} else if (isImageServiceRunning()){
			TextView tv1 = (TextView)findViewById(R.id.tbSendStatus);
			syncButton.setVisibility(View.INVISIBLE);
			findViewById(R.id.tbUpdateNum).setVisibility(View.INVISIBLE);
			findViewById(R.id.tbUpdateBubble).setVisibility(View.INVISIBLE);
			tv1.setText("processing photos...");
		}
		
		// Only layouts with the backup-size view do this; bytes are divided by 1024 twice, giving
		// whole megabytes with the remainder dropped.
		TextView bakSize = (TextView)findViewById(R.id.nmPhotoSize);
		if (bakSize != null){
			long size = 0;
			String sdRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
			String rootString = sdRoot + File.separator + "taskmagik" + File.separator + "backup" + File.separator;
			File file = new File(rootString);
			if (file.exists()){
				size = Util.getFileSize(file)/1024/1024;
			}
			bakSize.setText(String.valueOf(size) + " MB");
			
			// Worked example: with a limit of 512 and 700 MB of backups, the warning shows and the
			// limit rises to 700 + (512 - 188) = 1024, so the next warning waits for the next 512
			// MB step.
			if (size > getApp().getBakPhotoSizeLimit()){
				showBackupSizeWarning();								// Show size warning dialog
				long limit = size + (512 - (size % 512));				// set new limit based on size, rounded up to the next multiple of 512 MB
				getApp().setBakPhotoSizeLimit(limit);
			} else if (size < getApp().getBakPhotoSizeLimit() - 512){
				long limit = size + (512 - (size % 512));				// set new limit based on size, rounded up to the next multiple of 512 MB
				getApp().setBakPhotoSizeLimit(limit);
			}
		}
		
		// isCcProblem returns the message text itself; it keeps being shown on each resume until
		// OK in showCcProblemWarning clears it.
		if (getApp().isCcProblem() != null && !getApp().isCcProblem().isEmpty()){
			showCcProblemWarning(getApp().isCcProblem());
		}
		
		// Resumes the spinner for a sync or update service that is still running, or clears it
		// otherwise.
		loadAnimation();
		System.gc();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	public void onRestart(){
		super.onRestart();
		// onRestart runs before onStart, so the current job, task and photo are reloaded before
		// onStart reads them for the header.
		getApp().loadCurrentModels();
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// This list must mirror the registrations in onResume; a receiver added there needs its
		// own unregister here.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(completeReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(imageReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(imageCompleteReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(unauthorizedReceiver);
		// Dismisses a showing progress dialog so it is not left over a paused activity.
		if (pd != null){
			if (pd.isShowing()){
				pd.dismiss();
			}
		}
	}
	
	/**
	 * Displays a list of available jobs.
	 *
	 * @param v the v
	 */
	public void jobNav(View v){
		// Clearing task, photo and job leaves no current selection for the job list; CLEAR_TOP
		// finishes any screens above an existing job list.
		getApp().clearCurrentTask();
		getApp().clearCurrentPhoto();
		getApp().clearCurrentJob();
		Intent i = new Intent(this, JobListActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		closeMenu();
		startActivity(i);
	}
	
	/**
	 * Navigate to Order Materials.
	 *
	 * @param v the v
	 */
	public void orderMatsNav(View v){
		// Opens a fixed web page in the browser; the menu is closed before leaving so it is shut
		// on return.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.materials.example"));
		closeMenu();
		startActivity(browserIntent);
	}
	
	/**
	 * Navigate to About.
	 *
	 * @param v the v
	 */
	public void abtNav(View v){
		Intent i = new Intent(this, AboutActivity.class);
		closeMenu();
		startActivity(i);
	}
	
	/**
	 * Navigate to Settings.
	 *
	 * @param v the v
	 */
	public void settingsNav(View v){
		Intent i = new Intent(this, SettingsActivity.class);
		closeMenu();
		startActivity(i);
	}
	
	/**
	 * Navigate to Backup.
	 *
	 * @param v the v
	 */
	public void backupNav(View v){
		Intent i = new Intent(this, BackupPhotoActivity.class);
		closeMenu();
		startActivity(i);
	}
	
	/**
	 * Log out. 
	 *
	 * @param view the view
	 */
	public void logNav(View view){
		// The first dialog offers Log Out, Sync or Cancel; Log Out opens a second dialog that
		// urges a sync before local data is erased.
		new AlertDialog.Builder(this)
	    .setTitle("Log Out")
	    .setMessage("Are you sure you want to log out? All unsynced data will be erased.")
	    .setPositiveButton("Log Out", new DialogInterface.OnClickListener() {
	    	@Override
	        public void onClick(DialogInterface dialogInterface, int i) {
	    		new AlertDialog.Builder(TMActivity.this)
			    .setTitle("Sync")
			    .setMessage("It is strongly recommended you sync with the server before logging out, otherwise all progress will be lost. "
			    		+ "would you like to sync?")
			    .setPositiveButton("Sync", new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialogInterface, int i) {
			                	// syncBtn ignores its view argument, so null is passed, and it
			                	// shows its own operation dialog.
			                	if (Util.isNetworkAvailable(TMActivity.this)){
			                		syncBtn(null);
			                	} else {
			                		Toast.makeText(TMActivity.this, "network unavailable, please reconnect and try again", Toast.LENGTH_SHORT).show();
			                	}
			                }
			    }).setNeutralButton("Log Out (lose local data)", new DialogInterface.OnClickListener() {
	
			                public void onClick(DialogInterface dialogInterface, int i) {
		                	   closeMenu();
		                	   // LogoutTask deletes every local photo before logging out, which is
		                	   // the data loss this button warns about.
		                	   new LogoutTask().execute();
			                }
			    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	
			                public void onClick(DialogInterface dialog, int which) { 
			                    // do nothing
			                }
			    }).create().show();
	    	}
	     }).setNeutralButton("Sync", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialogInterface, int i) {
	                	if (Util.isNetworkAvailable(TMActivity.this)){
	                		syncBtn(null);
	                	} else {
	                		Toast.makeText(TMActivity.this, "network unavailable, please reconnect and try again", Toast.LENGTH_SHORT).show();
	                	}
	                }
	    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

	                public void onClick(DialogInterface dialog, int which) { 
	                    // do nothing
	                }
	    }).create().show(); 
	}
	
	/**
	 * Navigate to the home job screen.
	 *
	 * @param v the v
	 */
	public void jobOverNav(View v){
		// Only photo and task are cleared; the current job stays, and the code below depends on
		// it.
		getApp().clearCurrentPhoto();
		getApp().clearCurrentTask();
		Intent i = new Intent(this, JobHomeActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		closeMenu();
		// Without a current job nothing is started, although the menu has already closed; hasTasks
		// tells JobHomeActivity whether the job has tasks.
		if (getApp().getCurrentJob() != null){
			if (getApp().jobHasTasks(getApp().getCurrentJob())){
				i.putExtra("hasTasks", true);
			} else {
				i.putExtra("hasTasks", false);
			}
			
			startActivity(i);
		}
	}
	
	/**
	 * Navigate to the Tasks screen.
	 *
	 * @param v the v
	 */
	public void taskNav(View v){
		// Clears photo and task but keeps the job, whose tasks the task list shows.
		getApp().clearCurrentPhoto();
		getApp().clearCurrentTask();
		Intent i = new Intent(this, TaskListActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		closeMenu();
		startActivity(i);
	}
	
	/**
	 * Take a note.
	 *
	 * @param v the v
	 */
	public void takeNoteNav(View v){
		// Notes require isLite() to be true; otherwise the account-level dialog appears instead.
		if (getApp().isLite()){
			createNote();
		} else {
			showNoAccessDialog();
		}
	}
	
	/**
	 * Take a photo.
	 *
	 * @param v the v
	 */
	public void takePhotoNav(View v){
		// Closes the menu before starting the GPS check and photo flow.
		closeMenu();
		snapPhoto(v);
	}
	
	/**
	 * Show a map with directions.
	 *
	 * @param v the v
	 */
	public void mapNav(View v){
		// call google maps
		if (getApp().isLite()){
			// With no current job the button does nothing and shows no message.
			if (getApp().getCurrentJob() != null){
				if (Util.isNetworkAvailable(this)){
					String directionsUrl = "http://maps.google.com/maps?hl=en&q=";
					
					String address = getApp().getCurrentJob().getAddress();
					// Spaces become '+' for the query string, and then ',+' and the zip are
					// appended; words 'A B' with zip Z give the query A+B,+Z.
					address = address.replaceAll(" ", "+");
					Log.d("Map Address", address);
					directionsUrl += address;
					directionsUrl += ",+";
					directionsUrl += getApp().getCurrentJob().getZip();
					
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(directionsUrl));
					// Setting the class name sends the intent straight to that maps activity
					// instead of letting the system choose a handler.
					intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
					startActivity(intent);
				} else {
					Toast.makeText(this, "network unavailable", Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			showNoAccessDialog();
		}
	}
	
	/**
	 * View the weather forecast.
	 *
	 * @param v the v
	 */
	public void forecastNav(View v){
		// The weather screen is only for accounts where isPro() is true.
		if (getApp().isPro()){
			Intent i = new Intent(this, WeatherActivity.class);
			closeMenu();
			startActivity(i);
		} else {
			showNoAccessDialog();
		}
	}
	
	/**
	 * Contact the Contractor.
	 *
	 * @param v the v
	 */
	public void contactNav(View v){
		closeMenu();
		Intent j = new Intent(this, EmailContractorActivity.class);
		startActivity(j);
	}
	
	/**
	 * Forms.
	 *
	 * @param v the v
	 */
	public void formsNav(View v){
		if (getApp().getCurrentJob() != null){
			// Forms open only for maintenance jobs; for any other job the tap does nothing,
			// matching the item greyed by setBackMenu.
			if (getApp().getCurrentJob().isMaintenance()){
				closeMenu();
				Intent i = new Intent(this, FormsActivity.class);
				startActivity(i);
			}
		}
	}
	
	/**
	 * Closes the menu and shows the complete job dialog.
	 *
	 * @param v the v
	 */
	public void completeNav(View v){
		// Closes the menu first; completeJob runs the same dialog without touching the menu.
		closeMenu();
		completeJobDialog();
	}
	
	/**
	 * Complete job.
	 *
	 * @param v the v
	 */
	public void completeJob(View v){
		completeJobDialog();
	}
	
	/**
	 * Menu button.
	 *
	 * @param v the v
	 */
	public void menuBtn(View v){
		// Only opens the menu; closing goes through closeMenu or the menu key.
		if (!getSlidingMenu().isBehindShowing()){
			getSlidingMenu().showBehind();
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// overrides menu button
		if (keyCode == KeyEvent.KEYCODE_MENU){
			if (!getSlidingMenu().isBehindShowing()){
				getSlidingMenu().showBehind();
			} else {
				closeMenu();
			}
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Sync button.
	 *
	 * @param v the v
	 */
	public void syncBtn(View v){
		// Both sync operations need a network; without one, only a toast appears.
		if (Util.isNetworkAvailable(this)){
			new AlertDialog.Builder(this)
		    .setTitle("Sync")
		    .setMessage("Choose operation: ")
		    .setPositiveButton("Get New Jobs (Updates)", new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialogInterface, int i) {
		            		// Alarms are cancelled before the update runs and rescheduled only for
		            		// pro accounts, so other levels lose any scheduled alarms once they
		            		// request updates manually.
		            		WakefulIntentService.cancelAlarms(TMActivity.this);
		            		WakefulIntentService.sendWakefulWork(TMActivity.this, UpdateService.class);
		            		startLoadAnim();
		                	if (getApp().isPro()){
		    		        	UpdateAlarmReceiver uar = new UpdateAlarmReceiver();
		    		        	WakefulIntentService.scheduleAlarms(uar, TMActivity.this);
		    		        }
		                }
		    }).setNeutralButton("Send All", new DialogInterface.OnClickListener() {

		                public void onClick(DialogInterface dialogInterface, int i) {
		                   // Wifi is checked because a full sync can use a lot of data; without
		                   // wifi, a confirmation dialog runs the same three steps.
		                   ConnectivityManager connManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		                   NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		                   
		                   // if the current network connection is wifi, send it.
		                   if (mWifi.isConnected()){
			                   // This starts a full sync without the NO_UPLOAD extra, so it
			                   // uploads too; the application object serves as the intent's
			                   // context.
			                   Intent intent = new Intent(getApp(), SyncService.class);
			                   startService(intent);
			                   startLoadAnim();
		                   } else {
		                	   new AlertDialog.Builder(TMActivity.this)
		           		    .setTitle("Wifi Disconnected")
		           		    .setMessage("You are not connected to wifi, and sync operations can use a large amount of data. Are you sure you want to sync without wifi?")
		           		    .setPositiveButton("Sync without wifi", new DialogInterface.OnClickListener() {
		           		                public void onClick(DialogInterface dialogInterface, int i) {
		           		                	  Intent intent = new Intent(getApp(), SyncService.class);
		           			                  startService(intent);
		           			                  startLoadAnim();
		           		                }
		           		    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

		           		                public void onClick(DialogInterface dialog, int which) { 
		           		                    // do nothing
		           		                }
		           		    }).show(); 
		                   }
		                }
		    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

		                public void onClick(DialogInterface dialog, int which) { 
		                    // do nothing
		                }
		    }).create().show(); 
		} else {
			Toast.makeText(this, "network unavailable, reconnect and try again", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Go to the jobs' photo gallery.
	 *
	 * @param v the v
	 */
	public void toGallery(View v){
		Intent i = new Intent(this, ImageGalleryActivity.class);
		startActivity(i);
	}
	
	/**
	 * Snap Photo button. Starts before during after prompt.
	 *
	 * @param v the v
	 */
	public void snapPhoto(View v){
		// GPS being off does not block the photo: Yes opens location settings and stops there, and
		// No continues to bdaDialog without geotagging.
		LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );

		// check if GPS is enabled
		if (manager.isProviderEnabled( LocationManager.GPS_PROVIDER )){
			bdaDialog();
		} else {
			new AlertDialog.Builder(this)
		    .setTitle("GPS Disabled")
		    .setMessage("Your GPS is disabled, so your photo will not be geotagged. Would you like to turn it on?")
		    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialogInterface, int i) {
		                	   Intent I = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS );
		                       startActivity(I);
		                }
		    }).setNegativeButton("No, my photo will not be geotagged", new DialogInterface.OnClickListener() {

		                public void onClick(DialogInterface dialog, int which) { 
		                	bdaDialog();
		                }
		    }).show(); 
		}
	}
	
	/**
	 * Before During After dialog (200 = before, 201 = during, 202 = after).
	 */
	public void bdaDialog(){
		// QC and bid jobs skip the choice and use BEFORE.
		if (!getApp().getCurrentJob().isQC() && !getApp().getCurrentJob().isBid()){
			new AlertDialog.Builder(this)
			.setTitle("Photo Status")
			.setMessage("Please select the type of photo")
			.setPositiveButton("Before", new DialogInterface.OnClickListener() {
		    	@Override
		        public void onClick(DialogInterface dialogInterface, int i) {
		    		toPhoto(TMApplication.BEFORE);

		       }
			})
			.setNeutralButton("During", new DialogInterface.OnClickListener() {
	    	@Override
	        public void onClick(DialogInterface dialogInterface, int i) {
	    		toPhoto(TMApplication.DURING);

	       }
			})
			.setNegativeButton("After", new DialogInterface.OnClickListener() {
	    	@Override
		        public void onClick(DialogInterface dialogInterface, int i) {
	    		toPhoto(TMApplication.AFTER);

		       }
			})
			.create().show(); 
		} else {
			toPhoto(TMApplication.BEFORE);
		}
	}
	
	/**
	 * Cause the app to move to the photo intent.
	 *
	 * @param status the status
	 */
	public void toPhoto(int status){
		// No new photos are started while MultipleImageService runs, as the toast below tells the
		// user.
		if (!isImageServiceRunning()){
			// Multi-shot needs both the setting and isLite(); CameraActivity receives the type as
			// the status extra and starts only when a current job exists.
			if (getApp().getSettings().isMultiShot() && getApp().isLite()){
				Intent intent = new Intent(TMActivity.this, CameraActivity.class);
				if (getApp().getCurrentJob() != null){
					intent.putExtra("status", status);
					startActivity(intent);
				}
			} else {
				// The system camera path carries no type; it is asked for after capture in
				// showStatusDialog.
				prepareCamera();
			}
		} else {
			Toast.makeText(TMActivity.this, "Images processing, please wait before taking more photos", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Ensures external storage is mounted and starts the camera with a temp output file.
	 */
	public void prepareCamera(){
		String storageState = Environment.getExternalStorageState();
	    // The photo is written to external storage, so it must be mounted; otherwise a dialog
	    // shows the current storage state string.
	    if(storageState.equals(Environment.MEDIA_MOUNTED)){
		    // getTempFile returns the same image.jpg path every time, so each capture overwrites
		    // the previous one.
		    file = getTempFile(this);
			// An IOException is only printed; the camera is still launched with the file's URI.
			try{
				if (!file.exists()){
					file.getParentFile().mkdirs();
					file.createNewFile();
					
				}
			}catch (IOException e){
				e.printStackTrace();
			}
			
			// A non-null fileUri marks a capture in progress; onActivityResult,
			// onSaveInstanceState and executeBitmapProcessing all read it.
			fileUri = Uri.fromFile(file);
	 		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	 		cameraIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
			// The request code lets onActivityResult tell this result apart from any other.
			startActivityForResult(cameraIntent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
	    } else {
	    	new AlertDialog.Builder(this)
			.setMessage("External Storage (SD Card) is required.\n\nCurrent state: " + storageState)
			.setCancelable(true).create().show();
	    }
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Cancelled captures and other request codes are ignored, and fileUri stays as it was.
	    if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
	        if (resultCode == RESULT_OK) {
	            // Image captured and saved to fileUri specified in the Intent
	            if (fileUri == null){
	            } else{
				    EditText input = new EditText(this);
				    // The type chosen in this dialog sets status and starts processing of the file
				    // at fileUri.
				    showStatusDialog();
	            }
	        }
	    }
	}
	
	/**
	 * Uses a temp file to store a photo the user has taken.
	 *
	 * @param context the context
	 * @return the temp file
	 */
	public File getTempFile(Context context){
		// The folder sits under the external storage root and is named after the package; mkdir
		// creates only this last level.
		final File path = new File( Environment.getExternalStorageDirectory(), context.getPackageName() );
	    if(!path.exists()){
	         path.mkdir();
	    }
	    return new File(path, "image.jpg");
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	  // Save UI state changes to the savedInstanceState.
	  // This bundle will be passed to onCreate if the process is
	  // killed and restarted.
	  	if (fileUri != null){
	  		// Saved only while a capture is pending, along with the app's current models, so both
	  		// can be restored if the activity is recreated while the camera is open.
	  		savedInstanceState.putString("file_uri", fileUri.toString());
	  		getApp().saveCurrentModels();
	  	}
	  super.onSaveInstanceState(savedInstanceState);
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	  super.onRestoreInstanceState(savedInstanceState);
	  // Restores the pending capture URI and reloads the models saved with it; without the key no
	  // capture was pending and nothing is loaded.
	  if (savedInstanceState.get("file_uri") != null){
		  fileUri = Uri.parse(savedInstanceState.getString("file_uri"));
		  getApp().loadCurrentModels();
	  }
	  // Restore UI state from the savedInstanceState.
	  // This bundle has also been passed to onCreate.
	}
	
	/**
	 * Execute photo processing. Begins Async Task
	 */
	public void executeBitmapProcessing(){
		// status must be set before this call, because the operation receives its value here; pd
		// and this activity are also handed over for the task's use.
		BitmapProcessingOperation bpo = new BitmapProcessingOperation(getApp(), fileUri, photoFileName, status, pd, this);
		bpo.execute();
		// Clearing fileUri ends the pending capture, so later state saves no longer store it.
		fileUri = null;
	}
	
	/**
	 * Displays a Status Prompt (Before, During, After).
	 */
	public void showStatusDialog(){
		// Same rule as bdaDialog: bid and QC jobs skip the prompt and use BEFORE.
		if (!getApp().getCurrentJob().isBid() && !getApp().getCurrentJob().isQC()){
			new AlertDialog.Builder(this)
			.setTitle("Photo Status")
			.setMessage("Please select the type of photo")
			.setPositiveButton("Before", new DialogInterface.OnClickListener() {
		    	@Override
		        public void onClick(DialogInterface dialogInterface, int i) {
		    		// status is written before executeBitmapProcessing reads it; the other two
		    		// buttons keep the same order.
		    		status = TMApplication.BEFORE;
					executeBitmapProcessing();
		       }
			})
			.setNeutralButton("During", new DialogInterface.OnClickListener() {
	    	@Override
	        public void onClick(DialogInterface dialogInterface, int i) {
	    		status = TMApplication.DURING;
				executeBitmapProcessing();
	       }
			})
			.setNegativeButton("After", new DialogInterface.OnClickListener() {
	    	@Override
		        public void onClick(DialogInterface dialogInterface, int i) {
	    		status = TMApplication.AFTER;
				executeBitmapProcessing();
		       }
			})
			.create().show();
		} else {
			status = TMApplication.BEFORE;
			executeBitmapProcessing();
		}
	}
	
	/**
	 * Completes the job and creates a date on the job at the current date/time if it is a maintenance job.
	 */
	public void completeJobDialog(){
		// Both warnings start false, so jobs outside the checked network never get a warning
		// title.
		boolean photoWarning = false;
		boolean formWarning = false;
		// Photo and form checks run only for jobs whose network equals this one constant.
		if (getApp().getCurrentJob().getNetwork() == TMApplication.CYPREXX_CONNECT){
			List<Photo> photos = getApp().getPhotoManager().getPhotosForJob(getApp().getCurrentJob());
			// An empty photo list warns; otherwise at least one BEFORE and one AFTER photo are
			// needed, and DURING counts for neither, so BEFORE plus DURING still warns.
			if (photos.size() == 0){
				photoWarning = true;
			} else {
				boolean before = false;
				boolean after = false;
				for (Photo photo : photos){
					if (photo.getType() == TMApplication.BEFORE){
						before = true;
					} else if (photo.getType() == TMApplication.AFTER){
						after = true;
					}
				}
				
				if (before && after){				// If there is atleast one before and one after then this issue passes
					photoWarning = false;
				} else {
					photoWarning = true;
				}
			}
			
			// A maintenance job warns unless its first form has question number 25 answered yes in
			// any letter case; having no form also warns.
			if (getApp().getCurrentJob().isMaintenance()){
				List<Form> forms = getApp().getFormsForJob(getApp().getCurrentJob());
				if (forms.size() != 0){
					formWarning = true;
					for (Question question : forms.get(0).getQuestions()){
						if (question.getQuestionNumber() == 25 && question.isAnswered()){
							if (question.getAnswer().toLowerCase().equals("yes")){
								formWarning = false;
								break;
							}
						}
					}
				} else {
					formWarning = true;
				}
			}
		}
		
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		// Titles are chosen in priority order: both warnings, then photos, then form, then a plain
		// bid or job confirmation.
		if (formWarning && photoWarning){
			adb.setTitle("Form Incomplete & Insufficient Photos").setMessage("There are either no before "
					+ "or no after photos, and the form is not complete. Are you sure you want to complete job?");
		} else if (photoWarning){
			adb.setTitle("Insufficient Photos").setMessage("There are either no before or no after photos, are you sure you want to complete job?");
		} else if (formWarning){
			adb.setTitle("Form Incomplete").setMessage("A form required for this job is incomplete, are you sure you want to complete job?");
		} else if (getApp().getCurrentJob().isBid()){
			adb.setTitle("Complete Bid").setMessage("Complete Bid: " + getApp().getCurrentJob().getName() + "?");
		} else{
			adb.setTitle("Complete Job").setMessage("Complete Job: " + getApp().getCurrentJob().getName() + "?");
		}
			// Warnings never block completion; Complete runs the same steps whichever title is
			// shown.
			adb.setPositiveButton("Complete", new DialogInterface.OnClickListener() {
	    	@Override
	        public void onClick(DialogInterface dialogInterface, int i) {
	    		// Status is changed on the in-memory job and saved by updateJob below, after any
	    		// form date is recorded.
	    		getApp().getCurrentJob().setStatus(TMApplication.COMPLETE);
	    		// A maintenance job whose form was never made has no date to record.
	    		if (getApp().getCurrentJob().isMaintenance() && !getApp().getFormManager().getFormsForJob(getApp().getCurrentJob()).isEmpty()){
		    		Form form = getApp().getFormManager().getFormsForJob(getApp().getCurrentJob()).get(0);
		    		List<Question> questions = getApp().getQuestionManager().getQuestionsForForm(form);
		    		for (Question question : questions){
		    			// Every question on the first form titled exactly Complete Date? gets the
		    			// current date in locale format and is saved one at a time.
		    			if (question.getQuestionTitle().equals("Complete Date?")){
		    				question.setAnswer((new Date()).toLocaleString());
		    				getApp().getQuestionManager().updateQuestion(question);
		    			}
		    		}
	    		}
	    		getApp().getJobManager().updateJob(getApp().getCurrentJob());
	    		
				// The current job is cleared after it is saved; CLEAR_TOP then drops the screens
				// above an existing job list.
				getApp().clearCurrentJob();
				Intent j = new Intent(TMActivity.this, JobListActivity.class);
				j.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(j);
		    }
		    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	
		                public void onClick(DialogInterface dialog, int which) { 
		                    // do nothing
		                }
		    }).create().show();
	}
	
	/**
	 * Enter and save a user message in the viewer.
	 */
	public void createNote(){
		// Declared final so the Save listener can read the typed text.
		final EditText input = new EditText(this);
		new AlertDialog.Builder(this)
		.setTitle("Create Note")
		.setMessage("Enter Note Message")
		.setView(input)
		.setPositiveButton("Save", new DialogInterface.OnClickListener() {
	    	@Override
	        public void onClick(DialogInterface dialogInterface, int i) {
	    		// The note is tied to the current job at save time, and blank text is dropped
	    		// without a message.
	    		Note note = new Note(new Date(), input.getText().toString(), getApp().getCurrentJob());
	    		if (!note.getMessage().isEmpty()){
	    			// create note
	    			if (getApp().getCurrentTask() != null){
	    				note.setTask(getApp().getCurrentTask());
	    			}
	    			
	    			getApp().getNoteManager().addNote(note);
	    			// Subclasses refresh their content here so the new note appears.
	    			reDisplayData();
	    			
	    			if (note.getTask() != null){
	    				Toast.makeText(TMActivity.this, "note added to task: " + note.getTask().getName(), 
	    						Toast.LENGTH_SHORT).show();
	    			} else {
	    				Toast.makeText(TMActivity.this, "note added to job: " + note.getJob().getName(), 
	    						Toast.LENGTH_SHORT).show();
	    			}
	    			
	    			
	    		}
	       }
		})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

	                public void onClick(DialogInterface dialog, int which) { 
	                    // do nothing
	                }
	    }).create().show();
	}
	
	/**
	 * Called to close the menu.
	 */
	public void closeMenu(){
		// Acts only when the menu is open, because toggle would otherwise open it.
		if (getSlidingMenu().isBehindShowing()){
			getSlidingMenu().toggle(false);
		}
	}
	
	/**
	 * Empty method to override for child activities.
	 */
	public void reDisplayData(){
		
	}
	
	/**
	 * Recursively apply custom typeface.
	 */
	public void applyCustomFont(){
		// Starts from the root of the view tree that contains the content view.
		ViewGroup list = (ViewGroup)findViewById(android.R.id.content).getRootView();
		FontHelper fh = FontHelper.getInstance(this);
		// ViewGroups are searched recursively, and any TextView, including subclasses such as
		// Button and EditText, gets the regular face.
		for (int i=0; i<list.getChildCount(); i++) {
			View view = list.getChildAt(i);
			if (view instanceof ViewGroup){
				applyCustomFont((ViewGroup)view);
			} else if (view instanceof TextView){
				((TextView)view).setTypeface(fh.getRobotoRegular());
			}
		}
		
		// The sliding menu is treated as a ViewGroup so its views get the same face.
		if (getSlidingMenu() != null){
			applyCustomFont((ViewGroup)getSlidingMenu());
		}
	}
	
	/**
	 * Will apply the custom typeface to all descendants of the given parent view.
	 *
	 * @param list the list
	 */
	public void applyCustomFont(ViewGroup list){
		// Same walk as the no-argument form, but starting from the given parent.
		FontHelper fh = FontHelper.getInstance(this);
		for (int i=0; i<list.getChildCount(); i++) {
			View view = list.getChildAt(i);
			if (view instanceof ViewGroup){
				applyCustomFont((ViewGroup)view);
			} else if (view instanceof TextView){
				((TextView)view).setTypeface(fh.getRobotoRegular());
			}
		}
	}
	
	/**
	 * Show dialog box because a feature is not allowed in this account level.
	 */
	protected void showNoAccessDialog(){
		// Shown by the note, map and weather actions when the account level lacks access; the
		// single button only closes it.
		new AlertDialog.Builder(this)
		.setTitle("Account Level")
		.setMessage("Your current account level does not permit access to this feature, upgrade at www.photoapp.example for complete access!")
		.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { 
                // do nothing
            }
    }).create().show();
	}
	
	/**
	 * Show dialog to warn the user that the backup photos are taking up a lot of space.
	 */
	protected void showBackupSizeWarning(){
		// Shown from onResume when backups exceed the limit; Yes opens BackupPhotoActivity.
		new AlertDialog.Builder(this)
		.setTitle("Size Warning")
		.setMessage("Your backup photos are taking up a large amount of space, would you like to manage them?")
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	    	@Override
	        public void onClick(DialogInterface dialogInterface, int i) {
	    		Intent intent = new Intent(TMActivity.this, BackupPhotoActivity.class);
	    		startActivity(intent);
	       }
		})
		.setNegativeButton("No", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) { 
	            // do nothing
	        }
	}).show();
	}
	
	/**
	 * Shows dialog for a credit card problem.
	 *
	 * @param problem the problem
	 */
	protected void showCcProblemWarning(String problem){
		new AlertDialog.Builder(this)
		.setTitle("Payment")
		.setMessage(problem)
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	    	@Override
	        public void onClick(DialogInterface dialogInterface, int i) {
	    		// Clearing the message stops onResume from showing it again.
	    		getApp().setCcProblem("");
	       }
		}).show();
	}
	
	/**
	 * Called to load an animation that may have stopped, or activity begun after the animation was set to start.
	 */
	public void loadAnimation(){
		// Called from onResume: the spinner turns while either SyncService or UpdateService is
		// running and is cleared otherwise.
		if (isSyncServiceRunning() || isUpdateServiceRunning()){
			startLoadAnim();
		} else {
			stopLoadAnim();
		}
	}
	
	/**
	 * Start the rotation animation on sync.
	 */
	public void startLoadAnim(){
		// Depends on syncButton and anim, both set in onStart, so it must not run before onStart.
		syncButton.startAnimation(anim);
	}
	
	/**
	 * Stop the rotation animation.
	 */
	public void stopLoadAnim(){
		// Clears whatever animation is on the sync button, ending the spin.
		syncButton.clearAnimation();
	}
	
	/**
	 * Sets the sliding menu layout, greying out forms for non-maintenance jobs.
	 */
	protected void setBackMenu(){
		// With no current job the grey menu layout is used; otherwise the full menu, with the
		// forms item greyed for non-maintenance jobs.
		if (getApp().getCurrentJob() == null){
			setBehindContentView(R.layout.nav_menu_grey);
		}else{
			setBehindContentView(R.layout.nav_sliding_menu);
			if(!getApp().getCurrentJob().isMaintenance()){
				//set icon and text grey
				((ImageView)findViewById(R.id.formsIcon)).setImageResource(R.drawable.menu_forms_ic_d);
				((TextView)findViewById(R.id.nmFormsText)).setTextColor(Color.parseColor("#777777"));
			} 
		}
	}
	
	/**
	 * Checks if the upload service is running
	 * @return true if the service is running
	 */
    private boolean isUploadServiceRunning() {
        // Scans running services for this exact class name; Integer.MAX_VALUE asks for all of
        // them. The other three checks differ only in the name they look for.
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.ralvirex.cyprexx.reophoto.task.UploadService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
	}
    
    /**
	 * Checks if the sync service is running
	 * @return true if the service is running
	 */
    private boolean isSyncServiceRunning() {
        // Used by loadAnimation to decide whether the spinner should turn.
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.ralvirex.cyprexx.reophoto.task.SyncService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
	}
    
    /**
	 * Checks if the update service is running
	 * @return true if the service is running
	 */
    private boolean isUpdateServiceRunning() {
        // Also used by loadAnimation; either this or the sync check is enough to start the
        // spinner.
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.ralvirex.cyprexx.reophoto.task.UpdateService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
	}
    
    /**
	 * Checks if the image processing service is running
	 * @return true if the service is running
	 */
    private boolean isImageServiceRunning() {
        // Used by onResume for the processing text and by toPhoto to block new photos.
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.ralvirex.cyprexx.reophoto.task.MultipleImageService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
	}
    
    /**
     * The Class LogoutTask.
     */
    public class LogoutTask extends AsyncTask<Void, Void, Void>{
		
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute(){
			// Reuses the activity's dialog and creates one only if it is missing; touching outside
			// does not dismiss it.
			if (pd == null){
				pd = new ProgressDialog(TMActivity.this);
			}
			pd.setMessage("Logging Out...");
			pd.setCanceledOnTouchOutside(false);
			pd.show();
		}
		
		@Override
		protected Void doInBackground(Void... voids){
			// Runs off the UI thread; every photo the photo manager returns is deleted through the
			// application before logout.
			for (Photo photo : getApp().getPhotoManager().getAllPhotos()){
				getApp().deletePhoto(photo);
			}
			
			return null;
		}
		
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Void aVoid){
			// Back on the UI thread, the session is ended, the dialog closed, and the login screen
			// brought forward with CLEAR_TOP.
			getApp().logout();
			if (pd.isShowing()){
				pd.dismiss();
			}
			
			Intent i = new Intent(TMActivity.this, LoginActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}
	}
}
