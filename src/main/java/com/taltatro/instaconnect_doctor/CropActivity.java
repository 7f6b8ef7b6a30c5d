/*
 * Lets the user crop an image to a square before it goes back to the profile update screen. When
 * "isBitmap" is true the image comes from an app-private file named by the "image" extra;
 * otherwise it comes from the URI in the "uri" extra. The user can rotate the image or pick
 * another one from the gallery. Pressing done crops it, writes the result as a JPEG under
 * HelperMethod.DEFAULT_PATH and returns the file name in the "image" extra with RESULT_OK. The HUD
 * shows during loading and cropping and is dismissed on the load, crop and save paths.
 */
package com.taltatro.instaconnect_doctor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.taltatro.instaconnect_doctor.Utility.HUD;
import com.taltatro.instaconnect_doctor.Utility.HelperMethod;
import com.isseiaoki.simplecropview.CropImageView;
import com.isseiaoki.simplecropview.callback.CropCallback;
import com.isseiaoki.simplecropview.callback.LoadCallback;
import com.isseiaoki.simplecropview.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class CropActivity extends AppCompatActivity {

    private static final int REQUEST_PICK_IMAGE = 10011;
    private static final int REQUEST_SAF_PICK_IMAGE = 10012;

    private CropImageView mCropView;
    HUD hud;

    /**
     * A null frame lets the crop view choose its starting crop rectangle. It is reset to null for
     * each newly picked image.
     */
    private RectF mFrameRect = null;

    /**
     * Stays null on the isBitmap path, where the image is set directly rather than loaded from a
     * URI.
     */
    private Uri mSourceUri = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);
        // FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen bounds, drawing behind the
        // system bars.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        initUI();
    }

    void initUI(){

        hud = new HUD(this);
        bindViews();
        if(getIntent().getBooleanExtra("isBitmap",false)){
            String image = getIntent().getStringExtra("image");

            //the image is obtained in bitmap format
            FileInputStream is = null;
            try {
                is = openFileInput(image);
                Bitmap b = BitmapFactory.decodeStream(is);
                is.close();
                //using the bit map to set the bitmap of imageView
                mCropView.setImageBitmap(b);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            // Loading is asynchronous; mLoadCallback dismisses the HUD on both success and error.
            mSourceUri = Uri.parse(getIntent().getStringExtra("uri"));
            hud.show("Loading...");
            mCropView.load(mSourceUri)
                    .initialFrameRect(mFrameRect)
                    .useThumbnail(true)
                    .execute(mLoadCallback);
        }
        mCropView.setDebug(false);
        mCropView.setCropMode(CropImageView.CropMode.SQUARE);
    }

    private void bindViews() {
        mCropView = findViewById(R.id.cropImageView);
        findViewById(R.id.buttonDone).setOnClickListener(btnListener);
        findViewById(R.id.buttonPickImage).setOnClickListener(btnListener);
        findViewById(R.id.buttonRotateLeft).setOnClickListener(btnListener);
        findViewById(R.id.buttonRotateRight).setOnClickListener(btnListener);
    }

    /**
     * Field initializers run at construction, so this listener exists before onCreate calls
     * bindViews.
     */
    private final View.OnClickListener btnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.buttonDone:
                    cropImage();
                    break;
                case R.id.buttonPickImage:
                    pickImage();
                    break;
                case R.id.buttonRotateLeft:
                    mCropView.rotateImage(CropImageView.RotateDegrees.ROTATE_M90D);
                    break;
                case R.id.buttonRotateRight:
                    mCropView.rotateImage(CropImageView.RotateDegrees.ROTATE_90D);
                    break;
            }
        }
    };

    private final LoadCallback mLoadCallback = new LoadCallback() {
        @Override
        public void onSuccess() {
            hud.dismiss();
        }

        @Override
        public void onError(Throwable e) {
            hud.dismiss();
        }
    };

    public void startResultActivity(Bitmap bitmap) {
        if (isFinishing()) return;
        try {
            // saveImageToGallery returns "" on failure, and that empty name is still returned with
            // RESULT_OK.
            String fileName = saveImageToGallery(bitmap);
            Intent resultIntent = new Intent(this, UpdateUserProfileActivity.class);
            resultIntent.putExtra("image", fileName);
            setResult(RESULT_OK,resultIntent);
            finish();
        }catch (Exception e){
            hud.dismiss();
            e.printStackTrace();
        }
    }

    /**
     * The name is "IMG_" plus HelperMethod.getRandomNumber, with spaces turned into underscores
     * and dots removed, then ".jpg": a value of 12.34 gives IMG_1234.jpg. The bitmap is written at
     * JPEG quality 100. The HUD is dismissed on every path, including failures, which return an
     * empty name.
     */
    String saveImageToGallery(Bitmap bitmap){
        try{
            String fileName = "IMG_" + HelperMethod.getRandomNumber();
            fileName = fileName.replaceAll(" ","_");
            fileName = fileName.replaceAll("\\.","");
            fileName += ".jpg";

            (new File(HelperMethod.DEFAULT_PATH)).mkdirs();
            File file = new File(HelperMethod.DEFAULT_PATH, fileName);
            FileOutputStream outputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);

            outputStream.close();
            hud.dismiss();
            return fileName;
        }catch (IOException e){
            hud.dismiss();
            e.printStackTrace();
            return "";
        }catch (Exception e){
            hud.dismiss();
            e.printStackTrace();
            return "";
        }


    }

    /**
     * The HUD stays up until the callback: on success it is dismissed during the save, on error
     * here.
     */
    void cropImage() {
        hud.show("Cropping...");
        mCropView.crop(mSourceUri)
                .execute(new CropCallback() {
                    @Override
                    public void onSuccess(Bitmap cropped) {
                        startResultActivity(cropped);
                    }

                    @Override
                    public void onError(Throwable e) {
                        hud.dismiss();
                        Log.d("ERROR","Error occured");
                    }
                });
    }

    void pickImage() {

        // The gallery result comes back through onActivityResult under REQUEST_PICK_IMAGE.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        intent.setType("image/*");
        intent.putExtra("return-data", true);
        startActivityForResult(intent, REQUEST_PICK_IMAGE);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // A cancelled pick leaves the current image and frame unchanged. A plain pick uses the
        // returned URI as is, while a SAF result goes through Utils.ensureUriPermission first.
        if (resultCode == RESULT_OK) {
            mFrameRect = null;
            switch (requestCode) {
                case REQUEST_PICK_IMAGE:
                    mSourceUri = result.getData();
                    mCropView.load(mSourceUri)
                            .initialFrameRect(mFrameRect)
                            .useThumbnail(true)
                            .execute(mLoadCallback);
                    break;
                case REQUEST_SAF_PICK_IMAGE:
                    mSourceUri = Utils.ensureUriPermission(this, result);
                    mCropView.load(mSourceUri)
                            .initialFrameRect(mFrameRect)
                            .useThumbnail(true)
                            .execute(mLoadCallback);
                    break;
            }
        }
    }
}
