/*
 * Shows the signed-in user's profile and that user's sessions for the current UTC day, and opens
 * the account screens. onCreate builds the views and wires every button once. onResume then calls
 * fetchUser and getSessionsList each time the screen comes back to the foreground, so changes made
 * in the screens it opens appear on return. fetchUser replaces userObject, which each navigation
 * button serialises into the "userJson" extra, and copies name, mobile and org id into the shared
 * User. getSessionsList refills sessionList, which both the grid adapter and the item click
 * handler index by position; logout runs through a three-button dialog into logout.
 */
package com.taltatro.instaconnect_doctor;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.androidnetworking.error.ANError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.taltatro.instaconnect_doctor.API.API;
import com.taltatro.instaconnect_doctor.API.OnResult;
import com.taltatro.instaconnect_doctor.AVIGridView.AVIGridView;
import com.taltatro.instaconnect_doctor.Fragment.StringDateComparator;
import com.taltatro.instaconnect_doctor.MyApplication.MyApplication;
import com.taltatro.instaconnect_doctor.Utility.AVIDate;
import com.taltatro.instaconnect_doctor.Utility.Constants;
import com.taltatro.instaconnect_doctor.Utility.GravityCompoundDrawable;
import com.taltatro.instaconnect_doctor.Utility.HUD;
import com.taltatro.instaconnect_doctor.Utility.HelperMethod;
import com.taltatro.instaconnect_doctor.Utility.User;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity {

    /**
     * Progress indicator shared by all three requests; each shows it before sending and dismisses
     * it first thing in its callback.
     */
    HUD hud;
    /**
     * Starts as an empty object, so a button tapped before fetchUser returns passes "{}" as
     * userJson.
     */
    JSONObject userObject = new JSONObject();
    AVIGridView gridView;
    /**
     * Application instance whose cloudFront prefix is joined to image file names to build the URLs
     * Glide loads.
     */
    MyApplication myApp;
    /**
     * Sessions backing the grid, in the order set by getSessionsList; replaced wholesale on each
     * successful fetch and read directly by position in getView and the click handler.
     */
    List<JSONObject> sessionList = new ArrayList<>();

    TextView userName, orgName;
    RoundedImageView profileImageView;

    /**
     * The application context is cast to MyApplication, so the app must run with MyApplication as
     * its application class or this throws ClassCastException; initUI must follow setContentView
     * because it looks up views from that layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        myApp = (MyApplication)getApplicationContext();

        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Both requests run on every resume, not just the first, so the profile and grid are
        // refreshed after returning from any screen opened here.
        fetchUser();
        getSessionsList();
    }

    /**
     * Only the toolbar up arrow acts, closing this screen; true is returned for every item, so no
     * other handler sees any selection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }
        return true;
    }

    //MARK: - Init UI

    void initUI() {

        // Views are looked up once here and kept in fields so fetchUser's callback can fill them
        // later.
        hud = new HUD(this);

        userName = findViewById(R.id.username);
        orgName = findViewById(R.id.userDesc);
        profileImageView = findViewById(R.id.profileImage);

        View updateProfile = findViewById(R.id.updateProfile);
        updateProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(ProfileActivity.this, UpdateUserProfileActivity.class);
                // userObject is read when the button is tapped, not when the listener is wired, so
                // the screen opened receives the latest fetchUser result.
                intent.putExtra("userJson", userObject.toString());

                startActivity(intent);
            }
        });

        findViewById(R.id.plans).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(ProfileActivity.this, CurrentPlanActivity.class);
                intent.putExtra("userJson", userObject.toString());
                startActivity(intent);
            }
        });

        findViewById(R.id.updateOrg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(ProfileActivity.this, UpdateOrgActivity.class);
                intent.putExtra("userJson", userObject.toString());
                startActivity(intent);
            }
        });

        findViewById(R.id.manageUsers).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(ProfileActivity.this, ManageUsersActivity.class);
                intent.putExtra("userJson", userObject.toString());
                startActivity(intent);
            }
        });

        findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showLogoutAlert();

            }
        });

        findViewById(R.id.contactUs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(ProfileActivity.this, ContactUs.class);
                startActivity(intent);
            }
        });

        gridView = findViewById(R.id.gridView);
        gridView.setExpanded(true);
        // adapter is an instance field, initialised before onCreate runs, so it already exists
        // here; it reads sessionList afresh each time the grid redraws.
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                try {

                    // Indexes sessionList directly because the adapter's getItem returns null; a
                    // session without an integer live_id only logs the exception and opens
                    // nothing.
                    JSONObject object = sessionList.get(position);
                    Intent intent = new Intent(ProfileActivity.this, CurrentSessionActivity.class);
                    intent.putExtra("liveId", object.getInt("live_id"));
                    startActivity(intent);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The public (View) signature is the form Android requires for a handler named in a layout's
     * onClick attribute; nothing in this class calls it.
     */
    public void showParkedUser(View view) {

        startActivity(new Intent(ProfileActivity.this, ParkedUserListActivity.class));

    }

    //MARK: - API Call

    void fetchUser() {

        // Runs on every resume, so the indicator appears each time the screen returns.
        hud.show("loading...");

        // The request targets the user id held by the locally stored User, converted to a string.
        User currentUser = new User().sharedUser(getApplicationContext());

        API.getUser(this, String.valueOf(currentUser.userId), new OnResult() {
            @Override
            public void onResult(Object obj, ANError error) {

                // Dismissed before the error check, so a failed request just closes the indicator
                // and leaves the previously shown profile in place.
                hud.dismiss();

                if (error == null) {

                    JSONObject object = (JSONObject)obj;

                    try {

                        // Replaced before any key is parsed, so the buttons pass the new response
                        // even if a later getString throws.
                        userObject = object;

                        // Name, mobile and org id are all read before save; a missing key throws
                        // first, so nothing is persisted and the labels below stay unchanged.
                        User user = new User().sharedUser(getApplicationContext());
                        user.name = userObject.getString("name");
                        // The ISD code and number are joined with no separator, for example "1"
                        // and "5550100" give "15550100".
                        user.mobile = userObject.getString("mobile_isd") + userObject.getString("mobile_number");
                        user.orgId = userObject.getInt("org_id");
                        user.save(getApplicationContext());

                        userName.setText(userObject.getString("name"));
                        // The second label shows the bare mobile number, without the ISD code.
                        orgName.setText(userObject.getString("mobile_number"));

                        // Loads only when HelperMethod.isNull passes for the key and the file name
                        // is non-empty; the URL is myApp.cloudFront followed by that name, and in
                        // every other case the bundled default profile icon is shown.
                        if (HelperMethod.isNull(userObject, "user_profile_pic_name") && userObject.getString("user_profile_pic_name").length() > 0) {
                            Glide.with(getApplicationContext())
                                    .load(myApp.cloudFront+userObject.getString("user_profile_pic_name"))
                                    .thumbnail(0.5f)
                                    .into(profileImageView);
                        } else {
                            profileImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_200));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            }
        });
    }

    /**
     * The positive button logs out on all devices and the negative one on this device only; Cancel
     * has no listener, so like tapping outside the cancelable dialog it only closes the dialog.
     */
    void showLogoutAlert() {

        AlertDialog.Builder build = new AlertDialog.Builder(ProfileActivity.this);
        build.setTitle("Logout");
        build.setMessage("Are you sure want to logout?");
        build.setCancelable(true);

        build.setPositiveButton("Logout from all devices", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                logout(true);
            }
        });

        build.setNegativeButton("Logout from this device", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                logout(false);
            }
        });

        build.setNeutralButton("Cancel",null);

        AlertDialog alertDialog = build.create();
        alertDialog.show();
    }

    /**
     * isLogoutFromAllDevices becomes the invalidate_all field; the device, app, user and session
     * ids identify which session the server should end.
     */
    void logout(boolean isLogoutFromAllDevices) {

        hud.show("Please wait...");

        User currentUser = new User().sharedUser(getApplicationContext());

        JSONObject postObject = new JSONObject();
        try {
            postObject.put("device_id", HelperMethod.getAndroidId(this));
            postObject.put("app_id", Constants.APP_ID);
            postObject.put("user", currentUser.userId);
            postObject.put("session_id", currentUser.sessionId);
            postObject.put("invalidate_all", isLogoutFromAllDevices);
        } catch (JSONException e) {
            // A JSONException from put is only logged, and the request is still sent with whatever
            // fields were added.
            e.printStackTrace();
        }

        API.logoutUser(this, postObject, new OnResult() {
            @Override
            public void onResult(Object obj, ANError error) {

                hud.dismiss();

                // A transport error only closes the indicator; the user stays signed in and no
                // message is shown.
                if (error == null) {

                    JSONObject object = (JSONObject)obj;

                    try {

                        // Only a response of "Success", in any letter case, hands off to
                        // HelperMethod.logout; any other text is shown as-is in an alert and the
                        // user stays on this screen.
                        if (object.getString("response").equalsIgnoreCase("Success")) {

                            HelperMethod.logout(ProfileActivity.this);

                        } else {
                            HelperMethod.showGeneralAlert("Attention!", object.getString("response"), ProfileActivity.this);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        });

    }

    //MARK: - API Call

    void getSessionsList() {

        hud.show("Please wait...");

        JSONObject postObject = new JSONObject();

        User currentUser = new User().sharedUser(getApplicationContext());

        try {

            // userId is sent as a string here, while logout and PurchaseHistoryActivity put it in
            // unconverted.
            postObject.put("user", currentUser.userId.toString());

            // from_date and to_date are both today's date in UTC as yyyy-MM-dd, so the request
            // covers a single UTC day, which can differ from the device's local day near midnight.
            postObject.put("from_date", AVIDate.getUTCDate("yyyy-MM-dd"));
            postObject.put("session_id", currentUser.sessionId);
            postObject.put("is_scheduled", "both");
            postObject.put("to_date", AVIDate.getUTCDate("yyyy-MM-dd"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        API.getSessionsByORG(this, postObject, new OnResult() {
            @Override
            public void onResult(Object obj, ANError error) {

                hud.dismiss();

                // On a transport error the list and grid keep whatever the previous fetch left.
                if (error == null) {

                    JSONObject object = (JSONObject)obj;

                    try {

                        if (object.getString("response").equalsIgnoreCase("Success")) {

                            // Cleared only once the response reports success, so a rejected or
                            // failed request never drops the old list before this point.
                            sessionList.clear();

                            JSONArray liveSessions = object.getJSONArray("live_session");

                            for (int i = 0; i < liveSessions.length(); i++) {
                                sessionList.add(liveSessions.getJSONObject(i));
                            }

                            // Sorted with StringDateComparator and then reversed, so the grid
                            // shows the comparator's order backwards: sessions it ranks A, B, C
                            // appear as C, B, A.
                            Collections.sort(sessionList, new StringDateComparator());
                            Collections.reverse(sessionList);

                            adapter.notifyDataSetChanged();

                        } else {

                            // A non-success response empties the grid rather than leaving sessions
                            // from an earlier fetch on screen.
                            sessionList.clear();
                            adapter.notifyDataSetChanged();

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * getItem and getItemId return null and 0 for every position, so callers read sessionList
     * directly instead of going through the adapter.
     */
    BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return sessionList.size();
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
        public View getView(int position, View cellView, ViewGroup parent) {

            if (cellView == null) {
                // A cell is inflated only when the grid offers none to reuse; a reused cell still
                // shows another session's values until each view below is set again.
                cellView = getLayoutInflater().inflate(R.layout.cell_session_detail, null, false);
            }

            RoundedImageView thumbnailView = cellView.findViewById(R.id.thumbnailView);
            TextView scheduleDateView = cellView.findViewById(R.id.scheduleDateView);
            TextView statusView = cellView.findViewById(R.id.statusView);
            TextView titleView = cellView.findViewById(R.id.titleTextView);

            TextView location = cellView.findViewById(R.id.headingLocation);
            TextView designation = cellView.findViewById(R.id.headingDesignation);
            TextView skills = cellView.findViewById(R.id.headingSkills);
            TextView experience = cellView.findViewById(R.id.headingExperience);
            TextView salary = cellView.findViewById(R.id.headingSalary);
            TextView userName = cellView.findViewById(R.id.byUserView);

            TextView totalJoined = cellView.findViewById(R.id.totalJoined);
            TextView totalCompleted = cellView.findViewById(R.id.totalCompleted);
            TextView totalRemaining = cellView.findViewById(R.id.totalRemaining);
            TextView totalInterested = cellView.findViewById(R.id.totalInterested);

            TextView interestedLabel = cellView.findViewById(R.id.totalInterestedLabel);
            LinearLayout totalInterestedCardView = cellView.findViewById(R.id.totalInterestedCardView);

            // Resets the date and counters so a recycled cell never shows another session's date
            // or numbers when their keys are missing.
            scheduleDateView.setText("");
            totalJoined.setText("-");
            totalCompleted.setText("-");
            totalRemaining.setText("-");
            totalInterested.setText("-");

            String scheduleDate = "";

            JSONObject object = sessionList.get(position);

            try {

                // The date is formatted from UTC with the pattern "dd MMM yyyy hh:mm a", a
                // two-digit day, short month name, year, 12-hour time and AM/PM marker, and only
                // when the key exists and passes HelperMethod.isNull.
                if (object.has("scheduled_datetime")) {
                    if (HelperMethod.isNull(object, "scheduled_datetime")) {

                        String inputDate = object.getString("scheduled_datetime");

                        scheduleDate = AVIDate.formatDateFromUTC(inputDate, "dd MMM yyyy hh:mm a");

                        scheduleDateView.setText(scheduleDate);

                    } else {
                        scheduleDateView.setText("");
                    }
                }

                // status and title are required: if either is missing, getString throws and the
                // rest of this cell is skipped, leaving its views as they were.
                String status = object.getString("status");

                // Only the first letter is uppercased and the rest is kept as sent, so "live"
                // becomes "Live".
                status = status.substring(0, 1).toUpperCase() + status.substring(1);

                statusView.setText(status);

                titleView.setText(object.getString("title"));

                Drawable d = getResources().getDrawable(R.drawable.ic_pin);

                GravityCompoundDrawable gravityDrawable = new GravityCompoundDrawable(d);

                // setCompoundDrawables draws with the drawables' existing bounds (unlike
                // setCompoundDrawablesWithIntrinsicBounds), so both the icon and its wrapper get
                // their intrinsic size first; with empty bounds the pin would not appear.
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                gravityDrawable.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                location.setCompoundDrawables(gravityDrawable,null,null,null);

                // header2 holds the location text; without it a fixed fallback message is shown.
                if (object.has("header2")) {
                    location.setText(object.getString("header2"));
                } else {
                    location.setText("Location not available");
                }

                if (object.has("header3")) {

                    String desg = object.getString("header3");

                    // Values over 40 characters are cut to their first 40 and given "...", so a
                    // 45-character value shows 43 characters; 40 or fewer pass unchanged.
                    desg = desg.length() > 40 ? desg.substring(0,40) + "..." : desg;

                    designation.setText("Designation : " + desg);

                } else {
                    designation.setText("Designation : ");
                }

                if (object.has("header1")) {

                    String _skills = object.getString("header1");

                    _skills = _skills.length() > 40 ? _skills.substring(0,40) + "..." : _skills;

                    skills.setText("Skills : " + _skills);

                } else {
                    skills.setText("Skills : ");
                }

                // -1 on either bound shows "Any": min 2 and max 8 give "2 - 8", min -1 and max 5
                // give "Any - 5", and both -1 collapse to a single "Any". Both keys must exist,
                // otherwise only the label is shown.
                if (object.has("header5") && object.has("header6")) {

                    int min = object.getInt("header5");
                    int max = object.getInt("header6");

                    String minString = min + "";
                    String maxString = max + "";

                    minString = min == -1 ? "Any" : minString;
                    maxString = max == -1 ? "Any" : maxString;

                    String expValue = minString + " - " + maxString;

                    expValue = min == -1 && max == -1 ? "Any" : expValue;

                    experience.setText("Exp : " + expValue);

                } else {
                    experience.setText("Exp : ");
                }

                // Same range rules as experience: header8 is the lower bound and header9 the
                // upper, and -1 shows "Any".
                if (object.has("header8") && object.has("header9")) {

                    int min = object.getInt("header8");
                    int max = object.getInt("header9");

                    String minString = min + "";
                    String maxString = max + "";

                    minString = min == -1 ? "Any" : minString;
                    maxString = max == -1 ? "Any" : maxString;

                    String salValue = minString + " - " + maxString;

                    salValue = min == -1 && max == -1 ? "Any" : salValue;

                    salary.setText("Sal : " + salValue);

                } else {
                    salary.setText("Sal : ");
                }

                if (object.has("name")) {
                    userName.setText("By " + object.getString("name"));
                } else {
                    userName.setText("By ");
                }

                // The thumbnail URL is myApp.cloudFront plus image_name, with the launcher
                // background as a placeholder while it loads.
                if (HelperMethod.isNull(object, "image_name") && object.getString("image_name").length() > 0) {

                    RequestOptions options = new RequestOptions()
                            .placeholder(R.drawable.ic_launcher_background);

                    Glide.with(ProfileActivity.this)
                            .load(myApp.cloudFront+object.getString("image_name"))
                            .thumbnail(0.5f)
                            .apply(options)
                            .into(thumbnailView);

                } else {

                    // Clears any load Glide started for this view when it showed another session,
                    // so a late image cannot replace the default icon set next.
                    Glide
                            .with(ProfileActivity.this)
                            .clear(thumbnailView);

                    thumbnailView.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_200));
                }

                // Letter case is ignored when choosing the label; any status other than live or
                // end is labelled "Scheduled" with the scheduled icon.
                if (status.equalsIgnoreCase("live")) {

                    statusView.setText("Live");
                    statusView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_live_wave_started, 0, 0);

                } else if (status.equalsIgnoreCase("end")) {

                    statusView.setText("End");
                    statusView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_live_wave_end, 0, 0);

                } else {

                    statusView.setText("Scheduled");
                    statusView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_live_wave_scheduled, 0, 0);
                }

                // All four counters must be present; otherwise the counters keep the "-" set above
                // and the visibility of the interest views is not changed.
                if (object.has("total_queue_joined") && object.has("current_queue_size")
                        && object.has("total_queue_completed") && object.has("total_interest")) {

                    int total_queue_joined = object.getInt("total_queue_joined");
                    int current_queue_size = object.getInt("current_queue_size");
                    int total_queue_completed = object.getInt("total_queue_completed");
                    int total_interest = object.getInt("total_interest");

                    // This compares the capitalised server status, not the label chosen above, so
                    // only a status of "scheduled" shows the interest count; a status such as
                    // "pending" is labelled Scheduled but takes the queue-count branch.
                    if (status.equalsIgnoreCase("Scheduled")) {

                        totalInterested.setText(total_interest+"");
                        totalInterested.setVisibility(View.VISIBLE);
                        interestedLabel.setVisibility(View.VISIBLE);
                        totalInterestedCardView.setVisibility(View.VISIBLE);

                    } else {

                        // Sessions that are not scheduled hide the interest views and show queue
                        // figures, with "remaining" taken from current_queue_size.
                        totalInterested.setVisibility(View.GONE);
                        interestedLabel.setVisibility(View.GONE);
                        totalInterestedCardView.setVisibility(View.GONE);

                        totalJoined.setText(total_queue_joined+"");
                        totalCompleted.setText(total_queue_completed+"");
                        totalRemaining.setText(current_queue_size+"");
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return cellView;
        }
    };
}
