/*
 * Robolectric tests of the About screen. Each is reached from the job list after a free-tier
 * login, except the last, which opens About with no one logged in. The tutorial test moves through
 * its four pages by button, swipe and back key, then follows the video link and the closing button
 * back to the job list. The feedback test checks what reaches the stub server's feedbacks
 * endpoint: nothing for empty text, one post with the text and token otherwise, then a refusal
 * when there is no network.
 */
package com.ralvirex.cyprexx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.ralvirex.cyprexx.reophoto.viewcontroller.AboutActivity;
import com.ralvirex.cyprexx.reophoto.viewcontroller.FeedbackActivity;
import com.ralvirex.cyprexx.reophoto.viewcontroller.JobListActivity;
import com.ralvirex.cyprexx.reophoto.viewcontroller.TutorialActivity;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import stubs.server.StubServer;

/** About, the tutorial and feedback. */
public class AboutTest extends UiTest {

    /**
     * Logging in first matters: without it the About buttons are gone, as
     * loggedOutAboutHidesItsButtons checks.
     */
    private AboutActivity openAbout() {
        logIn("free");
        show(JobListActivity.class, null);
        click("about");
        return next(AboutActivity.class);
    }

    private String page() {
        return text(R.id.tutPageTxt);
    }

    @Test
    public void aboutShowsTheVersionAndLeadsToTheTutorial() {
        openAbout();
        assertEquals("version 1.0", text(R.id.abtLine4));
        click("tutorial");
        TutorialActivity t = next(TutorialActivity.class);
        assertEquals("1 of 4", page());
        click("next");
        assertEquals("2 of 4", page());
        assertEquals(View.VISIBLE, t.findViewById(R.id.tutPreviousTxt).getVisibility());
        // A leftward swipe from x 400 to x 200 moves forward one page, here from 2 to 3.
        drag(t.findViewById(R.id.tutMainDisplay), 400, 300, 200, 300);
        assertEquals("3 of 4", page());
        // Back steps one page back rather than closing the tutorial.
        t.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("2 of 4", page());
        click("next");
        click("next");
        assertEquals("4 of 4", page());
        assertEquals(View.VISIBLE, t.findViewById(R.id.tutYoutube2).getVisibility());
        click("watch on YouTube");
        // The button starts a viewing intent, which the shadow records instead of opening it.
        Intent video = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertTrue(video.getDataString().startsWith("http://www.youtube.com/"));
        click("get started");
        next(JobListActivity.class);
    }

    @Test
    public void feedbackIsPostedWithTheTokenAndEmptyTextRefused() {
        openAbout();
        click("feedback");
        FeedbackActivity f = next(FeedbackActivity.class);
        // Empty text must not reach the server, so the count of posts stays at zero.
        click("submit");
        assertEquals(0, StubServer.requests("POST /api/v1/feedbacks").size());
        ((EditText) f.findViewById(R.id.feedbackField)).setText("Great app");
        click("submit");
        List<Map<String, Object>> posts = StubServer.requests("POST /api/v1/feedbacks");
        assertEquals(1, posts.size());
        assertEquals("Great app", ((Map<?, ?>) posts.get(0).get("body")).get("text"));
        // The token comes from the rep that logIn stored, which the stub server issued.
        assertEquals(app.getFieldRep().getAuthToken(), posts.get(0).get("token"));
        assertEquals("feedback sent, thank you for your input!", toast());
        assertEquals("", text(R.id.feedbackField));
        // without a network the rep is told, and the text stays for another try
        network(false);
        ((EditText) f.findViewById(R.id.feedbackField)).setText("Great app!");
        click("submit");
        assertEquals("there was an error. check your connection and try again.", toast());
        assertEquals("Great app!", text(R.id.feedbackField));
    }

    @Test
    public void loggedOutAboutHidesItsButtons() {
        AboutActivity a = show(AboutActivity.class, null);
        assertEquals(View.GONE, a.findViewById(R.id.abtButton).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.abtTutButton).getVisibility());
    }
}
