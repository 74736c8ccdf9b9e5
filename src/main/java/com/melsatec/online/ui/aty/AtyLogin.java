/*
 * Login screen that signs a user in either with a phone number or email plus password, or through
 * the Tencent QQ SDK, and then opens AtyMain. Both paths build a JSON body and end in
 * storageUserInfoAndLogin, which sends it through NetTask. On a user JSON reply it saves id, name,
 * school and avatar URL into the shared "user.status" preferences that AtyMain reads for its
 * drawer header. QQ login takes two steps: mTencent.login returns openid and token, which are
 * saved and then used by getUserInfo to fetch the profile. The url and logDialog fields are shared
 * across these steps, and logDialog is created before a request and cleared when its result
 * arrives.
 */
package com.melsatec.online.ui.aty;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melsatec.online.R;
import com.melsatec.online.util.Config;
import com.melsatec.online.APP;
import com.melsatec.online.net.NetTask;
import com.melsatec.online.net.Update;
import android.app.ProgressDialog;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AtyLogin extends Activity {

    private static final String EMAIL_PATTERN = "^(\\w)+(\\.\\w+)*@(\\w)+((\\.\\w+)+)$";
    /**
     * Boolean extra: when it is true, onCreate skips the login form and forwards straight to
     * AtyMain.
     */
    public static final String INTENT_GOTOMAIN = "intent_goto_main";
    /**
     * Eleven digits: a 1, then one of 3, 4, 5, 7 or 8, then nine more. For example "13812345678"
     * matches and "12812345678" fails.
     */
    private static final String PHONE_PATTERN = "^1[34578]\\d{9}$";
    private static final String SCOPE = "all";
    private EditText etAccount;
    private EditText etPassword;
    private ProgressDialog logDialog;
    private Tencent mTencent;
    /**
     * Endpoint path set by login or getUserInfo just before storageUserInfoAndLogin is called with
     * it.
     */
    private String url;

    @Override
    public void onResume() {
        super.onResume();
        // Paired with MobclickAgent.onPause below so the analytics library sees when this screen
        // is in the foreground.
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
        // With INTENT_GOTOMAIN set, the activity finishes without inflating a layout, so no view
        // field or mTencent is assigned in that case.
        if (getIntent().getBooleanExtra(INTENT_GOTOMAIN, false)) {
            Intent intent = new Intent(this, AtyMain.class);
            startActivity(intent);
            finish();
        } else {
            setContentView(R.layout.aty_login_popup);
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            // login reads etAccount and etPassword, so both must be assigned here before any click
            // can arrive.
            etAccount = (EditText) findViewById(R.id.login_password);
            etPassword = (EditText) findViewById(R.id.login_button);
            LinearLayout llMain = (LinearLayout) findViewById(R.id.login_picture_sum);
            llMain.setVisibility(View.VISIBLE);
            // This one client serves the login call, the later UserInfo request and the result
            // forwarding in onActivityResult.
            mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", APP.context());
            Button btnLogin = (Button) findViewById(R.id.login_register);
            Button btnLoginFromQQ = (Button) findViewById(R.id.pop_up_text);
            TextView btnForgetPass = (TextView) findViewById(R.id.login_from_QQ);
            Button btnRegister = (Button) findViewById(R.id.login_forget_password);
            btnRegister.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            btnLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    login();
                }
            });
            btnLoginFromQQ.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loginFromQQ();
                }
            });
            btnForgetPass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(AtyLogin.this, AtyForgetPassword.class));
                }
            });
            btnRegister.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    register();
                }
            });
            // The version check runs only when the launching intent carries a true "Start" extra.
            // The activity is passed through a WeakReference, so the check holds no strong
            // reference to it.
            boolean start = getIntent().getBooleanExtra("Start", false);
            if (start) {
                Update.checkVersionUpdate(new WeakReference<>(this));
            }
        }
    }

    private void register() {
        startActivity(new Intent(this, AtyRegister.class));
    }

    /**
     * Shows a progress dialog that touches outside cannot cancel, then starts SDK login. On
     * success doComplete stores the session and chains to getUserInfo.
     */
    private void loginFromQQ() {
        logDialog = new ProgressDialog(this);
        logDialog.setCanceledOnTouchOutside(false);
        // A window feature must be requested before the dialog is shown, so this comes before
        // show().
        logDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        logDialog.show();
        IUiListener loginListener = new BaseUiListener() {
            @Override
            protected void doComplete(JSONObject values) {
                try {
                    String openId = values.getString("openid");
                    String accessToken = values.getString("access_token");
                    String expires = values.getString("expires_in");
                    // The openid and token go into mTencent before getUserInfo runs, because its
                    // UserInfo is built from mTencent.getQQToken().
                    mTencent.setOpenId(openId);
                    mTencent.setAccessToken(accessToken, expires);
                    // expires_in is a lifetime in seconds, turned into an absolute
                    // epoch-millisecond deadline. For example, 7776000 becomes now + 7,776,000,000
                    // ms.
                    Long expires_in = values.getLong("expires_in") * 1000 + System.currentTimeMillis();
                    SharedPreferences sp = getSharedPreferences("com.melsatec.online.user.status", Context.MODE_PRIVATE);
                    sp.edit().putString("com.melsatec.onlineuser.openid", openId)
                            .putString("com.melsatec.onlineuser.access_token", accessToken)
                            .putLong("com.melsatec.onlineuser.expires_in", expires_in).apply();
                    getUserInfo();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        mTencent.login(this, SCOPE, loginListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mTencent != null) {
            // Forwarding the result lets the SDK deliver the login outcome to the listener passed
            // to mTencent.login.
            mTencent.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Second QQ step: fetches the profile with the token set in loginFromQQ, then sends it to the
     * QQ login endpoint.
     */
    private void getUserInfo() {
        UserInfo userInfo = new UserInfo(this, mTencent.getQQToken());
        IUiListener userInfoListener = new BaseUiListener() {
            @Override
            protected void doComplete(JSONObject values) {
                try {
                    // The openid is read back from preferences written in the login step, so that
                    // write must happen before this request.
                    String openId = getSharedPreferences("com.melsatec.online.user.status", Context.MODE_PRIVATE).getString("com.melsatec.onlineuser.openid", null);
                    String nickName = values.getString("nickname");
                    // Gender is sent as a boolean. It is true only when the returned string equals
                    // the literal here, and false for any other value.
                    boolean gender = values.getString("gender").equals("男");
                    String avatar = values.getString("figureurl_2");
                    String avatar50 = values.getString("figureurl_1");
                    JSONObject userLoginJSON = new JSONObject();
                    userLoginJSON.put("idQQ", openId).put("name", nickName).put("gender", gender).put("avatar", avatar).put("avatar50", avatar50);
                    url = "/user/login/qq";
                    storageUserInfoAndLogin(url, userLoginJSON.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        };
        userInfo.getUserInfo(userInfoListener);
    }

    /**
     * Checks the trimmed fields, sorts the account into phone or email, and posts it with a
     * password hash. The progress dialog appears only after both checks pass.
     */
    private void login() {
        String account = etAccount.getText().toString().trim();
        String pass = etPassword.getText().toString().trim();
        // An account or password that is empty after trimming shows an alert instead of sending a
        // request.
        if (!account.equals("") && !pass.equals("")) {
            // The request carries only the hash from Config.stringMD5, not the typed password.
            String passMD5 = Config.stringMD5(pass);
            Pattern phone = Pattern.compile(PHONE_PATTERN);
            Pattern email = Pattern.compile(EMAIL_PATTERN);
            JSONObject loginInfo = new JSONObject();
            // An account that matches neither pattern gets an alert and no request.
            if (phone.matcher(account).matches() || email.matcher(account).matches()) {
                logDialog = new ProgressDialog(this);
                logDialog.setCanceledOnTouchOutside(false);
                logDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                logDialog.show();
                try {
                    if (phone.matcher(account).matches()) {
                        loginInfo.put("phone", account);
                        url = "/user/login/phone";
                    } else if (email.matcher(account).matches()) {
                        loginInfo.put("email", account);
                        url = "/user/login/email";
                    }
                    loginInfo.put("password", passMD5);
                    storageUserInfoAndLogin(url, loginInfo.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.order))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert).show();
            }
        } else {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.password_not_equal))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
        }
    }

    /**
     * Sends params to urlString through NetTask and turns the reply into either a saved session
     * plus AtyMain, or an alert.
     */
    private void storageUserInfoAndLogin(String urlString, String params) {
        new NetTask(urlString, false, true, true, params, true) {
            @Override
            protected void onPostExecute(String result) {
                // Results that arrive while the activity is finishing are dropped, so no dialog is
                // shown on a closing window.
                if (!isFinishing()) {
                    try {
                        // Any exception from dismiss is swallowed, and the finally clears
                        // logDialog in every case so the next request builds a new dialog.
                        if ((logDialog != null) && logDialog.isShowing()) {
                            logDialog.dismiss();
                        }
                    } catch (Exception e) {
                    } finally {
                        logDialog = null;
                    }
                    // The reply falls into one of four cases: null, the text "Network not
                    // connected", "notFound", or user JSON. Each non-JSON case shows its own
                    // alert.
                    if (result != null && !result.equals("Network not connected")) {
                        if (result.equals("notFound")) {
                            showAlertDialog(R.string.ones_question);
                        } else {
                            try {
                                JSONObject user = new JSONObject(result);
                                String id = user.getString("_id");
                                String name = user.getString("name");
                                // The avatar is optional: a missing key leaves it null, and the
                                // URL then falls back to the default image.
                                String avatar = null;
                                try {
                                    avatar = user.getString("avatar");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // _id, name and university are required. If any one is missing,
                                // the outer catch shows a toast and the user stays on this screen.
                                String school = user.getString("university");
                                StringBuilder avatarUrl = new StringBuilder();
                                avatarUrl.append("http://stat.example/avatar/");
                                if (avatar != null) {
                                    // Only "jpg", "png" and the literal text "null" are mapped.
                                    // For example, id "abc" with "png" appends "abc.png", while
                                    // any other value leaves just the base path.
                                    switch (avatar) {
                                        case "jpg":
                                            avatarUrl.append(id).append(".jpg");
                                            break;
                                        case "png":
                                            avatarUrl.append(id).append(".png");
                                            break;
                                        case "null":
                                            avatarUrl.append("default").append(".jpg");
                                            break;
                                    }
                                } else {
                                    avatarUrl.append("default").append(".jpg");
                                }
                                // Ties later analytics events to this user id.
                                MobclickAgent.onProfileSignIn(id);
                                SharedPreferences sp = getSharedPreferences("com.melsatec.online.user.status", Context.MODE_PRIVATE);
                                // AtyMain.setDrawer reads these same keys, including the "avater"
                                // spelling, to fill the drawer header.
                                sp.edit().putString("com.melsatec.onlineuser.id", id).putString("com.melsatec.onlineuser.school", school).putString("com.melsatec.onlineuser.name", name).putString("com.melsatec.onlineuser.avater", avatarUrl.toString()).apply();
                                startActivity(new Intent(AtyLogin.this, AtyMain.class));
                                // Finishing removes the login screen, so Back from AtyMain does
                                // not return here.
                                finish();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(AtyLogin.this, getString(R.string.new_version_found), Toast.LENGTH_SHORT).show();
                            }

                        }
                    } else if (result != null) {
                        showAlertDialog(R.string.play_video_when_under_no_wifi);
                    } else {
                        showAlertDialog(R.string.please_input_code);
                    }
                }
            }
        }.execute();

    }

    /**
     * Shows a one-button alert for a string resource. The button's listener is empty, so clicking
     * it only closes the dialog.
     */
    public void showAlertDialog(int messageId) {
        new AlertDialog.Builder(this)
                .setMessage(messageId)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    /**
     * Adapter for SDK callbacks: onComplete casts the response to JSONObject and passes it to
     * doComplete, which the callers override. onError dismisses the progress dialog and shows a
     * toast, and onCancel does nothing.
     */
    private class BaseUiListener implements IUiListener {

        @Override
        public void onComplete(Object response) {
            doComplete((JSONObject) response);
        }

        protected void doComplete(JSONObject values) {
        }

        @Override
        public void onError(UiError e) {
            logDialog.dismiss();
            Toast.makeText(AtyLogin.this, getString(R.string.next_step), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel() {
        }
    }
}
