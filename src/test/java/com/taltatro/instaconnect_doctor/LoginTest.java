package com.taltatro.instaconnect_doctor;

import static com.taltatro.instaconnect_doctor.TestSupport.launch;
import static com.taltatro.instaconnect_doctor.TestSupport.nextStarted;
import static com.taltatro.instaconnect_doctor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.taltatro.instaconnect_doctor.Utility.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.Servers;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void loginWithOtpFromServerLogStoresUserAndOpensProfile() {
        LoginActivity login = launch(LoginActivity.class);
        ((EditText) login.findViewById(R.id.isd)).setText("91");
        ((EditText) login.findViewById(R.id.mobile)).setText("9000000001");
        int logged = Servers.LOG.size();
        login.findViewById(R.id.nextButton).performClick();
        Intent otpIntent = nextStartedSoon(login);

        String otp = null;
        for (String line : Servers.LOG.subList(logged, Servers.LOG.size())) {
            Matcher m = Pattern.compile("OTP for 919000000001: (\\d+)").matcher(line);
            if (m.find()) otp = m.group(1);
        }
        assertNotNull("OTP written to the server's log", otp);

        OtpActivity otpScreen = launch(OtpActivity.class, otpIntent);
        ((EditText) otpScreen.findViewById(R.id.otp)).setText(otp);
        otpScreen.findViewById(R.id.nextButton).performClick();
        waitFor(() -> shadowOf(otpScreen).peekNextStartedActivity() != null);
        nextStarted(otpScreen, ProfileActivity.class);

        User user = new User().sharedUser(RuntimeEnvironment.getApplication());
        assertEquals(Integer.valueOf(1), user.userId);
        assertNotNull(user.sessionId);
    }

    private static Intent nextStartedSoon(LoginActivity login) {
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return nextStarted(login, OtpActivity.class);
    }
}
