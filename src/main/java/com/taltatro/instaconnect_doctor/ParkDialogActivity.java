/*
 * A dialog-style screen for parking another user. It reads that user's ids and name from the
 * launching intent and loads the allowed status values from the backend. It then collects a star
 * rating, a status, free-text comments, a document request and an inform-user flag. The status
 * grid's adapter reads `statusList` and `status`, which both the fetch callback and grid clicks
 * rewrite, so each change is followed by `notifyDataSetChanged`. Submitting requires a nonzero
 * rating, builds one JSON request from these fields plus the stored session, and closes the screen
 * once the server replies with a message.
 */
package com.taltatro.instaconnect_doctor;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Switch;
import android.widget.TextView;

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

public class ParkDialogActivity extends Activity {

    HUD hud;
    /**
     * Stays 0 until the rating bar reports a change; `parkUser` refuses to submit while it is 0.
     */
    float rating = 0;
    EditText comments;
    EditText documents;
    RatingBar ratingBar;
    int queueId = 0;
    int userFor = 0;
    int liveId = 0;
    String userForName = "-";
    /**
     * Mirrors the switch through its listener; it starts true, so the request asks to inform the
     * user unless the switch is toggled.
     */
    boolean willInformUser = true;
    Switch informUserSwitch;
    TextView informUserLabelText;
    AVIGridView statusGridView;
    /**
     * Selected status text: set to the first fetched entry, replaced on each grid click, and sent
     * as-is, so it is empty if the list never loaded.
     */
    String status = "";
    List<String> statusList = new ArrayList<>();

    /**
     * Renders each status as a cell and highlights the one matching `status` ignoring case; the
     * grid's click listener relies on positions matching `statusList` order.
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
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Reuses a recycled cell when the grid offers one and inflates only when there is
            // none.
            if (convertView == null)
            {
                convertView = getLayoutInflater().inflate(R.layout.cell_stnd_comment, null);
            }

            TextView textView = convertView.findViewById(R.id.textView);
            textView.setText(statusList.get(position));

            if(status.equalsIgnoreCase(statusList.get(position)))
            {
                textView.setBackground(getResources().getDrawable(R.drawable.button_bg_feedback_active));
            }
            else
            {
                textView.setBackground(getResources().getDrawable(R.drawable.button_bg_feedback));
            }

            return convertView;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_park_dialog);

        // Stretches the window to full width while its height wraps the content, so the dialog is
        // not shown at its default narrow size.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        userFor = getIntent().getIntExtra("userId", 0);
        queueId = getIntent().getIntExtra("queueId", 0);
        liveId = getIntent().getIntExtra("liveId", 0);
        // Read before `initUI`, which puts this name, upper-cased, into the inform-switch label.
        userForName = getIntent().getStringExtra("userName");

        // Starts the status fetch before the views are bound; its callback refills `statusList`
        // and refreshes the adapter field, which `initUI` attaches to the grid.
        getStandardComments("park_status");
        initUI();
    }

    void initUI()
    {
        hud = new HUD(this);

        ratingBar = findViewById(R.id.ratingBar);
        comments = findViewById(R.id.commentsEditText);
        documents = findViewById(R.id.documentsEditText);
        informUserLabelText = findViewById(R.id.informUserLabelText);


        ratingBar.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> {

            // `this.rating` targets the field, because the lambda parameter has the same name.
            this.rating = rating;

        });


        informUserSwitch = findViewById(R.id.isInformUser);

        informUserSwitch.setOnCheckedChangeListener((compoundButton, b) -> willInformUser = b);


        statusGridView = findViewById(R.id.statusGridView);
        statusGridView.setExpanded(true);
        statusGridView.setAdapter(statusAdapter);

        informUserLabelText.setText("Inform " + userForName.toUpperCase());

        statusGridView.setOnItemClickListener((adapterView, view, i, l) -> {

            // Storing the choice and redrawing moves the highlight to the tapped cell.
            status = statusList.get(i);
            statusAdapter.notifyDataSetChanged();
        });
    }


    public void submitPressed(View view)
    {
        parkUser();
    }

    public void cencelPressed(View view)
    {
        finish();
    }


    //Park user
    void parkUser()
    {
        if(rating == 0)
        {
            HelperMethod.showGeneralAlert("Attention!", "Please rate between 1 to 5.", ParkDialogActivity.this);
            return;
        }

        hud.show("Please wait...");

        JSONObject params = new JSONObject();

        try
        {
            User user = new User().sharedUser(getApplicationContext());

            // Empty comment boxes fall back to "NA" for comments and an empty string for the
            // document request.
            String comment = "NA";
            String documentsComment = "";

            if(comments.getText().length() > 0)
            {
                comment = comments.getText().toString();
            }

            if(documents.getText().length() > 0)
            {
                documentsComment = documents.getText().toString();
            }

            params.put("user", user.userId);
            params.put("session_id", user.sessionId);
            params.put("device_id", HelperMethod.getAndroidId(ParkDialogActivity.this));
            params.put("app_id", Constants.APP_ID);
            params.put("parked_user_id", userFor);
            params.put("live_id", liveId);
            params.put("queue_id", queueId);
            params.put("internal_rating", rating);
            params.put("status", status);
            params.put("comments", comment);
            params.put("inform_user", willInformUser);
            params.put("document_ask_comments", documentsComment);

        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }

        // The callback always hides the HUD; only a non-null response shows the server's
        // "response" text and closes, so on failure the dialog stays open for another try.
        API.parkUser(this, params, (response, error) -> {

            hud.dismiss();
            if(response != null)
            {
                JSONObject result = (JSONObject) response;

                try
                {
                    String message = result .getString("response");

                    HelperMethod.showToast(message , getApplicationContext());

                    finish();
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

            }
        });
    }

    //Get standard comment from backend
    void getStandardComments(String commentName)
    {
        API.getStandardComment(ParkDialogActivity.this,commentName, (response, error) -> {

            if(response != null)
            {
                JSONObject result = (JSONObject) response;
                try
                {
                    if(result.getString("response").equalsIgnoreCase("Success"))
                    {
                        // Cleared first so a repeated fetch replaces the entries rather than
                        // appending duplicates.
                        statusList.clear();

                        // This local array shadows the field, which is why the loop adds through
                        // `this.statusList`.
                        JSONArray statusList = result.getJSONArray("standard_comment_status");

                        for(int i = 0 ; i < statusList.length() ; i++)
                        {
                            JSONObject tagObj = statusList.getJSONObject(i);
                            String statusValue = tagObj.getString("value");
                            this.statusList.add(statusValue);
                        }

                        if(this.statusList.size() > 0)
                        {
                            // Preselects the first status, so a submit without any tap still sends
                            // a value.
                            this.status = this.statusList.get(0);
                        }

                        statusAdapter.notifyDataSetChanged();
                    }
                    else
                    {
                        // Any reply other than "Success" is shown verbatim as an alert.
                        HelperMethod.showGeneralAlert("Attention!", result.getString("response"), ParkDialogActivity.this);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        });

    }

}
