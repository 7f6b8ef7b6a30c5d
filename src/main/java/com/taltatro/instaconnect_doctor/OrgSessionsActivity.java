/*
 * Runs the organisation's sessions screen. It shows a list of sessions fetched from the server for
 * a date range, which the today, upcoming and history chips or the two date pickers set, and each
 * row can open a session, duplicate it or repost it. onCreate reads the app version, requests
 * permissions, starts the forced-update check, sets the default today range, builds the UI and
 * sends device details, and onResume then loads the list whenever a user is stored. The chip
 * listener and date picker change the shared range fields and call getSessionsList, whose callback
 * refills sessionList and notifies the adapter that draws it. A repost that needs a purchase or a
 * due payment parks its toggle in pendingRepostView, and onActivityResult retries it when that
 * screen returns OK.
 */
package com.taltatro.instaconnect_doctor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.PackageInfoCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.taltatro.instaconnect_doctor.API.API;
import com.taltatro.instaconnect_doctor.Fragment.StringDateComparator;
import com.taltatro.instaconnect_doctor.MyApplication.MyApplication;
import com.taltatro.instaconnect_doctor.Utility.AVIDate;
import com.taltatro.instaconnect_doctor.Utility.Constants;
import com.taltatro.instaconnect_doctor.Utility.GravityCompoundDrawable;
import com.taltatro.instaconnect_doctor.Utility.HUD;
import com.taltatro.instaconnect_doctor.Utility.HelperMethod;
import com.taltatro.instaconnect_doctor.Utility.User;
import com.taltatro.instaconnect_doctor.Utility.UserDefaults;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.firebase.iid.FirebaseInstanceId;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrgSessionsActivity extends AppCompatActivity {

    MyApplication myApp;
    Context mContext;

    LinearLayout filterBar;
    Chip todayChip, upcomingChip, historyChip;
    TextView fromDateTextView, toDateTextView;
    HUD hud;
    ListView listView;
    TextView noDataLabel;
    /**
     * Rows drawn by the adapter, in the order getSessionsList leaves them. The positions stored in
     * view tags index into this list, so they refer to its contents at the moment they are read.
     */
    List<JSONObject> sessionList = new ArrayList<>();
    /**
     * Mode chosen by the chips: 1 upcoming, 2 history, 3 today. onCreate sets 3 before the UI is
     * built, so the initial 1 is replaced before any load.
     */
    int type = 1;
    /**
     * Installed version code, sent with every device register or update call; it stays 0 if the
     * package lookup in onCreate fails.
     */
    int app_version_code = 0;
    /**
     * Repost toggle waiting on a purchase or a due payment. repostSession sets it for response
     * codes -3 and -4, and clears it on success; onActivityResult retries it on an OK result and
     * clears it on any other result.
     */
    View pendingRepostView;

    /**
     * Range bounds as yyyy-MM-dd strings sent as from_date and to_date; getSessionsList leaves
     * to_date out of the request when toDate is empty.
     */
    String fromDate = "";
    String toDate = "";
    /**
     * Sent as is_scheduled: "true" in upcoming mode, "both" in today and history modes.
     */
    String isSchedule = "both";

    /**
     * Both coordinates stay 0 until getLocation receives a last location, so device calls made
     * before that send 0 for each.
     */
    double latitude = 0f;
    double longitude = 0f;

    /**
     * Holds the update descriptor from the last check; it is replaced at the start of each check
     * and then by the callback result.
     */
    public JSONObject versionAvailable;

    /**
     * The base comes from the system property app.update_url when it is set, otherwise from the
     * built-in default, and the AppBuild/AppUpdate.json path is appended to it.
     */
    String buildUpdateJsonUrl = System.getProperty("app.update_url", "https://builds.example/") + "AppBuild/AppUpdate.json";

    /**
     * Request code for the combined request in checkPermissions, matched by the
     * MULTIPLE_PERMISSIONS case in onRequestPermissionsResult.
     */
    public static final int MULTIPLE_PERMISSIONS = 10;

    // Permissions requested at startup
    String[] permissions = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_org_sessions);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The application object's cloudFront field is the prefix the adapter puts before each
        // row's image_name.
        myApp = (MyApplication) getApplicationContext();
        // Must be assigned before checkPermissions runs, because that method passes mContext to
        // ContextCompat.checkSelfPermission.
        mContext = this;

        Context context = getApplicationContext();
        PackageManager manager = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(context.getPackageName(), 0);

            // The long version code is narrowed to int. If the lookup throws
            // NameNotFoundException, app_version_code keeps its 0.
            app_version_code = (int) PackageInfoCompat.getLongVersionCode(info);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Five requests go out back to back: the combined one with MULTIPLE_PERMISSIONS, then four
        // single ones with request code 1. Their results arrive later and asynchronously in
        // onRequestPermissionsResult, which has no case for code 1.
        checkPermissions();
        isCoarseLocationPermissionGranted();
        isLocationPermissionGranted();
        isStoragePermissionGranted();
        isCallPermissionGranted();

        // Must be assigned before getLocation runs at the end of onCreate, since getLocation uses
        // this client without a null check.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // Passing false lets a missing connection show an alert instead of returning silently.
        isNewVersionAvailable(false);

        // Default today mode, with the same UTC date at both ends. This matches the red todayChip
        // set in initUI and the filter bar hidden at the end of onCreate.
        type = 3;
        isSchedule = "both";
        fromDate = AVIDate.getUTCDate("yyyy-MM-dd");
        toDate = AVIDate.getUTCDate("yyyy-MM-dd");

        // initUI runs after the range is set because it writes fromDate and toDate into the two
        // labels.
        initUI();

        // Latitude and longitude are still 0 at this point. getLocation repeats the register or
        // update call with real coordinates once a last location arrives.
        if (HelperMethod.isInternetConnected(mContext)) {
            if (!HelperMethod.isDeviceRegistered(this)) {
                registerDevice();
            } else {
                updateDevice();
            }
        } else {
            HelperMethod.showGeneralAlert("Warning!", "No internet connection.", this);
        }

        getLocation();

        // Today mode has no editable range, so the bar starts hidden. The chip listener shows it
        // for upcoming and history.
        filterBar.setVisibility(View.GONE);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Lets this screen appear over the lock screen, dismiss the keyguard, wake the display and
        // keep it on while the window is attached.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so the list is fetched again after returning from any screen this
        // activity opened. A stored user is required; without one the login prompt shows instead.
        try {
            User user_from_shared_pref = new User().sharedUser(getApplicationContext());
            if (user_from_shared_pref != null) {
                getSessionsList();
            } else {
                showLoginAlert();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Guards showLoginAlert so that repeated triggers (resume, row taps, chip changes) never stack
     * more than one login dialog.
     */
    boolean alertPresented = false;

    void showLoginAlert() {
        if (alertPresented) return;
        alertPresented = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Alert!");
        builder.setMessage("You need to login/register.");
        // Non-cancelable, so only the two buttons can dismiss the dialog, and both reset
        // alertPresented. A back press could not leave the flag stuck at true.
        builder.setCancelable(false);
        builder.setPositiveButton("Login",
                (DialogInterface dialog, int id) -> {

                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                    alertPresented = false;
                });

        builder.setNegativeButton("Later",
                (DialogInterface dialog, int id) -> alertPresented = false);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // getButton returns the dialog buttons only after show(), so the colouring has to come
        // after it.
        Button yesBtn = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        yesBtn.setTextColor(getResources().getColor(R.color.colorLogoRed));
        Button noBtn = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        noBtn.setTextColor(getResources().getColor(R.color.colorBlack));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // The profile item opens ProfileActivity for a stored user and LoginActivity otherwise.
        if (id == R.id.action_profile) {
            try {
                User user_from_shared_pref = new User().sharedUser(getApplicationContext());
                if (user_from_shared_pref != null) {
                    Intent intent = new Intent(this, ProfileActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // Returns true for every item, so no click reaches the superclass handler.
        return true;
    }

    public void goOnline(View sender) {

        try {
            // Collapses the floating action menu, with animation, before leaving. The same
            // close-then-check-user-then-navigate pattern is repeated in the other three menu
            // handlers.
            FloatingActionMenu fabMenu = findViewById(R.id.fabMenu);
            fabMenu.close(true);

            User user_from_shared_pref = new User().sharedUser(getApplicationContext());
            // Without a stored user, the login screen opens in place of the requested one.
            if (user_from_shared_pref != null) {

                Intent intent = new Intent(this, GoOnlineActivity.class);
                startActivity(intent);

            } else {
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void openTemplates(View sender) {

        try {
            FloatingActionMenu fabMenu = findViewById(R.id.fabMenu);
            fabMenu.close(true);

            User user_from_shared_pref = new User().sharedUser(getApplicationContext());
            if (user_from_shared_pref != null) {

                Intent intent = new Intent(this, PostTemplateActivity.class);
                startActivity(intent);

            } else {
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void goBroadcast(View sender) {

        try {
            FloatingActionMenu fabMenu = findViewById(R.id.fabMenu);
            fabMenu.close(true);

            User user_from_shared_pref = new User().sharedUser(getApplicationContext());
            if (user_from_shared_pref != null) {

                Intent intent = new Intent(this, GoBroadcastActivity.class);
                startActivity(intent);

            } else {
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void openBroadcasts(View sender) {

        try {
            FloatingActionMenu fabMenu = findViewById(R.id.fabMenu);
            fabMenu.close(true);

            User user_from_shared_pref = new User().sharedUser(getApplicationContext());
            if (user_from_shared_pref != null) {

                Intent intent = new Intent(this, OrgBroadcastActivity.class);
                // Each broadcasts item of the menu names its window (OrgBroadcastActivity's type)
                // in its tag.
                intent.putExtra("type", Integer.parseInt((String) sender.getTag()));
                startActivity(intent);

            } else {
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    //region Custom

    void initUI() {

        // One HUD instance is shared by getSessionsList, which shows it, and by the API callbacks,
        // which dismiss it.
        hud = new HUD(this);

        listView = findViewById(R.id.listView);
        // The adapter field is initialised at declaration, before onCreate runs, so it is already
        // non-null here.
        listView.setAdapter(adapter);

        filterBar = findViewById(R.id.filterBar);
        todayChip = findViewById(R.id.todayChip);
        upcomingChip = findViewById(R.id.upcomingChip);
        historyChip = findViewById(R.id.historyChip);

        noDataLabel = findViewById(R.id.noDataLabel);

        // A row tap opens CurrentSessionActivity with the row's live_id. A row whose JSON lacks
        // live_id throws JSONException, which the catch logs.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            try {
                User user_from_shared_pref = new User().sharedUser(getApplicationContext());
                if (user_from_shared_pref != null) {

                    JSONObject docInfo1 = sessionList.get(position);

                    Intent ii = new Intent(this, CurrentSessionActivity.class);
                    ii.putExtra("liveId", docInfo1.getInt("live_id"));
                    startActivity(ii);

                } else {
                    showLoginAlert();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        });

        fromDateTextView = findViewById(R.id.fromDateTextView);
        toDateTextView = findViewById(R.id.toDateTextView);

        fromDateTextView.setText("From : " + fromDate);
        toDateTextView.setText("To : " + toDate);

        fromDateTextView.setOnClickListener(v -> showDatePicker(true));
        toDateTextView.setOnClickListener(v -> showDatePicker(false));

        ChipGroup chipGroup = findViewById(R.id.chipGroupSessions);

        // Marks the today chip to match type 3, the mode onCreate set.
        todayChip.setTextColor(getResources().getColor(R.color.colorLogoRed));

        // The first switch recolours the chips and sets type. If checkedId matches no chip (for
        // example when the checked chip is unchecked), type keeps its previous value and that
        // mode's range is recomputed and reloaded.
        chipGroup.setOnCheckedChangeListener((chipGroup1, checkedId) -> {
            switch (checkedId) {
                case R.id.todayChip:
                    todayChip.setTextColor(getResources().getColor(R.color.colorLogoRed));
                    upcomingChip.setTextColor(getResources().getColor(R.color.colorDarkGrey));
                    historyChip.setTextColor(getResources().getColor(R.color.colorDarkGrey));
                    type = 3;
                    break;

                case R.id.upcomingChip:
                    todayChip.setTextColor(getResources().getColor(R.color.colorDarkGrey));
                    upcomingChip.setTextColor(getResources().getColor(R.color.colorLogoRed));
                    historyChip.setTextColor(getResources().getColor(R.color.colorDarkGrey));
                    type = 1;
                    break;

                case R.id.historyChip:
                    todayChip.setTextColor(getResources().getColor(R.color.colorDarkGrey));
                    upcomingChip.setTextColor(getResources().getColor(R.color.colorDarkGrey));
                    historyChip.setTextColor(getResources().getColor(R.color.colorLogoRed));
                    type = 2;
                    break;
            }

            // Derives the range from type. Upcoming covers today through seven days ahead and only
            // scheduled sessions; history covers from seven days back to the previous UTC date
            // with both kinds; today uses the current UTC date at both ends.
            switch (type) {
                case 1:
                    isSchedule = "true";
                    fromDate = AVIDate.getUTCDate("yyyy-MM-dd");
                    toDate = AVIDate.nextSevenDaysUTCDate("yyyy-MM-dd");
                    filterBar.setVisibility(View.VISIBLE);
                    break;

                case 2:
                    isSchedule = "both";
                    fromDate = AVIDate.pastSevenDaysUTCDate("yyyy-MM-dd");
                    toDate = AVIDate.previousUTCDate("yyyy-MM-dd");
                    filterBar.setVisibility(View.VISIBLE);
                    break;

                case 3:
                    isSchedule = "both";
                    fromDate = AVIDate.getUTCDate("yyyy-MM-dd");
                    toDate = AVIDate.getUTCDate("yyyy-MM-dd");
                    filterBar.setVisibility(View.GONE);
                    break;
            }

            // Labels are rewritten here because the range changed, even in today mode where the
            // bar is hidden.
            fromDateTextView.setText("From : " + fromDate);
            toDateTextView.setText("To : " + toDate);

            // Reloads only when a user is stored, since getSessionsList reads the stored user's
            // userId without a null check.
            try {
                User user_from_shared_pref = new User().sharedUser(getApplicationContext());
                if (user_from_shared_pref != null) {
                    getSessionsList();
                } else {
                    showLoginAlert();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        });
    }

    void getSessionsList() {

        // Without a connection, no request is made and the current rows stay in place.
        if (HelperMethod.isInternetConnected(mContext)) {

            // Shown here and dismissed first thing in the callback, on success and on error alike.
            hud.show("Please wait...");

            JSONObject jsonObject = new JSONObject();
            // Both callers in initUI and onResume check for a stored user before calling, because
            // userId is dereferenced below.
            User user_from_shared_pref = new User().sharedUser(getApplicationContext());

            try {
                jsonObject.put("user", user_from_shared_pref.userId.toString());
                jsonObject.put("session_id", user_from_shared_pref.sessionId);
                jsonObject.put("from_date", fromDate);
                jsonObject.put("is_scheduled", isSchedule);
                // An empty toDate leaves to_date out of the request entirely rather than sending
                // an empty string.
                if (toDate.length() > 0) {
                    jsonObject.put("to_date", toDate);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            API.getSessionsByORG(this, jsonObject, (result, error) -> {

                hud.dismiss();

                // On an error, nothing else changes: the previous rows and the label stay as they
                // were.
                if (error == null) {

                    JSONObject resObj = (JSONObject) result;

                    try {

                        // The response text is compared case-insensitively, so "success" and
                        // "SUCCESS" both count.
                        if (resObj.getString("response").equalsIgnoreCase("Success")) {

                            // Cleared before refilling, so each successful load replaces the rows
                            // instead of appending to them.
                            sessionList.clear();

                            JSONArray liveSessionArray = resObj.getJSONArray("live_session");

                            for (int i = 0; i < liveSessionArray.length(); i++) {
                                JSONObject sessionObj = liveSessionArray.getJSONObject(i);
                                sessionList.add(sessionObj);
                            }

                            // Sorting with StringDateComparator and then reversing leaves the rows
                            // in the opposite of the comparator's order.
                            Collections.sort(sessionList, new StringDateComparator());
                            Collections.reverse(sessionList);

                            if (sessionList.size() == 0) {
                                noDataLabel.setVisibility(View.VISIBLE);
                                noDataLabel.setText("No data found");
                            } else {
                                noDataLabel.setVisibility(View.GONE);
                            }

                            // Notified only after sessionList is fully rebuilt, so the ListView
                            // never draws a half-filled list.
                            adapter.notifyDataSetChanged();

                        } else {

                            // A non-success response empties the list and shows the server's
                            // response text as the empty-state message.
                            sessionList.clear();
                            adapter.notifyDataSetChanged();
                            noDataLabel.setVisibility(View.VISIBLE);
                            noDataLabel.setText(resObj.getString("response"));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            });
        } else {
            HelperMethod.showGeneralAlert("Warning!", "No internet connection.", this);
        }
    }

    /**
     * Called by each cell's click listener with the position stored in the cell's tag. Like the
     * ListView item listener, it opens CurrentSessionActivity with the row's live_id, or shows the
     * login prompt when no user is stored.
     */
    void showDetail(int position) {

        try {
            User user_from_shared_pref = new User().sharedUser(getApplicationContext());
            if (user_from_shared_pref != null) {

                JSONObject docInfo = sessionList.get(position);

                Intent ii = new Intent(this, CurrentSessionActivity.class);
                ii.putExtra("liveId", docInfo.getInt("live_id"));
                startActivity(ii);
            } else {
                showLoginAlert();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Passes the whole row JSON as a string, plus isDuplicate true, to GoOnlineActivity. Unlike
     * the other handlers, this one makes no stored-user check.
     */
    void duplicateSession(int position) {

        Intent i = new Intent(mContext, GoOnlineActivity.class);
        i.putExtra("json", sessionList.get(position).toString());
        i.putExtra("isDuplicate", true);
        startActivity(i);
    }

    /**
     * The toggle is already checked when this dialog opens. Cancel unchecks it with the listener
     * detached, so setChecked(false) cannot re-enter this method, then attaches the same listener
     * again so a later tap asks again. Back or an outside tap unchecks it too; the listener only
     * acts on a check.
     */
    void showRepostAlert(View view) {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Attention!");
        builder.setMessage("Are you sure want to repost this job?");
        builder.setCancelable(true);
        // Back or an outside tap resets the toggle with its listener still attached; that listener
        // reacts only to true, so unchecking does not reopen the dialog.
        builder.setOnCancelListener(dialog -> ((ToggleButton) view).setChecked(false));

        // The toggle stays checked while the repost request runs. repostSession unchecks it again
        // on any failure code.
        builder.setPositiveButton("Repost",
                (dialog, id) -> {
                    repostSession(view);
                });

        builder.setNeutralButton("Cancel",
                (dialog, id) -> {

                    ToggleButton btn = (ToggleButton) view;
                    btn.setOnCheckedChangeListener(null);
                    btn.setChecked(false);
                    btn.setOnCheckedChangeListener((button, isChecked) -> {
                        if (isChecked) {
                            showRepostAlert(button);
                        }
                    });
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        Button yesBtn = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        yesBtn.setTextColor(getResources().getColor(R.color.colorLogoRed));
        // The Cancel action sits on the neutral button, so that is the button coloured here.
        Button noBtn = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        noBtn.setTextColor(getResources().getColor(R.color.colorLogoYellow));
    }

    /**
     * Reads the row position from the toggle's tag at call time, which must still index the same
     * row in sessionList. A retry from onActivityResult re-reads the tag of the same view.
     */
    void repostSession(View view) {

        int position = (Integer) view.getTag();

        JSONObject jsonObject = new JSONObject();
        User user_from_shared_pref = new User().sharedUser(getApplicationContext());
        // The row is captured here so the callback can still read its live_id after the request
        // completes.
        JSONObject sessionObj = sessionList.get(position);

        try {
            jsonObject.put("user", user_from_shared_pref.userId);
            jsonObject.put("session_id", user_from_shared_pref.sessionId);
            jsonObject.put("device_id", HelperMethod.getAndroidId(getApplicationContext()));
            jsonObject.put("app_id", Constants.APP_ID);
            jsonObject.put("live_id", sessionObj.getInt("live_id"));
            // Both repost fields come from the current UTC time, one as a date only and one with
            // the time included.
            jsonObject.put("repost_date", AVIDate.getUTCDate("yyyy-MM-dd"));
            jsonObject.put("repost_datetime", AVIDate.getUTCDate("yyyy-MM-dd HH:mm:ss"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        API.repostSession(this, jsonObject, (result, error) -> {
            hud.dismiss();
            if (result != null) {

                JSONObject resObj = (JSONObject) result;
                try {

                    // Response code 1 means the repost succeeded: the pending view is cleared, a
                    // toast shows, and the new session opens.
                    if (resObj.getInt("respCode") == 1) {

                        pendingRepostView = null;

                        HelperMethod.showToast("Session Created Successfully", getApplicationContext());

                        Intent i = new Intent(mContext, CurrentSessionActivity.class);
                        i.putExtra("liveId", sessionObj.getInt("live_id"));
                        startActivity(i);

                    } else {

                        ((ToggleButton) view).setOnCheckedChangeListener(null);
                        ((ToggleButton) view).setChecked(false);
                        ((ToggleButton) view).setOnCheckedChangeListener((button, b) -> {
                            if (b) {
                                showRepostAlert(button);
                            }
                        });

                        // Code -3 keeps the view for a retry and offers a purchase; the retry
                        // comes through onActivityResult with request code 5051.
                        if (resObj.getInt("respCode") == -3) {

                            pendingRepostView = view;
                            showBuyPackageAlert(resObj.getString("response"));

                        } else if (resObj.getInt("respCode") == -4) {

                            // Code -4 keeps the view and offers the dues payment. Amount and
                            // currency default to 0.0 and "INR" when the response omits them; for
                            // example, a response with only amount 250 pays 250 INR.
                            double amount = 0.0f;
                            if (resObj.has("amount")) {
                                amount = resObj.getDouble("amount");
                            }

                            String currency = "INR";
                            if (resObj.has("currency")) {
                                currency = resObj.getString("currency");
                            }

                            pendingRepostView = view;
                            showClearDueAlert(resObj.getString("response"), amount, currency);

                        } else {
                            // Any other code only shows the server's message, and
                            // pendingRepostView is left as it was.
                            HelperMethod.showGeneralAlert("Attention!", resObj.getString("response"), mContext);
                        }
                    }

                } catch (JSONException e) {

                    ((ToggleButton) view).setChecked(false);

                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Buy opens PlansActivity with request code 5051. If the dialog is dismissed instead,
     * pendingRepostView keeps the view until a later activity result or repost outcome replaces or
     * clears it.
     */
    void showBuyPackageAlert(String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Attention!");
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton("Buy",
                (DialogInterface dialog, int id) -> {
                    Intent i = new Intent(mContext, PlansActivity.class);
                    startActivityForResult(i, 5051);
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Pay opens ClearDueActivity with the amount, the currency and the payment_type "clear_dues",
     * using request code 5055.
     */
    void showClearDueAlert(String message, double amount, String currencyUnit) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Attention!");
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton("Pay",
                (DialogInterface dialog, int id) -> {
                    Intent i = new Intent(mContext, ClearDueActivity.class);
                    i.putExtra("amount", amount);
                    i.putExtra("currency", currencyUnit);
                    i.putExtra("payment_type", "clear_dues");
                    startActivityForResult(i, 5055);
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any non-OK result, whatever its request code, drops the pending repost so that a later
        // OK from another screen cannot retry it.
        if (resultCode != RESULT_OK) {
            pendingRepostView = null;
            return;
        }
        // Only the purchase (5051) and dues (5055) screens trigger the retry, and only when a view
        // is still pending.
        if (requestCode == 5051 || requestCode == 5055) {
            if (pendingRepostView != null) {
                repostSession(pendingRepostView);
            }
        }
    }

    /**
     * Sets one end of the range and reloads. Each end is set on its own, so the other end keeps
     * whatever value it already had.
     */
    void showDatePicker(boolean isFromDate) {

        Calendar calendar;
        calendar = Calendar.getInstance();
        // The picker opens on the current date in UTC, matching the UTC dates that the chip modes
        // use.
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                (DatePicker view, int i, int i1, int i2) -> {

                    // The month from the picker is 0-based, so 1 is added before formatting.
                    String monthS = String.valueOf(i1 + 1);
                    String dayS = String.valueOf(i2);

                    // Single digits are zero-padded to keep yyyy-MM-dd. For example, month index 2
                    // gives "03" and day 7 gives "07".
                    if ((i1 + 1) < 10) {
                        monthS = "0" + (i1 + 1);
                    }

                    if (i2 < 10) {
                        dayS = "0" + i2;
                    }

                    if (isFromDate) {
                        fromDate = i + "-" + monthS + "-" + dayS;
                        fromDateTextView.setText("From : " + fromDate);
                    } else {
                        toDate = i + "-" + monthS + "-" + dayS;
                        toDateTextView.setText("To : " + toDate);
                    }

                    // Reloads right after either end changes. This call does no stored-user check
                    // of its own.
                    getSessionsList();

                }, year, month, day);

        datePickerDialog.show();
        // As with AlertDialog, the picker's buttons exist only after show(), so the colouring
        // follows it.
        Button cancelBtn = datePickerDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        cancelBtn.setTextColor(getResources().getColor(R.color.colorLogoYellow));
        Button okBtn = datePickerDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        okBtn.setTextColor(getResources().getColor(R.color.colorLogoRed));
    }

    //region Custom Adapter

    BaseAdapter adapter = new BaseAdapter() {

        @Override
        public int getCount() {
            // The row count comes straight from sessionList, which is why every change to it is
            // followed by notifyDataSetChanged.
            return sessionList.size();
        }

        @Override
        public Object getItem(int i) {
            // Rows are never fetched through getItem or getItemId; every handler reads sessionList
            // by position directly.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells are reused, so every view state set below (text, visibility,
            // listeners, checked state, image) is set again for each row so nothing carries over
            // from the previous row.
            View cell = convertView;

            if (cell == null) {
                // Inflated with no parent, so the root attributes of the layout are applied
                // without the list's layout params.
                cell = getLayoutInflater().inflate(R.layout.cell_session_detail, null, false);
            }

            RoundedImageView thumbnail = cell.findViewById(R.id.thumbnailView);
            TextView scheduleDateView = cell.findViewById(R.id.scheduleDateView);
            TextView statusView = cell.findViewById(R.id.statusView);
            TextView titleTextView = cell.findViewById(R.id.titleTextView);

            TextView headingLocation = cell.findViewById(R.id.headingLocation);
            TextView headingDesignation = cell.findViewById(R.id.headingDesignation);
            TextView headingSkills = cell.findViewById(R.id.headingSkills);
            TextView headingExperience = cell.findViewById(R.id.headingExperience);
            TextView headingSalary = cell.findViewById(R.id.headingSalary);

            TextView byUserView = cell.findViewById(R.id.byUserView);

            TextView totalJoined = cell.findViewById(R.id.totalJoined);
            TextView totalCompleted = cell.findViewById(R.id.totalCompleted);
            TextView totalRemaining = cell.findViewById(R.id.totalRemaining);
            TextView totalInterested = cell.findViewById(R.id.totalInterested);

            TextView totalInterestedLabel = cell.findViewById(R.id.totalInterestedLabel);

            LinearLayout interestedCard = cell.findViewById(R.id.totalInterestedCardView);

            ToggleButton repostButton = cell.findViewById(R.id.repostButton);
            TextView duplicateButton = cell.findViewById(R.id.duplicateButton);

            // Counters start as "-" and keep it when the row lacks any of the four count fields.
            totalJoined.setText("-");
            totalCompleted.setText("-");
            totalRemaining.setText("-");
            totalInterested.setText("-");

            JSONObject sessionObj = sessionList.get(position);
            try {

                if (sessionObj.has("scheduled_datetime")) {
                    // The date is formatted only when HelperMethod.isNull returns true for the
                    // field; otherwise the label is emptied. If the key is absent, the text is
                    // left as it was.
                    if (HelperMethod.isNull(sessionObj, "scheduled_datetime")) {
                        String dateString = AVIDate.formatDateFromUTC(sessionObj.getString("scheduled_datetime"), "dd MMM yyyy hh:mm a");
                        scheduleDateView.setText(dateString);
                    } else {
                        scheduleDateView.setText("");
                    }
                }

                String status = sessionObj.getString("status");
                // Capitalises only the first letter; for example, "live" becomes "Live". The value
                // is normalised again further down.
                status = status.substring(0, 1).toUpperCase() + status.substring(1);
                statusView.setText(status);

                String title = sessionObj.getString("title");
                // Titles longer than 50 characters are cut to 50 and given "..."; a 60-character
                // title shows its first 50 characters plus the dots.
                titleTextView.setText((title.length() > 50) ? title.substring(0, 50) + "..." : title);

                Drawable vectorDrawable = getResources().getDrawable(R.drawable.ic_pin);
                Drawable compoundDrawable = new GravityCompoundDrawable(vectorDrawable);
                // setCompoundDrawables draws nothing without bounds, so both the inner vector and
                // its GravityCompoundDrawable wrapper get the intrinsic size.
                vectorDrawable.setBounds(0, 0, vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight());
                compoundDrawable.setBounds(0, 0, vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight());
                headingLocation.setCompoundDrawables(compoundDrawable, null, null, null);
                if (sessionObj.has("header2")) {
                    headingLocation.setText(sessionObj.getString("header2"));
                } else {
                    headingLocation.setText("Location not available");
                }

                if (sessionObj.has("header3")) {
                    String designation = sessionObj.getString("header3");
                    // Designation and skills use a 40-character limit with the same "..." suffix.
                    designation = (designation.length() > 40) ? designation.substring(0, 40) + "..." : designation;
                    headingDesignation.setText("Designation : " + designation);
                } else {
                    headingDesignation.setText("Designation : ");
                }

                if (sessionObj.has("header1")) {
                    String skills = sessionObj.getString("header1");
                    skills = (skills.length() > 40) ? skills.substring(0, 40) + "..." : skills;
                    headingSkills.setText("Skills : " + skills);
                } else {
                    headingSkills.setText("Skills : ");
                }

                // -1 at either end shows "Any". For example, 2 and -1 give "Exp : 2 - Any years",
                // and -1 at both ends gives "Exp : Any years".
                if (sessionObj.has("header5") && sessionObj.has("header6")) {
                    int min_experience = sessionObj.getInt("header5");
                    int max_experience = sessionObj.getInt("header6");

                    String exp_min = min_experience + "";
                    String exp_max = max_experience + "";

                    if (min_experience == -1) exp_min = "Any";
                    if (max_experience == -1) exp_max = "Any";

                    String experience_range = exp_min + " - " + exp_max;
                    if (min_experience == -1 && max_experience == -1)
                        experience_range = "Any";
                    headingExperience.setText("Exp : " + experience_range + " years");
                } else {
                    headingExperience.setText("Exp : ");
                }

                // Salary follows the same -1 rule: 10000 and -1 give "10000 - Any", and -1 at both
                // ends gives "Any". No unit suffix is added.
                if (sessionObj.has("header8") && sessionObj.has("header9")) {
                    int min_salary = sessionObj.getInt("header8");
                    int max_salary = sessionObj.getInt("header9");

                    String s_min = min_salary + "";
                    String s_max = max_salary + "";

                    if (min_salary == -1) s_min = "Any";
                    if (max_salary == -1) s_max = "Any";

                    String salary_range = s_min + " - " + s_max;
                    if (min_salary == -1 && max_salary == -1)
                        salary_range = "Any";
                    headingSalary.setText("Sal Per Month : " + (salary_range));
                } else {
                    headingSalary.setText("Sal Per Month : ");
                }


                if (sessionObj.has("name")) {
                    byUserView.setText("By " + sessionObj.getString("name"));
                } else {
                    byUserView.setText("By ");
                }


                // An image loads only when HelperMethod.isNull is true for image_name and the name
                // is non-empty; the URL is myApp.cloudFront followed by the name, with a half-size
                // thumbnail first and a placeholder.
                if (HelperMethod.isNull(sessionObj, "image_name") && sessionObj.getString("image_name").length() > 0) {
                    RequestOptions placeholderOption = new RequestOptions().placeholder(R.drawable.ic_launcher_background);
                    Glide.with(OrgSessionsActivity.this)
                            .load(myApp.cloudFront + sessionObj.getString("image_name"))
                            .thumbnail(0.5f)
                            .apply(placeholderOption)
                            .into(thumbnail);
                } else {
                    // Clearing the request keeps a recycled cell's earlier load from landing on
                    // this row before the default picture is set.
                    Glide.with(OrgSessionsActivity.this).clear(thumbnail);
                    thumbnail.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_200));
                }

                // Any status other than Live or End, compared case-insensitively, is shown as
                // Scheduled with the scheduled icon.
                if (status.equalsIgnoreCase("Live")) {
                    statusView.setText("Live");
                    statusView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_live_wave_started, 0, 0);
                } else if (status.equalsIgnoreCase("End")) {
                    statusView.setText("End");
                    statusView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_live_wave_end, 0, 0);
                } else {
                    statusView.setText("Scheduled");
                    statusView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_live_wave_scheduled, 0, 0);
                }

                // Counts update only when all four fields are present. Scheduled rows show the
                // interested count, and other rows show joined, completed and remaining.
                if (sessionObj.has("total_queue_joined") && sessionObj.has("current_queue_size") && sessionObj.has("total_queue_completed") && sessionObj.has("total_interest")) {

                    int total_queue_joined = sessionObj.getInt("total_queue_joined");
                    int remain = sessionObj.getInt("current_queue_size");
                    int completed = sessionObj.getInt("total_queue_completed");

                    int total_interest = sessionObj.getInt("total_interest");

                    if (status.equalsIgnoreCase("Scheduled")) {

                        totalInterested.setText(total_interest + "");
                        totalInterested.setVisibility(View.VISIBLE);

                        totalInterestedLabel.setVisibility(View.VISIBLE);
                        interestedCard.setVisibility(View.VISIBLE);

                    } else {

                        totalInterested.setVisibility(View.GONE);
                        totalInterestedLabel.setVisibility(View.GONE);
                        interestedCard.setVisibility(View.GONE);

                        totalJoined.setText(total_queue_joined + "");
                        totalCompleted.setText(completed + "");
                        totalRemaining.setText(remain + "");
                    }
                }

                boolean is_cache_deleted = false;
                // Defaults to false when the key is missing, which leaves the repost toggle locked
                // below.
                if (sessionObj.has("is_cache_deleted") && sessionObj.get("is_cache_deleted") != null) {
                    is_cache_deleted = sessionObj.getBoolean("is_cache_deleted");
                }

                // Only non-scheduled rows get the repost and duplicate actions.
                if (!status.equalsIgnoreCase("Scheduled")) {

                    LinearLayout actionView = cell.findViewById(R.id.action_container);
                    actionView.setVisibility(View.VISIBLE);

                    if (is_cache_deleted) {

                        // The listener is detached before setChecked, so a listener left over from
                        // this recycled cell's previous row cannot open the repost dialog.
                        repostButton.setOnCheckedChangeListener(null);
                        repostButton.setChecked(false);
                        repostButton.setClickable(true);

                        // The position tag is what repostSession reads to find the row.
                        repostButton.setTag(position);
                        repostButton.setOnCheckedChangeListener((button, isChecked) -> {
                            if (isChecked) {
                                showRepostAlert(button);
                            }
                        });

                    } else {

                        // Rows whose is_cache_deleted is false show the toggle checked and not
                        // clickable, with no listener attached.
                        repostButton.setOnCheckedChangeListener(null);
                        repostButton.setChecked(true);
                        repostButton.setClickable(false);
                    }

                    duplicateButton.setVisibility(View.VISIBLE);
                    // The duplicate button takes its row from the tag at click time.
                    duplicateButton.setTag(position);
                    duplicateButton.setOnClickListener(v -> {
                        int tag = (int) v.getTag();
                        duplicateSession(tag);
                    });

                } else {
                    // Scheduled rows hide the actions and drop any listener carried over from a
                    // recycled cell.
                    repostButton.setOnCheckedChangeListener(null);

                    LinearLayout actionView = cell.findViewById(R.id.action_container);
                    actionView.setVisibility(View.GONE);
                    duplicateButton.setVisibility(View.GONE);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The cell's own click listener opens the detail through showDetail, using the
            // position tag.
            cell.setTag(position);
            cell.setOnClickListener(v -> {
                int index = (int) v.getTag();
                showDetail(index);
            });

            return cell;
        }
    };

    FusedLocationProviderClient fusedLocationClient;

    /**
     * The lint warning is suppressed because the permission check is done by hand right below.
     */
    @SuppressLint("MissingPermission")
    void getLocation() {

        // Returns unless fine or coarse location is already held. Nothing re-runs this method
        // after a grant, so at startup it only fetches when a permission was held when onCreate
        // ran.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Asks only for the last known location, with no fresh fix. The listener is bound to this
        // activity, and a null location leaves everything unchanged.
        fusedLocationClient.getLastLocation().addOnSuccessListener(this, location -> {
            // Got last known location. In some rare situations this can be null.
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();

                // Coordinates are stored as strings under locationSharedLat and locationSharedLon.
                HelperMethod.saveToSharedPreference(this, "locationSharedLat", latitude + "");
                HelperMethod.saveToSharedPreference(this, "locationSharedLon", longitude + "");

                // Sends the device details again, now with the real coordinates in place of the 0
                // values sent from onCreate.
                if (!HelperMethod.isDeviceRegistered(this)) {
                    registerDevice();
                } else {
                    updateDevice();
                }
            }
        });
    }

    /**
     * Builds the device payload: the outer fields identify the device and the app, and
     * container_map carries country, push token, model, time zone and coordinates. Only a non-null
     * result marks the device registered.
     */
    void registerDevice() {

        String countryCode = HelperMethod.getCountryCode(this);

        JSONObject jsonObject = new JSONObject();

        try {

            JSONObject containerJson = new JSONObject();

            containerJson.put("country", countryCode);

            // The push token is left out when it is null or empty, so the server may receive
            // container_map without fcm_id.
            String fcmToken = FirebaseInstanceId.getInstance().getToken();
            if (fcmToken != null) {
                if (!fcmToken.equals("")) {
                    containerJson.put("fcm_id", fcmToken);
                }
            }

            containerJson.put("device_type", "android");
            containerJson.put("device", Build.MANUFACTURER + " " + Build.MODEL);

            TimeZone tz = TimeZone.getDefault();

            // On API 26 and above the zone comes from the java.time ZoneId; older versions use the
            // TimeZone ID.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                containerJson.put("timeZone", tz.toZoneId().getId());
            } else {
                containerJson.put("timeZone", tz.getID());
            }

            containerJson.put("lat", latitude);
            // Longitude is sent under the key "lang".
            containerJson.put("lang", longitude);

            jsonObject.put("device_id", HelperMethod.getAndroidId(this));
            jsonObject.put("device_type", "android");
            jsonObject.put("app_id", Constants.APP_ID);
            jsonObject.put("container_map", containerJson);

            jsonObject.put("app_version_code", app_version_code);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        API.registerDevice(this, jsonObject, (result, error) -> {

            // A non-null result stores isRegistered as true; errors are ignored and nothing is
            // retried.
            if (result != null) {

                UserDefaults.set(true, "isRegistered", this);
            }
        });
    }

    /**
     * Sends the same payload as registerDevice, field for field, to the update endpoint, and also
     * stores isRegistered as true on a non-null result.
     */
    void updateDevice() {

        String countryCode = HelperMethod.getCountryCode(this);

        JSONObject jsonObject = new JSONObject();

        try {

            JSONObject containerJson = new JSONObject();

            containerJson.put("country", countryCode);

            String fcmToken = FirebaseInstanceId.getInstance().getToken();
            if (fcmToken != null) {
                if (!fcmToken.equals("")) {
                    containerJson.put("fcm_id", fcmToken);
                }
            }

            containerJson.put("device_type", "android");
            containerJson.put("device", Build.MANUFACTURER + " " + Build.MODEL);

            TimeZone tz = TimeZone.getDefault();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                containerJson.put("timeZone", tz.toZoneId().getId());
            } else {
                containerJson.put("timeZone", tz.getID());
            }

            containerJson.put("lat", latitude);
            containerJson.put("lang", longitude);

            jsonObject.put("device_id", HelperMethod.getAndroidId(this));
            jsonObject.put("device_type", "android");
            jsonObject.put("app_id", Constants.APP_ID);
            jsonObject.put("container_map", containerJson);

            jsonObject.put("app_version_code", app_version_code);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        API.updateDevice(this, jsonObject, (result, error) -> {

            if (result != null) {
                UserDefaults.set(true, "isRegistered", this);
            }
        });
    }

    public boolean isStoragePermissionGranted() {
        // Each single-permission helper checks one permission on API 23 and above and, when it is
        // missing, requests it with request code 1 and returns false; below 23 it returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("", "Permission is granted");
                return true;
            } else {

                Log.v("", "Permission is revoked");
                // The result of this request arrives later in onRequestPermissionsResult, so the
                // false return says only that the permission was missing at call time.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation

            Log.v("", "Permission is granted");
            return true;
        }
    }

    // Call Phone Permission
    public boolean isCallPermissionGranted() {
        // Same pattern as the storage helper, for CALL_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CALL_PHONE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("", "Permission is granted");
                return true;
            } else {

                Log.v("", "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 1);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation

            Log.v("", "Permission is granted");
            return true;
        }
    }


    // Location Fine Location Permission
    public boolean isLocationPermissionGranted() {
        // Same pattern, for ACCESS_FINE_LOCATION. getLocation also accepts coarse location in its
        // place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("", "Permission is granted");
                return true;
            } else {

                Log.v("", "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation

            Log.v("", "Permission is granted");
            return true;
        }
    }

    // Location Coarse Location
    public boolean isCoarseLocationPermissionGranted() {
        // Same pattern, for ACCESS_COARSE_LOCATION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("", "Permission is granted");
                return true;
            } else {

                Log.v("", "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation

            Log.v("", "Permission is granted");
            return true;
        }
    }


    /**
     * Fetches the update descriptor and prompts only for a forced newer build. silent suppresses
     * only the no-connection alert.
     */
    public void isNewVersionAvailable(boolean silent) {

        if (!HelperMethod.isInternetConnected(this)) {

            if (!silent) {
                HelperMethod.showGeneralAlert("Warning!", "No internet connection.", this);
            }

            return;
        }

        // Replaced on every check. The callback then overwrites it with the fetched object; a
        // failed request leaves nothing to compare, so no prompt shows.
        versionAvailable = new JSONObject();

        API.getAppUpdateJsonData(buildUpdateJsonUrl, this, (result, error) -> {

            // A null result, as on a failed request, ends the check without a prompt.
            versionAvailable = (JSONObject) result;
            if (versionAvailable == null) return;

            // Get version & Build Number
            Context context = getApplicationContext();
            PackageManager manager = context.getPackageManager();

            PackageInfo info = null;
            int build = 0;

            try {
                // The installed version code is read again here; if the lookup fails, build stays
                // 0.
                info = manager.getPackageInfo(context.getPackageName(), 0);
                build = (int) PackageInfoCompat.getLongVersionCode(info);
            } catch (PackageManager.NameNotFoundException e1) {
                e1.printStackTrace();
            }

            try {

                // Both fields are read as strings and parsed. A non-numeric versionCode throws
                // NumberFormatException, and isForced is true only for "true", ignoring case.
                int versionCode = Integer.parseInt(versionAvailable.getString("versionCode"));
                boolean isForced = Boolean.parseBoolean(versionAvailable.getString("isForced"));

                // For example, with installed build 41, a versionCode of "42" with isForced "true"
                // prompts, while "42" with "false" or "41" with "true" does nothing.
                if (build < versionCode) {
                    if (isForced) {
                        askToUpdateApp();
                    }
                }

            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Opens the app's store page for this package name.
     */
    private void askToUpdateApp() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Alert!");
        builder.setMessage("A new version of app is available.Please update app to continue.");
        // Non-cancelable, so back and outside taps cannot dismiss the update prompt.
        builder.setCancelable(false);
        builder.setPositiveButton("OK",
                (DialogInterface dialog, int id) -> {
                    String appPackageName = getPackageName();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The market: scheme is handled by an installed store app if there is one;
                    // otherwise startActivity throws ActivityNotFoundException.
                    intent.setData(Uri.parse("market://details?id=" + appPackageName));
                    try {
                        startActivity(intent);
                    } catch (android.content.ActivityNotFoundException e) {
                        // No app store: the store page opens in the browser instead.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        Button yesBtn = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        yesBtn.setTextColor(getResources().getColor(R.color.colorLogoRed));
    }


    /**
     * Collects every entry of permissions not yet granted and requests them in one call with
     * MULTIPLE_PERMISSIONS. Returns true only when none are missing.
     */
    private boolean checkPermissions() {
        int result;
        List<String> listPermissionsNeeded = new ArrayList<>();
        for (String p : permissions) {
            result = ContextCompat.checkSelfPermission(mContext, p);
            if (result != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(p);
            }
        }
        if (!listPermissionsNeeded.isEmpty()) {
            // The request is asynchronous; its outcome arrives in onRequestPermissionsResult, not
            // through this return value.
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), MULTIPLE_PERMISSIONS);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request codes 0 and MULTIPLE_PERMISSIONS have cases; results for code 1, used by
        // the single-permission helpers, pass through unhandled.
        switch (requestCode) {
            case 0:
                // if request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    Log.d("TAG", "PERMISSION_GRANTED");
                } else {
                    //code for deny
                    Toast.makeText(mContext, "The app was not allowed to write to your storage", Toast.LENGTH_LONG).show();

                }
                break;
            case MULTIPLE_PERMISSIONS:
                // An empty grantResults, which happens when the request is cancelled, shows the
                // storage toast; otherwise only a log line is written.
                if (grantResults.length > 0) {
                    String permissionsDenied = "";
                    for (String per : permissions) {
                        if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                            permissionsDenied += "\n" + per;
                        }
                    }
                    Log.d("TAG", "PERMISSION_GRANTED");
                } else {
                    //code for deny
                    Toast.makeText(mContext, "The app was not allowed to write to your storage", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    //endregion
}
