package com.taltatro.instaconnect_doctor.Utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.taltatro.instaconnect_doctor.LoginActivity;
import com.taltatro.instaconnect_doctor.OrgSessionsActivity;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HelperMethod {

    // Folder for pictures made in the app (cropped images); MyApplication sets it to the app's
    // files folder at start.
    public static String DEFAULT_PATH;

    // Days of the notice_period array entries, in order: Immediate, 15 Days, ... 90 Days.
    private static final int[] NOTICE_PERIOD_DAYS = {0, 15, 30, 45, 60, 90};

    //region Alerts

    public static void showGeneralAlert(String title, String message, Context context) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    // Only the button closes it, and then listener runs.
    public static void showGeneralAlert(Context context, String title, String message, String buttonTitle, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(buttonTitle, listener)
                .show();
    }

    // A confirmation: buttonTitle runs listener; Cancel, back or a tap outside closes it.
    public static void showGeneralAlertAutoCancel(Context context, String title, String message, String buttonTitle, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(buttonTitle, listener)
                .setNegativeButton("Cancel", null)
                .show();
    }

    public static void showToast(String message, Context context) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    //endregion

    //region JSON and strings

    // True when key is present and not null, so its value can be read.
    public static boolean isNull(JSONObject json, String key) {
        return json.has(key) && !json.isNull(key);
    }

    // "java , kotlin, " gives "java,kotlin".
    public static String trimValues(String values) {
        return convertArrayToString(convertStringToList(values));
    }

    // Comma-separated lists (industries, domains, filters).
    public static String convertArrayToString(List<String> list) {
        return join(list, ",");
    }

    // The list as trimmed non-empty pieces; the caller may add to and remove from it.
    public static List<String> convertStringToList(String string) {
        return split(string, ",");
    }

    // "|"-separated lists, for items that may hold commas (park statuses, mismatches).
    public static String convertArrayToStringR(List<String> list) {
        return join(list, "|");
    }

    public static List<String> convertStringToListR(String string) {
        return split(string, "\\|");
    }

    private static String join(List<String> list, String separator) {
        StringBuilder builder = new StringBuilder();
        for (String item : list) {
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append(item);
        }
        return builder.toString();
    }

    private static List<String> split(String string, String separatorRegex) {
        List<String> list = new ArrayList<>();
        for (String item : string.split(separatorRegex)) {
            if (item.trim().length() > 0) {
                list.add(item.trim());
            }
        }
        return list;
    }

    public static boolean[] toPrimitiveArray(List<Boolean> list) {
        boolean[] array = new boolean[list.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = list.get(i);
        }
        return array;
    }

    public static boolean isValidMobile(String mobile) {
        return mobile.matches("[0-9]{7,15}");
    }

    public static boolean isValidString(String string) {
        return string.trim().length() > 0;
    }

    public static String getRandomNumber() {
        return String.valueOf(Math.random());
    }

    // "Immediate" gives 0 and "15 Days" gives 15.
    public static int getNoticePeriodValue(String item) {
        return item.equals("Immediate") ? 0 : Integer.parseInt(item.split(" ")[0]);
    }

    // Position of days in the notice_period array, 0 when it is not there.
    public static int getNoticePeriodIndex(int days) {
        for (int i = 0; i < NOTICE_PERIOD_DAYS.length; i++) {
            if (NOTICE_PERIOD_DAYS[i] == days) {
                return i;
            }
        }
        return 0;
    }

    public static String getCurrentTime() {
        return new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(new Date());
    }

    public static String getCurrentDate() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
    }

    // "Hindi" gives "hi"; an unknown language gives "en".
    public static String getLanguageCode(String language) {
        for (Locale locale : Locale.getAvailableLocales()) {
            if (locale.getDisplayLanguage(Locale.ENGLISH).equalsIgnoreCase(language)) {
                return locale.getLanguage();
            }
        }
        return "en";
    }

    //endregion

    //region Device

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // ISO country of the network or SIM, else of the device locale, e.g. "IN".
    public static String getCountryCode(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = telephonyManager.getNetworkCountryIso();
        if (TextUtils.isEmpty(country)) {
            country = telephonyManager.getSimCountryIso();
        }
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        return country.toUpperCase(Locale.ENGLISH);
    }

    public static String getDisplayCountryName(Context context) {
        return new Locale("", getCountryCode(context)).getDisplayCountry(Locale.ENGLISH);
    }

    public static boolean isInternetConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public static boolean isDeviceRegistered(Context context) {
        return (Boolean) UserDefaults.get("isRegistered", context, false);
    }

    //endregion

    //region Storage

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("HelperMethod", Context.MODE_PRIVATE);
    }

    public static void saveToSharedPreference(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    // Returns the "" constant itself when nothing is stored.
    public static String getFromSharedPreference(Context context, String key) {
        return preferences(context).getString(key, "");
    }

    public static boolean isFilePresent(Context context, String fileName) {
        return context.getFileStreamPath(fileName).exists();
    }

    public static void storeInFile(Context context, String fileName, String data) {
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(data.getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Returns the "" constant itself when the file cannot be read.
    public static String readFromFile(Context context, String fileName) {
        try (InputStream in = new FileInputStream(context.getFileStreamPath(fileName))) {
            return new String(readAll(in), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toByteArray();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
    }

    // A file path for a picked item. Content is copied into the cache folder under its own name,
    // so callers may rename the file without touching the original.
    public static String getPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String name = uri.getLastPathSegment();
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                name = cursor.getString(0);
            }
        }
        File file = new File(context.getCacheDir(), new File(name).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file.getAbsolutePath();
    }

    //endregion

    //region Navigation

    // Back to the sessions home screen, closing the screens above it.
    public static void gotoHome(Activity activity) {
        Intent intent = new Intent(activity, OrgSessionsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        activity.finish();
    }

    // Called once the server has ended the session: forget the user and start over at login.
    public static void logout(Activity activity) {
        new User().delete(activity);
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    //endregion
}
