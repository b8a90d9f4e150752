/*
 * Signs the user in and lets them request a password reset from the login screen. onCreate wires
 * the views, reads a device identifier once and prefills the email from the "loginPrefs" store.
 * The submit handler checks connectivity, lowercases the email, saves it back to that store and
 * passes it to LoginOperation with the password and identifier. The reset path validates an
 * address in a dialog, stores it in the email field and lets the ForgotPass task post it off the
 * main thread, then reports the outcome as a toast. After the layout is inflated, every text view
 * in the window gets the Roboto regular typeface.
 */
package com.ralvirex.cyprexx.reophoto.viewcontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvirex.cyprexx.R;
import com.ralvirex.cyprexx.reophoto.model.TMApplication;
import com.ralvirex.cyprexx.reophoto.task.LoginOperation;
import com.ralvirex.cyprexx.util.FontHelper;
import com.ralvirex.cyprexx.util.Util;

import java.io.IOException;

import org.OpenUDID.OpenUDID_manager;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
	public static final String PREFS_NAME = "loginPrefs";

	EditText emailEdit;
	EditText passEdit;
	private String udid;
	protected String email;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.login);
		// The identifier is read once per creation and reused for every login attempt made from
		// this screen.
		this.udid = udidInit();
		emailEdit = (EditText) findViewById(R.id.emailField);
		passEdit = (EditText) findViewById(R.id.passField);

		findViewById(R.id.retrievePass).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				frgtPass(v);
			}
		});

		findViewById(R.id.logOverlay).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				// Tapping the overlay hides the overlay itself.
				findViewById(R.id.logOverlay).setVisibility(View.GONE);
			}
		});

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		// The field is left empty when no email has been saved yet; otherwise it shows the email
		// that login last stored.
		emailEdit.setText(settings.getString("username", ""));
		
		// Must run after setContentView so the view tree it walks already exists.
		this.applyCustomFont();
	}

	public TMApplication getApp() {
		return (TMApplication) this.getApplicationContext();
	}

	public String udidInit() {

		return OpenUDID_manager.getOpenUDID();

	}

	public void submitBtn(View v) {
		if (Util.isNetworkAvailable(this)) {

			String email = emailEdit.getText().toString();
			String password = passEdit.getText().toString();
			this.login(email.toLowerCase(), password, udid);
		} else {
			Toast.makeText(this,
					"network unavailable, please connect to a network and try again.",
					Toast.LENGTH_LONG).show();
		}

	}

	public void login(String email, String password, String device) {

		final ProgressDialog progress = new ProgressDialog(this);

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		// The email is saved before the login runs, so it is prefilled on the next launch even if
		// this attempt fails; commit writes synchronously.
		editor.putString("username", email);
		editor.commit();
		// The dialog is created but not shown here; it is passed to LoginOperation together with
		// this activity.
		new LoginOperation(this.getApp(), email, password, device, progress,
				this).execute();

	}

	public void frgtPass(View v) {
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

		new AlertDialog.Builder(this).setTitle("forgot password")
				.setMessage("enter email").setView(input)
				.setPositiveButton("send", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if(input.getText()!=null){
							String email = input.getText().toString();
							// Empty text and anything the platform email pattern rejects, such as
							// "bob@", get a toast instead of a request. A valid address is copied
							// into the activity field because ForgotPass reads it from there
							// rather than taking a parameter.
							if(!email.isEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches()){
								LoginActivity.this.email = email;
								new ForgotPass().execute();
							}else{
								Toast.makeText(LoginActivity.this, "please enter a valid email address", Toast.LENGTH_SHORT).show();
							}
						}
					}
				})
				.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int whichButton) {
								// Canceled.

							}
						}).show();
	}
	
	/**
	 * Sends the reset request on a background thread and reports the result on the main thread.
	 * The result is false when the network is down, when the request throws, or when Util does not
	 * judge the status successful.
	 */
	public class ForgotPass extends AsyncTask<Void, Void, Boolean> {
		
		private String error;
		
		@Override
		protected void onPreExecute() {
			
		}

		@Override
		protected Boolean doInBackground(Void... par1) {
			String POST_URL = "https://service.example/mobile/reset";
	        Boolean result=false;
			if(Util.isNetworkAvailable(LoginActivity.this.getApp())){
				try{
					HttpPost post = new HttpPost(POST_URL);
					
					post.addHeader(LoginActivity.this.getApp().getContentHeader());
					
					DefaultHttpClient client = new DefaultHttpClient();			
					JSONObject wrapper = new JSONObject();
					wrapper.put("email", LoginActivity.this.email);
					// The body is a one-key JSON object holding the email, encoded as UTF-8.
					post.setEntity(new ByteArrayEntity(wrapper.toString().getBytes("UTF8")));				
					HttpResponse resp = client.execute(post);
					int status = resp.getStatusLine().getStatusCode();
					result = Util.isWebRequestSuccessful(status);
					
				} catch (JSONException e) {
					result = false;
					// Exceptions are only logged, so the user sees just the generic error toast.
					e.printStackTrace();
				} catch (IOException e1) {
					result = false;
					e1.printStackTrace();
				}
			}else{
				result = false;
			}
			
			
			return result;
			
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(result){
				Toast.makeText(LoginActivity.this, "email sent. check email for further instructions.", Toast.LENGTH_LONG).show();
			}else{
				Toast.makeText(LoginActivity.this, "there was an error. check your connection or email address and try again.", Toast.LENGTH_LONG).show();
			}
			 
		}
		
	}

	public void toBackup(View v) {

		// Passes a "fromLog" extra of true to the backup screen.
		Intent i = new Intent(this, BackupPhotoActivity.class);
		i.putExtra("fromLog", true);
		this.startActivity(i);

		
	}

	public void applyCustomFont() {

		// getRootView climbs from the content frame to the window's top view, so views outside the
		// inflated layout are styled too.
		ViewGroup vg = (ViewGroup) this.findViewById(android.R.id.content).getRootView();
		applyCustomFont(vg);

	}

	/**
	 * Walks the tree depth-first: nested groups are recursed into, and every non-group TextView,
	 * including EditText and Button subclasses, receives the typeface. Groups themselves are never
	 * styled.
	 */
	public void applyCustomFont(ViewGroup vg) {
		FontHelper fh = FontHelper.getInstance(this);
		for (int i = 0; i < vg.getChildCount(); ++i) {
			View child = vg.getChildAt(i);
			if (child instanceof ViewGroup) {
				LoginActivity.this.applyCustomFont((ViewGroup) child);
			} else {
				if (child instanceof TextView) {
					((TextView) child).setTypeface(fh.getRobotoRegular());
		
				}
			}
		}

	}

}
