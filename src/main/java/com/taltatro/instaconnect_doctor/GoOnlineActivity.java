/*
 * Collects a live session for job candidates and registers it with the server, either to start now
 * or at a chosen local time converted to UTC. Both buttons share the same validation, turn the
 * location chips into a pipe string, show a match-making preference dialog, then build a
 * near-identical request in startPressed or scheduleSession. Fields fill from asynchronous calls:
 * org users set the participant list, the profile supplies domains, cached filter files feed
 * education suggestions, reverse geocoding seeds the first location, and a duplicate intent
 * prefills everything through plotData. onActivityResult routes image cropping, S3 upload,
 * participant, industry and payment-retry results by request code.
 */
package com.taltatro.instaconnect_doctor;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.androidnetworking.error.ANError;
import com.appyvet.materialrangebar.RangeBar;
import com.bumptech.glide.Glide;
import com.taltatro.instaconnect_doctor.API.API;
import com.taltatro.instaconnect_doctor.API.OnResult;
import com.taltatro.instaconnect_doctor.Adaptor.PlaceAutoSuggestAdapter;
import com.taltatro.instaconnect_doctor.MyApplication.MyApplication;
import com.taltatro.instaconnect_doctor.NachosUpdate.ChipConfiguration;
import com.taltatro.instaconnect_doctor.NachosUpdate.NachoTextView;
import com.taltatro.instaconnect_doctor.NachosUpdate.chip.Chip;
import com.taltatro.instaconnect_doctor.NachosUpdate.chip.ChipSpan;
import com.taltatro.instaconnect_doctor.NachosUpdate.chip.ChipSpanChipCreator;
import com.taltatro.instaconnect_doctor.NachosUpdate.tokenizer.SpanChipTokenizer;
import com.taltatro.instaconnect_doctor.Utility.AVIDate;
import com.taltatro.instaconnect_doctor.Utility.Constants;
import com.taltatro.instaconnect_doctor.Utility.HUD;
import com.taltatro.instaconnect_doctor.Utility.HelperMethod;
import com.taltatro.instaconnect_doctor.Utility.InputFilterMinMax;
import com.taltatro.instaconnect_doctor.Utility.InputFilterMinMaxNew;
import com.taltatro.instaconnect_doctor.Utility.User;
import com.taltatro.instaconnect_doctor.Utility.Util;
import com.google.android.libraries.places.api.Places;
import com.google.android.material.textfield.TextInputLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields are written by one callback and read by another, so the order in which onCreate
 * starts requests and the user presses buttons decides what gets sent.
 */
public class GoOnlineActivity extends AppCompatActivity {

    RelativeLayout domainCard;

    RadioGroup rgJobPeriod, rgExperience;
    RadioButton rbExperienced,rbIntern,rbFresher,rbAny,rbPermanent,rbTemporary,rbOnDemand;
    EditText etStartCallingAfter, etQueueLimit, etEnquiryNo;
    Button addParticipants;

    LinearLayout noticePeriodLL;
    Spinner noticePeriodSpinner;


    TextView selectDomainTextView;
    /**
     * Both lists stay null until fetchUser sees a domain key; showDomainList relies on that load,
     * and the payload builders check selectedDomains for null before using it.
     */
    List<String> domainList, selectedDomains;

    RangeBar rangeBarSal, rangeBarExp;
    NachoTextView multiHeading2EditText;
    MultiAutoCompleteTextView multiHeading1EditText, multiHeading3EditText, multiHeading7EditText;
    EditText multiHeading4EditText, descEditText, titleEditText;
    Button uploadButton, scheduleButton, startButton;
    TextInputLayout header2Input;

    /**
     * The skills and designation adapters are rebuilt on every lookup, while the education adapter
     * is built once in initUI.
     */
    ArrayAdapter<String> arrayAdapterSkillsNew, arrayAdapterIndustryNew, arrayAdapterDesignationNew, arrayAdapterEducation;

    TransferUtility transferUtility;
    MyApplication myApp;

    /**
     * One progress dialog is shared by filter loading, location seeding, upload progress and
     * submission, so a dismiss from one path can close a message another path showed.
     */
    HUD hud;
    Context mContext;
    ImageView thumbnailView;

    /**
     * thumbnailName is what the payload sends as image_name; it is set when an upload starts or
     * taken from a duplicated session. scheduleDate holds the picker's digits-only form until
     * convertDateTimeToUTCZone rewrites it as the UTC yyyy-MM-dd date.
     */
    String thumbnailUrl = "", thumbnailName = "", uploadKey1 = "", uploadKey2 = "", s3Bucket = "", s3Folder = "",
            scheduleDate = "", scheduleTime = "", timeZone = "";
    /**
     * Every ID that TimeZone knows, filled once in onCreate and offered as the choice list in
     * showTimeZones.
     */
    List<String> timeZones = new ArrayList<>();

    /**
     * Starts as IN and is replaced in initUI by the signed-in user's country when that is
     * non-empty.
     */
    String selectedCountryString = "IN";

    /**
     * Raw filter JSON: the version list from the server and the education entries read from the
     * stored file; checkArrayAndPlotData turns the latter into educationArray.
     */
    JSONArray filtersVersionArray, filtersEducationArray;
    /**
     * Backing lists for the suggestion adapters; each adapter is built over one of these same list
     * objects, so they are cleared and refilled in place rather than replaced.
     */
    List<String> educationArray = new ArrayList<>(),
            industryArrayNew = new ArrayList<>(), skillsArrayNew = new ArrayList<>(),
            designationArrayNew = new ArrayList<>();


    /**
     * Salary bounds (header8, header9) are salary-table entries times 1000, and experience bounds
     * (header5, header6) are year-table entries; -1 means no bound was set.
     */
    int header8 = -1, header9 = -1, header5 = -1, header6 = -1;
    /**
     * data_type is switched to skills or title by the text watchers before each suggestion call.
     * locationsListWithPipe is set by convertChipsToString and sent as header2;
     * coordinateListWithPipe is sent as lat_lng.
     */
    String type = "session", data_type = "skills", locationsListWithPipe = "", coordinateListWithPipe = "";
    /**
     * originalList gets one entry per location chip before each submit; relativeList collects
     * lat,lng pairs in parseData. Both are cleared together in the prepare methods.
     */
    List<String> originalList = new ArrayList<>(), relativeList = new ArrayList<>();
    /**
     * Session length sent in the payload; changed only when a duplicated session carries a
     * duration.
     */
    int duration = Constants.DURATION_DEFAULT;
    /**
     * Set from the isDuplicate extra; it enables prefilling from the json and participants extras
     * and skips the location seeding in initUI.
     */
    boolean isDuplicate = false;

    /**
     * Five match-making flags sent with the session; the payload builders read each key with
     * getBoolean, which throws on a missing key, so the defaults must be in place before any
     * submit.
     */
    JSONObject candidatePrefs;

    /**
     * Members of the user's organisation as returned by getUserOfOrg; its size decides whether the
     * participant picker is offered.
     */
    List<JSONObject> usersList;

    /**
     * Set by getUsersList together with the participant button's visibility.
     */
    boolean isSingleUserInOrg = true;

    /**
     * Request code for ParticipantsActivity; onActivityResult reads its is_calling_enabled extra
     * as a JSON array.
     */
    int REQUEST_CODE_PARTICIPANTS = 91;

