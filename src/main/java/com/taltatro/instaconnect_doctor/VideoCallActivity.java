/*
 * Runs one call screen that joins an Agora video channel and a PubNub chat channel of the same
 * name, and sends timed pings to an SQS queue. onCreate reads the call parameters from the intent
 * and starts three server requests: chat upload settings, user metadata and a "connected" queue
 * status. It then builds the UI, the engine and the chat client. Engine and chat callbacks hand UI
 * work to the UI thread with runOnUiThread. Remote users are tracked in usersArray, which drives
 * the user count text and the end-of-call checks. A picked file is renamed, uploaded to S3,
 * registered with the server and then published to chat as a File message holding the returned
 * document id; leaving the call reports to the server and opens RateAndParkActivity.
 */
package com.taltatro.instaconnect_doctor;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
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

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSAsyncClient;
import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.androidnetworking.error.ANError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.taltatro.instaconnect_doctor.API.API;
import com.taltatro.instaconnect_doctor.API.OnResult;
import com.taltatro.instaconnect_doctor.AgoraStats.StatsManager;
import com.taltatro.instaconnect_doctor.MyApplication.MyApplication;
import com.taltatro.instaconnect_doctor.Utility.Constants;
import com.taltatro.instaconnect_doctor.Utility.HUD;
import com.taltatro.instaconnect_doctor.Utility.HelperMethod;
import com.taltatro.instaconnect_doctor.Utility.Message;
import com.taltatro.instaconnect_doctor.Utility.StreamError;
import com.taltatro.instaconnect_doctor.Utility.User;
import com.taltatro.instaconnect_doctor.Utility.Util;
import com.taltatro.instaconnect_doctor.Utility.VideoGridContainer;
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

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Call state here is shared by the engine handler, the chat callbacks, the upload path and the SQS
 * ping loop. Most fields are filled from the intent in onCreate or from server replies that arrive
 * later.
 */
public class VideoCallActivity extends AppCompatActivity {

    /**
     * Order matters. initAgora checks indices 0 to 3, and onRequestPermissionsResult reads
     * grantResults[0..2] as the first three, in this order. All four are asked for in one request,
     * since only one request can be pending at a time.
     */
    private static final String[] REQUESTED_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Only results with this request code start the engine.
     */
    private static final int PERMISSION_REQ_ID = 22;
    /**
     * Created only once all permissions are granted, and set to null in onDestroy. The mute,
     * camera and leave handlers call it directly, so they expect the engine to have been started.
     */
    private RtcEngine mRtcEngine;

    private VideoGridContainer mVideoGridContainer;
    TextView totalUserText;
    PubNub pubnub;
    /**
     * One name serves both the video channel and the PubNub chat channel; "demo" stays only when
     * the intent has no channel extra.
     */
    String channel = "demo";
    /**
     * Used as the engine user id, and as text as the PubNub uuid; 0 when the intent lacks it.
     */
    Integer uid = 0;
    /**
     * Also the PubNub auth key, and it is sent in leaveCall and in every SQS ping. joinChannel
     * replaces an empty value with null before joining, and later readers see that null.
     */
    String token = "";
    MyApplication myApp;

