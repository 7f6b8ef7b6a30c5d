/*
 * Shows a read-only profile for the user whose id arrives in the launching intent. onCreate picks
 * a country from shared preferences, binds the views in initUI, then fetchUser loads the user JSON
 * through API.getUser and hands it to plotData. plotData fills or hides each section and inflates
 * one row per employment, education and expected-CTC entry. userObject, countryList and the bound
 * views are shared between these steps, so initUI has to run before any fetch result arrives. The
 * view CV button posts a request through API.checkCV and, on success, opens the returned URL in
 * WebViewActivity.
 */
package com.taltatro.instaconnect_doctor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.androidnetworking.error.ANError;
import com.bumptech.glide.Glide;
import com.taltatro.instaconnect_doctor.API.API;
import com.taltatro.instaconnect_doctor.API.OnResult;
import com.taltatro.instaconnect_doctor.MyApplication.MyApplication;
import com.taltatro.instaconnect_doctor.Utility.Constants;
import com.taltatro.instaconnect_doctor.Utility.Country;
import com.taltatro.instaconnect_doctor.Utility.HUD;
import com.taltatro.instaconnect_doctor.Utility.HelperMethod;
import com.taltatro.instaconnect_doctor.Utility.User;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeneralProfileActivity extends AppCompatActivity {

    Context mContext;
    /**
     * Starts as an empty object and is replaced by the fetched user on success; plotData reads
     * only this object.
     */
    JSONObject userObject = new JSONObject();
    /**
     * Id of the profile to show, taken from the "userId" extra; it is 0 when the extra is absent,
     * and that 0 is what fetchUser and openCV then send.
     */
    int userId = 0;
    int liveId = 0;
    int queueId = 0;
    MyApplication myApp;
    HUD hud;

    //init UI
    RoundedImageView profileImageView;

    TextView username;

    LinearLayout genderParent;
    TextView genderView;

    LinearLayout skillsParent;
    TextView skillsView;

    TextView noticeView;

    /**
     * Each section pairs a parent layout, shown or hidden as a whole, with a Dynamic container
     * that receives the inflated rows.
     */
    LinearLayout updateProEmploymentRecords, updateProEmploymentRecordsDynamic;
    LinearLayout updateProEducationalRecords, updateProEducationalRecordsDynamic;
    LinearLayout updateProExpectedCTC, updateProExpectedCTCDynamic;

    LinearLayout qualificationParent;
    TextView qualificationView;

    LinearLayout experienceParent;
    TextView experienceView;

    LinearLayout currentSalParent;
    TextView currentSalView;

    Button viewCV;

    /**
     * Filled from Country.getAllCountries in onCreate; used to choose selectedCountry and by
     * getCountryFromCode to turn address country codes into names.
     */
    List<Country> countryList = new ArrayList<>();
    Country selectedCountry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general_profile);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        myApp = (MyApplication) getApplicationContext();
        mContext = this;

        // Each missing extra falls back to 0.
        userId = getIntent().getIntExtra("userId", 0);
        queueId = getIntent().getIntExtra("queueId", 0);
        liveId = getIntent().getIntExtra("liveId", 0);

        countryList = Country.getAllCountries();

        // A stored "country_code" picks selectedCountry; when it is empty, the country with code
        // "IN" is chosen instead. Neither loop breaks on a match, so the last match in the list
        // wins.
        String countryCode = HelperMethod.getFromSharedPreference(mContext, "country_code");

        if (!countryCode.equals("")) {

            for (Country country : countryList) {

                if (countryCode.equals(country.code)) {
                    selectedCountry = country;
                }
            }
        } else {

            for (Country country : countryList) {
                if (("IN").equals(country.code)) {
                    selectedCountry = country;
                }
            }
        }

        // initUI must run before fetchUser, because it creates hud and binds every view that the
        // fetch callback writes to.
        initUI();
        fetchUser();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar up arrow closes the screen, but every item is reported as handled
        // because true is always returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    //init UI
    void initUI() {

        // The HUD is created here, so fetchUser and openCV can only run after initUI.
        hud = new HUD(this);
        profileImageView = findViewById(R.id.profileImage);
        username = findViewById(R.id.username);

        genderView = findViewById(R.id.genderView);
        genderParent = findViewById(R.id.genderParent);

        skillsParent = findViewById(R.id.skillsParent);
        skillsView = findViewById(R.id.skillsView);

        noticeView = findViewById(R.id.noticeView);

        qualificationParent = findViewById(R.id.qualificationParent);
        qualificationView = findViewById(R.id.qualificationView);

        experienceParent = findViewById(R.id.experienceParent);
        experienceView = findViewById(R.id.experienceView);

        currentSalParent = findViewById(R.id.currentSalParent);
        currentSalView = findViewById(R.id.currentSalView);

        updateProEmploymentRecords = findViewById(R.id.updateProEmploymentRecords);
        updateProEmploymentRecordsDynamic = findViewById(R.id.updateProEmploymentRecordsDynamic);

        updateProEducationalRecords = findViewById(R.id.updateProEducationalRecords);
        updateProEducationalRecordsDynamic = findViewById(R.id.updateProEducationalRecordsDynamic);

        updateProExpectedCTC = findViewById(R.id.updateProExpectedCTC);
        updateProExpectedCTCDynamic = findViewById(R.id.updateProExpectedCTCDynamic);

        viewCV = findViewById(R.id.viewCV);
        viewCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCV();
            }
        });

    }

    void fetchUser() {

        // The HUD stays up until the callback. On an error only the HUD is dismissed and the views
        // keep their layout defaults, because plotData runs only on the success path.
        hud.show("loading...");
        API.getUser(this, String.valueOf(userId), new OnResult() {
            @Override
            public void onResult(Object result, ANError error) {
                hud.dismiss();
                if (error == null) {
                    userObject = (JSONObject) result;
                    plotData();
                }
            }
        });
    }

    /**
     * Runs on the success path of fetchUser. All parsing sits inside one try, so the first
     * JSONException, such as a record missing "employer_name" or "is_current", stops every later
     * section from being filled.
     */
    void plotData() {

        try {
            // The name is written only when the key exists; otherwise the layout's text stays.
            if (userObject.has("name")) {
                username.setText(userObject.getString("name"));
            }
            if (HelperMethod.isNull(userObject, "user_profile_pic_name") && userObject.getString("user_profile_pic_name").length() > 0) {
                Glide.with(getApplicationContext()).load(myApp.cloudFront + userObject.getString("user_profile_pic_name")).thumbnail(0.5f).into(profileImageView);
            } else {
                profileImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_200));
            }

            if (userObject.has("user_detail")) {
                JSONObject userDetail = userObject.getJSONObject("user_detail");

                // An absent "gender" key leaves the row at its layout visibility, while an empty
                // string hides it.
                if (userDetail.has("gender")) {
                    if (!userDetail.getString("gender").equals("")) {
                        genderParent.setVisibility(View.VISIBLE);
                        genderView.setText(userDetail.getString("gender"));
                    } else {
                        genderParent.setVisibility(View.GONE);
                    }
                }

                JSONArray skillsArray = null;

                if (userDetail.has("skills")) {
                    skillsArray = userDetail.getJSONArray("skills");
                }
                // Each display name gets ", " appended, so skills A and B give "A, B, ". An absent
                // or empty array leaves the string empty, and the row is then hidden.
                String skillString = "";

                if (skillsArray != null && skillsArray.length() > 0) {
                    for (int i = 0; i < skillsArray.length(); i++) {
                        JSONObject skill = skillsArray.getJSONObject(i);
                        if (i == 0) {
                            skillString = skill.getString("display_name") + ", ";
                        } else {
                            skillString = skillString + skill.getString("display_name") + ", ";
                        }
                    }
                }

                if (!skillString.equals("")) {
                    skillsParent.setVisibility(View.VISIBLE);
                    skillsView.setText(skillString);
                } else {
                    skillsParent.setVisibility(View.GONE);
                }

                // A value of "30" shows "30 (days)" and an empty value shows " NA". An absent key
                // leaves the text untouched.
                if (userDetail.has("notice_period")) {
                    if (!userDetail.getString("notice_period").equals("")) {
                        noticeView.setText(userDetail.getString("notice_period") + " (days)");
                    } else {
                        noticeView.setText(" NA");
                    }
                }

                if (userDetail.has("highestDegree")) {
                    if (!userDetail.getString("highestDegree").equals("")) {
                        qualificationParent.setVisibility(View.VISIBLE);
                        qualificationView.setText(userDetail.getString("highestDegree"));
                    } else {
                        qualificationParent.setVisibility(View.GONE);
                    }
                } else {
                    qualificationParent.setVisibility(View.GONE);
                }

                // The value is compared as text. "0" shows "Fresher" without changing the row
                // visibility, and "3" shows "3 Yr(s)".
                if (userDetail.has("totalExperience")) {
                    if (!userDetail.getString("totalExperience").equals("0")) {
                        experienceParent.setVisibility(View.VISIBLE);
                        experienceView.setText(String.format("%s Yr(s)", userDetail.getString("totalExperience")));
                    } else {
                        experienceView.setText("Fresher");
                    }
                } else {
                    experienceParent.setVisibility(View.GONE);
                }

                // A zero salary hides the row just as an absent key does; otherwise "5000" shows
                // "5000 /mo".
                if (userDetail.has("currentSalary")) {
                    if (!userDetail.getString("currentSalary").equals("0")) {
                        currentSalParent.setVisibility(View.VISIBLE);
                        currentSalView.setText(String.format("%s /mo", userDetail.getString("currentSalary")));
                    } else {
                        currentSalParent.setVisibility(View.GONE);
                    }
                } else {
                    currentSalParent.setVisibility(View.GONE);
                }

                JSONArray employmentRecords = null;

                if (userDetail.has("employment_records")) {
                    employmentRecords = userDetail.getJSONArray("employment_records");
                }

                // Any present array, even an empty one, makes the section visible.
                if (employmentRecords != null) {
                    updateProEmploymentRecords.setVisibility(View.VISIBLE);

                    // First one row is inflated per record, then child i is filled from record i.
                    // Rows are inserted at index 0, but they are identical until filled, so the
                    // insertion order does not matter. Any children already in the container end
                    // up after the new rows.
                    for (int i = 0; i < employmentRecords.length(); i++) {
                        employmentClick();
                    }

                    for (int i = 0; i < employmentRecords.length(); i++) {
                        View v = updateProEmploymentRecordsDynamic.getChildAt(i);
                        Switch isCurrentCompany = v.findViewById(R.id.current_Company);
                        TextView etJobTitle = v.findViewById(R.id.etJobTitle);
                        TextView etJobDescription = v.findViewById(R.id.etJobDescription);
                        TextView etEmployerName = v.findViewById(R.id.etEmployerName);
                        TextView country = v.findViewById(R.id.country);
                        TextView txtStartDate = v.findViewById(R.id.txtStartDate);
                        TextView txtEndDate = v.findViewById(R.id.txtEndDate);
                        LinearLayout endDateParent = v.findViewById(R.id.endDateParent);

                        JSONObject employmentObject = employmentRecords.getJSONObject(i);
                        etEmployerName.setText(employmentObject.getString("employer_name"));
                        etJobTitle.setText(employmentObject.getString("job_title"));
                        etJobDescription.setText(employmentObject.getString("job_description"));
                        // getBoolean throws when "is_current" is missing, which ends plotData.
                        isCurrentCompany.setChecked(employmentObject.getBoolean("is_current"));

                        String endDate = "";
                        String startDate = "";

                        // A missing or null "end_date", as for a current job, leaves the end date
                        // empty. Values are joined without padding, so year 2020 and month 3 give
                        // "2020/3".
                        if (employmentObject.optJSONObject("end_date") != null) {
                            JSONObject sd = (JSONObject) employmentObject.get("end_date");
                            String year = String.valueOf(sd.get("year"));
                            String month = String.valueOf(sd.get("month"));
                            endDate = year + "/" + month;
                        }
                        txtEndDate.setText(endDate);

                        // Built the same way as the end date, so year 2018 and month 11 give
                        // "2018/11".
                        if (employmentObject.has("start_date")) {
                            JSONObject sd = (JSONObject) employmentObject.get("start_date");
                            String year = String.valueOf(sd.get("year"));
                            String month = String.valueOf(sd.get("month"));
                            startDate = year + "/" + month;
                        }
                        txtStartDate.setText(startDate);

                        // A current job hides the end date with INVISIBLE, which keeps its space
                        // so the row layout does not shift.
                        if (employmentObject.getBoolean("is_current")) {
                            endDateParent.setVisibility(View.INVISIBLE);
                        } else {
                            endDateParent.setVisibility(View.VISIBLE);
                        }

                        // "address" is required here. structured_address and its country are
                        // optional, and a code with no match in countryList shows an empty name.
                        JSONObject address = employmentObject.getJSONObject("address");

                        if (address.has("structured_address")) {
                            JSONObject structured_address = address.getJSONObject("structured_address");

                            if (structured_address.has("country")) {
                                String countryCode = structured_address.getString("country");
                                country.setText(getCountryFromCode(countryCode));
                            }
                        }
                    }

                } else {
                    updateProEmploymentRecords.setVisibility(View.GONE);
                }

                JSONArray educationRecords = null;

                if (userDetail.has("education_records")) {
                    educationRecords = userDetail.getJSONArray("education_records");
                }

                if (educationRecords != null) {
                    updateProEducationalRecords.setVisibility(View.VISIBLE);

                    // Uses the same two-pass inflate-then-fill approach as the employment records.
                    for (int i = 0; i < educationRecords.length(); i++) {
                        educationClick();
                    }

                    for (int i = 0; i < educationRecords.length(); i++) {
                        View v = updateProEducationalRecordsDynamic.getChildAt(i);
                        TextView etSchoolName = v.findViewById(R.id.etSchoolName);
                        TextView etDegreeName = v.findViewById(R.id.etDegreeName);
                        TextView degreeType = v.findViewById(R.id.degreeType);
                        TextView tvEndDate = v.findViewById(R.id.tvEndDate);
                        LinearLayout completionDateParent = v.findViewById(R.id.completionDateParent);

                        JSONObject educationObject = educationRecords.getJSONObject(i);

                        // If year and month both turn into empty strings, endDate is "/" and the
                        // completion row is hidden. Year 2019 and month 6 show "2019/6".
                        if (educationObject.has("end_date")) {
                            completionDateParent.setVisibility(View.VISIBLE);
                            JSONObject endDateObject = educationObject.getJSONObject("end_date");
                            String year = String.valueOf(endDateObject.get("year"));
                            String month = String.valueOf(endDateObject.get("month"));
                            String endDate = year + "/" + month;

                            if (endDate.equals("/")) {
                                completionDateParent.setVisibility(View.GONE);
                            } else {
                                completionDateParent.setVisibility(View.VISIBLE);
                                tvEndDate.setText(endDate);
                            }

                        } else {
                            completionDateParent.setVisibility(View.GONE);
                        }

                        if (educationObject.has("school_name")) {
                            etSchoolName.setText(educationObject.getString("school_name"));
                        }

                        if (educationObject.has("structured_degree")) {
                            JSONObject degreeObject = educationObject.getJSONObject("structured_degree");

                            if (degreeObject.has("degree_name")) {
                                etDegreeName.setText(degreeObject.getString("degree_name"));
                            }

                            if (degreeObject.has("degree_type")) {
                                degreeType.setText(degreeObject.getString("degree_type"));
                            }
                        }
                    }

                } else {
                    updateProEducationalRecords.setVisibility(View.GONE);
                }

                // Only the first custom attribute is checked for Expected_CTC.thousandInMonths. A
                // missing key or a value of 0 hides the section.
                if (userDetail.has("custom_attributes")) {
                    JSONArray custom_attributes = userDetail.getJSONArray("custom_attributes");
                    long expectCTCMonth = 0;
                    if (custom_attributes.length() > 0) {
                        if (custom_attributes.getJSONObject(0).has("Expected_CTC")) {
                            JSONObject Expected_CTC = custom_attributes.getJSONObject(0).getJSONObject("Expected_CTC");
                            if (Expected_CTC.has("thousandInMonths")) {
                                expectCTCMonth = Expected_CTC.getLong("thousandInMonths");
                            }
                        }
                    }

                    if (expectCTCMonth != 0) {
                        updateProExpectedCTC.setVisibility(View.VISIBLE);
                        LayoutInflater inflater1 = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                        View vi1 = inflater1.inflate(R.layout.layout_expected_item, null);
                        // Index getChildCount() - 1 places the row before the container's last
                        // child. With no children the index is -1, which ViewGroup treats as
                        // append.
                        updateProExpectedCTCDynamic.addView(vi1, updateProExpectedCTCDynamic.getChildCount() - 1);
                        TextView etExpectedCTCMonth = vi1.findViewById(R.id.etExpectedCTCMonth);
                        etExpectedCTCMonth.setText(String.format("%d", expectCTCMonth));
                    } else {
                        updateProExpectedCTC.setVisibility(View.GONE);
                    }

                } else {
                    updateProExpectedCTC.setVisibility(View.GONE);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts one blank employment row at the top of the dynamic container; plotData fills it
     * afterwards by position.
     */
    void employmentClick() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View vi = inflater.inflate(R.layout.layout_employment_record_item, null);
        updateProEmploymentRecordsDynamic.addView(vi, 0);
    }

    /**
     * Inserts one blank education row at the top of its container, to be filled by position in
     * plotData.
     */
    void educationClick() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View vi = inflater.inflate(R.layout.layout_education_record_item, null);
        updateProEducationalRecordsDynamic.addView(vi, 0);
    }

    /**
     * A linear scan that returns the name of the last country whose code equals the argument
     * exactly, or "" when none does.
     */
    String getCountryFromCode(String code) {
        String countryName = "";
        for (int i = 0; i < countryList.size(); i++) {
            Country country = countryList.get(i);
            if (country.code.equals(code)) {
                countryName = country.name;
            }
        }
        return countryName;
    }


    /**
     * A JSONException while building the request is only logged, and the request is still sent
     * with whatever fields were put so far.
     */
    void openCV() {

        hud.show("Please wait...");
        JSONObject request = new JSONObject();
        try {

            User user = new User().sharedUser(getApplicationContext());
            request.put("user", user.userId);
            request.put("session_id", user.sessionId);
            request.put("app_id", Constants.APP_ID);
            request.put("device_id", HelperMethod.getAndroidId(getApplicationContext()));
            request.put("user_id", userId);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        API.checkCV(this, request, new OnResult() {
            @Override
            public void onResult(Object result, ANError error) {
                hud.dismiss();
                // A null result only dismisses the HUD. "Success" is matched ignoring case; a
                // success without both download_url and resume_name does nothing, and any other
                // status text is shown in an alert.
                if (result != null) {
                    JSONObject jsonObject = (JSONObject) result;
                    try {
                        String status = jsonObject.getString("response");
                        if (status.equalsIgnoreCase("Success")) {
                            if (jsonObject.has("download_url") && jsonObject.has("resume_name")) {
                                Intent intent = new Intent(GeneralProfileActivity.this, WebViewActivity.class);
                                intent.putExtra("URL", jsonObject.getString("download_url"));
                                intent.putExtra("NAME", jsonObject.getString("resume_name"));
                                startActivity(intent);
                            }
                        } else {
                            HelperMethod.showGeneralAlert("Attention!", jsonObject.getString("response"), GeneralProfileActivity.this);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
