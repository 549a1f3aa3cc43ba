/*
 * Handles two actions on an IntentService worker thread: a start request waits until
 * Assets.timeWhenHungry has passed and then posts one notification that opens MainActivity, and a
 * kill request cancels it. Both use NOTIFICATION_ID, so the cancel removes exactly what the start
 * posted. The static flag stops a second start from beginning another wait while one is running.
 * Intents are handled one at a time, so a kill queued behind a waiting start runs only after that
 * wait ends.
 */
package com.zenvania.param.hm2_zenvania;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class GatorService extends IntentService {

    NotificationManager mNotifyManager;
    Notification mNotify = null;
    final int NOTIFICATION_ID = 1;

    public GatorService() {
        super("GatorService");
    }

    public static final String ACTION_START = "com.example.gator.START";
    public static final String ACTION_KILL_NOTIFY = "com.example.gator.KILL_NOTIFY";

    @Override
    public void onCreate() {
        super.onCreate();

        // The flag is static and outlives service instances, so it is cleared here so that the
        // first start on this instance is not skipped.
        Assets.serviceIsProcessing = false;

        mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String action = intent.getAction();
        // Any other action is ignored.
        if (action.equals(ACTION_START))
            processStart();
        else if (action.equals(ACTION_KILL_NOTIFY))
            processStopNotify();
    }

    void processStart() {
        if(!Assets.serviceIsProcessing) {
            Assets.serviceIsProcessing = true;
            // Wait until the creature gets hungry, then post the notification
            while (true) {
                // Seconds on the same nanoTime scale that MainThread uses when it sets
                // timeWhenHungry, so the two values compare directly.
                float curTime = System.nanoTime() / 1000000000.0f;
                if (curTime >= Assets.timeWhenHungry) {
                    Intent intent = new Intent(this, MainActivity.class);
                    // FLAG_UPDATE_CURRENT reuses a matching pending intent, and auto-cancel
                    // removes the notification once it is tapped.
                    PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);


                    Notification n = new Notification.Builder(this)
                            .setContentTitle("Mickey Go")
                            .setContentText("I want food to be happy :-(")
                            .setSmallIcon(R.drawable.launcher)
                            .setContentIntent(pIntent)
                            .setAutoCancel(true)
                            .build();
                    mNotifyManager.notify(NOTIFICATION_ID, n);
                    break;
                }
            }
            // Cleared only after the notification is posted, so a later start can wait again.
            Assets.serviceIsProcessing = false;
        }
    }

    void processStopNotify() {
        mNotifyManager.cancel(NOTIFICATION_ID);
    }

    @Override
    public void onDestroy() {
        mNotifyManager = null;
        super.onDestroy();
    }
}
