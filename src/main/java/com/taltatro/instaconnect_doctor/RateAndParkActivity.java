/*
 * Lets a doctor rate and park a user. The user, queue and live ids come from the launching intent,
 * and the status choices are loaded from the server's "park_status" standard comments. The rating,
 * the two comment fields, the inform switch and the chosen status are kept in fields until submit,
 * when parkUser sends them all in one request. On a reply, the server's message is shown in a
 * dialog whose button closes the screen. The status grid's adapter reads statusList and status, so
 * every change to either is followed by notifyDataSetChanged to redraw the highlight.
 */
package com.taltatro.instaconnect_doctor;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.taltatro.instaconnect_doctor.API.API;
import com.taltatro.instaconnect_doctor.AVIGridView.AVIGridView;
import com.taltatro.instaconnect_doctor.Utility.Constants;
import com.taltatro.instaconnect_doctor.Utility.HUD;
import com.taltatro.instaconnect_doctor.Utility.HelperMethod;
import com.taltatro.instaconnect_doctor.Utility.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RateAndParkActivity extends AppCompatActivity {
    RatingBar ratingBar;
    /**
     * Stays 0 until the rating bar reports a change; parkUser treats 0 as not rated and sends
     * nothing.
     */
    float rating = 0;
    EditText comments, documents;
    int queueId = 0;
    int userFor = 0;
    int liveId = 0;
    /**
     * Starts true, so inform_user goes out as true unless the switch is toggled; the switch's own
     * starting state in the layout is not read here.
     */
    boolean willInformUser = true;
    /**
     * Holds the chosen status text; it stays empty, and is sent empty, if the status list never
     * loads or loads with no entries.
     */
    String status = "";

    HUD hud;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate_and_park);

        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A missing extra falls back to 0, which is then sent as is in the park request.
        userFor = getIntent().getIntExtra("userId", 0);
        queueId = getIntent().getIntExtra("queueId", 0);
        liveId = getIntent().getIntExtra("liveId", 0);
        // Can run before initUI because statusList and statusAdapter are field initializers and
        // already exist; the grid shows whatever the list holds once the adapter is attached.
        getStandardComments("park_status");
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
        documents = findViewById(R.id.documentsEditText);
        ratingBar.setOnRatingBarChangeListener((ratingBar, newRating, fromUser) -> RateAndParkActivity.this.rating = newRating);
        informUserSwitch = findViewById(R.id.isInformUser);
        informUserSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> willInformUser = isChecked);
        statusGridView = findViewById(R.id.statusGridView);
        statusGridView.setExpanded(true);
        statusGridView.setAdapter(statusAdapter);
        // A tap stores that row's text as the status and redraws the grid, so getView moves the
        // active background to the tapped cell.
        statusGridView.setOnItemClickListener((parent, view, position, id) -> {
            status = statusList.get(position);
            statusAdapter.notifyDataSetChanged();
        });
    }

    public void submitPressed(View view){
        parkUser();
    }

    void parkUser(){
        if(rating == 0.0f){
            HelperMethod.showGeneralAlert("Attention!", "Please rate between 1 to 5.", this);
            return;
        }
        hud.show("Please wait...");
        JSONObject inputParams = new JSONObject();
        try{
            User user = new User().sharedUser(getApplicationContext());
            // An empty comments box goes out as "NA", while an empty documents box goes out as an
            // empty string.
            String finalComments = "NA";
            if (comments.getText().length() > 0){
                finalComments = comments.getText().toString();
            }
            String finalDocuments = "";
            if (documents.getText().length() > 0){
                finalDocuments = documents.getText().toString();
            }
            inputParams.put("user", user.userId);
            inputParams.put("session_id", user.sessionId);
            inputParams.put("device_id", HelperMethod.getAndroidId(this));
            inputParams.put("app_id", Constants.APP_ID);
            inputParams.put("parked_user_id", userFor);
            inputParams.put("live_id", liveId);
            inputParams.put("queue_id", queueId);
            inputParams.put("internal_rating", rating);
            inputParams.put("status", status);
            inputParams.put("comments", finalComments);
            inputParams.put("inform_user", willInformUser);
            inputParams.put("document_ask_comments", finalDocuments);

        }catch (JSONException e2){
            e2.printStackTrace();
        }
        API.parkUser(this, inputParams, (output, e) -> {
            // Dismissed first on every reply, with or without output, so the HUD never outlives
            // the request.
            hud.dismiss();
            // With null output the screen stays open for another try; API.parkUser has shown the
            // error as a toast.
            if(output != null){
                JSONObject response = (JSONObject) output;
                try {
                    // The server's "response" text is shown whatever it says; only tapping Ok
                    // closes the screen, so the doctor sees the outcome before leaving.
                    HelperMethod.showGeneralAlert(this, "Attention!", response.getString("response"), "Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            RateAndParkActivity.this.finish();
                        }
                    });
                }catch (JSONException e2){
                    e2.printStackTrace();
                }
            }
        });
    }

    void getStandardComments(String comment_name){
        API.getStandardComment(this, comment_name, (output, e) -> {
            if (output != null){
                JSONObject response = (JSONObject) output;
                try {
                    // Only a "Success" reply, in any letter case, replaces the list; any other
                    // reply shows its text as an alert and keeps the current choices.
                    if (response.getString("response").equalsIgnoreCase("Success")){
                        // Cleared first so that a repeated load replaces the entries instead of
                        // appending duplicates; for example, three items in
                        // standard_comment_status give exactly three cells.
                        statusList.clear();
                        JSONArray comments =  response.getJSONArray("standard_comment_status");
                        for(int i = 0; i < comments.length(); i++){
                            JSONObject comment = comments.getJSONObject(i);
                            statusList.add(comment.getString("value"));
                        }
                        // Preselects the first entry, so a status is sent even if the doctor never
                        // taps the grid.
                        if (statusList.size() > 0) status = statusList.get(0);
                        statusAdapter.notifyDataSetChanged();
                    }else{
                        HelperMethod.showGeneralAlert("Attention!", response.getString("response"), this);
                    }
                }catch (JSONException e2){
                    e2.printStackTrace();
                }
            }
        });
    }

    Switch informUserSwitch;
    AVIGridView statusGridView;
    List<String> statusList = new ArrayList<>();
    /**
     * Reads statusList and status directly; the click handler indexes statusList itself, so
     * getItem and getItemId are not consulted.
     */
    BaseAdapter statusAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return statusList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Reuses a recycled cell when one is given and inflates a new one only otherwise.
            if (view == null) view = getLayoutInflater().inflate(R.layout.cell_stnd_comment, null);
            TextView textView = view.findViewById(R.id.textView);
            textView.setText(statusList.get(position));
            // Compared ignoring case, so a status of "ABC" highlights a cell showing "abc".
            if(status.equalsIgnoreCase(statusList.get(position))){
                textView.setBackground(getResources().getDrawable(R.drawable.button_bg_feedback_active));
            }else {
                textView.setBackground(getResources().getDrawable(R.drawable.button_bg_feedback));
            }
            return view;
        }
    };
}
