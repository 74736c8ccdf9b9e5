/*
 * Feeds an expandable list with lesson groups: GroupData holds each group's title, and
 * ChildrenData, at the same index, holds that group's lessons or null. A null entry marks a group
 * with no children, which getChildrenCount reports as empty and getGroupView draws in a separate
 * style without the arrow. Child rows show the numbered lesson title, a learned icon and a
 * download button configured by AtyLessonList.setLoadingButton.
 */
package com.melsatec.online.ui.course;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsatec.online.R;
import com.melsatec.online.model.Course;
import com.melsatec.online.model.Lesson;
import com.melsatec.online.widget.LoadingButton;

import java.util.List;

public class ExpandableAdapter extends BaseExpandableListAdapter {
    private List<String> GroupData;
    private List<List<Lesson>> ChildrenData;
    private Context context;
    private Course course;

    public ExpandableAdapter(Context context, Course course) {
        this.context = context;
        this.course = course;
    }

    /**
     * Must be called before the list asks for counts, since the count methods read these lists
     * directly; both lists need the same length because group views index ChildrenData by group
     * position.
     */
    public void setData(List<String> group, List<List<Lesson>> child) {
        this.GroupData = group;
        this.ChildrenData = child;
    }

    @Override
    public Lesson getChild(int groupPosition, int childPosition) {
        return ChildrenData.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Every child and group id is 0 and hasStableIds is false, so ids carry no meaning here.
        return 0;
    }

    @Override
    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Rows are recycled, so every branch below sets the image and visibility again to clear
        // what the previous lesson left.
        if (null == convertView)
            convertView = LayoutInflater.from(context).inflate(R.layout.plan_child, parent, false);
        TextView myText = (TextView) convertView.findViewById(R.id.plan_child_text);
        Lesson lesson = getChild(groupPosition, childPosition);
        // Numbering restarts in each group: childPosition 0 gives the number 1 between the order
        // and lesson strings, followed by the title.
        myText.setText(context.getString(R.string.order) + (childPosition + 1) + context.getString(R.string.lesson) + " " + lesson.getTitle());
        ImageView iv = (ImageView) convertView.findViewById(R.id.plan_child_indicator);
        if (lesson.isLearned())
            iv.setImageResource(R.drawable.lesson_completed);
        else
            iv.setImageResource(R.drawable.lesson_uncompleted);
        LoadingButton loadingButton = (LoadingButton) convertView.findViewById(R.id.plan_child_load_video);
        AtyLessonList.setLoadingButton(loadingButton, course, lesson, context);
        // INVISIBLE rather than GONE keeps the button's space, so titles stay aligned whether or
        // not a lesson offers a download.
        if (lesson.canLearn() && !lesson.getType().equals("kjUpload"))
            loadingButton.setVisibility(View.VISIBLE);
        else
            loadingButton.setVisibility(View.INVISIBLE);
        return convertView;
    }
    public List<List<Lesson>> getChildrenData() {
        return ChildrenData;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return ChildrenData.get(groupPosition) == null ? 0 : ChildrenData.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return GroupData.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return GroupData.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if(null == convertView)
            convertView = LayoutInflater.from(context).inflate(R.layout.plan_group,parent,false);
        TextView myText = (TextView) convertView.findViewById(R.id.plan_group_text);
        ImageView iv = (ImageView)convertView.findViewById(R.id.plan_group_indicator);
        FrameLayout container = (FrameLayout)convertView.findViewById(R.id.plan_group_container);
        myText.setText(GroupData.get(groupPosition));
        // A collapsed group shows the down arrow and an expanded one the up arrow.
        if(!isExpanded)
            iv.setImageResource(R.mipmap.ic_keyboard_arrow_down);
        else
            iv.setImageResource(R.mipmap.ic_keyboard_arrow_up);
        // A group without a child list gets a white background, its own text colour and no arrow;
        // other groups get a different background, black text and a visible arrow.
        if (ChildrenData.get(groupPosition) == null) {
            container.setBackgroundColor(Color.WHITE);
            myText.setTextColor(0xffff6600);
            iv.setVisibility(View.INVISIBLE);
        } else {
            container.setBackgroundColor(0xfff0f0f0);
            myText.setTextColor(Color.BLACK);
            iv.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}
