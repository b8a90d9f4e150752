/*
 * Logs a user in by POSTing the username, password, a device description and a device id as JSON,
 * then parsing the JSON reply. A reply with "token" maps the "tier" string to an access level.
 * When the token is non-empty, it also stores a FieldRep and marks the app logged in. An
 * "errors.authenticate" reply or a caught exception fills error and returns null. On the UI thread
 * a non-null response triggers an update run and alarm handling, and, when logged in, a dialog
 * offering the tutorial or the job list. Otherwise a toast reports the problem, and the progress
 * dialog is dismissed at the end in every case.
 */
package com.ralvirex.cyprexx.reophoto.task;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.ralvirex.cyprexx.reophoto.model.FieldRep;
import com.ralvirex.cyprexx.reophoto.model.TMApplication;
import com.ralvirex.cyprexx.reophoto.viewcontroller.JobListActivity;
import com.ralvirex.cyprexx.reophoto.viewcontroller.LoginActivity;
import com.ralvirex.cyprexx.reophoto.viewcontroller.TutorialActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginOperation extends TMOperation <String, Void, HttpResponse>
 
{
	/**
	 * udid may arrive null or empty. doInBackground then replaces it with ANDROID_ID, and that
	 * value goes into both the request and the FieldRep.
	 */
	private String username, password, udid;
	private LoginActivity la;
	private ProgressDialog dialog;
	/**
	 * Null means no error was recorded, which onPostExecute uses to choose between the error toast
	 * and the generic network toast.
	 */
	private String error;
	/**
	 * Defaults to REOFREE, so a missing or unknown tier keeps the free level.
	 */
	private int aLevel = TMApplication.REOFREE;
	private final String TAG="Log in Operation";
	
	public LoginOperation (TMApplication a, String username, String password, String udid, ProgressDialog pd,  LoginActivity la)
	{
		super (a);
		this.username = username;
		this.password = password;
		this.udid = udid;
		this.dialog = pd;
		this.la = la;
	}
	
	@Override
	protected void onPreExecute ()
	{
		dialog.setMessage("Logging in...");
		dialog.show();
	}
	
	@Override
	protected HttpResponse doInBackground (String... strings)
	{	
		HttpResponse response = null;
		//Connection timeout 3 seconds, socket timeout 5 seconds
		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 3000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 5000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		HttpPost httpPost = new HttpPost("https://photos-api.example/api/v1/authenticate");
		
		try
		{
			JSONObject jsonLogin = new JSONObject();
			jsonLogin.put("username", username);
			jsonLogin.put("password", password);
			jsonLogin.put("device_description", "Android Device: " + Build.MODEL + " (" + Build.PRODUCT + ")");

      // Both a null id and an empty id fall back to the device's ANDROID_ID.
      if (udid == null) {
        udid = Settings.Secure.getString(la.getContentResolver(), Settings.Secure.ANDROID_ID);
      }
      else if (udid.isEmpty())
      {
        udid = Settings.Secure.getString(la.getContentResolver(), Settings.Secure.ANDROID_ID);
      }

			jsonLogin.put("device_uid", udid);

      Log.d("LogIn", "deviceId = " + udid);

			httpPost.setEntity(new ByteArrayEntity(jsonLogin.toString().getBytes("UTF8")));
			httpPost.setHeader(app.getContentHeader());
			response = httpClient.execute(httpPost);
			
			if (response == null)
			{
				Log.d(TAG, "response was null");
				return response;
			}
			String result = readResponse(response);
			
			// A body that isn't a JSON object throws a JSONException, which is reported as an
			// invalid response from the server.
			JSONObject responseObject = new JSONObject(result);
			//If a token was returned, then log in was successful
			if (responseObject.has("token"))
			{
				String authToken = responseObject.optString("token", "");
				String tier = responseObject.optString("tier", "");
				// For example, the tier "standard" maps to REOLITE, and any other string leaves
				// aLevel at its REOFREE default.
				if (tier.equals("free"))
					aLevel = TMApplication.REOFREE;
				else if (tier.equals("standard"))
					aLevel = TMApplication.REOLITE;
				else if (tier.equals("professional"))	
					aLevel = TMApplication.REOPRO;

				// An empty token still returns the response, but no FieldRep is stored and the
				// logged-in flag isn't set here.
				if (!authToken.isEmpty())
				{
					app.setFieldRep(new FieldRep(username, password, udid, authToken, aLevel));
					app.setLoggedIn(true);
				}
		
				return response;
			}
			else if (responseObject.has("errors"))
			{
				// getJSONObject throws when "errors" isn't an object, which lands in the
				// JSONException handler. Only the first authenticate message is kept, and without
				// that array the code falls through and returns the response.
				JSONArray authenticateArray = responseObject.getJSONObject("errors").optJSONArray("authenticate");
				if (authenticateArray != null)
				{
					error = authenticateArray.optString(0);
					return null;
				}
			}
			return response;
		}
		catch (ClientProtocolException e) 
		{
			e.printStackTrace();
			error = "There was a problem connecting to the network.";
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			error = "There was an error, please try again later";
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			error = "Invalid response from server, please try again";
		}catch (Exception e)
		{
			e.printStackTrace();
			error = "There was an error";
		}
		return null;
	}
	
	@Override
	protected void onPostExecute (HttpResponse response)
	{
    if (response != null)
    {
      // An update run is sent immediately and the alarms are then cancelled, and the REOPRO check
      // below schedules them again. With a FieldRep set, periodic updates therefore remain only at
      // REOPRO.
      if (app.getFieldRep() != null) {
        WakefulIntentService.sendWakefulWork(la, UpdateService.class);
        WakefulIntentService.cancelAlarms(la);
      }
      if (aLevel == TMApplication.REOPRO)
      {
        UpdateAlarmReceiver uar = new UpdateAlarmReceiver();
        WakefulIntentService.scheduleAlarms(uar, la);
      }

      // The tutorial choice appears only when the app reports a logged-in user, and both buttons
      // open their activity with CLEAR_TOP.
      if(app.isLoggedIn())
      {
        AlertDialog dialog = new AlertDialog.Builder(la)
            .setTitle("View Tutorial")
            .setMessage("Would you like to view the quick start tutorial?")
            .setPositiveButton("View Tutorial", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                Intent j = new Intent(la, TutorialActivity.class);
                j.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                la.startActivity(j);
              }
            })
            .setNegativeButton("No thanks, take me to my jobs!", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                Intent j = new Intent(la, JobListActivity.class);
                j.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                la.startActivity(j);
              }
            })
            .create();

        dialog.show();
      }
    }
    else if (error != null)
    {
      // An empty error string shows nothing, while a non-empty one is logged and shown.
      if (!error.isEmpty())
      {
        Log.d (TAG, error);
        Toast.makeText(la, "error: " + error, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      // Reached only when execute returned null and no error was recorded.
      Toast.makeText(la, "there was a problem connecting to the network.", Toast.LENGTH_SHORT).show();
    }
    if (dialog.isShowing())
    {
      dialog.dismiss();
    }
    return;
	}
	
	/**
	 * Lines are appended without separators, and on an IOException the text read so far is
	 * returned.
	 */
	public String readResponse (HttpResponse response)
	{
		StringBuilder sb = new StringBuilder();
		
		try 
		{
			InputStream content = response.getEntity().getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(content));
			String line;
		    while ((line = reader.readLine()) != null) 
		    {
		      sb.append(line);
		    }
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return sb.toString();
	}
}
