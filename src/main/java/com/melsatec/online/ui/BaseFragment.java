/*
 * Cancels a fragment's OkHttp requests when it is destroyed, using the tag each subclass supplies.
 */
package com.melsatec.online.ui;

import android.app.Fragment;

import com.melsatec.online.util.OkHttpUtils;

public abstract class BaseFragment extends Fragment {

    @Override
    public void onDestroy() {
        super.onDestroy();
        OkHttpUtils.cancel(tag());
    }

    protected abstract String tag();

}
