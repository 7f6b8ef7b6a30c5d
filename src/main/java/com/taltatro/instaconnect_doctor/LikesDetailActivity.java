/*
 * Shows who liked or disliked one broadcast in a two-tab list, loading reactions from the server
 * one page at a time. The broadcast id and a JSON copy of the broadcast come in through the
 * intent, and the copy only supplies the like and dislike totals for the tab labels. Three shared
 * fields drive each request: loadLike picks the kind, startToken is the page number and limit is
 * the page size. Selecting a tab resets startToken to 0 and reloads, while scrolling to the end
 * raises startToken and appends. The callback clears reactionList only for page 0 before the
 * adapter redraws from it.
 */
package com.taltatro.instaconnect_doctor;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.androidnetworking.error.ANError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.taltatro.instaconnect_doctor.API.API;
import com.taltatro.instaconnect_doctor.API.OnResult;
import com.taltatro.instaconnect_doctor.MyApplication.MyApplication;
import com.taltatro.instaconnect_doctor.Utility.Constants;
import com.taltatro.instaconnect_doctor.Utility.HUD;
import com.taltatro.instaconnect_doctor.Utility.HelperMethod;
import com.taltatro.instaconnect_doctor.Utility.User;
import com.google.android.material.tabs.TabLayout;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LikesDetailActivity extends AppCompatActivity {

    TabLayout tabLayout;
    ListView listView;
    HUD hud;
    MyApplication myApp;

    /**
     * Holds the rows from every page loaded so far for the current tab; the adapter reads this
     * list directly.
     */
    List<JSONObject> reactionList = new ArrayList<>();

    int broadcast_id = 0;
    /**
     * startToken counts pages, not rows: it rises by one per extra load. limit is the page size of
     * 20 sent with each request.
     */
    private int startToken = 0, limit = 20;

    JSONObject broadcast = new JSONObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_likes_detail);


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        myApp = (MyApplication) getApplicationContext();

        // 0 is the fallback when the extra is absent, and that 0 is then sent as broadcast_id.
        broadcast_id = getIntent().getIntExtra("broadcast_id", 0);
        try {
            // If parsing fails, broadcast stays an empty object. The getInt calls in initUI then
            // fail, and the tab labels keep whatever the layout gives them.
            broadcast = new JSONObject(getIntent().getStringExtra("broadcast"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        initUI();
        // initUI must run first so the adapter is attached before the first page arrives.
        loadReactions();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        myApp.topActivity = this;
    }

    TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // Page 0 makes the callback clear the previous tab's rows before adding the new ones.
            // Position 0 lists likes and any other position lists dislikes.
            startToken = 0;
            loadLike = tab.getPosition() == 0 ? true : false;
            loadReactions();
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    void initUI() {
        hud = new HUD(this);
        tabLayout = findViewById(R.id.tabs);
        tabLayout.addOnTabSelectedListener(tabSelectedListener);
        listView = findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            int lastVisibleItemPosition = 0;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Fires when a scroll stops with the last row on screen: lastVisibleItemPosition is
                // one past it.
                if (scrollState == SCROLL_STATE_IDLE && lastVisibleItemPosition == reactionList.size()) {
                    // Example: with 20 rows loaded, a first visible row of 14 and 6 rows on screen
                    // give 20, so page 1 is requested and its rows are appended.
                    startToken += 1;
                    loadReactions();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Kept for onScrollStateChanged, which receives no row positions of its own.
                lastVisibleItemPosition = firstVisibleItem + visibleItemCount;
            }
        });
        try {
            // Tab 0 shows the like total and tab 1 the dislike total as plain numbers; if either
            // key is missing, both getInt calls come before any setText, so neither label is set.
            int totalLike = broadcast.getInt("total_like");
            int totalDislike = broadcast.getInt("total_dislike");
            tabLayout.getTabAt(0).setText(String.valueOf(totalLike));
            tabLayout.getTabAt(1).setText(String.valueOf(totalDislike));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * True while the likes tab is active; it also picks which array key the callback reads.
     */
    boolean loadLike = true;

    void loadReactions() {
        JSONObject jsonObject = new JSONObject();
        User user = new User().sharedUser(getApplicationContext());
        try {
            jsonObject.put("user", user.userId);
            jsonObject.put("session_id", user.sessionId);
            jsonObject.put("app_id", Constants.APP_ID);
            jsonObject.put("broadcast_id", broadcast_id);
            jsonObject.put("is_like", loadLike);
            jsonObject.put("startToken", startToken);
            jsonObject.put("limit", limit);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        API.getReactions(this, jsonObject, new OnResult() {
            @Override
            public void onResult(Object object, ANError anError) {
                // Only a reply without an error is handled; a failed call leaves the list
                // unchanged and shows no alert.
                if (anError == null) {
                    JSONObject response = (JSONObject) object;
                    try {
                        if (response.getString("response").equalsIgnoreCase("Success")) {

                            // startToken is read when the reply arrives: page 0 replaces the list
                            // and later pages append to it.
                            if (startToken == 0) {
                                reactionList.clear();
                            }

                            // Rows sit under like or dislike depending on the tab, so a dislike
                            // page is read from the dislike array.
                            String keyword = loadLike ? "like" : "dislike";
                            JSONArray likes = response.getJSONArray(keyword);
                            for (int i = 0; i < likes.length(); i++) {
                                JSONObject like = likes.getJSONObject(i);
                                reactionList.add(like);
                            }
                            adapter.notifyDataSetChanged();

                        } else {
                            HelperMethod.showGeneralAlert("Attention!", response.getString("response"), LikesDetailActivity.this);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * getItem and getItemId return fixed placeholders; getView reads reactionList by position
     * instead.
     */
    BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return reactionList.size();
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
            if (convertView == null) {
                // A recycled row is reused when one is passed in, so each branch below must reset
                // the image it shows.
                convertView = getLayoutInflater().inflate(R.layout.cell_reaction, null);
            }
            TextView username = convertView.findViewById(R.id.username);
            RoundedImageView profileImage = convertView.findViewById(R.id.profileImage);
            try {
                JSONObject like = reactionList.get(position);
                username.setText(like.getString("name"));
                if (like.has("user_profile_pic_name")) {
                    // The picture loads from myApp.cloudFront joined with the file name only when
                    // HelperMethod.isNull is true for the key and the name is non-empty; otherwise
                    // the placeholder is set.
                    if (HelperMethod.isNull(like, "user_profile_pic_name") && like.getString("user_profile_pic_name").length() > 0) {

                        RequestOptions options = new RequestOptions().placeholder(R.drawable.ic_profile_200);
                        Glide.with(getApplicationContext()).load(myApp.cloudFront + like.getString("user_profile_pic_name")).thumbnail(0.5f).apply(options).into(profileImage);
                    } else {
                        profileImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_200));
                    }
                } else {
                    // A recycled row may still have a Glide load pending for an earlier user;
                    // clearing it keeps that image from landing on this row.
                    Glide.with(getApplicationContext()).clear(profileImage);
                    profileImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_200));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }
    };
}
