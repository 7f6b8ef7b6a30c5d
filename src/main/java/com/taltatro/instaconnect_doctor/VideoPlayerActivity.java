/*
 * Plays a broadcast's HLS video in a Brightcove player and overlays a chat panel of comments plus
 * like and dislike buttons, all backed by calls through API. onCreate reads the broadcast id and
 * JSON from the Intent, builds the views in initUI and loads the first comment page if a user is
 * stored; onResume then starts playback and onPause pauses it. Comments live in messageList and
 * are drawn by the adapter field. Paging runs on startToken: scrolling to the end increments it,
 * while opening the chat or deleting a comment resets it to 0 so the next load replaces the list.
 * Like and dislike state is kept as Boolean tags on the two buttons, and each server success
 * rewrites those tags and the blue or white tint together.
 */
package com.taltatro.instaconnect_doctor;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.androidnetworking.error.ANError;
import com.brightcove.player.model.DeliveryType;
import com.brightcove.player.model.Video;
import com.brightcove.player.view.BrightcoveExoPlayerVideoView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.taltatro.instaconnect_doctor.API.API;
import com.taltatro.instaconnect_doctor.API.OnResult;
import com.taltatro.instaconnect_doctor.MyApplication.MyApplication;
import com.taltatro.instaconnect_doctor.Utility.Constants;
import com.taltatro.instaconnect_doctor.Utility.HUD;
import com.taltatro.instaconnect_doctor.Utility.HelperMethod;
import com.taltatro.instaconnect_doctor.Utility.Message;
import com.taltatro.instaconnect_doctor.Utility.User;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoPlayerActivity extends AppCompatActivity {

    BrightcoveExoPlayerVideoView brightCoveVideoView;
    CardView chatContainer;
    ListView listView;
    ImageView downButton;
    ImageView likeBtn, dislikeBtn;
    EditText msgText;
    ImageView sendButton;
    TextView likeCountText;

    HUD hud;
    MyApplication myApp;

    /**
     * Loaded pages are appended in server order, while a comment sent from this screen is inserted
     * at index 0; getView and deleteComment index straight into this list.
     */
    List<Message> messageList = new ArrayList<Message>();
    /**
     * Stays 0 when the Intent has no "broadcast_id" extra, and that value is still sent with every
     * request.
     */
    int broadcast_id = 0;
    /**
     * True only while the chat panel is visible; it decides what back does and whether a failed
     * comment load shows an alert.
     */
    boolean isChatOn = false;
    /**
     * Page counter sent with each getComments request; a successful response with 0 here replaces
     * messageList instead of appending to it.
     */
    private int startToken = 0;
    /**
     * Page size sent with every comment request.
     */
    private int limit = 20;

    /**
     * Stays an empty object when the extra is missing or not valid JSON; initUI's reads then
     * throw, which is caught, and the buttons keep their default false tags.
     */
    JSONObject broadcast = new JSONObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display from sleeping while the video plays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setContentView(R.layout.activity_video_player);
        myApp = (MyApplication)getApplicationContext();

        broadcast_id = getIntent().getIntExtra("broadcast_id", 0);

        try {
            String broadcastStr = getIntent().getStringExtra("broadcast");
            if (broadcastStr != null)
                broadcast = new JSONObject(broadcastStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        initUI();

        // loadComments reads the stored user's fields without a null check, so it runs only when a
        // user exists; otherwise the login screen opens on top and this activity is not finished.
        try {
            User me = new User().sharedUser(getApplicationContext());
            if (me != null)
                loadComments();
            else {
                startActivity(new Intent(VideoPlayerActivity.this, LoginActivity.class));
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        myApp.topActivity = this;
        String videoUrl = "https://videos.example/default/IVUS_medium.m3u8";
        try {
            // videoUrl keeps the default unless this condition holds; a JSONException from
            // getString is caught and also leaves the default.
            if (HelperMethod.isNull(broadcast, "video_s3Url") && broadcast.getString("video_s3Url").length() > 0)
                videoUrl = broadcast.getString("video_s3Url");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Video video = Video.createVideo(videoUrl, DeliveryType.HLS);
        // Added on the first resume only; each resume starts it again where onPause paused it.
        if (brightCoveVideoView.getList().isEmpty())
            brightCoveVideoView.add(video);
        // Called on every resume, so playback continues after onPause paused it.
        brightCoveVideoView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing here lets onResume continue from the same position instead of playing while
        // hidden.
        brightCoveVideoView.pause();
    }


    @Override
    public void onBackPressed() {
        // A first back press while chatting only hides the panel; the next one leaves the
        // activity.
        if (isChatOn) {
            isChatOn = false;
            chatContainer.setVisibility(View.INVISIBLE);
        }else {
            super.onBackPressed();
        }
    }

    /**
     * Must run before onResume, because onResume uses brightCoveVideoView and the adapter needs
     * listView set up here.
     */
    void initUI( ){
        hud = new HUD(this);

        brightCoveVideoView = findViewById(R.id.videoView);
        chatContainer = findViewById(R.id.chatContainer);
        listView = findViewById(R.id.listView);
        downButton = findViewById(R.id.downButton);
        likeBtn = findViewById(R.id.likeButton);
        dislikeBtn = findViewById(R.id.dislikeButton);
        msgText = findViewById(R.id.msgText);
        sendButton = findViewById(R.id.sendBtn);
        likeCountText = findViewById(R.id.likeCountText);

        // Default tags keep the (Boolean) casts in likePressed and dislikePressed valid even when
        // the broadcast JSON lacks the like fields.
        likeBtn.setTag(false);
        dislikeBtn.setTag(false);
        // Stays disabled until the text watcher below sees at least one character.
        sendButton.setEnabled(false);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msg = msgText.getText().toString();
                // The field is cleared right away, before the server answers, so a failed send
                // loses the typed text.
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

        msgText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0)
                    sendButton.setEnabled(true);
                else
                    sendButton.setEnabled(false);
            }
        });
        // The adapter reads messageList directly, so every change to the list must be followed by
        // notifyDataSetChanged.
        listView.setAdapter(adapter);
        // Loads the next page of comments once the end of the current page is reached
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            int lastVisibleItemPosition = 0;
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // lastVisibleItemPosition is one past the last visible index, so it equals the list
                // size when the last row is on screen and the next page is requested, once per
                // stop of the scroll.
                if (scrollState == SCROLL_STATE_IDLE && this.lastVisibleItemPosition == messageList.size()) {
                    startToken++;
                    loadComments();
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                this.lastVisibleItemPosition = firstVisibleItem + visibleItemCount;
            }
        });

        // The counter shows likes plus dislikes, e.g. total_like 3 and total_dislike 1 show "4". A
        // missing key stops the block at that read, so a missing has_liked leaves the count set
        // but the tags still false.
        try {
            int likes = broadcast.getInt("total_like");
            int dislikes = broadcast.getInt("total_dislike");
            likeCountText.setText(String.valueOf(likes + dislikes));

            boolean isLiked = broadcast.getBoolean("has_liked");
            boolean isDisliked = broadcast.getBoolean("has_disliked");
            likeBtn.setTag(isLiked);
            dislikeBtn.setTag(isDisliked);
            if (isLiked)
                likeBtn.setColorFilter(ContextCompat.getColor(this, R.color.colorBlue), PorterDuff.Mode.SRC_IN);
            else
                likeBtn.setColorFilter(ContextCompat.getColor(this, R.color.colorWhite), PorterDuff.Mode.SRC_IN);

            if (isDisliked)
                dislikeBtn.setColorFilter(ContextCompat.getColor(this, R.color.colorBlue), PorterDuff.Mode.SRC_IN);
            else
                dislikeBtn.setColorFilter(ContextCompat.getColor(this, R.color.colorWhite), PorterDuff.Mode.SRC_IN);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the id and the whole broadcast JSON as extras to the likes detail screen.
     */
    public void openLikeUnlikeDetailPage(View view) {
        // Without a stored user the login screen opens, as when this screen starts.
        if (new User().sharedUser(getApplicationContext()) == null) {
            startActivity(new Intent(VideoPlayerActivity.this, LoginActivity.class));
            return;
        }
        Intent intent = new Intent(VideoPlayerActivity.this, LikesDetailActivity.class);
        intent.putExtra("broadcast_id", broadcast_id);
        intent.putExtra("broadcast", broadcast.toString());
        startActivity(intent);
    }

    public void commentPressed(View view) {
        if (new User().sharedUser(getApplicationContext()) == null) {
            startActivity(new Intent(VideoPlayerActivity.this, LoginActivity.class));
            return;
        }
        // The chat panel opens only after the user check above, so sendUserMessage can assume a
        // stored user.
        isChatOn = true;
        chatContainer.setVisibility(View.VISIBLE);

        // Reloads from page 0, which clears the list first.
        startToken = 0;
        loadComments();
    }

    /**
     * A true tag means the broadcast is already liked, so a press removes the like; otherwise it
     * registers one.
     */
    public void likePressed(View view) {
        if ((Boolean)view.getTag())
            unRegisterLikeDislike(true);
        else
            registerLikeDislike(true);
    }

    /**
     * Same toggle as likePressed, using the dislike button's tag.
     */
    public void dislikePressed(View view) {
        if ((Boolean)view.getTag())
            unRegisterLikeDislike(false);
        else
            registerLikeDislike(false);
    }

    /**
     * isLike true registers a like and false a dislike; the buttons change only after the server
     * replies with "Success".
     */
    private void registerLikeDislike(final boolean isLike) {
        JSONObject params = new JSONObject();

        try {
            User me = new User().sharedUser(getApplicationContext());
            if (me == null) {
                startActivity(new Intent(VideoPlayerActivity.this, LoginActivity.class));
                return;
            }
            params.put("user", me.userId);
            params.put("session_id", me.sessionId);
            params.put("app_id", Constants.APP_ID);
            params.put("device_id", HelperMethod.getAndroidId(getApplicationContext()) );

            params.put("broadcast_id", broadcast_id);
            params.put("is_like", isLike);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        API.registerLikeDislike(VideoPlayerActivity.this, params, new OnResult() {
            @Override
            public void onResult(Object data, ANError error) {
                // A failed request leaves both buttons as they were and shows nothing.
                if (data == null)
                    return;

                JSONObject object = (JSONObject)data;
                try {
                    if (object.getString("response").equalsIgnoreCase("Success")) {
                        // Like and dislike are exclusive here: the pressed button becomes true and
                        // blue, and the other becomes false and white.
                        if (isLike) {
                            likeBtn.setTag(true);
                            dislikeBtn.setTag(false);
                            likeBtn.setColorFilter(ContextCompat.getColor(VideoPlayerActivity.this, R.color.colorBlue), PorterDuff.Mode.SRC_IN);
                            dislikeBtn.setColorFilter(ContextCompat.getColor(VideoPlayerActivity.this, R.color.colorWhite), PorterDuff.Mode.SRC_IN);
                        }else {
                            likeBtn.setTag(false);
                            dislikeBtn.setTag(true);
                            dislikeBtn.setColorFilter(ContextCompat.getColor(VideoPlayerActivity.this, R.color.colorBlue), PorterDuff.Mode.SRC_IN);
                            likeBtn.setColorFilter(ContextCompat.getColor(VideoPlayerActivity.this, R.color.colorWhite), PorterDuff.Mode.SRC_IN);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Removes a like (isLike true) or a dislike (false); on success only that one button is reset
     * to false and white.
     */
    private void unRegisterLikeDislike(final boolean isLike) {
        JSONObject params = new JSONObject();

        try {
            User me = new User().sharedUser(getApplicationContext());
            if (me == null) {
                startActivity(new Intent(VideoPlayerActivity.this, LoginActivity.class));
                return;
            }
            params.put("user", me.userId);
            params.put("session_id", me.sessionId);
            params.put("app_id", Constants.APP_ID);
            params.put("device_id", HelperMethod.getAndroidId(this) );

            params.put("broadcast_id", broadcast_id);
            params.put("is_like", isLike);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        API.unRegisterLikeDislike(VideoPlayerActivity.this, params, new OnResult() {
            @Override
            public void onResult(Object data, ANError error) {
                if (data == null)
                    return;

                JSONObject object = (JSONObject)data;
                try {
                    if (object.getString("response").equalsIgnoreCase("Success")) {
                        if (isLike) {
                            likeBtn.setTag(false);
                            likeBtn.setColorFilter(ContextCompat.getColor(VideoPlayerActivity.this, R.color.colorWhite), PorterDuff.Mode.SRC_IN);
                        }else {
                            dislikeBtn.setTag(false);
                            dislikeBtn.setColorFilter(ContextCompat.getColor(VideoPlayerActivity.this, R.color.colorWhite), PorterDuff.Mode.SRC_IN);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reached only from the chat panel, which commentPressed opens only when a user is stored, so
     * me is used without a null check.
     */
    private void sendUserMessage(final String data, boolean isFile) {

        final User me = new User().sharedUser(getApplicationContext());
        String type = isFile ? "File":"Text";
        // Comments are sent as "<type>|<content>"
        final String msg = type + "|" + data;

        // The HUD is dismissed first thing in the callback, whatever the outcome.
        hud.show("Please wait...");

        JSONObject params = new JSONObject();

        try {
            params.put("user", me.userId);
            params.put("session_id", me.sessionId);
            params.put("app_id", Constants.APP_ID);
            params.put("device_id", HelperMethod.getAndroidId(getApplicationContext()) );

            params.put("broadcast_id", broadcast_id);
            params.put("comments", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        API.registerComments(this, params, new OnResult() {
            @Override
            public void onResult(Object data, ANError error) {
                hud.dismiss();
                if (data == null)
                    return;

                JSONObject object = (JSONObject) data;
                try {
                    if (object.getString("response").equalsIgnoreCase("Success")) {
                        String type = "", comment = "";
                        // Splits the sent string back, e.g. "Text|hello" gives type "Text" and
                        // data "hello"; with no separator both stay empty strings.
                        String[] arr = msg.split("\\|");
                        if (arr.length > 1) {
                            type = arr[0];
                            comment = arr[1];
                        }

                        Message msg = new Message();
                        msg.userId = String.valueOf(me.userId);
                        msg.sender = me.name;
                        msg.senderDP = me.profilePicName;
                        msg.type = type;
                        msg.data = comment;
                        // The server's c_id is kept so the author can delete this comment through
                        // deleteComment.
                        msg.id = object.getString("c_id");

                        // The new comment is shown at the top without reloading the page.
                        addFirst(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Requests page startToken of size limit. Errors return silently; a response other than
     * "Success" alerts only while the chat is open, because this also runs from onCreate with the
     * panel hidden.
     */
    void loadComments() {
        JSONObject params = new JSONObject();
        User me = new User().sharedUser(getApplicationContext());

        try {
            params.put("user", me.userId);
            params.put("session_id", me.sessionId);
            params.put("app_id", Constants.APP_ID);
            params.put("broadcast_id", broadcast_id);
            params.put("device_id", HelperMethod.getAndroidId(this) );

            params.put("startToken", startToken);
            params.put("limit", limit);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        API.getComments(this, params, new OnResult() {
            @Override
            public void onResult(Object data, ANError error) {
                if (error != null)
                    return;
                JSONObject object = (JSONObject)data;
                try {
                    if (object.getString("response").equalsIgnoreCase("Success")) {

                        // Clearing only after a successful reply keeps the old comments on screen
                        // when a reload fails.
                        if (startToken == 0)
                            messageList.clear();

                        JSONArray comments = object.getJSONArray("comment");

                        for (int i = 0; i < comments.length(); i++) {
                            JSONObject comment = comments.getJSONObject(i);
                            String commentText = comment.getString("comments");
                            String c_id = comment.getString("c_id");
                            String type = "", comment_value = "";

                            // Stored comments use the same "type|content" format that
                            // sendUserMessage writes.
                            String[] arr = commentText.split("\\|");
                            if (arr.length > 1) {
                                type = arr[0];
                                comment_value = arr[1];
                            }

                            Message msg = new Message();
                            // Kept as a string so getView can compare it with the stored user's
                            // id.
                            msg.userId = String.valueOf(comment.getInt("user_id"));
                            msg.sender = comment.getString("name");
                            msg.senderDP = comment.getString("user_profile_pic_name");
                            msg.type = type;
                            msg.data = comment_value;
                            msg.id = c_id;
                            messageList.add(msg);
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        if (isChatOn)
                            HelperMethod.showGeneralAlert("Attention!", object.getString("response"), VideoPlayerActivity.this);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Inserts at the top of the list and refreshes the visible rows.
     */
    void addFirst(Message msg) {
        messageList.add(0, msg);
        adapter.notifyDataSetChanged();
    }

    /**
     * index is the adapter position stored on the row's delete button, and the c_id at that
     * position is sent.
     */
    void deleteComment(int index) {
        hud.show("Please wait...");

        JSONObject params = new JSONObject();
        try {
            User me = new User().sharedUser(getApplicationContext());
            params.put("user", me.userId);
            params.put("session_id", me.sessionId);
            params.put("app_id", Constants.APP_ID);
            params.put("device_id", HelperMethod.getAndroidId(this) );

            params.put("broadcast_id", broadcast_id);
            params.put("c_id", messageList.get(index).id);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        API.deleteComment(this, params, new OnResult() {
            @Override
            public void onResult(Object data, ANError error) {
                hud.dismiss();
                if (data == null)
                    return;

                JSONObject object = (JSONObject)data;
                try {
                    if (object.getString("response").equalsIgnoreCase("Success")) {
                        // After a delete the comments are reloaded from page 0 rather than removed
                        // from the list locally.
                        startToken = 0;
                        loadComments();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds one cell_comment row per messageList entry; only getCount and getView are used by the
     * code shown.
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

            // Rows are recycled, so every view state below is set in both branches to avoid
            // keeping a previous row's values.
            if (convertView == null)
                convertView = getLayoutInflater().inflate(R.layout.cell_comment, null);

            TextView senderNameText = convertView.findViewById(R.id.senderName);
            TextView messageTextView = convertView.findViewById(R.id.messageText);
            TextView deleteButtonView = convertView.findViewById(R.id.deleteButton);
            // The position is stored on the button so the click listener deletes the row that was
            // bound last.
            deleteButtonView.setTag(position);

            RoundedImageView profileImageView = convertView.findViewById(R.id.profileImage);

            Message msg = messageList.get(position);
            User me = new User().sharedUser(getApplicationContext());
            // Only the author may delete a comment
            if (msg.userId.equalsIgnoreCase(String.valueOf(me.userId))) {
                deleteButtonView.setVisibility(View.VISIBLE);
            }else {
                deleteButtonView.setVisibility(View.INVISIBLE);
            }

            senderNameText.setText(msg.sender);
            messageTextView.setText(msg.data);

            // A missing or empty picture name shows the placeholder; otherwise the image loads
            // from myApp.cloudFront plus the name, with a half-size thumbnail first.
            if (msg.senderDP != null && msg.senderDP.length() > 0) {
                RequestOptions requestOptions = new RequestOptions().placeholder(R.drawable.ic_profile);
                Glide.with(getApplicationContext()).load(myApp.cloudFront + msg.senderDP).thumbnail(0.5f).apply(requestOptions).into(profileImageView);
            }else {
                // Set explicitly so a recycled row does not keep another sender's picture.
                profileImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile));
            }

            // The listener reads the tag when clicked, so it follows the position set in the
            // latest bind.
            deleteButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteComment((Integer)v.getTag());
                }
            });

            return convertView;
        }
    };
}
