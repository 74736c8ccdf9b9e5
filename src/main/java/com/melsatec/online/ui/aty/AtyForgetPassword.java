/*
 * Runs a four-step password reset inside one activity: the user enters a phone number or email,
 * the server confirms the account and sends a verification code, the code is checked, and then a
 * new password is sent. Each step is a panel that is shown or hidden, and currentStep records
 * which panel is visible so that back() can step backwards. The shared ClickListener routes each
 * step's button to the matching method, and each later button gets its listener only after the
 * previous server reply says it succeeded. findAccount sets account and accountType, and every
 * later request reads them, so the steps must run in order. The stored cookie is removed after a
 * successful reset and again whenever the activity stops.
 */
package com.melsatec.online.ui.aty;

import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.melsatec.online.R;
import com.melsatec.online.util.Config;
import com.melsatec.online.net.NetTask;
import com.melsatec.online.widget.CountDownButton;
import com.umeng.analytics.MobclickAgent;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 密码找回
 *
 */
public class AtyForgetPassword extends Activity {
    /**
     * Set to "phone" or "email" only by findAccount. sendCode, checkVeriCode and sendPassword use
     * it to choose the URL and the parameter key, so findAccount must succeed before any of them
     * runs.
     */
    String accountType;
    private String account;
    private String veriCode;
    /**
     * Accepts exactly 11 digits that start with 1 followed by 3, 4, 5, 7 or 8. For example
     * "13812345678" matches and "12812345678" does not.
     */
    Pattern phone = Pattern.compile("^1[34578]\\d{9}$");
    Pattern email = Pattern.compile("^(\\w)+(\\.\\w+)*@(\\w)+((\\.\\w+)+)$");
    /**
     * Step panels one to four. The flow keeps one of them visible at a time, and currentStep
     * tracks which one.
     */
    private View step1;
    private View step2;
    private View step3;
    private View step4;
    private Button btnStep1;
    private Button btnStep2;
    private Button btnStep3;
    private Button btnStep4;
    private ClickListener listener;
    /**
     * Holds 1 to 4 after onCreate. back() treats any other value as a no-op.
     */
    private int currentStep = 0;
    private TextView tvAccount;
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_lesson_list);
        ActionBar actionBar = getActionBar();
        if(actionBar != null){
            actionBar.hide();
        }
        // Tapping the header acts as a back button and goes through the step-aware back() instead
        // of always closing.
        findViewById(R.id.navigation_header_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
        listener = new ClickListener();
        step1 = findViewById(R.id.phone_or_email);
        step2 = findViewById(R.id.account_info);
        step3 = findViewById(R.id.set_new_password);
        step4 = findViewById(R.id.login_button_step4);
        // Only the step-1 button is wired here. The other buttons get the shared listener only
        // when the matching server reply arrives.
        currentStep = 1;
        tvAccount = (TextView) findViewById(R.id.login_button_step1);
        btnStep1 = (Button) findViewById(R.id.step2);
        btnStep1.setOnClickListener(listener);
    }
    /**
     * From steps 2 and 3 this reveals the previous panel. From step 1, or from step 4 after the
     * reset is done, it closes the activity.
     */
    private void back(){
        switch (currentStep){
            case 1:
                finish();
                break;
            case 2:
                step2.setVisibility(View.INVISIBLE);
                step1.setVisibility(View.VISIBLE);
                currentStep = 1;
                break;
            case 3:
                step3.setVisibility(View.INVISIBLE);
                step2.setVisibility(View.VISIBLE);
                currentStep = 2;
                break;
            case 4:
                finish();
                break;
        }
    }
    /**
     * Reads the code from its field and posts only {"code": ...} to the check endpoint for the
     * current account type. On "ok" it moves to step 3 and wires that step's button.
     */
    private void checkVeriCode(){
        JSONObject forInfo = new JSONObject();
        try {
            String url = "";
            TextView tvVeriCode = (TextView) findViewById(R.id.gain_verification_code);
            veriCode = tvVeriCode.getText().toString();
            forInfo.put("code",veriCode);
            if(accountType.equals("phone")){
                url ="/user/checkCode/phone";
            }else if(accountType.equals("email")){
                url = "/user/checkCode/email";
            }
            new NetTask(url, true, true, true, forInfo.toString(), true) {
                @Override
                protected void onPostExecute(String s) {
                    // Skips the reply once the activity is closing, so no toast is shown and no
                    // view changes on a screen that is going away.
                    if (isFinishing()) {
                        return;
                    }
                    // A null reply is treated as an unknown error, the literal "Network not
                    // connected" gets its own message, and any other text except "ok" is a generic
                    // failure.
                    if (s == null) { // 未知错误
                        showAlertToast(R.string.play_video_when_under_no_wifi);
                    }else if(s.equals("Network not connected")){
                        showAlertToast(R.string.please_input_code);
                    }else if(s.equals("ok")){
                        step2.setVisibility(View.INVISIBLE);
                        step3.setVisibility(View.VISIBLE);
                        currentStep = 3;
                        btnStep3 = (Button) findViewById(R.id.step4);
                        btnStep3.setOnClickListener(listener);
                    }else{
                        showAlertToast(R.string.copyright_melsatec);
                    }
                }
            }.execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Rereads the code field so that sendPassword sends the code as it is now. The password must
     * be 6 to 16 characters inclusive: 5 characters is rejected and 16 is accepted. It must also
     * equal the confirmation field before anything is sent.
     */
    private void checkPassword(){
        TextView tvVeriCode = (TextView) findViewById(R.id.gain_verification_code);
        veriCode = tvVeriCode.getText().toString();
        TextView tvPass1 = (TextView) findViewById(R.id.set_new_password2);
        TextView tvPass2 = (TextView) findViewById(R.id.login_button_step3);
        String pass1 = tvPass1.getText().toString();
        String pass2 = tvPass2.getText().toString();
        if(pass1.length() >= 6 && pass1.length() <= 16){
            if(pass1.equals(pass2)){
                sendPassword(pass1);
            }else{
                showAlertToast(R.string.reply_failed);
            }
        }else{
            showAlertToast(R.string.reply_answer);
        }
    }
    private void findAccount(){
        account = tvAccount.getText().toString();
        // The account is checked locally first, so a value that is neither a phone number nor an
        // email never reaches the server.
        if(phone.matcher(account).matches() || email.matcher(account).matches()){
            JSONObject forInfo = new JSONObject();
            try {
                String url = "";
                if (phone.matcher(account).matches()){
                    accountType = "phone";
                    forInfo.put("phone", account);
                    url = "/user/find/phone";
                }else if(email.matcher(account).matches()){
                    accountType = "email";
                    forInfo.put("email", account);
                    url = "/user/find/email";
                }
                new NetTask(url, false, true, true, forInfo.toString(), true) {
                    @Override
                    protected void onPostExecute(String s) {
                        // Only "unfound" and "found" get handling beyond the shared error cases.
                        // Any other reply leaves the screen unchanged.
                        if (isFinishing()) {
                            return;
                        }if (s == null) { // 未知错误
                            showAlertToast(R.string.play_video_when_under_no_wifi);
                        }else if(s.equals("Network not connected")){
                            showAlertToast(R.string.please_input_code);
                        }else if(s.equals("unfound")){
                            showAlertToast(R.string.forget_password_gain_verification);
                        }else if(s.equals("found")){
                            // On "found" this moves to step 2, shows the account with a label
                            // chosen by type, requests a code right away, starts the countdown on
                            // the resend button and wires that button.
                            step1.setVisibility(View.INVISIBLE);
                            step2.setVisibility(View.VISIBLE);
                            currentStep = 2;
                            TextView tvAccount = (TextView) findViewById(R.id.verification_code);
                            StringBuilder accuntInfo = new StringBuilder();
                            if(accountType.equals("email")){
                                accuntInfo.append(getResources().getString(R.string.find_my_password));
                            }else{
                                accuntInfo.append(getResources().getString(R.string.return_to_course_table));
                            }
                            accuntInfo.append(": ").append(account);
                            tvAccount.setText(accuntInfo.toString());
                            sendCode();
                            Button btnSendCode = (Button) findViewById(R.id.login_button_step2) ;
                            CountDownButton countDownButton = new CountDownButton(btnSendCode,getString(R.string.login_prompt_error_password),60,1);
                            countDownButton.start();
                            btnSendCode.setOnClickListener(listener);
                        }
                    }
                }.execute();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            showAlertToast(R.string.order);
        }
    }
    /**
     * Posts the account to the send-code endpoint for its type. For a phone number it also adds a
     * reordered copy of the digits under "reverse".
     */
    private void sendCode(){
        try {
            String url = "" ;
            JSONObject param = new JSONObject();
            if(accountType.equals("phone")){
                url ="/user/sendCode/phone";
                param.put("phone", account);
                // Takes digits 0-2, then 7-10, then 3-6. For example "13812345678" gives "138" +
                // "5678" + "1234" = "13856781234". This relies on the 11-digit length that the
                // phone pattern in findAccount guarantees.
                StringBuilder reverse = new StringBuilder(account.substring(0,3));
                reverse.append(account.substring(7,11)).append(account.substring(3,7));
                param.put("reverse",reverse.toString());
            }else if(accountType.equals("email")){
                url = "/user/sendCode/email";
                param.put("email", account);
            }
            new NetTask(url, false, true, true, param.toString(),true) {
                @Override
                protected void onPostExecute(String s) {
                    if (isFinishing()) {
                        return;
                    }if (s == null) {
                        showAlertToast(R.string.play_video_when_under_no_wifi);
                    }else if(s.equals("Network not connected")){
                        showAlertToast(R.string.please_input_code);
                    }else if(s.equals("ok")){
                        // On "ok" the resend countdown restarts and the step-2 button is wired.
                        // The button is then shown only when the code field holds exactly 6
                        // characters.
                        Button btnSendCode = (Button) findViewById(R.id.login_button_step2) ;
                        CountDownButton countDownButton = new CountDownButton(btnSendCode,getString(R.string.login_prompt_error_password),60,1);
                        countDownButton.start();
                        btnStep2 = (Button) findViewById(R.id.step3);
                        btnStep2.setOnClickListener(listener);
                        final TextView tvVeriCode = (TextView) findViewById(R.id.gain_verification_code);
                        tvVeriCode.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {}
                            @Override
                            public void afterTextChanged(Editable s) {
                                // The length is checked after every edit: 5 or 7 characters hide
                                // the button and 6 shows it.
                                if(tvVeriCode.getText().length() == 6){
                                    btnStep2.setVisibility(View.VISIBLE);
                                }else{
                                    btnStep2.setVisibility(View.INVISIBLE);
                                }
                            }
                        });
                        if(accountType.equals("phone")){
                            showAlertToast(R.string.return_to_lesson_list);
                        }else if(accountType.equals("email")){
                            showAlertToast(R.string.forget_password_number_or_email);
                        }
                    }else if(s.equals("failed")){
                        if(accountType.equals("phone")){
                            showAlertToast(R.string.school_coming_from);
                        }else if(accountType.equals("email")){
                            showAlertToast(R.string.forget_password);
                        }
                    }
                }
            }.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Sends the code saved by checkPassword, the password passed through Config.stringMD5, and the
     * account under the key for its type.
     */
    private void sendPassword(final String pass1  ){
        try {
            String url = "";
            JSONObject para = new JSONObject();
            para.put("code", veriCode);
            para.put("pwd", Config.stringMD5(pass1));
            if(accountType.equals("phone")){
                url ="/user/resetPwd/phone";
                para.put("phone", account);
            }else if(accountType.equals("email")){
                url = "/user/resetPwd/email";
                para.put("email", account);
            }
            new NetTask(url, true, true, true, para.toString(), true) {
                @Override
                protected void onPostExecute(String s) {
                    if (isFinishing()) {
                        return;
                    }if (s == null) { // 未知错误
                        showAlertToast(R.string.play_video_when_under_no_wifi);
                    }else if(s.equals("Network not connected")){
                        showAlertToast(R.string.please_input_code);
                    }else if(s.equals("ok")){
                        // The same cookie entry that onStop clears is removed here, so the session
                        // stored before the reset is discarded.
                        SharedPreferences sp = getSharedPreferences("com.melsatec.online.user.status", MODE_PRIVATE);
                        sp.edit().remove("com.melsatec.onlineuser.cookie").apply();
                        step3.setVisibility(View.INVISIBLE);
                        step4.setVisibility(View.VISIBLE);
                        currentStep = 4;
                        btnStep4 = (Button) findViewById(R.id.plan_week_container);
                        btnStep4.setOnClickListener(listener);
                        showAlertToast(R.string.commit);
                    }else{
                        // On any reply other than "ok", null or the network message, the flow
                        // returns to step 2 so that a new code can be entered.
                        step3.setVisibility(View.INVISIBLE);
                        step2.setVisibility(View.VISIBLE);
                        currentStep = 2;
                        showAlertToast(R.string.copyright_melsatec);
                    }
                }
            }.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * One instance serves every step button. The view id picks the action: step 1 looks up the
     * account, the resend button sends a code, steps 2 and 3 check the code and password, and the
     * final button closes the screen.
     */
    private class ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.step2 :
                    findAccount();
                    break;
                case R.id.login_button_step2 :
                    sendCode();
                    break;
                case R.id.step3 :
                    checkVeriCode();
                    break;
                case R.id.step4 :
                    checkPassword();
                    break;
                case R.id.plan_week_container :
                    finish();
                    break;
             }
        }
    }
    void showAlertToast(int strResID) {
        Toast.makeText(this, strResID, Toast.LENGTH_SHORT).show();
    }
    /**
     * Clears the stored cookie every time the activity stops, whatever step it is on.
     */
    @Override
    protected void onStop() {
        super.onStop();
        SharedPreferences sp = getSharedPreferences("com.melsatec.online.user.status" , MODE_PRIVATE);
        sp.edit().remove("com.melsatec.onlineuser.cookie").apply();
    }
}
