/*
 * Robolectric tests for CurrentSessionActivity, the screen for one session and its candidate
 * queue. They cover starting, ending, deleting and leaving a session, the menu actions, queue
 * segments, filters and paging, and the call, remove, move, reset, block, document, park-status
 * and profile actions on rows. Results are checked in views, toasts, started Intents and the rows
 * in Servers.store. open launches the screen and drops its start-up Intents. row forces a layout
 * so list children exist. button and item act on the newest showing non-progress dialog and then
 * idle the main looper. Each test signs in first and calls answered after an action that sends a
 * request, before asserting on its outcome.
 */
package com.taltatro.instaconnect_doctor;

import static com.taltatro.instaconnect_doctor.TestSupport.answered;
import static com.taltatro.instaconnect_doctor.TestSupport.launch;
import static com.taltatro.instaconnect_doctor.TestSupport.nextStarted;
import static com.taltatro.instaconnect_doctor.TestSupport.setPaid;
import static com.taltatro.instaconnect_doctor.TestSupport.settle;
import static com.taltatro.instaconnect_doctor.TestSupport.signIn;
import static com.taltatro.instaconnect_doctor.TestSupport.texts;
import static com.taltatro.instaconnect_doctor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.Servers;

@RunWith(RobolectricTestRunner.class)
public class SessionQueueTest {

