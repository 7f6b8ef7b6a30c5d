package com.taltatro.instaconnect_doctor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.androidnetworking.AndroidNetworking;
import com.taltatro.instaconnect_doctor.Utility.User;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import stubs.server.Servers;
import stubs.server.Store;

/** What the tests share: the replacement servers' state, the signed-in user, and driving screens. */
public class TestSupport {

    /** Runs the main looper and lets replies arrive until the condition holds (30 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("condition not met in time");
    }

    /** Waits until every request has been answered and its reply handled on the main thread. */
    public static void answered() {
        OkHttpClient client = ReflectionHelpers.getStaticField(AndroidNetworking.class, "client");
        do {
            waitFor(() -> client.dispatcher().runningCallsCount() + client.dispatcher().queuedCallsCount() == 0);
            shadowOf(Looper.getMainLooper()).idle();
        } while (client.dispatcher().runningCallsCount() + client.dispatcher().queuedCallsCount() > 0);
    }

    /** Lets pending replies arrive for a while (for checks that something does not happen). */
    public static void settle() {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Signs the user in as verify_otp would: an open login session on the server and the stored User. */
    public static User signIn(int userId) throws Exception {
        JSONObject row = Servers.store.find("users", "user_id", userId);
        JSONObject session = Servers.store.insert("login_sessions", "session_id", new JSONObject()
                .put("user_id", userId).put("device_id", "a1b2c3d4e5f60718").put("active", true));
        User user = new User();
        user.userId = userId;
        user.sessionId = session.getInt("session_id");
        user.orgId = row.getInt("org_id");
        user.name = row.optString("name");
        user.mobile = row.optString("mobile_isd") + row.optString("mobile_number");
        user.save(RuntimeEnvironment.getApplication());
        return user;
    }

    /** Test-only: the organisation has paid for a package valid until far ahead. */
    public static void setPaid(int orgId) throws Exception {
        Servers.store.insert("purchases", "purchase_id", new JSONObject().put("org_id", orgId)
                .put("package_id", 1).put("paid", true).put("valid_till", "2999-12-31 00:00:00")
                .put("bought_on", Store.now()));
    }

    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** The next screen the activity started, checked to be of the given class. */
    public static Intent nextStarted(Activity activity, Class<? extends Activity> type) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no screen started", next);
        if (!type.getName().equals(next.getComponent().getClassName())) {
            fail("started " + next.getComponent().getClassName() + ", not " + type.getName());
        }
        return next;
    }

    /** A finger drag on the view, down at fromY and up at toY in ten moves, then lets it settle. */
    public static void drag(View view, float fromY, float toY) {
        long down = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int step = 1; step <= 10; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE, x, fromY + step * (toY - fromY) / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, x, toY, 0));
        settle();
    }

    /** The showing dialog's texts, or "" when none shows. */
    public static String dialogText() {
        Dialog dialog = showingDialog();
        return dialog != null ? texts(dialog.getWindow().getDecorView()) : "";
    }

    /** The latest shown dialog that still shows (a progress HUD shown after an alert may have closed again), or null. */
    public static Dialog showingDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    /** Visible texts under the view, one per line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
