/*
 * Drives the video call screen under Robolectric against the stub servers in `Servers`. Each test
 * builds the screen's intent with `answeredCall`, launches the screen and feeds remote-user events
 * straight into its `mRtcEventHandler`. It then checks the participant list, the call-bar buttons,
 * the leave flow into `RateAndParkActivity`, heartbeats, the permission request, PubNub chat and
 * file attachments. `Servers.LOG` and `Servers.store` are shared across the run. So `heartbeats`
 * counts only log lines written after a recorded log size, and `joined` must confirm the app's
 * chat subscription before a second PubNub client publishes live messages.
 */
package com.taltatro.instaconnect_doctor;

import static com.taltatro.instaconnect_doctor.BroadcastHostTest.adders;
import static com.taltatro.instaconnect_doctor.CallTest.answer;
import static com.taltatro.instaconnect_doctor.CallTest.clickDialog;
import static com.taltatro.instaconnect_doctor.CallTest.connect;
import static com.taltatro.instaconnect_doctor.CallTest.push;
import static com.taltatro.instaconnect_doctor.CallTest.queueRow;
import static com.taltatro.instaconnect_doctor.CallTest.startedSoon;
import static com.taltatro.instaconnect_doctor.TestSupport.dialogText;
import static com.taltatro.instaconnect_doctor.TestSupport.launch;
import static com.taltatro.instaconnect_doctor.TestSupport.nextStarted;
import static com.taltatro.instaconnect_doctor.TestSupport.setPaid;
import static com.taltatro.instaconnect_doctor.TestSupport.settle;
import static com.taltatro.instaconnect_doctor.TestSupport.signIn;
import static com.taltatro.instaconnect_doctor.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.PubNubException;
import com.pubnub.api.models.consumer.history.PNHistoryItemResult;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import stubs.server.Servers;

@RunWith(RobolectricTestRunner.class)
public class CallVideoTest {

    @Before
    public void newProcess() throws Exception {
        // Runs `CallTest`'s own `@Before` setup, so these tests start from the same state as the
        // call tests.
        new CallTest().newProcess();
    }

    @Test
    public void connectedCallShowsTheCandidateMutesAndEndsWhenNoOneIsLeft() throws Exception {
        VideoCallActivity call = launch(VideoCallActivity.class, answeredCall());
        // The screen reports the call as started to the server; queue row 1 turns to "start" with
        // one call counted.
        waitFor(() -> "start".equals(queueRow(1).optString("status")));
        assertEquals(1, queueRow(1).getInt("number_of_calls"));
        // Uid 100101 is the `uuid` that `candidate()` uses. `totalUser` lists joined uids as a
        // bracketed list, and the grid gains one view per remote user.
        call.mRtcEventHandler.onFirstRemoteVideoDecoded(100101, 640, 360, 0);
        assertEquals("[100101]", ((TextView) call.findViewById(R.id.totalUser)).getText().toString());
        assertEquals(1, ((ViewGroup) call.findViewById(R.id.live_video_grid_layout)).getChildCount());
        call.mRtcEventHandler.onUserMuteVideo(100101, true);

        ImageView muteVideo = (ImageView) button(call, 0), muteAudio = (ImageView) button(call, 1);
        View preview = ((ViewGroup) call.findViewById(R.id.local_video_view_container)).getChildAt(0);
        // A selected call-bar button is tinted `colorBlue` with `SRC_IN`, and deselecting it
        // removes the filter entirely, so the next asserts expect `null`.
        PorterDuffColorFilter blue = new PorterDuffColorFilter(ContextCompat.getColor(call, R.color.colorBlue), PorterDuff.Mode.SRC_IN);
        muteVideo.performClick();
        assertTrue(muteVideo.isSelected());
        assertEquals(blue, muteVideo.getColorFilter());
        // Muting video hides the local preview, the first child of the preview container, and a
        // second click shows it again.
        assertEquals(View.GONE, preview.getVisibility());
        muteVideo.performClick();
        assertFalse(muteVideo.isSelected());
        assertNull(muteVideo.getColorFilter());
        assertEquals(View.VISIBLE, preview.getVisibility());
        muteAudio.performClick();
        assertTrue(muteAudio.isSelected());
        assertEquals(blue, muteAudio.getColorFilter());

        // The main looper is idled so the work the offline event posts runs before the toast and
        // dialog are checked.
        call.mRtcEventHandler.onUserOffline(100101, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast("Third party left the call."));
        assertTrue(dialogText().contains("No one has left on call."));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The rate screen receives the app's ids: `userId` is 101, not the RTC uid 100101.
        Intent rate = nextStarted(call, RateAndParkActivity.class);
        assertEquals(1, rate.getIntExtra("liveId", 0));
        assertEquals(1, rate.getIntExtra("queueId", 0));
        assertEquals(101, rate.getIntExtra("userId", 0));
    }

