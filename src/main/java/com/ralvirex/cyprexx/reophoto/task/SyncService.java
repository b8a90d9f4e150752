/*
 * Applies a stored batch of server changes to the local job database, then announces the end of
 * the run and, unless told not to, starts the upload service. onHandleIntent reads the JSON saved
 * in settings and hands its four optional sections, in a fixed order, to loadJobsFromUrl,
 * deleteJobs, loadChanges and parseJobIds. Whole jobs are parsed into Job, Task, Note, Photo and
 * PhotoNote objects held in lists and written parents-first once parsing ends. Single changes
 * either patch an existing record and lower its job's pending-update count, or fetch the full
 * record by URL and insert it. Progress goes out as local broadcasts counting down from the stored
 * change number.
 */
package com.ralvirex.cyprexx.reophoto.task;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ralvirex.cyprexx.reophoto.model.Job;
import com.ralvirex.cyprexx.reophoto.model.Note;
import com.ralvirex.cyprexx.reophoto.model.Photo;
import com.ralvirex.cyprexx.reophoto.model.PhotoNote;
import com.ralvirex.cyprexx.reophoto.model.TMApplication;
import com.ralvirex.cyprexx.reophoto.model.Task;
import com.ralvirex.cyprexx.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SyncService
 * 
 * Receives an array of JSON objects representing changes to the job manager database and parses them
 * according to their type
 * 
 */
 
public class SyncService extends TMService {
    private static final String TAG = "Sync Service";
    
    /**
     * The name is handed to the TMService superclass; this service keeps no other setup of its
     * own.
     */
    public SyncService(){
        super("SyncService");
    }
	
    /**
     * This is a static flag, so it is shared by every instance and readable without one. It is set
     * at the start of a run and cleared after the upload is started, or when the run fails.
     */
    public static boolean isRunning = false;
    /**
     * Copy of the settings change number taken at the start of each run; loadChanges and
     * loadJobsFromUrl count down from it in their progress broadcasts.
     */
    private int updateNumber = 0;

