/*
 * Schedules one wake-up broadcast with action Sync to MyReceiver, a given number of milliseconds
 * from now, measured as elapsed time since boot.
 */
package com.dalvevio.PicMessages.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.dalvevio.PicMessages.MyReceiver;

public class SyncAlarmScheduler {

    private final AlarmManager alarmManager;
    private final PendingIntent syncIntent;

    public SyncAlarmScheduler(Context context) {
        Intent intent=new Intent(context,MyReceiver.class);
        intent.setAction("Sync");
        alarmManager =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Request code 0 and flags 0 yield an equal PendingIntent each time, so a new schedule
        // replaces any pending one.
        syncIntent=PendingIntent.getBroadcast(context, 0, intent, 0);

    }

    public void networkChange(long start) {
        // From API 19 plain set may be deferred, so setExact keeps the time; start 60000 fires one
        // minute later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() +
                            start,
                    syncIntent
            );
        } else {
            alarmManager.set(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() +
                            start   ,
                    syncIntent
            );
        }
    }
}
