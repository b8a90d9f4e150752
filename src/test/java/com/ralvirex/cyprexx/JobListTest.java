package com.ralvirex.cyprexx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvirex.cyprexx.reophoto.model.Job;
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

/** Jobs 5 and 6: the job list, accepting a job and accepting all. */
public class JobListTest extends UiTest {

    private ListView list() {
        return (ListView) front.get().findViewById(R.id.jlList);
    }

    /** The names of the listed jobs, top to bottom. */
    private List<String> names() {
        List<String> out = new ArrayList<>();
        for (int k = 0; k < list().getAdapter().getCount(); k++) {
            out.add(((Job) list().getAdapter().getItem(k)).getName());
        }
        return out;
    }

    private View row(int k) {
        return list().getAdapter().getView(k, null, list());
    }

    /** Swipes across the list, right to left when left is true. */
    private void swipe(boolean left) {
        long t = SystemClock.uptimeMillis();
        float from = left ? 400 : 50, to = left ? 50 : 400;
        list().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 100, 0));
        list().dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, (from + to) / 2, 100, 0));
        list().dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, to, 100, 0));
        idle();
    }

    /** A free rep with the server's jobs on the job list. */
    private void jobsOnList() {
        logIn("free");
        show(JobListActivity.class, null);
        getNewJobs();
    }

    @Test
    public void jobListTabsSearchOrderAndOpening() {
        StubServer.addJob(USER, "{title:'Zeta House', due_date:'2031-01-01'}");
        StubServer.addJob(USER, "{title:'Beta House', status:'accepted', due_date:'2001-01-01'}");
        StubServer.addJob(USER, "{title:'Alpha House', status:'accepted', due_date:'2031-02-01', address:{city:'Oakland'}}");
        jobsOnList();
        assertEquals(Arrays.asList("Beta House", "Alpha House"), names());
        assertEquals(Color.RED, ((TextView) row(0).findViewById(R.id.jlCompleteDate)).getCurrentTextColor());
        assertFalse(Color.RED == ((TextView) row(1).findViewById(R.id.jlCompleteDate)).getCurrentTextColor());
        ((EditText) front.get().findViewById(R.id.searchBar)).setText("oak");
        idle();
        assertEquals(Arrays.asList("Alpha House"), names());
        click("pending");
        assertEquals(Arrays.asList("Zeta House"), names());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.jlIcon).getVisibility());
        swipe(true);
        assertEquals(Arrays.asList("Beta House", "Alpha House"), names());
        swipe(true);
        assertTrue(names().isEmpty());
        swipe(false);
        swipe(false);
        assertEquals(Arrays.asList("Zeta House"), names());
        JobHomeActivity home = openRow(R.id.pendingBtn, 0);
        assertEquals("Zeta House", ((TextView) home.findViewById(R.id.jhJobName)).getText().toString());
    }

    @Test
    public void acceptJobFromRowAndHome() {
        int zeta = StubServer.addJob(USER, "{title:'Zeta House', due_date:'2031-01-02'}");
        int yew = StubServer.addJob(USER, "{title:'Yew House', due_date:'2031-01-01'}");
        jobsOnList();
        click("pending");
        row(0).findViewById(R.id.jlIcon).performClick();
        idle();
        assertEquals("Accept Job: Yew House?", shadowOf(dialog()).getMessage());
        answer("Accept");
        assertEquals("{status=accepted}", StubServer.requests("PUT /api/v1/jobs/" + yew).get(0).get("body").toString());
        assertEquals(302, app.getJobManager().getJobWithId(yew).getStatus());
        assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        next(JobHomeActivity.class);
        assertEquals(yew, app.getCurrentJob().getId());
        // back to the list through the menu, then the pending home's accept button
        click("jobs");
        next(JobListActivity.class);
        openRow(R.id.pendingBtn, 0);
        click("accept job");
        assertEquals("accepted", StubServer.get("Job", zeta).get("status"));
        next(JobHomeActivity.class);
    }

    @Test
    public void acceptAllAndServerError() {
        int zeta = StubServer.addJob(USER, "{title:'Zeta House'}");
        int yew = StubServer.addJob(USER, "{title:'Yew House'}");
        jobsOnList();
        click("pending");
        row(0).findViewById(R.id.jlIcon).performClick();
        idle();
        answer("Accept All");
        assertEquals(2, StubServer.requests("PUT /api/v1/jobs/\\d+").size());
        assertEquals(302, app.getJobManager().getJobWithId(zeta).getStatus());
        assertEquals(302, app.getJobManager().getJobWithId(yew).getStatus());
        next(JobListActivity.class);
        // a job the server has dropped cannot be accepted
        int gone = StubServer.addJob(USER, "{title:'Gone House'}");
        getNewJobs();
        StubServer.deleteJob(gone);
        click("pending");
        row(0).findViewById(R.id.jlIcon).performClick();
        idle();
        answer("Accept");
        assertEquals("server error", toast());
        assertEquals(301, app.getJobManager().getJobWithId(gone).getStatus());
    }

    @Test
    public void reassignedJobIsSyncedAndDeleted() {
        int alpha = StubServer.addJob(USER, "{title:'Alpha House', status:'accepted'}");
        StubServer.addAccount("other@example.com", "pw");
        jobsOnList();
        StubServer.reassignJob(alpha, "other@example.com");
        getNewJobs();
        assertTrue(ShadowToast.showedToast(
                "job: Alpha House has been reassigned or deleted, it will be removed from this device."));
        click("completed");
        assertEquals(Arrays.asList("Alpha House"), names());
        list().performItemClick(row(0), 0, 0);
        idle();
        answer("Sync and Delete");
        assertEquals(UploadService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        runServices();
        assertNull(app.getJobManager().getJobWithId(alpha));
        assertTrue(StubServer.requests("PUT .*").isEmpty());
    }
}
