/*
 * Collects a broadcast session's details (title, description, headings, audience, privacy and an
 * optional thumbnail) and either registers it to start now or schedules it for a chosen date, time
 * and time zone. A thumbnail goes from the gallery picker to CropActivity and then to an S3
 * upload, and the uploaded file name is later sent as image_name. Starting and scheduling both
 * build a live_session_map request for API.registerBroadcast. Each response leads to one of three
 * outcomes: a broadcast screen opens, a plan purchase is offered that re-runs the same action on
 * return, or the server message is shown. Private sessions first show credentials that must be
 * copied before navigation continues, and scheduling runs as a chain of date, time and time-zone
 * dialogs.
 */
package com.taltatro.instaconnect_doctor;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.androidnetworking.error.ANError;
import com.bumptech.glide.Glide;
import com.taltatro.instaconnect_doctor.API.API;
import com.taltatro.instaconnect_doctor.API.OnResult;
import com.taltatro.instaconnect_doctor.MyApplication.MyApplication;
import com.taltatro.instaconnect_doctor.Utility.AVIDate;
import com.taltatro.instaconnect_doctor.Utility.Constants;
import com.taltatro.instaconnect_doctor.Utility.HUD;
import com.taltatro.instaconnect_doctor.Utility.HelperMethod;
import com.taltatro.instaconnect_doctor.Utility.User;
import com.taltatro.instaconnect_doctor.Utility.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class GoBroadcastActivity extends AppCompatActivity {
    Context mContext;
    HUD hud;
    /**
     * Built anew on every call to uploadWithTransferUtility from the stored upload keys and kept
     * only as the latest instance.
     */
    TransferUtility transferUtility;
    MyApplication myApp;

    Button uploadButton, scheduleButton, startButton;
    ImageView thumbnailView;
    Spinner sessionTypeDropDown;
    EditText titleEditText, descEditText, heading1EditText, heading2EditText, heading3EditText;
    Switch isPrivate;


    /**
     * Set only when an upload completes, from Util.objectUrl(s3Bucket) plus folder and file name,
     * and used solely to load the preview into thumbnailView.
     */
    String thumbnailUrl = "";
    String thumbnailName = "";


    /**
     * Copied from MyApplication in onCreate and handed to the Util constructor that produces the
     * TransferUtility for each upload.
     */
    String uploadKey1 = "";
    String uploadKey2 = "";
    /**
     * The upload destination is s3Bucket + "/" + s3Folder, so a bucket "b" and folder "f" upload
     * to "b/f"; both come from MyApplication in onCreate.
     */
    String s3Bucket = "";
    String s3Folder = "";


    // schedule data
    String scheduleDate = "";
    /**
     * Set by the time picker as "HH:mm:00" and joined to the reformatted date in
     * convertDateTimeToUTCZone.
     */
    String scheduleTime = "";
    /**
     * Starts as the device's default zone ID and is replaced by the choice in the time-zone
     * dialog; it is sent as "timezone" only in scheduled requests.
     */
    String timeZone = "";
    /**
     * Filled once in onCreate from every ID TimeZone reports and used, in that order, as the list
     * in the time-zone dialog.
     */
    List<String> timeZones = new ArrayList<>();

    /**
     * Mirrors the isPrivate switch and decides, in both response handlers, whether the credentials
     * dialog runs before navigation.
     */
    boolean isPrivateBool = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_go_broadcast);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar must come first, or getSupportActionBar would have no toolbar to
        // return; the up arrow it enables is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The cast depends on the application object being a MyApplication, whose fields supply
        // the S3 folder, bucket and upload keys below.
        myApp = (MyApplication) this.getApplicationContext();

        mContext = this;

        s3Folder = myApp.folder;
        s3Bucket = myApp.s3Bucket;

        uploadKey1 = myApp.uploadKey1;
        uploadKey2 = myApp.uploadKey2;

        // set time zones
        String[] ids = TimeZone.getAvailableIDs();
        // Each available ID is added once, in the order TimeZone returns them, so the dialog index
        // maps straight to this list.
        for (String id : ids) {
            timeZones.add(id);
        }

        TimeZone tz = TimeZone.getDefault();
        // On API 26 and later the ID is read through java.time's ZoneId, earlier versions use
        // TimeZone's own ID; showTimeZones matches either string case-insensitively against
        // timeZones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            timeZone = tz.toZoneId().getId();
        } else {
            timeZone = tz.getID();
        }

        // Runs after the S3 and time-zone fields are set, since the listeners it installs rely on
        // them.
        initUI();
    }

    /**
     * Returns true for every item, so all menu clicks count as consumed, but only the home/up item
     * finishes the activity.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();
        return true;
    }


    /**
     * Takes a View so a layout click attribute can call it; it opens BroadcastVideoActivity with
     * no extras.
     */
    public void broadcastVideo(View view) {
        Intent intent = new Intent(GoBroadcastActivity.this, BroadcastVideoActivity.class);
        startActivity(intent);
    }


    // region session
    void initUI(){
        // The same HUD instance is shown and dismissed by the upload, start and schedule flows.
        hud = new HUD(this);

        titleEditText = findViewById(R.id.titleEditText);
        descEditText = findViewById(R.id.descEditText);
        heading1EditText = findViewById(R.id.heading1EditText);
        heading2EditText = findViewById(R.id.heading2EditText);
        heading3EditText = findViewById(R.id.heading3EditText);
        thumbnailView = findViewById(R.id.thumbnail);
        uploadButton = findViewById(R.id.uploadThumbnailBtn);
        scheduleButton = findViewById(R.id.scheduleButton);
        startButton = findViewById(R.id.startButton);
        sessionTypeDropDown = findViewById(R.id.sessionTypeDropDown);

        // The upload button leads to openGallery; the resulting image travels through
        // onActivityResult before any upload begins.
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGallery();
            }
        });

        scheduleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                schedulePressed();
            }
        });
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPressed();
            }
        });

        isPrivate =  findViewById(R.id.isPrivate);

        // The switch only updates isPrivateBool; the value is read later when a request is built
        // and when its response arrives.
        isPrivate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isPrivateBool = isChecked;
            }
        });



    }

    void openGallery(){
        try {
            // Without read permission it asks for read and write storage access with request code
            // 1 and returns, so this call never opens the picker.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return;
            }

            // Picks from the internal images collection, filtered to image MIME types; the chosen
            // item returns to onActivityResult under request code 1.
            Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.INTERNAL_CONTENT_URI);
            pickPhoto.setType("image/*");

            pickPhoto.putExtra("return-data", true);
            startActivityForResult(pickPhoto, 1);

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results other than RESULT_OK are ignored for every request code, so a cancelled pick,
        // crop or purchase leaves the screen unchanged.
        if (resultCode == RESULT_OK) {
            // handle camera and gallery selection
            if (requestCode == 1) {
                Intent pickImage = new Intent(this, CropActivity.class);
                pickImage.putExtra("uri", data.getData().toString());
                pickImage.putExtra("isBitmap", false);
                startActivityForResult(pickImage, 11111);

            }
            else if (requestCode == 2){
                Bitmap photo = (Bitmap) data.getExtras().get("data");


                try {
                    FileOutputStream out = openFileOutput("bitmap.png", Context.MODE_PRIVATE);

                    photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.close();
                    // The bitmap is recycled only after it is written and the stream closed, since
                    // it cannot be drawn or compressed afterwards.
                    photo.recycle();

                    Intent intent = new Intent(this, CropActivity.class);
                    intent.putExtra("image", "bitmap.png");
                    intent.putExtra("isBitmap", true);

                    startActivityForResult(intent, 11111);
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else if (requestCode == 11111){
                // CropActivity returns the cropped file's name in "image"; the file is resolved
                // under HelperMethod.DEFAULT_PATH before uploading.
                String imageName = (String) data.getExtras().get("image");

                File croppedFile = new File(HelperMethod.DEFAULT_PATH, imageName);
                uploadWithTransferUtility(croppedFile);

            }
            else if (requestCode == 5051){
                startPressed();
            }
            else if (requestCode == 5052){
                schedulePressed();
            }
        }
    }

    /**
     * Uploads the cropped thumbnail to S3 and reflects progress, success or failure in the HUD,
     * preview and upload button through the transfer listener.
     */
    void uploadWithTransferUtility(final File file) {

        transferUtility =
                new Util(uploadKey1, uploadKey2).getTransferUtility(getApplicationContext());

        // thumbnailName is set when the upload starts and emptied again if it fails. Any later
        // start or schedule request sends this name as image_name. Before any upload it is the
        // empty string.
        thumbnailName = file.getName();
        hud.show("upload started...");
        // The object key is the bare file name, so the stored URL is folder + "/" + name under the
        // bucket's object URL.
        TransferObserver uploadObserver =
                transferUtility.upload(
                        s3Bucket + "/" + s3Folder,
                        thumbnailName,
                        file);

        uploadObserver.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {

                // On completion the preview loads at half size through Glide and the upload button
                // is hidden, so this screen offers no second upload after a success.
                if (TransferState.COMPLETED == state) {

                    thumbnailUrl = Util.objectUrl(s3Bucket) + s3Folder + "/" + file.getName();
                    Glide.with(getApplicationContext())
                            .load(thumbnailUrl)
                            .thumbnail(0.5f)
                            .into(thumbnailView);

                    hud.dismiss();
                    uploadButton.setVisibility(View.INVISIBLE);



                }
                // States other than COMPLETED and FAILED only keep whatever the progress callback
                // last showed in the HUD.
                if (TransferState.FAILED == state) {
                    thumbnailName = "";
                    hud.dismiss();
                    uploadButton.setVisibility(View.VISIBLE);
                    HelperMethod.showGeneralAlert("Error!", "Upload failed. Try again.",GoBroadcastActivity.this);
                }

            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                // Percent is truncated, e.g. 512 of 2048 bytes gives 25.0 and then 25; with a zero
                // total, float division yields NaN (cast to 0) or Infinity (cast to
                // Integer.MAX_VALUE).
                float percentDonef = ((float) bytesCurrent / (float) bytesTotal) * 100;
                int percentDone = (int) percentDonef;

                Log.d("YourActivity", "ID:" + id + " bytesCurrent: " + bytesCurrent
                        + " bytesTotal: " + bytesTotal + " " + percentDone + "%");

                // Calling show again replaces the HUD text, so the message updates in place as
                // progress arrives.
                hud.show("Uploading - " + percentDone + "%");
            }

            @Override
            public void onError(int id, Exception ex) {

                // Shows the exception's localized message and prints the trace, without touching
                // the HUD, thumbnailName or the upload button.
                HelperMethod.showGeneralAlert("ERROR!", ex.getLocalizedMessage(),GoBroadcastActivity.this);
                ex.printStackTrace();
            }

        });
    }


    /**
     * Registers a session that starts immediately; the spinner's position 0 counts as no selection
     * and is rejected along with an empty title or description.
     */
    void startPressed(){
        if (titleEditText.getText().length() == 0){
            HelperMethod.showGeneralAlert("Attention!", "Title can't be empty.", this);
            return;
        }
        if (descEditText.getText().length() == 0){
            HelperMethod.showGeneralAlert("Attention!", "Description can't be empty.", this);
            return;
        }

        if (sessionTypeDropDown.getSelectedItemPosition() == 0){
            HelperMethod.showGeneralAlert("Attention!", "Kindly Select Session For ?", this);
            return;
        }

        hud.show("Please wait...");

        JSONObject jsonRequest = new JSONObject();
        // The user ID and session ID for the request come from the shared User stored for the
        // application context.
        User user = new User().sharedUser(this.getApplicationContext());

        try{
            JSONObject liveSession = new JSONObject();

            liveSession.put("title", titleEditText.getText().toString());
            liveSession.put("description", descEditText.getText().toString());
            // The start request sends empty strings for the text headers and -1 for the numeric
            // ones, instead of the heading fields that scheduleSession sends.
            liveSession.put("header1", "");
            liveSession.put("header2", "");
            liveSession.put("header3", "");
            liveSession.put("header4", "");
            liveSession.put("header7", "");
            liveSession.put("header5", -1);
            liveSession.put("header6", -1);
            liveSession.put("header8", -1);
            liveSession.put("header9", -1);
            // Both schedule fields are the current UTC time from AVIDate, since the session starts
            // now; was_scheduled false marks it as not planned ahead.
            liveSession.put("scheduled_date", AVIDate.getUTCDate("yyyy-MM-dd"));
            liveSession.put("scheduled_datetime", AVIDate.getUTCDate("yyyy-MM-dd HH:mm:ss"));
            // Empty unless an upload has started; a failed upload also resets it to empty.
            liveSession.put("image_name", thumbnailName);
            liveSession.put("was_scheduled", false);
            liveSession.put("is_private", isPrivateBool);

            liveSession.put("sub_type", "live");

            // The audience depends on the spinner label text, e.g. "Patient" sends
            // Constants.AUDIENCE_TYPE and "Pharma_MR" sends 1003; any other label leaves
            // audience_type out.
            if(sessionTypeDropDown.getSelectedItemPosition() > 0){
                switch (sessionTypeDropDown.getSelectedItem().toString()){
                    case "Patient":
                        liveSession.put("audience_type", Constants.AUDIENCE_TYPE);
                        break;
                    case "Pharma_MR" :
                        liveSession.put("audience_type", 1003);
                        break;
                }


            }
            liveSession.put("country_code", HelperMethod.getCountryCode(mContext));


            jsonRequest.put("user", user.userId);
            jsonRequest.put("session_id", user.sessionId);
            jsonRequest.put("device_id", HelperMethod.getAndroidId(this.getApplicationContext()));
            jsonRequest.put("app_id", Constants.APP_ID);
            // The session fields go nested under live_session_map, next to the user, session,
            // device and app identifiers.
            jsonRequest.put("live_session_map", liveSession);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        API.registerBroadcast(GoBroadcastActivity.this, jsonRequest, new OnResult() {
            @Override
            public void onResult(Object result, ANError error) {
                // The HUD is dismissed on every response, but the error argument is not read, so a
                // null result ends with no message.
                hud.dismiss();
                if (result != null) {
                    JSONObject json = (JSONObject) result;
                    try {
                        // Private sessions hand the whole response to the credentials dialog,
                        // which does its own success check and navigation.
                        if(isPrivateBool) {
                            prepareForCopyCredentialsStart(json);
                        }
                        else {
                            if (json.getString("response").equalsIgnoreCase("Success")) {
                                HelperMethod.showToast("Session Created Successfully", getApplicationContext());
                                Intent intent = new Intent(GoBroadcastActivity.this, BroadcastActivity.class);
                                intent.putExtra("channel", json.getString("channel_name"));
                                // broadcast_uid arrives as a string and is parsed to an Integer
                                // for the broadcast screen; the other extras are passed as read.
                                intent.putExtra("uid", Integer.valueOf(json.getString("broadcast_uid")));
                                intent.putExtra("token", json.getString("broadcast_token"));
                                intent.putExtra("chatSubKey", json.getString("chat_subcribe_key"));
                                intent.putExtra("chatPubKey", json.getString("chat_publish_key"));
                                intent.putExtra("broadcast_id", json.getInt("broadcast_id"));
                                startActivity(intent);
                            } else if (json.getInt("respCode") == -3) {
                                showBuyPackageAlert(json.getString("response"), 5051);
                            } else {
                                HelperMethod.showGeneralAlert("Attention!", json.getString("response"), GoBroadcastActivity.this);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    /**
     * Scheduling begins here and runs as a chain of dialogs: date, time, time zone, UTC conversion
     * and then scheduleSession.
     */
    void schedulePressed(){
        showDatePicker();
    }

    void showDatePicker() {
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // DatePicker months are zero-based, so 1 is added before padding; month index 2
                // and day 7 become "03" and "07".
                String month_str = String.valueOf(month + 1);
                String day_str = String.valueOf(day);

                if((month+1) < 10){
                    month_str = "0"+ (month + 1);
                }
                if(day < 10){
                    day_str = "0" + day;
                }

                // Stored as digits only, year then two-digit month then two-digit day, with no
                // separators; convertDateTimeToUTCZone reformats it with AVIDate.
                scheduleDate = year + month_str + day_str;

                // The time picker opens only after a date is set, so dismissing the date dialog
                // ends the chain.
                showTimePicker();
            }
        }, year, month, day);

        datePickerDialog.show();

    }

    void showTimePicker(){
        final Calendar c = Calendar.getInstance();
        // Defaults to the current hour and minute, and the true argument below selects the 24-hour
        // view.
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        // Create a new instance of TimePickerDialog
        TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                String hour_str = String.valueOf(hour);
                String minute_str = String.valueOf(minute);

                if(hour < 10){
                    hour_str = "0" + hour;
                }
                if(minute < 10){
                    minute_str = "0" + minute;
                }

                // Seconds are always zero, so hour 9 and minute 5 produce "09:05:00".
                scheduleTime = hour_str + ":" + minute_str + ":00";

                showTimeZones();
            }
        }, hour, minute, true);

        timePickerDialog.show();
    }

    void showTimeZones(){
        // Finds the current timeZone in the list; if nothing matches, index 0 is kept and timeZone
        // becomes the first ID.
        int selectedIndex = 0;
        for(int i=0;i<timeZones.size();i++){
            if(timeZones.get(i).equalsIgnoreCase(timeZone)){
                selectedIndex = i;
                break;
            }
        }
        timeZone = timeZones.get(selectedIndex);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Timezone");

        // Tapping a row changes timeZone at once, so a tap followed by dismissing the dialog still
        // changes the stored zone without scheduling anything.
        builder.setSingleChoiceItems(timeZones.toArray(new CharSequence[timeZones.size()]), selectedIndex, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                timeZone = timeZones.get(which);
            }
        });

        // Only OK moves on to the UTC conversion and the request.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                convertDateTimeToUTCZone();
            }
        });

        AlertDialog alert = builder.create();

        alert.show();
    }

    /**
     * Joins the picked date and time in the chosen zone and passes the result of
     * AVIDate.formatDateToUTC on as scheduled_datetime.
     */
    void convertDateTimeToUTCZone(){
        String date = AVIDate.formatDate(scheduleDate, "yyyy-MM-dd") + " " + scheduleTime;
        String utcDate = AVIDate.formatDateToUTC(date, "yyyy-MM-dd HH:mm:ss", timeZone);

        // scheduleDate is overwritten with the date part of the converted value, so the date sent
        // can differ from the picked date when the zone offset crosses midnight.
        scheduleDate = AVIDate.formatDate(utcDate, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd");

        scheduleSession(utcDate);
    }

    /**
     * Validation runs only after all three dialogs, so a missing title, description or audience is
     * reported at the end of the chain.
     */
    void scheduleSession(String scheduleDateTime){
        if (titleEditText.getText().length() == 0){
            HelperMethod.showGeneralAlert("Attention!", "Title can't be empty.", this);
            return;
        }
        if (descEditText.getText().length() == 0){
            HelperMethod.showGeneralAlert("Attention!", "Description can't be empty.", this);
            return;
        }

        
        if (sessionTypeDropDown.getSelectedItemPosition() == 0){
            HelperMethod.showGeneralAlert("Attention!", "Kindly Select Session For ?", this);
            return;
        }
        

        hud.show("Please wait...");

        JSONObject jsonRequest = new JSONObject();
        User user = new User().sharedUser(this.getApplicationContext());

        try{
            JSONObject liveSession = new JSONObject();

            liveSession.put("title", titleEditText.getText().toString());
            liveSession.put("description", descEditText.getText().toString());
            // Unlike startPressed, the scheduled request carries the three heading fields and the
            // chosen timezone.
            liveSession.put("header1", heading1EditText.getText().toString());
            liveSession.put("header2", heading2EditText.getText().toString());
            liveSession.put("header3", heading3EditText.getText().toString());
            liveSession.put("image_name", thumbnailName);
            liveSession.put("was_scheduled", true);
            liveSession.put("scheduled_date", scheduleDate);
            liveSession.put("scheduled_datetime", scheduleDateTime);
            liveSession.put("is_private", isPrivateBool);

            liveSession.put("timezone", timeZone);

            liveSession.put("sub_type", "scheduled");
            if(sessionTypeDropDown.getSelectedItemPosition() > 0){
                switch (sessionTypeDropDown.getSelectedItem().toString()){
                    case "Patient":
                        liveSession.put("audience_type", Constants.AUDIENCE_TYPE);
                        break;
                    case "Pharma_MR" :
                        liveSession.put("audience_type", 1003);
                        break;
                }


            }
            liveSession.put("country_code", HelperMethod.getCountryCode(mContext));

            jsonRequest.put("user", user.userId);
            jsonRequest.put("session_id", user.sessionId);
            jsonRequest.put("device_id", HelperMethod.getAndroidId(this.getApplicationContext()));
            jsonRequest.put("app_id", Constants.APP_ID);
            jsonRequest.put("live_session_map", liveSession);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        API.registerBroadcast(GoBroadcastActivity.this, jsonRequest, new OnResult() {
            @Override
            public void onResult(Object result, ANError error) {
                // Handles responses like startPressed, except that success opens
                // OrgBroadcastActivity with type 1 and finishes this screen.
                hud.dismiss();
                if (result != null) {
                    JSONObject json = (JSONObject) result;
                    if(isPrivateBool) {
                        prepareForCopyCredentialsSchedule(json);
                    }
                    else {
                        try {
                            if (json.getString("response").equalsIgnoreCase("Success")) {
                                HelperMethod.showToast("Session Scheduled Successfully", getApplicationContext());
                                Intent intent = new Intent(GoBroadcastActivity.this, OrgBroadcastActivity.class);
                                intent.putExtra("type", 1);
                                startActivity(intent);
                                finish();
                            } else if (json.getInt("respCode") == -3) {
                                // A -3 respCode routes through the buy-plan alert with 5052, so
                                // returning from PlansActivity restarts scheduling.
                                showBuyPackageAlert(json.getString("response"), 5052);
                            } else {
                                HelperMethod.showGeneralAlert("Attention!", json.getString("response"), GoBroadcastActivity.this);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

    }

    /**
     * Shows the server message with a single Buy button; the alert can be cancelled, and Buy opens
     * PlansActivity for a result under the caller's request code.
     */
    void showBuyPackageAlert(String message, int requestCode){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Attention!");
        builder.setMessage(message);
        builder.setCancelable(true);

        builder.setPositiveButton(
                "Buy",
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(GoBroadcastActivity.this, PlansActivity.class);
                        // The requestCode parameter is captured by this listener, so it is the
                        // value onActivityResult later receives.
                        startActivityForResult(intent, requestCode);
                    }
                });

        AlertDialog alert11 = builder.create();
        alert11.show();
    }


    /**
     * Reset at the start of each credentials handler and then set to the inner credential object
     * of the latest response.
     */
    JSONObject channelCredentialObject;

    /**
     * Shows the credentials for a private live session and continues to BroadcastWebinarActivity
     * only after the user presses Copy Credentials.
     */
    void prepareForCopyCredentialsStart(final JSONObject startSessionResult) {
        channelCredentialObject = new JSONObject();
        String txtStringtoDisplay;
        txtStringtoDisplay = "";
        try {
            if (startSessionResult.getString("response").equalsIgnoreCase("Success")) {
                // The credentials sit two levels deep, under channel_credential and then
                // channel_credential again, and each level is cast to JSONObject.
                channelCredentialObject = (JSONObject) startSessionResult.get("channel_credential");
                channelCredentialObject = (JSONObject) channelCredentialObject.get("channel_credential");
                if (channelCredentialObject.has("credential_id")) {
                    // The text includes only the keys present, e.g. an ID alone gives "Credential
                    // Id : " plus its value, and neither key gives empty text.
                    txtStringtoDisplay = "Credential Id : " + channelCredentialObject.get("credential_id").toString();
                }
                if (channelCredentialObject.has("credential_pass")) {
                    txtStringtoDisplay = txtStringtoDisplay + "\nCredential Pass : " + channelCredentialObject.get("credential_pass").toString();
                }

                final String txtStringtoDisplay_;

                // A final copy is needed so the click listener below can read the text.
                txtStringtoDisplay_ = txtStringtoDisplay;
                HelperMethod.showGeneralAlert(GoBroadcastActivity.this, "Private Broadcast Credentials", txtStringtoDisplay, "Copy Credentials", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ClipboardManager manager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData data = ClipData.newPlainText("Credentials",
                                txtStringtoDisplay_);
                        // Copying, the toast and navigation all happen only when the clipboard
                        // service and the clip are both non-null.
                        if (manager != null) {
                            if (data != null) {
                                manager.setPrimaryClip(data);
                                HelperMethod.showToast("Credentials Copied !!", GoBroadcastActivity.this);

                                JSONObject json = startSessionResult;
                                try {
                                    // Re-checks the same response captured by the outer call, so
                                    // the branch taken matches the outer success check.
                                    if (json.getString("response").equalsIgnoreCase("Success")) {
                                        HelperMethod.showToast("Session Created Successfully", getApplicationContext());
                                        // Private live sessions open BroadcastWebinarActivity with
                                        // the same channel, token, chat key and ID extras that
                                        // public ones pass to BroadcastActivity.
                                        Intent intent = new Intent(GoBroadcastActivity.this, BroadcastWebinarActivity.class);
                                        intent.putExtra("channel", json.getString("channel_name"));
                                        intent.putExtra("uid", Integer.valueOf(json.getString("broadcast_uid")));
                                        intent.putExtra("token", json.getString("broadcast_token"));
                                        intent.putExtra("chatSubKey", json.getString("chat_subcribe_key"));
                                        intent.putExtra("chatPubKey", json.getString("chat_publish_key"));
                                        intent.putExtra("broadcast_id", json.getInt("broadcast_id"));
                                        startActivity(intent);
                                    } else if (json.getInt("respCode") == -3) {
                                        showBuyPackageAlert(json.getString("response"), 5051);
                                    } else {
                                        HelperMethod.showGeneralAlert("Attention!", json.getString("response"), GoBroadcastActivity.this);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
            } else {
                // A non-success response shows its message and stops, with no credentials dialog.
                HelperMethod.showGeneralAlert("Attention!", startSessionResult.getString("response"), GoBroadcastActivity.this);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as prepareForCopyCredentialsStart for a scheduled private session, ending in
     * OrgBroadcastActivity instead of a broadcast screen.
     */
    void prepareForCopyCredentialsSchedule(final JSONObject scheduleSessionResult) {
        channelCredentialObject = new JSONObject();
        String txtStringtoDisplay;
        txtStringtoDisplay = "";
        try {
            if (scheduleSessionResult.getString("response").equalsIgnoreCase("Success")) {
                channelCredentialObject = (JSONObject) scheduleSessionResult.get("channel_credential");
                channelCredentialObject = (JSONObject) channelCredentialObject.get("channel_credential");
                if (channelCredentialObject.has("credential_id")) {
                    txtStringtoDisplay = "Credential Id : " + channelCredentialObject.get("credential_id").toString();
                }
                if (channelCredentialObject.has("credential_pass")) {
                    txtStringtoDisplay = txtStringtoDisplay + "\nCredential Pass : " + channelCredentialObject.get("credential_pass").toString();
                }

                final String txtStringtoDisplay_;

                txtStringtoDisplay_ = txtStringtoDisplay;
                HelperMethod.showGeneralAlert(GoBroadcastActivity.this, "Private Broadcast Credentials", txtStringtoDisplay, "Copy Credentials", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ClipboardManager manager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData data = ClipData.newPlainText("Credentials",
                                txtStringtoDisplay_);
                        if (manager != null) {
                            if (data != null) {
                                manager.setPrimaryClip(data);
                                HelperMethod.showToast("Credentials Copied !!", GoBroadcastActivity.this);

                                JSONObject json = scheduleSessionResult;
                                try {
                                    if (json.getString("response").equalsIgnoreCase("Success")) {
                                        HelperMethod.showToast("Session Scheduled Successfully", getApplicationContext());
                                        // Unlike the public scheduling path, this intent carries
                                        // no "type" extra before this screen finishes.
                                        Intent intent = new Intent(GoBroadcastActivity.this, OrgBroadcastActivity.class);
                                        startActivity(intent);
                                        finish();
                                    } else if (json.getInt("respCode") == -3) {
                                        showBuyPackageAlert(json.getString("response"), 5052);
                                    } else {
                                        HelperMethod.showGeneralAlert("Attention!", json.getString("response"), GoBroadcastActivity.this);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
            } else {
                HelperMethod.showGeneralAlert("Attention!", scheduleSessionResult.getString("response"), GoBroadcastActivity.this);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


}
