/*
 * Robolectric tests for ParticipantsActivity and the AddParticipants picker it opens. They add,
 * remove and switch the calling flag of a session's participants, then save them. They also hand a
 * participant's waiting candidates to another, and check that a recycled picker row still shows
 * its own user's tick. open builds the Intent the screen reads, with a "liveId" extra. addOthers
 * plays the startActivityForResult round trip by hand: it launches the picker from the captured
 * Intent, ticks the one offered user and feeds the picker's result back to the screen. Outcomes
 * are read from row texts, alert texts and the participants rows in Servers.store.
 */
package com.taltatro.instaconnect_doctor;

import static com.taltatro.instaconnect_doctor.TestSupport.dialogText;
import static com.taltatro.instaconnect_doctor.TestSupport.launch;
import static com.taltatro.instaconnect_doctor.TestSupport.settle;
import static com.taltatro.instaconnect_doctor.TestSupport.signIn;
import static com.taltatro.instaconnect_doctor.TestSupport.texts;
import static com.taltatro.instaconnect_doctor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.Servers;

@RunWith(RobolectricTestRunner.class)
public class SessionParticipantsTest {

    @Test
    public void participantsAreAddedRemovedSwitchedAndApplied() throws Exception {
        signIn(1);
        ParticipantsActivity screen = open(2);
        ListView rows = screen.findViewById(R.id.listView);
        waitFor(() -> rows.getCount() == 1);
        assertEquals("Asha Admin\nAdmin\nJoined (0)  Completed (0) \nRemaining (0)  Parked (0)\nCalling\nTransfer\n", texts(rows.getChildAt(0)));
        rows.getChildAt(0).findViewById(R.id.btnTransfer).performClick();
        // With nobody else in the session, Transfer shows an alert instead of a list of targets.
        assertEquals("Attention!\nAdd Participants to proceed.\nOK\n", dialogText());

        addOthers(screen);
        // settle lets the screen redraw after the result is received, so the new second row
        // exists.
        settle();
        assertTrue(texts(rows.getChildAt(1)).startsWith("Ravi User\nUser\n"));
        // Deleting the added row brings the count back to one, so the next addOthers is offered
        // Ravi User again.
        rows.getChildAt(1).findViewById(R.id.deleteUser).performClick();
        settle();
        assertEquals(1, rows.getCount());
        addOthers(screen);
        settle();
        // Each assignQueue click flips that row's calling flag. After both rows are flipped no
        // caller is left, so apply is refused.
        rows.getChildAt(0).findViewById(R.id.assignQueue).performClick();
        rows.getChildAt(1).findViewById(R.id.assignQueue).performClick();
        screen.findViewById(R.id.applyParticipant).performClick();
        assertEquals("Attention!\nAtleast 1 Caller Required.\nOK\n", dialogText());
        // Flipping row 1 back leaves exactly one caller, user 2, so apply now goes through and the
        // screen finishes.
        rows.getChildAt(1).findViewById(R.id.assignQueue).performClick();
        screen.findViewById(R.id.applyParticipant).performClick();
        waitFor(screen::isFinishing);
        // The stored rows are compared as one exact string, so row order and key order both count;
        // only user 2 has is_calling_enabled true.
        assertEquals("[{\"p_id\":3,\"live_id\":2,\"user_id\":1,\"is_calling_enabled\":false}, "
                + "{\"live_id\":2,\"user_id\":2,\"p_id\":5,\"is_calling_enabled\":true}]", Servers.store.where("participants", "live_id", 2).toString());

        ParticipantsActivity again = open(2);
        // Reopening loads both saved participants, so the picker has no org user left to offer and
        // shows its empty label.
        waitFor(() -> ((ListView) again.findViewById(R.id.listView)).getCount() == 2);
        again.findViewById(R.id.addParticipant).performClick();
        // The shadow records the for-result Intent but starts nothing, so the test launches the
        // picker from it.
        AddParticipants picker = launch(AddParticipants.class, shadowOf(again).getNextStartedActivityForResult().intent);
        waitFor(() -> picker.findViewById(R.id.noRecordFound).getVisibility() == View.VISIBLE);
        picker.findViewById(R.id.applyParticipant).performClick();
        // Applying with nothing ticked gives the same alert as an empty selection.
        assertEquals("Attention!\nKindly select one.\nOK\n", dialogText());
    }

