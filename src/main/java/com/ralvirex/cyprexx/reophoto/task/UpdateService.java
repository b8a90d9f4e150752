/*
 * Runs as a wakeful background service that asks the server what has changed and records the
 * result in the shared Settings. doWakefulWork makes one of three requests: a count-only query
 * when started by the alarm, a paged changes download when jobs and a change date already exist,
 * or the job id list otherwise. Each path returns a number that becomes the settings' change
 * number, which drives a status-bar notification and an "update_received" local broadcast. The
 * changes and job-list paths also store the raw JSON and sync times in settings, and the static
 * isRunning flag marks a run in progress.
 */
package com.ralvirex.cyprexx.reophoto.task;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.ralvirex.cyprexx.R;
import com.ralvirex.cyprexx.reophoto.model.FieldRep;
import com.ralvirex.cyprexx.reophoto.model.Job;
import com.ralvirex.cyprexx.reophoto.model.Settings;
import com.ralvirex.cyprexx.reophoto.model.TMApplication;
import com.ralvirex.cyprexx.reophoto.viewcontroller.JobListActivity;
import com.ralvirex.cyprexx.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service responsible for getting the list of changes since the previous check
 * for this FieldRep
 */
public class UpdateService extends WakefulIntentService {
    private static final String TAG = "Downloader Service";
    /**
     * Extra key under which the broadcast carries the change number.
     */
    public static final String UPDATE_NUMBER = "changeNum";
    /**
     * Used both as the incoming intent extra that marks an alarm-started run and as an extra
     * echoed on the outgoing broadcast.
     */
    public static final String FROM_ALERT = "from_alert";
    /**
     * Static flag set on entry and cleared at the end of the normal path and in the exception
     * handler.
     */
    public static boolean isRunning = false;

    /**
     * app and settings are loaded lazily and only when null, so later intents handled by the same
     * service instance reuse the same objects.
     */
    TMApplication app;
    Settings settings;
    boolean fromAlert = false;

    public UpdateService() {
        super("UpdateService");
    }

    @Override
    protected void doWakefulWork(Intent intent) {
        // Reassigned for every intent. A start without the extra defaults to false, which takes
        // the full download path.
        fromAlert = intent.getBooleanExtra(FROM_ALERT, false);
        if (fromAlert) {
            Log.d(TAG, "From alert");
        }
        try {
            isRunning = true;

            if (app == null) {
                app = (TMApplication) getApplicationContext();
            }

            if (settings == null) {
                settings = app.getSettings();
            }

            if (Util.isNetworkAvailable(app)) {
                try {
                    // The changes endpoint is used only when there are local jobs and a stored
                    // change date. Otherwise the full job id list is fetched, and that request
                    // also sets the change date for later runs.
                    if ((app.getAllJobs().size() > 0) && (settings.getChangeDate() != null)) {
                        // downloading changes onto internal storage.
                        int changeSize;
                        // Alarm-started runs only count changes. They do not store changes JSON or
                        // reset job update counters, so the real download happens on a later
                        // manual run.
                        if (fromAlert) {
                            changeSize = getCountOnly();
                        } else {
                            changeSize = loadChanges();
                        }
                        // Not reached when a request throws, so a failed run keeps the change
                        // number from the previous run.
                        settings.setChangeNumber(changeSize);
                    } else {
                        // if there are no jobs, download list of all jobs.
                        int jobNums = loadAllJobs();
                        settings.setChangeNumber(jobNums);
                    }
                } catch (final IOException e) {
                    Log.d(TAG, "IOE");
                    // not connected or failed to connect
                    e.printStackTrace();
                } catch (final JSONException e) {
                    Log.d(TAG, "JSONE");
                    e.printStackTrace();
                }
            }

            // Runs even with no network or after a failed request, so the notification and
            // broadcast report the change number already stored in settings.
            sendNotification(this, settings.getChangeNumber());

            // set up broadcast to notify the state of the app
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("update_received");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(UPDATE_NUMBER, settings.getChangeNumber());
            if (fromAlert) {
                broadcastIntent.putExtra(FROM_ALERT, true);
            } else {
                broadcastIntent.putExtra(FROM_ALERT, false);
            }
            // update settings and send broadcast.
            app.updateSettings(settings);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

            isRunning = false;
        } catch (Exception e) {  
            // stop the scheduled updates when the update fails
            Log.e(TAG, "Error during update: " + e);
            e.printStackTrace();
            
            // Any exception not caught above, for example a runtime failure while parsing or
            // saving, stops the repeating schedule. The null check covers a failure before app is
            // assigned.
            if (app != null)
                WakefulIntentService.cancelAlarms(app); 
            isRunning = false;
        }
    }

