/*
 * Shows a user header and a list of courses. onCreateView fills the header from strings in private
 * SharedPreferences and sets the header height to half the screen width. onStart runs a CourseTask
 * each time the fragment starts. The task keeps replacing what is inside one shared FrameLayout:
 * first a centred spinner while the request runs, then a ListView of courses, an empty-state
 * layout, or an error view whose refresh button starts another CourseTask. Tapping a course opens
 * AtyCourse with that Course as an extra.
 */
package com.melsatec.online.ui.fgt;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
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
import com.melsatec.online.adapter.CourseAdapter;
import com.melsatec.online.model.Course;
import com.melsatec.online.net.NetTask;
import com.melsatec.online.ui.aty.AtyCourse;
import com.melsatec.online.util.ImageFactory;
import com.melsatec.online.widget.RoundImage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FgtMainCourse extends Fragment {
    /**
     * Created in onCreateView and reused by every CourseTask, which clears it before refilling, so
     * repeated starts do not duplicate rows.
     */
    private CourseAdapter adapter ;
    /**
     * Full-size layout params for the course ListView inside frameLayout.
     */
    private FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    /**
     * Fixed 300 by 300 pixel size for the loading spinner; its gravity is set to centre in
     * onPreExecute.
     */
    private FrameLayout.LayoutParams progressBarParams = new FrameLayout.LayoutParams(300, 300);
    /**
     * Container whose single child is swapped for each request phase: spinner, list, empty view or
     * error view.
     */
    private FrameLayout frameLayout ;

    public FgtMainCourse() {
    }

    public static FgtMainCourse newInstance() {
        FgtMainCourse fragment = new FgtMainCourse();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fgt_main_course, container, false);
        // The adapter gets its row layout resource here; CourseTask.onPostExecute fills it later.
        adapter = new CourseAdapter(getActivity(), R.layout.design_layout_snackbar);
        frameLayout = (FrameLayout)rootView.findViewById(R.id.main_user_name);

        // Missing keys fall back to empty strings, so the header shows blanks rather than failing.
        SharedPreferences sp = getActivity().getSharedPreferences("com.melsatec.online.user.status", Context.MODE_PRIVATE);
        TextView tvUserName = (TextView)rootView.findViewById(R.id.user_homepage);
        tvUserName.setText(sp.getString("com.melsatec.onlineuser.name", ""));
        TextView tvUserSchool = (TextView)rootView.findViewById(R.id.main_user_picture);
        // The stored school value is appended to a localized prefix string.
        tvUserSchool.setText(getActivity().getString(R.string.school_coming_from) + sp.getString("com.melsatec.onlineuser.school", ""));
        RoundImage riUserAvatar = (RoundImage)rootView.findViewById(R.id.feedback);

        String url = sp.getString("com.melsatec.onlineuser.avater", "");
        ImageFactory.showImage(riUserAvatar, url, true);


        // The header height becomes half the screen width in pixels, for example 540 on a
        // 1080-pixel-wide display.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        RelativeLayout user_homepage = (RelativeLayout)rootView.findViewById(R.id.keju_version);
        user_homepage.getLayoutParams().height = width / 2;

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so coming back to this fragment reloads the list; the arguments are
        // path, withCookie, isPost, hasParams, params and saveCookie, in the order the constructor
        // takes them.
        new CourseTask("/course/getClassCourses", true, true, false, "", true).execute();
    }

    private class CourseTask extends NetTask {

        public CourseTask(String urlString, boolean withCookie, boolean isPost, boolean hasParams, String params, boolean saveCookie) {
            super(urlString, withCookie, isPost, hasParams, params, saveCookie);
        }

        @Override
        protected void onPreExecute() {
            // Clears any previous list or error view before the spinner is added.
            frameLayout.removeAllViews();
            ProgressBar progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyle);
            progressBar.setIndeterminate(true);
            progressBarParams.gravity = Gravity.CENTER;
            frameLayout.addView(progressBar, progressBarParams);
        }

        @Override
        protected void onPostExecute(String s) {
            // The reply can arrive after the fragment has detached; getActivity() is then null and
            // no views are touched.
            if (getActivity() != null) {
                frameLayout.removeAllViews();
                // The literal "Network not connected" is handled like a null reply and goes to the
                // error view.
                if (s != null &&  !s.equals("Network not connected")) {
                    JSONObject courseObject;

                    try {
                        courseObject = new JSONObject(s);
                    } catch (JSONException e) {
                        // A body that is not a JSON object is logged and shown as an error.
                        Log.e("FgtMainCourse", "NetWork return value: " + s);
                        handleNetWorkError(s);
                        e.printStackTrace();
                        return;
                    }

                    ListView lvCourses = new ListView(getActivity());
                    frameLayout.addView(lvCourses, params);

                    JSONArray coursesOn = courseObject.optJSONArray("on");
                    JSONArray coursesTrial = courseObject.optJSONArray("trial");
                    // A reply without both arrays (an error or an expired session) shows the error
                    // view.
                    if (coursesOn == null || coursesTrial == null) {
                        handleNetWorkError(s);
                        return;
                    }
                    // Zero only when both arrays are empty (0 + 0), which shows the empty-state
                    // layout instead of filling the list.
                    int size = coursesOn.length() + coursesTrial.length();
                    if (size == 0) {
                        View v = View.inflate(getActivity(), R.layout.notification_template_big_media_narrow, null);
                        frameLayout.addView(v);
                    } else {
                        // Entries from "on" are added first and built with true, then "trial"
                        // entries built with false, so the list keeps that order.
                        ArrayList<Course> courseArrayList = new ArrayList<>();
                        JSONObject object;
                        for (int i = 0; i < coursesOn.length(); i++) {
                            courseArrayList.add(Course.fromJSON(coursesOn.optJSONObject(i), true));
                        }
                        for (int i = 0; i < coursesTrial.length(); i++) {
                            object = coursesTrial.optJSONObject(i);
                            courseArrayList.add(Course.fromJSON(object, false));
                        }
                        adapter.clear();
                        adapter.addAll(courseArrayList);
                        lvCourses.setAdapter(adapter);
                        lvCourses.setVerticalScrollBarEnabled(false);
                        lvCourses.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                Intent i = new Intent(getActivity(), AtyCourse.class);
                                // The item is read back from the adapter at the tapped position
                                // and passed to AtyCourse under the "course" key.
                                i.putExtra("course", (Course) parent.getAdapter().getItem(position));
                                startActivity(i);
                            }
                        });
                    }
                } else
                    handleNetWorkError(s);
            }
        }

        /**
         * Adds an error layout to the frame. Its refresh button starts a new CourseTask with
         * saveCookie false, and that task's onPreExecute clears the frame again. The prompt text
         * depends on s: a non-null s means a reply came back but could not be used, and null means
         * no reply.
         */
        private void handleNetWorkError(String s) {
            View v = View.inflate(getActivity(), R.layout.network_error, null);
            frameLayout.addView(v);
            v.findViewById(R.id.network_refresh).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new CourseTask("/course/getClassCourses", true, true, false, "", false).execute();
                }
            });
            TextView tvNetwork = (TextView)v.findViewById(R.id.network_prompt);
            if (s != null)
                tvNetwork.setText(getString(R.string.please_input_code));
            else
                tvNetwork.setText(getString(R.string.play_video_when_under_no_wifi));
        }
    }
}
