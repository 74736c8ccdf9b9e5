package com.melsatec.online.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.melsatec.online.APP;
import com.melsatec.online.StandIn;
import com.melsatec.online.ui.intro.AtyLogin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // The server is kept so a test can change its data before the activity asks for the latest
        // version.
        server = StandIn.start();
    }

    private AtyLogin start() {
        AtyLogin login = Robolectric.buildActivity(AtyLogin.class,
                new Intent(APP.context(), AtyLogin.class).putExtra("Start", true)).setup().get();
        // The dialog assertions depend on the version check having been requested before they run.
        StandIn.waitForRequest("/app/version/getLatest");
        return login;
    }

    @Test
    public void aNewerVersionOffersTheApk() throws Exception {
        // Raising version2 to 2 makes the served version newer than the app's.
        // theSameVersionOffersNothing leaves the data unchanged and gets no dialog.
        server.data().getJSONObject("version").put("version2", 2);
        AtyLogin login = start();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本: 1.2.0", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        File apk = new File(APP.context().getFilesDir(), "keju.apk");
        // This relative path resolves against the test run's working directory and gives the
        // reference bytes.
        byte[] served = Files.readAllBytes(new File("stubs/server/files/apk/app.apk").toPath());
        // The install intent being started is taken as the sign that the download finished, so the
        // bytes are compared only after it appears.
        StandIn.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertTrue(Arrays.equals(served, Files.readAllBytes(apk.toPath())));
        Intent install = shadowOf(login).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // the installer reads the APK through the app's file provider
        assertEquals("content", install.getData().getScheme());
        // Reading through the content resolver proves that the content URI leads to the same bytes
        // as the served file.
        assertTrue(Arrays.equals(served, login.getContentResolver().openInputStream(install.getData()).readAllBytes()));
    }

    @Test
    public void theSameVersionOffersNothing() {
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
