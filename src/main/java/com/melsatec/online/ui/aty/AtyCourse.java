/*
 * Shows one course's home screen from the "course" parcel extra, and closes at once if none is
 * given. The cover area is sized from the screen width and gets a blurred copy of the course
 * picture, computed on a background thread and posted back to the view. Four text views open other
 * activities with the course attached. A rightward fling, an edge swipe, the home button or the
 * qzone view close the screen. On each onStart an InfoTask posts the course id to /class/getInfo
 * and fills in lesson progress, score and rank when the reply arrives.
 */
package com.melsatec.online.ui.aty;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melsatec.online.R;
import com.melsatec.online.ui.AtyBBS;
import com.melsatec.online.util.Config;
import com.melsatec.online.model.Course;
import com.melsatec.online.net.NetTask;
import com.melsatec.online.util.ImageFactory;
import com.melsatec.online.widget.ProgressCircle;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class AtyCourse extends SwipeBackActivity implements View.OnClickListener {
    /**
     * Null only when the intent carried no course; onStart checks it.
     */
    private Course course;

    /**
     * The loaded course picture and its blurred copy; both are recycled in onDestroy.
     */
    private Bitmap bitmap, blur;
    private GestureDetectorCompat mDetector;
    private static String DEBUG_TAG = "gesture_debug";

    // 友盟统计
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);       //统计时长
    }

    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_course);
        //右划
        SwipeBackLayout mSwipeBackLayout = getSwipeBackLayout();
        // Half the screen width counts as the swipe edge, so a drag starting anywhere in the left
        // half can swipe back.
        mSwipeBackLayout.setEdgeSize(getResources().getDisplayMetrics().widthPixels/2);
        mSwipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
        course = getIntent().getParcelableExtra("course");
        if (course == null) {
            // The else branch below runs only with a course, so no view is wired when finish is
            // called here.
            finish();
        } else {
            ActionBar actionBar = getActionBar();
            if (actionBar != null)
                actionBar.hide();
            mDetector = new GestureDetectorCompat(this, new MyGestureListener());

            final LinearLayout llCourseCover = (LinearLayout) findViewById(R.id.qq);
            Display display = getWindowManager().getDefaultDisplay();
            Point out = new Point();
            display.getSize(out);
            // The height keeps a 560:344 ratio to the screen width. For example, 1080 px wide
            // gives 1080*344/560 = 663 px.
            llCourseCover.setLayoutParams(new LinearLayout.LayoutParams(out.x, out.x * 344 / 560));
            bitmap = ImageFactory.loadBitmap( Config.getPicName(course.getID()));

            (new Thread() {
                public void run() {
                    // The blur is computed off the main thread.
                    blur = Config.fastblur(AtyCourse.this, bitmap, 25);
                    // Views must be changed on the UI thread, so the drawable is set through post.
                    llCourseCover.post(new Runnable() {
                        @Override
                        public void run() {
                            llCourseCover.setBackgroundDrawable(new BitmapDrawable(blur));
                        }
                    });
                }
            }).start();

            final TextView tvLessonList = (TextView) findViewById(R.id.course_textview_progress);
            tvLessonList.setOnClickListener(this);

            // The label shown depends on course.isOn(); the click target is the same either way.
            if (course.isOn()) {
                tvLessonList.setText(R.string.send_feedback_fail);
            }
            else
                tvLessonList.setText(R.string.finish_and_comment);


            final TextView tvCourseTable = (TextView) findViewById(R.id.current_action_xueba_rank);
            tvCourseTable.setOnClickListener(this);

            final TextView tvQuestions = (TextView) findViewById(R.id.course_textview_first);
            tvQuestions.setOnClickListener(this);

            final TextView tvCourseName = (TextView) findViewById(R.id.course_linearLayout_cover);
            tvCourseName.setText(course.getTitle());

            final TextView tvBBS = (TextView) findViewById(R.id.course_textview_course_table);
            tvBBS.setOnClickListener(this);

            // Tapping this view closes the screen.
            View qzone = findViewById(R.id.qzone);
            qzone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // No request is sent when onCreate found no course.
        if (course == null)
            return;
        JSONObject map = new JSONObject();
        try {
            // The request body is the JSON object with the single key idCourse. Sending it from
            // onStart refreshes the figures each time the screen comes back into view.
            map.put("idCourse", course.getID());
            (new InfoTask(map.toString(), new WeakReference<>(this))).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Recycling frees the pixel memory. blur can still be null if the blur thread has not
        // finished.
        if (null != bitmap)
            bitmap.recycle();

        if (null != blur)
            blur.recycle();

    }

    @Override
    public void onClick(View v) {

        // Dispatches by view id. Each target gets the course under "course", except AtyBBS, which
        // reads "ATYBBS_course".
        if (v.getId() == R.id.course_textview_first) {

            Intent i = new Intent(AtyCourse.this, AtyQuestions.class);
            i.putExtra("course", course);
            startActivity(i);
        } else if (v.getId() == R.id.course_textview_progress) {


            Intent i = new Intent(AtyCourse.this, AtyWeekPlanOrTrial.class);
            i.putExtra("course", course);
            startActivity(i);


        } else if (v.getId() == R.id.current_action_xueba_rank) {
            Intent i = new Intent(AtyCourse.this, AtyCourseTable.class);
            i.putExtra("course", course);
            startActivity(i);

        } else if (v.getId() == R.id.course_textview_course_table) {
            Intent i = new Intent(AtyCourse.this, AtyBBS.class);
            i.putExtra("ATYBBS_course", course);
            startActivity(i);

        }
    }


    public boolean onTouchEvent(MotionEvent event) {
        // The detector's result is ignored, and the event still goes to the default handling.
        this.mDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent event) {
            Log.d(DEBUG_TAG, "onDown: " + event.toString());
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            try {

                // Closes only on a rightward fling covering more than 200 px at over 240 px/s,
                // such as from x 100 to x 350; anything else returns false.
                if (e2.getX() - e1.getX() > 200 && velocityX > 240) {
                    Log.d(DEBUG_TAG, "onFlinge1:" + e1.toString() + "e2: " + e2.toString());
                    AtyCourse.this.finish();
                } else {
                    return false;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The action bar's home button closes the screen, like the back gesture.
            case android.R.id.home: {
                finish();
                handled = true;
                break;
            }
            default: {
                handled = super.onOptionsItemSelected(item);
                break;
            }
        }
        return handled;
    }


    /**
     * Static, with a weak reference, so a pending request does not keep the activity alive after
     * it closes.
     */
    static class InfoTask extends NetTask {
        WeakReference<AtyCourse> atyRef;

        public InfoTask(String params, WeakReference<AtyCourse> atyRef) {
            // Sends the JSON params to the /class/getInfo path through NetTask.
            super("/class/getInfo", params);
            this.atyRef = atyRef;
        }

        @Override
        protected void onPostExecute(String s) {
            AtyCourse aty = atyRef.get();
            // Drops the result if the activity has been collected or is closing, since its views
            // are no longer shown.
            if (aty == null || aty.isFinishing())
                return;
            // A null result is treated as a failed request and only shows a toast.
            if (null == s)
                Toast.makeText(aty, aty.getString(R.string.play_video_when_under_no_wifi), Toast.LENGTH_SHORT).show();
            else {
                try {
                    JSONObject json = new JSONObject(s);
                    // All three keys are required; a missing one throws JSONException and no view
                    // is updated.
                    int rank = json.getInt("rank");
                    int scoreXueba = json.getInt("scoreXueba");
                    int lessonLearned = json.getInt("lessonLearned");

                    ProgressCircle pcProgress = (ProgressCircle) aty.findViewById(R.id.course_course_name);
                    // Fraction of lessons learned, turned into a percentage rounded to one
                    // decimal. For example, 7 of 30 gives 0.2333, Math.round(233.33) = 233, so
                    // 23.3.
                    float progress = lessonLearned * 1.0f / aty.course.getTotalLesson();
                    progress = Math.round(progress * 1000) / 10f;
                    pcProgress.setProgress(progress);

                    TextView tvTotalComplements = (TextView) aty.findViewById(R.id.course_back);
                    tvTotalComplements.setText("" + scoreXueba);

                    TextView tvXuebaRank = (TextView) aty.findViewById(R.id.course_textview_score_xueba);
                    tvXuebaRank.setText("" + rank);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }
}
