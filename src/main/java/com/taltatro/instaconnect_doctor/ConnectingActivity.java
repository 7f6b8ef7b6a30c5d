/*
 * Shows the person being connected to, read from a JSON string in the "json" extra, and reports
 * queue status changes for that call to the server. onCreate parses the extras, fills in the name
 * and picture, clears myApp.callResponding and schedules a 15 second check. That check sends "not
 * answered" and closes the screen unless the flag has turned true by then. updateQueueStatus posts
 * a status with the user session and the queue_id and live_id from the extras, then reacts to the
 * reply's respCode with a toast, a plans or dues prompt, or an alert. A RESULT_OK return from
 * those screens sends "connecting" again, and the public call methods turn call events into a
 * title change, a closing alert or a launch of VideoCallActivity.
 */
package com.taltatro.instaconnect_doctor;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.taltatro.instaconnect_doctor.API.API;
import com.taltatro.instaconnect_doctor.MyApplication.MyApplication;
import com.taltatro.instaconnect_doctor.Utility.Constants;
import com.taltatro.instaconnect_doctor.Utility.HUD;
import com.taltatro.instaconnect_doctor.Utility.HelperMethod;
import com.taltatro.instaconnect_doctor.Utility.User;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectingActivity extends AppCompatActivity {

    HUD hud;
    ProgressBar progressBar;
    TextView userName;
    RoundedImageView imageView;
    MyApplication myApp;
    /**
     * Extras parsed in onCreate. It stays empty when no "json" extra is given or the extra fails
     * to parse, and then every getString or getInt on it throws JSONException.
     */
    JSONObject jsonObject = new JSONObject();;
    /**
     * totalTry counts "connecting" requests sent since the last reply with respCode 1, which
     * resets it to 0.
     */
    int totalTry = 0, maxTry = 1;
    /**
     * One Timer per screen instance; onDestroy cancels it, and after that it accepts no new tasks.
     */
    Timer timer = new Timer();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connecting);
        Toolbar toolbar =  findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        myApp = (MyApplication)getApplicationContext();
        try{
            if(getIntent().getStringExtra("json") != null){
                jsonObject = new JSONObject(getIntent().getStringExtra("json"));
            }
        }catch (JSONException e){
            e.printStackTrace();
        }

        initUI();

        // Cleared before the timer is scheduled, so a value left over from an earlier call can't
        // suppress the 15 second "not answered" check.
        myApp.callResponding = false;
        // Timer runs its task on a background thread. The status update is posted to the main
        // looper because it shows dialogs. onDestroy cancels it; a screen recreated on rotation
        // starts its own.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(()->{
                    if(!myApp.callResponding){
                        updateQueueStatus("not answered");
                    }
                });

            }
        }, 15000);
    }
    @Override
    protected void onResume(){
        super.onResume();
        // Registers this screen as myApp.topActivity each time it comes to the front.
        myApp.topActivity = this;
    }
    @Override
    protected void onDestroy(){
        timer.cancel();
        super.onDestroy();
    }
    /**
     * A missing "name" throws before the picture is handled, so the image keeps its layout
     * default. When "user_profile_pic_name" is absent the image is also left unchanged.
     */
    void initUI(){
        hud = new HUD(this);
        userName = findViewById(R.id.nameTextView);
        imageView = findViewById(R.id.imageView);
        progressBar = findViewById(R.id.progressBar);
        try{
            userName.setText(jsonObject.getString("name"));
            if (jsonObject.has("user_profile_pic_name")){
                // When HelperMethod.isNull returns true, Glide fetches the picture from
                // myApp.cloudFront followed by the file name, with a half-size thumbnail request
                // alongside it; otherwise the bundled profile drawable is shown.
                if(HelperMethod.isNull(jsonObject ,"user_profile_pic_name")){
                    Glide.with(getApplicationContext()).load(myApp.cloudFront+jsonObject.getString("user_profile_pic_name"))
                            .thumbnail(0.5f)
                            .into(imageView);
                }else{
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_200));
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, @Nullable final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK return from the plans (5051) or dues (5055) screen re-sends "connecting".
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == 5051) {
            updateQueueStatus("connecting");
        }
        else if (requestCode == 5055) {
            updateQueueStatus("connecting");
        }
    }

    /**
     * A "connecting" status raises totalTry before the request is built; "not answered" does not.
     */
    void updateQueueStatus(String status){
        if(status.equalsIgnoreCase("connecting")){
            totalTry ++;
        }

        JSONObject jsonObject2 = new JSONObject();
        User user = new User().sharedUser(getApplicationContext());
        try{
            jsonObject2.put("user",user.userId);
            jsonObject2.put("session_id",user.sessionId);
            jsonObject2.put("app_id", Constants.APP_ID);
            jsonObject2.put("device_id",HelperMethod.getAndroidId(this));
            jsonObject2.put("queue_id",jsonObject.getInt("queue_id"));
            jsonObject2.put("live_id",jsonObject.getInt("live_id"));
            jsonObject2.put("status", status);
        }catch (JSONException je){
            je.printStackTrace();
        }
        API.updateQueueStatus(this, jsonObject2, (result, anError) -> {
            // For "not answered" the reply content is ignored: once the call returns, with a
            // result or an error, the screen closes. A dialog needs a live activity, so when the
            // screen is already finishing a toast is shown instead and finish is called directly.
            if(status.equalsIgnoreCase("not answered")){
                if(!isFinishing()) {
                    HelperMethod.showGeneralAlert(this, "Attention!", "User is not answering call", "Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                } else {
                    HelperMethod.showToast("User is not answering call", getApplicationContext());
                    finish();
                }
                return;
            }
            if(result != null){
                JSONObject jsonObject1 = (JSONObject)result;
                try{
                    // respCode 1 confirms the status and resets totalTry; -3 offers the plans
                    // screen, -4 the dues payment, and any other code shows the response in a
                    // plain alert. A null result, as on a network error, shows nothing.
                    if (jsonObject1.getInt("respCode") == 1){
                        HelperMethod.showToast(jsonObject1.getString("response"), getApplicationContext());
                        totalTry = 0;
                    } else if(jsonObject1.getInt("respCode") == -3){
                        showBuyPackageAlert(jsonObject1.getString("response"), 5051);
                    }
                    else if(jsonObject1.getInt("respCode") == -4){

                        // Defaults apply when the reply omits these fields: a -4 reply carrying
                        // only "response" opens the dues prompt with amount 0.0 and currency
                        // "INR".
                        double amount = 0.0;
                        if(jsonObject1.has("amount")){
                            amount = jsonObject1.getDouble("amount");
                        }
                        String currency = "INR";
                        if(jsonObject1.has("currency")){
                            currency = jsonObject1.getString("currency");
                        }
                        showClearDueAlert(jsonObject1.getString("response"), amount, currency,5055);
                    }else {
                        HelperMethod.showGeneralAlert("Attention!", jsonObject1.getString("response"), this);
                    }
                }catch (JSONException je){
                    je.printStackTrace();
                }
            }
        });
    }

    /**
     * Cancelable prompt. Its positive button opens PlansActivity for a result under requestCode,
     * which onActivityResult turns into a new "connecting" request on RESULT_OK.
     */
    void showBuyPackageAlert(String message, int requestCode){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Attention!");
        builder.setMessage(message);
        builder.setCancelable(true);

        builder.setPositiveButton("Clear Due",(dialogInterface, i) -> {
            Intent intent1 = new Intent(this, PlansActivity.class);
            startActivityForResult(intent1, requestCode);
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
    /**
     * The positive button passes amount, currency and payment_type "clear_dues" to
     * ClearDueActivity. On a RESULT_OK return under requestCode, the status is sent again.
     */
    void showClearDueAlert(String message, double amount, String currency, int requestCode){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Attention!");
        builder.setMessage(message);
        builder.setCancelable(true);

        builder.setPositiveButton("Pay", (dialog, which) -> {
            Intent intent = new Intent(this, ClearDueActivity.class);
            intent.putExtra("amount",amount);
            intent.putExtra("currency",currency);
            intent.putExtra("payment_type", "clear_dues");
            startActivityForResult(intent, requestCode);
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
    /**
     * Not cancelable, so the dialog closes only through a list choice. Item indexes map to steps:
     * index 0 sends 1, 1 sends 2, 2 sends 5, 3 sends 10, 4 ("Move to last") sends -1, and 5
     * (Cancel) sends nothing.
     */
    void showUpdatePositionAlert(){
        final CharSequence[] items = {"Move 1 down","Move 2 down","Move 5 down","Move 10 down","Move to last","Cancel"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("User is busy at this moment, Try to move his position in queue.");
        builder.setMessage(null);
        builder.setCancelable(false);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch (item){
                    case 0:
                        updateQueuePosition(1);
                        break;
                    case 1:
                        updateQueuePosition(2);
                        break;
                    case 2:
                        updateQueuePosition(5);
                        break;
                    case 3:
                        updateQueuePosition(10);
                        break;
                    case 4:
                        updateQueuePosition(-1);
                        break;
                    case 5:
                        break;
                }
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
    /**
     * Adds the user_id from the extras and the chosen step count to the queue fields. The HUD is
     * dismissed whatever the outcome; only respCode 1 shows a toast and closes the screen, while
     * other replies and errors leave it open with no message.
     */
    void  updateQueuePosition(int steps){
        hud.show("Please wait...");
        JSONObject jsonObject2 = new JSONObject();
        User user = new User().sharedUser(getApplicationContext());
        try{
            jsonObject2.put("user",user.userId);
            jsonObject2.put("session_id",user.sessionId);
            jsonObject2.put("app_id", Constants.APP_ID);
            jsonObject2.put("device_id",HelperMethod.getAndroidId(this));
            jsonObject2.put("queue_id",jsonObject.getInt("queue_id"));
            jsonObject2.put("live_id",jsonObject.getInt("live_id"));
            jsonObject2.put("user_id",jsonObject.getInt("user_id"));
            jsonObject2.put("steps", steps);
        }catch (JSONException je){
            je.printStackTrace();
        }
        API.updateQueuePosition(this, jsonObject2, (result, anError) -> {
            hud.dismiss();
            if(result != null){
                JSONObject jsonObject1 = (JSONObject)result;
                try{
                    if (jsonObject1.getInt("respCode") == 1){
                        HelperMethod.showToast("User's position moved successfully", getApplicationContext());
                        finish();
                    }
                }catch (JSONException je){
                    je.printStackTrace();
                }
            }
        });
    }
    /**
     * getSupportActionBar is non-null here because onCreate installs the toolbar as the action
     * bar.
     */
    public void callRinging(){
        getSupportActionBar().setTitle("Ringing...");
    }
    /**
     * Rejected and busy calls each show a single-button alert whose button closes the screen.
     */
    public void callRejected(){
        HelperMethod.showGeneralAlert(this, "Attention!", "User rejects the call", "Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

    }

    public void callBusy(){
        HelperMethod.showGeneralAlert(this, "Attention!", "User busy on another call", "Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

    }

    /**
     * Copies the call parameters from eventData into the VideoCallActivity intent, converting the
     * numeric ones with Integer.valueOf, and adds the other user's id from the extras. If user_id
     * is missing, the JSONException skips the launch, but finish still runs, so the screen closes
     * either way.
     */
    public void callReceived(Map<String, String> eventData) {
        try{
            Intent intent = new Intent(this, VideoCallActivity.class);
            intent.putExtra("channel", eventData.get("channel_name"));
            intent.putExtra("uid", Integer.valueOf(eventData.get("broadcast_uid")));
            intent.putExtra("token",eventData.get("broadcast_token"));
            intent.putExtra("chatSubKey",eventData.get("chat_subcribe_key"));
            intent.putExtra("chatPubKey",eventData.get("chat_publish_key"));
            intent.putExtra("live_id", Integer.valueOf(eventData.get("live_id")));
            intent.putExtra("queue_id", Integer.valueOf(eventData.get("queue_id")));
            intent.putExtra("userId", jsonObject.getInt("user_id"));
            intent.putExtra("eGeneralUid", Integer.valueOf(eventData.get("egeneral_user_uid")));
            startActivity(intent);
        }catch (JSONException je){
            je.printStackTrace();
        }
        finish();
    }

}
