/*
 * Robolectric tests that drive the broadcast creation screens end to end against stub servers:
 * `Servers.store` holds the rows the API writes and `Servers.LOG` records S3 stores and chat
 * traffic. A test usually signs in and marks account 1 as paid through `TestSupport`, then fills
 * `GoBroadcastActivity` with `fill` and taps Start or Schedule. It then waits with `started` for
 * the asynchronous reply to open the next screen, and checks that screen's Intent extras against
 * the stored broadcast row. Dialogs are answered in the order the app opens them: `press` taps the
 * latest dialog's positive button, and `pickSchedule` chains the date, time and zone dialogs.
 * Image and video uploads follow one sequence: wait for the upload keys with
 * `launchWithUploadKeys`, tap the upload button, feed a file back as the picker's result, and for
 * pictures run `CropActivity` through `pickAndCrop`.
 */
package com.taltatro.instaconnect_doctor;

import static com.taltatro.instaconnect_doctor.TestSupport.answered;
import static com.taltatro.instaconnect_doctor.TestSupport.dialogText;
import static com.taltatro.instaconnect_doctor.TestSupport.launch;
import static com.taltatro.instaconnect_doctor.TestSupport.nextStarted;
import static com.taltatro.instaconnect_doctor.TestSupport.setPaid;
import static com.taltatro.instaconnect_doctor.TestSupport.settle;
import static com.taltatro.instaconnect_doctor.TestSupport.signIn;
import static com.taltatro.instaconnect_doctor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.github.clans.fab.FloatingActionButton;
import com.taltatro.instaconnect_doctor.MyApplication.MyApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import stubs.server.Servers;

@RunWith(RobolectricTestRunner.class)
public class BroadcastCreateTest {

    @Test
    public void goLiveFromSessionsMenuOpensHostScreenOnTheNewChannel() throws Exception {
        signIn(1);
        setPaid(1);
        // The form is launched with the exact Intent the sessions menu built, so any extras the
        // menu adds reach the form as in real use.
        GoBroadcastActivity form = launch(GoBroadcastActivity.class, fromMenu("Go broadcast", GoBroadcastActivity.class));
        fill(form, "Night Shift Tips", "Staying alert on nights.", 1);
        form.findViewById(R.id.startButton).performClick();
        // The host screen opens only after the server replies, so `started` polls until an Intent
        // is queued instead of reading it at once.
        Intent host = started(form, BroadcastActivity.class);

        // The row is looked up by the Intent's `broadcast_id`; a missing extra falls back to 0, no
        // row matches, and the next line fails on a null row.
        JSONObject row = Servers.store.find("broadcasts", "broadcast_id", host.getIntExtra("broadcast_id", 0));
        assertEquals("live", row.getString("status"));
        assertEquals("Night Shift Tips", row.getString("title"));
        // Session-for spinner position 1 is stored as audience_type 1002 here; position 2 gives
        // 1003 in the schedule test below.
        assertEquals(1002, row.getInt("audience_type"));
        assertEquals(row.getString("channel_name"), host.getStringExtra("channel"));
        assertEquals(row.getInt("broadcaster_uid"), host.getIntExtra("uid", 0));
        assertEquals(row.getString("broadcast_token"), host.getStringExtra("token"));
        // Fixed chat keys served by the stub, passed through unchanged to the host screen.
        assertEquals("sub-c-stub-instaconnect", host.getStringExtra("chatSubKey"));
        assertEquals("pub-c-stub-instaconnect", host.getStringExtra("chatPubKey"));
    }

