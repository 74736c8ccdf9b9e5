/*
 * Binds Course items into list rows that show a cover image fetched by the course's ID, an end
 * date prefixed by a string resource, and the course title. A row view is inflated only when the
 * list passes no recycled one.
 */
package com.melsatec.online.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsatec.online.R;
import com.melsatec.online.model.Course;
import com.melsatec.online.util.ImageFactory;

public class CourseAdapter extends ArrayAdapter<Course> {

	private Context context;
	public CourseAdapter(Context context, int resource) {

		super(context, resource);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflate only when there is no recycled view, so that the same findViewById lookups below
		// work on either kind of view.
		if (convertView == null)
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.design_layout_snackbar, parent, false);
		
		final Course course = getItem(position);
		ImageView ivCourseCover = (ImageView)convertView.findViewById(R.id.plan_back);
		// The image path is built from the item's ID, so each course gets its own cover path, and
		// the flag is passed to ImageFactory as given.
		ImageFactory.showImage(ivCourseCover,"http://stat.melsatec.com/img/course/"+getItem(position).getID() + "/cover.jpg",true);
		
		TextView tvEndDate = (TextView)
				convertView.findViewById(R.id.snackbar_action);
		tvEndDate.setText(getContext().getString(R.string.delete_video_success) +
				getItem(position).getEndDate());
		
		TextView tvCourseName = (TextView) 
				convertView.findViewById(R.id.snackbar_text);
		tvCourseName.setText(getItem(position).getTitle());
		return convertView;
	}

}
