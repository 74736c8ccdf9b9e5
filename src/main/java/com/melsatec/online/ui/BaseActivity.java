package com.melsatec.online.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.melsatec.online.util.OkHttpUtils;

/**
 * Base of the app's activities: a main-thread handler, an alert helper, and cancels this
 * activity's pending OkHttp requests (sent under tag()) when it is destroyed.
 */
public abstract class BaseActivity extends Activity {

    protected Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        OkHttpUtils.cancel(tag());
    }

    /**
     * shows the message in an alert dialog with an OK button
     */
    protected void showAlertDialog(int messageResId) {
        new AlertDialog.Builder(this)
                .setMessage(getString(messageResId))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Tag under which subclasses send their requests.
     */
    public abstract String tag();
}
