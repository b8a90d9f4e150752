/*
 * A small replacement of the cwac-wakeful library (com.commonsware.cwac.wakeful), written for this app
 * from its callers (UpdateService, UpdateAlarmReceiver, TMActivity, SettingsActivity, LoginOperation,
 * AcceptJobTask, AcceptMultipleJobsTask, TMApplication), not from the library's source.
 */
package com.commonsware.cwac.wakeful;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * An IntentService that runs doWakefulWork while a partial wake lock is held: the lock is taken
 * when the work is sent and let go when doWakefulWork returns.
 */
public abstract class WakefulIntentService extends IntentService {

    private static PowerManager.WakeLock lock;

    /**
     * Receives the alarm hand-over (scheduleAlarms), the alarm itself (sendWakefulWork) and the
     * maximum age of the last alarm.
     */
    public interface AlarmListener {
        void scheduleAlarms(AlarmManager mgr, PendingIntent pi, Context ctxt);

        void sendWakefulWork(Context ctxt);

        long getMaxAge();
    }

    public WakefulIntentService(String name) {
        super(name);
    }

    /** The work, run on the service's worker thread with the wake lock held. */
    protected abstract void doWakefulWork(Intent intent);

    private static synchronized PowerManager.WakeLock getLock(Context ctxt) {
        if (lock == null) {
            PowerManager pm = (PowerManager) ctxt.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WakefulIntentService.class.getName());
            lock.setReferenceCounted(true);
        }
        return lock;
    }

    public static void sendWakefulWork(Context ctxt, Intent i) {
        getLock(ctxt).acquire();
        ctxt.startService(i);
    }

    public static void sendWakefulWork(Context ctxt, Class<?> clsService) {
        sendWakefulWork(ctxt, new Intent(ctxt, clsService));
    }

    /** The broadcast the alarms fire; scheduleAlarms and cancelAlarms build equal ones. */
    private static PendingIntent alarmIntent(Context ctxt) {
        return PendingIntent.getBroadcast(ctxt, 0, new Intent(ctxt, AlarmReceiver.class),
                PendingIntent.FLAG_IMMUTABLE);
    }

    /** Hands the listener the AlarmManager and the PendingIntent for AlarmReceiver to schedule. */
    public static void scheduleAlarms(AlarmListener listener, Context ctxt) {
        AlarmManager mgr = (AlarmManager) ctxt.getSystemService(Context.ALARM_SERVICE);
        listener.scheduleAlarms(mgr, alarmIntent(ctxt), ctxt);
    }

    public static void cancelAlarms(Context ctxt) {
        AlarmManager mgr = (AlarmManager) ctxt.getSystemService(Context.ALARM_SERVICE);
        mgr.cancel(alarmIntent(ctxt));
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        try {
            doWakefulWork(intent);
        } finally {
            PowerManager.WakeLock l = getLock(this);
            if (l.isHeld()) {
                l.release();
            }
        }
    }
}
