/*
 * Drives the forgot-password activity through its four step panels, starting from the link on
 * AtyLogin as a user would, and then checks the result by signing in through StandIn. The helpers
 * account, code and newPassword each move one step forward and wait for the next panel to become
 * visible, so they must be called in that order. account also returns the six-digit code that
 * CodeLog captured from System.out. setUp installs CodeLog before anything is sent, and tearDown
 * puts System.out back.
 */
package com.melsatec.online.ui.intro;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melsatec.online.R;
import com.melsatec.online.StandIn;
import com.melsatec.online.ui.main.AtyMain;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AtyForgetPasswordTest {
    private CodeLog codes;
    private AtyForgetPassword aty;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        // CodeLog only captures output printed after it is constructed, so it must exist before
        // the first code is sent or that code's line is missed.
        codes = new CodeLog();
        // from the sign-in screen, as a user comes
        AtyLogin login = Robolectric.buildActivity(AtyLogin.class).setup().get();
        login.findViewById(R.id.login_forget_password).performClick();
        aty = Robolectric.buildActivity(AtyForgetPassword.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    @After
    public void tearDown() {
        codes.close();
    }

    private void type(int id, String text) {
        ((EditText) aty.findViewById(id)).setText(text);
    }

    private void click(int id) {
        aty.findViewById(id).performClick();
    }

    private boolean shows(int step) {
        return aty.findViewById(step).getVisibility() == View.VISIBLE;
    }

    /** step 1 to step 2: the account, and the code the stand-in "sent" to it */
    private String account(String account) {
        // The toast count is taken before the click, so the final wait ends only on a toast raised
        // by this step and not on one left from an earlier step.
        int toasts = ShadowToast.shownToastCount();
        type(R.id.phone_or_email, account);
        click(R.id.login_button_step1);
        StandIn.waitFor(() -> shows(R.id.step2));
        // CodeLog.next clears its log when it finds a match, so the second call for the same
        // number in the first test returns the newly sent code and not the first one.
        String code = codes.next(account);
        // "code sent"
        StandIn.waitFor(() -> ShadowToast.shownToastCount() > toasts);
        return code;
    }

    /** step 2 to step 3 */
    private void code(String code) {
        type(R.id.verification_code, code);
        click(R.id.login_button_step2);
        StandIn.waitFor(() -> shows(R.id.step3));
    }

    /** step 3 to step 4 */
    private void newPassword(String password) {
        type(R.id.set_new_password, password);
        type(R.id.set_new_password2, password);
        click(R.id.login_button_step3);
        StandIn.waitFor(() -> shows(R.id.step4));
    }

    @Test
    public void resetByPhoneWithBackStepsThenOnlyTheNewPasswordSignsIn() {
        account("13812345678");
        click(R.id.plan_back);
        assertTrue(shows(R.id.step1) && !shows(R.id.step2));

        code(account("13812345678"));
        click(R.id.plan_back);
        assertTrue(shows(R.id.step2) && !shows(R.id.step3));
        // The code typed earlier is still in the field, so clicking step 2 again advances without
        // retyping it.
        click(R.id.login_button_step2);
        StandIn.waitFor(() -> shows(R.id.step3));

        newPassword("new2016");
        assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
        click(R.id.login_button_step4);
        assertTrue(aty.isFinishing());

        assertEquals(AtyMain.class.getName(),
                StandIn.signIn("13812345678", "new2016").getComponent().getClassName());
        // the old password: the sign-in screen says so and opens nothing
        AtyLogin login = Robolectric.buildActivity(AtyLogin.class).setup().get();
        ((EditText) login.findViewById(R.id.login_account)).setText("13812345678");
        ((EditText) login.findViewById(R.id.login_password)).setText("123456");
        login.findViewById(R.id.login_button).performClick();
        // A refused sign-in is reported in a dialog rather than a toast, so the wait is on
        // ShadowDialog.
        StandIn.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("账号或密码错误", message.getText().toString());
        // Nothing was started, so the old password 123456 no longer signs in after the reset.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void resetByEmail() {
        code(account("lisi@example.com"));
        newPassword("lisi2016");
        assertEquals(AtyMain.class.getName(),
                StandIn.signIn("lisi@example.com", "lisi2016").getComponent().getClassName());
    }

    @Test
    public void unknownAccountWrongCodeAndUnequalPasswordsAreRefused() {
        type(R.id.phone_or_email, "nobody@example.com");
        click(R.id.login_button_step1);
        // For an unknown account the test waits on the toast text, and the panel stays on step 1.
        StandIn.waitFor(() -> "该账号不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shows(R.id.step1) && !shows(R.id.step2));

        String code = account("15012345678");
        // CodeLog.wrong adds one modulo a million and pads the result to six digits, so 123456
        // becomes 123457 and 999999 becomes 000000; the result never equals the real code.
        type(R.id.verification_code, CodeLog.wrong(code));
        click(R.id.login_button_step2);
        StandIn.waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shows(R.id.step2) && !shows(R.id.step3));

        code(code);
        type(R.id.set_new_password, "wang2017");
        type(R.id.set_new_password2, "wang2018");
        click(R.id.login_button_step3);
        // This is asserted right after the click with no wait, so the mismatch is refused within
        // the click itself and step 3 stays shown.
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        assertTrue(shows(R.id.step3) && !shows(R.id.step4));
    }
}
