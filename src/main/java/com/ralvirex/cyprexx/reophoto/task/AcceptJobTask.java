/*
 * Sends one PUT that marks a job "accepted" on the server while a loading animation runs, and on a
 * success status stores the job locally as ACCEPTED and as the current job. Afterwards the UI
 * thread either starts the wakeful UpdateService, moves to JobHomeActivity and finishes the
 * caller, or shows a "server error" toast.
 */
package com.ralvirex.cyprexx.reophoto.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.ralvirex.cyprexx.reophoto.model.Job;
import com.ralvirex.cyprexx.reophoto.model.TMApplication;
import com.ralvirex.cyprexx.reophoto.viewcontroller.JobHomeActivity;
import com.ralvirex.cyprexx.reophoto.viewcontroller.TMActivity;
import com.ralvirex.cyprexx.util.Util;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class AcceptJobTask extends AsyncTask <Void, Void, Boolean>
{
	Job job;
	TMActivity context;
	/**
	 * The context must be a TMActivity, because the cast throws ClassCastException for any other
	 * Context.
	 */
	public AcceptJobTask (Job job, Context context)
	{
		this.job = job;
		this.context = (TMActivity) context; 
	}
	
	@Override 
	protected void onPreExecute ()
	{
		context.startLoadAnim();
	}
	
	@Override
	protected Boolean doInBackground (Void... voids)
	{
		try{
			// This runs off the UI thread. A non-success status, a caught IOException or a caught
			// JSONException each ends at return false.
			String url = context.getApp().getJobUrl(job.getId());
			DefaultHttpClient client = new DefaultHttpClient();
			HttpPut put = new HttpPut(url);
			put.setHeader(context.getApp().getContentHeader());
			put.setHeader(context.getApp().getAuthHeader());
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("status", "accepted");
			put.setEntity(new ByteArrayEntity(jsonObject.toString().getBytes("UTF8")));
			HttpResponse response = client.execute(put);
			
			int status = response.getStatusLine().getStatusCode();
			if (Util.isWebRequestSuccessful(status))
			{
				// Local state changes only after the server confirms, so a failed PUT leaves the
				// stored job as it was.
				job.setStatus(TMApplication.ACCEPTED);
				context.getApp().getJobManager().updateJob(job);
				context.getApp().setCurrentJob(job);
				return true;
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	@Override
	protected void onPostExecute (Boolean success)
	{
		context.stopLoadAnim();
		if (success)
		{
			Intent j = new Intent(context, JobHomeActivity.class);
			
			WakefulIntentService.sendWakefulWork(context, UpdateService.class);
			
			context.startActivity(j);
			context.finish();
		}
		else
			Toast.makeText(context, "server error", Toast.LENGTH_LONG).show();
	}
}
