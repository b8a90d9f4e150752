/*
 * Drives the settings screen through the shared screen helpers. Each test logs in at a tier, opens
 * the job list and reaches settings through its "settings" control. The checks read the views on
 * screen, the settings the app stores and the alarms it schedules, so they cover both what the
 * screen shows and what submit persists.
 */
package com.ralvirex.cyprexx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.RadioGroup;

import com.ralvirex.cyprexx.reophoto.model.Settings;
import com.ralvirex.cyprexx.reophoto.viewcontroller.JobListActivity;
import com.ralvirex.cyprexx.reophoto.viewcontroller.SettingsActivity;

import org.junit.Test;

/** The settings screen, by account level, and what its submit stores. */
public class SettingsTest extends UiTest {

    /**
     * Logs in before starting the job list with no intent. next() asserts that the started screen
     * is SettingsActivity and brings it to the front, so later click and text calls act on it.
     */
    private SettingsActivity openSettings(String tier) {
        logIn(tier);
        show(JobListActivity.class, null);
        click("settings");
        return next(SettingsActivity.class);
    }

    @Test
    public void proUserChangesAndSubmitsEverySetting() {
        SettingsActivity s = openSettings("professional");
        // Each click toggles the control from the state it had on opening. The assertions below
        // expect all four flags to be false after one click each.
        click(R.id.setTdCheck);
        click(R.id.setAuoSyncCheck);
        click(R.id.setCustomNameCheck);
        click(R.id.setMultiShotCheck);
        click(R.id.setLargeRb);
        click("submit");
        // Submit finishes the screen. Reading the settings back through the manager checks what
        // was persisted: the large button gives 1280 by 960.
        assertTrue(s.isFinishing());
        Settings stored = app.getSingleObjectManager().getSettings();
        assertFalse(stored.isTimeStamp());
        assertFalse(stored.isAutoUpdate());
        assertFalse(stored.isImageBackup());
        assertFalse(stored.isMultiShot());
        assertEquals(1280, stored.getPhotoLong());
        assertEquals(960, stored.getPhotoShort());
        // With auto-sync off after submit, no alarm is scheduled.
        assertEquals(0, alarms().getScheduledAlarms().size());

        // switching auto-sync back on schedules the periodic update check
        openSettings("professional");
        // front is now the reopened screen, because next() replaced it. It shows the stored state:
        // auto-sync unchecked and the large resolution selected.
        assertFalse(((CheckBox) front.get().findViewById(R.id.setAuoSyncCheck)).isChecked());
        assertEquals(R.id.setLargeRb, ((RadioGroup) front.get().findViewById(R.id.setImgResRg)).getCheckedRadioButtonId());
        click(R.id.setAuoSyncCheck);
        click("submit");
        assertTrue(app.getSettings().isAutoUpdate());
        // Exactly one alarm exists after auto-sync is turned back on and submitted.
        assertEquals(1, alarms().getScheduledAlarms().size());
    }

    /** Free: neither auto-sync, multi-shot nor resolution; Lite adds multi-shot; Pro has all. */
    @Test
    public void eachLevelChangesOnlyItsOwnSettings() {
        String[] tiers = {"free", "standard", "professional"};
        // Level 0 is free, 1 is standard and 2 is professional. Multi-shot is clickable from level
        // 1 up; auto-sync and large resolution only at level 2. For example, level 1 expects true,
        // false, false.
        for (int level = 0; level < 3; level++) {
            SettingsActivity s = openSettings(tiers[level]);
            assertEquals(level >= 1, s.findViewById(R.id.setMultiShotCheck).isClickable());
            assertEquals(level == 2, s.findViewById(R.id.setAuoSyncCheck).isClickable());
            assertEquals(level == 2, s.findViewById(R.id.setLargeRb).isClickable());
            assertEquals(level == 2 ? "" : "Upgrade to check for updates automatically!",
                    text(R.id.setAutoSyncSub));
        }
        // a locked level shows "standard" without storing it
        app.getSettings().setPhotoLong(320);
        openSettings("standard");
        assertEquals(R.id.setStandardRb, ((RadioGroup) front.get().findViewById(R.id.setImgResRg)).getCheckedRadioButtonId());
        click("submit");
        assertEquals(320, app.getSingleObjectManager().getSettings().getPhotoLong());
    }
}
