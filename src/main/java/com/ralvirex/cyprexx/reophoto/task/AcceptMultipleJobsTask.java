/*
 * Accepts a list of jobs one PUT at a time while a progress dialog is shown. Each job the server
 * confirms is stored through the job manager as ACCEPTED and set as the current job.
 * doInBackground returns true only when every request succeeded. In that case the UI thread starts
 * UpdateService, clears back to JobListActivity and finishes the caller; otherwise it shows a
 * "server error" toast.
 */
package com.ralvirex.cyprexx.reophoto.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.ralvirex.cyprexx.reophoto.model.Job;
import com.ralvirex.cyprexx.reophoto.model.TMApplication;
import com.ralvirex.cyprexx.reophoto.viewcontroller.JobListActivity;
import com.ralvirex.cyprexx.reophoto.viewcontroller.TMActivity;
import com.ralvirex.cyprexx.util.Util;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class AcceptMultipleJobsTask extends AsyncTask <Void, Void, Boolean>
{
    List<Job> jobs;
    TMActivity context;
    ProgressDialog pd;

    /**
     * The context must be a TMActivity. pd is shown in onPreExecute and dismissed in
     * onPostExecute.
     */
    public AcceptMultipleJobsTask (List<Job> jobs, Context context, ProgressDialog pd)
    {
        this.jobs = jobs;
        this.context = (TMActivity) context;
        this.pd = pd;
    }

    @Override
    protected void onPreExecute ()
    {
        pd.setMessage("Accepting jobs...");
        pd.show();
    }

    @Override
    protected Boolean doInBackground (Void... voids)
    {
        try
        {
            // This stays true for an empty list, so passing no jobs still leads to the job list
            // screen.
            boolean allSuccess = true;

            // A rejected job doesn't stop the loop. For example, with three jobs where the second
            // fails, the first and third are stored as accepted and the result is false.
            for (Job job : jobs)
            {
                Log.d("Accept Multiple Jobs", "Accepting Job: " + job.getName());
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
                    job.setStatus(TMApplication.ACCEPTED);
                    context.getApp().getJobManager().updateJob(job);
                    // Each confirmed job replaces the current job, so after the loop the last
                    // confirmed one is current.
                    context.getApp().setCurrentJob(job);
                }
                else
                    allSuccess = false;
            }

            return allSuccess;
        }
        catch (IOException e)
        {
            // An exception abandons the remaining jobs, while jobs already confirmed keep their
            // local ACCEPTED status.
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
        if (pd.isShowing())
            pd.dismiss();

        if (success)
        {
            Intent j = new Intent(context, JobListActivity.class);

            WakefulIntentService.sendWakefulWork(context, UpdateService.class);
            // CLEAR_TOP brings an existing JobListActivity forward and closes the activities above
            // it.
            j.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(j);
            context.finish();
        }
        else
            Toast.makeText(context, "server error", Toast.LENGTH_LONG).show();
    }
}
