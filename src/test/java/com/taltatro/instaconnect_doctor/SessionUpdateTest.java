/*
 * Robolectric tests for editing a live session against the replacement servers' store. The first
 * test opens session 2 in CurrentSessionActivity and reaches UpdateSessionActivity through the
 * menu. It checks the prefilled fields and the empty-title message, then changes the title, queue
 * limit, locations and industries, and confirms the industry-check dialog. Finally it reads the
 * stored row back. The second test starts the form directly from the stored row, with the filter
 * file failing and comma-only text, and checks that designation suggestions still arrive after a
 * late reply.
 */
package com.taltatro.instaconnect_doctor;

import static com.taltatro.instaconnect_doctor.SessionCreateTest.alertAfter;
import static com.taltatro.instaconnect_doctor.SessionCreateTest.clickButton;
import static com.taltatro.instaconnect_doctor.SessionCreateTest.failFilterFile;
import static com.taltatro.instaconnect_doctor.SessionCreateTest.pickIndustries;
import static com.taltatro.instaconnect_doctor.TestSupport.answered;
import static com.taltatro.instaconnect_doctor.TestSupport.dialogText;
import static com.taltatro.instaconnect_doctor.TestSupport.launch;
import static com.taltatro.instaconnect_doctor.TestSupport.nextStarted;
import static com.taltatro.instaconnect_doctor.TestSupport.signIn;
import static com.taltatro.instaconnect_doctor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.taltatro.instaconnect_doctor.NachosUpdate.NachoTextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.Servers;

@RunWith(RobolectricTestRunner.class)
public class SessionUpdateTest {

    @Test
    public void aScheduledSessionIsUpdatedFromItsPrefilledForm() throws Exception {
        signIn(1);
        CurrentSessionActivity session = launch(CurrentSessionActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CurrentSessionActivity.class).putExtra("liveId", 2));
        // liveSession gets its "status" key only once the session reply is loaded, so the menu
        // below acts on loaded data.
        waitFor(() -> session.liveSession.has("status"));
        // Every queued started intent is dropped, so nextStarted below sees only the update form.
        while (shadowOf(session).getNextStartedActivity() != null) { } // the permission requests of its start
        shadowOf(session).clickMenuItem(R.id.action_update_session);
        UpdateSessionActivity form = launch(UpdateSessionActivity.class, nextStarted(session, UpdateSessionActivity.class));
        EditText title = form.findViewById(R.id.titleEditText);
        assertEquals("Nursing Staff Hiring", title.getText().toString());
        // The location field is a chip view; its chips hold the stored locations, here one.
        assertEquals("[Chennai, Tamil Nadu, India]", ((NachoTextView) form.findViewById(R.id.multiHeading2EditText)).getAllChips().toString());
        assertEquals("Healthcare", ((EditText) form.findViewById(R.id.multiHeading4EditText)).getText().toString());
        // Start-calling delay, queue limit and the spinner's notice period are joined into one
        // string for a single assertion.
        assertEquals("10|200|15 Days", ((EditText) form.findViewById(R.id.etStartCallingAfter)).getText() + "|"
                + ((EditText) form.findViewById(R.id.etQueueLimit)).getText() + "|" + ((Spinner) form.findViewById(R.id.noticePeriodSpinner)).getSelectedItem());
        // The prefilled form must have both radio choices, rbTemporary and rbAny, checked.
        assertTrue(((RadioButton) form.findViewById(R.id.rbTemporary)).isChecked() && ((RadioButton) form.findViewById(R.id.rbAny)).isChecked());

        title.setText("");
        assertEquals("Title can't be empty.", alertAfter(form.findViewById(R.id.updateButton)));
        title.setText("Night Nursing Staff");
        ((EditText) form.findViewById(R.id.etQueueLimit)).setText("300");
        ((EditText) form.findViewById(R.id.multiHeading2EditText)).setText("Mumbai|Chennai|Kolkata|");
        // Legal is added to the stored Healthcare; the saved header4 becomes the comma-joined
        // "Healthcare,Legal".
        pickIndustries(form, "Legal");
        form.findViewById(R.id.updateButton).performClick();
        // Pressing update asks first with a list dialog, whose shown text begins with this
        // heading.
        waitFor(() -> dialogText().startsWith("Allow Candidates Only With Specified..."));
        // With item 2 picked and confirmed, the saved is_industry_check_on is true.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(2);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(form::isFinishing);
        assertEquals("Session Updated Successfully", ShadowToast.getTextOfLatestToast());
        JSONObject updated = Servers.store.find("live_sessions", "live_id", 2);
        // The status stays "scheduled" and scheduled_datetime keeps the value loaded before the
        // edit.
        assertEquals("Night Nursing Staff|300|Healthcare,Legal|true|scheduled|" + session.liveSession.getString("scheduled_datetime"),
                updated.getString("title") + "|" + updated.getInt("queue_limit") + "|" + updated.getString("header4") + "|"
                + updated.getBoolean("is_industry_check_on") + "|" + updated.getString("status") + "|" + updated.getString("scheduled_datetime"));
        // lat_lng holds one "lat,lng" pair per city, pipe-separated in the same order as header2:
        // Mumbai first, then Chennai, then Kolkata.
        assertEquals("Mumbai|Chennai|Kolkata 18.9345,72.837|13.0913,80.2889|22.5726,88.3515", updated.getString("header2") + " " + updated.getString("lat_lng"));
    }

    @Test
    public void formOutlivesAFailedFilterFileAndCommasOnlyAndShowsLateSuggestions() throws Exception {
        signIn(1);
        failFilterFile();
        // The form takes the stored row of session 2 as its json extra, without going through
        // CurrentSessionActivity.
        UpdateSessionActivity form = launch(UpdateSessionActivity.class, new Intent(RuntimeEnvironment.getApplication(), UpdateSessionActivity.class)
                .putExtra("json", Servers.store.find("live_sessions", "live_id", 2).toString()));
        ((EditText) form.findViewById(R.id.multiHeading1EditText)).setText(",,");
        AutoCompleteTextView designation = form.findViewById(R.id.multiHeading3EditText);
        designation.setText(",,");
        // Waits for every request, the failing filter file one included, before typing the
        // designation.
        answered();
        // The reply comes after the field has filtered the suggestions of the earlier text.
        designation.setText("Sales");
        // The suggestions must narrow to exactly "Sales Executive" for "Sales".
        waitFor(() -> designation.getAdapter().getCount() == 1 && designation.getAdapter().getItem(0).equals("Sales Executive"));
        assertTrue(Servers.LOG.contains("GET /education_v2.json -> 404"));
        // The form is still open after the 404 and the comma-only input.
        assertFalse(form.isFinishing());
    }
}
