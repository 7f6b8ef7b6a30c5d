/*
 * Runs a screen for one session, chosen by the "liveId" intent extra. It loads the session and its
 * participants, then pages the session's user queue into a list whose rows offer call, join, park,
 * block, move and document actions. On every resume it restores the saved filters, refetches the
 * session, resets the page cursor, requests the first queue page and reloads the park statuses
 * used by the park filter. The session data (liveSession, participants) and the queue state
 * (userQueue, startToken, selectedSegment and both filter lists) are plain fields shared by the
 * three adapters and by every request builder. Each server action shows the HUD and posts a JSON
 * body carrying the signed-in user's id and session id; on success it usually refetches the
 * session, or resets startToken to 0 and reloads the queue.
 */
package com.taltatro.instaconnect_doctor;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.vectordrawable.graphics.drawable.ArgbEvaluator;

import com.androidnetworking.error.ANError;
import com.bumptech.glide.Glide;
import com.taltatro.instaconnect_doctor.API.API;
import com.taltatro.instaconnect_doctor.API.OnResult;
import com.taltatro.instaconnect_doctor.AVIGridView.AVIGridView;
import com.taltatro.instaconnect_doctor.MyApplication.MyApplication;
import com.taltatro.instaconnect_doctor.Utility.AVIDate;
import com.taltatro.instaconnect_doctor.Utility.Constants;
import com.taltatro.instaconnect_doctor.Utility.HUD;
import com.taltatro.instaconnect_doctor.Utility.HelperMethod;
import com.taltatro.instaconnect_doctor.Utility.User;
import com.taltatro.instaconnect_doctor.Utility.UserDefaults;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state lives in plain fields, so the network callbacks, which run after the request returns,
 * read and change the same lists that the adapters are drawing.
 */
public class CurrentSessionActivity extends AppCompatActivity {

    //  Views
    HUD hud;
    /**
     * Shows userQueue through the anonymous adapter declared at the end of the class; a row's list
     * position is also its index into userQueue.
     */
    ListView listView;
    
    /**
     * Grid of participants used to pick the users that the queue is filtered by; it is backed by
     * filterAdapter.
     */
    AVIGridView gridView;
    /**
     * Grid of park statuses used to pick the parked statuses to request; it is backed by
     * statusAdapter.
     */
    AVIGridView gridViewPark;

    /**
     * The four cards act as segment tabs: cardClicked paints the chosen one yellow and the others
     * white.
     */
    CardView joinedCard;
    CardView remainingCard;
    CardView parkedCard;
    CardView documentCard;

    TextView titleTextView;
    TextView headingTextView;
    TextView descriptionTextView;
    TextView startSessionBtn;
    TextView joinTextView;
    TextView leaveTextView;
    TextView endTextView;
    TextView deleteTextView;
    /**
     * Shared by two writers: the queue callback shows it when no rows came back, and plotData
     * shows it with an end or delete message.
     */
    TextView noQueueLabel;
    TextView queueSize;
    TextView documentTotal;
    TextView totalCompleted;
    TextView totalJoined;
    TextView totalRemaining;
    TextView totalParked;
    TextView totalParkedLabel;

    CardView filterCard;
    CardView filterCardPark;
    LinearLayout statsBar;

    Context mContext;
    //  Variables
    String live_session_status = "";
    /**
     * True only when the status last read by setStatus equals "scheduled", ignoring case;
     * cardClicked uses it to pick parked segment 4 instead of 5 and to skip refetching.
     */
    boolean is_scheduled = false;
    /**
     * Falls back to 0 when the extra is missing; it keys every request and the per-session filter
     * entry "session_<liveId>" in UserDefaults.
     */
    Integer liveId = 0;
    /**
     * Holds the last "live_session" object from getSessionById; plotData and the menu handlers
     * read "title", "header3", "status" and "scheduled_datetime" from it.
     */
    JSONObject liveSession = new JSONObject();
    /**
     * Replaced on each successful session fetch, and empty when the response has no "participant"
     * key; filterAdapter draws one cell per entry and checkIfUserIsJoined scans it for the
     * signed-in user.
     */
    JSONArray participants = new JSONArray();
    /**
     * Queue rows in the order the server returns them; a response to a request made with
     * startToken 0 replaces the list, any later page is appended, and every row action finds its
     * row here by list position.
     */
    List<JSONObject> userQueue = new ArrayList<>();
    /**
     * Segment code that getUserQueue turns into the "status" parameter: 1 joined, 3 remaining (the
     * start value), 4 or 5 parked, 6 documents uploaded; code 2 maps to "try_exceeded,end".
     */
    int selectedSegment = 3;
    /**
     * Offset sent as "start_token"; 0 means the first page, whose response replaces the list
     * instead of extending it.
     */
    int startToken = 0;
    /**
     * Page size sent as "limit"; the scroll handler advances startToken by the number of rows
     * already loaded, not by this value.
     */
    int limit = 20;

    Menu menuList;

    //  Application
    MyApplication myApp;