    @Test
    public void onlyTheUserWhoLeftGoesAndEndSendsTheLastHeartbeat() throws Exception {
        VideoCallActivity call = launch(VideoCallActivity.class, answeredCall());
        call.mRtcEventHandler.onFirstRemoteVideoDecoded(100101, 640, 360, 0);
        call.mRtcEventHandler.onFirstRemoteVideoDecoded(2, 640, 360, 0);
        // Uid 7 never joined, so its offline event leaves the list as "[100101,2]"; only the uid
        // that left is removed.
        call.mRtcEventHandler.onUserOffline(7, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[100101,2]", ((TextView) call.findViewById(R.id.totalUser)).getText().toString());
        call.mRtcEventHandler.onUserOffline(2, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[100101]", ((TextView) call.findViewById(R.id.totalUser)).getText().toString());
        assertEquals(1, ((ViewGroup) call.findViewById(R.id.live_video_grid_layout)).getChildCount());

        // Waits for `queueUrl` before sending, then records the log size so later counts see only
        // lines written after this point.
        waitFor(() -> call.queueUrl != null);
        int logged = Servers.LOG.size();
        // Child 4 is the end button: it opens the rate screen, sends exactly one heartbeat and the
        // queue row ends.
        button(call, 4).performClick();
        Intent rate = startedSoon(call, RateAndParkActivity.class);
        assertEquals(101, rate.getIntExtra("userId", 0));
        waitFor(() -> heartbeats(logged).size() == 1);
        assertEquals("end", queueRow(1).getString("status"));
    }

    @Test
    public void heartbeatGoesOnItsIntervalAndOnceOnBackBeforeLeaving() throws Exception {
        Intent intent = answeredCall();
        VideoCallActivity call = launch(VideoCallActivity.class, intent);
        waitFor(() -> call.queueUrl != null);
        int logged = Servers.LOG.size();
        // 29 seconds bring no heartbeat and the 30th second brings the first, so the interval is
        // 30 s measured from launch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        settle();
        assertEquals(0, heartbeats(logged).size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> heartbeats(logged).size() == 1);
        JSONObject beat = heartbeats(logged).get(0);
        // Each beat carries the intent's token, a `count` of 1 and `queue_id` 1.
        assertEquals(intent.getStringExtra("token"), beat.getString("token"));
        assertEquals(1, beat.getInt("count"));
        assertEquals(1, beat.getInt("queue_id"));
        // The next ping is posted once the send returns on its background thread, so the clock
        // moves on a second at a time until it comes.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return heartbeats(logged).size() == 2;
        });

        // Back sends one more heartbeat, the third, before the leave dialog is answered;
        // confirming ends queue row 1 and opens the rate screen.
        call.onBackPressed();
        waitFor(() -> heartbeats(logged).size() == 3);
        assertTrue(dialogText().contains("Do you want to leave this call?"));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent rate = startedSoon(call, RateAndParkActivity.class);
        assertEquals(1, rate.getIntExtra("queueId", 0));
        assertEquals("end", queueRow(1).getString("status"));
    }

