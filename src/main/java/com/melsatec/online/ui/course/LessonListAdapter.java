/*
 * Binds each Lesson to a reused plan_child row. The row shows the title, a completed or
 * uncompleted indicator chosen by isLearned, and a LoadingButton that AtyLessonList sets up for
 * this course and lesson.
 */
package com.melsatec.online.ui.course;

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
import com.melsatec.online.widget.LoadingButton;

public class LessonListAdapter extends ArrayAdapter<Lesson> {
    /**
     * Reassigned on every getView call, so it holds only the most recently bound row's title view.
     */
    TextView tv_child;
    int resource;
    private Context context;
    private Course course;

    public LessonListAdapter(Context context, int resource, Course course) {
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.course = course;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so every view in the row is set again below on each call.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.plan_child, parent, false);
        }

        LinearLayout layout = (LinearLayout) convertView;
        tv_child = (TextView) convertView.findViewById(R.id.plan_child_text);
        tv_child.setText(getItem(position).getTitle());

        ImageView iv = (ImageView) convertView.findViewById(R.id.plan_child_indicator);
        Lesson lesson = getItem(position);
        if (lesson.isLearned()) {
            iv.setImageResource(R.drawable.lesson_completed);
        } else {
            iv.setImageResource(R.drawable.lesson_uncompleted);
        }

        LoadingButton loadingButton = (LoadingButton) convertView.findViewById(R.id.plan_child_load_video);
        AtyLessonList.setLoadingButton(loadingButton, course, lesson, context);

        // Both branches set visibility because a recycled row may carry the previous lesson's
        // state. INVISIBLE keeps the button's space in the layout.
        if (lesson.getType().equals(Lesson.TYPE_SPECIAL)) {
            loadingButton.setVisibility(View.INVISIBLE);
        } else {
            loadingButton.setVisibility(View.VISIBLE);
        }

        return convertView;
    }
}
