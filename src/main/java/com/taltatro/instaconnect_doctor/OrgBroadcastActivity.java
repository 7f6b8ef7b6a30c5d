/*
 * Shows an organization's broadcasts for a date range and lets the user change that range or open
 * one broadcast's details. onCreate picks the starting range and schedule filter from the "type"
 * intent extra, then initUI wires the list and the two date labels. onResume and every date picked
 * in showDatePicker call getBroadcastList, which posts the user's session and the current range to
 * the API. On success it replaces broadcastList and refreshes the adapter, which draws one row per
 * entry. The fields fromDate, toDate, isSchedule and broadcastList are the shared state across
 * these steps.
 */
package com.taltatro.instaconnect_doctor;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.androidnetworking.error.ANError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.taltatro.instaconnect_doctor.API.API;
import com.taltatro.instaconnect_doctor.API.OnResult;
import com.taltatro.instaconnect_doctor.Fragment.StringDateComparator;
import com.taltatro.instaconnect_doctor.MyApplication.MyApplication;
import com.taltatro.instaconnect_doctor.Utility.AVIDate;
import com.taltatro.instaconnect_doctor.Utility.HUD;
import com.taltatro.instaconnect_doctor.Utility.HelperMethod;
import com.taltatro.instaconnect_doctor.Utility.User;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrgBroadcastActivity extends AppCompatActivity {

    /**
     * Application object; its cloudFront value is the prefix joined to each row's image_name to
     * build the thumbnail URL.
     */
    MyApplication myApp;
    HUD hud;
    ListView listView;
    TextView fromDateTextView,toDateTextView;

    /**
     * Backs the adapter, and the click listener reads rows from it by position; each successful
     * fetch clears and refills it.
     */
    List<JSONObject> broadcastList = new ArrayList<JSONObject>();

    /**
     * Read from the "type" extra with a default of 1; a value other than 1, 2 or 3 leaves both
     * dates empty and isSchedule at "both".
     */
    int type = 1;
    String fromDate = "";
    String toDate = "";
    /**
     * Sent as "is_scheduled"; case 1 sets it to "true", while the other cases keep "both".
     */
    String isSchedule = "both";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_org_broadcast);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        myApp = (MyApplication) getApplicationContext();

        type = getIntent().getIntExtra("type", 1);

        switch (type)
        {
            // Window from AVIDate.getUTCDate to nextSevenDaysUTCDate, both as yyyy-MM-dd, limited
            // to scheduled broadcasts.
            case 1:
                isSchedule = "true";
                fromDate = AVIDate.getUTCDate("yyyy-MM-dd");
                toDate   = AVIDate.nextSevenDaysUTCDate("yyyy-MM-dd");
                break;
            // Window from pastSevenDaysUTCDate to previousUTCDate.
            case 2:
                isSchedule = "both";
                fromDate = AVIDate.pastSevenDaysUTCDate("yyyy-MM-dd");
                toDate = AVIDate.previousUTCDate("yyyy-MM-dd");
                break;
            // From and to are the same date, so the request covers a single day.
            case 3:
                isSchedule = "both";
                fromDate = AVIDate.getUTCDate("yyyy-MM-dd");
                toDate   = AVIDate.getUTCDate("yyyy-MM-dd");
                break;
        }

        // Must run after the switch, because it writes fromDate and toDate into the labels. It
        // also creates hud, which onResume's fetch needs.
        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Fetches on every resume, so returning from the details screen reloads the list.
        getBroadcastList();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow closes the screen; true is returned for every item either way.
        if (id == android.R.id.home) {
            finish();
        }
        return true;
    }

    void initUI() {

        hud = new HUD(OrgBroadcastActivity.this);

        listView = findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Rows are drawn in broadcastList order, so position indexes it directly; a
                    // missing broadcast_id is logged and nothing opens.
                    JSONObject broadcastObject = broadcastList.get(position);

                    Intent intent = new Intent(OrgBroadcastActivity.this,OrgBroadcastDetailsActivity.class);
                    intent.putExtra("broadcast_id",broadcastObject.getInt("broadcast_id"));
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        fromDateTextView = findViewById(R.id.fromDateTextView);
        toDateTextView = findViewById(R.id.toDateTextView);

        fromDateTextView.setText("From : " + fromDate);
        toDateTextView.setText("To : " + toDate);

        fromDateTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker(true);
            }
        });
        toDateTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker(false);
            }
        });
    }

    /**
     * Builds the request from the shared fields and replaces the list with the reply. The HUD is
     * shown before the call and dismissed first thing in the callback, whatever the outcome.
     */
    void getBroadcastList() {

        hud.show("Please wait...");

        JSONObject mainObject = new JSONObject();
        User sharedUser = new User().sharedUser(getApplicationContext());

        try {
            mainObject.put("user", sharedUser.userId.toString());
            mainObject.put("session_id", sharedUser.sessionId);
            mainObject.put("from_date",fromDate);
            mainObject.put("device_id", HelperMethod.getAndroidId(OrgBroadcastActivity.this));
            mainObject.put("is_scheduled",isSchedule);
            // to_date is omitted when empty, while from_date is always sent, even as an empty
            // string.
            if (toDate.length() > 0) {
                mainObject.put("to_date",toDate);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        API.getBroadcastByORG(OrgBroadcastActivity.this, mainObject, new OnResult() {
            @Override
            public void onResult(Object result, ANError anError) {

                hud.dismiss();

                // On a network error nothing is shown, and the list keeps its previous rows.
                if (anError == null) {

                    JSONObject object = (JSONObject) result;

                    try {
                        // The response text is matched case-insensitively, and the rows come from
                        // the "live_session" array.
                        if (object.getString("response").equalsIgnoreCase("Success")) {
                            broadcastList.clear();
                            JSONArray array = object.getJSONArray("live_session");
                            for (int i=0; i< array.length();i++) {
                                broadcastList.add(array.getJSONObject(i));
                            }

                            // Reversing after the sort flips whatever order StringDateComparator
                            // gives.
                            Collections.sort(broadcastList,new StringDateComparator());
                            Collections.reverse(broadcastList);

                            adapter.notifyDataSetChanged();

                        } else {
                            // Any other response empties the list and shows that response text in
                            // an alert.
                            broadcastList.clear();
                            adapter.notifyDataSetChanged();
                            HelperMethod.showGeneralAlert("Attention!",object.getString("response"),OrgBroadcastActivity.this);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * getItem returns null and getItemId returns 0, so the click listener reads broadcastList
     * itself instead of going through the adapter.
     */
    BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return broadcastList.size();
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
        public View getView(int position, View convertView, ViewGroup parent) {

            // A view is inflated only when none is recycled. Each call below sets every field, so
            // a reused row doesn't keep the text or image of its previous entry.
            if (convertView == null) {

                convertView = getLayoutInflater().inflate(R.layout.cell_session_detail,null);
            }

            RoundedImageView thumbnailView = convertView.findViewById(R.id.thumbnailView);
            TextView scheduleDateView = convertView.findViewById(R.id.scheduleDateView);
            TextView statusView = convertView.findViewById(R.id.statusView);

            TextView titleView = convertView.findViewById(R.id.titleTextView);
            TextView headingView = convertView.findViewById(R.id.headingTextView);
            TextView descriptionView = convertView.findViewById(R.id.descriptionTextView);

            TextView byUserView = convertView.findViewById(R.id.byUserView);

            TextView queueSizeView = convertView.findViewById(R.id.queueSize);

            JSONObject broadcastObject = broadcastList.get(position);
            try {

                if (broadcastObject.has("scheduled_datetime")) {

                    // The date is formatted only when HelperMethod.isNull returns true for the
                    // key; otherwise the field is blanked.
                    if (HelperMethod.isNull(broadcastObject,"scheduled_datetime")) {

                        scheduleDateView.setText(AVIDate.formatDateFromUTC(broadcastObject.getString("scheduled_datetime"),"dd MMM yyyy hh:mm a"));
                    } else {
                        scheduleDateView.setText("");
                    }
                } else {
                    scheduleDateView.setText("");
                }

                String status = broadcastObject.getString("status");
                // Upper-cases the first letter, e.g. "scheduled" becomes "Scheduled"; an empty
                // status makes substring(0, 1) throw.
                status = status.substring(0, 1).toUpperCase() + status.substring(1);

                statusView.setText(status);

                titleView.setText(broadcastObject.getString("title"));
                // The three headers are joined with ", " and always shown, even when some are
                // empty.
                headingView.setText(broadcastObject.getString("header1") + ", " + broadcastObject.getString("header2") + ", " + broadcastObject.getString("header3"));
                descriptionView.setText(broadcastObject.getString("description"));
                byUserView.setText("By " + broadcastObject.getString("name"));

                // The image loads only when isNull returns true and image_name is non-empty. The
                // URL is cloudFront + image_name, with a half-size thumbnail shown first.
                if (HelperMethod.isNull(broadcastObject,"image_name") && broadcastObject.getString("image_name").length() > 0) {
                    RequestOptions options = new RequestOptions().placeholder(R.drawable.ic_launcher_background);

                    Glide.with(OrgBroadcastActivity.this).load(myApp.cloudFront + broadcastObject.getString("image_name")).thumbnail(0.5f).apply(options).into(thumbnailView);

                } else {

                    // Cancels any Glide request still targeting this recycled view, so it can't
                    // later replace the fallback drawable set next.
                    Glide.with(OrgBroadcastActivity.this).clear(thumbnailView);

                    thumbnailView.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_200));
                }

                // Queue counts are shown only when current_queue_size exists. If one of the other
                // keys is missing, getInt throws and the rest of this block is skipped.
                if (broadcastObject.has("current_queue_size")) {

                    int total_joined = broadcastObject.getInt("total_queue_joined");
                    broadcastObject.getInt("current_queue_size");
                    broadcastObject.getInt("total_queue_completed");
                    int total_interest = broadcastObject.getInt("total_interest");

                    // Compared against the capitalized status. A "Scheduled" row shows
                    // "Interested: 12" from total_interest; any other status shows
                    // total_queue_joined as "Total Joined: n".
                    if (status.equalsIgnoreCase("Scheduled")) {
                        queueSizeView.setText("Interested: " + total_interest);
                    } else {
                        queueSizeView.setText("Total Joined: " + total_joined);
                    }

                } else {
                    queueSizeView.setText("");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }
    };

    /**
     * Opens a date dialog; the picked date replaces the from or to end depending on isFrom, and
     * the list is refetched.
     */
    void showDatePicker(final boolean isFrom) {
        // Get Current Date
        final Calendar c = Calendar.getInstance();
        // The dialog opens on today's UTC date, not on the currently chosen fromDate or toDate.
        c.setTimeZone(TimeZone.getTimeZone("UTC"));
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {

                        // monthOfYear is zero-based, so 1 is added, and both parts are
                        // zero-padded. For example, index 2 and day 5 give "03" and "05",
                        // producing year-03-05 to match the yyyy-MM-dd values.
                        String month = String.valueOf(monthOfYear + 1);
                        String day = String.valueOf(dayOfMonth);

                        if ((monthOfYear + 1) < 10) {
                            month = "0" + month;
                        }

                        if (dayOfMonth < 10) {
                            day = "0" + day;
                        }

                        if (isFrom) {
                            fromDate = String.valueOf(year) + "-"
                                    + month + "-" + day;
                            fromDateTextView.setText("From : " + fromDate);
                        }
                        else {
                            toDate = String.valueOf(year) + "-"
                                    + month + "-" + day;
                            toDateTextView.setText("To : " + toDate);
                        }

                        // Refetches as soon as either end changes; nothing checks that fromDate is
                        // on or before toDate.
                        getBroadcastList();

                    }
                }, mYear, mMonth, mDay);
        datePickerDialog.show();
    }
}
