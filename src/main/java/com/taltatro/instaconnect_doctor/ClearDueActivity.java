/*
 * Takes a user through one payment, either clearing dues or buying a package, as chosen by the
 * payment_type extra. onCreate reads the amount, currency and type from the Intent and prepares
 * the success and failure messages, initUI shows the payable amount, and payPressed starts
 * initiatePayment. When the server answers respCode 1, updatePayment reports the payment reference
 * and key back, and the final dialog sets RESULT_OK or RESULT_CANCELED before finishing, so a
 * caller that started this screen for result learns the outcome.
 */
package com.taltatro.instaconnect_doctor;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.taltatro.instaconnect_doctor.API.API;
import com.taltatro.instaconnect_doctor.MyApplication.MyApplication;
import com.taltatro.instaconnect_doctor.Utility.Constants;
import com.taltatro.instaconnect_doctor.Utility.HelperMethod;
import com.taltatro.instaconnect_doctor.Utility.User;

import org.json.JSONException;
import org.json.JSONObject;

public class ClearDueActivity extends AppCompatActivity {

    MyApplication myApp;
    /**
     * These starting values are replaced by the Intent extras read in onCreate.
     */
    double dueAmount = 0.0;
    String currency = "INR";
    String payment_type = "clear_dues";
    /**
     * Messages for the final dialogs, built once in onCreate from the currency and amount or from
     * the package name.
     */
    String response_msg_scucess = "";
    String response_msg_failed= "";
    String package_name = "";
    TextView textView;
    ProgressBar progressBar;
    Button payBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clear_due);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        myApp = (MyApplication) getApplicationContext();

        try{
            // A missing amount extra gives 0.0, and any exception while reading the extras is only
            // logged.
            dueAmount = getIntent().getDoubleExtra("amount",0.00);
            currency = getIntent().getStringExtra("currency");
            payment_type = getIntent().getStringExtra("payment_type");

            // Only clear_dues gets the due wording, for example INR and 500.0 give You have
            // cleared dues of - INR 500.0; any other type is treated as a package purchase and
            // reads package_name.
            if(payment_type.equalsIgnoreCase("clear_dues")){
                response_msg_scucess = "You have cleared dues of - "+currency+" "+dueAmount;
                response_msg_failed = "Transaction failed to clear dues of - "+currency+" "+dueAmount;
            }else{
                package_name = getIntent().getStringExtra("package_name");
                response_msg_scucess = "You have successfully bought the package - "+package_name;
                response_msg_failed = "Transaction failed to buy package - "+package_name;
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records this screen as the top activity in the shared MyApplication state each time it
        // returns to the foreground.
        myApp.topActivity = ClearDueActivity.this;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id==android.R.id.home){
            finish();
        }
        return true;
    }

    void initUI(){
        textView = (TextView) findViewById(R.id.textView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        payBtn = (Button) findViewById(R.id.payButton);

        // Here only buy_package gets the package wording, and every other type shows the due
        // wording.
        if(payment_type.equalsIgnoreCase("buy_package")){
            textView.setText("Payable amount for this package is "+currency+" "+dueAmount+". Press Pay to proceed.");
        }else{
            textView.setText("Your due amount is "+currency+" "+dueAmount+". Press Pay to proceed.");
        }
    }

    /**
     * Takes a View so it can serve as a click handler, and ignores it.
     */
    public void payPressed(View view){
        initiatePayment();
    }

    void initiatePayment(){
        // The pay button is hidden while the request is in flight, and the callback makes it
        // visible again whatever the outcome.
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(true);
        payBtn.setVisibility(View.INVISIBLE);
        JSONObject jsonObject = new JSONObject();
        User user = new User().sharedUser(getApplicationContext());

        try{
            jsonObject.put("user",user.userId);
            jsonObject.put("session_id",user.sessionId);
            jsonObject.put("app_id",Constants.APP_ID);
            jsonObject.put("device_id",HelperMethod.getAndroidId(getApplicationContext()));

            jsonObject.put("payment_type",payment_type);
            jsonObject.put("amount",dueAmount);
            jsonObject.put("gateway_name","payumoney");
        }catch (JSONException e){
            e.printStackTrace();
        }

        API.initiatePayment(ClearDueActivity.this,
                jsonObject,
                (result, error) -> {
                    progressBar.setVisibility(View.GONE);
                    payBtn.setVisibility(View.VISIBLE);
                    // A null result only restores the button; respCode 1 moves on to confirming
                    // with the returned payment_ref_id and tx_key.
                    if(result!=null){
                        JSONObject response = (JSONObject) result;
                        try {
                            int respCode = response.getInt("respCode");
                            if(respCode == 1){
                                updatePayment(response.getString("payment_ref_id"),response.getString("tx_key"));
                            }else{
                                // Any other code ends the screen as cancelled once the user
                                // acknowledges the failure.
                                HelperMethod.showGeneralAlert(
                                        ClearDueActivity.this,
                                        "Failed!",
                                        response_msg_failed,
                                        "Ok",
                                        (dialog, which) -> {
                                            setResult(RESULT_CANCELED,new Intent());
                                            finish();
                                        });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Reports the payment back to the server, sending tx_key as payment_hash; no progress is
     * shown, and a null result leaves the screen open.
     */
    void updatePayment(String paymentId, String paymentHash){
        JSONObject jsonObject = new JSONObject();
        User user = new User().sharedUser(getApplicationContext());

        try{
            jsonObject.put("user",user.userId);
            jsonObject.put("session_id",user.sessionId);
            jsonObject.put("app_id",Constants.APP_ID);
            jsonObject.put("device_id",HelperMethod.getAndroidId(getApplicationContext()));

            jsonObject.put("payment_ref_id",paymentId);
            jsonObject.put("payment_hash",paymentHash);
            jsonObject.put("amount",dueAmount);
            // Status is always sent as success, and the server's respCode decides which dialog
            // follows.
            jsonObject.put("status","success");
            jsonObject.put("g_money_id","money id from gateway on success");
            jsonObject.put("g_payment_mode","mode of payment from gateway on success");
        }catch (JSONException e){
            e.printStackTrace();
        }

        API.updatePayment(ClearDueActivity.this, jsonObject, (result, error) -> {
            if(result!=null){
                JSONObject response = (JSONObject) result;
                try {
                    int respCode = response.getInt("respCode");
                    // Both dialogs set the activity result before finishing, so a caller that
                    // started this screen for result receives OK or CANCELED.
                    if(respCode == 1){
                        HelperMethod.showGeneralAlert(
                                ClearDueActivity.this,
                                "Success!",
                                response_msg_scucess,
                                "Ok",
                                (dialog, which) -> {
                                    setResult(RESULT_OK,new Intent());
                                    finish();
                                });
                    }else{
                        HelperMethod.showGeneralAlert(
                                ClearDueActivity.this,
                                "Failed!",
                                response_msg_failed,
                                "Ok",
                                (dialog, which) -> {
                                    setResult(RESULT_CANCELED,new Intent());
                                    finish();
                                });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
