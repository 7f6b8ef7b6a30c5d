// Replacement for Fast Android Networking's request and its builder (not served): one OkHttp call, JSON reply.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.function.Consumer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ANRequest {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final OkHttpClient client;
    private final String method;
    private final String url;
    private RequestBody body;

    public ANRequest(OkHttpClient client, String method, String url) {
        this.client = client;
        this.method = method;
        this.url = url;
    }

    /**
     * The priority is ignored in this stub, unlike Fast Android Networking, where it orders queued
     * requests.
     */
    public ANRequest setPriority(Priority priority) {
        return this;
    }

    public ANRequest addJSONObjectBody(JSONObject jsonObject) {
        body = RequestBody.create(JSON, jsonObject.toString());
        return this;
    }

    public ANRequest build() {
        return this;
    }

    public void getAsJSONObject(JSONObjectRequestListener listener) {
        execute(text -> {
            JSONObject response = new JSONObject(text);
            return () -> listener.onResponse(response);
        }, listener::onError);
    }

    public void getAsJSONArray(JSONArrayRequestListener listener) {
        execute(text -> {
            JSONArray response = new JSONArray(text);
            return () -> listener.onResponse(response);
        }, listener::onError);
    }

    private interface Parser {
        Runnable parse(String text) throws JSONException;
    }

    private void execute(Parser parser, Consumer<ANError> errorListener) {
        // "|" goes percent-encoded, as the replacement servers (JDK HttpServer) refuse it raw in a query.
        Request request = new Request.Builder().url(url.replace("|", "%7C")).method(method, body).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(() -> errorListener.accept(new ANError(0, null, "connectionError", e)));
            }

            @Override
            public void onResponse(Call call, Response response) {
                String text;
                try {
                    text = response.body().string();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                if (!response.isSuccessful()) {
                    ANError error = new ANError(response.code(), text, "responseFromServerError", null);
                    deliver(() -> errorListener.accept(error));
                    return;
                }
                try {
                    deliver(parser.parse(text));
                } catch (JSONException e) {
                    deliver(() -> errorListener.accept(new ANError(0, text, "parseError", e)));
                }
            }
        });
    }

    private static void deliver(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
