/*
 * Robolectric tests that drive the profile, organisation and user-management screens against the
 * stub server in stubs.server.Servers, then check its store and request log. Each test signs in
 * and reaches its screen through the intent that ProfileActivity builds, fills fields and clicks.
 * It then waits for a toast, dialog or log line before asserting on stored rows. pickCropAndUpload
 * runs the whole photo path: the permission request, gallery pick, rotation and crop in
 * CropActivity, the result handed back and the upload. The upload either succeeds or is sent to a
 * dead port so that it fails.
 */
package com.taltatro.instaconnect_doctor;

import static com.taltatro.instaconnect_doctor.TestSupport.answered;
import static com.taltatro.instaconnect_doctor.TestSupport.dialogText;
import static com.taltatro.instaconnect_doctor.TestSupport.launch;
import static com.taltatro.instaconnect_doctor.TestSupport.nextStarted;
import static com.taltatro.instaconnect_doctor.TestSupport.settle;
import static com.taltatro.instaconnect_doctor.TestSupport.signIn;
import static com.taltatro.instaconnect_doctor.TestSupport.texts;
import static com.taltatro.instaconnect_doctor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.isseiaoki.simplecropview.CropImageView;
import com.taltatro.instaconnect_doctor.MyApplication.MyApplication;
import com.taltatro.instaconnect_doctor.Utility.User;
import com.taltatro.instaconnect_doctor.Utility.Util;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import stubs.server.Servers;

