/*
 * About page fragment that shows the version from Config.getAppVersion and opens the feedback
 * activity when the feedback view is tapped.
 */
package com.melsatec.online.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melsatec.online.R;
import com.melsatec.online.ui.BaseFragment;
import com.melsatec.online.util.Config;

public class FgtMainAbout extends BaseFragment {
    private static final String TAG = "FgtMainAbout";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fgt_main_about, container, false);
        final TextView tv = (TextView) rootView.findViewById(R.id.keju_version);
        tv.setText(Config.getAppVersion());
        rootView.findViewById(R.id.feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hosting activity starts the feedback screen, so it opens on top of the main
                // activity while this fragment stays in its frame.
                getActivity().startActivity(new Intent(getActivity(), AtyFeedBack.class));
            }
        });
        return rootView;
    }

    @Override
    protected String tag() {
        return TAG;
    }

}
