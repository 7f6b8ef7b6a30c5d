/*
 * Lists the user's purchased packages, fetched in pages. onCreate wires the list and requests the
 * first page. The scroll listener asks for the next page whenever the scroll state changes while
 * the last row is visible, adding one to startToken each time. getPackageHistory posts startToken
 * and limit, clears packages only for page zero and appends every returned package, which the
 * adapter draws as an image and a purchase date.
 */
package com.taltatro.instaconnect_doctor;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.androidnetworking.error.ANError;
import com.bumptech.glide.Glide;
import com.taltatro.instaconnect_doctor.API.API;
import com.taltatro.instaconnect_doctor.API.OnResult;
import com.taltatro.instaconnect_doctor.Utility.AVIDate;
import com.taltatro.instaconnect_doctor.Utility.Constants;
import com.taltatro.instaconnect_doctor.Utility.HUD;
import com.taltatro.instaconnect_doctor.Utility.HelperMethod;
import com.taltatro.instaconnect_doctor.Utility.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseHistoryActivity extends AppCompatActivity {

    HUD hud;
    ListView listView;
    /**
     * Page counter posted as startToken; 0 marks the first request and the only one that replaces
     * the list, and it only ever increases.
     */
    int startToken = 0;
    /**
     * Page size sent unchanged with every request.
     */
    int limit = 20;
    List<JSONObject> packages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_history);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        initUI();

        getPackageHistory();
    }

    /**
     * Only the up arrow acts, closing the screen; every item is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }
        return true;
    }

    void initUI() {

        hud = new HUD(this);

        listView = findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            // Written by onScroll and read by onScrollStateChanged; it is 0 until the first
            // onScroll call.
            int lastVisibleItemPosition = 0;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

                // Any scroll state change while the last row is visible triggers a fetch: with 20
                // rows and rows 12 to 19 showing, 12 + 8 - 1 = 19 = count - 1; with no rows both
                // sides are -1.
                if (lastVisibleItemPosition == adapter.getCount() - 1) {

                    // Incremented before the request so the new page number is posted; it is not
                    // rolled back if the request fails or returns nothing.
                    startToken++;
                    getPackageHistory();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                lastVisibleItemPosition = firstVisibleItem + visibleItemCount - 1;
            }
        });
    }

    /**
     * Serves both the first load and every later page; which one it is depends only on startToken
     * at call time.
     */
    void getPackageHistory() {

        hud.show("Please wait...");

        JSONObject postObject = new JSONObject();

        try {

            User currentUser = new User().sharedUser(getApplicationContext());

            postObject.put("user", currentUser.userId);
            postObject.put("session_id", currentUser.sessionId);
            postObject.put("app_id", Constants.APP_ID);
            postObject.put("startToken", startToken);
            postObject.put("limit", limit);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        API.getPackageHistory(this, postObject, new OnResult() {
            @Override
            public void onResult(Object obj, ANError error) {

                hud.dismiss();

                // Success is judged from obj rather than error, so any non-null result is parsed,
                // and a null result does nothing beyond closing the indicator.
                if (obj != null) {

                    JSONObject object = (JSONObject)obj;

                    try {

                        if (object.getString("response").equalsIgnoreCase("Success")) {

                            // Page zero replaces the list and later pages append, so repeated
                            // first-page requests never duplicate rows.
                            if (startToken == 0) {
                                packages.clear();
                            }

                            JSONArray jsonArray = object.getJSONArray("package");

                            for (int i = 0; i < jsonArray.length(); i++) {
                                packages.add(jsonArray.getJSONObject(i));
                            }

                            adapter.notifyDataSetChanged();

                        } else {
                            HelperMethod.showGeneralAlert("Attention!", object.getString("response"), PurchaseHistoryActivity.this);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return packages.size();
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
                cellView = getLayoutInflater().inflate(R.layout.cell_purchased_package, null);
            }

            TextView date = cellView.findViewById(R.id.date);
            ImageView imageView = cellView.findViewById(R.id.imageView);

            JSONObject object = packages.get(position);

            try {

                // s3Url is loaded as a complete URL, with no cloudFront prefix, and a placeholder
                // image shows while it loads.
                if (HelperMethod.isNull(object, "s3Url")) {

                    String imageUrl = object.getString("s3Url");

                    Glide.with(getApplicationContext())
                            .load(imageUrl)
                            .placeholder(R.drawable.ic_placeholder_image)
                            .into(imageView);
                }

                if (HelperMethod.isNull(object, "reg_datetime")) {

                    // reg_datetime is read as a long and formatted by AVIDate.getDate, then shown
                    // after "Bought on ".
                    long reg_datetime = object.getLong("reg_datetime");
                    String datetime = "Bought on " + AVIDate.getDate(reg_datetime);

                    date.setText(datetime);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return cellView;
        }
    };
}
