/*
 * Tests the job list screen. Helpers read the front screen's list, build row views through its
 * adapter, tap the top row's accept icon and swipe between tabs. The tests cover tab filtering,
 * past-due colouring, search, rows reused for another job, accepting one or all pending jobs with
 * the PUT and UpdateService that follow, a server error, and a job reassigned on the server being
 * synced and deleted. Jobs are added with StubServer.addJob for USER before showJobs loads them.
 */
package com.ralvirex.cyprexx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvirex.cyprexx.reophoto.model.Job;
import com.ralvirex.cyprexx.reophoto.model.TMApplication;
import com.ralvirex.cyprexx.reophoto.task.UpdateService;
import com.ralvirex.cyprexx.reophoto.task.UploadService;
import com.ralvirex.cyprexx.reophoto.viewcontroller.JobHomeActivity;
import com.ralvirex.cyprexx.reophoto.viewcontroller.JobListActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

/** The job list, accepting a job and accepting all. */
public class JobListTest extends UiTest {

    private ListView list() {
        return (ListView) front.get().findViewById(R.id.jlList);
    }

    /** The names of the listed jobs, top to bottom. */
    private List<String> names() {
        List<String> out = new ArrayList<>();
        for (int k = 0; k < list().getAdapter().getCount(); k++) {
            // Adapter items are Job objects, so the names come out in the order the list shows
            // them.
            out.add(((Job) list().getAdapter().getItem(k)).getName());
        }
        return out;
    }

    private View row(int k) {
        // With no view to reuse, each call builds a new, unattached row, so two calls for the same
        // row give separate views.
        return list().getAdapter().getView(k, null, list());
    }

    /** Taps the accept icon of the top row. */
    private void acceptIcon() {
        // The click lands on an unattached row's icon; idle() lets the accept dialog it opens
        // appear.
        row(0).findViewById(R.id.jlIcon).performClick();
        idle();
    }

    /** Swipes across the list, right to left when left is true. */
    private void swipe(boolean left) {
        // Drags from x 400 to 50 at y 100 for a left swipe, or the reverse for a right swipe.
        drag(list(), left ? 400 : 50, 100, left ? 50 : 400, 100);
    }

