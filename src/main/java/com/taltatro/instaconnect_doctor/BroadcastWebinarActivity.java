/*
 * Runs a live video webinar from the broadcasting side, with a text chat and a participant list
 * beside the video. onCreate reads the channel, token, uid, broadcast id and chat keys from the
 * launching Intent. It then starts an Agora engine in the broadcaster role with a local camera
 * preview, once the media permissions are granted. It also subscribes to a PubNub channel of the
 * same name. Chat messages travel as pipe-delimited strings, are parsed into Message objects kept
 * in messageList and shown by adapter. Participants are fetched page by page from the backend into
 * participants. The start and end of the broadcast are reported to the server through
 * updateBroadcastStatus, from the start dialog, the back-press dialog or the end button.
 */
package com.taltatro.instaconnect_doctor;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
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
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.androidnetworking.error.ANError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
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

public class BroadcastWebinarActivity extends AppCompatActivity {

    /**
     * Application object, read in the participant adapter for the image base URL prefix
     * (cloudFront).
     */
    MyApplication myApp;
    private RtcEngine mRtcEngine;
    /**
     * Agora channel and PubNub chat channel at once; "demo" is kept only when the Intent has no
     * "channel" extra.
     */
    String channel = "demo";
    /**
     * Local user id, shared by Agora and PubNub. It comes from the "uid" extra, and 0 when that
     * extra is absent.
     */
    Integer uid = 0;
    /**
     * Used both as the Agora join token and as the PubNub auth key. joinChannel turns an empty
     * value into null, which changes what initPubNub later sees.
     */
    String token = "";
    PubNub pubnub;
    /**
     * PubNub keys from the Intent, left empty when the extras are missing.
     */
    String chatSubKey = "";
    String chatPubKey = "";
    List<Message> messageList = new ArrayList<>();
    HUD hud;
    /**
     * Backend id of this broadcast, sent with every status update and participant request; 0 when
     * the extra is absent.
     */
    int broadcast_id = 0;
    /**
     * Zero-based page index for the participant list, not a row offset. 0 means a fresh first page
     * that replaces the list, and each scroll to the end adds one.
     */
    private int startToken = 0;
    /**
     * Page size sent with each participant request.
     */
    private int limit = 20;

    RelativeLayout chatContainer;
    ListView listView;
    ImageView downButton;
    EditText msgText;
    ImageView sendButton;
    /**
     * Panel flags read by onBackPressed, so back closes an open panel before it offers to end the
     * broadcast.
     */
    boolean isChatOn = false;

    RelativeLayout pContainer;
    ListView pListView;
    ImageView pDownButton;
    boolean isParticipantsOn = false;
    /**
     * Raw participant JSON objects as returned by the server, read directly by
     * participantsAdapter.
     */
    List<JSONObject> participants = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display awake for as long as this window is shown, so the broadcast is not cut
        // by screen timeout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Only devices older than Jelly Bean get the window-level fullscreen flag.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setContentView(R.layout.activity_broadcast_webinar);

        myApp = (MyApplication) getApplicationContext();

        // Extras are read before the init calls, because initAgora and initPubNub use channel,
        // token, uid and the chat keys.
        String ch = getIntent().getStringExtra("channel");
        if (ch != null) {
            channel = ch;
        }
        String t = getIntent().getStringExtra("token");
        if (t != null) {
            token = t;
        }
        // getIntExtra returns 0 when the extra is missing. For Agora, uid 0 lets the SDK assign an
        // id at join time.
        uid = getIntent().getIntExtra("uid", 0);

        broadcast_id = getIntent().getIntExtra("broadcast_id", 0);

        String sk = getIntent().getStringExtra("chatSubKey");
        if (sk != null) {
            chatSubKey = sk;
        }
        String pk = getIntent().getStringExtra("chatPubKey");
        if (pk != null) {
            chatPubKey = pk;
        }

        // initUI runs first, because it attaches the adapters and listeners. When permissions are
        // already held, initAgora finds the frameLayout container during the join. When they are
        // granted, it joins at once and may set token to null before initPubNub reads it as the
        // auth key.
        initUI();
        initAgora();
        initPubNub();

