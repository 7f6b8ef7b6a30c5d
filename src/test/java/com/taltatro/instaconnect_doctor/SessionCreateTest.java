/*
 * Covers creating a live session on GoOnlineActivity. The form is filled through its suggestion
 * fields, the industry picker, the domain dialog, the thumbnail crop and the participant screens,
 * and the session is then started now or scheduled, with the plan gate in between. Each child
 * screen is launched from the intent its field started and its result is passed back with
 * receiveResult, so each helper completes one sub-flow before the next field is touched. Outcomes
 * are checked on the session and participant rows in Servers.store and on the S3 line in
 * Servers.LOG. The non-private static helpers can also be called from other test classes in the
 * package.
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.appyvet.materialrangebar.RangeBar;
import com.taltatro.instaconnect_doctor.MyApplication.MyApplication;
import com.taltatro.instaconnect_doctor.NachosUpdate.NachoTextView;
import com.taltatro.instaconnect_doctor.Utility.HelperMethod;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.TimeZone;

import stubs.server.Servers;

@RunWith(RobolectricTestRunner.class)
public class SessionCreateTest {

    @Test
    public void startNowCreatesTheSessionFromTheFormBehindThePlanGate() throws Exception {
        signIn(1);
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // The application's bucket and maps key arrive asynchronously after sign-in, so the test
        // waits for both before going on.
        waitFor(() -> app.s3Bucket.length() > 0 && app.maps_api_key.length() > 0);
        // Grants location and fakes a last known GPS fix at 12.97, 77.59. The sessions screen then
        // stores the longitude in shared preferences and sends both coordinates to the device row,
        // which keeps them under "lat" and "lang".
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(12.97);
        here.setLongitude(77.59);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        launch(OrgSessionsActivity.class);
        waitFor(() -> HelperMethod.getFromSharedPreference(app, "locationSharedLon").equals("77.59"));
        answered();
        JSONObject device = Servers.store.find("devices", "device_id", "a1b2c3d4e5f60718").getJSONObject("container_map");
        assertEquals("12.97 77.59", device.get("lat") + " " + device.get("lang"));
        GoOnlineActivity form = launch(GoOnlineActivity.class);
        NachoTextView locations = form.findViewById(R.id.multiHeading2EditText);
        // The location field starts with one chip taken from the device position. It becomes the
        // first of the two "|"-joined entries in header2, and typing "Pun" adds Pune as the
        // second.
        waitFor(() -> locations.getAllChips().size() == 1);
        pickSuggestion(locations, "Pun");
        ((EditText) form.findViewById(R.id.titleEditText)).setText("Ward Nurses");
        ((EditText) form.findViewById(R.id.descEditText)).setText("Night shifts");
        AutoCompleteTextView skills = form.findViewById(R.id.multiHeading1EditText);
        skills.requestFocus();
        skills.append("Pa");
        // The reply comes after the field has filtered its still empty list.
        waitFor(() -> skills.getAdapter().getCount() > 0);
        // Adding "t" after "Pa" narrows the list, and the first suggestion is what header1 stores
        // as "Patient Care".
        pickSuggestion(skills, "t");
        ((EditText) form.findViewById(R.id.multiHeading3EditText)).setText("Staff Nurse");
        pickIndustries(form, "Healthcare and Hospital", "Legal");
        // Picking the first match for "B.S" stores header7 as "B.Sc, ", including the trailing
        // separator.
        pickSuggestion(form.findViewById(R.id.multiHeading7EditText), "B.S");

        waitFor(() -> form.findViewById(R.id.domainCard).getVisibility() == View.VISIBLE);
        form.findViewById(R.id.selectDomainBtn).performClick();
        // Item 1 in the domain list is stored as "Pharmacy".
        checkItem(1);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        form.findViewById(R.id.rbTemporary).performClick();
        ((RangeBar) form.findViewById(R.id.rangeBarExp)).setRangePinsByValue(2, 6);
        ((RangeBar) form.findViewById(R.id.rangeBarSal)).setRangePinsByValue(3, 6);
        ((Spinner) form.findViewById(R.id.noticePeriodSpinner)).setSelection(2);
        ((EditText) form.findViewById(R.id.etStartCallingAfter)).setText("5");
        ((EditText) form.findViewById(R.id.etQueueLimit)).setText("200");
        File thumbnail = uploadThumbnail(form);

        waitFor(() -> form.findViewById(R.id.addParticipants).getVisibility() == View.VISIBLE);
        form.findViewById(R.id.startButton).performClick();
        // Start is refused with this alert until participants have been added.
        assertEquals("Attention!\nKindly Add Participants. \nOK\n", dialogText());
        clickButton(DialogInterface.BUTTON_POSITIVE);
        // Turning calling off on row 1 is why the second participant row is stored with
        // is_calling_enabled false.
        addParticipantsWithoutCalling(form, 1);

        form.findViewById(R.id.startButton).performClick();
        checkItem(1);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> dialogText().contains("You have no active package. Kindly buy a package to continue."));
        clickButton(DialogInterface.BUTTON_POSITIVE);
        IntentForResult buy = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(PlansActivity.class.getName(), buy.intent.getComponent().getClassName());
        // Marking the org paid before delivering the result lets the retried start pass the gate
        // and reach the candidate-filter dialog.
        setPaid(1);
        shadowOf(form).receiveResult(buy.intent, Activity.RESULT_OK, new Intent());
        assertTrue(dialogText().startsWith("Allow Candidates Only With Specified..."));
        clickButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
        // The new session is row 4 in the store, and that id is the extra CurrentSessionActivity
        // receives.
        assertEquals(4, nextStarted(form, CurrentSessionActivity.class).getIntExtra("liveId", 0));
        assertEquals("Session Created Successfully", ShadowToast.getTextOfLatestToast());

        JSONObject session = Servers.store.find("live_sessions", "live_id", 4);
        assertFields(session, "status", "live", "was_scheduled", false, "title", "Ward Nurses", "description", "Night shifts",
                "header1", "Patient Care", "header2", "MG Road, Bengaluru, Bangalore, Karnataka 560001, India|Pune, Maharashtra, India",
                "header3", "Staff Nurse", "header4", "Healthcare and Hospital,Legal", "header7", "B.Sc, ", "header5", 2, "header6", 6,
                "header8", 10000, "header9", 25000, "job_period", "temporary", "job_experience", "experienced", "notice_period", 30,
                "calling_start_after_mins", 5, "queue_limit", 200, "domain", "Pharmacy", "is_skill_check_on", true, "is_location_check_on", false);
        // The thumbnail was uploaded under the session's image_name, with the byte size of the
        // cropped file.
        assertTrue(Servers.LOG.contains("S3 stored instaconnect/profile/" + session.getString("image_name") + " (" + thumbnail.length() + " bytes)"));
        assertEquals("[{\"live_id\":4,\"user_id\":1,\"p_id\":5,\"is_calling_enabled\":true}, "
                + "{\"live_id\":4,\"user_id\":2,\"p_id\":6,\"is_calling_enabled\":false}]", Servers.store.where("participants", "live_id", 4).toString());
    }

    @Test
    public void scheduleSendsThePickedDateAndTimeOfTheZoneInUtc() throws Exception {
        // User 2 is deactivated, so only the signed-in user is a participant and the
        // add-participants button stays hidden.
        signIn(1);
        setPaid(1);
        Servers.store.find("users", "user_id", 2).put("is_active", false);
        GoOnlineActivity form = launch(GoOnlineActivity.class);
        waitFor(() -> form.is_calling_enabled_List.length() == 1);
        assertEquals(View.GONE, form.findViewById(R.id.addParticipants).getVisibility());
        fillRequired(form);
        form.findViewById(R.id.scheduleButton).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so 6 is July.
        date.updateDate(2030, 6, 5);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 03:00 in Asia/Kolkata (UTC+5:30) is stored as 21:30 on the previous day, which is why
        // scheduled_date also moves back a day.
        time.updateTime(3, 0);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(dialogText().startsWith("Select Timezone"));
        // The zone list follows the order of TimeZone.getAvailableIDs(), so the index of
        // Asia/Kolkata selects it.
        checkItem(Arrays.asList(TimeZone.getAvailableIDs()).indexOf("Asia/Kolkata"));
        clickButton(DialogInterface.BUTTON_POSITIVE);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
        assertEquals(4, nextStarted(form, CurrentSessionActivity.class).getIntExtra("liveId", 0));
        assertEquals("Session Scheduled Successfully", ShadowToast.getTextOfLatestToast());
        // The typed "Chennai|" is stored as "Chennai", without the trailing bar.
        assertFields(Servers.store.find("live_sessions", "live_id", 4), "status", "scheduled", "was_scheduled", true,
                "scheduled_datetime", "2030-07-04 21:30:00", "scheduled_date", "2030-07-04", "timezone", "Asia/Kolkata", "header2", "Chennai");
        assertEquals("[{\"live_id\":4,\"user_id\":1,\"p_id\":5,\"is_calling_enabled\":true}]", Servers.store.where("participants", "live_id", 4).toString());
    }

    @Test
    public void formChecksStopInOrderAndIndustriesNeedOne() throws Exception {
        signIn(1);
        GoOnlineActivity form = launch(GoOnlineActivity.class);
        waitFor(() -> form.findViewById(R.id.addParticipants).getVisibility() == View.VISIBLE);
        // The education list holds 11 entries once its filter file has loaded.
        waitFor(() -> ((AutoCompleteTextView) form.findViewById(R.id.multiHeading7EditText)).getAdapter().getCount() == 11);
        View start = form.findViewById(R.id.startButton);
        assertEquals("Location can't be empty.", alertAfter(start));
        ((EditText) form.findViewById(R.id.multiHeading2EditText)).setText("Chennai|");
        assertEquals("Title can't be empty.", alertAfter(start));
        ((EditText) form.findViewById(R.id.titleEditText)).setText("Night Nurses");
        assertEquals("Designation can't be empty.", alertAfter(start));
        ((EditText) form.findViewById(R.id.multiHeading3EditText)).setText("ICU Nurse");
        assertEquals("Industry can't be empty.", alertAfter(start));

        // Applying with no industry selected shows a warning and leaves the field empty.
        pickIndustries(form);
        assertTrue(dialogText().contains("\nPlease Select Atleast 1 Industry\n"));
        assertEquals("", ((EditText) form.findViewById(R.id.multiHeading4EditText)).getText().toString());
        pickIndustries(form, "Retail");
        assertEquals("Retail", ((EditText) form.findViewById(R.id.multiHeading4EditText)).getText().toString());

        assertEquals("Start Calling After Can't be Empty", alertAfter(start));
        EditText callingAfter = form.findViewById(R.id.etStartCallingAfter);
        // Input above the limit is rejected and leaves the field empty: 121 for the calling delay
        // and 1001 for the queue limit. 120 and 10 are accepted, and 9 passes the input filter but
        // fails the minimum-of-10 check.
        callingAfter.setText("121");
        assertEquals("", callingAfter.getText().toString());
        callingAfter.setText("120");
        assertEquals("Queue Limit Can't be Empty", alertAfter(start));
        EditText queueLimit = form.findViewById(R.id.etQueueLimit);
        queueLimit.setText("1001");
        assertEquals("", queueLimit.getText().toString());
        queueLimit.setText("9");
        assertEquals("Queue Limit Can't be Less than 10", alertAfter(start));
        queueLimit.setText("10");
        assertEquals("Kindly Add Participants. ", alertAfter(start));
        ((EditText) form.findViewById(R.id.titleEditText)).setText("");
        // The schedule button runs the same checks, so clearing the title brings back the title
        // message.
        assertEquals("Title can't be empty.", alertAfter(form.findViewById(R.id.scheduleButton)));

        // A second launch fills the education list without requesting education_v1.json again.
        int logged = Servers.LOG.size();
        AutoCompleteTextView education = launch(GoOnlineActivity.class).findViewById(R.id.multiHeading7EditText);
        waitFor(() -> education.getAdapter().getCount() == 11);
        assertFalse(String.join("\n", Servers.LOG.subList(logged, Servers.LOG.size())).contains("education_v1.json"));
    }

    @Test
    public void formOutlivesAFailedFilterFileAndCommasOnly() throws Exception {
        signIn(1);
        // The filter download fails and two fields hold only commas; the form must still stay open
        // after the 404.
        failFilterFile();
        GoOnlineActivity form = launch(GoOnlineActivity.class);
        ((EditText) form.findViewById(R.id.multiHeading1EditText)).setText(",,");
        ((EditText) form.findViewById(R.id.multiHeading3EditText)).setText(",,");
        answered();
        assertTrue(Servers.LOG.contains("GET /education_v2.json -> 404"));
        assertFalse(form.isFinishing());
    }

    /** The filter version list names a file the files host doesn't have, so its download fails. */
    static void failFilterFile() throws Exception {
        // Writes a version list whose only entry points education at education_v2.json under the
        // URL in the app.files_url system property.
        Servers.store.table("files").put(new JSONObject().put("path", "SearchFiltersVersionCheck.json").put("body", new JSONArray().put(new JSONObject()
                .put("filterType", "education").put("fileName", "education_v2.json").put("fileUrl", System.getProperty("app.files_url") + "education_v2.json"))));
    }

    /** Fills the fields the checks ask for: title, a typed location, designation, an industry and the two limits. */
    private static void fillRequired(GoOnlineActivity form) {
        ((EditText) form.findViewById(R.id.titleEditText)).setText("Night Nurses");
        ((EditText) form.findViewById(R.id.multiHeading2EditText)).setText("Chennai|");
        ((EditText) form.findViewById(R.id.multiHeading3EditText)).setText("ICU Nurse");
        pickIndustries(form, "Healthcare and Hospital");
        ((EditText) form.findViewById(R.id.etStartCallingAfter)).setText("0");
        ((EditText) form.findViewById(R.id.etQueueLimit)).setText("50");
    }

    /** The message of the alert the click shows, which is then closed. */
    static String alertAfter(View button) {
        button.performClick();
        String text = dialogText();
        clickButton(DialogInterface.BUTTON_POSITIVE);
        // Strips the title line and the button line from the dialog text, e.g. "Attention!\nKindly
        // Add Participants. \nOK\n" becomes "Kindly Add Participants. ".
        return text.replaceAll("^Attention!\n|\nOK\n$", "");
    }

    private static void assertFields(JSONObject row, Object... keysAndValues) throws Exception {
        // Arguments come in key/value pairs, and each key is the failure message. Values are
        // compared by equals against row.get, so a value of 2 must be an Integer and false a
        // Boolean.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            assertEquals(String.valueOf(keysAndValues[i]), keysAndValues[i + 1], row.get((String) keysAndValues[i]));
        }
    }

    /** Types at the end of the field, and once its list has entries (Robolectric filters at once), picks the first. */
    private static void pickSuggestion(AutoCompleteTextView field, String typed) {
        field.requestFocus();
        // Moving the cursor to the end makes the typed text go after any existing chips.
        field.setSelection(field.length());
        field.append(typed);
        waitFor(() -> field.getAdapter().getCount() > 0);
        field.showDropDown();
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0);
    }

    /** Picks the industries on the ListIndustry screen the field opens, and hands its result back. */
    static void pickIndustries(Activity form, String... names) {
        // Clicking the field starts ListIndustry for a result.
        form.findViewById(R.id.multiHeading4EditText).performClick();
        IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        ListIndustry list = launch(ListIndustry.class, pick.intent);
        RecyclerView grid = list.findViewById(R.id.industryRecyclerView);
        for (String name : names) {
            int position = list.industryList.indexOf(name);
            // Scrolling and idling lay out the row, so its view holder exists before it is
            // clicked.
            grid.scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idle();
            grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        }
        // Calls applyFilter directly with a null view to set the result that is handed back on the
        // next line.
        list.applyFilter(null);
        shadowOf(form).receiveResult(pick.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    /** Picks a picture in the gallery, crops it in CropActivity and waits for its upload; returns the cropped file. */
    private static File uploadThumbnail(GoOnlineActivity form) throws Exception {
        // Storage permission is granted first so that the button opens the gallery.
        shadowOf(form.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        form.findViewById(R.id.uploadThumbnailBtn).performClick();
        IntentForResult gallery = shadowOf(form).getNextStartedActivityForResult();
        // A 40×30 PNG written to the cache directory stands in as the picked picture.
        File picture = new File(form.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(form).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        IntentForResult crop = shadowOf(form).getNextStartedActivityForResult();
        CropActivity cropScreen = launch(CropActivity.class, crop.intent);
        settle();
        cropScreen.findViewById(R.id.buttonDone).performClick();
        waitFor(cropScreen::isFinishing);
        shadowOf(form).receiveResult(crop.intent, shadowOf(cropScreen).getResultCode(), shadowOf(cropScreen).getResultIntent());
        // The button turning INVISIBLE is taken as the sign that the upload is done.
        waitFor(() -> form.findViewById(R.id.uploadThumbnailBtn).getVisibility() == View.INVISIBLE);
        // The cropped file lives in HelperMethod.DEFAULT_PATH, under the name returned in the
        // "image" extra.
        return new File(HelperMethod.DEFAULT_PATH, shadowOf(cropScreen).getResultIntent().getStringExtra("image"));
    }

    /** Adds every other org user through ParticipantsActivity and AddParticipants, with calling off for the row given. */
    private static void addParticipantsWithoutCalling(GoOnlineActivity form, int row) {
        form.findViewById(R.id.addParticipants).performClick();
        IntentForResult open = shadowOf(form).getNextStartedActivityForResult();
        ParticipantsActivity participants = launch(ParticipantsActivity.class, open.intent);
        participants.findViewById(R.id.addParticipant).performClick();
        IntentForResult add = shadowOf(participants).getNextStartedActivityForResult();
        AddParticipants picker = launch(AddParticipants.class, add.intent);
        ListView users = picker.findViewById(R.id.listView);
        // Both other org users are listed, and applying adds them all.
        waitFor(() -> users.getCount() == 2);
        picker.findViewById(R.id.applyParticipant).performClick();
        shadowOf(participants).receiveResult(add.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        settle();
        ListView rows = participants.findViewById(R.id.listView);
        // assignQueue on the given row switches calling off for that participant.
        rows.getChildAt(row).findViewById(R.id.assignQueue).performClick();
        participants.findViewById(R.id.applyParticipant).performClick();
        shadowOf(form).receiveResult(open.intent, shadowOf(participants).getResultCode(), shadowOf(participants).getResultIntent());
    }

    private static void checkItem(int position) {
        // Only AppCompat dialogs are handled here, unlike clickButton.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(position);
    }

    static void clickButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        // Calls settle after the click, where the PlansTest helper only idles the main looper.
        settle();
    }
}
