/*
 * Covers the path from launch to the job list. start() shows the splash, touches it and waits for
 * it to finish; next() then expects the login screen or the job list, depending on whether a rep
 * is logged in. The login tests type into the email and password fields, then inspect what reached
 * the stub server, the rep's account level, started services and scheduled alarms. Further tests
 * cover password reset, logging out from the sliding menu, and the forced logout that follows once
 * the server revokes the rep's tokens.
 */
package com.ralvirex.cyprexx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.EditText;

import com.ralvirex.cyprexx.reophoto.database.DatabaseHelper;
import com.ralvirex.cyprexx.reophoto.model.Job;
import com.ralvirex.cyprexx.reophoto.model.TMApplication;
import com.ralvirex.cyprexx.reophoto.task.UpdateService;
import com.ralvirex.cyprexx.reophoto.viewcontroller.JobListActivity;
import com.ralvirex.cyprexx.reophoto.viewcontroller.LoginActivity;
import com.ralvirex.cyprexx.reophoto.viewcontroller.SplashActivity;

import java.util.Date;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;

/** Start-up and routing, log in, reset password, log out. */
public class StartAndLoginTest extends UiTest {

    /** Starts the app at its launcher screen and touches the splash. */
    private void start() {
        // A null intent starts the splash plainly. The first assert checks that it stays up until
        // it is touched.
        SplashActivity s = show(SplashActivity.class, null);
        assertFalse("the splash waits", s.isFinishing());
        // A single ACTION_DOWN at (10, 10) is the touch. The splash may finish later, so the loop
        // idles for up to two seconds of wall time before the final assert.
        s.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        long end = System.currentTimeMillis() + 2000;
        while (!s.isFinishing() && System.currentTimeMillis() < end) {
            idle();
        }
        assertTrue("a touch ends the splash", s.isFinishing());
    }

    /**
     * Types into the fields of whatever screen is in front, so a login screen must already be
     * showing.
     */
    private void logInAs(String email, String password) {
        ((EditText) front.get().findViewById(R.id.emailField)).setText(email);
        ((EditText) front.get().findViewById(R.id.passField)).setText(password);
        click("log in");
    }

    @Test
    public void startUpRoutesToLoginOrJobs() {
        // With no rep stored, the splash routes to login. After logIn("free"), a second start
        // routes to the job list instead.
        start();
        next(LoginActivity.class);
        logIn("free");
        start();
        next(JobListActivity.class);
    }

    /**
     * Android's onUpgrade (called here on the open database) makes the tables anew before it
     * returns: the stored jobs are gone, and the splash finds the database ready and routes on.
     */
    @Test
    public void startUpAfterDatabaseUpgrade() {
        // A job is stored first so that the empty job list afterwards shows the upgrade took
        // effect. Versions 5 to 6 are passed straight to onUpgrade.
        app.getJobManager().addJob(new Job(7, "Job 7", "1 Main St", "Springfield", "IL", "62701", "No note.", new Date(), TMApplication.ACCEPTED));
        DatabaseHelper h = app.getDataManager().getHelper();
        h.onUpgrade(h.getWritableDatabase(), h.getConnectionSource(), 5, 6);
        assertEquals(DatabaseHelper.State.READY, h.getState());
        assertTrue(app.getAllJobs().isEmpty());
        start();
        // No rep was logged in, so the splash routes to login.
        next(LoginActivity.class);
    }

