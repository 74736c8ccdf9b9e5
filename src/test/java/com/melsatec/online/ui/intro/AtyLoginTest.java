/*
 * Checks the sign-in screen. Phone, e-mail and QQ sign-ins must open AtyMain and store the user's
 * profile in the preferences file that setUp opens. Each bad input must show an alert dialog and
 * start nothing. StandIn.signIn returns the intent of the screen started after signing in, while
 * the QQ and refusal tests click through AtyLogin directly.
 */
package com.melsatec.online.ui.intro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.melsatec.online.APP;
import com.melsatec.online.R;
import com.melsatec.online.StandIn;
import com.melsatec.online.ui.main.AtyMain;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AtyLoginTest {
    private SharedPreferences sp;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        // This is the preferences file that sign-in writes the user to; each test reads its keys
        // back afterwards.
        sp = APP.context().getSharedPreferences("com.melsatec.online.user.status", Context.MODE_PRIVATE);
    }

    @Test
    public void signInByPhoneOpensTheMainScreen() {
        Intent main = StandIn.signIn("13812345678", "123456");
        assertEquals(AtyMain.class.getName(), main.getComponent().getClassName());
        assertEquals("张三", sp.getString("com.melsatec.onlineuser.name", ""));
        assertEquals("北京大学", sp.getString("com.melsatec.onlineuser.school", ""));
        assertEquals("http://stat.studyhub.example/avatar/5a1000000000000000000001.jpg",
                sp.getString("com.melsatec.onlineuser.avater", ""));
        // The cookie is stored as userInfo= followed by the user id and a semicolon.
        // AtyWelcomeTest treats this key alone as being signed in.
        assertEquals("userInfo=5a1000000000000000000001;", sp.getString("com.melsatec.onlineuser.cookie.userInfo", ""));
    }

    @Test
    public void signInByEmailOpensTheMainScreen() {
        Intent main = StandIn.signIn("lisi@example.com", "abc123");
        assertEquals(AtyMain.class.getName(), main.getComponent().getClassName());
        assertEquals("李四", sp.getString("com.melsatec.onlineuser.name", ""));
    }

    @Test
    public void signInWithQQOpensTheMainScreen() {
        AtyLogin login = Robolectric.buildActivity(AtyLogin.class).setup().get();
        login.findViewById(R.id.login_from_QQ).performClick();
        // peekNextStartedActivity leaves the intent in the queue, so getNextStartedActivity on the
        // next line still returns it.
        StandIn.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(AtyMain.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("QQ用户", sp.getString("com.melsatec.onlineuser.name", ""));
    }

    /** each refusal shows its alert and stays on sign-in */
    @Test
    public void refusalsShowTheirAlert() {
        AtyLogin login = Robolectric.buildActivity(AtyLogin.class).setup().get();
        // The three cases are an empty password, an account that is neither a phone number nor an
        // e-mail address, and a wrong password. Each expected text comes from the string
        // resources.
        assertEquals(login.getString(R.string.login_prompt_void_account_or_pass), alertAfter(login, "13812345678", ""));
        assertEquals(login.getString(R.string.login_prompt_error_phone_or_email), alertAfter(login, "12345", "123456"));
        assertEquals(login.getString(R.string.login_prompt_error_password), alertAfter(login, "13812345678", "wrong"));
        // This is checked once after all three cases, so it proves that none of the refusals
        // started a screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    private String alertAfter(AtyLogin login, String account, String password) {
        // Resetting makes getLatestDialog null until this click's alert appears; without the
        // reset, the wait would end at once on the previous case's dialog.
        ShadowDialog.reset();
        ((EditText) login.findViewById(R.id.login_account)).setText(account);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        StandIn.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // The alert is a support-library AlertDialog, and its text is read from the
        // android.R.id.message view.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        return ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
