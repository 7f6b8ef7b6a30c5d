/*
 * Lists the files of one live session and uploads new ones. onCreate reads live_id from the "json"
 * extra, then starts two independent requests: one stores the S3 bucket, folder and two upload
 * keys, and the other fills the file list. A picked file goes through TransferUtility to
 * bucket/folder. When the transfer completes, its object name is registered with the server, and a
 * successful registration reloads the list. Request code 1 serves both the storage permission
 * request and the file picker, and only the picker's result is handled.
 */
package com.taltatro.instaconnect_doctor;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.taltatro.instaconnect_doctor.API.API;
import com.taltatro.instaconnect_doctor.Utility.Constants;
import com.taltatro.instaconnect_doctor.Utility.HUD;
import com.taltatro.instaconnect_doctor.Utility.HelperMethod;
import com.taltatro.instaconnect_doctor.Utility.User;
import com.taltatro.instaconnect_doctor.Utility.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the files of the session passed as JSON in "json", and uploads a picked file to S3 with
 * the SMS upload keys from getStaticDataForSMS. An uploaded file is registered with
 * registerSmsFile under its object name, and the list reloads.
 */
public class FilesListActivity extends AppCompatActivity {

    HUD hud;
    ListView listView;
    TextView noDataLabel;
    /**
     * Stays 0 when the "json" extra cannot be parsed, and that 0 is then sent to getFiles and
     * registerSmsFile.
     */
    int liveId = 0;
    /**
     * Each element is one server file object; its row shows the "file_name" field.
     */
    List<JSONObject> files = new ArrayList<>();
    TransferUtility transferUtility;
    /**
     * Filled by getStaticData's reply. An upload started before that reply arrives uses these
     * initial values.
     */
    String s3Bucket = "", s3Folder = "", key1 = "", key2 = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_files_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try {
            // Only "live_id" is read from the extra; the other fields of the JSON are ignored.
            liveId = new JSONObject(getIntent().getStringExtra("json")).getInt("live_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        initUI();
        // The two requests are not ordered; the static data is only needed once an upload starts.
        getStaticData();
        getFiles();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    void initUI() {
        hud = new HUD(this);
        noDataLabel = (TextView) findViewById(R.id.noDataLabel);
        listView = (ListView) findViewById(R.id.listView);
        // The adapter reads the files field directly, so notifyDataSetChanged must follow each
        // change to files to keep the rows in step.
        listView.setAdapter(adapter);
        findViewById(R.id.uploadButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFilePicker();
            }
        });
    }

