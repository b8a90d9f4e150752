package com.ralvirex.cyprexx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvirex.cyprexx.reophoto.model.Job;
import com.ralvirex.cyprexx.reophoto.model.Photo;
import com.ralvirex.cyprexx.reophoto.model.TMApplication;
import com.ralvirex.cyprexx.reophoto.model.Task;
import com.ralvirex.cyprexx.reophoto.viewcontroller.JobHomeActivity;
import com.ralvirex.cyprexx.reophoto.viewcontroller.JobListActivity;
import com.ralvirex.cyprexx.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

/**
 * Base of the tests that walk the app's screens as a user does: the screen the app starts comes up
 * (the one before it paused and stopped, as on a device), its views are clicked by the text they
 * show, dialogs are answered by their button texts.
 */
public abstract class UiTest extends AppTest {

    private NetworkInfo connected;

    /** The screen in front. */
    protected ActivityController<? extends Activity> front;

    /** Takes the screen in front away, so it hears no broadcast of the next test. */
    @After
    public void closeFront() {
        if (front != null) {
            front.pause().stop().destroy();
        }
    }

    /** Brings up the screen the app started last, which must be of class c. */
    protected <T extends Activity> T next(Class<T> c) {
        idle();
        Intent i = shadowOf(app).getNextStartedActivity();
        assertNotNull("no screen was started", i);
        assertEquals(c.getName(), i.getComponent().getClassName());
        return show(c, i);
    }

    /** Brings up a screen of class c with the given intent, pausing the one in front. */
    protected <T extends Activity> T show(Class<T> c, Intent i) {
        if (front != null) {
            front.pause().stop();
        }
        ActivityController<T> ac = Robolectric.buildActivity(c, i).setup();
        front = ac;
        idle();
        return ac.get();
    }

    /** Clicks the view (or its clickable row) that shows the text, in the window in front. */
    protected void click(String text) {
        View v = find(front.get().getWindow().getDecorView(),
                f -> f instanceof TextView && text.equals(((TextView) f).getText().toString()));
        assertNotNull("nothing shows \"" + text + "\"", v);
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
        idle();
    }

    /** Clicks the view with the id in the window in front. */
    protected void click(int id) {
        front.get().findViewById(id).performClick();
        idle();
    }

    /** The text the view with the id shows in the window in front. */
    protected String text(int id) {
        return ((TextView) front.get().findViewById(id)).getText().toString();
    }

    /** Taps the row at the position of the list or grid with the id in front. */
    protected void pick(int listId, int position) {
        AbsListView list = (AbsListView) front.get().findViewById(listId);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** Drags a finger across v from (x0, y0) to (x1, y1) in 40 ms. */
    protected void drag(View v, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x1, y1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x1, y1, 0));
        idle();
    }

    /** The first view under v (v included) that matches. */
    private static View find(View v, Predicate<View> p) {
        if (p.test(v)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
                View f = find(((ViewGroup) v).getChildAt(k), p);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** The dialog shown last, which must be showing. */
    protected AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (!(d instanceof AlertDialog) || !d.isShowing()) {
            fail("no dialog is showing");
        }
        return (AlertDialog) d;
    }

    protected String dialogTitle() {
        return shadowOf(dialog()).getTitle().toString();
    }

    protected String dialogMessage() {
        return shadowOf(dialog()).getMessage().toString();
    }

    /** Presses the button with that text on the dialog shown last. */
    protected void answer(String button) {
        AlertDialog d = dialog();
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL,
                DialogInterface.BUTTON_NEGATIVE}) {
            Button b = d.getButton(which);
            if (b != null && button.equals(b.getText().toString())) {
                b.performClick();
                idle();
                return;
            }
        }
        fail("the dialog has no button \"" + button + "\"");
    }

    /** Types the text into the text field of the dialog shown last. */
    protected void typeInDialog(String text) {
        EditText e = (EditText) find(dialog().getWindow().getDecorView(), f -> f instanceof EditText);
        assertNotNull("the dialog has no text field", e);
        e.setText(text);
    }

    /** Presses the title bar's sync icon, then "Get New Jobs (Updates)", and runs the services that start. */
    protected void getNewJobs() {
        click(R.id.tbSync);
        answer("Get New Jobs (Updates)");
        runServices();
    }

    /** Presses "Send All" and "Sync without wifi" on the sync dialog and runs the sync and the upload. */
    protected void sendAll() {
        answer("Send All");
        answer("Sync without wifi");
        assertEquals("SyncService, then UploadService", 2, runServices());
    }

    /** Logs in with the tier, opens the job list and gets the server's jobs onto it. */
    protected void showJobs(String tier) {
        logIn(tier);
        show(JobListActivity.class, null);
        getNewJobs();
    }

    /** Opens row k of the job list tab (its radio button's id): the job's home screen comes up. */
    protected JobHomeActivity openRow(int tab, int k) {
        click(tab);
        pick(R.id.jlList, k);
        return next(JobHomeActivity.class);
    }

    /**
     * Gives the rep a job on the server (JSON as StubServer.addJob takes it), logs in with the tier,
     * gets the job onto the job list and opens it from the tab; returns the job as stored.
     */
    protected Job openJob(String tier, String json, int tab) {
        int id = StubServer.addJob(USER, json);
        showJobs(tier);
        openRow(tab, 0);
        return app.getJobManager().getJobWithId(id);
    }

    /** {@link #openJob(String, String, int)} from the accepted tab. */
    protected Job openJob(String tier, String json) {
        return openJob(tier, json, R.id.acceptedBtn);
    }

    /** A w x h JPEG file, as the camera app or the gallery leaves one. */
    static File jpeg(File f, int w, int h) throws Exception {
        f.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff336699);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return f;
    }

    /** A photo taken earlier on the device (type BEFORE, DURING or AFTER): its file in the job's album and an unsynced row. */
    protected Photo addPhoto(Job job, Task task, int type) {
        Bitmap b = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff336699);
        Photo p = new Photo(type, "05/06/2030 03:04:05 PM GMT", "porch", Util.savePhoto(b, "taskmagik-" + System.nanoTime(), job.getName()), job);
        p.setTask(task);
        p.setServerId(TMApplication.NOSERVERID);
        app.getPhotoManager().hardAddPhoto(p);
        return p;
    }

    protected ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The ticker text of the last notification, or null when there is none. */
    protected String lastNotification() {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        return all.isEmpty() ? null : all.get(all.size() - 1).tickerText.toString();
    }

    /** Takes the device's network away (false), or gives it back (true). */
    protected void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!on) {
            connected = cm.getActiveNetworkInfo();
        }
        shadowOf(cm).setActiveNetworkInfo(on ? connected : null);
    }

    /** The text of the last toast. */
    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
