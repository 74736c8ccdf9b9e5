package com.melsatec.online.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.melsatec.online.APP;
import com.melsatec.online.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class OkHttpUtilsTest {
    private SharedPreferences sp;

    @Before
    public void setUp() throws IOException {
        StandIn.start();
        // The cookie tests read the stored kejuId from this preferences file. It is opened only
        // after StandIn.start() has run.
        sp = APP.context().getSharedPreferences("com.melsatec.online.user.status", Context.MODE_PRIVATE);
    }

    private String[] post(String url) {
        // Slot 0 takes the response body and slot 1 the failure text, so a caller tells the
        // outcome by which slot is non-null. The wait ends as soon as either one is set.
        final String[] result = new String[2];
        OkHttpUtils.post(url, null, "test", new OkHttpUtils.SimpleOkCallBack() {
            @Override
            public void onResponse(String s) {
                result[0] = s;
            }

            @Override
            public void onFailure(IOException e) {
                result[1] = e.toString();
            }
        });
        StandIn.waitFor(() -> result[0] != null || result[1] != null);
        return result;
    }

    @Test
    public void keepsTheSessionCookieAndSendsItToAnotherHost() {
        assertNotNull(post("http://www.vendor.example/app/version/getLatest")[0]);
        String kejuId = sp.getString("com.melsatec.onlineuser.cookie.kejuId", "");
        // The empty default means an empty string here shows that no cookie was stored by the
        // first request.
        assertFalse(kejuId.isEmpty());

        // sent back, the stand-in keeps the session and sets no new cookie
        assertNotNull(post("http://www.studyhub.example/app/version/getLatest")[0]);
        assertEquals(kejuId, sp.getString("com.melsatec.onlineuser.cookie.kejuId", ""));
    }

    @Test
    public void aFailedRequestReachesOnFailure() {
        String[] result = post("http://www.vendor.example/no/such/path");
        assertNull(result[0]);
        assertNotNull(result[1]);
    }

    @Test
    public void noCallbackAfterCancel() throws InterruptedException {
        final boolean[] called = new boolean[1];
        OkHttpUtils.post("http://www.vendor.example/app/version/getLatest", null, "cancelled",
                new OkHttpUtils.SimpleOkCallBack() {
                    @Override
                    public void onResponse(String s) {
                        called[0] = true;
                    }

                    @Override
                    public void onFailure(IOException e) {
                        called[0] = true;
                    }
                });
        OkHttpUtils.cancel("cancelled");
        // The 500 ms sleep leaves time for any callback that escaped the cancel to set the flag
        // before it is checked.
        Thread.sleep(500);
        StandIn.waitFor(() -> true);
        assertFalse(called[0]);
    }
}
