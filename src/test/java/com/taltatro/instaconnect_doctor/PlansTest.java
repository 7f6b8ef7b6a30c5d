/*
 * Drives the plan and payment screens under Robolectric against the stub servers in Servers.
 * Activities are launched by hand from the intents that earlier screens started, and their results
 * are passed back with receiveResult, so each step of a purchase flow is explicit in the test.
 * Every test first calls signIn(1). Each then asserts on dialog text, list counts and result
 * codes, and on rows in Servers.store or lines in Servers.LOG. The two helpers open the Starter
 * payment screen and press a dialog button, idling the main looper after the press.
 */
package com.taltatro.instaconnect_doctor;

import static com.taltatro.instaconnect_doctor.TestSupport.answered;
import static com.taltatro.instaconnect_doctor.TestSupport.dialogText;
import static com.taltatro.instaconnect_doctor.TestSupport.drag;
import static com.taltatro.instaconnect_doctor.TestSupport.launch;
import static com.taltatro.instaconnect_doctor.TestSupport.nextStarted;
import static com.taltatro.instaconnect_doctor.TestSupport.setPaid;
import static com.taltatro.instaconnect_doctor.TestSupport.settle;
import static com.taltatro.instaconnect_doctor.TestSupport.signIn;
import static com.taltatro.instaconnect_doctor.TestSupport.texts;
import static com.taltatro.instaconnect_doctor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.Servers;
import stubs.server.Store;

@RunWith(RobolectricTestRunner.class)
public class PlansTest {

