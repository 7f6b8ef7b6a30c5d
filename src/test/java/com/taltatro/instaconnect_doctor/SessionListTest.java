/*
 * Robolectric tests for OrgSessionsActivity. They switch its today, upcoming and history chips and
 * narrow the history date range, then check what each list cell shows against the sessions held in
 * Servers.store. They also check the Intents started when a row or a row button is tapped. Each
 * test signs in, launches the screen and waits for rows before reading them, because the list
 * fills only once the screen's requests are answered. The second test follows an ended session
 * into the duplicate form and then reposts it.
 */
package com.taltatro.instaconnect_doctor;

import static com.taltatro.instaconnect_doctor.TestSupport.answered;
import static com.taltatro.instaconnect_doctor.TestSupport.dialogText;
import static com.taltatro.instaconnect_doctor.TestSupport.launch;
import static com.taltatro.instaconnect_doctor.TestSupport.nextStarted;
import static com.taltatro.instaconnect_doctor.TestSupport.setPaid;
import static com.taltatro.instaconnect_doctor.TestSupport.signIn;
import static com.taltatro.instaconnect_doctor.TestSupport.texts;
import static com.taltatro.instaconnect_doctor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import com.taltatro.instaconnect_doctor.NachosUpdate.NachoTextView;
import com.taltatro.instaconnect_doctor.Utility.AVIDate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import stubs.server.Servers;

@RunWith(RobolectricTestRunner.class)
public class SessionListTest {

    @Test
    public void chipsAndDatesReloadTheOrgSessionsAndATapOpensOne() throws Exception {
        signIn(1);
        OrgSessionsActivity screen = launch(OrgSessionsActivity.class);
        ListView list = screen.findViewById(R.id.listView);
        // The list fills after the reply, so the cell is read only once the count reaches one.
        waitFor(() -> list.getCount() == 1);
        answered();
        View live = list.getChildAt(0);
        // Each expected line must appear as a whole line of the cell text, either at the very
        // start or between two newlines, so a short value such as "Live" cannot match inside
        // another line.
        String cell = texts(live);
        for (String line : new String[] {"Java Developers Walk-in", "By Asha Admin", "Live", "Bengaluru, Karnataka, India|Pune, Maharashtra, India",
                "Designation : Software Engineer", "Skills : Java,Spring Boot,SQL", "Exp : 2 - 6 years", "Sal Per Month : 25000 - 50000"}) {
            assertTrue(line + " in\n" + cell, cell.contains("\n" + line + "\n") || cell.startsWith(line + "\n"));
        }
        // Joined, completed and remaining counts in that order; here 1 completed plus 4 remaining
        // make the 5 joined.
        assertEquals("5 1 4", text(live, R.id.totalJoined) + " " + text(live, R.id.totalCompleted) + " " + text(live, R.id.totalRemaining));
        ToggleButton repost = live.findViewById(R.id.repostButton);
        // On a live session the repost toggle is shown checked but cannot be clicked, so it only
        // reports state.
        assertTrue(repost.isChecked() && !repost.isClickable());

        screen.findViewById(R.id.upcomingChip).performClick();
        waitFor(() -> list.getCount() == 1 && texts(list.getChildAt(0)).contains("Nursing Staff Hiring"));
        View scheduled = list.getChildAt(0);
        assertEquals("Scheduled", text(scheduled, R.id.statusView));
        assertEquals("2", text(scheduled, R.id.totalInterested));
        // A scheduled cell hides its whole action container, while the live cell carried the
        // repost toggle.
        assertEquals(View.GONE, scheduled.findViewById(R.id.action_container).getVisibility());
        // Where the live cell printed a "2 - 6" range, this heading prints "Any" in place of the
        // numbers.
        assertEquals("Exp : Any years", text(scheduled, R.id.headingExperience));

        screen.findViewById(R.id.historyChip).performClick();
        waitFor(() -> texts(list).contains("Sales Executives Drive"));
        // The history chip starts the range seven days back in UTC, formatted as yyyy-MM-dd like
        // the other date labels.
        assertEquals("From : " + AVIDate.pastSevenDaysUTCDate("yyyy-MM-dd"), text(screen.getWindow().getDecorView(), R.id.fromDateTextView));
        screen.findViewById(R.id.toDateTextView).performClick();
        // Calendar.MONTH and DatePickerDialog both count months from zero, so the fields pass to
        // updateDate unchanged.
        Calendar threeDaysAgo = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        threeDaysAgo.add(Calendar.DAY_OF_YEAR, -3);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(threeDaysAgo.get(Calendar.YEAR), threeDaysAgo.get(Calendar.MONTH), threeDaysAgo.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Once the window ends three days ago, the ended session falls outside it and the list
        // empties.
        waitFor(() -> list.getCount() == 0);
        // %tF prints the Calendar as year-month-day with dashes, the same shape the From label
        // uses.
        assertEquals(String.format(Locale.ENGLISH, "To : %tF", threeDaysAgo), text(screen.getWindow().getDecorView(), R.id.toDateTextView));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.noDataLabel).getVisibility());
        assertEquals("No data found", text(screen.getWindow().getDecorView(), R.id.noDataLabel));

