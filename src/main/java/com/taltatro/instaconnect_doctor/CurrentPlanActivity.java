/*
 * Shows the organisation's active package. onCreate wires the buttons and fetches the package, and
 * the same fetch runs again when the plans screen returns RESULT_OK for request code 1. The fetch
 * shows a HUD until the reply comes, then fills the name, price, purchase date and image views
 * from the "package" object. initUI must look up the views before getCurrentPackage runs, because
 * the reply writes into them.
 */
package com.taltatro.instaconnect_doctor;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.taltatro.instaconnect_doctor.API.API;
import com.taltatro.instaconnect_doctor.Utility.AVIDate;
import com.taltatro.instaconnect_doctor.Utility.HUD;
import com.taltatro.instaconnect_doctor.Utility.HelperMethod;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the organisation's current package from currentPackage, and opens the plans to buy one and
 * the purchase history. A package bought on the plans screen reloads the current one.
 */
public class CurrentPlanActivity extends AppCompatActivity {

    HUD hud;
    ImageView imageView;
    TextView packageName, packagePrice, boughtOn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_current_plan);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Shows the up arrow, whose tap arrives as android.R.id.home in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        initUI();
        getCurrentPackage();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Every menu item is reported as handled, including items other than home.
        return true;
    }

    void initUI() {
        hud = new HUD(this);
        imageView = (ImageView) findViewById(R.id.imageView);
        packageName = (TextView) findViewById(R.id.packageName);
        packagePrice = (TextView) findViewById(R.id.packagePrice);
        boughtOn = (TextView) findViewById(R.id.boughtOn);

        findViewById(R.id.plansButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1 is matched in onActivityResult to reload the package after a
                // purchase.
                startActivityForResult(new Intent(CurrentPlanActivity.this, PlansActivity.class), 1);
            }
        });
        findViewById(R.id.historyButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(CurrentPlanActivity.this, PurchaseHistoryActivity.class));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            getCurrentPackage();
        }
    }

    /**
     * A "Success" reply without a "package" object means there is no current package. Any other
     * response text is shown as an alert.
     */
    void getCurrentPackage() {
        hud.show("Please wait...");
        API.currentPackage(this, (result, anError) -> {
            // The HUD is dismissed before any check, so it also closes when the request fails and
            // result is null.
            hud.dismiss();
            // A failed request (result null) changes nothing on screen and shows no message.
            if (result != null) {
                JSONObject object = (JSONObject) result;
                try {
                    if (object.getString("response").equalsIgnoreCase("Success")) {
                        if (HelperMethod.isNull(object, "package")) {
                            showPackage(object.getJSONObject("package"));
                        } else {
                            packageName.setText("No active package");
                        }
                    } else {
                        HelperMethod.showGeneralAlert("Attention!", object.getString("response"), CurrentPlanActivity.this);
                    }
                } catch (JSONException e) {
                    // A reply missing "response", or missing a field that showPackage reads, lands
                    // here and leaves the views as they were.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Each optional field is filled only when HelperMethod.isNull returns true for it. A field
     * that fails that test leaves the view's earlier text or image in place.
     */
    void showPackage(JSONObject object) throws JSONException {
        packageName.setText(object.getString("name"));
        if (HelperMethod.isNull(object, "price") && HelperMethod.isNull(object, "currency")) {
            // Example: currency "USD" and price "49" are shown as "USD 49".
            packagePrice.setText(object.getString("currency") + " " + object.getString("price"));
        }
        if (HelperMethod.isNull(object, "reg_datetime")) {
            // AVIDate.getDate turns the reg_datetime number into display text.
            boughtOn.setText("Bought on " + AVIDate.getDate(object.getLong("reg_datetime")));
        }
        if (HelperMethod.isNull(object, "s3Url")) {
            // Glide is given the application context, so the load is not tied to this activity's
            // lifecycle. The placeholder shows until the image has loaded.
            Glide.with(getApplicationContext())
                    .load(object.getString("s3Url"))
                    .placeholder(R.drawable.ic_placeholder_image)
                    .into(imageView);
        }
    }
}
