/*
 * Drives the registration screen, opened from AtyLogin's register link, through phone entry, code
 * request, code entry and passwords, and checks both the successful path and each refusal. The
 * fields unlock in order: the code button only after the phone is accepted, and the password
 * fields only after the right code. The register button stays disabled while the passwords differ.
 * getCode reads the code printed for NEW_PHONE through CodeLog, which setUp creates before any
 * code is sent; tearDown restores System.out.
 */
package com.melsatec.online.ui.intro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melsatec.online.APP;
import com.melsatec.online.R;
import com.melsatec.online.StandIn;
import com.melsatec.online.ui.main.AtyMain;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AtyRegisterTest {
    /**
     * The number registers successfully in the first test, unlike 13812345678, which the refusal
     * test shows is already registered.
     */
    private static final String NEW_PHONE = "13700001111";
    private CodeLog codes;
    private AtyRegister aty;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        codes = new CodeLog();
        // from the sign-in screen, as a user comes
        AtyLogin login = Robolectric.buildActivity(AtyLogin.class).setup().get();
        login.findViewById(R.id.login_register).performClick();
        aty = Robolectric.buildActivity(AtyRegister.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    @After
    public void tearDown() {
        codes.close();
    }

    private void type(int id, String text) {
        ((EditText) aty.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) aty.findViewById(id)).getText().toString();
    }

    /** a new phone: get code, and the code the stand-in "sent" */
    private String getCode() {
        Button gain = aty.findViewById(R.id.gain_verification_code);
        type(R.id.phone, NEW_PHONE);
        // The phone check finishes after typing, so the click waits until the phone is accepted
        // and the button is enabled.
        StandIn.waitFor(gain::isEnabled);
        gain.performClick();
        return codes.next(NEW_PHONE);
    }

    @Test
    public void registerByPhoneSignsInAndTheAccountSignsInAgain() throws Exception {
        Button gain = aty.findViewById(R.id.gain_verification_code);
        String code = getCode();
        // the button counts down
        assertFalse(gain.isEnabled());
        // After sending, the button stays disabled and counts down in seconds; the wait ends when
        // it reads 59秒.
        StandIn.waitFor(() -> text(R.id.gain_verification_code).equals("59秒"));

        type(R.id.verification_code, code);
        StandIn.waitFor(() -> aty.findViewById(R.id.login_password).isEnabled());
        assertTrue(aty.findViewById(R.id.login_copy_password).isEnabled());
        type(R.id.login_password, "new2016");
        type(R.id.login_copy_password, "new2016");
        aty.findViewById(R.id.register).performClick();

        // Registering starts AtyLogin, not AtyMain; the login screen built from that intent then
        // goes on to AtyMain by itself.
        StandIn.waitFor(() -> shadowOf(aty).peekNextStartedActivity() != null);
        // the busy prompt goes once the reply comes
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        AtyLogin next = Robolectric.buildActivity(AtyLogin.class, shadowOf(aty).getNextStartedActivity()).setup().get();
        assertEquals(AtyMain.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
        SharedPreferences sp = APP.context().getSharedPreferences("com.melsatec.online.user.status", Context.MODE_PRIVATE);
        String id = sp.getString("com.melsatec.onlineuser.id", "");
        // A new account gets a 24-character id, and its cookie has the same userInfo=<id>; form as
        // the accounts in AtyLoginTest.
        assertEquals(24, id.length());
        assertEquals("userInfo=" + id + ";", sp.getString("com.melsatec.onlineuser.cookie.userInfo", ""));
        // The stored name of the new account is its phone number.
        assertEquals(NEW_PHONE, sp.getString("com.melsatec.onlineuser.name", ""));

        // a fresh start, signed out: the phone and password sign in
        sp.edit().clear().apply();
        // The preferences were cleared, so this sign-in succeeds only because StandIn kept the new
        // account with its password.
        Intent main = StandIn.signIn(NEW_PHONE, "new2016");
        assertEquals(AtyMain.class.getName(), main.getComponent().getClassName());
    }

    @Test
    public void badPhoneRegisteredPhoneWrongCodeAndUnequalPasswordsAreRefused() {
        Button gain = aty.findViewById(R.id.gain_verification_code);
        type(R.id.phone, "12345678901");
        // A malformed number is refused at once with no wait, and the code button stays disabled.
        assertEquals("请输入正确的手机号", text(R.id.check_phone_state));
        assertFalse(gain.isEnabled());

        type(R.id.phone, "13812345678");
        // A registered number is only reported after a reply, hence the wait; the code button
        // stays disabled here too.
        StandIn.waitFor(() -> text(R.id.check_phone_state).equals("该手机号已注册"));
        assertFalse(gain.isEnabled());

        String code = getCode();
        // CodeLog.wrong gives a different six-digit code, the real one plus one, with 999999
        // wrapping to 000000.
        type(R.id.verification_code, CodeLog.wrong(code));
        StandIn.waitFor(() -> text(R.id.check_code_state).equals("验证码错误"));
        assertFalse(aty.findViewById(R.id.login_password).isEnabled());

        type(R.id.verification_code, code);
        StandIn.waitFor(() -> aty.findViewById(R.id.login_password).isEnabled());
        type(R.id.login_password, "new2016");
        type(R.id.login_copy_password, "new2017");
        // The mismatch message appears without clicking register, and register stays disabled.
        assertEquals("两次输入的密码不一致", text(R.id.check_pass_state));
        assertFalse(aty.findViewById(R.id.register).isEnabled());
    }
}
