package com.melsatec.online.ui.intro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.melsatec.online.APP;
import com.melsatec.online.StandIn;
import com.melsatec.online.ui.main.AtyMain;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AtyLoginTest {

    @Before
    public void setUp() throws Exception {
        StandIn.start();
    }

    @Test
    public void signInByPhoneOpensTheMainScreen() {
        Intent main = StandIn.signIn("13812345678", "123456");
        assertEquals(AtyMain.class.getName(), main.getComponent().getClassName());
        SharedPreferences sp = APP.context().getSharedPreferences("com.melsatec.online.user.status", Context.MODE_PRIVATE);
        assertEquals("张三", sp.getString("com.melsatec.onlineuser.name", ""));
        assertEquals("userInfo=5a1000000000000000000001;", sp.getString("com.melsatec.onlineuser.cookie.userInfo", ""));
    }
}
