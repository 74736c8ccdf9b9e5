/*
 * Handles phone-number registration as a chain of gated steps. A phone that matches the local
 * pattern is looked up on the server, and an unfound reply enables the code button. A
 * six-character code is checked on the server before the password fields are enabled, and matching
 * non-empty passwords enable the register button. register posts the phone with the
 * Config.stringMD5 form of the password, then getInfo saves the returned profile to
 * SharedPreferences and opens AtyLogin. The two boolean flags stop a new lookup or code check from
 * starting while one is pending.
 */
package com.melsatec.online.ui.intro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.util.ArrayMap;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melsatec.online.R;
import com.melsatec.online.ui.BaseActivity;
import com.melsatec.online.util.Config;
import com.melsatec.online.util.OkHttpUtils;
import com.melsatec.online.widget.CountDownButton;
import com.melsatec.online.widget.LoadingPrompt;

import java.io.IOException;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册界面
 *
 */
public class AtyRegister extends BaseActivity {
    private static final String TAG = "AtyRegister";
    EditText mEtPhone;
    EditText mEtCode;
    EditText mEtPassword1;
    EditText mEtPassword2;
    Button mBtnGainCode;
    TextView mTvCheckPhone;
    TextView mTvCheckCode;
    Button mBtnRegister;
    TextView mTvCheckPass;
    CountDownButton mCountDown;
    /**
     * Accepts exactly 11 digits starting with 1 whose second digit is 3, 4, 5, 7 or 8: 13812345678
     * matches, while 12812345678 and 1381234567 do not.
     */
    Pattern phone = Pattern.compile("^1[34578]\\d{9}$");
    /**
     * Set when a phone lookup is sent and cleared in its onResponse; while set, further matching
     * edits send no new lookup.
     */
    private boolean mCheckingPhone = false;
    /**
     * Same gate for the code check: set when the code is sent, cleared when the reply arrives.
     */
    private boolean mCheckingCode = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_register);
        mEtPhone = (EditText) findViewById(R.id.phone);
        mEtCode = (EditText) findViewById(R.id.verification_code);
        mEtPassword1 = (EditText) findViewById(R.id.login_password);
        mEtPassword2 = (EditText) findViewById(R.id.login_copy_password);
        mBtnGainCode = (Button) findViewById(R.id.gain_verification_code);
        mTvCheckPhone = (TextView) findViewById(R.id.check_phone_state);
        mTvCheckCode = (TextView) findViewById(R.id.check_code_state);
        mBtnRegister = (Button) findViewById(R.id.register);
        mTvCheckPass = (TextView) findViewById(R.id.check_pass_state);
        mCountDown = new CountDownButton(mBtnGainCode, mBtnGainCode.getText().toString(), 60, 1);
        mBtnGainCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // sendCode cuts the phone text at fixed positions up to index 11, so it relies on
                // the field holding an 11-character number, such as one checkPhone accepted.
                sendCode();
                mCountDown.start();
            }
        });
        mEtPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkPhone(s);
            }
        });
        mEtCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkCode(s);
            }
        });
        // Shared by both password fields, so an edit in either one re-evaluates the pair against
        // the current text of both.
        TextWatcher passWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String pass1 = mEtPassword1.getText().toString();
                String pass2 = mEtPassword2.getText().toString();
                // Emptiness is tested first, so two empty fields show the empty-password message
                // instead of counting as a match; abc and abc enable registering, while abc and ab
                // show the mismatch message.
                if (pass1.length() == 0) {
                    mBtnRegister.setEnabled(false);
                    mTvCheckPass.setText(R.string.password_not_empty);
                } else if (pass1.equals(pass2)) {
                    mBtnRegister.setEnabled(true);
                    mTvCheckPass.setText("");
                } else {
                    mBtnRegister.setEnabled(false);
                    mTvCheckPass.setText(R.string.password_not_equal);
                }
            }
        };
        mEtPassword2.addTextChangedListener(passWatcher);
        mEtPassword1.addTextChangedListener(passWatcher);
        mBtnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
    }

    /**
     * A number that fails the pattern disables the code button at once and sends no request; a
     * matching one clears the hint and asks the server whether it is already registered.
     */
    private void checkPhone(CharSequence s) {
        if (!phone.matcher(s).matches()) {
            mTvCheckPhone.setText(R.string.please_input_phone);
            mBtnGainCode.setEnabled(false);
        } else if (!mCheckingPhone) {
            mTvCheckPhone.setText("");
            mCheckingPhone = true;
            ArrayMap<String, Object> o = new ArrayMap<>();
            o.put("phone", s.toString());
            String url = "http://www.courses.example/user/find/phone";
            OkHttpUtils.post(url, o, TAG, new OkHttpUtils.SimpleOkCallBack() {
                @Override
                public void onResponse(String s) {
                    mCheckingPhone = false;
                    Log.i(TAG, s);
                    // Only the exact replies unfound and found change the UI; any other reply,
                    // including null, leaves the button and hint as they were.
                    if (s != null && s.equals("unfound"))
                        mBtnGainCode.setEnabled(true);
                    else if (s != null && s.equals("found")) {
                        mTvCheckPhone.setText(R.string.phone_found);
                        mBtnGainCode.setEnabled(false);
                    }
                }
            });
        }
    }

    /**
     * The code is validated by length only and the server decides whether it is correct; any
     * length other than 6 disables the password fields again, even after an earlier successful
     * check.
     */
    private void checkCode(CharSequence s) {
        if (s.length() != 6) {
            mTvCheckCode.setText(R.string.please_input_code);
            mEtPassword1.setEnabled(false);
            mEtPassword2.setEnabled(false);
        } else if (!mCheckingCode) {
            mTvCheckCode.setText("");
            mCheckingCode = true;
            ArrayMap<String, Object> o = new ArrayMap<>();
            o.put("code", s.toString());
            String url = "http://www.courses.example/user/checkCode/phone";
            OkHttpUtils.post(url, o, TAG, new OkHttpUtils.SimpleOkCallBack() {
                @Override
                public void onResponse(String s) {
                    mCheckingCode = false;
                    // Any reply other than ok, including null, counts as a wrong code and keeps
                    // both password fields disabled.
                    if (s != null && s.equals("ok")) {
                        mEtPassword1.setEnabled(true);
                        mEtPassword2.setEnabled(true);
                    } else {
                        mTvCheckCode.setText(R.string.code_wrong);
                        mEtPassword2.setEnabled(false);
                        mEtPassword1.setEnabled(false);
                    }
                }
            });
        }
    }

    /**
     * Only the first password field is sent, because passWatcher already enabled the button only
     * when both fields match. The prompt is dismissed on both failure and reply, and only an ok
     * reply moves on to getInfo.
     */
    private void register() {
        String phone = mEtPhone.getText().toString();
        String pass = Config.stringMD5(mEtPassword1.getText().toString());
        ArrayMap<String, Object> o = new ArrayMap<>();
        o.put("phone", phone);
        o.put("password", pass);
        final LoadingPrompt loadingPrompt = new LoadingPrompt(this);
        loadingPrompt.show(mBtnGainCode, "");
        String url = "http://www.courses.example/user/register/phone";
        OkHttpUtils.post(url, o, TAG, new OkHttpUtils.SimpleOkCallBack() {
            @Override
            public void onFailure(IOException e) {
                super.onFailure(e);
                loadingPrompt.dismiss();
            }

            @Override
            public void onResponse(String s) {
                loadingPrompt.dismiss();
                if (s != null && s.equals("ok")) {
                    getInfo();
                } else {
                    Snackbar.make(mBtnRegister, R.string.regisiter_fail, Snackbar.LENGTH_LONG).show();
                }

            }
        });
    }

    /**
     * Posts with no parameters and reads the profile from the JSON reply; optString turns missing
     * fields into empty strings. The stored avatar is the returned path prefixed with the same
     * host the requests use.
     */
    private void getInfo() {
        String url = "http://www.courses.example/user/userInfo";
        OkHttpUtils.post(url, null, TAG, new OkHttpUtils.SimpleOkCallBack() {
            @Override
            public void onResponse(String s) {
                try {
                    JSONObject j = new JSONObject(s);
                    String id = j.optString("id");
                    String name = j.optString("name");
                    String university = j.optString("university");
                    String avatar = j.optString("avatar");
                    // Readers of these values must use this preference file and these key strings
                    // exactly, including the school key, which holds the university value.
                    SharedPreferences sp = getSharedPreferences("com.melsatec.online.user.status", MODE_PRIVATE);
                    sp.edit()
                            .putString("com.melsatec.onlineuser.id", id)
                            .putString("com.melsatec.onlineuser.school", university)
                            .putString("com.melsatec.onlineuser.name", name)
                            .putString("com.melsatec.onlineuser.avater", "http://www.courses.example" + avatar).apply();
                    Intent i = new Intent(AtyRegister.this, AtyLogin.class);
                    // If AtyLogin is already in the task, CLEAR_TOP closes the activities above
                    // it, this one included, rather than stacking a new copy on top; the
                    // intent_goto_main extra is passed as true.
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("intent_goto_main", true);
                    startActivity(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds a second form of the number by swapping its last two four-digit groups: 13812345678
     * gives 138 + 5678 + 1234 = 13856781234, which is sent as reverse along with the phone and the
     * fixed check value.
     */
    private void sendCode() {
        String phone = mEtPhone.getText().toString();
        StringBuilder reverse = new StringBuilder(phone.substring(0, 3));
        reverse.append(phone.substring(7, 11)).append(phone.substring(3, 7));
        ArrayMap<String, Object> o = new ArrayMap<>();
        o.put("phone", phone);
        o.put("reverse", reverse.toString());
        o.put("check", "20151227");
        String url = "http://www.courses.example/user/sendCode/phone";
        OkHttpUtils.post(url, o, TAG, new OkHttpUtils.SimpleOkCallBack() {
            @Override
            public void onResponse(String s) {
                // The code field is enabled only on an ok reply; the countdown started by the
                // click runs either way.
                if (s != null && s.equals("ok")) {
                    mEtCode.setEnabled(true);
                }
            }
        });
    }

    @Override
    public String tag() {
        return TAG;
    }

}
