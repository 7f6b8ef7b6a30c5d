/*
 * Tests the organisation broadcast screens for signed-in user 1 against the stub server's rows.
 * The list screen shows upcoming, today's and past ranges or a range picked by date, and a tapped
 * row opens the details screen. From details the test starts, deletes or plays a broadcast, reads
 * its credentials, or opens the edit screen with a thumbnail upload. Shared steps come from
 * BroadcastCreateTest, and text and details are package-visible helpers.
 */
package com.taltatro.instaconnect_doctor;

import static com.taltatro.instaconnect_doctor.BroadcastCreateTest.fromMenu;
import static com.taltatro.instaconnect_doctor.BroadcastCreateTest.launchWithUploadKeys;
import static com.taltatro.instaconnect_doctor.BroadcastCreateTest.pickAndCrop;
import static com.taltatro.instaconnect_doctor.BroadcastCreateTest.press;
import static com.taltatro.instaconnect_doctor.BroadcastCreateTest.started;
import static com.taltatro.instaconnect_doctor.TestSupport.dialogText;
import static com.taltatro.instaconnect_doctor.TestSupport.launch;
import static com.taltatro.instaconnect_doctor.TestSupport.nextStarted;
import static com.taltatro.instaconnect_doctor.TestSupport.signIn;
import static com.taltatro.instaconnect_doctor.TestSupport.texts;
import static com.taltatro.instaconnect_doctor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.TimeZone;

import stubs.server.Servers;

@RunWith(RobolectricTestRunner.class)
public class OrgBroadcastTest {

    @Test
    public void broadcastsMenuListsTheWeekAndStartsAScheduledOneFromItsDetails() throws Exception {
        signIn(1);
        OrgBroadcastActivity list = launch(OrgBroadcastActivity.class, fromMenu("Upcoming broadcasts", OrgBroadcastActivity.class));
        ListView rows = list.findViewById(R.id.listView);
        // Exactly one row is expected in the upcoming range; rows.getCount() is polled because the
        // list fills after the server replies.
        waitFor(() -> rows.getCount() == 1);
        assertTrue(texts(rows).contains("ICU Nurses Webinar\n"));
        assertTrue(texts(rows).contains("Scheduled\n"));

        rows.performItemClick(rows.getChildAt(0), 0, 0);
        // The click only queues the details intent, so the test launches that screen itself from
        // the captured intent.
        OrgBroadcastDetailsActivity details = launch(OrgBroadcastDetailsActivity.class, nextStarted(list, OrgBroadcastDetailsActivity.class));
        waitFor(() -> details.findViewById(R.id.btnBar).getVisibility() == View.VISIBLE);
        String shown = texts(details.getWindow().getDecorView());
        // The details text is checked as one block, so the title, the two header lines, the
        // description, the host and the clinic must appear in this order.
        assertTrue(shown, shown.contains("ICU Nurses Webinar\nICU, Ventilators, Training\nVentilator care for new ICU staff.\nby Ravi User\nfrom Demo Clinic\n"));
        details.findViewById(R.id.startBroadcast).performClick();
        Intent host = started(details, BroadcastWebinarActivity.class);

        JSONObject row = Servers.store.find("broadcasts", "broadcast_id", 2);
        // The host screen gets the broadcast id, a channel named "broadcast_" plus that id, a
        // numeric uid and the token stored on the broadcast row.
        assertEquals(2, host.getIntExtra("broadcast_id", 0));
        assertEquals("broadcast_2", host.getStringExtra("channel"));
        assertEquals(510002, host.getIntExtra("uid", 0));
        assertEquals(row.getString("broadcast_token"), host.getStringExtra("token"));
    }

    @Test
    public void datePickersRefetchTheListForTheNewRange() throws Exception {
        signIn(1);
        OrgBroadcastActivity list = launch(OrgBroadcastActivity.class);
        ListView rows = list.findViewById(R.id.listView);
        waitFor(() -> rows.getCount() == 1);
        // Today is taken in UTC to match the server's dates. Ending the range today drops the
        // upcoming broadcast, so the list empties.
        Calendar today = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        list.findViewById(R.id.toDateTextView).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        press();
        waitFor(() -> rows.getCount() == 0);
        // %tF formats the Calendar as year-month-day with dashes, the form the label must show
        // after the pick.
        assertEquals(String.format("To : %tF", today), ((TextView) list.findViewById(R.id.toDateTextView)).getText().toString());
    }

