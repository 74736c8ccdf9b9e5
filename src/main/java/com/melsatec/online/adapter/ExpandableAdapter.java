/*
 * Feeds an expandable list of lesson groups. Header texts come from one list, and each group's
 * lessons come from a second list at the same index. setData must run before the list asks for
 * counts or views, because both lists start out null. A group whose lesson list is null is shown
 * as a plain header with no arrow and has zero children. Each lesson row shows its number within
 * the group, its title, a learned marker and a LoadingButton that AtyLessonList configures.
 */
package com.melsatec.online.adapter;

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
import com.melsatec.online.ui.aty.AtyLessonList;
import com.melsatec.online.widget.LoadingButton;

import java.util.List;

public class ExpandableAdapter extends BaseExpandableListAdapter{
 
	/**
	 * GroupData and ChildrenData are index-aligned: entry i of ChildrenData holds the lessons
	 * under header i, or null.
	 */
	private List<String> GroupData;
	private List<List<Lesson>> ChildrenData;
	private Course course;
	private Context context ;

	public ExpandableAdapter(Context context,Course course){
		this.context = context;
		this.course = course;
	}
 
 
	public void setData(List<String> group, List<List<Lesson>> child) {
		this.GroupData = group;
		this.ChildrenData = child;
	}
 
 
	@Override
	public Lesson getChild(int groupPosition, int childPosition) {
		// Throws if an index is out of range or the group's list is null; the list asks only for
		// children below getChildrenCount, which returns 0 for a null group.
		return ChildrenData.get(groupPosition).get(childPosition);
	}
 
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Every child and group id is 0, which matches hasStableIds returning false.
		return 0;
	}

 
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		if(convertView==null){
			convertView = LayoutInflater.from(context).inflate(R.layout.question_adapter_progress, parent,false);
		}
			
		TextView myText = (TextView) convertView.findViewById(R.id.plan_group_indicator);
		Lesson lesson = getChild(groupPosition, childPosition);
		
		// The label is built from a string resource, the 1-based position, a second string
		// resource, a space and the title, so the third child in a group is numbered 3.
		myText.setText(context.getString(R.string.reply) +(childPosition+1) + context.getString(R.string.network_not_available) + " " +lesson.getTitle());
		ImageView iv = (ImageView)convertView.findViewById(R.id.plan_group_text);
		
		// learned and not-yet-learned lessons get different markers
		if(lesson.isLearned())
			iv.setImageResource(R.drawable.lesson_completed);
		else
			iv.setImageResource(R.drawable.lesson_uncompleted);
		
		LoadingButton loadingButton = (LoadingButton)convertView.findViewById(R.id.question_user_avatar);
		// The button is configured before its visibility is set, so a hidden button is still set
		// up for this lesson.
		AtyLessonList.setLoadingButton(loadingButton, course, lesson, context);
		// The button shows only for lessons that canLearn allows and whose type is not "kjUpload";
		// a null type would throw here.
		if(lesson.canLearn()&&!lesson.getType().equals("kjUpload"))
			loadingButton.setVisibility(View.VISIBLE);
		else
			loadingButton.setVisibility(View.INVISIBLE);
		
		return convertView;
	}

	public List<List<Lesson>> getChildrenData(){
		return ChildrenData;
	}
	
	@Override
	public int getChildrenCount(int groupPosition) {
		return ChildrenData.get(groupPosition)==null? 0: ChildrenData.get(groupPosition).size();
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
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if(convertView==null)
			convertView=(LayoutInflater.from(context).inflate(R.layout.question_answer_menu, parent,false));
		
		TextView myText = (TextView) convertView.findViewById(R.id.question_reply_number);
		ImageView iv = (ImageView)convertView.findViewById(R.id.reply);
		FrameLayout container = (FrameLayout)convertView.findViewById(R.id.question_user);
		
		myText.setText(GroupData.get(groupPosition));

		if(!isExpanded)
			iv.setImageResource(R.drawable.ic_keyboard_arrow_down);
		else
			iv.setImageResource(R.drawable.ic_keyboard_arrow_up);
		
		// a group without children is shown as a plain header
		if(ChildrenData.get(groupPosition)==null){
			container.setBackgroundColor(Color.WHITE);
			myText.setTextColor(0xFFFF6600);
			iv.setVisibility(View.INVISIBLE);
		}
		else{
			container.setBackgroundColor(0xFFF0F0F0);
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
