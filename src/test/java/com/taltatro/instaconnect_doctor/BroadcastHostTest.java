/*
 * Robolectric tests for the live host screens (`BroadcastActivity`, `BroadcastWebinarActivity`
 * and, for permissions, `WebinarActivity`). `register` creates a broadcast by calling the stub API
 * over HTTP the way another device would. `launchHost` and `hostIntent` turn the server's reply
 * into the extras the screens expect. Chat traffic goes through the PubNub stub: `publish` sends
 * as another user and `waitForChat` polls presence until the screen has joined. The tests then tap
 * control-bar buttons by position with `bar` and answer dialogs with `button`, and they check the
 * broadcast row and `Servers.LOG`.
 */
package com.taltatro.instaconnect_doctor;

import static com.taltatro.instaconnect_doctor.TestSupport.dialogText;
import static com.taltatro.instaconnect_doctor.TestSupport.drag;
import static com.taltatro.instaconnect_doctor.TestSupport.launch;
import static com.taltatro.instaconnect_doctor.TestSupport.nextStarted;
import static com.taltatro.instaconnect_doctor.TestSupport.setPaid;
import static com.taltatro.instaconnect_doctor.TestSupport.settle;
import static com.taltatro.instaconnect_doctor.TestSupport.signIn;
import static com.taltatro.instaconnect_doctor.TestSupport.texts;
import static com.taltatro.instaconnect_doctor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.taltatro.instaconnect_doctor.Utility.Message;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.server.Servers;

@RunWith(RobolectricTestRunner.class)
public class BroadcastHostTest {

