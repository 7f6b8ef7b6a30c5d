/*
 * Sets up the process and holds values shared by all screens. On start it initialises the
 * networking library and the files path, registers the notification channel, and asks the server
 * for upload settings and the maps key. Both replies arrive later and only assign the public
 * fields, so code that reads those fields must allow for their initial values until then.
 */
package com.taltatro.instaconnect_doctor.MyApplication;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;

import com.androidnetworking.AndroidNetworking;
import com.taltatro.instaconnect_doctor.API.API;
import com.taltatro.instaconnect_doctor.Utility.HelperMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class MyApplication extends Application {

    // The screen in front; each screen that takes pushes sets it in onResume.
    public AppCompatActivity topActivity;
    public boolean callResponding = false;

    // Filled from the server's profile_data_upload and maps_api_key meta data at start.
    public String cloudFront = "";
    public String s3Bucket = "";
    public String folder = "";
    public String uploadKey1 = "";
    public String uploadKey2 = "";
    public String maps_api_key = "";

    @Override
    public void onCreate() {
        super.onCreate();
        // The networking library is initialised before the two requests below are made.
        AndroidNetworking.initialize(getApplicationContext());
        // Shared through HelperMethod as the default location for files, and set to the app's
        // private files directory.
        HelperMethod.DEFAULT_PATH = getFilesDir().getAbsolutePath();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only from Android O onward. "channel1" is the id used to
            // post to this channel, which has high importance.
            NotificationChannel channel = new NotificationChannel("channel1", "Notifications", NotificationManager.IMPORTANCE_HIGH);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }

        API.getStaticData(this, (result, error) -> {
            if (result != null) {
                JSONObject response = (JSONObject) result;
                try {
                    // If a key is missing, the later assignments are skipped and the fields
                    // already set keep their new values.
                    s3Bucket = response.getString("s3_bucket");
                    folder = response.getString("folder");
                    uploadKey1 = response.getString("uploadKey1");
                    uploadKey2 = response.getString("uploadKey2");
                    cloudFront = response.getString("cloudFront");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        API.getMApKeyData(this, (result, error) -> {
            if (result != null) {
                try {
                    // A failed request or a missing key leaves maps_api_key unchanged.
                    maps_api_key = ((JSONObject) result).getString("maps_api_key");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
