/*
 * Shows one exercise as a tabbed pager: page 0 holds the question text and each later page holds
 * one answer, with the answer pages locked at first. onCreate reads the Course and Lesson extras
 * and wires the TabLayout to an InterceptViewPager. It then chains two requests: getExerciseTitle
 * puts the question at index 0 of answerList and only then calls getAnswer, which appends the
 * answers and hands the list to the Adapter. Scrolling unlocks on a JSON-object reply from
 * fetchCanScroll, on a learned lesson, on a course outside two id prefixes, or when the user
 * confirms showAnswerDialog. A video area inside frameLayout switches between a small portrait box
 * and full-screen landscape in onConfigurationChanged.
 */
package com.melsatec.online.ui.aty;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.melsatec.online.R;
import com.melsatec.online.model.Course;
import com.melsatec.online.model.Lesson;
import com.melsatec.online.net.NetTask;
import com.melsatec.online.ui.fgt.FgtOperationLesson;
import com.melsatec.online.util.OkHttpUtils;
import com.melsatec.online.widget.InterceptViewPager;
import com.melsatec.online.widget.VideoControllerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描    述：练习界面<br>
 */
public class AtyOperationLesson extends Activity {
    private static final String TAG = "AtyExerciseLesson";

    /**
     * Intent extra keys for the Parcelable Course and Lesson read in onCreate; both must be
     * present, because their getters are called directly later.
     */
    public static String INTENT_COURSE = "intent_course";

    public static String INTENT_LESSON = "intent_lesson";

    private Course course;

    private Lesson lesson;

    private ProgressBar progressBar;

    private View answerLayout;

    private TabLayout tabLayout;

    private InterceptViewPager viewPager;

    private Adapter adapter;

