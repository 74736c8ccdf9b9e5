/*
 * Order matters: the server and proxy properties are set before any activity exists, so requests
 * made while the screens are set up already go to the local server. The main looper is then pumped
 * so replies reach the views, and the server is stopped only after the screen is printed.
 */
package com.melsatec.online;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melsatec.online.ui.intro.AtyWelcome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of the start: starts the stand-in server, points the app at it, launches the
 * launcher activity under Robolectric, follows the activities it starts, and prints the screen
 * it reaches (the activity, any dialog, and their visible texts).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // The port comes from the system property standin.port, or is 0 when that property is
        // missing or not an integer.
        StandInServer server = StandInServer.start(Integer.getInteger("standin.port", 0));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));

        Activity activity = Robolectric.buildActivity(AtyWelcome.class).setup().get();
        Intent next;
        // getNextStartedActivity hands out each started intent once, so the loop ends at the first
        // activity that starts none. Each step builds the next activity from its intent, which
        // carries its extras along.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            // This needs explicit intents: getComponent() is read without a null check.
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(cls, next).setup().get();
        }
        // let the screen's requests come back
        for (int i = 0; i < 200; i++) {
            // 200 rounds of about 10 ms, roughly 2 s in all. Each idle runs main-thread posts that
            // arrived from background threads, such as OkHttpUtils.deliver's callbacks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        StringBuilder screen = new StringBuilder("screen: " + activity.getClass().getName() + "\n");
        texts(activity.getWindow().getDecorView(), screen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            screen.append("dialog:\n");
            texts(dialog.getWindow().getDecorView(), screen);
        }
        System.out.println(screen);
        server.stop();
    }

    /**
     * Walks the tree depth first and drops a whole hidden subtree, because isShown() is false
     * under any hidden ancestor. An empty EditText with the hint "Phone" prints "  EditText:
     * [Phone]".
     */
    private static void texts(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            String text = tv.getText().toString();
            if (text.isEmpty() && view instanceof EditText && tv.getHint() != null) {
                text = "[" + tv.getHint() + "]";
            }
            if (!text.isEmpty()) {
                out.append("  ").append(view.getClass().getSimpleName()).append(": ").append(text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }
}