        screen.findViewById(R.id.todayChip).performClick();
        waitFor(() -> list.getCount() == 1 && texts(list.getChildAt(0)).contains("Java Developers Walk-in"));
        // The date filter bar belongs to history only and hides again on the today chip.
        assertEquals(View.GONE, screen.findViewById(R.id.filterBar).getVisibility());
        // The loop body is empty: each call pops one queued Intent, so nextStarted below sees only
        // the one the tap starts.
        while (shadowOf(screen).getNextStartedActivity() != null) { } // the permission requests of its start
        list.getChildAt(0).performClick();
        // The row tap passes the session's live_id as "liveId"; the default 0 would show the extra
        // was missing.
        assertEquals(1, nextStarted(screen, CurrentSessionActivity.class).getIntExtra("liveId", 0));
    }

    @Test
    public void aFinishedSessionIsRepostedOrDuplicatedIntoTheForm() throws Exception {
        signIn(1);
        setPaid(1);
        OrgSessionsActivity screen = launch(OrgSessionsActivity.class);
        ListView list = screen.findViewById(R.id.listView);
        answered();
        screen.findViewById(R.id.historyChip).performClick();
        waitFor(() -> texts(list).contains("Sales Executives Drive"));
        while (shadowOf(screen).getNextStartedActivity() != null) { } // the permission requests of its start
        // Keeps the last visible child whose text names the ended session; if none shows, ended
        // stays null and the click below fails.
        View ended = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains("Sales Executives Drive")) ended = list.getChildAt(i);
        }

        ended.findViewById(R.id.duplicateButton).performClick();
        // The duplicate button only starts GoOnlineActivity with isDuplicate set, so the test
        // launches the form from that Intent to read the prefilled fields.
        Intent duplicate = nextStarted(screen, GoOnlineActivity.class);
        assertTrue(duplicate.getBooleanExtra("isDuplicate", false));
        GoOnlineActivity form = launch(GoOnlineActivity.class, duplicate);
        assertEquals("Sales Executives Drive", ((EditText) form.findViewById(R.id.titleEditText)).getText().toString());
        // Locations come back as chips, while skills stay one comma-joined string.
        assertEquals("[Mumbai, Maharashtra, India]", ((NachoTextView) form.findViewById(R.id.multiHeading2EditText)).getAllChips().toString());
        assertEquals("Retail,Marketing", ((EditText) form.findViewById(R.id.multiHeading4EditText)).getText().toString());
        assertEquals("Immediate", ((Spinner) form.findViewById(R.id.noticePeriodSpinner)).getSelectedItem());
        assertEquals("50", ((EditText) form.findViewById(R.id.etQueueLimit)).getText().toString());

        ended.findViewById(R.id.repostButton).performClick();
        assertTrue(dialogText().contains("Are you sure want to repost this job?"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The start of the next activity waits on the repost reply, so the test polls for it.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(3, nextStarted(screen, CurrentSessionActivity.class).getIntExtra("liveId", 0));
        assertEquals("Session Created Successfully", ShadowToast.getTextOfLatestToast());
        JSONObject session = Servers.store.find("live_sessions", "live_id", 3);
        assertEquals("live", session.getString("status"));
        assertFalse(session.getBoolean("is_cache_deleted"));
        // repost_date is a UTC date, so it is compared with AVIDate.getUTCDate rather than the
        // device's local date.
        assertEquals(AVIDate.getUTCDate("yyyy-MM-dd"), session.getString("repost_date"));
    }

    /**
     * The id must name a TextView under root; a missing id gives a NullPointerException and
     * another view type a ClassCastException.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