    //  STANDARD STATUS : API CALL
    List<String> statusList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_current_session);
        setSupportActionBar(findViewById(R.id.toolbar));
        // The toolbar set on the line above becomes the action bar, so the up arrow shown here
        // reaches onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //  Get liveId
        liveId = getIntent().getIntExtra("liveId", 0);

        //  App
        myApp = ((MyApplication) getApplicationContext());
        //  init UI
        mContext = this;
        // initUI looks views up by id, so it must run after setContentView; mContext is set first
        // because the adapters and later callbacks use it.
        initUI();
        //  CALL PERMISSION
        isCallPermissionGranted();

    }

    //  MENU LISTENER
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_session, menu);
        // Keeps the inflated menu on the activity after inflation.
        menuList = menu;
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Stores this activity on the application object each time it comes to the foreground.
        myApp.topActivity = this;

        // The session and the queue are both fetched on every resume, so coming back from the
        // profile, park or call screens shows current data.
        getSessionFromLiveId();

        // The participant filter is saved per session under "session_<liveId>" by the apply-filter
        // handler; it is restored before getUserQueue so the first request already carries it.
        if (UserDefaults.get("session_" + liveId, getApplicationContext(), null) != null) {
            selectedFilter = HelperMethod.convertStringToList(
                    (String) UserDefaults.get("session_" + liveId, getApplicationContext(), null));
        }

        // The park status filter uses a single key, "parked_user_status", shared by all sessions;
        // it is read back with the R variant of the helper that wrote it.
        if (UserDefaults.get("parked_user_status", getApplicationContext(), null) != null) {
            String parkedUserStatus = (String) UserDefaults.get("parked_user_status", getApplicationContext(), null);
            selectedFilterPark = new ArrayList<>(HelperMethod.convertStringToListR(parkedUserStatus));
        }

        // Resetting the cursor makes the next response replace the list rather than append to the
        // pages loaded before the screen was left.
        startToken = 0;
        getUserQueue();

        // Standard status
        getStandardCommentsOld();
    }

    /**
     * Closes the floating menu, then toggles the participant filter card; opening it hides the
     * park card, so these two handlers leave at most one filter card visible.
     */
    public void showParticipantsFilters(View view) {
        FloatingActionMenu fabMenu = findViewById(R.id.fabMenu);
        fabMenu.close(true);

        if (filterCard.getVisibility() == View.VISIBLE) {
            filterCard.setVisibility(View.INVISIBLE);
        } else {
            filterCard.setVisibility(View.VISIBLE);
            filterCardPark.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Same toggle for the park status card; opening it hides the participant card.
     */
    public void showParkFilters(View view) {
        FloatingActionMenu fabMenu = findViewById(R.id.fabMenu);
        fabMenu.close(true);

        if (filterCardPark.getVisibility() == View.VISIBLE) {
            filterCardPark.setVisibility(View.INVISIBLE);
        } else {
            filterCardPark.setVisibility(View.VISIBLE);
            filterCard.setVisibility(View.INVISIBLE);
        }
    }

    //  TOOLBAR BUTTON
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each id is tested in its own if block rather than a chain, and the method returns true
        // for every item, including ones it does not recognise.
        int id = item.getItemId();

        if (id == R.id.action_duplicate_session) {
            //  Duplicate Session
            Intent intent = new Intent(CurrentSessionActivity.this, GoOnlineActivity.class);
            // Duplicating sends the whole session and participant list as JSON strings, with
            // isDuplicate set, so the target screen can fill in a new session from them.
            intent.putExtra("json", liveSession.toString());
            intent.putExtra("participants", participants.toString());
            intent.putExtra("isDuplicate", true);

            startActivity(intent);
        }

        if (id == R.id.action_update_session) {
            try {
                // Update and upload are allowed only while the status is "scheduled" or "live",
                // ignoring case. Any other status, for example "end", shows a toast. A session
                // without a "status" key throws JSONException, which is printed, and nothing
                // opens.
                if (liveSession.getString("status").equalsIgnoreCase("scheduled") ||
                        liveSession.getString("status").equalsIgnoreCase("live")){
                    Intent intent = new Intent(CurrentSessionActivity.this, UpdateSessionActivity.class);
                    intent.putExtra("json", liveSession.toString());

                    startActivity(intent);
                } else {
                    HelperMethod.showToast("Session is expired can't update.", getApplicationContext());
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }

        }

        if (id == R.id.action_upload_file) {
            try {
                if (liveSession.getString("status").equalsIgnoreCase("scheduled") ||
                        liveSession.getString("status").equalsIgnoreCase("live")){
                    Intent intent = new Intent(CurrentSessionActivity.this, FilesListActivity.class);
                    intent.putExtra("json", liveSession.toString());

                    startActivity(intent);
                } else {
                    HelperMethod.showToast("Session is expired can't upload files.", getApplicationContext());
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }

        }
        if (id == R.id.action_participants) {

            Intent intent = new Intent(CurrentSessionActivity.this, ParticipantsActivity.class);
            intent.putExtra("liveId", liveId);

            startActivity(intent);
        }

        // Export first reloads the park statuses; getStandardComments starts the export request
        // only after they arrive.
        if (id == R.id.action_export) {
            getStandardComments();
        }

        if (id == android.R.id.home) {
            finish();
        }

        return true;
    }

    /***********************************************************************************************/
    /** UI                                                                                         */
    /***********************************************************************************************/

    //  INIT
    void initUI() {

        //  HUD
        hud = new HUD(this);

        //  Table View
        listView = findViewById(R.id.listView);
        // adapter, filterAdapter and statusAdapter are field initialisers, so they already exist
        // when initUI attaches them here.
        listView.setAdapter(adapter);

        statsBar = findViewById(R.id.statsBar);
        joinedCard = findViewById(R.id.joinedCard);
        remainingCard = findViewById(R.id.remainingCard);
        parkedCard = findViewById(R.id.parkedCard);
        documentCard = findViewById(R.id.documentCard);

        titleTextView = findViewById(R.id.titleTextView);
        headingTextView = findViewById(R.id.headingTextView);
        joinTextView = findViewById(R.id.joinTextView);
        leaveTextView = findViewById(R.id.leaveTextView);
        endTextView = findViewById(R.id.endTextView);
        deleteTextView = findViewById(R.id.deleteTextView);
        noQueueLabel = findViewById(R.id.noQueueLabel);
        // Starts hidden until a queue response or a terminal session status decides whether it
        // appears.
        noQueueLabel.setVisibility(View.INVISIBLE);
        startSessionBtn = findViewById(R.id.startButton);

        totalJoined = findViewById(R.id.totalJoined);
        totalRemaining = findViewById(R.id.totalRemaining);
        totalParked = findViewById(R.id.totalParked);
        totalParkedLabel = findViewById(R.id.totalParkedLabel);

        // Start, end and delete go through a confirmation dialog in startEndDeleteSession, while
        // join and leave call the server at once.
        startSessionBtn.setOnClickListener(view -> {
            startEndDeleteSession("start");
        });

        joinTextView.setOnClickListener(view -> {
            joinLeaveSession(true);
        });

        leaveTextView.setOnClickListener(view -> {
            joinLeaveSession(false);
        });

        deleteTextView.setOnClickListener(view -> {
            startEndDeleteSession("delete");
        });

        endTextView.setOnClickListener(view -> {
            startEndDeleteSession("end");
        });

        // Paging is driven only by scroll-state changes; onScroll merely records a position.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            int lastVisibleItemPosition = 0;
            int last = 0;
            boolean control = true;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

                int itemCount = absListView.getCount();
                int lastVisiblePosition = absListView.getLastVisiblePosition();

                //  Load next page when scrolled to the end
                if (i == SCROLL_STATE_IDLE && lastVisiblePosition == (itemCount-1)) {
                    // For example, with 20 rows loaded the list reports count 20 and last visible
                    // position 19, so startToken becomes 20 and the next request asks for rows
                    // from offset 20. A page that returns no rows leaves the count unchanged, so
                    // the same offset is requested again at the next stop at the bottom.
                    startToken = itemCount;
                    getUserQueue();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                lastVisibleItemPosition = i + i1;
            }
        });

        listView.setOnItemClickListener((adapterView, view, position, l) -> {

            try {
                // Rows without an "is_parked" key ignore taps. Parked rows fetch their park record
                // before opening its screen; other rows open the profile with the user, session
                // and queue ids.
                if (userQueue.get(position).has("is_parked")){
                    if (userQueue.get(position).getBoolean("is_parked")){
                        showParkedUser(userQueue.get(position).getInt("queue_id"));
                    } else {
                        Intent intent = new Intent(CurrentSessionActivity.this, GeneralProfileActivity.class);
                        intent.putExtra("userId", userQueue.get(position).getInt("user_id"));
                        intent.putExtra("liveId", liveId);
                        intent.putExtra("queueId", userQueue.get(position).getInt("queue_id"));
                        startActivity(intent);
                    }
                }
            } catch (Exception e){
                // A missing key or a stale position is printed and the tap is dropped.
                e.printStackTrace();
            }
        });

        //  Grid View
        gridView = findViewById(R.id.gridView);
        gridView.setExpanded(true);
        gridView.setAdapter(filterAdapter);

        filterCard = findViewById(R.id.filterCard);

        gridView.setOnItemClickListener((adapterView, view, position, l) -> {
            try {
                // Grid positions match participants indexes because filterAdapter draws
                // participants in order. Ids are stored as strings so that contains and
                // remove(Object) compare by value instead of calling remove(int).
                String userId = String.valueOf(participants.getJSONObject(position).getInt("user_id"));

                if (selectedFilter.contains(userId)) {
                    selectedFilter.remove(userId);
                } else {
                    selectedFilter.add(userId);
                }

                // Redraws the grid so the check marks match the new selection.
                filterAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        findViewById(R.id.applyFilter).setOnClickListener(view -> {
            // Apply hides the card, saves the selection under this session's key and refetches
            // from offset 0; the current segment is kept.
            filterCard.setVisibility(View.INVISIBLE);

            startToken = 0;
            UserDefaults.set(HelperMethod.convertArrayToString(selectedFilter), "session_" + liveId, getApplicationContext());
            getUserQueue();
        });

        findViewById(R.id.cancelFilter).setOnClickListener(view -> {
            // Cancel only hides the card: toggles already made stay in selectedFilter and are sent
            // with the next queue request.
            filterCard.setVisibility(View.INVISIBLE);
        });

        //  Grid View
        gridViewPark = findViewById(R.id.gridViewPark);
        gridViewPark.setExpanded(true);
        gridViewPark.setAdapter(statusAdapter);

        filterCardPark = findViewById(R.id.filterCardPark);

        gridViewPark.setOnItemClickListener((adapterView, view, position, l) -> {
            try {

                // Statuses are toggled by value; the indexOf lookup removes the first equal entry.
                if (selectedFilterPark.contains(statusListOld.get(position))) {
                    selectedFilterPark.remove(selectedFilterPark.indexOf(statusListOld.get(position)));
                } else {
                    selectedFilterPark.add(statusListOld.get(position));
                }

                statusAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        findViewById(R.id.applyFilterPark).setOnClickListener(view -> {
            filterCardPark.setVisibility(View.INVISIBLE);

            startToken = 0;
            // Applying the park filter saves it, forces parked segment 5 and highlights only the
            // parked card. The list is cleared before the request so old rows are not shown while
            // it runs.
            UserDefaults.set(HelperMethod.convertArrayToStringR(selectedFilterPark), "parked_user_status", getApplicationContext());


            selectedSegment = 5;
            startToken = 0;
            userQueue.clear();
            adapter.notifyDataSetChanged();
            joinedCard.setCardBackgroundColor(getResources().getColor(R.color.colorWhite));
            remainingCard.setCardBackgroundColor(getResources().getColor(R.color.colorWhite));
            parkedCard.setCardBackgroundColor(getResources().getColor(R.color.colorLogoYellow));
            documentCard.setCardBackgroundColor(getResources().getColor(R.color.colorWhite));

            getUserQueue();
        });

        findViewById(R.id.cancelFilterPark).setOnClickListener(view -> {
            filterCardPark.setVisibility(View.INVISIBLE);
        });
    }

    /**
     * Each card paints itself yellow and the others white, then sets its segment; the parked card
     * picks 4 for a scheduled session and 5 otherwise.
     */
    public void cardClicked(View view) {

        switch (view.getId()){
            case R.id.joinedCard:
                joinedCard.setCardBackgroundColor(getResources().getColor(R.color.colorLogoYellow));
                remainingCard.setCardBackgroundColor(getResources().getColor(R.color.colorWhite));
                parkedCard.setCardBackgroundColor(getResources().getColor(R.color.colorWhite));
                documentCard.setCardBackgroundColor(getResources().getColor(R.color.colorWhite));
                selectedSegment = 1;
                break;

            case R.id.remainingCard:
                joinedCard.setCardBackgroundColor(getResources().getColor(R.color.colorWhite));
                remainingCard.setCardBackgroundColor(getResources().getColor(R.color.colorLogoYellow));
                parkedCard.setCardBackgroundColor(getResources().getColor(R.color.colorWhite));
                documentCard.setCardBackgroundColor(getResources().getColor(R.color.colorWhite));
                selectedSegment = 3;
                break;

            case R.id.parkedCard:

                joinedCard.setCardBackgroundColor(getResources().getColor(R.color.colorWhite));
                remainingCard.setCardBackgroundColor(getResources().getColor(R.color.colorWhite));
                parkedCard.setCardBackgroundColor(getResources().getColor(R.color.colorLogoYellow));
                documentCard.setCardBackgroundColor(getResources().getColor(R.color.colorWhite));

                if (is_scheduled) {
                    selectedSegment = 4;
                } else {
                    selectedSegment = 5;
                }

                break;

            case R.id.documentCard:
                    joinedCard.setCardBackgroundColor(getResources().getColor(R.color.colorWhite));
                    remainingCard.setCardBackgroundColor(getResources().getColor(R.color.colorWhite));
                    parkedCard.setCardBackgroundColor(getResources().getColor(R.color.colorWhite));
                    documentCard.setCardBackgroundColor(getResources().getColor(R.color.colorLogoYellow));
                    selectedSegment = 6;
                break;

        }

        // The list is always cleared, but it is refetched only when the session is not scheduled,
        // so in a scheduled session a card tap leaves the list empty until the next resume.
        startToken = 0;
        userQueue.clear();
        adapter.notifyDataSetChanged();

        if (!is_scheduled) {
            getSessionFromLiveId();
            getUserQueue();
        }
    }

    //  API CALL : get Session Details.
    void getSessionFromLiveId() {

        //  HUD
        hud.show("Please wait...");

        //  User
        User user = new User().sharedUser(getApplicationContext());

        // Unlike the other calls here, this callback tests anError rather than response. On
        // "Success" it replaces participants (empty when the key is absent), stores live_session,
        // refreshes is_scheduled and redraws the header and action labels.
        API.getSessionById(liveId, user.userId, this, (response, anError) -> {

            //  Dismiss
            hud.dismiss();

            if (anError == null) {
                //  Response
                JSONObject resp = (JSONObject) response;

                try {
                    if (resp.getString("response").equalsIgnoreCase("Success")) {

                        //  JSON
                        participants = new JSONArray();

                        if (resp.has("participant")) {
                            participants = resp.getJSONArray("participant");
                        }

                        //  Live Session
                        liveSession = resp.getJSONObject("live_session");
                        // setStatus runs before plotData and before the participant loop, so
                        // is_scheduled already matches the new status. plotData's join checks read
                        // the participants array replaced just above.
                        setStatus(liveSession);
                        //  Reload
                        plotData();

                        //  user's privilege
                        for (int i =0; i < participants.length(); i++){

                            try {
                                JSONObject json = participants.getJSONObject(i);
                                // Only the signed-in user's own participant entry decides the
                                // filter button: role "user" hides the participant filter action
                                // and any other role shows it. A user who is not listed leaves the
                                // button as it was.
                                if (json.getInt("user_id") == user.userId){

                                    if (json.getString("role_name").equalsIgnoreCase("user")){
                                        FloatingActionButton participantsFilter = findViewById(R.id.participantsFilter);
                                        participantsFilter.setVisibility(View.GONE);
                                    } else {
                                        FloatingActionButton participantsFilter = findViewById(R.id.participantsFilter);
                                        participantsFilter.setVisibility(View.VISIBLE);
                                    }
                                }
                            } catch (JSONException je){
                                je.printStackTrace();
                            }
                        }

                        //  Reload
                        filterAdapter.notifyDataSetChanged();

                    } else {
                        // Any response text other than "Success" is shown to the user as is.
                        HelperMethod.showGeneralAlert("Attention!", resp.getString("response"), this);
                    }

                } catch (JSONException je) {
                    je.printStackTrace();
                }

            }
        });
    }

    /**
     * Any value other than "scheduled" clears the flag; a missing "status" key leaves both fields
     * unchanged.
     */
    void setStatus(JSONObject resp) {
        try {
            live_session_status = resp.getString("status");
            if (live_session_status.equalsIgnoreCase("scheduled")) {
                is_scheduled = true;
            } else {
                is_scheduled = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    void plotData() {

        try {
            String title = liveSession.getString("title");
            // Titles longer than 50 characters keep their first 50 characters plus "...", so a
            // 60-character title shows 53 characters.
            if (title.length() > 50) {
                title = title.substring(0, 50) + "...";
            }

            titleTextView.setText(title);

            // The "header3" value is shown as the designation and cut at the same 50-character
            // limit.
            String designationToDisplay = liveSession.getString("header3");

            if (designationToDisplay.length() > 50){
                designationToDisplay = designationToDisplay.substring(0, 50) + "...";
            }

            headingTextView.setText("Designation : " + designationToDisplay);

            String status = liveSession.getString("status");


            String time = "";

            // The time is read only when HelperMethod.isNull returns true for
            // "scheduled_datetime", and it is reformatted from UTC with the pattern "dd MMM yyyy
            // hh:mm a". Otherwise time stays empty and the bar title shows only the status.
            if (HelperMethod.isNull(liveSession, "scheduled_datetime")){
                time = liveSession.getString("scheduled_datetime");
                //  Date
                time = AVIDate.formatDateFromUTC(time, "dd MMM yyyy hh:mm a");
            }

            // Only the first letter is upper-cased, so "live" becomes "Live", and the bar reads
            // "Live • " followed by the formatted time when one exists.
            status = status.substring(0, 1).toUpperCase() + status.substring(1);
            String navBarTitle = status;

            if (time.length() > 0){
                navBarTitle = navBarTitle + " \u2022 " + time;
            }

            getSupportActionBar().setTitle(navBarTitle);

            //  hide buttons
            endTextView.setVisibility(View.INVISIBLE);
            // Every action label is hidden first, so each branch below only needs to reveal what
            // its status allows.
            leaveTextView.setVisibility(View.INVISIBLE);
            deleteTextView.setVisibility(View.INVISIBLE);
            joinTextView.setVisibility(View.GONE);


            // For a scheduled session, start and delete are shown and the floating menu is hidden;
            // the unconditional call on the last line of this group leaves delete visible whether
            // or not the user has joined.
            if (status.equalsIgnoreCase("scheduled")) {
                startSessionBtn.setVisibility(View.VISIBLE);
                noQueueLabel.setVisibility(View.INVISIBLE);

                if (checkIfUserIsJoined()) {
                    deleteTextView.setVisibility(View.VISIBLE);
                } else {
                    deleteTextView.setVisibility(View.INVISIBLE);
                }

                deleteTextView.setVisibility(View.VISIBLE);

                FloatingActionMenu fabMenu = findViewById(R.id.fabMenu);
                fabMenu.setVisibility(View.GONE);

            } else {
                startSessionBtn.setVisibility(View.INVISIBLE);

                // For a live session, leave appears only for a joined user, end is always shown
                // and join stays gone.
                if (status.equalsIgnoreCase("live")) {

                    if (checkIfUserIsJoined()) {
                        leaveTextView.setVisibility(View.VISIBLE);
                    } else {
                        leaveTextView.setVisibility(View.INVISIBLE);
                    }

                    joinTextView.setVisibility(View.GONE);

                    endTextView.setVisibility(View.VISIBLE);
                }

                // "end" and "deleted" show the empty label with a fixed message; other statuses
                // leave the label as the queue response set it.
                if (status.equalsIgnoreCase("end")){
                    noQueueLabel.setVisibility(View.VISIBLE);
                    noQueueLabel.setText("This session is expire or end.");
                }

                if (status.equalsIgnoreCase("deleted")){
                    noQueueLabel.setVisibility(View.VISIBLE);
                    noQueueLabel.setText("This session is deleted.");
                }

                // The floating filter menu is shown for every status except "scheduled", with its
                // icon animation turned off.
                FloatingActionMenu fabMenu = findViewById(R.id.fabMenu);
                fabMenu.setIconAnimated(false);
                fabMenu.setVisibility(View.VISIBLE);

            }

        } catch (JSONException je) {
            je.printStackTrace();
        }

    }

    /**
     * Scans participants for the signed-in user's id. An entry without "user_id" is printed and
     * skipped, and an empty array gives false. The row adapter calls this for each row it draws,
     * so every bind scans the whole participant list.
     */
    boolean checkIfUserIsJoined() {

        User user = new User().sharedUser(getApplicationContext());

        for (int i = 0; i < participants.length(); i++) {
            try {
                JSONObject json = participants.getJSONObject(i);

                if (json.getInt("user_id") == user.userId) {
                    return true;
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }

        return false;
    }

    //  Start / End / Delete Session
    void startEndDeleteSession(String state) {

        // The message is chosen by state; an unrecognised state gives an empty message but still
        // offers OK.
        try {
            String message = "";
            if ("start".equalsIgnoreCase(state)) {
                message = "Start this session?";
            } else if ("delete".equalsIgnoreCase(state)) {
                message = "Delete this session? (This session will be removed from system)";
            } else if ("end".equalsIgnoreCase(state)) {
                message = "You want to end this session?";
            }
            //  Confirmation alert
            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            alert.setTitle("Alert!");
            alert.setMessage(message);
            alert.setCancelable(true);

            // OK sends the state string unchanged as "start", "end" or "delete".
            alert.setPositiveButton("OK", (dialog, whichButton) -> {
                //  Change Session State API CALL
                changeSessionState(state);
            });
            alert.setNegativeButton("Cancel", null);

            AlertDialog dialog = alert.create();
            dialog.show();

            // Dialog buttons exist only after show(), which is why they are recoloured after the
            // dialog is displayed.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorLogoRed));
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorLogoYellow));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //  API CALL : Change Session State
    void changeSessionState(String state) {

        //  HUD
        hud.show("Please wait...");

        //  params
        JSONObject params = new JSONObject();

        //  User
        User user = new User().sharedUser(getApplicationContext());

        // A JSONException while filling the body is printed, and whatever fields were already
        // added are still sent.
        try {
            params.put("user", user.userId);
            params.put("session_id", user.sessionId);
            params.put("device_id", HelperMethod.getAndroidId(getApplicationContext()));
            params.put("app_id", Constants.APP_ID);
            params.put("live_id", liveId);

            //  start, end or delete
            params.put("state", state);

        } catch (JSONException je) {
            je.printStackTrace();
        }

        // A successful state change refetches the session so the header and labels reflect it; the
        // queue is not reloaded here.
        API.changeSessionState(CurrentSessionActivity.this, params, (response, anError) -> {

            //  dismiss
            hud.dismiss();

            //  Response
            if (response != null) {
                JSONObject resp = (JSONObject) response;

                try {
                    if (resp.getString("response").equalsIgnoreCase("Success")) {
                        HelperMethod.showToast("Session State Updated Successfully", getApplicationContext());
                        getSessionFromLiveId();
                    } else {
                        HelperMethod.showGeneralAlert("Attention!", resp.getString("response"), this);
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                }

            }
        });
    }

    //  join or leave user to session
    void joinLeaveSession(boolean isJoin) {

        //  HUD
        hud.show("Please wait...");

        //  params
        JSONObject params = new JSONObject();

        //  User
        User user = new User().sharedUser(getApplicationContext());

        try {
            params.put("user", user.userId);
            params.put("session_id", user.sessionId);
            params.put("device_id", HelperMethod.getAndroidId(getApplicationContext()));
            params.put("app_id", Constants.APP_ID);
            params.put("live_id", liveId);
            // "is_join" true joins and false leaves. Success refetches the session, which
            // refreshes participants and therefore what checkIfUserIsJoined returns for later row
            // binds.
            params.put("is_join", isJoin);
        } catch (JSONException je) {
            je.printStackTrace();
        }

        API.joinLeaveSession(CurrentSessionActivity.this, params, (response, anError) -> {

            //  dismiss
            hud.dismiss();

            //  Response
            if (response != null) {
                JSONObject resp = (JSONObject) response;

                try {
                    if (resp.getString("response").equalsIgnoreCase("Success")) {
                        HelperMethod.showToast(isJoin ? "Session Joined Successfully" : "Session Left Successfully", getApplicationContext());
                        getSessionFromLiveId();
                    } else {
                        HelperMethod.showGeneralAlert("Attention!", resp.getString("response"), this);
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                }

            }
        });
    }


    /***********************************************************************************************/
    /** QUEUE LIST                                                                                 */
    /***********************************************************************************************/

    //  API CALL : Get User Queue
    void getUserQueue() {

        //  HUD
        hud.show("Please wait...");

        //  params
        JSONObject params = new JSONObject();

        //  User
        User user = new User().sharedUser(getApplicationContext());

        try {
            params.put("user", user.userId);
            params.put("session_id", user.sessionId);

            //  live_id
            params.put("live_id", liveId);
            // 0 asks for the first page; the scroll handler sets it to the number of rows already
            // loaded.
            params.put("start_token", startToken);

            params.put("limit", limit);

            //  collect selected filter
            if (selectedFilter.size() > 0) {
                // An empty participant selection is sent as an empty string rather than left out.
                params.put("for_user", HelperMethod.convertArrayToString(selectedFilter));
            } else {
                params.put("for_user", "");
            }

            if (selectedFilterPark.size() > 0) {
                // The park status selection goes the same way, using the R conversion helper.
                params.put("parked_user_status", HelperMethod.convertArrayToStringR(selectedFilterPark));
            } else {
                params.put("parked_user_status", "");
            }

            // Segment codes outside 1 to 6 add no "status" field at all.
            switch (selectedSegment){
                case 1:
                    params.put("status", "start,connecting,joined,tried,try_exceeded,end");
                    break;

                case  2:
                    params.put("status", "try_exceeded,end");
                    break;

                case 3:
                    params.put("status", "start,connecting,joined,tried");
                    break;

                case 4:
                    params.put("status", "not applicable");
                    break;

                case 5:
                    params.put("status", "is_parked");
                    break;

                case 6:
                    params.put("status", "document_uploaded");
                    break;
            }


        } catch (JSONException je) {
            je.printStackTrace();
        }

        API.getUserQueue(CurrentSessionActivity.this, params, (response, anError) -> {

            //  dismiss
            hud.dismiss();

            //  Response
            if (response != null) {
                JSONObject resp = (JSONObject) response;

                try {
                    if (resp.getString("response").equalsIgnoreCase("Success")) {

                        //  List
                        JSONArray userQueueArray = resp.getJSONArray("user_queue");

                        // Whether to replace or append is decided by startToken when the response
                        // arrives, not when the request was made.
                        if (startToken == 0) {
                            userQueue.clear();
                        }

                        for (int i = 0; i < userQueueArray.length(); i++) {
                            userQueue.add(userQueueArray.getJSONObject(i));
                        }

                        //  Reload
                        adapter.notifyDataSetChanged();

                        // Counter keys missing from the response count as 0. The completed and
                        // interest totals are read, but only joined, remaining and parked are
                        // displayed.
                        int totalJoinedInt = 0;
                        if (resp.has("total_queue_joined")){
                            totalJoinedInt = resp.getInt("total_queue_joined");
                        }

                        int totalRemainingInt = 0;
                        if (resp.has("current_queue_size")){
                            totalRemainingInt = resp.getInt("current_queue_size");
                        }

                        int totalCompletedInt = 0;
                        if (resp.has("total_queue_completed")){
                            totalCompletedInt = resp.getInt("total_queue_completed");
                        }

                        int totalInterestInt = 0;
                        if (resp.has("total_interest")){
                            totalInterestInt = resp.getInt("total_interest");
                        }

                        int totalParkedInt = 0;
                        if (resp.has("total_parked")){
                            totalParkedInt = resp.getInt("total_parked");
                        }

                        totalJoined.setText(totalJoinedInt + "");
                        totalRemaining.setText(totalRemainingInt + "");
                        totalParked.setText(totalParkedInt + "");

                        // The empty label reflects the whole list after this response, not just
                        // the page that arrived.
                        if (userQueue.size() > 0) {
                            noQueueLabel.setVisibility(View.INVISIBLE);
                        } else {
                            noQueueLabel.setVisibility(View.VISIBLE);
                        }

                    } else {
                        HelperMethod.showGeneralAlert("Attention!", resp.getString("response"), this);
                    }

                } catch (JSONException je) {
                    je.printStackTrace();
                }

            }
        });
    }

    //  Show parked user
    void showParkedUser(int queue_id) {

        //  HUD
        hud.show("Please wait...");

        //  params
        JSONObject params = new JSONObject();

        //  User
        try {
            User user = new User().sharedUser(getApplicationContext());
            params.put("user", user.userId);
            params.put("session_id", user.sessionId);
            params.put("app_id", Constants.APP_ID);

            //  live_id
            params.put("live_id", liveId);
            params.put("queue_id", queue_id);

            // park_id is sent as -1 here, while showParkedUserHistory and updateStatus send the
            // row's own park_id.
            params.put("park_id", -1);

        } catch (JSONException je) {
            je.printStackTrace();
        }

        API.parkedUser(CurrentSessionActivity.this, params, (response, anError) -> {

            //  dismiss
            hud.dismiss();

            //  Response
            if (response != null) {
                JSONObject resp = (JSONObject) response;

                try {
                    if (resp.getString("response").equalsIgnoreCase("Success")) {

                        // A success without "parked_user" shows "No User Found"; a non-success
                        // shows "No Data Found" instead of the server text.
                        if (resp.has("parked_user")) {
                            JSONObject parked_user = resp.getJSONObject("parked_user");

                            Intent intent = new Intent(CurrentSessionActivity.this, ParkedUserActivity.class);
                            intent.putExtra("parkedUser", parked_user.toString());
                            startActivity(intent);

                        } else {
                            HelperMethod.showGeneralAlert("Attention!", "No User Found", this);
                        }

                    } else {
                        HelperMethod.showGeneralAlert("Attention!", "No Data Found", this);
                    }

                } catch (JSONException je) {
                    je.printStackTrace();
                }

            }
        });
    }
    /**
     * Lines for the history dialog, cleared and rebuilt on each successful history response.
     */
    List<String> parkedHistory = new ArrayList<>();

    //  Check Parked user History
    void showParkedUserHistory(int position) {

        //  HUD
        hud.show("Please wait...");

        // Unlike most calls, this one takes live_id, queue_id and park_id from the row itself
        // rather than from liveId.
        JSONObject json = userQueue.get(position);

        //  params
        JSONObject params = new JSONObject();

        //  User
        try {
            User user = new User().sharedUser(getApplicationContext());
            params.put("user", user.userId);
            params.put("session_id", user.sessionId);
            params.put("app_id", Constants.APP_ID);
            params.put("device_id", HelperMethod.getAndroidId(getApplicationContext()));
            params.put("live_id", json.getInt("live_id"));
            params.put("queue_id", json.getInt("queue_id"));
            params.put("park_id", json.getInt("park_id"));
        } catch (JSONException je) {
            je.printStackTrace();
        }

        API.parkedUserHistory(CurrentSessionActivity.this, params, (response, anError) -> {

            //  dismiss
            hud.dismiss();

            //  Response
            if (response != null) {
                JSONObject resp = (JSONObject) response;

                try {
                    if (resp.getString("response").equalsIgnoreCase("Success")) {

                        if (resp.has("parked_user")) {
                            JSONArray parked_user = resp.getJSONArray("parked_user");
                            parkedHistory.clear();

                            for (int i =0; i < parked_user.length(); i++){
                                JSONObject jsonPrkd = parked_user.getJSONObject(i);

                                // Entries lacking either key are dropped and each kept entry reads
                                // "<status> by <name>"; when none remain, no dialog appears.
                                if (jsonPrkd.has("status") && jsonPrkd.has("parked_by_name")){
                                    parkedHistory.add(jsonPrkd.getString("status") + " by " + jsonPrkd.getString("parked_by_name"));
                                }
                            }

                            if (parkedHistory.size() > 0){
                                showHistoryAlert();
                            }

                        } else {
                            HelperMethod.showGeneralAlert("Attention!", "No User Found", this);
                        }

                    } else {
                        HelperMethod.showGeneralAlert("Attention!", "No Data Found", this);
                    }

                } catch (JSONException je) {
                    je.printStackTrace();
                }

            } else {
                // A null response shows "No Data Found" here, whereas most other calls in this
                // class stay silent.
                HelperMethod.showGeneralAlert("Attention!", "No Data Found" , this);
            }
        });
    }

    /**
     * Lists parkedHistory as dialog items; tapping an item or OK only closes the dialog.
     */
    void showHistoryAlert(){

        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle("Parked history");
        builder1.setItems(parkedHistory.toArray(new CharSequence[0]), (dialog, which) -> {
        });

        builder1.setPositiveButton(
                "OK",
                (dialog, id) -> {

                });

        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    //  Move to connecting screen with connect
    void connectUser(int position) {

        Intent intent = new Intent(CurrentSessionActivity.this, ConnectingActivity.class);
        // The connecting screen receives the row's full JSON, so it sees whatever fields the last
        // queue response held.
        intent.putExtra("json", userQueue.get(position).toString());

        startActivity(intent);
    }

    //  API CALL : Join with selected user
    void joinUser(int position) {

        //  HUD
        hud.show("Please wait...");

        //  params
        JSONObject params = new JSONObject();

        //  User
        User user = new User().sharedUser(getApplicationContext());

        try {
            params.put("user", user.userId);
            params.put("session_id", user.sessionId);
            params.put("device_id", HelperMethod.getAndroidId(getApplicationContext()));
            params.put("app_id", Constants.APP_ID);

            params.put("live_id", liveId);
            // The queue id is the only row field in the body; session and user come from the
            // stored user.
            params.put("queue_id", userQueue.get(position).getInt("queue_id"));
        } catch (JSONException je) {
            je.printStackTrace();
        }

        API.joinCall(CurrentSessionActivity.this, params, (response, anError) -> {

            //  Dismiss
            hud.dismiss();

            //  Response
            if (response != null) {
                JSONObject resp = (JSONObject) response;

                try {
                    if (resp.getString("response").equalsIgnoreCase("Success")) {

                        //  Take to Call Screen
                        Intent intent = new Intent(CurrentSessionActivity.this, VideoCallActivity.class);
                        // The call screen gets the channel, numeric broadcast uid, token, both
                        // chat keys, the session id and the row's queue and user ids; the row is
                        // looked up by position when the response arrives.
                        intent.putExtra("channel", resp.getString("channel_name"));
                        intent.putExtra("uid", Integer.valueOf(resp.getInt("broadcast_uid")));
                        intent.putExtra("token", resp.getString("broadcast_token"));
                        intent.putExtra("chatSubKey", resp.getString("chat_subcribe_key"));
                        intent.putExtra("chatPubKey", resp.getString("chat_publish_key"));
                        intent.putExtra("live_id", liveId);
                        intent.putExtra("queue_id", userQueue.get(position).getInt("queue_id"));
                        intent.putExtra("userId", userQueue.get(position).getInt("user_id"));
                        intent.putExtra("eGeneralUid", Integer.valueOf(resp.getInt("egeneral_user_uid")));

                        startActivity(intent);

                    } else {
                        HelperMethod.showGeneralAlert("Attention!", resp.getString("response"), this);
                    }

                } catch (JSONException je) {
                    je.printStackTrace();
                }

            }
        });
    }

    //  API CALL : Move user's position in queue
    void moveUser(int position) {

        // Only reads the row and opens the move dialog; the request is sent from the dialog.
        JSONObject userData = userQueue.get(position);

        showUpdatePositionAlert(userData);
    }

    void showUpdatePositionAlert(JSONObject userData) {

        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle("Are you sure want to move User's position in queue?");
        builder1.setMessage(null);
        builder1.setCancelable(false);

        // Options map to 1, 2, 5 and 10 steps down, and -1 for "move to last". "Cancel", index 5,
        // matches no case and sends nothing.
        builder1.setItems(new CharSequence[]{
                        "Move 1 down",
                        "Move 2 down",
                        "Move 5 down",
                        "Move 10 down",
                        "Move to last",
                        "Cancel"}
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {

                            case 0:
                                updateQueuePosition(1, userData);
                                break;

                            case 1:
                                updateQueuePosition(2, userData);
                                break;

                            case 2:
                                updateQueuePosition(5, userData);
                                break;

                            case 3:
                                updateQueuePosition(10, userData);
                                break;

                            case 4:
                                updateQueuePosition(-1, userData);
                                break;
                        }
                    }
                });

        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    void updateQueuePosition(int steps, JSONObject userData) {

        //  HUD
        hud.show("Please wait...");

        //  params
        JSONObject params = new JSONObject();

        //  User
        User user = new User().sharedUser(getApplicationContext());

        try {
            params.put("user", user.userId);
            params.put("session_id", user.sessionId);
            params.put("app_id", Constants.APP_ID);
            params.put("device_id", HelperMethod.getAndroidId(this));
            params.put("queue_id", userData.getInt("queue_id"));
            params.put("live_id", userData.getInt("live_id"));
            params.put("user_id", userData.getInt("user_id"));
            params.put("steps", steps);

        } catch (JSONException je) {
            je.printStackTrace();
        }

        API.updateQueuePosition(CurrentSessionActivity.this, params, (response, anError) -> {
            //  dismiss
            hud.dismiss();

            //  Response
            if (response != null) {
                JSONObject resp = (JSONObject) response;

                try {

                    // respCode 1 means the move succeeded. The queue reloads from offset 0 whether
                    // or not it did.
                    if (resp.getInt("respCode") == 1) {
                        HelperMethod.showToast("User's position moved successfully", getApplicationContext());
                    } else {
                        HelperMethod.showGeneralAlert("Attention!", resp.getString("response"), this);
                    }

                    //  reload
                    startToken = 0;
                    getUserQueue();

                } catch (JSONException je) {
                    je.printStackTrace();
                }

            }
        });
    }

    //  API CALL : Update queue status
    void updateQueueStatus(int position, String state) {

        //  HUD
        hud.show("Please wait...");

        //  params
        JSONObject params = new JSONObject();

        //  User
        User user = new User().sharedUser(getApplicationContext());

        try {
            params.put("user", user.userId);
            params.put("session_id", user.sessionId);
            params.put("app_id", Constants.APP_ID);
            params.put("device_id", HelperMethod.getAndroidId(this));

            // The status sent is the action string itself, for example "connecting", "removed",
            // "end", "joined" or "call_phone".
            params.put("queue_id", userQueue.get(position).getInt("queue_id"));
            params.put("live_id", liveId);
            params.put("status", state);

        } catch (JSONException je) {
            je.printStackTrace();
        }

        API.updateQueueStatus(CurrentSessionActivity.this, params, (response, anError) -> {

            //  dismiss
            hud.dismiss();

            //  Response
            if (response != null) {
                JSONObject resp = (JSONObject) response;

                try {

                    if (resp.getInt("respCode") == 1) {

                        // After a successful update, "call_phone" dials the row's number,
                        // "connecting" opens the connecting screen and any other status toasts the
                        // server message.
                        if (state.equalsIgnoreCase("call_phone")) {

                            // A code stored without "+" gets one, so "44" and "+44" both dial
                            // "tel:+44" followed by the number.
                            String isdCode = userQueue.get(position).getString("mobile_isd");
                            if (!isdCode.contains("+")) {
                                isdCode = "+" + isdCode;
                            }

                            String phone = userQueue.get(position).getString("mobile_number");

                            // ACTION_CALL dials at once and needs the CALL_PHONE permission that
                            // onCreate requests. Without it startActivity throws
                            // SecurityException, and the permission is asked for again.
                            Intent intent = new Intent(Intent.ACTION_CALL);
                            intent.setData(Uri.parse("tel:" + isdCode + phone));
                            try {
                                startActivity(intent);
                            } catch (SecurityException se) {
                                isCallPermissionGranted();
                            }

                        } else if (state.equalsIgnoreCase("connecting")) {
                            // connect, take to connecting screen
                            connectUser(position);
                        } else {
                            HelperMethod.showToast(resp.getString("response"), getApplicationContext());
                        }
                    }  else if (resp.getInt("respCode") == -3) {
                        //  Not Connect
                        showBuyPackageAlert(resp.getString("response"), 5051);
                    } else if (resp.getInt("respCode") == -4) {

                        // respCode -4 means dues are pending: amount and currency fall back to 0.0
                        // and "INR" when absent, and the alert opens payment with request code
                        // 5055; -3 above opens plans with 5051.
                        double clear_due_amount = 0.0;
                        if (resp.has("amount")) clear_due_amount = resp.getDouble("amount");

                        String currency = "INR";
                        if (resp.has("currency")) currency = resp.getString("currency");
                        //  Pending due
                        showClearDueAlert(resp.getString("response"), clear_due_amount, currency, 5055);
                    } else {
                        HelperMethod.showGeneralAlert("Attention!", resp.getString("response"), this);
                    }


                    //  reload
                    startToken = 0;
                    // The queue reloads from offset 0 after every response code, including
                    // failures.
                    getUserQueue();

                } catch (JSONException je) {
                    je.printStackTrace();
                }

            }
        });
    }

    //  API CALL : Call with phone
    void updateQueueStatus_share_number(int position, String state, String name) {

        //  HUD
        hud.show("Please wait...");

        //  params
        JSONObject params = new JSONObject();

        //  User
        User user = new User().sharedUser(getApplicationContext());

        // Same request as updateQueueStatus; only the "call_phone" success path differs, showing
        // the number instead of dialing it.
        try {
            params.put("user", user.userId);
            params.put("session_id", user.sessionId);
            params.put("app_id", Constants.APP_ID);
            params.put("device_id", HelperMethod.getAndroidId(this));

            params.put("queue_id", userQueue.get(position).getInt("queue_id"));
            params.put("live_id", liveId);
            params.put("status", state);

        } catch (JSONException je) {
            je.printStackTrace();
        }

        API.updateQueueStatus(CurrentSessionActivity.this, params, (response, anError) -> {

            //  dismiss
            hud.dismiss();

            //  Response
            if (response != null) {
                JSONObject resp = (JSONObject) response;

                try {

                    if (resp.getInt("respCode") == 1) {

                        if (state.equalsIgnoreCase("call_phone")) {
                            String isdCode = userQueue.get(position).getString("mobile_isd");
                            if (!isdCode.contains("+")) {
                                isdCode = "+" + isdCode;
                            }
                            String phone = userQueue.get(position).getString("mobile_number");

                            try{
                                // Shows the name and number dialog so the user can read or copy
                                // the number.
                                showNumberAlert(userQueue.get(position));
                            } catch (Exception e){
                                e.printStackTrace();
                            }

                        } else if (state.equalsIgnoreCase("connecting")) {
                            // connect, take to connecting screen
                            connectUser(position);
                        } else {
                            HelperMethod.showToast(resp.getString("response"), getApplicationContext());
                        }
                    }  else if (resp.getInt("respCode") == -3) {
                        //  Not Connect
                        showBuyPackageAlert(resp.getString("response"), 5051);
                    } else if (resp.getInt("respCode") == -4) {

                        double clear_due_amount = 0.0;
                        if (resp.has("amount")) clear_due_amount = resp.getDouble("amount");

                        String currency = "INR";
                        if (resp.has("currency")) currency = resp.getString("currency");

                        //  Pending due
                        showClearDueAlert(resp.getString("response"), clear_due_amount, currency, 5055);
                    } else {
                        HelperMethod.showGeneralAlert("Attention!", resp.getString("response"), this);
                    }


                    //  reload
                    startToken = 0;
                    getUserQueue();

                } catch (JSONException je) {
                    je.printStackTrace();
                }

            }
        });
    }

    //  Candidate number
    void showNumberAlert(JSONObject queue){
        try {
            String name = queue.getString("name");
            String phone = queue.getString("mobile_number");

            String isdCode = "";
            if (queue.has("mobile_isd")){
                isdCode = queue.getString("mobile_isd");
            }
            // Without "mobile_isd" the code is just "+", so the message shows "+ " before the
            // number.
            if (!isdCode.contains("+")) {isdCode = "+" + isdCode;}

            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            alert.setTitle("Candidate Info");
            String message = "Name : " + name + "\nMobile : " + isdCode + " " + phone;
            alert.setMessage(message);
            alert.setCancelable(true);

            alert.setPositiveButton("OK", null);
            // Copy puts the whole message, name line included, on the clipboard, then toasts and
            // vibrates for 25 ms.
            alert.setNegativeButton("Copy Number", (dialog, whichButton) -> {
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("text", message);
                clipboardManager.setPrimaryClip(clipData);

                HelperMethod.showToast("Copied", mContext);

                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(25);
            });

            AlertDialog dialog = alert.create();
            dialog.show();

            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorLogoRed));
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorLogoRed));

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    //  Buy Package
    void showBuyPackageAlert(String message, int REQUEST_CODE){
        //  Buy Package
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Attention!");
        alert.setMessage(message);
        alert.setCancelable(true);

        alert.setPositiveButton("Clear Due", (dialog, whichButton) -> {
            // The request code given by the caller, 5051 from the queue status calls, is passed to
            // startActivityForResult.
            startActivityForResult(new Intent(this, PlansActivity.class), REQUEST_CODE);
        });

        alert.create().show();
    }

    //  Pending Due
    void showClearDueAlert(String message, double amount, String currency, int REQUEST_CODE){
        //  Pending Due
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Attention!");
        alert.setMessage(message);
        alert.setCancelable(true);

        // Pay forwards the amount, the currency and payment_type "clear_dues" to the payment
        // screen, with the caller's request code.
        alert.setPositiveButton("Pay", (dialog, whichButton) -> {
            Intent intent = new Intent(this, ClearDueActivity.class);
            intent.putExtra("amount", amount);
            intent.putExtra("currency", currency);
            intent.putExtra("payment_type", "clear_dues");
            startActivityForResult(intent, REQUEST_CODE);
        });

        alert.create().show();
    }

    //  Park user
    void parkButtonPressed(int position) {
        try {
            Intent intent = new Intent(this, ParkDialogActivity.class);

            intent.putExtra("liveId", liveId);
            // The park screen needs the session, queue id, user id and name; a row missing any of
            // them throws, and nothing opens.
            intent.putExtra("queueId", userQueue.get(position).getInt("queue_id"));
            intent.putExtra("userId", userQueue.get(position).getInt("user_id"));
            intent.putExtra("userName", userQueue.get(position).getString("name"));

            startActivity(intent);

        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    //  Ask for document
    void askDocPressed(int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Request Documents");

        // Set up the input
        final View viewInflated = getLayoutInflater().inflate(R.layout.edittext, null);
        builder.setView(viewInflated);
        builder.setCancelable(false);

        builder.setPositiveButton("Request", (dialog, which) -> {
            EditText input = viewInflated.findViewById(R.id.editText);
            // The typed notes, which may be empty, are sent with the row position to askDocument.
            askDocument(input.getText().toString(), position);
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> {
            dialog.dismiss();
        });
        builder.create().show();
    }

    //  Action listener : Normal
    void onButtonPressed(int position, String action, JSONObject queue) {

        try {

            String name = queue.getString("name");

            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            alert.setTitle("Alert!");
            String message = "";

            // The message depends on the action. OK sends "join" to joinUser and every other
            // action to updateQueueStatus as the new status, for example "removed" or
            // "connecting".
            if ("call_phone".equalsIgnoreCase(action)) {
                message = "Call using phone to " + name + "?";
            } else if ("connecting".equalsIgnoreCase(action)) {
                message = "Start Video Call with " + name + "?";
            } else if ("join".equalsIgnoreCase(action)) {
                message = "You want to join this call with " + name + "?";
            } else if ("end".equalsIgnoreCase(action)) {
                message = "Mark (" + name + ") complete? (It will move candidate to completed section.)";
            } else if ("removed".equalsIgnoreCase(action)) {
                message = "You want to remove this candidate - " + name + " from queue? ";
            }

            alert.setMessage(message);
            alert.setCancelable(true);

            alert.setPositiveButton("OK", (dialog, whichButton) -> {
                if ("join".equalsIgnoreCase(action)) {
                    joinUser(position);
                } else {
                    updateQueueStatus(position, action);
                }
            });
            alert.setNegativeButton("Cancel", null);

            AlertDialog dialog = alert.create();
            dialog.show();

            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorLogoRed));
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorLogoYellow));

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //  Action listener : Phone call
    void onPhoneCallPressed(int position, String action, JSONObject queue) {

        try {

            String name = queue.getString("name");
            queue.getString("mobile_number");

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle("Alert!");
            String message = "";

            if ("call_phone".equalsIgnoreCase(action)) {
                message = "Call using phone to " + name + " ?";
            }


            builder.setMessage(message);
            builder.setCancelable(true);

            // Call dials through updateQueueStatus; Show Number uses the variant that displays the
            // number instead of dialing.
            builder.setPositiveButton("Call", (dialog, whichButton) -> {

                updateQueueStatus(position, action);
            });

            builder.setNegativeButton("Show Number", (dialogInterface, i) -> {
                updateQueueStatus_share_number(position, action, name);
            });

            builder.setNeutralButton("Cancel", null);

            AlertDialog dialog = builder.create();
            dialog.show();

            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorLogoRed));
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorLogoRed));
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(getResources().getColor(R.color.colorLogoYellow));

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    //  Block user
    void blockButtonPressed(int position) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Are you sure want to block user?");
        builder.setMessage(null);
        builder.setCancelable(false);

        builder.setItems(new CharSequence[]
                        {"Block for 1 month",
                                "Block for 2 month",
                                "Block for 3 month",
                                "Block for 6 month",
                                "Block for 1 year",
                                "Cancel"}
                , (dialog, which) -> {
                    try {

                        int queueId = userQueue.get(position).getInt("queue_id");
                        int userId = userQueue.get(position).getInt("user_id");

                        // Menu indexes map to 30, 60, 90, 180 and 365 days; "Cancel", index 5,
                        // matches no case.
                        switch (which) {
                            case 0:
                                blockUser(30, queueId, userId);

                                break;
                            case 1:
                                blockUser(60, queueId, userId);

                                break;
                            case 2:
                                blockUser(90, queueId, userId);

                                break;
                            case 3:
                                blockUser(180, queueId, userId);

                                break;
                            case 4:
                                blockUser(365, queueId, userId);

                                break;

                        }
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }

                });

        AlertDialog dialog = builder.create();
        dialog.show();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorLogoRed));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorLogoYellow));
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(getResources().getColor(R.color.colorDarkGrey));
    }

    //  API CALL : Block User
    void blockUser(int block_days, int queueId, int userId) {

        //  HUD
        hud.show("Please wait...");

        //  params
        JSONObject params = new JSONObject();

        //  User
        try {
            User user = new User().sharedUser(getApplicationContext());

            params.put("user", user.userId);
            params.put("session_id", user.sessionId);
            params.put("device_id", HelperMethod.getAndroidId(this));
            params.put("app_id", Constants.APP_ID);

            params.put("parked_user_id", userId);
            params.put("live_id", liveId);
            params.put("queue_id", queueId);
            params.put("internal_rating", 0.0);
            // Blocking goes through the park endpoint with status "blocked", rating 0.0, comments
            // "NA", inform_user false and the chosen block_days.
            params.put("status", "blocked");
            params.put("comments", "NA");
            params.put("inform_user", false);
            params.put("block_days", block_days);

        } catch (JSONException je) {
            je.printStackTrace();
        }

        API.parkUser(this, params, (response, anError) -> {
            //  dismiss
            hud.dismiss();

            //  Response
            if (response != null) {
                JSONObject resp = (JSONObject) response;

                try {

                    // The server message is shown whatever result it reports, and the queue is not
                    // reloaded.
                    HelperMethod.showGeneralAlert("Attention!", resp.getString("response"), this);

                } catch (JSONException je) {
                    je.printStackTrace();
                }

            }
        });
    }

    @SuppressLint({"RestrictedApi", "WrongConstant"})
    public void blinkRefreshButton() {

        //  Blink joined card white -> yellow -> white
        ObjectAnimator colorAnim = ObjectAnimator.ofInt(joinedCard, "cardBackgroundColor", 0xFFFFFFFF, 0xFFFFFF00, 0xFFFFFFFF);
        // With a repeat count of 0 the animation plays once over 2000 ms; ArgbEvaluator blends
        // each colour channel, so the card fades through in-between shades instead of jumping.
        colorAnim.setDuration(2000);
        colorAnim.setEvaluator(new ArgbEvaluator());
        colorAnim.setRepeatMode(ValueAnimator.REVERSE);
        colorAnim.setRepeatCount(0);
        colorAnim.start();
    }

    public void callStarted(String sessionId, String queueId, String connectedBy) {

        // Call notices are ignored unless the signed-in user is a participant; a notice for
        // another session is also ignored after its ids are parsed.
        if (!checkIfUserIsJoined()) {return;}

        int sessId = Integer.parseInt(sessionId);
        int qId = Integer.parseInt(queueId);

        if (sessId == liveId) {
            int position = -1;

            try {

                for (int i = 0; i < userQueue.size(); i++) {
                    // Looks up the loaded row whose queue_id matches; a row not yet paged in is
                    // not updated.
                    if (userQueue.get(i).getInt("queue_id") == qId) {
                        position = i;
                        break;
                    }
                }

                if (position >= 0) {
                    //  Found position, reload that cell
                    userQueue.get(position).put("connected_by_user_name", connectedBy);

                    // The name is written into the row JSON first, so later full rebinds of that
                    // row keep it.
                    updateCellAtIndex(position);
                }
                return;

            } catch (JSONException je) {
                je.printStackTrace();
            }

        }

    }

    //  Update Cell at index
    void updateCellAtIndex(int position) {

        // The child index is relative to the first visible row: position 7 with first visible row
        // 5 gives child 2. A row off screen gives null and is skipped, since its next bind reads
        // the updated userQueue.
        View v = listView.getChildAt(position - listView.getFirstVisiblePosition());

        //  Cell is not visible
        if (v == null) {
            return;
        }

        // Rebinds the whole row first; the buttons below are then set by status alone, without the
        // joined check used in getView.
        v = adapter.getView(position, v, listView);

        ImageView joinButton = v.findViewById(R.id.joinButton);
        ImageView callButton = v.findViewById(R.id.callButton);
        ImageView joinCallButton = v.findViewById(R.id.joinCallButton);
        TextView callStatsTextView = v.findViewById(R.id.callStatsTextView);

        try {

            JSONObject queue = userQueue.get(position);

            // For example, 2 tries, 1 call and a connected name give "Tries : 2 Calls : 1 Call By
            // : <name>"; missing counts leave their number blank.
            String callsTextToBeAppended = "Tries : ";

            if (queue.has("number_of_tries")){
                callsTextToBeAppended = "Tries : " + queue.getInt("number_of_tries");
            }

            if (queue.has("number_of_calls")){
                callsTextToBeAppended = callsTextToBeAppended + " Calls : " + queue.getInt("number_of_calls");
            } else {
                callsTextToBeAppended = callsTextToBeAppended + " Calls : ";
            }

            String status = queue.getString("status");

            if (status.equalsIgnoreCase("start") ||
                    status.equalsIgnoreCase("connecting")) {
                joinButton.setVisibility(View.VISIBLE);
                joinCallButton.setVisibility(View.VISIBLE);

                callButton.setVisibility(View.INVISIBLE);

            } else {
                joinButton.setVisibility(View.INVISIBLE);
                joinCallButton.setVisibility(View.INVISIBLE);

                callButton.setVisibility(View.VISIBLE);
            }

            String connectedBy = "";

            if (queue.has("connected_by_user_name")){
                if (HelperMethod.isNull(queue, "connected_by_user_name")){
                    connectedBy = queue.getString("connected_by_user_name");
                }
            }

            if (connectedBy.length() > 0){
                String callBy = " Call By : " + connectedBy;
                callStatsTextView.setText(callsTextToBeAppended + callBy);
            } else {
                callStatsTextView.setText(callsTextToBeAppended);
            }

        } catch (JSONException je) {
            je.printStackTrace();
        }

    }

    /***********************************************************************************************/
    /** PERMISSION                                                                                 */
    /***********************************************************************************************/

    public boolean isCallPermissionGranted() {
        // From API 23 the grant is checked at run time and requested with request code 1 when
        // missing; below 23 it is granted at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                Log.v("", "Permission is granted");
                return true;
            } else {

                Log.v("", "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 1);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.v("", "Permission is granted");
            return true;
        }
    }

    //  API CALL : Standard Comments : Status
    void getStandardComments() {

        API.getStandardComment(CurrentSessionActivity.this, "park_status", (response, anError) -> {
            //  Response
            if (response != null) {
                JSONObject resp = (JSONObject) response;

                try {
                    if (resp.getString("response").equalsIgnoreCase("Success")) {

                        statusList.clear();
                        // statusList is cleared only on success, so after a failed response it
                        // still holds statuses from an earlier load.
                        JSONArray comments = resp.getJSONArray("standard_comment_status");

                        for (int i = 0; i < comments.length(); i++) {
                            JSONObject comment = comments.getJSONObject(i);
                            statusList.add(comment.getString("value"));
                        }

                    } else {
                        HelperMethod.showGeneralAlert("Attention!", resp.getString("response"), this);
                    }

                    //  Export
                    if (statusList.size() > 0){
                        // The export covers every loaded status with email "NA", and runs only
                        // when at least one status is present.
                        exportParkedUsers(HelperMethod.convertArrayToString(statusList), "NA");
                    }

                } catch (JSONException je) {
                    je.printStackTrace();
                }

            }
        });
    }

    //  Email Alert
    public void showAlertDialogButtonClicked() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Enter email to export data");

        // Set up the input
        final View viewInflated = getLayoutInflater().inflate(R.layout.email_edittext, null);
        builder.setView(viewInflated);
        builder.setCancelable(false);
        builder.setPositiveButton("Export", (dialog, which) -> {

            EditText emailInput = viewInflated.findViewById(R.id.editTextEmail);
            String email = emailInput.getText().toString();

            // Only input matching the platform's email pattern triggers an export of all loaded
            // statuses to that address; other input marks the field "Invalid".
            if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                // API CALL : Mail generation
                exportParkedUsers(HelperMethod.convertArrayToString(statusList), email);
            } else {
                emailInput.setError("Invalid");
            }
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> {
            dialog.dismiss();
        });
        builder.create().show();
    }

    //  API CALL : Export Parked User
    void exportParkedUsers(String status, String email) {

        //  HUD
        hud.show("Please wait...");

        //  params
        JSONObject params = new JSONObject();

        //  User
        User user = new User().sharedUser(getApplicationContext());

        try {
            params.put("user", user.userId);
            params.put("session_id", user.sessionId);
            params.put("live_id", liveId);
            params.put("status", status);
            params.put("email", email);

            //  collect selected filter
            if (selectedFilter.size() > 0) {
                // The export carries the participant filter but not the park status filter or the
                // current segment.
                params.put("for_user", HelperMethod.convertArrayToString(selectedFilter));
            } else {
                params.put("for_user", "");
            }

        } catch (JSONException je) {
            je.printStackTrace();
        }

        API.exportParkedUsers(CurrentSessionActivity.this, params, (response, anError) -> {
            //  dismiss
            hud.dismiss();

            //  Response
            if (response != null) {
                JSONObject resp = (JSONObject) response;

                try {

                    if (resp.getInt("respCode") == 1) {
                        //  Success
                        HelperMethod.showGeneralAlert("Success!", resp.getString("response"), this);
                    } else {
                        HelperMethod.showGeneralAlert("Attention!", resp.getString("response"), this);
                    }

                } catch (JSONException je) {
                    je.printStackTrace();
                }

            }
        });
    }

    //  API CALL : Ask For Document
    private void askDocument(String notes, int position) {

        // Connectivity is checked before anything else; when offline only a warning is shown and
        // no request is made.
        if (HelperMethod.isInternetConnected(mContext)) {

            //  HUD
            hud.show("please wait...");

            //  params
            JSONObject params = new JSONObject();

            //  User
            try {

                User user = new User().sharedUser(getApplicationContext());

                params.put("user", user.userId);
                params.put("session_id", user.sessionId);
                params.put("device_id", HelperMethod.getAndroidId(getApplicationContext()));
                params.put("app_id", Constants.APP_ID);

                params.put("live_id", liveId);
                params.put("queue_id", userQueue.get(position).getInt("queue_id"));
                params.put("document_ask_comments", notes);

            } catch (JSONException je) {
                je.printStackTrace();
            }

            API.askDocument(this, params, new OnResult() {
                @Override
                public void onResult(Object response, ANError anError) {
                    //  HUD dismiss
                    hud.dismiss();

                    //  Response
                    if (response != null) {
                        //  JSON
                        JSONObject resp = (JSONObject) response;

                        try {
                            if (resp.getInt("respCode") == 1) {
                                HelperMethod.showGeneralAlert("Success!", resp.getString("response"), mContext);
                                // The reload keeps the current startToken, unlike the other
                                // reloads in this class, which reset it to 0.
                                getUserQueue();
                            } else {
                                HelperMethod.showGeneralAlert("Failed!", resp.getString("response"), mContext);
                            }
                        } catch (JSONException je) {
                            je.printStackTrace();
                        }

                    }
                }
            });

        } else {
            HelperMethod.showGeneralAlert("Warning!", "No internet connection.", this);
        }
    }

    /***********************************************************************************************/
    /** TABLE VIEW                                                                                 */
    /***********************************************************************************************/

    //  Table View Delegates
    BaseAdapter adapter = new BaseAdapter() {

        @Override
        public int getCount() {
            // The list reads userQueue directly, so its size alone drives the row count.
            return userQueue.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are read straight from userQueue, so getItem and getItemId return placeholders.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                //  Table cell
                LayoutInflater inflater = getLayoutInflater();
                // Recycled rows keep the visibility and tags set by their previous bind, so every
                // branch below sets the views it depends on.
                convertView = inflater.inflate(R.layout.cell_queue, null);
            }

            // setting the ID and text for every items in the list
            TextView nameTextView = convertView.findViewById(R.id.name);
            RoundedImageView imageView = convertView.findViewById(R.id.imageView);
            TextView skillsTextView = convertView.findViewById(R.id.skills);
            TextView expDegTextView = convertView.findViewById(R.id.expDegree);
            CardView scoreCard = convertView.findViewById(R.id.matchScore);

            //  set Tags
            ImageView connectButton = convertView.findViewById(R.id.connectButton);
            // Each button is tagged with its position so a click reads the row index from the tag;
            // the JSON passed with it comes from the position captured when the row was bound.
            connectButton.setTag(position);
            ImageView joinButton = convertView.findViewById(R.id.joinButton);
            joinButton.setTag(position);
            ImageView resetButton = convertView.findViewById(R.id.resetButton);
            resetButton.setTag(position);
            TextView completeButton = convertView.findViewById(R.id.completeButton);
            completeButton.setTag(position);
            TextView parkButton = convertView.findViewById(R.id.parkButton);
            parkButton.setTag(position);
            TextView askDocButton = convertView.findViewById(R.id.askDocButton);
            askDocButton.setTag(position);
            ImageView recallButton = convertView.findViewById(R.id.recallButton);
            recallButton.setTag(position);
            ImageView removeButton = convertView.findViewById(R.id.removeButton);
            removeButton.setTag(position);
            ImageView moveButton = convertView.findViewById(R.id.moveButton);
            moveButton.setTag(position);
            ImageView callButton = convertView.findViewById(R.id.callButton);
            callButton.setTag(position);
            ImageView joinCallButton = convertView.findViewById(R.id.joinCallButton);
            joinCallButton.setTag(position);
            TextView blockButton = convertView.findViewById(R.id.blockButton);
            blockButton.setTag(position);
            TextView callStatsTextView = convertView.findViewById(R.id.callStatsTextView);
            callStatsTextView.setTag(position);
            TextView reqDocTextView = convertView.findViewById(R.id.reqDocTextView);
            reqDocTextView.setTag(position);

            LinearLayout updateParkStatus = convertView.findViewById(R.id.updateParkStatus);
            TextView parkStatus = convertView.findViewById(R.id.parkStatus);
            TextView parkBy = convertView.findViewById(R.id.parkBy);

            parkStatus.setTag(position);
            parkBy.setTag(position);

            // Tapping the park status opens the picker with the label's current text preselected.
            parkStatus.setOnClickListener(view -> {
                TextView parkTV = view.findViewById(R.id.parkStatus);
                updateStatusPressed((Integer) view.getTag(), parkTV.getText().toString());
            });

            ImageView checkHistory = convertView.findViewById(R.id.checkHistory);
            checkHistory.setTag(position);
            checkHistory.setOnClickListener(view -> {
                // The history request reads live, queue and park ids from the tagged row.
                showParkedUserHistory((Integer) view.getTag());
            });

            //  CLick Listener
            connectButton.setOnClickListener(view -> {
                onButtonPressed((Integer) view.getTag(), "connecting", userQueue.get(position));
            });

            joinButton.setOnClickListener(view -> {
                onButtonPressed((Integer) view.getTag(), "join", userQueue.get(position));
            });

            joinCallButton.setOnClickListener(view -> {
                onButtonPressed((Integer) view.getTag(), "join", userQueue.get(position));
            });

            callButton.setOnClickListener(view -> {
                onPhoneCallPressed((Integer) view.getTag(), "call_phone", userQueue.get(position));
            });

            completeButton.setOnClickListener(view -> {
                // The complete button opens the same park dialog as the park button.
                parkButtonPressed((Integer) view.getTag());
            });

            removeButton.setOnClickListener(view -> {
                onButtonPressed((Integer) view.getTag(), "removed", userQueue.get(position));
            });

            resetButton.setOnClickListener(view -> {
                // Reset sends status "joined" straight away, without a confirmation dialog.
                updateQueueStatus((Integer) view.getTag(), "joined");
            });

            parkButton.setOnClickListener(view -> {
                parkButtonPressed((Integer) view.getTag());
            });

            askDocButton.setOnClickListener(view -> {
                askDocPressed((Integer) view.getTag());
            });

            moveButton.setOnClickListener(view -> {
                moveUser((Integer) view.getTag());
            });

            blockButton.setOnClickListener(view -> {
                blockButtonPressed((Integer) view.getTag());
            });

            // A row without the key is treated as not parked.
            boolean is_parked = false;

            try {

                JSONObject json = userQueue.get(position);

                if (json.has("is_parked")){
                    is_parked = json.getBoolean("is_parked");
                }

                String name = json.getString("name");
                // Names longer than 22 characters keep their first 22 characters plus "...", and
                // the queue id follows, for example "<first 22>... (57) ".
                if (name.length() > 22) {
                    name = name.substring(0, 22) + "...";
                }

                if (json.has("queue_id")){
                    nameTextView.setText(name + " (" + json.getInt("queue_id") + ") ");
                } else {
                    nameTextView.setText(name);
                }

                // Builds "Tries : 3 Calls : 1"; a missing count leaves its number blank, as in
                // "Tries :  Calls : ".
                String callsInfo = "Tries : ";

                if (json.has("number_of_tries")){
                    callsInfo = "Tries : " + json.getInt("number_of_tries");
                }

                if (json.has("number_of_calls")){
                    callsInfo = callsInfo + " Calls : " + json.getInt("number_of_calls");
                } else {
                    callsInfo = callsInfo + " Calls : ";
                }

                if (is_parked){
                    // Parked rows show the ask-document button, green by default and switched to
                    // yellow once a requester name is known.
                    askDocButton.setVisibility(View.VISIBLE);

                    askDocButton.setBackgroundResource(R.drawable.button_bg_round_green);

                    // Document details appear only when the request flag is present and passes
                    // HelperMethod.isNull; the requester name is cut to 10 characters.
                    if (json.has("is_document_requested") && HelperMethod.isNull(json, "is_document_requested")){

                        String docRequestByName = "";

                        if (json.has("document_request_by_name") && HelperMethod.isNull(json, "document_request_by_name")){
                            docRequestByName = json.getString("document_request_by_name");
                        }

                        if (docRequestByName.length() > 0){
                            if (docRequestByName.length() > 10){
                                docRequestByName = docRequestByName.substring(0, 10);
                            }
                        }

                        boolean document_uploaded = false;
                        String document_uploaded_str = "No";

                        if (json.has("document_uploaded")){
                            document_uploaded = json.getBoolean("document_uploaded");
                        }

                        if (document_uploaded){
                            document_uploaded_str = "Yes";
                        }

                        if (docRequestByName.length() > 0){
                            reqDocTextView.setVisibility(View.VISIBLE);
                            reqDocTextView.setText("Doc Asked By : " + docRequestByName + " Doc Uploaded : " + document_uploaded_str);
                            askDocButton.setBackgroundResource(R.drawable.button_bg_round_yellow);
                        } else {
                            reqDocTextView.setText("Doc Asked By : ");
                            reqDocTextView.setVisibility(View.GONE);
                        }
                    }

                    // The park status and parked-by labels change only when both keys pass and the
                    // values are not blank; otherwise they keep their earlier text.
                    if (json.has("parked_user_status") && HelperMethod.isNull(json, "parked_user_status") &&
                    json.has("parked_by_name") && HelperMethod.isNull(json, "parked_by_name")){
                        String parkedStatus = json.getString("parked_user_status").trim();
                        if (!parkedStatus.equals("")){
                            parkStatus.setText(parkedStatus);
                        }

                        String parked_by_name = json.getString("parked_by_name").trim();
                        if (!parked_by_name.equals("")){
                            parkBy.setText(parked_by_name);
                        }

                        updateParkStatus.setVisibility(View.VISIBLE);
                    }
                } else {
                    askDocButton.setVisibility(View.GONE);
                    updateParkStatus.setVisibility(View.GONE);
                }

                String connectedBy = "";

                if (json.has("connected_by_user_name")){
                    if (HelperMethod.isNull(json, "connected_by_user_name")){
                        connectedBy = json.getString("connected_by_user_name");
                    }
                }

                // The connecting user's name is cut to 10 characters and added in brackets to the
                // stats text.
                if (connectedBy.length() > 0){
                    if (connectedBy.length() > 10){
                        connectedBy = connectedBy.substring(0, 10);
                    }
                    callsInfo = callsInfo + " (" + connectedBy + ")";
                }

                // The stats text is written only when "assigned_to_name" exists, ending in "AT: "
                // and that name cut to 10 characters.
                if (json.has("assigned_to_name")){

                    String assigned_to_name = json.getString("assigned_to_name");

                    if (assigned_to_name.length() > 10){
                        assigned_to_name = assigned_to_name.substring(0, 10);
                    }

                    callStatsTextView.setText(callsInfo + " AT: " + assigned_to_name);
                }

                if (json.has("user_profile_pic_name")) {

                    // Glide loads the application's cloudFront prefix plus the file name, with a
                    // thumbnail at half size; when the check fails a default icon is shown, and
                    // without the key the image is left as it was.
                    if (HelperMethod.isNull(json, "user_profile_pic_name")){
                        //  Add profile picture
                        Glide
                                .with(getApplicationContext())
                                .load(myApp.cloudFront + json.getString("user_profile_pic_name"))
                                .thumbnail(0.5F)
                                .into(imageView);
                    } else {
                        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_200));
                    }
                }

                if (json.has("score")) {
                    int score = json.getInt("score");

                    // A score of 1 colours the card green; any other value colours it orange.
                    if (score == 1) {
                        scoreCard.setCardBackgroundColor(getResources().getColor(R.color.colorGreen));
                    } else {
                        scoreCard.setCardBackgroundColor(getResources().getColor(R.color.colorOrange));
                    }
                }

                if (json.has("not_matching_list")){
                    // The mismatch list is stored in the tags of both the score card and the name;
                    // "null" or "NA" leaves the tags as they were.
                    if (json.getString("not_matching_list") != null && !json.getString("not_matching_list").equalsIgnoreCase("null") && !json.getString("not_matching_list").equalsIgnoreCase("NA")){
                        String not_matching_list = json.getString("not_matching_list");
                        scoreCard.setTag(not_matching_list);
                        nameTextView.setTag(not_matching_list);
                    }
                }

                // A tap shows the mismatch dialog only when a tag has been set.
                scoreCard.setOnClickListener(view -> {
                    if (view.getTag() != null){
                        checkAndShowNotMatchingList(view.getTag().toString());
                    }
                });

                nameTextView.setOnClickListener(view -> {
                    if (view.getTag() != null){
                        checkAndShowNotMatchingList(view.getTag().toString());
                    }
                });

                // Skills are shown only when longer than one character and not "null", then cut to
                // 30 characters plus "...".
                if (json.has("skills") && !json.getString("skills").equalsIgnoreCase("null") && json.getString("skills").length() > 1) {
                    String skills = json.getString("skills");

                    if (skills.length() > 30) {
                        skills = skills.substring(0, 30) + "...";
                    }

                    skillsTextView.setText("Skills: " + skills);
                } else {
                    skillsTextView.setText("Skills: NA");
                }

                //  Exp & Notice Period
                String noticePeriodAndExperience = "Notice Period: NA";

                // -1 gives "NA", 0 gives "Immediate", and any other value, such as 45, gives
                // "Notice Period: 45 (days)".
                if (json.has("notice_period") && json.get("notice_period") != null) {
                    int np = json.getInt("notice_period");

                    if (np == -1) {
                        noticePeriodAndExperience = "Notice Period: NA";
                    } else if (np == 0) {
                        noticePeriodAndExperience = "Notice Period: Immediate";
                    } else {
                        noticePeriodAndExperience = "Notice Period: " + np + " (days)";
                    }
                }

                if (json.has("total_experience_year")) {
                    // noticePeriodAndExperience always holds the notice-period text at this point, so
                    // the separator is always added, for example "Notice Period: Immediate & Exp: 3 yrs".
                    if (noticePeriodAndExperience.length() > 0) {
                        noticePeriodAndExperience = noticePeriodAndExperience + " & ";
                    }

                    noticePeriodAndExperience = noticePeriodAndExperience + "Exp: " + json.getInt("total_experience_year") + " yrs";
                }

                expDegTextView.setText(noticePeriodAndExperience);

                //  Update Status & Show button
                String status = json.getString("status");
                json.getInt("queue_id");
                json.getInt("position");


                // Action buttons are offered only to a signed-in user who is a session
                // participant; everyone else gets all of them hidden.
                if (checkIfUserIsJoined()){
                    recallButton.setVisibility(View.GONE);


                    // Rows being called ("start" or "connecting") offer joining the call; all
                    // other rows offer connecting and a phone call instead.
                    if (status.equalsIgnoreCase("start") ||
                            status.equalsIgnoreCase("connecting")) {
                        joinButton.setVisibility(View.VISIBLE);
                        joinCallButton.setVisibility(View.VISIBLE);

                        //  hide
                        connectButton.setVisibility(View.INVISIBLE);
                        callButton.setVisibility(View.INVISIBLE);
                    } else {
                        joinButton.setVisibility(View.INVISIBLE);
                        joinCallButton.setVisibility(View.INVISIBLE);

                        connectButton.setVisibility(View.VISIBLE);
                        callButton.setVisibility(View.VISIBLE);
                    }

                    resetButton.setVisibility(View.VISIBLE);

                    // Parking is offered only for an ended row that is not already parked.
                    if (status.equalsIgnoreCase("end") && !is_parked) {
                        parkButton.setVisibility(View.VISIBLE);
                    } else {
                        parkButton.setVisibility(View.INVISIBLE);
                    }

                    boolean is_blocked = false;

                    if (json.has("is_blocked")){
                        is_blocked = json.getBoolean("is_blocked");
                    }

                    // Blocking is offered only for an ended row that is not already blocked.
                    if (is_blocked){
                        blockButton.setVisibility(View.INVISIBLE);
                    } else {
                        if (status.equalsIgnoreCase("end")) {
                            blockButton.setVisibility(View.VISIBLE);
                        } else {
                            blockButton.setVisibility(View.INVISIBLE);
                        }
                    }

                    completeButton.setVisibility(View.INVISIBLE);
                    removeButton.setVisibility(View.INVISIBLE);

                    //  Complete Button
                    if (
                            status.equalsIgnoreCase("start") ||
                                    status.equalsIgnoreCase("connecting") ||
                                    status.equalsIgnoreCase("joined") ||
                                    status.equalsIgnoreCase("tried")
                    ) {
                        // Complete and remove appear only for active rows: start, connecting,
                        // joined or tried.
                        completeButton.setVisibility(View.VISIBLE);
                        removeButton.setVisibility(View.VISIBLE);
                    }

                    // Moving is offered only on the first row, and only when it has tries or a
                    // connection; that row must carry "number_of_tries" and "connected_by".
                    moveButton.setVisibility(View.INVISIBLE);

                    //  Move only the first row
                    if (position == 0 && (json.getInt("number_of_tries") > 0 || json.getInt("connected_by") > 0)) {
                        moveButton.setVisibility(View.VISIBLE);
                    } else {
                        moveButton.setVisibility(View.GONE);
                    }

                    // Parked, try_exceeded and ended rows never offer moving, even on the first
                    // row.
                    if (is_parked || status.equalsIgnoreCase("try_exceeded") || status.equalsIgnoreCase("end")){
                        //  no action
                        moveButton.setVisibility(View.GONE);
                    }
                } else {
                    //  hide button
                    parkButton.setVisibility(View.INVISIBLE);
                    // Non-participants see every action button hidden.
                    recallButton.setVisibility(View.INVISIBLE);
                    blockButton.setVisibility(View.INVISIBLE);
                    completeButton.setVisibility(View.INVISIBLE);
                    connectButton.setVisibility(View.INVISIBLE);
                    joinButton.setVisibility(View.INVISIBLE);
                    joinCallButton.setVisibility(View.INVISIBLE);
                    removeButton.setVisibility(View.INVISIBLE);
                    moveButton.setVisibility(View.INVISIBLE);
                    callButton.setVisibility(View.INVISIBLE);
                    resetButton.setVisibility(View.INVISIBLE);
                }

            } catch (JSONException je) {
                // A missing required key stops the bind partway, leaving the views set so far plus
                // whatever the recycled row held.
                je.printStackTrace();
            }

            return convertView;
        }
    };

    //  Filter Custom Adapter
    List<String> selectedFilter = new ArrayList<>();
    /**
     * Participant picker cells; the check mark follows selectedFilter, which holds user ids as
     * strings.
     */
    BaseAdapter filterAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return participants.length();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {

            if (view == null) {
                LayoutInflater inflater = getLayoutInflater();
                view = inflater.inflate(R.layout.cell_isdpicker, null);
            }

            TextView textView = view.findViewById(R.id.textView);
            ImageView imageView = view.findViewById(R.id.imageView);

            try {
                JSONObject user = participants.getJSONObject(position);

                if (user.has("role_name")) {

                    String role_name = user.getString("role_name");

                    // "user" shows as "User", "team_lead" as "Team Lead", and "admin" or any other
                    // role as "Admin".
                    switch (role_name) {
                        case "user":
                            role_name = "User";
                            break;

                        case "team_lead":
                            role_name = "Team Lead";
                            break;

                        case "admin":
                        default:
                            role_name = "Admin";
                            break;

                    }
                    textView.setText(user.getString("name") + " (" + role_name + ")");

                } else {
                    textView.setText(user.getString("name"));
                }


                String userId = String.valueOf(participants.getJSONObject(position).getInt("user_id"));

                // The check mark is shown when this participant's id is in the current selection.
                if (selectedFilter.contains(userId)) {
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    imageView.setVisibility(View.INVISIBLE);
                }

            } catch (JSONException je) {
                je.printStackTrace();
            }

            return view;
        }
    };

    /**
     * Park status picker cells over statusListOld, with check marks for the statuses in
     * selectedFilterPark.
     */
    BaseAdapter statusAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return statusListOld.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {

            if (view == null) {
                LayoutInflater inflater = getLayoutInflater();
                view = inflater.inflate(R.layout.cell_isdpicker, null);
            }

            TextView textView = view.findViewById(R.id.textView);
            ImageView imageView = view.findViewById(R.id.imageView);
            textView.setText(statusListOld.get(position));

            if (selectedFilterPark.contains(statusListOld.get(position))){
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.INVISIBLE);
            }

            return view;
        }
    };

    /**
     * Orders rows by ascending "position"; if either row lacks it they compare as equal, and a
     * negative, zero or positive difference gives the order.
     */
    static class QueueIdComparator implements Comparator<JSONObject> {
        @Override
        public int compare(JSONObject b1, JSONObject b2) {

            int position1;
            int position2;
            try {
                position1 = b1.getInt("position");
                position2 = b2.getInt("position");
            } catch (JSONException e) {
                e.printStackTrace();
                return 0;
            }
            return (position1 - position2);

        }
    }

    /***********************************************************************************************/
    /** STATUS                                                                                     */
    /***********************************************************************************************/

    List<String> statusListOld = new ArrayList<>();
    /**
     * Restored in onResume, toggled in the park grid, and seeded with every status by
     * getStandardCommentsOld when nothing has been saved yet.
     */
    List<String> selectedFilterPark = new ArrayList<>();

    void getStandardCommentsOld() {

        API.getStandardComment(CurrentSessionActivity.this, "park_status", (response, anError) -> {
            //  Response
            if (response != null) {
                JSONObject resp = (JSONObject) response;

                try {
                    if (resp.getString("response").equalsIgnoreCase("Success")) {

                        statusListOld.clear();
                        JSONArray comments = resp.getJSONArray("standard_comment_status");

                        for (int i = 0; i < comments.length(); i++) {
                            JSONObject comment = comments.getJSONObject(i);
                            statusListOld.add(comment.getString("value"));
                        }

                        // With no saved entry and an empty selection, every loaded status is
                        // selected by default. The first queue request in onResume goes out before
                        // this response, so on a first run it carries an empty parked_user_status.
                        if (UserDefaults.get("parked_user_status", getApplicationContext(), null) == null &&
                        selectedFilterPark.size() == 0 && statusListOld.size() > 0){
                            selectedFilterPark.addAll(statusListOld);
                        }

                        statusAdapter.notifyDataSetChanged();
                    } else {
                        HelperMethod.showGeneralAlert("Attention!", resp.getString("response"), mContext);
                    }

                } catch (JSONException je) {
                    je.printStackTrace();
                }

            }
        });
    }

    void updateStatusPressed(int position, String currentStatus) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Update Park Status");

        CharSequence[] cs = statusListOld.toArray(new CharSequence[0]);

        // The AtomicInteger is a mutable holder that the dialog lambdas can share, because a
        // captured local variable must be effectively final.
        final AtomicInteger clickedIndex = new AtomicInteger();

        // Preselects the row's current status; if that text is not in the list, the first status
        // is selected.
        int index = statusListOld.indexOf(currentStatus);

        if (index != -1) {
            clickedIndex.set(index);
        } else {
            clickedIndex.set(0);
        }

        builder.setSingleChoiceItems(cs, clickedIndex.get(), (dialog, which) -> {

            clickedIndex.set(which);
        });

        builder.setPositiveButton("OK", (dialog, id) -> {

            updateStatus(position, statusListOld.get(clickedIndex.get()));

        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    void updateStatus(int position, String status){
        //  HUD
        hud.show("Please wait...");

        //  params
        JSONObject params = new JSONObject();

        //  User
        try {
            User user = new User().sharedUser(getApplicationContext());
            JSONObject userData = userQueue.get(position);

            params.put("user", user.userId);
            params.put("session_id", user.sessionId);
            params.put("app_id", Constants.APP_ID);

            params.put("live_id", userData.getInt("live_id"));
            params.put("queue_id", userData.getInt("queue_id"));
            // Like the history call, the ids come from the row itself, so the row must carry
            // live_id, queue_id and park_id.
            params.put("park_id", userData.getInt("park_id"));
            params.put("device_id", HelperMethod.getAndroidId(getApplicationContext()));
            params.put("status", status);

        } catch (JSONException je) {
            je.printStackTrace();
        }

        API.updateParkStatus(CurrentSessionActivity.this, params, (response, anError) -> {
            //  dismiss
            hud.dismiss();

            //  Response
            if (response != null) {
                JSONObject resp = (JSONObject) response;

                try {
                    if (resp.getString("response").equalsIgnoreCase("Success")) {
                        // A successful update reloads the queue from offset 0 so the row shows its
                        // new park status.
                        startToken = 0;
                        getUserQueue();
                    } else {
                        HelperMethod.showGeneralAlert("Attention!", resp.getString("response"), mContext);
                    }

                } catch (JSONException je) {
                    je.printStackTrace();
                }

            }
        });
    }

    void checkAndShowNotMatchingList(String notMatchingList){

        // A null or empty list returns without a dialog; otherwise the string is split with
        // convertStringToListR into one item per mismatch.
        if (notMatchingList == null || notMatchingList.length() <= 0){
            return;
        }

        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle("Profile And Job Description Mismatches");
        builder1.setItems(HelperMethod.convertStringToListR(notMatchingList).toArray(new CharSequence[0]), (dialog, which) -> {

        });

        builder1.setPositiveButton(
                "OK",
                (dialog, id) -> {

                });

        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

}
