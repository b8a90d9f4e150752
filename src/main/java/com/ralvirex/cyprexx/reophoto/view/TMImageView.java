/*
 * Base ImageView for the app's views, giving them the TMApplication instance and the default
 * display's size.
 */
package com.ralvirex.cyprexx.reophoto.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import com.ralvirex.cyprexx.reophoto.model.TMApplication;

public class TMImageView extends ImageView{

	public TMImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public TMApplication getApp() {
		return (TMApplication)getContext().getApplicationContext();
	}
	
	/**
	 * Returns the display width or height for TMApplication.WIDTH or HEIGHT, and -1 for any other
	 * code.
	 */
	public int getScreenSize(int i) {
		int res = -1;
		WindowManager wm = (WindowManager)this.getContext().getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		switch(i) {
			case TMApplication.WIDTH:
				res = d.getWidth();
				break;
			case TMApplication.HEIGHT:
				res = d.getHeight();
				break;
		}
		return res;
	}
}
