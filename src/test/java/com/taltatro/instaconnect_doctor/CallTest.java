/*
 * Tests of the video-call flow: the live session's queue screen, the connecting screen, the
 * video-call intent, push handling, and the two rating screens. Pushes go through push(), which
 * builds MyFirebaseMessagingService and calls onMessageReceived, so they reach screens through
 * NotificationUtil. Its static instance is cleared by reflection before each test. session loads
 * live session 1, row finds a queue row, connect marks a queue entry as connecting through the
 * API, and answer builds a call_connected push from the server's call row. Results are checked
 * against Servers.store and the Servers.LOG request log.
 */
package com.taltatro.instaconnect_doctor;

import static com.taltatro.instaconnect_doctor.TestSupport.answered;
import static com.taltatro.instaconnect_doctor.TestSupport.dialogText;
import static com.taltatro.instaconnect_doctor.TestSupport.launch;
import static com.taltatro.instaconnect_doctor.TestSupport.nextStarted;
import static com.taltatro.instaconnect_doctor.TestSupport.setPaid;
import static com.taltatro.instaconnect_doctor.TestSupport.showingDialog;
import static com.taltatro.instaconnect_doctor.TestSupport.signIn;
import static com.taltatro.instaconnect_doctor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.firebase.messaging.RemoteMessage;
import com.taltatro.instaconnect_doctor.API.API;
import com.taltatro.instaconnect_doctor.Firebase.MyFirebaseMessagingService;
import com.taltatro.instaconnect_doctor.Firebase.NotificationUtil;
import com.taltatro.instaconnect_doctor.MyApplication.MyApplication;
import com.taltatro.instaconnect_doctor.Utility.Constants;
import com.taltatro.instaconnect_doctor.Utility.HelperMethod;
import com.taltatro.instaconnect_doctor.Utility.User;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import stubs.server.Servers;

@RunWith(RobolectricTestRunner.class)
public class CallTest {

    @Test
    public void connectRingsAndTheAnsweredCallOpensTheVideoScreen() throws Exception {
        setPaid(1);
        signIn(1);
        CurrentSessionActivity queue = session();
        row(queue, "Priya Sharma").findViewById(R.id.connectButton).performClick();
        assertTrue(dialogText().contains("Start Video Call with Priya Sharma?"));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        ConnectingActivity connecting = launch(ConnectingActivity.class, startedSoon(queue, ConnectingActivity.class));
        // Confirming the call marks queue entry 1 as connecting on the server.
        assertEquals("connecting", queueRow(1).getString("status"));
        assertEquals("Priya Sharma", ((TextView) connecting.findViewById(R.id.nameTextView)).getText().toString());

        push(map("data_type", "call_ringing"));
        // The call_ringing push changes the connecting screen's title.
        assertEquals("Ringing...", connecting.getSupportActionBar().getTitle());
        // The answer must be built after the call row exists, since its channel, token and members
        // come from that row.
        Map<String, String> answer = answer(1);
        push(answer);
        Intent call = nextStarted(connecting, VideoCallActivity.class);
        assertEquals(answer.get("channel_name"), call.getStringExtra("channel"));
        // The uid is the signed-in user, 1. userId and eGeneralUid come from the answer's user_id
        // and egeneral_user_uid fields.
        assertEquals(1, call.getIntExtra("uid", 0));
        assertEquals(answer.get("broadcast_token"), call.getStringExtra("token"));
        // These chat keys come from the answer's chat_keys fields, which are read from the store's
        // chat_keys table.
        assertEquals("sub-c-stub-instaconnect", call.getStringExtra("chatSubKey"));
        assertEquals("pub-c-stub-instaconnect", call.getStringExtra("chatPubKey"));
        assertEquals(1, call.getIntExtra("live_id", 0));
        assertEquals(1, call.getIntExtra("queue_id", 0));
        assertEquals(101, call.getIntExtra("userId", 0));
        assertEquals(100101, call.getIntExtra("eGeneralUid", 0));
        assertTrue(connecting.isFinishing());
    }