    /**
     * Builds the changes URL for one page of results. Pages are numbered from 1: loadChanges asks
     * for page 1 and combinePages for 2 through the total.
     */
    private String changesUrl(int page) {
        Date date = settings.getChangeDate();
        String url = null;
        if (date != null) {
            Log.d(TAG, "https://api.photoservice.example/api/v1/changes?since=" + Util.dateToServerString(date) + "&page=" + page);
            url = "https://api.photoservice.example/api/v1/changes?since=" + Util.dateToServerString(date) + "&page=" + page;
        }
        else {
            // to invoke server change logic without date 
            Log.d(TAG, "https://api.photoservice.example/api/v1/changes?since=" + Util.dateToServerString(new Date(1)) + "&page=" + page);
            // With no change date, a moment one millisecond after the epoch is used as the since
            // value.
            url = "https://api.photoservice.example/api/v1/changes?since=" + Util.dateToServerString(new Date(1)) + "&page=" + page;  
        }

        return url;
    }

    // fetches only the number of changes since the last check.
    private int getCountOnly() throws JSONException, IOException {

        String URL;
        int updateCount = 0;
        // check if the user has the date from previous settings.
        Date date = settings.getChangeDate();
        if (date != null) {
            Log.d(TAG, "https://api.photoservice.example/api/v1/changes?since=" + Util.dateToServerString(date) + "&count=true");
            URL = "https://api.photoservice.example/api/v1/changes?since=" + Util.dateToServerString(date) + "&count=true";
        } else {
            // to invoke server change logic without date
            Log.d(TAG, "https://api.photoservice.example/api/v1/changes?since=" + Util.dateToServerString(new Date(1)) + "&count=true");
            URL = "https://api.photoservice.example/api/v1/changes?since=" + Util.dateToServerString(new Date(1)) + "&count=true";
        }
        // set up HTTP Get request on the server changes count.
        final HttpGet get = new HttpGet(URL);
        // Every request in this service sends the app's content and auth headers.
        get.setHeader(app.getContentHeader());
        get.setHeader(app.getAuthHeader());

        // All requests share the client supplied by TMService.
        HttpClient client = TMService.getThreadSafeClient();

        // execute the Get request.
        HttpResponse response = client.execute(get);
        Log.d(TAG, response.getStatusLine().toString());

        // get the status and entity (response) from server.
        final HttpEntity entity = response.getEntity();
        if (entity != null) {
            // get JSON string from server (changes count)
            final InputStream instream = entity.getContent();
            final String result = TMService.convertStreamToString(instream);
            Log.d(TAG, result);

            // converts the JSON string into a JSON object.
            JSONObject event = new JSONObject(result);
            
            // A response without changes_count yields 0, so no notification is shown.
            updateCount = event.optInt("changes_count", 0);
        }
        
        return updateCount;
    }

