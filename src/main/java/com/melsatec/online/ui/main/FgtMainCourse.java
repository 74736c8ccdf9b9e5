/*
 * Course list fragment with a profile header that shows the user's name, school and avatar from
 * the user.status preferences. Below the header, a frame shows a spinner, the course list, an
 * empty notice or a network error with retry. onCreateView builds the header and the adapter.
 * Every onStart and every retry tap posts the course request and swaps the frame's content when
 * the reply arrives. The reply's on and trial arrays are merged into the adapter, and tapping a
 * row opens the course screen with that Course.
 */
package com.melsatec.online.ui.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melsatec.online.R;
import com.melsatec.online.model.Course;
import com.melsatec.online.ui.BaseFragment;
import com.melsatec.online.util.OkHttpUtils;
import com.melsatec.online.util.PicassoUtil;
import com.melsatec.online.widget.RoundImage;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FgtMainCourse extends BaseFragment {
    private static final String TAG = "FgtMainCourse";
    private CourseAdapter adapter;
    private FrameLayout fl;
    /**
     * Layout for each list the fragment adds, so the list fills the frame.
     */
    private FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
    /**
     * The spinner is a fixed 300 by 300 pixels; its gravity is set to centre each time it is
     * shown.
     */
    private FrameLayout.LayoutParams progressBarParams = new FrameLayout.LayoutParams(300,300);


    /**
     * Takes no arguments and sets none, so it matches the public constructor.
     */
    public static FgtMainCourse newInstance() {
        FgtMainCourse fragment = new FgtMainCourse();

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fgt_main_course, container, false);
        adapter = new CourseAdapter(getActivity(), R.layout.course_adapter_item);
        fl = (FrameLayout) rootView.findViewById(R.id.main_course_framelayout);
        SharedPreferences sp = getActivity().getSharedPreferences("com.melsatec.online.user.status", Context.MODE_PRIVATE);
        TextView tvUserName = (TextView) rootView.findViewById(R.id.main_user_name);
        tvUserName.setText(sp.getString("com.melsatec.onlineuser.name",""));
        TextView tvUserSchool = (TextView) rootView.findViewById(R.id.main_user_school);
        String text = getActivity().getString(R.string.school_coming_from) +  sp.getString("com.melsatec.onlineuser.school", "");
        tvUserSchool.setText(text);

        RoundImage riUserAvatar = (RoundImage) rootView.findViewById(R.id.main_user_picture);
        String url = sp.getString("com.melsatec.onlineuser.avater","");
        PicassoUtil.load(riUserAvatar, url);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        RelativeLayout user_homepage = (RelativeLayout) rootView.findViewById(R.id.user_homepage);
        // The header's height is set to half the display width in pixels, e.g. 540 for a 1080-wide
        // display.
        user_homepage.getLayoutParams().height = width/2;

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Because the fetch runs in onStart, each start of this fragment reloads the list,
        // including the view rebuild AtyMain triggers on resume.
        fetchCourse();
    }

    private void fetchCourse(){
        String url = "http://www.lessonsite.example/course/getClassCourses";
        // The request is posted with no body and tagged with this fragment's tag(); the spinner is
        // put up only after this call returns, and every callback begins by clearing the frame.
        OkHttpUtils.post(url, null, tag(), new OkHttpUtils.SimpleOkCallBack() {
            @Override
            public void onFailure(IOException e) {
                // Network errors and JSON that fails to parse both end here: the frame gets the
                // error layout, whose refresh button repeats the whole fetch.
                fl.removeAllViews();
                View v = View.inflate(getActivity(), R.layout.network_error, null);
                fl.addView(v);
                v.findViewById(R.id.network_refresh).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fetchCourse();
                    }
                });
                TextView tvNetwork = (TextView) v.findViewById(R.id.network_prompt);
                tvNetwork.setText(getString(R.string.network_error));
            }

            @Override
            public void onResponse(String s) {
                fl.removeAllViews();
                JSONObject courseObject;
                try {
                    // A reply that is not a JSON object is routed to onFailure so it shows the
                    // same retry view.
                    courseObject = new JSONObject(s);
                } catch (JSONException e) {
                    onFailure(new IOException(e));
                    return;
                }
                // The list is added before the count is checked, so with no courses the
                // none_course notice sits in the frame together with an empty list.
                ListView lvCourses = new ListView(getActivity());
                fl.addView(lvCourses, params);

                JSONArray coursesOn = (JSONArray) courseObject.opt("on");
                JSONArray coursesTrial = (JSONArray) courseObject.opt("trial");
                // Example: 2 on and 1 trial give size 3; the on courses come first, built with
                // true, then the trial one with false.
                int size = coursesOn.length() + coursesTrial.length();
                if (size == 0){
                    View v = View.inflate(getActivity(), R.layout.none_course, null);
                    fl.addView(v);
                }
                else {
                    JSONObject course;
                    ArrayList<Course> courseArrayList = new ArrayList<>();
                    int index;
                    for (index = 0; index < coursesOn.length(); index ++) {
                        courseArrayList.add(Course.fromJSON(coursesOn.optJSONObject(index), true));
                    }
                    for (index = 0; index < coursesTrial.length(); index ++) {
                        course = coursesTrial.optJSONObject(index);
                        courseArrayList.add(Course.fromJSON(course, false));
                    }
                    // Clearing first keeps a refetch from appending the same courses twice.
                    adapter.clear();
                    adapter.addAll(courseArrayList);

                    lvCourses.setAdapter(adapter);
                    lvCourses.setVerticalScrollBarEnabled(false);
                    lvCourses.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Intent i = new Intent(getActivity(), AtyCourse.class);
                            // The item is read from the clicked list's adapter at that position
                            // and passed as the course extra.
                            i.putExtra("course", (Course)parent.getAdapter().getItem(position));
                            startActivity(i);
                        }
                    });
                }
            }
        });

        fl.removeAllViews();
        ProgressBar progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyle);
        progressBar.setIndeterminate(true);
        progressBarParams.gravity = Gravity.CENTER;
        fl.addView(progressBar, progressBarParams);

    }

    @Override
    protected String tag() {
        return TAG;
    }
}
