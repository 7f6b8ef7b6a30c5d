/*
 * Turns each incoming push message's data map into three effects, in order: a status-bar
 * notification that opens OrgSessionsActivity, an attempt to bring this app's task to the
 * foreground, and a hand-off of the same map to the shared NotificationUtil, which acts on it by
 * its "data_type" value. The token callback only defers to the base class.
 */
package com.taltatro.instaconnect_doctor.Firebase;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.taltatro.instaconnect_doctor.OrgSessionsActivity;
import com.taltatro.instaconnect_doctor.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;
import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d("TAG","Cursor Reached Here");
        Map<String, String> params = remoteMessage.getData();
        sendNotification(params);

        // The notification is posted before the task is moved, so it still appears when no task of
        // this app is running and nothing can be brought forward.
        moveToFront();

        // The type "Call" is what lets NotificationUtil go on, since it returns at once for any
        // type not containing that text.
        passMessageToNotificationUtil("Call",remoteMessage.getData());
    }

    private void sendNotification(Map<String, String> params) {
        Log.d("NOTIFICATION",params.toString());
        String channel_id = "channel1";
        Intent intent = new Intent(this, OrgSessionsActivity.class);

        PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 0);
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Title and text fall back to these literals when the payload lacks the keys; for example
        // data {"data_type":"call_ringing"} gives title "call_ringing" with text "caller_user".
        String notificationType = "Notification";
        String message = "caller_user";

        if(params.containsKey("data_type")) {
            notificationType = params.get("data_type");
        }

        if(params.containsKey("caller_user")) {
            message = params.get("caller_user");
        }

        // From Android O up the builder is tied to channel "channel1", and the system only shows
        // the notification if a channel with that id has been registered.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channel_id)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(notificationType)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setSound(notificationSound)
                    .setContentIntent(pi);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Posting with an id already in use replaces that notification, so at most nine
            // notifications from this branch stay visible at once.
            int notification_id = new Random().nextInt(9); // random notification id in the range 0..8
            notificationManager.notify(notification_id, notificationBuilder.build());
        } else {
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(notificationType)
                    .setContentText(message)
                    .setAutoCancel(false)
                    .setSound(notificationSound)
                    .setContentIntent(pi);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Below O the id is fixed at 1, so each new message replaces the previous notification
            // instead of stacking, and auto-cancel is off, so it stays after being tapped.
            notificationManager.notify(1, notificationBuilder.build());
        }
    }

    void passMessageToNotificationUtil(String notifType,Map<String, String> params) {
        NotificationUtil notificationUtil = NotificationUtil.getSharedInstance(this.getApplicationContext());
        notificationUtil.handleNotification(notifType,params);
    }

    @Override
    public void onNewToken(@NonNull String s) {
        super.onNewToken(s);
    }

    protected void moveToFront() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActivityManager mgr = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
            // Checks every task the system returns and moves each one whose base activity name
            // contains this app's package name to the front, together with the home screen behind
            // it.
            List<ActivityManager.RunningTaskInfo> appTask = mgr.getRunningTasks(Integer.MAX_VALUE);
            for (int i = 0; i < appTask.size(); i++) {
                Log.d("Executed app", "Application executed : "
                        + appTask.get(i).baseActivity.toShortString() + "\t\t ID: " + appTask.get(i).id);
                if (appTask.get(i).baseActivity.toShortString().indexOf(getPackageName()) > -1) {
                    mgr.moveTaskToFront(appTask.get(i).id, ActivityManager.MOVE_TASK_WITH_HOME);
                }
            }
        }
    }

}