    @Test
    public void transferHandsTheWaitingCandidatesToAnotherParticipant() throws Exception {
        signIn(1);
        ParticipantsActivity screen = open(1);
        ListView rows = screen.findViewById(R.id.listView);
        waitFor(() -> rows.getCount() == 2);
        assertTrue(texts(rows.getChildAt(1)).contains("Joined (2)  Completed (1) \nRemaining (1)  Parked (1)"));
        rows.getChildAt(1).findViewById(R.id.btnTransfer).performClick();
        AlertDialog transfer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogText().startsWith("Transfer Ravi User to..\n"));
        // Targets are listed as the name followed by the role in brackets; the admin is the only
        // other participant.
        assertEquals("Asha Admin (Admin)", transfer.getListView().getAdapter().getItem(0));
        transfer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> texts(rows).contains("Transferred To Asha Admin"));
        assertEquals("Attention!\nSuccess\nOK\n", dialogText());
        // Ravi's remaining goes from 1 to 0 and his joined from 2 to 1, while completed and parked
        // stay the same. The admin's joined and remaining both end at 4.
        assertTrue(texts(rows.getChildAt(1)).contains("Joined (1)  Completed (1) \nRemaining (0)  Parked (1)"));
        assertTrue(texts(rows.getChildAt(0)).contains("Joined (4)  Completed (0) \nRemaining (4)  Parked (0)"));
    }

    @Test
    public void aReusedRowShowsWhetherItsUserIsPicked() throws Exception {
        signIn(1);
        // Adds 18 active users, numbered 3 to 20, to org 1, so with user 1 passed as existing the
        // picker offers 19 rows: Ravi User and the 18 nurses.
        for (int i = 3; i <= 20; i++) {
            Servers.store.insert("users", "user_id", new JSONObject().put("org_id", 1).put("name", "Nurse " + i).put("mobile_isd", "91")
                    .put("mobile_number", "90000001" + i).put("role_name", "user").put("is_active", true));
        }
        AddParticipants picker = launch(AddParticipants.class, new Intent(RuntimeEnvironment.getApplication(), AddParticipants.class).putExtra("existingUser", "[{\"user_id\":1}]"));
        ListView users = picker.findViewById(R.id.listView);
        // Rows must also be laid out, because the first child is read next.
        waitFor(() -> users.getCount() == 19 && users.getChildCount() > 0);
        ((CheckBox) users.getChildAt(0).findViewById(R.id.userChecked)).performClick();
        // Scrolls four row heights down and four back up, so row views are reused for other users.
        // After each step every visible box must match its own user: ticked unless the row is Ravi
        // User's.
        for (int down : new int[] {1, 1, 1, 1, -1, -1, -1, -1}) {
            users.scrollListBy(down * users.getChildAt(0).getHeight());
            settle();
            for (int i = 0; i < users.getChildCount(); i++) {
                String row = texts(users.getChildAt(i));
                assertEquals(row, !row.startsWith("Ravi User"), ((CheckBox) users.getChildAt(i).findViewById(R.id.userChecked)).isChecked());
            }
        }
        picker.findViewById(R.id.applyParticipant).performClick();
        String picked = shadowOf(picker).getResultIntent().getStringExtra("returnList");
        // 19 offered minus the unticked Ravi User gives 18 returned entries.
        assertTrue(picked, new JSONArray(picked).length() == 18 && !picked.contains("Ravi User"));
    }

    /** The screen as CurrentSessionActivity's menu opens it. */
    private static ParticipantsActivity open(int liveId) {
        return launch(ParticipantsActivity.class, new Intent(RuntimeEnvironment.getApplication(), ParticipantsActivity.class).putExtra("liveId", liveId));
    }

    /** Adds every org user AddParticipants offers. */
    private static void addOthers(ParticipantsActivity screen) {
        screen.findViewById(R.id.addParticipant).performClick();
        // Pops the Intent the add button started for a result; it keeps the request data that
        // receiveResult needs later.
        IntentForResult add = shadowOf(screen).getNextStartedActivityForResult();
        AddParticipants picker = launch(AddParticipants.class, add.intent);
        ListView users = picker.findViewById(R.id.listView);
        waitFor(() -> users.getCount() == 1);
        assertTrue(texts(users).startsWith("Ravi User\n91 9000000002\n"));
        // The offered user starts ticked, so the first click unticks it and apply is refused. The
        // second click ticks it again.
        CheckBox box = users.getChildAt(0).findViewById(R.id.userChecked);
        box.performClick();
        picker.findViewById(R.id.applyParticipant).performClick();
        assertEquals("Attention!\nKindly select one.\nOK\n", dialogText());
        box.performClick();
        picker.findViewById(R.id.applyParticipant).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Hands the picker's result Intent back to the screen as the answer to the original
        // request, as the framework would on return.
        shadowOf(screen).receiveResult(add.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
    }
}