    @Test
    public void logInShowsTutorialPromptAndJobs() {
        start();
        next(LoginActivity.class);
        // The email is typed in mixed case, yet the request body recorded by the stub server must
        // hold USER as the username.
        logInAs("Rep@Example.com", PASSWORD);
        assertEquals(USER, ((Map<?, ?>) StubServer.requests("POST /api/v1/authenticate").get(0).get("body")).get("username"));
        assertEquals(TMApplication.REOFREE, app.getFieldRep().getAuthLevel());
        // A successful login starts UpdateService.
        assertEquals(UpdateService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        // Declining the tutorial prompt by its button text leads on to the job list.
        answer("No thanks, take me to my jobs!");
        next(JobListActivity.class);
        // the e-mail is remembered for the next start
        LoginActivity l = show(LoginActivity.class, null);
        assertEquals(USER, text(R.id.emailField));
    }

    @Test
    public void tierGivesAccountLevel() {
        // The stub server's tier decides the account level: standard gives REOLITE with no alarm,
        // professional gives REOPRO with a fifteen-minute repeating alarm.
        StubServer.setTier(USER, "standard");
        show(LoginActivity.class, null);
        logInAs(USER, PASSWORD);
        assertEquals(TMApplication.REOLITE, app.getFieldRep().getAuthLevel());
        assertNull("no alarms below Pro", alarms().peekNextScheduledAlarm());
        // No screen is shown after logout, so front is still the login screen and logInAs can type
        // into it again.
        app.logout();
        StubServer.setTier(USER, "professional");
        logInAs(USER, PASSWORD);
        assertEquals(TMApplication.REOPRO, app.getFieldRep().getAuthLevel());
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarms().peekNextScheduledAlarm().getIntervalMs());
    }

    @Test
    public void refusedLoginAndNoNetworkShowMessages() {
        show(LoginActivity.class, null);
        // A wrong password gives a toast, no rep, and neither a started service nor a started
        // screen.
        logInAs(USER, "wrong");
        assertEquals("error: Invalid email or password", toast());
        assertNull(app.getFieldRep());
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());
        // With the network off, the second attempt never reaches the server, so the authenticate
        // count stays at one, from the refused attempt.
        network(false);
        logInAs(USER, PASSWORD);
        assertEquals("network unavailable, please connect to a network and try again.", toast());
        assertEquals(1, StubServer.requests("POST /api/v1/authenticate").size());
    }

    @Test
    public void resetPassword() {
        show(LoginActivity.class, null);
        click("forgot password?");
        // Three attempts: a malformed address is refused on the device, an unknown address fails
        // at the server, and USER succeeds. Only the last two reach /mobile/reset, hence the count
        // of 2.
        typeInDialog("rep@example");
        answer("send");
        assertEquals("please enter a valid email address", toast());
        click("forgot password?");
        typeInDialog("nobody@example.com");
        answer("send");
        assertEquals("there was an error. check your connection or email address and try again.", toast());
        click("forgot password?");
        typeInDialog(USER);
        answer("send");
        assertEquals("email sent. check email for further instructions.", toast());
        assertEquals(2, StubServer.requests("POST /mobile/reset").size());
    }

    @Test
    public void logOutFromMenu() {
        // One server job at Pro tier gives a job on the list and a scheduled alarm, both of which
        // logout must clear.
        StubServer.addJob(USER, "{title:'Oak House'}");
        showJobs("professional");
        assertEquals(1, app.getAllJobs().size());
        assertNotNull(alarms().peekNextScheduledAlarm());
        // The menu icon opens the sliding menu. Logout asks twice; the second answer accepts
        // losing local data.
        click(R.id.tbMenu);
        assertTrue(((JobListActivity) front.get()).getSlidingMenu().isBehindShowing());
        click("log out");
        answer("Log Out");
        answer("Log Out (lose local data)");
        next(LoginActivity.class);
        assertNull(app.getFieldRep());
        assertTrue(app.getAllJobs().isEmpty());
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void unauthorizedForcesLogout() {
        logIn("free");
        show(JobListActivity.class, null);
        // the same action sent outside the app, as any other app could, is not heard
        int shown = ShadowDialog.getShownDialogs().size();
        app.sendBroadcast(new Intent("unauthorized").addCategory(Intent.CATEGORY_DEFAULT));
        // Idling lets any receiver run before the counts are compared.
        idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertNotNull(app.getFieldRep());
        // Revoking the tokens makes the next job fetch fail as unauthorized, which shows the
        // removal dialog. Answering OK leads to login with the rep cleared.
        StubServer.revokeTokens(USER);
        getNewJobs();
        assertEquals("this device has been removed from this account. you will be logged out.", dialogMessage());
        answer("OK");
        next(LoginActivity.class);
        assertNull(app.getFieldRep());
    }
}