/**
 * Robolectric runs the activities, dialogs and toasts on the JVM without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountEditTest {

    @Test
    public void ownProfileSavesFieldsAndCroppedRotatedPhoto() throws Exception {
        signIn(1);
        UpdateUserProfileActivity edit = launch(UpdateUserProfileActivity.class, fromProfile(R.id.updateProfile, UpdateUserProfileActivity.class));
        // The loading dialog closing means the profile fields have been filled from the server, so
        // the field check below is not racing the load.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("HR Manager", text(edit, R.id.designationField));
        ((EditText) edit.findViewById(R.id.designationField)).setText("Clinic Director");
        ((EditText) edit.findViewById(R.id.expYField)).setText("9");
        String photo = pickCropAndUpload(edit, true);

        edit.findViewById(R.id.nextButton).performClick();
        waitFor(() -> "Update Success".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject user = Servers.store.find("users", "user_id", 1);
        assertEquals(photo, user.getString("user_profile_pic_name"));
        assertEquals("Clinic Director", user.getJSONObject("user_detail").getString("current_designation"));
        assertEquals(9, user.getJSONObject("user_detail").getInt("total_experience_year"));

        // Second pass, with the upload sent to a dead port; saving afterwards must not overwrite
        // the stored photo name.
        pickCropAndUpload(edit, false);
        edit.findViewById(R.id.nextButton).performClick();
        answered();
        assertEquals(photo, user.getString("user_profile_pic_name"));
    }

    @Test
    public void organisationFillsPlaceFromPincodeUploadsLogoAndSaves() throws Exception {
        signIn(1);
        UpdateOrgActivity edit = launch(UpdateOrgActivity.class, fromProfile(R.id.updateOrg, UpdateOrgActivity.class));
        waitFor(() -> text(edit, R.id.orgName).equals("Demo Clinic"));
        assertEquals("Verified", text(edit, R.id.orgStatus));
        ((EditText) edit.findViewById(R.id.pincode)).setText("560001");
        waitFor(() -> text(edit, R.id.city).equals("Bangalore"));
        assertEquals("Karnataka", text(edit, R.id.state));
        ((EditText) edit.findViewById(R.id.orgName)).setText("Demo Clinic Bandra");
        String logo = pickCropAndUpload(edit, true);

        edit.findViewById(R.id.nextButton).performClick();
        waitFor(() -> "Update Success".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject org = Servers.store.find("organisations", "org_id", 1);
        assertEquals("Demo Clinic Bandra", org.getString("org_name"));
        assertEquals("Bangalore", org.getString("city"));
        assertEquals(logo, org.getString("profile_pic_name"));

        // A logo upload that fails leaves the saved logo as it was.
        pickCropAndUpload(edit, false);
        edit.findViewById(R.id.nextButton).performClick();
        answered();
        assertEquals(logo, org.getString("profile_pic_name"));
    }

    @Test
    public void adminAddsUserConfirmedByOtpThenRemovesHim() throws Exception {
        signIn(1);
        // Built with a controller rather than launch so the screen can later be paused and resumed
        // to reload its list.
        ActivityController<ManageUsersActivity> screen = Robolectric.buildActivity(ManageUsersActivity.class,
                fromProfile(R.id.manageUsers, ManageUsersActivity.class)).setup();
        ManageUsersActivity users = screen.get();
        ListView list = users.findViewById(R.id.listView);
        // The seeded organisation has two users before the add.
        waitFor(() -> list.getCount() == 2);
        assertEquals(View.VISIBLE, users.findViewById(R.id.addUser).getVisibility());

        users.findViewById(R.id.addUser).performClick();
        AddUserActivity add = launch(AddUserActivity.class, nextStarted(users, AddUserActivity.class));
        ((EditText) add.findViewById(R.id.mobile)).setText("900");
        add.findViewById(R.id.nextButton).performClick();
        // Validation order: the mobile number is checked before the email, and a three-digit
        // number is refused.
        assertTrue(dialogText().contains("Invalid mobile number."));
        ((EditText) add.findViewById(R.id.mobile)).setText("9000000003");
        ((EditText) add.findViewById(R.id.email)).setText("neha@");
        add.findViewById(R.id.nextButton).performClick();
        assertTrue(dialogText().contains("Invalid Email."));
        ((EditText) add.findViewById(R.id.name)).setText("Neha Nurse");
        ((EditText) add.findViewById(R.id.email)).setText("neha@democlinic.example");
        // This radio button is what gives the new user the role team_lead checked further down.
        add.findViewById(R.id.rbTeamLead).performClick();
        // The log size is taken before submitting, so the OTP for this number is looked up only
        // among later entries.
        int logged = Servers.LOG.size();
        add.findViewById(R.id.nextButton).performClick();
        waitFor(() -> shadowOf(add).peekNextStartedActivity() != null);
        Intent confirm = nextStarted(add, OtpActivity.class);
        assertTrue(confirm.getBooleanExtra("isAddUser", false));

        OtpActivity otp = launch(OtpActivity.class, confirm);
        ((EditText) otp.findViewById(R.id.otp)).setText(LoginTest.otpFromLog(logged, "919000000003"));
        otp.findViewById(R.id.nextButton).performClick();
        waitFor(otp::isFinishing);
        assertEquals("User Added", ShadowToast.getTextOfLatestToast());
        // Confirming another user's OTP must leave the signed-in admin, user 1, in place.
        assertEquals(Integer.valueOf(1), new User().sharedUser(RuntimeEnvironment.getApplication()).userId);
        JSONObject neha = Servers.store.find("users", "mobile_number", "9000000003");
        assertEquals("team_lead", neha.getString("role_name"));
        assertTrue(neha.getBoolean("is_mobile_verified"));

        // Pausing and resuming makes the screen load the list again, now with three users.
        screen.pause().resume();
        waitFor(() -> list.getCount() == 3);
        int row = 0;
        while (!texts(list.getAdapter().getView(row, null, list)).contains("Neha Nurse")) row++;
        list.getAdapter().getView(row, null, list).findViewById(R.id.deleteUser).performClick();
        assertTrue(dialogText().contains("Do you want to remove Neha Nurse ?"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getCount() == 2);
        // Removal marks the user inactive rather than deleting the row.
        assertFalse(neha.getBoolean("is_active"));
    }

    @Test
    public void adminSavesAnotherUsersDetailsOnThatUserAndHudClosesOnEndedSession() throws Exception {
        signIn(1);
        ManageUsersActivity users = launch(ManageUsersActivity.class, fromProfile(R.id.manageUsers, ManageUsersActivity.class));
        ListView list = users.findViewById(R.id.listView);
        waitFor(() -> list.getCount() == 2);
        // Clicks whichever of the two rows shows Ravi User, since the row order is not fixed.
        shadowOf(list).performItemClick(texts(list.getAdapter().getView(0, null, list)).contains("Ravi User") ? 0 : 1);
        UpdateUserProfileActivity edit = launch(UpdateUserProfileActivity.class, nextStarted(users, UpdateUserProfileActivity.class));
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Head Nurse", text(edit, R.id.designationField));
        ((EditText) edit.findViewById(R.id.designationField)).setText("Charge Nurse");
        edit.findViewById(R.id.nextButton).performClick();
        waitFor(() -> "Update Success".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Charge Nurse", Servers.store.find("users", "user_id", 2).getJSONObject("user_detail").getString("current_designation"));
        // The admin's own designation is unchanged, so the save went to the opened user and not
        // the signed-in one.
        assertEquals("HR Manager", Servers.store.find("users", "user_id", 1).getJSONObject("user_detail").getString("current_designation"));

        // Ending every session of user 1 on the server makes the next authenticated request fail
        // with 401.
        for (JSONObject session : Servers.store.where("login_sessions", "user_id", 1)) session.put("active", false);
        int logged = Servers.LOG.size();
        edit.findViewById(R.id.nextButton).performClick();
        waitFor(() -> Servers.LOG.subList(logged, Servers.LOG.size()).contains("POST /EConnect/v1.0/euser/update_user -> 401"));
        // Lets pending work run so the HUD has a chance to close before it is checked.
        settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(new User().sharedUser(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void userWithoutAdminRoleCannotAddOrOpenOthers() throws Exception {
        signIn(2);
        ManageUsersActivity users = launch(ManageUsersActivity.class, fromProfile(R.id.manageUsers, ManageUsersActivity.class));
        ListView list = users.findViewById(R.id.listView);
        waitFor(() -> list.getCount() == 2);
        assertEquals(View.INVISIBLE, users.findViewById(R.id.addUser).getVisibility());
        int own = texts(list.getAdapter().getView(0, null, list)).contains("Ravi User") ? 0 : 1;
        // Clicking the other user's row starts nothing; only one's own row opens the editor.
        shadowOf(list).performItemClick(1 - own);
        assertNull(shadowOf(users).getNextStartedActivity());
        shadowOf(list).performItemClick(own);
        nextStarted(users, UpdateUserProfileActivity.class);
    }

    /** The intent the profile screen builds for the button, once it has loaded the signed-in user. */
    private static Intent fromProfile(int button, Class<? extends Activity> screen) {
        ProfileActivity profile = launch(ProfileActivity.class);
        // A non-empty username means the profile has loaded, so the button can build its intent.
        waitFor(() -> text(profile, R.id.username).length() > 0);
        profile.findViewById(button).performClick();
        return nextStarted(profile, screen);
    }

    /**
     * Grants the gallery permission, picks a 40x20 picture, turns it upright and crops it in
     * CropActivity, and hands the crop back to the screen, which uploads it; returns the uploaded
     * file's name after checking the stored object is the square crop; or, unless stored, sends
     * the upload to a closed port and returns once it has failed.
     */
    private static String pickCropAndUpload(Activity screen, boolean stored) throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // Waits for MyApplication.folder to be filled before the edit button is used.
        waitFor(() -> app.folder.length() > 0);
        // The first click only asks for permission; the assertion checks that it asked for
        // read-storage.
        screen.findViewById(R.id.editButton).performClick();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        while (shadowOf(screen).getNextStartedActivity() != null) ;
        // The second click, now with permission granted, opens the gallery picker.
        screen.findViewById(R.id.editButton).performClick();
        IntentForResult gallery = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());

        // A 40x20 picture whose left half (x 0 to 19) is red and right half (x 20 to 39) is blue.
        Bitmap picture = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        for (int x = 20; x < 40; x++) {
            for (int y = 0; y < 20; y++) picture.setPixel(x, y, Color.BLUE);
        }
        File file = new File(screen.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Hands the file URI back as the gallery result; the screen then starts CropActivity for a
        // result.
        shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
        CropActivity cropper = launch(CropActivity.class, crop.intent);
        CropImageView cropView = cropper.findViewById(R.id.cropImageView);
        waitFor(() -> cropView.getDrawable() != null);
        cropper.findViewById(R.id.buttonRotateRight).performClick();
        // Turning the 40x20 picture right makes it 20 wide and 40 tall, so its height now exceeds
        // its width.
        assertTrue(cropView.getDrawable().getIntrinsicHeight() > cropView.getDrawable().getIntrinsicWidth());
        cropper.findViewById(R.id.buttonDone).performClick();
        waitFor(cropper::isFinishing);
        // The crop result carries the name of the file to upload in the image extra.
        String name = shadowOf(cropper).getResultIntent().getStringExtra("image");
        // The object-store base URL is saved and restored in finally, so only this one result
        // delivery sees the dead port and later uploads and tests use the real URL.
        String s3 = System.getProperty("app.s3_url");
        // Port 1 on the loopback address is used so the upload fails; the check below waits for
        // the failure alert.
        if (!stored) System.setProperty("app.s3_url", "http://127.0.0.1:1");
        try {
            shadowOf(screen).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        } finally {
            System.setProperty("app.s3_url", s3);
        }
        if (!stored) {
            waitFor(() -> dialogText().contains("Upload failed. Try again."));
            return name;
        }
        // The upload is done when the stub logs the object key under instaconnect/profile/ with
        // this name.
        waitFor(() -> Servers.LOG.toString().contains("S3 stored instaconnect/profile/" + name));
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        // Fetches the stored object back to check it is the square, rotated crop.
        try (InputStream in = new URL(Util.objectUrl("instaconnect") + "profile/" + name).openStream()) {
            Bitmap uploaded = BitmapFactory.decodeStream(in);
            // 20 matches the rotated picture's width, so the square crop is 20 by 20.
            assertEquals(20, uploaded.getWidth());
            assertEquals(20, uploaded.getHeight());
            // Turned right, the red left half is on top.
            int top = uploaded.getPixel(10, 5);
            int bottom = uploaded.getPixel(10, 15);
            // The thresholds let the stored colours differ a little from pure red and blue; the
            // pixel's hex value is the failure message.
            assertTrue(Integer.toHexString(top), Color.red(top) > 0xC0 && Color.blue(top) < 0x40);
            assertTrue(Integer.toHexString(bottom), Color.blue(bottom) > 0xC0 && Color.red(bottom) < 0x40);
        }
        return name;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
