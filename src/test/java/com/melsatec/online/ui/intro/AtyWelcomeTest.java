/*
 * Checks where the launch screen sends the user. AtyWelcome finishes at once and starts AtyLogin
 * when nothing is stored, or AtyMain when the userInfo cookie key is present in the user status
 * preferences.
 */
package com.melsatec.online.ui.intro;

import android.content.Context;
import android.content.Intent;

import com.melsatec.online.APP;
import com.melsatec.online.ui.main.AtyMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AtyWelcomeTest {

    private Intent launch() {
        AtyWelcome welcome = Robolectric.buildActivity(AtyWelcome.class).setup().get();
        assertTrue(welcome.isFinishing());
        return shadowOf(welcome).getNextStartedActivity();
    }

    @Test
    public void signedOutOpensSignIn() {
        Intent next = launch();
        assertEquals(AtyLogin.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("Start", false));
    }

    @Test
    public void signedInOpensTheMainScreen() {
        // Storing only the cookie is enough to count as signed in; no other profile key is set.
        APP.context().getSharedPreferences("com.melsatec.online.user.status", Context.MODE_PRIVATE).edit()
                .putString("com.melsatec.onlineuser.cookie.userInfo", "userInfo=5a1000000000000000000001;").apply();
        assertEquals(AtyMain.class.getName(), launch().getComponent().getClassName());
    }
}
