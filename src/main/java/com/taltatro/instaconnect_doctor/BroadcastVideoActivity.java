/*
 * Lets a user create an uploaded-video broadcast session. A cropped thumbnail image and a video
 * file are each uploaded to S3 with a TransferUtility, then the form fields and the uploaded names
 * are posted with API.registerBroadcast. The thumbnail's S3 settings come from MyApplication in
 * onCreate, while the video bucket, folder and keys arrive later from getStaticData's asynchronous
 * reply. Picker results are routed through onActivityResult by request code: 1 goes to
 * CropActivity, 11111 returns the cropped file for upload, 2 moves or copies the video into the
 * cache before upload, and 5051 retries the submit after a plan purchase. The upload listeners
 * store names and URLs in fields that startPressed later reads.
 */
package com.taltatro.instaconnect_doctor;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.androidnetworking.error.ANError;
import com.bumptech.glide.Glide;
import com.taltatro.instaconnect_doctor.API.API;
import com.taltatro.instaconnect_doctor.API.OnResult;
import com.taltatro.instaconnect_doctor.MyApplication.MyApplication;
import com.taltatro.instaconnect_doctor.Utility.AVIDate;
import com.taltatro.instaconnect_doctor.Utility.Constants;
import com.taltatro.instaconnect_doctor.Utility.HUD;
import com.taltatro.instaconnect_doctor.Utility.HelperMethod;
import com.taltatro.instaconnect_doctor.Utility.User;
import com.taltatro.instaconnect_doctor.Utility.Util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

import org.json.JSONException;
import org.json.JSONObject;

public class BroadcastVideoActivity extends AppCompatActivity {