    /**
     * Parses received JSON data and updates the local database
     * accordingly.
     */
    protected void onHandleIntent(Intent intent) {
        // Runs the whole sync in one pass: load settings, apply the stored changes, reset the
        // change counter, save settings, broadcast "sync_finished", then start UploadService. The
        // app and settings fields are filled only on first use, so later runs reuse the same
        // objects.
        try {
            if (app == null) {
                app = (TMApplication) getApplicationContext();
            }
            // Set after the app is obtained but before any parsing; both the normal end and the
            // outer catch clear it again, so a failed run does not leave it stuck at true.
            isRunning = true;
            if (settings == null) {
                settings = app.getSettings();
            }
            // Read before any section runs, because the counter is reset to 0 further down and the
            // progress broadcasts need the starting value.
            updateNumber = settings.getChangeNumber();
            if (settings.getChangesJson() != null) {
                try {
                    JSONObject json = new JSONObject(settings.getChangesJson());
                    // Cleared on the settings object before any section is processed, and written
                    // back with the zeroed change number by app.updateSettings below, so the same
                    // payload is not picked up by the next run.
                    settings.setChangesJson(null);

                    // optJSONArray returns null when a key is missing or not an array, so any of
                    // the four sections may be absent and is then skipped.
                    JSONArray jobArray = json.optJSONArray("jobs");
                    JSONArray changeArray = json.optJSONArray("changes");
                    JSONArray deletedArray = json.optJSONArray("deleted_jobs");
                    JSONArray jobIdsArray = json.optJSONArray("job_ids");

                    // The sections run in this order: new jobs, deleted jobs, individual changes,
                    // job ids. Because changes run after deletions, a change batch overwrites the
                    // change date that the deletion step sets.
                    if (jobArray != null) {
                        Log.d(TAG, "Loading "+jobArray.length()+" jobs!");
                        loadJobsFromUrl(jobArray);
                    }
                    if (deletedArray != null){ //Jobs deleted on server
                        deleteJobs(deletedArray);
                        Date date = settings.getLastSync();
                        // The last sync time plus one millisecond becomes the change date, so the
                        // next request starts just after that sync; for example a last sync at
                        // t=1000 ms gives a change date of 1001 ms.
                        date.setTime(date.getTime() + 1);
                        settings.setChangeDate(date);
                    }
                    if (changeArray != null) { //Individual model updates
                        Log.d(TAG, "Loading " + changeArray.length() + " changes!");
                        longInfo(changeArray.toString());
                        loadChanges(changeArray);
                    }
                    if (jobIdsArray != null) {
                        Log.d(TAG, "Loading " + jobIdsArray.length() + "jobs");
                        parseJobIds(jobIdsArray);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The pending change count is zeroed whether or not every section succeeded.
            settings.setChangeNumber(0);
            app.updateSettings(settings);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("sync_finished");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The NO_UPLOAD flag is copied onto the finish broadcast so receivers can tell that no
            // upload will follow.
            if(intent.hasExtra("NO_UPLOAD")) {
            	broadcastIntent.putExtra("NO_UPLOAD", true);
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
            
            //Initiate upload process
            if(!intent.hasExtra("NO_UPLOAD")) {
            	Intent i = new Intent(this, UploadService.class);
            	startService(i); 
            }
            isRunning = false;
        } catch (Exception e) {
            e.printStackTrace();
            isRunning = false;
        }
    }

	/**
	 * Fallback Job loader
	 * 
	 * @param jobArray
	 * @throws JSONException
	 */

    private void loadJobs(JSONArray jobArray) throws JSONException {
        // Parses jobs whose full JSON is already at hand; in this class only ownershipChange calls
        // it. Every object is built into the lists first and nothing is written until the loops
        // end, so a JSONException from a missing key anywhere in the batch leaves the database
        // untouched.
        List<Job> newJobs = new ArrayList<Job>();
        List<Task> newTasks = new ArrayList<Task>();
        List<Task> newSubTasks = new ArrayList<Task>();
        List<Note> newNotes = new ArrayList<Note>();
        List<Photo> newPhotos = new ArrayList<Photo>();
        List<PhotoNote> newPhotoNotes = new ArrayList<PhotoNote>();
        for (int i = 0; i < jobArray.length(); i++) {
            JSONObject thisJob = jobArray.getJSONObject(i);
            Job newJob = jsonToJob(thisJob);
            // jsonToJob returns null for a job whose status is "complete"; that job's tasks, notes
            // and photos are skipped with it.
            if (newJob != null) { //Job is valid
                newJobs.add(newJob);
                // Each job must carry "tasks", "notes" and "images" arrays, each task "subtasks",
                // "notes" and "images", and each photo "notes"; getJSONArray throws if any is
                // missing, even when it would be empty.
                JSONArray taskArray = thisJob.getJSONArray("tasks");
                for (int j = 0; j < taskArray.length(); j++) {
                    JSONObject thisTask = taskArray.getJSONObject(j);
                    Task newTask = jsonToTask(thisTask, newJob); 
                    newTasks.add(newTask);
                    JSONArray subTaskArray = thisTask.getJSONArray("subtasks");
                    for (int k = 0; k < subTaskArray.length(); k++) {
                        JSONObject thisSubTask = subTaskArray.getJSONObject(k);
                        // Subtasks get both the job and their parent task, and their notes and
                        // photos are attached to the subtask rather than the top-level task.
                        Task newSubTask = jsonToTask(thisSubTask, newJob, newTask);
                        newSubTasks.add(newSubTask);
                        JSONArray noteArray = thisSubTask.getJSONArray("notes");
                        JSONArray photoArray = thisSubTask.getJSONArray("images");
                        for(int l = 0; l < noteArray.length(); l++) {
                        	JSONObject thisNote = noteArray.getJSONObject(l);
                        	Note newNote = jsonToNote(thisNote, newJob, newSubTask);
                        	newNotes.add(newNote);
                        }
                        for(int m = 0; m < photoArray.length(); m++) {
                        	JSONObject thisPhoto = photoArray.getJSONObject(m);
                        	Photo newPhoto = jsonToPhoto(thisPhoto, newJob, newSubTask);
                        	newPhotos.add(newPhoto);
                        	JSONArray photoNoteArray = thisPhoto.getJSONArray("notes");
                        	for(int n = 0; n < photoNoteArray.length(); n++) {
                        		JSONObject thisPhotoNote = photoNoteArray.getJSONObject(n);
                        		PhotoNote newPhotoNote = jsonToPhotoNote(thisPhotoNote, newPhoto);
                        		newPhotoNotes.add(newPhotoNote);
                        	}
                        }
                    }
                    JSONArray noteArray = thisTask.getJSONArray("notes");
                    JSONArray photoArray = thisTask.getJSONArray("images");
                    for(int l = 0; l < noteArray.length(); l++) {
                    	JSONObject thisNote = noteArray.getJSONObject(l);
                    	Note newNote = jsonToNote(thisNote, newJob, newTask);
                    	newNotes.add(newNote);
                    }
                    for(int m = 0; m < photoArray.length(); m++) {
                    	JSONObject thisPhoto = photoArray.getJSONObject(m);
                    	Photo newPhoto = jsonToPhoto(thisPhoto, newJob, newTask);
                    	newPhotos.add(newPhoto);
                    	JSONArray photoNoteArray = thisPhoto.getJSONArray("notes");
                    	for(int n = 0; n < photoNoteArray.length(); n++) {
                    		JSONObject thisPhotoNote = photoNoteArray.getJSONObject(n);
                    		PhotoNote newPhotoNote = jsonToPhotoNote(thisPhotoNote, newPhoto);
                    		newPhotoNotes.add(newPhotoNote);
                    	}
                    }
                }
                // Notes and photos listed directly on the job are built with the job alone, with
                // no task link.
                JSONArray noteArray = thisJob.getJSONArray("notes");
                JSONArray photoArray = thisJob.getJSONArray("images");
                for(int l = 0; l < noteArray.length(); l++) {
                	JSONObject thisNote = noteArray.getJSONObject(l);
                	Note newNote = jsonToNote(thisNote, newJob);
                	newNotes.add(newNote);
                }
                for(int m = 0; m < photoArray.length(); m++) {
                	JSONObject thisPhoto = photoArray.getJSONObject(m);
                	Photo newPhoto = jsonToPhoto(thisPhoto, newJob);
                	newPhotos.add(newPhoto);
                	JSONArray photoNoteArray = thisPhoto.getJSONArray("notes");
                	for(int n = 0; n < photoNoteArray.length(); n++) {
                		JSONObject thisPhotoNote = photoNoteArray.getJSONObject(n);
                		PhotoNote newPhotoNote = jsonToPhotoNote(thisPhotoNote, newPhoto);
                		newPhotoNotes.add(newPhotoNote);
                	}
                }
            }
        }
        // Inserted parents first: jobs, then top-level tasks before subtasks, then notes and
        // photos, and photo notes last, so each child's parent has already been added.
        addJobsToDatabase(newJobs);
        addTasksToDatabase(newTasks);
        addTasksToDatabase(newSubTasks);
        addNotesToDatabase(newNotes);
        addPhotosToDatabase(newPhotos);
        addPhotoNotesToDatabase(newPhotoNotes);
    }
    
	/**
	 * Parses the array of changes sent from the server
	 * 
	 * @param changeArray
	 * @throws JSONException
	 * @throws IOException
	 */

    private void loadChanges(JSONArray changeArray) throws JSONException,
            IOException {
        // Local counter so each processed change lowers the progress number by one; with
        // updateNumber 3 and three changes the broadcasts carry 2, 1 and 0.
        int localUpdate = updateNumber;
    	// Walks the array from the last entry to the first, so entry 0 is applied last.
    	for (int i = changeArray.length()-1; i >= 0; i--) { 
            JSONObject thisChange = changeArray.getJSONObject(i);
            // Only entry 0, the last one applied, sets the change date: its "date" plus one
            // millisecond, replacing any date set by the deletion step.
            if(i==0) {
            	String s = thisChange.optString("date");
            	Date date = Util.serverStringToDate(s);
            	// A missing or unparseable date falls back to the current time before the
            	// millisecond is added.
            	if(date == null) {
            		date = new Date();
            	}
            	date.setTime(date.getTime() + 1);
            	settings.setChangeDate(date);
            }
            // Each change must have an "object" holding a "modifications" object; without either,
            // getJSONObject throws and the rest of the batch is abandoned.
            JSONObject changedModel = thisChange.getJSONObject("object");
            JSONObject modelMods = changedModel.getJSONObject("modifications");
            // The number of modified keys picks the path: more than zero patches an existing
            // record, zero means the record is new and its full JSON is fetched from the server.
            int mods = modelMods.length();
            if (changedModel.optString("type").equals("Job")) { //Parse Job Changes
                if (mods > 0) {
                    // Updates to records that are not stored locally are silently ignored.
                    Job job = app.getJobManager().getJobWithId(changedModel.getInt("id"));
                    if (job != null) {
                        updateJob(modelMods, job);
                    }
                } else { //Create new Job
                    JSONObject jobJson;
                    String url = app.getJobUrl(changedModel.getInt("id"));
                    Log.d(TAG, "job url: "+url);
                    jobJson = getModelJson(url);
                    if (jobJson != null) {
                        Job job = jsonToJob(jobJson.getJSONObject("job"));
                        // A complete job parses to null and is skipped, as in loadJobs.
                        if (job != null) {
                            app.getJobManager().addJob(job);
                            app.createCyprexxForm(job);
                        }
                    }
                }	
            } else if (changedModel.optString("type").equals("Task")) { //Parse Task Changes
                if (mods > 0) {
                    Task task = app.getTaskManager().getTaskWithServerId(changedModel.getInt("id"));
                    if (task != null) {
                        updateTask(modelMods, task);
                    }
                } else { //Create new Task
                    Task task;
                    JSONObject taskJson;
                    String url = app.getTaskUrl(changedModel.getInt("id"));
                    taskJson = getModelJson(url);
                    if (taskJson != null) {
                    	// A new task becomes a subtask only when parent_type is "task" in any
                    	// letter case and that parent is already stored locally; otherwise it is
                    	// added as a top-level task of the job named by job_id.
                    	if(changedModel.optString("parent_type").toLowerCase().equals("task")) {
                            		Task parentTask = app.getTaskManager().getTaskWithServerId(changedModel.getInt("parent_id"));
                            		if(parentTask != null) {
                                		task = jsonToTask(taskJson.getJSONObject("task"), app.getJobManager().getJobWithId(changedModel.getInt("job_id")), parentTask);
                            		} else {
                            			task = jsonToTask(taskJson.getJSONObject("task"), app.getJobManager().getJobWithId(changedModel.getInt("job_id")));
                            		}
                    	} else {
                    		task = jsonToTask(taskJson.getJSONObject("task"), app.getJobManager().getJobWithId(changedModel.getInt("job_id")));
                    	}
                        // Creating a record counts as one update, so the owning job's
                        // pending-update count drops by 1 and the job is saved again.
                        app.getTaskManager().addTask(task);
                        Job job = task.getJob();
                        job.subtractUpdates(1);
                        app.getJobManager().updateJob(job);
                    }
                }
            } else if(changedModel.optString("type").equals("Note")) { //Parse Note Changes
            	if(mods > 0) {
            		Note note = app.getNoteManager().getNoteWithServerId(changedModel.getInt("id"));
            		if(note != null) {
            			updateNote(modelMods, note);
            		}
            	} else { //Create new Note
            		JSONObject noteJson;
            		String url = app.getNoteUrl(changedModel.getInt("id"));
            		noteJson = getModelJson(url);
            		if(noteJson != null) {
            			// Unlike the job, task and image paths, the fetched note body is passed to
            			// jsonToNote as it is, so its "text" and "id" are read from the top level
            			// of the response.
            			Note note = jsonToNote(noteJson, app.getJobManager().getJobWithId(changedModel.getInt("job_id")));
            			app.getNoteManager().addNote(note);
            			Job job = note.getJob();
                        job.subtractUpdates(1);
                        app.getJobManager().updateJob(job);
            		}
            	}
            } else if(changedModel.optString("type").equals("Image")) { //Parse Photo Changes
            	if(mods > 0) {
            		Photo photo = app.getPhotoManager().getPhotoWithServerId(changedModel.getInt("id"));
            		if(photo != null) {
            			updatePhoto(modelMods, photo);
            		}
            	} else { //Create new Photo
            		JSONObject photoJson;
            		String url = app.getPhotoUrl(changedModel.getInt("id"));
            		photoJson = getModelJson(url);
            		if(photoJson != null) {
            			// Fetched images sit under the key "image" and are attached to the job
            			// only, never to a task.
            			Photo photo = jsonToPhoto(photoJson.getJSONObject("image"), app.getJobManager().getJobWithId(changedModel.getInt("job_id")));
            			app.getPhotoManager().addPhoto(photo);
            			Job job = photo.getJob();
                        job.subtractUpdates(1);
                        app.getJobManager().updateJob(job);
            		}
            	}
            } else if(changedModel.optString("type").equals("PhotoNote")) { //Parse PhotoNote Changes
            	if(mods > 0) {
            		PhotoNote photoNote = app.getPhotoNoteManager().getPhotoNoteWithServerId(changedModel.getInt("id"));
            		if(photoNote != null) {
            			updatePhotoNote(modelMods, photoNote);
            		}
            	} else { //Create new PhotoNote
            		JSONObject photoNoteJson;
            		String url = app.getPhotoNoteUrl(changedModel.getInt("id"));
            		photoNoteJson = getModelJson(url);
            		if(photoNoteJson != null) {
            			// The parent photo is looked up by parent_id, and the fetched body is read
            			// at its top level like a note.
            			PhotoNote photoNote = jsonToPhotoNote(photoNoteJson, 
            					app.getPhotoManager().getPhotoWithServerId(changedModel.getInt("parent_id")));
            			app.getPhotoNoteManager().addPhotoNote(photoNote);
            			Job job = photoNote.getPhoto().getJob();
                        job.subtractUpdates(1);
                        app.getJobManager().updateJob(job);
            		}
            	}
            } else if(changedModel.optString("type").equals("JobOwnership")) { //Job assignment changes
            	// A complete status, or an "activate" modification that is false, goes to
            	// reassignJob; an absent "activate" counts as true. Any other ownership change
            	// reloads the whole job.
            	if(changedModel.getString("status").equals("complete") || !modelMods.optBoolean("activate", true)){
            		reassignJob(modelMods, changedModel);
            	} else {
            		ownershipChange(changedModel.getInt("job_id"));
            	}
            } 
            // A progress broadcast is sent for every entry, including types that match none of the
            // branches above.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("update_received");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localUpdate--;
            broadcastIntent.putExtra("changeNum", localUpdate);
            broadcastIntent.putExtra("progress", true);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        }
    }

	/**
	 * Handle job reassignments
	 * 
	 * @param modelMods
	 * @param changedModel
	 * @throws JSONException
	 */

	private void reassignJob(JSONObject modelMods, JSONObject changedModel) throws JSONException {
		// Acts only if the modifications are non-empty and either set status to "complete" or
		// contain "activate". For example, a change whose own status is "complete" but whose
		// modifications are empty does nothing here.
		if(modelMods.length() > 0 && (modelMods.optString("status").equals("complete") || modelMods.has("activate"))) {
			Job job = app.getJobManager().getJobWithId(changedModel.getInt("job_id"));
			// The reassigned flag makes this a one-time step, so a repeated change neither
			// completes the job again nor sends a second "job_complete" broadcast.
			if(job != null && !job.isReAssigned()) {
				job.setReAssigned(true);
				job.setStatus(TMApplication.COMPLETE);
				app.getJobManager().updateJob(job);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("job_complete");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("jobName", job.getName());
				LocalBroadcastManager.getInstance(SyncService.this).sendBroadcast(broadcastIntent);
				// If the reassigned job is the one currently open, the current job, task and photo
				// are all cleared so the screens stop using it.
				if(app.getCurrentJob() != null && job.getId() == app.getCurrentJob().getId()) {
					app.clearCurrentJob();
					app.clearCurrentTask();
					app.clearCurrentPhoto();
				}
			}
		}
	}

	/**
	 * Alternate job parser used when a URI is included in the object
	 * 
	 * @param jobArray
	 * @throws JSONException
	 * @throws IOException
	 */

	private void loadJobsFromUrl(JSONArray jobArray) throws JSONException, IOException {
		// Like loadJobs, but each entry supplies a "url" and the job is fetched from it first. The
		// parsed objects are still held in lists and written only after every entry has been
		// handled.
		List<Job> newJobs = new ArrayList<Job>();
		List<Task> newTasks = new ArrayList<Task>();
		List<Task> newSubTasks = new ArrayList<Task>();
		List<Note> newNotes = new ArrayList<Note>();
		List<Photo> newPhotos = new ArrayList<Photo>();
		List<PhotoNote> newPhotoNotes = new ArrayList<PhotoNote>();
		for(int i = 0; i < jobArray.length(); i++) {
			// Each entry must have a "url". The fetched body holds the job under the key "job". With
			// no network or no body there is nothing to load for the entry, and it is skipped.
			JSONObject fetched = getModelJson(jobArray.getJSONObject(i).getString("url"));
			if (fetched == null) {
				continue;
			}
			// jsonToJob returns null for a job whose status is "complete", so such a job is
			// skipped along with its tasks, notes and photos.
			JSONObject thisJob = fetched.getJSONObject("job");
			Job newJob = jsonToJob(thisJob);
			if(newJob != null) { //Job is valid
				newJobs.add(newJob);
				JSONArray taskArray = thisJob.getJSONArray("tasks");
				for(int j = 0; j < taskArray.length(); j++) {
					JSONObject thisTask = taskArray.getJSONObject(j);
					Task newTask = jsonToTask(thisTask, newJob); 
					newTasks.add(newTask);
					JSONArray subTaskArray = thisTask.getJSONArray("subtasks");
					for(int k = 0; k < subTaskArray.length(); k++) {
						JSONObject thisSubTask = subTaskArray.getJSONObject(k);
						Task newSubTask = jsonToTask(thisSubTask, newJob, newTask);
						newSubTasks.add(newSubTask);
						JSONArray noteArray = thisSubTask.getJSONArray("notes");
						JSONArray photoArray = thisSubTask.getJSONArray("images");
						for(int l = 0; l < noteArray.length(); l++) {
							JSONObject thisNote = noteArray.getJSONObject(l);
							Note newNote = jsonToNote(thisNote, newJob, newSubTask);
							newNotes.add(newNote);
						}
						for(int m = 0; m < photoArray.length(); m++) {
							JSONObject thisPhoto = photoArray.getJSONObject(m);
							Photo newPhoto = jsonToPhoto(thisPhoto, newJob, newSubTask);
							newPhotos.add(newPhoto);
							JSONArray photoNoteArray = thisPhoto.getJSONArray("notes");
							for(int n = 0; n < photoNoteArray.length(); n++) {
								JSONObject thisPhotoNote = photoNoteArray.getJSONObject(n);
								PhotoNote newPhotoNote = jsonToPhotoNote(thisPhotoNote, newPhoto);
								newPhotoNotes.add(newPhotoNote);
							}
						}
					}
					JSONArray noteArray = thisTask.getJSONArray("notes");
					JSONArray photoArray = thisTask.getJSONArray("images");
					for(int l = 0; l < noteArray.length(); l++) {
						JSONObject thisNote = noteArray.getJSONObject(l);
						Note newNote = jsonToNote(thisNote, newJob, newTask);
						newNotes.add(newNote);
					}
					for(int m = 0; m < photoArray.length(); m++) {
						JSONObject thisPhoto = photoArray.getJSONObject(m);
						Photo newPhoto = jsonToPhoto(thisPhoto, newJob, newTask);
						newPhotos.add(newPhoto);
						JSONArray photoNoteArray = thisPhoto.getJSONArray("notes");
						for(int n = 0; n < photoNoteArray.length(); n++) {
							JSONObject thisPhotoNote = photoNoteArray.getJSONObject(n);
							PhotoNote newPhotoNote = jsonToPhotoNote(thisPhotoNote, newPhoto);
							newPhotoNotes.add(newPhotoNote);
						}
					}
				}
				JSONArray noteArray = thisJob.getJSONArray("notes");
				JSONArray photoArray = thisJob.getJSONArray("images");
				for(int l = 0; l < noteArray.length(); l++) {
					JSONObject thisNote = noteArray.getJSONObject(l);
					Note newNote = jsonToNote(thisNote, newJob);
					newNotes.add(newNote);
				}
				for(int m = 0; m < photoArray.length(); m++) {
					JSONObject thisPhoto = photoArray.getJSONObject(m);
					Photo newPhoto = jsonToPhoto(thisPhoto, newJob);
					newPhotos.add(newPhoto);
					JSONArray photoNoteArray = thisPhoto.getJSONArray("notes");
					for(int n = 0; n < photoNoteArray.length(); n++) {
						JSONObject thisPhotoNote = photoNoteArray.getJSONObject(n);
						PhotoNote newPhotoNote = jsonToPhotoNote(thisPhotoNote, newPhoto);
						newPhotoNotes.add(newPhotoNote);
					}
				}
			}
			// One progress broadcast per entry; an entry skipped by the continue above sends none.
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("update_received");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The progress number counts down from updateNumber by entry position: with
			// updateNumber 5 the entries report 4, 3, 2, 1, 0. parseJobIds reuses this method, so
			// its count also starts from updateNumber.
			broadcastIntent.putExtra("changeNum", updateNumber-(i+1));
			broadcastIntent.putExtra("progress", true);
			LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
		}
		// Same parent-first insert order as loadJobs: jobs, tasks, subtasks, notes, photos, photo
		// notes.
		addJobsToDatabase(newJobs);
		addTasksToDatabase(newTasks);
		addTasksToDatabase(newSubTasks);
		addNotesToDatabase(newNotes);
		addPhotosToDatabase(newPhotos);
		addPhotoNotesToDatabase(newPhotoNotes);
	}

    /**
     * Deletes Jobs from the local database that have been removed from the server
     * 
     * @param deletedJobs
     */

    public void deleteJobs(JSONArray deletedJobs) {
        // Takes an array of server job ids. optInt gives 0 for an entry that is not a number, and
        // an id with no local job is ignored.
        ArrayList<Integer> jobIds = new ArrayList<Integer>();
        for(int i = 0; i < deletedJobs.length(); i++) {
            jobIds.add(deletedJobs.optInt(i));
        }
        Log.d(TAG, "Jobs to be deleted:" + jobIds.size());
        for(Integer i : jobIds) {
            Job job = app.getJobManager().getJobWithId(i);
            if(job != null) {
                // Each deleted job is announced with the same "job_complete" broadcast used for
                // completed jobs, sent before the job is removed.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("job_complete");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("jobName", job.getName());
                LocalBroadcastManager.getInstance(SyncService.this).sendBroadcast(broadcastIntent);
                // The current job, task and photo are cleared before deletion when the deleted job
                // is the one currently open.
                if(app.getCurrentJob() != null && job.getId() == app.getCurrentJob().getId()) {
                	app.clearCurrentJob();
                	app.clearCurrentTask();
                	app.clearCurrentPhoto();
                }
                app.getJobManager().deleteJob(job);
            }
        }
    }

    /**
     * Adds all new Jobs to the local database
     * 
     * @param newJobs
     */

    private void addJobsToDatabase(List<Job> newJobs) {
        // Besides adding each job, the application is asked to create that job's form, which
        // matches the create path in loadChanges.
        if (newJobs.size() > 0) {
            for (Job job : newJobs) {
                app.getJobManager().addJob(job);
                app.createCyprexxForm(job);
            }
        }
    }
    
    /**
     * Adds all new Tasks to the local database
     * 
     * @param newTasks
     */

    private void addTasksToDatabase(List<Task> newTasks) {
        // Used twice per batch, first for top-level tasks and then for subtasks, so parent tasks
        // are stored before their children.
        if (newTasks.size() > 0) {
            for (Task task : newTasks) {
                app.getTaskManager().addTask(task);
            }
        }    
    }

    /**
     * Adds all new Notes to the local database
     * 
     * @param newNotes
     */

    private void addNotesToDatabase(List<Note> newNotes) {
        // Adds notes one by one through the note manager; an empty list makes no calls.
        if(newNotes.size() > 0) {
            for(Note note : newNotes) {
                app.getNoteManager().addNote(note);
            }
        }
    }
    
    /**
     * Adds all new Photos to the local database
     * 
     * @param newPhotos
     */

    private void addPhotosToDatabase(List<Photo> newPhotos) {
        // Adds photos one by one through the photo manager; their photo notes are added afterwards
        // by a separate call.
        if(newPhotos.size() > 0) {
            for(Photo photo : newPhotos) {
                app.getPhotoManager().addPhoto(photo);
            }
        }
    }

    /**
     * Adds all new PhotoNotes to the local database
     * 
     * @param newPhotoNotes
     */

    private void addPhotoNotesToDatabase(List<PhotoNote> newPhotoNotes) {
        // Called last in each batch, after the photos these notes point to have been added.
        if(newPhotoNotes.size() > 0) {
            for(PhotoNote photoNote : newPhotoNotes) {
                app.getPhotoNoteManager().addPhotoNote(photoNote);
            }
        }
    }

    /**
     * Parse a single Job object from JSONObject
     * 
     * @param jsonJob
     * @return the parsed Job, or null if the job is complete
     * @throws JSONException
     */

    private Job jsonToJob(JSONObject jsonJob) throws JSONException {
        // Returns null for a job whose status is "complete". Any other status yields a Job:
        // "accepted" maps to ACCEPTED and every other value, including a missing one, maps to
        // PENDING.
        Job job = null;
        if (!jsonJob.optString("status").equals("complete")) { //Job has not been completed
            JSONObject jobAddress = jsonJob.getJSONObject("address");
            int status = TMApplication.PENDING;
            if (jsonJob.optString("status").equals("accepted")) {
                status = TMApplication.ACCEPTED;
            } 
            // The address object and the postal, id, title, address1, city, state and due_date
            // values are required; getJSONObject, getString or getInt throws if any is missing.
            String zip = jobAddress.getString("postal");
            job = new Job(jsonJob.getInt("id"), jsonJob.getString("title"),
                    jobAddress.getString("address1"),
                    jobAddress.getString("city"),
                    jobAddress.getString("state"), zip,
                    jsonJob.optString("contractor_note","No note."), 
                    Util.jobStringToDate(jsonJob.getString("due_date")), status);
            // optString yields an empty string when address2 is absent, so only the literal text
            // "null" is skipped; a missing address2 is stored as empty.
            if (!jobAddress.optString("address2").equals("null")) {
                job.setAddress2(jobAddress.optString("address2"));
            }
            Log.d(TAG, job.toString());
            if(job.getContractorNote().equals("null")) { //Server may send the string "null"
                job.setContractorNote("No note.");
            }
            // bid and qc are matched case-sensitively and exclude each other, while maintenance
            // and preservation are lowercased first; so "Maintenance" sets the maintenance flag
            // and network, but "Bid" sets no flag.
            if (jsonJob.optString("job_type").equals("bid")) {
                job.setBid(true);
            } else if(jsonJob.optString("job_type").equals("qc")) {
            	job.setQC(true);
            }
            if(jsonJob.optString("job_type").toLowerCase().equals("maintenance")) {
            	job.setMaintenance(true);
            }
            // Both maintenance and preservation jobs get the CYPREXX_CONNECT network value; other
            // job types keep whatever network the Job constructor gives them.
            if(jsonJob.optString("job_type").toLowerCase().equals("maintenance")
            		|| jsonJob.optString("job_type").toLowerCase().equals("preservation")) {
            	job.setNetwork(TMApplication.CYPREXX_CONNECT);
            }
        }
        return job;
    }

    /**
     * Parse Tasks from JSONObjects
     * 
     * @param jsonTask
     * @param parentJob
     * @throws JSONException
     */

    private Task jsonToTask(JSONObject jsonTask, Job parentJob) throws JSONException {
        // Every parsed task starts as ACCEPTED, whatever status the server sends; "description"
        // becomes the name and "id" the server id.
        Task newTask = new Task(TMApplication.ACCEPTED, jsonTask.getString("description"), parentJob);
        newTask.setServerId(jsonTask.getInt("id"));
        Log.d(TAG, newTask.toString());
        return newTask;
    }
    
    /**
     * Parse Subtasks from JSONObjects
     * 
     * @param jsonTask
     * @param parentJob
     * @param parentTask
     * @throws JSONException
     */

    private Task jsonToTask(JSONObject jsonTask, Job parentJob, Task parentTask) throws JSONException {
        // Same as the two-argument version, plus the link to the parent task that marks it as a
        // subtask.
        Task newTask = new Task(TMApplication.ACCEPTED, jsonTask.getString("description"), parentJob);
        newTask.setServerId(jsonTask.getInt("id"));
        newTask.setParentTask(parentTask);
        Log.d(TAG, newTask.toString());
        return newTask;
    }

    /**
     * Parse Notes from JSONObjects
     * 
     * @param jsonNote
     * @param parentJob
     * @throws JSONException
     */

    private Note jsonToNote(JSONObject jsonNote, Job parentJob) throws JSONException {
    	// The note's date is the moment of parsing, not a server time; only "text" and "id" are
    	// read.
    	Note newNote = new Note(new Date(), jsonNote.getString("text"), parentJob);
    	newNote.setServerId(jsonNote.getInt("id"));
    	return newNote;
    }
    
    /**
     * Parse subtask notes from JSONObjects
     * 
     * @param jsonNote
     * @param parentJob
     * @param parentTask
     * @throws JSONException
     */

    private Note jsonToNote(JSONObject jsonNote, Job parentJob, Task parentTask) throws JSONException {
    	// Same as the two-argument version, plus the link to the task or subtask it belongs to.
    	Note newNote = new Note(new Date(), jsonNote.getString("text"), parentJob);
    	newNote.setServerId(jsonNote.getInt("id"));
    	newNote.setTask(parentTask);
    	return newNote;
    }

    /**
     * Parse Photo from JSONObjects
     * 
     * @param jsonPhoto
     * @param parentJob
     * @throws JSONException
     */

    private Photo jsonToPhoto(JSONObject jsonPhoto, Job parentJob) throws JSONException {
    	// Defaults to BEFORE and changes only for a category of exactly "during" or "after"; the
    	// second constructor argument is the current time as text.
    	Photo newPhoto = new Photo(TMApplication.BEFORE, new Date().toString(), parentJob);
    	if(jsonPhoto.has("category")) {
    		if(jsonPhoto.getString("category").equals("during")) {
    			newPhoto.setType(TMApplication.DURING);
    		} else if(jsonPhoto.getString("category").equals("after")) {
    			newPhoto.setType(TMApplication.AFTER);
    		}
    	}
    	// image_url, id and title are required; title becomes the stored filename.
    	newPhoto.setUrl(jsonPhoto.getString("image_url"));
    	newPhoto.setServerId(jsonPhoto.getInt("id"));
    	newPhoto.setFilename(jsonPhoto.getString("title"));
    	return newPhoto;
    }
    
    /**
     * Parse Subtask Photos from JSONObjects
     * 
     * @param jsonPhoto
     * @param parentJob
     * @param parentTask
     * @throws JSONException
     */

    private Photo jsonToPhoto(JSONObject jsonPhoto, Job parentJob, Task parentTask) throws JSONException {
    	// Same parsing as the two-argument version, and the photo is also tied to its task or
    	// subtask.
    	Photo newPhoto = new Photo(TMApplication.BEFORE, new Date().toString(), parentJob);
    	if(jsonPhoto.has("category")) {
    		if(jsonPhoto.getString("category").equals("during")) {
    			newPhoto.setType(TMApplication.DURING);
    		} else if(jsonPhoto.getString("category").equals("after")) {
    			newPhoto.setType(TMApplication.AFTER);
    		}
    	}
    	newPhoto.setUrl(jsonPhoto.getString("image_url"));
    	newPhoto.setServerId(jsonPhoto.getInt("id"));
    	newPhoto.setFilename(jsonPhoto.getString("title"));
    	newPhoto.setTask(parentTask);
    	return newPhoto;
    }

    /**
     * Parse PhotoNote objects from JSONObjects
     * 
     * @param jsonPhotoNote
     * @param parentPhoto
     * @throws JSONException
     */

    private PhotoNote jsonToPhotoNote(JSONObject jsonPhotoNote, Photo parentPhoto) throws JSONException {
    	// Starts with the same value used for "red", so an unknown color name also ends up with
    	// it; blue and green come from application constants.
    	int color = 0xffcc0022;
		if(jsonPhotoNote.getString("color").equals("red")) {
			color = 0xffcc0022;
		} else if(jsonPhotoNote.getString("color").equals("blue")) {
			color = TMApplication.REOBLUE;
		} else if(jsonPhotoNote.getString("color").equals("yellow")) {
			color = 0xffffff11;
		} else if(jsonPhotoNote.getString("color").equals("green")) {
			color = TMApplication.REOGREEN;
		}
		// Position and size arrive as percentages in strings and are stored as fractions: "x":"25"
		// becomes 0.25 and "w":"50" becomes 0.5.
		PhotoNote newPhotoNote = new PhotoNote(
				jsonPhotoNote.getString("note"),
				color, 
				Float.parseFloat(jsonPhotoNote.getString("x"))/100,
				Float.parseFloat(jsonPhotoNote.getString("y"))/100,
				Float.parseFloat(jsonPhotoNote.getString("w"))/100,
				Float.parseFloat(jsonPhotoNote.getString("h"))/100,
				parentPhoto);
		newPhotoNote.setServerId(jsonPhotoNote.getInt("id"));
		return newPhotoNote;
    }

    /**
     * Update Job information from server
     * 
     * @param mods
     * @param job
     * @throws JSONException
     */

    private void updateJob(JSONObject mods, Job job) throws JSONException {
    	// The status change happens before the field updates, and a completed job still gets any
    	// other fields in the same change applied.
    	if(mods.has("status")) {
    		// "accepted" does not move a job out of COMPLETE, but "pending" is applied whatever
    		// the current status.
    		if(mods.getString("status").equals("accepted") && (job.getStatus() != TMApplication.COMPLETE)) {
    			job.setStatus(TMApplication.ACCEPTED);
    		}
    		if(mods.getString("status").equals("pending")) {
    			job.setStatus(TMApplication.PENDING);
    		}
    		// Completion runs once per job: the reassigned flag set here also blocks reassignJob
    		// from handling the same job again.
    		if(mods.getString("status").equals("complete") && !job.isReAssigned()) {
    			job.setStatus(TMApplication.COMPLETE);
            	job.setReAssigned(true);
            	Intent broadcastIntent = new Intent();
    			broadcastIntent.setAction("job_complete");
    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			broadcastIntent.putExtra("jobName", job.getName());
    			LocalBroadcastManager.getInstance(SyncService.this).sendBroadcast(broadcastIntent);
    			if(app.getCurrentJob() != null && job.getId() == app.getCurrentJob().getId()) {
                	app.clearCurrentJob();
                	app.clearCurrentTask();
                	app.clearCurrentPhoto();
                }
            }
    	}
        if (mods.has("title")) {
            job.setName(mods.getString("title"));
        }
        if (mods.has("address1")) {
            job.setAddress(mods.getString("address1"));
        }
        if (mods.has("address2")) {
            job.setAddress2(mods.getString("address2"));
        }
        if (mods.has("city")) {
            job.setCity(mods.getString("city"));
        }
        if (mods.has("state")) {
            job.setState(mods.getString("state"));
        }
        if (mods.has("postal")) {
            job.setZip(mods.getString("postal"));
        }
        
        // Every key in the modifications counts as one update, whether or not it was applied
        // above; for example {status, title, foo} lowers the count by 3.
        job.subtractUpdates(mods.length());
        app.getJobManager().updateJob(job);
    }

    /**
     * Updates Task from server
     * 
     * @param mods
     * @param task
     * @throws JSONException
     */

    private void updateTask(JSONObject mods, Task task) throws JSONException {
        // Only "description" is applied, but every modified key is still counted against the
        // owning job below.
        if (mods.has("description")) {
            task.setName(mods.getString("description"));
        }
        
        // The job is saved before the task so its reduced update count is stored even if the task
        // save fails.
        task.getJob().subtractUpdates(mods.length());
        app.getJobManager().updateJob(task.getJob());
        
        app.getTaskManager().updateTask(task);
    }
    
    /**
     * Update Note from server
     * 
     * @param mods
     * @param note
     * @throws JSONException
     */

    private void updateNote(JSONObject mods, Note note) throws JSONException {
    	// Only "text" is applied; the job's update count still drops by the full number of
    	// modified keys.
    	if(mods.has("text")) {
    		note.setMessage(mods.getString("text"));
    	}
    	
    	note.getJob().subtractUpdates(mods.length());
    	app.getJobManager().updateJob(note.getJob());
    	
    	app.getNoteManager().updateNote(note);
    }
    
    /**
     * Update Photo from server
     * 
     * @param mods
     * @param photo
     * @throws JSONException
     */

    private void updatePhoto(JSONObject mods, Photo photo) throws JSONException {
    	// Only "title" is applied, as the photo filename; every other key is just counted.
    	if(mods.has("title")) {
    		photo.setFilename(mods.getString("title"));
    	}
    	
    	photo.getJob().subtractUpdates(mods.length());
    	app.getJobManager().updateJob(photo.getJob());
    	
    	app.getPhotoManager().updatePhoto(photo);
    }

    /**
     * Update PhotoNote from server
     * 
     * @param mods
     * @param photoNote
     * @throws JSONException
     */
    
    private void updatePhotoNote(JSONObject mods, PhotoNote photoNote) throws JSONException {
    	// Here the values are read as integers, not strings as in jsonToPhotoNote, and divided by
    	// 100: "x":50 becomes 0.5.
    	if(mods.has("x")) {
    		photoNote.setxRat(mods.getInt("x")/100f);
    	}
    	if(mods.has("y")) {
    		photoNote.setyRat(mods.getInt("y")/100f);
    	}
    	if(mods.has("w")) {
    		photoNote.setRectWidth(mods.getInt("w")/100f);
    	}
    	if(mods.has("h")) {
    		photoNote.setRectHeight(mods.getInt("h")/100f);
    	}
    	if(mods.has("note")) {
    		photoNote.setNote(mods.getString("note"));
    	}
    	// Unlike jsonToPhotoNote, an unknown color name leaves the current color as it is instead
    	// of using the red value.
    	if(mods.has("color")) {
    		String color = mods.getString("color");
    		if(color.equals("red")) {
    			photoNote.setColor(0xffcc0022);
    		} else if(color.equals("blue")) {
    			photoNote.setColor(TMApplication.REOBLUE);
    		} else if(color.equals("green")) {
    			photoNote.setColor(TMApplication.REOGREEN);
    		} else if(color.equals("yellow")) {
    			photoNote.setColor(0xffffff11);
    		}
    	}
    	
    	// The pending count belongs to the job of the note's photo, reached through the photo.
    	photoNote.getPhoto().getJob().subtractUpdates(mods.length());
    	app.getJobManager().updateJob(photoNote.getPhoto().getJob());
    	
    	app.getPhotoNoteManager().updatePhotoNote(photoNote);
    }
    
    /**
     * Fetches and loads a job after an ownership change
     * 
     * @param jobId
     * @throws JSONException
     * @throws IOException
     */

    private void ownershipChange(int jobId) throws JSONException, IOException {
        // Fetches the job named by an ownership change and loads it with its tasks, notes and
        // photos.
        JSONObject jsonJob;
        String url = app.getJobUrl(jobId);
        jsonJob = getModelJson(url);
        // With no network or no body there is no job to load.
        if (jsonJob == null) {
            return;
        }
        // The fetched job is wrapped in a one-element array so loadJobs can parse it without a
        // second request; loadJobsFromUrl would fetch it again.
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(jsonJob.getJSONObject("job"));
        loadJobs(jsonArray);
    }
    
    /**
     * Loads the jobs with the given server ids from their job URLs
     * 
     * @param ids
     * @throws JSONException
     * @throws IOException
     */

    private void parseJobIds(JSONArray ids) throws JSONException, IOException {
        // optInt gives 0 for an entry that is not a number, so such an entry still produces a job
        // URL for id 0.
        ArrayList<Integer> jobIds = new ArrayList<Integer>();
        for(int i = 0; i < ids.length(); i++) {
            jobIds.add(ids.optInt(i));
        }
        // Each entry gets an "id" and a "url", but loadJobsFromUrl reads only "url"; this turns a
        // list of ids into the list of URLs that it expects.
        JSONArray urls = new JSONArray();
        for(Integer i : jobIds) {
            JSONObject url = new JSONObject();
            url.put("id", i);
            url.put("url", app.getJobUrl(i));
            urls.put(url);
        }
        loadJobsFromUrl(urls);
    }
    
    /**
     * Makes HTTP GET request to URI for necessary parsing 
     * 
     * @param url
     * @throws JSONException
     * @throws IOException
     */

    private JSONObject getModelJson(String url) throws JSONException, IOException {
        JSONObject json;
        // This returns null when there is no network or the response has no body. Error responses
        // are still returned. Only "unauthorized" is announced, through LocalBroadcastManager like
        // the app's other events.
        if (Util.isNetworkAvailable(this)) {
            // The client comes from the superclass, and the content and auth headers from the
            // application, on every call.
            DefaultHttpClient client = getThreadSafeClient();
            HttpGet get = new HttpGet(url);
            get.setHeader(app.getContentHeader());
            get.setHeader(app.getAuthHeader());
            // The response status is not checked; whatever body comes back is read whole and
            // parsed.
            HttpResponse response = client.execute(get);  
            HttpEntity entity = response.getEntity();
            if(entity != null) {
            	InputStream stream = entity.getContent();
            	String result = convertStreamToString(stream);
            	// A body that is not a JSON object makes the JSONObject constructor throw, which
            	// ends the caller's whole section.
            	json = new JSONObject(result);
            	Log.d(TAG, "getModelJson: " + result);
            	if(json.has("error")) {
            		if(json.getString("error").equals("unauthorized")) {
	        			Intent broadcastIntent1 = new Intent();
	        	        broadcastIntent1.setAction("unauthorized");
	        	        broadcastIntent1.addCategory(Intent.CATEGORY_DEFAULT);
	        	        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent1);
	        		}
            		Log.d(TAG, "Error: " + json.getString("error"));
            	}
            	return json;
            }
        } else {
            Log.d(TAG, "Network Unavailable");
        }
        return null;
    }
    
    /**
     * Logs long text in pieces of at most 4000 characters so long payloads are not cut off by the
     * log's per-entry size limit.
     */
    public static void longInfo(String str) {
    	if(str.length() > 4000) {
    		Log.d(TAG, str.substring(0, 4000));
    		// Recursion handles the rest: a 9000-character string is logged as 4000, 4000 and 1000
    		// characters.
    		longInfo(str.substring(4000));
    	} else {
    		Log.d("Sync Service", str);
    	}
    }

}
