/*
 * Runs the viewer side of a webinar: it joins a live video channel in the audience role, shows the
 * first remote video stream and a local preview, and runs a text chat and a paged participants
 * list as overlays. onCreate reads the channel, token, uids, broadcast id and chat keys from the
 * intent. It then builds the views, starts the video engine once permissions allow, subscribes to
 * the chat channel and loads its recent history, and fetches the first participants page. Chat
 * messages travel as strings of the form userId|sender|type|data and are parsed into Message
 * objects in messageList, which the chat adapter renders. Participants come from a server API in
 * pages tracked by startToken and limit. onDestroy releases both the video engine and the chat
 * client.
 */
package com.taltatro.instaconnect_doctor;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.androidnetworking.error.ANError;
import com.bumptech.glide.Glide;
import com.taltatro.instaconnect_doctor.API.API;
import com.taltatro.instaconnect_doctor.API.OnResult;
import com.taltatro.instaconnect_doctor.MyApplication.MyApplication;
import com.taltatro.instaconnect_doctor.Utility.Constants;
import com.taltatro.instaconnect_doctor.Utility.HUD;
import com.taltatro.instaconnect_doctor.Utility.HelperMethod;
import com.taltatro.instaconnect_doctor.Utility.Message;
import com.taltatro.instaconnect_doctor.Utility.StreamError;
import com.taltatro.instaconnect_doctor.Utility.User;
import com.makeramen.roundedimageview.RoundedImageView;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.enums.PNStatusCategory;
import com.pubnub.api.models.consumer.PNPublishResult;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.history.PNHistoryItemResult;
import com.pubnub.api.models.consumer.history.PNHistoryResult;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;
import com.pubnub.api.models.consumer.pubsub.PNSignalResult;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebinarActivity extends AppCompatActivity {

    /**
     * Default channel name, replaced by the "channel" intent extra when present; the same name is
     * used for the video channel and for the chat channel.
     */
    String channel = "demo";

    /**
     * Used both as the video join token and as the chat auth key; joinChannel turns an empty value
     * into null before joining.
     */
    String token = "";

    /**
     * uid is this viewer's id for the video join and the chat UUID; broadcaster_uid marks the
     * host, whose departure closes the screen. Both stay 0 when the extras are absent.
     */
    Integer uid = 0, broadcaster_uid = 0;

    /**
     * Chat subscribe and publish keys from the intent; they stay empty strings when the extras are
     * missing.
     */
    String chatSubKey = "", chatPubKey = "";

    /**
     * Request code passed to requestPermissions by the two-argument checkSelfPermission and
     * matched again in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQ_ID = 22;

    // PubNub Pubnub
    PubNub pubnub;

    //MyApp
    MyApplication myApp;

    EditText msgText;

    /**
     * Disabled while the input is empty; the TextWatcher in initUI enables it once text is typed.
     */
    ImageView sendButton;

    // Permission strings, asked for in one request since only one request can be pending at a
    // time. The engine needs the first three; the read permission is asked for with them.
    private static final String[] REQUESTED_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    /**
     * Created only in initializeAgoraEngine, so it stays null until the media permissions are
     * granted; onDestroy sets it back to null.
     */
    private RtcEngine mRtcEngine;

    /**
     * Chat rows in display order, read by the chat adapter; a history load replaces the whole
     * list, and live messages are appended through addLast.
     */
    List<Message> messageList = new ArrayList<>();

    HUD hud;

    ListView listView;

    /**
     * Overlay panels for participants and chat; their visibility is mirrored by isParticipantsOn
     * and isChatOn.
     */
    RelativeLayout pContainer, chatContainer;

    ImageView downButton, pDownButton;

    ListView pListView;

    /**
     * Sent as broadcast_id in every participants request.
     */
    int broadcast_id = 0;

    /**
     * Page counter for the participants request: 0 means the next successful response replaces the
     * list, and any higher value appends to it. Opening the panel resets it to 0.
     */
    private int startToken = 0;
    /**
     * Page size sent as limit with every participants request.
     */
    private int limit = 20;

    /**
     * Track which overlay is open so onBackPressed can close it before leaving the activity.
     */
    boolean isChatOn = false, isParticipantsOn = false;

    /**
     * Raw participant objects from the server, accumulated page by page and rendered by
     * participantsAdapter.
     */
    List<JSONObject> participants = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen awake for the whole stream, regardless of API level.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The fullscreen flag is only set on API levels below Jelly Bean.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setContentView(R.layout.activity_webinar);

        // Casting the application context assumes the app's Application class is MyApplication; it
        // is used here for topActivity and for the image URL prefix.
        myApp = (MyApplication) getApplicationContext();

        String ch = getIntent().getStringExtra("channel");
        if (ch != null) {
            channel = ch;
        }

        String tk = getIntent().getStringExtra("token");
        if (tk != null) {
            token = tk;
        }

        // Integer extras default to 0 when the intent does not carry them.
        uid = getIntent().getIntExtra("uid", 0);
        broadcaster_uid = getIntent().getIntExtra("broadcaster_uid", 0);
        broadcast_id = getIntent().getIntExtra("broadcast_id", 0);

        String chSubKey = getIntent().getStringExtra("chatSubKey");
        if (chSubKey != null) {
            chatSubKey = chSubKey;
        }

        String chPubKey = getIntent().getStringExtra("chatPubKey");
        if (chPubKey != null) {
            chatPubKey = chPubKey;
        }

        // Order matters: initUI sets the adapters that the history and participants callbacks
        // notify, and the intent fields must be filled before initAgora and initPubNub read them.
        initUI();

        initAgora();

        initPubNub();

        getParticipants();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records this screen as the app's current foreground activity each time it resumes.
        myApp.topActivity = this;
    }

    @Override
    protected void onDestroy() {
        // The static destroy releases the engine instance; it is called even when permissions were
        // refused and no engine was created.
        RtcEngine.destroy();
        mRtcEngine = null;

        // pubnub is only null if onCreate stopped before initPubNub ran.
        if (pubnub != null) {
            pubnub.unsubscribe();
            pubnub.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes one overlay per press: with both panels open, the first press hides only the
        // chat, the second hides participants, and the third leaves the activity.
        if (isChatOn) {
            isChatOn = false;
            chatContainer.setVisibility(View.INVISIBLE);
            return;

        }

        if (isParticipantsOn) {
            isParticipantsOn = false;
            pContainer.setVisibility(View.INVISIBLE);
            return;

        }

        super.onBackPressed();
    }

    void initUI() {

        hud = new HUD(this);

        chatContainer = findViewById(R.id.chatContainer);
        listView = findViewById(R.id.listView);
        downButton = findViewById(R.id.downButton);

        msgText = findViewById(R.id.msgText);
        sendButton = findViewById(R.id.sendBtn);


        pContainer = findViewById(R.id.participantsContainer);
        pListView = findViewById(R.id.pListView);
        pDownButton = findViewById(R.id.pDownButton);

        // Starts disabled because the input is empty on creation.
        sendButton.setEnabled(false);


        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String txt = msgText.getText().toString();
                // Empty input is ignored; false makes the message type "Text" rather than "File".
                if (txt.length() > 0) {
                    sendUserMessage(txt, false);
                    // Clearing the field fires afterTextChanged with length 0, which disables the
                    // send button again.
                    msgText.setText("");
                }
            }
        });

        downButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                isChatOn = false;
                chatContainer.setVisibility(View.INVISIBLE);
            }
        });

        findViewById(R.id.chatButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                isChatOn = true;
                chatContainer.setVisibility(View.VISIBLE);
            }
        });

        pDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                isParticipantsOn = false;
                pContainer.setVisibility(View.INVISIBLE);
            }
        });

        findViewById(R.id.participantsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                isParticipantsOn = true;
                pContainer.setVisibility(View.VISIBLE);

                // Reopening the panel restarts paging: the list is cleared and the adapter
                // refreshed so stale rows vanish before the first page is requested again.
                startToken = 0;
                participants.clear();
                participantsAdapter.notifyDataSetChanged();

                getParticipants();

            }
        });

        msgText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                // The button state follows the input length after every edit, including
                // programmatic ones like setText("").
                if (s.length() > 0) {
                    sendButton.setEnabled(true);
                } else {
                    sendButton.setEnabled(false);
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }
        });


        listView.setAdapter(adapter);
        // onScroll stores firstVisibleItem + visibleItemCount, which is one past the last visible
        // row. onScrollStateChanged compares that with getCount() - 1 on every state change. For
        // example, with 10 messages and rows 2 to 8 visible, 2 + 7 = 9 matches and
        // loadNextMessageList(30) is called.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            int lastVisibleItemPosition = 0;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (lastVisibleItemPosition == adapter.getCount() - 1) {
                    //we are at end

                    loadNextMessageList(30);

                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                lastVisibleItemPosition = firstVisibleItem + visibleItemCount;

            }
        });

        // The participants list uses the same one-past-the-last-row tracking as the chat list, but
        // compares against participants.size() and only acts when scrolling stops.
        pListView.setAdapter(participantsAdapter);
        pListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            int lastVisibleItemPosition = 0;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // lastVisibleItemPosition is one past the last visible row, so this fires when a
                // scroll stops with the last row on screen. Each hit moves startToken by one, so
                // start_token counts fetches, not rows.
                if (scrollState == SCROLL_STATE_IDLE && lastVisibleItemPosition == participants.size()) {
                    //we are at end
                    startToken++;
                    getParticipants();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                lastVisibleItemPosition = firstVisibleItem + visibleItemCount;

            }
        });

    }

    // PubNub
    void initPubNub() {

        // Configuration is built from the intent fields, so it must run after onCreate has read
        // the extras.
        PNConfiguration pubnubConfiguration = new PNConfiguration();
        pubnubConfiguration.setSubscribeKey(chatSubKey);
        pubnubConfiguration.setPublishKey(chatPubKey);
        // The chat identity is the same numeric uid used for the video channel, turned into a
        // string.
        pubnubConfiguration.setUuid(String.valueOf(uid));
        // The token doubles as the auth key. When permissions were already granted, joinChannel
        // ran earlier in onCreate and may have set an empty token to null. When permissions are
        // granted later, the chat gets the original string.
        pubnubConfiguration.setAuthKey(token);
        // The origin comes from a JVM system property. When that property is unset, the origin is
        // null and secure is true; when it is set, secure is false.
        pubnubConfiguration.setOrigin(System.getProperty("app.pubnub_origin")).setSecure(System.getProperty("app.pubnub_origin") == null);

        pubnub = new PubNub(pubnubConfiguration);
        // The listener is registered before subscribing, so status changes and messages from this
        // subscription reach pubNubCallBack.
        pubnub.addListener(pubNubCallBack);

        // withPresence also subscribes to join and leave events, which arrive in presence().
        pubnub.subscribe()
                .channels(Arrays.asList(channel))
                .withPresence()
                .execute();

        // Fetches the last 10 messages independently of the live subscription; when it completes,
        // it replaces messageList.
        loadInitialMessageList(10);
    }

    /**
     * Receives connection status, live messages, presence and signals for the chat client.
     * Error-type status categories raise an alert dialog. Reconnected, acknowledgment and
     * connected statuses are accepted silently.
     */
    SubscribeCallback pubNubCallBack = new SubscribeCallback() {
        @Override
        public void status(PubNub pubNub, PNStatus status) {

            // handle state change
            if (status.getCategory() == PNStatusCategory.PNNetworkIssuesCategory) {
                // Network issues, disconnects and unexpected disconnects all show the same
                // reconnect advice.
                HelperMethod.showGeneralAlert("Attention!", "Please refresh or login again. Check your internet connectivity too.", WebinarActivity.this);
            } else if (status.getCategory() == PNStatusCategory.PNReconnectedCategory) {
            } else if (status.getCategory() == PNStatusCategory.PNAcknowledgmentCategory) {
            } else if (status.getCategory() == PNStatusCategory.PNConnectedCategory) {
            } else if (status.getCategory() == PNStatusCategory.PNAccessDeniedCategory) {
                HelperMethod.showGeneralAlert("Attention!", "Access Denied - please refresh or login again.", WebinarActivity.this);
            } else if (status.getCategory() == PNStatusCategory.PNTimeoutCategory) {
                HelperMethod.showGeneralAlert("Attention!", "Server not responding - please try after sometime.", WebinarActivity.this);
            } else if (status.getCategory() == PNStatusCategory.PNDisconnectedCategory) {
                HelperMethod.showGeneralAlert("Attention!", "Please refresh or login again. Check your internet connectivity too.", WebinarActivity.this);
            } else if (status.getCategory() == PNStatusCategory.PNUnexpectedDisconnectCategory) {
                HelperMethod.showGeneralAlert("Attention!", "Please refresh or login again. Check your internet connectivity too.", WebinarActivity.this);
            } else if (status.getCategory() == PNStatusCategory.PNBadRequestCategory) {
                HelperMethod.showGeneralAlert("Attention!", "Invalid message.", WebinarActivity.this);
            } else if (status.getCategory() == PNStatusCategory.PNTLSConnectionFailedCategory) {
                HelperMethod.showGeneralAlert("Attention!", "Connection failed with server.Please try after sometime.", WebinarActivity.this);
            } else if (status.getCategory() == PNStatusCategory.PNTLSUntrustedCertificateCategory) {
                HelperMethod.showGeneralAlert("Attention!", "Connection failed with server.Please try after sometime.", WebinarActivity.this);
            } else if (status.getCategory() == PNStatusCategory.PNRequestMessageCountExceededCategory) {
                HelperMethod.showGeneralAlert("Attention!", "Too many messages.Pls try after sometime.", WebinarActivity.this);
            } else if (status.getCategory() == PNStatusCategory.PNUnknownCategory) {
                HelperMethod.showGeneralAlert("Attention!", "Unknown error.Please try after sometime.", WebinarActivity.this);
            }
        }

        @Override
        public void message(PubNub pubNub, PNMessageResult message) {

            // handle incoming message
            if (message.getChannel() != null) {
                // message was received via a channel subscription

                if (message.getChannel().equalsIgnoreCase(channel)) {

                    // getAsString expects the payload to be a JSON string, such as the pipe-joined
                    // text sendUserMessage publishes.
                    String msg = message.getMessage().getAsString();

                    // format: userId|sender|type|data
                    String msgArr[] = msg.split("\\|");

                    // Fields default to empty strings. For example, "12|Host|Text|hello" gives all
                    // four fields. "12|Host|Text|" gives three parts, because split drops trailing
                    // empties, so data stays "". A message with no pipe leaves every field empty.
                    // Text that itself contains a pipe is cut at it: "12|Host|Text|a|b" gives data
                    // "a".
                    String userId = "", sender = "", type = "", data = "";

                    if (msgArr.length > 1) {

                        userId = msgArr[0];
                        sender = msgArr[1];

                        if (msgArr.length > 2) {
                            type = msgArr[2];
                        }

                        if (msgArr.length > 3) {
                            data = msgArr[3];
                        }

                    }

                    Message message1 = new Message();
                    message1.userId = userId;
                    message1.sender = sender;

                    message1.type = type;

                    message1.data = data;

                    // The row is appended through addLast, which posts the change to the UI
                    // thread.
                    addLast(message1);
                }

            }

        }

        @Override
        public void presence(PubNub pubNub, PNPresenceEventResult presence) {
            // Presence events are only logged; they do not change the participants list.
            Log.d("PUBNUB", "presence " + presence.toString());

        }

        @Override
        public void signal(PubNub pubNub, PNSignalResult pnSignalResult) {

        }
    };

    /**
     * Called from the subscribe callback. The append and the adapter refresh are posted to the UI
     * thread, where the list view reads the list.
     */
    void addLast(Message message1) {
        runOnUiThread(new Runnable() {
            public void run() {
                messageList.add(message1);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Chat rows are chosen per message. Each getView inflates a fresh row instead of reusing
     * convertView, because the self and other layouts differ.
     */
    BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return messageList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Message m = messageList.get(position);

            // The stored user is read for every row to decide which side the message belongs to.
            User me = new User().sharedUser(getApplicationContext());

            // The comparison is on the string form of the id. A stored userId of 12 matches
            // messages beginning "12|", which are drawn with the self layout.
            if (m.userId.equalsIgnoreCase(String.valueOf(me.userId))) {
                // outgoing message
                convertView = getLayoutInflater().inflate(R.layout.cell_self_message, null);
            } else {
                convertView = getLayoutInflater().inflate(R.layout.cell_message, null);

            }

            TextView senderName = convertView.findViewById(R.id.senderName);
            TextView messageText = convertView.findViewById(R.id.messageText);

            senderName.setText(m.sender);
            messageText.setText(m.data);

            return convertView;
        }
    };

    /**
     * Binds one participant object per row from participants; rows are recycled through
     * convertView.
     */
    BaseAdapter participantsAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return participants.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.cell_participants, null);
            }

            RoundedImageView profileImage = convertView.findViewById(R.id.profileImage);
            TextView username = convertView.findViewById(R.id.username);
            TextView status = convertView.findViewById(R.id.status);

            try {

                JSONObject userData = participants.get(position);

                username.setText(userData.getString("name"));
                // Status text is cleared on every bind so a recycled row does not keep an earlier
                // value.
                status.setText("");

                if (userData.has("user_profile_pic_name")) {

                    // An image is loaded only when this check passes and the file name is
                    // non-empty. The URL is myApp.cloudFront followed by the file name.
                    if (HelperMethod.isNull(userData, "user_profile_pic_name") &&
                            userData.getString("user_profile_pic_name").length() > 0) {

                        // thumbnail(0.5f) makes Glide show a half-size version first while the
                        // full image loads.
                        Glide.with(getApplicationContext())
                                .load(myApp.cloudFront + userData.getString("user_profile_pic_name"))
                                .thumbnail(0.5f)
                                .into(profileImage);
                    } else {
                        // Falls back to the bundled profile drawable.
                        profileImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_200));

                    }
                }

            } catch (JSONException e) {
                // A missing "name" or other JSON error only prints the trace; the row keeps
                // whatever was bound before the failure.
                e.printStackTrace();
            }

            return convertView;
        }
    };

    /**
     * Builds the same userId|name|type|text string that message() and the history loader split
     * apart. fileCheck selects "File" instead of "Text" as the type.
     */
    private void sendUserMessage(String text, boolean fileCheck) {

        User user = new User().sharedUser(getApplicationContext());

        String type = "Text";
        if (fileCheck) {
            type = "File";
        }

        // Send a chat message to the server.

        final String msg = user.userId + "|" + user.name + "|" + type + "|" + text;
        // Publishing is asynchronous. The text is not added to messageList here; it appears when
        // the subscription delivers the published message back through message().
        pubnub.publish()
                .message(msg)
                .channel(channel)
                .async(new PNCallback<PNPublishResult>() {
                    @Override
                    public void onResponse(PNPublishResult result, PNStatus status) {
                        // Check whether request successfully completed or not.
                        if (!status.isError()) {

                            // Message successfully published to specified channel.
                            System.out.println("pub timetoken: " + result.getTimetoken());

                        }

                        // The status code is printed whether or not the publish failed.
                        System.out.println("pub status code: " + status.getStatusCode());
                    }
                });
    }

    private void refresh() {
        // Reloads the latest 10 messages, replacing the current list.
        loadInitialMessageList(10);
    }

    /**
     * Fetches up to count past messages from the channel history. On success it rebuilds
     * messageList in the order the history result gives them; on error the list is left unchanged.
     */
    void loadInitialMessageList(int count) {

        pubnub.history()
                .channel(channel)
                .count(count)
                .async(new PNCallback<PNHistoryResult>() {
                    @Override
                    public void onResponse(PNHistoryResult result, PNStatus status) {
                        // handle response.

                        if (!status.isError()) {

                            List<PNHistoryItemResult> messages = result.getMessages();

                            // Clearing first means the result replaces any rows already shown,
                            // including live messages that arrived before the history did.
                            messageList.clear();

                            for (PNHistoryItemResult historyItem : messages
                            ) {
                                System.out.println(historyItem.getEntry());

                                String msg = historyItem.getEntry().getAsString();

                                // Parsing follows the same rules as the live message handler, so a
                                // malformed entry becomes a row with empty fields rather than
                                // being skipped.
                                String msgArr[] = msg.split("\\|");

                                String userId = "", sender = "", type = "", data = "";

                                if (msgArr.length > 1) {

                                    userId = msgArr[0];
                                    sender = msgArr[1];

                                    if (msgArr.length > 2) {
                                        type = msgArr[2];
                                    }

                                    if (msgArr.length > 3) {
                                        data = msgArr[3];
                                    }

                                }

                                Message message1 = new Message();
                                message1.userId = userId;
                                message1.sender = sender;

                                message1.type = type;

                                message1.data = data;

                                messageList.add(message1);

                            }

                            // One refresh after the whole batch, instead of one per history item.
                            adapter.notifyDataSetChanged();
                        }

                    }
                });
    }

    void loadNextMessageList(int count) throws NullPointerException {

    }

    // Agora
    void initAgora() {
        // The && short-circuits. The first missing permission requests all four at once and the
        // rest are not checked. The engine then starts either here, or from
        // onRequestPermissionsResult once the first three are granted.
        if (checkSelfPermission(REQUESTED_PERMISSIONS[0], PERMISSION_REQ_ID) &&
                checkSelfPermission(REQUESTED_PERMISSIONS[1], PERMISSION_REQ_ID) &&
                checkSelfPermission(REQUESTED_PERMISSIONS[2], PERMISSION_REQ_ID) &&
                checkSelfPermission(REQUESTED_PERMISSIONS[3], PERMISSION_REQ_ID)
        ) {
            // When all four permissions are already granted, the engine starts immediately inside
            // onCreate.
            initAgoraEngineAndJoinChannel();
        }
    }

    /**
     * Order matters: the engine must exist before the profile, the local canvas and the join use
     * it, and video is enabled before joining.
     */
    private void initAgoraEngineAndJoinChannel() {
        initializeAgoraEngine();
        setupVideoProfile();
        setupLocalVideo();
        joinChannel();
    }

    /**
     * Results for the storage-only requests made with code 1 are not handled here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only code 22 is handled here.
        if (requestCode == PERMISSION_REQ_ID) {
            // Indexes 0 to 2 follow the order of REQUESTED_PERMISSIONS: audio, camera, storage.
            // All three must be granted, or the activity closes, as it does when an interrupted
            // request brings empty results.
            if (grantResults.length > 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                    grantResults[1] == PackageManager.PERMISSION_GRANTED &&
                    grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                initAgoraEngineAndJoinChannel();
            } else {
                HelperMethod.showToast("Need permissions " +
                        Manifest.permission.RECORD_AUDIO + "/" + Manifest.permission.CAMERA
                        + "/" + Manifest.permission.WRITE_EXTERNAL_STORAGE, getApplicationContext());
                finish();
            }
        }
    }

    /**
     * Engine callbacks; any that touch views post their work with runOnUiThread.
     */
    IRtcEngineEventHandler mRtcEventHandler = new IRtcEngineEventHandler() {

        @Override
        public void onError(final int err) {
            // StreamError turns the numeric code into an alert on the UI thread.
            super.onError(err);
            runOnUiThread(new Runnable() {
                public void run() {

                    StreamError.showAlert(err, WebinarActivity.this);

                }
            });


            // For every code except 109, a status object is built with the code as its
            // description.
            if (err != 109) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("broadcastStatus", "Error");
                    json.put("broadcastStatusDesc", String.valueOf(err));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onUserEnableVideo(int uid, boolean enabled) {
            Log.d("AGORA", "ON_USER_ENABLE_VIDEO" + " UID : " + uid + " | ENABLED : " + enabled);
        }

        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            super.onJoinChannelSuccess(channel, uid, elapsed);
            try {
                JSONObject json = new JSONObject();
                // Builds a status object marking the channel as joined; nothing else happens on a
                // successful join.
                json.put("broadcastStatus", "ChannelJoined");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onLeaveChannel(RtcStats stats) {
            super.onLeaveChannel(stats);

            try {
                JSONObject json = new JSONObject();
                // The leave status carries a stop flag and the current time and date from
                // HelperMethod.
                json.put("stop", true);
                json.put("broadcastStatus", "ChannelLeft");
                json.put("stopTime", HelperMethod.getCurrentTime());
                json.put("stopDate", HelperMethod.getCurrentDate());

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onConnectionLost() {
            super.onConnectionLost();

        }

        @Override
        public void onVideoStopped() {
            super.onVideoStopped();
            try {
                JSONObject json = new JSONObject();
                json.put("broadcastStatus", "VideoStopped");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFirstLocalVideoFrame(int width, int height, int elapsed) {
            super.onFirstLocalVideoFrame(width, height, elapsed);

        }

        @Override
        public void onUserMuteAudio(int uid, boolean muted) {
            super.onUserMuteAudio(uid, muted);
            try {
                JSONObject json = new JSONObject();
                json.put("isAudioMute", muted);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onUserMuteVideo(final int uid, final boolean muted) {
            // The visibility change runs on the UI thread; onRemoteUserVideoMuted only acts if the
            // shown surface is tagged with this uid.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onRemoteUserVideoMuted(uid, muted);
                }
            });

            try {
                JSONObject json = new JSONObject();
                json.put("isVideoMute", muted);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
            super.onNetworkQuality(uid, txQuality, rxQuality);
        }

        @Override
        public void onUserOffline(final int uid, int reason) {
            // onRemoteUserLeft posts to the UI thread again, so the alert is shown there either
            // way.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onRemoteUserLeft(uid);
                }
            });
        }

        @Override
        public void onFirstRemoteVideoDecoded(final int uid, int width, int height, int elapsed) {

            // The view is attached on the first decoded frame from a remote user, on the UI thread
            // because it adds a SurfaceView.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setupRemoteVideo(uid);
                }
            });
        }

        @Override
        public void onTokenPrivilegeWillExpire(String token) {
            super.onTokenPrivilegeWillExpire(token);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The viewer is only warned with a toast here.
                    Toast.makeText(getApplicationContext(), "Token will expire soon.", Toast.LENGTH_LONG).show();
                }
            });
        }
    };

    /**
     * Overloads the one-argument Activity check with a request code. When the given permission is
     * missing, all of REQUESTED_PERMISSIONS are requested under requestCode and false is returned.
     * The answer arrives later in onRequestPermissionsResult.
     */
    public boolean checkSelfPermission(String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(this, permission) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, REQUESTED_PERMISSIONS, requestCode);
            return false;
        }
        return true;
    }

    private void initializeAgoraEngine() {
        try {
            // The app id comes from a string resource. Any creation failure is logged and
            // rethrown, so the activity does not continue without an engine.
            mRtcEngine = RtcEngine.create(getBaseContext(), getString(R.string.agora_app_id), mRtcEventHandler);
        } catch (Exception e) {
            Log.e("TAG", Log.getStackTraceString(e));

            throw new RuntimeException("NEED TO check rtc sdk init fatal error\n" + Log.getStackTraceString(e));
        }
    }

    private void joinChannel() {

        // An empty token is passed as null to the join call. This also changes the field that
        // initPubNub reads when it runs afterwards.
        if (token.length() == 0) {
            token = null; // default, no token
        }

        // Live broadcasting profile with the audience role, so this client joins as a viewer and
        // not as the host.
        mRtcEngine.setChannelProfile(io.agora.rtc.Constants.CHANNEL_PROFILE_LIVE_BROADCASTING);
        mRtcEngine.setClientRole(io.agora.rtc.Constants.CLIENT_ROLE_AUDIENCE);


        // Joins with the intent uid; "Extra Optional Data" is passed as the optional info string.
        mRtcEngine.joinChannel(token, channel, "Extra Optional Data", uid);
        Log.d("AGORA", "JOIN CHANNEL ----- " +
                "\n\n\n " +
                "\n Channel: " + channel +
                "\n UID: " + uid +
                "\n\n--------");
    }

    private void leaveChannel() {
        mRtcEngine.leaveChannel();
    }

    private void setupVideoProfile() {
        mRtcEngine.enableVideo();
        // Encoder settings: 640x360 at 15 fps, standard bitrate, fixed portrait orientation.
        mRtcEngine.setVideoEncoderConfiguration(new VideoEncoderConfiguration(VideoEncoderConfiguration.VD_640x360, VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15,
                VideoEncoderConfiguration.STANDARD_BITRATE, VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT));
    }

    private void setupLocalVideo() {
        FrameLayout container = findViewById(R.id.localLayout);
        SurfaceView surface = RtcEngine.CreateRendererView(getBaseContext());
        // The media-overlay Z-order places the local preview surface above the remote video
        // surface.
        surface.setZOrderMediaOverlay(true);
        container.addView(surface);
        // uid 0 in the canvas refers to the local user.
        mRtcEngine.setupLocalVideo(new VideoCanvas(surface, VideoCanvas.RENDER_MODE_FIT, 0));

    }

    private void setupRemoteVideo(int uid) {
        FrameLayout container = findViewById(R.id.frameLayout);

        // Only the first remote user to deliver a frame gets a view. If the host is shown and a
        // second user's first frame decodes, this returns without adding anything.
        if (container.getChildCount() >= 1) {
            return;
        }

        SurfaceView surface = RtcEngine.CreateRendererView(getBaseContext());
        container.addView(surface);

        mRtcEngine.setupRemoteVideo(new VideoCanvas(surface, VideoCanvas.RENDER_MODE_FIT, uid));

        // The uid tag lets onRemoteUserVideoMuted check that a mute event belongs to the user
        // being shown.
        surface.setTag(uid);

    }

    private void onRemoteUserLeft(final int uid) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Departures of users other than broadcaster_uid are ignored. When the host
                // leaves, the activity finishes once the alert's Ok button is tapped.
                if (uid == broadcaster_uid) {
                    HelperMethod.showGeneralAlert(WebinarActivity.this, "Alert!",
                            "Host has left the session.", "Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    finish();
                                }
                            });
                }
            }
        });
    }

    private void onRemoteUserVideoMuted(int uid, boolean muted) {
        FrameLayout container = findViewById(R.id.frameLayout);

        SurfaceView surface = (SurfaceView) container.getChildAt(0);

        // The container is empty until the first remote frame has decoded.
        Object tag = surface != null ? surface.getTag() : null;
        // The tag is unboxed to an Integer and compared by value with the muted user's uid.
        if (tag != null && (Integer) tag == uid) {
            surface.setVisibility(muted ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The button's selected state doubles as the mute flag: selected means muted and is tinted
     * with colorBlue; unselected clears the tint.
     */
    public void onLocalVideoMuteClicked(View view) {
        ImageView iv = (ImageView) view;
        if (iv.isSelected()) {
            iv.setSelected(false);
            iv.clearColorFilter();
        } else {
            iv.setSelected(true);
            iv.setColorFilter(ContextCompat.getColor(this, R.color.colorBlue), PorterDuff.Mode.SRC_IN);
        }

        // The local video stream is muted or unmuted to match the new selected state.
        mRtcEngine.muteLocalVideoStream(iv.isSelected());

        FrameLayout container = findViewById(R.id.localLayout);
        // The first child of localLayout is the preview surface added by setupLocalVideo. It is
        // hidden while muted, and its overlay ordering is switched off at the same time.
        SurfaceView surface = (SurfaceView) container.getChildAt(0);
        surface.setZOrderMediaOverlay(!iv.isSelected());
        surface.setVisibility(iv.isSelected() ? View.GONE : View.VISIBLE);
    }

    /**
     * Same selected-state toggle as the video button, but it only mutes or unmutes the outgoing
     * audio stream.
     */
    public void onLocalAudioMuteClicked(View view) {
        ImageView iv = (ImageView) view;
        if (iv.isSelected()) {
            iv.setSelected(false);
            iv.clearColorFilter();
        } else {
            iv.setSelected(true);
            iv.setColorFilter(ContextCompat.getColor(this, R.color.colorBlue), PorterDuff.Mode.SRC_IN);
        }

        mRtcEngine.muteLocalAudioStream(iv.isSelected());
    }

    public void onSwitchCameraClicked(View view) {

        // Switches between the front and back cameras.
        mRtcEngine.switchCamera();

    }

    public void onEndCallClicked(View view) {
        // finish runs on a background executor; the engine and chat client are released in
        // onDestroy.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    // Permissions
    public boolean isStoragePermissionGranted() {
        // Uses the one-argument Activity check, not the overload above. A missing permission is
        // requested alone with code 1, which onRequestPermissionsResult does not handle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;

            }
        } else {
            //permission is automatically granted on sdk<23 upon installation

            return true;
        }
    }

    public boolean isReadPermissionGranted() {
        // Same pattern as isStoragePermissionGranted, but for read access, also under request code
        // 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                return false;

            }
        } else {
            //permission is automatically granted on sdk<23 upon installation

            return true;
        }
    }

    /**
     * Requests one page of webinar participants for broadcast_id, using the stored user's id and
     * session plus startToken and limit. A success replaces or extends participants, depending on
     * startToken.
     */
    void getParticipants() {

        JSONObject jsonObject = new JSONObject();

        User user = new User().sharedUser(getApplicationContext());

        try {

            // A put that throws is only logged, and the request is still sent with whatever fields
            // were added before it.
            jsonObject.put("user", user.userId);
            jsonObject.put("session_id", user.sessionId);

            jsonObject.put("app_id", Constants.APP_ID);

            jsonObject.put("broadcast_id", broadcast_id);

            jsonObject.put("start_token", startToken);
            jsonObject.put("limit", limit);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        API.getWebinarParticipants(WebinarActivity.this, jsonObject, new OnResult() {
            @Override
            public void onResult(Object response, ANError anError) {
                // On a network error nothing changes and nothing is shown.
                if (anError == null) {
                    // The response is cast to JSONObject. A "response" field of "Success" is
                    // required before "participant" is read.
                    JSONObject jsonObject = (JSONObject) response;
                    try {

                        if (jsonObject.getString("response").equalsIgnoreCase("Success")) {

                            // On the first page the list is cleared here as well, so a response
                            // arriving after the panel's own clear does not duplicate rows.
                            if (startToken == 0) {
                                participants.clear();
                            }

                            JSONArray details = jsonObject.getJSONArray("participant");

                            for (int i = 0; i < details.length(); i++) {
                                participants.add(details.getJSONObject(i));

                            }

                            // The adapter is refreshed once after all rows of the page have been
                            // appended.
                            participantsAdapter.notifyDataSetChanged();

                        } else {
                            // A server-side failure message is shown only while the participants
                            // panel is open, so the fetch made from onCreate fails silently.
                            if (isParticipantsOn) {
                                HelperMethod.showGeneralAlert("Attention!", jsonObject.getString("response"), WebinarActivity.this);
                            }
                        }
                    } catch (JSONException e) {
                        // A malformed response only prints the trace. Rows appended before the
                        // error stay in participants, but the adapter is not notified.
                        e.printStackTrace();

                    }

                }
            }
        });



    }

}
