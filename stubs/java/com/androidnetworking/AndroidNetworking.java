// Replacement for Fast Android Networking (not served): JSON GET/POST over OkHttp, replies on the main thread.
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

import okhttp3.OkHttpClient;

public class AndroidNetworking {

    private static OkHttpClient client;

    public static void initialize(Context context) {
        client = new OkHttpClient();
    }

    public static ANRequest get(String url) {
        return new ANRequest(client, "GET", url);
    }

    public static ANRequest post(String url) {
        return new ANRequest(client, "POST", url);
    }
}
