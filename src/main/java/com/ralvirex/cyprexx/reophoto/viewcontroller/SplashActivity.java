/*
 * Shows the launch screen, then opens the job list if the user is logged in, or the login screen
 * otherwise. It first syncs an OpenUDID for the device. When the database helper reports READY, a
 * background thread waits up to _splashTime milliseconds before forwarding, and a touch can cut
 * the wait short. Otherwise a progress dialog stays up until a local "database_updated" broadcast
 * arrives, and its receiver forwards the same way. That receiver is registered only between
 * onResume and onPause.
 */
package com.ralvirex.cyprexx.reophoto.viewcontroller;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;

import com.ralvirex.cyprexx.R;
import com.ralvirex.cyprexx.reophoto.database.DatabaseHelper;
import com.ralvirex.cyprexx.reophoto.model.TMApplication;

import org.OpenUDID.OpenUDID_manager;

public class SplashActivity extends Activity {

	/**
	 * Created only on the database-update path, which is why the receiver checks it for null.
	 */
	ProgressDialog pd;
	 // Set the duration of the splash screen
	protected volatile boolean _active = true;
	protected int _splashTime = 5000; // time to display the splash screen in ms
	
public TMApplication getApp(){
		return ((TMApplication) getApplicationContext());
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		
		
		//Generate a OpenUDID for this device if it does not exist
		OpenUDID_manager.sync(getApp());
		
		if (getApp().getDataManager().getHelper().getState() == DatabaseHelper.State.READY ){
				// thread for displaying the SplashScreen
			    Thread splashThread = new Thread() {
			        @Override
			        public void run() {
			            try {   
			                int waited = 0;
			                // Waits in 100 ms steps, so 5000 ms allows up to 50 sleeps; once
			                // _active is cleared the loop ends after the current sleep.
			                while(_active && (waited < _splashTime)) {
			                    sleep(100);
			                    if(_active) {
			                        waited += 100;
			                    }
			                }
			            } catch(InterruptedException e) {
			                e.printStackTrace();
			            } finally {
			            	if (getApp().isLoggedIn()){
			    				Intent intent = new Intent(SplashActivity.this, JobListActivity.class);
			    				// CLEAR_TOP removes any activities above an existing instance of
			    				// the target from the back stack.
			    				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    				startActivity(intent);
			    	     		finish();
			    	     	}
			    	     	else{
			    	     		Intent intent = new Intent().setClass(SplashActivity.this, LoginActivity.class);
			    				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    				startActivity(intent);
			    	        	finish();
			    	     	}
			                
			            }
			        }
			    };
			    splashThread.start();
		}
		else{
			pd= new ProgressDialog(this);
			pd.setMessage("Updating database...");
			pd.show();
		}
	}

	@Override
	 public void onResume() {
	   super.onResume();
	   IntentFilter iFilter = new IntentFilter("database_updated");
	   iFilter.addCategory(Intent.CATEGORY_DEFAULT);
	   // Paired with the unregister in onPause, so the broadcast is handled only while this screen
	   // is in the foreground.
	   LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, iFilter);
	 }
	 
	@Override
	 public void onPause() {
	   super.onPause();
	   LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
	 }
	
	private BroadcastReceiver updateReceiver = new BroadcastReceiver(){

			@Override
			public void onReceive(Context context, Intent receivedIntent) {
				// The dialog is closed before leaving; on the timed path it was never created.
				if (pd != null && pd.isShowing()){
					pd.dismiss();
				}
				if (getApp().isLoggedIn()){
					Intent intent = new Intent(SplashActivity.this, JobListActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
		     		finish();
		     	}
		     	else{
		     		Intent intent = new Intent().setClass(SplashActivity.this, LoginActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
		        	finish();
		     	}
			}
			
		};

	@Override
	public boolean onTouchEvent(MotionEvent evt)
	{
	    // Any first touch ends the splash wait early; returning true consumes every touch event.
	    if(evt.getAction() == MotionEvent.ACTION_DOWN)
	    {
	        _active = false;
	    }
	    return true;
	}
	
}