    @Test
    public void connectStopsAtThePlanGate() throws Exception {
        signIn(1);
        CurrentSessionActivity queue = session();
        row(queue, "Priya Sharma").findViewById(R.id.connectButton).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> dialogText().contains("Kindly buy a package to continue."));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(PlansActivity.class.getName(), shadowOf(queue).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // Giving organisation 1 a due of 500 switches the refusal to the dues dialog, which opens
        // ClearDueActivity.
        Servers.store.find("organisations", "org_id", 1).put("due_amount", 500);
        row(queue, "Priya Sharma").findViewById(R.id.connectButton).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> dialogText().contains("You have pending dues."));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        ClearDueActivity pay = launch(ClearDueActivity.class, nextStarted(queue, ClearDueActivity.class));
        // The due is a double, so 500 shows as "500.0".
        assertEquals("Your due amount is INR 500.0. Press Pay to proceed.", ((TextView) pay.findViewById(R.id.textView)).getText().toString());
        // Neither refusal changed queue entry 1's status.
        assertEquals("joined", queueRow(1).getString("status"));
    }

    @Test
    public void unansweredRejectedAndBusyCallsCloseTheConnectingScreen() throws Exception {
        setPaid(1);
        signIn(1);
        connect(2);
        // Only requests after this point are counted below.
        int logged = Servers.LOG.size();
        // A screen the user leaves by Back reports nothing once it is gone.
        ActivityController<ConnectingActivity> left = Robolectric.buildActivity(ConnectingActivity.class, connectingIntent(1, "Priya Sharma")).setup();
        left.get().onBackPressed();
        left.pause().stop().destroy();
        ConnectingActivity turned = connecting(2, "Arjun Mehta");
        // The phone is turned: a new screen takes over, and only its timer reports.
        turned.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate replaces the instance, so the screen in front has to be read from the
        // application's topActivity.
        ConnectingActivity unanswered = (ConnectingActivity) ((MyApplication) turned.getApplication()).topActivity;
        // The no-answer timeout runs on real time, so the test sleeps 15 seconds.
        Thread.sleep(15000);
        waitFor(() -> dialogText().contains("User is not answering call"));
        answered();
        // The timeout marks queue entry 2 as tried.
        assertEquals("tried", queueRow(2).getString("status"));
        // Exactly one update_status is sent, even though two screens were started: the destroyed
        // screen and the one replaced by recreate report nothing.
        assertEquals(1, new ArrayList<>(Servers.LOG.subList(logged, Servers.LOG.size())).stream().filter(line -> line.contains("equeue/update_status")).count());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(unanswered.isFinishing());

        ConnectingActivity rejected = connecting(1, "Priya Sharma");
        push(map("data_type", "call_rejected"));
        assertTrue(dialogText().contains("User rejects the call"));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(rejected.isFinishing());

        ConnectingActivity busy = connecting(1, "Priya Sharma");
        push(map("data_type", "call_busy"));
        assertTrue(dialogText().contains("User busy on another call"));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(busy.isFinishing());
    }

    @Test
    public void joinAColleaguesCallFromTheQueue() throws Exception {
        setPaid(1);
        signIn(2);
        connect(3);
        signIn(1);
        CurrentSessionActivity queue = session();
        View row = row(queue, "Neha Gupta");
        // While a call is running, the row hides connect and shows join-call.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.connectButton).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.joinCallButton).getVisibility());
        row.findViewById(R.id.joinButton).performClick();
        assertTrue(dialogText().contains("You want to join this call with Neha Gupta?"));
        // The negative button cancels this confirmation, and no call screen opens from it.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        row.findViewById(R.id.joinCallButton).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent call = startedSoon(queue, VideoCallActivity.class);
        JSONObject ongoing = Servers.store.find("calls", "queue_id", 3);
        assertEquals(ongoing.getString("channel_name"), call.getStringExtra("channel"));
        assertEquals(ongoing.getString("broadcast_token"), call.getStringExtra("token"));
        assertEquals(1, call.getIntExtra("uid", 0));
        assertEquals(3, call.getIntExtra("queue_id", 0));
        assertEquals(103, call.getIntExtra("userId", 0));
        assertEquals(100103, call.getIntExtra("eGeneralUid", 0));
        // The joiner is added after the caller in the call's members.
        assertEquals("[2,1]", ongoing.getJSONArray("members").toString());
    }

    @Test
    public void pushesShowANotificationAndReachTheScreenInFront() throws Exception {
        signIn(1);
        CurrentSessionActivity queue = session();
        // With the choreographer paused, the card's color animation advances only as the looper is
        // idled below.
        ShadowChoreographer.setPaused(true);
        push(map("data_type", "refresh_queue", "caller_user", "Priya Sharma"));
        Notification shown = shadowOf((NotificationManager) queue.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("channel1", shown.getChannelId());
        // The notification's title is the push's data_type, and its text is caller_user.
        assertEquals("refresh_queue", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Priya Sharma", shown.extras.getString(Notification.EXTRA_TEXT));
        CardView joined = queue.findViewById(R.id.joinedCard);
        int leastBlue = 0xFF;
        // 210 steps of 10 ms cover 2.1 s of looper time. The loop tracks the lowest blue byte of
        // the card color, which drops when the color turns yellow.
        for (int i = 0; i < 210; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            leastBlue = Math.min(leastBlue, joined.getCardBackgroundColor().getDefaultColor() & 0xFF);
        }
        assertTrue("turned yellow", leastBlue < 0x40);
        // After the animation the card is white again.
        assertEquals(0xFFFFFFFF, joined.getCardBackgroundColor().getDefaultColor());

        ListView list = queue.findViewById(R.id.listView);
        push(map("data_type", "call_started", "live_id", "1", "queue_id", "1", "connected_by_user_name", "Ravi User"));
        // The first row's stats text ends with the name of the user who started the call.
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.callStatsTextView)).getText().toString().endsWith("Call By : Ravi User"));

        // meeting_end opens the rate-and-park screen with the live and queue ids from the push.
        push(map("data_type", "meeting_end", "live_id", "1", "queue_id", "1"));
        Intent rate = startedSoon(queue, RateAndParkActivity.class);
        assertEquals(1, rate.getIntExtra("liveId", 0));
        assertEquals(1, rate.getIntExtra("queueId", 0));
    }

    @Test
    public void rateAndParkNeedsAStarThenParksTheCandidate() throws Exception {
        signIn(1);
        // As the meeting_end push opens it: live and queue ids, no user id.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RateAndParkActivity.class)
                .putExtra("liveId", 1).putExtra("queueId", 1);
        RateAndParkActivity rate = launch(RateAndParkActivity.class, intent);
        GridView statuses = rate.findViewById(R.id.statusGridView);
        // The status grid loads four statuses.
        waitFor(() -> statuses.getAdapter().getCount() == 4);
        View submit = viewWithText(rate.getWindow().getDecorView(), "Submit");
        submit.performClick();
        assertTrue(dialogText().contains("Please rate between 1 to 5."));
        clickDialog(DialogInterface.BUTTON_POSITIVE);

        ((RatingBar) rate.findViewById(R.id.ratingBar)).setRating(4);
        // Choosing item 1 sets the parked status to "On Hold".
        statuses.performItemClick(statuses.getAdapter().getView(1, null, statuses), 1, 0);
        ((EditText) rate.findViewById(R.id.commentsEditText)).setText("Good Java basics");
        ((EditText) rate.findViewById(R.id.documentsEditText)).setText("Last payslip");
        ((Switch) rate.findViewById(R.id.isInformUser)).setChecked(false);
        submit.performClick();
        waitFor(() -> dialogText().contains("Success"));
        JSONObject park = Servers.store.find("parked_users", "queue_id", 1);
        assertEquals("On Hold", park.getString("status"));
        assertEquals(4.0, park.getDouble("internal_rating"), 0);
        assertEquals("Good Java basics", park.getString("comments"));
        assertEquals("Last payslip", park.getString("document_ask_comments"));
        // The switch was turned off, so the user is not to be informed.
        assertFalse(park.getBoolean("inform_user"));
        // Parking also ends queue entry 1.
        assertEquals("end", queueRow(1).getString("status"));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(rate.isFinishing());
    }

    @Test
    public void ratingSendsTheChosenRemarks() throws Exception {
        signIn(1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RatingActivity.class)
                .putExtra("userId", 101).putExtra("queueId", 1).putExtra("liveId", 1);
        RatingActivity rating = launch(RatingActivity.class, intent);
        ((RatingBar) rating.findViewById(R.id.ratingBar)).setRating(3);
        rating.findViewById(R.id.t1).performClick();
        rating.findViewById(R.id.t3).performClick();
        viewWithText(rating.getWindow().getDecorView(), "Submit").performClick();
        // The ratings table exists only after the first row is stored, so the test waits for it to
        // appear.
        waitFor(() -> Servers.store.tables.has("ratings"));
        JSONObject sent = Servers.store.table("ratings").getJSONObject(0);
        assertEquals(101, sent.getInt("user_for"));
        assertEquals(1, sent.getInt("queue_id"));
        assertEquals(3.0, sent.getDouble("rating_star"), 0);
        assertEquals("Good communication,Strong skills", sent.getString("standard_comment"));
        assertEquals("NA", sent.getString("extra_comment"));
    }

    // --- shared by the call tests ---

    /** Each test is a new process of the app; Robolectric keeps the classes, so the push router's singleton goes. */
    @Before
    public void newProcess() throws Exception {
        // Clears the static field through reflection, so each test builds a fresh router.
        Field shared = NotificationUtil.class.getDeclaredField("sharedInstance");
        shared.setAccessible(true);
        shared.set(null, null);
    }

    /** The session screen of live session 1, with its participants and queue loaded. */
    static CurrentSessionActivity session() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CurrentSessionActivity.class).putExtra("liveId", 1);
        CurrentSessionActivity screen = launch(CurrentSessionActivity.class, intent);
        // Waits until both the participants array and the queue list are non-empty.
        waitFor(() -> screen.participants.length() > 0 && screen.userQueue.size() > 0);
        return screen;
    }

    /** The queue row (as the list binds it now) whose name starts with the given name. */
    static View row(CurrentSessionActivity screen, String name) {
        ListView list = screen.findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing a null convertView binds a fresh view for every position, so rows that are
            // scrolled out of sight are found too.
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.name)).getText().toString().startsWith(name)) return row;
        }
        // If no row's name starts with the given text, the test fails here.
        throw new AssertionError("no queue row " + name);
    }

    /**
     * Clicks a button of the showing dialog, which may be an AppCompat or a platform AlertDialog,
     * then idles the main looper so the click's work runs.
     */
    static void clickDialog(int which) {
        Dialog dialog = showingDialog();
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The connecting screen the queue screen opens for the queue entry. */
    static ConnectingActivity connecting(int queueId, String name) throws Exception {
        return launch(ConnectingActivity.class, connectingIntent(queueId, name));
    }

    static Intent connectingIntent(int queueId, String name) throws Exception {
        // Parses a copy of the store's row, so adding the name does not change the stored queue
        // entry.
        JSONObject row = new JSONObject(queueRow(queueId).toString()).put("name", name);
        return new Intent(RuntimeEnvironment.getApplication(), ConnectingActivity.class).putExtra("json", row.toString());
    }

    /** The screen the activity starts once a reply arrives (the latest started, checked to be of the class). */
    static Intent startedSoon(Activity activity, Class<? extends Activity> type) {
        // peek leaves the intent in place. The test waits until it is of the wanted class, and
        // only then does nextStarted consume it.
        waitFor(() -> {
            Intent next = shadowOf(activity).peekNextStartedActivity();
            return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(type.getName());
        });
        return nextStarted(activity, type);
    }

    /**
     * Searches depth-first in child order and returns the first TextView whose text equals the
     * given text, or null. contentEquals also compares styled text.
     */
    static View viewWithText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = viewWithText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The signed-in user starts a call with the queue entry, as the queue screen's connect does. */
    static void connect(int queueId) throws Exception {
        User user = new User().sharedUser(RuntimeEnvironment.getApplication());
        JSONObject params = new JSONObject().put("user", user.userId).put("session_id", user.sessionId).put("app_id", Constants.APP_ID)
                .put("device_id", HelperMethod.getAndroidId(RuntimeEnvironment.getApplication()))
                .put("queue_id", queueId).put("live_id", 1).put("status", "connecting");
        // The one-element array lets the callback lambda hand the result back, and waitFor stops
        // once a non-null result has arrived.
        Object[] reply = new Object[1];
        API.updateQueueStatus(RuntimeEnvironment.getApplication(), params, (result, error) -> reply[0] = result);
        waitFor(() -> reply[0] != null);
    }

    /** The candidate's app answers the queue entry's open call: the call_connected push, from the call's details on the server. */
    static Map<String, String> answer(int queueId) throws Exception {
        // Uses the first active call row for the queue entry. The first member's id becomes
        // broadcast_uid, and the first chat_keys row supplies the keys.
        JSONObject call = Servers.store.where("calls", c -> c.optInt("queue_id") == queueId && c.optBoolean("active")).get(0);
        JSONObject keys = Servers.store.table("chat_keys").getJSONObject(0);
        return map("data_type", "call_connected", "channel_name", call.getString("channel_name"),
                "broadcast_uid", call.getJSONArray("members").getString(0), "broadcast_token", call.getString("broadcast_token"),
                "chat_subcribe_key", keys.getString("subscribe_key"), "chat_publish_key", keys.getString("publish_key"),
                "live_id", call.getString("live_id"), "queue_id", call.getString("queue_id"),
                "user_id", queueRow(queueId).getString("user_id"),
                "egeneral_user_uid", call.getString("egeneral_user_uid"));
    }

    /** FCM delivers the data message to the app's messaging service. */
    static void push(Map<String, String> data) {
        // Each push gets a newly created service, and the 10 ms idle runs what the push posted to
        // the main looper.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("x@fcm").setData(data).build());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /**
     * Wraps the checked JSONException so the helper can be used inside lambdas.
     */
    static JSONObject queueRow(int queueId) {
        try {
            return Servers.store.find("queue", "queue_id", queueId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Takes alternating keys and values, so map("a", "1") gives {a=1}. With an odd count, reading
     * the missing last value throws ArrayIndexOutOfBoundsException, and a repeated key keeps its
     * last value.
     */
    static Map<String, String> map(String... keysAndValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put(keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }
}
