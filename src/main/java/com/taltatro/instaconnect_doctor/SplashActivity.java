package com.taltatro.instaconnect_doctor;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Waits 2000 ms, then opens OrgSessionsActivity and finishes, so Back does not return to
        // the splash. Nothing opens once Back has closed the splash.
        new Handler().postDelayed(() -> {
            if (isFinishing()) return;
            startActivity(new Intent(SplashActivity.this, OrgSessionsActivity.class));
            finish();
        }, 2000);
    }
}