    void getStaticData() {
        API.getStaticDataForSMS(this, (result, anError) -> {
            // If the request fails, the S3 fields keep their earlier values and no message is
            // shown.
            if (result != null) {
                JSONObject responseObject = (JSONObject) result;
                try {
                    // A missing key stops the copying at that point: fields read before it keep
                    // their new values and later ones keep their old values.
                    s3Bucket = responseObject.getString("s3_bucket");
                    s3Folder = responseObject.getString("folder");
                    key1 = responseObject.getString("uploadKey1");
                    key2 = responseObject.getString("uploadKey2");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * On "Success" the "sms_file" array replaces the list. Any other response text is shown as an
     * alert.
     */
    void getFiles() {
        hud.show("Please wait...");
        API.getFiles(liveId, this, (result, anError) -> {
            // The HUD is dismissed whether or not a reply arrived.
            hud.dismiss();
            if (result != null) {
                JSONObject responseObject = (JSONObject) result;
                try {
                    if (responseObject.getString("response").equalsIgnoreCase("Success")) {
                        // The list is cleared only after a Success reply, so a failed reload
                        // leaves the old list in place.
                        files.clear();
                        JSONArray array = responseObject.getJSONArray("sms_file");
                        for (int i = 0; i < array.length(); i++) {
                            files.add(array.getJSONObject(i));
                        }
                        // The empty label shows only when the reply's array has no entries.
                        noDataLabel.setVisibility(files.size() == 0 ? View.VISIBLE : View.GONE);
                        adapter.notifyDataSetChanged();
                    } else {
                        HelperMethod.showGeneralAlert("Attention!", responseObject.getString("response"), FilesListActivity.this);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Without the storage permission it is only requested; the next tap opens the picker.
     */
    void openFilePicker() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, 1);
        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            // Request code 1 ties this chooser to the handler in onActivityResult. A cancelled
            // pick comes back with another result code and is ignored.
            startActivityForResult(Intent.createChooser(intent, "Select File"), 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // HelperMethod.getPath turns the picked content Uri into a file path, which is wrapped
            // in a File for the upload.
            uploadWithTransferUtility(new File(HelperMethod.getPath(this, data.getData())));
        }
    }

    /**
     * The object name is "File_<random>_<file name>" under "bucket/folder"; the picked file itself
     * is left as it is.
     */
    void uploadWithTransferUtility(File file) {
        // A new TransferUtility is built for each upload from the key1 and key2 values held at
        // that moment.
        transferUtility = new Util(key1, key2).getTransferUtility(getApplicationContext());
        // The random number between the prefix and the file name gives two uploads of report.pdf
        // different object names.
        String name = "File_" + HelperMethod.getRandomNumber() + "_" + file.getName();
        hud.show("Uploading...");
        // The file is uploaded under that name into "bucket/folder", and the observer reports this
        // one transfer's state changes.
        TransferObserver uploadObserver = transferUtility.upload(s3Bucket + "/" + s3Folder, name, file);
        uploadObserver.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                if (TransferState.COMPLETED == state) {
                    hud.dismiss();
                    // The server records the object name, not the local path.
                    registerSmsFile(name);
                }
                if (TransferState.FAILED == state) {
                    hud.dismiss();
                    // A failed transfer stops here: nothing is registered and the list is not
                    // reloaded.
                    HelperMethod.showGeneralAlert("Error!", "Upload failed. Try again.", FilesListActivity.this);
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            }

            @Override
            public void onError(int id, Exception ex) {
                // An error only closes the HUD; no alert is shown from this callback.
                ex.printStackTrace();
                hud.dismiss();
            }
        });
    }

    void registerSmsFile(String name) {
        hud.show("Please wait...");
        JSONObject object = new JSONObject();
        try {
            // The stored user supplies the user id and session id sent with the registration.
            User user = new User().sharedUser(getApplicationContext());
            object.put("user", user.userId);
            object.put("session_id", user.sessionId);
            object.put("app_id", Constants.APP_ID);
            object.put("device_id", HelperMethod.getAndroidId(this));
            object.put("live_id", liveId);
            object.put("file_name", name);
        } catch (JSONException e) {
            // If a put fails, the request is still sent with the fields added before it.
            e.printStackTrace();
        }
        API.registerSmsFile(this, object, (result, anError) -> {
            hud.dismiss();
            if (result != null) {
                JSONObject responseObject = (JSONObject) result;
                try {
                    if (responseObject.getString("response").equalsIgnoreCase("Success")) {
                        HelperMethod.showToast("File uploaded successfully", getApplicationContext());
                        // The list is fetched again so the new file appears as the server stores
                        // it.
                        getFiles();
                    } else {
                        HelperMethod.showGeneralAlert("Attention!", responseObject.getString("response"), FilesListActivity.this);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return files.size();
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
            // Rows are reused, and a reused row only has its text replaced.
            if (cellView == null) {
                cellView = getLayoutInflater().inflate(R.layout.cell_file, null);
            }
            TextView fileName = (TextView) cellView.findViewById(R.id.fileName);
            try {
                // A file object without "file_name" leaves whatever text the reused row showed
                // before.
                fileName.setText(files.get(position).getString("file_name"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return cellView;
        }
    };
}
