/*
 * Shows one exercise lesson as a tabbed pager whose first page holds the question text and whose
 * later pages each hold one answer. onCreate reads the course and lesson extras, wires the pager,
 * tabs and adapter, then starts two chains of requests. fetchCanScroll may unlock the pager.
 * getExerciseTitle adds the question to answerList before getAnswer appends the answers and hands
 * the whole list to the adapter. The pager's canScroll flag is the shared lock that answer tabs
 * and swipes go through, and showAnswerDialog opens it when the learner confirms.
 */
package com.melsatec.online.ui.course;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melsatec.online.R;
import com.melsatec.online.model.Course;
import com.melsatec.online.model.Lesson;
import com.melsatec.online.ui.BaseActivity;
import com.melsatec.online.util.OkHttpUtils;
import com.melsatec.online.widget.InterceptViewPager;
import com.melsatec.online.widget.VideoControllerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AtyOperationLesson extends BaseActivity {
    FrameLayout frameLayout;
    int screenW;
    int screenH;
    int smallHeight;
    MediaPlayer player;
    SurfaceView videoSurface;
    VideoControllerView controller;
    boolean isFullScreen = false;

    private static final String TAG = AtyOperationLesson.class.getSimpleName();
    /**
     * Extra keys under which the caller puts the Parcelable Course and Lesson; onCreate reads both
     * and every request uses their ids, so both extras must be present.
     */
    public static String INTENT_COURSE = "intent_course";
    public static String INTENT_LESSON = "intent_lesson";
    private ProgressBar progressBar;

    private Course course;
    private Lesson lesson;
    private InterceptViewPager viewPager;
    private Adapter adapter;
    /**
     * Index 0 is the question text and each later index is one answer; the adapter maps index 0 to
     * the question page and the rest to answer pages.
     */
    private ArrayList<String> answerList;
    private TabLayout tabLayout;
    private View answerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        course = getIntent().getParcelableExtra(INTENT_COURSE);
        lesson = getIntent().getParcelableExtra(INTENT_LESSON);
        setContentView(R.layout.activity_video_player);
        TextView tv = (TextView) findViewById(R.id.toolbar);
        // A layout without the toolbar view ends the activity before any request starts.
        if (tv == null) {
            finish();
        } else {
            tv.setText(lesson.getTitle());
            fetchCanScroll();
            tabLayout = (TabLayout) findViewById(R.id.tab_layout);
            viewPager = (InterceptViewPager) findViewById(R.id.view_pager);
            // The pager reports an intercepted move here, and the reaction is the same
            // confirmation dialog that a locked answer tab shows.
            viewPager.setOnInterceptedListener(new InterceptViewPager.OnInterceptedListener() {
                @Override
                public void onIntercepted() {
                    showAnswerDialog();
                }
            });
            adapter = new Adapter(getFragmentManager());
            viewPager.setAdapter(adapter);
            // Tabs are linked now to an empty adapter and linked again in getAnswer once the pages
            // exist.
            configTabLayout();

            answerLayout = findViewById(R.id.answer_layout);
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
            answerList = new ArrayList<>();
            // Starts the title-then-answers request chain that fills answerList.
            getExerciseTitle();
            // Lessons already learned, and courses outside the locked set, open at once; otherwise
            // the pager stays locked until fetchCanScroll or the dialog unlocks it.
            if (lesson.isLearned() || !courseShouldIntercept())
                viewPager.setCanScroll(true);
        }

    }

    /**
     * Asks the server whether this lesson's answer was already watched. Any response that parses
     * as a JSON object unlocks the pager, whatever its fields hold; a body that is not an object
     * throws inside the try and leaves the lock as it was.
     */
    private void fetchCanScroll() {
        Map<String, Object> map = new ArrayMap<>();
        map.put("idData", lesson.getId());
        map.put("idCourse", course.getID());
        String url = "http://www.study-site.example/data/isAnswerWatched";
        OkHttpUtils.post(url, map, TAG, new OkHttpUtils.SimpleOkCallBack() {
            @Override
            public void onResponse(String response) {
                try {
                    new JSONObject(response);
                    viewPager.setCanScroll(true);
                } catch (Exception e) {}
            }
        });
    }

    /**
     * Reports to the server that the answer was viewed, sending the same lesson and course ids as
     * fetchCanScroll; no response handling is overridden here.
     */
    private void fireWatchAnswer() {
        Map<String, Object> map = new ArrayMap<>();
        map.put("idData", lesson.getId());
        map.put("idCourse", course.getID());
        map.put("scoreXueba", "1");
        String url = "http://www.study-site.example/data/watchAnswer";
        OkHttpUtils.post(url, map, TAG, new OkHttpUtils.SimpleOkCallBack());
    }

    /**
     * Asks before revealing an answer. Confirming unlocks the pager, scrolls smoothly to index 1
     * (the first answer page, whichever tab was tapped) and records the view. Cancelling leaves
     * the pager locked and on its current page.
     */
    private void showAnswerDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.show_answer_without_xue_ba)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        viewPager.setCanScroll(true);
                        viewPager.setCurrentItem(1, true);
                        fireWatchAnswer();
                    }
                })
                .setNegativeButton(R.string.cancle, null)
                .show();
    }

    // Answers of these courses stay locked until the learner confirms watching them.
    private boolean courseShouldIntercept() {
        // For example an id of "ncre_2401" matches the first prefix, while "ncre_2" matches
        // neither, since a prefix must appear in full.
        String idCourse = course.getID();
        return idCourse.startsWith("ncre_24") || idCourse.startsWith("ncre_29");
    }

    /**
     * Fetches the question text. A null body or a failed request ends the activity, because no
     * page can be shown without it. Otherwise the text is added before getAnswer runs, which keeps
     * it at index 0.
     */
    private void getExerciseTitle() {
        ArrayMap<String, Object> map = new ArrayMap<>();
        map.put("idLesson", lesson.getId());
        JSONObject jsonObject = new JSONObject(map);
        String url = "http://www.study-site.example/lesson/getLesson";
        OkHttpUtils.post(url, map, TAG, new OkHttpUtils.SimpleOkCallBack() {
            @Override
            public void onResponse(String response) {

                if (response == null) {
                    finish();
                } else {
                    if (answerList == null) {
                        answerList = new ArrayList<>();
                    }
                    // For example "a<br>b" becomes "a" and "b" on two lines.
                    String s = response.replace("<br>", "\n");
                    answerList.add(s);
                    getAnswer();
                }
            }

            @Override
            public void onFailure(IOException e) {
                finish();
            }
        });
    }

    /**
     * Appends each element of the returned JSON array as one answer string, then gives the full
     * list to the adapter. The adapter's list stays null, and the pager empty, until this
     * succeeds, so an unparseable body leaves even the question page unshown.
     */
    private void getAnswer() {
        ArrayMap<String, Object> map = new ArrayMap<>();
        map.put("idData", lesson.getId());
        OkHttpUtils.post("http://www.study-site.example/data/getRichTip", map, TAG, new OkHttpUtils.SimpleOkCallBack(){
            @Override
            public void onResponse(String response) {
                super.onResponse(response);
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        answerList.add(jsonArray.optString(i));
                    }
                    // The adapter keeps this same list, and the notify that follows makes the
                    // pager re-read the page count.
                    adapter.setList(answerList);
                    adapter.notifyDataSetChanged();
                    // Linking again rebuilds the tabs for the new page count and reinstalls the
                    // gating listener.
                    configTabLayout();
                } catch (JSONException e) {
                }
            }
        });
    }

    /**
     * Shows the question text in a scroll view with its scroll bar hidden; setTitle must be called
     * before the view is created, since onCreateView reads the field.
     */
    public static class FgtTitle extends Fragment {
        String title;
        public void setTitle(String t) {
            title = t;
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ScrollView v = (ScrollView) inflater.inflate(R.layout.fgt_operation_title, container, false);
            v.setVerticalScrollBarEnabled(false);
            TextView tv = (TextView) v.findViewById(R.id.title);
            tv.setText(title);
            return v;
        }
    }

    /**
     * Landscape hides the answer area, goes full screen and gives the video frame the stored
     * screen height as width and width as height; portrait shows the answer area again and returns
     * the frame to screenW by smallHeight.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ViewGroup.LayoutParams lp = frameLayout.getLayoutParams();
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            answerLayout.setVisibility(View.GONE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            lp.width = screenH;
            lp.height = screenW;
            frameLayout.setLayoutParams(lp);
            videoSurface.getHolder().setFixedSize(screenH, screenW);
        } else {
            answerLayout.setVisibility(View.VISIBLE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(2000);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            lp.width = screenW;
            lp.height = smallHeight;
            frameLayout.setLayoutParams(lp);
            videoSurface.getHolder().setFixedSize(screenW, smallHeight);
        }
    }

    /**
     * Links the tabs to the pager and replaces their selection handling with a gate.
     * setupWithViewPager installs its own tab listener on each call, so the clear has to follow it
     * every time this runs.
     */
    private void configTabLayout() {
        tabLayout.setupWithViewPager(viewPager);
        // only the listener below moves the pager, so locked answers stay locked
        tabLayout.clearOnTabSelectedListeners();
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The question tab is always open; an answer tab moves the pager only once it is
                // unlocked, otherwise the confirmation dialog appears.
                if (tab.getPosition() == 0)
                    viewPager.setCurrentItem(0);
                else {
                    if (viewPager.canScroll())
                        viewPager.setCurrentItem(tab.getPosition());
                    else
                        showAnswerDialog();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    @Override
    public String tag() {
        return TAG;
    }

    /**
     * Pages come straight from answerList: index 0 becomes a question page and each later index an
     * answer page built with this course and lesson.
     */
    class Adapter extends FragmentPagerAdapter {
        List<String> list;
        public void setList(List<String> list) {
            this.list = list;
        }

        public Adapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            if (position == 0) {
                FgtTitle f = new FgtTitle();
                fragment = f;
                f.setTitle(list.get(position));
            } else {
                fragment = FgtOperationLesson.newInstance(list.get(position), course, lesson);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // A null list, before getAnswer has succeeded, counts as no pages.
            return list == null ? 0 : list.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Position 0 gets the question label and position n the numbered label for answer n; a
            // title plus three answers gives four tabs, the last numbered 3.
            return position == 0 ? "题目" : "第"+ position +"问";
        }
    }

}
