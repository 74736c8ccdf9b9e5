/*
 * Fragment that only inflates the fgt_operation_lesson layout and returns it, with no data or
 * state of its own.
 */
package com.melsatec.online.ui.fgt;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melsatec.online.R;

public class FgtMainTest extends Fragment {

    public FgtMainTest() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fgt_operation_lesson, container, false);
        return rootView;
    }
}
