/*
 * Runs phone-number sign-up as a chain of gates, each opening the next. A well-formed number that
 * the server reports as "unfound" enables the code button. A successful send enables the code
 * field. A 6-character code the server accepts enables both password fields, and matching
 * non-empty passwords enable the register button. On a successful register, getInfo fetches the
 * profile, stores it in shared preferences and moves to AtyLogin. Each server call is a NetTask
 * whose reply string arrives in onPostExecute, where the widget states are switched.
 */
package com.melsatec.online.ui.aty;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melsatec.online.R;
import com.melsatec.online.util.Config;
import com.melsatec.online.net.NetTask;
import com.melsatec.online.widget.CountDownButton;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AtyRegister extends AppCompatActivity {
    private static String TAG = "AtyRegister";
    EditText mEtPhone;
    EditText mEtCode;
    EditText mEtPassword1;
    EditText mEtPassword2;

    TextView mTvCheckPhone;
    TextView mTvCheckCode;
    TextView mTvCheckPass;

    /**
     * Accepts exactly 11 digits that start with 1 and then one of 3, 4, 5, 7 or 8: "13812345678"
     * matches, while "12812345678" and the 10-digit "1381234567" do not.
     */
    Pattern phone = Pattern.compile("^1[34578]\\d{9}$");
    Button mBtnGainCode;
    CountDownButton mCountDown;
    Button mBtnRegister;

    /**
     * These two flags let only one phone lookup and one code check run at a time; each is set
     * before its task starts and cleared first thing in its onPostExecute.
     */
    private boolean mCheckingPhone = false;
    private boolean mCheckingCode = false;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_register);
        mEtPhone = (EditText) findViewById(R.id.phone);
        mEtCode = (EditText) findViewById(R.id.gain_verification_code);
        mEtPassword1 = (EditText) findViewById(R.id.login_button);
        mEtPassword2 = (EditText) findViewById(R.id.login_copy_password);
        mBtnGainCode = (Button) findViewById(R.id.login_button_step2);
        mTvCheckPhone = (TextView) findViewById(R.id.check_phone_state);
        mTvCheckCode = (TextView) findViewById(R.id.check_code_state);
        mBtnRegister = (Button) findViewById(R.id.register);
        mTvCheckPass = (TextView) findViewById(R.id.check_pass_state);
        // The countdown is attached to the gain-code button and built from its current label.
        mCountDown = new CountDownButton(mBtnGainCode, mBtnGainCode.getText().toString(), 60, 1);

        mBtnGainCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCode();
                // The countdown starts as soon as sendCode queues its request, without waiting for
                // the server's reply.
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
        // One watcher is shared by both password fields, so an edit to either one re-evaluates the
        // pair.
        final TextWatcher passWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                // Both fields are read directly instead of using s, because s holds only the field
                // that changed.
                String pass1 = mEtPassword1.getText().toString();
                String pass2 = mEtPassword2.getText().toString();
                // Empty first password: register is disabled with a hint. Equal passwords:
                // register is enabled. Otherwise, for example "abc" against "ab", register stays
                // disabled and a mismatch message is shown.
                if (pass1.length() == 0) {
                    mBtnRegister.setEnabled(false);
                    mTvCheckPass.setText(R.string.reply_content_hint);
                } else if (pass1.equals(pass2)) {
                    mBtnRegister.setEnabled(true);
                    mTvCheckPass.setText("");
                } else {
                    mBtnRegister.setEnabled(false);
                    mTvCheckPass.setText(R.string.reply_failed);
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

    private void register() {
        String phone = mEtPhone.getText().toString();
        // Only the password goes through Config.stringMD5 before being put in the JSON; the phone
        // is sent as typed.
        String pass = Config.stringMD5(mEtPassword1.getText().toString());
        JSONObject o = new JSONObject();
        try {
            o.put("phone", phone);
            o.put("password", pass);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The dialog is shown before the task runs and is dismissed in onPostExecute whatever the
        // reply.
        final ProgressDialog pd = new ProgressDialog(this);
        pd.show();
        NetTask task = new NetTask("/user/register/phone", o.toString()){
            @Override
            protected void onPostExecute(String s) {
                pd.dismiss();
                // Only the exact reply "ok" moves on to getInfo; null or any other text shows a
                // snackbar anchored on the register button.
                if (s != null && s.equals("ok")) {
                    getInfo();
                } else
                    Snackbar.make(mBtnRegister, R.string.trial_content, Snackbar.LENGTH_LONG).show();
            }
        };
        // The register task is the only one here that has setSaveCookie(true) turned on.
        task.setSaveCookie(true);
        task.execute();
    }

    /**
     * Sends an empty body to the user-info path and turns the JSON reply into stored profile
     * fields before navigating.
     */
    private void getInfo() {
        new NetTask("/user/userInfo", "") {
            @Override
            protected void onPostExecute(String s) {
                // A null reply stores nothing and navigates nowhere, so the user stays on this
                // screen with no message.
                if (s == null) return;
                try {
                    JSONObject j = new JSONObject(s);
                    // optString returns an empty string for a missing key, so absent fields are
                    // stored as "".
                    String id = j.optString("id");
                    String name = j.optString("name");
                    String university = j.optString("university");
                    String avatar = j.optString("avatar");
                    SharedPreferences sp = getSharedPreferences("com.melsatec.online.user.status", MODE_PRIVATE);
                    // apply() writes in the background. The avatar is stored as the returned path
                    // with a fixed site prefix in front of it.
                    sp.edit().putString("com.melsatec.onlineuser.id", id)
                            .putString("com.melsatec.onlineuser.school", university)
                            .putString("com.melsatec.onlineuser.name", name)
                            .putString("com.melsatec.onlineuser.avater", "http://www.course-site.example" + avatar)
                            .apply();

                    Intent i = new Intent(AtyRegister.this, AtyLogin.class);
                    // CLEAR_TOP clears the activities above an existing AtyLogin; the extra tells
                    // that screen to go on to the main screen.
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("intent_goto_main", true);
                    startActivity(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }.execute();
    }

    /**
     * Any length other than 6 locks the password fields. At length 6 the code is sent for
     * checking, unless a check is already running, in which case that entry is not sent.
     */
    private void checkCode(CharSequence s) {
        if (s.length() != 6) {
            mTvCheckCode.setText(R.string.show_answer_without_xue_ba);
            mEtPassword1.setEnabled(false);
            mEtPassword2.setEnabled(false);
        } else if (!mCheckingCode){
            mTvCheckCode.setText("");
            mCheckingCode = true;
            JSONObject o = new JSONObject();
            try {
                o.put("code", s.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            new NetTask("/user/checkCode/phone", o.toString()) {
                @Override
                protected void onPostExecute(String s) {
                    // The flag is cleared before the reply is handled, so the next 6-character
                    // edit can start a new check.
                    mCheckingCode = false;
                    if (s != null && s.equals("ok")) {
                        mEtPassword1.setEnabled(true);
                        mEtPassword2.setEnabled(true);
                    } else {
                        // A null or non-"ok" reply locks the password fields again and shows an
                        // error text.
                        mTvCheckCode.setText(R.string.copyright_melsatec);
                        mEtPassword2.setEnabled(false);
                        mEtPassword1.setEnabled(false);
                    }
                }
            }.execute();

        }
    }

    /**
     * A number that fails the pattern disables the code button at once. A valid one is looked up
     * on the server, one lookup at a time.
     */
    private void checkPhone(CharSequence s) {
        if (!phone.matcher(s).matches()) {
            mTvCheckPhone.setText(R.string.stop_video_to_ask_question);
            mBtnGainCode.setEnabled(false);
        } else if (!mCheckingPhone) {
            mTvCheckPhone.setText("");
            mCheckingPhone = true;
            final String number = s.toString();
            JSONObject o = new JSONObject();
            try {
                o.put("phone", s.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            new NetTask("/user/find/phone", o.toString()) {

                @Override
                protected void onPostExecute(String s) {
                    mCheckingPhone = false;
                    super.onPostExecute(s);
                    Log.i(TAG, String.valueOf(s));
                    // The number may have been edited while this lookup ran: check the current one.
                    if (!number.equals(mEtPhone.getText().toString())) {
                        checkPhone(mEtPhone.getText());
                    } else if (s != null && s.equals("unfound")) {
                        mBtnGainCode.setEnabled(true);
                    } else if (s != null && s.equals("found")) {
                        mTvCheckPhone.setText(R.string.scoreXueba_of_this_course);
                        mBtnGainCode.setEnabled(false);
                    }
                }
            }.execute();
        }
    }

    /**
     * substring(7, 11) needs at least 11 characters; this is called only from the code button,
     * which checkPhone enables only after the pattern matched.
     */
    private void sendCode() {
        final String phone = mEtPhone.getText().toString();
        // first 3 digits, then the last 4, then the middle 4
        StringBuilder reverse = new StringBuilder(phone.substring(0, 3));
        // For example, "13812345678" gives "138" + "5678" + "1234" = "13856781234".
        reverse.append(phone.substring(7, 11));
        reverse.append(phone.substring(3, 7));
        JSONObject o = new JSONObject();
        try {
            o.put("phone", phone);
            o.put("reverse", reverse.toString());
            // The same fixed "check" value is sent with every code request.
            o.put("check", "20151227");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new NetTask("/user/sendCode/phone", o.toString()) {
            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                Log.i(TAG, String.valueOf(s));
                // Only "ok" enables the code field; any other reply leaves it as it was.
                if (s != null && s.equals("ok")) {
                    mEtCode.setEnabled(true);
                }
            }
        }.execute();
    }

}
