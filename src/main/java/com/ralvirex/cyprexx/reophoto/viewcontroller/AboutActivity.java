/*
 * Shows the about screen. Each time the activity starts, it fills in the installed version name
 * and shows or hides its buttons depending on whether the application has a field rep.
 */
package com.ralvirex.cyprexx.reophoto.viewcontroller;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralvirex.cyprexx.R;

public class AboutActivity extends TMActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Stays empty if the package lookup fails, which leaves the version line blank.
		String version = "";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = "version "+pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		((TextView)findViewById(R.id.abtLine4)).setText(version);

		//hide the buttons unless a field rep is set
		if(getApp().getFieldRep() == null) {
			findViewById(R.id.abtButton).setVisibility(View.GONE);
			findViewById(R.id.abtTutButton).setVisibility(View.GONE);
		} else {
			// Only the tutorial button gets a listener here; it opens the tutorial screen.
			findViewById(R.id.abtTutButton).setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View view) {
					toTutorial(view);
				}});
		}
	}

	/**
	 * Both navigation methods take a View, so they match a click handler's signature.
	 */
	public void toFeedback(View v) {
		Intent i = new Intent(this, FeedbackActivity.class);
		startActivity(i);
	}

	public void toTutorial(View v) {
		Intent i = new Intent(this, TutorialActivity.class);
		startActivity(i);
	}
}
