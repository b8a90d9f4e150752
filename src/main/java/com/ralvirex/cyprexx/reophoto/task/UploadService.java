/*
 * Pushes locally created records to the server as a background intent worker: tasks, then job and
 * task notes, then photos, then photo notes, and finally job completion updates. Each step picks
 * the items whose server id still equals the NOSERVERID marker and posts them as UTF-8 JSON with
 * the application's content and auth headers. On a successful reply it stores the returned server
 * id through the matching manager. The order matters because later URLs and checks read ids set by
 * earlier steps: task notes use their task's server id, photo notes use their photo's, and a job
 * completes only when everything under it has an id. Progress text goes out as local broadcasts
 * and is saved in settings, and a notification follows a pass once the success flag is set.
 */
package com.ralvirex.cyprexx.reophoto.task;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ralvirex.cyprexx.R;
import com.ralvirex.cyprexx.reophoto.model.Form;
import com.ralvirex.cyprexx.reophoto.model.Job;
import com.ralvirex.cyprexx.reophoto.model.Note;
import com.ralvirex.cyprexx.reophoto.model.Photo;
import com.ralvirex.cyprexx.reophoto.model.PhotoNote;
import com.ralvirex.cyprexx.reophoto.model.TMApplication;
import com.ralvirex.cyprexx.reophoto.model.Task;
import com.ralvirex.cyprexx.reophoto.viewcontroller.JobListActivity;
import com.ralvirex.cyprexx.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one upload pass per intent; app, settings, getThreadSafeClient and convertStreamToString
 * come from the TMService superclass.
 */
public class UploadService extends TMService {

    /**
     * Extra key under which each status_update broadcast carries its progress text.
     */
    public final static String STATUS_STRING = "status_string";

    private final String TAG = "Upload Service";
    /**
     * Set by any step that stores a server result or deletes a finished job, and it decides
     * whether the completion notification is shown; nothing in this class sets it back to false.
     */
    private boolean success = false;
    
