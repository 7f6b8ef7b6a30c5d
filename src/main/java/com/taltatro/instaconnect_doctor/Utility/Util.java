package com.taltatro.instaconnect_doctor.Utility;

import android.content.Context;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;

/**
 * Builds the S3 uploader for one pair of upload keys. The system property app.s3_url, when set,
 * points it at another S3 endpoint (path-style addressing).
 */
public class Util {
    private final String accessKey;
    private final String secretKey;

    public Util(String accessKey, String secretKey) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
    }

    public TransferUtility getTransferUtility(Context context) {
        AmazonS3Client s3Client = new AmazonS3Client(new BasicAWSCredentials(accessKey, secretKey));
        String endpoint = System.getProperty("app.s3_url");
        if (endpoint != null) {
            s3Client.setEndpoint(endpoint);
            s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        }
        // aws 2.16 refuses to transfer until the network-loss handler exists.
        TransferNetworkLossHandler.getInstance(context);
        return TransferUtility.builder().context(context).s3Client(s3Client).build();
    }

    /** Public URL prefix of the bucket's objects: the app.s3_url endpoint (path-style) when set. */
    public static String objectUrl(String bucket) {
        String endpoint = System.getProperty("app.s3_url");
        return endpoint != null ? endpoint + "/" + bucket + "/" : "https://" + bucket + ".s3.amazonaws.com/";
    }
}