    /**
     * Sent as participant_list, and each submit is refused while it is empty. It comes from the
     * duplicate intent, from ParticipantsActivity, or is built from usersList when the org has one
     * member or fewer.
     */
    JSONArray is_calling_enabled_List = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_go_online);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // getSupportActionBar() returns a bar here because the toolbar was just installed; the up
        // arrow is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mContext = this;
        // The S3 bucket, folder and keys are copied once into fields, so later reassignments in
        // MyApplication don't reach this screen.
        myApp = (MyApplication) this.getApplicationContext();
        s3Folder = myApp.folder;
        s3Bucket = myApp.s3Bucket;
        uploadKey1 = myApp.uploadKey1;
        uploadKey2 = myApp.uploadKey2;


        usersList = new ArrayList<>();

        candidatePrefs = new JSONObject();

        // On API 26 and later the java.time zone ID becomes the default timeZone, otherwise the
        // legacy ID; showTimeZones falls back to the first list entry if the default isn't found
        // in the list.
        Collections.addAll(timeZones, TimeZone.getAvailableIDs());
        TimeZone tz = TimeZone.getDefault();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            timeZone = tz.toZoneId().getId();
        else
            timeZone = tz.getID();

        isDuplicate = getIntent().getBooleanExtra("isDuplicate", false);

        // initUI must run first: plotData writes into the views it looks up, and the getUsersList
        // callback changes addParticipants.
        initUI();

        if(isDuplicate){
            if(getIntent().getStringExtra("json")!=null){
                JSONObject jobject = null;
                try {
                    jobject = new JSONObject(getIntent().getStringExtra("json"));
                    // A malformed json extra is only logged and leaves the form at its defaults.
                    plotData(jobject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if(getIntent().getStringExtra("participants")!=null){
                try {
                    // Participants from the duplicated session; getUsersList replaces them if the
                    // org turns out to have one member or fewer.
                    is_calling_enabled_List = new JSONArray(getIntent().getStringExtra("participants"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Both requests are asynchronous; their callbacks fill usersList and domainList later, so
        // nothing below may assume those are loaded.
        getUsersList();
        fetchUser();

        // ParticipantsActivity is told which screen opened it through classFrom and returns its
        // choice to onActivityResult.
        addParticipants.setOnClickListener(v->{
            Intent ii = new Intent(GoOnlineActivity.this, ParticipantsActivity.class);
            ii.putExtra("classFrom", mContext.getClass().getSimpleName());
            startActivityForResult(ii, REQUEST_CODE_PARTICIPANTS);
        });

        // Runs before any button can submit, so every flag key exists when a payload is built.
        setUpDefaultCandidatePrefs();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }

        return true;
    }

    /**
     * Builds the participant list for a single-member org: one entry per user in usersList that
     * has a user_id, each with is_calling_enabled true. Users without user_id are skipped; a
     * JSONException stops the loop and returns the entries built so far.
     */
    JSONArray updateStringParticipants() {
        JSONArray array = new JSONArray();
        try {
            for (int i = 0; i < usersList.size(); i++) {
                JSONObject jo = new JSONObject();
                if (usersList.get(i).has("user_id")) {
                    jo.put("user_id", usersList.get(i).getLong("user_id"));
                    jo.put("is_calling_enabled", true);
                    array.put(jo);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array;
    }

    /**
     * Loads the org's members and chooses the participant flow. The size check runs even after an
     * error, when usersList stays as it was (empty at first), which leads to the single-member
     * branch and an empty participant list that blocks submission later.
     */
    void getUsersList(){
        User  user = new User().sharedUser(getApplicationContext());
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", user.userId);
            jsonObject.put("session_id", user.sessionId);
            jsonObject.put("org_id", user.orgId);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        API.getUserOfOrg(this, jsonObject, (result, error) -> {
            if(error==null){
                JSONObject jObject = (JSONObject)result;
                try {
                    // A response other than Success is shown to the user as is and leaves
                    // usersList unchanged.
                    if (jObject.getString("response").equalsIgnoreCase("Success")) {
                        JSONArray jArray = jObject.getJSONArray("user");
                        usersList.clear();
                        for (int i=0; i<jArray.length(); i++) {
                            usersList.add(jArray.getJSONObject(i));
                        }
                    }else {
                        HelperMethod.showGeneralAlert("Attention!", jObject.getString("response"), mContext);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // With more than one member the user picks participants; otherwise the list is built
            // straight from usersList, overwriting any list taken from a duplicated session.
            if(usersList.size() > 1){
                addParticipants.setVisibility(View.VISIBLE);
                isSingleUserInOrg = false;
            }else{
                addParticipants.setVisibility(View.GONE);
                isSingleUserInOrg = true;
                is_calling_enabled_List = updateStringParticipants();
            }
        });
    }

    /**
     * Looks up every view and wires listeners. fetchDataFilters starts here and its callback
     * notifies arrayAdapterEducation, which is created just after the call, so the adapter must
     * exist before any result can arrive.
     */
    void initUI() {
        User user = new User().sharedUser(getApplicationContext());

        header2Input = findViewById(R.id.header2Input);

        if (user.country != null && !user.country.equals(""))
            selectedCountryString = user.country;

        // The HUD must exist before fetchDataFilters and the location seeding below, because both
        // show it.
        hud = new HUD(this);
        multiHeading2EditText = findViewById(R.id.multiHeading2EditText);
        multiHeading7EditText = findViewById(R.id.multiHeading7EditText);
        multiHeading1EditText = findViewById(R.id.multiHeading1EditText);
        multiHeading4EditText = findViewById(R.id.multiHeading4EditText);
        multiHeading3EditText = findViewById(R.id.multiHeading3EditText);
        titleEditText = findViewById(R.id.titleEditText);
        descEditText = findViewById(R.id.descEditText);
        rangeBarSal = findViewById(R.id.rangeBarSal);
        rangeBarExp = findViewById(R.id.rangeBarExp);
        thumbnailView = findViewById(R.id.thumbnail);

        etEnquiryNo = findViewById(R.id.etEnquiryNo);

        uploadButton = findViewById(R.id.uploadThumbnailBtn);
        scheduleButton = findViewById(R.id.scheduleButton);
        startButton = findViewById(R.id.startButton);

        addParticipants = findViewById(R.id.addParticipants);

        // notice period tag start
        noticePeriodLL = findViewById(R.id.noticePeriodLL);
        noticePeriodSpinner = findViewById(R.id.noticePeriodSpinner);

        // notice period tag ends


        domainCard = findViewById(R.id.domainCard);
        selectDomainTextView = findViewById(R.id.selectDomainBtn);
        // Opening the domain dialog relies on fetchUser having filled domainList and
        // selectedDomains.
        selectDomainTextView.setOnClickListener(v -> {
            showDomainList();
        });

        uploadButton.setOnClickListener(view -> openGallery());

        // Both submit buttons share the same validation; scheduling then adds date, time and zone
        // pickers before the preference dialog.
        scheduleButton.setOnClickListener(view -> prepareDataScheduledPressed());

        startButton.setOnClickListener(view -> prepareDataStartPressed());

        fetchDataFilters();

        // Education suggestions come from educationArray, which stays empty until the filter files
        // are read.
        arrayAdapterEducation = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, educationArray);
        multiHeading7EditText.setAdapter(arrayAdapterEducation);
        multiHeading7EditText.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());

        multiHeading1EditText.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the last comma-separated token drives the lookup, and only when it has more
                // than one character. For "java, p" the split gives "java" and " p", so " p" (two
                // characters) is sent.
                String newText = s.toString().trim();
                // Commas alone, such as "," or ",,", split into an empty array, so indexing the
                // last element would throw. These guards skip that case.
                if (!newText.equals(",")) {
                    String[] strArray = newText.split(",");
                    if (strArray.length > 0 && strArray[strArray.length - 1].length() > 1) {
                        data_type = "skills";
                        getSearchSuggestionsSkills(strArray[strArray.length - 1]);
                    }
                }

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });

        multiHeading3EditText.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This text isn't trimmed, unlike the skills watcher, so spaces count toward the
                // last token: "ab, c " ends in " c " and triggers a lookup.
                String newText = s.toString();
                if (!newText.equals(",")) {
                    String[] strArray = newText.split(",");
                    if (strArray.length > 0 && strArray[strArray.length - 1].length() > 1) {
                        data_type = "title";
                        getSearchSuggestionsDesignation(strArray[strArray.length - 1]);
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });

        multiHeading4EditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current industry list is passed in its toString form, and the picked result
                // returns under RESULT_CODE_INDUSTRY.
                Intent intent = new Intent(GoOnlineActivity.this, ListIndustry.class);
                intent.putExtra("industries", industries.toString());
                startActivityForResult(intent, RESULT_CODE_INDUSTRY);
            }
        });

        rangeBarSal.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex,
                                              int rightPinIndex,
                                              String leftPinValue, String rightPinValue) {
                // Pin indexes map through the salary table and are scaled by 1000; an entry of 25
                // at the left pin gives header8 = 25000. updateSalary does the reverse lookup.
                header8 = Constants.intArraySalaryInMonths[leftPinIndex] * 1000;
                header9 = Constants.intArraySalaryInMonths[rightPinIndex] * 1000;
            }

            @Override
            public void onTouchStarted(RangeBar rangeBar) {

            }

            @Override
            public void onTouchEnded(RangeBar rangeBar) {

            }
        });

        // Pin labels come from a string table indexed the same way as intArraySalaryInMonths.
        rangeBarSal.setPinTextListener((rangeBar, pinIndex) -> Constants.strArraySalaryInMonthsForPin[pinIndex]);

        rangeBarExp.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex,
                                              int rightPinIndex,
                                              String leftPinValue, String rightPinValue) {
                // Experience bounds are taken from the year table by pin index, with no scaling.
                header5 = Constants.intArrayExperienceInYrs[leftPinIndex];
                header6 = Constants.intArrayExperienceInYrs[rightPinIndex];
            }

            @Override
            public void onTouchStarted(RangeBar rangeBar) {

            }

            @Override
            public void onTouchEnded(RangeBar rangeBar) {

            }
        });

        // Places is initialised only when a maps key is set; the place adapter below is attached
        // either way.
        if (!myApp.maps_api_key.equals("")) {
            Places.initialize(mContext, myApp.maps_api_key);
        }
        multiHeading2EditText.setAdapter(new PlaceAutoSuggestAdapter(getApplicationContext(), //context
                android.R.layout.simple_list_item_1));
        // '|' ends a location chip: plotData, updateChipsFromString and the geocoding task add it
        // so loaded text becomes a chip, and convertChipsToString joins chips back with it.
        multiHeading2EditText.addChipTerminator('|', 0);
        // Tapping a chip deletes it through removeChip.
        multiHeading2EditText.setOnChipClickListener((chip, motionEvent) -> removeChip(chip));
        // Each chip is drawn with a close icon; configureChip keeps the tokenizer's default
        // styling.
        multiHeading2EditText.setChipTokenizer(new SpanChipTokenizer<>(this, new ChipSpanChipCreator() {
            @Override
            public ChipSpan createChip(@NonNull Context context, @NonNull CharSequence text, Object data) {
                return new ChipSpan(context, text, ContextCompat.getDrawable(mContext, R.drawable.ic_close), data);
            }

            @Override
            public void configureChip(@NonNull ChipSpan chip, @NonNull ChipConfiguration chipConfiguration) {
                super.configureChip(chip, chipConfiguration);
            }
        }, ChipSpan.class));

        // A new session seeds the first location from the last saved coordinates; a duplicate
        // keeps the locations set by plotData.
        if (!isDuplicate) {
            String latitude = HelperMethod.getFromSharedPreference(mContext, "locationSharedLat");
            String longitude = HelperMethod.getFromSharedPreference(mContext, "locationSharedLon");


            // Both saved coordinates must be non-empty; getAddressFromLatLng dismisses the HUD
            // shown here when it finishes.
            if (!latitude.equals("") && !longitude.equals("")) {
                hud.show("Please wait...");
                getCompleteAddressString(Double.parseDouble(latitude), Double.parseDouble(longitude));
            }
        }

        etStartCallingAfter = findViewById(R.id.etStartCallingAfter);
        // The submit paths also reject an empty calling delay, an empty queue limit and a queue
        // limit below QUEUE_LIMIT_MIN.
        etStartCallingAfter.setFilters(new InputFilter[]{new InputFilterMinMax(Constants.CALLING_AFTER_MIN, Constants.CALLING_AFTER_MAX)});
        etQueueLimit = findViewById(R.id.etQueueLimit);
        etQueueLimit.setFilters(new InputFilter[]{new InputFilterMinMaxNew(Constants.QUEUE_LIMIT_MIN, Constants.QUEUE_LIMIT_MAX)});


        rbExperienced = findViewById(R.id.rbExperienced);
        rbIntern = findViewById(R.id.rbIntern);
        rbFresher = findViewById(R.id.rbFresher);
        rbAny = findViewById(R.id.rbAny);
        rgExperience = findViewById(R.id.rgExperience);


        rgJobPeriod = findViewById(R.id.rgJobPeriod);
        rbPermanent = findViewById(R.id.rbPermanent);
        rbTemporary = findViewById(R.id.rbTemporary);
        rbOnDemand = findViewById(R.id.rbOnDemand);


        // Only Experienced shows the year range; the other choices hide it and move the pins to 0
        // and 15, the same pair updateExperience uses for -1, which the payload builders send as
        // -1/-1.
        rgExperience.setOnCheckedChangeListener((radioGroup, i) -> {
            switch (i){
                case R.id.rbExperienced:
                    rangeBarExp.setVisibility(View.VISIBLE);
                    break;

                case R.id.rbIntern:
                case R.id.rbFresher:
                case R.id.rbAny:
                    rangeBarExp.setVisibility(View.GONE);
                    rangeBarExp.setRangePinsByValue(0, 15);
                    break;
            }
        });
    }

    /**
     * Copies a duplicated session back into the form. Each field is read only when its guard
     * passes, so absent fields keep their defaults; one try wraps the whole method, so a
     * JSONException on one field skips every field after it.
     */
    void plotData(JSONObject jobject) {
        try {
            if (HelperMethod.isNull(jobject, "title")) {
                titleEditText.setText(jobject.getString("title"));

            }
            if (HelperMethod.isNull(jobject, "description")) {
                descEditText.setText(jobject.getString("description"));
            }
            if (HelperMethod.isNull(jobject, "header1")) {
                multiHeading1EditText.setText(jobject.getString("header1"));
            }
            // Locations are stored as one pipe-separated string; an empty one adds no chip.
            if (HelperMethod.isNull(jobject, "header2")) {

                String strData = jobject.getString("header2");
                if (!strData.equals("")) {
                    updateChipsFromString(strData);
                }

            }
            if (HelperMethod.isNull(jobject, "header3")) {
                multiHeading3EditText.setText(jobject.getString("header3"));
            }
            // Reusing image_name keeps the earlier thumbnail for the new session unless another
            // image is uploaded.
            if (HelperMethod.isNull(jobject, "image_name")) {
                thumbnailName = jobject.getString("image_name");
                Glide.with(this.getApplicationContext()).load(myApp.cloudFront + thumbnailName).thumbnail(0.5f).placeholder(R.color.colorSplashBgBlue).into(thumbnailView);
            }
            // industries is replaced only when the stored string yields at least one entry; it is
            // what the industry picker receives as the current choice.
            if (HelperMethod.isNull(jobject, "header4")) {
                multiHeading4EditText.setText(jobject.getString("header4"));
                List<String> stringList = HelperMethod.convertStringToList(jobject.getString("header4"));
                if(stringList.size()>0 ){
                    industries.clear();
                }
                for (String str:stringList) {
                    industries.add(str);
                }
            }
            if (HelperMethod.isNull(jobject, "header7")) {
                multiHeading7EditText.setText(jobject.getString("header7"));
            }
            // An unknown job_period leaves the radio group as it was; getJobPeriod falls back to
            // permanent if nothing is checked.
            if(HelperMethod.isNull(jobject, "job_period")){
                String jobPeriod = jobject.getString("job_period");
                switch (jobPeriod){
                    case "permanent":
                        rgJobPeriod.check(R.id.rbPermanent);
                        break;

                    case "temporary":
                        rgJobPeriod.check(R.id.rbTemporary);
                        break;

                    case "ondemand":
                        rgJobPeriod.check(R.id.rbOnDemand);
                        break;
                }
            }


            // Because job_experience is handled after this, checking a non-experienced option
            // below can run the initUI listener, which hides the bar and moves its pins to 0 and
            // 15.
            if(jobject.has("header5") && jobject.has("header6")){
                updateExperience(jobject.getInt("header5"), jobject.getInt("header6"));
            }


            // check() runs the initUI listener when the checked button changes, and that listener
            // sets its own visibility, so the INVISIBLE set here may be replaced by GONE.
            if(HelperMethod.isNull(jobject, "job_experience")){
                String jobExperience = jobject.getString("job_experience");
                switch (jobExperience){
                    case "experienced":
                        rangeBarExp.setVisibility(View.VISIBLE);
                        rgExperience.check(R.id.rbExperienced);
                        break;

                    case "any":
                        rangeBarExp.setVisibility(View.INVISIBLE);
                        rgExperience.check(R.id.rbAny);
                        break;

                    case "fresher":
                        rangeBarExp.setVisibility(View.INVISIBLE);
                        rgExperience.check(R.id.rbFresher);
                        break;

                    case "intern":
                        rangeBarExp.setVisibility(View.INVISIBLE);
                        rgExperience.check(R.id.rbIntern);
                        break;
                }
            }

            // Salary comes in as strings and is parsed in updateSalary, which also handles the
            // -1/-1 case.
            if (jobject.has("header8") && jobject.has("header9")) {
                updateSalary(jobject.getString("header8"), jobject.getString("header9"));
            }
            if (HelperMethod.isNull(jobject, "duration")) {
                duration = jobject.getInt("duration");
            }
            if (HelperMethod.isNull(jobject, "calling_start_after_mins")) {
                etStartCallingAfter.setText(jobject.getString("calling_start_after_mins"));
            }
            if (HelperMethod.isNull(jobject, "queue_limit")) {
                etQueueLimit.setText(jobject.getString("queue_limit"));
            }

            // The stored notice period is a number; HelperMethod maps it to a spinner position.
            if(jobject.has("notice_period")){
                int noticePeriod = jobject.getInt("notice_period");
                noticePeriodSpinner.setSelection(HelperMethod.getNoticePeriodIndex(noticePeriod));
            }

            if(HelperMethod.isNull(jobject, "enquiry_number")){
                etEnquiryNo.setText(jobject.getString("enquiry_number"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the user's profile for the domain list. A reply with a domain key resets
     * selectedDomains to empty; the domain card is shown only when at least one domain came back,
     * and stays hidden on error or without the key.
     */
    void fetchUser() {

        API.getUser(this, String.valueOf(new User().sharedUser(getApplicationContext()).userId), (result, error) -> {
            if(error==null){
                JSONObject jObject = (JSONObject)result;
                try {
                    if(jObject.has("domain")){
                        JSONArray domainArray = jObject.getJSONArray("domain");
                        domainList = new ArrayList<>();
                        selectedDomains = new ArrayList<>();
                        for (int i=0; i<domainArray.length(); i++) {
                            domainList.add(domainArray.getString(i));
                        }

                        if(domainList.size()>0){
                            domainCard.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows domainList as a multi-choice dialog with the current selections pre-checked.
     * selectedDomains changes on every tap, not on OK; OK only refreshes the label, showing the
     * select text when nothing is chosen and the joined names otherwise.
     */
    void showDomainList(){
        List<Boolean> booleanList = new ArrayList<>();
        for (String str:
             domainList) {
            if(selectedDomains.contains(str)){
                booleanList.add(true);
            }else{
                booleanList.add(false);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Available Domains");
        CharSequence[] charSequences = new CharSequence[domainList.size()];
        charSequences = domainList.toArray(charSequences);
        // The dialog gets a primitive array built from booleanList, one flag per domain in the
        // same order.
        boolean[] boolArray= HelperMethod.toPrimitiveArray(booleanList);
        builder.setMultiChoiceItems(charSequences, boolArray, (dialog, which, isChecked) -> {
            boolArray[which] = isChecked;
            if(isChecked){
                selectedDomains.add(domainList.get(which));
            }else {
                // remove(Object) drops only the first equal entry; contains covers the case where
                // the domain was never added.
                if(selectedDomains.contains(domainList.get(which))){
                    selectedDomains.remove(domainList.get(which));
                }
            }
        });

        builder.setPositiveButton("OK", (dialog, which) -> {
            if(selectedDomains.size()==0){
                selectDomainTextView.setText(getString(R.string.select));
            }else {
                String str = HelperMethod.convertArrayToString(selectedDomains);
                selectDomainTextView.setText(str);
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Stores the bounds as given, -1 included, and moves the pins; either bound at -1 sets pins 0
     * and 15 while header5 and header6 keep the -1.
     */
    void updateExperience(int minValue, int maxValue) {
        header5 = minValue;
        header6 = maxValue;

        if (minValue == -1 || maxValue == -1) {
            rangeBarExp.setRangePinsByValue(0, 15);
        }else{
            rangeBarExp.setRangePinsByValue(minValue, maxValue);
        }
    }


    /**
     * Maps stored salary amounts back to pin indexes. Only both at -1 counts as unset here, unlike
     * updateExperience where either suffices. Otherwise the amounts are kept as given, divided by
     * 1000 and looked up in intArraySalaryInMonths; an amount not in the table falls back to index
     * 0. For example "25000" becomes 25 and selects the index holding 25.
     */
    void updateSalary(String minValue, String maxValue) {
        long minSal = Long.parseLong(minValue);
        long maxSal = Long.parseLong(maxValue);

        if (minSal == -1 && maxSal == -1) {
            rangeBarSal.setRangePinsByValue(0, 15);
            header8 = -1;
            header9 = -1;
        } else {
            header8 = Integer.parseInt(minValue);
            header9 = Integer.parseInt(maxValue);

            minSal = minSal / 1000;
            maxSal = maxSal / 1000;

            int minIndex = 0, maxIndex = 0;
            for (int i = 0; i < Constants.intArraySalaryInMonths.length; i++) {
                if (minSal == Constants.intArraySalaryInMonths[i]) {
                    minIndex = i;
                    break;
                }
            }

            for (int i = 0; i < Constants.intArraySalaryInMonths.length; i++) {
                if (maxSal == Constants.intArraySalaryInMonths[i]) {
                    maxIndex = i;
                    break;
                }
            }

            rangeBarSal.setRangePinsByValue(minIndex, maxIndex);
        }
    }

    /**
     * Turns a pipe-separated location string into chips: "A|B" is split and set as two chips,
     * while a single "A" gets a trailing '|' so the terminator makes it a chip. After a list is
     * set, the keyboard is toggled twice.
     */
    void updateChipsFromString(String str) {
        if (str.contains("|")) {
            String[] arrayDatas = str.split("\\|");
            List<String> dataList = new ArrayList<>();
            for (String strr : arrayDatas) {
                dataList.add(strr);
            }
            multiHeading2EditText.setText(dataList);

            showSoftKeyboard(multiHeading2EditText, true);
            showSoftKeyboard(multiHeading2EditText, false);
        } else {
            multiHeading2EditText.setText(str + "|");
        }


    }


    /**
     * Focuses the view and toggles the soft keyboard; both branches make the same toggle call, so
     * each call flips the keyboard's current state whatever open says.
     */
    public void showSoftKeyboard(View view, boolean open) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        view.requestFocus();
        if (open) {
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        } else {
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }

    }

    /**
     * Requests skill suggestions for the typed token, sending the country code, the session type,
     * the current data_type and a source language from the saved language setting, en by default.
     * On respCode 1 the adapter is refilled with the returned tokens and filtered against the
     * trimmed token, with the field as listener so the dropdown opens under it; any other code
     * shows the server's message.
     */
    void getSearchSuggestionsSkills(String textEntered) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("country", HelperMethod.getCountryCode(this));
            jsonObject.put("location", "");
            jsonObject.put("tab", "");
            jsonObject.put("type", type);
            jsonObject.put("data_type", data_type);
            jsonObject.put("q", textEntered);

            String language = HelperMethod.getFromSharedPreference(mContext, "language");
            if (language != "") {
                jsonObject.put("source", HelperMethod.getLanguageCode(language));
            } else {
                jsonObject.put("source", "en");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        API.getSearchSuggestion(this, jsonObject, (result, anError) -> {

            // A call that returns no result is dropped without any message, and no dropdown
            // appears.
            if(result!=null){
                JSONObject jsonObject1 = (JSONObject)result;
                try {
                    int respCode = jsonObject1.getInt("respCode");

                    if (respCode == 1) {
                        JSONArray jsonArray = jsonObject1.getJSONArray("token");
                        arrayAdapterSkillsNew.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String eachObject = jsonArray.getString(i);
                            arrayAdapterSkillsNew.add(eachObject);
                        }
                        arrayAdapterSkillsNew.getFilter().filter(textEntered.trim(), multiHeading1EditText);
                    } else {
                        HelperMethod.showGeneralAlert("Failed!", jsonObject1.getString("response"), mContext);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });

        // The adapter starts from skillsArrayNew. Each successful reply replaces the adapter's
        // entries (a copy of the list once the field has filtered) and filters them again.
        arrayAdapterSkillsNew = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, skillsArrayNew);
        multiHeading1EditText.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        multiHeading1EditText.setAdapter(arrayAdapterSkillsNew);
    }

    /**
     * Same request as the skills lookup, called by its watcher after it sets data_type to title;
     * results refill the designation adapter under multiHeading3EditText.
     */
    void getSearchSuggestionsDesignation(String textEntered) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("country", HelperMethod.getCountryCode(this));
            jsonObject.put("location", "");
            jsonObject.put("tab", "");
            jsonObject.put("type", type);
            jsonObject.put("data_type", data_type);
            jsonObject.put("q", textEntered);

            String language = HelperMethod.getFromSharedPreference(mContext, "language");
            if (language != "") {
                jsonObject.put("source", HelperMethod.getLanguageCode(language));
            } else {
                jsonObject.put("source", "en");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        API.getSearchSuggestion(this, jsonObject, (result, anError) -> {
            if(result!=null){

                JSONObject jsonObject1 = (JSONObject)result;
                try {
                    int respCode = jsonObject1.getInt("respCode");
                    if (respCode == 1) {
                        JSONArray jsonArray = jsonObject1.getJSONArray("token");
                        arrayAdapterDesignationNew.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String eachObject = jsonArray.getString(i);
                            arrayAdapterDesignationNew.add(eachObject);
                        }
                        arrayAdapterDesignationNew.getFilter().filter(textEntered.trim(), multiHeading3EditText);

                    } else {
                        HelperMethod.showGeneralAlert("Failed!", jsonObject1.getString("response"), mContext);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Same pattern as the skills adapter: the callback refills this adapter after it is
        // built and filters it again.
        arrayAdapterDesignationNew = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, designationArrayNew);
        multiHeading3EditText.setAdapter(arrayAdapterDesignationNew);
        multiHeading3EditText.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
    }

    /**
     * Maps the checked button to the server's job_period word, returning permanent when nothing
     * else is checked; plotData maps the same three words back.
     */
    public String getJobPeriod() {
        String job_period = "permanent";
        switch (rgJobPeriod.getCheckedRadioButtonId()) {
            case R.id.rbTemporary:
                job_period = "temporary";
                break;

            case R.id.rbOnDemand:
                job_period = "ondemand";
                break;
        }
        return job_period;
    }

    /**
     * Same mapping for job_experience, defaulting to experienced.
     */
    public String getJobExperience() {
        String job_experience = "experienced";
        switch (rgExperience.getCheckedRadioButtonId()) {
            case R.id.rbIntern:
                job_experience = "intern";
                break;

            case R.id.rbFresher:
                job_experience = "fresher";
                break;

            case R.id.rbAny:
                job_experience = "any";
                break;
        }
        return job_experience;
    }


    /**
     * Builds a reverse-geocoding request for the coordinates and runs it on getAddressFromLatLng,
     * which fills the location field. The base address can be replaced through the app.geocode_url
     * system property, and the key parameter carries the configured maps key.
     */
    private void getCompleteAddressString(double LATITUDE, double LONGITUDE) {

        String latlng = "latlng=" + LATITUDE + "," + LONGITUDE;
        String key = "&key=" + myApp.maps_api_key;

        String url = System.getProperty("app.geocode_url", "https://maps.googleapis.com/") + "maps/api/geocode/json?" + latlng + key;
        new getAddressFromLatLng(url).execute();
    }

    /**
     * Opens the image picker once storage read permission is granted. Without it, the call only
     * requests read and write permission with code 1 and opens no picker; the picker result also
     * comes back under request code 1.
     */
    void openGallery() {
        try {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            } else {

                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                intent.setType("image/*");
                intent.putExtra("return-data", true);
                startActivityForResult(intent, 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Request code for ListIndustry, and the current industry choices passed to it and updated
     * from its result or from plotData.
     */
    final int RESULT_CODE_INDUSTRY = 299;
    List<String> industries = new ArrayList<>();

    /**
     * Routes results by request code and ignores anything not RESULT_OK, so cancelling the picker,
     * crop, payment or participant screens changes nothing. The image chain runs gallery (1) or
     * camera bitmap (2), then crop (11111), then upload. 5051 and 5055 rerun the start flow after
     * buying a plan or clearing dues, and 5052 and 5056 rerun the schedule flow, repeating
     * validation and every dialog.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK)
            return;

        if (requestCode == 1) {
            // Hand the picked image over to the crop screen
            Intent cropIntent = new Intent(GoOnlineActivity.this, CropActivity.class);
            cropIntent.putExtra("uri", data.getData().toString());
            cropIntent.putExtra("isBitmap", false);
            startActivityForResult(cropIntent, 11111);

        } else if (requestCode == 2) {
            // The camera thumbnail comes as a Bitmap extra; it is written as JPEG at quality 100
            // to the private file bitmap.png, and the crop screen is told to read that file
            // instead of a URI.
            Bitmap bitmap = (Bitmap) data.getExtras().get("data");
            FileOutputStream outputStream = null;
            try {
                outputStream = openFileOutput("bitmap.png", MODE_PRIVATE);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);


                outputStream.close();
                // The bitmap is recycled only after it is written, so it can't be used after this
                // point.
                bitmap.recycle();
                Intent cropIntent = new Intent(GoOnlineActivity.this, CropActivity.class);
                cropIntent.putExtra("image", "bitmap.png");
                cropIntent.putExtra("isBitmap", true);
                startActivityForResult(cropIntent, 11111);
            } catch (Exception ei) {
                ei.printStackTrace();
            }

        } else if (requestCode == 11111) {
            // The crop screen returns a file name under HelperMethod.DEFAULT_PATH, which is
            // uploaded as is.
            String imageName = (String) data.getExtras().get("image");

            File fName = new File(HelperMethod.DEFAULT_PATH, imageName);
            uploadWithTransferUtility(fName);
        }else if(requestCode == 5051 || requestCode == 5055){
            prepareDataStartPressed();
        }else if(requestCode == 5052 || requestCode == 5056){
            prepareDataScheduledPressed();
        }else if (requestCode == REQUEST_CODE_PARTICIPANTS) {
            // A missing extra keeps the previous participant list; a malformed one is logged and
            // also keeps it, since the assignment never happens.
            if (data.hasExtra("is_calling_enabled")) {
                String is_calling_enabled = data.getStringExtra("is_calling_enabled");
                try {
                    is_calling_enabled_List = new JSONArray(is_calling_enabled);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }else if(requestCode == RESULT_CODE_INDUSTRY){
            // The industry screen returns a single string; the field shows it as is, while
            // industries is rebuilt from its parsed entries and replaced only when at least one
            // entry is found.
            String str = data.getStringExtra("data");
            multiHeading4EditText.setText(str);
            List<String> stringList = HelperMethod.convertStringToList(str);
            if(stringList.size()>0 ){
                industries.clear();
            }
            for (String str1:stringList) {
                industries.add(str1);
            }
        }
    }

    /**
     * Uploads the cropped image to S3 under the bucket and folder, with the file name as key; each
     * call builds a new TransferUtility from the upload keys. thumbnailName is set before the
     * transfer ends, so the payload carries it whatever the outcome, while thumbnailUrl is set
     * only on COMPLETED.
     */
    void uploadWithTransferUtility(File fName) {

        Util util = new Util(uploadKey1, uploadKey2);
        transferUtility = util.getTransferUtility(this.getApplicationContext());

        thumbnailName = fName.getName();
        hud.show("upload started...");
        TransferObserver uploadObserver =
                transferUtility.upload(s3Bucket + "/" + s3Folder, thumbnailName, fName);

// Attach a listener to the observer to get state update and progress notifications
        uploadObserver.setTransferListener(new TransferListener() {

            @Override
            public void onStateChanged(int id, TransferState state) {
                // On completion the thumbnail loads from the object URL and the upload button is
                // hidden; only the FAILED branch shows it again.
                if (TransferState.COMPLETED == state) {
                    // Handle a completed upload.
                    thumbnailUrl = Util.objectUrl(s3Bucket) + s3Folder + "/" + fName.getName();
                    Glide.with(getApplicationContext()).load(thumbnailUrl).thumbnail(0.5f).into(thumbnailView);
                    hud.dismiss();
                    uploadButton.setVisibility(View.INVISIBLE);
                }

                if (TransferState.FAILED == state) {
                    hud.dismiss();
                    uploadButton.setVisibility(View.VISIBLE);
                    HelperMethod.showGeneralAlert("Error!", "Upload failed. Try again.", mContext);
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                // Progress as a whole percent: 512 of 2048 bytes gives 25. With bytesTotal 0 the
                // float division yields NaN, which casts to 0.
                float percentDonef = ((float) bytesCurrent / (float) bytesTotal) * 100;
                int percentDone = (int) percentDonef;

                Log.d("YourActivity", "ID:" + id + " bytesCurrent: " + bytesCurrent
                        + " bytesTotal: " + bytesTotal + " " + percentDone + "%");

                hud.show("Uploading - " + percentDone + "%");
            }

            // onError shows the message but neither dismisses the HUD nor restores the upload
            // button; the FAILED branch above does both.
            @Override
            public void onError(int id, Exception ex) {
                // Handle errors
                HelperMethod.showGeneralAlert("ERROR!", ex.getLocalizedMessage(), mContext);
                ex.printStackTrace();
            }

        });


    }


    /**
     * Validates a scheduled session in this order: title, location, designation, industry, calling
     * delay, queue limit (present and at least QUEUE_LIMIT_MIN), then at least one participant;
     * the first failure shows an alert and stops. It then refreshes the location string, rebuilds
     * originalList and opens the date picker.
     */
    void prepareDataScheduledPressed() {

        if (titleEditText.getText().length() == 0) {
            HelperMethod.showGeneralAlert("Attention!", "Title can't be empty.", mContext);
            return;
        }

        if (multiHeading2EditText.getText().toString().equals("")) {
            HelperMethod.showGeneralAlert("Attention!", "Location can't be empty.", mContext);
            return;
        }

        if (multiHeading3EditText.getText().toString().equals("")) {
            HelperMethod.showGeneralAlert("Attention!", "Designation can't be empty.", mContext);
            return;
        }

        if (multiHeading4EditText.getText().toString().equals("")) {
            HelperMethod.showGeneralAlert("Attention!", "Industry can't be empty.", mContext);
            return;
        }

        if (etStartCallingAfter.getText().toString().equals("")){
            HelperMethod.showGeneralAlert("Attention!", "Start Calling After Can't be Empty", mContext);
            return;
        }

        if (etQueueLimit.getText().toString().equals("")){
            HelperMethod.showGeneralAlert("Attention!", "Queue Limit Can't be Empty", mContext);
            return;
        }
        else if (Integer.parseInt(etQueueLimit.getText().toString()) < Constants.QUEUE_LIMIT_MIN){
           HelperMethod.showGeneralAlert("Attention!", "Queue Limit Can't be Less than 10", mContext);
           return;
        }

        // At least one participant is needed; for a single-member org getUsersList builds the list
        // automatically.
        if(is_calling_enabled_List.length() < 1){

            HelperMethod.showGeneralAlert("Attention!", "Kindly Add Participants. ", mContext);
            return;
        }

        hud.show("Please wait...");
        // convertChipsToString also sets locationsListWithPipe, which scheduleSession sends as
        // header2, so it must run before the payload is built. Chips A and B give originalList [A,
        // B]; a single chip gives one entry.
        String newString = convertChipsToString();

        originalList.clear();
        relativeList.clear();
        if (newString.contains("|")) {
            String[] newList = newString.split("\\|");
            for (String str : newList) {
                originalList.add(str);
            }
        } else {
            originalList.add(newString);
        }


        // The HUD closes here because the date, time and zone pickers come next; scheduleSession
        // shows it again while sending.
        hud.dismiss();
        schedulePressed();
    }

    /**
     * Same checks and location preparation as the scheduled path, for a session that starts now.
     * The HUD shown before the preference dialog stays up until the startPressed callback
     * dismisses it.
     */
    void prepareDataStartPressed() {

        if (multiHeading2EditText.getText().toString().equals("")) {
            HelperMethod.showGeneralAlert("Attention!", "Location can't be empty.", mContext);
            return;
        }

        if (titleEditText.getText().length() == 0) {
            HelperMethod.showGeneralAlert("Attention!", "Title can't be empty.", mContext);
            return;
        }

        if (multiHeading2EditText.getText().toString().equals("")) {
            HelperMethod.showGeneralAlert("Attention!", "Location can't be empty.", mContext);
            return;
        }

        if (multiHeading3EditText.getText().toString().equals("")) {
            HelperMethod.showGeneralAlert("Attention!", "Designation can't be empty.", mContext);
            return;
        }

        if (multiHeading4EditText.getText().toString().equals("")) {
            HelperMethod.showGeneralAlert("Attention!", "Industry can't be empty.", mContext);
            return;
        }

        if (etStartCallingAfter.getText().toString().equals("")){
            HelperMethod.showGeneralAlert("Attention!", "Start Calling After Can't be Empty", mContext);
            return;
        }

        if (etQueueLimit.getText().toString().equals("")){
            HelperMethod.showGeneralAlert("Attention!", "Queue Limit Can't be Empty", mContext);
            return;
        }
        else if (Integer.parseInt(etQueueLimit.getText().toString()) < Constants.QUEUE_LIMIT_MIN){
            HelperMethod.showGeneralAlert("Attention!", "Queue Limit Can't be Less than 10", mContext);
            return;
        }

        if(is_calling_enabled_List.length() < 1){

            HelperMethod.showGeneralAlert("Attention!", "Kindly Add Participants. ", mContext);
            return;
        }

        hud.show("Please wait...");
        String newString = convertChipsToString();

        originalList.clear();
        relativeList.clear();
        if (newString.contains("|")) {
            String[] newList = newString.split("\\|");
            for (String str : newList) {
                originalList.add(str);
            }
        } else {
            originalList.add(newString);
        }


        // A null date tells the preference dialog to start immediately instead of scheduling.
        showMatchMakingPreferences(null);
    }

    /**
     * Builds and sends the start-now request: a live_session_map of form values, ranges,
     * preferences and computed fields, plus user, session, device and app identifiers and the
     * participant list. The scheduled date and time are the current UTC moment, and was_scheduled
     * is false. One try covers every put, so a JSONException skips the fields after it while the
     * request below is still sent.
     */
    void startPressed() {
        JSONObject jsonObject = new JSONObject();

        User user = new User().sharedUser(getApplicationContext());

        try {

            JSONObject map = new JSONObject();

            map.put("title", titleEditText.getText().toString());
            map.put("description", descEditText.getText().toString());
            map.put("header1", HelperMethod.trimValues(multiHeading1EditText.getText().toString()));
            map.put("header2", locationsListWithPipe);
            map.put("lat_lng", coordinateListWithPipe);
            map.put("header3", HelperMethod.trimValues(multiHeading3EditText.getText().toString()));
            map.put("header4", HelperMethod.trimValues(multiHeading4EditText.getText().toString()));


            // header7 is sent as the raw comma text, unlike headers 1, 3 and 4, which pass through
            // HelperMethod.trimValues.
            String toPostHeader7 = multiHeading7EditText.getText().toString();
            if (toPostHeader7 != null) {
                map.put("header7", toPostHeader7);
            } else {
                map.put("header7", "");
            }
            // The 0..15 experience pair is sent as -1/-1, meaning no bound, and any other pair is
            // sent as is; salary bounds go out unchanged, -1 included.
            if (header5 == 0 && header6 == 15) {
                map.put("header5", -1);
                map.put("header6", -1);
            } else {
                map.put("header5", header5);
                map.put("header6", header6);
            }
            map.put("header8", header8);
            map.put("header9", header9);

            map.put("scheduled_date", AVIDate.getUTCDate("yyyy-MM-dd"));
            map.put("scheduled_datetime", AVIDate.getUTCDate("yyyy-MM-dd HH:mm:ss")); //yyyy-MM-dd HH:mm:ss
            map.put("image_name", thumbnailName);
            // The server-side queue cap is fixed at 100 and is separate from the user's
            // queue_limit.
            map.put("max_allowed_queue", 100);
            map.put("audience_type", Constants.AUDIENCE_TYPE);
            map.put("duration", duration);
            map.put("was_scheduled", false);
            map.put("country_code", HelperMethod.getCountryCode(mContext));
            // Job Period & job Experience
            map.put("job_period",getJobPeriod());
            map.put("job_experience",getJobExperience());

            //candidate calling from waiting room.
            map.put("calling_start_after_mins", Integer.parseInt(etStartCallingAfter.getText().toString().trim()));

            map.put("queue_limit", Integer.parseInt(etQueueLimit.getText().toString().trim()));

            //notice period
            map.put("notice_period", HelperMethod.getNoticePeriodValue(noticePeriodSpinner.getSelectedItem().toString()));

            // domain is left out when none are chosen or domains never loaded.
            if(selectedDomains!=null && selectedDomains.size()>0){
                map.put("domain", HelperMethod.convertArrayToString(selectedDomains));
            }

            // Each getBoolean needs its key, which setUpDefaultCandidatePrefs provides; the values
            // reflect taps in the preference dialog.
            map.put("is_location_check_on", candidatePrefs.getBoolean("is_location_check_on"));
            map.put("is_skill_check_on", candidatePrefs.getBoolean("is_skill_check_on"));
            map.put("is_industry_check_on", candidatePrefs.getBoolean("is_industry_check_on"));
            map.put("is_total_exp_check_on", candidatePrefs.getBoolean("is_total_exp_check_on"));
            map.put("is_notice_period_check_on", candidatePrefs.getBoolean("is_notice_period_check_on"));

            map.put("enquiry_number", etEnquiryNo.getText().toString().trim());

            jsonObject.put("user", user.userId);
            jsonObject.put("session_id", user.sessionId);
            jsonObject.put("device_id", HelperMethod.getAndroidId(getApplicationContext()));
            jsonObject.put("app_id", Constants.APP_ID);
            jsonObject.put("live_session_map", map);
            jsonObject.put("participant_list", is_calling_enabled_List);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // On Success the new live_id opens CurrentSessionActivity and this screen closes. respCode
        // -3 offers plans, and -4 offers to clear dues with amount defaulting to 0 and currency to
        // INR; both return through onActivityResult with 5051 or 5055 to retry. Any other reply
        // shows the server's message.
        API.registerLiveSession(this, jsonObject, (result, anError) -> {
            hud.dismiss();
            if(result!=null){
                JSONObject jsonObject1 = (JSONObject)result;
                try {
                    if (jsonObject1.getString("response").equalsIgnoreCase("Success")) {
                        HelperMethod.showToast("Session Created Successfully", getApplicationContext());
                        int liveId = jsonObject1.getInt("live_id");
                        Intent intent = new Intent(mContext, CurrentSessionActivity.class);
                        intent.putExtra("liveId", liveId);
                        startActivity(intent);
                        finish();
                    } else {
                        if(jsonObject1.getInt("respCode")==-3){
                            showBuyPackageAlert(jsonObject1.getString("response"), 5051);
                        }else if(jsonObject1.getInt("respCode")==-4){
                            double amount = jsonObject1.has("amount") ? jsonObject1.getDouble("amount"):0;
                            String currency = jsonObject1.has("currency") ? jsonObject1.getString("currency"):"INR";
                            showClearDueAlert(jsonObject1.getString("response"), amount, currency, 5055);
                        }else{
                            HelperMethod.showGeneralAlert("Attention!", jsonObject1.getString("response"), mContext);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Deletes a tapped chip from the field's text; a null chip or a missing tokenizer does
     * nothing.
     */
    private void removeChip(Chip chip) {
        if (chip == null) return;
        if (multiHeading2EditText.getChipTokenizer() == null) return;
        multiHeading2EditText.getChipTokenizer().deleteChip(chip, multiHeading2EditText.getText());
    }

    /**
     * Joins chip texts with '|' in field order: chips A and B give "A|B", and no chips give an
     * empty string. It also stores the result in locationsListWithPipe, the header2 value both
     * payload builders send.
     */
    String convertChipsToString() {
        String convertedString = "";
        List<Chip> chips = multiHeading2EditText.getAllChips();
        for (Chip c : chips) {
            if (convertedString.equals("")) {
                convertedString = c.toString();
            } else {
                convertedString = convertedString + "|" + c.toString();
            }
        }
        locationsListWithPipe = convertedString;
        return convertedString;
    }

    /**
     * Scheduling is a chain of dialogs, each started from the previous one's callback: date, time,
     * time zone, then the UTC conversion and the preference dialog.
     */
    void schedulePressed() {
        showDatePicker();
    }

    /**
     * Opens on today's date and stores the picked date in scheduleDate as the year followed by a
     * two-digit month and day.
     */
    void showDatePicker() {

        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                (view, year1, monthOfYear, dayOfMonth) -> {
                    // The picker's month starts at 0, so 1 is added before padding; month index 2
                    // and day 7 give "0307" after the year.
                    monthOfYear += 1;
                    String tempOfMonth = String.valueOf(monthOfYear);
                    String tempOfDay = String.valueOf(dayOfMonth);
                    scheduleDate = year1 + (monthOfYear < 10 ? "0" + monthOfYear : tempOfMonth) + (dayOfMonth < 10 ? "0" + dayOfMonth : tempOfDay);
                    showTimePicker();
                }, year, month, day);
        datePickerDialog.show();

    }

    void showTimePicker() {
        final Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        TimePickerDialog timePickerDialog = new TimePickerDialog(this,
                (view, hourOfDay, minute1) -> {
                    String tempOfHour = String.valueOf(hourOfDay);
                    String tempOfMinute = String.valueOf(minute1);
                    // Time is kept as HH:mm:00 in 24-hour form; hour 9 and minute 5 give
                    // "09:05:00".
                    scheduleTime = (hourOfDay < 10 ? "0" + hourOfDay : tempOfHour) + ":" + (minute1 < 10 ? "0" + minute1 : tempOfMinute) + ":00";
                    showTimeZones();

                }, hour, minute, true);
        timePickerDialog.show();
    }

    /**
     * Preselects the current timeZone by case-insensitive match, falling back to the first ID,
     * which then becomes timeZone. Tapping an item sets timeZone at once, and OK continues to the
     * UTC conversion; dismissing without OK ends the chain but keeps any zone already tapped.
     */
    void showTimeZones() {
        int selectedIndx = 0;
        int n = timeZones.size();
        for (int i = 0; i < n; i++) {
            if (timeZones.get(i).equalsIgnoreCase(timeZone)) {
                selectedIndx = i;
                break;
            }
        }

        timeZone = timeZones.get(selectedIndx);
        CharSequence[] timeZoneArray = new CharSequence[n];
        timeZoneArray = timeZones.toArray(timeZoneArray);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Timezone");
        builder.setSingleChoiceItems(timeZoneArray, selectedIndx, (dialog, which) -> timeZone = timeZones.get(which));

        builder.setPositiveButton("OK", (dialog, which) -> {

            convertDateTimeToUTCZone();
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Joins the picked date and time, reads them in the chosen zone and converts them to UTC with
     * AVIDate. scheduleDate becomes the UTC date part, which can differ from the picked day: 01:00
     * picked in a zone five and a half hours ahead of UTC becomes 19:30 on the previous day. The
     * UTC date-time then goes to the preference dialog.
     */
    void convertDateTimeToUTCZone() {
        String date = AVIDate.formatDate(scheduleDate, "yyyy-MM-dd");
        String newDate = date + " " + scheduleTime;
        String requiredDate = AVIDate.formatDateToUTC(newDate, "yyyy-MM-dd HH:mm:ss", timeZone);
        scheduleDate = AVIDate.formatDate(requiredDate, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd");

        showMatchMakingPreferences(requiredDate);
    }

    /**
     * Sends the same payload as startPressed with three differences: was_scheduled is true,
     * scheduled_date and scheduled_datetime are the UTC values from convertDateTimeToUTCZone, and
     * the chosen zone goes as timezone. Retries after buying a plan or clearing dues return as
     * 5052 and 5056.
     */
    void scheduleSession(String requiredDate) {
        hud.show("Please wait...");
        JSONObject jsonObject = new JSONObject();

        User user = new User().sharedUser(getApplicationContext());

        try {

            JSONObject map = new JSONObject();

            map.put("title", titleEditText.getText().toString());
            map.put("description", descEditText.getText().toString());
            map.put("header1", HelperMethod.trimValues(multiHeading1EditText.getText().toString()));
            map.put("header2", locationsListWithPipe);
            map.put("lat_lng", coordinateListWithPipe);
            map.put("header3", HelperMethod.trimValues(multiHeading3EditText.getText().toString()));
            map.put("header4", HelperMethod.trimValues(multiHeading4EditText.getText().toString()));


            String toPostHeader7 = multiHeading7EditText.getText().toString();
            if (toPostHeader7 != null) {
                map.put("header7", toPostHeader7);
            } else {
                map.put("header7", "");
            }
            // Same -1/-1 translation of the 0..15 experience pair as in startPressed.
            if (header5 == 0 && header6 == 15) {
                map.put("header5", -1);
                map.put("header6", -1);
            } else {
                map.put("header5", header5);
                map.put("header6", header6);
            }
            map.put("header8", header8);
            map.put("header9", header9);

            map.put("image_name", thumbnailName);
            map.put("max_allowed_queue", 100);
            map.put("duration", duration);
            map.put("was_scheduled", true);
            map.put("scheduled_date", scheduleDate);
            map.put("scheduled_datetime", requiredDate);
            map.put("timezone", timeZone);
            map.put("audience_type", Constants.AUDIENCE_TYPE);
            map.put("country_code", HelperMethod.getCountryCode(mContext));

            // Job Period & job Experience
            map.put("job_period",getJobPeriod());
            map.put("job_experience",getJobExperience());

            //candidate calling from waiting room.
            map.put("calling_start_after_mins", Integer.parseInt(etStartCallingAfter.getText().toString().trim()));

            map.put("queue_limit", Integer.parseInt(etQueueLimit.getText().toString().trim()));

            //notice period
            map.put("notice_period", HelperMethod.getNoticePeriodValue(noticePeriodSpinner.getSelectedItem().toString()));

            if(selectedDomains!=null && selectedDomains.size()>0){
                map.put("domain", HelperMethod.convertArrayToString(selectedDomains));
            }

            map.put("is_location_check_on", candidatePrefs.getBoolean("is_location_check_on"));
            map.put("is_skill_check_on", candidatePrefs.getBoolean("is_skill_check_on"));
            map.put("is_industry_check_on", candidatePrefs.getBoolean("is_industry_check_on"));
            map.put("is_total_exp_check_on", candidatePrefs.getBoolean("is_total_exp_check_on"));
            map.put("is_notice_period_check_on", candidatePrefs.getBoolean("is_notice_period_check_on"));

            map.put("enquiry_number", etEnquiryNo.getText().toString().trim());

            jsonObject.put("user", user.userId);
            jsonObject.put("session_id", user.sessionId);
            jsonObject.put("device_id", HelperMethod.getAndroidId(getApplicationContext()));
            jsonObject.put("app_id", Constants.APP_ID);
            jsonObject.put("live_session_map", map);
            jsonObject.put("participant_list", is_calling_enabled_List);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reply handling mirrors startPressed; the HUD shown at the start closes on any reply
        // before the result is checked.
        API.registerLiveSession(this, jsonObject, (result, anError) -> {
            hud.dismiss();
            if(result!=null){
                JSONObject jsonObject1 = (JSONObject)result;
                try {
                    if (jsonObject1.getString("response").equalsIgnoreCase("Success")) {
                        HelperMethod.showToast("Session Scheduled Successfully", getApplicationContext());
                        int liveId = jsonObject1.getInt("live_id");
                        Intent intent = new Intent(mContext, CurrentSessionActivity.class);
                        intent.putExtra("liveId", liveId);
                        startActivity(intent);
                        finish();
                    } else {
                        if(jsonObject1.getInt("respCode")==-3){
                            showBuyPackageAlert(jsonObject1.getString("response"), 5052);
                        }else if(jsonObject1.getInt("respCode")==-4){
                            double amount = jsonObject1.has("amount") ? jsonObject1.getDouble("amount"):0;
                            String currency = jsonObject1.has("currency") ? jsonObject1.getString("currency"):"INR";
                            showClearDueAlert(jsonObject1.getString("response"), amount, currency, 5056);
                        }else{
                            HelperMethod.showGeneralAlert("Attention!", jsonObject1.getString("response"), mContext);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Offers PlansActivity; the given code becomes its request code, so a RESULT_OK return reruns
     * the matching submit path in onActivityResult, and cancelling leaves the form as it is.
     */
    void showBuyPackageAlert(String msg, int resultCode){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Attention!");
        builder.setMessage(msg);
        builder.setCancelable(true);
        builder.setPositiveButton("Buy", (dialog, which) -> {
            Intent intent = new Intent(mContext, PlansActivity.class);
            startActivityForResult(intent, resultCode);
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Offers ClearDueActivity with the amount, currency and clear_dues payment type; its request
     * code routes a RESULT_OK return back into the start or schedule path.
     */
    void showClearDueAlert(String msg, double amount, String currency, int resultCode){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Attention!");
        builder.setMessage(msg);
        builder.setCancelable(true);
        builder.setPositiveButton("Pay", (dialog, which) -> {
            Intent intent = new Intent(mContext, ClearDueActivity.class);
            intent.putExtra("amount", amount);
            intent.putExtra("currency", currency);
            intent.putExtra("payment_type", "clear_dues");
            startActivityForResult(intent, resultCode);
        });


        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Fetches the list of filter files and, for each entry with a fileName, reads the stored copy
     * if one exists, or else downloads, stores and then reads it, so a file already stored under
     * that name is never downloaded again. The HUD closes and checkArrayAndPlotData runs right
     * after the loop, before downloads started here finish; each finished download refreshes the
     * list again through readFileAndUpdateArray.
     */
    void fetchDataFilters() {
        hud.show("Please wait...");


        API.getJsonDataFromUrl(API.urlToFetchVersion, mContext, (result, error) -> {
            filtersVersionArray = (JSONArray) result;
            if(filtersVersionArray!=null){

                JSONObject jsonObjectVersion = new JSONObject();
                for (int i = 0; i < filtersVersionArray.length(); i++) {

                    try {
                        jsonObjectVersion = filtersVersionArray.getJSONObject(i);
                        if (jsonObjectVersion.has("fileName")) {
                            String fileName = jsonObjectVersion.getString("fileName");
                            // filterType picks the parser in readFileAndUpdateArray; fileUrl is
                            // used only when no stored copy exists.
                            String filterType = jsonObjectVersion.getString("filterType");
                            String fileUrl = jsonObjectVersion.getString("fileUrl");

                            if (!HelperMethod.isFilePresent(mContext, fileName)) {
                                // Download the filter file, cache it locally, then load it
                                API.getJsonDataFromUrl(fileUrl, mContext, new OnResult() {
                                    @Override
                                    public void onResult(Object object, ANError error) {
                                        // A failed download stores nothing, so a later run of
                                        // fetchDataFilters tries again.
                                        if (object == null) return;
                                        HelperMethod.storeInFile(mContext, fileName, object.toString());
                                        readFileAndUpdateArray(filterType, fileName);
                                    }
                                });
                            } else {
                                readFileAndUpdateArray(filterType, fileName);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        hud.dismiss();
                    }
                }
                hud.dismiss();
                checkArrayAndPlotData();
            }else{
                HelperMethod.showGeneralAlert("Failed!", error.getMessage(), mContext);
                hud.dismiss();
            }
        });
    }

    /**
     * Loads a stored filter file into its array; only the education type is parsed, and other
     * types only trigger the refresh below. An empty file leaves filtersEducationArray as it was,
     * and invalid JSON is logged.
     */
    public void readFileAndUpdateArray(String filterType, String fileName) {
        try {
            switch (filterType) {
                case "education":
                    String education_data = HelperMethod.readFromFile(mContext, fileName);
                    if (education_data != "") {
                        filtersEducationArray = new JSONArray(education_data);
                    }
                    break;
                default:
                    break;
            }

            checkArrayAndPlotData();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds educationArray from the value field of each education entry, sorted in natural
     * String order, and notifies the adapter built over that same list. Entries without value are
     * skipped; with no education data the list keeps its contents and only the notification runs.
     */
    public void checkArrayAndPlotData() {

        if (filtersEducationArray != null) {
            educationArray.clear();
            for (int i = 0; i < filtersEducationArray.length(); i++) {

                try {
                    JSONObject jsonObject = filtersEducationArray.getJSONObject(i);
                    if (jsonObject.has("value")) {
                        educationArray.add(jsonObject.getString("value"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            Collections.sort(educationArray);
        }

        arrayAdapterEducation.notifyDataSetChanged();
    }

    /**
     * Reverse-geocodes on a background thread: doInBackground reads the whole response, joining
     * lines without separators, and extracts the first formatted address. onPostExecute then runs
     * on the UI thread, puts the address in the location field with a trailing '|' so it becomes a
     * chip, and closes the HUD.
     */
    private class getAddressFromLatLng extends AsyncTask<Void, Void, Void> {
        String urlString;
        String currentAddress;

        public getAddressFromLatLng(String urlString) {
            this.urlString = urlString;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                URL url = new URL(urlString);
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(url.openStream()));

                String inputLine;
                String result = "";
                while ((inputLine = in.readLine()) != null)
                    result = String.format("%s%s", result, inputLine);
                in.close();
                currentAddress = parseDataLocation(result);

            } catch (IOException e) {
                e.printStackTrace();
                hud.dismiss();
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            multiHeading2EditText.setText(currentAddress + "|");
            super.onPostExecute(aVoid);
            hud.dismiss();
        }

    }

    /**
     * Returns the first result's formatted_address when status is OK and results is non-empty,
     * otherwise an empty string; malformed JSON also returns empty.
     */
    String parseDataLocation(String data) {

        String formattedAddress = "";
        try {
            JSONObject jObject = new JSONObject(data);
            if (jObject.has("status")) {
                if (jObject.get("status").equals("OK")) {
                    JSONArray jsonArray = jObject.getJSONArray("results");
                    if (jsonArray.length() > 0) {

                        JSONObject jsonObjectOne = jsonArray.getJSONObject(0);
                        formattedAddress = jsonObjectOne.get("formatted_address").toString();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            hud.dismiss();
        }
        return formattedAddress;
    }

    /**
     * Forward-geocoding counterpart: reads the response for the given URL on a background thread
     * and hands it to parseData, which adds coordinates to relativeList.
     */
    private class getLatLngFromAddress extends AsyncTask<Void, Void, Void> {
        String urlString;
        String result;

        public getLatLngFromAddress(String urlString) {
            this.urlString = urlString;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                URL url = new URL(urlString);
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(url.openStream()));

                String inputLine;
                result = "";
                while ((inputLine = in.readLine()) != null)
                    result = String.format("%s%s", result, inputLine);

                in.close();

                parseData(result);

            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * For each result with geometry.location, appends "lat,lng" to relativeList, so lat 1.5 and
     * lng 2.5 give "1.5,2.5". relativeList is only cleared by the prepare methods, so pairs from
     * several calls accumulate.
     */
    void parseData(String data) {
        try {
            JSONObject main = new JSONObject(data);
            if (main.has("status"))
                if (main.get("status").equals("OK")) {

                    JSONArray jsonArray = main.getJSONArray("results");
                    if (jsonArray.length() > 0) {
                        String value = "";
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObjectOne = jsonArray.getJSONObject(i);

                            if (jsonObjectOne.has("geometry")) {
                                JSONObject geometryObject = jsonObjectOne.getJSONObject("geometry");
                                if (geometryObject.has("location")) {

                                    JSONObject locationObject = geometryObject.getJSONObject("location");
                                    String tmp = locationObject.get("lat").toString() + "," + locationObject.get("lng").toString();
                                    if (i == 0) {
                                        value = tmp;
                                    } else {
                                        value = value + "|" + tmp;
                                    }

                                    relativeList.add(tmp);
                                }
                            }
                            Log.d("", "");
                        }

                    }
                }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets all five flags false so every key the payload builders read exists; later dialogs only
     * overwrite single keys.
     */
    void setUpDefaultCandidatePrefs(){
        try {
            candidatePrefs.put("is_location_check_on",false);
            candidatePrefs.put("is_skill_check_on",false);
            candidatePrefs.put("is_industry_check_on",false);
            candidatePrefs.put("is_total_exp_check_on",false);
            candidatePrefs.put("is_notice_period_check_on",false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Last step before sending: each checked item turns on one candidate filter, and OK schedules
     * when a UTC date-time was passed or starts now when it is null. The dialog can't be dismissed
     * without OK. Checkboxes always open unchecked, but candidatePrefs keeps flags from an earlier
     * showing, so after a retry an untouched item keeps its previous value.
     */
    void showMatchMakingPreferences(String scheduledDateTime){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Allow Candidates Only With Specified...");
        builder.setCancelable(false);
        CharSequence[] charSequences = new CharSequence[]{"Location/Willing to relocate", "Skills", "Industry","Experience","Notice Period"};
        boolean[] selectedOptions = new boolean[charSequences.length];
        builder.setMultiChoiceItems(charSequences, selectedOptions, (dialogInterface, index, isChecked) -> {

            // Item positions map to keys in the order of the labels above, so adding or reordering
            // a label needs a matching case here.
            switch (index){
                case 0:
                    try {
                        candidatePrefs.put("is_location_check_on",isChecked);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                case 1:
                    try {
                        candidatePrefs.put("is_skill_check_on",isChecked);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                case 2:
                    try {
                        candidatePrefs.put("is_industry_check_on",isChecked);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                case 3:
                    try {
                        candidatePrefs.put("is_total_exp_check_on",isChecked);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 4:
                    try {
                        candidatePrefs.put("is_notice_period_check_on",isChecked);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }

        });

        builder.setPositiveButton("OK", (dialog, which) -> {
            if(scheduledDateTime!=null) {
                scheduleSession(scheduledDateTime);
            }else{
                startPressed();
            }

        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
