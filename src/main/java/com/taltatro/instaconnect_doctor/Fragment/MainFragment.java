/*
 * Shows one of four lists in a single-column list, chosen by a section number 0–3 that newInstance
 * stores in the arguments. Sections 0 and 1 load through API.getSessions, and sections 2 and 3
 * load through API.getBroadcasts. Sections 1 and 3 send is_scheduled "true" with a wider date
 * range; sections 0 and 2 send "false". The fields fromDate, toDate, isSchedule and startToken are
 * set before each request and read while building it. The reply handlers replace contentList on
 * page 0, append to it on later pages, and hand it to the adapter; view creation and
 * pull-to-refresh restart at page 0, and the adapter's load-more callback moves to later pages.
 */
package com.taltatro.instaconnect_doctor.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.androidnetworking.error.ANError;
import com.taltatro.instaconnect_doctor.API.API;
import com.taltatro.instaconnect_doctor.API.OnResult;
import com.taltatro.instaconnect_doctor.Adaptor.StaggeredRecyclerViewAdapter;
import com.taltatro.instaconnect_doctor.CurrentSessionActivity;
import com.taltatro.instaconnect_doctor.LoginActivity;
import com.taltatro.instaconnect_doctor.R;
import com.taltatro.instaconnect_doctor.Utility.AVIDate;
import com.taltatro.instaconnect_doctor.Utility.HUD;
import com.taltatro.instaconnect_doctor.Utility.HelperMethod;
import com.taltatro.instaconnect_doctor.Utility.User;
import com.taltatro.instaconnect_doctor.VideoPlayerActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainFragment extends Fragment {

    RecyclerView recyclerView;
    StaggeredRecyclerViewAdapter staggeredAdapter;

    /**
     * Page index sent as start_token, not an item offset; 0 means the first page and makes a
     * successful reply clear contentList before adding.
     */
    int startToken=0;
    /**
     * Page size sent as limit, and also the divisor that turns the adapter's last position into a
     * page index.
     */
    int limit=20;

    /**
     * Rows shown by the adapter: the reply handlers fill it, setContentList passes it again, and
     * item taps look up entries here by adapter position.
     */
    List<JSONObject> contentList = new ArrayList<>();

    /**
     * Bundle key under which newInstance stores the section, read back in onCreateView.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    HUD hud;

    /**
     * Set in onCreateView; the reply handlers of both requests branch on it.
     */
    int currentSection;
    SwipeRefreshLayout refreshLayout;

    /**
     * Date range sent as from_date and to_date, formatted with the pattern yyyy-MM-dd HH:mm:ss;
     * empty until onCreateView sets it for a section.
     */
    String fromDate="",toDate="";
    /**
     * Sent as the string is_scheduled: "true" for sections 1 and 3, "false" for 0 and 2.
     */
    String isSchedule="false";

    /**
     * onCreateView reads the section with getArguments(), so the fragment needs to be built
     * through this factory for a section to be there.
     */
    public static MainFragment newInstance(int currentSection) {
        MainFragment fragment = new MainFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, currentSection);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Inflates the list, wires item taps, paging and pull-to-refresh to the section, then resets
     * to page 0 and sends the first request; a section outside 0–3 sets no dates and loads
     * nothing.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView= inflater.inflate(R.layout.fragment_main,container,false);

        // Final local so the anonymous listeners below can capture it; inside them it hides the
        // field of the same name, which is assigned further down.
        final  int currentSection = getArguments().getInt(ARG_SECTION_NUMBER);
        recyclerView = rootView.findViewById(R.id.recyclerView);

        /**
         * Staggered Layout Manager
         */
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(
                1,
                StaggeredGridLayoutManager.VERTICAL
        );

        recyclerView.setLayoutManager(layoutManager);

        /**
         * Custom onItemClickListener  Interface. Handle 1. onItemClickListener 2. NextPageListener
         */
        staggeredAdapter = new StaggeredRecyclerViewAdapter(getContext(), contentList, new StaggeredRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {

                // A live or ended session opens the queue screen with the item's live_id as
                // liveId, or the login screen without a stored user. Taps in sections 1 and 3 do
                // nothing.
                if(currentSection == 0){
                    if (new User().sharedUser(getContext()) != null) {
                        Intent in = new Intent(getActivity(), CurrentSessionActivity.class);
                        in.putExtra("liveId", contentList.get(position).optInt("live_id"));
                        startActivity(in);
                    } else {
                        startActivity(new Intent(getContext(), LoginActivity.class));
                    }
                }

                // Here a tap acts only when the item has broadcast_id and either sub_type equals
                // upload or status equals recorded, ignoring case; the player gets the id as an
                // int and the whole item as JSON text under broadcast.
                if(currentSection == 2){
                    String broadcast_id=null,status=null,subtype=null;
                    JSONObject object = contentList.get(position);
                    if (object.has("broadcast_id")) {

                        // Each getString throws when its key is missing, so values read before the
                        // missing one stay set: with no sub_type, broadcast_id is set but subtype
                        // and status stay null, no condition below matches, and the tap does
                        // nothing.
                        try {
                            broadcast_id = object.getString("broadcast_id");
                            subtype = object.getString("sub_type");
                            status = object.getString("status");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (broadcast_id != null) {
                            if ((subtype != null && subtype.equalsIgnoreCase("upload")) || (status != null && status.equalsIgnoreCase("recorded"))) {
                                if (new User().sharedUser(getContext()) != null) {
                                    Intent in1 = new Intent(getContext(), VideoPlayerActivity.class);
                                    in1.putExtra("broadcast_id", Integer.parseInt(broadcast_id));
                                    in1.putExtra("broadcast", object.toString());
                                    startActivity(in1);
                                } else {
                                    Intent in1 = new Intent(getContext(), LoginActivity.class);
                                    startActivity(in1);
                                }
                            }
                        }
                    }
                }

            }
        }, new StaggeredRecyclerViewAdapter.LoadmoreListener() {
            @Override
            public void loadMore(int lastPosition) {
                // Integer division maps the last position to a page: with limit 20, positions 0–19
                // give page 0 and 20–39 give page 1. A request goes out only when that page
                // differs from startToken, so last position 19 on page 0 fetches nothing, while 20
                // sets startToken to 1 and fetches page 1.
                int page=lastPosition/limit;
                Log.d("*****","K = "+page+" | Last : "+lastPosition);
                if(page != startToken) {
                    startToken = page;
                    if (currentSection == 0 || currentSection == 1)
                        getLiveSessions();
                    else if(currentSection == 2 || currentSection == 3)
                        getBroadcast();
                }
            }
        });

        recyclerView.setAdapter(staggeredAdapter);


        // Assigned before the first request below is sent, so the reply handlers, which run later,
        // see this section.
        this.currentSection=currentSection;
        // Both request methods call hud.show, so neither may run before this line has created it.
        hud = new HUD(getContext());

        refreshLayout = rootView.findViewById(R.id.refreshControl);
        refreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Restarts at page 0 with fresh dates, so the next successful reply clears
                        // the list and replaces it instead of appending.
                        staggeredAdapter.notifyDataSetChanged();
                        contentList.clear();
                        startToken=0;

                        if(currentSection == 0){
                            isSchedule="false";
                            fromDate = AVIDate.getDate("yyyy-MM-dd HH:mm:ss");
                            toDate = AVIDate.getDate("yyyy-MM-dd HH:mm:ss");
                            getLiveSessions();
                        }
                        else if(currentSection == 1){
                            isSchedule="true";
                            fromDate = AVIDate.getDate("yyyy-MM-dd HH:mm:ss");
                            toDate = AVIDate.nextSevenDaysDate("yyyy-MM-dd HH:mm:ss");
                            getLiveSessions();
                        }
                        else if(currentSection == 2){
                            isSchedule="false";
                            fromDate = AVIDate.getDate("yyyy-MM-dd HH:mm:ss");
                            toDate = AVIDate.getDate("yyyy-MM-dd HH:mm:ss");
                            getBroadcast();
                        }
                        else if(currentSection == 3){
                            isSchedule="true";
                            fromDate = AVIDate.getDate("yyyy-MM-dd HH:mm:ss");
                            toDate = AVIDate.nextSevenDaysDate("yyyy-MM-dd HH:mm:ss");
                            getBroadcast();
                        }
                    }
                }
        );

        // Same reset-and-load as the refresh listener, run once when the view is created.
        staggeredAdapter.notifyDataSetChanged();
        contentList.clear();
        startToken=0;

        // Sections 0 and 2 use the current date from AVIDate.getDate for both ends of the range;
        // sections 1 and 3 take toDate from AVIDate.nextSevenDaysDate.
        if(currentSection == 0){
            isSchedule="false";
            fromDate = AVIDate.getDate("yyyy-MM-dd HH:mm:ss");
            toDate = AVIDate.getDate("yyyy-MM-dd HH:mm:ss");
            getLiveSessions();
        }
        else if(currentSection == 1){
            isSchedule="true";
            fromDate = AVIDate.getDate("yyyy-MM-dd HH:mm:ss");
            toDate = AVIDate.nextSevenDaysDate("yyyy-MM-dd HH:mm:ss");
            getLiveSessions();
        }
        else if(currentSection == 2){
            isSchedule="false";
            fromDate = AVIDate.getDate("yyyy-MM-dd HH:mm:ss");
            toDate = AVIDate.getDate("yyyy-MM-dd HH:mm:ss");
            getBroadcast();
        }
        else if(currentSection == 3){
            isSchedule="true";
            fromDate = AVIDate.getDate("yyyy-MM-dd HH:mm:ss");
            toDate = AVIDate.nextSevenDaysDate("yyyy-MM-dd HH:mm:ss");
            getBroadcast();
        }

        return rootView;
    }

    private List<JSONObject> sessionsList = new ArrayList<>();
    private List<JSONObject> interestList = new ArrayList<>();

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Posts the current range, page and user to API.getSessions. On a Success reply it keeps items
     * by status: section 0 gets live items and then end items, and any other section gets the
     * scheduled ones; items with other statuses are dropped. A non-Success reply or a null result
     * leaves the list unchanged.
     */
    void getLiveSessions(){
        // Shown for every page, unlike getBroadcast, which shows it only for page 0; the reply
        // handler dismisses it whatever the outcome.
        hud.show("Please wait...");

        JSONObject object = new JSONObject();
        User user = new User().sharedUser(getActivity());
        try {
            // Without a stored user the request still goes out, only without user and session_id.
            if (user != null) {
                object.put("user", user.userId);
                object.put("session_id", user.sessionId);
            }
            object.put("from_date",fromDate);
            object.put("to_date",toDate);
            object.put("is_scheduled",isSchedule);
            object.put("type","edoctor");
            object.put("start_token",startToken);
            object.put("limit",limit);
            object.put("device_id", HelperMethod.getAndroidId(getActivity()));
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        API.getSessions(getContext(), object, new OnResult() {
            @Override
            public void onResult(Object result, ANError error) {
                // Runs first, so the progress indicator and the refresh spinner stop even when
                // result is null or parsing throws.
                hud.dismiss();
                if (refreshLayout.isRefreshing()) {  // if swipelayout is enable. then we need to disable that
                    refreshLayout.setRefreshing(false);
                }
                if (result != null) {
                    JSONObject response = (JSONObject) result;
                    try {
                        if (response.getString("response").equalsIgnoreCase("Success")) {

                            JSONArray resultSession = null;
                            resultSession = response.getJSONArray("live_session");
                            List<JSONObject> live = new ArrayList<>();
                            List<JSONObject> completed = new ArrayList<>();
                            List<JSONObject> scheduled = new ArrayList<>();
                            JSONObject object;
                            for (int i = 0; i < resultSession.length(); i++) {
                                object = resultSession.getJSONObject(i);
                                // Server order is kept within each status, but all live items come
                                // before end items: statuses [end, live, scheduled] in section 0
                                // give [live, end].
                                if (object.getString("status").equalsIgnoreCase("live"))
                                    live.add(object);
                                else if (object.getString("status").equalsIgnoreCase("end"))
                                    completed.add(object);
                                else if (object.getString("status").equalsIgnoreCase("scheduled"))
                                    scheduled.add(object);
                            }

                            // Page 0 replaces what was shown, for example after a refresh; later
                            // pages append.
                            if(startToken==0)
                                contentList.clear();

                            // Every section other than 0 gets only the scheduled items, which
                            // covers section 1.
                            if(currentSection == 0) {

                                contentList.addAll(live);
                                contentList.addAll(completed);
                            }
                            else
                                contentList.addAll(scheduled);

                            staggeredAdapter.setContentList(contentList);
                            staggeredAdapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Sends the same request fields as getLiveSessions to API.getBroadcasts and reads the items
     * from live_session as well, but without looking at status. Section 2 shows every item and
     * section 3 shows every item, both in server order. A non-Success reply shows an alert with
     * the response text.
     */
    void getBroadcast(){
        // Only the first page shows the progress indicator, but hud.dismiss still runs for every
        // reply.
        if(startToken==0)
            hud.show("Please wait...");

        JSONObject object = new JSONObject();
        User user = new User().sharedUser(getActivity());
        try {
            if (user != null) {
                object.put("user", user.userId);
                object.put("session_id", user.sessionId);
            }
            object.put("from_date",fromDate);
            object.put("to_date",toDate);
            object.put("is_scheduled",isSchedule);
            object.put("type","edoctor");
            object.put("start_token",startToken);
            object.put("limit",limit);
            object.put("device_id", HelperMethod.getAndroidId(getActivity()));
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        API.getBroadcasts(getContext(), object, new OnResult() {
            @Override
            public void onResult(Object result, ANError error) {
                hud.dismiss();
                if (refreshLayout.isRefreshing()) {  // if swipelayout is enable. then we need to disable that
                    refreshLayout.setRefreshing(false);
                }
                if (result != null) {
                    JSONObject response = (JSONObject) result;
                    try {
                        if (response.getString("response").equalsIgnoreCase("Success")) {

                            JSONArray resultSession = null;
                            resultSession = response.getJSONArray("live_session");
                            List<JSONObject> live = new ArrayList<>();
                            List<JSONObject> completed = new ArrayList<>();
                            List<JSONObject> scheduled = new ArrayList<>();
                            JSONObject object;
                            for (int i = 0; i < resultSession.length(); i++) {
                                object = resultSession.getJSONObject(i);
                                // The section alone picks the bucket and completed stays empty, so
                                // section 2 ends up with exactly the returned items.
                                if(currentSection==2)
                                    live.add(object);
                                else if(currentSection==3)
                                    scheduled.add(object);
                            }

                            if(startToken==0)
                                contentList.clear();

                            if(currentSection == 2) {

                                contentList.addAll(live);
                                contentList.addAll(completed);
                            }
                            else if(currentSection == 3){
                                contentList.addAll(scheduled);
                            }
                            staggeredAdapter.setContentList(contentList);
                            staggeredAdapter.notifyDataSetChanged();
                        }
                        else
                            HelperMethod.showGeneralAlert("Failed!",response.getString("response"),getActivity());

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

}
