/*
 * Runs a doctor's live video broadcast with a chat panel. On creation it reads the channel, token,
 * uid, broadcast id and chat keys from the launching intent and builds the chat views. It then
 * starts the Agora engine as broadcaster once permissions are granted, and subscribes to a PubNub
 * channel with the same name. Chat messages travel as pipe-separated strings: sendUserMessage
 * publishes them, and the subscribe listener and the history loader split them into Message
 * objects in messageList, which the inline adapter renders. Start and stop are reported to the
 * backend through updateBroadcastStatus, and onDestroy shuts down the RTC engine and PubNub.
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
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.androidnetworking.error.ANError;
import com.taltatro.instaconnect_doctor.API.API;
import com.taltatro.instaconnect_doctor.API.OnResult;
import com.taltatro.instaconnect_doctor.MyApplication.MyApplication;
import com.taltatro.instaconnect_doctor.Utility.Constants;
import com.taltatro.instaconnect_doctor.Utility.HUD;
import com.taltatro.instaconnect_doctor.Utility.HelperMethod;
import com.taltatro.instaconnect_doctor.Utility.Message;
import com.taltatro.instaconnect_doctor.Utility.StreamError;
import com.taltatro.instaconnect_doctor.Utility.User;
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

import org.json.JSONException;
import org.json.JSONObject;

public class BroadcastActivity extends AppCompatActivity {
    /**
     * Used both as the Agora video channel and as the PubNub chat channel; it keeps this value
     * when the intent has no "channel" extra.
     */
    String channel = "demo";
    /**
     * Taken from the intent with a default of 0. It is passed to joinChannel as the Agora user id
     * and, as a string, set as the PubNub UUID.
     */
    Integer uid = 0;
    /**
     * Empty means no token. It doubles as the PubNub auth key, but joinChannel replaces an empty
     * value with null, and when permissions are already granted that happens before initPubNub
     * reads it.
     */
    String token = "";
    String chatSubKey = "", chatPubKey = "";
    /**
     * Backing list for the adapter. loadInitialMessageList replaces its contents, and addLast
     * appends one entry at a time.
     */
    List<Message> messageList = new ArrayList<>();
    /**
     * Sent with every status update; it is 0 when the intent has no "broadcast_id" extra.
     */
    int broadcast_id = 0;
    PubNub pubnub;
    ListView listView;
    ImageView downButton,sendButton;
    RelativeLayout chatContainer;
    EditText msgText;
    /**
     * True while the chat panel is visible, so that a back press closes the panel before it offers
     * to stop the broadcast.
     */
    boolean isChatOn = false;
    HUD hud;
    MyApplication myApp;
    /**
     * Request code used by checkSelfPermission(String, int) and matched in
     * onRequestPermissionsResult. The storage helpers further down use code 1 instead, and that
     * result is ignored there.
     */
    private static final int PERMISSION_REQ_ID = 22;
    /**
     * The order matters: initAgora checks entries 0 to 3 and onRequestPermissionsResult indexes
     * entries 0, 1 and 2 of this array directly. All four are asked for in one request, since only
     * one request can be pending at a time.
     */
    private static final String[] REQUESTED_PERMISSIONS = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    private RtcEngine mRtcEngine;

    /**
     * Receives engine events. Anything that touches views is posted with runOnUiThread rather than
     * done directly in the callback.
     */
    IRtcEngineEventHandler mRtcEventHandler = new IRtcEngineEventHandler() {

        @Override
        public void onError(int err) {
            super.onError(err);
            // An alert is shown for every error code, including 109.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    StreamError.showAlert(err,BroadcastActivity.this);
                }
            });
            JSONObject object = new JSONObject();
            try {
                // Every code other than 109 is recorded as an Error status, with the numeric code
                // as text in broadcastStatusDesc.
                if (err != 109) {
                    object.put("broadcastStatus","Error");
                    object.put("broadcastStatusDesc",String.valueOf(err));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onUserEnableVideo(int i, boolean b) {
            Log.d("AGORA", "ON_USER_ENABLE_VIDEO UID : " + i + " | ENABLED : " + b);
        }

        @Override
        public void onJoinChannelSuccess(String s, int i, int i1) {
            super.onJoinChannelSuccess(s, i, i1);
            JSONObject object = new JSONObject();
            try {
                object.put("broadcastStatus","ChannelJoined");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onLeaveChannel(RtcStats rtcStats) {
            super.onLeaveChannel(rtcStats);
            JSONObject object = new JSONObject();
            try {
                object.put("stop",true);
                object.put("broadcastStatus","ChannelLeft");
                // The stop time and date come from HelperMethod at the moment the channel is left.
                object.put("stopTime",HelperMethod.getCurrentTime());
                object.put("stopDate",HelperMethod.getCurrentDate());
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
            JSONObject object = new JSONObject();
            try {
                object.put("broadcastStatus","VideoStopped");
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
            JSONObject object = new JSONObject();
            try {
                object.put("isAudioMute",muted);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onUserMuteVideo(int uid, final boolean muted) {
            // onRemoteUserVideoMuted looks up and changes views, so it is posted to the main
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onRemoteUserVideoMuted(uid, muted);
                }
            });
            JSONObject object = new JSONObject();
            try {
                object.put("isVideoMute",muted);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
            super.onNetworkQuality(uid, txQuality, rxQuality);
        }

        @Override
        public void onUserOffline(final int uid, int i) {
            // Posted to the main thread, like the other view-related callbacks.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onRemoteUserLeft(uid);
                }
            });
        }

        @Override
        public void onFirstRemoteVideoDecoded(final int uid, int width, int height, int elapsed) {
            BroadcastActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        @Override
        public void onTokenPrivilegeWillExpire(String token) {
            super.onTokenPrivilegeWillExpire(token);
            // A Toast has to be shown from the main thread, so it is posted there.
            BroadcastActivity.this.runOnUiThread(new Runnable() { public void run() {
                Toast.makeText(getApplicationContext(), "Token will expire soon.", Toast.LENGTH_LONG).show();
            } });
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake for the whole broadcast. The fullscreen flag is only added on
        // versions older than Jelly Bean.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // This must run before initUI and setupLocalVideo, because both look up views in this
        // layout.
        setContentView(R.layout.activity_broadcast);
        myApp = (MyApplication)getApplicationContext();
        // Each string extra overrides its field only when present, so a missing extra keeps the
        // default. The int extras fall back to 0.
        String _channel = getIntent().getStringExtra("channel");
        if(_channel != null) channel = _channel;
        String _token = getIntent().getStringExtra("token");
        if(_token != null) token = _token;
        uid = getIntent().getIntExtra("uid",0);
        broadcast_id = getIntent().getIntExtra("broadcast_id",0);
        String _chatSubKey = getIntent().getStringExtra("chatSubKey");
        if(_chatSubKey != null) chatSubKey = _chatSubKey;
        String _chatPubKey = getIntent().getStringExtra("chatPubKey");
        if(_chatPubKey != null) chatPubKey = _chatPubKey;
        // initUI, initAgora, initPubNub. If a permission is missing, initAgora only sends a
        // request, and the engine starts later while PubNub starts right away.
        initUI();
        initAgora();
        initPubNub();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so each return to the foreground shows the start dialog again.
        showCallStartAlert();
    }

    @Override
    protected void onDestroy() {
        // agora
        RtcEngine.destroy();
        // RtcEngine.destroy is static, so it is called even if no engine was ever created.
        mRtcEngine = null;
        // pubnub
        if(pubnub != null) {
            // Leaves the subscribed channel before the client is destroyed.
            pubnub.unsubscribe();
            pubnub.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // With the chat open, back only hides it. With the chat closed and a network connection,
        // it asks before stopping. With no connection it leaves without reporting "end".
        if(isChatOn) {
            isChatOn = false;
            chatContainer.setVisibility(View.INVISIBLE);
        } else {
            if(HelperMethod.isInternetConnected(this)) showCallEndAlert();
            else super.onBackPressed();
        }
    }

    /**
     * "Start with Recording" reports start with record true, and "Start Without Recording" reports
     * start with record false. Cancel finishes the activity without reporting anything. Because
     * the dialog is cancelable, dismissing it any other way also reports nothing.
     */
    void showCallStartAlert()
    {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle("Ready!");
        alertBuilder.setMessage("Please start when you're ready");
        alertBuilder.setCancelable(true);
        alertBuilder.setPositiveButton("Start with Recording", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                updateBroadcastStatus("start",true);
            }
        });
        alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        alertBuilder.setNeutralButton("Start Without Recording", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                updateBroadcastStatus("start",false);
            }
        });
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    /**
     * Only "Stop" reports "end"; the result callback then goes to the home screen. Cancel just
     * closes the dialog.
     */
    void showCallEndAlert()
    {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle("Attention!");
        alertBuilder.setMessage("Do you want to stop this broadcast?");
        alertBuilder.setCancelable(true);
        alertBuilder.setPositiveButton("Stop", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                updateBroadcastStatus("end",false);
            }
        });
        alertBuilder.setNegativeButton("Cancel", null);
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    void initUI()
    {
        hud = new HUD(this);
        chatContainer = findViewById(R.id.chatContainer);
        listView = findViewById(R.id.listView);
        downButton = findViewById(R.id.downButton);
        msgText = findViewById(R.id.msgText);
        sendButton = findViewById(R.id.sendBtn);
        // Send starts disabled. The TextWatcher below enables it whenever the field has text.
        sendButton.setEnabled(false);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = msgText.getText().toString();
                // This check repeats the enable rule, so an empty message is never published.
                if(text.length() > 0) {
                    sendUserMessage(text,false);
                    // Clearing the field fires afterTextChanged with length 0, which disables Send
                    // again.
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
        msgText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                if(s.length() > 0) sendButton.setEnabled(true);
                else sendButton.setEnabled(false);
            }
        });
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Holds firstVisibleItem + visibleItemCount. With 10 messages, the first visible row
            // at 0 and 9 rows shown, the value is 9, which equals getCount() - 1, so the next
            // scroll-state change calls loadNextMessageList(30).
            int lastVisibleItemPosition = 0;
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if(lastVisibleItemPosition == adapter.getCount() - 1) loadNextMessageList(30);
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                lastVisibleItemPosition = firstVisibleItem + visibleItemCount;
            }
        });
    }

    void initPubNub()
    {
        PNConfiguration pnConfiguration = new PNConfiguration();
        // Both keys come from intent extras and are empty strings when those extras are absent.
        pnConfiguration.setSubscribeKey(chatSubKey);
        pnConfiguration.setPublishKey(chatPubKey);
        pnConfiguration.setUuid(String.valueOf(uid));
        pnConfiguration.setAuthKey(token);
        // When the system property app.pubnub_origin is set, that origin is used without a secure
        // connection. When it is absent, setSecure(true) is used.
        pnConfiguration.setOrigin(System.getProperty("app.pubnub_origin")).setSecure(System.getProperty("app.pubnub_origin") == null);
        pubnub = new PubNub(pnConfiguration);
        // The listener is attached before subscribe executes, so the first status and message
        // callbacks reach pubNubCallBack.
        pubnub.addListener(pubNubCallBack);
        // withPresence also subscribes to join and leave events, which arrive in presence().
        pubnub.subscribe().channels(Arrays.asList(channel)).withPresence().execute();
        // Seeds the chat with the channel's last 10 stored messages.
        loadInitialMessageList(10);
    }

    /**
     * Reloads the latest 10 messages, replacing whatever is in the list.
     */
    private void refresh()
    {
        loadInitialMessageList(10);
    }

    private void sendUserMessage(String messageText, boolean isFile)
    {
        User user = new User().sharedUser(getApplicationContext());
        String type = isFile ? "File" : "Text";

        // userId|name|type|text
        String msg = user.userId + "|" + user.name + "|" + type + "|" + messageText;

        // Published as one plain string. A '|' inside the text splits it further: "hi|there" is
        // received as five pieces and only "hi" becomes data, because receivers keep only
        // items[3].
        pubnub.publish().message(msg).channel(channel).async(new PNCallback<PNPublishResult>() {
            @Override
            public void onResponse(PNPublishResult result, PNStatus status) {
                // The timetoken is printed only on success; the status code is printed in either
                // case.
                if (!status.isError()) {
                    System.out.println("pub timetoken: " + result.getTimetoken());
                }
                System.out.println("pub status code: " + status.getStatusCode());
            }
        });
    }

    /**
     * Reconnected, Connected and Acknowledgment need no alert; each error category gets its own
     * message. The alerts are given the activity, since a dialog needs an activity's window.
     */
    SubscribeCallback pubNubCallBack = new SubscribeCallback() {
        @Override
        public void status(PubNub pubnub, PNStatus status) {
            // Network issues, disconnects and unexpected disconnects share one message. Both TLS
            // categories share another.
            if (status.getCategory() == PNStatusCategory.PNNetworkIssuesCategory) {
                HelperMethod.showGeneralAlert("Attention!","Please refresh or login again. Check your internet connectivity too.",BroadcastActivity.this);
            } else if(status.getCategory() == PNStatusCategory.PNReconnectedCategory){
            }
            else if (status.getCategory() == PNStatusCategory.PNConnectedCategory) {
            } else if (status.getCategory() == PNStatusCategory.PNAccessDeniedCategory) {
                HelperMethod.showGeneralAlert("Attention!","Access Denied - please refresh or login again.",BroadcastActivity.this);
            }else if (status.getCategory() == PNStatusCategory.PNAcknowledgmentCategory) {

            }else if (status.getCategory() == PNStatusCategory.PNTimeoutCategory) {
                HelperMethod.showGeneralAlert("Attention!","Server not responding - please try after sometime.",BroadcastActivity.this);
            } else if (status.getCategory() == PNStatusCategory.PNDisconnectedCategory) {
                HelperMethod.showGeneralAlert("Attention!","Please refresh or login again. Check your internet connectivity too.",BroadcastActivity.this);
            } else if (status.getCategory() == PNStatusCategory.PNUnexpectedDisconnectCategory) {
                HelperMethod.showGeneralAlert("Attention!","Please refresh or login again. Check your internet connectivity too.",BroadcastActivity.this);
            } else if(status.getCategory() == PNStatusCategory.PNBadRequestCategory){
                HelperMethod.showGeneralAlert("Attention!","Invalid message.",BroadcastActivity.this);
            } else if(status.getCategory() == PNStatusCategory.PNTLSConnectionFailedCategory){
                HelperMethod.showGeneralAlert("Attention!","Connection failed with server.Please try after sometime.",BroadcastActivity.this);
            } else if(status.getCategory() == PNStatusCategory.PNTLSUntrustedCertificateCategory){
                HelperMethod.showGeneralAlert("Attention!","Connection failed with server.Please try after sometime.",BroadcastActivity.this);
            } else if(status.getCategory() == PNStatusCategory.PNRequestMessageCountExceededCategory){
                HelperMethod.showGeneralAlert("Attention!","Too many messages.Pls try after sometime.",BroadcastActivity.this);
            } else if(status.getCategory() == PNStatusCategory.PNUnknownCategory){
                HelperMethod.showGeneralAlert("Attention!","Unknown error.Please try after sometime.",BroadcastActivity.this);
            }
        }

        @Override
        public void message(PubNub pubnub, PNMessageResult message) {
            // Only events for this activity's channel, matched case-insensitively, become chat
            // rows.
            if(message.getChannel() != null && message.getChannel().equalsIgnoreCase(channel)) {
                String[] items = message.getMessage().getAsString().split("\\|");
                String userId = "", sender = "", type = "", data = "";
                // With fewer than four pieces, for example "a|b|c", every field stays an empty
                // string and a blank row is still appended.
                if (items.length > 3) {
                    userId = items[0];
                    sender = items[1];
                    type = items[2];
                    data = items[3];
                }

                Message inMsg = new Message();
                inMsg.userId = userId;
                inMsg.sender = sender;
                inMsg.type = type;
                inMsg.data = data;

                // Called on the PubNub thread; addLast posts the list change and the adapter
                // refresh to the main thread.
                addLast(inMsg);
            }
        }

        @Override
        public void presence(PubNub pubnub, PNPresenceEventResult presence) {
            // Presence events are only logged.
            Log.d("PUBNUB", "presence " + presence.toString());
        }

        @Override
        public void signal(PubNub pubnub, PNSignalResult pnSignalResult) {

        }
    };

    /**
     * Fetches the latest count stored messages and parses each one with the same four-piece rule
     * as the live listener. On an error status the current list is left untouched.
     */
    void loadInitialMessageList(int count)
    {
        pubnub.history().channel(channel).count(count).async(new PNCallback<PNHistoryResult>() {
            @Override
            public void onResponse(PNHistoryResult result, PNStatus status) {
                if(!status.isError()) {
                    List<PNHistoryItemResult> items = result.getMessages();
                    // The list is cleared only after a successful response, so a failed request
                    // keeps the rows already on screen.
                    messageList.clear();
                    for (PNHistoryItemResult item : items) {
                        System.out.println(item.getEntry());
                        String[] pieces = item.getEntry().getAsString().split("\\|");
                        String userId = "", sender = "", type = "", data = "";
                        if (pieces.length > 3) {
                            userId = pieces[0];
                            sender = pieces[1];
                            type = pieces[2];
                            data = pieces[3];
                        }
                        Message msg = new Message();
                        msg.userId = userId;
                        msg.sender = sender;
                        msg.type = type;
                        msg.data = data;
                        messageList.add(msg);
                    }
                    // A single refresh after all entries are added redraws the whole list at once.
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    void loadNextMessageList(int count) throws NullPointerException
    {
    }

    /**
     * One row per messageList entry. Rows are read by position in getView, so getItem and
     * getItemId are never used for lookup.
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
            Message message = messageList.get(position);
            // A new row is inflated on every call and the passed convertView is ignored, so each
            // row's layout always matches its sender.
            User user = new User().sharedUser(getApplicationContext());
            // If the signed-in user's id is 42, a message starting "42|" uses cell_self_message.
            // Messages with an empty userId, such as malformed ones, use cell_message.
            if(message.userId.equalsIgnoreCase(String.valueOf(user.userId))) {
                convertView = getLayoutInflater().inflate(R.layout.cell_self_message,null);
            }
            else {
                convertView = getLayoutInflater().inflate(R.layout.cell_message,null);
            }
            TextView senderNameText,messageText;
            senderNameText = convertView.findViewById(R.id.senderName);
            messageText = convertView.findViewById(R.id.messageText);
            senderNameText.setText(message.sender);
            messageText.setText(message.data);
            return convertView;
        }
    };

    //------------------AGORA-----------------//
    void initAgora()
    {
        // && stops at the first missing permission, so at most one request goes out, and it asks
        // for all four. When a request goes out, the engine starts later in
        // onRequestPermissionsResult.
        if (checkSelfPermission(REQUESTED_PERMISSIONS[0], PERMISSION_REQ_ID) &&
                checkSelfPermission(REQUESTED_PERMISSIONS[1], PERMISSION_REQ_ID) &&
                checkSelfPermission(REQUESTED_PERMISSIONS[2], PERMISSION_REQ_ID) &&
                checkSelfPermission(REQUESTED_PERMISSIONS[3], PERMISSION_REQ_ID)) {
            initAgoraEngineAndJoinChannel();
        }
    }

    /**
     * Each later step calls mRtcEngine, so initializeAgoraEngine must come first. Video is enabled
     * and configured and the local preview attached before the channel is joined.
     */
    private void initAgoraEngineAndJoinChannel() {
        initializeAgoraEngine();
        setupVideoProfile();
        setupLocalVideo();
        joinChannel();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Any denied camera, microphone or storage-write permission ends the activity. The read
        // permission is asked for in the same request, but the engine does not need it.
        if (requestCode == PERMISSION_REQ_ID) {
            // an interrupted request delivers empty results
            if (grantResults.length < 3 ||
                    grantResults[0] != PackageManager.PERMISSION_GRANTED ||
                    grantResults[1] != PackageManager.PERMISSION_GRANTED ||
                    grantResults[2] != PackageManager.PERMISSION_GRANTED) {
                HelperMethod.showToast("Need permissions " + Manifest.permission.RECORD_AUDIO +
                        "/" + Manifest.permission.CAMERA + "/" + Manifest.permission.WRITE_EXTERNAL_STORAGE,getApplicationContext());
                finish();
                return;
            }
            // Reached only when the first three results are granted; this is the deferred engine
            // start that initAgora left pending.
            initAgoraEngineAndJoinChannel();
        }
    }

    private void joinChannel() {
        if(token.length() == 0) {
            // Agora receives null, not an empty string, when joining without a token.
            token = null; // default, no token
        }
        // The live-broadcasting profile and the broadcaster role are set before joining so that
        // this client publishes its camera and microphone.
        mRtcEngine.setChannelProfile(io.agora.rtc.Constants.CHANNEL_PROFILE_LIVE_BROADCASTING);
        mRtcEngine.setClientRole(io.agora.rtc.Constants.CLIENT_ROLE_BROADCASTER);
        mRtcEngine.joinChannel(token, channel, "Extra Optional Data", uid);

        Log.d("AGORA","JOIN CHANNEL ----- \n\n\n \n Channel: " + channel + "\n UID: " + uid + "\n\n--------");
    }

    private void leaveChannel() {
        mRtcEngine.leaveChannel();
    }

    private void setupVideoProfile() {
        mRtcEngine.enableVideo();
        // 640x360 at 15 fps with the standard bitrate, locked to portrait orientation.
        mRtcEngine.setVideoEncoderConfiguration(new VideoEncoderConfiguration(
                VideoEncoderConfiguration.VD_640x360,
                VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15,
                VideoEncoderConfiguration.STANDARD_BITRATE, VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT

        ));
    }

    private void setupLocalVideo() {
        FrameLayout container = findViewById(R.id.frameLayout);
        // This surface becomes child 0 of frameLayout. onRemoteUserVideoMuted and
        // onLocalVideoMuteClicked both read that child as the local preview.
        SurfaceView videoSurface = RtcEngine.CreateRendererView(getBaseContext());
        videoSurface.setZOrderMediaOverlay(true);
        container.addView(videoSurface);
        // In VideoCanvas, uid 0 refers to the local user.
        mRtcEngine.setupLocalVideo(new VideoCanvas(videoSurface, VideoCanvas.RENDER_MODE_FIT, 0));
    }

    /**
     * May be called from a non-UI thread. The list is changed and the adapter told on the main
     * thread, where the list view reads the list.
     */
    void addLast(Message message)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                messageList.add(message);
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void initializeAgoraEngine() {
        try {
            // The app id comes from string resources. Any creation failure is rethrown unchecked,
            // which ends activity creation.
            mRtcEngine = RtcEngine.create(getBaseContext(), getString(R.string.agora_app_id), mRtcEventHandler);
        } catch (Exception e) {
            Log.e("TAG", Log.getStackTraceString(e));
            throw new RuntimeException("NEED TO check rtc sdk init fatal error\n" + Log.getStackTraceString(e));
        }
    }

    private void onRemoteUserLeft(int uid) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    private void onRemoteUserVideoMuted(int uid, boolean muted) {
        FrameLayout container = findViewById(R.id.frameLayout);

        // Child 0 is the surface added by setupLocalVideo. It is hidden or shown only when its tag
        // is an Integer equal to the uid passed in.
        SurfaceView surfaceView = (SurfaceView) container.getChildAt(0);

        Object tag = surfaceView.getTag();
        if (tag != null && (Integer) tag == uid) {
            surfaceView.setVisibility(muted ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The view's selected state means muted. Selecting it tints the icon blue and mutes the local
     * video; tapping again clears the tint and unmutes.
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

        mRtcEngine.muteLocalVideoStream(iv.isSelected());

        FrameLayout container = findViewById(R.id.frameLayout);
        SurfaceView surfaceView = (SurfaceView) container.getChildAt(0);
        // While muted, the preview is hidden and taken off the media-overlay layer. Unmuting
        // restores both.
        surfaceView.setZOrderMediaOverlay(!iv.isSelected());
        surfaceView.setVisibility(iv.isSelected() ? View.GONE : View.VISIBLE);
    }

    public void onLocalAudioMuteClicked(View view) {
        ImageView iv = (ImageView) view;
        if (iv.isSelected()) {
            iv.setSelected(false);
            iv.clearColorFilter();
        } else {
            iv.setSelected(true);
            iv.setColorFilter(ContextCompat.getColor(this, R.color.colorBlue), PorterDuff.Mode.SRC_IN);
        }

        // Same convention as for video: selected means the microphone stream is muted.
        mRtcEngine.muteLocalAudioStream(iv.isSelected());
    }

    public void onSwitchCameraClicked(View view) {
        // Switches between the front and back cameras.
        mRtcEngine.switchCamera();
    }

    public void onEndCallClicked(View view) {
        // The status request is started from an AsyncTask worker instead of the click handler.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                updateBroadcastStatus("end",false);
            }
        });
    }

    /**
     * Returns false while the request is pending and true before Android M. The request uses code
     * 1, which onRequestPermissionsResult does not handle.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    /**
     * Same pattern as isStoragePermissionGranted, for read access and with the same request code
     * 1.
     */
    public boolean isReadPermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    /**
     * A missing permission triggers a request for the whole REQUESTED_PERMISSIONS array, not just
     * the one checked, and the method returns false.
     */
    public boolean checkSelfPermission(String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(this, permission) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, REQUESTED_PERMISSIONS, requestCode);
            return false;
        }
        return true;
    }

    void updateBroadcastStatus(final String status, boolean record)
    {
        // The request body holds user, session_id, app_id, device_id, state and broadcast_id, plus
        // record only when the state is "start". If a put fails, the error is printed and the body
        // is sent with the fields added so far.
        JSONObject object = new JSONObject();
        User user = new User().sharedUser(getApplicationContext());
        try {
            object.put("user",user.userId);
            object.put("session_id",user.sessionId);
            object.put("app_id", Constants.APP_ID);
            object.put("device_id",HelperMethod.getAndroidId(BroadcastActivity.this));
            object.put("state",status);
            object.put("broadcast_id",broadcast_id);
            if(status.equalsIgnoreCase("start")) object.put("record",record);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        API.updateBroadcastStatus(this, object, new OnResult() {
            @Override
            public void onResult(Object result, ANError anError) {
                // For "end" the app goes home whether the call succeeded or failed, before any
                // response is read.
                if(status.equalsIgnoreCase("end")) HelperMethod.gotoHome(BroadcastActivity.this);
                // The server's "response" text is shown only when a result came back. A missing
                // "response" field is printed and nothing is shown.
                if(result != null) {
                    JSONObject object = (JSONObject) result;
                    try {
                        HelperMethod.showToast(object.getString("response"),getApplicationContext());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