    @Test
    public void scheduleConvertsPickedDateTimeInZoneToUtcAndOpensTheList() throws Exception {
        signIn(1);
        setPaid(1);
        GoBroadcastActivity form = launch(GoBroadcastActivity.class);
        fill(form, "Night Shift Tips", "Staying alert on nights.", 2);
        form.findViewById(R.id.scheduleButton).performClick();
        // DatePicker months are zero-based, so month 2 is March. Asia/Kolkata is UTC+5:30, so
        // 10:30 local becomes 05:00 UTC, which the row must hold as "2030-03-07 05:00:00".
        pickSchedule(2030, 2, 7, 10, 30, "Asia/Kolkata");
        Intent list = started(form, OrgBroadcastActivity.class);

        // A scheduled broadcast opens the organisation's broadcast list with `type` 1, not a host
        // screen.
        assertEquals(1, list.getIntExtra("type", 0));
        JSONObject row = Servers.store.find("broadcasts", "title", "Night Shift Tips");
        assertEquals("scheduled", row.getString("status"));
        assertEquals("2030-03-07 05:00:00", row.getString("scheduled_datetime"));
        assertEquals("2030-03-07", row.getString("scheduled_date"));
        assertEquals(1003, row.getInt("audience_type"));
    }

    @Test
    public void privateBroadcastShowsCredentialsToCopyBeforeGoingOn() throws Exception {
        signIn(1);
        setPaid(1);
        GoBroadcastActivity form = launch(GoBroadcastActivity.class);
        fill(form, "ICU Handover", "Private for the ICU team.", 1);
        ((Switch) form.findViewById(R.id.isPrivate)).setChecked(true);
        form.findViewById(R.id.startButton).performClick();
        waitFor(() -> dialogText().contains("Private Broadcast Credentials"));
        JSONObject row = Servers.store.find("broadcasts", "title", "ICU Handover");
        // The exact two-line text, built from the row's own credentials, must appear in the dialog
        // and later be placed on the clipboard.
        String credentials = "Credential Id : " + row.getString("credential_id") + "\nCredential Pass : " + row.getString("credential_pass");
        assertTrue(dialogText().contains(credentials));
        assertNull(shadowOf(form).peekNextStartedActivity());

        // Acknowledging copies the credentials, shows a toast, and only then starts the webinar
        // screen, not `BroadcastActivity`.
        press();
        ClipboardManager clipboard = (ClipboardManager) form.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(credentials, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(ShadowToast.showedToast("Credentials Copied !!"));
        Intent webinar = nextStarted(form, BroadcastWebinarActivity.class);
        assertEquals(row.getString("channel_name"), webinar.getStringExtra("channel"));
        assertEquals(row.getInt("broadcast_id"), webinar.getIntExtra("broadcast_id", 0));

        ((EditText) form.findViewById(R.id.titleEditText)).setText("ICU Handover 2");
        // The same form is reused for a second private broadcast. The switch is still checked, so
        // scheduling must also show credentials before opening the list.
        form.findViewById(R.id.scheduleButton).performClick();
        pickSchedule(2030, 2, 7, 10, 30, "UTC");
        waitFor(() -> dialogText().contains("Credential Id : "));
        assertNull(shadowOf(form).peekNextStartedActivity());
        press();
        nextStarted(form, OrgBroadcastActivity.class);
        assertTrue(Servers.store.find("broadcasts", "title", "ICU Handover 2").getBoolean("is_private"));
    }

    @Test
    public void formChecksTitleThenDescriptionThenSessionForBeforeSending() throws Exception {
        signIn(1);
        setPaid(1);
        GoBroadcastActivity form = launch(GoBroadcastActivity.class);
        // Row count taken before any tap, so the last assertion proves no validation failure
        // reached the server.
        int broadcasts = Servers.store.table("broadcasts").length();
        // Spinner position 0 counts as no session chosen.
        fill(form, "", "", 0);
        form.findViewById(R.id.startButton).performClick();
        assertTrue(dialogText().contains("Title can't be empty."));
        fill(form, "Night Shift Tips", "", 0);
        form.findViewById(R.id.startButton).performClick();
        assertTrue(dialogText().contains("Description can't be empty."));
        fill(form, "Night Shift Tips", "Staying alert on nights.", 0);
        form.findViewById(R.id.startButton).performClick();
        assertTrue(dialogText().contains("Kindly Select Session For ?"));
        // Pending work is drained so that a request sent in the background would have shown up in
        // the row count.
        settle();
        assertEquals(broadcasts, Servers.store.table("broadcasts").length());
    }

    @Test
    public void unpaidOrganisationIsSentToPlansAndRetriesAfterBuying() throws Exception {
        // No `setPaid` here, so the first Start hits the no-package path.
        signIn(1);
        GoBroadcastActivity form = launch(GoBroadcastActivity.class);
        fill(form, "Night Shift Tips", "Staying alert on nights.", 1);
        form.findViewById(R.id.startButton).performClick();
        waitFor(() -> dialogText().contains("You have no active package."));
        press();
        Intent plans = nextStarted(form, PlansActivity.class);
        // Nothing is registered while the organisation is unpaid.
        assertNull(Servers.store.find("broadcasts", "title", "Night Shift Tips"));

        setPaid(1);
        // Returning from plans with RESULT_OK makes the form resend the same broadcast without
        // another tap; it succeeds now that the account is paid.
        shadowOf(form).receiveResult(plans, Activity.RESULT_OK, null);
        started(form, BroadcastActivity.class);
        assertEquals("live", Servers.store.find("broadcasts", "title", "Night Shift Tips").getString("status"));
    }

    @Test
    public void thumbnailGoesFromGalleryThroughCropToS3AndIsSentWithTheBroadcast() throws Exception {
        signIn(1);
        setPaid(1);
        GoBroadcastActivity form = launchWithUploadKeys(GoBroadcastActivity.class, new Intent(RuntimeEnvironment.getApplication(), GoBroadcastActivity.class));
        form.findViewById(R.id.uploadThumbnailBtn).performClick();
        String name = pickAndCrop(form);
        // The upload button turns invisible once the thumbnail upload has finished, which is the
        // signal to wait for.
        waitFor(() -> form.findViewById(R.id.uploadThumbnailBtn).getVisibility() == View.INVISIBLE);
        // Thumbnails are stored under the `instaconnect/profile/` key prefix, followed by the
        // cropped file's name.
        assertTrue(stored("instaconnect/profile/" + name));

        fill(form, "Night Shift Tips", "Staying alert on nights.", 1);
        form.findViewById(R.id.startButton).performClick();
        started(form, BroadcastActivity.class);
        // The broadcast sends the cropped file's name as `image_name`, not the S3 key.
        assertEquals(name, Servers.store.find("broadcasts", "title", "Night Shift Tips").getString("image_name"));
    }

    @Test
    public void uploadedVideoAndThumbnailGoToS3AndRegisterAnUploadBroadcast() throws Exception {
        signIn(1);
        setPaid(1);
        GoBroadcastActivity form = launchWithUploadKeys(GoBroadcastActivity.class, new Intent(RuntimeEnvironment.getApplication(), GoBroadcastActivity.class));
        // The "Upload a video" entry is found by its text because the test holds no id for it.
        withText(form.getWindow().getDecorView(), "Upload a video").performClick();
        // The Intent the form queued is launched as a real activity so its own buttons can be
        // driven.
        BroadcastVideoActivity upload = launch(BroadcastVideoActivity.class, nextStarted(form, BroadcastVideoActivity.class));
        upload.findViewById(R.id.uploadThumbnailBtn).performClick();
        String thumbnail = pickAndCrop(upload);
        waitFor(() -> upload.findViewById(R.id.uploadThumbnailBtn).getVisibility() == View.INVISIBLE);
        ((EditText) upload.findViewById(R.id.titleEditText)).setText("Ward Tour");
        ((EditText) upload.findViewById(R.id.descEditText)).setText("A walk through our new ward.");
        upload.findViewById(R.id.startButton).performClick();
        // Title, description and thumbnail alone are refused until a video has been picked.
        assertTrue(dialogText().contains("Please select a video."));

        upload.findViewById(R.id.uploadVideoBtn).performClick();
        File video = new File(upload.getCacheDir(), "ward.mp4");
        Files.write(video.toPath(), new byte[2048]);
        // The video picker is answered with a 2048-byte file from the cache directory.
        shadowOf(upload).receiveResult(shadowOf(upload).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        waitFor(() -> upload.findViewById(R.id.uploadVideoBtn).getVisibility() == View.INVISIBLE);
        upload.findViewById(R.id.startButton).performClick();
        waitFor(() -> ShadowToast.showedToast("Session Created Successfully"));

        JSONObject row = Servers.store.find("broadcasts", "title", "Ward Tour");
        assertEquals("uploaded", row.getString("status"));
        assertEquals(thumbnail, row.getString("image_name"));
        // The uploaded video is renamed to `File_<something>.mp4` under `instaconnect/video/`,
        // whatever the picked file was called.
        assertTrue(row.getString("video_object").matches("instaconnect/video/File_.+\\.mp4"));
        assertTrue(stored(row.getString("video_object")));
    }

    @Test
    public void pickedGalleryVideoStaysAsItIsAndOneThatCannotBeCopiedIsNotUploaded() throws Exception {
        signIn(1);
        BroadcastVideoActivity upload = launchWithUploadKeys(BroadcastVideoActivity.class, new Intent(RuntimeEnvironment.getApplication(), BroadcastVideoActivity.class));
        answered();
        // The first video lives in the shared Movies directory, standing for a file the gallery
        // owns.
        File gallery = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        gallery.mkdirs();
        File video = new File(gallery, "ward.mp4");
        Files.write(video.toPath(), new byte[2048]);
        pickVideo(upload, video);
        waitFor(() -> upload.findViewById(R.id.uploadVideoBtn).getVisibility() == View.INVISIBLE);
        // The picked gallery file keeps its 2048 bytes after upload, so the app must work on a
        // copy and not move or truncate the original.
        assertEquals(2048, video.length());

        // A picked file that is gone by the time it is read can't be copied.
        int logged = Servers.LOG.size();
        // `logged` marks where this pick's log lines begin, so only lines written after it are
        // checked for an S3 store.
        pickVideo(upload, new File(gallery, "ward_tour_removed.mp4"));
        waitFor(() -> dialogText().contains("Upload failed. Try again."));
        // Background work is drained before checking that no upload was logged.
        settle();
        assertTrue(Servers.LOG.subList(logged, Servers.LOG.size()).stream().noneMatch(line -> line.startsWith("S3 stored ")));
    }

    /**
     * The upload button opens the video picker, whose queued Intent is then answered with the
     * given file.
     */
    private static void pickVideo(BroadcastVideoActivity upload, File video) {
        upload.findViewById(R.id.uploadVideoBtn).performClick();
        shadowOf(upload).receiveResult(shadowOf(upload).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
    }

    @Test
    public void joinWebinarHasALauncherEntryOfItsOwn() {
        Context context = RuntimeEnvironment.getApplication();
        // Asks the package manager for every launcher (MAIN/LAUNCHER) activity of this app.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<String> entries = new ArrayList<>();
        for (ResolveInfo entry : context.getPackageManager().queryIntentActivities(main, 0)) entries.add(entry.activityInfo.name);
        // The list of found names is the failure message, so a failing run shows what was
        // registered.
        assertTrue(entries.toString(), entries.contains(JoinWebinarActivity.class.getName()));
    }

    /** Launches the screen once the app has its S3 upload keys from the server (MyApplication loads them at start). */
    static <T extends Activity> T launchWithUploadKeys(Class<T> type, Intent intent) {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // Waits until the application has fetched the first upload key from the stub server.
        waitFor(() -> app.uploadKey1.length() > 0);
        // Storage permissions are granted up front so the gallery and crop steps don't stop at a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return launch(type, intent);
    }

    /** Answers the gallery pick with a picture, runs the crop screen on it and returns its result; gives the cropped file's name. */
    static String pickAndCrop(Activity activity) throws Exception {
        // The gallery pick Intent must already be queued, so the caller taps the upload button
        // first.
        Intent pick = shadowOf(activity).getNextStartedActivity();
        File picture = new File(activity.getCacheDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A small 40×30 PNG is written as the picked picture.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent cropping = nextStarted(activity, CropActivity.class);
        CropActivity crop = launch(CropActivity.class, cropping);
        // The crop screen loads the picture asynchronously; Done is tapped only once its image
        // view shows it.
        waitFor(() -> ((ImageView) crop.findViewById(R.id.cropImageView)).getDrawable() != null);
        crop.findViewById(R.id.buttonDone).performClick();
        waitFor(crop::isFinishing);
        Intent result = shadowOf(crop).getResultIntent();
        // The crop result is delivered back to the calling screen, as the framework would after
        // `CropActivity` finishes.
        shadowOf(activity).receiveResult(cropping, Activity.RESULT_OK, result);
        // The result's "image" extra holds the cropped file's name.
        return result.getStringExtra("image");
    }

    /** Taps the item of the sessions screen's menu; leaves out the permission requests that screen makes on start. */
    static Intent fromMenu(String label, Class<? extends Activity> type) {
        // Tapping the menu needs a running sessions screen; it is thrown away once the Intent it
        // starts has been captured.
        OrgSessionsActivity sessions = launch(OrgSessionsActivity.class);
        ViewGroup menu = sessions.findViewById(R.id.fabMenu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            // Every menu child is checked, and each FloatingActionButton whose label matches is
            // clicked.
            if (menu.getChildAt(i) instanceof FloatingActionButton
                    && label.equals(((FloatingActionButton) menu.getChildAt(i)).getLabelText())) {
                menu.getChildAt(i).performClick();
            }
        }
        Intent next = nextStarted(sessions, type);
        // Clears whatever else the sessions screen queued, so nothing of it is left over.
        shadowOf(sessions).clearNextStartedActivities();
        return next;
    }

    /**
     * `sessionFor` is the spinner position; 0 leaves no session chosen.
     */
    static void fill(GoBroadcastActivity form, String title, String description, int sessionFor) {
        ((EditText) form.findViewById(R.id.titleEditText)).setText(title);
        ((EditText) form.findViewById(R.id.descEditText)).setText(description);
        ((Spinner) form.findViewById(R.id.sessionTypeDropDown)).setSelection(sessionFor);
    }

    /** Answers the date, time and time zone dialogs that Schedule opens one after another. */
    static void pickSchedule(int year, int month, int day, int hour, int minute, String zone) {
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(year, month, day);
        press();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(hour, minute);
        press();
        ListView zones = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The row clicked is the zone's position in `TimeZone.getAvailableIDs()`, so the test
        // relies on the dialog listing zones in that same order.
        int index = Arrays.asList(TimeZone.getAvailableIDs()).indexOf(zone);
        zones.performItemClick(null, index, index);
        press();
    }

    /** Taps the showing dialog's positive button and lets its listener run. */
    static void press() {
        // android.R.id.button1 is the positive button of an alert dialog.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // Runs the main-thread work the click posted, such as opening the next dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean stored(String object) {
        // The trailing space stops a key from matching a longer key that starts with it.
        return Servers.LOG.stream().anyMatch(line -> line.startsWith("S3 stored " + object + " "));
    }

    static View withText(View view, String text) {
        // Depth-first search through the view tree; the first view whose text equals `text`
        // exactly is returned.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static Intent started(Activity activity, Class<? extends Activity> type) {
        // Waits for any started activity, then `nextStarted` checks it is of the expected class.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return nextStarted(activity, type);
    }
}
