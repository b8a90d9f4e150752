/*
 * Checks the weather screen and the widget screen against weather seeded in StubServer for zip
 * 60601. The private openJob gives every test a job at that zip. The weather helper seeds today
 * plus two forecast days. The icon helper reads which drawable resource an ImageView was built
 * from. Tests that seed no weather expect the network message, because StubServer answers 404 for
 * a zip it has no entry for.
 */
package com.ralvirex.cyprexx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvirex.cyprexx.reophoto.viewcontroller.WeatherActivity;
import com.ralvirex.cyprexx.reophoto.viewcontroller.WidgetActivity;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.server.StubServer;

/** The weather forecast screen (Pro) and the widget screen. */
public class WeatherTest extends UiTest {

    /** Logs in with the tier and opens a job at zip 60601 from the job list, as the user does. */
    private void openJob(String tier) {
        // The postal code must match the zip that weather seeds; without it the job keeps
        // StubServer's default 62701, which has no weather.
        openJob(tier, "{status:'accepted',address:{postal:'60601'}}");
    }

    /** Chicago today (code `today`) and the two forecast days (codes 11 and 3200). */
    private static void weather(int today) {
        // Humidity 55 and temperature 71 are what wthrHmdtyNum and wthrTodayTmp must show;
        // StubServer stores the humidity as a string and the other values as numbers.
        StubServer.setWeather("60601", "Chicago", 55, 71, today);
        StubServer.addForecast("60601", "12 Jun 2030", 80, 60, 11);
        StubServer.addForecast("60601", "13 Jun 2030", 75, 58, 3200);
    }

    private int icon(int id) {
        // Robolectric's shadow records the resource id a drawable was created from, so icons are
        // compared by resource rather than by pixels.
        return shadowOf(((ImageView) front.get().findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void proUserSeesTheJobsWeatherFromTheMenu() {
        openJob("professional");
        // The weather is seeded before the menu item is pressed, since the screen asks for it when
        // it opens.
        weather(32);
        click("weather forecast");
        next(WeatherActivity.class);
        assertEquals("Chicago", text(R.id.wthrCity));
        assertEquals("55", text(R.id.wthrHmdtyNum));
        assertEquals("71", text(R.id.wthrTodayTmp));
        assertEquals("12 Jun 2030", text(R.id.wthrFrcst1date));
        assertEquals("80", text(R.id.wthrFrcst1HiTmp));
        assertEquals("58", text(R.id.wthrFrcst2LoTmp));
        assertEquals(R.drawable.w_sunny_ic, icon(R.id.wthrTdyImg));
        assertEquals(R.drawable.w_showers_ic, icon(R.id.wthrFrcst1Img));
        // an unknown code ("not available") takes the fallback icon
        assertEquals(R.drawable.w_not_avail_ic, icon(R.id.wthrFrcst2Img));
    }

    @Test
    public void otherLevelsMeetTheUpgradeDialog() {
        openJob("standard");
        click("weather forecast");
        assertEquals("Account Level", dialogTitle());
        // For a standard account only the dialog appears; WeatherActivity is never started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The ends of the icon table (codes 0 and 47) and the codes just past it, which take the fallback. */
    @Test
    public void conditionCodesMapToTheirIcons() {
        openJob("professional");
        // 0 and 47 are the first and last entries of the table; 48 and -1 sit one step outside on
        // each side, and both must take the fallback icon.
        int[][] codeIcon = {{0, R.drawable.w_tornado_ic}, {47, R.drawable.w_isolated_thunderstorm_ic},
                {48, R.drawable.w_not_avail_ic}, {-1, R.drawable.w_not_avail_ic}};
        for (int[] c : codeIcon) {
            // setWeather replaces the zip's entry and empties its forecast, so each pass starts
            // fresh with two forecast days; show then reopens the screen so the new code is
            // fetched.
            weather(c[0]);
            show(WeatherActivity.class, null);
            assertEquals("code " + c[0], c[1], icon(R.id.wthrTdyImg));
        }
    }

    @Test
    public void aFailedQueryShowsTheNetworkMessage() {
        openJob("professional");
        click("weather forecast");
        next(WeatherActivity.class);
        // No weather was seeded for 60601, so StubServer answers 404, the toast appears and the
        // city stays empty.
        assertEquals("problem connecting to the network", toast());
        assertEquals("", text(R.id.wthrCity));
    }

    @Test
    public void widgetScreenPagesItsThreeFragmentsWithTheWeather() {
        openJob("free");
        weather(32);
        WidgetActivity w = show(WidgetActivity.class, null);
        ViewPager pager = (ViewPager) w.findViewById(R.id.wf_pager);
        // Three pages and three dots: the dot row is built with one dot per adapter page.
        assertEquals(3, pager.getAdapter().getCount());
        ViewGroup dots = (ViewGroup) w.findViewById(R.id.scroll_dots);
        assertEquals(3, dots.getChildCount());
        TextView city = (TextView) pager.getChildAt(0).findViewById(R.id.wthrCity);
        assertEquals("Chicago", city.getText().toString());
        assertNotNull(((ImageView) pager.getChildAt(0).findViewById(R.id.wthrTdyImg)).getDrawable());
        // Moving to the last page must select the dot at index 2.
        pager.setCurrentItem(2);
        assertEquals(R.drawable.scroll_dot_select,
                shadowOf(((ImageView) dots.getChildAt(2)).getDrawable()).getCreatedFromResId());
        // leaving the screen and coming back keeps one dot per page
        front.pause().stop().restart().resume();
        idle();
        assertEquals(3, dots.getChildCount());
    }

    /** The screen is closed while its weather is on the way: the late answer finds no page and is dropped. */
    @Test
    public void widgetScreenClosedDuringTheFetch() {
        openJob("free");
        weather(32);
        CountDownLatch hold = holdBackground();
        ActivityController<WidgetActivity> w = Robolectric.buildActivity(WidgetActivity.class).setup();
        // Running the main looper lets the screen start its fetch before it is torn down.
        shadowOf(Looper.getMainLooper()).idle();
        w.pause().stop().destroy();
        // The latch is released only after destroy, so the weather answer is handled after the
        // screen is gone.
        hold.countDown();
        idle();
        // The late answer must not be reported as a failed query either.
        assertNotEquals("problem connecting to the network", toast());
    }

    @Test
    public void widgetScreenShowsTheNetworkMessageForAZipWithNoWeather() {
        openJob("free");
        WidgetActivity w = show(WidgetActivity.class, null);
        assertEquals("problem connecting to the network", toast());
        ViewPager pager = (ViewPager) w.findViewById(R.id.wf_pager);
        // With no weather for the zip, the first page is still built but its city stays empty.
        assertEquals("", ((TextView) pager.getChildAt(0).findViewById(R.id.wthrCity)).getText().toString());
    }
}
