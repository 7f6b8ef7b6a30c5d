/*
 * Acts on push payloads by their "data_type" value: the service hands over a map, and a Runnable
 * posted to the main looper picks one branch per known type. Each branch first checks that a
 * stored user exists. It then either calls the matching method on the activity that MyApplication
 * records as topActivity, when that is a ConnectingActivity or CurrentSessionActivity, or starts
 * VideoCallActivity or RateAndParkActivity in a fresh task with extras parsed from the payload.
 * Several branches also set the callResponding flag held on the application object. Unknown or
 * missing types do nothing.
 */
package com.taltatro.instaconnect_doctor.Firebase;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.taltatro.instaconnect_doctor.ConnectingActivity;
import com.taltatro.instaconnect_doctor.CurrentSessionActivity;
import com.taltatro.instaconnect_doctor.MyApplication.MyApplication;
import com.taltatro.instaconnect_doctor.RateAndParkActivity;
import com.taltatro.instaconnect_doctor.Utility.User;
import com.taltatro.instaconnect_doctor.VideoCallActivity;
import com.facebook.FacebookSdk;

import java.util.Map;

public class NotificationUtil {

    /**
     * One instance per process, made lazily by getSharedInstance.
     */
    private static NotificationUtil sharedInstance;
    private Context mContext;

    /**
     * The context passed on the first call is kept; later calls return the same object and ignore
     * their argument. The service passes the application context, so the instance does not hold an
     * activity.
     */
    public  static NotificationUtil getSharedInstance(Context context)  {
        if (sharedInstance == null) {
            sharedInstance = new NotificationUtil(context);
        }
        return sharedInstance;
    }

    public NotificationUtil(Context context)  {
        mContext = context;
    }