    /**
     * Rebuilt from key1 and key2 on every upload rather than once.
     */
    TransferUtility transferUtility;
    /**
     * s3Bucket and s3Folder are filled by the getStaticData reply; an upload started before that
     * reply uses the empty defaults.
     */
    String s3Bucket = "";
    String s3Folder = "";
    String chatSubKey = "";
    String chatPubKey = "";
    /**
     * Backs the chat adapter. addLast posts the append and the adapter notification from the
     * thread that delivers PubNub messages to the UI thread.
     */
    List<Message> messageList = new ArrayList<>();
    /**
     * Progress indicator shared by uploads, document registration and leaving; each show is
     * matched by a dismiss in the matching callback.
     */
    HUD hud;
    /**
     * These ids come from the intent. They are sent in server requests and passed on to
     * RateAndParkActivity as liveId, queueId and userId.
     */
    int live_id = 0, queue_id = 0, userId = 0;
    RelativeLayout chatContainer;
    /**
     * True while the chat panel is visible. A back press closes the panel first instead of leaving
     * the call.
     */
    boolean isChatOn = false;
    ImageView sendButton;
    EditText msgText;
    ListView listView;
    ImageView downButton;
    /**
     * The remote uid whose departure is reported with a toast in onRemoteUserLeft and checked in
     * leaveCall.
     */
    int eGeneralUid = 0;
    /**
     * Remote uids in the order their first video frame was decoded. setupRemoteVideo appends and
     * onRemoteUserLeft removes, and an empty array ends the call.
     */
    JSONArray usersArray = new JSONArray();
    /**
     * amazonSQS and queueUrl stay unset until the getUserMetaData reply, and sendMsgToAWS does
     * nothing before then.
     */
    AmazonSQS amazonSQS;
    String queueUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen awake for the whole call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Full screen is forced only below Jelly Bean.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.activity_video_call);
        myApp = (MyApplication) getApplicationContext();

        // These locals shadow the fields, so a missing string extra leaves the field at its
        // default instead of null.
        String channel = getIntent().getStringExtra("channel");
        if(channel != null){
            this.channel = channel;
        }
        String token = getIntent().getStringExtra("token");
        if(token != null){
            this.token = token;
        }
        // Missing int extras become 0.
        this.uid = getIntent().getIntExtra("uid", 0);
        this.live_id = getIntent().getIntExtra("live_id",0);
        this.queue_id = getIntent().getIntExtra("queue_id",0);
        this.userId = getIntent().getIntExtra("userId",0);
        this.eGeneralUid = getIntent().getIntExtra("eGeneralUid",0);
        String chatSubKey = getIntent().getStringExtra("chatSubKey");
        if(chatSubKey != null){
            this.chatSubKey = chatSubKey;
        }
        String chatPubKey = getIntent().getStringExtra("chatPubKey");
        if(chatPubKey != null){
            this.chatPubKey = chatPubKey;
        }
        // Asynchronous: the S3 bucket, folder and upload keys are set only when the reply comes
        // back.
        getStaticData();
        totalUserText = findViewById(R.id.totalUser);
        // initialization
        initUI();
        initAgora();
        initPubNub();
        getUserMetaData();
        // The callback of this status update navigates away only for "end", so here it just toasts
        // the server's response.
        this.updateQueueStatus("connected");
    }

    @Override
    protected void onDestroy() {
        // Stops pending SQS pings first. A ping still sending re-posts, and that run then stops
        // at isDestroyed.
        msgIntervalHandler.removeCallbacks(msgIntervalCallback);
        // Releases the engine globally; mRtcEngine is then cleared so no stale reference is kept.
        RtcEngine.destroy();
        mRtcEngine = null;
        // The chat subscription is dropped before the client is destroyed.
        if(pubnub != null){
            pubnub.unsubscribe();
            pubnub.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // A back press while chat is open only hides the panel.
        if(isChatOn){
            isChatOn = false;
            chatContainer.setVisibility(View.INVISIBLE);
        }else {
            // A final SQS ping is sent in the background on every back press that leaves the chat
            // closed, even if the user then cancels the dialog.
            AsyncTask.execute(() -> {
                sendMsgToAWS();
            });
            // Offline, the dialog and the server leave request are skipped and the default back
            // handling finishes the screen.
            if(HelperMethod.isInternetConnected(VideoCallActivity.this)){
                showCallEndAlert();
            }else {
                super.onBackPressed();
            }
        }
    }

    void showCallEndAlert(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Attention!");
        builder.setMessage("Do you want to leave this call?");
        builder.setCancelable(true);
        builder.setPositiveButton("Leave Call", (dialog, id) -> {
            // Connectivity is checked again when the button is pressed; offline, the screen just
            // finishes without telling the server.
            if(HelperMethod.isInternetConnected(VideoCallActivity.this)){
                leaveCall();
            }else {
                finish();
            }
        });
        builder.setNegativeButton("Cancel", null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    void initUI(){
        hud = new HUD(this);
        chatContainer = findViewById(R.id.chatContainer);
        listView = findViewById(R.id.listView);
        downButton = findViewById(R.id.downButton);
        msgText = findViewById(R.id.msgText);
        sendButton = findViewById(R.id.sendBtn);
        mVideoGridContainer = findViewById(R.id.live_video_grid_layout);
        // The grid gets its own StatsManager.
        mVideoGridContainer.setStatsManager(new StatsManager());
        findViewById(R.id.attachBtn).setOnClickListener(view -> {
            showAttachmentAlert();
        });
        // Sending stays disabled until the text watcher sees at least one character.
        sendButton.setEnabled(false);
        sendButton.setOnClickListener(view -> {
            String text = msgText.getText().toString();
           // Empty text is never published, and the field is cleared only after a send.
           if (text.length()>0){
               sendUserMessage(text, false);
               msgText.setText("");
           }
        });
        downButton.setOnClickListener(view -> {
            isChatOn = false;
            chatContainer.setVisibility(View.INVISIBLE);
        });
        findViewById(R.id.chatButton).setOnClickListener(view -> {
            this.isChatOn = true;
            chatContainer.setVisibility(View.VISIBLE);
        });
        msgText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Keeps the send button in step with whether the field has text.
                if (editable.length()>0){
                    sendButton.setEnabled(true);
                }else {
                    sendButton.setEnabled(false);
                }
            }
        });
        // The adapter reads messageList directly, so every change to the list must be followed by
        // notifyDataSetChanged.
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            int lastVisibleItemPosition = 0;

            public void onScrollStateChanged(AbsListView listView, int scrollState) {
                // The check is true when firstVisibleItem plus visibleItemCount equals count minus
                // one. For example, with 10 messages and rows 2 to 8 showing, 2 + 7 = 9, and 10 -
                // 1 = 9.
                if (lastVisibleItemPosition == adapter.getCount() - 1) {
                    loadNextMessageList(30);
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Recorded on every scroll callback and read when the scroll state changes.
                this.lastVisibleItemPosition = firstVisibleItem + visibleItemCount;
            }
        });
        // Installs the row click listener that opens File messages.
        didSelectMessage();
    }

    public void getStaticData(){
        // The reply arrives later; on a null result or a JSON error, the S3 fields keep their
        // earlier values.
        API.getStaticDataForChat(this, (result, anError) -> {
            if(result != null){
                JSONObject responseObject = (JSONObject) result;
                try {
                    User user = new User().sharedUser(getApplicationContext());
                    s3Bucket = responseObject.getString("s3_bucket");
                    // The folder from the server is joined with the signed-in user's mobile, so a
                    // folder value f and mobile m give "f/m".
                    s3Folder = responseObject.getString("folder") + "/" + user.mobile;
                    // These keys are read by uploadWithTransferUtility. A missing field stops the
                    // assignments at that point, leaving the rest unset.
                    key1 = responseObject.getString("uploadKey1");
                    key2 = responseObject.getString("uploadKey2");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    void showAttachmentAlert(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setMessage("Choose your option to upload PDF or Image/Video.");
        builder.setCancelable(true);
        builder.setPositiveButton("PDF", (dialog, i) -> {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setType("application/pdf");
            // Request code 30 marks a PDF pick and 20 an image or video pick; onActivityResult
            // treats both the same.
            startActivityForResult(intent.createChooser(intent, "Select Main Content"), 30);
        });
        builder.setNegativeButton("Image/Video", (dialog, i) -> {
            Intent intent = new Intent();
            // The broad type is narrowed to images and videos by EXTRA_MIME_TYPES.
            intent.setType("*/*");
            String[] mimetypes = {"image/*", "video/*"};

            intent.putExtra("mode", 1 );
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
            intent.putExtra("maxSelection", 1);
            startActivityForResult(intent.createChooser(intent, "Select Main Content"), 20);
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks are ignored.
        if (resultCode != Activity.RESULT_OK)
            return;
        if (requestCode == 20 || requestCode == 30 ) {
            Uri treeUri = data.getData();
            // The content Uri is turned into a file path on the UI thread; the move and the upload
            // start happen after that.
            File originFile = new File(HelperMethod.getPath(this, treeUri));
            AsyncTask.execute(() -> {
                // The extension is the last three characters of the name. "photo.jpeg" gives
                // "peg", which is mapped back to "jpeg", while "scan.pdf" gives "pdf".
                String fExt = originFile.getName().substring(originFile.getName().length() - 3);
                if (fExt.equalsIgnoreCase("peg")){
                    fExt = "jpeg";
                }
                // The file gets a random name with the same extension, such as File_<n>.pdf, in
                // the same folder.
                String newName = "File_" + HelperMethod.getRandomNumber() + "." + fExt;
                File newFile = new File(originFile.getParent(), newName);
                // A plain rename is tried when canRename judges both paths alike; otherwise the
                // bytes are copied and the original is deleted.
                if (canRename(originFile, newFile)) {
                    if (!originFile.renameTo(newFile)) {
                        Log.e("TAGGGGG", "Error to move new file: " + originFile + " > " + newFile);
                    }
                } else {
                    try {
                        copy(originFile, newFile);
                        originFile.delete();
                    } catch (Exception e) {
                        Log.e("TAGGGGG", "Error to move new file: " + originFile + " > " + newFile);
                        e.printStackTrace();
                    }
                }
                // The upload is started back on the UI thread, because it shows the HUD and sets
                // up the transfer there.
                runOnUiThread(new UploadFileRunnable(this, newFile));
            });
        }
    }

    private void copy(File fromFile, File toFile) throws IOException {
        // Remember to flush and close.
        toFile.createNewFile();
        // Both files are opened through RandomAccessFile so that their channels can be used.
        RandomAccessFile randomAccessFileIn;
        RandomAccessFile randomAccessFileOut;
        randomAccessFileIn = new RandomAccessFile(fromFile, "r");
        randomAccessFileOut = new RandomAccessFile(toFile, "rw");
        // The whole source, from 0 to its length, is memory-mapped read-only and written to the
        // target channel in one call.
        randomAccessFileOut.getChannel().write(randomAccessFileIn.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, fromFile.length()));
        randomAccessFileIn.close();
        randomAccessFileOut.close();
    }

    private boolean canRename(File sourceFile, File targetFile) {
        // A leading "/mnt/" or "/" is removed from both absolute paths.
        final String sourcePath = sourceFile.getAbsolutePath().replaceAll("^(/mnt/|/)", "");
        final String targetPath = targetFile.getAbsolutePath().replaceAll("^(/mnt/|/)", "");
        // Every "/word" run is removed before the two paths are compared. For
        // /storage/emulated/0/scan.pdf this leaves "storage.pdf", and File_7.pdf in the same
        // folder also gives "storage.pdf", so the rename path is taken.
        return sourcePath.replaceAll("\\/\\w+", "").equals(targetPath.replaceAll("\\/\\w+", ""));
    }

    void uploadWithTransferUtility(final File file) {
        // Built by Util from key1 and key2, so it depends on the getStaticData reply having
        // arrived.
        transferUtility = new Util(key1, key2).getTransferUtility(getApplicationContext());
        hud.show("Uploading...");
        // The folder is joined into the bucket argument and the file name is the object key, so
        // registerDocument can refer to the file by its name alone.
        TransferObserver uploadObserver = transferUtility.upload(s3Bucket + "/" + s3Folder, file.getName(), file);
        uploadObserver.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                // On completion this HUD is dismissed before registerDocument shows its own.
                if (TransferState.COMPLETED == state) {
                    hud.dismiss();
                    registerDocument(file.getName());
                }
                // A failed transfer only hides the HUD; no message is shown.
                if (TransferState.FAILED == state) {
                    hud.dismiss();
                }
            }
            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                long percentage = (bytesCurrent * 100) / bytesTotal;
            }
            @Override
            public void onError(int id, Exception ex) {
                // Handle errors
                ex.printStackTrace();
                // Errors also hide the HUD, after printing the stack trace.
                hud.dismiss();
            }
        });
    }


    void registerDocument(String name){
        // The HUD stays up until the registration reply comes back.
        hud.show("please wait...");
        JSONObject object = new JSONObject();
        try {
            User user = new User().sharedUser(getApplicationContext());
            // The payload ties the uploaded name to the signed-in user, this device, the app and
            // the current live and queue ids.
            object.put("user",user.userId);
            object.put("session_id",user.sessionId);
            object.put("app_id",Constants.APP_ID);
            object.put("live_id",live_id);
            object.put("device_id",HelperMethod.getAndroidId(this));
            object.put("queue_id",queue_id);
            object.put("document_name",name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A null result, for example on a network error, only dismisses the HUD.
        API.registerDocument(this,object, (result, anError) -> {
            hud.dismiss();
            if(result !=null){
                JSONObject responseObject = (JSONObject) result;
                try {
                    // On "Success" the returned document_id, not the file name, is published to
                    // chat as a File message. Any other response text is shown in an alert.
                    if(responseObject.getString("response").equalsIgnoreCase("Success")){
                        sendUserMessage(responseObject.getString("document_id"), true);
                    }else {
                        HelperMethod.showGeneralAlert("Attention!",responseObject.getString("response"),VideoCallActivity.this);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    void initPubNub() {
        PNConfiguration config = new PNConfiguration();
         config.setSubscribeKey(this.chatSubKey);
         config.setPublishKey(this.chatPubKey);
         // The PubNub uuid is the call uid as text, for example "0" when the intent had none.
         config.setUuid(String.valueOf(uid));
         // The call token doubles as the PubNub auth key.
         config.setAuthKey(this.token);
         // TLS is turned on only when the app.pubnub_origin system property is unset.
         config.setOrigin(System.getProperty("app.pubnub_origin")).setSecure(System.getProperty("app.pubnub_origin") == null);
         pubnub = new PubNub(config);
         // The listener is added before subscribe so that the first messages reach it.
         pubnub.addListener(pubNubCallBack);
         // withPresence also delivers join and leave events to the presence callback.
         pubnub.subscribe().channels(Arrays.asList(channel)).withPresence().execute();
         // The reply to this history request clears messageList and refills it with the last 10
         // messages.
         loadInitialMessageList(10);
    }

    /**
     * Every error-like category shows an alert over this activity. Reconnected,
     * connected and acknowledgment statuses are ignored.
     */
    SubscribeCallback pubNubCallBack = new SubscribeCallback() {
        @Override
        public void status(PubNub pubnub, PNStatus status) {
            if (status.getCategory() == PNStatusCategory.PNNetworkIssuesCategory) {
               HelperMethod.showGeneralAlert("Attention!","Please refresh or login again. Check your internet connectivity too.",VideoCallActivity.this);
            } else if (status.getCategory() == PNStatusCategory.PNReconnectedCategory) {
            } else if (status.getCategory() == PNStatusCategory.PNConnectedCategory) {
                // Connect event. You can do stuff like publish, and know you'll get it.
                // Or just use the connected event to confirm you are subscribed for
                // UI / internal notifications, etc
            } else if (status.getCategory() == PNStatusCategory.PNAcknowledgmentCategory) {
            }else if (status.getCategory() == PNStatusCategory.PNAccessDeniedCategory) {
                HelperMethod.showGeneralAlert("Attention!","Access Denied - please refresh or login again.",VideoCallActivity.this);
            } else if (status.getCategory() == PNStatusCategory.PNTimeoutCategory) {
                HelperMethod.showGeneralAlert("Attention!","Server not responding - please try after sometime.",VideoCallActivity.this);
            }else if (status.getCategory() == PNStatusCategory.PNDisconnectedCategory) {
                HelperMethod.showGeneralAlert("Attention!","Please refresh or login again. Check your internet connectivity too.",VideoCallActivity.this);
            }else if (status.getCategory() == PNStatusCategory.PNUnexpectedDisconnectCategory) {
                HelperMethod.showGeneralAlert("Attention!","Please refresh or login again. Check your internet connectivity too.",VideoCallActivity.this);
            }else if (status.getCategory() == PNStatusCategory.PNBadRequestCategory) {
                HelperMethod.showGeneralAlert("Attention!","Invalid message." ,VideoCallActivity.this);
            }else if (status.getCategory() == PNStatusCategory.PNTLSConnectionFailedCategory) {
                HelperMethod.showGeneralAlert("Attention!","Connection failed with server.Please try after sometime.",VideoCallActivity.this);
            } else if (status.getCategory() == PNStatusCategory.PNTLSUntrustedCertificateCategory) {
                HelperMethod.showGeneralAlert("Attention!","Connection failed with server.Please try after sometime.",VideoCallActivity.this);
            } else if (status.getCategory() == PNStatusCategory.PNRequestMessageCountExceededCategory) {
                HelperMethod.showGeneralAlert("Attention!","Too many messages.Pls try after sometime.",VideoCallActivity.this);
            } else if (status.getCategory() == PNStatusCategory.PNUnknownCategory) {
                HelperMethod.showGeneralAlert("Attention!","Unknown error.Please try after sometime.",VideoCallActivity.this);
            }
        }

        @Override
        public void message(PubNub pubnub, PNMessageResult message) {
            // Messages are "userId|sender|type|data"
            if (message.getChannel() != null && message.getChannel().equalsIgnoreCase(channel)) {
                // The payload is read as a plain string, the same form sendUserMessage publishes.
                String messageString = message.getMessage().getAsString();
                // "12|S|Text|hi" splits into four parts. Only index 3 is kept as data, so text
                // that itself holds "|" is cut at the first one: "a|b" arrives as "a".
                String []messageStringList = messageString.split("\\|");
                String userId = "", sender = "", type="", data = "";
                // With fewer than four parts all fields stay empty, and the adapter then draws the
                // row as text.
                if (messageStringList.length > 3){
                    userId = messageStringList[0];
                    sender = messageStringList[1];
                    type = messageStringList[2];
                    data = messageStringList[3];
                }
                Message messageObject = new Message();
                messageObject.userId = userId;
                messageObject.sender = sender;
                messageObject.type = type;
                messageObject.data = data;
                // Delivered off the UI thread, so the list is changed through addLast instead of
                // here.
                addLast(messageObject);
            }
        }

        @Override
        public void presence(PubNub pubnub, PNPresenceEventResult presence) {
            // handle incoming presence data
            Log.d("PUBNUB","presence " + presence.toString());
        }

        @Override
        public void signal(PubNub pubnub, PNSignalResult pnSignalResult) {
        }
    };

    private void refresh() {
        loadInitialMessageList(10);
    }

    private void sendUserMessage(String message, boolean isFile) {
        User user = new User().sharedUser(getApplicationContext());
        String type = "Text";
        if(isFile){
            type = "File";
        }
        // The "userId|name|type|body" form is what the message and history parsers split. User 12
        // named S sending "hi" gives "12|S|Text|hi", and a file sends its document id as the body.
        String msg = user.userId + "|" + user.name + "|" + type +"|"+ message;
        // The publish result is only printed; a failed send is not shown to the user.
        pubnub.publish().message(msg).channel(channel).async(new PNCallback<PNPublishResult>() {
            @Override
            public void onResponse(PNPublishResult result, PNStatus status) {
                // Check whether request successfully completed or not.
                if (!status.isError()) {
                    // Message successfully published to specified channel.
                    System.out.println("pub timetoken: " + result.getTimetoken());
                }
                System.out.println("pub status code: " + status.getStatusCode());
            }
        });
    }

    void loadInitialMessageList(int total) {
        // Fetches the newest total messages of the channel.
        pubnub.history().channel(channel).count(total).async(new PNCallback<PNHistoryResult>() {

            @Override
            public void onResponse(PNHistoryResult result, PNStatus status) {
                // handle history items data

                if (!status.isError()) {
                    List<PNHistoryItemResult> historyItems = result.getMessages();
                    // History replaces the whole list, including any live messages added before
                    // this reply.
                    messageList.clear();
                    for (PNHistoryItemResult historyItem: historyItems) {
                        System.out.println(historyItem.getEntry());

                        String messageString = historyItem.getEntry().getAsString();
                        String []messageStringList = messageString.split("\\|");
                        String userId = "", sender = "", type="", data = "";
                        if (messageStringList.length > 3){
                            userId = messageStringList[0];
                            sender = messageStringList[1];
                            type = messageStringList[2];
                            data = messageStringList[3];
                        }
                        Message messageObject = new Message();
                        messageObject.userId = userId;
                        messageObject.sender = sender;
                        messageObject.type = type;
                        messageObject.data = data;
                        messageList.add(messageObject);

                    }
                    // The adapter is told once after the whole list is rebuilt.
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }
    void loadNextMessageList(int total) throws NullPointerException
    {
    }

    void addFirst(Message message) {

    }

    /**
     * The list grows and the adapter is refreshed on the UI thread, where the list view reads it.
     */
    void addLast(final Message message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                messageList.add(message);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Reads messageList directly. Rows are inflated fresh on each call, and convertView is not
     * reused. A row whose type is neither File nor Text, such as a message of fewer than four
     * parts, shows as a text row.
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
            // The type from the message string picks the row layout, compared without case.
            String type = messageList.get(position).type;
            if(type.equalsIgnoreCase("File")){
                return getFileMessageView(position, convertView);
            }else if(type.equalsIgnoreCase("Text")){
                return getUserMessageView(position,convertView);
            }
            return getUserMessageView(position,convertView);
        }
        View getUserMessageView(int position, View convertView){
            View rootView;
            Message messageObject = messageList.get(position);
            User user = new User().sharedUser(getApplicationContext());
           // The message's userId is compared as text with the signed-in user's id to choose
           // between the self and the other-party layout.
           if(messageObject.userId.equalsIgnoreCase(String.valueOf(user.userId))){
               // Inflated with a null parent, so layout parameters come from the list when the row
               // is attached.
               rootView = getLayoutInflater().inflate( R.layout.cell_self_message , null );
           }else {
               rootView = getLayoutInflater().inflate( R.layout.cell_message , null );
           }
            TextView senderName = rootView.findViewById(R.id.senderName);
            TextView messageText = rootView.findViewById(R.id.messageText);
            senderName.setText(messageObject.sender);
            messageText.setText(messageObject.data);
            return rootView;
        }
        View getFileMessageView(int position, View convertView){
            View rootView;
            Message messageObject = messageList.get(position);
            // Same self-or-other rule as text rows, with image layouts.
            User user = new User().sharedUser(getApplicationContext());
            if(messageObject.userId.equalsIgnoreCase(String.valueOf(user.userId))){
                rootView = getLayoutInflater().inflate( R.layout.cell_self_image , null );
            }else {
                rootView = getLayoutInflater().inflate( R.layout.cell_image , null );
            }
            TextView senderName = rootView.findViewById(R.id.senderName);
            ImageView imageView = rootView.findViewById(R.id.imageView);
            senderName.setText(messageObject.sender);

            // Every getView call for a File row starts a new document URL request. Its reply fills
            // the image view of the row inflated in this call.
            API.getDocumentUrl(messageObject.data, VideoCallActivity.this, new OnResult() {
                @Override
                public void onResult(Object result, ANError anError) {
                    if(result !=null){
                        JSONObject responseObject = (JSONObject) result;
                        try {
                            if(responseObject.getString("response").equalsIgnoreCase("Success")){
                                String imageUrl = responseObject.getString("download_url");
                                // A URL containing ".pdf" gets the PDF icon. ".mp4" or ".mov" gets
                                // the video placeholder, and anything else the image placeholder
                                // while Glide loads it.
                                if (imageUrl.contains(".pdf")){
                                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_pdf));
                                }else {
                                    int resId;
                                    if (imageUrl.contains(".mp4") || imageUrl.contains(".mov")){
                                        resId = R.drawable.ic_placeholder_video;
                                    }else {
                                        resId = R.drawable.ic_placeholder_image;
                                    }
                                    RequestOptions requestOptions = new RequestOptions().placeholder(resId);
                                    // Glide shows a half-size thumbnail first and uses the
                                    // application context, so the load is not tied to this
                                    // activity's lifecycle.
                                    Glide.with(getApplicationContext())
                                            .load(imageUrl)
                                            .thumbnail(0.5f)
                                            .apply(requestOptions)
                                            .into(imageView);
                                }
                            }else {
                                HelperMethod.showGeneralAlert("Attention!",responseObject.getString("response"),VideoCallActivity.this);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            return rootView;
        }
    };


    /**
     * && stops at the first missing permission. That check has already requested all four, and
     * onRequestPermissionsResult starts the engine once they are granted.
     */
    void initAgora() {
        if (checkSelfPermission(REQUESTED_PERMISSIONS[0], PERMISSION_REQ_ID) &&
                checkSelfPermission(REQUESTED_PERMISSIONS[1], PERMISSION_REQ_ID) &&
                checkSelfPermission(REQUESTED_PERMISSIONS[2], PERMISSION_REQ_ID) &&
                checkSelfPermission(REQUESTED_PERMISSIONS[3], PERMISSION_REQ_ID)) {
            initAgoraEngineAndJoinChannel();
        }
    }
    private void initAgoraEngineAndJoinChannel() {
        // The engine is created first, then configured, then given the local preview, and only
        // then joins the channel.
        initializeAgoraEngine();
        setupVideoProfile();
        setupLocalVideo();
        joinChannel();
    }

    /**
     * Two-argument overload: a missing permission triggers one request for the whole
     * REQUESTED_PERMISSIONS array under requestCode and returns false.
     */
    public boolean checkSelfPermission(String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(this, permission) !=
                PackageManager.PERMISSION_GRANTED) {
            // The full array is requested, not only the missing permission.
            ActivityCompat.requestPermissions(this, REQUESTED_PERMISSIONS, requestCode);
            return false;
        }
        return true;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_REQ_ID) {
            // Only the first three results are tested, so a READ_EXTERNAL_STORAGE denial does not
            // stop the call. Each test is guarded by the array length, and an empty array fails
            // none of them and reaches the engine start.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED
                   || grantResults.length > 1 && grantResults[1] != PackageManager.PERMISSION_GRANTED
                    || grantResults.length > 2 && grantResults[2] != PackageManager.PERMISSION_GRANTED) {
                HelperMethod.showToast("Need permissions " + Manifest.permission.RECORD_AUDIO +
                        "/" + Manifest.permission.CAMERA + "/" + Manifest.permission.WRITE_EXTERNAL_STORAGE, getApplicationContext());
                // On a denial the screen closes.
                finish();
                return;
            }

            // Here we continue only if all permissions are granted.
            // The permissions can also be granted in the system settings manually.
            initAgoraEngineAndJoinChannel();
        }
    }

    IRtcEngineEventHandler mRtcEventHandler = new IRtcEngineEventHandler() {
        @Override
        public void onError(final int err) {
            super.onError(err);

            // StreamError shows the alert for err on the UI thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    StreamError.showAlert(err, VideoCallActivity.this);
                }
            });

            switch (err) {
                case 109:
                    break;
                default:
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("broadcastStatus", "Error");
                        jsonObject.put("broadcastStatusDesc", String.valueOf(err));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
        @Override
        public void onUserEnableVideo(int uid, boolean enabled) {
            // Only logged.
            Log.d("AGORA", "ON_USER_ENABLE_VIDEO UID : " + uid + " | ENABLED : " + enabled);
        }
        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            super.onJoinChannelSuccess(channel, uid, elapsed);
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("broadcastStatus", "ChannelJoined");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        @Override
        public void onLeaveChannel(RtcStats stats) {
            super.onLeaveChannel(stats);
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("stop", true);
                jsonObject.put("broadcastStatus", "ChannelLeft");
                jsonObject.put("stopTime", HelperMethod.getCurrentTime());
                jsonObject.put("stopDate", HelperMethod.getCurrentDate());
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
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("broadcastStatus", "VideoStopped");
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
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("isAudioMute", muted);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        @Override
        public void onUserMuteVideo(final int uid, final boolean muted) {
            // Mute changes are handed to the UI thread, where onRemoteUserVideoMuted looks for
            // that uid's surface.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onRemoteUserVideoMuted(uid, muted);
                }
            });
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("isVideoMute", muted);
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
            // A departure is handled on the UI thread, where usersArray and the views are updated.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onRemoteUserLeft(uid);
                }
            });
        }
        @Override
        public void onFirstRemoteVideoDecoded(final int uid, int width, int height, int elapsed) {
            // A remote user counts as present only once its first video frame is decoded; their
            // surface is added to the grid then.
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
            // Only a toast is shown; the token is not renewed here.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "Token will expire soon.", Toast.LENGTH_LONG).show();
                }
            });
        }
    };
    private void initializeAgoraEngine() {
        try {
            // The app id comes from the agora_app_id string resource.
            mRtcEngine = RtcEngine.create(getBaseContext(), getString(R.string.agora_app_id), mRtcEventHandler);
        } catch (Exception e) {
            Log.e("TAG", Log.getStackTraceString(e));
            // A failed create stops with a RuntimeException instead of leaving mRtcEngine null.
            throw new RuntimeException("NEED TO check rtc sdk init fatal error\n" + Log.getStackTraceString(e));
        }
    }
    private void joinChannel() {
        // An empty token becomes null before joining.
        if (token.length() == 0) {
            token = null; // default, no token
        }
        // The call uid from the intent is the uid used to join; the fixed "Extra Optional Data"
        // string goes in the optional info argument.
        mRtcEngine.joinChannel(token, channel, "Extra Optional Data", uid);
        Log.d("AGORA","JOIN CHANNEL ----- \n\n\n \n Channel: " + channel + "\n UID: " + uid + "\n\n--------");
    }

    private void leaveChannel() {
        mRtcEngine.leaveChannel();
    }

    private void setupVideoProfile() {
        mRtcEngine.enableVideo();
       // Video is encoded at 640x360, 15 fps, standard bitrate and fixed portrait.
       mRtcEngine.setVideoEncoderConfiguration(new VideoEncoderConfiguration(
                VideoEncoderConfiguration.VD_640x360,
                VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15,
                VideoEncoderConfiguration.STANDARD_BITRATE,
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT  ));
    }

    private void setupLocalVideo() {
        FrameLayout container = findViewById(R.id.local_video_view_container);
        SurfaceView surface = RtcEngine.CreateRendererView(getBaseContext());
        // The local preview is drawn above the remote surfaces.
        surface.setZOrderMediaOverlay(true);
        container.addView(surface);
        // uid 0 names the local user, rendered with FIT so the whole frame shows.
        mRtcEngine.setupLocalVideo(new VideoCanvas(surface, VideoCanvas.RENDER_MODE_FIT, 0));
    }

    private void setupRemoteVideo(int uid) {
        // The count text shows the raw JSON array, such as [101,102].
        usersArray.put(uid);
        totalUserText.setText(usersArray.toString());
        renderRemoteUser(uid);
    }

    private void renderRemoteUser(int uid) {
        // HIDDEN mode fills the tile and crops the remote video.
        SurfaceView surface = prepareRtcVideo(uid, false);
        // The grid owns the layout of remote tiles, keyed by uid.
        mVideoGridContainer.addUserVideoSurface(uid, surface, false);
    }

    private void removeRemoteUser(int uid) {
        // The engine's view for that uid is dropped before its tile leaves the grid.
        removeRtcVideo(uid, false);
        mVideoGridContainer.removeUserVideo(uid, false);
    }

    protected SurfaceView prepareRtcVideo(int uid, boolean local) {
        SurfaceView surface = RtcEngine.CreateRendererView(getApplicationContext());
        if (local) {
            mRtcEngine.setupLocalVideo(new VideoCanvas(surface, VideoCanvas.RENDER_MODE_HIDDEN, 0));
        } else {
            mRtcEngine.setupRemoteVideo(new VideoCanvas(surface, VideoCanvas.RENDER_MODE_HIDDEN, uid));
        }
        return surface;
    }
    protected void removeRtcVideo(int uid, boolean local) {
        if (local) {
            mRtcEngine.setupLocalVideo(null);
        } else {
            // A canvas with a null view detaches rendering for that remote uid.
            mRtcEngine.setupRemoteVideo(new VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, uid));
        }
    }


    void didSelectMessage(){
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Message message = messageList.get(i);
                // Only File rows respond; the document id goes to WebViewActivity as DATA with
                // isData set to true.
                if (message.type.equalsIgnoreCase("File")){

                    Intent intent = new Intent(VideoCallActivity.this, WebViewActivity.class);
                    intent.putExtra("DATA", message.data);
                    intent.putExtra("isData", true);
                    startActivity(intent);
                }
            }
        });
    }

    private void onRemoteUserLeft(int uid) {
        int index = -1;
        // The first matching position is used.
        for (int j=0; j<usersArray.length(); j++){
            try {
                if (usersArray.getInt(j) == uid){
                    index = j;
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        usersArray.remove(index);
        totalUserText.setText(usersArray.toString());
        // The eGeneralUid user leaving shows only a toast. If that user was also the last one, the
        // empty-array check below runs too.
        if (uid == eGeneralUid){
            // General user left
            markStatusEnd(false);
        }
        // An empty array shows the alert whose Ok button opens the rating screen.
        if (usersArray.length() == 0){
            // Nobody is left on the call
            markStatusEnd(true);
        }
        // This already runs on the UI thread, so posting queues the grid removal after the current
        // work.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeRemoteUser(uid);
            }
        });
    }

    /**
     * Checks only the first child of frameLayout, matched by its Integer tag. Remote videos go to
     * the grid, so frameLayout may have no child.
     */
    private void onRemoteUserVideoMuted(int uid, boolean muted) {
        FrameLayout container = findViewById(R.id.frameLayout);
        SurfaceView surfaceView = (SurfaceView) container.getChildAt(0);
        Object tag = surfaceView != null ? surfaceView.getTag() : null;
        if (tag != null && (Integer) tag == uid) {
            surfaceView.setVisibility(muted ? View.GONE : View.VISIBLE);
        }
    }

    public void onLocalVideoMuteClicked(View view) {
        ImageView iv = (ImageView) view;
        // The selected state is the mute flag, and a blue tint marks the muted state.
        if (iv.isSelected()) {
            iv.setSelected(false);
            iv.clearColorFilter();
        } else {
            iv.setSelected(true);
            iv.setColorFilter(ContextCompat.getColor(this, R.color.colorBlue), PorterDuff.Mode.SRC_IN);
        }
        // Reads the state after the toggle, so the first tap mutes.
        mRtcEngine.muteLocalVideoStream(iv.isSelected());
        FrameLayout container = findViewById(R.id.local_video_view_container);
        // The first child of the container is taken to be the preview surface added by
        // setupLocalVideo.
        SurfaceView surfaceView = (SurfaceView) container.getChildAt(0);
        // While muted, the preview is hidden and no longer drawn above other surfaces.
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
        // Same toggle as video: selected means the local audio is muted.
        mRtcEngine.muteLocalAudioStream(iv.isSelected());
    }

    public void onSwitchCameraClicked(View view) {
        // Switches between the device cameras.
        mRtcEngine.switchCamera();
    }

    public void onEndCallClicked(View view) {
        // A final SQS ping is sent in the background, and the call is then left without a
        // confirmation dialog.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                sendMsgToAWS();
            }
        });
        leaveCall();
    }
    //**************************
    //*IMAGE UPLOAD ON AWS S3  */
    //**************************

    String key1,key2;

    public  boolean isStoragePermissionGranted() {
        // Below Android M, permissions are granted at install time, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if ( checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED ) {
                return true;
            } else {
                // Request code 1 is not PERMISSION_REQ_ID, so onRequestPermissionsResult ignores
                // this result.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else {
            return true;
        }
    }
    public  boolean isReadPermissionGranted() {
        // Same pattern as isStoragePermissionGranted, for read access.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if ( checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED ) {
                return true;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else {
            return true;
        }
    }
    void leaveCall(){
        // The HUD stays up until the server replies.
        hud.show("Please wait...");
        JSONObject object = new JSONObject();
        User user = new User().sharedUser(getApplicationContext());
        try {
            object.put("user",user.userId);
            object.put("session_id",user.sessionId);
            object.put("device_id",HelperMethod.getAndroidId(this));
            object.put("app_id", Constants.APP_ID);
            object.put("live_id",live_id);
            object.put("queue_id",queue_id);
            // token may already be null here if joinChannel replaced an empty one.
            object.put("token",token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        API.leaveCall(this, object, new OnResult() {
            @Override
            public void onResult(Object result, ANError anError) {
                // Whatever the reply, even an error, the HUD is dismissed and RateAndParkActivity
                // opens with the call ids.
                hud.dismiss();
                try {
                    // getInt(0) is read only when the array has exactly one entry, that is, when
                    // the only remote user left is eGeneralUid.
                    if (usersArray.length() == 1 && usersArray.getInt(0) == eGeneralUid){
                       //General User
                        Intent intent = new Intent(VideoCallActivity.this, RateAndParkActivity.class);
                        intent.putExtra("liveId", live_id);
                        intent.putExtra("queueId", queue_id);
                        intent.putExtra("userId", userId);
                        startActivity(intent);
                        finish();
                    }else {
                        Intent intent = new Intent(VideoCallActivity.this, RateAndParkActivity.class);
                        intent.putExtra("liveId", live_id);
                        intent.putExtra("queueId", queue_id);
                        intent.putExtra("userId", userId);
                        startActivity(intent);
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    void markStatusEnd(boolean leaveCall){
        if (leaveCall){
            // true: an alert whose Ok opens RateAndParkActivity and finishes. false: only a toast.
            // Neither case contacts the server.
            HelperMethod.showGeneralAlert(VideoCallActivity.this, "Alert!", "No one has left on call.", "Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent(VideoCallActivity.this, RateAndParkActivity.class);
                    intent.putExtra("liveId", live_id);
                    intent.putExtra("queueId", queue_id);
                    intent.putExtra("userId", userId);
                    startActivity(intent);
                    finish();
                }
            });
        }else {
            HelperMethod.showToast("Third party left the call.", getApplicationContext());
        }
    }


    void updateQueueStatus(String status){
        JSONObject object = new JSONObject();
        User user = new User().sharedUser(getApplicationContext());
        try {
            object.put("user",user.userId);
            object.put("session_id",user.sessionId);
            object.put("app_id",Constants.APP_ID);
            object.put("device_id", HelperMethod.getAndroidId(this));
            object.put("queue_id",queue_id);
            object.put("live_id",live_id);
            object.put("status",status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        API.updateQueueStatus(this,object, new OnResult() {
            @Override
            public void onResult(Object result, ANError anError) {
                // "end" leaves for the rating screen whatever the server answered. Any status with
                // a reply also toasts the response text.
                if (status.equalsIgnoreCase("end")){
                    Intent intent = new Intent(VideoCallActivity.this, RateAndParkActivity.class);
                    intent.putExtra("liveId", live_id);
                    intent.putExtra("queueId", queue_id);
                    intent.putExtra("userId", userId);
                    startActivity(intent);
                    finish();
                }
                if(result !=null){
                    JSONObject responseObject = (JSONObject) result;
                    try {
                        HelperMethod.showToast(responseObject.getString("response"),getApplicationContext());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * The default of 5000 ms is replaced by send_interval_sec times 1000, so 30 gives 30000.
     */
    long msgSendInterval = 5000;
    /**
     * Goes up once per ping, including the final pings sent on back press and end call.
     */
    int sqsCount = 0;
    /**
     * Seconds since the epoch; reset when the metadata reply arrives.
     */
    long initialTimeInterval = System.currentTimeMillis()/1000;
    /**
     * Time in seconds of the previous ping, used for the time_interval_from_last_ping gap.
     */
    long lastTimeInterval;
    /**
     * Built during construction on the UI thread, so posted runs go there even when postDelayed is
     * called from a background thread.
     */
    private Handler msgIntervalHandler = new Handler();
    /**
     * Each run sends in the background and re-posts after the send returns. The next ping
     * therefore follows msgSendInterval after the previous send ends, not on a fixed clock. A send
     * still running at onDestroy re-posts after removeCallbacks, so that run stops the loop.
     */
    private Runnable msgIntervalCallback = new Runnable() {
        @Override
        public void run() {
            // Ends the ping loop once the activity is gone.
            if (isDestroyed()) return;
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    // The send blocks, so it runs in the background and the next run is posted
                    // only after it returns.
                    sendMsgToAWS();
                    msgIntervalHandler.postDelayed(msgIntervalCallback, msgSendInterval);
                }
            });
        }
    };
    void getUserMetaData(){
        API.getUserMetaData(this, new OnResult() {
            @Override
            public void onResult(Object result, ANError anError) {
                if(result != null){
                    JSONObject responseObject = (JSONObject) result;
                    try {
                        // These locals shadow the upload key fields and are used only for the SQS
                        // client.
                        String key1 = responseObject.getString("uploadKey1");
                        String key2 = responseObject.getString("uploadKey2");
                        queueUrl = responseObject.getString("queue_url");
                        // The interval is read in seconds and stored in milliseconds.
                        msgSendInterval = responseObject.getLong("send_interval_sec") * 1000;
                        initialTimeInterval = System.currentTimeMillis()/1000;
                        // lastTimeInterval starts equal to initialTimeInterval, so the first
                        // ping's gap counts from this reply.
                        lastTimeInterval = initialTimeInterval;
                        AWSCredentials awsCredentials = new BasicAWSCredentials(key1, key2);
                        amazonSQS = new AmazonSQSAsyncClient(awsCredentials);
                        // The first ping comes one interval after the reply, not at once.
                        msgIntervalHandler.postDelayed(msgIntervalCallback, msgSendInterval);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
    void sendMsgToAWS(){
        // No client yet means the metadata reply has not arrived, and the ping is dropped.
        if (amazonSQS == null){
            return;
        }
        try {
            // The count goes up before the message is built, so the first ping carries 1.
            sqsCount = sqsCount + 1;
            long currentTime = System.currentTimeMillis()/1000;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("token", token);
            jsonObject.put("count", sqsCount);
            // With the reply at t = 1000 s and pings at 1030 and 1060, time_interval_sec is 30
            // then 60, and time_interval_from_last_ping is 30 both times.
            jsonObject.put("time_interval_sec", currentTime - initialTimeInterval);
            jsonObject.put("queue_id", queue_id);
            jsonObject.put("time_interval_from_last_ping", currentTime - lastTimeInterval);
            // Updated before the send, so a failed send still moves the base for the next gap.
            lastTimeInterval = currentTime;
            // This is the synchronous send, which is why every caller runs it through AsyncTask.
            amazonSQS.sendMessage(new SendMessageRequest(queueUrl,jsonObject.toString()));
            Log.d("AMAZON_SQS","MESSAGE COUNT : " + sqsCount);
            Log.d("AMAZON_SQS","QUEUE_URL : " + queueUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
