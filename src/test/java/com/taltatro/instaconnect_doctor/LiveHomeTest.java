/*
 * Drives MainActivity as the launcher starts it, against the stub server's rows in Servers.store
 * and its request lines in Servers.LOG. The four tabs are pager fragments found by tag, and the
 * list helpers read each tab's RecyclerView text through TestSupport.texts once waitFor sees the
 * expected title. Location is granted before every test, and the fixed screen size decides how
 * many cards are laid out, which the paging drags and card lookups depend on.
 */
package com.taltatro.instaconnect_doctor;

import static com.taltatro.instaconnect_doctor.TestSupport.drag;
import static com.taltatro.instaconnect_doctor.TestSupport.nextStarted;
import static com.taltatro.instaconnect_doctor.TestSupport.signIn;
import static com.taltatro.instaconnect_doctor.TestSupport.texts;
import static com.taltatro.instaconnect_doctor.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.taltatro.instaconnect_doctor.Adaptor.StaggeredRecyclerViewAdapter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Arrays;

import stubs.server.Servers;
import stubs.server.Store;

/**
 * The qualifiers fix the screen at 411 by 891 dp, so the list height used by the drags and the
 * cards that findViewByPosition can see stay the same on every run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class LiveHomeTest {

    @Before
    public void grantLocation() {
        // Because location is already granted, the permission request checked in the first test
        // holds only the storage and phone permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Test
    public void tabsListSessionsAndBroadcastsForAll() throws Exception {
        Servers.store.find("live_sessions", "live_id", 3).put("ended_datetime", Store.now());
        // The log size is noted before the launch, so the check below reads only the requests this
        // launch made.
        int logged = Servers.LOG.size();
        MainActivity main = launchMain();
        // Only one request can be pending, so the missing permissions are asked for together.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
        String log = String.join("\n", Servers.LOG.subList(logged, Servers.LOG.size()));
        assertTrue(log, log.contains("GET /build/AppUpdate.json -> 200") && log.contains("POST /EConnect/v1.0/econtainer/register -> 200"));

        // Positions 0 to 3 are read below as live sessions, scheduled sessions, broadcasts and
        // scheduled broadcasts.
        assertEquals(4, ((TabLayout) main.findViewById(R.id.tabs)).getTabCount());
        String live = tab(main, 0, "Java Developers Walk-in by");
        // Besides the labels, the live tab must list the Java Developers card above the Sales
        // Executives Drive card.
        assertTrue(live, live.contains("Live") && live.contains("Queue Size: ") && live.indexOf("Java Developers") < live.indexOf("Sales Executives Drive"));
        String scheduled = tab(main, 1, "Nursing Staff Hiring by");
        assertTrue(scheduled, scheduled.contains("Scheduled") && !scheduled.contains("Java Developers"));
        String broadcasts = tab(main, 2, "Pharmacy Careers Talk");
        assertTrue(broadcasts, broadcasts.contains("Hand Hygiene Live Q&A") && broadcasts.contains("Views: 2, Likes: 1, Dislikes: 0, Comments: 1")
                && broadcasts.indexOf("Hand Hygiene") < broadcasts.indexOf("Pharmacy"));
        String scheduledBroadcasts = tab(main, 3, "ICU Nurses Webinar");
        assertTrue(scheduledBroadcasts, scheduledBroadcasts.contains("Interested: "));
    }

    @Test
    public void tapsOpenQueueOrPlayerAndProfileMenuAsksLoginFirst() throws Exception {
        MainActivity main = launchMain();
        tab(main, 0, "Java Developers Walk-in");
        card(main, 0, 0).performClick();
        nextStarted(main, LoginActivity.class);
        tab(main, 2, "Pharmacy Careers Talk");
        card(main, 2, 1).performClick();
        nextStarted(main, LoginActivity.class);
        shadowOf(main).clickMenuItem(R.id.action_profile);
        nextStarted(main, LoginActivity.class);

        // Signing in without relaunching shows that each tap checks the stored sign-in at click
        // time, not at launch.
        signIn(1);
        card(main, 2, 1).performClick();
        Intent player = nextStarted(main, VideoPlayerActivity.class);
        assertEquals(3, player.getIntExtra("broadcast_id", 0));
        card(main, 2, 0).performClick();
        // Once signed in, broadcast card 0 starts no activity, while card 1 opens the player for
        // broadcast 3.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        tab(main, 0, "Java Developers Walk-in");
        card(main, 0, 0).performClick();
        assertEquals(1, nextStarted(main, CurrentSessionActivity.class).getIntExtra("liveId", 0));
        shadowOf(main).clickMenuItem(R.id.action_profile);
        nextStarted(main, ProfileActivity.class);
    }

    @Test
    public void lastCardLoadsTheNextPageAndPullRefreshes() throws Exception {
        // Adds 24 live rows. The first page stops at 20, and the next page brings the count to 25.
        for (int i = 0; i < 24; i++) {
            Servers.store.insert("live_sessions", "live_id", new JSONObject().put("org_id", 1).put("user_id", 1)
                    .put("status", "live").put("scheduled_datetime", Store.now()).put("title", "Walk-in " + i));
        }
        MainActivity main = launchMain();
        tab(main, 0, "Walk-in 0");
        RecyclerView list = list(main, 0);
        assertEquals(20, list.getAdapter().getItemCount());
        // Each drag moves the finger from the bottom to the top, scrolling toward the end. Up to
        // 30 drags stop as soon as the count changes, which happens once the last card is bound
        // and asks for the next page.
        for (int i = 0; i < 30 && list.getAdapter().getItemCount() == 20; i++) drag(list, list.getHeight() - 5, 5);
        waitFor(() -> list.getAdapter().getItemCount() == 25);

        // Only a fresh fetch can show this changed title, so seeing it proves the refresh reloaded
        // from the server.
        Servers.store.find("live_sessions", "title", "Walk-in 0").put("title", "Walk-in refreshed");
        // SwipeRefreshLayout starts a pull only when its child can no longer scroll up, so the
        // list is first dragged back to the top.
        for (int i = 0; i < 30 && list.canScrollVertically(-1); i++) drag(list, 5, list.getHeight() - 5);
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) list.getParent();
        drag(refresh, 5, list.getHeight() - 5);
        assertTrue(refresh.isRefreshing());
        // Robolectric draws no frames, so the test ends the spinner's animation, which tells the listener.
        Field animationEnd = SwipeRefreshLayout.class.getDeclaredField("mRefreshListener");
        animationEnd.setAccessible(true);
        ((Animation.AnimationListener) animationEnd.get(refresh)).onAnimationEnd(null);
        // A count of 20 after the refresh shows the reload replaces the list with the first page
        // instead of appending to the 25.
        waitFor(() -> texts(list).contains("Walk-in refreshed") && list.getAdapter().getItemCount() == 20);
    }

    @Test
    public void reusedCardDropsThePreviousQueueSize() throws Exception {
        // The adapter is built directly, outside any activity, with one row that has a queue size
        // and one that does not; both listeners do nothing.
        StaggeredRecyclerViewAdapter adapter = new StaggeredRecyclerViewAdapter(RuntimeEnvironment.getApplication(),
                Arrays.asList(new JSONObject().put("title", "Queue").put("current_queue_size", 4), new JSONObject().put("title", "Plain")),
                position -> { }, page -> { });
        StaggeredRecyclerViewAdapter.ViewHolder holder = adapter.createViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        adapter.bindViewHolder(holder, 0);
        assertTrue(texts(holder.itemView).contains("Queue Size: 4"));
        // The same holder is rebound with the plain row. The expected text proves the queue view
        // from the first bind adds nothing now, since texts ends each shown text with a newline.
        adapter.bindViewHolder(holder, 1);
        assertEquals("Plain\n", texts(holder.itemView));
    }

    private static MainActivity launchMain() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        // setup() runs the activity through create, start, resume and becoming visible, so the
        // tabs and pager exist on return.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Each getNextStartedActivity call removes one queued start, so this loop empties the
        // queue and later nextStarted checks see only starts caused by clicks.
        while (shadowOf(main).getNextStartedActivity() != null) { }
        return main;
    }

    /** Selects the tab and returns its cards' texts once they show the expected text. */
    private static String tab(MainActivity main, int position, String expected) {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(position).select();
        // The fragment or its view may not exist yet right after selection, so list() can return
        // null and the wait simply retries.
        waitFor(() -> list(main, position) != null && texts(list(main, position)).contains(expected));
        return texts(list(main, position));
    }

    private static RecyclerView list(MainActivity main, int position) {
        // The pager tags its pages as "android:switcher:" plus the container id plus ":" plus the
        // position. A page not yet created gives null here.
        Fragment page = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + position);
        return page == null || page.getView() == null ? null : page.getView().findViewById(R.id.recyclerView);
    }

    private static View card(MainActivity main, int position, int index) {
        // findViewByPosition returns null for a card that is not laid out, so the tests use only
        // the first two cards.
        return list(main, position).getLayoutManager().findViewByPosition(index);
    }
}
