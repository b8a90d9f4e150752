package com.ralvirex.cyprexx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvirex.cyprexx.reophoto.model.Job;
import com.ralvirex.cyprexx.reophoto.viewcontroller.JobHomeActivity;
import com.ralvirex.cyprexx.reophoto.viewcontroller.JobListActivity;

import java.util.function.Predicate;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

/**
 * Base of the tests that walk the app's screens as a user does: the screen the app starts comes up
 * (the one before it paused and stopped, as on a device), its views are clicked by the text they
 * show, dialogs are answered by their button texts.
 */
public abstract class UiTest extends AppTest {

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

    /** Opens row k of the job list tab (its radio button's id): the job's home screen comes up. */
    protected JobHomeActivity openRow(int tab, int k) {
        front.get().findViewById(tab).performClick();
        idle();
        ListView lv = (ListView) front.get().findViewById(R.id.jlList);
        lv.performItemClick(lv.getAdapter().getView(k, null, lv), k, k);
        return next(JobHomeActivity.class);
    }

    /**
     * Gives the rep a job on the server (JSON as StubServer.addJob takes it), logs in with the tier,
     * gets the job onto the job list and opens it from the tab; returns the job as stored.
     */
    protected Job openJob(String tier, String json, int tab) {
        int id = StubServer.addJob(USER, json);
        logIn(tier);
        show(JobListActivity.class, null);
        getNewJobs();
        openRow(tab, 0);
        return app.getJobManager().getJobWithId(id);
    }

    /** The text of the last toast. */
    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
