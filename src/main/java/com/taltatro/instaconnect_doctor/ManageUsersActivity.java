/*
 * Lists the users of one organisation and lets the viewer add, edit or remove them. The viewer's
 * own record arrives as JSON in the "userJson" extra. Its role_name decides whether the add button
 * shows and which rows open, and its org_id is sent with the list request. The list reloads in
 * onResume, so it refreshes on return from the add and edit screens, and again after a successful
 * removal. An inline adapter draws rows from usersList, and each row's delete icon asks for
 * confirmation before posting the removal.
 */
package com.taltatro.instaconnect_doctor;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageUsersActivity extends AppCompatActivity {

    MyApplication myApp;
    HUD hud;
    ListView listView;
    TextView addUser;

    /**
     * Stays an empty object if the extra cannot be parsed; role and org lookups then fail into
     * their catch blocks.
     */
    JSONObject userObject = new JSONObject();

    /**
     * Filled only by getUsersList, which clears it first, so a reload replaces the rows rather
     * than appending to them.
     */
    List<JSONObject> usersList = new ArrayList<>();

    BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return usersList.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // A recycled row view is reused as it is; a new one is inflated only when none is
            // passed in.
            View v = view;
            if (v == null)
                v = getLayoutInflater().inflate(R.layout.cell_user, null);

            RoundedImageView profileImage = v.findViewById(R.id.profileImage);
            TextView username = v.findViewById(R.id.username);
            TextView usermobile = v.findViewById(R.id.usermobile);
            TextView adminBtn = v.findViewById(R.id.adminBtn);
            TextView userEmail = v.findViewById(R.id.userEmail);
            ImageView deleteUser = v.findViewById(R.id.deleteUser);

            try {
                JSONObject eachObject = usersList.get(position);
                username.setText(eachObject.getString("name"));
                // ISD code and number are joined with a space, so "+1" and "5550100" show as "+1
                // 5550100".
                usermobile.setText(eachObject.getString("mobile_isd")+" "+eachObject.getString("mobile_number"));

                if(eachObject.has("role_name")){
                    // unknown roles are labelled as admin
                    switch (eachObject.getString("role_name")){
                        case "user":
                            adminBtn.setText("User");
                            adminBtn.setVisibility(View.VISIBLE);
                            break;

                        case "admin":
                        default:
                            adminBtn.setText("Admin");
                            adminBtn.setVisibility(View.VISIBLE);
                            break;

                        case "team_lead":
                            adminBtn.setText("Team Lead");
                            adminBtn.setVisibility(View.VISIBLE);
                            break;
                    }
                }

                if(eachObject.has("email")) {
                    // In org.json, JSONObject.NULL equals null, so a JSON null email shows as
                    // empty text instead of "null".
                    if(!eachObject.get("email").equals(null)) {
                        userEmail.setText(eachObject.getString("email"));
                    }else{
                        userEmail.setText("");
                    }
                }

                if(eachObject.has("user_profile_pic_name")) {
                    // The picture URL is the cloudFront base plus the stored file name. It loads
                    // only when HelperMethod.isNull returns true and the name is non-empty; a
                    // half-size thumbnail shows first.
                    if(HelperMethod.isNull(eachObject, "user_profile_pic_name") && eachObject.getString("user_profile_pic_name").length() > 0) {
                        Glide.with(getApplicationContext()).load(myApp.cloudFront + eachObject.getString("user_profile_pic_name")).thumbnail(0.5f).into(profileImage);
                    }else{
                        profileImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_black));
                    }
                }
                // The tag carries this row's user_id, so the click handler on a recycled view acts
                // on the row currently shown.
                deleteUser.setTag(usersList.get(position).getString("user_id"));
                deleteUser.setOnClickListener(view1 -> {
                    String userIDForRemoval = view1.getTag().toString();
                    String userNameForRemoval = "";
                    try{
                        // Looks the name up again by id for the prompt; if no entry matches, the
                        // prompt shows an empty name.
                        for (JSONObject eachObject1 : usersList){
                            if(eachObject1.getString("user_id").equals(userIDForRemoval)){
                                userNameForRemoval = eachObject1.getString("name");
                                break;
                            }
                        }
                    }catch (JSONException ex){
                        ex.printStackTrace();
                    }
                    // Removal starts only from the dialog's "Remove User" button.
                    HelperMethod.showGeneralAlertAutoCancel(ManageUsersActivity.this,"Attention !!", "Do you want to remove "+userNameForRemoval+" ?", "Remove User", (dialogInterface, i) -> {
                        checkAndRemoveUser(userIDForRemoval);
                    });
                });

            }catch (JSONException e) {
                e.printStackTrace();
            }
            return v;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_users);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        myApp = (MyApplication)getApplicationContext();

        try {
            userObject = new JSONObject(getIntent().getStringExtra("userJson"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here keeps the list current after the add and edit screens finish.
        getUsersList();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }
        return true;
    }

    void initUI(){
        hud =  new HUD(this);
        listView = findViewById(R.id.listView);
        listView.setAdapter(adapter);
        addUser = findViewById(R.id.addUser);
        listView.setOnItemClickListener((parentView, selectedItemView, position, id) -> {
            try {
                User user = new User().sharedUser(getApplicationContext());
                // Opens the editor only when the viewer's role is admin (ignoring case) or the row
                // is the logged-in user. The ids are compared as ints, and getInt also accepts
                // numeric strings.
                if(userObject.getString("role_name").equalsIgnoreCase("admin") || usersList.get(position).getInt("user_id") == user.userId.intValue()) {
                    Intent intent = new Intent(ManageUsersActivity.this, UpdateUserProfileActivity.class);
                    intent.putExtra("userJson", usersList.get(position).toString());
                    startActivity(intent);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
        addUser.setOnClickListener(view -> {
            startActivity(new Intent(ManageUsersActivity.this, AddUserActivity.class));
        });

        try {
            // INVISIBLE hides the button but keeps its space in the layout; a missing role also
            // hides it.
            if(userObject.getString("role_name").equalsIgnoreCase("admin")) {
                addUser.setVisibility(View.VISIBLE);
            }else{
                addUser.setVisibility(View.INVISIBLE);
            }
        } catch (JSONException e) {
            addUser.setVisibility(View.INVISIBLE);
            e.printStackTrace();
        }
    }

    /**
     * The spinner stays up until the reply arrives. A "Success" response in any case replaces the
     * rows; any other response text is shown as an alert. When anError is set, the spinner is only
     * dismissed.
     */
    void getUsersList(){
        hud.show("loading...");
        User user = new User().sharedUser(getApplicationContext());
        JSONObject rootObject = new JSONObject();
        try {
            rootObject.put("user_id", user.userId);
            rootObject.put("session_id", user.sessionId);
            // If org_id is missing, the request goes out without it.
            rootObject.put("org_id", userObject.getInt("org_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        API.getUserOfOrg(this, rootObject, (response, anError) -> {
            hud.dismiss();
            if(anError==null){
                JSONObject mainResponse = (JSONObject) response;
                try {
                    if(mainResponse.getString("response").equalsIgnoreCase("Success")){
                        JSONArray array = mainResponse.getJSONArray("user");
                        usersList.clear();
                        for(int i=0; i<array.length(); i++){
                            usersList.add(array.getJSONObject(i));
                        }
                        adapter.notifyDataSetChanged();
                    }else{
                        HelperMethod.showGeneralAlert("Attention!", mainResponse.getString("response"), this);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    public void checkAndRemoveUser(String userIDToBeRemoved){
        // Stays empty when the viewer's record has no user_id.
        String userID_ = "";
        try {
            userID_ = userObject.getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Each branch passes the chosen id on to removeUser unchanged.
        if(!userID_.equals(userIDToBeRemoved)){
            removeUser(userIDToBeRemoved);
        }else{
            removeUser(userIDToBeRemoved);
        }
    }

    /**
     * Posts the logged-in user's id, session and device with the target id. On a "Success" reply
     * it shows that text and reloads the list; any other reply is only shown. A null response just
     * dismisses the spinner.
     */
    public void removeUser(String userID){
        hud.show("processing...");
        User user = new User().sharedUser(ManageUsersActivity.this);
        JSONObject rootObject = new JSONObject();
        try {
            rootObject.put("user", user.userId);
            rootObject.put("session_id", user.sessionId);
            rootObject.put("device_id", HelperMethod.getAndroidId(ManageUsersActivity.this));
            rootObject.put("app_id", Constants.APP_ID);
            // The tag string is parsed so the id is sent as a number, so "17" becomes 17.
            rootObject.put("user_id_to_be_deleted", Long.parseLong(userID));
        }catch (JSONException ex){
            ex.printStackTrace();
        }
        API.removeUser(this, rootObject, (response, anError) -> {
            hud.dismiss();
            if(response!=null) {
                JSONObject mainResponse = (JSONObject) response;
                try {
                    if(mainResponse.getString("response").equalsIgnoreCase("Success")){
                        HelperMethod.showGeneralAlert("Attention!", mainResponse.getString("response"), this);
                        getUsersList();
                    }else{
                        HelperMethod.showGeneralAlert("Attention!", mainResponse.getString("response"), this);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