        // First participant page, loaded with startToken 0. A failure here shows no alert, because
        // the participant panel is still closed.
        getParticipants();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The start prompt is built on every resume, not only the first, so it comes back whenever
        // the activity returns to the foreground.
        showCallStartAlert();
    }

    @Override
    protected void onDestroy() {
        // RtcEngine.destroy is a static call, so it is made even when mRtcEngine was never
        // created, for example after permissions were refused.
        RtcEngine.destroy();
        mRtcEngine = null;

        // Unsubscribing before destroy stops the subscription so no further callbacks reach this
        // finishing activity.
        if (pubnub != null) {
            pubnub.unsubscribe();
            pubnub.destroy();
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back press order: close the chat panel, else the participant panel, else end the
        // broadcast.
        if (isChatOn) {
            isChatOn = false;
            chatContainer.setVisibility(View.INVISIBLE);
        } else if (isParticipantsOn) {
            isParticipantsOn = false;
            pContainer.setVisibility(View.INVISIBLE);
        } else {
            // Online, the user confirms and the "end" status is sent before leaving. Offline, the
            // screen just closes and no status update is attempted.
            if (HelperMethod.isInternetConnected(BroadcastWebinarActivity.this)) {
                showCallEndAlert();
            } else {
                super.onBackPressed();
            }
        }
    }

    void showCallStartAlert() {
        // The three buttons map to: positive sends "start" with record true, neutral sends "start"
        // with record false, negative closes the screen.
        AlertDialog.Builder alert = new AlertDialog.Builder(BroadcastWebinarActivity.this);
        alert.setTitle("Ready!");
        alert.setMessage("Please start when you're ready");
        // Cancelable, so dismissing with back or an outside tap sends no status and leaves the
        // screen open without a start call.
        alert.setCancelable(true);
        alert.setPositiveButton("Start With Recording", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                updateBroadcastStatus("start", true);
            }
        });
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        alert.setNeutralButton("Start Without Recording", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                updateBroadcastStatus("start", false);
            }
        });

        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    /**
     * Only the positive button does anything: it sends "end", and the result callback in
     * updateBroadcastStatus then returns to home.
     */
    void showCallEndAlert() {
        AlertDialog.Builder alert = new AlertDialog.Builder(BroadcastWebinarActivity.this);
        alert.setTitle("Attention!");
        alert.setMessage("Do you want to stop this broadcast?");
        alert.setCancelable(true);
        alert.setPositiveButton("Stop", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                updateBroadcastStatus("end", false);
            }
        });
        // A null listener just dismisses the dialog, leaving the broadcast running.
        alert.setNegativeButton("Cancel", null);

        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    void initUI() {
        // Progress HUD instance; it is created here and not shown by any code below.
        hud = new HUD(BroadcastWebinarActivity.this);

        chatContainer = findViewById(R.id.chatContainer);
        listView = findViewById(R.id.listView);
        downButton = findViewById(R.id.downButton);
        msgText = findViewById(R.id.msgText);
        sendButton = findViewById(R.id.sendBtn);

        pContainer = findViewById(R.id.participantsContainer);
        pListView = findViewById(R.id.pListView);
        pDownButton = findViewById(R.id.pDownButton);

        // Send starts disabled and is toggled by the TextWatcher below, so it is only active while
        // the input has text.
        sendButton.setEnabled(false);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The length check also guards the button's enabled state, so an empty string is
                // never published.
                String msg = msgText.getText().toString();
                if (msg.length() > 0) {
                    sendUserMessage(msg, false);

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

                // Reopening the panel resets paging to page 0 and empties the list first.
                // getParticipants then loads a fresh first page, not another page appended to
                // stale rows.
                startToken = 0;
                participants.clear();
                participantsAdapter.notifyDataSetChanged();
                getParticipants();
            }
        });

        msgText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Enables send for any non-empty text, including whitespace only.
                if (s.length() > 0) {
                    sendButton.setEnabled(true);
                } else {
                    sendButton.setEnabled(false);
                }
            }
        });

        // Both list adapters are anonymous field initializers, so they already exist when initUI
        // attaches them.
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            int lastVisibleItemPosition = 0;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                if(lastVisibleItemPosition == adapter.getCount()-1) {
                    //load more content
                    loadNextMessageList(30);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                // first plus visible is one past the last visible index. For example, rows 5 to 9
                // on screen give 5 + 5 = 10.
                lastVisibleItemPosition = firstVisibleItem + visibleItemCount;
            }
        });

        pListView.setAdapter(participantsAdapter);
        pListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            int lastVisibleItemPosition = 0;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // Fires when a scroll stops with the last row on screen, and moves on one page.
                if(scrollState == SCROLL_STATE_IDLE && lastVisibleItemPosition == participants.size()) {
                    startToken++;
                    getParticipants();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                // With 20 participants and rows 12 to 19 visible, this is 12 + 8 = 20, equal to
                // participants.size(), so the idle check above asks for page startToken + 1.
                lastVisibleItemPosition = firstVisibleItem + visibleItemCount;
            }
        });
    }

    /**
     * Setup order matters: configure, attach the listener, subscribe, then load history. A message
     * that arrives during the history call goes through addLast and may be cleared when the
     * history result replaces messageList.
     */
    void initPubNub() {
        PNConfiguration pnConfiguration = new PNConfiguration();
        pnConfiguration.setSubscribeKey(chatSubKey);
        pnConfiguration.setPublishKey(chatPubKey);
        // The PubNub uuid is the same number as the Agora uid, in string form.
        pnConfiguration.setUuid(String.valueOf(uid));
        // If initAgora already joined, an empty token was replaced by null in joinChannel, so null
        // is passed here.
        pnConfiguration.setAuthKey(token);
        // Origin comes from the "app.pubnub_origin" system property. secure is true only when that
        // property is unset.
        pnConfiguration.setOrigin(System.getProperty("app.pubnub_origin")).setSecure(System.getProperty("app.pubnub_origin") == null);
        pubnub = new PubNub(pnConfiguration);

        pubnub.addListener(pubNubCallBack);
        // withPresence also subscribes to the presence side of the channel, which feeds the
        // presence callback below.
        pubnub.subscribe().channels(Arrays.asList(channel)).withPresence().execute();

        // History
        loadInitialMessageList(10);
    }

    private void refresh() {
        loadInitialMessageList(10);
    }

    // region PNCallback
    SubscribeCallback pubNubCallBack = new SubscribeCallback() {
        // Maps PubNub status categories to user alerts. Connected, reconnected and acknowledgment
        // are deliberately silent, and any category not listed is ignored.
        @Override
        public void status(PubNub pubnub, PNStatus status) {
            if (status.getCategory() == PNStatusCategory.PNNetworkIssuesCategory) {
                HelperMethod.showGeneralAlert("Attention!", "Please refresh or login again. Check your internet connectivity too.", BroadcastWebinarActivity.this);
            } else if (status.getCategory() == PNStatusCategory.PNReconnectedCategory) {

            } else if (status.getCategory() == PNStatusCategory.PNConnectedCategory) {

            } else if (status.getCategory() == PNStatusCategory.PNAcknowledgmentCategory) {

            }
            else if (status.getCategory() == PNStatusCategory.PNTimeoutCategory) {
                HelperMethod.showGeneralAlert("Attention!", "Server not responding - please try after sometime.", BroadcastWebinarActivity.this);
            } else if (status.getCategory() == PNStatusCategory.PNAccessDeniedCategory) {
                HelperMethod.showGeneralAlert("Attention!", "Access Denied - please refresh or login again.", BroadcastWebinarActivity.this);
            } else if (status.getCategory() == PNStatusCategory.PNDisconnectedCategory) {
                HelperMethod.showGeneralAlert("Attention!", "Please refresh or login again. Check your internet connectivity too.", BroadcastWebinarActivity.this);
            } else if (status.getCategory() == PNStatusCategory.PNUnexpectedDisconnectCategory) {
                HelperMethod.showGeneralAlert("Attention!", "Please refresh or login again. Check your internet connectivity too.", BroadcastWebinarActivity.this);
            } else if (status.getCategory() == PNStatusCategory.PNBadRequestCategory) {
                HelperMethod.showGeneralAlert("Attention!", "Invalid message.", BroadcastWebinarActivity.this);
            } else if (status.getCategory() == PNStatusCategory.PNTLSConnectionFailedCategory) {
                HelperMethod.showGeneralAlert("Attention!", "Connection failed with server.Please try after sometime.", BroadcastWebinarActivity.this);
            } else if (status.getCategory() == PNStatusCategory.PNTLSUntrustedCertificateCategory) {
                HelperMethod.showGeneralAlert("Attention!", "Connection failed with server.Please try after sometime.", BroadcastWebinarActivity.this);
            } else if (status.getCategory() == PNStatusCategory.PNRequestMessageCountExceededCategory) {
                HelperMethod.showGeneralAlert("Attention!", "Too many messages.Pls try after sometime.", BroadcastWebinarActivity.this);
            } else if (status.getCategory() == PNStatusCategory.PNUnknownCategory) {
                HelperMethod.showGeneralAlert("Attention!", "Unknown error.Please try after sometime.", BroadcastWebinarActivity.this);
            }
        }

        @Override
        public void message(PubNub pubnub, PNMessageResult message) {
            if (message.getChannel() != null) {
                if (message.getChannel().equalsIgnoreCase(channel)) {
                    // The payload must be a JSON string, since getAsString is called on it. Only
                    // messages for this activity's channel are kept.
                    String msg = message.getMessage().getAsString();

                    String userId = "";
                    String sender = "";
                    String type = "";
                    String data = "";

                    // Splits "userId|name|type|text". For example, "7|Ann|Text|hi" gives userId
                    // "7", sender "Ann", type "Text", data "hi". A payload with no "|" leaves all
                    // four fields empty, and only the first four pieces are used.
                    String[] arrMsg = msg.split("\\|");
                    if (arrMsg.length > 1) {
                        userId = arrMsg[0];
                        sender = arrMsg[1];
                        if (arrMsg.length > 2) {
                            type = arrMsg[2];
                        }
                        if (arrMsg.length > 3) {
                            data = arrMsg[3];
                        }
                    }

                    Message newMsg = new Message();
                    newMsg.userId = userId;
                    newMsg.sender = sender;
                    newMsg.type = type;
                    newMsg.data = data;

                    // This callback can run off the UI thread. addLast posts the list change and
                    // refresh to the UI thread.
                    addLast(newMsg);
                }
            }
        }

        @Override
        public void presence(PubNub pubnub, PNPresenceEventResult presence) {
            // handle incoming presence data
            Log.d("PUBNUB", "presence " + presence.toString());
        }

        public void signal(PubNub pubnub, PNSignalResult pnSignalResult) {

        }
    };
    // endregion

    // region Adapter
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
            // Reads messageList by index, so the list must only change on the UI thread, as
            // addLast arranges.
            Message msg = messageList.get(position);

            View cell = null;

            // The stored user is loaded for every row to decide whether the message is one's own.
            User user = new User().sharedUser(getApplicationContext());
            // Own messages use the self layout. The match compares the sender id string with this
            // user's id, ignoring case.
            if (msg.userId.equalsIgnoreCase(String.valueOf(user.userId))) {
                // A new cell is inflated for every row and convertView is ignored. The adapter
                // reports a single view type, so a recycled view could carry the other layout.
                cell = getLayoutInflater().inflate(R.layout.cell_self_message, null);
            } else {
                cell = getLayoutInflater().inflate(R.layout.cell_message, null);
            }

            TextView senderName = cell.findViewById(R.id.senderName);
            TextView messageText = cell.findViewById(R.id.messageText);
            senderName.setText(msg.sender);
            messageText.setText(msg.data);

            return cell;
        }
    };
    // endregion

    void loadInitialMessageList(int count) {
        // Fetches the newest count messages of the channel and rebuilds the whole list from them,
        // oldest first as history returns them.
        pubnub.history()
                .channel(channel)
                .count(count)
                .async(new PNCallback<PNHistoryResult>() {
                    @Override
                    public void onResponse(PNHistoryResult result, PNStatus status) {
                        // On error the current list is kept unchanged.
                        if (!status.isError()) {

                            List<PNHistoryItemResult> list = result.getMessages();

                            // Clearing before the loop makes this a full replacement, so calling
                            // it again does not duplicate rows.
                            messageList.clear();

                            for (PNHistoryItemResult obj : list) {
                                System.out.println(obj.getEntry());

                                String msg = obj.getEntry().getAsString();

                                String userId = "";
                                String sender = "";
                                String type = "";
                                String data = "";

                                String[] arrMsg = msg.split("\\|");
                                if (arrMsg.length > 1) {
                                    userId = arrMsg[0];
                                    sender = arrMsg[1];
                                    if (arrMsg.length > 2) {
                                        type = arrMsg[2];
                                    }
                                    if (arrMsg.length > 3) {
                                        data = arrMsg[3];
                                    }
                                }

                                Message newMsg = new Message();
                                newMsg.userId = userId;
                                newMsg.sender = sender;
                                newMsg.type = type;
                                newMsg.data = data;
                                messageList.add(newMsg);
                            }

                            adapter.notifyDataSetChanged();
                        }
                    }
                });
    }

    void loadNextMessageList(int count) throws NullPointerException {
    }

    /**
     * Nothing is added to messageList here. The row appears when the published message comes back
     * through pubNubCallBack.message, like any other message.
     */
    private void sendUserMessage(String msg, boolean isFile) {
        User user = new User().sharedUser(getApplicationContext());

        // Format: userId|name|type|text
        String message = "";
        // isFile only changes the type field, "File" instead of "Text"; msg is sent unchanged in
        // the last field.
        if (isFile) {
            message = user.userId + "|" + user.name + "|" + "File" + "|" + msg;
        } else {
            message = user.userId + "|" + user.name + "|" + "Text" + "|" + msg;
        }

        // Publishing needs chatPubKey; the callback only logs the outcome, and failures are not
        // shown to the user.
        pubnub.publish()
                .message(message)
                .channel(channel)
                .async(new PNCallback<PNPublishResult>() {
                    @Override
                    public void onResponse(PNPublishResult result, PNStatus status) {
                        // handle publish result, status always present, result if successful
                        // status.isError() to see if error happened
                        if (!status.isError()) {
                            System.out.println("pub timetoken: " + result.getTimetoken());
                        }
                        System.out.println("pub status code: " + status.getStatusCode());
                    }
                });
    }

    // region AGORA

    /**
     * Asked for in one request, since only one request can be pending at a time. The engine needs
     * the first three; the read permission is asked for with them.
     */
    private final static String[] REQUESTED_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Request code shared by checkSelfPermission and onRequestPermissionsResult; results under any
     * other code are ignored there.
     */
    private static final int PERMISSION_REQ_ID = 22;

    /**
     * Agora engine callbacks. Work on views is posted with runOnUiThread, because these methods
     * are called from the engine, not from the UI thread.
     */
    IRtcEngineEventHandler mRtcEventHandler = new IRtcEngineEventHandler() {
        @Override
        public void onError(int err) {
            super.onError(err);

            // The alert for err is chosen by StreamError.showAlert; it is shown on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    StreamError.showAlert(err, BroadcastWebinarActivity.this);
                }
            });

            if (err != 109) {
                try {
                    JSONObject status = new JSONObject();
                    status.put("broadcastStatus", "Error");
                    status.put("broadcastStatusDesc", String.valueOf(err));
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
                JSONObject status = new JSONObject();
                status.put("broadcastStatus", "ChannelJoined");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onLeaveChannel(RtcStats stats) {
            super.onLeaveChannel(stats);

            try {
                JSONObject status = new JSONObject();
                status.put("stop", true);
                status.put("broadcastStatus", "ChannelLeft");
                status.put("stopTime", HelperMethod.getCurrentTime());
                status.put("stopDate", HelperMethod.getCurrentDate());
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
                JSONObject status = new JSONObject();
                status.put("broadcastStatus", "VideoStopped");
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
                JSONObject status = new JSONObject();
                status.put("isAudioMute", muted);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Remote video mute changes go to onRemoteUserVideoMuted on the UI thread, because it
        // touches views.
        @Override
        public void onUserMuteVideo(final int uid, final boolean muted) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    onRemoteUserVideoMuted(uid, muted);
                }
            });

            try {
                JSONObject status = new JSONObject();
                status.put("isVideoMute", muted);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
            super.onNetworkQuality(uid, txQuality, rxQuality);
        }

        // Remote departure is routed to onRemoteUserLeft on the UI thread.
        @Override
        public void onUserOffline(final int uid, int reason) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onRemoteUserLeft(uid);
                }
            });
        }

        @Override
        public void onFirstRemoteVideoDecoded(final int uid, int width, int height, int elapsed) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        // Only warns the user; the token is not renewed here, so the session depends on it staying
        // valid.
        @Override
        public void onTokenPrivilegeWillExpire(String token) {
            super.onTokenPrivilegeWillExpire(token);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "Token will expire soon.", Toast.LENGTH_LONG).show();
                }
            });
        }
    };

    void initAgora() {
        // Each failed check requests all four permissions. && stops at the first failure, so at
        // most one request is shown. The join then happens in onRequestPermissionsResult.
        if (checkSelfPermission(REQUESTED_PERMISSIONS[0], PERMISSION_REQ_ID) &&
                checkSelfPermission(REQUESTED_PERMISSIONS[1], PERMISSION_REQ_ID) &&
                checkSelfPermission(REQUESTED_PERMISSIONS[2], PERMISSION_REQ_ID) &&
                checkSelfPermission(REQUESTED_PERMISSIONS[3], PERMISSION_REQ_ID)) {
            initAgoraEngineAndJoinChannel();
        }
    }

    /**
     * Order is required: the engine must exist before any other call, video and encoder settings
     * precede the join, and the local canvas is bound before joining so the preview is ready.
     */
    private void initAgoraEngineAndJoinChannel() {
        initializeAgoraEngine();
        setupVideoProfile();
        setupLocalVideo();
        joinChannel();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results for request code 1, from the single-permission helpers below, are not handled
        // here.
        if (requestCode == PERMISSION_REQ_ID) {
            // Indices 0 to 2 follow REQUESTED_PERMISSIONS, because checkSelfPermission always
            // requests that whole array. If any one is refused, or an interrupted request brings
            // empty results, the screen closes.
            if (grantResults.length > 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                initAgoraEngineAndJoinChannel();
            } else {
                HelperMethod.showToast("Need permissions " + Manifest.permission.RECORD_AUDIO + "/" + Manifest.permission.CAMERA + "/" + Manifest.permission.WRITE_EXTERNAL_STORAGE, getApplicationContext());

                finish();
            }
        }
    }

    /**
     * An empty token is turned into null before the join, so Agora joins without a token; the
     * field keeps null afterwards.
     */
    private void joinChannel() {
        if (token.length() == 0) {
            token = null; // default, no token
        }

        // Live-broadcast profile and broadcaster role are both set before joinChannel, so this
        // client publishes its audio and video from the start.
        mRtcEngine.setChannelProfile(io.agora.rtc.Constants.CHANNEL_PROFILE_LIVE_BROADCASTING);
        mRtcEngine.setClientRole(io.agora.rtc.Constants.CLIENT_ROLE_BROADCASTER);
        // The third argument is optional info attached to the join; uid 0 lets the engine assign
        // an id.
        mRtcEngine.joinChannel(token, channel, "Extra Optional Data", uid);

        Log.d("AGORA", "JOIN CHANNEL ----- " + "\n\n" + "\n " + "\n Channel: " + channel + "\n UID: " + uid + "\n\n" + "--------");
    }

    private void leaveChannel() {
        mRtcEngine.leaveChannel();
    }

    private void setupVideoProfile() {
        // Video must be enabled on the engine for the encoder settings and local canvas to take
        // effect.
        mRtcEngine.enableVideo();

        // Encodes 640x360 at 15 fps with the standard bitrate for that size, and keeps the output
        // in portrait whatever the device rotation.
        mRtcEngine.setVideoEncoderConfiguration(new VideoEncoderConfiguration(
                VideoEncoderConfiguration.VD_640x360,
                VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15,
                VideoEncoderConfiguration.STANDARD_BITRATE,
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT));
    }


    private void setupLocalVideo() {
        FrameLayout container = findViewById(R.id.frameLayout);
        // The renderer view is created before the canvas is bound, and added as the container's
        // first child. The mute handlers later find it as child 0.
        SurfaceView surfaceView = RtcEngine.CreateRendererView(getBaseContext());
        // Media-overlay z-order draws this surface above other video surfaces in the window.
        surfaceView.setZOrderMediaOverlay(true);
        container.addView(surfaceView);

        // uid 0 in the canvas marks it as the local preview. FIT mode scales the frame to show it
        // whole inside the view.
        mRtcEngine.setupLocalVideo(new VideoCanvas(surfaceView, VideoCanvas.RENDER_MODE_FIT, 0));
    }

    void addLast(Message msg) {
        // The list change and the adapter refresh are both moved to the UI thread, where the
        // list view reads the list.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                messageList.add(msg);
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void initializeAgoraEngine() {
        try {
            // The app id comes from a string resource, and mRtcEventHandler receives all engine
            // events.
            mRtcEngine = RtcEngine.create(getBaseContext(), getString(R.string.agora_app_id), mRtcEventHandler);
        } catch (Exception e) {
            Log.e("TAG", Log.getStackTraceString(e));

            // Any creation failure is rethrown as a RuntimeException, ending the activity's
            // startup with a crash and its stack trace.
            throw new RuntimeException("NEED TO check rtc sdk init fatal error\n" + Log.getStackTraceString(e));
        }
    }


    private void onRemoteUserLeft(final int uid) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Looks only at the first child of frameLayout, the surface added in setupLocalVideo. It
     * changes visibility only when that view's tag is an Integer equal to uid.
     */
    private void onRemoteUserVideoMuted(int uid, boolean muted) {
        FrameLayout container = findViewById(R.id.frameLayout);

        SurfaceView surfaceView = (SurfaceView) container.getChildAt(0);

        Object tag = surfaceView.getTag();

        // The tag is unboxed to int for the comparison; the null check stops the unboxing on an
        // untagged view.
        if (tag != null && (Integer) tag == uid) {
            surfaceView.setVisibility(muted ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Click handler taking the clicked view, which must be an ImageView. Its selected state stands
     * for "video muted" and is tinted blue while selected.
     */
    public void onLocalVideoMuteClicked(View view) {
        ImageView iv = (ImageView) view;

        if (iv.isSelected()) {
            iv.setSelected(false);
            iv.clearColorFilter();
        } else {
            iv.setSelected(true);
            iv.setColorFilter(ContextCompat.getColor(BroadcastWebinarActivity.this, R.color.colorBlue), android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // The engine mute follows the toggled selected state: true stops sending local video,
        // false resumes it.
        mRtcEngine.muteLocalVideoStream(iv.isSelected());

        FrameLayout container = findViewById(R.id.frameLayout);
        SurfaceView surfaceView = (SurfaceView) container.getChildAt(0);
        // While muted, the preview surface is hidden and drops its overlay ordering. Unmuting
        // restores both.
        surfaceView.setZOrderMediaOverlay(!iv.isSelected());
        surfaceView.setVisibility(iv.isSelected() ? View.GONE : View.VISIBLE);
    }

    /**
     * Same toggle pattern as the video button. Selected means local audio is muted, and the engine
     * call follows that state.
     */
    public void onLocalAudioMuteClicked(View view) {
        ImageView iv = (ImageView) view;

        if (iv.isSelected()) {
            iv.setSelected(false);
            iv.clearColorFilter();
        } else {
            iv.setSelected(true);
            iv.setColorFilter(ContextCompat.getColor(BroadcastWebinarActivity.this, R.color.colorBlue), android.graphics.PorterDuff.Mode.SRC_IN);
        }

        mRtcEngine.muteLocalAudioStream(iv.isSelected());
    }

    public void onSwitchCameraClicked(View view)
    {
        // Switches between front and rear camera on the running engine; mRtcEngine must already
        // exist.
        mRtcEngine.switchCamera();
    }

    public void onEndCallClicked(View view) {
        // Runs the status update on AsyncTask's shared background executor instead of the UI
        // thread. Unlike back press, there is no confirmation dialog.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                updateBroadcastStatus("end", false);
            }
        });
    }

    // endregion

    public boolean isStoragePermissionGranted() {
        // Uses the platform single-argument check. From API 23 a missing grant triggers a request
        // with code 1 and returns false at once, without waiting for the answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {

                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    /**
     * Same pattern as isStoragePermissionGranted, for READ_EXTERNAL_STORAGE.
     */
    public boolean isReadPermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {

                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    /**
     * Requests the whole REQUESTED_PERMISSIONS array, not only the one checked. This way a full
     * result has four entries in a fixed order.
     */
    public boolean checkSelfPermission(String permission, int requestCode) {
        // Returns true only when this one permission is already granted. Otherwise the request
        // dialog opens and the answer arrives later in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    REQUESTED_PERMISSIONS, requestCode);
            return false;
        }

        return true;
    }

    /**
     * Sends the broadcast state ("start" or "end") with user, session, app and device ids. record
     * is only included for "start".
     */
    void updateBroadcastStatus(final String status, boolean record) {
        JSONObject obj = new JSONObject();

        User user = new User().sharedUser(getApplicationContext());

        try {
            obj.put("user", user.userId);
            obj.put("session_id", user.sessionId);
            obj.put("app_id", Constants.APP_ID);
            obj.put("device_id", HelperMethod.getAndroidId(BroadcastWebinarActivity.this));
            obj.put("state", status);
            obj.put("broadcast_id", broadcast_id);

            if(status.equalsIgnoreCase("start"))
            {
                obj.put("state", status);
                obj.put("record", record);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The result callback runs for success and failure alike, since error is not checked
        // before acting.
        API.updateBroadcastStatus(BroadcastWebinarActivity.this, obj, new OnResult() {
            @Override
            public void onResult(Object result, ANError error) {
                // An "end" request always leads home once the callback runs, even when the server
                // reported an error.
                if(status.equalsIgnoreCase("end")) {
                    HelperMethod.gotoHome(BroadcastWebinarActivity.this);
                }

                // The server's "response" text is shown as a toast whenever a result object came
                // back.
                if(result != null)
                {
                    JSONObject obj = (JSONObject)result;
                    try {
                        HelperMethod.showToast(obj.getString("response"), getApplicationContext());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Requests one page of participants: page index startToken, page size limit. The rows are
     * added to participants.
     */
    void getParticipants()
    {
        JSONObject obj = new JSONObject();

        User user = new User().sharedUser(getApplicationContext());

        try {
            obj.put("user", user.userId);
            obj.put("session_id", user.sessionId);
            obj.put("app_id", Constants.APP_ID);
            obj.put("broadcast_id", broadcast_id);
            obj.put("start_token", startToken);
            obj.put("limit", limit);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        API.getWebinarParticipants(BroadcastWebinarActivity.this, obj, new OnResult() {
            @Override
            public void onResult(Object result, ANError error) {
                if(error == null)
                {
                    JSONObject obj = (JSONObject)result;
                    try {
                        if(obj.getString("response").equalsIgnoreCase("Success"))
                        {
                            // Page 0 replaces the list, while later pages append. With 20 per
                            // page, startToken 2 adds rows 40 to 59 after the first two pages.
                            if(startToken == 0)
                            {
                                participants.clear();
                            }

                            // The rows are read from the "participant" array. An empty array adds
                            // nothing, but the adapter is still refreshed.
                            JSONArray arr = obj.getJSONArray("participant");
                            for(int i = 0; i < arr.length(); i++)
                            {
                                JSONObject participant = arr.getJSONObject(i);
                                participants.add(participant);
                            }

                            participantsAdapter.notifyDataSetChanged();
                        }
                        else
                        {
                            // Server-side failures are only shown while the participant panel is
                            // open, so the silent load from onCreate raises no alert.
                            if(isParticipantsOn) {
                                HelperMethod.showGeneralAlert("Attention!", obj.getString("response"), BroadcastWebinarActivity.this);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    // region Adapter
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
            // Recycles convertView, which works here because every row uses the same participant
            // layout.
            View cell = convertView;

            if(cell == null)
            {
                cell = getLayoutInflater().inflate(R.layout.cell_participants, null);
            }

            RoundedImageView userImage = cell.findViewById(R.id.profileImage);
            TextView username = cell.findViewById(R.id.username);
            TextView status = cell.findViewById(R.id.status);

            try {
                JSONObject obj = participants.get(position);

                username.setText(obj.getString("name"));
                status.setText("");

                // The image is only updated when the JSON has the picture key. Otherwise the image
                // view keeps whatever it already shows.
                if (obj.has("user_profile_pic_name")) {
                    if (HelperMethod.isNull(obj, "user_profile_pic_name") && obj.getString("user_profile_pic_name").length() > 0) {
                        RequestOptions options = new RequestOptions().placeholder(R.drawable.ic_profile_200);
                        // The full URL is myApp.cloudFront plus the stored file name. Glide shows
                        // the placeholder meanwhile and loads a half-size thumbnail before the
                        // full image.
                        Glide.with(getApplicationContext()).load(myApp.cloudFront + obj.getString("user_profile_pic_name")).thumbnail(0.5f).apply(options).into(userImage);
                    }
                    else
                    {
                        // Falls back to the default profile drawable when the picture check fails
                        // or the name is empty.
                        userImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_200));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return cell;
        }
    };
    // endregion
}
