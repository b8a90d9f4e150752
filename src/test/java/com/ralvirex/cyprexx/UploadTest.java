package com.ralvirex.cyprexx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.ralvirex.cyprexx.reophoto.model.Job;
import com.ralvirex.cyprexx.reophoto.model.Note;
import com.ralvirex.cyprexx.reophoto.model.Photo;
import com.ralvirex.cyprexx.reophoto.model.PhotoNote;
import com.ralvirex.cyprexx.reophoto.model.TMApplication;
import com.ralvirex.cyprexx.reophoto.model.Task;
import com.ralvirex.cyprexx.reophoto.viewcontroller.JobListActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import stubs.server.StubServer;

/** Send all, from the title bar's sync icon and from the log-out dialog. */
public class UploadTest extends UiTest {

    /** "METHOD path" of each request the upload host received, oldest first. */
    private static List<String> uploads() {
        List<String> out = new ArrayList<>();
        for (Map<String, Object> r : StubServer.requests(".*")) {
            if ("upload.example".equals(r.get("host"))) out.add(r.get("method") + " " + r.get("path"));
        }
        return out;
    }

    /** The status texts UploadService broadcast, in order. */
    private final List<String> statuses = new ArrayList<>();

    @Before
    public void hearStatuses() {
        IntentFilter f = new IntentFilter("status_update");
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                statuses.add(i.getStringExtra("status_string"));
            }
        }, f);
    }

    /**
     * What the device made for a completed maintenance job goes up in order: the new task, its note
     * (under the task's new server id), the job note, the photo through the image queue, its note,
     * the form, then the status; the job then leaves the device.
     */
    @Test
    public void sendAllUploadsInOrder() throws Exception {
        Job job = openJob("standard", "{title:'12 Oak Ave',status:'accepted',job_type:'maintenance'}");
        Task task = new Task(TMApplication.ACCEPTED, "Paint", job);
        app.getTaskManager().addTask(task);
        Note taskNote = new Note(new Date(), "two coats", job);
        taskNote.setTask(task);
        app.getNoteManager().addNote(taskNote);
        app.getNoteManager().addNote(new Note(new Date(), "gate sticks", job));
        Photo photo = addPhoto(job, null, TMApplication.AFTER);
        app.getPhotoNoteManager().addPhotoNote(new PhotoNote("crack", TMApplication.REORED, .1f, .1f, .2f, .2f, photo));
        click("complete job");
        answer("Complete");
        next(JobListActivity.class);

        click(R.id.tbSync);
        sendAll();

        int j = job.getId();
        Map<String, Object> onServer = StubServer.get("Job", j);
        int t = (Integer) ((Map<?, ?>) ((List<?>) onServer.get("tasks")).get(0)).get("id");
        assertEquals(Arrays.asList("POST /api/v1/jobs/" + j + "/tasks.json", "POST /api/v1/tasks/" + t + "/notes.json",
                "POST /api/v1/jobs/" + j + "/notes.json", "POST /api/v1/image_queues",
                "POST /api/v1/jobs/" + j + "/images/-2/notes.json", "PUT /api/v1/jobs/" + j, "PUT /api/v1/jobs/" + j), uploads());
        assertTrue(onServer.containsKey("form_data"));
        assertEquals("complete", onServer.get("status"));
        Map<?, ?> image = (Map<?, ?>) ((List<?>) onServer.get("images")).get(0);
        assertEquals("after", image.get("category"));
        assertEquals("crack", ((Map<?, ?>) ((List<?>) image.get("notes")).get(0)).get("note"));
        assertTrue("the completed job leaves the device", app.getAllJobs().isEmpty());

        assertEquals(Arrays.asList("Sending Tasks...", "Sending Notes...", "Sending Photos...", "Sending Photos... (1/1)",
                "Sending PhotoNotes...", "Sending Form...", ""), statuses);
        assertEquals("", text(R.id.tbSendStatus));
        assertEquals("Upload complete!", lastNotification());
    }

    /**
     * From the log-out dialog's "Sync": a completed job whose new task the server refuses (the job
     * went to another rep) is not completed; the rep is told, and the job stays.
     */
    @Test
    public void notReadyJobStays() {
        Job job = openJob("standard", "{status:'accepted'}");
        app.getTaskManager().addTask(new Task(TMApplication.ACCEPTED, "Paint", job));
        click("complete job");
        answer("Complete");
        next(JobListActivity.class);
        StubServer.reassignJob(job.getId(), "other@example.com");

        click("log out");
        answer("Sync");
        sendAll();

        assertEquals("one or more items not synced, check your network connection and try again", toast());
        assertEquals(TMApplication.COMPLETE, app.getJobManager().getJobWithId(job.getId()).getStatus());
        assertEquals(Arrays.asList("POST /api/v1/jobs/" + job.getId() + "/tasks.json"), uploads());
        assertEquals(Arrays.asList("Sending Tasks...", "notReady", ""), statuses);
    }
}