    /**
     * Fetches the job id list from the server and returns the number of jobs.
     * 
     * @throws JSONException
     * @throws IOException
     */
    private int loadAllJobs() throws JSONException, IOException {
        String URL;
        int updateCount = 0;

        // checks server for all jobs.
        URL = "https://api.photoservice.example/api/v1/jobs?id_only=true";
        // set up HTTP Get request on the server employee jobs list .
        final HttpGet get = new HttpGet(URL);
        get.setHeader(app.getContentHeader());
        get.setHeader(app.getAuthHeader());

        HttpClient client = TMService.getThreadSafeClient();
        // execute the Get request.
        HttpResponse response = client.execute(get);
        Log.d(TAG, response.getStatusLine().toString());

        // get the status and entity (response) from server.
        final HttpEntity entity = response.getEntity();
        if (entity != null) {
            // get JSON string from server (all job_ids)
            final InputStream instream = entity.getContent();
            final String result = TMService.convertStreamToString(instream);

            // The change date comes from the server's Date response header, so the next since
            // query is based on the server's clock. If that parse returns null, the device time is
            // used instead.
            Date lastModifiedDate = Util.headerStringToDate(response.getFirstHeader("Date").getValue());

            // update settings
            settings.setLastSync(new Date());
            // Settings are updated before the JSON is checked, so an error response is stored as
            // well.
            settings.setChangesJson(result);
            if (lastModifiedDate != null) {
                settings.setChangeDate(lastModifiedDate);
            } else {
                settings.setChangeDate(new Date());
            }

            Log.d(TAG, settings.getLastSync().toString());

            Log.d(TAG, result);
            // converts the JSON string into a JSON object.
            final JSONObject event = new JSONObject(result);
            if (event.has("error")) {
                if (event.getString("error").equals("unauthorized")) {
                    // Send out broadcast so mainactivity can log out.
                    Intent logInIntent = new Intent();
                    logInIntent.setAction("unauthorized");
                    logInIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(logInIntent);
                }
                Log.d(TAG, "Error: " + event.getString("error"));
            } else {
                // count the jobs returned
                final JSONArray jobArray = event.optJSONArray("jobs");
                // If both arrays are present, the job_ids length overrides the jobs length.
                final JSONArray id_only = event.optJSONArray("job_ids");
                if (jobArray != null) {
                    updateCount = jobArray.length();
                }
                if (id_only != null) {
                    updateCount = id_only.length();
                }
            }
        }
        return updateCount;
    }

    /**
     * Fetches the changes from the server, stores them in the settings and
     * returns the number of changes and deleted jobs.
     * 
     * @throws JSONException
     * @throws IOException
     */
    private int loadChanges() throws JSONException, IOException {
        String url;
        int updateCount = 0;
        // Page 1 also carries total_pages and changes_count, which drive the rest of the method.
        url = changesUrl(1);
        final HttpGet get = new HttpGet(url);
        get.setHeader(app.getContentHeader());
        get.setHeader(app.getAuthHeader());

        HttpClient client = TMService.getThreadSafeClient();

        HttpResponse response = client.execute(get);
        Log.d(TAG, response.getStatusLine().toString());

        final HttpEntity entity = response.getEntity();

        if (entity != null) {
            final InputStream instream = entity.getContent();
            final String result = TMService.convertStreamToString(instream);
            longInfo(result);
            final JSONObject event = new JSONObject(result);
            // Only the "unauthorized" error sends "unauthorized", as in loadAllJobs.
            if (event.has("error")) {
                if (event.getString("error").equals("unauthorized")) {
                    // Send out broadcast so mainactivity can log out.
                    Intent logInIntent = new Intent();
                    logInIntent.setAction("unauthorized");
                    logInIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(logInIntent);
                }
                Log.d(TAG, "Error: " + event.getString("error"));
            } else {
                // A missing tier counts as "free" and a missing total_pages as 1.
                String tier = event.optString("tier", "free");
                String ccInfo = event.optString("ccInfo", "");
                int pages = event.optInt("total_pages", 1);
                int count = event.optInt("changes_count", 0);
                FieldRep fr = app.getFieldRep();
                int authLevel = fr.getAuthLevel();
                // map the account tier to its auth level
                if (tier.equals("free")) {
                    authLevel = TMApplication.REOFREE;
                } else if (tier.equals("standard")) {
                    authLevel = TMApplication.REOLITE;
                } else if (tier.equals("professional")) {
                    authLevel = TMApplication.REOPRO;
                }
                // The field rep is saved and replaced on the application only when its level
                // actually changes.
                if (fr.getAuthLevel() != authLevel) {
                    fr.setAuthLevel(authLevel);
                    app.getSingleObjectManager().updateFieldRep(fr);
                    app.setFieldRep(fr);
                }
                if (!ccInfo.isEmpty()) {
                    app.setCcProblem(ccInfo);
                }
                // fails when the changes array is missing
                event.getJSONArray("changes");
                final JSONArray deleteArray = event.optJSONArray("deleted_jobs");

                JSONObject e;
                // Extra pages are fetched and merged into the page-1 object, so e holds every
                // change.
                if (pages > 1) {
                    e = combinePages(pages, event);
                } else {
                    e = event;
                }
                // For example, 2 deleted jobs and changes_count 5 give 2 here and 7 in the end,
                // and because the condition holds, job counters are cleared and the merged JSON is
                // stored.
                updateCount = 0;
                if (deleteArray != null) {
                    updateCount += deleteArray.length();
                }
                // When there are no changes and no deletions, the stored JSON and last sync time
                // stay untouched.
                if ((count > 0) || (updateCount > 0)) {
                    clearJobUpdates();
                    settings.setChangesJson(e.toString());
                    settings.setLastSync(new Date());
                }
                // The change count is added after the check, so it still reaches the caller when
                // only deletions were reported.
                updateCount += count;
            }

        }
        return updateCount;
    }