    public void handleNotification(String notifType,Map<String, String> params) {
        // Only types containing "Call", such as the "Call" the messaging service passes, get
        // through; anything else is dropped before any work is posted.
        if (!notifType.contains("Call")) {
            return;
        }
        // Posting to the main looper runs the branches on the UI thread, where activity methods
        // and startActivity are called; the payload map is captured here and read later.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The empty default means a payload without "data_type" matches no branch, and the
                // Runnable ends without effect.
                String type = "";

                if(params.containsKey("data_type")) {
                    type = params.get("data_type");
                }


                if(type.equalsIgnoreCase("call_connected")) {

                    // A null user returns from run() and skips the branch; an exception while
                    // loading the user is only printed, and the branch then goes on as if a user
                    // existed. Every branch below repeats this check.
                    try {
                        User sharedUser = new User().sharedUser(FacebookSdk.getApplicationContext());
                        if (sharedUser == null) {
                            return;
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }

                    MyApplication myApplication = (MyApplication) mContext.getApplicationContext();
                    // callResponding is set before routing, so it is true whether the call is
                    // handed to the open screen or a new one is started.
                    myApplication.callResponding = true;

                    AppCompatActivity activity = myApplication.topActivity;
                    // If the connecting screen is already on top, it receives the whole payload;
                    // otherwise a video call screen is started.
                    if(activity != null && activity instanceof ConnectingActivity) {
                        ((ConnectingActivity) activity).callReceived(params);
                    } else {

                        // user_id is optional and defaults to 0. The other numeric fields below
                        // are parsed without a check, so a missing or non-numeric value makes
                        // Integer.valueOf throw NumberFormatException, and no activity starts.
                        int egeneralUid = 0;
                        if(params.containsKey("user_id")) {
                            egeneralUid = Integer.valueOf(params.get("user_id"));
                        }
                        Intent intent = new Intent(mContext, VideoCallActivity.class);
                        // NEW_TASK lets startActivity work from a non-activity context such as the
                        // application context the service passes; CLEAR_TASK removes the screens
                        // already in that task so the call screen stands alone.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        // Extra names differ from payload keys, for example "broadcast_uid" is
                        // sent as "uid" and "egeneral_user_uid" as "eGeneralUid".
                        intent.putExtra("channel", params.get("channel_name"));
                        intent.putExtra("uid", Integer.valueOf(params.get("broadcast_uid")));
                        intent.putExtra("token", params.get("broadcast_token"));
                        intent.putExtra("chatSubKey", params.get("chat_subcribe_key"));
                        intent.putExtra("chatPubKey", params.get("chat_publish_key"));
                        intent.putExtra("live_id", Integer.valueOf(params.get("live_id")));
                        intent.putExtra("userId", egeneralUid);
                        intent.putExtra("queue_id", Integer.valueOf(params.get("queue_id")));
                        intent.putExtra("eGeneralUid", Integer.valueOf(params.get("egeneral_user_uid")));
                        mContext.startActivity(intent);
                    }
                } else
                    if(type.equalsIgnoreCase("meeting_end")) {

                    try {
                        User sharedUser = new User().sharedUser(FacebookSdk.getApplicationContext());
                        if (sharedUser == null) {
                            return;
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }

                    // Meeting end starts the rating screen in a new, cleared task whatever screen
                    // is on top, and userId is always sent as 0.
                    Intent intent = new Intent(mContext, RateAndParkActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("liveId", Integer.valueOf(params.get("live_id")));
                    intent.putExtra("queueId", Integer.valueOf(params.get("queue_id")));
                    intent.putExtra("userId", 0);
                    mContext.startActivity(intent);

                } else
                    if(type.equalsIgnoreCase("call_ringing")) {
                    try {
                        User sharedUser = new User().sharedUser(FacebookSdk.getApplicationContext());
                        if (sharedUser == null) {
                            return;
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }


                    // Ringing only updates an open connecting screen; it does not set
                    // callResponding and starts nothing when another screen is on top.
                    MyApplication myApplication = (MyApplication) mContext.getApplicationContext();
                    AppCompatActivity activity = myApplication.topActivity;
                    if(activity != null && activity instanceof ConnectingActivity) {
                        ((ConnectingActivity) activity).callRinging();
                    }
                } else
                 if(type.equalsIgnoreCase("call_rejected")) {

                    try {
                        User sharedUser = new User().sharedUser(FacebookSdk.getApplicationContext());
                        if (sharedUser == null) {
                            return;
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }

                    MyApplication myApplication = (MyApplication) mContext.getApplicationContext();
                    // Rejected and busy set the flag like call_connected but never start a screen;
                    // they only notify a ConnectingActivity that is on top.
                    myApplication.callResponding = true;

                    AppCompatActivity activity = myApplication.topActivity;
                    if(activity != null && activity instanceof ConnectingActivity) {
                        ((ConnectingActivity) activity).callRejected();
                    }
                } else
                    if(type.equalsIgnoreCase("call_busy")) {

                    try {
                        User sharedUser = new User().sharedUser(FacebookSdk.getApplicationContext());
                        if (sharedUser == null) {
                            return;
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }

                    MyApplication myApplication = (MyApplication) mContext.getApplicationContext();
                    myApplication.callResponding = true;

                    AppCompatActivity activity = myApplication.topActivity;
                    if(activity != null && activity instanceof ConnectingActivity) {
                        ((ConnectingActivity) activity).callBusy();
                    }
                } else
                    if(type.equalsIgnoreCase("refresh_queue")) {

                    try {
                        User sharedUser = new User().sharedUser(FacebookSdk.getApplicationContext());
                        if (sharedUser == null) {
                            return;
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    // Refresh goes to CurrentSessionActivity instead, making its refresh button
                    // blink; nothing happens on any other screen.
                    MyApplication myApplication = (MyApplication) mContext.getApplicationContext();
                    AppCompatActivity activity = myApplication.topActivity;
                    if(activity != null && activity instanceof CurrentSessionActivity) {
                        ((CurrentSessionActivity)activity).blinkRefreshButton();
                    }
                }
                else
                    if(type.equalsIgnoreCase("call_started")) {

                    try {
                        User sharedUser = new User().sharedUser(FacebookSdk.getApplicationContext());
                        if (sharedUser == null) {
                            return;
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    // call_started passes live_id, queue_id and connected_by_user_name as raw
                    // strings without parsing, so missing keys arrive as null.
                    MyApplication myApplication = (MyApplication) mContext.getApplicationContext();
                    AppCompatActivity activity = myApplication.topActivity;
                    if(activity != null && activity instanceof CurrentSessionActivity) {
                        ((CurrentSessionActivity)activity).callStarted(params.get("live_id"), params.get("queue_id"), params.get("connected_by_user_name"));
                    }

                }
            }
        });
    }

}
