/*
 * Lets the user pick organisation members to add as participants, leaving out those passed in
 * through the "existingUser" extra, and returns the picked ones as JSON array text. onCreate
 * parses the existing list and then calls getUsersList, whose callback fills usersList (the rows
 * shown) and seeds returnList (the selection) with a copy, so every fetched user starts selected.
 * The adapter's checkboxes add to and remove from returnList. Pressing apply hands returnList back
 * through setResult only when it holds at least one entry.
 */
package com.taltatro.instaconnect_doctor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.androidnetworking.error.ANError;
import com.bumptech.glide.Glide;
import com.taltatro.instaconnect_doctor.API.API;
import com.taltatro.instaconnect_doctor.API.OnResult;
import com.taltatro.instaconnect_doctor.MyApplication.MyApplication;
import com.taltatro.instaconnect_doctor.Utility.HUD;
import com.taltatro.instaconnect_doctor.Utility.HelperMethod;
import com.taltatro.instaconnect_doctor.Utility.User;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddParticipants extends AppCompatActivity {
    MyApplication myApp;
    Context mContext;
    HUD hud;
    TextView noRecordFound,applyParticipant;
    ListView listView;
    /**
     * Users already in the group, parsed from the launching intent; the fetch callback compares
     * against them by their integer "user_id".
     */
    JSONArray participants;
    /**
     * Fetched users minus existing participants; the adapter reads rows from here by position.
     */
    List<JSONObject> usersList = new ArrayList<JSONObject>();
    /**
     * Current selection. It holds the very JSONObject instances in usersList, and contains/remove
     * rely on that because JSONObject does not override equals.
     */
    List<JSONObject> returnList = new ArrayList<JSONObject>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_participants);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        myApp = (MyApplication)getApplicationContext();
        mContext = this;
        hud = new HUD(this);
        noRecordFound = findViewById(R.id.noRecordFound);
        listView = findViewById(R.id.listView);
        // The adapter is attached before any data arrives; getCount is 0 until the fetch callback
        // fills usersList and calls notifyDataSetChanged.
        listView.setAdapter(adapter);
        applyParticipant = findViewById(R.id.applyParticipant);
        applyParticipant.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                processParticipants();
            }
        });
        // Expected to be JSON array text of objects that each carry an integer "user_id".
        String existingList = getIntent().getStringExtra("existingUser");
        try {
            participants = new JSONArray(existingList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Called after participants is parsed because the response filtering reads it.
        getUsersList();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returns true for every item, so all menu selections count as handled.
        return true;
    }

    void getUsersList(){
        // The HUD is dismissed first thing in the callback, on success and error alike.
        hud.show("loading...");
        User user = new User().sharedUser(getApplicationContext());
        JSONObject map = new JSONObject();
        try {
            map.put("user_id",user.userId);
            map.put("session_id",user.sessionId);
            map.put("org_id",user.orgId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        API.getUserOfOrg(this, map, new OnResult() {
            @Override
            public void onResult(Object object, ANError error) {
                hud.dismiss();
                // On a network error only the HUD is dismissed; the list and the empty message
                // keep their previous state.
                if(error == null){
                    JSONObject response = (JSONObject) object;
                    try {
                        if(response.getString("response").equalsIgnoreCase("Success")){
                            JSONArray array = response.getJSONArray("user");
                            usersList.clear();
                            //if exists in existing users so remove it
                            for(int i = 0; i < array.length(); i++){
                                if(participants.length() > 0){
                                    boolean isExists = false;
                                    // The scan goes on after a match, which does not change the
                                    // result.
                                    for(int j = 0; j < participants.length(); j++){
                                        if(participants.getJSONObject(j).getInt("user_id") == array.getJSONObject(i).getInt("user_id")){
                                            isExists = true;
                                        }
                                    }
                                    if(isExists == false){
                                        usersList.add(array.getJSONObject(i));
                                    }

                                }else {
                                    usersList.add(array.getJSONObject(i));
                                }
                            }
                            // A new list over the same objects, so unchecking removes from the
                            // selection without removing rows, and every row starts checked.
                            returnList = new ArrayList<>(usersList);
                            adapter.notifyDataSetChanged();
                            if(usersList.size() == 0){
                                noRecordFound.setVisibility(View.VISIBLE);
                            }else {
                                noRecordFound.setVisibility(View.GONE);
                            }
                        }else{
                            // A non-Success response shows the server's response text as the alert
                            // message.
                            HelperMethod.showGeneralAlert("Attention!",response.getString("response"),mContext);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    void processParticipants(){
        // With nothing selected an alert is shown and the activity stays open.
        if(returnList.size() > 0){
            Intent returnIntent = new Intent();
            // List.toString joins each JSONObject's JSON text as "[{...}, {...}]", which the
            // receiver can parse as a JSON array.
            returnIntent.putExtra("returnList",returnList.toString());
            setResult(Activity.RESULT_OK,returnIntent);
            finish();
        }else {
            HelperMethod.showGeneralAlert("Attention!","Kindly select one.",mContext);
        }
    }

    BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return usersList.size();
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
        public View getView(final int position, View view, ViewGroup parent) {
            // A recycled row is reused as is; otherwise the cell layout is inflated without a
            // parent.
            view = view != null ? view : getLayoutInflater().inflate(R.layout.cell_user_add_participant, null);

            RoundedImageView profileImage = view.findViewById(R.id.profileImage);
            TextView username = view.findViewById(R.id.username);
            TextView mobile = view.findViewById(R.id.usermobile);
            TextView adminBtn = view.findViewById(R.id.adminBtn);
            TextView email = view.findViewById(R.id.userEmail);
            CheckBox checkBox = view.findViewById(R.id.userChecked);

            try {
                JSONObject obj = usersList.get(position);
                username.setText(obj.getString("name"));
                mobile.setText(obj.getString("mobile_isd")+" "+obj.getString("mobile_number"));
                // The label defaults to "Admin", so a role_name other than user, admin or
                // team_lead shows as Admin; e.g. "team_lead" shows "Team Lead".
                if(obj.has("role_name")){
                    String roleName = "Admin";
                    switch (obj.getString("role_name")) {
                        case "user":
                            roleName = "User";
                            break;
                        case "admin":
                            roleName = "Admin";
                            break;
                        case "team_lead":
                            roleName = "Team Lead";
                            break;
                    }
                    adminBtn.setText(roleName);
                    adminBtn.setVisibility(View.VISIBLE);
                }
                if(obj.has("email")){
                    // JSONObject.NULL.equals(null) is true, so a JSON null email gives empty text
                    // instead of the word "null".
                    if(!obj.get("email").equals(null)){
                        email.setText(obj.getString("email"));
                    }else {
                        email.setText("");
                    }
                }
                // The picture URL is myApp.cloudFront followed by the file name; an empty name
                // falls back to the default profile drawable.
                if(obj.has("user_profile_pic_name")){
                    if(HelperMethod.isNull(obj,"user_profile_pic_name")){
                        if(obj.getString("user_profile_pic_name").length() > 0){
                            Glide
                                    .with(getApplicationContext())
                                    .load(myApp.cloudFront + obj.getString("user_profile_pic_name"))
                                    .thumbnail(0.5f)
                                    .into(profileImage);
                        }else {
                            profileImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_200));
                        }
                    }else {
                        profileImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_200));
                    }
                }
                // The box shows this row's returnList membership; the previous row's listener is
                // removed first, so setting the box changes nothing in returnList. The listener is
                // set again on every bind, so a recycled row acts on its current position.
                checkBox.setOnCheckedChangeListener(null);
                checkBox.setChecked(returnList.contains(obj));
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        // Unchecking removes this row's object, found by identity; with one entry
                        // left the list is simply cleared.
                        if(b == false){
                            if(returnList.size() == 1){
                                returnList.clear();
                            }else{
                                returnList.remove(usersList.get(position));
                            }
                        }else{
                            // Checking adds the object only when absent, so returnList never holds
                            // the same user twice.
                            if(returnList.size() > 0){
                                if(!returnList.contains(usersList.get(position)))
                                    returnList.add(usersList.get(position));
                            }else{
                                returnList.add(usersList.get(position));
                            }
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return view;
        }
    };
}