    HUD hud;
    MyApplication myApp;
    Button startButton,uploadButton,uploadVideoBtn;
    ImageView thumbnailView,videoView;
    EditText titleEditText,descEditText,heading1EditText,heading2EditText,heading3EditText;
    TransferUtility transferUtility;
    /**
     * Empty strings mean nothing has been uploaded yet; startPressed checks videoUrl for this,
     * while thumbnailName is sent as it stands, so an empty image_name is accepted.
     */
    String thumbnailUrl = "";
    String thumbnailName = "";
    String videoUrl = "";
    String videoName = "";
    /**
     * Thumbnail upload keys and location, copied from MyApplication in onCreate.
     */
    String uploadKey1 = "";
    String uploadKey2 = "";
    String s3Bucket = "";
    String s3Folder = "";
    /**
     * Video upload location and keys, which stay empty until getStaticData's reply reports
     * Success.
     */
    String videoBucket = "";
    String videoFolder = "";
    String videoKey1 = "";
    String videoKey2 = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_broadcast_video);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        myApp = (MyApplication) getApplicationContext();
        s3Folder = myApp.folder;
        s3Bucket = myApp.s3Bucket;
        uploadKey1 = myApp.uploadKey1;
        uploadKey2 = myApp.uploadKey2;

        initUI();
        // Starts the asynchronous fetch that fills videoBucket, videoFolder, videoKey1 and
        // videoKey2, which the video upload depends on.
        getStaticData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id==android.R.id.home){
            finish();
        }
        // Returning true for every item means only the Up button does anything here and no item
        // falls through to the superclass.
        return true;
    }

    /**
     * Looks up the form views and wires the two upload buttons to openGallery, with the video
     * flag, and the start button to startPressed.
     */
    void initUI(){
        hud = new HUD(this);
        titleEditText = findViewById(R.id.titleEditText);
        descEditText = findViewById(R.id.descEditText);
        heading1EditText = findViewById(R.id.heading1EditText);
        heading2EditText = findViewById(R.id.heading2EditText);
        heading3EditText = findViewById(R.id.heading3EditText);

        thumbnailView = findViewById(R.id.thumbnail);
        uploadButton = findViewById(R.id.uploadThumbnailBtn);
        videoView = findViewById(R.id.videoView);
        uploadVideoBtn = findViewById(R.id.uploadVideoBtn);
        startButton = findViewById(R.id.startButton);

        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGallery(false);
            }
        });
        uploadVideoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGallery(true);
            }
        });
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPressed();
            }
        });
    }

    void openGallery(boolean isVideoUpload){
        try{
            // Without storage read permission the picker is not opened on this call; only the
            // permission request, with request code 1, is made.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, 1);
            }else{
                if(isVideoUpload){
                    Intent intent = new Intent();
                    // The type is left broad but EXTRA_MIME_TYPES narrows the chooser to videos;
                    // the result comes back with request code 2.
                    intent.setType("*/*");
                    String[] mimetypes = {"video/*"};
                    intent.putExtra("mode", 1);
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
                    intent.putExtra("maxSelection", 1);
                    startActivityForResult(Intent.createChooser(intent,"Select Video"), 2);

                }else{
                    // Images are picked from MediaStore's internal content and return with request
                    // code 1, which onActivityResult sends on to cropping.
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    intent.putExtra("return-data", true);
                    startActivityForResult(intent, 1);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results stop here for every request code, including 5051, so a plan purchase
        // that does not end with RESULT_OK does not retry the submit.
        if(resultCode != RESULT_OK){
            return;
        }

        if(requestCode == 1){
            // The picked image's URI goes to CropActivity, whose result returns as 11111 carrying
            // the cropped file's name.
            Intent intent = new Intent(BroadcastVideoActivity.this, CropActivity.class);
            intent.putExtra("uri", data.getData().toString());
            intent.putExtra("isBitmap", false);
            startActivityForResult(intent, 11111);
        }else if(requestCode == 2){
            // The content URI is resolved to a file path, and the move or copy runs off the main
            // thread on AsyncTask's executor.
            final File file = new File(HelperMethod.getPath(this,data.getData()));
            AsyncTask.execute(new Runnable() {
                @Override
                public void run()
                {
                    // The extension is the last three characters of the name, so video.mp4 gives
                    // mp4, while clip.mpeg gives peg, which is widened back to mpeg.
                    String ext = file.getName().substring(file.getName().length()-3);
                    if(ext.equalsIgnoreCase("peg"))
                        ext = "mpeg";
                    // A random number gives each upload a fresh cache name, for example
                    // File_4821.mp4.
                    String name = "File_" + HelperMethod.getRandomNumber() + "."+ext;
                    // The upload works on a copy in the app's cache: the picked file is renamed only
                    // when it is already the app's own copy there, and is otherwise left as it is.
                    final File tofile = new File(getCacheDir(), name);
                    if(canRename(file, tofile)){
                        if(!file.renameTo(tofile)){
                            Log.e("TAGGGGG","Error to move new file: " + file + " > " + tofile);
                        }
                    }else{
                        try {
                            copy(file, tofile);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A partial copy is deleted so the exists check below reports the
                            // failure instead of uploading an incomplete file.
                            tofile.delete();
                        }
                    }
                    // The upload or the error alert is started back on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(tofile.exists())
                                uploadVideoWithTransferUtility(tofile);
                            else
                                HelperMethod.showGeneralAlert("Error!","Upload failed. Try again.",BroadcastVideoActivity.this);
                        }
                    });
                }
            });
        }else if(requestCode == 11111){
            // The crop result carries only a file name, which is resolved against
            // HelperMethod.DEFAULT_PATH.
            String image = (String) data.getExtras().get("image");
            File file = new File(HelperMethod.DEFAULT_PATH,image);
            uploadWithTransferUtility(file);
        }else if(requestCode == 5051){
            // Code 5051 is the return from PlansActivity opened by the Buy dialog, so an OK result
            // re-runs the submit.
            startPressed();
        }
    }

    void uploadWithTransferUtility(File file) {
        // A new TransferUtility is built from the thumbnail keys on each upload and replaces
        // whatever the shared field held.
        transferUtility = new Util(uploadKey1,uploadKey2).getTransferUtility(getApplicationContext());
        // The file name is both the S3 object key inside the bucket/folder path and the image_name
        // that startPressed sends.
        thumbnailName = file.getName();
        hud.show("upload started...");
        TransferObserver uploadObserver =
                transferUtility.upload(s3Bucket + "/" + s3Folder,
                        thumbnailName,
                        file);

        // Attach a listener to the observer to get state update and progress notifications
        uploadObserver.setTransferListener(new TransferListener() {

            @Override
            public void onStateChanged(int id, TransferState state) {
                if (TransferState.COMPLETED == state) {
                    // Handle a completed upload.
                    thumbnailUrl = Util.objectUrl(s3Bucket)+s3Folder+"/"+ file.getName();
                    Glide.with(getApplicationContext())
                            .load(thumbnailUrl)
                            .thumbnail(0.5f)
                            .into(thumbnailView);
                    hud.dismiss();
                    uploadButton.setVisibility(View.INVISIBLE);
                }
                if (TransferState.FAILED == state) {
                    // Clearing the name keeps a failed thumbnail out of the submitted image_name,
                    // and the button is shown again for a retry.
                    thumbnailName = "";
                    hud.dismiss();
                    uploadButton.setVisibility(View.VISIBLE);
                    HelperMethod.showGeneralAlert("Error!","Upload failed. Try again.",BroadcastVideoActivity.this);
                }
            }

            @Override
            public void onProgressChanged(int id, long current, long total) {
                // Bytes become a whole percentage through float division, for example 512 of 2048
                // bytes gives 25, and the HUD text is refreshed on each callback.
                int progressPercentage = (int) (current/(float)total * 100);
                Log.d("YourActivity", "ID:" + id + " bytesCurrent: " + current
                        + " bytesTotal: " + total + " " + progressPercentage + "%");
                hud.show("Uploading - "+progressPercentage+"%");
            }

            @Override
            public void onError(int id, Exception ex) {
                // Handle errors
                HelperMethod.showGeneralAlert("ERROR!",ex.getLocalizedMessage(),BroadcastVideoActivity.this);
                ex.printStackTrace();
            }

        });
    }

    private void copy(File src, File dst) throws IOException {
        // Creates the destination if needed, maps the whole source read-only and writes that
        // mapping to the destination channel in one call.
        dst.createNewFile();
        RandomAccessFile inFile = new RandomAccessFile(src, "r");
        RandomAccessFile outFile = new RandomAccessFile(dst, "rw");
        FileChannel inChannel = inFile.getChannel();
        FileChannel outChannel = outFile.getChannel();

        outChannel.write(inChannel.map(FileChannel.MapMode.READ_ONLY,0, src.length() ));

        // The files are closed only after the write; an IOException propagates to the caller,
        // which then deletes the destination.
        inFile.close();
        outFile.close();
    }

    // Compares the paths with their word segments stripped to decide whether a rename can stay on the same mount
    private boolean canRename(File src, File dst) {
        // A leading /mnt/ or / is dropped and each /word segment removed, so
        // /mnt/sdcard/Movies/a.mp4 gives sdcard.mp4 and /data/cache/b.mp4 gives data.mp4;
        // different bases lead the caller to copy instead of rename.
        String p1 = src.getAbsolutePath().replaceAll("^(/mnt/|/)","");
        String p2 = dst.getAbsolutePath().replaceAll("^(/mnt/|/)","");
        String p1Base = p1.replaceAll("\\/\\w+","");
        String p2Base = p2.replaceAll("\\/\\w+","");
        return p1Base.equals(p2Base);
    }

     void uploadVideoWithTransferUtility(File file) {
         // Same flow as the thumbnail upload, but the bucket path and keys are the ones
         // getStaticData filled in.
         transferUtility = new Util(videoKey1,videoKey2).getTransferUtility(getApplicationContext());
         // This name is what startPressed sends as input_video_name.
         videoName = file.getName();
         hud.show("upload started...");
         TransferObserver uploadObserver =
                 transferUtility.upload(videoBucket + "/" + videoFolder,
                         videoName,
                         file);

         // Attach a listener to the observer to get state update and progress notifications
         uploadObserver.setTransferListener(new TransferListener() {

             @Override
             public void onStateChanged(int id, TransferState state) {
                 if (TransferState.COMPLETED == state) {
                     // Handle a completed upload.
                     videoUrl = Util.objectUrl(videoBucket) + videoFolder + "/" + file.getName();
                     Glide.with(getApplicationContext())
                             .load(videoUrl)
                             .thumbnail(0.5f)
                             .into(videoView);
                     hud.dismiss();
                     uploadVideoBtn.setVisibility(View.INVISIBLE);
                 }
                 if (TransferState.FAILED == state) {
                     hud.dismiss();
                     // On failure the button is shown again so the user can pick and upload
                     // another video.
                     uploadVideoBtn.setVisibility(View.VISIBLE);
                     HelperMethod.showGeneralAlert("Error!", "Upload failed. Try again.", BroadcastVideoActivity.this);
                 }
             }

             @Override
             public void onProgressChanged(int id, long current, long total) {
                 int progressPercentage = (int) (current / (float) total * 100);
                 Log.d("YourActivity", "ID:" + id + " bytesCurrent: " + current
                         + " bytesTotal: " + total + " " + progressPercentage + "%");
                 hud.show("Uploading - " + progressPercentage + "%");
             }

             @Override
             public void onError(int id, Exception ex) {
                 // Handle errors
                 HelperMethod.showGeneralAlert("ERROR!", ex.getLocalizedMessage(), BroadcastVideoActivity.this);
                 ex.printStackTrace();
             }

         });
     }

    void startPressed(){
        // Title, description and a completed video upload are required in that order, and only the
        // first missing one is reported; the headings and thumbnail are optional.
        if(titleEditText.getText().length() == 0){
            HelperMethod.showGeneralAlert("Attention!","Title can't be empty.",this);
            return;
        }else if(descEditText.getText().length() == 0){
            HelperMethod.showGeneralAlert("Attention!","Description can't be empty.",this);
            return;
        }else if(videoUrl.length() == 0){
            HelperMethod.showGeneralAlert("Attention!","Please select a video.",this);
            return;
        }

        hud.show("Please wait...");
        JSONObject jsonObject = new JSONObject();
        // The stored user's userId and sessionId identify the request to the server.
        User user = new User().sharedUser(getApplicationContext());
        try{
            JSONObject liveSession = new JSONObject();
            liveSession.put("title",titleEditText.getText().toString());
            liveSession.put("description",descEditText.getText().toString());
            liveSession.put("header1",heading1EditText.getText().toString());
            liveSession.put("header2",heading2EditText.getText().toString());
            liveSession.put("header3",heading3EditText.getText().toString());
            // Both schedule fields are the current UTC time, matching was_scheduled false for an
            // upload-type session.
            liveSession.put("scheduled_date", AVIDate.getUTCDate("yyyy-MM-dd"));
            liveSession.put("scheduled_datetime", AVIDate.getUTCDate("yyyy-MM-dd HH:mm:ss"));
            liveSession.put("image_name",thumbnailName);
            liveSession.put("was_scheduled",false);
            liveSession.put("sub_type","upload");
            liveSession.put("input_video_name",videoName);


            jsonObject.put("user",user.userId);
            jsonObject.put("session_id",user.sessionId);
            jsonObject.put("device_id",HelperMethod.getAndroidId(getApplicationContext()));
            jsonObject.put("app_id",Constants.APP_ID);
            jsonObject.put("live_session_map",liveSession);

        }catch (JSONException e){
            // A JSONException is only logged, and the request still goes out with whatever keys
            // were put before it.
            e.printStackTrace();
        }

        API.registerBroadcast(this, jsonObject, new OnResult() {
            @Override
            public void onResult(Object result, ANError error) {
                hud.dismiss();
                // A null result only dismisses the HUD, with no alert.
                if(result!=null){
                    JSONObject response = (JSONObject) result;
                    try {
                        if(response.getString("response").equalsIgnoreCase("Success")){
                            HelperMethod.showToast("Session Created Successfully",getApplicationContext());
                        }else{
                            // respCode -3 offers a plan purchase; Buy opens PlansActivity with
                            // code 5051, and an OK result from it re-runs this method.
                            if(response.getInt("respCode") == -3){
                                showBuyPackageAlert(response.getString("response"),5051);
                            }else{
                                HelperMethod.showGeneralAlert("Attention!",response.getString("response"),BroadcastVideoActivity.this);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * The dialog has only a Buy button; dismissing it leaves the form as it is.
     */
    void showBuyPackageAlert(String message, final int code){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Attention!");
        builder.setMessage(message);
        // add the buttons
        builder.setCancelable(true);
        builder.setPositiveButton("Buy", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(BroadcastVideoActivity.this,PlansActivity.class);
                startActivityForResult(i,code);
            }
        });

        // create and show the alert dialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Fetches the video upload's bucket, folder and keys; a non-Success reply shows the server's
     * message and leaves them empty.
     */
    void getStaticData(){
        API.getStaticDataForVideo(BroadcastVideoActivity.this, new OnResult() {
            @Override
            public void onResult(Object result, ANError error) {
                if(result!=null){
                    JSONObject response = (JSONObject) result;
                    try {
                        if(response.getString("response").equalsIgnoreCase("Success")){
                            videoBucket = response.getString("s3_bucket");
                            videoFolder = response.getString("folder");
                            videoKey1 = response.getString("uploadKey1");
                            videoKey2 = response.getString("uploadKey2");
                        }else{
                            HelperMethod.showGeneralAlert("Attention!",response.getString("response"),BroadcastVideoActivity.this);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