    /**
     * Follows the repost gate from end to end. Repost hits the plan gate, and Buy opens
     * PlansActivity for a result. The chosen plan comes back with RESULT_OK and the repost is
     * retried, which then hits the dues gate. The dues payment is declined, after which no repost
     * request is sent and session 3 stays ended.
     */
    @Test
    public void repostGateBuysAPlanRetriesThenAsksToPayDues() throws Exception {
        signIn(1);
        OrgSessionsActivity sessions = launch(OrgSessionsActivity.class);
        answered();
        sessions.findViewById(R.id.historyChip).performClick();
        // Waits for the history list to show the past session before pressing repost, so the click
        // acts on loaded rows.
        waitFor(() -> texts(sessions.findViewById(R.id.listView)).contains("Sales Executives Drive"));
        sessions.findViewById(R.id.repostButton).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The gate dialog comes back asynchronously, which is why its text is awaited rather than
        // read at once.
        waitFor(() -> dialogText().contains("You have no active package. Kindly buy a package to continue."));
        assertTrue(dialogText().contains("Buy"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // getNextStartedActivityForResult removes the recorded intent from the queue, and its
        // request code is the one the result must later be delivered under.
        IntentForResult buy = shadowOf(sessions).getNextStartedActivityForResult();
        assertEquals(PlansActivity.class.getName(), buy.intent.getComponent().getClassName());
        assertEquals(5051, buy.requestCode);

        PlansActivity plans = launch(PlansActivity.class, buy.intent);
        ListView packages = plans.findViewById(R.id.listView);
        waitFor(() -> packages.getCount() == 3);
        // Each plan shows its own picture from S3: the Starter one is green.
        ImageView starter = packages.getChildAt(0).findViewById(R.id.imageView);
        // The picture loads in the background, so the check waits until the view holds a
        // BitmapDrawable before reading its top-left pixel.
        waitFor(() -> starter.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) starter.getDrawable()).getBitmap().getPixel(0, 0) == 0xFF2E7D32);
        // Picking position 2 finishes PlansActivity straight away, whereas position 0 (Starter)
        // opens ClearDueActivity in the other tests.
        shadowOf(packages).performItemClick(2);
        waitFor(plans::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(plans).getResultCode());

        // Delivering the plans result under the original buy intent makes the sessions screen
        // retry the repost, which now meets the dues gate instead.
        shadowOf(sessions).receiveResult(buy.intent, Activity.RESULT_OK, shadowOf(plans).getResultIntent());
        waitFor(() -> dialogText().contains("You have pending dues. Kindly clear them to continue."));
        assertTrue(dialogText().contains("Pay"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        IntentForResult pay = shadowOf(sessions).getNextStartedActivityForResult();
        assertEquals(ClearDueActivity.class.getName(), pay.intent.getComponent().getClassName());
        assertEquals(5055, pay.requestCode);
        // A delta of 0 makes the amount extra match exactly.
        assertEquals(199.0, pay.intent.getDoubleExtra("amount", 0), 0);
        assertEquals("INR", pay.intent.getStringExtra("currency"));
        assertEquals("clear_dues", pay.intent.getStringExtra("payment_type"));

        ClearDueActivity payment = launch(ClearDueActivity.class, pay.intent);
        assertEquals("Your due amount is INR 199.0. Press Pay to proceed.", texts(payment.findViewById(R.id.textView)).trim());
        payment.findViewById(R.id.payButton).performClick();
        waitFor(() -> dialogText().contains("Transaction failed to clear dues of - INR 199.0"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Records the log size so that only the requests made after the failed payment are
        // searched for a repost.
        int logged = Servers.LOG.size();
        shadowOf(sessions).receiveResult(pay.intent, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
        // Lets outstanding work finish before the log and the store are read.
        settle();
        assertFalse(String.join("\n", Servers.LOG.subList(logged, Servers.LOG.size())).contains("repost"));
        assertEquals("end", Servers.store.find("live_sessions", "live_id", 3).getString("status"));
    }

    @Test
    public void pricedPlanGoesToPaymentWhichTheGatewayDeclines() throws Exception {
        signIn(1);
        PlansActivity plans = launch(PlansActivity.class);
        ClearDueActivity payment = openPaymentForStarter(plans);
        payment.findViewById(R.id.payButton).performClick();
        waitFor(() -> dialogText().contains("Failed!"));
        assertTrue(dialogText().contains("Transaction failed to buy package - Starter"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Dismissing the failure dialog finishes the payment screen with RESULT_CANCELED.
        assertTrue(payment.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(payment).getResultCode());
        assertEquals("declined", Servers.store.find("payments", "payment_ref_id", 1).getString("status"));

        // openPaymentForStarter only peeked at the payment intent, so it is still queued here and
        // can be used to route the result back to PlansActivity.
        shadowOf(plans).receiveResult(shadowOf(plans).getNextStartedActivity(), Activity.RESULT_CANCELED, new Intent());
        // The trailing 0 in the message is the RESULT_CANCELED value that was passed in.
        assertTrue(dialogText().contains("Transaction Failed.(5052/5056)- 0"));
        assertTrue(Servers.store.where("purchases", "org_id", 1).isEmpty());
    }

    @Test
    public void paymentTheGatewayConfirmsBuysThePlan() throws Exception {
        signIn(1);
        PlansActivity plans = launch(PlansActivity.class);
        ClearDueActivity payment = openPaymentForStarter(plans);
        payment.findViewById(R.id.payButton).performClick();
        // Test-only: the gateway confirms the payment the screen has just started.
        for (int i = 0; i < 500 && Servers.store.find("payments", "payment_ref_id", 1) == null; i++) Thread.sleep(20);
        synchronized (Servers.store) {
            Servers.store.find("payments", "payment_ref_id", 1).put("status", "paid");
        }
        waitFor(() -> dialogText().contains("Success!"));
        assertTrue(dialogText().contains("You have successfully bought the package - Starter"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());

        shadowOf(plans).receiveResult(shadowOf(plans).getNextStartedActivity(), Activity.RESULT_OK, shadowOf(payment).getResultIntent());
        waitFor(plans::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(plans).getResultCode());
        // A null planGate for org 1 shows the purchase was stored, so that org is no longer gated.
        assertEquals(null, Servers.store.planGate(1));
    }

    @Test
    public void noActivePlansShowsNoData() throws Exception {
        signIn(1);
        // Marks every package inactive before the screen loads, so the fetched list is empty and
        // the no-data label is shown.
        for (JSONObject item : Servers.store.where("packages", row -> true)) item.put("is_active", false);
        PlansActivity plans = launch(PlansActivity.class);
        waitFor(() -> plans.findViewById(R.id.noDataLabel).getVisibility() == View.VISIBLE);
    }

    @Test
    public void currentPlanShowsThePaidPlanAndOpensPlansAndHistory() throws Exception {
        signIn(1);
        // The screen is opened the way the profile opens it, with the user row passed as a JSON
        // string.
        Intent fromProfile = new Intent(RuntimeEnvironment.getApplication(), CurrentPlanActivity.class)
                .putExtra("userJson", Servers.store.find("users", "user_id", 1).toString());
        CurrentPlanActivity current = launch(CurrentPlanActivity.class, fromProfile);
        waitFor(() -> texts(current.findViewById(android.R.id.content)).contains("No active package"));

        current.findViewById(R.id.plansButton).performClick();
        IntentForResult plans = shadowOf(current).getNextStartedActivityForResult();
        assertEquals(PlansActivity.class.getName(), plans.intent.getComponent().getClassName());
        // The org is marked paid before the result is delivered, so the reload after RESULT_OK
        // shows the Starter plan at INR 999.
        setPaid(1);
        shadowOf(current).receiveResult(plans.intent, Activity.RESULT_OK, new Intent());
        waitFor(() -> texts(current.findViewById(android.R.id.content)).contains("Starter"));
        String shown = texts(current.findViewById(android.R.id.content));
        assertTrue(shown, shown.contains("INR 999") && shown.contains("Bought on "));

        current.findViewById(R.id.historyButton).performClick();
        nextStarted(current, PurchaseHistoryActivity.class);
    }

    @Test
    public void purchaseHistoryLoadsTheNextPageAtTheEnd() throws Exception {
        signIn(1);
        // Adds 25 paid purchases, alternating package 1 and package 2.
        for (int i = 0; i < 25; i++) {
            Servers.store.insert("purchases", "purchase_id", new JSONObject().put("org_id", 1).put("package_id", 1 + i % 2)
                    .put("paid", true).put("valid_till", "2000-01-01 00:00:00").put("bought_on", Store.now()));
        }
        PurchaseHistoryActivity history = launch(PurchaseHistoryActivity.class);
        ListView list = history.findViewById(R.id.listView);
        // The first page holds 20 rows.
        waitFor(() -> list.getCount() == 20);
        assertTrue(texts(list).contains("Bought on "));
        // Drags from near the bottom to near the top up to 20 times, stopping once the last row is
        // visible, which should load the remaining 5 rows.
        for (int i = 0; i < 20 && list.getLastVisiblePosition() < list.getCount() - 1; i++) drag(list, list.getHeight() - 5, 5);
        waitFor(() -> list.getCount() == 25);
    }

    private static ClearDueActivity openPaymentForStarter(PlansActivity plans) {
        ListView packages = plans.findViewById(R.id.listView);
        waitFor(() -> packages.getCount() == 3);
        shadowOf(packages).performItemClick(0);
        // Peeks rather than gets, so the payment intent stays queued for the caller's later
        // getNextStartedActivity.
        IntentForResult pay = shadowOf(plans).peekNextStartedActivityForResult();
        assertEquals(5052, pay.requestCode);
        assertEquals("buy_package", pay.intent.getStringExtra("payment_type"));
        assertEquals("Starter", pay.intent.getStringExtra("package_name"));
        ClearDueActivity payment = launch(ClearDueActivity.class, pay.intent);
        assertEquals("Payable amount for this package is INR 999.0. Press Pay to proceed.",
                texts(payment.findViewById(R.id.textView)).trim());
        return payment;
    }

    private static void clickDialogButton(int which) {
        // Screens show either AppCompat or platform alert dialogs, so both types are handled;
        // idling the main looper afterwards runs the click's handlers before the next assertion.
        Dialog dialog = ShadowDialog.getLatestDialog();
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which) : ((android.app.AlertDialog) dialog).getButton(which)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
