/*
 * Robolectric tests for start-up and account flows against the stub server. They cover device
 * registration and update, the app-update check with forced updates and a browser fallback,
 * sign-up validation, the profile screen, the logout choices and the contact form. Tests drive
 * screens, then check the stub's store and request log. logSince joins only the log entries after
 * a saved size, so assertions see just the requests made by the step under test. Update
 * descriptors are added to the store's files table under a path and then fetched by that path.
 */
package com.taltatro.instaconnect_doctor;

import static com.taltatro.instaconnect_doctor.TestSupport.dialogText;
import static com.taltatro.instaconnect_doctor.TestSupport.launch;
import static com.taltatro.instaconnect_doctor.TestSupport.nextStarted;
import static com.taltatro.instaconnect_doctor.TestSupport.settle;
import static com.taltatro.instaconnect_doctor.TestSupport.signIn;
import static com.taltatro.instaconnect_doctor.TestSupport.texts;
import static com.taltatro.instaconnect_doctor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.taltatro.instaconnect_doctor.AVIGridView.AVIGridView;
import com.taltatro.instaconnect_doctor.Utility.HelperMethod;
import com.taltatro.instaconnect_doctor.Utility.User;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import stubs.server.Servers;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void startRegistersThenUpdatesDeviceAndForcedUpdateOpensStore() throws Exception {
        int started = Servers.LOG.size();
        launch(OrgSessionsActivity.class);
        // Waits on the app's own registered flag, then checks the register call and the stored
        // device row.
        waitFor(() -> HelperMethod.isDeviceRegistered(RuntimeEnvironment.getApplication()));
        assertTrue(logSince(started).contains("econtainer/register -> 200"));
        JSONObject device = Servers.store.find("devices", "device_id", "a1b2c3d4e5f60718");
        assertEquals("android", device.getJSONObject("container_map").getString("device_type"));
        assertTrue(device.getJSONObject("container_map").has("timeZone"));
        assertEquals(1, device.getInt("app_version_code"));
        waitFor(() -> logSince(started).contains("GET /AppBuild/AppUpdate.json -> 200"));
        // After the descriptor fetch settles, the only dialog is the login prompt, since nobody is
        // signed in.
        settle();
        assertTrue(dialogText().contains("You need to login/register."));

        int logged = Servers.LOG.size();
        // Version code 2 is above the app's 1 checked earlier, and isForced makes the next start
        // demand an update.
        Servers.store.table("files").put(new JSONObject().put("path", "AppBuild/AppUpdate.json")
                .put("body", new JSONObject().put("versionCode", "2").put("isForced", "true")));
        OrgSessionsActivity sessions = launch(OrgSessionsActivity.class);
        waitFor(() -> dialogText().contains("A new version of app is available."));
        // With the device already registered, the start-up call is update instead of register.
        assertTrue(logSince(logged).contains("econtainer/update -> 200"));
        while (shadowOf(sessions).getNextStartedActivity() != null) ;
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(sessions).peekNextStartedActivity() != null);
        Intent store = shadowOf(sessions).getNextStartedActivity();
        assertEquals("market://details?id=com.taltatro.instaconnect_doctor", store.getDataString());

        int again = Servers.LOG.size();
        // The same forced update is also published under build/AppUpdate.json.
        Servers.store.table("files").put(new JSONObject().put("path", "build/AppUpdate.json")
                .put("body", new JSONObject().put("versionCode", "2").put("isForced", "true")));
        // No app store on this device, only a browser: the store page opens in the browser.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // With checkActivities on, an intent with no handler cannot be started; only this web
        // intent gets one, so the market link fails and the screens fall back to the web page.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.taltatro.instaconnect_doctor"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, browser);
        MainActivity home = launch(MainActivity.class);
        // filterEquals compares action, data, type, class, package and categories, but not extras
        // or flags.
        waitFor(() -> web.filterEquals(shadowOf(home).getNextStartedActivity()));
        assertTrue(logSince(again).contains("econtainer/update -> 200"));
        OrgSessionsActivity noStore = launch(OrgSessionsActivity.class);
        waitFor(() -> dialogText().contains("A new version of app is available."));
        while (shadowOf(noStore).getNextStartedActivity() != null) ;
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> web.filterEquals(shadowOf(noStore).getNextStartedActivity()));
    }

    @Test
    public void updateDescriptorThatFailsOrHasAVersionNameInsteadOfACodeIsPassedOver() throws Exception {
        Servers.store.table("files").put(new JSONObject().put("path", "AppBuild/AppUpdate.json").put("body", "Service Unavailable"));
        int failed = Servers.LOG.size();
        OrgSessionsActivity sessions = launch(OrgSessionsActivity.class);
        // The stub reports 200 even for the text body, so the app has to reject it by content.
        waitFor(() -> logSince(failed).contains("GET /AppBuild/AppUpdate.json -> 200"));
        settle();
        assertFalse(sessions.isFinishing());

        // Removes the text descriptor added above before adding the JSON ones.
        Servers.store.table("files").remove(Servers.store.table("files").length() - 1);
        for (String path : new String[] {"AppBuild/AppUpdate.json", "build/AppUpdate.json"}) {
            Servers.store.table("files").put(new JSONObject().put("path", path).put("body", new JSONObject().put("versionCode", "1.1").put("isForced", "true")));
        }
        int started = Servers.LOG.size();
        launch(OrgSessionsActivity.class);
        MainActivity home = launch(MainActivity.class);
        waitFor(() -> logSince(started).contains("GET /AppBuild/AppUpdate.json -> 200") && logSince(started).contains("GET /build/AppUpdate.json -> 200"));
        settle();
        assertFalse(dialogText().contains("A new version of app is available."));
        assertFalse(home.isFinishing());
    }

    @Test
    public void signUpChecksFormInOrderFillsPlaceFromPincodeAndRegisters() throws Exception {
        SignUpActivity form = launch(SignUpActivity.class);
        // Each expect clicks Next on the form as filled so far. The first message shown gives the
        // order: mobile, organisation empty, name empty, name blank, organisation blank, email.
        expect(form, "Invalid mobile number.");
        fill(form, R.id.mobile, "9100000009");
        expect(form, "Organisation Name Can't be Empty");
        // Spaces pass the empty check here but are refused later as blank.
        fill(form, R.id.orgName, "  ");
        expect(form, "Name Can't be Empty");
        fill(form, R.id.name, "  ");
        expect(form, "Please enter your name.");
        fill(form, R.id.name, "Meera Nair");
        expect(form, "Please enter organization name.");
        fill(form, R.id.orgName, "City Care");
        expect(form, "Invalid Email");
        fill(form, R.id.orgEmail, "hr@citycare.example");
        fill(form, R.id.pincode, "400001");
        waitFor(() -> text(form, R.id.state).equals("Maharashtra"));
        assertEquals("Mumbai", text(form, R.id.city));
        assertEquals("India", text(form, R.id.country));

        form.findViewById(R.id.nextButton).performClick();
        waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
        // The OTP screen gets the server reply as JSON in the json extra; its user_id leads to the
        // new user row.
        JSONObject otp = new JSONObject(nextStarted(form, OtpActivity.class).getStringExtra("json"));
        assertEquals("9100000009", otp.getString("mobile_number"));
        JSONObject user = Servers.store.find("users", "user_id", otp.get("user_id"));
        assertEquals("admin", user.getString("role_name"));
        assertEquals("Mumbai", Servers.store.find("organisations", "org_id", user.get("org_id")).getString("city"));

        SignUpActivity again = launch(SignUpActivity.class);
        // This number already belongs to user 1, as the profile test shows, so registration stops
        // with the already-registered alert.
        fill(again, R.id.mobile, "9000000001");
        fill(again, R.id.orgName, "Other");
        fill(again, R.id.name, "Other");
        fill(again, R.id.orgEmail, "a@b.example");
        again.findViewById(R.id.nextButton).performClick();
        waitFor(() -> dialogText().contains("This mobile number is already registered. Please login."));
    }

    @Test
    public void profileCompletesStoredUserShowsTodaysSessionsAndOpensScreens() throws Exception {
        // Only the id and session are stored, so the name, mobile and organisation checked below
        // must come from the profile screen's fetch.
        User verified = new User();
        verified.userId = 1;
        verified.sessionId = signIn(1).sessionId;
        verified.save(RuntimeEnvironment.getApplication());
        ProfileActivity profile = launch(ProfileActivity.class);
        waitFor(() -> text(profile, R.id.username).equals("Asha Admin"));
        assertEquals("9000000001", text(profile, R.id.userDesc));
        User stored = new User().sharedUser(RuntimeEnvironment.getApplication());
        assertEquals("Asha Admin", stored.name);
        // Stored with the 91 prefix, while the screen shows the number without it.
        assertEquals("919000000001", stored.mobile);
        assertEquals(Integer.valueOf(1), stored.orgId);

        AVIGridView grid = profile.findViewById(R.id.gridView);
        waitFor(() -> texts(grid).contains("Java Developers Walk-in"));
        int live = 0;
        while (!texts(grid.getAdapter().getView(live, null, grid)).contains("Java Developers Walk-in")) live++;
        shadowOf(grid).performItemClick(live);
        assertEquals(1, nextStarted(profile, CurrentSessionActivity.class).getIntExtra("liveId", 0));

        opensWithUser(profile, R.id.updateProfile, UpdateUserProfileActivity.class);
        opensWithUser(profile, R.id.plans, CurrentPlanActivity.class);
        opensWithUser(profile, R.id.updateOrg, UpdateOrgActivity.class);
        opensWithUser(profile, R.id.manageUsers, ManageUsersActivity.class);
        profile.findViewById(R.id.contactUs).performClick();
        nextStarted(profile, ContactUs.class);
        ArrayList<View> parked = new ArrayList<>();
        // The Parked users entry is found by its label text.
        profile.getWindow().getDecorView().findViewsWithText(parked, "Parked users", View.FIND_VIEWS_WITH_TEXT);
        parked.get(0).performClick();
        nextStarted(profile, ParkedUserListActivity.class);
    }

    @Test
    public void logoutEndsThisDeviceSessionOrAllOfThem() throws Exception {
        // Two sign-ins as the same user stand for two devices; the later one is the session this
        // device holds.
        User otherDevice = signIn(1);
        User thisDevice = signIn(1);
        logout(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(isOpen(thisDevice));
        assertTrue(isOpen(otherDevice));

        thisDevice = signIn(1);
        logout(DialogInterface.BUTTON_POSITIVE);
        assertFalse(isOpen(thisDevice));
        assertFalse(isOpen(otherDevice));
    }

    @Test
    public void contactUsNeedsConnectionThenSendsMessageAndCloses() throws Exception {
        ContactUs guest = launch(ContactUs.class);
        // Without a signed-in user the screen sends to login both on opening and when Send is
        // pressed.
        nextStarted(guest, LoginActivity.class);
        guest.findViewById(R.id.buttonSend).performClick();
        nextStarted(guest, LoginActivity.class);

        signIn(1);
        ContactUs contact = launch(ContactUs.class);
        ((EditText) contact.findViewById(R.id.editTextMessage)).setText("Please call me about plans.");
        ConnectivityManager connectivity = (ConnectivityManager) contact.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network Send stops at the no-connection alert; the saved NetworkInfo is
        // restored afterwards.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        contact.findViewById(R.id.buttonSend).performClick();
        assertTrue(dialogText().contains("No internet connection."));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        contact.findViewById(R.id.buttonSend).performClick();
        // The success dialog's text has "Success" as its first line.
        waitFor(() -> dialogText().startsWith("Success\n"));
        JSONObject message = Servers.store.find("user_messages", "user_id", 1);
        assertEquals("Please call me about plans.", message.getString("message"));
        assertEquals("contact_us", message.getString("type"));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(contact::isFinishing);
    }

    private static void logout(int button) {
        ProfileActivity profile = launch(ProfileActivity.class);
        waitFor(() -> text(profile, R.id.username).length() > 0);
        profile.findViewById(R.id.logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        waitFor(() -> new User().sharedUser(RuntimeEnvironment.getApplication()) == null);
        // Login is started as a new task that clears the back stack, so back cannot return to the
        // profile.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, nextStarted(profile, LoginActivity.class).getFlags());
    }

    private static String logSince(int logged) {
        return String.join("\n", Servers.LOG.subList(logged, Servers.LOG.size()));
    }

    private static boolean isOpen(User user) throws Exception {
        // Reads the active flag of the session row for this user's session id.
        return Servers.store.find("login_sessions", "session_id", user.sessionId).getBoolean("active");
    }

    private static void opensWithUser(ProfileActivity profile, int button, Class<? extends Activity> screen) throws Exception {
        profile.findViewById(button).performClick();
        // Each of these screens gets the signed-in user as JSON in the userJson extra.
        assertEquals("Asha Admin", new JSONObject(nextStarted(profile, screen).getStringExtra("userJson")).getString("name"));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void fill(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static void expect(Activity screen, String message) {
        screen.findViewById(R.id.nextButton).performClick();
        // The trailing newline makes the message end a line of the dialog text, so a longer
        // message that begins with it does not match.
        assertTrue(message, dialogText().contains(message + "\n"));
    }
}
