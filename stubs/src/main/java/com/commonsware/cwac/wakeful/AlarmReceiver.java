/*
 * A small replacement of the cwac-wakeful library's AlarmReceiver (com.commonsware.cwac.wakeful),
 * written for this app from its callers and its manifest entry, not from the library's source.
 */
package com.commonsware.cwac.wakeful;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

/**
 * Receives the alarm and BOOT_COMPLETED. The listener class comes from this receiver's manifest
 * meta-data "com.commonsware.cwac.wakeful", an XML resource
 * {@code <WakefulIntentService listener="..."/>}. An alarm calls the listener's sendWakefulWork;
 * boot schedules the alarms again.
 */
public class AlarmReceiver extends BroadcastReceiver {

    private static final String META_DATA = "com.commonsware.cwac.wakeful";

    @Override
    public void onReceive(Context ctxt, Intent intent) {
        WakefulIntentService.AlarmListener listener = getListener(ctxt);
        if (listener == null) {
            return;
        }
        if (intent.getAction() == null) {
            listener.sendWakefulWork(ctxt);
        } else {
            WakefulIntentService.scheduleAlarms(listener, ctxt);
        }
    }

    private WakefulIntentService.AlarmListener getListener(Context ctxt) {
        PackageManager pm = ctxt.getPackageManager();
        try {
            ActivityInfo info = pm.getReceiverInfo(new ComponentName(ctxt, AlarmReceiver.class),
                    PackageManager.GET_META_DATA);
            XmlResourceParser xpp = info.loadXmlMetaData(pm, META_DATA);
            while (xpp != null && xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (xpp.getEventType() == XmlPullParser.START_TAG
                        && "WakefulIntentService".equals(xpp.getName())) {
                    String name = xpp.getAttributeValue(null, "listener");
                    return (WakefulIntentService.AlarmListener) Class.forName(name).newInstance();
                }
                xpp.next();
            }
        } catch (Exception e) {
            Log.e("AlarmReceiver", "Cannot load the alarm listener", e);
        }
        return null;
    }
}
