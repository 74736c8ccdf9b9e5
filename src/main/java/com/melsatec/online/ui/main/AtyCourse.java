/*
 * Shows the home screen of the Course passed as the parcelable course extra, which every lifecycle
 * method here dereferences. onCreate sizes the cover and wires the entry views. onStart fetches
 * the learner's progress, score and rank, and onResume rebuilds the blurred cover from the cached
 * course picture, so both refresh whenever the screen comes back into view. The shared click
 * listener opens the questions, week plan or trial, course table and community screens, and each
 * one receives the same course.
 */
package com.melsatec.online.ui.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melsatec.online.R;
import com.melsatec.online.model.Course;
import com.melsatec.online.ui.AtyBBS;
import com.melsatec.online.ui.BaseActivity;
import com.melsatec.online.ui.course.AtyCourseTable;
import com.melsatec.online.ui.course.AtyWeekPlanOrTrial;
import com.melsatec.online.ui.question.AtyQuestions;
import com.melsatec.online.util.Config;
import com.melsatec.online.util.OkHttpUtils;
import com.melsatec.online.util.PicassoUtil;
import com.melsatec.online.widget.ProgressCircle;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class AtyCourse extends BaseActivity {
	
	private static final String TAG = "AtyCourse";
	private Course course;
	/**
	 * Holds the latest blurred cover bitmap, which is replaced on each onResume.
	 */
	private Bitmap blur;
	LinearLayout llCourseCover;
	
    //点击监听器
 	View.OnClickListener clickListener = new View.OnClickListener() {
 		@Override
 		public void onClick(View v) {
 			if (v.getId() == R.id.course_textview_questions) {
 				// 问题
 				Intent i = new Intent(AtyCourse.this, AtyQuestions.class);
 				i.putExtra("course", course);
 				startActivity(i);
 			} else if (v.getId() == R.id.course_textview_first) {
				// 周计划或试听内容
				Intent i = new Intent(AtyCourse.this, AtyWeekPlanOrTrial.class);
				i.putExtra("course", course);
				startActivity(i);
			} else if (v.getId() == R.id.course_textview_course_table) {
				// 课程表
				Intent i = new Intent(AtyCourse.this, AtyCourseTable.class);
				i.putExtra("course", course);
				startActivity(i);
			} else if(v.getId() == R.id.course_textview_community) {
				// The community screen receives the course under the key ATYBBS_course, while the
				// other three targets get it under course.
				Intent i = new Intent(AtyCourse.this, AtyBBS.class);
				i.putExtra("ATYBBS_course", course);
				startActivity(i);
			}
 		}
 	};

 	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aty_course);
 	    
 	    Intent intent = getIntent();
		course = intent.getParcelableExtra("course");
		llCourseCover = (LinearLayout) findViewById(R.id.course_linearLayout_cover);
 	    
 	    //调整封面大小
 	    Display display = getWindowManager().getDefaultDisplay();
 	    Point size = new Point();
 	    display.getSize(size);
 	    // Keeps the cover at a 560:344 width-to-height ratio of the screen width using integer
 	    // math: a 1080-pixel-wide screen gives 1080*344/560 = 663 pixels tall, rounded down.
 	    llCourseCover.setLayoutParams(new LinearLayout.LayoutParams(size.x, size.x*344/560));
 	    
 	    // 周计划或试听内容
 	    TextView tvLessonList = (TextView) findViewById(R.id.course_textview_first);
		tvLessonList.setOnClickListener(clickListener);

		// An on course labels this entry as its week plan and any other course as trial content;
		// both cases open AtyWeekPlanOrTrial.
		if (course.isOn()) {
			tvLessonList.setText(R.string.plan_week_plan);
		} else {
			tvLessonList.setText(R.string.trial_content);
		}
 	    
 	   // 课表
 	    TextView tvCourseTable = (TextView) findViewById(R.id.course_textview_course_table);
 	    tvCourseTable.setOnClickListener(clickListener);
 	    // 问题
		TextView tvQuestions = (TextView) findViewById(R.id.course_textview_questions);
 	    tvQuestions.setOnClickListener(clickListener);
		// 课程名称
		TextView tvCourseName = (TextView) findViewById(R.id.course_course_name);
		tvCourseName.setText(course.getTitle());
		// 社区
		findViewById(R.id.course_textview_community).setOnClickListener(clickListener);

		findViewById(R.id.course_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		//加载背景
		Bitmap bitmap = PicassoUtil.loadBitmapFromFile(Config.getPicName(course.getID()).replace('/', '_'));
		blur = Config.fastblur(this, bitmap, 25);
		llCourseCover.setBackgroundDrawable(new BitmapDrawable(blur));
	}

	@Override
	protected void onStart() {
		super.onStart();
		ArrayMap<String, Object> map = new ArrayMap<>();
		map.put("idCourse", course.getID());
		OkHttpUtils.post("http://www.courses.example/class/getInfo", map, TAG, new OkHttpUtils.SimpleOkCallBack() {
			@Override
			public void onResponse(String s) {
				try {
					JSONObject json = new JSONObject(s);
					// getInt throws on a missing or non-numeric field, which lands in the catch
					// below before any view is touched, so all three keep their previous values.
					int rank = json.getInt("rank"),
							scoreXueba = json.getInt("scoreXueba"),
							lessonLearned = json.getInt("lessonLearned");
					ProgressCircle pcProgress = (ProgressCircle) findViewById(R.id.course_textview_progress);
					// Turns lessons learned over total lessons into a percentage with one decimal:
					// 7 of 12 gives 0.58333, times 1000 rounds to 583, and divided by 10 gives
					// 58.3.
					float progress = lessonLearned * 1.0f / course.getTotalLesson();
					float p = (float) Math.round(progress * 1000) / 10;
					pcProgress.setProgress(p);
					TextView tvTotalComplements = (TextView) findViewById(R.id.course_textview_score_xueba);
					tvTotalComplements.setText(scoreXueba + "");
					TextView tvXuebaRank = (TextView) findViewById(R.id.current_action_xueba_rank);
					tvXuebaRank.setText(rank + "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(IOException e) {
				// A network failure only shows a toast; the progress, score and rank views keep
				// what they showed before.
				Toast.makeText(AtyCourse.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public String tag() {
		return TAG;
	}
}
