/*
 * Robolectric tests of the recorded-broadcast player screen. Each test clicks real views and then
 * checks both the screen and the rows in the stub server's shared Servers.store. Signed-in tests
 * call signIn first; the guest test skips it. Each test builds the player's intent with
 * playerIntent from the server's broadcast_session reply and launches VideoPlayerActivity.
 * Comments and reactions come in pages, so the paging tests seed extra rows, scroll to the end,
 * and count page requests in Servers.LOG with pagesAskedByOneDragAtTheEnd. BroadcastWebinarTest
 * reuses that helper.
 */
package com.taltatro.instaconnect_doctor;

import static com.taltatro.instaconnect_doctor.BroadcastHostTest.api;
import static com.taltatro.instaconnect_doctor.BroadcastHostTest.rows;
import static com.taltatro.instaconnect_doctor.BroadcastHostTest.scrollToEnd;
import static com.taltatro.instaconnect_doctor.TestSupport.answered;
import static com.taltatro.instaconnect_doctor.TestSupport.drag;
import static com.taltatro.instaconnect_doctor.TestSupport.launch;
import static com.taltatro.instaconnect_doctor.TestSupport.nextStarted;
import static com.taltatro.instaconnect_doctor.TestSupport.signIn;
import static com.taltatro.instaconnect_doctor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.brightcove.player.view.BrightcoveExoPlayerVideoView;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import java.util.Arrays;
import java.util.HashSet;

import stubs.server.Servers;

@RunWith(RobolectricTestRunner.class)
public class BroadcastPlayerTest {

