/*
 * Maps a numeric error code to a readable message and shows it in an OK alert titled "Attention!"
 * through HelperMethod.showGeneralAlert.
 */
package com.taltatro.instaconnect_doctor.Utility;

import android.app.Activity;

/**
 * Tells the user about an error code reported by the video engine.
 */
public class StreamError {

    public static void showAlert(int error, Activity activity) {
        String message;
        switch (error) {
            case 17:
                message = "Joining the channel was rejected.";
                break;
            case 101:
                message = "Invalid app id.";
                break;
            case 102:
                message = "Invalid channel name.";
                break;
            case 109:
                message = "The token has expired.";
                break;
            case 110:
                message = "Invalid token.";
                break;
            case 1501:
                message = "Camera permission is not granted.";
                break;
            default:
                // A code not listed shows its number, e.g. 18 gives "Streaming error (code 18).".
                message = "Streaming error (code " + error + ").";
                break;
        }
        HelperMethod.showGeneralAlert("Attention!", message, activity);
    }
}
