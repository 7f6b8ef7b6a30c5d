/*
 * Lists the user's saved live-session templates in the reverse of the order the server returns
 * them. The list is fetched again on every onResume, so it reloads whenever the user comes back
 * from another screen. Tapping a row opens GoOnlineActivity with that template as JSON and
 * isDuplicate set to true. createNewTemplate opens NewTemplateActivity. sessionList is shared by
 * the fetch callback, the adapter and the click listener. Each row's delete icon carries the
 * template's t_id as its tag, asks for confirmation, and after a server respCode of 1 reloads the
 * list.
 */
package com.taltatro.instaconnect_doctor;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.taltatro.instaconnect_doctor.API.API;
import com.taltatro.instaconnect_doctor.MyApplication.MyApplication;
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

public class PostTemplateActivity extends AppCompatActivity {

    HUD hud;
    /**
     * Filled only by getTemplateList, and read by position in both getView and the click listener.
     */
    List<JSONObject> sessionList = new ArrayList<>();
    ListView listView;
    TextView noDataLabel;
    /**
     * The application object. It records this screen as topActivity and supplies the cloudFront
     * prefix for thumbnail URLs.
     */
    MyApplication myApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_template);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        myApp = (MyApplication) getApplicationContext();
        // No data is loaded here. onResume always follows onCreate, so the first fetch happens
        // there, after initUI has created the HUD and adapter that the fetch uses.
        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        myApp.topActivity = this;
        getTemplateList();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        }
        // Returns true for every menu item, not only the home arrow.
        return true;
    }

    void initUI() {
        hud = new HUD(this);
        listView = findViewById(R.id.listView);
        listView.setAdapter(adapter);
        noDataLabel = findViewById(R.id.noDataLabel);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            try {
                User u = new User();
                u = u.sharedUser(getApplicationContext());
                // If no stored user is found, the tap does nothing.
                if (u != null) {
                    Intent intent = new Intent(PostTemplateActivity.this, GoOnlineActivity.class);
                    // The template is passed as JSON text, so the receiving screen gets a string
                    // and not this JSONObject.
                    intent.putExtra("json", sessionList.get(position).toString());
                    intent.putExtra("isDuplicate", true);
                    startActivity(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

    }

    /**
     * Uses the View-argument signature that layout onClick handlers need. When the user returns,
     * onResume refreshes the list.
     */
    public void createNewTemplate(View view) {
        Intent intent = new Intent(this, NewTemplateActivity.class);
        startActivity(intent);
    }

    void getTemplateList() {

        // When there is no internet connection, only an alert is shown, and the rows already
        // listed stay as they are.
        if (HelperMethod.isInternetConnected(this) == true) {
            hud.show("Please wait...");

            JSONObject object = new JSONObject();
            User u = new User();
            u = u.sharedUser(getApplicationContext());

            try {
                // userId is sent as a string here, while deleteTemplate puts userId as it is.
                object.put("user", u.userId.toString());
                object.put("session_id", u.sessionId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            API.getTemplateSessions(this, object, (data, anError) -> {
                hud.dismiss();
                // On a network error the only effect is that the HUD is dismissed.
                if (anError == null) {
                    JSONObject respObject = (JSONObject) data;

                    try {
                        if (respObject.getString("response").equalsIgnoreCase("Success")) {
                            sessionList.clear();
                            JSONArray sessionArray = respObject.getJSONArray("live_session_template");
                            for (int i = 0; i < sessionArray.length(); i++) {
                                sessionList.add(sessionArray.getJSONObject(i));

                            }
                            // The list is reversed after it is filled, so the server's last
                            // template becomes row 0; for example, server order A, B, C is shown
                            // as C, B, A.
                            Collections.reverse(sessionList);
                            if (sessionList.size() == 0) {
                                noDataLabel.setVisibility(View.VISIBLE);
                            } else {
                                // GONE removes the label from the layout, so the list can use its
                                // space.
                                noDataLabel.setVisibility(View.GONE);
                            }
                            adapter.notifyDataSetChanged();

                        } else {
                            // Any other reply empties the list and shows the server's response
                            // text in the no-data label.
                            sessionList.clear();
                            adapter.notifyDataSetChanged();
                            noDataLabel.setVisibility(View.VISIBLE);
                            noDataLabel.setText(respObject.getString("response"));
                        }

                    } catch (JSONException jex) {
                        jex.printStackTrace();
                    }
                }
            });
        } else {
            HelperMethod.showGeneralAlert("Warning!", "No internet connection.", this);
        }
    }

    BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return sessionList.size();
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
            if (myView == null) {
                LayoutInflater inflater = getLayoutInflater();
                // A recycled row is reused; a new one is inflated without being attached to a
                // parent.
                myView = inflater.inflate(R.layout.cell_session_template, null, false);
            }


            RoundedImageView imageView = myView.findViewById(R.id.thumbnailView);
            TextView titleTextView = myView.findViewById(R.id.titleTextView);
            TextView headingLocation = myView.findViewById(R.id.headingLocation);
            TextView headingDesignation = myView.findViewById(R.id.headingDesignation);
            TextView headingSkills = myView.findViewById(R.id.headingSkills);
            TextView headingExperience = myView.findViewById(R.id.headingExperience);
            TextView headingSalary = myView.findViewById(R.id.headingSalary);

            ImageView deleteButton = myView.findViewById(R.id.delete);

            JSONObject object = sessionList.get(i);
            try {
                // The delete tag is set first, so a field that fails to read below cannot leave a
                // recycled row with the previous template's tag.
                deleteButton.setTag(object.getInt("t_id"));
                // The listener reads the tag when the icon is clicked rather than capturing the
                // id, so a recycled row deletes the template it currently shows.
                deleteButton.setOnClickListener(view1 -> {
                    int templateId = (int) view1.getTag();
                    showDeleteAlert(templateId);
                });
                // optString gives an empty string for a missing title, so the length check never
                // sees null. A 60-character title shows its first 50 characters followed by "...".
                String title = object.optString("title");

                if (title.length() > 50) {
                    title = title.substring(0, 50) + "...";
                }
                titleTextView.setText(title);


                // setCompoundDrawables draws with the bounds already set, so both the pin drawable
                // and its gravity wrapper get the pin's intrinsic size before use.
                Drawable alertDrawable = getResources().getDrawable(R.drawable.ic_pin);
                GravityCompoundDrawable gravity = new GravityCompoundDrawable(alertDrawable);
                int h = alertDrawable.getIntrinsicHeight();
                int w = alertDrawable.getIntrinsicWidth();
                alertDrawable.setBounds(0, 0, w, h);
                gravity.setBounds(0, 0, w, h);
                headingLocation.setCompoundDrawables(gravity, null, null, null);

                // header2 is read only when HelperMethod.isNull returns true for it. Otherwise the
                // text is blanked so a recycled row does not keep an old location.
                if (HelperMethod.isNull(object, "header2")) {
                    headingLocation.setText(object.getString("header2"));
                } else {
                    headingLocation.setText("");
                }

                if (object.has("header3")) {
                    // Designation and skills use the same rule: text over 30 characters is cut to
                    // 30 followed by "...", and a missing key leaves only the prefix.
                    String desig = object.getString("header3");
                    if (desig.length() > 30) {
                        desig = desig.substring(0, 30) + "...";
                    }
                    headingDesignation.setText("Designation : " + desig);
                } else {
                    headingDesignation.setText("Designation : ");
                }

                if (object.has("header1")) {
                    String header1 = object.getString("header1");
                    if (header1.length() > 30) {
                        header1 = header1.substring(0, 30) + "...";
                    }
                    headingSkills.setText("Skills : " + header1);
                } else {
                    headingSkills.setText("Skills : ");
                }

                // A bound of -1 means no limit ("Any")
                if (object.has("header5") && object.has("header6")) {
                    // The later checks overwrite the earlier ones. For example, 2 and -1 give "Exp
                    // : 2 - Any years", and -1 and -1 end as "Exp : Any years".
                    int exp1 = object.getInt("header5");
                    int exp2 = object.getInt("header6");

                    String tmpExpTxt = exp1 + "" + " - " + exp2 + "";
                    if (exp1 == -1) {
                        tmpExpTxt = "Any" + " - " + exp2 + "";
                    }

                    if (exp2 == -1) {
                        tmpExpTxt = exp1 + "" + " - " + "Any";
                    }

                    if (exp1 == -1 && exp2 == -1) {
                        tmpExpTxt = "Any";
                    }

                    headingExperience.setText("Exp : " + tmpExpTxt + " years");
                } else {
                    headingExperience.setText("Exp : ");
                }

                // Salary uses the same -1 rule without a unit. For example, 5000 and -1 give "Sal
                // Per Month : 5000 - Any".
                if (object.has("header8") && object.has("header9")) {
                    int sal1 = object.getInt("header8");
                    int sal2 = object.getInt("header9");

                    String tmpText = sal1 + "" + " - " + sal2 + "";
                    if (sal1 == -1) {
                        tmpText = "Any" + " - " + sal2 + "";
                    }
                    if (sal2 == -1) {
                        tmpText = sal1 + "" + " - " + "Any";
                    }

                    if (sal1 == -1 && sal2 == -1) {
                        tmpText = "Any";
                    }

                    headingSalary.setText("Sal Per Month : " + tmpText);
                } else {
                    headingSalary.setText("Sal Per Month : ");
                }

                // Thumbnails load from the cloudFront prefix plus image_name. In both fallback
                // branches Glide clears the view first, so a load still pending for the row's
                // previous template cannot replace the default profile image.
                if (HelperMethod.isNull(object, "image_name")) {
                    if (object.getString("image_name").length() > 0) {
                        RequestOptions requestOptions = new RequestOptions();
                        requestOptions = requestOptions.placeholder(R.drawable.ic_launcher_background);

                        Glide.with(PostTemplateActivity.this)
                                .load(myApp.cloudFront + object.getString("image_name"))
                                .thumbnail(0.5f)
                                .apply(requestOptions)
                                .into(imageView);
                    } else {
                        Glide.with(PostTemplateActivity.this).clear(imageView);
                        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_200));
                    }
                } else {
                    Glide.with(PostTemplateActivity.this).clear(imageView);
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_200));
                }
            } catch (JSONException jex) {
                jex.printStackTrace();
            }
            return myView;
        }

    };

    /**
     * Asks before deleting. Only the Delete button calls deleteTemplate, with the id passed to
     * this method; Cancel just closes the dialog.
     */
    void showDeleteAlert(int templateId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Attention!");
        builder.setMessage("Are you sure want to delete?");
        builder.setPositiveButton("Delete", (dialog, which) -> deleteTemplate(templateId));
        builder.setNegativeButton("Cancel", null);

        AlertDialog dialog = builder.create();
        dialog.show();
        // The dialog's buttons exist only after show(), so the colors are applied after it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorLogoRed));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorLogoYellow));

    }

    void deleteTemplate(int templateId) {
        hud.show("Deleting...");

        User u = new User().sharedUser(this);

        JSONObject object = new JSONObject();
        try {
            object.put("user", u.userId);
            object.put("session_id", u.sessionId);
            object.put("device_id", HelperMethod.getAndroidId(this));
            object.put("app_id",Constants.APP_ID);
            object.put("t_id", templateId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        API.removeTemplate(this, object, (data, anError) -> {
            hud.dismiss();
            // A null data value, for example after a network error, only dismisses the HUD.
            if (data != null) {
                JSONObject respObject = (JSONObject) data;
                try {
                    // Success is decided here by respCode 1, not by the "response" text. On
                    // success the server message is shown and the list reloads; otherwise only the
                    // message is shown and the list stays as it is.
                    if (respObject.getInt("respCode") == 1) {
                        HelperMethod.showGeneralAlert("Attention!", respObject.getString("response"), this);
                        getTemplateList();
                    } else {
                        HelperMethod.showGeneralAlert("Attention!", respObject.getString("response"), this);
                    }
                } catch (JSONException jex) {
                    jex.printStackTrace();
                }
            }
        });
    }

}