    /**
     * One signed-in viewer of broadcast 3 goes through playback, the likes screen, toggling
     * reactions, and adding and deleting a comment.
     */
    @Test
    public void viewerPlaysRecordingReactsAndComments() throws Exception {
        signIn(1);
        VideoPlayerActivity player = launch(VideoPlayerActivity.class, playerIntent(3));
        // The player view wraps a plain VideoView as its first child, and its shadow exposes the
        // URI and the play state the screen set.
        ShadowVideoView video = shadowOf((VideoView) ((ViewGroup) player.findViewById(R.id.videoView)).getChildAt(0));
        // The expected URL joins the app.s3_url system property with a path that ends in the
        // broadcast id, here 3.
        assertEquals(System.getProperty("app.s3_url") + "/instaconnect/video/broadcast_3.mp4", video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // Broadcast 3 starts with two reactions: one like and one dislike, as the two tabs below
        // show.
        assertEquals("2", ((TextView) player.findViewById(R.id.likeCountText)).getText().toString());

        player.findViewById(R.id.likeCountText).performClick();
        LikesDetailActivity likes = launch(LikesDetailActivity.class, nextStarted(player, LikesDetailActivity.class));
        ListView people = likes.findViewById(R.id.listView);
        // The first tab lists the single liker.
        waitFor(() -> people.getCount() == 1);
        assertEquals("Ravi User\n", rows(people).get(0));
        TabLayout tabs = likes.findViewById(R.id.tabs);
        // The second tab's title is its count, one dislike, and opening it swaps the list to that
        // user.
        assertEquals("1", tabs.getTabAt(1).getText().toString());
        tabs.getTabAt(1).view.performClick();
        waitFor(() -> rows(people).equals(Arrays.asList("Asha Admin\n")));

        View like = player.findViewById(R.id.likeButton), dislike = player.findViewById(R.id.dislikeButton);
        // Each button's tag holds whether it is on, so user 1's stored dislike shows as true here.
        assertEquals(true, dislike.getTag());
        // Trace: like turns like on and dislike off and stores is_like true. Liking again
        // withdraws, so no row is left. Disliking then stores is_like false.
        like.performClick();
        waitFor(() -> like.getTag().equals(true));
        assertEquals(false, dislike.getTag());
        assertTrue(reactionOf(1).getBoolean("is_like"));
        like.performClick();
        waitFor(() -> like.getTag().equals(false));
        assertNull(reactionOf(1));
        dislike.performClick();
        waitFor(() -> dislike.getTag().equals(true));
        assertEquals(false, reactionOf(1).getBoolean("is_like"));

        comments(player).performClick();
        ListView comments = player.findViewById(R.id.listView);
        // The broadcast has two comments before the panel opens.
        waitFor(() -> comments.getCount() == 2);
        answered();
        // Only the signed-in user's own comment (Asha Admin, user 1) carries the Delete label.
        assertEquals(Arrays.asList("Asha Admin\nGlad it helped. Next talk on Friday.\nDelete\n", "Ravi User\nVery useful, thanks!\n"), rows(comments));
        ((EditText) player.findViewById(R.id.msgText)).setText("See you on Friday");
        player.findViewById(R.id.sendBtn).performClick();
        waitFor(() -> comments.getCount() == 3);
        // The new comment goes to the top of the list.
        assertEquals("Asha Admin\nSee you on Friday\nDelete\n", rows(comments).get(0));
        // The server stores the text behind a "Text|" prefix, in a new row with c_id 4.
        assertEquals("Text|See you on Friday", Servers.store.find("broadcast_comments", "c_id", 4).getString("comments"));

        // getChildAt reads laid-out child views, not the adapter, so the test waits until all
        // three rows are drawn before it clicks the first row's Delete.
        waitFor(() -> comments.getChildCount() == 3);
        comments.getChildAt(0).findViewById(R.id.deleteButton).performClick();
        waitFor(() -> comments.getCount() == 2);
        assertNull(Servers.store.find("broadcast_comments", "c_id", 4));
    }

    @Test
    public void commentsAndReactionsLoadTheNextPageAtTheEnd() throws Exception {
        signIn(1);
        VideoPlayerActivity player = launch(VideoPlayerActivity.class, playerIntent(1));
        ListView comments = player.findViewById(R.id.listView);
        waitFor(() -> comments.getCount() == 1);
        for (int i = 0; i < 24; i++) {
            Servers.store.insert("broadcast_comments", "c_id", new JSONObject().put("broadcast_id", 1).put("user_id", 2).put("comments", "Text|Note " + i));
            Servers.store.insert("broadcast_reactions", "reaction_id", new JSONObject().put("broadcast_id", 1).put("user_id", 2000 + i).put("is_like", true));
        }
        comments(player).performClick();
        waitFor(() -> comments.getCount() == 20);
        scrollToEnd(comments);
        waitFor(() -> comments.getCount() == 25);
        // Once every row has loaded, one more drag at the end must send exactly one page request,
        // neither none nor several.
        assertEquals(1, pagesAskedByOneDragAtTheEnd(comments, "broadcastldci/comment"));

        player.findViewById(R.id.likeCountText).performClick();
        LikesDetailActivity likes = launch(LikesDetailActivity.class, nextStarted(player, LikesDetailActivity.class));
        ListView people = likes.findViewById(R.id.listView);
        waitFor(() -> people.getCount() == 20);
        scrollToEnd(people);
        waitFor(() -> people.getCount() == 25);
        assertEquals(1, pagesAskedByOneDragAtTheEnd(people, "broadcastldci/likedislike"));
    }

    @Test
    public void reopenedCommentsShowEachCommentOnce() throws Exception {
        signIn(1);
        for (int i = 0; i < 44; i++) {
            Servers.store.insert("broadcast_comments", "c_id", new JSONObject().put("broadcast_id", 1).put("user_id", 2).put("comments", "Text|Note " + i));
        }
        VideoPlayerActivity player = launch(VideoPlayerActivity.class, playerIntent(1));
        ListView comments = player.findViewById(R.id.listView);
        comments(player).performClick();
        waitFor(() -> comments.getCount() == 20);
        // Drags until row 19 is visible, at most 20 times, which brings in the second page.
        for (int i = 0; i < 20 && comments.getLastVisiblePosition() < 19; i++) drag(comments, comments.getHeight() - 5, 5);
        waitFor(() -> comments.getCount() == 40);
        player.findViewById(R.id.downButton).performClick();
        comments(player).performClick();
        answered();
        // The seeded texts are all different, so the count of distinct rows equals the list count
        // only when no row appears twice after reopening.
        assertEquals(comments.getCount(), new HashSet<>(rows(comments)).size());
    }

    @Test
    public void leavingPausesTheVideoAndReturningPlaysTheSameOneOn() throws Exception {
        signIn(1);
        ActivityController<VideoPlayerActivity> screen = Robolectric.buildActivity(VideoPlayerActivity.class, playerIntent(3)).setup();
        BrightcoveExoPlayerVideoView view = screen.get().findViewById(R.id.videoView);
        ShadowVideoView video = shadowOf((VideoView) view.getChildAt(0));
        screen.pause().stop();
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        screen.restart().start().resume();
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // A second entry here would mean the return added the recording instead of resuming it.
        assertEquals(1, view.getList().size());
    }

    @Test
    public void guestIsSentToLoginToReactCommentOrSeeWhoReacted() throws Exception {
        VideoPlayerActivity player = launch(VideoPlayerActivity.class, playerIntent(3));
        nextStarted(player, LoginActivity.class);
        // The broadcast's details still hold the last signed-in user's dislike, so pressing dislike withdraws it.
        for (View control : new View[] {player.findViewById(R.id.likeButton), player.findViewById(R.id.dislikeButton), comments(player),
                player.findViewById(R.id.likeCountText)}) {
            control.performClick();
            nextStarted(player, LoginActivity.class);
        }
        // The chat panel stays hidden, because the comments control led to login instead of
        // opening it.
        assertEquals(View.INVISIBLE, player.findViewById(R.id.chatContainer).getVisibility());
    }

    /** Drags the list once more at its end and counts the page requests it sent to the given endpoint. */
    static int pagesAskedByOneDragAtTheEnd(ListView list, String endpoint) {
        // Draining replies first keeps requests from earlier scrolling out of the counted window.
        answered();
        int logged = Servers.LOG.size();
        drag(list, list.getHeight() - 5, 5);
        answered();
        // The trailing space after the endpoint keeps a longer path that shares the same prefix
        // from being counted.
        return (int) Servers.LOG.subList(logged, Servers.LOG.size()).stream().filter(line -> line.startsWith("GET /EConnect/v1.0/" + endpoint + " ")).count();
    }

    /** The intent the broadcast's details screen builds for "view video", from the server's broadcast_session reply. */
    private static Intent playerIntent(int broadcastId) throws Exception {
        // The live_session object is passed whole as the "broadcast" extra string, next to the
        // numeric id.
        JSONObject broadcast = api("elivebroadcast/broadcast_session?user=1&broadcast_id=" + broadcastId, null).getJSONObject("live_session");
        return new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putExtra("broadcast_id", broadcastId).putExtra("broadcast", broadcast.toString());
    }

    /**
     * Searches only broadcast 3's reactions and returns the first row for the user, or null when
     * the user has none.
     */
    private static JSONObject reactionOf(int userId) throws Exception {
        for (JSONObject row : Servers.store.where("broadcast_reactions", "broadcast_id", 3)) {
            if (row.getInt("user_id") == userId) return row;
        }
        return null;
    }

    /** The "Comments" control beside the likes count. */
    private static View comments(VideoPlayerActivity player) {
        // Depends on the layout order: the comments control is the fourth child of the row that
        // holds the likes count.
        return ((ViewGroup) player.findViewById(R.id.likeCountText).getParent()).getChildAt(3);
    }
}