    @Test
    public void heartbeatsStopWhenTheScreenIsDestroyedWhileOneIsSending() throws Exception {
        ActivityController<VideoCallActivity> screen = Robolectric.buildActivity(VideoCallActivity.class, answeredCall()).setup();
        waitFor(() -> screen.get().queueUrl != null);
        int logged = Servers.LOG.size();
        // 30 seconds of idle time starts a send, and the screen is destroyed while that send is
        // still in flight.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        screen.pause().stop().destroy();
        // The in-flight beat still arrives, but another 30 seconds add none: once the screen is
        // destroyed, no next beat is scheduled after a send returns.
        waitFor(() -> heartbeats(logged).size() == 1);
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        settle();
        assertEquals(1, heartbeats(logged).size());
    }

    @Test
    public void firstCallAsksForAllPermissionsAtOnceAndStartsWhenAllowed() throws Exception {
        Intent intent = answeredCall();
        // Denied after `answeredCall` has granted them, so this launch starts without any of the
        // four permissions.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        VideoCallActivity call = launch(VideoCallActivity.class, intent);
        ViewGroup preview = call.findViewById(R.id.local_video_view_container);
        // With permissions missing, no local preview view is added until the request is answered.
        assertEquals(0, preview.getChildCount());
        PermissionsRequest asked = shadowOf(call).getLastRequestedPermission();
        // All four permissions go in one request rather than one at a time.
        assertEquals(4, asked.requestedPermissions.length);
        // The user allows all (0 is PERMISSION_GRANTED).
        call.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[4]);
        assertEquals(1, preview.getChildCount());
    }

    @Test
    public void chatShowsTheLastTenOfHistoryThenIncomingAndSentMessages() throws Exception {
        Intent intent = answeredCall();
        String channel = intent.getStringExtra("channel");
        PubNub candidate = candidate();
        // Eleven messages are published before launch in the form "sender id|name|type|text"; only
        // the last ten load, so "Message 1" is dropped and row 0 is "Message 2".
        for (int i = 1; i <= 10; i++) candidate.publish().channel(channel).message("101|Priya Sharma|Text|Message " + i).sync();
        candidate.publish().channel(channel).message("1|Asha Admin|Text|Noted").sync();
        VideoCallActivity call = launch(VideoCallActivity.class, intent);
        ListView list = call.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() == 10);
        assertMessage(list, 0, Gravity.START, "Priya Sharma", "Message 2");
        // Sender id 1 is the signed-in user, so that row sits at `END`; sender 101 rows sit at
        // `START`.
        assertMessage(list, 9, Gravity.END, "Asha Admin", "Noted");

        call.findViewById(R.id.chatButton).performClick();
        assertEquals(View.VISIBLE, call.findViewById(R.id.chatContainer).getVisibility());
        // Live messages are published only after the app's subscription shows in presence history,
        // or they could be missed.
        joined(candidate, channel);
        List<Thread> adders = adders(call);
        candidate.publish().channel(channel).message("101|Priya Sharma|Text|Can you hear me?").sync();
        waitFor(() -> list.getAdapter().getCount() == 11);
        assertMessage(list, 10, Gravity.START, "Priya Sharma", "Can you hear me?");
        // Every thread that added a row is the main looper's thread, including for a message that
        // arrived over the network.
        assertEquals(Collections.singleton(Looper.getMainLooper().getThread()), new HashSet<>(adders));
        // A message of fewer than four parts shows as an empty text row.
        candidate.publish().channel(channel).message("Hello").sync();
        waitFor(() -> list.getAdapter().getCount() == 12);
        assertMessage(list, 11, Gravity.START, "", "");
        candidate.destroy();
        EditText text = call.findViewById(R.id.msgText);
        View send = call.findViewById(R.id.sendBtn);
        // Send stays disabled while the text is empty. After sending, the row is added at `END`,
        // the publish is logged under uuid 1 and the field is cleared.
        assertFalse(send.isEnabled());
        text.setText("Yes, clearly");
        send.performClick();
        waitFor(() -> list.getAdapter().getCount() == 13);
        assertMessage(list, 12, Gravity.END, "Asha Admin", "Yes, clearly");
        assertTrue(Servers.LOG.contains("PubNub " + channel + " <- 1: 1|Asha Admin|Text|Yes, clearly"));
        assertEquals("", text.getText().toString());

        // Back with the chat open only hides the chat (`INVISIBLE`), and no leave dialog appears.
        call.onBackPressed();
        assertEquals(View.INVISIBLE, call.findViewById(R.id.chatContainer).getVisibility());
        assertEquals("", dialogText());
    }

    @Test
    public void attachedFilesGoToS3AndTheChatAndOpen() throws Exception {
        VideoCallActivity call = launch(VideoCallActivity.class, answeredCall());
        PubNub candidate = candidate();
        joined(candidate, call.channel);
        candidate.destroy();
        // Waits for `call.key1` to be set before attaching a file.
        waitFor(() -> call.key1 != null);
        call.findViewById(R.id.chatButton).performClick();
        ListView list = call.findViewById(R.id.listView);
        byte[] pdf = "%PDF-1.4 offer letter".getBytes(StandardCharsets.UTF_8);
        // The positive button is the PDF option; the picker asks for `application/pdf`.
        File picked = attach(call, DialogInterface.BUTTON_POSITIVE, "offer.pdf", pdf);
        assertEquals("application/pdf", pickerOf(call).getType());
        waitFor(() -> list.getAdapter().getCount() == 1);
        // The upload makes document row 2, named "File_….pdf", publishes "File|2" as a chat
        // message and deletes the picked cache file.
        JSONObject document = Servers.store.find("documents", "document_id", 2);
        assertTrue(document.getString("document_name").matches("File_.*\\.pdf"));
        assertTrue(Servers.LOG.contains("PubNub " + call.channel + " <- 1: 1|Asha Admin|File|2"));
        assertFalse(picked.exists());
        // The S3 stub serves the stored object under bucket "instaconnect" and the row's `s3_key`,
        // with the same bytes as were picked.
        String url = System.getProperty("app.s3_url") + "/instaconnect/" + document.getString("s3_key");
        try (InputStream stored = new URL(url).openStream()) {
            assertArrayEquals(pdf, readAll(stored));
        }
        View cell = list.getAdapter().getView(0, null, list);
        ImageView preview = cell.findViewById(R.id.imageView);
        // A PDF row shows `ic_pdf` as its preview. The check is polled because the drawable is set
        // after the row view is built.
        waitFor(() -> shadowOf(preview.getDrawable()).getCreatedFromResId() == R.drawable.ic_pdf);
        assertEquals(Gravity.END, ((LinearLayout) cell).getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);
        list.performItemClick(cell, 0, 0);
        Intent open = nextStarted(call, WebViewActivity.class);
        // Tapping the file row passes the document id as `DATA`, with `isData` true; the viewer
        // then resolves and loads the S3 URL.
        assertEquals("2", open.getStringExtra("DATA"));
        assertTrue(open.getBooleanExtra("isData", false));
        WebView page = launch(WebViewActivity.class, open).findViewById(R.id.webView);
        waitFor(() -> url.equals(shadowOf(page).getLastLoadedUrl()));

        // The negative button is the image/video option; its picker offers both MIME types, and
        // the upload becomes document 3 as a .jpeg.
        attach(call, DialogInterface.BUTTON_NEGATIVE, "photo.jpeg", new byte[] {1, 2, 3});
        assertArrayEquals(new String[] {"image/*", "video/*"}, pickerOf(call).getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertTrue(Servers.store.find("documents", "document_id", 3).getString("document_name").matches("File_.*\\.jpeg"));
    }

    /** The call with candidate 101 (queue 1), answered while the app was on another screen: the video screen's intent. */
    static Intent answeredCall() throws Exception {
        setPaid(1);
        signIn(1);
        // Granting all four media permissions here lets the screen start its preview at once; the
        // permission test denies them again afterwards.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        connect(1);
        push(answer(1));
        // Handling the pushed answer starts the video screen, so the next started activity is that
        // screen's intent.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The call bar's buttons: mute video, mute audio, switch camera, chat, end. */
    static View button(VideoCallActivity call, int index) {
        // The buttons are read in layout order from the parent of `chatButton`, so the index
        // matches the order in the javadoc.
        return ((ViewGroup) call.findViewById(R.id.chatButton).getParent()).getChildAt(index);
    }

    /** The candidate's app on the chat channel. */
    static PubNub candidate() {
        PNConfiguration config = new PNConfiguration();
        config.setSubscribeKey("sub-c-stub-instaconnect");
        config.setPublishKey("pub-c-stub-instaconnect");
        config.setUuid("100101");
        // The origin comes from a system property pointing at the PubNub stub, reached over plain
        // HTTP because `setSecure` is false.
        config.setOrigin(System.getProperty("app.pubnub_origin"));
        config.setSecure(false);
        return new PubNub(config);
    }

    /** Waits until the app's chat (uuid "1") is subscribed to the channel: its join is in the channel's presence history. */
    static void joined(PubNub candidate, String channel) {
        waitFor(() -> {
            try {
                // Polls the presence history channel (channel + "-pnpres") until an entry's `uuid`
                // is "1". `PubNubException` is rethrown unchecked because the lambda cannot throw
                // checked exceptions.
                for (PNHistoryItemResult item : candidate.history().channel(channel + "-pnpres").sync().getMessages()) {
                    if (item.getEntry().getAsJsonObject().get("uuid").getAsString().equals("1")) return true;
                }
                return false;
            } catch (PubNubException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    static void assertMessage(ListView list, int position, int side, String sender, String text) {
        // Builds the row fresh from the adapter, so no layout pass is needed. The gravity is
        // masked to its horizontal part so `START` and `END` compare cleanly.
        View cell = list.getAdapter().getView(position, null, list);
        assertEquals(side, ((LinearLayout) cell).getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);
        assertEquals(sender, ((TextView) cell.findViewById(R.id.senderName)).getText().toString());
        assertEquals(text, ((TextView) cell.findViewById(R.id.messageText)).getText().toString());
    }

    /** Attach, the dialog's button (PDF or Image/Video), then the user picks a file of that name in the picker. */
    static File attach(VideoCallActivity call, int button, String name, byte[] content) throws Exception {
        call.findViewById(R.id.attachBtn).performClick();
        assertTrue(dialogText().contains("Choose your option to upload PDF or Image/Video."));
        clickDialog(button);
        // Peeks at the chooser without consuming it, so `pickerOf` can still take it afterwards.
        Intent chooser = shadowOf(call).peekNextStartedActivityForResult().intent;
        File file = new File(call.getCacheDir(), name);
        Files.write(file.toPath(), content);
        // Answers the chooser with `RESULT_OK` and a file URI for a file written to the cache dir;
        // the file is returned so callers can check it was deleted.
        shadowOf(call).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return file;
    }

    /** The picker intent inside the chooser the attach dialog started last. */
    static Intent pickerOf(VideoCallActivity call) {
        // Consumes the chooser the attach dialog started and returns the picker wrapped in its
        // `EXTRA_INTENT`.
        return shadowOf(call).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The SQS heartbeats sent since the log had that many lines. */
    static List<JSONObject> heartbeats(int logged) {
        List<JSONObject> beats = new ArrayList<>();
        // Copies the `subList` view first: `LOG` can grow from other threads while the loop runs,
        // and iterating a view of a list that has grown fails.
        for (String line : new ArrayList<>(Servers.LOG.subList(logged, Servers.LOG.size()))) {
            if (line.startsWith("SQS /queue/heartbeat <- ")) {
                try {
                    // The text after the "SQS /queue/heartbeat <- " prefix is parsed as JSON, and
                    // a parse error fails the test unchecked.
                    beats.add(new JSONObject(line.substring("SQS /queue/heartbeat <- ".length())));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return beats;
    }

    static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads 4 KB at a time until `read` returns -1 at end of stream.
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
