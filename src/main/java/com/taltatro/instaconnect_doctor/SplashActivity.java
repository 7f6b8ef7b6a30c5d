package com.taltatro.instaconnect_doctor;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

    Handler handler = new Handler();
    Runnable openNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Waits 2000 ms, then opens OrgSessionsActivity and finishes, so Back does not return to
        // the splash. Nothing opens once Back has closed the splash, or while it is left by Home;
        // on its return the wait starts again.
        openNext = () -> {
            if (isFinishing()) return;
            startActivity(new Intent(SplashActivity.this, OrgSessionsActivity.class));
            finish();
        };
        handler.postDelayed(openNext, 2000);
    }

    @Override
    protected void onStop() {
        handler.removeCallbacks(openNext);
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        handler.postDelayed(openNext, 2000);
    }
}
