/*
 * Hosts the tabbed main screen and, on creation, keeps the server's record of this device current.
 * onCreate requests any missing location, storage and call permissions, starts an update check,
 * wires the tab strip to the pager, then registers or updates the device. getLocation can repeat
 * that register-or-update call once a last known position arrives, so the server may get two
 * posts, the first carrying coordinates 0. The latitude and longitude fields are shared between
 * getLocation and the two payload builders, and a non-null server reply stores true under
 * "isRegistered". When the server reports a higher versionCode flagged as forced, the store page
 * opens.
 */
package com.taltatro.instaconnect_doctor;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.viewpager.widget.ViewPager;

import com.androidnetworking.error.ANError;
import com.taltatro.instaconnect_doctor.API.API;
import com.taltatro.instaconnect_doctor.API.OnResult;
import com.taltatro.instaconnect_doctor.Adaptor.SectionFragmentAdaptor;
import com.taltatro.instaconnect_doctor.Utility.Constants;
import com.taltatro.instaconnect_doctor.Utility.HUD;
import com.taltatro.instaconnect_doctor.Utility.HelperMethod;
import com.taltatro.instaconnect_doctor.Utility.User;
import com.taltatro.instaconnect_doctor.Utility.UserDefaults;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    HUD hud;
    FusedLocationProviderClient fusedLocationClient;
    /**
     * Last known coordinates. They stay 0 until getLocation succeeds and are sent as "lat" and
     * "lang" in both device payloads.
     */
    double latitude = 0,longitude = 0;
    TabLayout tabLayout;
    private ViewPager mViewPager;
    private SectionFragmentAdaptor mSectionsPagerAdapter;
    /**
     * Position of the tab last selected, written by the listener added in initUI.
     */
    int currentTab = 0;

    /**
     * Parsed update JSON from the server. It is reset to an empty object when a check starts and
     * replaced by the reply, which may be null.
     */
    public JSONObject versionAvailable;

    /**
     * Built once per instance from the "app.update_url" system property when it is set, otherwise
     * from the default base. No separator is added before "build/AppUpdate.json", so the base must
     * end with a slash.
     */
    String buildUpdateJsonUrl = System.getProperty("app.update_url", "https://updates.example/") + "build/AppUpdate.json";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);



        // Asks only, in one request, since only one request can be pending. On a first launch
        // getLocation below returns early, because neither location permission is held yet, and
        // the device is sent with latitude and longitude 0.
        List<String> missingPermissions = new ArrayList<>();
        for (String permission : new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE}) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }
        if (!missingPermissions.isEmpty()) {
            // Request code 1 is also used by the single-permission checks further down.
            ActivityCompat.requestPermissions(this, missingPermissions.toArray(new String[0]), 1);
        }

        // The client must exist before getLocation runs at the end of onCreate.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        hud = new HUD(this);
        // Passing false means an offline device sees the "No internet connection." alert at
        // launch.
        this.isNewVersionAvailable(false);
        // setup ui
        initUI();
        
        // Both branches build the same payload; they differ only in the endpoint they post to.
        if(!HelperMethod.isDeviceRegistered(this)){
            registerDevice();
        }else{
            updateDevice();
        }
        // Runs last, so the post above has already gone out with the field values (0, 0 on a fresh
        // instance) without waiting for a fix.
        getLocation();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Once the window is attached, these flags show the screen over the lock screen, turn the
        // display on and keep it on, and dismiss a non-secure keyguard.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens login when sharedUser returns null and the profile screen otherwise. Any exception
        // from building the user is only printed.
        if(item.getItemId() == R.id.action_profile){
            try {
                User user = new User().sharedUser(getApplicationContext());
                if(user==null){
                    startActivity(new Intent(MainActivity.this, LoginActivity.class));
                }else{
                    startActivity(new Intent(MainActivity.this, ProfileActivity.class));
                }
            }catch (Exception em){
                em.printStackTrace();
            }
        }
        // Returns true for every item, including ones not handled above.
        return true;
    }

    /**
     * The adaptor takes its page count from the tabs declared in the layout, so pages and tabs
     * line up. The first two listeners keep swipes and tab taps in sync in both directions, and
     * the third only records the position.
     */
    void initUI(){
        hud = new HUD(this);
        tabLayout = findViewById(R.id.tabs);
        mSectionsPagerAdapter = new SectionFragmentAdaptor(getSupportFragmentManager(), tabLayout.getTabCount());
        mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                currentTab = tab.getPosition();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    void getLocation(){
        // Either fine or coarse permission is enough to continue; the method returns only when
        // both are missing.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // getLastLocation can succeed with a null location when no fix is cached, and then nothing
        // is saved or sent. The listener is scoped to this activity.
        fusedLocationClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                if (location != null) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    // The coordinates are stored as strings through concatenation, so 12.5 is
                    // saved as "12.5".
                    HelperMethod.saveToSharedPreference(MainActivity.this, "locationSharedLat", latitude+"");
                    HelperMethod.saveToSharedPreference(MainActivity.this, "locationSharedLon", longitude+"");
                    // Sends a second register or update, this time with the real coordinates.
                    if(!HelperMethod.isDeviceRegistered(MainActivity.this)){
                        registerDevice();
                    }else{
                        updateDevice();
                    }
                }
            }
        });
    }

    /**
     * The root object holds device_id, device_type, app_id and a nested container_map with the
     * country, optional fcm_id, device type, device name, time zone and coordinates. If a put
     * throws, filling stops there, but the partly built object is still posted.
     */
    void registerDevice(){
        JSONObject rootObject = new JSONObject();
        try {

            String countryCode = HelperMethod.getCountryCode(MainActivity.this);
            String countryName = HelperMethod.getDisplayCountryName(MainActivity.this);

            Log.d("****","COUNTRY CODE: "+countryCode);
            Log.d("****","COUNTRY NAME: "+countryName);

            JSONObject containerMap = new JSONObject();
            containerMap.put("country", countryCode);

            String token = FirebaseInstanceId.getInstance().getToken();
            // The token may be null or empty before Firebase has issued one; in that case the key
            // is left out rather than sent blank.
            if(token != null && !token.equals("")){
                containerMap.put("fcm_id", token);
            }
            containerMap.put("device_type", "android");

            // Manufacturer and model are joined with one space.
            containerMap.put("device", Build.MANUFACTURER + " " + Build.MODEL);

            TimeZone tz = TimeZone.getDefault();
            // ZoneId is only available from API 26, so older devices read the id directly from
            // TimeZone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                containerMap.put("timeZone", tz.toZoneId().getId());
            }else{
                containerMap.put("timeZone", tz.getID());
            }

            containerMap.put("lat", latitude);
            // The "lang" key carries the longitude.
            containerMap.put("lang",longitude);

            rootObject.put("device_id", HelperMethod.getAndroidId(this));
            rootObject.put("device_type", "android");
            rootObject.put("app_id", Constants.APP_ID);
            rootObject.put("container_map", containerMap);

        }catch (JSONException ex){
            ex.printStackTrace();
        }
        // Any non-null response counts as success and marks the device registered; a null response
        // leaves the flag unchanged.
        API.registerDevice(this, rootObject, new OnResult() {
            @Override
            public void onResult(Object response, ANError anError) {
                if(response!=null) {
                    UserDefaults.set(true, "isRegistered", MainActivity.this);
                }
            }
        });
    }

    /**
     * Builds exactly the same payload as registerDevice and differs only in calling
     * API.updateDevice. A non-null reply likewise stores true under "isRegistered".
     */
    void updateDevice(){
        JSONObject rootObject = new JSONObject();
        try {

            String countryCode = HelperMethod.getCountryCode(MainActivity.this);
            String countryName = HelperMethod.getDisplayCountryName(MainActivity.this);

            Log.d("****","COUNTRY CODE: "+countryCode);
            Log.d("****","COUNTRY NAME: "+countryName);

            JSONObject containerMap = new JSONObject();
            containerMap.put("country", countryCode);

            String token = FirebaseInstanceId.getInstance().getToken();
            if(token != null && !token.equals("")){
                containerMap.put("fcm_id", token);
            }
            containerMap.put("device_type", "android");

            containerMap.put("device", Build.MANUFACTURER + " " + Build.MODEL);

            TimeZone tz = TimeZone.getDefault();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                containerMap.put("timeZone", tz.toZoneId().getId());
            }else{
                containerMap.put("timeZone", tz.getID());
            }

            containerMap.put("lat", latitude);
            containerMap.put("lang",longitude);

            rootObject.put("device_id", HelperMethod.getAndroidId(this));
            rootObject.put("device_type", "android");
            rootObject.put("app_id", Constants.APP_ID);
            rootObject.put("container_map", containerMap);

        }catch (JSONException ex){
            ex.printStackTrace();
        }
        API.updateDevice(this, rootObject, new OnResult() {
            @Override
            public void onResult(Object response, ANError anError) {
                if(response!=null) {
                    UserDefaults.set(true, "isRegistered", MainActivity.this);
                }
            }
        });
    }

    /**
     * Returns true when the permission is held or the SDK is below 23. Otherwise it starts a
     * request and returns false at once, so a caller has to try again after the user answers.
     */
    public  boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("", "Permission is granted");
                return true;
            } else {

                Log.v("", "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation

            Log.v("", "Permission is granted");
            return true;
        }
    }

    /**
     * Same pattern as the storage check, applied to CALL_PHONE.
     */
    public  boolean isCallPermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CALL_PHONE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("", "Permission is granted");
                return true;
            } else {

                Log.v("", "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 1);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation

            Log.v("", "Permission is granted");
            return true;
        }
    }

    /**
     * Checks fine location only; coarse location has its own method below.
     */
    public  boolean isLocationPermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("", "Permission is granted");
                return true;
            } else {

                Log.v("", "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation

            Log.v("", "Permission is granted");
            return true;
        }
    }

    public  boolean isCoarseLocationPermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("", "Permission is granted");
                return true;
            } else {

                Log.v("", "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation

            Log.v("", "Permission is granted");
            return true;
        }
    }

    /**
     * fromSideMenu only suppresses the offline alert; the online path is the same either way.
     * Offline, versionAvailable keeps its previous value.
     */
    public void isNewVersionAvailable(final boolean fromSideMenu){
        if(!HelperMethod.isInternetConnected(this)){
            if(!fromSideMenu){
                HelperMethod.showGeneralAlert("Warning!", "No internet connection." , this);
            }
        }else{
            // Readers see an empty object until the reply arrives.
            versionAvailable = new JSONObject();
            API.getAppUpdateJsonData(buildUpdateJsonUrl,this, new OnResult() {
                @Override
                public void onResult(Object response, ANError anError) {
                    // A failed request yields null, which ends the check here.
                    versionAvailable = (JSONObject) response;
                    if(versionAvailable == null){
                        return;
                    }
                    //get device version
                    Context context = getApplicationContext();
                    PackageManager manager = context.getPackageManager();
                    // If the package lookup fails, versionCode stays 0, so any positive server
                    // version counts as newer.
                    int versionCode = 0;
                    try {
                        PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                        // The int cast keeps the lower 32 bits of the long code, which hold the
                        // plain versionCode.
                        versionCode = (int) PackageInfoCompat.getLongVersionCode(info);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    try {
                        // Both fields are read as strings. For example
                        // {"versionCode":"42","isForced":"true"} with version 41 installed opens
                        // the store. parseBoolean ignores case, and any other text counts as
                        // false.
                        int serverAppVersion = Integer.parseInt(versionAvailable.getString("versionCode"));
                        int appUpdateForced = Boolean.parseBoolean(versionAvailable.getString("isForced")) ? 1 : 0;
                        // A newer version that is not forced triggers nothing here.
                        if(versionCode < serverAppVersion){
                            if(appUpdateForced == 1){
                                String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                // The market scheme is handled by an installed store app, if there
                                // is one.
                                intent.setData(Uri.parse("market://details?id="+appPackageName));
                                try {
                                    MainActivity.this.startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    // No app store: the store page opens in the browser instead.
                                    MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                }
                            }
                        }
                    } catch (JSONException | NumberFormatException e) {
                        // A missing key or a non-numeric versionCode ends the check silently.
                        e.printStackTrace();
                    }
                }
            });

        }
    }
}
