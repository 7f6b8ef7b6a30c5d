/*
 * Tests of the audience side of a live webinar, and of participant paging on both the host and the
 * audience screen. The host side comes from BroadcastHostTest helpers: register sets up a live
 * broadcast with its meeting credential, allowEngine runs before a video screen starts, publish
 * sends a chat line, and launchHost opens a screen from a token. An audience member types the
 * meeting id and pin into JoinWebinarActivity. That screen returns a WebinarActivity intent, and
 * the test launches it. Video events are driven by calling the screen's mRtcEventHandler callbacks
 * directly, in the order the test needs.
 */
package com.taltatro.instaconnect_doctor;

import static com.taltatro.instaconnect_doctor.BroadcastHostTest.adders;
import static com.taltatro.instaconnect_doctor.BroadcastHostTest.allowEngine;
import static com.taltatro.instaconnect_doctor.BroadcastHostTest.api;
import static com.taltatro.instaconnect_doctor.BroadcastHostTest.bar;
import static com.taltatro.instaconnect_doctor.BroadcastHostTest.button;
import static com.taltatro.instaconnect_doctor.BroadcastHostTest.launchHost;
import static com.taltatro.instaconnect_doctor.BroadcastHostTest.publish;
import static com.taltatro.instaconnect_doctor.BroadcastHostTest.register;
import static com.taltatro.instaconnect_doctor.BroadcastHostTest.rows;
import static com.taltatro.instaconnect_doctor.BroadcastHostTest.scrollToEnd;
import static com.taltatro.instaconnect_doctor.BroadcastHostTest.waitForChat;
import static com.taltatro.instaconnect_doctor.BroadcastPlayerTest.pagesAskedByOneDragAtTheEnd;
import static com.taltatro.instaconnect_doctor.TestSupport.answered;
import static com.taltatro.instaconnect_doctor.TestSupport.dialogText;
import static com.taltatro.instaconnect_doctor.TestSupport.launch;
import static com.taltatro.instaconnect_doctor.TestSupport.nextStarted;
import static com.taltatro.instaconnect_doctor.TestSupport.settle;
import static com.taltatro.instaconnect_doctor.TestSupport.signIn;
import static com.taltatro.instaconnect_doctor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import stubs.server.Servers;

@RunWith(RobolectricTestRunner.class)
public class BroadcastWebinarTest {

