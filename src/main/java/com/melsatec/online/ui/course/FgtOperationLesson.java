/*
 * Shows one lesson's steps as a vertical list. The "list" argument is parsed as JSON once in
 * onCreate into Content items. A RecyclerView adapter then renders each item as a numbered text
 * row, a Picasso-loaded image scaled to the screen width, or an animated GIF. Text steps are
 * numbered during parsing, so the order of the JSON array fixes both row order and numbering.
 * Image and GIF addresses are built from the course and lesson arguments plus each step's content.
 */
package com.melsatec.online.ui.course;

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
import com.melsatec.online.ui.BaseFragment;
import com.melsatec.online.util.TextUtil;
import com.melsatec.online.widget.GifView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FgtOperationLesson extends BaseFragment {
    /**
     * Filled in onCreate and read by the adapter by position. It stays null if parsing throws
     * before it is assigned, and getItemCount then reports zero rows.
     */
    ArrayList<Content> contentArrayList;
    Course course;
    RecyclerView recyclerView;
    Lesson lesson;
    private static final String TAG = FgtOperationLesson.class.getSimpleName();

    /**
     * Source of the text-step numbers; fromJSON increments it before use, so the first text step
     * gets 1.
     */
    int numberGenerator = 0;

    /**
     * Packs the raw JSON and both models into the arguments bundle, which onCreate reads back.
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
        course = getArguments().getParcelable("course");
        lesson = getArguments().getParcelable("lesson");
        String list = getArguments().getString("list");
        // A missing "step" array leaves the list empty, while input that is not a JSON object
        // finishes the host activity.
        try {
            JSONObject json = new JSONObject(list);
            JSONArray array = json.optJSONArray("step");
            contentArrayList = new ArrayList<>();
            for (int i = 0; array != null && i < array.length(); i++) {
                contentArrayList.add(fromJSON(array.optJSONObject(i)));
            }
        } catch (JSONException e) {
            getActivity().finish();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root is the RecyclerView itself, which this cast depends on.
        recyclerView = (RecyclerView) inflater.inflate(R.layout.fgt_operation_lesson, container, false);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        Adapter adapter = new Adapter();
        recyclerView.setAdapter(adapter);
        return recyclerView;
    }

    class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            // Text rows return their own holder at once, and the other kinds share VH. The kjv and
            // unknown types get an empty ViewStub, and onBindViewHolder has no branch for them.
            if (viewType == TYPE_TXT) {
                View v = LayoutInflater.from(getActivity()).inflate(R.layout.fgt_operation_lesson_text, parent, false);
                return new VHType(v);
            } else {
                View v;
                if (viewType == TYPE_PNG) {
                    v = LayoutInflater.from(getActivity()).inflate(R.layout.fgt_operation_lesson_image, parent, false);
                } else if (viewType == TYPE_GIF) {
                    v = LayoutInflater.from(getActivity()).inflate(R.layout.fgt_operation_lesson_gif, parent, false);
                } else {
                    v = new ViewStub(getActivity());
                }
                holder = new VH(v, viewType);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int type = getItemViewType(position);
            if (type == TYPE_TXT) {
                VHType vh = (VHType) holder;
                String text = contentArrayList.get(position).content;
                vh.tvText.setText(text);
                String number = contentArrayList.get(position).number + "";
                vh.tvCount.setText(number);
            } else if (type == TYPE_PNG) {
                VH vh = (VH) holder;
                final ImageView iv = (ImageView) vh.itemView;
                // Shows the placeholder first, so a recycled row does not keep an earlier step's
                // picture while the new one loads.
                iv.setImageResource(R.mipmap.cover);
                String path = getUri(contentArrayList.get(position).content, ".png");
                Target target = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        // The bitmap can arrive after the fragment has detached, when
                        // getActivity() returns null, or after the row was bound again.
                        if (getActivity() != null && iv.getTag() == this) {
                            ViewGroup.LayoutParams params = iv.getLayoutParams();
                            // Fits the picture to the screen width minus 32dp and keeps its aspect
                            // ratio. For example, a 1080px screen at 3x density gives 1080-96=984
                            // wide, and a 500x250 bitmap then gets 984*250/500=492 high.
                            int width = getActivity().getResources().getDisplayMetrics().widthPixels - TextUtil.dip2px(getActivity(), 32f);
                            params.width = width;
                            params.height = width * bitmap.getHeight() / bitmap.getWidth();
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
                };
                // Picasso holds a target weakly: the view keeps it until the picture comes,
                // and only the target the view keeps sets its picture
                iv.setTag(target);
                Picasso.with(getActivity()).load(Uri.parse(path)).into(target);
            } else if (type == TYPE_GIF) {
                VH vh = (VH) holder;
                GifView gifView = (GifView) vh.itemView;

                // A GIF step's content names a file in the same folder as the PNG steps, with a
                // .gif suffix.
                String url = getUri(contentArrayList.get(position).content, ".gif");
                gifView.initMovieWithUrl(url);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The type comes from optString, so a missing key falls through to TYPE_UNKNOWN
            // instead of throwing.
            String type = contentArrayList.get(position).type;
            return type.equals("txt") ? TYPE_TXT : type.equals("png") ? TYPE_PNG : type.equals("gif") ? TYPE_GIF : type.equals("kjv") ? TYPE_KJV : TYPE_UNKNOWN;
        }

        @Override
        public int getItemCount() {
            return contentArrayList == null ? 0 : contentArrayList.size();
        }

        class VHType extends RecyclerView.ViewHolder {
            TextView tvCount, tvText;

            public VHType(View itemView) {
                super(itemView);
                tvCount = (TextView) itemView.findViewById(R.id.fgt_operation_lesson_line_number);
                tvText = (TextView) itemView.findViewById(R.id.fgt_operation_lesson_text);
            }
        }

        class VH extends RecyclerView.ViewHolder {
            int type;

            public VH(View itemView, int type) {
                super(itemView);
                this.type = type;
            }
        }
    }

    /**
     * Row kinds returned by getItemViewType; only the first three get real content.
     */
    private static final int TYPE_TXT = 1, TYPE_PNG = 2, TYPE_GIF = 3, TYPE_KJV = 4, TYPE_UNKNOWN = 5;

    /**
     * One parsed step. Its type picks the row kind, its content is either display text or a file
     * name for getUri, and its number stays -1 for non-text steps.
     */
    static class Content {
        String type, content;
        int number = -1;
    }

    /**
     * For example, steps txt, png, txt get the numbers 1, -1 and 2. The counter is never reset
     * here, so calling this again continues the count.
     */
    public Content fromJSON(JSONObject json) {
        Content item = new Content();
        item.content = json.optString("content");
        item.type = json.optString("type");
        if ("txt".equals(item.type)) {
            item.number = ++numberGenerator;
        }
        return item;
    }

    /**
     * Builds the address from a folder digit chosen by the course ID prefix, the lesson ID's last
     * four characters, and the content plus suffix. A lesson ID shorter than four characters makes
     * substring throw.
     */
    private String getUri(String content, String postfix) {
        String idCourse = course.getID();
        String oid = "";
        if (idCourse.startsWith("ncre_24")) {
            oid = "1";
        } else if (idCourse.startsWith("ncre_65")) {
            oid = "5";
        } else if (idCourse.startsWith("ncre_29")) {
            oid = "4";
        }
        String idLesson = lesson.getId();
        String lessonCode = idLesson.substring(idLesson.length() - 4, idLesson.length());
        return "http://video.lessons.example/" + oid + "/richtip/" + lessonCode + "/" + content + postfix;
    }

    @Override
    protected String tag() {
        return TAG;
    }
}
