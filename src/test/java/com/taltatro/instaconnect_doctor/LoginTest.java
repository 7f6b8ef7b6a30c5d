/*
 * Tests the login flow against the stub server. A mobile number entered on LoginActivity leads to
 * OtpActivity, and the code the server "sends" is read back from Servers.LOG. A correct code
 * stores the user in the shared User and opens ProfileActivity. otpScreenFor and otpFromLog are
 * the shared steps; otpFromLog is package-visible, so other tests can use it too.
 */
package com.taltatro.instaconnect_doctor;

import static com.taltatro.instaconnect_doctor.TestSupport.dialogText;
import static com.taltatro.instaconnect_doctor.TestSupport.launch;
import static com.taltatro.instaconnect_doctor.TestSupport.nextStarted;
import static com.taltatro.instaconnect_doctor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import com.taltatro.instaconnect_doctor.Utility.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.Servers;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void loginWithOtpFromServerLogStoresUserAndOpensProfile() throws Exception {
        // The log size is taken before the request, so otpFromLog scans only lines written for
        // this login.
        int logged = Servers.LOG.size();
        OtpActivity otpScreen = otpScreenFor("9000000001");
        // The code that was sent begins with zero.
        String otp = "0" + otpFromLog(logged, "919000000001").substring(1);
        // The first unused stored code for user 1 is rewritten to the altered value, so the server
        // accepts exactly what is typed below.
        Servers.store.where("otps", row -> row.optInt("user_id") == 1 && !row.optBoolean("used")).get(0).put("otp", otp);

        ((EditText) otpScreen.findViewById(R.id.otp)).setText(otp);
        otpScreen.findViewById(R.id.nextButton).performClick();
        // The wait only shows that something was started, and nextStarted then requires it to be
        // ProfileActivity.
        waitFor(() -> shadowOf(otpScreen).peekNextStartedActivity() != null);
        nextStarted(otpScreen, ProfileActivity.class);

        // User 1 and a session id must now be readable from the application's shared User store.
        User user = new User().sharedUser(RuntimeEnvironment.getApplication());
        assertEquals(Integer.valueOf(1), user.userId);
        assertNotNull(user.sessionId);
    }

    @Test
    public void invalidMobileIsRefusedAndPickedIsdIsSent() {
        LoginActivity login = launch(LoginActivity.class);
        ((EditText) login.findViewById(R.id.mobile)).setText("90000");
        login.findViewById(R.id.nextButton).performClick();
        // The five-digit number is refused without waiting, so this check runs on the device
        // before any request.
        assertTrue(dialogText().contains("Invalid mobile number."));

        login.findViewById(R.id.isd).performClick();
        Intent pick = nextStarted(login, ISDPicker.class);
        // Robolectric does not hand results between activities, so the picker runs on the captured
        // intent and its result is passed back by hand with receiveResult.
        ISDPicker picker = launch(ISDPicker.class, pick);
        ListView codes = picker.findViewById(R.id.listView);
        for (String country : new String[]{"Angola", "Bahamas", "Serbia", "Finland"}) {
            ((SearchView) picker.findViewById(R.id.searchView)).setQuery(country, false);
            // Each full country name must narrow the list to exactly one row; the name doubles as
            // the failure message.
            assertEquals(country, 1, codes.getAdapter().getCount());
        }
        ((SearchView) picker.findViewById(R.id.searchView)).setQuery("bol", false);
        assertEquals(1, codes.getAdapter().getCount());
        shadowOf(codes).performItemClick(0);
        picker.findViewById(R.id.doneButton).performClick();
        shadowOf(login).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("591", ((EditText) login.findViewById(R.id.isd)).getText().toString());

        ((EditText) login.findViewById(R.id.mobile)).setText("9000000001");
        login.findViewById(R.id.nextButton).performClick();
        // The same mobile that signs in as user 1 is logged with the number prefixed by 91. Under
        // the picked code the server knows no such user and answers not-found.
        waitFor(() -> dialogText().contains("User not found. Please sign up."));
        login.findViewById(R.id.signUp).performClick();
        nextStarted(login, SignUpActivity.class);
    }

    @Test
    public void otpRefusesEmptyAndWrongCodesAndResendReplacesIt() {
        OtpActivity otpScreen = otpScreenFor("9000000002");
        EditText code = otpScreen.findViewById(R.id.otp);
        // An empty code is refused at once on the device. "1" and the eleven-digit code reach the
        // server, so their refusals need waitFor.
        otpScreen.findViewById(R.id.nextButton).performClick();
        assertTrue(dialogText().contains("Invalid OTP."));
        code.setText("1");
        otpScreen.findViewById(R.id.nextButton).performClick();
        waitFor(() -> dialogText().contains("Incorrect OTP. Please try again."));
        // The old dialog would already match the next wait, so it is dismissed and the second
        // refusal must come from a new request.
        ShadowDialog.getLatestDialog().dismiss();
        code.setText("12345678901");
        otpScreen.findViewById(R.id.nextButton).performClick();
        waitFor(() -> dialogText().contains("Incorrect OTP. Please try again."));

        int logged = Servers.LOG.size();
        // otpFromLog keeps the last match after the noted log size, so the code typed is the one
        // this resend produced.
        otpScreen.findViewById(R.id.resendOtp).performClick();
        waitFor(() -> dialogText().contains("OTP sent successfully."));
        code.setText(otpFromLog(logged, "919000000002"));
        otpScreen.findViewById(R.id.nextButton).performClick();
        waitFor(() -> shadowOf(otpScreen).peekNextStartedActivity() != null);
        nextStarted(otpScreen, ProfileActivity.class);
        assertEquals(Integer.valueOf(2), new User().sharedUser(RuntimeEnvironment.getApplication()).userId);
    }

    private static OtpActivity otpScreenFor(String mobile) {
        LoginActivity login = launch(LoginActivity.class);
        ((EditText) login.findViewById(R.id.mobile)).setText(mobile);
        login.findViewById(R.id.nextButton).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return launch(OtpActivity.class, nextStarted(login, OtpActivity.class));
    }

    /** The code the server "sent" to the number since the log had that many lines. */
    static String otpFromLog(int logged, String number) {
        String otp = null;
        for (String line : Servers.LOG.subList(logged, Servers.LOG.size())) {
            Matcher m = Pattern.compile("OTP for " + number + ": (\\d+)").matcher(line);
            if (m.find()) otp = m.group(1);
        }
        assertNotNull("OTP written to the server's log", otp);
        return otp;
    }
}
