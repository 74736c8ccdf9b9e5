/*
 * Signs the user in with a phone number or email plus password, or through QQ, and then opens the
 * main screen. Both paths end in fireLogin. It posts the parameters, parses the returned user
 * JSON, stores id, school, name and avatar URL in the "com.melsatec.online.user.status"
 * preferences, and starts AtyMain after a short delay. The QQ path chains two SDK callbacks. The
 * login callback stores openid and token. The user-info callback then reads openid back from
 * preferences to build the request. A LoadingPrompt is shown while a request runs, and the back
 * key is ignored while it is visible.
 */
package com.melsatec.online.ui.intro;

import android.app.ActionBar;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melsatec.online.APP;
import com.melsatec.online.R;
import com.melsatec.online.ui.BaseActivity;
import com.melsatec.online.ui.main.AtyMain;
import com.melsatec.online.util.Config;
import com.melsatec.online.util.OkHttpUtils;
import com.melsatec.online.util.Update;
import com.melsatec.online.widget.LoadingPrompt;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AtyLogin extends BaseActivity {

    /**
     * An intent extra. When it is true, onCreate skips the layout and goes straight to AtyMain.
     */
    public static final String INTENT_GOTOMAIN = "intent_goto_main";
    private static final String SCOPE = "all";
    /**
     * The same patterns the password-reset screen uses. Both screens accept the same account
     * formats.
     */
    private static final String EMAIL_PATTERN = "^(\\w)+(\\.\\w+)*@(\\w)+((\\.\\w+)+)$";
    private static final String PHONE_PATTERN = "^1[34578]\\d{9}$";
    private static final String TAG = "AtyLogin";
    private EditText etAccount, etPassword;
    private LoadingPrompt loadingPrompt;
    private Tencent mTencent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //直接进入主界面
        if (getIntent().getBooleanExtra(INTENT_GOTOMAIN, false)) {
            // Calling finish right after starting AtyMain keeps the login screen off the back
            // stack.
            Intent i = new Intent(AtyLogin.this, AtyMain.class);
            this.startActivity(i);
            finish();
        } else {
            setContentView(R.layout.aty_login);
            ActionBar actionBar = this.getActionBar();
            if (actionBar != null)
                actionBar.hide();

            etAccount = (EditText) findViewById(R.id.login_account);
            etPassword = (EditText) findViewById(R.id.login_password);

            LinearLayout llMain = (LinearLayout) findViewById(R.id.login_main);
            llMain.setVisibility(View.VISIBLE);

            // 创建Tencent实例
            mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", APP.context());

            // The buttons are found only in this branch, because in the go-to-main branch the
            // layout is never set.
            Button btnLogin = (Button) findViewById(R.id.login_button);
            Button btnLoginFromQQ = (Button) findViewById(R.id.login_from_QQ);
            TextView btnForgetPass = (TextView) findViewById(R.id.login_forget_password);
            Button btnRegister = (Button) findViewById(R.id.login_register);

            //设置下划线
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

            // A true "Start" extra triggers an update check. The check gets a WeakReference, so it
            // does not keep the activity strongly reachable.
            boolean start = getIntent().getBooleanExtra("Start", false);
            if (start) {
                Update.checkVersionUpdate(new WeakReference<>(this));
            }
        }
    }

    /**
     * 跳转到注册界面
     */
    private void register() {
        Intent i = new Intent(AtyLogin.this, AtyRegister.class);
        startActivity(i);
    }

    /**
     * 发送登录请求
     */
    private void login() {
        // Both fields are trimmed, so input made only of spaces counts as empty.
        String account = etAccount.getText().toString().trim();
        String pass = etPassword.getText().toString().trim();

        if (account.equals("") || pass.equals("")) {
            // The positive button's listener is empty, so the button only closes the dialog.
            AlertDialog.Builder adb = new AlertDialog.Builder(this);

            adb.setMessage(getString(R.string.login_prompt_void_account_or_pass))
                    .setPositiveButton(android.R.string.yes, new
                            DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
            return;
        }

        // The password is hashed before the account is checked and is sent only as this hash.
        String passMD5 = Config.stringMD5(pass);
        String url;

        Pattern phone = Pattern.compile(PHONE_PATTERN);
        Pattern email = Pattern.compile(EMAIL_PATTERN);
        if (phone.matcher(account).matches() || email.matcher(account).matches()) {

            Map<String, Object> map = new ArrayMap<>();

            url = null;
            // The URL and the account key follow whichever pattern matched. Both cases add the
            // same "password" entry.
            if (phone.matcher(account).matches()) {
                url = "http://www.studyhub.example/user/login/phone";
                map.put("phone", account);
            } else if (email.matcher(account).matches()) {
                url = "http://www.studyhub.example/user/login/email";
                map.put("email", account);
            }
            map.put("password", passMD5);
            fireLogin(url, map);
        } else {
            // Input that is neither a phone number nor an email gets a dialog, and no request is
            // made.
            AlertDialog.Builder adb = new AlertDialog.Builder(this);

            adb.setMessage(getString(R.string.login_prompt_error_phone_or_email))
                    .setPositiveButton(android.R.string.yes, new
                            DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    /**
     * 从QQ登录
     */
    private void loginFromQQ() {
        // Overrides only doComplete. Errors and cancel use BaseUiListener's handling.
        IUiListener loginListener = new BaseUiListener() {
            @Override
            protected void doComplete(JSONObject values) {
                try {
                    String openId = values.getString("openid");
                    String accessToken = values.getString("access_token");
                    String expires = values.getString("expires_in");
                    mTencent.setOpenId(openId);
                    mTencent.setAccessToken(accessToken, expires);

                    // expires_in is treated as seconds and turned into an absolute time in
                    // milliseconds. For example, 3600 gives the current time plus 3,600,000.
                    Long expires_in = values.getLong("expires_in") * 1000 + System.currentTimeMillis();
                    SharedPreferences sp = getSharedPreferences("com.melsatec.online.user.status", MODE_PRIVATE);
                    sp.edit().putString("com.melsatec.onlineuser.openid", openId)
                            .putString("com.melsatec.onlineuser.access_token", accessToken)
                            .putLong("com.melsatec.onlineuser.expires_in", expires_in)
                            .apply();
                    // Called only after the preferences have been written, because
                    // fetchUserInfoFromQQ reads openid from them.
                    fetchUserInfoFromQQ();

                } catch (JSONException e) {
                    // A missing key only prints a stack trace. No message is shown and no login
                    // request is sent.
                    e.printStackTrace();
                }
            };
        };

        mTencent.login(this, SCOPE, loginListener);
    }

    /**
     * 从QQ获取用户信息
     */
    private void fetchUserInfoFromQQ() {

        UserInfo userInfo = new UserInfo(this, mTencent.getQQToken());

        IUiListener userInfoListener = new BaseUiListener() {
            @Override
            protected void doComplete(JSONObject values) {
                try {
                    SharedPreferences sp = getSharedPreferences("com.melsatec.online.user.status", MODE_PRIVATE);
                    // The openid comes from the value the login callback stored, not from this
                    // response.
                    String openId = sp.getString("com.melsatec.onlineuser.openid", null);

                    String nickName = values.getString("nickname");
                    // True only when the field equals that exact string. Any other value sends
                    // false.
                    boolean gender = values.getString("gender").equals("男");
                    String avatar = values.getString("figureurl_2");
                    String avatar50 = values.getString("figureurl_1");

                    Map<String, Object> map = new ArrayMap<>();
                    map.put("idQQ", openId);
                    map.put("name", nickName);
                    map.put("gender", gender);
                    map.put("avatar", avatar);
                    map.put("avatar50", avatar50);

                    String url = "http://www.studyhub.example/user/login/qq";
                    fireLogin(url, map);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        userInfo.getUserInfo(userInfoListener);
    }

    private void fireLogin(String url, Map<String, Object> params) {
        // The prompt is shown before the request. Both callbacks dismiss it first, so it never
        // stays up after a response or a failure.
        showPopUp(getString(R.string.logining));
        OkHttpUtils.post(url, params, TAG, new OkHttpUtils.SimpleOkCallBack() {
            @Override
            public void onFailure(IOException e) {
                dismissPopUp();
                showAlertDialog(R.string.login_error);
            }

            @Override
            public void onResponse(String s) {
                dismissPopUp();
                // "notFound" means a wrong account or password. Any other body is parsed as a user
                // object, and a parse failure shows the generic error.
                if (s.equals("notFound")) {
                    showAlertDialog(R.string.login_prompt_error_password);
                } else {

                    JSONObject user;
                    try {
                        user = new JSONObject(s);
                    } catch (JSONException e) {
                        showAlertDialog(R.string.login_error);
                        return;
                    }
                    // optString returns "" for a missing key, so id, name and school can be stored
                    // empty.
                    String id = user.optString("_id");
                    String name = user.optString("name");
                    String avatar = null;
                    try {
                        // getString is used here so that a missing key leaves avatar null, which
                        // then selects default.jpg.
                        avatar = user.getString("avatar");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    String school = user.optString("university");

                    StringBuilder avatarUrl = new StringBuilder();
                    avatarUrl.append("http://stat.studyhub.example/avatar/");
                    if (avatar != null) {
                        // "null" picks the default image. "png" and "jpg" build a file from the
                        // id, e.g. id "abc" with "png" gives ".../avatar/abc.png". Any other value
                        // adds nothing to the base path.
                        switch (avatar) {
                            case "null":
                                avatarUrl.append("default.jpg");
                                break;
                            case "png":
                                avatarUrl.append(id).append(".png");
                                break;
                            case "jpg":
                                avatarUrl.append(id).append(".jpg");
                                break;
                        }
                    } else
                        avatarUrl.append("default.jpg");

                    // Records the sign-in with the analytics library under the user id.
                    MobclickAgent.onProfileSignIn(id);

                    SharedPreferences sp = getSharedPreferences("com.melsatec.online.user.status", MODE_PRIVATE);
                    sp.edit().putString("com.melsatec.onlineuser.id", id)
                            .putString("com.melsatec.onlineuser.school", school)
                            .putString("com.melsatec.onlineuser.name", name)
                            .putString("com.melsatec.onlineuser.avater", avatarUrl.toString())
                            .apply();
                    // AtyMain starts 200 ms later, and the success text is shown in the prompt in
                    // the meantime.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startActivity(new Intent(AtyLogin.this, AtyMain.class));
                            AtyLogin.this.finish();
                        }
                    }, 200);

                    showPopUp(getString(R.string.login_success));
                }
            }
        });
    }

    /**
     * Creates one LoadingPrompt on first use and reuses it after that. It always shows anchored to
     * the password field.
     */
    private void showPopUp(String text) {
        if (loadingPrompt == null) {
            loadingPrompt = new LoadingPrompt(this);
        }
        loadingPrompt.show(etPassword, text);
    }

    private void dismissPopUp() {
        if (loadingPrompt != null) {
            loadingPrompt.dismiss();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismissing on stop keeps the prompt from staying up while the screen is not visible.
        dismissPopUp();
    }

    @Override
    public void onBackPressed() {
        // The back key is ignored while the prompt is showing, so a login in progress cannot be
        // backed out of.
        if (loadingPrompt == null || !loadingPrompt.isShowing())
            super.onBackPressed();
    }

    @Override
    public String tag() {
        return TAG;
    }

    /**
     * Adapts the QQ SDK listener. It casts each completion response to JSONObject and passes it to
     * doComplete, which does nothing unless overridden. Errors show a toast, and cancel is
     * ignored.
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
            Toast.makeText(AtyLogin.this, getString(R.string.login_error_and_try_again), Toast.LENGTH_SHORT).show();

        }

        @Override
        public void onCancel() {
        }
    }
}
