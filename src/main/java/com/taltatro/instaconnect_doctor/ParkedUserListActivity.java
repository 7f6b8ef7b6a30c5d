/*
 * Shows a paged, filterable list of parked users for one live session and lets the user change a
 * parked user's status or unpark them. On create it fetches the park_status standard comments,
 * fills statusList, selects every status and then loads the first page. Later loads happen on
 * resume, on applying the filter and after a status update, each from offset 0, while scrolling to
 * the end fetches the next page at an offset equal to the current row count. The network callbacks
 * fill parkedUsers, statusList and selectedStatus, and the two adapters read those lists directly,
 * so each change is followed by notifyDataSetChanged.
 */
package com.taltatro.instaconnect_doctor;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.taltatro.instaconnect_doctor.API.API;
import com.taltatro.instaconnect_doctor.AVIGridView.AVIGridView;
import com.taltatro.instaconnect_doctor.MyApplication.MyApplication;
import com.taltatro.instaconnect_doctor.Utility.AVIDate;
import com.taltatro.instaconnect_doctor.Utility.Constants;
import com.taltatro.instaconnect_doctor.Utility.HUD;
import com.taltatro.instaconnect_doctor.Utility.HelperMethod;
import com.taltatro.instaconnect_doctor.Utility.User;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParkedUserListActivity extends AppCompatActivity {
    MyApplication myApp;
    ListView listView;
    HUD hud;
    /**
     * Statuses sent as the filter. Grid taps toggle entries, and applying an empty selection
     * refills it with every status.
     */
    List<String> selectedStatus = new ArrayList<>();
    AVIGridView gridView;
    CardView filterCard;
    /**
     * Status values in server order. A position in the grid or in the update dialog indexes this
     * list directly.
     */
    List<String> statusList = new ArrayList<>();
    /**
     * Offset sent as startToken. It is set to 0 for a fresh query and to the current row count for
     * the next page.
     */
    int startToken = 0;
    /**
     * Page size sent with every parked-user request.
     */
    int limit = 20;
    int liveId = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parked_user_list);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        myApp = (MyApplication)getApplicationContext();
        // Falls back to 0 when the starting intent has no liveId extra, and is sent as live_id.
        liveId = getIntent().getIntExtra("liveId",0);
        initUI();
        // The response to this request also triggers the first getParkedUsers call.
        getStandardComments();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // statusList is only filled once the park_status comments arrive. That response triggers
        // its own first load, so this only refreshes on later resumes, such as returning from
        // ParkedUserActivity. The refresh starts again from offset 0, so it replaces the rows.
        if(statusList.size() > 0){
            startToken = 0;
            getParkedUsers();
        }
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
        hud = new HUD(this);
        listView = findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(ParkedUserListActivity.this,ParkedUserActivity.class);
            // The row's JSON is passed as a string. The position indexes parkedUsers directly
            // because the adapter has no headers or extra rows.
            intent.putExtra("parkedUser",parkedUsers.get(position).toString());
            startActivity(intent);
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            int lastVisibleItemPosition = 0;
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                final int currentItemCount = absListView.getCount();
                final int currentLastVisibleItem = absListView.getLastVisiblePosition();

                // Load the next page once scrolling stops on the last row
                if(scrollState == SCROLL_STATE_IDLE && currentLastVisibleItem == currentItemCount-1){
                    // The next offset is the number of rows already loaded. For example, after two
                    // full pages of 20 rows the request asks for startToken 40.
                    startToken = currentItemCount;
                    getParkedUsers();
                }

            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });
        gridView = findViewById(R.id.gridView);
        gridView.setExpanded(true);
        gridView.setAdapter(statusAdapter);
        filterCard = findViewById(R.id.filterCard);
        // Tapping a status adds it to selectedStatus or removes it. The grid then redraws its
        // check marks, but nothing is reloaded until Apply is pressed.
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            try{
                if(selectedStatus.contains(statusList.get(position))){
                    selectedStatus.remove(selectedStatus.indexOf(statusList.get(position)));
                }
                else{
                    selectedStatus.add(statusList.get(position));
                }
                statusAdapter.notifyDataSetChanged();
            }
            catch (Exception e){
                e.printStackTrace();
            }
        });
        findViewById(R.id.applyFilter).setOnClickListener(view -> {
            filterCard.setVisibility(View.INVISIBLE);
            // An empty selection is treated as all statuses, so the filter is never sent empty
            // from here. The grid then shows every status checked.
            if(selectedStatus.size() == 0){
                selectedStatus.addAll(statusList);
            }
            // Offset 0 makes the response replace the rows instead of appending to them.
            startToken =0;
            getParkedUsers();
        });
        findViewById(R.id.filter).setOnClickListener(view -> {
            filterCard.setVisibility(View.VISIBLE);
        });
    }

    void getStandardComments(){
        API.getStandardComment(this, "park_status", (response, error) -> {
            if(response != null){
                JSONObject jsonObject = (JSONObject)response;
                try {
                    if(jsonObject.getString("response").equalsIgnoreCase("Success")){
                        // Clearing first keeps repeated calls from duplicating statuses.
                        statusList.clear();
                        JSONArray jsonArray = jsonObject.getJSONArray("standard_comment_status");
                        for(int i = 0;i<jsonArray.length();i++){
                            JSONObject jo = jsonArray.getJSONObject(i);
                            statusList.add(jo.getString("value"));
                        }
                        if(statusList.size() > 0){
                            // The default filter is every status the server returned.
                            selectedStatus.addAll(statusList);
                        }
                        statusAdapter.notifyDataSetChanged();
                    }
                    else{
                        HelperMethod.showGeneralAlert("Attention!",jsonObject.getString("response"),this);
                    }
                    // The first page loads whether or not the status request succeeded. After a
                    // non-success response statusList stays empty, so onResume will not refresh
                    // the list later.
                    getParkedUsers();
                }
                catch (JSONException ex){
                    ex.printStackTrace();
                }
            }
        });
    }

    void getParkedUsers(){
        // The HUD is dismissed at the start of the response callback, before the response is
        // checked.
        hud.show("Please wait...");
        JSONObject dict = new JSONObject();
        try {
            User user = new User().sharedUser(getApplicationContext());
            dict.put("user",user.userId);
            dict.put("session_id",user.sessionId);
            dict.put("app_id", Constants.APP_ID);
            dict.put("live_id",liveId);
            dict.put("status", HelperMethod.convertArrayToString(selectedStatus));
            dict.put("startToken",startToken);
            dict.put("limit",limit);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The offset is captured at send time because startToken can change before the response
        // arrives, for example if a scroll is followed by an Apply.
        int requestToken = startToken;
        API.parkedUsers(this, dict, (response, error) -> {
            hud.dismiss();
            if(response != null) {
                JSONObject jsonObject = (JSONObject) response;
                try {
                    if (jsonObject.getString("response").equalsIgnoreCase("Success")) {
                        // Offset 0 means a fresh query, so the response replaces the list. Any
                        // other offset appends a page to the rows already shown. The offset is the
                        // one this request was sent with.
                        if(requestToken == 0){
                            parkedUsers.clear();
                        }
                        JSONArray jsonArray = jsonObject.getJSONArray("parked_user");
                        for(int i = 0; i < jsonArray.length();i++){
                            parkedUsers.add(jsonArray.getJSONObject(i));
                        }
                        adapter.notifyDataSetChanged();
                    }
                    else {
                        HelperMethod.showGeneralAlert("Attention!",jsonObject.getString("response"),this);
                    }

                }
                catch (JSONException ex){
                    ex.printStackTrace();
                }
            }
        });

    }
    List<JSONObject> parkedUsers = new ArrayList<>();
    /**
     * Row adapter over parkedUsers. getItem and getItemId return placeholders, so callers index
     * parkedUsers by position instead.
     */
    BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return parkedUsers.size();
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
        public View getView(int position, View view, ViewGroup parent) {
            View rowView;
            if(view == null){
                LayoutInflater layoutInflater = getLayoutInflater();
                rowView = layoutInflater.inflate(R.layout.cell_parked_user, null);
            }
            else{
                rowView = view;
            }
            RoundedImageView profileImage =  rowView.findViewById(R.id.profileImage);
            TextView username = rowView.findViewById(R.id.username);
            TextView status = rowView.findViewById(R.id.status);
            ImageView unParkButton = rowView.findViewById(R.id.unParkButton);
            TextView regDateTextView = rowView.findViewById(R.id.regDateTextView);
            TextView liveTitleTextView = rowView.findViewById(R.id.liveTitleTextView);
            TextView designationTextView = rowView.findViewById(R.id.designationTextView);
            TextView parkedByTextView = rowView.findViewById(R.id.parkedByTextView);
            TextView editStatus = rowView.findViewById(R.id.editStatus);
            // Rows are recycled, so the position is stored as a tag on each bind and read back
            // when the view is clicked, which targets the row currently shown.
            editStatus.setTag(position);
            editStatus.setOnClickListener(view1 -> {
                updateStatusPressed((int)view1.getTag());
            });
            unParkButton.setTag(position);
            unParkButton.setOnClickListener(view1 -> {
                showUnparkAlert((int)view1.getTag());
            });
            try {
                JSONObject jsonObject = parkedUsers.get(position);
                username.setText(jsonObject.getString("name"));
                status.setText(jsonObject.getString("status"));
                // The date is formatted only when HelperMethod.isNull returns true for the key,
                // and the text is cleared otherwise. When the key is absent the view keeps
                // whatever text it had.
                if(jsonObject.has("reg_datetime")){
                    if(HelperMethod.isNull(jsonObject,"reg_datetime")) {
                        regDateTextView.setText(AVIDate.formatDateFromUTC(jsonObject.getString("reg_datetime"), "dd MMM yyyy hh:mm a"));
                    }
                    else {
                        regDateTextView.setText("");
                    }
                }
                if(jsonObject.has("header3")){
                    String header3 = jsonObject.getString("header3");
                    // Long values are cut to 30 characters plus "...". For example, a 42-character
                    // designation is shown as 33 characters.
                    header3 = (header3.length() > 30)?header3.substring(0, 30)+"...":header3;
                    designationTextView.setText("Designation : "+header3);
                }
                else{
                    designationTextView.setText("Designation : ");
                }
                if(jsonObject.has("parked_by_name")){
                    parkedByTextView.setText("By : "+jsonObject.getString("parked_by_name"));
                }
                else{
                    parkedByTextView.setText("By : ");
                }
                if(jsonObject.has("title")){
                    String liveTitle = jsonObject.getString("title");
                    // Same truncation at 35 characters, and the title is shown in parentheses.
                    liveTitle = (liveTitle.length() > 35)?liveTitle.substring(0, 35)+"...":liveTitle;
                    liveTitleTextView.setText("("+liveTitle+")");
                }
                else {
                    liveTitleTextView.setText("");
                }
                if(jsonObject.has("user_profile_pic_name")){
                    if(HelperMethod.isNull(jsonObject,"user_profile_pic_name")) {
                        // The image URL is myApp.cloudFront followed by the picture name. Glide
                        // first shows a half-size thumbnail.
                        Glide.with(getApplicationContext()).load(myApp.cloudFront+jsonObject.getString("user_profile_pic_name")).thumbnail(0.5f).into(profileImage);
                    }
                    else {
                        profileImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_200));
                    }
                }
            }
            catch (JSONException ex){
                ex.printStackTrace();
            }
            return rowView;
        }
    };
    /**
     * Single-choice dialog over statusList. Index 0 is preselected whatever the row's current
     * status is, and the AtomicInteger is a mutable holder that both lambdas can share.
     */
    void updateStatusPressed(int position){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Update Status");
        CharSequence cs[] = statusList.toArray(new CharSequence[statusList.size()]);
        AtomicInteger selectedPos = new AtomicInteger();
        selectedPos.set(0);
        builder.setSingleChoiceItems(cs, selectedPos.get(), (dialog, which) -> {
            selectedPos.set(which);
        });
        builder.setPositiveButton("OK", (dialog, view) -> {
            // Guards against get(0) on an empty statusList when the statuses never loaded.
            if(statusList.size() > 0){
                updateStatus(position,statusList.get(selectedPos.get()));
            }
        });
        builder.create().show();
    }
    void showUnparkAlert(int position){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Warning!");
        builder.setMessage("Are you sure want to unpark this candidate.");
        builder.setCancelable(true);
        builder.setPositiveButton("Unpark", (dialog, view) -> {
            // Unparking uses the same endpoint as an edit, with the status "removed".
            updateStatus(position,"removed");
        });
        builder.setNeutralButton("Cancel", (dialog, id) -> {
            dialog.cancel();
        });
        builder.create().show();
    }
    /**
     * Builds the request from the row at this position, so the position must still refer to the
     * same entry in parkedUsers. If live_id, queue_id or park_id is missing, the JSONException
     * stops filling dict, but the request is still sent.
     */
    void updateStatus(int position,String newStatus){
        hud.show("Please wait...");
        JSONObject dict = new JSONObject();
        try {
            User user = new User().sharedUser(getApplicationContext());
            JSONObject jsonObject = parkedUsers.get(position);
            dict.put("user",user.userId);
            dict.put("session_id",user.sessionId);
            dict.put("app_id", Constants.APP_ID);
            dict.put("live_id",jsonObject.getInt("live_id"));
            dict.put("queue_id",jsonObject.getInt("queue_id"));
            dict.put("park_id",jsonObject.getInt("park_id"));
            dict.put("device_id",HelperMethod.getAndroidId(getApplicationContext()));
            dict.put("status",newStatus);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        API.updateParkStatus(this, dict, (response, error) -> {
            hud.dismiss();
            if(response != null) {
                JSONObject jsonObject = (JSONObject) response;
                try {
                    if (jsonObject.getString("response").equalsIgnoreCase("Success")) {
                        // On success the list is reloaded from offset 0 so the changed row shows
                        // its new state.
                        startToken =0;
                        getParkedUsers();
                    }
                    else {
                        HelperMethod.showGeneralAlert("Attention!",jsonObject.getString("response"),this);
                    }

                }
                catch (JSONException ex){
                    ex.printStackTrace();
                }
            }
        });

    }
    /**
     * Grid adapter over statusList. A status's check image is visible only while that status is in
     * selectedStatus.
     */
    BaseAdapter statusAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return statusList.size();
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
        public View getView(int position, View view, ViewGroup parent) {
            View rowView;
            if(view == null){
                LayoutInflater layoutInflater = getLayoutInflater();
                // Reuses the cell_isdpicker layout, which supplies the textView and imageView used
                // below.
                rowView = layoutInflater.inflate(R.layout.cell_isdpicker, null);
            }
            else{
                rowView = view;
            }
            TextView textView = rowView.findViewById(R.id.textView);
            ImageView imageView = rowView.findViewById(R.id.imageView);
            textView.setText(statusList.get(position));
            if(selectedStatus.contains(statusList.get(position))){
                imageView.setVisibility(View.VISIBLE);
            }
            else{
                imageView.setVisibility(View.INVISIBLE);
            }
            return rowView;
        }
    };

}
