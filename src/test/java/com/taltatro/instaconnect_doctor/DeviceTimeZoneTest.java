/*
 * Checks that a session time the stub server stores as a UTC wall-clock string is shown on the
 * sessions screen in the device's default time zone. The test switches the JVM default zone,
 * rewrites one stored session, opens the screen and waits for the converted text, and restoreZone
 * puts the original zone back after each test.
 */
package com.taltatro.instaconnect_doctor;

import static com.taltatro.instaconnect_doctor.TestSupport.answered;
import static com.taltatro.instaconnect_doctor.TestSupport.launch;
import static com.taltatro.instaconnect_doctor.TestSupport.signIn;
import static com.taltatro.instaconnect_doctor.TestSupport.texts;
import static com.taltatro.instaconnect_doctor.TestSupport.waitFor;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.TimeZone;

import stubs.server.Servers;

@RunWith(RobolectricTestRunner.class)
public class DeviceTimeZoneTest {
    /**
     * Read when JUnit builds the instance, before the test changes the default, so restoreZone can
     * put back whatever zone the run started with.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void scheduledSessionShowsServerUtcTimeInDeviceZone() throws Exception {
        // Kolkata is five and a half hours ahead of UTC with no daylight saving, so 04:30 UTC
        // always becomes 10:00 AM local on the same date.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        signIn(1);
        // The date is taken in UTC because the stored string is UTC, and a day ahead keeps the
        // session in the future whatever the clock says.
        LocalDate tomorrow = LocalDate.now(ZoneOffset.UTC).plusDays(1);
        Servers.store.find("live_sessions", "live_id", 2).put("scheduled_datetime", tomorrow + " 04:30:00");

        OrgSessionsActivity sessions = launch(OrgSessionsActivity.class);
        answered();
        sessions.findViewById(R.id.upcomingChip).performClick();
        View list = sessions.findViewById(R.id.listView);
        // Waiting for the title first proves the list has loaded, so the next wait fails only on a
        // wrongly converted time.
        waitFor(() -> texts(list).contains("Nursing Staff Hiring"));
        String local = tomorrow.format(DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH)) + " 10:00 AM";
        waitFor(() -> texts(list).contains(local));
    }
}
