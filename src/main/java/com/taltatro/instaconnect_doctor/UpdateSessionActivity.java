/*
 * Edits an existing session posting. The session arrives as JSON in the "json" intent extra, its
 * fields are written into the form, and the edited form is sent back through API.updateSession.
 * While the screen is open, each keystroke can fetch skill and designation suggestions, education
 * filters load from cached or downloaded files, and a cropped thumbnail can be uploaded to S3.
 * Saving follows a fixed order: prepareData validates and geocodes each location chip, the joined
 * coordinates are stored, the preferences dialog opens, and its OK button calls
 * updateSessionPressed. The header fields, industries, thumbnailName, the two pipe strings and
 * candidatePrefs carry state between these steps.
 */
package com.taltatro.instaconnect_doctor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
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
import android.widget.Spinner;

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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateSessionActivity extends AppCompatActivity {

    EditText titleEditText, descEditText, etStartCallingAfter, etQueueLimit, etEnquiryNo, multiHeading4EditText;
    ImageView thumbnailView;
    TransferUtility transferUtility;
    Context mContext;
    Button uploadButton;
    HUD hud;
    MyApplication myApp;
    /**
     * onCreate copies the S3 upload settings from MyApplication. thumbnailName starts as the
     * session's image_name and becomes the uploaded file's name after a new upload.
     * updateSessionPressed sends thumbnailName, while thumbnailUrl only feeds the preview.
     */
    String thumbnailUrl = "", thumbnailName = "", uploadKey1 = "", uploadKey2 = "", s3Bucket = "", s3Folder = "";
    LinearLayout noticePeriodLL;
    Spinner noticePeriodSpinner;

    /**
     * Holds the session being edited and stays empty when no "json" extra arrives. Its live_id
     * identifies the session in the update request.
     */
    JSONObject liveSession = new JSONObject();

    /**
     * The skills and designation watchers set this just before each suggestion request, and the
     * request sends it as data_type, so it names whichever field was typed in last.
     */
    String data_type = "";
    String type = "session";

    MultiAutoCompleteTextView multiHeading1EditText, multiHeading3EditText, multiHeading7EditText;
    NachoTextView multiHeading2EditText;

    ArrayAdapter<String> arrayAdapterSkillsNew, arrayAdapterDesignationNew, arrayAdapterEducation, arrayAdapterIndustryNew;
    List<String> skillsArrayNew = new ArrayList<>();
    /**
     * Both are rebuilt during saving: locationsListWithPipe by convertChipsToString, and
     * coordinateListWithPipe by joining relativeList, giving for example "lat1,lng1|lat2,lng2" for
     * two chips.
     */
    String locationsListWithPipe = "", coordinateListWithPipe = "";
    List<String> designationArrayNew = new ArrayList<>();
    List<String> industryArrayNew = new ArrayList<>();

    JSONArray filtersVersionArray, filtersEducationArray;
    List<String> educationArray = new ArrayList<>();

    RangeBar rangeBarExp, rangeBarSal;
    /**
     * Experience bounds in years (header5, header6) and salary bounds (header8, header9). A value
     * of -1 on both ends means no range was chosen. The range-bar listeners, updateExperience and
     * updateSalary write them, and updateSessionPressed sends them.
     */
    int header5 = -1;
    int header6 = -1;
    int header8 = -1;
    int header9 = -1;

    /**
     * originalList holds one address per location chip. relativeList collects the "lat,lng"
     * strings that the background geocode tasks append through parseData.
     */
    List<String> originalList = new ArrayList<>();
    List<String> relativeList = new ArrayList<>();

    /**
     * The form cannot edit this. It keeps the default unless the session JSON has a duration, and
     * it is sent back unchanged.
     */
    int duration = Constants.DURATION_DEFAULT;

    RadioButton rbPermanent, rbTemporary, rbOnDemand, rbExperienced, rbIntern, rbFresher, rbAny;
    RadioGroup rgJobPeriod, rgExperience;

    /**
     * Holds the five boolean match flags sent with the update. setUpDefaultCandidatePrefs puts
     * every key as false so the getBoolean calls in updateSessionPressed find each one, and the
     * preferences dialog overwrites them.
     */
    JSONObject candidatePrefs = new JSONObject();

    /**
     * Industry names chosen so far. They are passed to ListIndustry in toString form, such as "[A,
     * B]", and replaced by its result.
     */
    List<String> industries = new ArrayList<>();

    /**
     * Request code for the industry picker, matched in onActivityResult next to the image request
     * codes 1, 2 and 11111.
     */
    final int RESULT_CODE_INDUSTRY = 299;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The bucket, folder and both keys are read here, before any upload can start from the
        // thumbnail button.
        myApp = (MyApplication) getApplicationContext();

        s3Folder = myApp.folder;
        s3Bucket = myApp.s3Bucket;
        uploadKey1 = myApp.uploadKey1;
        uploadKey2 = myApp.uploadKey2;


        mContext = this;


        // initUI must run before plotData because plotData writes into the views that initUI looks
        // up and relies on the listeners it attaches. initUI also starts the filter download.
        initUI();


        // Without this extra the form stays blank and liveSession stays empty. A malformed JSON
        // string is only logged, and plotData is skipped.
        if (getIntent().getStringExtra("json") != null) {
            try {
                liveSession = new JSONObject(getIntent().getStringExtra("json"));
                plotData();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // This runs after plotData, so the match flags start false whatever the loaded session
        // held. Nothing in plotData reads or writes candidatePrefs.
        setUpDefaultCandidatePrefs();
    }


    /**
     * The up arrow closes the screen without saving. Every item is reported as handled by
     * returning true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return true;
    }


    /**
     * Looks up every view and attaches the listeners that keep header5 to header9 in step with the
     * range bars and the experience radio group. It also installs the numeric input filters and
     * starts fetchDataFilters. The radio-group listener set here also runs when plotData later
     * calls check() and the selection changes.
     */
    @SuppressLint("ClickableViewAccessibility")
    void initUI() {
        hud = new HUD(this);

        titleEditText = findViewById(R.id.titleEditText);
        descEditText = findViewById(R.id.descEditText);
        thumbnailView = findViewById(R.id.thumbnail);
        noticePeriodLL = findViewById(R.id.noticePeriodLL);
        noticePeriodSpinner = findViewById(R.id.noticePeriodSpinner);
        etEnquiryNo = findViewById(R.id.etEnquiryNo);

        uploadButton = findViewById(R.id.uploadThumbnailBtn);
        uploadButton.setOnClickListener(v -> openGallery());

        findViewById(R.id.cancelButton).setOnClickListener(v -> finish());
        // Update starts the chain of validation, geocoding, preferences dialog and update request.
        // Cancel discards all edits.
        findViewById(R.id.updateButton).setOnClickListener(v -> prepareData());

        multiHeading1EditText = findViewById(R.id.multiHeading1EditText);
        multiHeading1EditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Only the last comma-separated token is searched, and only when it is longer than
                // one character. For "java, py" the query is " py", with its leading space. Commas
                // alone are skipped because split drops trailing empty strings and would return no
                // token.
                String searchText = charSequence.toString();
                if (!searchText.equals(",")) {
                    String[] terms = searchText.split(",");
                    if (terms.length > 0 && terms[terms.length - 1].length() > 1) {
                        data_type = "skills";
                        getSearchSuggestionsSkills(terms[terms.length - 1]);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        multiHeading2EditText = findViewById(R.id.multiHeading2EditText);


        multiHeading2EditText.setAdapter(new PlaceAutoSuggestAdapter(getApplicationContext(), android.R.layout.simple_list_item_1));


        // Typing '|' ends a location chip. updateChipsFromString and convertChipsToString split
        // and join on the same character.
        multiHeading2EditText.addChipTerminator('|', 0);

        // Tapping a chip removes it from the field through removeChip.
        multiHeading2EditText.setOnChipClickListener((chip, motionEvent) -> removeChip(chip));


        // Each location chip is a ChipSpan drawn with the close icon. configureChip adds nothing
        // to the base configuration.
        multiHeading2EditText.setChipTokenizer(new SpanChipTokenizer<ChipSpan>(this, new ChipSpanChipCreator() {
            @Override
            public ChipSpan createChip(@NonNull Context context, @NonNull CharSequence text, Object data) {
                return new ChipSpan(context, text, ContextCompat.getDrawable(mContext, R.drawable.ic_close), data);
            }

            @Override
            public void configureChip(@NonNull ChipSpan chip, @NonNull ChipConfiguration chipConfiguration) {
                super.configureChip(chip, chipConfiguration);

            }
        }, ChipSpan.class));

        multiHeading3EditText = findViewById(R.id.multiHeading3EditText);
        multiHeading3EditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Uses the same last-token rule as the skills field, but tags the request "title"
                // and sends it to the designation suggestions.
                String searchText = charSequence.toString();
                if (!searchText.equals(",")) {
                    String[] terms = searchText.split(",");
                    if (terms.length > 0 && terms[terms.length - 1].length() > 1) {
                        data_type = "title";
                        getSearchSuggestionsDesignation(terms[terms.length - 1]);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        multiHeading4EditText = findViewById(R.id.multiHeading4EditText);
        // Industries are chosen on a separate screen rather than typed. The choice comes back in
        // onActivityResult under RESULT_CODE_INDUSTRY.
        multiHeading4EditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(UpdateSessionActivity.this, ListIndustry.class);
                intent.putExtra("industries", industries.toString());
                startActivityForResult(intent, RESULT_CODE_INDUSTRY);
            }
        });
        multiHeading7EditText = findViewById(R.id.multiHeading7EditText);

        // Starts the filter download before the radio groups and range bars are bound. Its
        // callbacks touch only the education field and the HUD.
        fetchDataFilters();


        rgJobPeriod = findViewById(R.id.rgJobPeriod);
        rbPermanent = findViewById(R.id.rbPermanent);
        rbTemporary = findViewById(R.id.rbTemporary);
        rbOnDemand = findViewById(R.id.rbOnDemand);

        rgExperience = findViewById(R.id.rgExperience);
        rbExperienced = findViewById(R.id.rbExperienced);
        rbIntern = findViewById(R.id.rbIntern);
        rbFresher = findViewById(R.id.rbFresher);
        rbAny = findViewById(R.id.rbAny);

        rangeBarExp = findViewById(R.id.rangeBarExp);
        rangeBarExp.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onTouchStarted(RangeBar rangeBar) {

            }

            @Override
            public void onTouchEnded(RangeBar rangeBar) {

            }

            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                                              String leftPinValue, String rightPinValue) {

                // Pin indexes map through Constants.intArrayExperienceInYrs, so header5 and
                // header6 hold year values, not bar positions.
                header5 = Constants.intArrayExperienceInYrs[leftPinIndex];
                header6 = Constants.intArrayExperienceInYrs[rightPinIndex];
            }
        });

        // Choosing intern, fresher or any hides the experience bar and clears both bounds to -1
        // through updateExperience. Choosing experienced only shows the bar and leaves the bounds
        // as they were.
        rgExperience.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            switch (checkedId) {
                case R.id.rbExperienced:
                    rangeBarExp.setVisibility(View.VISIBLE);
                    break;
                case R.id.rbIntern:
                case R.id.rbFresher:
                case R.id.rbAny:
                    rangeBarExp.setVisibility(View.GONE);
                    updateExperience(-1, -1);
                    break;
            }
        });

        rangeBarSal = findViewById(R.id.rangeBarSal);
        rangeBarSal.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onTouchStarted(RangeBar rangeBar) {

            }

            @Override
            public void onTouchEnded(RangeBar rangeBar) {

            }

            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                                              String leftPinValue, String rightPinValue) {
                // The salary table holds thousands, so a table entry of 25 gives a stored bound of
                // 25000.
                header8 = Constants.intArraySalaryInMonths[leftPinIndex] * 1000;
                header9 = Constants.intArraySalaryInMonths[rightPinIndex] * 1000;
            }
        });
        // Pin labels come from a parallel string table that uses the same indexes as
        // intArraySalaryInMonths.
        rangeBarSal.setPinTextListener((rangeBar, pinIndex) -> {
            return Constants.strArraySalaryInMonthsForPin[pinIndex];
        });


        etStartCallingAfter = findViewById(R.id.etStartCallingAfter);
        etQueueLimit = findViewById(R.id.etQueueLimit);

        // These filters limit what can be typed. prepareData still rejects a queue limit below
        // QUEUE_LIMIT_MIN on its own.
        etStartCallingAfter.setFilters(new InputFilter[]{new InputFilterMinMax(Constants.CALLING_AFTER_MIN, Constants.CALLING_AFTER_MAX)});
        etQueueLimit.setFilters(new InputFilter[]{new InputFilterMinMaxNew(Constants.QUEUE_LIMIT_MIN, Constants.QUEUE_LIMIT_MAX)});
    }


    /**
     * Stores both experience bounds exactly as passed and moves the bar. If either value is -1 the
     * pins reset to 0..15, so a call with (3, -1) stores 3 and -1 but shows the full range.
     */
    void updateExperience(int min, int max) {
        header5 = min;
        header6 = max;

        if (min != -1 && max != -1)
            rangeBarExp.setRangePinsByValue(min, max);
        else
            rangeBarExp.setRangePinsByValue(0, 15);
    }

    /**
     * Takes the salary amounts as decimal strings. Text that is not a number throws
     * NumberFormatException, which the JSONException handler in plotData does not catch.
     */
    void updateSalary(String min, String max) {

        long minLong = Long.parseLong(min);
        long maxLong = Long.parseLong(max);

        // Unless both amounts are -1, they are stored, divided by 1000 and looked up in the salary
        // table. For example, "25000" becomes 25, and if 25 sits at index 3 the pin index is 3. An
        // amount missing from the table leaves its index at 0.
        if (minLong != -1 || maxLong != -1) {
            header8 = Integer.parseInt(min);
            header9 = Integer.parseInt(max);

            minLong = minLong / 1000;
            maxLong = maxLong / 1000;

            int minIndex = 0, maxIndex = 0;

            for (int i = 0; i < Constants.intArraySalaryInMonths.length; i++) {
                if (minLong == Constants.intArraySalaryInMonths[i]) {
                    minIndex = i;
                    break;
                }
            }

            for (int i = 0; i < Constants.intArraySalaryInMonths.length; i++) {
                if (maxLong == Constants.intArraySalaryInMonths[i]) {
                    maxIndex = i;
                    break;
                }
            }

            // The bar is positioned with the indexes found above.
            rangeBarSal.setRangePinsByValue(minIndex, maxIndex);
        } else {
            // Both amounts are -1, so there is no salary range: the pins reset and both bounds are
            // set to -1.
            rangeBarSal.setRangePinsByValue(0, 15);

            header8 = -1;
            header9 = -1;
        }


    }

    /**
     * Sends the query with the country code, type and the current data_type. It then refills the
     * designation adapter from the "token" array in the response.
     */
    void getSearchSuggestionsDesignation(String query) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("country", HelperMethod.getCountryCode(this));
            jsonObject.put("location", "");
            jsonObject.put("tab", "");
            jsonObject.put("type", type);
            jsonObject.put("data_type", data_type);
            jsonObject.put("q", query);

            // The source language is the code for the saved "language" preference, falling back to
            // "en".
            String selectedLanguage = HelperMethod.getFromSharedPreference(mContext, "language");
            if (selectedLanguage != "")
                jsonObject.put("source", HelperMethod.getLanguageCode(selectedLanguage));
            else
                jsonObject.put("source", "en");
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // The callback reads arrayAdapterDesignationNew when it runs, not when the request is
        // sent. A respCode other than 1 shows the server's "response" text in an alert, and a null
        // result is ignored.
        API.getSearchSuggestion(this, jsonObject, (result, error) -> {
            if (result != null) {
                JSONObject jsonObject1 = (JSONObject) result;
                try {
                    if (jsonObject1.getInt("respCode") == 1) {
                        JSONArray jsonArray = jsonObject1.getJSONArray("token");
                        arrayAdapterDesignationNew.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String string = jsonArray.getString(i);
                            arrayAdapterDesignationNew.add(string);
                        }
                        // Passing the field as the filter listener lets it show the dropdown once
                        // filtering by the trimmed token finishes.
                        arrayAdapterDesignationNew.getFilter().filter(query.trim(), multiHeading3EditText);
                    } else {
                        HelperMethod.showGeneralAlert("Failed!", jsonObject1.getString("response"), mContext);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // The adapter starts from designationArrayNew. The response callback adds its entries
        // through the adapter, which holds a copy once the field has filtered, and filters again.
        arrayAdapterDesignationNew = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, designationArrayNew);
        multiHeading3EditText.setAdapter(arrayAdapterDesignationNew);
        multiHeading3EditText.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
    }

    /**
     * Maps the checked radio button to the period string the server expects. With nothing checked,
     * the id is -1 and "permanent" is returned.
     */
    public String getJobPeriod() {
        String period = "permanent";
        switch (rgJobPeriod.getCheckedRadioButtonId()) {
            case R.id.rbPermanent:
                period = "permanent";
                break;
            case R.id.rbTemporary:
                period = "temporary";
                break;
            case R.id.rbOnDemand:
                period = "ondemand";
                break;
        }

        return period;
    }

    /**
     * Maps the checked button to the experience string. With nothing checked it returns
     * "experienced", the same value the rbExperienced case gives.
     */
    public String getJobExperience() {
        String experience = "experienced";
        switch (rgExperience.getCheckedRadioButtonId()) {
            case R.id.rbExperienced:
                experience = "experienced";
                break;
            case R.id.rbIntern:
                experience = "intern";
                break;
            case R.id.rbFresher:
                experience = "fresher";
                break;
            case R.id.rbAny:
                experience = "any";
                break;
        }

        return experience;
    }

    /**
     * Downloads the filter manifest. For each entry with a fileName, it reads the cached file, or
     * downloads and caches the file first. Only "education" entries change anything, as
     * readFileAndUpdateArray shows.
     */
    void fetchDataFilters() {



        hud.show("Please wait...");

        API.getJsonDataFromUrl(API.urlToFetchVersion, mContext, (result, error) -> {
            // A null result means the manifest request failed, and the error's message is shown
            // instead.
            filtersVersionArray = (JSONArray) result;
            if (filtersVersionArray != null) {
                JSONObject mVersionJsonObject = new JSONObject();
                for (int i = 0; i < filtersVersionArray.length(); i++) {
                    try {
                        mVersionJsonObject = filtersVersionArray.getJSONObject(i);
                        if (mVersionJsonObject.has("fileName")) {
                            String fileName = mVersionJsonObject.getString("fileName");
                            String filterType = mVersionJsonObject.getString("filterType");
                            String fileUrl = mVersionJsonObject.getString("fileUrl");

                            // A file is downloaded only when no file of that name is cached. Once
                            // cached, its content is never fetched again here, so new content
                            // needs a new fileName in the manifest.
                            if (!HelperMethod.isFilePresent(mContext, fileName)) {
                                API.getJsonDataFromUrl(fileUrl, mContext, new OnResult() {
                                    @Override
                                    public void onResult(Object result1, ANError error) {
                                        // A failed download is dropped silently and leaves the
                                        // file uncached, so the next visit to this screen tries it
                                        // again.
                                        if (result1 == null) return;
                                        HelperMethod.storeInFile(mContext, fileName, result1.toString());
                                        readFileAndUpdateArray(filterType, fileName);
                                    }
                                });
                            } else {

                                readFileAndUpdateArray(filterType, fileName);
                            }
                        }
                    } catch (JSONException mE) {
                        mE.printStackTrace();
                        hud.dismiss();
                    }

                }
                // The HUD closes when the loop ends, which can be before downloads started inside
                // it finish. checkArrayAndPlotData runs here and again after each file is read, so
                // the education list appears whenever its data arrives.
                hud.dismiss();
                checkArrayAndPlotData();
            } else {
                HelperMethod.showGeneralAlert("Failed!", error.getMessage(), mContext);
                hud.dismiss();
            }
        });


    }


    /**
     * Parses the cached file into filtersEducationArray when the type is "education". Other types
     * leave every field as it was, though checkArrayAndPlotData still runs. A file that is not a
     * JSON array is only logged.
     */
    public void readFileAndUpdateArray(String type, String fileName) {
        try {
            switch (type) {
                case "education":
                    String fileContent = HelperMethod.readFromFile(mContext, fileName);
                    // An empty file keeps whatever education array was loaded before.
                    if (fileContent != "") {
                        filtersEducationArray = new JSONArray(fileContent);
                    }
                    break;
            }
            checkArrayAndPlotData();
        } catch (JSONException mE) {
            mE.printStackTrace();
        }
    }

    /**
     * Rebuilds the education suggestions from each entry's "value", skipping entries that have
     * none. It does nothing until filtersEducationArray is loaded. Clearing the list first keeps
     * repeated calls from duplicating entries, and each call installs a new adapter.
     */
    public void checkArrayAndPlotData() {
        if (filtersEducationArray != null) {
            JSONObject temp = new JSONObject();
            educationArray.clear();
            for (int i = 0; i < filtersEducationArray.length(); i++) {
                try {
                    temp = filtersEducationArray.getJSONObject(i);
                    if (temp.has("value"))
                        educationArray.add(temp.getString("value"));
                } catch (JSONException mE) {
                    mE.printStackTrace();
                }
            }
            // Sorting is by String.compareTo, so "B.Tech" comes before "b.sc" because upper case
            // sorts first.
            Collections.sort(educationArray);
            arrayAdapterEducation = new ArrayAdapter<String>(mContext, android.R.layout.simple_dropdown_item_1line, educationArray);
            multiHeading7EditText.setAdapter(arrayAdapterEducation);
            multiHeading7EditText.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        }
    }


    /**
     * Follows the same request, refill and filter steps as getSearchSuggestionsDesignation, but
     * for the skills field and arrayAdapterSkillsNew.
     */
    void getSearchSuggestionsSkills(String query) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("country", HelperMethod.getCountryCode(this));
            jsonObject.put("location", "");
            jsonObject.put("tab", "");
            jsonObject.put("type", type);
            jsonObject.put("data_type", data_type);
            jsonObject.put("q", query);

            String selectedLanguage = HelperMethod.getFromSharedPreference(mContext, "language");
            if (selectedLanguage != "")
                jsonObject.put("source", HelperMethod.getLanguageCode(selectedLanguage));
            else
                jsonObject.put("source", "en");
        } catch (JSONException e) {
            e.printStackTrace();
        }


        API.getSearchSuggestion(this, jsonObject, (result, error) -> {
            if (result != null) {
                JSONObject jsonObject1 = (JSONObject) result;
                try {
                    if (jsonObject1.getInt("respCode") == 1) {
                        JSONArray jsonArray = jsonObject1.getJSONArray("token");
                        arrayAdapterSkillsNew.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String string = jsonArray.getString(i);
                            arrayAdapterSkillsNew.add(string);
                        }
                        arrayAdapterSkillsNew.getFilter().filter(query.trim(), multiHeading1EditText);
                    } else {
                        HelperMethod.showGeneralAlert("Failed!", jsonObject1.getString("response"), mContext);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // The adapter starts from skillsArrayNew. Entries the response callback adds go through
        // the adapter, which is then filtered again.
        arrayAdapterSkillsNew = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, skillsArrayNew);
        multiHeading1EditText.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        multiHeading1EditText.setAdapter(arrayAdapterSkillsNew);
    }


    /**
     * Copies each key present in liveSession into its view or field. Absent keys leave the
     * defaults from initUI. Every getter shares one try block, so the first JSONException stops
     * all the keys after it from being applied.
     */
    void plotData() {

        try {
            if (liveSession.has("title"))
                titleEditText.setText(liveSession.getString("title"));

            if (liveSession.has("description"))
                descEditText.setText(liveSession.getString("description"));

            if (liveSession.has("header1"))
                multiHeading1EditText.setText(liveSession.getString("header1"));


            // An empty header2 adds no chips.
            if (liveSession.has("header2")) {
                String locs = liveSession.getString("header2");
                if (!locs.equals(""))
                    updateChipsFromString(locs);
            }


            if (liveSession.has("header3"))
                multiHeading3EditText.setText(liveSession.getString("header3"));


            // image_name is kept so an unchanged thumbnail goes back as the same name. The preview
            // loads myApp.cloudFront followed by that name.
            if (liveSession.has("image_name")) {
                thumbnailName = liveSession.getString("image_name");
                Glide.with(getApplicationContext()).load(myApp.cloudFront + thumbnailName).thumbnail(0.5f).placeholder(R.drawable.ic_profile_200).into(thumbnailView);
            }

            // The header4 text goes into the field unchanged, and its parsed list replaces
            // industries. An empty list keeps whatever industries already held.
            if (liveSession.has("header4")) {
                multiHeading4EditText.setText(liveSession.getString("header4"));

                List<String> list = HelperMethod.convertStringToList(liveSession.getString("header4"));
                if (list.size() > 0)
                    industries.clear();

                for (String string : list) {
                    industries.add(string);
                }

            }

            if (liveSession.has("header7"))
                multiHeading7EditText.setText(liveSession.getString("header7"));

            if (liveSession.has("job_period")) {
                String type = liveSession.getString("job_period");
                switch (type) {
                    case "ondemand":
                        rgJobPeriod.check(R.id.rbOnDemand);
                        break;
                    case "permanent":
                        rgJobPeriod.check(R.id.rbPermanent);
                        break;
                    case "temporary":
                        rgJobPeriod.check(R.id.rbTemporary);
                        break;
                }
            }


            // Both bounds must be present, and a lone header5 or header6 is ignored. This runs
            // before job_experience, so the check() calls below can still override it.
            if (liveSession.has("header5") && liveSession.has("header6")) {
                updateExperience(liveSession.getInt("header5"), liveSession.getInt("header6"));
            }

            // When check() changes the selection, the listener from initUI runs. For intern,
            // fresher and any it hides the bar (GONE) and resets header5 and header6 to -1,
            // replacing the bounds just loaded.
            if (liveSession.has("job_experience")) {
                String type = liveSession.getString("job_experience");
                switch (type) {
                    case "intern":
                        rangeBarExp.setVisibility(View.INVISIBLE);
                        rgExperience.check(R.id.rbIntern);
                        break;
                    case "fresher":
                        rangeBarExp.setVisibility(View.INVISIBLE);
                        rgExperience.check(R.id.rbFresher);
                        break;
                    case "any":
                        rangeBarExp.setVisibility(View.INVISIBLE);
                        rgExperience.check(R.id.rbAny);
                        break;
                    case "experienced":
                        rangeBarExp.setVisibility(View.VISIBLE);
                        rgExperience.check(R.id.rbExperienced);
                        break;
                }
            }


            // Salary bounds are read as strings and parsed in updateSalary, so numeric JSON values
            // work as well.
            if (liveSession.has("header8") && liveSession.has("header9")) {
                updateSalary(liveSession.getString("header8"), liveSession.getString("header9"));
            }

            if (liveSession.has("calling_start_after_mins"))
                etStartCallingAfter.setText(liveSession.getString("calling_start_after_mins"));

            if (liveSession.has("queue_limit"))
                etQueueLimit.setText(liveSession.getString("queue_limit"));

            // The form does not show duration. It is only carried through to the update.
            if (liveSession.has("duration"))
                duration = liveSession.getInt("duration");

            // HelperMethod.getNoticePeriodIndex gives the spinner position. updateSessionPressed
            // maps the selected text back with getNoticePeriodValue.
            if (liveSession.has("notice_period")) {
                int noticePeriod = liveSession.getInt("notice_period");
                noticePeriodSpinner.setSelection(HelperMethod.getNoticePeriodIndex(noticePeriod));
            }

            if (liveSession.has("enquiry_number")) {
                etEnquiryNo.setText(liveSession.getString("enquiry_number"));
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * Without storage read permission, this tap only asks for it with request code 1 and opens
     * nothing. After permission is granted, a later tap opens the image picker, whose result also
     * arrives under request code 1.
     */
    void openGallery() {
        try {

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            } else {
                Intent mIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                mIntent.setType("image/*");
                mIntent.putExtra("return-data", true);
                startActivityForResult(mIntent, 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Drives the image chain. A picked image (1) or a captured bitmap (2) goes to CropActivity,
     * and its result (11111) names a file under HelperMethod.DEFAULT_PATH that is then uploaded.
     * Any result other than RESULT_OK is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK) {

            if (requestCode == 1) {
                Intent mIntent = new Intent(this, CropActivity.class);
                mIntent.putExtra("uri", intent.getData().toString());
                mIntent.putExtra("isBitmap", false);
                startActivityForResult(mIntent, 11111);
            } else if (requestCode == 2) {
                // The bitmap is compressed as JPEG at quality 100 into the app-private file
                // "bitmap.png" and recycled. CropActivity then gets that file name with isBitmap
                // set to true instead of a URI.
                Bitmap mBitmap = (Bitmap) intent.getExtras().get("data");
                try {
                    FileOutputStream outputStream = openFileOutput("bitmap.png", Context.MODE_PRIVATE);
                    mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    outputStream.close();
                    mBitmap.recycle();

                    Intent mIntent1 = new Intent(this, CropActivity.class);
                    mIntent1.putExtra("image", "bitmap.png");
                    mIntent1.putExtra("isBitmap", true);
                    startActivityForResult(mIntent1, 11111);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == 11111) {
                // The "image" extra is a file name relative to HelperMethod.DEFAULT_PATH, not a
                // full path.
                String string = (String) intent.getExtras().get("image");
                uploadWithTransferUtility(new File(HelperMethod.DEFAULT_PATH, string));
            } else if (requestCode == RESULT_CODE_INDUSTRY) {

                // Uses the same replace rule as plotData: a non-empty list replaces industries,
                // and an empty one leaves them as they were.
                String industriesText = intent.getStringExtra("data");
                multiHeading4EditText.setText(industriesText);
                List<String> industryList = HelperMethod.convertStringToList(industriesText);
                if (industryList.size() > 0)
                    industries.clear();

                for (String string : industryList) {
                    industries.add(string);
                }
            }
        }
    }

    /**
     * Builds a TransferUtility from the stored keys and uploads the file under its own name into
     * the bucket's folder. thumbnailName takes the file name as soon as the upload starts.
     */
    void uploadWithTransferUtility(File imageFile) {
        transferUtility = new Util(uploadKey1, uploadKey2).getTransferUtility(getApplicationContext());
        thumbnailName = imageFile.getName();
        hud.show("upload started...");
        TransferObserver uploadObserver = transferUtility.upload(s3Bucket + "/" + s3Folder, thumbnailName, imageFile);
        uploadObserver.setTransferListener(new TransferListener() {

            @Override
            public void onStateChanged(int id, TransferState state) {

                // On completion the preview loads the object URL and the upload button is hidden.
                // On failure the button is shown again with an alert.
                if (TransferState.COMPLETED == state) {
                    thumbnailUrl = Util.objectUrl(s3Bucket) + s3Folder + "/" + imageFile.getName();
                    Glide.with(getApplicationContext()).load(thumbnailUrl).thumbnail(0.5f).into(thumbnailView);
                    hud.dismiss();
                    uploadButton.setVisibility(View.INVISIBLE);
                }

                if (TransferState.FAILED == state) {
                    hud.dismiss();
                    uploadButton.setVisibility(View.VISIBLE);
                    HelperMethod.showGeneralAlert("Error!", "Upload failed. Try again.", UpdateSessionActivity.this);
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                // Example: 512 of 2048 bytes gives 25. If bytesTotal is 0, the float division
                // gives NaN or infinity, and the int cast turns those into 0 or Integer.MAX_VALUE.
                int percentage = (int) ((float) bytesCurrent / bytesTotal * 100.0f);
                Log.d("YourActivity", "ID:" + id + " bytesCurrent: " + bytesCurrent
                        + " bytesTotal: " + bytesTotal + " " + percentage + "%");
                // Each progress event shows the HUD again with the new text. The COMPLETED and
                // FAILED states dismiss it.
                hud.show("Uploading - " + percentage + "%");
            }

            @Override
            public void onError(int id, Exception ex) {
                HelperMethod.showGeneralAlert("ERROR!", ex.getLocalizedMessage(), UpdateSessionActivity.this);
                ex.printStackTrace();
            }

        });
    }

    /**
     * Turns a '|'-joined string into chips. "A|B" sets the field from the list [A, B], while a
     * single "A" is set as "A|" so the trailing terminator turns it into a chip.
     */
    void updateChipsFromString(String locs) {
        if (locs.contains("|")) {
            String[] arr = locs.split("\\|");
            List<String> list = new ArrayList<>();
            for (String s : arr) {
                list.add(s);
            }
            // After a list is set, focus moves to the field and the soft keyboard is toggled on
            // and then off.
            multiHeading2EditText.setText(list);

            showSoftKeyboard(multiHeading2EditText, true);
            showSoftKeyboard(multiHeading2EditText, false);
        } else {
            multiHeading2EditText.setText(locs + "|");
        }
    }

    /**
     * Focuses the view, then calls toggleSoftInput. val chooses between the SHOW_IMPLICIT and
     * HIDE_IMPLICIT_ONLY flags.
     */
    public void showSoftKeyboard(View view, boolean val) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        view.requestFocus();
        if (val)
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        else
            imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
    }


    /**
     * Checks the required fields in order and stops at the first empty one with an alert. The HUD
     * shown after validation stays up through geocoding and the dialog until the update response,
     * or a geocode error, dismisses it.
     */
    void prepareData() {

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

        if (etStartCallingAfter.getText().toString().equals("")) {
            HelperMethod.showGeneralAlert("Attention!", "Start Calling After Can't be Empty", mContext);
            return;
        }

        if (etQueueLimit.getText().toString().equals("")) {
            HelperMethod.showGeneralAlert("Attention!", "Queue Limit Can't be Empty", mContext);
            return;
        }

        // Integer.parseInt throws on text that is not an integer. A value below QUEUE_LIMIT_MIN is
        // rejected with an alert.
        if (Integer.parseInt(etQueueLimit.getText().toString()) < Constants.QUEUE_LIMIT_MIN) {
            HelperMethod.showGeneralAlert("Attention!", "Queue Limit Can't be Less than 10", mContext);
            return;
        }


        hud.show("Please wait...");

        // Also stores the joined chips in locationsListWithPipe, which updateSessionPressed sends
        // as header2.
        String list = convertChipsToString();

        // Both lists are cleared so a second save does not reuse addresses or coordinates from the
        // first.
        originalList.clear();
        relativeList.clear();

        // Example: "A|B" gives two addresses and starts two geocode tasks. A single chip gives one
        // address.
        if (list.contains("|")) {
            String[] arr = list.split("\\|");

            for (String string : arr) {
                originalList.add(string);
            }

        } else {
            originalList.add(list);
        }

        for (String string : originalList) {
            // Uri.encode escapes spaces and punctuation, so "New York" becomes "New%20York". The
            // app.geocode_url system property can replace the base address, and the default is the
            // Google Maps API host.
            String address = "address=" + Uri.encode(string);
            String key = "&key=" + myApp.maps_api_key;
            String url = System.getProperty("app.geocode_url", "https://maps.googleapis.com/") + "maps/api/geocode/json?" + address + key;

            new getLatLngFromAddress(url).execute();
        }


        // AsyncTask runs the geocode tasks above one after another on its serial executor, so this
        // runs after all of them have filled relativeList, then joins it on the UI thread.
        AsyncTask.execute(() -> runOnUiThread(() -> {
            // Example: the entries "1,2" and "3,4" join to "1,2|3,4". With no entries the loop
            // does not run, and coordinateListWithPipe keeps its earlier value.
            for (int i = 0; i < relativeList.size(); i++) {
                if (i == 0)
                    coordinateListWithPipe = relativeList.get(i);
                else
                    coordinateListWithPipe = coordinateListWithPipe + "|" + relativeList.get(i);
            }


            // The dialog's OK button is what finally sends the update.
            showMatchMakingPreferences();
        }));
    }


    /**
     * Builds live_session_map from the form and the shared fields, wraps it with the user,
     * session, device, app and live ids, and posts it. A JSONException skips every put after it.
     * If the session JSON had no live_id, getInt throws and live_session_map is never added.
     */
    void updateSessionPressed() {


        JSONObject jsonObject = new JSONObject();

        User user = new User().sharedUser(getApplicationContext());


        try {
            JSONObject obj = new JSONObject();

            obj.put("title", titleEditText.getText().toString());
            obj.put("description", descEditText.getText().toString());
            obj.put("header1", HelperMethod.trimValues(multiHeading1EditText.getText().toString()));
            obj.put("header2", locationsListWithPipe);
            obj.put("lat_lng", coordinateListWithPipe);
            obj.put("header3", HelperMethod.trimValues(multiHeading3EditText.getText().toString()));
            obj.put("header4", HelperMethod.trimValues(multiHeading4EditText.getText().toString()));


            String data = multiHeading7EditText.getText().toString();
            if (data != null)
                obj.put("header7", data);
            else
                obj.put("header7", "");

            // A 0..15 experience range is sent as -1/-1, which is the same as no experience
            // filter.
            if (header5 == 0 && header6 == 15) {
                obj.put("header5", -1);
                obj.put("header6", -1);
            } else {
                obj.put("header5", header5);
                obj.put("header6", header6);
            }

            // Salary bounds are sent as stored, which is -1 when unset.
            obj.put("header8", header8);
            obj.put("header9", header9);

            // Both dates are the current UTC time at the moment of saving, formatted by AVIDate.
            obj.put("scheduled_date", AVIDate.getUTCDate("yyyy-MM-dd"));
            obj.put("scheduled_datetime", AVIDate.getUTCDate("yyyy-MM-dd HH:mm:ss"));
            obj.put("image_name", thumbnailName);
            // max_allowed_queue is sent as a fixed 100, while queue_limit carries the value
            // entered in the form.
            obj.put("max_allowed_queue", 100);
            obj.put("duration", duration);
            obj.put("was_scheduled", false);
            obj.put("country_code", HelperMethod.getCountryCode(mContext));

            obj.put("job_period", getJobPeriod());
            obj.put("job_experience", getJobExperience());

            // prepareData already checked that both fields are non-empty. Here their trimmed text
            // must parse as an integer.
            obj.put("calling_start_after_mins", Integer.parseInt(etStartCallingAfter.getText().toString().trim()));
            obj.put("queue_limit", Integer.parseInt(etQueueLimit.getText().toString().trim()));

            String noticePeriod = noticePeriodSpinner.getSelectedItem().toString();
            obj.put("notice_period", HelperMethod.getNoticePeriodValue(noticePeriod));


            // These getBoolean calls find every key because setUpDefaultCandidatePrefs ran in
            // onCreate.
            obj.put("is_location_check_on", candidatePrefs.getBoolean("is_location_check_on"));
            obj.put("is_skill_check_on", candidatePrefs.getBoolean("is_skill_check_on"));
            obj.put("is_industry_check_on", candidatePrefs.getBoolean("is_industry_check_on"));
            obj.put("is_total_exp_check_on", candidatePrefs.getBoolean("is_total_exp_check_on"));
            obj.put("is_notice_period_check_on", candidatePrefs.getBoolean("is_notice_period_check_on"));
            obj.put("enquiry_number", etEnquiryNo.getText().toString().trim());


            jsonObject.put("user", user.userId);
            jsonObject.put("session_id", user.sessionId);
            jsonObject.put("device_id", HelperMethod.getAndroidId(this));
            jsonObject.put("app_id", Constants.APP_ID);
            // The live_id comes only from the intent's session JSON. No form field can change it.
            jsonObject.put("live_id", liveSession.getInt("live_id"));

            jsonObject.put("live_session_map", obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The HUD from prepareData is dismissed whatever the outcome. Only a "Success" response,
        // in any letter case, closes the screen. Any other text is shown in an alert, and a null
        // result shows nothing.
        API.updateSession(this, jsonObject, (result, error) -> {
            hud.dismiss();
            if (result != null) {
                JSONObject obj = (JSONObject) result;
                try {
                    if (obj.getString("response").equalsIgnoreCase("Success")) {
                        HelperMethod.showToast("Session Updated Successfully", getApplicationContext());
                        finish();
                    } else {
                        HelperMethod.showGeneralAlert("Attention!", obj.getString("response"), this);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Deletes the tapped chip through the field's tokenizer. A null chip, or a field without a
     * tokenizer, is ignored.
     */
    private void removeChip(Chip chip) {
        if (null != chip) {
            if (null != multiHeading2EditText.getChipTokenizer()) {
                multiHeading2EditText.getChipTokenizer().deleteChip(chip, multiHeading2EditText.getText());
            }
        }
    }


    /**
     * Joins chip texts with '|' in field order, so chips A and B give "A|B" and no chips give "".
     * The result is also kept in locationsListWithPipe.
     */
    String convertChipsToString() {
        String value = "";
        List<Chip> list = multiHeading2EditText.getAllChips();
        for (Chip chip : list) {
            if (value.equals("")) {
                value = chip.toString();
            } else {
                value = value + "|" + chip.toString();
            }
        }

        locationsListWithPipe = value;

        return value;
    }

    /**
     * Runs on the geocode task's background thread. When status is "OK", each result with
     * geometry.location adds one "lat,lng" string to relativeList. An address with three matches
     * adds three entries, and an address with none adds nothing.
     */
    void parseData(String output) {

        try {
            JSONObject obj = new JSONObject(output);

            // obj.get returns the raw value, so equals("OK") matches only a string status.
            if (obj.has("status") && obj.get("status").equals("OK")) {
                JSONArray jsonArray = obj.getJSONArray("results");
                if (jsonArray.length() > 0) {
                    String coordinates = "";

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        if (jsonObject.has("geometry")) {
                            JSONObject jsonObjectGeometry = jsonObject.getJSONObject("geometry");
                            if (jsonObjectGeometry.has("location")) {
                                JSONObject jsonObjectLocation = jsonObjectGeometry.getJSONObject("location");

                                String finalString = jsonObjectLocation.get("lat").toString() + "," + jsonObjectLocation.get("lng").toString();
                                if (i == 0)
                                    coordinates = finalString;
                                else
                                    coordinates = coordinates + "|" + finalString;

                                // The matches are appended to a list shared by all the geocode
                                // tasks, in the order the tasks run.
                                relativeList.add(finalString);
                            }
                        }
                        Log.d("", "");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            hud.dismiss();
        }
    }

    /**
     * Handles one geocoding request per address. doInBackground reads the whole response into one
     * string and passes it to parseData. The task has no onPostExecute; prepareData joins the
     * results in a later step.
     */
    private class getLatLngFromAddress extends AsyncTask<Void, Void, Void> {
        String urlString = "";
        String result;

        public getLatLngFromAddress(String urlString) {
            this.urlString = urlString;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                URL url = new URL(urlString);
                // InputStreamReader without a charset decodes with the platform default. The
                // joined lines lose their line breaks, which JSON parsing does not need.
                BufferedReader bReader = new BufferedReader(new InputStreamReader(url.openStream()));

                String line, outputString = "";
                while ((line = bReader.readLine()) != null) {
                    outputString += line;
                }
                bReader.close();

                result = outputString;

                parseData(outputString);

            } catch (IOException e) {
                // A network failure leaves relativeList without this address's entries, and the
                // join in prepareData still runs.
                e.printStackTrace();
                hud.dismiss();
            }

            return null;
        }
    }


    /**
     * Puts all five match flags as false. onCreate calls it once, after plotData.
     */
    void setUpDefaultCandidatePrefs() {
        try {
            candidatePrefs.put("is_location_check_on", false);
            candidatePrefs.put("is_skill_check_on", false);
            candidatePrefs.put("is_industry_check_on", false);
            candidatePrefs.put("is_total_exp_check_on", false);
            candidatePrefs.put("is_notice_period_check_on", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a multi-choice dialog whose boxes all start unchecked. Each toggle writes its flag
     * into candidatePrefs right away.
     */
    void showMatchMakingPreferences() {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        mBuilder.setTitle("Allow Candidates Only With Specified...");
        mBuilder.setCancelable(false);

        // Positions 0 to 4 map in order to the location, skill, industry, total experience and
        // notice period flags in the switch below.
        final CharSequence[] listitems = {"Location/Willing to relocate", "Skills", "Industry", "Experience", "Notice Period"};
        boolean[] checkedItems = new boolean[listitems.length];
        mBuilder.setMultiChoiceItems(listitems, checkedItems, (dialog, item, isChecked) -> {
            switch (item) {
                case 0:
                    try {
                        candidatePrefs.put("is_location_check_on", isChecked);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 1:
                    try {
                        candidatePrefs.put("is_skill_check_on", isChecked);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    try {
                        candidatePrefs.put("is_industry_check_on", isChecked);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 3:
                    try {
                        candidatePrefs.put("is_total_exp_check_on", isChecked);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 4:
                    try {
                        candidatePrefs.put("is_notice_period_check_on", isChecked);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        });

        // OK is the only button and the dialog cannot be cancelled, so closing it always sends the
        // update.
        mBuilder.setPositiveButton("OK", (dialog, id) -> {
            updateSessionPressed();
        });
        AlertDialog mDialog = mBuilder.create();
        mDialog.show();

    }
}
