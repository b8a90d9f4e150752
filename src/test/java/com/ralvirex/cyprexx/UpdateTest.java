/*
 * Drives the update check and the sync against StubServer. Each test first sets server state
 * through its static methods: jobs, tasks, deletions, the tier or a payment problem. It then runs
 * the app's check through the UiTest helpers. Finally it compares the requests the server recorded
 * with what the app's managers, notifications, toasts and title bar show. Server state has to be
 * in place before the check that should see it, because the app reads the server only while a
 * check runs.
 */
package com.ralvirex.cyprexx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import com.ralvirex.cyprexx.reophoto.model.TMApplication;
import com.ralvirex.cyprexx.reophoto.task.UpdateService;
import com.ralvirex.cyprexx.reophoto.viewcontroller.JobListActivity;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

/** Getting new jobs through the update check and the sync, and the periodic checks. */
public class UpdateTest extends UiTest {

    /** Adds a job for the rep on the server, logs in with the tier and gets the job onto the job list. */
    private int jobOnDevice(String tier) {
        // The job must exist on the server before showJobs so that the first sync fetches it; the
        // returned id is the server's, and the tests look the job up on the device by it.
        int id = StubServer.addJob(USER, "{title:'Oak House'}");
        showJobs(tier);
        return id;
    }

    private List<Map<String, Object>> changeRequests() {
        // Each recorded GET of the change feed, oldest first; the query kept with each request
        // carries since, page and count.
        return StubServer.requests("GET /api/v1/changes");
    }

    @Test
    public void getNewJobsStoresJobsAndChanges() {
        // Builds one task with a subtask, a note and an image holding a photo note, plus a job
        // note and a job image. That gives the counts checked below: 2 tasks (Mow, Front), 2 notes
        // (Gate, Key), 2 photos (Lawn, Door) and 1 photo note.
        int id = StubServer.addJob(USER, "{title:'Oak House', tasks:[{description:'Mow', subtasks:[{description:'Front'}],"
                + " notes:[{text:'Gate'}], images:[{title:'Lawn', category:'before',"
                + " notes:[{note:'Patch', color:'red', x:10, y:20, w:30, h:15}]}]}], notes:[{text:'Key'}],"
                + " images:[{title:'Door', category:'after'}]}");
        showJobs("free");
        assertEquals(1, StubServer.requests("GET /api/v1/jobs").size());
        assertEquals("You have 1 update.", lastNotification());
        assertTrue(ShadowToast.showedToast("updates downloaded"));
        assertEquals(View.GONE, front.get().findViewById(R.id.tbUpdateBubble).getVisibility());
        assertEquals("Oak House", app.getJobManager().getJobWithId(id).getName());
        assertEquals(2, app.getTaskManager().getAllTasks().size());
        assertEquals(2, app.getNoteManager().getAllNotes().size());
        assertEquals(2, app.getPhotoManager().getAllPhotos().size());
        assertEquals("Patch", app.getPhotoNoteManager().getAllPhotoNotes().get(0).getNote());
        // the next check reads the change feed
        int task = StubServer.addTask(id, 0, "Paint");
        // The job's activating JobOwnership change is now older than the device's since, so
        // StubServer's filter no longer drops this Task creation and the feed delivers it.
        getNewJobs();
        assertEquals(1, changeRequests().size());
        assertEquals("Paint", app.getTaskManager().getTaskWithServerId(task).getName());
    }

    @Test
    public void changeFeedPagesAndNextSince() {
        int id = jobOnDevice("free");
        // With 5 tasks at 2 per page, StubServer answers total_pages = (5 + 2 - 1) / 2 = 3, so the
        // app must ask for pages 1, 2 and 3.
        StubServer.pageSize = 2;
        for (int k = 0; k < 5; k++) {
            StubServer.addTask(id, 0, "Task " + k);
        }
        getNewJobs();
        List<Map<String, Object>> pages = changeRequests();
        assertEquals(3, pages.size());
        // The first query ends in &page=1; stripping that leaves the since part, which every page
        // must repeat unchanged.
        String since = pages.get(0).get("query").toString().replaceFirst("&page=1$", "");
        for (int k = 0; k < 3; k++) {
            assertEquals(since + "&page=" + (k + 1), pages.get(k).get("query"));
        }
        assertEquals(5, app.getTaskManager().getAllTasks().size());
        // the next check asks from 1 ms after the newest change, so nothing comes again
        getNewJobs();
        assertEquals("no updates found", toast());
        assertEquals(5, app.getTaskManager().getAllTasks().size());
    }

