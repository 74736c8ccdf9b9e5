/*
 * Shows one lesson as a vertical list of steps parsed from a JSON string passed in the arguments.
 * onCreate reads the Course and Lesson and turns each entry of the "step" array into a Content
 * that holds its text, its type and, for text steps, a running step number. A RecyclerView adapter
 * maps each step type to a view: numbered text rows, PNG images loaded with Picasso and scaled to
 * the screen width, GIFs passed to a GifView, and an empty ViewStub for any other type. getUri
 * builds the image and GIF addresses from the course ID prefix, the last four characters of the
 * lesson ID and the step content.
 */
package com.melsatec.online.ui.fgt;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsatec.online.R;
import com.melsatec.online.model.Course;
import com.melsatec.online.model.Lesson;
import com.melsatec.online.util.TextUtil;
import com.melsatec.online.widget.GifView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FgtOperationLesson extends Fragment {

    /**
     * View types returned by getItemViewType; KJV and UNKNOWN both get an empty ViewStub and are
     * never bound.
     */
    private static final int TYPE_TXT = 1;
    private static final int TYPE_PNG = 2;
    private static final int TYPE_GIF = 3;
    private static final int TYPE_KJV = 4;
    private static final int TYPE_UNKNOWN = 5;

    Course course;
    Lesson lesson;
    ArrayList<Content> contentArrayList;
    RecyclerView recyclerView;
    /**
     * Counter used by fromJSON; only txt steps advance it, so for steps txt, png, txt the numbers
     * are 1, -1 (the default) and 2.
     */
    int numberGenerator = 0;

    public FgtOperationLesson() {
        // Required empty public constructor
    }

    /**
     * Everything the fragment needs travels in its arguments Bundle, so the framework can recreate
     * it; course and lesson are stored as Parcelables.
     */
    public static FgtOperationLesson newInstance(String list, Course course, Lesson lesson) {
        FgtOperationLesson fgt = new FgtOperationLesson();
        Bundle bundle = new Bundle();
        bundle.putString("list", list);
        bundle.putParcelable("course", course);
        bundle.putParcelable("lesson", lesson);
        fgt.setArguments(bundle);
        return fgt;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.course = getArguments().getParcelable("course");
        this.lesson = getArguments().getParcelable("lesson");

        String list = getArguments().getString("list");

        // On malformed JSON the hosting activity is closed instead of showing a partial list.
        try {
            JSONArray array = new JSONObject(list).optJSONArray("step");
            contentArrayList = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                contentArrayList.add(fromJSON(array.optJSONObject(i)));
            }
        } catch (JSONException e) {
            getActivity().finish();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root of this layout must itself be a RecyclerView, or this cast fails.
        recyclerView = (RecyclerView)inflater.inflate(R.layout.fgt_operation_lesson, container, false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(new Adapter());
        return recyclerView;
    }

    /**
     * Missing keys become empty strings through optString, and getItemViewType then maps an empty
     * type to TYPE_UNKNOWN.
     */
    public Content fromJSON(JSONObject json) {
        Content item = new Content();
        item.content = json.optString("content");
        item.type = json.optString("type");
        if ("txt".equals(item.type))
            item.number = ++numberGenerator;
        return item;
    }

    /**
     * Builds base/oid/richtip/lessonNum/content+postfix. oid comes from the course ID prefix and
     * stays empty when no prefix matches. lessonNum is the last four characters of the lesson ID,
     * so lesson x0012 with content a and postfix .png ends in richtip/0012/a.png. The lesson ID
     * must have at least four characters, or substring throws.
     */
    private String getUri(String content, String postfix) {
        String idCourse = course.getID();
        String oid = "";
        if (idCourse.startsWith("ncre_24"))
            oid = "1";
        else if (idCourse.startsWith("ncre_65"))
            oid = "5";
        else if (idCourse.startsWith("ncre_29"))
            oid = "4";

        String idLesson = lesson.getId();
        String lessonNum = idLesson.substring(idLesson.length() - 4, idLesson.length());
        return "http://video.lessons.example/" + oid + "/richtip/" + lessonNum + "/" + content + postfix;
    }

    class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            RecyclerView.ViewHolder holder;

            // Text steps get a holder with two TextViews; every other type uses VH, whose itemView
            // is the image, GIF or stub view itself.
            if (viewType == TYPE_TXT) {
                View v = LayoutInflater.from(getActivity()).inflate(R.layout.fgt_operation_lesson_text, parent, false);
                holder = new VHType(v);
            } else {
                View v;
                if (viewType == TYPE_PNG)
                    v = LayoutInflater.from(getActivity()).inflate(R.layout.fgt_operation_lesson_image, parent, false);
                else if (viewType == TYPE_GIF)
                    v = LayoutInflater.from(getActivity()).inflate(R.layout.fgt_operation_lesson_gif, parent, false);
                else
                    v = new ViewStub(getActivity());
                holder = new VH(v, viewType);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final int type = getItemViewType(position);
            if (type == TYPE_TXT) {
                final VHType vh = (VHType) holder;
                String c = contentArrayList.get(position).content;
                vh.tvText.setText(c);
                String number = "" + contentArrayList.get(position).number;
                vh.tvCount.setText(number);
            } else if (type == TYPE_PNG) {
                final VH vh = (VH) holder;
                final ImageView iv = (ImageView) vh.itemView;
                // A placeholder drawable is set first so that a recycled holder does not keep
                // showing an earlier bitmap while the new one loads.
                iv.setImageResource(R.drawable.corner_orange_2dp);
                String path = getUri(contentArrayList.get(position).content, ".png");
                Picasso.with(getActivity()).load(Uri.parse(path)).into(new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        // Skipped once the fragment has detached. The width is the screen width
                        // minus 32dp and the height keeps the bitmap's aspect ratio: an 800x400
                        // bitmap on a 1000-pixel width gives 400*1000/800 = 500. Multiplying
                        // before dividing avoids losing the fraction to integer division.
                        if (getActivity() != null) {
                            ViewGroup.LayoutParams params = iv.getLayoutParams();
                            int width = getActivity().getResources().getDisplayMetrics().widthPixels - TextUtil.dip2px(getActivity(), 32.0F);
                            params.width = width;
                            params.height = bitmap.getHeight() * width / bitmap.getWidth();
                            iv.setLayoutParams(params);
                            iv.setImageBitmap(bitmap);
                        }
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                });
            } else if (type == TYPE_GIF) {
                VH vh = (VH) holder;
                GifView gifView = (GifView) vh.itemView;
                String url = getUri(contentArrayList.get(position).content, ".gif");
                // Unlike the PNG case, nothing is resized here; only the built URL is handed to
                // the GifView.
                gifView.initMovieWithUrl(url);
            }
        }

        class VHType extends RecyclerView.ViewHolder {
            TextView tvCount, tvText;
            public VHType(View itemView) {
                super(itemView);
                tvCount = (TextView) itemView.findViewById(R.id.fgt_operation_lesson_line_number);
                tvText = (TextView)itemView.findViewById(R.id.fgt_operation_lesson_text);
            }
        }

        class VH extends RecyclerView.ViewHolder {
            int type;
            public VH(View itemView, int type) {
                super(itemView);
                this.type = type;
            }

        }

        @Override
        public int getItemViewType(int position) {
            // Uses exact lowercase comparisons; any other value, including an empty type, maps to
            // TYPE_UNKNOWN.
            String type = contentArrayList.get(position).type;
            return type.equals("txt") ? TYPE_TXT : (type.equals("png") ? TYPE_PNG : (type.equals("gif") ? TYPE_GIF : (type.equals("kjv") ? TYPE_KJV : TYPE_UNKNOWN)));
        }

        @Override
        public int getItemCount() {
            // contentArrayList stays null if parsing the list string threw in onCreate, and the
            // count is then 0.
            return contentArrayList == null ? 0 : contentArrayList.size();
        }
    }

    @SuppressWarnings("WeakerAccess")
    static class Content {
        String content;
        String type;
        /**
         * -1 marks non-text steps; only txt steps get a positive number from fromJSON.
         */
        int number = -1;
    }
}