    /**
     * Static flag that is true from the moment a pass gets past the network check until its status
     * is cleared, on both the normal path and the exception path.
     */
    public static boolean isRunning = false;
    public UploadService() {
        super("UploadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // With no network the pass ends at once, and no flag, broadcast or notification is
            // touched.
            if (!Util.isNetworkAvailable(this)) {
                Log.d(TAG, "Netowrk unavaiable");
                return;
            }
            isRunning = true;
            // app is filled from the application context when it is not yet set, because every
            // step below reads managers and headers through it.
            if (app == null) {
                app = (TMApplication) getApplicationContext();
            }
            // The steps run in this order because each later one reads server ids written by the
            // earlier ones. A JSONException or IOException in any step abandons the remaining
            // steps, and their items stay pending for a later pass.
            try {
                addTasksToServer();
                addNotesToServer();
                addPhotosToServer();
                addPhotoNotesToServer();
                completeJobs();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // An empty status clears the progress text both for listeners and in saved settings.
            sendBroadcast("");
            isRunning = false;

            sendNotification(this, success);
        } catch (Exception e) {
            e.printStackTrace();
            // The pass has ended: its status is cleared as at the normal end.
            sendBroadcast("");
            isRunning = false;
        }
    }

    /**
     * Creates on the server each task that has no server id yet, with one POST per task to its
     * job's task URL, and writes the returned id back through the task manager.
     */
    public void addTasksToServer() throws JSONException, IOException {
        List<Task> tasksToCreate = new ArrayList<Task>();
        for (Task task : app.getTaskManager().getAllTasks()) {
            // Only tasks still carrying the NOSERVERID marker are sent, so tasks given an id on an
            // earlier pass are not posted again.
            if (task.getServerId() == TMApplication.NOSERVERID) {
                tasksToCreate.add(task);
            }
        }
        // The heading broadcast is skipped when nothing is pending, so an idle step leaves the
        // status text alone.
        if (tasksToCreate.size() > 0) {
            sendBroadcast("Sending Tasks...");
        }
        for (final Task task : tasksToCreate) {

            String url = createTaskUrl(task.getJob().getId());

            DefaultHttpClient httpClient = getThreadSafeClient();
            HttpPost httppost = new HttpPost(url);
            httppost.setHeader(app.getContentHeader());
            httppost.setHeader(app.getAuthHeader());

            httppost.setEntity(new ByteArrayEntity(task.toJson().toString().getBytes("UTF8")));

            Log.d(TAG, "Added task json: " + task.toJson().toString());
            HttpResponse response = httpClient.execute(httppost);
            HttpEntity httpEntity = response.getEntity();
            int responseCode = response.getStatusLine().getStatusCode();
            // Only a success code leads to parsing; otherwise the task keeps NOSERVERID and is
            // retried on the next pass.
            if (Util.isWebRequestSuccessful(responseCode)) {
                String toReturn = convertStreamToString(httpEntity.getContent());
                JSONObject newTask = new JSONObject(toReturn);
                // A success-coded body may still carry an error field, and an unauthorized error
                // is also announced to local listeners with the unauthorized action.
                if(newTask.has("error")){
                	if(newTask.getString("error").equals("unauthorized")){
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("unauthorized");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
                	}
					Log.d(TAG, "Error: " + newTask.getString("error"));

                }
                // getInt throws JSONException when the reply has no id, as an error body may, and
                // that ends the rest of the pass through the catch in onHandleIntent.
                task.setServerId(newTask.getInt("id"));
                app.getTaskManager().updateTask(task);
                Log.d(TAG, "Task successfully added: " + task.getName());
                success = true;
            }

        }
    }

    /**
     * Sends each note without a server id, using the job note URL when the note has no task and
     * the task note URL otherwise.
     */
    public void addNotesToServer() throws JSONException, IOException {
        List<Note> notesToAdd = new ArrayList<Note>();
        for (Note note : app.getNoteManager().getAllNotes()) {
            if (note.getServerId() == TMApplication.NOSERVERID) {
                notesToAdd.add(note);
            }
        }
        if (notesToAdd.size() > 0) {
            sendBroadcast("Sending Notes...");
        }
        for (Note note : notesToAdd) {

            String url;
            if (note.getTask() == null) {
                url = createJobNoteUrl(note.getJob().getId());
            } else {
                // The task note URL is built from the task's server id, which is why tasks are
                // uploaded before notes.
                url = createTaskNoteUrl(note.getJob().getId(), note.getTask().getServerId());
            }

            DefaultHttpClient httpClient = getThreadSafeClient();
            HttpPost httppost = new HttpPost(url);
            httppost.setHeader(app.getContentHeader());
            httppost.setHeader(app.getAuthHeader());

            httppost.setEntity(new ByteArrayEntity(note.toJson().toString().getBytes("UTF8")));
            Log.d(TAG, "Note url: " + url);
            HttpResponse response = httpClient.execute(httppost);
            HttpEntity httpEntity = response.getEntity();
            int responseCode = response.getStatusLine().getStatusCode();
            if (Util.isWebRequestSuccessful(responseCode)) {
                String toReturn = convertStreamToString(httpEntity.getContent());
				Log.d(TAG, "(Note) Response from server: " + toReturn);
                JSONObject jObj = new JSONObject(toReturn);
				Log.d(TAG, "getModelJson: " + toReturn);
				if (jObj.has("error")) {
					if(jObj.getString("error").equals("unauthorized")){
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("unauthorized");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
					}
					Log.d(TAG, "Error: " + jObj.getString("error"));
				}
                // The body is parsed again here only to read the id, and a reply without one
                // throws and ends the pass.
                note.setServerId(new JSONObject(toReturn).getInt("id"));
                app.getNoteManager().updateNote(note);
                Log.d(TAG, "Note successfully added: " + note.getId());
                success = true;
            }
        }
    }

    /**
     * Posts every photo that lacks a server id to the image queue endpoint, and marks it sent only
     * when the reply reports success.
     */
    public void addPhotosToServer() throws JSONException, IOException {
        List<Photo> photosToCreate = new ArrayList<Photo>();
        for (Photo photo : app.getPhotoManager().getAllPhotos()) {
            if (photo.getServerId() == TMApplication.NOSERVERID) {
                photosToCreate.add(photo);
            }
        }
        // curPhoto is 1-based and moves on after each broadcast, so three photos show (1/3), (2/3)
        // and (3/3) in turn.
        int totalPhotos = photosToCreate.size();
        int curPhoto = 1;
        if (totalPhotos > 0) {
            sendBroadcast("Sending Photos...");
        }
        for (final Photo photo : photosToCreate) {

            sendBroadcast("Sending Photos... (" + curPhoto + "/" + totalPhotos + ")");
            curPhoto += 1;
            String url = "https://upload.example/api/v1/image_queues";

            DefaultHttpClient httpClient = getThreadSafeClient();
            HttpPost httppost = new HttpPost(url);
            httppost.setHeader(app.getContentHeader());
            httppost.setHeader(app.getAuthHeader());

            // encoding the photo may run out of memory, so retry a few times
            int tries = 0;
            JSONObject photojs = null;
            boolean encodeSuccess = false;
            // Encoding is tried at most five times. An OutOfMemoryError or any exception counts as
            // one try, and after five failures photojs stays null.
            while (tries < 5 && encodeSuccess == false) {
                try {
                    photojs = photo.toJson();
                    encodeSuccess = true;
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    tries += 1;
                } catch (Exception e) {
                    e.printStackTrace();
                    tries += 1;
                }
            }

            // A photo that could not be encoded is skipped without a request and keeps NOSERVERID,
            // so it is tried again next pass and keeps its job from completing.
            if (photojs != null) {
                httppost.setEntity(new ByteArrayEntity(photojs.toString().getBytes("UTF8")));
                Log.d(TAG, photojs.toString());
                HttpResponse response = httpClient.execute(httppost);
                HttpEntity httpEntity = response.getEntity();
                int responseCode = response.getStatusLine().getStatusCode();
                // The body is read before the status check so that failed replies are logged too.
                String toReturn = convertStreamToString(httpEntity.getContent());
				Log.d(TAG, toReturn);
				if (Util.isWebRequestSuccessful(responseCode)) {
					JSONObject newPhoto = new JSONObject(toReturn);
					JSONObject jObj = new JSONObject(toReturn);
					Log.d(TAG, "getModelJson: " + toReturn);
					if (jObj.has("error")) {
						if(jObj.getString("error").equals("unauthorized")){
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("unauthorized");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
						}
						Log.d(TAG, "Error: " + jObj.getString("error"));
					}
					// The queue reply supplies no id here. The photo receives the SERVERSUCCESS
					// marker only when the reply has a success field, and otherwise stays pending.
					if (jObj.has("success")) {
						photo.setServerId(TMApplication.SERVERSUCCESS);
					}
					// updatePhoto runs for every success-coded reply, whether or not the marker
					// was set.
					app.getPhotoManager().updatePhoto(photo);
					Log.d(TAG, "Photo successfully added: " + photo.getId());
					success = true;
				}
            }

        }
    }

    /**
     * Posts each photo note without a server id to a URL built from its photo, so it relies on
     * addPhotosToServer having run first in the same pass.
     */
    public void addPhotoNotesToServer() throws JSONException, IOException {
        List<PhotoNote> photoNotesToAdd = new ArrayList<PhotoNote>();
        for (PhotoNote photoNote : app.getPhotoNoteManager().getAllPhotoNotes()) {
            if (photoNote.getServerId() == TMApplication.NOSERVERID) {
                photoNotesToAdd.add(photoNote);
            }
        }
        if (photoNotesToAdd.size() > 0) {
            sendBroadcast("Sending PhotoNotes...");
        }
        for (PhotoNote photoNote : photoNotesToAdd) {

            if (photoNote.getServerId() == TMApplication.NOSERVERID) {
                String url = createPhotoNoteUrl(photoNote.getPhoto());
				Log.d(TAG, "photonote send url: " + url);

                DefaultHttpClient httpClient = getThreadSafeClient();
                HttpPost httppost = new HttpPost(url);
                httppost.setHeader(app.getContentHeader());
                httppost.setHeader(app.getAuthHeader());

                httppost.setEntity(new ByteArrayEntity(photoNote.toJson().toString().getBytes("UTF8")));

                Log.d(TAG, photoNote.toJson().toString());
                HttpResponse response = httpClient.execute(httppost);
                HttpEntity httpEntity = response.getEntity();
                int responseCode = response.getStatusLine().getStatusCode();
                if (Util.isWebRequestSuccessful(responseCode)) {
                    String toReturn = convertStreamToString(httpEntity.getContent());
					JSONObject newPhotoNote = new JSONObject(toReturn);
                    JSONObject jObj = new JSONObject(toReturn);
					Log.d(TAG, "getModelJson: " + toReturn);
					if (jObj.has("error")) {
						if(jObj.getString("error").equals("unauthorized")){
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("unauthorized");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
						}
						Log.d(TAG, "Error: " + jObj.getString("error"));
					}
					// As with tasks and notes, a reply without an id throws JSONException and ends
					// the pass.
					photoNote.setServerId(newPhotoNote.getInt("id"));
                    app.getPhotoNoteManager().updatePhotoNote(photoNote);
                    Log.d(TAG, "PhotoNote successfully added: " + photoNote.getId());
                    success = true;
                }
            }
        }
    }

    /**
     * Finishes each job that is complete or reassigned once all its tasks, subtasks, photos, photo
     * notes and notes have server ids. Reassigned jobs are only deleted locally. Completed jobs
     * get an optional form PUT and then a status PUT, and are deleted locally when the server
     * accepts the status or answers 404.
     */
    private void completeJobs() throws JSONException, IOException {


        Collection<Job> jobArray = app.getAllJobs();

        // For each job, try to complete and if successful, delete
        Iterator<Job> iterator = jobArray.iterator();
        while (iterator.hasNext()) {

        	Job job = iterator.next();

            // mark as complete, if server receives, job is deleted from list
            if (job.getStatus()==TMApplication.COMPLETE || job.isReAssigned()) {

                // One HttpPut to the job URL is reused for the form request and for the status
                // request, each time with a new entity.
                String url = updateJobUrl(job);

                DefaultHttpClient httpClient = getThreadSafeClient();
                HttpPut httpput = new HttpPut(url);
                httpput.setHeader(app.getContentHeader());
                httpput.setHeader(app.getAuthHeader());
                JSONObject jObj = new JSONObject();

                // Starts true and is cleared by any child still carrying NOSERVERID, while later
                // children are still scanned.
                boolean readyToComplete = true;

                List<Task> curTaskList = app.getTaskManager().getTasksForJobOnly(job);
                Iterator<Task> taskIterator = curTaskList.iterator();
                while (taskIterator.hasNext()) {

                    Task curTask = taskIterator.next();
                    if (curTask.getServerId() == TMApplication.NOSERVERID) {
                        readyToComplete = false;
                        // Subtasks of an unsent task are not checked, because readiness is already
                        // false.
                        continue;

                    }

                    // Subtasks are checked one level deep, through getTasksForTask on each
                    // top-level task of the job.
                    List<Task> subTaskList = app.getTaskManager().getTasksForTask(curTask);
                    Iterator<Task> subTaskIterator = subTaskList.iterator();
                    while (subTaskIterator.hasNext()) {
                        Task curSub = subTaskIterator.next();
                        if (curSub.getServerId() == TMApplication.NOSERVERID) {
                            readyToComplete = false;
                        }
                    }

                }


                List<Photo> photoList = app.getPhotoManager().getPhotosForJob(job);
                Iterator<Photo> photoIterator = photoList.iterator();
                while (photoIterator.hasNext()) {
                    Photo curPhoto = photoIterator.next();
                    if (curPhoto.getServerId() == TMApplication.NOSERVERID) {
                        readyToComplete = false;
                        continue;

                    }

                    // Notes of an unsent photo are skipped by the continue above, and here every
                    // note of a sent photo must also have an id.
                    List<PhotoNote> photoNoteList =
                        app.getPhotoNoteManager().getAllPhotoNotesForPhoto(curPhoto);
                    Iterator<PhotoNote> photoNoteIterator = photoNoteList.iterator();
                    while (photoNoteIterator.hasNext()) {
                        PhotoNote curPhotoNote = photoNoteIterator.next();
                        if (curPhotoNote.getServerId() == TMApplication.NOSERVERID) {
                            readyToComplete = false;
                        }

                    }


                }
                
                List<Note> noteList = app.getNoteManager().getNotesForJob(job);
                Iterator<Note> noteIterator = noteList.iterator();
                while(noteIterator.hasNext()) {
                	Note curNote = noteIterator.next();
                	if(curNote.getServerId() == TMApplication.NOSERVERID) {
                		readyToComplete = false;
                	}
                	
                }




                // For example, a job with two sent tasks and one photo still at NOSERVERID is not
                // ready: it gets a notReady broadcast and is checked again next pass.
                if (readyToComplete) {
                	
                	// Once its data is uploaded, a reassigned job is dropped from the device
                	// without any request.
                	if (job.isReAssigned()) {
                        app.getJobManager().deleteJob(job);
                        success = true;
                        continue;
                	}

                	jObj.put("status", "complete");

                	JSONObject form = new JSONObject();
                	// Form data is attached only for maintenance jobs that have a form.
                	if(!app.getFormManager().getFormsForJob(job).isEmpty()) {
		                if(job.isMaintenance()) {
		                	Form tempForm = app.getFormManager().getFormsForJob(job).get(0);
		                	sendBroadcast("Sending Form...");
		                	form.put("form_data",tempForm.toJSON());
		                	Log.d(TAG, "Form JSON: " + form.toString());
		                	
		                } else {
		                	Log.d(TAG, "Job not maintenance");
		                }

                	} else {
                		Log.d(TAG, "Form is null");
                	}
                    // When form data exists it is sent in its own PUT before the status. A reply
                    // without a success code skips the status update for this job and leaves it
                    // for the next pass.
                    if (form.has("form_data")) {
                        httpput.setEntity(new ByteArrayEntity(form.toString().getBytes("UTF8")));
                        HttpResponse response = httpClient.execute(httpput);
                        int responseCode = response.getStatusLine().getStatusCode();
                        String toReturn = convertStreamToString(response.getEntity().getContent());
                        Log.d(TAG, "Form Response: " + toReturn);
                        Log.d(TAG, "Form Response Status: " + responseCode);
                        if (Util.isWebRequestSuccessful(responseCode)) {

                        } else {
                            continue;
                        }

                    }

                    Log.d(TAG, "URL: " + httpput.getURI().toString());
                    Log.d(TAG, "JSON: " + jObj.toString());
                    // The status PUT carries only the status field set to complete.
                    httpput.setEntity(new ByteArrayEntity(jObj.toString().getBytes("UTF8")));
                    HttpResponse response = httpClient.execute(httpput);
                    int responseCode = response.getStatusLine().getStatusCode();
                    if (Util.isWebRequestSuccessful(responseCode)) {
                        String toReturn = convertStreamToString(response.getEntity().getContent());
                        JSONObject jsonObject = new JSONObject(toReturn);
                        // An error body, including unauthorized, keeps the job on the device, and
                        // any other success reply deletes it locally.
                        if (jsonObject.has("error")) {
							if(jsonObject.getString("error").equals("unauthorized")){
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("unauthorized");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
							}
							Log.d(TAG, "Error: " + jsonObject.getString("error"));

                        } else {
                            app.getJobManager().deleteJob(job);
                            success = true;
                        }
                    } else {
                        // A 404 is taken to mean the job no longer exists on the server, so the
                        // local copy is deleted as well; other failure codes keep it.
                        if (responseCode == 404) {
                            app.getJobManager().deleteJob(job);
                            success = true;
                        }
                    }

                } else {
                    // Listeners receive the literal notReady status, which is also saved in
                    // settings like any other status.
                    sendBroadcast("notReady");
                }

            }


        }
    }

    /**
     * Publishes a progress string as a local status_update broadcast under STATUS_STRING. It also
     * writes the string into settings and passes them to app.updateSettings.
     */
    private void sendBroadcast(String status) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("status_update");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS_STRING, status);
        settings.setSendingString(status);
        app.updateSettings(settings);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        Log.d(TAG, "Broadcast Sent with String: " + status);
    }

    /**
     * Task creation URL, nested under the job's getId value.
     */
    private String createTaskUrl(int jobId) {
        return "https://upload.example/api/v1/jobs/" + jobId + "/tasks.json";
    }

    private String createJobNoteUrl(int jobId) {
        return "https://upload.example/api/v1/jobs/" + jobId + "/notes.json";
    }

    /**
     * Task note URL, keyed only by the task server id passed as taskId.
     */
    private String createTaskNoteUrl(int jobId, int taskId) {
        return "https://upload.example/api/v1/tasks/" + taskId + "/notes.json";
    }

    private String createTaskImageUrl(int jobId, int taskId) {
        return "https://upload.example/api/v1/tasks/" + taskId + "/images.json";
    }

    private String createJobImageUrl(int jobId) {
        return "https://upload.example/api/v1/jobs/" + jobId + "/images.json";
    }

    /**
     * A photo note path nests under the task when the photo has one and under the job otherwise.
     * For example, a task with server id 42 and a photo with server id 7 give
     * tasks/42/images/7/notes.json.
     */
    private String createPhotoNoteUrl(Photo photo) {
        String toReturn = "https://upload.example/api/v1/jobs/" + photo.getJob().getId();
        if (photo.getTask() != null) {
            toReturn = "https://upload.example/api/v1/tasks/" + photo.getTask().getServerId();
        }
        return toReturn + "/images/" + photo.getServerId() + "/notes.json";
    }

    /**
     * Job resource URL, keyed by getId, that completeJobs uses for both its PUTs.
     */
    private String updateJobUrl(Job job) {
        return "https://upload.example/api/v1/jobs/" + job.getId();
    }

    /**
     * Shows an auto-cancelling notification that opens JobListActivity, and shows nothing when the
     * flag is false.
     */
    private void sendNotification(Context context, boolean sucess) {
        if (sucess) {
            NotificationManager notificationMgr;
            notificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent notificationIntent = new Intent(this, JobListActivity.class);
            Notification notification =
                new Notification(R.drawable.ic_status, "Upload complete!",
                    System.currentTimeMillis());
            notification.setLatestEventInfo(this, "Field Photos", "Upload complete!", PendingIntent
                .getActivity(this, 1, notificationIntent, 0));
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // Notification id 0 is shared with the low-memory notice, so each replaces the other.
            notificationMgr.notify(0, notification);
        }

    }

    /**
     * Posts the low-memory interrupted notice with the same id, icon and target activity as the
     * completion notice.
     */
    private void sendIncompleteNotification(Context context) {
        NotificationManager notificationMgr;
        notificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(this, JobListActivity.class);
        Notification notification =
            new Notification(R.drawable.ic_status, "Upload interrupted.", System.currentTimeMillis());
        notification.setLatestEventInfo(this, "Field Photos", "Upload interrupted: Low memory.", PendingIntent
            .getActivity(this, 1, notificationIntent, 0));
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationMgr.notify(0, notification);
    }

    /**
     * On low memory the status is cleared and the interrupted notice is shown. The running pass is
     * not stopped here, and it may later replace that notice with its completion notice.
     */
    @Override
    public void onLowMemory() {
        sendBroadcast("");
        sendIncompleteNotification(this);
        Log.d("TAG", "Low memory");
        super.onLowMemory();
    }

}
