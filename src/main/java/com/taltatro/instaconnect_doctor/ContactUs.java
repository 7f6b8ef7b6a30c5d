/*
 * Sends the message typed on this screen to the server as a contact request tied to the stored
 * user's session. The send button calls sendEmail, which checks connectivity, shows the HUD,
 * builds the request and hands it to API.registerUserMsg. The callback dismisses the HUD and shows
 * either a success alert that closes the screen or a failure alert that keeps it open.
 */
package com.taltatro.instaconnect_doctor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.androidnetworking.error.ANError;
import com.taltatro.instaconnect_doctor.API.API;
import com.taltatro.instaconnect_doctor.API.OnResult;
import com.taltatro.instaconnect_doctor.Utility.Constants;
import com.taltatro.instaconnect_doctor.Utility.HUD;
import com.taltatro.instaconnect_doctor.Utility.HelperMethod;
import com.taltatro.instaconnect_doctor.Utility.User;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactUs extends AppCompatActivity implements View.OnClickListener{
    //Declaring view
    private EditText editTextMessage;
    private Button buttonSend;
    /**
     * Loaded in onCreate and read again in sendEmail, so a login completed in between is picked up
     * on send.
     */
    public User user;
    HUD hud;
    public Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contact_us);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //Initializing views
        mContext = this;
        hud = new HUD(mContext);
        editTextMessage = findViewById(R.id.editTextMessage);
        buttonSend = findViewById(R.id.buttonSend);

        //Adding click listener
        buttonSend.setOnClickListener(this);
        try{
            user = new User().sharedUser(getApplicationContext());
            // With no stored user the login screen opens on top, and this screen stays below it in
            // the back stack.
            if(user == null){
                startActivity(new Intent(this, LoginActivity.class));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is reported as handled, but only the home (up) arrow does anything: it
        // closes the screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
        }
        return true;
    }
    @Override
    public void onClick(View v) {
        sendEmail();
    }

    private void sendEmail() {
        // When offline nothing is sent and a warning alert appears instead; the HUD is never
        // shown.
        if(HelperMethod.isInternetConnected(mContext)){

            // Trimmed at both ends, so a message of only spaces goes out as an empty string.
            final String message = editTextMessage.getText().toString().trim();
            hud.show("please wait...");
            JSONObject request =  new JSONObject();
            try{
                user = new User().sharedUser(getApplicationContext());
                // Still no stored user: the login screen opens again and nothing is sent.
                if(user == null){
                    hud.dismiss();
                    startActivity(new Intent(this, LoginActivity.class));
                    return;
                }
                // The text and Constants.CONTACT_US travel in a nested message_map object beside
                // the session fields.
                JSONObject messageObject = new JSONObject();
                messageObject.put("message", message);
                messageObject.put("type", Constants.CONTACT_US);
                request.put("user", user.userId);
                request.put("session_id", user.sessionId);
                request.put("device_id", HelperMethod.getAndroidId(getApplicationContext()));
                request.put("app_id", Constants.APP_ID);
                request.put("message_map", messageObject);
            }catch (JSONException e){
                e.printStackTrace();
            }
            API.registerUserMsg(this, request, new OnResult(){
                @Override
                public void onResult(Object result, ANError anError) {
                    hud.dismiss();
                    // A null result, as on a network error, only dismisses the HUD and shows
                    // nothing.
                    if(result != null){
                        final JSONObject jsonObject = (JSONObject)result;
                        try{
                            // respCode 1 shows the server's response with an OK button that closes
                            // the screen. Any other code shows the response as a failure and
                            // leaves the typed text in place for another try.
                            if (jsonObject.getInt("respCode") == 1){
                                HelperMethod.showGeneralAlert(mContext, "Success", jsonObject.getString("response"),
                                        "OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        });
                            }else{
                                HelperMethod.showGeneralAlert("Failed!",
                                        jsonObject.getString("response"), mContext);
                            }
                        }catch (JSONException je){
                            je.printStackTrace();
                        }
                    }
                }
            });
        }else{
            HelperMethod.showGeneralAlert("Warning!","No internet connection.",this);
        }
    }
}