    @Test
    public void audienceJoinsWithMeetingIdAndPinChatsAndLeavesWithTheHost() throws Exception {
        JSONObject host = register(true);
        // The id and pin sit one level deeper, under a second channel_credential key.
        JSONObject credential = host.getJSONObject("channel_credential").getJSONObject("channel_credential");
        signIn(2);
        JoinWebinarActivity join = launch(JoinWebinarActivity.class);
        // Once it hands over the intent, the join screen finishes itself.
        Intent intent = enter(join, credential.getString("credential_id"), credential.getString("credential_pass"));
        assertTrue(join.isFinishing());
        assertEquals(host.getString("channel_name"), intent.getStringExtra("channel"));
        assertEquals(host.getInt("broadcast_id"), intent.getIntExtra("broadcast_id", 0));
        // The reply carries broadcast_uid as a string, while the intent carries it as an int.
        int hostUid = Integer.parseInt(host.getString("broadcast_uid"));
        assertEquals(hostUid, intent.getIntExtra("broadcaster_uid", 0));

        allowEngine();
        WebinarActivity webinar = launch(WebinarActivity.class, intent);
        webinar.findViewById(R.id.participantsButton).performClick();
        ListView participants = webinar.findViewById(R.id.pListView);
        waitFor(() -> participants.getCount() == 1);
        // The participants panel lists the one viewer, user 2.
        assertTrue(rows(participants).get(0).startsWith("Ravi User\n"));
        webinar.onBackPressed();

        webinar.findViewById(R.id.chatButton).performClick();
        ListView chat = webinar.findViewById(R.id.listView);
        // The audience uid comes from the intent's "uid" extra and is passed to waitForChat as a
        // string.
        waitForChat(host, String.valueOf(intent.getIntExtra("uid", 0)));
        List<Thread> adders = adders(webinar);
        publish(host, "1|Asha Admin|Text|Welcome to the webinar");
        waitFor(() -> rows(chat).contains("Asha Admin\nWelcome to the webinar\n"));
        // Every chat row was added on the main looper thread, including the one that arrived from
        // the host.
        assertEquals(Collections.singleton(Looper.getMainLooper().getThread()), new HashSet<>(adders));
        ((EditText) webinar.findViewById(R.id.msgText)).setText("Thank you");
        webinar.findViewById(R.id.sendBtn).performClick();
        waitFor(() -> rows(chat).contains("Ravi User\nThank you\n"));

        // A mute that arrives before the host's first frame must not fail. The host's view exists
        // only after the decode callback, as the first child of frameLayout, and a later mute
        // hides it.
        webinar.mRtcEventHandler.onUserMuteVideo(hostUid, true); // before the host's first frame
        webinar.mRtcEventHandler.onFirstRemoteVideoDecoded(hostUid, 640, 360, 0);
        View hostVideo = ((FrameLayout) webinar.findViewById(R.id.frameLayout)).getChildAt(0);
        webinar.mRtcEventHandler.onUserMuteVideo(hostUid, true);
        assertEquals(View.GONE, hostVideo.getVisibility());
        View preview = ((FrameLayout) webinar.findViewById(R.id.localLayout)).getChildAt(0);
        // The bar control at index 2 hides the local camera preview.
        bar(webinar, 2).performClick();
        assertEquals(View.GONE, preview.getVisibility());

        // Another uid going offline shows no dialog. Only the host's uid brings up the leave
        // dialog, and confirming it finishes the screen.
        webinar.mRtcEventHandler.onUserOffline(hostUid + 1, 0);
        assertEquals("", dialogText());
        webinar.mRtcEventHandler.onUserOffline(hostUid, 0);
        assertTrue(dialogText(), dialogText().contains("Host has left the session."));
        button(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(webinar::isFinishing);
    }

    @Test
    public void joinAsksLoginFirstAndRefusesEmptyFieldsWrongPinAndWebinarsNotLive() throws Exception {
        JoinWebinarActivity join = launch(JoinWebinarActivity.class);
        press(join, "482915736", "305718");
        nextStarted(join, LoginActivity.class);
        signIn(2);
        assertEquals("Please enter the 9 digit meeting id.", refusal(join, "", "305718"));
        assertEquals("Please enter the 6 digit pin.", refusal(join, "482915736", ""));
        assertEquals("Invalid meeting id or pin.", refusal(join, "482915736", "111111"));
        // These are the correct id and pin, but that webinar is not live.
        assertEquals("This webinar is not live now.", refusal(join, "482915736", "305718"));
        assertNull(shadowOf(join).getNextStartedActivity());
    }

    @Test
    public void participantPanelsLoadTheNextPageAtTheEnd() throws Exception {
        signIn(1);
        for (int i = 1; i <= 25; i++) {
            JSONObject viewer = Servers.store.insert("users", "user_id", new JSONObject().put("org_id", 2).put("name", "Viewer " + i));
            Servers.store.insert("broadcast_viewers", "viewer_id", new JSONObject().put("broadcast_id", 2).put("user_id", viewer.get("user_id")).put("uid", 630000 + i));
        }
        // One token from generate_broadcast_token opens both the host screen and the audience
        // screen.
        JSONObject token = api("elivebroadcast/generate_broadcast_token", new JSONObject().put("user", 1).put("broadcast_id", 2));
        pageThroughParticipants(launchHost(BroadcastWebinarActivity.class, token));
        pageThroughParticipants(launchHost(WebinarActivity.class, token));
    }

    /** Opens the panel, scrolls to its end for the second page, and reopens it at the first page. */
    private static void pageThroughParticipants(Activity screen) {
        screen.findViewById(R.id.participantsButton).performClick();
        ListView list = screen.findViewById(R.id.pListView);
        waitFor(() -> list.getCount() == 20);
        scrollToEnd(list);
        waitFor(() -> list.getCount() == 25);
        // Rows keep their insertion order, so the last row is the last viewer seeded.
        assertTrue(rows(list).get(24).startsWith("Viewer 25\n"));
        assertEquals(1, pagesAskedByOneDragAtTheEnd(list, "elivebroadcast/participants"));
        screen.findViewById(R.id.pDownButton).performClick();
        screen.findViewById(R.id.participantsButton).performClick();
        // Reopening the panel empties the list first and then loads the first page again, not all
        // 25 rows.
        assertEquals(0, list.getCount());
        waitFor(() -> list.getCount() == 20);
    }

    /** Types the meeting id and pin, presses Enter and returns the screen it opens. */
    private static Intent enter(JoinWebinarActivity join, String id, String pin) {
        press(join, id, pin);
        // The join reply is asynchronous, so the test waits for a started activity before
        // nextStarted checks that it is a WebinarActivity.
        waitFor(() -> shadowOf(join).peekNextStartedActivity() != null);
        return nextStarted(join, WebinarActivity.class);
    }

    /** Types the meeting id and pin and presses Enter. */
    private static void press(JoinWebinarActivity join, String id, String pin) {
        ((EditText) join.findViewById(R.id.meetingIdText)).setText(id);
        ((EditText) join.findViewById(R.id.meetingPinText)).setText(pin);
        // The Enter control is the last child of the form that holds the pin field.
        ViewGroup form = (ViewGroup) join.findViewById(R.id.meetingPinText).getParent();
        form.getChildAt(form.getChildCount() - 1).performClick();
    }

    /**
     * Returns the refusal message: the second line of the dialog text.
     */
    private static String refusal(JoinWebinarActivity join, String id, String pin) {
        press(join, id, pin);
        answered();
        // Waits for a second line, so the message has been filled in before it is read.
        waitFor(() -> dialogText().split("\n").length > 1);
        String[] shown = dialogText().split("\n");
        button(DialogInterface.BUTTON_POSITIVE).performClick();
        // Closing the dialog and settling leaves no dialog showing for the next call.
        settle();
        return shown[1];
    }
}