    @Test
    public void deletedJobLeavesDevice() {
        int id = jobOnDevice("free");
        // Elm House is added after the first sync and arrives through the next check, so the
        // deletion can be seen to remove only the listed job.
        int other = StubServer.addJob(USER, "{title:'Elm House'}");
        getNewJobs();
        // The deletion is dated now and kept apart from the change list, so the owner's next feed
        // answer lists the id in deleted_jobs.
        StubServer.deleteJob(id);
        getNewJobs();
        assertNull(app.getJobManager().getJobWithId(id));
        assertEquals("Elm House", app.getJobManager().getJobWithId(other).getName());
        assertTrue(ShadowToast.showedToast(
                "job: Oak House has been reassigned or deleted, it will be removed from this device."));
        // The deletion's date is now older than since, so deleted_jobs is no longer sent and this
        // check finds nothing.
        getNewJobs();
        assertEquals("no updates found", toast());
    }

    @Test
    public void changeFeedRefreshesTierAndReportsPaymentProblem() {
        jobOnDevice("free");
        // Neither call records a change, but every non-count feed answer carries tier and ccInfo,
        // so a check with no changes still brings them.
        StubServer.setTier(USER, "professional");
        StubServer.setCcInfo(USER, "card expired");
        getNewJobs();
        assertEquals(TMApplication.REOPRO, app.getFieldRep().getAuthLevel());
        show(JobListActivity.class, null);
        assertEquals("card expired", dialogMessage());
        answer("Ok");
        assertEquals("", app.isCcProblem());
        assertEquals(R.drawable.header_logo_pro,
                shadowOf(((ImageView) front.get().findViewById(R.id.tbLogo)).getDrawable()).getCreatedFromResId());
    }

    /** Presses "Get New Jobs": the update check runs, then the network drops before the sync fetches the jobs. */
    private void getNewJobsLosingTheNetwork() {
        click(R.id.tbSync);
        answer("Get New Jobs (Updates)");
        // The started UpdateService is run by hand so the check completes with the network up; the
        // network is dropped only afterwards, so the services run next find none.
        Robolectric.buildIntentService(UpdateService.class, shadowOf(app).getNextStartedService())
                .create().handleIntent().destroy();
        idle();
        network(false);
        runServices();
    }

    /**
     * A sync that finds no network for the jobs it loads, or for a job given to the rep, still
     * finishes; with the network back, the next check brings the jobs the device has none of.
     */
    @Test
    public void syncWithoutNetworkStillFinishes() {
        int id = StubServer.addJob(USER, "{title:'Oak House'}");
        logIn("free");
        show(JobListActivity.class, null);
        getNewJobsLosingTheNetwork();
        assertEquals("updates downloaded", toast());
        // The toast reports success even though the fetch had no network and stored no job.
        assertTrue(app.getAllJobs().isEmpty());
        network(true);
        getNewJobs();
        assertEquals("Oak House", app.getJobManager().getJobWithId(id).getName());
        StubServer.addJob(USER, "{title:'Elm House'}");
        getNewJobsLosingTheNetwork();
        assertEquals("updates downloaded", toast());
        // Elm House was lost to the dropped network, so only Oak House is on the device.
        assertEquals(1, app.getAllJobs().size());
    }

    @Test
    public void periodicCheckOnlyCounts() throws Exception {
        int id = jobOnDevice("professional");
        StubServer.addTask(id, 0, "Paint");
        // Sends the next scheduled alarm's PendingIntent, as the periodic timer would.
        alarms().peekNextScheduledAlarm().operation.send();
        assertEquals("only the update check runs", 1, runServices());
        // With count=true StubServer answers only changes_count, so the new task is counted but
        // never stored.
        assertTrue(changeRequests().get(changeRequests().size() - 1).get("query").toString().endsWith("&count=true"));
        assertEquals("You have 1 update.", lastNotification());
        assertEquals(View.VISIBLE, front.get().findViewById(R.id.tbUpdateBubble).getVisibility());
        assertEquals("1", text(R.id.tbUpdateNum));
        assertEquals(0, app.getTaskManager().getAllTasks().size());
    }
}
