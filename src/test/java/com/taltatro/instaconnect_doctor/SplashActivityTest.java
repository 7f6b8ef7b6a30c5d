/*
 * Checks the app start with no user signed in. The launcher resolves to SplashActivity, which
 * waits about two seconds, then starts OrgSessionsActivity and finishes. The sessions screen then
 * shows a prompt asking the user to log in or register.
 */
package com.taltatro.instaconnect_doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void launcherWaitsThenOpensSessionsWithLoginPrompt() {
        Context context = RuntimeEnvironment.getApplication();
        // The intent comes from the manifest's launcher entry, so a changed launcher activity
        // fails the next assertion.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // Nothing starts by 1900 ms, yet the sessions screen is started by 2000 ms, so the splash
        // delay lies between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(null, shadowOf(splash).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(OrgSessionsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        Robolectric.buildActivity(OrgSessionsActivity.class, next).setup();
        // Runs the posted work of the sessions screen's start, which shows the prompt.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // The text is read from the standard message view of the shown AlertDialog.
        assertEquals("You need to login/register.", ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
    }
}
