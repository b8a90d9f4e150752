/*
 * Lets the user edit the app's settings object in place. Each checkbox and the resolution radio
 * group writes straight into the settings instance fetched in onCreate, and setSubmitBtn hands it
 * back through updateSettings and closes the screen. Auto-sync and image resolution are editable
 * only when isPro is true, and multi-shot only when isLite is true; otherwise those controls are
 * fixed and greyed out with an upgrade message. The starting auto-sync state is remembered so that
 * submitting reschedules or cancels the background update alarms only when that value really
 * changed.
 */
package com.ralvirex.cyprexx.reophoto.viewcontroller;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.ralvirex.cyprexx.R;
import com.ralvirex.cyprexx.reophoto.model.Settings;
import com.ralvirex.cyprexx.reophoto.task.UpdateAlarmReceiver;

public class SettingsActivity extends TMActivity {
	/**
	 * Edited directly by every listener below; the app receives it only through updateSettings in
	 * setSubmitBtn.
	 */
	private Settings settings;
	/**
	 * Auto-sync state as loaded when the screen opened, the baseline for autoUpdateChanged.
	 */
	private boolean autoUpdateWasChecked;
	/**
	 * True only while the checkbox differs from its starting state: starting unchecked, checking
	 * gives true, and unchecking again gives false.
	 */
	private boolean autoUpdateChanged = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		
		settings = getApp().getSettings();
		
		setUpUi();

	}
	
	private void setUpUi(){
		CheckBox timeDateCheck = (CheckBox) findViewById(R.id.setTdCheck);
		CheckBox autoSyncCheck = (CheckBox) findViewById(R.id.setAuoSyncCheck);
		CheckBox photoNameCheck = (CheckBox) findViewById(R.id.setCustomNameCheck);
		CheckBox multiShotCheck = (CheckBox) findViewById(R.id.setMultiShotCheck);
		RadioGroup rg = (RadioGroup) findViewById(R.id.setImgResRg);
		
		// Each initial state is set before its listener is attached, so loading the screen
		// triggers no listener callbacks.
		if (settings.isTimeStamp()){
			timeDateCheck.setChecked(true);
		}
		else{
			timeDateCheck.setChecked(false);
		}
		
		timeDateCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked){
					settings.setTimeStamp(true);
				}
				else{
					settings.setTimeStamp(false);
				}
			}
		});
		
		if (getApp().isPro()){
			if (settings.isAutoUpdate()){
				autoSyncCheck.setChecked(true);
				autoUpdateWasChecked = true;
			}
			else{
				autoSyncCheck.setChecked(false);
				autoUpdateWasChecked = false;
			}
			
			autoSyncCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Compares the new state with the starting one instead of toggling a flag, so
					// flipping the box back and forth ends with the correct answer.
					if (isChecked){
						settings.setAutoUpdate(true);
						if (autoUpdateWasChecked){
							autoUpdateChanged = false;
						}
						else{
							autoUpdateChanged = true;
						}
					}
					else{
						settings.setAutoUpdate(false);
						if (autoUpdateWasChecked){
							autoUpdateChanged = true;
						}
						else{
							autoUpdateChanged = false;
						}
					}
				}
			});
		}
		else{
			// Without pro, auto-sync stays unchecked and locked, and autoUpdateChanged stays
			// false, so submitting never touches the alarms.
			autoSyncCheck.setChecked(false);
			autoSyncCheck.setClickable(false);
			((TextView) findViewById(R.id.setAutoSync)).setTextColor(Color.parseColor("#999999"));
			((TextView) findViewById(R.id.setAutoSyncSub)).setText("Upgrade to check for updates automatically!");
		}
		
		if (settings.isImageBackup()){
			photoNameCheck.setChecked(true);
		}
		else{
			photoNameCheck.setChecked(false);
		}
		
		// This checkbox reads and writes the imageBackup setting.
		photoNameCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked){
					settings.setImageBackup(true);
				}
				else{
					settings.setImageBackup(false);
				}
			}
		});
		
		if (getApp().isLite()){
			
			if (settings.isMultiShot()){
				multiShotCheck.setChecked(true);
			}
			else{
				multiShotCheck.setChecked(false);
			}
			
			multiShotCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked){
						settings.setMultiShot(true);
					}
					else{
						settings.setMultiShot(false);
					}
				}
			});
		}
		else{
			multiShotCheck.setChecked(false);
			multiShotCheck.setClickable(false);
			((TextView) findViewById(R.id.setMultiShot)).setTextColor(Color.parseColor("#999999"));
			((TextView) findViewById(R.id.setMultiShotSub)).setText("Upgrade to take multiple pictures when you open the camera!");
		}
		
		if (getApp().isPro()){
			int resolutionLong = settings.getPhotoLong();
			
			// The stored long edge selects the radio button; a value other than 320, 640 or 1280
			// leaves none checked.
			switch (resolutionLong){
				case 320:
					rg.check(R.id.setSmallRb);
					break;
				case 640:
					rg.check(R.id.setStandardRb);
					break;
				case 1280:
					rg.check(R.id.setLargeRb);
					break;
			}
			
			
	
			rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
					// Each option stores both edges at a 4:3 ratio: 320x240, 640x480 or 1280x960.
					switch (checkedId) {
	                case R.id.setSmallRb:
	                	settings.setPhotoLong(320);
	                	settings.setPhotoShort(240);
		                    break;
	                case R.id.setStandardRb:
	                	settings.setPhotoLong(640);
	                	settings.setPhotoShort(480);
		                	break;
	                case R.id.setLargeRb:
	                	settings.setPhotoLong(1280);
	                	settings.setPhotoShort(960);
		                    break;
						}
					}
				});
		}
		else{
			// Non-pro builds show standard as selected and lock all three options; the stored
			// resolution is not changed.
			rg.check(R.id.setStandardRb);
			findViewById(R.id.setSmallRb).setClickable(false);
			findViewById(R.id.setStandardRb).setClickable(false);
			findViewById(R.id.setLargeRb).setClickable(false);
			((TextView) findViewById(R.id.setImgRes)).setTextColor(Color.parseColor("#777777"));
			((TextView) findViewById(R.id.setSmall)).setTextColor(Color.parseColor("#777777"));
			((TextView) findViewById(R.id.setStandard)).setTextColor(Color.parseColor("#777777"));
			((TextView) findViewById(R.id.setLarge)).setTextColor(Color.parseColor("#777777"));
		}
	}
	
	public void setSubmitBtn(View v){
		// Alarms are touched only when the auto-sync choice differs from the starting one.
		// Enabling it clears any pending alarm before scheduling with UpdateAlarmReceiver;
		// disabling it only cancels.
		if (autoUpdateChanged){
			if (settings.isAutoUpdate()){
				 // cancel any pending alarm
	            WakefulIntentService.cancelAlarms(this);
	            
	            UpdateAlarmReceiver uar = new UpdateAlarmReceiver();
	            
	            // Set the alarm here.
	            WakefulIntentService.scheduleAlarms(uar, this);
			}
			else{
				 // cancel any pending alarm
	            WakefulIntentService.cancelAlarms(this);
			}
		}
		// Settings are handed back on every submit, whether or not auto-sync changed.
		getApp().updateSettings(settings);
        finish();
	}

	
}
