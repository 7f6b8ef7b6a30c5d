/*
 * Runs a form screen that collects job-template details, such as skills, locations, designation,
 * industry, experience and salary ranges, education, job period and notice period, and posts them
 * to the save-template API. onCreate calls initUI, which binds the views and listeners and then
 * starts fetchDataFilters to load the cached or downloaded education filter list into the
 * education dropdown. Typing in the skills or designation field sets data_type and asks the server
 * for suggestions, which replace the contents of a freshly built adapter. The industry value comes
 * back from ListIndustry through onActivityResult. The range bars write the shared header5,
 * header6, header8 and header9 fields, and saveTemplate reads them together with the chip text and
 * radio choices.
 */
package com.taltatro.instaconnect_doctor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.androidnetworking.error.ANError;
import com.appyvet.materialrangebar.RangeBar;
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
import com.taltatro.instaconnect_doctor.Utility.Constants;
import com.taltatro.instaconnect_doctor.Utility.HUD;
import com.taltatro.instaconnect_doctor.Utility.HelperMethod;
import com.taltatro.instaconnect_doctor.Utility.User;
import com.google.android.libraries.places.api.Places;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewTemplateActivity extends AppCompatActivity {
    /**
     * Application object. onResume writes its topActivity, and initUI reads its maps_api_key.
     */
    MyApplication myApp;
    /**
     * The version list from the last fetch, and the education filter parsed from its cached file.
     * The education array stays null until a file is read, and checkArrayAndPlotData copies from
     * it only when it is non-null.
     */
    JSONArray filtersVersionArray, filtersEducationArray;
    HUD hud;
    RangeBar rangeBarSal, rangeBarExp;
    /**
     * Backing list handed to arrayAdapterEducation. checkArrayAndPlotData clears, refills and
     * sorts it, then notifies that adapter.
     */
    List<String> educationArray = new ArrayList<>();
    List<String> skillsArrayNew = new ArrayList<>();
    List<String> designationArrayNew = new ArrayList<>();
    EditText titleEditText, descEditText, etEnquiryNo;
    MultiAutoCompleteTextView multiHeading3EditText, multiHeading1EditText, multiHeading4EditText, multiHeading7EditText;
    NachoTextView multiHeading2EditText;
    ArrayAdapter<String> arrayAdapterEducation, arrayAdapterSkillsNew, arrayAdapterDesignationNew;
    Context mContext;
    /**
     * Salary bounds (header8, header9) and experience bounds (header5, header6) that the range-bar
     * listeners set. Each stays -1 until its bar reports a change, and saveTemplate sends them as
     * they are apart from the 0 and 15 experience case.
     */
    int header8 = -1, header9 = -1, header5 = -1, header6 = -1;

    RadioGroup rgExperience, rgJobPeriod;
    RadioButton rbExperienced, rbIntern, rbFresher, rbAny, rbPermanent, rbTemporary, rbOnDemand;
    /**
     * In this code type only ever holds "session". data_type is set to "skills" or "title" just
     * before each suggestion request. locationsListWithPipe is written only by
     * convertChipsToString.
     */
    String type = "session", data_type = "skills", locationsListWithPipe = "";
    /**
     * saveTemplate clears both lists on each save and fills originalList with the split location
     * strings.
     */
    List<String> originalList = new ArrayList<>();
    List<String> relativeList = new ArrayList<>();
    /**
     * Request code that pairs the ListIndustry launch with its result in onActivityResult.
     */
    final int RESULT_CODE_INDUSTRY = 299;
    /**
     * Current industry selection. It is sent to the picker as its List.toString() form, for
     * example "[IT, Finance]", and replaced from the picker's result.
     */
    List<String> industries = new ArrayList<>();
    LinearLayout noticePeriodLL;
    Spinner noticePeriodSpinner;
    TextInputLayout header2Input;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_template);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar was just installed as the action bar, so getSupportActionBar has one to
        // return here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mContext = NewTemplateActivity.this;
        // The cast requires the manifest's application class to be MyApplication.
        myApp = (MyApplication) getApplicationContext();
        // initUI uses findViewById, so it has to run after setContentView.
        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume, so the application refers to this activity again after it returns
        // to the foreground.
        myApp.topActivity = this;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The up arrow closes the screen. True is returned for every item, so other menu items are
        // consumed with no action.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    void initUI() {
        header2Input = findViewById(R.id.header2Input);
        hud = new HUD(this);
        multiHeading2EditText = findViewById(R.id.multiHeading2EditText);
        multiHeading7EditText = findViewById(R.id.multiHeading7EditText);
        multiHeading1EditText = findViewById(R.id.multiHeading1EditText);
        multiHeading4EditText = findViewById(R.id.multiHeading4EditText);
        multiHeading3EditText = findViewById(R.id.multiHeading3EditText);
        etEnquiryNo = findViewById(R.id.etEnquiryNo);
        titleEditText = findViewById(R.id.titleEditText);
        descEditText = findViewById(R.id.descEditText);
        rangeBarSal = findViewById(R.id.rangeBarSal);
        rangeBarExp = findViewById(R.id.rangeBarExp);
        noticePeriodLL = findViewById(R.id.noticePeriodLL);
        noticePeriodSpinner = findViewById(R.id.noticePeriodSpinner);
        // Multi line autocomplete for Education
        arrayAdapterEducation = new ArrayAdapter<>(mContext, android.R.layout.simple_dropdown_item_1line, educationArray);
        // The adapter is built on educationArray, which starts empty and is filled later by
        // checkArrayAndPlotData.
        multiHeading7EditText.setAdapter(arrayAdapterEducation);
        // The comma tokenizer makes each comma-separated entry complete on its own instead of the
        // whole field.
        multiHeading7EditText.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());

        //For live search
        multiHeading1EditText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String searchText = s.toString().trim();
                // Commas alone split to an empty array, so they are skipped before the last element
                // is read.
                if (!searchText.equals(",")) {
                    String[] array = searchText.split(",");
                    // Only a last token longer than one character triggers a request. "java,a"
                    // ends in "a" and sends nothing. "java, an" sends " an" with its space.
                    // "java," drops the trailing empty piece and sends "java" again.
                    if (array.length > 0 && array[array.length - 1].length() > 1) {
                        data_type = "skills";
                        getSearchSuggestionsSkills(array[array.length - 1]);
                    }
                }
            }
        });


        multiHeading3EditText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Unlike the skills watcher, this text is not trimmed, so "a " already has length
                // 2 and triggers a request.
                String searchText = s.toString();
                if (!searchText.equals(",")) {
                    String[] array = searchText.split(",");
                    if (array.length > 0 && array[array.length - 1].length() > 1) {
                        data_type = "title";
                        getSearchSuggestionsDesignation(array[array.length - 1]);
                    }
                }
            }
        });
        // Tapping the industry field opens the picker rather than accepting typed text; the chosen
        // value arrives in onActivityResult.
        multiHeading4EditText.setOnClickListener(view -> {
            // get list of industry from other activity
            Intent intent = new Intent(mContext, ListIndustry.class);
            intent.putExtra("industries", industries.toString());
            this.startActivityForResult(intent, RESULT_CODE_INDUSTRY);
        });

        rangeBarSal.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {
                // Each pin index looks up a salary in the Constants table and scales it by 1000,
                // so a table entry of 5 becomes 5000. The bar's pin count must not exceed that
                // table's length.
                header8 = Constants.intArraySalaryInMonths[leftPinIndex] * 1000 ;
                header9 = Constants.intArraySalaryInMonths[rightPinIndex] * 1000 ;

            }

            @Override
            public void onTouchStarted(RangeBar rangeBar) {

            }

            @Override
            public void onTouchEnded(RangeBar rangeBar) {

            }
        });
        rangeBarSal.setPinTextListener((rangeBar, pinIndex) -> {
            // Pin labels come from a parallel string table read at the same index as the salary
            // values.
            return Constants.strArraySalaryInMonthsForPin[pinIndex];
        });

        rangeBarExp.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {
                // Experience bounds are taken from the table without scaling.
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

        //Location Field
        //Place auto-complete
        if (!myApp.maps_api_key.equals("")) {
            // Places is initialized only when a key is configured, but the place adapter below is
            // attached either way.
            Places.initialize(mContext, myApp.maps_api_key);
        }
        multiHeading2EditText.setAdapter(new PlaceAutoSuggestAdapter(getApplicationContext(), android.R.layout.simple_list_item_1));
        // A typed '|' ends the current location chip, the same character convertChipsToString uses
        // to join chips.
        multiHeading2EditText.addChipTerminator('|', 0);
        multiHeading2EditText.setOnChipClickListener((chip, motionEvent) -> {
            // A tap anywhere on a chip deletes it, and the close icon is drawn on each chip in
            // createChip.
            removeChip(chip);
        });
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

        rbExperienced = findViewById(R.id.rbExperienced);
        rbIntern = findViewById(R.id.rbIntern);
        rbFresher = findViewById(R.id.rbFresher);
        rbAny = findViewById(R.id.rbAny);
        rgExperience = findViewById(R.id.rgExperience);
        rgJobPeriod = findViewById(R.id.rgJobPeriod);
        rbPermanent = findViewById(R.id.rbPermanent);
        rbTemporary = findViewById(R.id.rbTemporary);
        rbOnDemand = findViewById(R.id.rbOnDemand);
        //set experience selector of this view
        rgExperience.setOnCheckedChangeListener((group, checkedId) -> {
            // Any, fresher and intern hide the experience bar and move its pins back to 0 and 15.
            // saveTemplate sends that 0 and 15 pair as -1 and -1.
            switch (checkedId) {
                case R.id.rbAny:
                case R.id.rbFresher:
                case R.id.rbIntern:
                    rangeBarExp.setVisibility(View.GONE);
                    rangeBarExp.setRangePinsByValue(0,15);
                    break;
                case R.id.rbExperienced:
                    rangeBarExp.setVisibility(View.VISIBLE);
                    break;
            }
        });


        // Runs last because its callbacks reach checkArrayAndPlotData, which notifies
        // arrayAdapterEducation, and that adapter must already exist.
        fetchDataFilters();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed picker leaves the field and the industries list unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case RESULT_CODE_INDUSTRY:
                // With RESULT_OK, the picker's intent is expected to carry its selection under
                // "data".
                String dataStr = data.getStringExtra("data");
                multiHeading4EditText.setText(dataStr);
                List<String> industryList = HelperMethod.convertStringToList(dataStr);
                // The old selection is cleared only when the new list has entries. An empty result
                // still overwrites the text field but leaves industries as it was.
                if (industryList.size() > 0) {
                    industries.clear();
                }
                industries.addAll(industryList);
            default:
                break;
        }
    }

    private void removeChip(Chip chip){
        // Deletes the chip through the tokenizer so the span and its text leave the field
        // together, and does nothing when either is missing.
        if(chip != null && multiHeading2EditText.getChipTokenizer() != null){
            multiHeading2EditText.getChipTokenizer().deleteChip(chip, multiHeading2EditText.getText());
        }
    }

    /**
     * Joins the chip texts with '|': chips "Pune" and "Delhi" give "Pune|Delhi", no chips give "".
     * It also stores the result in locationsListWithPipe, which saveTemplate reads as header2, so
     * it must run before the request body is built.
     */
    private String convertChipsToString(){
        List<Chip> chipsList = multiHeading2EditText.getAllChips();
        String tmpLocation = "";
        for(Chip chipItem : chipsList){
            if(tmpLocation.equals("")){
                tmpLocation = chipItem.toString();
            }else{
                tmpLocation = tmpLocation+"|"+chipItem.toString();
            }
        }
        locationsListWithPipe = tmpLocation;
        return tmpLocation;
    }

    void getSearchSuggestionsSkills(String query) {
        JSONObject params = new JSONObject();
        String source = "";
        try {
            params.put("country", HelperMethod.getCountryCode(this));
            params.put("location", "");
            params.put("tab", "");
            params.put("type", type);
            params.put("data_type", data_type);
            params.put("q", query);
            // A language code is looked up from the stored preference, and "en" is the fallback in
            // the other branch, so "source" is set in both paths.
            String lang = HelperMethod.getFromSharedPreference(mContext, "language");
            if (lang != "") {
                source = HelperMethod.getLanguageCode(lang);
                params.put("source", source);
            } else {
                source = "en";
                params.put("source", source);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Errors and null responses are ignored. When respCode is 1, the tokens replace the
        // adapter's contents and are filtered against the query so the dropdown opens. Any other
        // code shows the server's "response" text in an alert.
        API.getSearchSuggestion(this, params, (response, error) -> {
            if (response != null) {
                JSONObject jsonObject = (JSONObject) response;
                try {
                    int respCode = jsonObject.getInt("respCode");
                    if (respCode == 1) {
                        JSONArray chkJSONArray = jsonObject.getJSONArray("token");
                        arrayAdapterSkillsNew.clear();
                        for (int i = 0; i < chkJSONArray.length(); i++) {
                            String tempApiArray = chkJSONArray.getString(i);
                            arrayAdapterSkillsNew.add(tempApiArray);
                        }
                        arrayAdapterSkillsNew.getFilter().filter(query.trim(), multiHeading1EditText);
                    } else {
                        String message = jsonObject.getString("response");
                        HelperMethod.showGeneralAlert("Failed!", message, mContext);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // The adapter starts from skillsArrayNew. The callback's clear-and-refill goes through the
        // adapter and filters it again, so the dropdown offers the reply even when the field has
        // filtered before it arrived. The adapter is rebuilt here, before that response arrives.
        arrayAdapterSkillsNew = new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1, skillsArrayNew);
        multiHeading1EditText.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        multiHeading1EditText.setAdapter(arrayAdapterSkillsNew);

    }

    /**
     * Same request and reply handling as the skills lookup, but it feeds the designation field and
     * its adapter.
     */
    void getSearchSuggestionsDesignation(String query) {
        JSONObject params = new JSONObject();
        String source = "";
        try {
            params.put("country", HelperMethod.getCountryCode(this));
            params.put("location", "");
            params.put("tab", "");
            params.put("type", type);
            params.put("data_type", data_type);
            params.put("q", query);
            String lang = HelperMethod.getFromSharedPreference(mContext, "language");
            if (lang != "") {
                source = HelperMethod.getLanguageCode(lang);
                params.put("source", source);
            } else {
                source = "en";
                params.put("source", source);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Only a respCode of 1 refills the designation adapter and filters it against the trimmed
        // query; other codes show the server's message.
        API.getSearchSuggestion(this, params, (response, error) -> {
            if (response != null) {
                JSONObject jsonObject = (JSONObject) response;
                try {
                    int respCode = jsonObject.getInt("respCode");
                    if (respCode == 1) {
                        JSONArray chkJSONArray = jsonObject.getJSONArray("token");
                        arrayAdapterDesignationNew.clear();
                        for (int i = 0; i < chkJSONArray.length(); i++) {
                            String tempApiArray = chkJSONArray.getString(i);
                            arrayAdapterDesignationNew.add(tempApiArray);
                        }
                        arrayAdapterDesignationNew.getFilter().filter(query.trim(), multiHeading3EditText);
                    } else {
                        String message = jsonObject.getString("response");
                        HelperMethod.showGeneralAlert("Failed!", message, mContext);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // The adapter starts from designationArrayNew. The designation callback refills the
        // adapter after it is built and filters it again.
        arrayAdapterDesignationNew = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, designationArrayNew);
        multiHeading3EditText.setAdapter(arrayAdapterDesignationNew);
        multiHeading3EditText.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
    }

    /**
     * Maps the checked radio button to the API string. When no button is checked, or the id is
     * unknown, "permanent" is returned.
     */
    public String getJobPeriod() {
        String chkStatus = "permanent";
        switch (rgJobPeriod.getCheckedRadioButtonId()) {
            case R.id.rbPermanent:
                chkStatus = "permanent";
                break;
            case R.id.rbOnDemand:
                chkStatus = "ondemand";
                break;
            case R.id.rbTemporary:
                chkStatus = "temporary";
                break;
        }
        return chkStatus;
    }

    /**
     * Falls back to "experienced" when no recognised button in the experience group is checked.
     */
    public String getJobExperience() {
        String chkStatus = "experienced";
        switch (rgExperience.getCheckedRadioButtonId()) {
            case R.id.rbExperienced:
                chkStatus = "experienced";
                break;
            case R.id.rbIntern:
                chkStatus = "intern";
                break;
            case R.id.rbAny:
                chkStatus = "any";
                break;
            case R.id.rbFresher:
                chkStatus = "fresher";
                break;
        }
        return chkStatus;
    }

    /**
     * Takes a View parameter as a click handler does. Only the first failed check is reported: an
     * empty title first, then an empty industry.
     */
    public void saveTemplate(View v) {
        if (titleEditText.getText().length() == 0) {
            HelperMethod.showGeneralAlert("Attention!", "Title can't be empty.", mContext);
        } else if (multiHeading4EditText.getText().toString().equals("")) {
            HelperMethod.showGeneralAlert("Attention!", "Industry can't be empty.", mContext);
        } else {
            // The progress dialog is dismissed only in the API callback below.
            hud.show("Please wait...");
            // Convert chips to string pipe separated
            String chipsListString = convertChipsToString();
            // Convert Location Array:
            originalList.clear();
            relativeList.clear();
            if (chipsListString.contains("|")) {
                // split takes a regex, where a bare '|' means alternation, so the pipe is escaped.
                // A single location, or an empty string, becomes one list entry.
                Collections.addAll(originalList, chipsListString.split("\\|"));
            } else {
                originalList.add(chipsListString);
            }
            JSONObject paramsSuper = new JSONObject();
            User user = new User().sharedUser(NewTemplateActivity.this.getApplicationContext());
            try {
                JSONObject paramsInner = new JSONObject();
                paramsInner.put("title", titleEditText.getText().toString());
                paramsInner.put("description", descEditText.getText().toString());
                // Skills, designation and industry text go through trimValues, while education
                // (header7) is sent as typed.
                paramsInner.put("header1", HelperMethod.trimValues(multiHeading1EditText.getText().toString()));
                paramsInner.put("header2", locationsListWithPipe);
                paramsInner.put("header3", HelperMethod.trimValues(multiHeading3EditText.getText().toString()));
                paramsInner.put("header4", HelperMethod.trimValues(multiHeading4EditText.getText().toString()));

                // The 0 and 15 pair set by the non-experienced reset is sent as -1 and -1, the
                // same as a bar that was never moved.
                if(header5 == 0 && header6 == 15){
                    paramsInner.put("header5", -1);
                    paramsInner.put("header6", -1);
                }else {
                    paramsInner.put("header5", header5);
                    paramsInner.put("header6", header6);
                }


                paramsInner.put("header7", multiHeading7EditText.getText().toString());

                // Either value is still -1 if the salary bar never reported a change.
                paramsInner.put("header8", header8);
                paramsInner.put("header9", header9);

                paramsInner.put("image_name", "");
                paramsInner.put("country_code", HelperMethod.getCountryCode(mContext));
                paramsInner.put("job_period", getJobPeriod());
                paramsInner.put("job_experience", getJobExperience());
                paramsInner.put("enquiry_number", etEnquiryNo.getText().toString().trim());
                // Requires the spinner to have a selected item, since toString is called on it
                // directly.
                paramsInner.put("notice_period", HelperMethod.getNoticePeriodValue(noticePeriodSpinner.getSelectedItem().toString()));

                //request Json - level 1
                paramsSuper.put("user", user.userId);
                paramsSuper.put("session_id", user.sessionId);
                paramsSuper.put("device_id", HelperMethod.getAndroidId(getApplicationContext()));
                paramsSuper.put("app_id", Constants.APP_ID);
                // The form values are nested under live_session_map, and the user, session and
                // device identifiers sit at the top level.
                paramsSuper.put("live_session_map", paramsInner);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The request is sent even if building the JSON threw, carrying whatever keys were set
            // by then.
            API.saveTemplate(this, paramsSuper, (response, error) -> {
                hud.dismiss();
                if(response!=null){
                    JSONObject jsonObject = (JSONObject) response;
                    try {
                        String message = jsonObject.getString("response");
                        // A case-insensitive "Success" shows a toast and closes the screen. Any
                        // other message is shown in an alert and the form stays open.
                        if(message.equalsIgnoreCase("Success")){
                            HelperMethod.showToast("Template Created Successfully", getApplicationContext());
                            finish();
                        }else{
                            HelperMethod.showGeneralAlert("Attention!", message, mContext);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Fetches the list of filter files. Each entry with a fileName is read from local storage when
     * present, or else downloaded, stored and then read. Both paths end in readFileAndUpdateArray.
     */
    void fetchDataFilters() {
        hud.show("Please wait...");
        API.getJsonDataFromUrl(API.urlToFetchVersion, mContext, (response, error) -> {
            filtersVersionArray = (JSONArray) response;
            if (filtersVersionArray != null) {
                JSONObject resultObject = new JSONObject();
                for (int i = 0; i < filtersVersionArray.length(); i++) {
                    try {
                        resultObject = filtersVersionArray.getJSONObject(i);
                        if (resultObject.has("fileName")) {
                            final String fileName = resultObject.getString("fileName");
                            final String filterType = resultObject.getString("filterType");
                            String jsonUrl =  resultObject.getString("fileUrl");
                            if(!HelperMethod.isFilePresent(mContext, fileName)){
                                //Download and store file
                                API.getJsonDataFromUrl(jsonUrl, mContext, new OnResult() {
                                    @Override
                                    public void onResult(@Nullable Object result, @Nullable ANError error) {
                                        // A failed download is dropped silently, and that filter
                                        // file stays absent until a later fetch.
                                        if (result == null) return;
                                        HelperMethod.storeInFile(mContext, fileName, result.toString());
                                        readFileAndUpdateArray(filterType, fileName);
                                    }
                                });
                            } else {
                                //File already exist so read and update array
                                readFileAndUpdateArray(filterType, fileName);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        hud.dismiss();
                    }
                }
                // Runs right after the loop without waiting for downloads, so the dropdown is
                // first plotted from files already cached. Each download replots when it finishes.
                hud.dismiss();
                checkArrayAndPlotData();
            } else {
                // A null version list is reported with the network error's message.
                HelperMethod.showGeneralAlert("Failed!", error.getMessage(), mContext);
                hud.dismiss();
            }
        });
    }

    /**
     * Only the "education" type is parsed; other types fall through without change. The type
     * parameter hides the field of the same name.
     */
    public void readFileAndUpdateArray(String type, String fileName){
        try {
            switch (type) {
                case "education":
                    String tmpJsonStirng = HelperMethod.readFromFile(mContext, fileName);
                    if(tmpJsonStirng !=""){
                        filtersEducationArray = new JSONArray(tmpJsonStirng);
                    }
                    break;
            }
            // Replots after every file, so each finished download refreshes the education
            // dropdown.
            checkArrayAndPlotData();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Copies the "value" of each education entry into the adapter's list and skips entries that
     * lack one. The list is then sorted in natural String order, which is case-sensitive.
     */
    public void checkArrayAndPlotData(){
        if (filtersEducationArray != null) {
            educationArray.clear();
            int i = 0;
            while (i < filtersEducationArray.length()) {
                try {
                    JSONObject resultObject = filtersEducationArray.getJSONObject(i);
                    if (resultObject.has("value")) {
                        educationArray.add(resultObject.getString("value"));
                    }
                } catch (JSONException e) {
                    // A malformed entry is skipped and the loop goes on to the next index.
                    e.printStackTrace();
                }
                ++i;
            }
            Collections.sort(educationArray);
        }
        // Notified even when no education data is loaded, in which case the list is left as it
        // was.
        arrayAdapterEducation.notifyDataSetChanged();
    }

}