    @Test
    public void hostStartsWithRecordingChatsMutesAndEndsAtHome() throws Exception {
        signIn(1);
        JSONObject reply = register(false);
        // Eleven messages are published before the screen opens; the list keeps ten, so the
        // oldest, "Question 1", is dropped and row 0 is "Question 2".
        for (int i = 1; i <= 11; i++) publish(reply, "101|Priya Nair|Text|Question " + i);
        BroadcastActivity host = launchHost(BroadcastActivity.class, reply);
        ListView chat = host.findViewById(R.id.listView);
        waitFor(() -> chat.getCount() == 10);
        assertEquals("Priya Nair\nQuestion 2\n", rows(chat).get(0));

        assertTrue(dialogText(), dialogText().contains("Ready!"));
        // The positive button of the Ready dialog starts the broadcast with recording on.
        button(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Success".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject row = Servers.store.find("broadcasts", "broadcast_id", reply.getInt("broadcast_id"));
        assertEquals("live", row.getString("status"));
        assertTrue(row.getBoolean("is_recording"));

        // On this screen the video mute button is at bar index 1.
        chatAndMute(host, reply, 1);
        // Bar button 2 toggles to selected when tapped.
        bar(host, 2).performClick();
        assertTrue(bar(host, 2).isSelected());
        bar(host, 3).performClick();

        // The last bar button ends the broadcast. The recording then becomes `<channel_name>.mp4`
        // under `instaconnect/video/` and the screen goes back to the sessions screen.
        bar(host, 4).performClick();
        waitFor(host::isFinishing);
        nextStarted(host, OrgSessionsActivity.class);
        assertEquals("recorded", row.getString("status"));
        assertEquals("instaconnect/video/" + reply.getString("channel_name") + ".mp4", row.getString("video_object"));
    }

    @Test
    public void readyDialogCancelLeavesAndBackAsksBeforeStopping() throws Exception {
        signIn(1);
        JSONObject reply = register(false);
        JSONObject row = Servers.store.find("broadcasts", "broadcast_id", reply.getInt("broadcast_id"));
        // `logged` marks where this launch's log lines begin, so the check covers only what this
        // cancelled launch sent.
        int logged = Servers.LOG.size();
        BroadcastActivity cancelled = launchHost(BroadcastActivity.class, reply);
        button(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(cancelled::isFinishing);
        // Cancelling the Ready dialog closes the screen without sending any state change for the
        // broadcast.
        assertFalse(String.join("\n", Servers.LOG.subList(logged, Servers.LOG.size())).contains("change_state_broadcast"));

        BroadcastActivity host = launchHost(BroadcastActivity.class, reply);
        // The neutral button starts without recording, so `is_recording` stays false.
        button(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor(() -> "Success".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(row.getBoolean("is_recording"));

        host.findViewById(R.id.chatButton).performClick();
        // With the chat panel open, the first back press only hides the panel and shows no dialog.
        host.onBackPressed();
        assertEquals(View.INVISIBLE, host.findViewById(R.id.chatContainer).getVisibility());
        assertEquals("", dialogText());
        host.onBackPressed();
        assertTrue(dialogText(), dialogText().contains("Do you want to stop this broadcast?"));
        // Declining the stop question keeps the broadcast running.
        button(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertFalse(host.isFinishing());
        host.onBackPressed();
        button(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(host::isFinishing);
        nextStarted(host, OrgSessionsActivity.class);
        assertEquals("end", row.getString("status"));
        // Stopping a broadcast that never recorded sets status "end" and stores no video object.
        assertFalse(row.has("video_object"));
    }

    @Test
    public void engineReportsReachTheHost() throws Exception {
        signIn(1);
        BroadcastActivity host = launchHost(BroadcastActivity.class, register(false));
        // The engine's event handler is called directly. Error 110 must surface as an "Invalid
        // token." alert, and an expiry warning as a toast.
        host.mRtcEventHandler.onError(110);
        assertTrue(dialogText(), dialogText().contains("Invalid token."));
        host.mRtcEventHandler.onTokenPrivilegeWillExpire("token");
        assertEquals("Token will expire soon.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void privateHostSeesParticipantsChatsAndEndsAtHome() throws Exception {
        signIn(1);
        JSONObject reply = register(true);
        // The credentials sit nested two levels deep under `channel_credential` in the register
        // reply.
        JSONObject credential = reply.getJSONObject("channel_credential").getJSONObject("channel_credential");
        BroadcastWebinarActivity host = launchHost(BroadcastWebinarActivity.class, reply);
        // The private screen's dialog still offers recording on its positive button, so
        // `is_recording` turns true.
        assertTrue(dialogText(), dialogText().contains("Start Without Recording"));
        button(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Success".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject row = Servers.store.find("broadcasts", "broadcast_id", reply.getInt("broadcast_id"));
        assertTrue(row.getBoolean("is_recording"));

        // User 2 validating the credentials from another device is what makes them appear in the
        // host's participant list.
        api("channel/validate_channel_credential?user=2&credential_id=" + credential.getString("credential_id")
                + "&credential_pass=" + credential.getString("credential_pass"), null);
        host.findViewById(R.id.participantsButton).performClick();
        ListView participants = host.findViewById(R.id.pListView);
        waitFor(() -> participants.getCount() == 1);
        assertTrue(rows(participants).get(0).startsWith("Ravi User\n"));
        host.findViewById(R.id.pDownButton).performClick();

        // On the webinar screen video mute is at bar index 2 and ending is at index 5.
        chatAndMute(host, reply, 2);
        bar(host, 5).performClick();
        waitFor(host::isFinishing);
        nextStarted(host, OrgSessionsActivity.class);
        assertEquals("recorded", row.getString("status"));
    }

    @Test
    public void firstLaunchAsksForAllPermissionsAtOnceAndStartsWhenAllowed() throws Exception {
        signIn(1);
        JSONObject reply = register(true);
        List<Class<? extends Activity>> screens = Arrays.asList(BroadcastActivity.class, BroadcastWebinarActivity.class, WebinarActivity.class);
        // Each screen's camera preview container, in the same order as `screens`.
        int[] previews = {R.id.frameLayout, R.id.frameLayout, R.id.localLayout};
        for (int i = 0; i < screens.size(); i++) {
            Activity screen = launch(screens.get(i), hostIntent(screens.get(i), reply));
            ViewGroup preview = screen.findViewById(previews[i]);
            assertFalse(screen.isFinishing());
            // Without granted permissions, no preview view is added yet.
            assertEquals(0, preview.getChildCount());
            PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
            // All four permissions are requested in one request, in this order.
            assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE), Arrays.asList(asked.requestedPermissions));
            // The user allows all (0 is PERMISSION_GRANTED).
            screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[4]);
            // Once all four are granted, the screen adds exactly one preview view.
            assertEquals(1, preview.getChildCount());
        }
    }

    /** A viewer's message arrives, the host's own goes out, and video mute hides the host's preview. */
    private static void chatAndMute(Activity host, JSONObject reply, int videoButton) throws Exception {
        host.findViewById(R.id.chatButton).performClick();
        ListView chat = host.findViewById(R.id.listView);
        // Waits for the screen's chat client to join the channel, so the next publish is not
        // missed.
        waitForChat(reply, reply.getString("broadcast_uid"));
        // The watching list is installed before the message is published, so the add it causes is
        // recorded.
        List<Thread> adders = adders(host);
        publish(reply, "101|Priya Nair|Text|Can you hear us?");
        waitFor(() -> rows(chat).contains("Priya Nair\nCan you hear us?\n"));
        // Every add to the chat list must have come from the main thread.
        assertEquals(Collections.singleton(Looper.getMainLooper().getThread()), new HashSet<>(adders));
        ((EditText) host.findViewById(R.id.msgText)).setText("Yes, loud and clear");
        host.findViewById(R.id.sendBtn).performClick();
        waitFor(() -> rows(chat).contains("Asha Admin\nYes, loud and clear\n"));
        // An outgoing message is `senderId|name|Text|body`, the same layout the test publishes for
        // viewers.
        assertTrue(Servers.LOG.contains("PubNub " + reply.getString("channel_name") + " <- " + reply.getString("broadcast_uid")
                + ": 1|Asha Admin|Text|Yes, loud and clear"));

        // The preview view is captured first; the video button must hide it as GONE and bring the
        // same view back.
        View preview = ((FrameLayout) host.findViewById(R.id.frameLayout)).getChildAt(0);
        bar(host, videoButton).performClick();
        assertEquals(View.GONE, preview.getVisibility());
        bar(host, videoButton).performClick();
        assertEquals(View.VISIBLE, preview.getVisibility());
    }

    /** Registers a live broadcast of organisation 1 as the Go live form does; the server's reply. */
    static JSONObject register(boolean isPrivate) throws Exception {
        // The account is marked as paid before registering, matching what the form requires before
        // Go live.
        setPaid(1);
        return api("elivebroadcast/register_broadcast_session", new JSONObject().put("user", 1)
                .put("live_session_map", new JSONObject().put("title", "Night Rounds").put("sub_type", "live").put("is_private", isPrivate)));
    }

    /** Opens a screen with the extras its callers take from a channel reply. */
    static <T extends Activity> T launchHost(Class<T> type, JSONObject reply) throws Exception {
        allowEngine();
        return launch(type, hostIntent(type, reply));
    }

    static Intent hostIntent(Class<? extends Activity> type, JSONObject reply) throws Exception {
        // `broadcast_uid` comes back as a string and is parsed to an int. A missing
        // `broadcaster_uid` becomes 0 through `optInt`.
        return new Intent(RuntimeEnvironment.getApplication(), type).putExtra("channel", reply.getString("channel_name"))
                .putExtra("uid", Integer.valueOf(reply.getString("broadcast_uid"))).putExtra("token", reply.getString("broadcast_token"))
                .putExtra("chatSubKey", reply.getString("chat_subcribe_key")).putExtra("chatPubKey", reply.getString("chat_publish_key"))
                .putExtra("broadcast_id", reply.getInt("broadcast_id")).putExtra("broadcaster_uid", reply.optInt("broadcaster_uid"));
    }

    /** The user allows camera, microphone and storage. */
    static void allowEngine() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** A request to the replacement API server from another device: POST of body, or GET when body is null. */
    static JSONObject api(String path, JSONObject body) throws Exception {
        // The stub API's base URL comes from the `app.api_url` system property, with `v1.0/`
        // added.
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("app.api_url") + "v1.0/" + path).openConnection();
        if (body != null) {
            // Enabling output makes `HttpURLConnection` send a POST with the JSON body.
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(read(connection.getInputStream()));
    }

    /** A chat message sent on the broadcast's channel through the PubNub replacement by someone else's app. */
    static void publish(JSONObject reply, String message) throws Exception {
        // The message is JSON-quoted and then URL-encoded. URLEncoder turns spaces into '+', which
        // is replaced with "%20" for the path, so "Question 1" is sent as %22Question%201%22.
        read(new URL(pubNub("/publish/" + reply.getString("chat_publish_key") + "/" + reply.getString("chat_subcribe_key") + "/0/"
                + reply.getString("channel_name") + "/0/" + URLEncoder.encode(JSONObject.quote(message), "UTF-8").replace("+", "%20")
                + "?uuid=620101")).openStream());
    }

    /** Waits until the screen's chat client (uuid) has joined the channel, so later messages reach it. */
    static void waitForChat(JSONObject reply, String uuid) {
        waitFor(() -> {
            try {
                // Presence events are read from the history of the channel's `-pnpres` companion,
                // looking for this client's uuid.
                return read(new URL(pubNub("/v2/history/sub-key/" + reply.getString("chat_subcribe_key") + "/channel/"
                        + reply.getString("channel_name") + "-pnpres")).openStream()).contains("\"uuid\":\"" + uuid + "\"");
            } catch (Exception e) {
                // The waitFor lambda cannot throw checked exceptions, so they are wrapped.
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Makes the screen's chat list note each thread that adds to it from now on. The list view
     * reads the list on the main thread, so no other thread may change it.
     */
    static List<Thread> adders(Activity screen) {
        // A copy-on-write list, because the threads doing the adds may differ from the thread
        // reading this list.
        List<Thread> adders = new CopyOnWriteArrayList<>();
        List<Message> shown = ReflectionHelpers.getField(screen, "messageList");
        // The field is replaced by a subclass holding the messages already shown, so the list
        // keeps its contents and now records each adding thread.
        ReflectionHelpers.setField(screen, "messageList", new ArrayList<Message>(shown) {
            @Override
            public boolean add(Message message) {
                adders.add(Thread.currentThread());
                return super.add(message);
            }
        });
        return adders;
    }

    /** What each row of the list shows, from its adapter. */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Each row is built fresh from the adapter with no recycled view, so rows that are off
        // screen are read too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(texts(list.getAdapter().getView(i, null, list)));
        return rows;
    }

    /** Drags the list as a user does until its last row shows. */
    static void scrollToEnd(ListView list) {
        // Each drag moves from near the bottom to near the top. It stops after 20 drags or once
        // the last row is visible.
        for (int i = 0; i < 20 && list.getLastVisiblePosition() < list.getCount() - 1; i++) drag(list, list.getHeight() - 5, 5);
    }

    /** The control bar's button at index (chat first, end last). */
    static View bar(Activity screen, int index) {
        // The bar is the chat button's parent, and indexes count its children.
        return ((ViewGroup) screen.findViewById(R.id.chatButton).getParent()).getChildAt(index);
    }

    /** A button of the showing dialog (the app's own or a general alert). */
    static View button(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The app shows both AndroidX and framework alert dialogs, and they need different casts
        // to reach their buttons.
        return dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which) : ((android.app.AlertDialog) dialog).getButton(which);
    }

    private static String pubNub(String path) {
        // The PubNub stub's host comes from the `app.pubnub_origin` system property.
        return "http://" + System.getProperty("app.pubnub_origin") + path;
    }

    private static String read(InputStream in) throws Exception {
        // The whole stream is read as UTF-8, and try-with-resources closes it.
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
