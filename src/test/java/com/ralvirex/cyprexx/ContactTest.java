/*
 * Tests a job's contact features. It e-mails the contractor through a POST that StubServer
 * records, then tries again with the network off. It checks the map and materials links, which
 * start as intents, opens the call screen, and confirms that free accounts are refused directions.
 * Each test opens a job from the JOB fields at a given account level and then clicks through the
 * front screen.
 */
package com.ralvirex.cyprexx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.ralvirex.cyprexx.reophoto.viewcontroller.CallActivity;
import com.ralvirex.cyprexx.reophoto.viewcontroller.EmailContractorActivity;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import stubs.server.StubServer;

/** E-mail the contractor, directions, order materials, the call screen. */
public class ContactTest extends UiTest {

    /** The server's default address: 1 Main St, 62701. */
    private static final String JOB = "{status:'accepted'}";

    @Test
    public void theContractorIsEmailedAboutTheCurrentJob() {
        int jobId = openJob("free", JOB).getId();
        click("contact contractor");
        EmailContractorActivity e = next(EmailContractorActivity.class);
        ((EditText) e.findViewById(R.id.ecTxtFld)).setText("Gate is locked");
        click("send");
        // Requests are looked up by method and path with the job id; one send gives exactly one
        // POST.
        List<Map<String, Object>> posts = StubServer.requests("POST /api/v1/jobs/" + jobId + "/contact_request");
        assertEquals(1, posts.size());
        // The typed text goes under "text" in the body, and the logged-in rep's auth token goes
        // with it.
        assertEquals("Gate is locked", ((Map<?, ?>) posts.get(0).get("body")).get("text"));
        assertEquals(app.getFieldRep().getAuthToken(), posts.get(0).get("token"));
        assertEquals("an email has been sent", toast());
        // without a network the rep is told, and the text stays for another try
        network(false);
        ((EditText) e.findViewById(R.id.ecTxtFld)).setText("Gate is still locked");
        click("send");
        assertEquals("there was an error. check your connection and try again.", toast());
        assertEquals("Gate is still locked", text(R.id.ecTxtFld));
    }

    @Test
    public void directionsForLiteOrderMaterialsAndCall() {
        openJob("standard", JOB);
        click("map");
        Intent map = shadowOf(app).getNextStartedActivity();
        // The query is the default address with spaces turned into '+' and the comma kept, and the
        // intent names the maps package.
        assertEquals("http://maps.google.com/maps?hl=en&q=1+Main+St,+62701", map.getDataString());
        assertEquals("com.google.android.apps.maps", map.getComponent().getPackageName());
        click("order materials");
        assertEquals("http://www.materials.example", shadowOf(app).getNextStartedActivity().getDataString());
        // The call screen is shown directly; it must not finish at once, and it shows the toolbar
        // logo.
        CallActivity c = show(CallActivity.class, null);
        assertFalse(c.isFinishing());
        assertNotNull(c.findViewById(R.id.tbLogo));
    }

    @Test
    public void freeAccountsGetNoDirections() {
        openJob("free", JOB);
        click("map");
        // A free account gets the "Account Level" dialog instead of a maps intent, so no activity
        // is started.
        assertEquals("Account Level", dialogTitle());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