    @Test
    public void scheduledSessionStartsThenEndsAfterConfirm() throws Exception {
        signIn(1);
        CurrentSessionActivity screen = open(2);
        assertEquals("Nursing Staff Hiring", text(screen, R.id.titleTextView));
        assertEquals("Designation : Staff Nurse", text(screen, R.id.headingTextView));
        assertTrue(title(screen).startsWith("Scheduled \u2022 "));
        assertTrue(shown(screen, R.id.startButton) && shown(screen, R.id.deleteTextView) && !shown(screen, R.id.endTextView));
        assertEquals(View.GONE, screen.findViewById(R.id.fabMenu).getVisibility());

        screen.findViewById(R.id.startButton).performClick();
        assertShows("Start this session?");
        button(AlertDialog.BUTTON_POSITIVE);
        // The state change is shown only once the reply is handled, so the title is read after
        // answered.
        answered();
        assertTrue(title(screen).startsWith("Live \u2022 "));
        assertEquals("Session State Updated Successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(screen, R.id.endTextView) && shown(screen, R.id.leaveTextView) && !shown(screen, R.id.startButton));

        screen.findViewById(R.id.endTextView).performClick();
        assertShows("You want to end this session?");
        button(AlertDialog.BUTTON_POSITIVE);
        answered();
        assertTrue(title(screen).startsWith("End \u2022 "));
        assertEquals("This session is expire or end.", text(screen, R.id.noQueueLabel));
        assertEquals("end", session(2).getString("status"));
    }

    @Test
    public void deleteAsksFirstAndLeaveSaysSessionLeft() throws Exception {
        signIn(1);
        CurrentSessionActivity scheduled = open(2);
        scheduled.findViewById(R.id.deleteTextView).performClick();
        assertShows("Delete this session? (This session will be removed from system)");
        button(AlertDialog.BUTTON_NEGATIVE);
        // No request is expected after the cancel, so settle is enough before the status is read.
        settle();
        assertEquals("scheduled", session(2).getString("status"));
        scheduled.findViewById(R.id.deleteTextView).performClick();
        button(AlertDialog.BUTTON_POSITIVE);
        answered();
        assertEquals("This session is deleted.", text(scheduled, R.id.noQueueLabel));
        assertEquals("deleted", session(2).getString("status"));

        signIn(2);
        CurrentSessionActivity live = open(1);
        live.findViewById(R.id.leaveTextView).performClick();
        // No dialog button is clicked here: the tap alone sends the leave request.
        answered();
        assertFalse(shown(live, R.id.leaveTextView));
        assertEquals("Session Left Successfully", ShadowToast.getTextOfLatestToast());
        // Leaving drops user 2's participants row for session 1 from the store.
        assertTrue(Servers.store.where("participants", row -> row.optInt("live_id") == 1 && row.optInt("user_id") == 2).isEmpty());
    }

    @Test
    public void menuOpensScreensExportsAndGuardsEndedSession() throws Exception {
        signIn(1);
        CurrentSessionActivity live = open(1);
        shadowOf(live).clickMenuItem(R.id.action_upload_file);
        // FilesListActivity gets the whole session as a JSON string under "json", not an int
        // extra.
        assertEquals(1, new JSONObject(nextStarted(live, FilesListActivity.class).getStringExtra("json")).getInt("live_id"));
        shadowOf(live).clickMenuItem(R.id.action_participants);
        assertEquals(1, nextStarted(live, ParticipantsActivity.class).getIntExtra("liveId", 0));
        shadowOf(live).clickMenuItem(R.id.action_duplicate_session);
        assertTrue(nextStarted(live, GoOnlineActivity.class).getBooleanExtra("isDuplicate", false));
        shadowOf(live).clickMenuItem(R.id.action_update_session);
        nextStarted(live, UpdateSessionActivity.class);

        shadowOf(live).clickMenuItem(R.id.action_export);
        answered();
        assertShows("Success!");
        JSONObject export = Servers.store.find("exports", "live_id", 1);
        assertEquals("asha@democlinic.example", export.getString("email"));
        assertEquals("Shortlisted,On Hold,Rejected,Selected", export.getString("statuses"));
        // The CSV puts the candidate's name and the ISD code joined to the mobile number on one
        // line.
        assertTrue(export.getString("csv").contains("Karan Singh,919100000104"));

        signIn(2);
        CurrentSessionActivity ended = open(3);
        shadowOf(ended).clickMenuItem(R.id.action_update_session);
        assertEquals("Session is expired can't update.", ShadowToast.getTextOfLatestToast());
        shadowOf(ended).clickMenuItem(R.id.action_upload_file);
        assertEquals("Session is expired can't upload files.", ShadowToast.getTextOfLatestToast());
        // Neither refused action started an activity, so the queue of started Intents is empty.
        assertNull(shadowOf(ended).getNextStartedActivity());
    }

    @Test
    public void queueSegmentsShowTheirRowsAndCounts() throws Exception {
        signIn(1);
        CurrentSessionActivity screen = open(1);
        // Each name carries its queue position in brackets and a trailing space; names joins the
        // rows with "|".
        assertEquals("Priya Sharma (1) |Arjun Mehta (2) |Neha Gupta (3) |Sneha Iyer (5) ", names(screen));
        assertEquals("5 4 1", text(screen, R.id.totalJoined) + " " + text(screen, R.id.totalRemaining) + " " + text(screen, R.id.totalParked));
        // Arjun Mehta's row shows his tries and calls, who connected him and who he is assigned
        // to.
        assertTrue(texts(row(screen, 1)).contains("Tries : 1 Calls : 0 (Ravi User) AT: Ravi User"));

        segment(screen, R.id.joinedCard, 5);
        assertTrue(names(screen).contains("Neha Gupta (3) |Karan Singh (4) |Sneha Iyer (5) "));
        // The parked segment holds only Karan Singh, shortlisted by Ravi User, with his document
        // asked for and uploaded.
        segment(screen, R.id.parkedCard, 1);
        String parked = texts(row(screen, 0));
        assertTrue(parked, parked.contains("Shortlisted\n  By: \nRavi User") && parked.contains("Doc Asked By : Ravi User Doc Uploaded : Yes"));
        segment(screen, R.id.documentCard, 1);
        assertEquals("Karan Singh (4) ", names(screen));
        // With a row in the list, the empty-queue label stays hidden.
        assertFalse(shown(screen, R.id.noQueueLabel));
    }

    @Test
    public void filtersAreSavedAndEmptyListShowsLabelAndScrollLoadsNextPage() throws Exception {
        signIn(1);
        CurrentSessionActivity screen = open(1);
        fab(screen, "Park status filter").performClick();
        AbsListView statuses = screen.findViewById(R.id.gridViewPark);
        assertEquals(4, statuses.getCount());
        // Picks the first of the four park statuses; no row in the shown segment matches it, so
        // the list empties.
        statuses.performItemClick(null, 0, 0);
        screen.findViewById(R.id.applyFilterPark).performClick();
        answered();
        assertTrue(shown(screen, R.id.noQueueLabel));
        assertEquals("No users in the queue.", text(screen, R.id.noQueueLabel));

        screen.findViewById(R.id.remainingCard).performClick();
        answered();
        // Tapping the remaining card reloads that segment's four rows.
        assertEquals(4, screen.userQueue.size());
        fab(screen, "Participants filter").performClick();
        ((AbsListView) screen.findViewById(R.id.gridView)).performItemClick(null, 1, 0);
        screen.findViewById(R.id.applyFilter).performClick();
        answered();
        assertEquals(1, screen.userQueue.size());
        assertEquals("Arjun Mehta (2) ", names(screen));

        // Adds 22 joined rows assigned to user 2 at positions 10 to 31, enough to spill past one
        // page.
        for (int i = 0; i < 22; i++) {
            Servers.store.insert("queue", "queue_id", new JSONObject().put("live_id", 1).put("user_id", 101).put("status", "joined")
                    .put("position", 10 + i).put("number_of_tries", 0).put("number_of_calls", 0).put("connected_by", 0).put("assigned_to", 2));
        }
        CurrentSessionActivity again = open(1);
        // The new screen keeps the participant filter, so 1 + 22 = 23 rows match: the first page
        // holds 20 and the next load brings the other 3.
        assertEquals(20, again.userQueue.size());
        ListView list = again.findViewById(R.id.listView);
        // Forces a layout so the last row of the page, index 19, is a child when the scroll
        // listener runs.
        row(again, 19);
        ((AbsListView.OnScrollListener) ReflectionHelpers.getField(list, "mOnScrollListener")).onScrollStateChanged(list, 0);
        answered();
        assertEquals(23, again.userQueue.size());
        // Under the kept filter the parked segment has no row.
        segment(again, R.id.parkedCard, 0);
    }

    @Test
    public void callDialsAndShowNumberCopiesIt() throws Exception {
        signIn(1);
        setPaid(1);
        CurrentSessionActivity screen = open(1);
        row(screen, 0).findViewById(R.id.callButton).performClick();
        assertShows("Call using phone to Priya Sharma ?");
        button(AlertDialog.BUTTON_POSITIVE);
        answered();
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The dial string joins a plus sign, the ISD code 91 and the mobile number.
        assertEquals("tel:+919100000101", call.getDataString());
        assertEquals(1, queue(1).getInt("number_of_calls"));

        row(screen, 0).findViewById(R.id.callButton).performClick();
        button(AlertDialog.BUTTON_NEGATIVE);
        answered();
        assertShows("Candidate Info");
        assertShows("Name : Priya Sharma\nMobile : +91 9100000101");
        // In the Candidate Info alert the negative button copies the shown text to the clipboard.
        button(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Name : Priya Sharma\nMobile : +91 9100000101", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Showing the number raised number_of_calls from 1 to 2, like the dial did.
        assertEquals(2, queue(1).getInt("number_of_calls"));

        // A show-number request that gets no reply still closes the spinner.
        Servers.store.find("login_sessions", "user_id", 1).put("active", false);
        row(screen, 0).findViewById(R.id.callButton).performClick();
        button(AlertDialog.BUTTON_NEGATIVE);
        answered();
        assertFalse(hudShowing());
    }

    @Test
    public void callBehindPlanGateOffersPackagesAndFailedReplyClosesSpinner() throws Exception {
        signIn(1);
        CurrentSessionActivity screen = open(1);
        row(screen, 0).findViewById(R.id.callButton).performClick();
        button(AlertDialog.BUTTON_POSITIVE);
        answered();
        assertShows("You have no active package. Kindly buy a package to continue.");
        button(AlertDialog.BUTTON_POSITIVE);
        nextStarted(screen, PlansActivity.class);
        assertEquals(0, queue(1).getInt("number_of_calls"));

        // After the login session is marked inactive, the reset reply sends the app to
        // LoginActivity, and the spinner must be closed by then.
        Servers.store.find("login_sessions", "user_id", 1).put("active", false);
        row(screen, 1).findViewById(R.id.resetButton).performClick();
        answered();
        nextStarted(screen, LoginActivity.class);
        assertFalse(hudShowing());
    }

    @Test
    public void rowActionsRemoveResetMoveAndBlock() throws Exception {
        signIn(1);
        CurrentSessionActivity screen = open(1);
        row(screen, 0).findViewById(R.id.removeButton).performClick();
        assertShows("You want to remove this candidate - Priya Sharma from queue?");
        button(AlertDialog.BUTTON_POSITIVE);
        answered();
        assertEquals(3, screen.userQueue.size());
        assertEquals("removed", queue(1).getString("status"));

        assertEquals(View.VISIBLE, row(screen, 0).findViewById(R.id.moveButton).getVisibility());
        // Before the move the rows are Arjun, Neha, Sneha. Item 1 of the move list puts Arjun
        // last, which gives the order asserted below.
        row(screen, 0).findViewById(R.id.moveButton).performClick();
        item(1);
        answered();
        assertEquals("Neha Gupta (3) |Sneha Iyer (5) |Arjun Mehta (2) ", names(screen));
        assertEquals("User's position moved successfully", ShadowToast.getTextOfLatestToast());

        // Row 2 is now Arjun Mehta, whose tries were 1. The reset zeroes tries and calls and sets
        // his queue row back to joined.
        row(screen, 2).findViewById(R.id.resetButton).performClick();
        answered();
        assertTrue(texts(row(screen, 2)).contains("Tries : 0 Calls : 0 AT"));
        assertEquals("joined", queue(2).getString("status"));

        // The joined segment adds Karan Singh, but not the removed Priya, and places him before
        // the moved Arjun.
        segment(screen, R.id.joinedCard, 4);
        assertEquals("Neha Gupta (3) |Sneha Iyer (5) |Karan Singh (4) |Arjun Mehta (2) ", names(screen));
        row(screen, 2).findViewById(R.id.blockButton).performClick();
        // Item 2 of the block list stores a block of 90 days on Karan's queue row, id 4.
        item(2);
        answered();
        assertShows("Success");
        assertTrue(queue(4).getBoolean("is_blocked"));
        assertEquals(90, queue(4).getInt("block_days"));
    }

    @Test
    public void parkedRowRequestsDocumentsChangesStatusAndShowsHistory() throws Exception {
        signIn(1);
        CurrentSessionActivity screen = open(1);
        segment(screen, R.id.parkedCard, 1);
        ConnectivityManager connectivity = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // Clearing the active network makes the document request show the offline alert; the saved
        // NetworkInfo is put back afterwards.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        row(screen, 0).findViewById(R.id.askDocButton).performClick();
        button(AlertDialog.BUTTON_POSITIVE);
        assertShows("No internet connection.");
        button(AlertDialog.BUTTON_POSITIVE);
        shadowOf(connectivity).setActiveNetworkInfo(online);
        row(screen, 0).findViewById(R.id.askDocButton).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText)).setText("Your latest payslip, please.");
        button(AlertDialog.BUTTON_POSITIVE);
        answered();
        assertShows("Success!");
        assertEquals("Your latest payslip, please.", queue(4).getString("document_ask_comments"));
        // document_request_by stores the signed-in user's id, 1.
        assertEquals(1, queue(4).getInt("document_request_by"));
        button(AlertDialog.BUTTON_POSITIVE);

        row(screen, 0).findViewById(R.id.parkStatus).performClick();
        assertShows("Update Park Status");
        // Item 3 is Selected, the fourth of the statuses the export listed as Shortlisted, On
        // Hold, Rejected, Selected.
        item(3);
        button(AlertDialog.BUTTON_POSITIVE);
        answered();
        assertEquals("Selected", Servers.store.find("parked_users", "park_id", 1).getString("status"));
        assertTrue(texts(row(screen, 0)).contains("Selected\n  By: \nRavi User"));

        row(screen, 0).findViewById(R.id.checkHistory).performClick();
        answered();
        assertShows("Parked history");
        // The history lists each status change with who made it, oldest first.
        assertShows("Shortlisted by Ravi User\nSelected by Asha Admin");
        button(AlertDialog.BUTTON_POSITIVE);

        // A tap on the parked row opens ParkedUserActivity with the parked entry as a JSON string.
        screen.listView.performItemClick(row(screen, 0), 0, 0);
        answered();
        JSONObject parked = new JSONObject(nextStarted(screen, ParkedUserActivity.class).getStringExtra("parkedUser"));
        assertEquals("1 Karan Singh", parked.getInt("park_id") + " " + parked.getString("name"));
    }

