/*
 * Shows the user's active packages as a list of images and buys the one the user taps. onCreate
 * loads the packages from the server into the shared packages list, and the adapter reads that
 * list for its row count and images. A tap stores the package in selected_package. Pay-as-you-go
 * and free packages are bought at once. Any other package first opens ClearDueActivity for payment
 * and is bought in onActivityResult when that screen returns RESULT_OK. A successful purchase
 * closes this screen and returns RESULT_OK to its caller.
 */
package com.taltatro.instaconnect_doctor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.taltatro.instaconnect_doctor.Utility.Constants;
import com.taltatro.instaconnect_doctor.Utility.HUD;
import com.taltatro.instaconnect_doctor.Utility.HelperMethod;
import com.taltatro.instaconnect_doctor.Utility.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlansActivity extends AppCompatActivity {
    HUD hud;
    ListView listView;
    TextView noDataLabel;
    Context mContext;
    /**
     * Holds the package tapped last and stays null until the first tap. onActivityResult buys
     * whatever this holds, so it must be set before the payment screen opens.
     */
    JSONObject selected_package =null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_plans);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // initUI must run before getActivePackages, because the load uses the HUD that initUI
        // creates and fills the adapter and label that initUI binds.
        initUI();
        getActivePackages();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        }
        // Returns true for every menu item, so all selections are reported as handled, not only
        // the home arrow.
        return true;
    }

    /**
     * Filled by getActivePackages and read by both the adapter and the click listener. List
     * position i maps straight to packages.get(i).
     */
    List<JSONObject> packages = new ArrayList();
    void initUI() {
        hud = new HUD(this);
        listView = findViewById(R.id.listView);
        listView.setAdapter(adapter);
        noDataLabel = findViewById(R.id.noDataLabel);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                selected_package = packages.get(i);
                try {
                    // Both flags default to false when their key is absent, so a package that
                    // lacks them takes the paid path.
                    boolean is_pay_as_you_go = false;
                    boolean is_free = false;
                    if (selected_package.has("is_pay_as_you_go")) {
                        is_pay_as_you_go = selected_package.getBoolean("is_pay_as_you_go");
                    }

                    if (selected_package.has("is_free")) {
                        is_free = selected_package.getBoolean("is_free");
                    }

                    if (is_pay_as_you_go || is_free){
                        buyPackage(selected_package);
                    }
                    else {
                        // These keys are read only on the paid path. If any of them is missing,
                        // the JSONException is caught below and no payment screen opens.
                        double price = selected_package.getDouble("price");
                        String currency = selected_package.getString("currency");
                        String packageName = selected_package.getString("name");

                        // Paid packages go through payment first; the purchase completes in onActivityResult
                        Intent enterIntent = new Intent(mContext, ClearDueActivity.class);
                        enterIntent.putExtra("amount",price);
                        enterIntent.putExtra("currency",currency);
                        enterIntent.putExtra("payment_type","buy_package");
                        enterIntent.putExtra("package_name",packageName);

                        // If the payment screen ends without RESULT_OK, request code 5052 selects
                        // the second failure message in onActivityResult.
                        startActivityForResult(enterIntent,5052);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        });

    }
    void getActivePackages()
    {
        hud.show("Please wait...");

        User object = new User();
        // sharedUser returns the stored user; the new User only serves as the object to call it
        // on.
        object = object.sharedUser(getApplicationContext());

        API.activePackages(object.userId, this, new OnResult() {
            @Override
            public void onResult(Object data, ANError anError) {
                hud.dismiss();
                // When data is null, only the HUD is dismissed, and the list and label keep
                // whatever they showed before.
                if (data != null) {
                    JSONObject respObject = (JSONObject)data;

                    try {
                        if (respObject.getString("response").equalsIgnoreCase("Success")) {
                            JSONArray packageArray = respObject.getJSONArray("package");
                            // The list is cleared before it is refilled, so a repeat load replaces
                            // the rows instead of appending to them.
                            packages.clear();

                            for (int i = 0; i < packageArray.length(); i++) {
                                packages.add(packageArray.getJSONObject(i));
                            }

                            if (packages.size() == 0) {
                                noDataLabel.setVisibility(View.VISIBLE);
                            }
                            else {
                                noDataLabel.setVisibility(View.INVISIBLE);
                            }
                            adapter.notifyDataSetChanged();

                        }
                        else
                        {
                            // Any reply other than "Success" (compared ignoring case) is shown as
                            // the alert text.
                            HelperMethod.showGeneralAlert("Attention!", respObject.getString("response"),PlansActivity.this);
                        }

                    } catch (JSONException jex) {
                        jex.printStackTrace();
                    }
                }
            }
        });
    }
    /**
     * Builds the purchase request from the stored user's id and session, the device id, the app id
     * and the package's package_id. On a "Success" reply it returns RESULT_OK to the caller and
     * closes this screen.
     */
    void buyPackage(JSONObject selected_package)
    {
        hud.show("Please wait...");
        JSONObject object = new JSONObject();
        User u = new User();
        u  = u.sharedUser(getApplicationContext());
        try {
            object.put("user", u.userId);
            object.put("session_id", u.sessionId);
            object.put("device_id", HelperMethod.getAndroidId(this));
            object.put("app_id", Constants.APP_ID);
            // getInt throws if package_id is missing. The catch below only logs the error, so the
            // request is still sent with the keys that were already put.
            object.put("package_id", selected_package.getInt("package_id"));
            object.put("tx_id", "1234");
            object.put("comments", "Demo Comments");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        API.buyPackage(this, object, new OnResult() {
            @Override
            public void onResult(Object data, ANError anError) {
                hud.dismiss();
                // Unlike getActivePackages, this callback decides success by a null anError rather
                // than by non-null data.
                if (anError == null) {
                    JSONObject respObject = (JSONObject)data;

                    try {
                        if (respObject.getString("response").equalsIgnoreCase("Success")) {
                            Intent intent = new Intent();
                            setResult(RESULT_OK, intent);
                            finish();

                        }
                        else
                        {
                            HelperMethod.showGeneralAlert("Attention!", respObject.getString("response"),PlansActivity.this);
                        }

                    } catch (JSONException jex) {
                        jex.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK from any request code starts the purchase of selected_package; the request
        // code only chooses the failure message. For example, if the payment screen (code 5052)
        // returns RESULT_CANCELED, which is 0, the alert reads "Transaction Failed.(5052/5056)-
        // 0".
        if (resultCode == RESULT_OK) {
            buyPackage(selected_package);
        }
        else if (requestCode == 5051||requestCode == 5055) {
            HelperMethod.showGeneralAlert("Attention!", "Transaction Failed.(5051/5055)- "+resultCode,this);
        }
        else if (requestCode == 5052||requestCode == 5056) {
            HelperMethod.showGeneralAlert("Attention!", "Transaction Failed.(5052/5056)- "+resultCode,this);
        }

    }

    /**
     * The adapter is created when the activity object is constructed, before onCreate runs, and
     * initUI attaches it. Rows are read from packages directly, which is why getItem returns null
     * and getItemId returns 0.
     */
    BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return packages.size();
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
        public View getView(int i, View view, ViewGroup parent) {
            View myView = view;
            // A recycled row is reused as it is; a new row is inflated with no parent view.
            if (myView == null) {
                LayoutInflater inflater = getLayoutInflater();
                myView = inflater.inflate(R.layout.cell_package, null);
            }

            ImageView imageView = myView.findViewById(R.id.imageView);
            try {
                // If s3Url is missing, the JSONException skips the load, and a recycled row keeps
                // the image it showed before.
                String imageUrl = packages.get(i).getString("s3Url");
                Glide.with(getApplicationContext()).load(imageUrl)
                        .placeholder(R.drawable.ic_placeholder_image)
                        .into(imageView);
            }
            catch (JSONException jex) {
                jex.printStackTrace();
            }

            return myView;
        }
    };
}
