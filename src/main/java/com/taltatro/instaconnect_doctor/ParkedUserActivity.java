/*
 * Shows one parked user, passed in as a JSON string extra, with their profile header, rating,
 * status and comments, and a paged grid of their documents. `onCreate` parses the JSON, binds the
 * views, fills the header from it and requests the first page of documents. The scroll listener
 * asks for further pages by moving `startToken` to the number of rows already loaded. Tapping a
 * document fetches its download URL and opens it in `WebViewActivity`, and the CV button does the
 * same for the user's resume. Unparking, after a confirmation dialog, sends status "removed" and
 * closes on success. Every request is built from the stored session user and shows the HUD until
 * its callback runs.
 */
package com.taltatro.instaconnect_doctor;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.taltatro.instaconnect_doctor.API.API;
import com.taltatro.instaconnect_doctor.MyApplication.MyApplication;
import com.taltatro.instaconnect_doctor.Utility.Constants;
import com.taltatro.instaconnect_doctor.Utility.HUD;
import com.taltatro.instaconnect_doctor.Utility.HelperMethod;
import com.taltatro.instaconnect_doctor.Utility.User;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParkedUserActivity extends AppCompatActivity {

    HUD hud;
    GridView gridView;
    RoundedImageView profileImageView;
    TextView username, status, comment, viewProfile;
    Button viewCV;

    MyApplication myApp;
    int liveId = 0;
    int queueId = 0;
    int parkedUserId = 0;
    /**
     * Offset of the next documents page; 0 means the first page, whose result replaces the list,
     * and later values make results append.
     */
    int startToken = 0;
    /**
     * Page size sent with every documents request.
     */
    int limit = 20;

    /**
     * Stays an empty object if the extra is missing or unparsable, in which case each
     * `getInt`/`getString` on it throws `JSONException` and the caller's catch skips the rest of
     * that step.
     */
    JSONObject parkedUser = new JSONObject();
    List<JSONObject> documents = new ArrayList<>();
    /**
     * Keyed by grid position as a string; when an entry exists for a position, the adapter uses
     * its URL to pick the icon and load a preview.
     */
    JSONObject documentUrls = new JSONObject();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parked_user);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        myApp = (MyApplication) getApplicationContext();

        try
        {
            String parkedUserJson = getIntent().getStringExtra("parkedUser");

            if(parkedUserJson != null)
            {
                parkedUser = new JSONObject(parkedUserJson);
            }
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }

        // `initUI` must run first, because `plotData` writes into the bound views and
        // `loadDocuments` uses the HUD created there.
        initUI();
        plotData();
        loadDocuments();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // The toolbar's up arrow closes the screen; true is returned for every item, so none is
        // passed on.
        if (id == android.R.id.home)
        {
            finish();
        }

        return true;
    }

    void initUI()
    {
        hud = new HUD(this);
        profileImageView = findViewById(R.id.profileImage);
        username = findViewById(R.id.username);
        status = findViewById(R.id.status);
        comment = findViewById(R.id.comments);
        viewProfile = findViewById(R.id.viewProfile);
        viewCV = findViewById(R.id.viewCV);
        gridView = findViewById(R.id.gridView);
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener((parent, view, position, id) -> {

            try
            {
                // Grid positions index straight into `documents`, since the adapter serves that
                // list in order.
                String documentId = documents.get(position).getString("document_id");
                String documentName = documents.get(position).getString("document_name");

                // The download URL is requested on each tap rather than stored, then opened along
                // with the document's name.
                API.getDocumentUrl(documentId, ParkedUserActivity.this, (response, error) -> {

                    if(response != null)
                    {
                        JSONObject data = (JSONObject) response;

                        try
                        {
                            if(data.getString("response").equalsIgnoreCase("Success"))
                            {
                                String url = data.getString("download_url");

                                Intent intent = new Intent(ParkedUserActivity.this, WebViewActivity.class);
                                intent.putExtra("URL", url);
                                intent.putExtra("NAME", documentName);
                                startActivity(intent);
                            }
                            else
                            {
                                HelperMethod.showGeneralAlert("Attention!", data.getString("response"), ParkedUserActivity.this);
                            }
                        }
                        catch(JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }



        });

        gridView.setOnScrollListener(new AbsListView.OnScrollListener()
        {

            int  lastVisibleItemPosition = 0;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                int currentItemCount = view.getCount();
                int currentLastVisibleItemPosition = view.getLastVisiblePosition();

                // When scrolling stops at the last item, load the next page.
                if(scrollState == SCROLL_STATE_IDLE && currentLastVisibleItemPosition == currentItemCount - 1)
                {
                    // Example: with 20 rows loaded and row 19 the last visible when scrolling
                    // stops, `startToken` becomes 20 and the next request asks for rows from
                    // offset 20, which are appended.
                    startToken = currentItemCount;
                    loadDocuments();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
            }
        });


        findViewById(R.id.unParkButton).setOnClickListener(v -> {

            showUnparkAlert();
        });

        viewCV.setOnClickListener(v -> {

            openCV();
        });
    }


    /**
     * Inflates a fresh cell on every call without reusing `convertView`. Its icon is first chosen
     * by substring checks on the document name: ".pdf" gives the PDF icon, ".mp4" or ".mov" the
     * video icon, anything else the image icon. For example, "scan.pdf.jpg" contains ".pdf" and so
     * gets the PDF icon.
     */
    BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return documents.size();
        }

        @Override
        public Object getItem(int position) {
            return documents.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = getLayoutInflater().inflate(R.layout.cell_document, null);

            ImageView imageView = view.findViewById(R.id.imageView);
            TextView nameTextView = view.findViewById(R.id.documentName);

            try
            {
                JSONObject object = (JSONObject) getItem(position);
                String objectId = object.getString("document_id");
                String objectName = object.getString("document_name");

                nameTextView.setText(objectName);

                if(objectName.contains(".pdf"))
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_pdf));
                }
                else if(objectName.contains(".mp4") || objectName.contains(".mov"))
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_placeholder_video));
                }
                else
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_placeholder_image));
                }

                // A known URL for this position overrides the name-based icon. PDFs keep a static
                // icon; other URLs are loaded with Glide, showing a half-size thumbnail first and
                // an image or video placeholder chosen by the URL's extension.
                if(documentUrls.has(String.valueOf(position)))
                {
                    String url = documentUrls.getString(String.valueOf(position));

                    if(url.contains(".pdf"))
                    {
                        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_pdf));
                    }
                    else
                    {
                        int placeholderImage = R.drawable.ic_placeholder_image;

                        if(url.contains(".mp4") || url.contains(".mov"))
                        {
                            placeholderImage = R.drawable.ic_placeholder_video;
                        }

                        RequestOptions options = new RequestOptions();
                        options.placeholder(placeholderImage);

                        Glide.with(getApplicationContext())
                                .load(url)
                                .thumbnail(0.5f)
                                .apply(options)
                                .into(imageView);

                    }
                }
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }

            return view;
        }
    };

    void openCV()
    {
        hud.show("Please wait...");

        JSONObject params = new JSONObject();

        try
        {
            User user = new User().sharedUser(getApplicationContext());

            params.put("user", user.userId);
            params.put("session_id", user.sessionId);
            params.put("app_id", Constants.APP_ID);
            params.put("device_id", HelperMethod.getAndroidId(getApplicationContext()));

            // If `parkedUser` has no "user_id", the exception is caught here and the request is
            // still sent without that key.
            params.put("user_id", parkedUser.getInt("user_id"));

        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }

        API.checkCV(ParkedUserActivity.this, params, (response, error) -> {

            hud.dismiss();

            if(response != null)
            {
                JSONObject data = (JSONObject) response;

                try
                {
                    if(data.getString("response").equalsIgnoreCase("Success"))
                    {
                        // A "Success" reply lacking either key only dismisses the HUD and opens
                        // nothing.
                        if(data.has("download_url") && data.has("resume_name"))
                        {
                            Intent intent = new Intent(ParkedUserActivity.this, WebViewActivity.class);
                            intent.putExtra("URL", data.getString("download_url"));
                            intent.putExtra("NAME", data.getString("resume_name"));
                            startActivity(intent);
                        }
                    }
                    else
                    {
                        HelperMethod.showGeneralAlert("Attention!", data.getString("response"), ParkedUserActivity.this);
                    }
                }
                catch(JSONException e)
                {
                    e.printStackTrace();
                }
            }
        });
    }


    void plotData()
    {
        try
        {
            username.setText(parkedUser.getString("name"));

            String profilePic = "";

            // The picture name is read only when `HelperMethod.isNull` returns true; otherwise
            // `profilePic` stays empty and the default profile icon is shown.
            if(HelperMethod.isNull(parkedUser, "user_profile_pic_name"))
            {
                profilePic = parkedUser.getString("user_profile_pic_name");
            }

            if(profilePic.length() > 0)
            {
                // The image URL is the app-wide `cloudFront` prefix followed by the stored file
                // name.
                Glide.with(getApplicationContext())
                        .load(myApp.cloudFront + parkedUser.getString("user_profile_pic_name"))
                        .thumbnail(0.5f)
                        .into(profileImageView);
            }
            else
            {
                profileImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_200));
            }

            // Cached in fields; `parkedUserId` is what the view-profile click passes on.
            liveId = parkedUser.getInt("live_id");
            queueId = parkedUser.getInt("queue_id");
            parkedUserId = parkedUser.getInt("user_id");
            int internalRating = parkedUser.getInt("internal_rating");
            String parkStatus = parkedUser.getString("status");
            String parkComment = "Comments: " + parkedUser.getString("comments");

            String statusText = "\u2605 " + internalRating + "  \u25AA\uFE0E  Status: " + parkStatus;

            status.setText(statusText);
            comment.setText(parkComment);

            // Opens the profile by user_id, the same value sent as parked_user_id when listing
            // documents.
            viewProfile.setOnClickListener(v -> {

                Intent intent = new Intent(ParkedUserActivity.this, GeneralProfileActivity.class);
                intent.putExtra("userId", parkedUserId);
                startActivity(intent);
            });

        }
        catch(JSONException e)
        {
            // Any missing key aborts the rest of this method; for example, a missing "name" leaves
            // the status, comments and ids unset and attaches no profile click listener.
            e.printStackTrace();
        }
    }

    /**
     * Unparking goes through this confirmation: "Unpark" sends the request, while "Cancel", back
     * or an outside tap just closes the dialog.
     */
    void showUnparkAlert()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ParkedUserActivity.this);

        alertDialogBuilder.setTitle("Warning!");
        alertDialogBuilder.setMessage("Are you sure want to unpark this candidate.");
        alertDialogBuilder.setCancelable(true);


        alertDialogBuilder.setPositiveButton("Unpark", (dialog, which) -> {

            unparkUser();

        });

        alertDialogBuilder.setNeutralButton("Cancel", (dialog, which) -> {

            dialog.cancel();

        });


        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Takes live, queue and park ids directly from the parked user JSON rather than the cached
     * fields, and marks the park with status "removed".
     */
    void unparkUser()
    {
        hud.show("Please wait...");

        JSONObject params = new JSONObject();

        try
        {
            User user = new User().sharedUser(getApplicationContext());

            params.put("user", user.userId);
            params.put("session_id", user.sessionId);
            params.put("app_id", Constants.APP_ID);
            params.put("live_id", parkedUser.getInt("live_id"));
            params.put("queue_id", parkedUser.getInt("queue_id"));
            params.put("device_id", HelperMethod.getAndroidId(getApplicationContext()));
            params.put("park_id", parkedUser.getInt("park_id"));
            params.put("status", "removed");
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }

        API.updateParkStatus(ParkedUserActivity.this, params, (response, error) -> {

            hud.dismiss();

            if(response != null)
            {
                JSONObject data = (JSONObject) response;

                try
                {
                    if(data.getString("response").equalsIgnoreCase("Success"))
                    {
                        // On success, only a toast and closing this screen follow; nothing else
                        // here is updated.
                        HelperMethod.showToast("User unparked successfully", getApplicationContext());
                        finish();
                    }
                    else
                    {
                        HelperMethod.showGeneralAlert("Attention!", data.getString("response"), ParkedUserActivity.this);
                    }
                }
                catch(JSONException e)
                {
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * Fetches one page of documents at `startToken`, with `limit` rows per page, for the parked
     * user's id. The HUD is shown during the call and dismissed in the callback whatever the
     * outcome.
     */
    void loadDocuments()
    {
        hud.show("Please wait...");

        JSONObject params = new JSONObject();

        try
        {
            User user = new User().sharedUser(getApplicationContext());

            params.put("user", user.userId);
            params.put("session_id", user.sessionId);
            params.put("app_id", Constants.APP_ID);
            params.put("device_id", HelperMethod.getAndroidId(getApplicationContext()));

            params.put("parked_user_id", parkedUser.getInt("user_id"));
            params.put("startToken", startToken);
            params.put("limit", limit);
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }

        API.getDocumentsList(ParkedUserActivity.this, params, (response, error) -> {

            hud.dismiss();

            if(response != null)
            {
                JSONObject data = (JSONObject) response;

                try
                {
                    if(data.getString("response").equalsIgnoreCase("Success"))
                    {
                        // Only the first page clears the list, so a reload from offset 0 replaces
                        // old rows while later pages extend it.
                        if(startToken == 0)
                        {
                            documents.clear();
                        }

                        JSONArray items = data.getJSONArray("parked_user_documents");

                        for(int i = 0; i < items.length(); i ++)
                        {
                            JSONObject item = items.getJSONObject(i);
                            documents.add(item);
                        }

                        // Redraws the grid so the new rows appear; positions stay aligned with
                        // `documents`.
                        adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        HelperMethod.showGeneralAlert("Attention!", data.getString("response"), ParkedUserActivity.this);
                    }

                }
                catch(JSONException e)
                {
                    e.printStackTrace();
                }
            }
        });
    }
}
