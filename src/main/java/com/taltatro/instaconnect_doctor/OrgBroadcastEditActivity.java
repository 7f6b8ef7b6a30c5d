/*
 * Loads one broadcast session from the server by the id passed in the launching intent, shows its
 * title, description, three headings and thumbnail in editable fields, and sends the edited values
 * back. onCreate copies the S3 settings from the application object and calls getBroadcastStatus,
 * whose callback stores live_session in sessionObject and calls plotData. plotData fills the
 * fields and only then attaches the button listeners, so the buttons do nothing before a session
 * arrives. Changing the thumbnail runs a gallery pick, then CropActivity, then an S3 upload that
 * leaves the new file name in image_name. Update copies the fields and image_name into
 * sessionObjectNew and posts it, and a "Success" response closes the screen.
 */
package com.taltatro.instaconnect_doctor;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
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
import com.taltatro.instaconnect_doctor.Utility.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class OrgBroadcastEditActivity extends AppCompatActivity {

    public Button btnUpdate, btnCancel,btnEditThumbnail;
    public ImageView thumbnail;
    /**
     * Set from the intent extra in onCreate and sent in both the load request and the update
     * request.
     */
    public String broadcast_id = "";
    public EditText titleEditText, descEditText, heading1EditText, heading2EditText, heading3EditText;
    /**
     * sessionObject holds the server copy and is read only by plotData; sessionObjectNew is
     * rebuilt from the fields on each update press and sent as live_session_map.
     */
    public JSONObject sessionObject,sessionObjectNew;
    /**
     * Credentials and upload path copied from MyApplication in onCreate; uploadWithTransferUtility
     * builds its TransferUtility and target path from them.
     */
    String uploadKey1 = "", uploadKey2 = "";
    String s3Bucket = "", s3Folder = "";
    HUD hud;
    MyApplication myApp;
    String timeZone = "";
    List<String> timeZones = new ArrayList<>();
    TransferUtility transferUtility;
    /**
     * image_name is the object key sent to the server; image_name_Url is the full URL built after
     * a completed upload and used only to show the new thumbnail.
     */
    public String image_name = "", image_name_Url = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_org_broadcast_edit);

        myApp = (MyApplication) getApplicationContext();

        s3Folder = myApp.folder;
        s3Bucket = myApp.s3Bucket;
        uploadKey1 = myApp.uploadKey1;
        uploadKey2 = myApp.uploadKey2;

        for (String id : TimeZone.getAvailableIDs()) {
            timeZones.add(id);
        }

        TimeZone tz = TimeZone.getDefault();
        // toZoneId exists only from API 26 (O) on, so older devices take the id from getID
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            timeZone = tz.toZoneId().getId();
        } else {
            timeZone = tz.getID();
        }

        btnUpdate = findViewById(R.id.btnUpdate);
        btnCancel = findViewById(R.id.btnCancel);
        btnEditThumbnail = findViewById(R.id.btnEditThumbnail);
        titleEditText = findViewById(R.id.titleEditText);
        descEditText = findViewById(R.id.descEditText);
        heading1EditText = findViewById(R.id.heading1EditText);
        heading2EditText = findViewById(R.id.heading2EditText);
        heading3EditText = findViewById(R.id.heading3EditText);
        thumbnail = findViewById(R.id.thumbnail);

        hud = new HUD(OrgBroadcastEditActivity.this);


        // getExtras() and get() are chained without checks, so the launching intent must carry
        // broadcast_id or onCreate throws.
        broadcast_id = getIntent().getExtras().get("broadcast_id").toString();

        // The fetch is asynchronous; the fields stay empty and the buttons inert until the
        // callback reaches plotData.
        getBroadcastStatus(broadcast_id);
    }

    /**
     * Posts the user, session, app and device ids together with broadcast_id; the parameter is
     * sent as state, and onCreate passes the broadcast id itself for it.
     */
    void getBroadcastStatus(String state) {
        final JSONObject jsonObject = new JSONObject();

        User user = new User().sharedUser(getApplicationContext());

        try {
            jsonObject.put("user", user.userId);
            jsonObject.put("session_id", user.sessionId);
            jsonObject.put("app_id", Constants.APP_ID);
            jsonObject.put("device_id", HelperMethod.getAndroidId(OrgBroadcastEditActivity.this));
            jsonObject.put("state", state);
            jsonObject.put("broadcast_id", broadcast_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        API.getBroadcastSession(OrgBroadcastEditActivity.this, jsonObject, new OnResult() {
            @Override
            public void onResult(Object object, ANError anError) {
                if (object != null) {
                    JSONObject jsonObject = (JSONObject) object;
                    if (jsonObject.has("respCode")) {
                        try {
                            // Any respCode other than 1 is shown as an alert with the server's
                            // response text; only 1 lets the body's live_session be used.
                            if (jsonObject.getInt("respCode") != 1) {
                                HelperMethod.showGeneralAlert("Attention!", jsonObject.getString("response"), OrgBroadcastEditActivity.this);
                            } else {

                                if (jsonObject.has("live_session"))
                                    sessionObject = (JSONObject) jsonObject.get("live_session");
                                // If live_session is absent, sessionObject keeps its previous
                                // value, so plotData runs only once a session has been received.
                                if (sessionObject != null)
                                    plotData();
                            }
                        } catch (JSONException jse) {
                            jse.printStackTrace();
                        }
                    }
                    // Runs for every response object, after the alert or the field fill, so the
                    // server message also appears as a toast.
                    try {
                        HelperMethod.showToast(jsonObject.getString("response"), getApplicationContext());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

        });

    }


    /**
     * Each key that is present is copied into its field; a missing key leaves the field as it was,
     * and a getString failure writes an empty string.
     */
    public void plotData() {
        if (sessionObject.has("title")) {
            String text = "";
            try {
                text = sessionObject.getString("title");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            titleEditText.setText(text);
        }

        if (sessionObject.has("description")) {
            String text = "";
            try {
                text = sessionObject.getString("description");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            descEditText.setText(text);
        }

        if (sessionObject.has("header1")) {
            String text = "";
            try {
                text = sessionObject.getString("header1");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            heading1EditText.setText(text);
        }

        if (sessionObject.has("header2")) {
            String text = "";
            try {
                text = sessionObject.getString("header2");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            heading2EditText.setText(text);
        }
        if (sessionObject.has("header3")) {
            String text = "";
            try {
                text = sessionObject.getString("header3");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            heading3EditText.setText(text);
        }

        if (sessionObject.has("image_name")) {
            try {
                image_name = sessionObject.getString("image_name");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // When this check passes, the stored name is appended to the app's cloudFront prefix
            // and loaded with a half-size preview and the launcher placeholder; otherwise any
            // pending Glide load is cleared first, so a late load cannot overwrite the profile
            // drawable.
            if (HelperMethod.isNull(sessionObject, "image_name") && image_name.length() > 0) {
                RequestOptions options = new RequestOptions()
                        .placeholder(R.drawable.ic_launcher_background);
                Glide.with(OrgBroadcastEditActivity.this).load(myApp.cloudFront + image_name).thumbnail(0.5f).apply(options).into(thumbnail);
            } else {
                Glide.with(OrgBroadcastEditActivity.this).clear(thumbnail);
                thumbnail.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_200));
            }

        }
        btnEditThumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openGallery();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Building sessionObjectNew first means each request carries the current field text and
        // the image_name left by any upload.
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                updateValuesInObject();
                if (sessionObjectNew != null)
                    updateBroadcastSession();
            }
        });
    }


    /**
     * Without read permission it only requests it under code 1 and returns; this class handles no
     * permission result, so the user must tap again after granting.
     */
    void openGallery() {

        try {
            //ask for read permission at first
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            } else {
                // Request code 1 brings the chosen image's URI back to onActivityResult.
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
     * A chain keyed by request code: 1 hands the picked URI to CropActivity, 2 saves a returned
     * bitmap to the private file bitmap.png and hands that name to CropActivity, and 11111 takes
     * the cropped file name, resolves it under HelperMethod.DEFAULT_PATH and uploads it. Results
     * other than RESULT_OK are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {

            if (requestCode == 1) {
                Intent intent = new Intent(this, CropActivity.class);
                intent.putExtra("uri", data.getData().toString());
                intent.putExtra("isBitmap", false);
                startActivityForResult(intent, 11111);

            } else if (requestCode == 2) {
                Bitmap imageBitmap = (Bitmap) data.getExtras().get("data");
                try {
                    FileOutputStream out = openFileOutput("bitmap.png", Context.MODE_PRIVATE);
                    // Compressed as JPEG at quality 100 into bitmap.png; CropActivity gets only
                    // that name, with isBitmap true telling it to read the file.
                    imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.close();
                    // Recycled only after the stream is closed; the bitmap must not be touched
                    // after this.
                    imageBitmap.recycle();

                    Intent intent = new Intent(this, CropActivity.class);
                    intent.putExtra("image", "bitmap.png");
                    intent.putExtra("isBitmap", true);
                    startActivityForResult(intent, 11111);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == 11111) {
                String image = (String) data.getExtras().get("image");
                File fileName = new File(HelperMethod.DEFAULT_PATH, image);
                uploadWithTransferUtility(fileName);
            }
        }
    }


    /**
     * Each call builds a new TransferUtility from the stored keys and uploads to bucket/folder
     * with the file's own name as the key.
     */
    void uploadWithTransferUtility(File file) {
        transferUtility = new Util(uploadKey1, uploadKey2).getTransferUtility(getApplicationContext());

        // Set before the transfer starts, so updateValuesInObject sends this name unless the
        // upload fails, which puts the earlier name back.
        final String earlierName = image_name;
        image_name = file.getName();

        hud.show("upload started...");

        TransferObserver uploadObserver =
                transferUtility.upload(
                        s3Bucket + "/" + s3Folder,
                        image_name,
                        file);

        // Attach a listener to the observer to get state update and progress notifications
        uploadObserver.setTransferListener(new TransferListener() {

            @Override
            public void onStateChanged(int id, TransferState state) {
                // A completed upload rebuilds the public URL from the bucket's object URL, the
                // folder and the file name, and shows it in place of the old thumbnail.
                if (TransferState.COMPLETED == state) {
                    // Handle a completed upload.
                    image_name_Url = Util.objectUrl(s3Bucket) + s3Folder + "/" + file.getName();

                    Glide.with(getApplicationContext())
                            .load(image_name_Url)
                            .thumbnail(0.5f)
                            .into(thumbnail);
                    hud.dismiss();

                }

                if (TransferState.FAILED == state) {
                    image_name = earlierName;
                    hud.dismiss();
                    HelperMethod.showGeneralAlert("Error!", "Upload failed. Try again.", OrgBroadcastEditActivity.this);
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                // Example: 512000 of 2048000 bytes gives 25.0, cast to 25; the HUD text is
                // refreshed on each progress event.
                float percentDonef = ((float) bytesCurrent / (float) bytesTotal) * 100;
                int percentDone = (int) percentDonef;

                Log.d("YourActivity", "ID:" + id + " bytesCurrent: " + bytesCurrent + " bytesTotal: " + bytesTotal + " " + percentDone + "%");
                hud.show("Uploading - " + percentDone + "%");
            }

            // Shows the exception message only; this handler leaves the HUD and image_name as they
            // are.
            @Override
            public void onError(int id, Exception ex) {
                // Handle errors
                HelperMethod.showGeneralAlert("ERROR!", ex.getLocalizedMessage(), OrgBroadcastEditActivity.this);
                ex.printStackTrace();
            }
        });
    }

    /**
     * A fresh object on each call, so no keys from an earlier press remain; every field is sent
     * even when unchanged, empty text included.
     */
    void updateValuesInObject(){
        sessionObjectNew = new JSONObject();

        String title = titleEditText.getText().toString();
        try {
            sessionObjectNew.put("title", title);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String description = descEditText.getText().toString();
        try {
            sessionObjectNew.put("description", description);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String header1 = heading1EditText.getText().toString();
        try {
            sessionObjectNew.put("header1", header1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String header2 = heading2EditText.getText().toString();
        try {
            sessionObjectNew.put("header2", header2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String header3 = heading3EditText.getText().toString();
        try {
            sessionObjectNew.put("header3", header3);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            sessionObjectNew.put("image_name", image_name);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    void updateBroadcastSession() {
        // Dismissed in the callback as its first step, whether or not a response object arrived.
        hud.show("Please wait...");

        final JSONObject jsonObject = new JSONObject();

        try {
            User user = new User().sharedUser(getApplicationContext());

            jsonObject.put("user", user.userId);
            jsonObject.put("session_id", user.sessionId);
            jsonObject.put("app_id", Constants.APP_ID);
            jsonObject.put("broadcast_id", broadcast_id);
            jsonObject.put("device_id", HelperMethod.getAndroidId(OrgBroadcastEditActivity.this));
            jsonObject.put("live_session_map", sessionObjectNew);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        API.updateBroadcastSession(OrgBroadcastEditActivity.this, jsonObject, new OnResult() {
            @Override
            public void onResult(Object object, ANError anError) {
                hud.dismiss();

                if (object != null) {
                    JSONObject jsonObject = (JSONObject) object;
                    try {
                        // Only a "Success" response, in any letter case, closes the screen; any
                        // other text is shown as an alert and the user stays to retry.
                        if (jsonObject.getString("response").equalsIgnoreCase("Success")) {
                            HelperMethod.showToast("Broadcast updated successfully", getApplicationContext());
                            finish();
                        } else
                            HelperMethod.showGeneralAlert("Attention!", jsonObject.getString("response"), OrgBroadcastEditActivity.this);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

}
