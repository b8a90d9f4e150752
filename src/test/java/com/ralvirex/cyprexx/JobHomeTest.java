package com.ralvirex.cyprexx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.ralvirex.cyprexx.reophoto.model.Job;
import com.ralvirex.cyprexx.reophoto.model.Question;
import com.ralvirex.cyprexx.reophoto.model.TMApplication;
import com.ralvirex.cyprexx.reophoto.viewcontroller.JobHomeActivity;
import com.ralvirex.cyprexx.reophoto.viewcontroller.JobListActivity;
import com.ralvirex.cyprexx.reophoto.viewcontroller.TaskListActivity;

import org.junit.Test;

import stubs.server.StubServer;

/** The job home screens, completing a job. */
public class JobHomeTest extends UiTest {

    private String completeDialogTitle() {
        click("mark as complete");
        String title = dialogTitle();
        answer("Cancel");
        return title;
    }

    /**
     * An accepted job with tasks opens on the task layout with its details; "job overview"
     * returns to it; once completed it opens on the pending layout, which marks it incomplete.
     */
    @Test
    public void jobHome() {
        Job job = openJob("free", "{title:'12 Oak Ave',status:'accepted',address:{address2:'Unit 2',city:'Springfield',state:'IL',postal:'62701'},"
                + "contractor_note:'Lockbox 1234',tasks:[{description:'Mow'}]}");
        assertEquals("12 Oak Ave", text(R.id.jhJobName));
        assertEquals("Unit 2", text(R.id.jhJobAddress2));
        assertEquals("Springfield, IL 62701", text(R.id.jhJobAddress3));
        assertEquals("Lockbox 1234", text(R.id.jhContractorNotes));
        assertNotNull("task layout", front.get().findViewById(R.id.jhNotesBtn));
        click("view tasks");
        next(TaskListActivity.class);
        click("job overview");
        next(JobHomeActivity.class);
        assertNotNull(front.get().findViewById(R.id.jhNotesBtn));

        click("complete job");
        answer("Complete");
        next(JobListActivity.class);
        openRow(R.id.completedBtn, 0);
        assertEquals("mark job as incomplete", text(R.id.acceptJobBtn));
        click("mark job as incomplete");
        answer("Incomplete");
        next(JobListActivity.class);
        assertEquals(TMApplication.ACCEPTED, app.getJobManager().getJobWithId(job.getId()).getStatus());
    }

    /** The layout and labels follow the status, the tasks and the bid flag. */
    @Test
    public void layoutByStatusAndTasks() {
        openJob("free", "{job_type:'bid'}", R.id.pendingBtn);
        assertEquals("accept bid", text(R.id.acceptJobBtn));
        assertEquals(View.GONE, front.get().findViewById(R.id.jhJobAddress2).getVisibility());
        click("accept bid");
        runServices();
        show(JobListActivity.class, null);
        openRow(R.id.acceptedBtn, 0);
        assertNotNull("no-task layout", front.get().findViewById(R.id.jhNoteButton));
        assertNull(front.get().findViewById(R.id.jhNotesBtn));
        assertEquals("bid photo albums", text(R.id.jhGalleryBtn));
        assertEquals("complete bid", text(R.id.completeTxt));
        click("complete bid");
        assertEquals("Complete Bid", dialogTitle());
    }

    /** The menu row completes a preservation job that has before and after photos; it waits for the next send all. */
    @Test
    public void completeJob() {
        Job job = openJob("free", "{title:'48 Pine Rd',status:'accepted',job_type:'preservation'}");
        addPhoto(job, null, TMApplication.BEFORE);
        addPhoto(job, null, TMApplication.AFTER);
        click("mark as complete");
        assertEquals("Complete Job: 48 Pine Rd?", dialogMessage());
        answer("Complete");
        next(JobListActivity.class);
        assertNull(app.getCurrentJob());
        assertEquals(TMApplication.COMPLETE, app.getJobManager().getJobWithId(job.getId()).getStatus());
        assertTrue("nothing is sent before send all", StubServer.requests("PUT .*").isEmpty());
    }

    /**
     * For maintenance and preservation jobs the dialog warns of missing before/after photos and of a
     * form whose last question is not answered "Yes".
     */
    @Test
    public void completeChecksPhotosAndForm() {
        Job job = openJob("free", "{status:'accepted',job_type:'maintenance'}");
        addPhoto(job, null, TMApplication.BEFORE);
        addPhoto(job, null, TMApplication.DURING);
        assertEquals("Form Incomplete & Insufficient Photos", completeDialogTitle());
        addPhoto(job, null, TMApplication.AFTER);
        assertEquals("Form Incomplete", completeDialogTitle());
        for (Question q : app.getFormsForJob(job).get(0).getQuestions()) {
            if (q.getQuestionNumber() == 25) {
                q.setAnswer("Yes");
                q.setAnswered(true);
                app.getQuestionManager().updateQuestion(q);
            }
        }
        assertEquals("Complete Job", completeDialogTitle());
        app.getPhotoManager().deletePhoto(app.getPhotoManager().getPhotosForJob(job).get(2));
        assertEquals("Insufficient Photos", completeDialogTitle());
        assertEquals(TMApplication.ACCEPTED, app.getJobManager().getJobWithId(job.getId()).getStatus());
        // without its form the job still completes, and goes up without form data
        app.getFormManager().deleteForm(app.getFormsForJob(job).get(0));
        click("mark as complete");
        answer("Complete");
        assertEquals(TMApplication.COMPLETE, app.getJobManager().getJobWithId(job.getId()).getStatus());
        next(JobListActivity.class);
        click(R.id.tbSync);
        sendAll();
        assertEquals("complete", StubServer.get("Job", job.getId()).get("status"));
    }
}
