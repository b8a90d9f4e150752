/*
 * A screen built on TMActivity that shows the call layout and adds no behaviour of its own when it
 * starts.
 */
package com.ralvirex.cyprexx.reophoto.viewcontroller;

import android.os.Bundle;

import com.ralvirex.cyprexx.R;

public class CallActivity extends TMActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call);
	}

	@Override
  protected void onStart() {
    super.onStart();
  }
}
