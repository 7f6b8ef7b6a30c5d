/*
 * Displays a web page in a WebView under a toolbar whose up button closes the screen. onCreate
 * either loads a given URL at once or first asks the server for a document's download URL. Both
 * paths end in showDocument, which sets the title and loads the page.
 */
package com.taltatro.instaconnect_doctor;

import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.taltatro.instaconnect_doctor.API.API;
import com.taltatro.instaconnect_doctor.Utility.HUD;
import com.taltatro.instaconnect_doctor.Utility.HelperMethod;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a document in a WebView: either the "URL" extra titled with "NAME", or, with "isData"
 * true, the document whose id is in "DATA", whose URL is asked from getDocumentUrl first.
 */
public class WebViewActivity extends AppCompatActivity {

    /**
     * Progress indicator shown only while the document URL is being fetched.
     */
    HUD hud;
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        hud = new HUD(this);
        webView = (WebView) findViewById(R.id.webView);
        // A plain WebViewClient keeps links that are followed inside this WebView instead of
        // handing them to another app.
        webView.setWebViewClient(new WebViewClient());

        if (getIntent().getBooleanExtra("isData", false)) {
            getDocumentUrl(getIntent().getStringExtra("DATA"));
        } else {
            showDocument(getIntent().getStringExtra("NAME"), getIntent().getStringExtra("URL"));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the activity; every item is reported as handled, even ones that
        // match nothing here.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    void showDocument(String name, String url) {
        getSupportActionBar().setTitle(name);
        webView.loadUrl(url);
    }

    /**
     * On "Success" the download_url is shown, titled with its file name. Any other response text
     * is shown as an alert.
     */
    void getDocumentUrl(String documentId) {
        hud.show("Please wait...");
        API.getDocumentUrl(documentId, this, (result, anError) -> {
            // Dismissed before the result is checked, so it also closes when the call fails; with
            // a null result nothing else is shown.
            hud.dismiss();
            if (result != null) {
                JSONObject responseObject = (JSONObject) result;
                try {
                    if (responseObject.getString("response").equalsIgnoreCase("Success")) {
                        String url = responseObject.getString("download_url");
                        // The title is the URL's last path segment, so a URL ending in
                        // /docs/report.pdf is titled report.pdf.
                        showDocument(Uri.parse(url).getLastPathSegment(), url);
                    } else {
                        HelperMethod.showGeneralAlert("Attention!", responseObject.getString("response"), WebViewActivity.this);
                    }
                } catch (JSONException e) {
                    // A reply missing "response" or "download_url" only prints the stack trace,
                    // and the screen stays empty.
                    e.printStackTrace();
                }
            }
        });
    }
}
