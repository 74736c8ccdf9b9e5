/*
 * Array adapter that renders each Course as a row with its cover image, end date and title,
 * reusing recycled row views. Covers are looked up first in a local file cache keyed by the cover
 * URL. On a miss they are fetched through Picasso and written to that cache when they arrive.
 */
package com.melsatec.online.ui.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsatec.online.R;
import com.melsatec.online.model.Course;
import com.melsatec.online.util.PicassoUtil;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class CourseAdapter extends ArrayAdapter<Course> {
    private Context context;
    public CourseAdapter(Context context, int resource) {
        super(context, resource);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.course_adapter_item, parent, false);
        }

        Course item = getItem(position);
        final ImageView inCourseCover = (ImageView) convertView.findViewById(R.id.course_adapter_picture);
        // The cover URL ends in the course ID and /cover.jpg; replacing every slash with an
        // underscore gives the cache key, so ID 7 yields a key ending in _course_7_cover.jpg.
        String url = "http://stat.lessonsite.example/img/course/" + getItem(position).getID() + "/cover.jpg";
        final String path = url.replace('/','_');

        final Bitmap b = PicassoUtil.loadBitmapFromFile(path);
        if (b == null){
            Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // A recycled row may have been given a new target since this load began; the
                    // tag check stops an old load from drawing the wrong cover, but the bitmap is
                    // still cached under this path.
                    if (inCourseCover.getTag() == this)
                        inCourseCover.setImageBitmap(bitmap);
                    PicassoUtil.saveBitmap(bitmap, path);
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    if (inCourseCover.getTag() == this)
                        inCourseCover.setImageResource(R.mipmap.cover_error);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    inCourseCover.setImageResource(R.mipmap.cover);
                }
            };
            // Picasso holds a target weakly: the view keeps it until the cover comes,
            // and only the target the view keeps sets its cover
            inCourseCover.setTag(target);
            PicassoUtil.load(target, url);
        }
        else {
            // Clearing the tag makes any load still pending for this recycled view skip setting
            // its image over the cached cover.
            inCourseCover.setTag(null);
            inCourseCover.setImageBitmap(b);
        }

        TextView tvEndDate = (TextView) convertView.findViewById(R.id.course_adapter_end_date);
        tvEndDate.setText(getContext().getString(R.string.course_end_date) + getItem(position).getEndDate());

        TextView tvCourseName = (TextView) convertView.findViewById(R.id.course_adapter_name);
        tvCourseName.setText(getItem(position).getTitle());

        return convertView;
    }
}
