/*
 * Schedules the periodic update check and starts the work it triggers. scheduleAlarms sets an
 * inexact repeating wake-up alarm every fifteen minutes, beginning immediately. When the alarm
 * fires, sendWakefulWork starts UpdateService with FROM_ALERT set, so that run asks only for the
 * change count. getMaxAge gives three hours, 3 × 60 × 60 × 1000 = 10,800,000 ms.
 */
package com.ralvirex.cyprexx.reophoto.task;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.commonsware.cwac.wakeful.WakefulIntentService;

public class UpdateAlarmReceiver implements WakefulIntentService.AlarmListener {
    private final String TAG = "Alarm Receiver";

    public UpdateAlarmReceiver() {
        super();
    }

    @Override
    public void scheduleAlarms(AlarmManager mgr, PendingIntent pi, Context cntx) {
        // RTC_WAKEUP wakes the device when the alarm fires, and the inexact repeat lets the system
        // shift the firing time to batch it with other alarms.
        mgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), AlarmManager.INTERVAL_FIFTEEN_MINUTES, pi);
        Log.d(TAG, "Alarm set");
    }

    @Override
    public void sendWakefulWork(Context cntx) {
        Intent i = new Intent(cntx, UpdateService.class);
        i.putExtra(UpdateService.FROM_ALERT, true);
        // Sending through WakefulIntentService rather than startService keeps the device awake
        // until doWakefulWork finishes.
        WakefulIntentService.sendWakefulWork(cntx, i);
        Log.d(TAG, "Alarm received");
    }

    @Override
    public long getMaxAge() {
        // Three hours
        return (3 * 60 * 60 * 1000);
    }
}
