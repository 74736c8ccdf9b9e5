/*
 * Runs a four-step password reset: the user enters a phone number or email, the server confirms
 * the account exists, a verification code is sent and checked, and then a new password is
 * submitted. Four step views are shown one at a time, and currentStep records which one is visible
 * so back() can undo the last move. findAccount sets account and accountType, and every later
 * request reads them, so the later steps depend on a "found" response coming first. Each request
 * goes through OkHttpUtils.post. Its callback changes visibility, advances currentStep and hands
 * the next step's button to the shared ClickListener.
 */
package com.melsatec.online.ui.intro;

import android.app.ActionBar;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.melsatec.online.R;
import com.melsatec.online.ui.BaseActivity;
import com.melsatec.online.util.Config;
import com.melsatec.online.util.OkHttpUtils;
import com.melsatec.online.widget.CountDownButton;

import java.io.IOException;
import java.util.regex.Pattern;

public class AtyForgetPassword extends BaseActivity {

    private static final String TAG = "AtyForgetPassword";

    /**
     * Holds "phone" or "email". findAccount sets it once the input matches a pattern, and
     * sendCode, checkVeriCode and sendPassword choose their URL and parameters from it.
     */
    String accountType;
    /**
     * Eleven digits: a 1, then 3, 4, 5, 7 or 8, then nine more digits. "13812345678" matches, but
     * "12812345678" does not.
     */
    Pattern phone = Pattern.compile("^1[34578]\\d{9}$");
    Pattern email = Pattern.compile("^(\\w)+(\\.\\w+)*@(\\w)+((\\.\\w+)+)$");
    private String account, veriCode;
    private View step1, step2, step3, step4;
    /**
     * After onCreate this runs from 1 to 4. back() and the response callbacks keep it equal to the
     * number of the visible step view.
     */
    private int currentStep = 0;
    private TextView tvAccount;
    private Button btnStep1, btnStep2, btnStep3, btnStep4;
    private ClickListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_forget_password);
        ActionBar actionBar = this.getActionBar();
        if (actionBar != null)
            actionBar.hide();

        // The on-screen back control steps back one view instead of always closing the screen.
        findViewById(R.id.plan_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
        listener = new ClickListener();
        step1 = findViewById(R.id.step1);
        step2 = findViewById(R.id.step2);
        step3 = findViewById(R.id.step3);
        step4 = findViewById(R.id.step4);
        // Only the step-1 button is wired here. Buttons for later steps get the listener only when
        // a successful response reaches their step.
        currentStep = 1;

        tvAccount = (TextView) findViewById(R.id.phone_or_email);

        btnStep1 = (Button) findViewById(R.id.login_button_step1);
        btnStep1.setOnClickListener(listener);

    }

    /**
     * Steps 2 and 3 go back to the previous view. Steps 1 and 4 close the activity, so once a
     * reset succeeds the user cannot return to the password form. Any other value does nothing.
     */
    private void back() {
        switch (currentStep) {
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
     * Step 2
     */

    private void findAccount() {
        // Stored in the field because sendCode and sendPassword send it again later.
        account = tvAccount.getText().toString();
        // Input that is neither a phone number nor an email gets only a toast, and no request is
        // made.
        if (phone.matcher(account).matches() || email.matcher(account).matches()) {
            ArrayMap<String, Object> forInfo = new ArrayMap<>();
            String url = "";
            if (phone.matcher(account).matches()) {
                accountType = "phone";
                forInfo.put("phone", account);
                url = "http://www.studyhub.example/user/find/phone";
            } else if (email.matcher(account).matches()) {
                accountType = "email";
                forInfo.put("email", account);
                url = "http://www.studyhub.example/user/find/email";
            }

            // Only the bodies "unfound" and "found" are handled. Any other body leaves the screen
            // as it is.
            OkHttpUtils.post(url, forInfo, TAG, new OkHttpUtils.SimpleOkCallBack() {
                @Override
                public void onResponse(String s) {

                    // 用户不存在
                    if (s.equals("unfound")) {

                        showAlertToast(R.string.email_phone_not_available);
                    }//用户存在
                    else if (s.equals("found")) {

                        // Moves from step 1 to step 2 and keeps currentStep in step so back() can
                        // return.
                        step1.setVisibility(View.INVISIBLE);
                        step2.setVisibility(View.VISIBLE);
                        currentStep = 2;

                        // This local tvAccount shadows the field of the same name. It shows a
                        // label plus the account, e.g. "Phone: 13812345678" with whatever text the
                        // phone string resource holds.
                        TextView tvAccount = (TextView) findViewById(R.id.account_info);
                        StringBuilder accuntInfo = new StringBuilder();
                        //邮箱
                        if (accountType.equals("email")) {
                            accuntInfo.append(getResources().getString(R.string.email));
                        }//电话
                        else {
                            accuntInfo.append(getResources().getString(R.string.phone));
                        }
                        accuntInfo.append(": ").append(account);
                        tvAccount.setText(accuntInfo.toString());

                        //跳到输入验证码界面后直接发送验证码
                        sendCode();

                        // The resend button is handed to the shared listener, so a tap calls
                        // sendCode again with the same account.
                        Button btnSendCode = (Button) findViewById(R.id.gain_verification_code);
                        CountDownButton countDownButton = new CountDownButton(btnSendCode,
                                getString(R.string.forget_password_gain_verification), 60, 1);
                        countDownButton.start();
                        btnSendCode.setOnClickListener(listener);
                    }
                }

                @Override
                public void onFailure(IOException e) {
                    // On a network failure the user stays on step 1 and can tap again.
                    showAlertToast(R.string.network_error);
                }
            });

        } else {
            // The message shown when the input matches neither pattern.
            showAlertToast(R.string.login_prompt_error_phone_or_email);
        }
    }

    /**
     * Step 2-1
     */

    private void sendCode() {
        String url = "";
        ArrayMap<String, Object> param = new ArrayMap<>();
        if (accountType.equals("phone")) {
            url = "http://www.studyhub.example/user/sendCode/phone";
            param.put("phone", account);
            // Phone accounts also send a "reverse" value: the first three digits, then digits
            // 8–11, then digits 4–7. For "13812345678" that is "138" + "5678" + "1234" =
            // "13856781234". The phone pattern guarantees 11 characters, so substring(7, 11) stays
            // in range.
            StringBuilder reverse = new StringBuilder(account.substring(0, 3));
            reverse.append(account.substring(7, 11)).append(account.substring(3, 7));
            param.put("reverse", reverse.toString());
        } else if (accountType.equals("email")) {
            url = "http://www.studyhub.example/user/sendCode/email";
            param.put("email", account);
        }

        OkHttpUtils.post(url, param, TAG, new OkHttpUtils.SimpleOkCallBack() {
            @Override
            public void onFailure(IOException e) {
                showAlertToast(R.string.network_error);
            }

            @Override
            public void onResponse(String s) {
                //发送成功
                if (s.equals("ok")) {
                    Button btnSendCode = (Button) findViewById(R.id.gain_verification_code);
                    CountDownButton countDownButton = new CountDownButton(btnSendCode,
                            getString(R.string.forget_password_gain_verification), 60, 1);
                    countDownButton.start();
                    // btnStep2 is looked up and wired only after a code has been sent.
                    // checkVeriCode can therefore run only from this point on.
                    btnStep2 = (Button) findViewById(R.id.login_button_step2);
                    btnStep2.setOnClickListener(listener);

                    //设置提交按钮可见性
                    final TextView tvVeriCode = (TextView) findViewById(R.id.verification_code);
                    tvVeriCode.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // The submit button is visible only when exactly 6 characters are
                            // entered. Typing 5 or 7 characters hides it again.
                            if (tvVeriCode.getText().length() == 6) {
                                btnStep2.setVisibility(View.VISIBLE);
                            } else {
                                btnStep2.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                    if (accountType.equals("phone")) {
                        //发送成功弹出toast
                        showAlertToast(R.string.phone_connected);

                    } else if (accountType.equals("email")) {
                        //发送成功弹出toast
                        showAlertToast(R.string.email_success);

                    }

                    //发送失败
                } else if (s.equals("failed")) {
                    // A "failed" body shows a message that depends on the account type. Any body
                    // other than "ok" or "failed" does nothing.
                    if (accountType.equals("phone")) {
                        //发送失败弹出toast
                        showAlertToast(R.string.phone_failed);

                    } else if (accountType.equals("email")) {

                        //发送失败弹出toast
                        showAlertToast(R.string.email_failed);
                    }

                }
            }
        });
    }

    /**
     * Step 3
     */
    private void checkVeriCode() {
        // Only the code is posted. The URL still depends on accountType. An "ok" body moves to
        // step 3, and any other body shows code_wrong.
        ArrayMap<String, Object> forInfo = new ArrayMap<>();
        String url = "";
        TextView tvVeriCode = (TextView) findViewById(R.id.verification_code);
        // Kept in veriCode because sendPassword sends the code again with the new password.
        veriCode = tvVeriCode.getText().toString();
        forInfo.put("code", veriCode);
        if (accountType.equals("phone")) {
            url = "http://www.studyhub.example/user/checkCode/phone";
        } else if (accountType.equals("email")) {
            url = "http://www.studyhub.example/user/checkCode/email";
        }
        OkHttpUtils.post(url, forInfo, TAG, new OkHttpUtils.SimpleOkCallBack() {
            @Override
            public void onResponse(String s) {
                if (s.equals("ok")) {
                    //验证码输入成功跳转到输入密码页面
                    step2.setVisibility(View.INVISIBLE);
                    step3.setVisibility(View.VISIBLE);
                    // Step 3 becomes current, so back() now returns to the code view.
                    currentStep = 3;
                    btnStep3 = (Button) findViewById(R.id.login_button_step3);
                    btnStep3.setOnClickListener(listener);
                } else {
                    showAlertToast(R.string.code_wrong);
                }
            }

            @Override
            public void onFailure(IOException e) {
                showAlertToast(R.string.network_error);
            }
        });
    }

    /**
     * Step 4
     */
    private void checkPassword() {
        // Reads the code field again, so sendPassword sends whatever text it holds now.
        TextView tvVeriCode = (TextView) findViewById(R.id.verification_code);
        veriCode = tvVeriCode.getText().toString();
        TextView tvPass1 = (TextView) findViewById(R.id.set_new_password);
        TextView tvPass2 = (TextView) findViewById(R.id.set_new_password2);
        String pass1 = tvPass1.getText().toString();
        String pass2 = tvPass2.getText().toString();
        // The length must be 6 to 16 inclusive. "abcde" (5 characters) is rejected, and a
        // 16-character password is accepted.
        if (pass1.length() < 6 || pass1.length() > 16) {
            //密码长度不对
            showAlertToast(R.string.password_length);
            return;
        }
        // The match check runs after the length check, so a short password shows the length
        // message even when the two fields differ.
        if (!pass1.equals(pass2)) {
            //两次输入密码不相同
            showAlertToast(R.string.password_not_equal);
            return;
        }
        //向服务器发送新的密码
        sendPassword(pass1);
    }

    private void sendPassword(String pass1) {
        String url = "";
        ArrayMap<String, Object> para = new ArrayMap<>();
        para.put("code", veriCode);
        // The password is sent as the Config.stringMD5 hash, the same hashing AtyLogin uses before
        // it posts a password.
        para.put("pwd", Config.stringMD5(pass1));
        if (accountType.equals("phone")) {
            url = "http://www.studyhub.example/user/resetPwd/phone";
            para.put("phone", account);
        } else if (accountType.equals("email")) {
            url = "http://www.studyhub.example/user/resetPwd/email";
            para.put("email", account);
        }
        OkHttpUtils.post(url, para, TAG, new OkHttpUtils.SimpleOkCallBack() {
            @Override
            public void onFailure(IOException e) {
                showAlertToast(R.string.network_error);
            }

            @Override
            public void onResponse(String s) {

                //修改成功
                if (s.equals("ok")) {
                    // On success the stored cookie entry is removed from the user-status
                    // preferences, the same removal onStop does.
                    SharedPreferences sp = getSharedPreferences("com.melsatec.online.user.status", MODE_PRIVATE);
                    sp.edit()
                            .remove("com.melsatec.onlineuser.cookie")
                            .apply();
                    step3.setVisibility(View.INVISIBLE);
                    step4.setVisibility(View.VISIBLE);
                    // Step 4 becomes current. From here both back() and the step-4 button close
                    // the activity.
                    currentStep = 4;
                    btnStep4 = (Button) findViewById(R.id.login_button_step4);
                    btnStep4.setOnClickListener(listener);
                    //提示修改密码成功
                    showAlertToast(R.string.change_password_success);
                }//修改失败
                else {
                    // Any body other than "ok" returns the user to step 2 to enter a code again.
                    step3.setVisibility(View.INVISIBLE);
                    step2.setVisibility(View.VISIBLE);
                    currentStep = 2;
                    showAlertToast(R.string.code_wrong);
                }
            }
        });
    }

    /**
     * Shows a short toast for a string resource id. Every message and error on this screen goes
     * through it.
     */
    void showAlertToast(int strResID) {
        Toast.makeText(this, strResID, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Each time the activity stops, the cookie entry is removed from the user-status
        // preferences. This includes when the user only switches to another app.
        SharedPreferences sp = getSharedPreferences("com.melsatec.online.user.status", MODE_PRIVATE);
        sp.edit()
                .remove("com.melsatec.onlineuser.cookie")
                .apply();

    }

    private class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The step buttons and the resend button share this listener and are told apart by
            // view id. Any other id is ignored.
            switch (v.getId()) {
                case R.id.login_button_step1:
                    findAccount();
                    break;
                case R.id.gain_verification_code:
                    sendCode();
                    break;
                case R.id.login_button_step2:
                    checkVeriCode();
                    break;
                case R.id.login_button_step3:
                    checkPassword();
                    break;
                case R.id.login_button_step4:
                    // The step-4 button just closes the screen after a successful reset.
                    finish();
                    break;
            }
        }
    }

    @Override
    public String tag() {
        return TAG;
    }
}