    @Test
    public void privateScheduledBroadcastGivesItsCredentialsAndCanBeDeleted() throws Exception {
        signIn(1);
        OrgBroadcastDetailsActivity details = details(2);
        waitFor(() -> details.findViewById(R.id.btnInfo).getVisibility() == View.VISIBLE);
        details.findViewById(R.id.btnInfo).performClick();
        waitFor(() -> dialogText().contains("Credential Id : 482915736\nCredential Pass : 305718"));
        press();
        ClipboardManager clipboard = (ClipboardManager) details.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard must hold the dialog's two credential lines exactly, with no label around
        // them.
        assertEquals("Credential Id : 482915736\nCredential Pass : 305718", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(ShadowToast.showedToast("Credentials Copied !!"));

        details.findViewById(R.id.deleteBroadcast).performClick();
        // The confirmation shows at once, so it is read without waiting. After confirming, the
        // screen finishes and the row stays in the store with status "deleted".
        assertTrue(dialogText().contains("Are you sure you want to Delete ?"));
        press();
        waitFor(details::isFinishing);
        assertEquals("deleted", Servers.store.find("broadcasts", "broadcast_id", 2).getString("status"));
    }

    @Test
    public void todayAndPastListBothKindsAndTheRecordedOneOffersItsVideoAndNoStart() throws Exception {
        signIn(1);
        OrgBroadcastActivity today = launch(OrgBroadcastActivity.class, fromMenu("Today's broadcasts", OrgBroadcastActivity.class));
        ListView todayRows = today.findViewById(R.id.listView);
        waitFor(() -> todayRows.getCount() == 2);
        assertTrue(texts(todayRows).startsWith("Hand Hygiene Live Q&A\n"));
        // The second row is built directly through the adapter, so the check does not depend on
        // which rows the list has laid out.
        assertTrue(texts(todayRows.getAdapter().getView(1, null, todayRows)).startsWith("Pharmacy Careers Talk\n"));

        OrgBroadcastActivity past = launch(OrgBroadcastActivity.class, fromMenu("Past broadcasts", OrgBroadcastActivity.class));
        ListView rows = past.findViewById(R.id.listView);
        // The oldest row; the live one shows here too when it began before midnight (UTC).
        waitFor(() -> rows.getCount() > 0);
        int row = rows.getCount() - 1;
        assertTrue(texts(rows.getAdapter().getView(row, null, rows)).startsWith("Pharmacy Careers Talk\n"));
        // performItemClick is given no view; only the position and id go to the click listener.
        rows.performItemClick(null, row, 0);
        OrgBroadcastDetailsActivity details = launch(OrgBroadcastDetailsActivity.class, nextStarted(past, OrgBroadcastDetailsActivity.class));
        waitFor(() -> details.findViewById(R.id.btnViewVideo).getVisibility() == View.VISIBLE);
        // The recorded broadcast offers its video, while the bar of start, edit and delete buttons
        // stays gone.
        assertEquals(View.GONE, details.findViewById(R.id.btnBar).getVisibility());
        // Views, likes, dislikes and comments are joined with spaces, so a swap between any two of
        // them fails.
        assertEquals("3 1 1 2", text(details, R.id.views) + " " + text(details, R.id.likes) + " " + text(details, R.id.dislikes) + " " + text(details, R.id.comments));
        details.findViewById(R.id.btnViewVideo).performClick();
        Intent player = nextStarted(details, VideoPlayerActivity.class);
        assertEquals(3, player.getIntExtra("broadcast_id", 0));
        // The video URL is built from the app.s3_url system property plus a path ending in
        // "broadcast_" and the broadcast id.
        assertEquals(System.getProperty("app.s3_url") + "/instaconnect/video/broadcast_3.mp4",
                new JSONObject(player.getStringExtra("broadcast")).getString("video_s3Url"));
    }

    @Test
    public void editIsPrefilledAndUpdatesTitleAndThumbnail() throws Exception {
        signIn(1);
        OrgBroadcastDetailsActivity details = details(2);
        waitFor(() -> details.findViewById(R.id.btnBar).getVisibility() == View.VISIBLE);
        details.findViewById(R.id.editBroadcast).performClick();
        OrgBroadcastEditActivity edit = launchWithUploadKeys(OrgBroadcastEditActivity.class, nextStarted(details, OrgBroadcastEditActivity.class));
        EditText title = edit.findViewById(R.id.titleEditText);
        waitFor(() -> title.getText().toString().equals("ICU Nurses Webinar"));
        // The second heading is prefilled here, and after the update the stored header2 must still
        // hold it although it was never edited.
        assertEquals("Ventilators", ((EditText) edit.findViewById(R.id.heading2EditText)).getText().toString());

        edit.findViewById(R.id.btnEditThumbnail).performClick();
        String thumbnail = pickAndCrop(edit);
        title.setText("ICU Nurses Webinar (part 1)");
        edit.findViewById(R.id.btnUpdate).performClick();
        waitFor(edit::isFinishing);
        assertTrue(ShadowToast.showedToast("Broadcast updated successfully"));
        JSONObject row = Servers.store.find("broadcasts", "broadcast_id", 2);
        assertEquals("ICU Nurses Webinar (part 1)", row.getString("title"));
        // The stored image name must equal the name pickAndCrop returned, tying the upload to the
        // saved broadcast.
        assertEquals(thumbnail, row.getString("image_name"));
        assertEquals("Ventilators", row.getString("header2"));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The details screen as the list opens it for the broadcast. */
    static OrgBroadcastDetailsActivity details(int broadcastId) {
        // Only the broadcast id is passed, so the details screen loads everything else from the
        // server itself.
        return launch(OrgBroadcastDetailsActivity.class, new Intent(RuntimeEnvironment.getApplication(), OrgBroadcastDetailsActivity.class)
                .putExtra("broadcast_id", broadcastId));
    }
}
