/*
 * Binds a flat list of Lesson items into rows that show the title, a learned or not-learned
 * marker, and a LoadingButton configured for the lesson within the adapter's course.
 */
package com.melsatec.online.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsatec.online.R;
import com.melsatec.online.model.Course;
import com.melsatec.online.model.Lesson;
import com.melsatec.online.ui.aty.AtyLessonList;
import com.melsatec.online.widget.LoadingButton;

public class LessonListAdapter extends ArrayAdapter<Lesson> {
	private Context context;
	private Course course;
	TextView tv_child;
	int resource;
	public LessonListAdapter(Context context, int resource,Course course) {
		super(context, resource);
		this.context = context;
		this.resource =resource;
		this.course = course;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if (convertView == null)
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.question_adapter_progress, parent, false);
		
		LinearLayout layout = (LinearLayout)convertView;
		// tv_child is a field that each getView call overwrites, so it refers only to the row
		// bound most recently.
		tv_child = (TextView)convertView.findViewById(R.id.plan_group_indicator);
		tv_child.setText(getItem(position).getTitle());
		ImageView iv = (ImageView)convertView.findViewById(R.id.plan_group_text);
		
		Lesson lesson = getItem(position);
		
		if(lesson.isLearned())
			iv.setImageResource(R.drawable.lesson_completed);
		else
			iv.setImageResource(R.drawable.lesson_uncompleted);
		LoadingButton loadingButton = (LoadingButton)convertView.findViewById(R.id.question_user_avatar);
		
		AtyLessonList.setLoadingButton(loadingButton, course, lesson, context);
		// Unlike the expandable adapter, this check ignores canLearn: only lessons of type
		// "kjUpload" hide the button, and a null type would throw.
		if(lesson.getType().equals("kjUpload"))
			loadingButton.setVisibility(View.INVISIBLE);
		else
			loadingButton.setVisibility(View.VISIBLE);
		
		return convertView;
	}

}