    /**
     * Resets every job's update counter to 0, writing only the jobs whose counter is not already
     * 0.
     */
    public void clearJobUpdates() {
        List<Job> jobs = app.getAllJobs();
        for (Job job : jobs) {
            if (job.getUpdates() != 0) {
                job.setUpdates(0);
                app.getJobManager().updateJob(job);
            }
        }
    }

    /**
     * Moves page 1's changes array out of the object, appends the changes from pages 2 through
     * pages in order, then puts the merged array back. With pages = 3, two more requests are made,
     * for pages 2 and 3.
     */
    public JSONObject combinePages(int pages, JSONObject o) throws IOException, JSONException {
        JSONArray combined = o.getJSONArray("changes");
        o.remove("changes");
        for (int i = 2; i <= pages; i++) {
            final HttpGet get = new HttpGet(changesUrl(i));
            get.setHeader(app.getContentHeader());
            get.setHeader(app.getAuthHeader());
            HttpClient client = TMService.getThreadSafeClient();
            HttpResponse response = client.execute(get);
            Log.d(TAG, "page = " + i + " status: " + response.getStatusLine().toString());
            final HttpEntity entity = response.getEntity();
            // A page with no response entity adds nothing, and the loop continues.
            if (entity != null) {
                final InputStream instream = entity.getContent();
                final String result = TMService.convertStreamToString(instream);
                longInfo(result);
                final JSONObject event = new JSONObject(result);
                // A page without a changes array throws JSONException, which abandons the whole
                // merge.
                final JSONArray jobArray = event.getJSONArray("changes");
                for (int j = 0; j < jobArray.length(); j++) {
                    combined.put(jobArray.get(j));
                }
            }
        }
        // Replaces the key removed above, so the returned object has the same shape as a single
        // page.
        o.put("changes", combined);
        return o;
    }

    /**
     * Shows nothing for zero or negative counts.
     */
    private void sendNotification(Context context, int changeNumber) {
        if (changeNumber > 0) {
            NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            Intent intent = new Intent(this, JobListActivity.class);

            Notification notification;
            // The text is singular only for exactly one update.
            if (changeNumber == 1) {
                notification = new Notification(R.drawable.ic_status, "You have " + changeNumber + " update.", System.currentTimeMillis());
                notification.setLatestEventInfo(this, "Cyprexx", "You have " + changeNumber + " update.", PendingIntent.getActivity(this, 1, intent, 0));
            } else {
                notification = new Notification(R.drawable.ic_status, "You have " + changeNumber + " updates.", System.currentTimeMillis());
                notification.setLatestEventInfo(this, "Cyprexx", "You have " + changeNumber + " updates.", PendingIntent.getActivity(this, 1, intent, 0));
            }

            // The notification disappears once tapped, and the pending intent opens the job list.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // Always uses id 0, so each new notification replaces the previous one instead of
            // stacking.
            manager.notify(0, notification);
        }
    }

    /**
     * Logs long text in pieces of at most 4000 characters, recursing on the remainder. A
     * 9000-character string logs as 4000, 4000 and 1000.
     */
    public static void longInfo(String str) {
        if (str.length() > 4000) {
            Log.d(TAG, str.substring(0, 4000));
            longInfo(str.substring(4000));
        } else
                Log.d(TAG, str);
    }
}
