/*
 * Holds a VideoCallActivity and a file, so that the activity's S3 upload of that file can be
 * posted as a Runnable, such as through runOnUiThread.
 */
package com.taltatro.instaconnect_doctor;

import java.io.File;

class UploadFileRunnable implements Runnable {

    final VideoCallActivity activity;
    final File toFile;

    UploadFileRunnable(VideoCallActivity activity, File toFile) {
        this.activity = activity;
        this.toFile = toFile;
    }

    @Override
    public void run() {
        activity.uploadWithTransferUtility(toFile);
    }
}