    @Test
    public void mismatchListAndProfileOfWaitingRow() throws Exception {
        signIn(1);
        CurrentSessionActivity screen = open(1);
        row(screen, 2).findViewById(R.id.name).performClick();
        assertShows("Profile And Job Description Mismatches");
        assertShows("Skills: none of Java, Spring Boot, SQL");
        button(AlertDialog.BUTTON_POSITIVE);
        row(screen, 0).findViewById(R.id.name).performClick();
        assertEquals("", alertText());

        screen.listView.performItemClick(row(screen, 2), 2, 0);
        Intent profile = nextStarted(screen, GeneralProfileActivity.class);
        // The profile Intent carries the user's id, 103, the session, 1, and the queue row, 3.
        assertEquals("103 1 3", profile.getIntExtra("userId", 0) + " " + profile.getIntExtra("liveId", 0) + " " + profile.getIntExtra("queueId", 0));
    }

    // The session screen as OrgSessionsActivity opens it, with its session and queue loaded.
    static CurrentSessionActivity open(int liveId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CurrentSessionActivity.class).putExtra("liveId", liveId);
        CurrentSessionActivity screen = launch(CurrentSessionActivity.class, intent);
        // Replies to the start-up requests are handled before the Intents they start are drained.
        answered();
        // The empty loop pops every Intent the start queued, so a later nextStarted sees only
        // Intents from the test's own actions.
        while (shadowOf(screen).getNextStartedActivity() != null) { }
        return screen;
    }

    static View row(CurrentSessionActivity screen, int position) {
        // Measures and lays out the list exactly 1080 wide and 20000 tall, tall enough for a full
        // page of rows. Until the list is laid out getChildAt returns null, and since the list is
        // not scrolled, a child index equals its adapter position.
        ListView list = screen.findViewById(R.id.listView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list.getChildAt(position);
    }

    /**
     * Joins one row name per userQueue entry with "|", laying the list out again for each row.
     */
    static String names(CurrentSessionActivity screen) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < screen.userQueue.size(); i++) {
            names.append(i > 0 ? "|" : "").append(((TextView) row(screen, i).findViewById(R.id.name)).getText());
        }
        return names.toString();
    }

    /**
     * Taps a segment card, waits for its reply, then checks how many rows the queue holds.
     */
    static void segment(CurrentSessionActivity screen, int card, int rows) {
        screen.findViewById(card).performClick();
        answered();
        assertEquals(rows, screen.userQueue.size());
    }

    /**
     * Finds a menu button by its label text and throws AssertionError when no child matches.
     */
    static FloatingActionButton fab(CurrentSessionActivity screen, String label) {
        FloatingActionMenu menu = screen.findViewById(R.id.fabMenu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View child = menu.getChildAt(i);
            if (child instanceof FloatingActionButton && label.equals(((FloatingActionButton) child).getLabelText())) return (FloatingActionButton) child;
        }
        throw new AssertionError("no button " + label);
    }

    // Waits until every request the screens sent is answered and its reply handled.

    static boolean hudShowing() {
        // True while any ProgressDialog shown during the test still shows; tests use it to check
        // the spinner closed after a reply.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) return true;
        }
        return false;
    }

    // The newest alert still showing (the HUD's spinner comes and goes above it), or null.
    static Dialog alert() {
        java.util.List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Walks from the newest shown dialog back to the oldest and skips progress dialogs and
        // closed alerts.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            if (!(dialog instanceof ProgressDialog) && dialog.isShowing()) return dialog;
        }
        return null;
    }

    // The alert's texts, then its list items, one per line ("" when none shows).
    static String alertText() {
        Dialog alert = alert();
        if (alert == null) return "";
        // Starts with every text in the alert's window, then adds each adapter item when the alert
        // has a list view.
        StringBuilder text = new StringBuilder(texts(alert.getWindow().getDecorView()));
        ListView items = list(alert);
        for (int i = 0; items != null && i < items.getAdapter().getCount(); i++) text.append(items.getAdapter().getItem(i)).append('\n');
        return text.toString();
    }

    /**
     * On failure the message carries the whole alert text.
     */
    static void assertShows(String part) {
        assertTrue(alertText(), alertText().contains(part));
    }

    static void button(int which) {
        // The alert may be an androidx or a framework AlertDialog; both are handled. An alert must
        // be showing, or the call fails.
        Dialog alert = alert();
        (alert instanceof AlertDialog ? ((AlertDialog) alert).getButton(which) : ((android.app.AlertDialog) alert).getButton(which)).performClick();
        // Idles the main looper so the work the click posted runs before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void item(int index) {
        // Clicks the given position in the newest alert's list; the view argument is null.
        list(alert()).performItemClick(null, index, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ListView list(Dialog alert) {
        // Returns null for an alert without a list, which alertText checks for.
        return alert instanceof AlertDialog ? ((AlertDialog) alert).getListView() : ((android.app.AlertDialog) alert).getListView();
    }

    static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static boolean shown(android.app.Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String title(CurrentSessionActivity screen) {
        // String.valueOf turns a missing title into "null" rather than throwing.
        return String.valueOf(screen.getSupportActionBar().getTitle());
    }

    static JSONObject session(int liveId) throws Exception {
        // Reads the session row from the store as the screen's requests left it.
        return Servers.store.find("live_sessions", "live_id", liveId);
    }

    static JSONObject queue(int queueId) throws Exception {
        // Reads the queue row with this queue_id from the store.
        return Servers.store.find("queue", "queue_id", queueId);
    }
}
