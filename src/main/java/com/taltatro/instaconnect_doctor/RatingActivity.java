/*
 * Collects a star rating, up to four toggleable preset comment labels and a free-text comment
 * about the user and queue named by the intent, then posts them through API.rateCall.
 * onTextSelected flips each label's flag and background. submitPressed reads those flags, the
 * rating set by the rating bar listener and the comment box to build the request. When a reply
 * arrives the progress HUD is dismissed, and the screen stays open.
 */
package com.taltatro.instaconnect_doctor;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.androidnetworking.error.ANError;
import com.taltatro.instaconnect_doctor.API.API;
import com.taltatro.instaconnect_doctor.API.OnResult;
import com.taltatro.instaconnect_doctor.Utility.Constants;
import com.taltatro.instaconnect_doctor.Utility.HUD;
import com.taltatro.instaconnect_doctor.Utility.HelperMethod;
import com.taltatro.instaconnect_doctor.Utility.User;

import org.json.JSONException;
import org.json.JSONObject;

public class RatingActivity extends AppCompatActivity {
    RatingBar ratingBar;
    TextView t1,t2,t3,t4;

    /**
     * Each flag is true while its label shows the active background; all start false, so no preset
     * comment is sent until a label is tapped.
     */
    boolean t1Selected, t2Selected, t3Selected, t4Selected;

    EditText comments;
    /**
     * 0 means no star has been chosen, and submitPressed rejects it.
     */
    float rating = 0;
    HUD hud;
    int queueId = 0;
    int userFor = 0;
    int liveId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rating);

        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Missing extras default to 0; userFor goes out under the key user_for.
        userFor = getIntent().getIntExtra("userId", 0);
        queueId = getIntent().getIntExtra("queueId", 0);
        liveId = getIntent().getIntExtra("liveId", 0);

        initUI();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == android.R.id.home) this.finish();
        return true;
    }


    void initUI(){
        hud = new HUD(this);

        ratingBar = findViewById(R.id.ratingBar);
        comments = findViewById(R.id.commentsEditText);

        t1 = findViewById(R.id.t1);
        t2 = findViewById(R.id.t2);
        t3 = findViewById(R.id.t3);
        t4 = findViewById(R.id.t4);

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float newRating, boolean fromUser) {
                RatingActivity.this.rating = newRating;
            }
        });
    }
    /**
     * Each tap on one of the four labels flips its flag and swaps its background between active
     * and normal, so a second tap deselects it. A view with any other id matches no case and
     * changes nothing.
     */
    public void onTextSelected(View view){
        switch (view.getId()){
            case R.id.t1:
                t1Selected = !t1Selected;
                t1.setBackground(getResources().getDrawable(t1Selected ?
                        R.drawable.button_bg_feedback_active : R.drawable.button_bg_feedback
                ));
                break;
            case R.id.t2:
                t2Selected = !t2Selected;
                t2.setBackground(getResources().getDrawable(t2Selected ?
                        R.drawable.button_bg_feedback_active : R.drawable.button_bg_feedback
                ));
                break;
            case R.id.t3:
                t3Selected = !t3Selected;
                t3.setBackground(getResources().getDrawable(t3Selected ?
                        R.drawable.button_bg_feedback_active : R.drawable.button_bg_feedback
                ));
                break;
            case R.id.t4:
                t4Selected = !t4Selected;
                t4.setBackground(getResources().getDrawable(t4Selected ?
                        R.drawable.button_bg_feedback_active : R.drawable.button_bg_feedback
                ));
                break;
        }
    }

    public void submitPressed(View view){
        // Stops before the HUD or any request until a star has been chosen.
        if(rating == 0.0f){
            HelperMethod.showGeneralAlert("Attention!", "Please rate between 1 to 5.", this);
            return;
        }
        hud.show("Please wait...");
        JSONObject inputParams = new JSONObject();
        try{
            User user = new User().sharedUser(getApplicationContext());
            // An empty free-text box is sent as "NA".
            String finalComments = "NA";
                if (comments.getText().length() > 0){
                finalComments = comments.getText().toString();
            }

            // The selected labels' texts are joined with commas in the fixed order t1 to t4,
            // whatever order they were tapped in. The length checks avoid a leading comma. For
            // example, t2 and t4 selected with texts "Calm" and "Clear" give "Calm,Clear".
            String finalStandardComments = "";
            if (t1Selected) finalStandardComments = t1.getText().toString();
            if (t2Selected){
                if(finalStandardComments.length() > 0) finalStandardComments += "," + t2.getText().toString();
                else finalStandardComments = t2.getText().toString();
            }
            if (t3Selected){
                if(finalStandardComments.length() > 0) finalStandardComments += "," + t3.getText().toString();
                else finalStandardComments = t3.getText().toString();
            }
            if (t4Selected){
                if(finalStandardComments.length() > 0) finalStandardComments += "," + t4.getText().toString();
                else finalStandardComments = t4.getText().toString();
            }
            // With no label selected, the field is sent as "NA" rather than empty.
            if (finalStandardComments.length() == 0) finalStandardComments = "NA";
            inputParams.put("user", user.userId);
            inputParams.put("session_id", user.sessionId);
            inputParams.put("app_id", Constants.APP_ID);
            inputParams.put("device_id", HelperMethod.getAndroidId(getApplicationContext()));
            inputParams.put("user_for", userFor);
            inputParams.put("queue_id", queueId);
            inputParams.put("rating_star", rating);
            inputParams.put("standard_comment", finalStandardComments);
            inputParams.put("extra_comment", finalComments);
        }catch (JSONException e2){
            e2.printStackTrace();
        }
        API.rateCall(this, inputParams, new OnResult() {
            @Override
            public void onResult(Object output, ANError e) {
                // Dismissed on every callback, whether or not output arrived.
                hud.dismiss();
                if(output != null){
                    JSONObject response = (JSONObject) output;
                    try {
                        if(response.getString("response").equalsIgnoreCase("Success")) {

                        }
                    }catch (JSONException e2){
                        e2.printStackTrace();
                    }
                }
            }
        });
    }
}