    /**
     * Shared page source: index 0 is the question text and each later index is one answer; after
     * getAnswer the Adapter holds this same list.
     */
    private ArrayList<String> answerList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        course = getIntent().getParcelableExtra(INTENT_COURSE);
        lesson = getIntent().getParcelableExtra(INTENT_LESSON);
        setContentView(R.layout.abc_select_dialog_material);
        final TextView v = (TextView) findViewById(R.id.search_voice_btn);
        // If the title view isn't in the inflated layout, the activity closes before any request
        // is sent.
        if (v == null) {
            finish();
        } else {
            v.setText(lesson.getTitle());
            // Asks the server whether this lesson's answers were already watched; a positive reply
            // unlocks the answer pages.
            fetchCanScroll();
            tabLayout = (TabLayout) findViewById(R.id.videoSurface);
            viewPager = (InterceptViewPager) findViewById(R.id.progress);
            // Swipes that the locked pager blocks are reported here and turned into the unlock
            // prompt.
            viewPager.setOnInterceptedListener(new InterceptViewPager.OnInterceptedListener() {
                @Override
                public void onIntercepted() {
                    showAnswerDialog();
                }
            });
            // The adapter starts with no list, so getCount is 0 and no pages show until getAnswer
            // fills it.
            adapter = new Adapter(getFragmentManager());
            viewPager.setAdapter(adapter);
            configTabLayout();
            answerLayout = findViewById(R.id.videoSurfaceContainer);
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
            // Created before getExerciseTitle so that the question text lands at index 0, ahead of
            // the answers.
            answerList = new ArrayList<>();
            getExerciseTitle();
            // Learned lessons and courses outside the two intercepted prefixes start unlocked;
            // otherwise the pager stays locked until fetchCanScroll or the dialog unlocks it.
            if (lesson.isLearned() || !courseShouldIntercept()) {
                viewPager.setCanScroll(true);
            }
        }
    }

    private void fetchCanScroll() {
        Map<String, String> p = new ArrayMap<>();
        p.put("idData", lesson.getId());
        p.put("idCourse", course.getID());
        new NetTask("/data/isAnswerWatched", new JSONObject(p).toString()) {
            @Override
            protected void onPostExecute(String s) {
                // a response that parses as a JSON object unlocks the answer pages
                try {
                    // Non-JSON text or a null reply makes this constructor throw, and the catch
                    // leaves the pager locked.
                    new JSONObject(s);
                    viewPager.setCanScroll(true);
                } catch (Exception e) {
                }
            }
        }.execute();
    }

    private void fireWatchAnswer() {
        Map<String, String> p = new ArrayMap<>();
        p.put("idData", lesson.getId());
        p.put("idCourse", course.getID());
        // Marks the answer as watched for this lesson and course, sending scoreXueba as 1; the
        // reply is ignored.
        p.put("scoreXueba", "1");
        new NetTask("/data/watchAnswer", new JSONObject(p).toString()).execute();
    }

    private void showAnswerDialog() {
        // The positive button unlocks the pager, smooth-scrolls to page 1 (the first answer) and
        // reports the view; the negative button only closes the dialog.
        new AlertDialog.Builder(this)
                .setMessage(R.string.show_answer_without_xue_ba)
                .setPositiveButton(R.string.register, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        viewPager.setCanScroll(true);
                        viewPager.setCurrentItem(1, true);
                        fireWatchAnswer();
                    }
                }).setNegativeButton(R.string.check_netstate, null).show();
    }

    private boolean courseShouldIntercept() {
        String idCourse = course.getID();
        // For example, an id starting with ncre_24 returns true and keeps the answers locked,
        // while any other prefix returns false.
        return idCourse.startsWith("ncre_24") || idCourse.startsWith("ncre_29");
    }

    private void configTabLayout() {
        // setupWithViewPager rebuilds the tabs from the adapter's page titles, so this runs again
        // after the answers load; the listener is set afterwards so that tab taps go through the
        // lock check below.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The question tab is always reachable; answer tabs open only when the pager is
                // unlocked, and otherwise the unlock prompt appears.
                if (tab.getPosition() == 0) {
                    viewPager.setCurrentItem(0);
                } else {
                    if (viewPager.canScroll()) {
                        viewPager.setCurrentItem(tab.getPosition());
                    } else {
                        showAnswerDialog();
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
        });
    }

    private void getAnswer() {
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("idData", lesson.getId());
        // Tagged with TAG; the same tag is passed to OkHttpUtils.cancel in onDestroy.
        OkHttpUtils.post("http://www.lesson-hub.example/data/getRichTip", map, TAG, new OkHttpUtils.SimpleOkCallBack() {
            @Override
            public void onResponse(String response) {
                super.onResponse(response);
                try {
                    JSONArray array = new JSONArray(response);
                    for (int i = 0; i < array.length(); i++) {
                        // optString turns each array element into its string form, so items that
                        // aren't strings still yield a page.
                        answerList.add(array.optString(i));
                    }
                    // setList keeps a reference to answerList itself, so the adapter and this
                    // activity share one list; the tabs are then rebuilt for the new page count.
                    adapter.setList(answerList);
                    adapter.notifyDataSetChanged();
                    configTabLayout();
                } catch (JSONException e) {
                    // A reply that isn't a JSON array leaves only the question page and shows a
                    // network error toast.
                    Toast.makeText(AtyOperationLesson.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void getExerciseTitle() {
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("idLesson", lesson.getId());
        JSONObject json = new JSONObject(map);
        NetTask task = new NetTask("/lesson/getLesson", json.toString()) {
            @Override
            protected void onPostExecute(String s) {
                // A null reply means the question text couldn't be fetched, and the screen closes.
                if (s == null) {
                    finish();
                } else {
                    if (answerList == null) answerList = new ArrayList<>();
                    // Line breaks arrive as <br> tags; for example a<br>b becomes a, newline, b
                    // for the plain TextView.
                    s = s.replace("<br>", "\n");
                    answerList.add(s);
                    // Requested only after the question text is added, which keeps the question at
                    // index 0.
                    getAnswer();
                }
            }
        };
        task.execute();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ViewGroup.LayoutParams params = frameLayout.getLayoutParams();
        Window window = getWindow();
        // Landscape hides the answer area, goes full screen and swaps width and height, sizing the
        // video to screenH by screenW; portrait restores screenW by smallHeight.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            answerLayout.setVisibility(View.GONE);
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            params.width = screenH;
            params.height = screenW;
            frameLayout.setLayoutParams(params);
            videoSurface.getHolder().setFixedSize(screenH, screenW);
        } else {
            answerLayout.setVisibility(View.VISIBLE);
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.clearFlags(2000);
            window.setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            params.width = screenW;
            params.height = smallHeight;
            frameLayout.setLayoutParams(params);
            videoSurface.getHolder().setFixedSize(screenW, smallHeight);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the request tagged in getAnswer.
        OkHttpUtils.cancel(TAG);
    }

    class Adapter extends FragmentPagerAdapter {

        /**
         * Set by getAnswer; null until then.
         */
        List<String> list;

        public void setList(List<String> list) {
            this.list = list;
        }

        public Adapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment f = null;
            // Position 0 always shows the question; every other position wraps its answer string
            // in an FgtOperationLesson together with the course and lesson.
            if (position == 0) {
                FgtTitle t = new FgtTitle();
                t.setTitle(list.get(position));
                f = t;
            } else {
                f = FgtOperationLesson
                        .newInstance(list.get(position), course, lesson);
            }
            return f;
        }

        @Override
        public int getCount() {
            // There are zero pages before setList is called.
            if (list == null) {
                return 0;
            } else {
                return list.size();
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Tab 0 is labelled 题目 and tab n is labelled 第n问; for example, position 2 gives 第2问.
            return position == 0 ? "题目" : "第" + position + "问";
        }
    }

    public static class FgtTitle extends Fragment {

        /**
         * Passed in through setTitle before the fragment is shown, not through fragment arguments.
         */
        String title;

        public void setTitle(String title) {
            this.title = title;
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ScrollView v = (ScrollView) inflater.inflate(R.layout.fgt_question_list, container, false);
            // Hides the scroll bar of the inflated ScrollView and shows the title in its TextView.
            v.setVerticalScrollBarEnabled(false);
            TextView t = (TextView) v.findViewById(R.id.title);
            t.setText(title);
            return v;
        }
    }

    SurfaceView videoSurface;
    MediaPlayer player;
    boolean isFullScreen = false;
    /**
     * screenW and screenH serve as the portrait width and height, and landscape swaps them;
     * smallHeight is the portrait video height.
     */
    int screenW, screenH, smallHeight;
    FrameLayout frameLayout;
    VideoControllerView controller;
    /**
     * Attaches the player's output to the surface once the surface exists.
     */
    SurfaceHolder.Callback holderCallBack = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            player.setDisplay(surfaceHolder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

        }
    };
    /**
     * Bridges VideoControllerView to player; buffering is reported as 0, and pausing and seeking
     * are always allowed.
     */
    VideoControllerView.MediaPlayerControl mediaPlayerControl = new VideoControllerView.MediaPlayerControl() {
        @Override
        public void start() {
            player.start();
        }

        @Override
        public void pause() {
            player.pause();
        }

        @Override
        public int getDuration() {
            return player.getDuration();
        }

        @Override
        public int getCurrentPosition() {
            return player.getCurrentPosition();
        }

        @Override
        public void seekTo(int i) {
            player.seekTo(i);
        }

        @Override
        public boolean isPlaying() {
            return player.isPlaying();
        }

        @Override
        public int getBufferPercentage() {
            return 0;
        }

        @Override
        public boolean canPause() {
            return true;
        }

        @Override
        public boolean canSeekBackward() {
            return true;
        }

        @Override
        public boolean canSeekForward() {
            return true;
        }

        @Override
        public boolean isFullScreen() {
            return isFullScreen;
        }

        @Override
        public void toggleFullScreen() {
            // Flips isFullScreen and asks for the matching orientation; onConfigurationChanged
            // applies the layout for each orientation.
            if (isFullScreen) {
                isFullScreen = false;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                isFullScreen = true;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
    };
}