    @Test
    public void jobListTabsSearchOrderAndOpening() {
        StubServer.addJob(USER, "{title:'Zeta House', due_date:'2031-01-01'}");
        StubServer.addJob(USER, "{title:'Beta House', status:'accepted', due_date:'2001-01-01'}");
        StubServer.addJob(USER, "{title:'Alpha House', status:'accepted', due_date:'2031-02-01', address:{city:'Oakland'}}");
        showJobs("free");
        // The list opens on the accepted tab, leaving Zeta out; Beta (due 2001) comes before Alpha
        // (due 2031).
        assertEquals(Arrays.asList("Beta House", "Alpha House"), names());
        // Beta's due date is past, so it shows in red; Alpha's is in the future, so it does not.
        assertEquals(Color.RED, ((TextView) row(0).findViewById(R.id.jlCompleteDate)).getCurrentTextColor());
        assertFalse(Color.RED == ((TextView) row(1).findViewById(R.id.jlCompleteDate)).getCurrentTextColor());
        ((EditText) front.get().findViewById(R.id.searchBar)).setText("oak");
        idle();
        assertEquals(Arrays.asList("Alpha House"), names());
        click("pending");
        assertEquals(Arrays.asList("Zeta House"), names());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.jlIcon).getVisibility());
        // From pending, one left swipe moves to accepted, a second to an empty completed tab, and
        // two right swipes lead back to pending.
        swipe(true);
        assertEquals(Arrays.asList("Beta House", "Alpha House"), names());
        swipe(true);
        assertTrue(names().isEmpty());
        swipe(false);
        swipe(false);
        assertEquals(Arrays.asList("Zeta House"), names());
        JobHomeActivity home = openRow(R.id.pendingBtn, 0);
        assertEquals("Zeta House", text(R.id.jhJobName));
    }

    /** The list hands a row back for another job and tab: it takes that job's date colour and its tab's icon action. */
    @Test
    public void reusedRowsTakeTheirOwnJobsLook() {
        StubServer.addJob(USER, "{title:'7 Cedar Ct', due_date:'2031-01-01'}");
        int maple = StubServer.addJob(USER, "{title:'40 Maple Dr', status:'accepted', due_date:'2030-01-01'}");
        StubServer.addJob(USER, "{title:'Beta House', status:'accepted', due_date:'2001-01-01'}");
        StubServer.addJob(USER, "{title:'Alpha House', status:'accepted', due_date:'2032-02-01', address:{city:'Oakland'}}");
        showJobs("free");
        Job done = app.getJobManager().getJobWithId(maple);
        // Only the local copy is marked complete; show() then rebuilds the list so Maple moves to
        // the completed tab.
        done.setStatus(TMApplication.COMPLETE);
        app.getJobManager().updateJob(done);
        show(JobListActivity.class, null);
        View used = row(0);
        assertEquals(Color.RED, ((TextView) used.findViewById(R.id.jlCompleteDate)).getCurrentTextColor());
        ((EditText) front.get().findViewById(R.id.searchBar)).setText("oak");
        idle();
        // Beta's red row is handed back for Alpha, and the colour must be reset to Alpha's non-red
        // one.
        View alpha = list().getAdapter().getView(0, used, list());
        assertEquals(Arrays.asList("Alpha House"), names());
        assertFalse(Color.RED == ((TextView) alpha.findViewById(R.id.jlCompleteDate)).getCurrentTextColor());
        ((EditText) front.get().findViewById(R.id.searchBar)).setText("");
        click("pending");
        // Keeps the pending row of 7 Cedar Ct, whose icon accepts, so it can be reused on the
        // completed tab.
        used = row(0);
        click("completed");
        assertEquals(Arrays.asList("40 Maple Dr"), names());
        View icon = list().getAdapter().getView(0, used, list()).findViewById(R.id.jlIcon);
        assertEquals(View.VISIBLE, icon.getVisibility());
        // performClick returns false when no click listener is set, so the reused row must lose
        // its accept action.
        assertFalse("no accept action", icon.performClick());
    }

    @Test
    public void acceptJobFromRowAndHome() {
        int zeta = StubServer.addJob(USER, "{title:'Zeta House', due_date:'2031-01-02'}");
        int yew = StubServer.addJob(USER, "{title:'Yew House', due_date:'2031-01-01'}");
        showJobs("free");
        click("pending");
        acceptIcon();
        // Yew's earlier due date puts it at the top of pending, so the dialog names Yew.
        assertEquals("Accept Job: Yew House?", dialogMessage());
        answer("Accept");
        // The body map prints as {status=accepted}, so the PUT carries only the status.
        assertEquals("{status=accepted}", StubServer.requests("PUT /api/v1/jobs/" + yew).get(0).get("body").toString());
        assertEquals(TMApplication.ACCEPTED, app.getJobManager().getJobWithId(yew).getStatus());
        assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        next(JobHomeActivity.class);
        assertEquals(yew, app.getCurrentJob().getId());
        // back to the list through the menu, then the pending home's accept button
        click("jobs");
        next(JobListActivity.class);
        openRow(R.id.pendingBtn, 0);
        // With Yew accepted, pending row 0 is now Zeta, and its home screen's button accepts it on
        // the server.
        click("accept job");
        assertEquals("accepted", StubServer.get("Job", zeta).get("status"));
        next(JobHomeActivity.class);
    }

    @Test
    public void acceptAllAndServerError() {
        int zeta = StubServer.addJob(USER, "{title:'Zeta House'}");
        int yew = StubServer.addJob(USER, "{title:'Yew House'}");
        showJobs("free");
        click("pending");
        acceptIcon();
        answer("Accept All");
        // Accept All sends one PUT per pending job, two here, and both turn accepted locally.
        assertEquals(2, StubServer.requests("PUT /api/v1/jobs/\\d+").size());
        assertEquals(TMApplication.ACCEPTED, app.getJobManager().getJobWithId(zeta).getStatus());
        assertEquals(TMApplication.ACCEPTED, app.getJobManager().getJobWithId(yew).getStatus());
        next(JobListActivity.class);
        // a job the server has dropped cannot be accepted
        int gone = StubServer.addJob(USER, "{title:'Gone House'}");
        getNewJobs();
        // The job reaches the device through getNewJobs and is then removed on the server, so
        // accepting it fails.
        StubServer.deleteJob(gone);
        click("pending");
        acceptIcon();
        answer("Accept");
        assertEquals("server error", toast());
        // After the error the local status stays PENDING.
        assertEquals(TMApplication.PENDING, app.getJobManager().getJobWithId(gone).getStatus());
    }

    @Test
    public void reassignedJobIsSyncedAndDeleted() {
        int alpha = StubServer.addJob(USER, "{title:'Alpha House', status:'accepted'}");
        StubServer.addAccount("other@example.com", "pw");
        showJobs("free");
        StubServer.reassignJob(alpha, "other@example.com");
        // Fetching after the reassignment warns with a toast, and the job shows on the completed
        // tab.
        getNewJobs();
        assertTrue(ShadowToast.showedToast(
                "job: Alpha House has been reassigned or deleted, it will be removed from this device."));
        click("completed");
        assertEquals(Arrays.asList("Alpha House"), names());
        pick(R.id.jlList, 0);
        answer("Sync and Delete");
        // peek leaves the service in the queue, so runServices can run the upload that deletes the
        // job locally.
        assertEquals(UploadService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        runServices();
        assertNull(app.getJobManager().getJobWithId(alpha));
        // No PUT reaches the server for the reassigned job.
        assertTrue(StubServer.requests("PUT .*").isEmpty());
    }
}
