/*
 * Shows one question and its answers in a RecyclerView: position 0 is a header with the title,
 * time, source lesson and body, and each later position shows the answer at index position minus
 * one. showHtml turns stored HTML into a vertical run of TextViews and image views, and images
 * load through Picasso. Tapping an image opens AtyShowImage with its URL. Tapping someone else's
 * answer opens a menu to reply, or to adopt it as best when allowed, and both actions call back
 * into the hosting AtyQuestionDetail, which the constructor requires the context to be.
 */
package com.melsatec.online.ui.question;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melsatec.online.R;
import com.melsatec.online.model.Answer;
import com.melsatec.online.model.Exercise;
import com.melsatec.online.model.Question;
import com.melsatec.online.ui.AtyShowImage;
import com.melsatec.online.util.OkHttpUtils;
import com.melsatec.online.util.PicassoUtil;
import com.melsatec.online.widget.DataImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final static int VIEW_TOP = 1;
    private final static int VIEW_ANSWER = 2;

    private boolean mMe;
    private Context mContext;
    private Question mQuestion;
    private String[] mDayi, mZhujiao;
    private ItemClickListener mItemClickListener;
    /**
     * The same context cast to the activity, used for the display size, reloads and replies.
     */
    private AtyQuestionDetail aty;
    /**
     * One listener shared by every image that showHtml creates, so each image reads its URL from
     * its own view at click time.
     */
    private View.OnClickListener mListener;

    public QuestionDetailAdapter(Context context, Question question, boolean me, String[] dayi, String[] zhujiao) {
        mContext = context;
        // The cast throws ClassCastException if the adapter is built with any other context.
        aty = (AtyQuestionDetail) mContext;
        mQuestion = question;
        mMe = me;
        mItemClickListener = new ItemClickListener();
        mDayi = dayi;
        mZhujiao = zhujiao;

        // The clicked view is always a DataImageView, because only showHtml attaches this
        // listener.
        mListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DataImageView iv = (DataImageView) view;

                Intent intent = new Intent(mContext, AtyShowImage.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("url", iv.getUrl());
                mContext.startActivity(intent);
            }
        };
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;

        if (viewType == VIEW_TOP) {
            View v = LayoutInflater.from(mContext).inflate(R.layout.aty_question_detail_title, parent, false);
            vh = new TopViewHolder(v);
        } else {
            View v = LayoutInflater.from(mContext).inflate(R.layout.aty_question_detail_answer, parent, false);
            vh = new ItemViewHolder(v);
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof TopViewHolder) {
            TopViewHolder viewHolder = (TopViewHolder) holder;

            // With no lesson id the source row is hidden; otherwise it shows the lesson title.
            if (mQuestion.idLesson == null) {
                viewHolder.comFrom.setVisibility(View.GONE);
            } else {
                TextView tv = (TextView) viewHolder.comFrom.findViewById(R.id.question_come_from_lesson);

                tv.setText(mQuestion.titleLesson);

                // Gray text marks a lesson with no exercise data, and the click handler below then
                // does nothing.
                tv.setTextColor(mQuestion.idData == null ? 0xffb1b1b1 : mContext.getResources().getColor(R.color.keju_green));

                viewHolder.comFrom.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mQuestion.idData != null) {
                            // idData holds an exercise as JSON; a parse failure is only logged and
                            // no screen opens.
                            try {
                                JSONObject object = new JSONObject(mQuestion.idData);

                                Exercise exercise = Exercise.fromJson(object);

                                Intent intent = new Intent(mContext, AtyQuestionComeFrom.class);
                                intent.putExtra("Exercise", exercise);
                                mContext.startActivity(intent);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }

            viewHolder.tvTitle.setText(mQuestion.title);
            viewHolder.tvQuestionTime.setText(mQuestion.askedAt);

            showHtml(viewHolder.llQuestionContent, mQuestion.content);
        } else {
            ItemViewHolder viewHolder = (ItemViewHolder) holder;

            // The header takes position 0, so position 3 shows answer index 2.
            Answer answer = mQuestion.answer.get(position - 1);

            PicassoUtil.load(viewHolder.ivAvatar, answer.avatar);
            viewHolder.tvAnswerTime.setText(answer.answerAt);
            viewHolder.tvUserName.setText(answer.userName);

            showHtml(viewHolder.llAnswerContent, answer.content);

            // The position is stored on the row so the shared click listener can find the answer
            // without one listener per row.
            viewHolder.itemView.setTag(position);
            viewHolder.itemView.setOnClickListener(mItemClickListener);

            // The answer's user id is searched in each id array; a match in mDayi wins over
            // mZhujiao when an id is in both.
            boolean dayi = false, zhujiao = false;
            for (String id : mDayi) {
                if (answer.idUser.equals(id)) {
                    dayi = true;
                    break;
                }
            }
            for (String id : mZhujiao) {
                if (answer.idUser.equals(id)) {
                    zhujiao = true;
                    break;
                }
            }

            if (dayi) {
                viewHolder.tvDayi.setVisibility(View.VISIBLE);
                viewHolder.tvDayi.setText(R.string.dayi);
            } else if (zhujiao) {
                viewHolder.tvDayi.setVisibility(View.VISIBLE);
                viewHolder.tvDayi.setText(R.string.zhujiao);
            } else {
                // INVISIBLE rather than GONE keeps the badge's space, so names line up whether or
                // not a badge shows.
                viewHolder.tvDayi.setVisibility(View.INVISIBLE);
            }

            if (answer._id.equals(mQuestion.bestAnswerId)) {
                viewHolder.tvBestAnswer.setTypeface(viewHolder.tvBestAnswer.getTypeface(), Typeface.BOLD);
                viewHolder.itemView.setBackgroundColor(0xffeef8ea);
                viewHolder.tvBestAnswer.setVisibility(View.VISIBLE);
                // The best answer gets a tighter top margin, 8 dp against 16 dp, as its label
                // already sits above the content.
                setMargins(viewHolder.llAnswerContent, 16, 8, 16, 8);
            } else {
                viewHolder.itemView.setBackgroundColor(Color.WHITE);
                viewHolder.tvBestAnswer.setVisibility(View.GONE);
                setMargins(viewHolder.llAnswerContent, 16, 16, 16, 8);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the header; every other position is an answer.
        return position == 0 ? VIEW_TOP : VIEW_ANSWER;
    }

    @Override
    public int getItemCount() {
        // One extra item for the header, so a question with no answers still shows one row.
        return mQuestion.answer.size() + 1;
    }

    private static class TopViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout comFrom;
        TextView tvTitle;
        LinearLayout llQuestionContent;
        TextView tvQuestionTime;

        public TopViewHolder(View v) {
            super(v);

            comFrom = (RelativeLayout) v.findViewById(R.id.question_come_from);
            tvTitle = (TextView) v.findViewById(R.id.question_title);
            llQuestionContent = (LinearLayout) v.findViewById(R.id.question_content);
            tvQuestionTime = (TextView) v.findViewById(R.id.question_time);
        }
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView ivAvatar;
        TextView tvAnswerTime, tvUserName, tvDayi, tvBestAnswer;
        LinearLayout llAnswerContent;

        public ItemViewHolder(View itemView) {
            super(itemView);
            llAnswerContent = (LinearLayout) itemView.findViewById(R.id.answer_content);
            ivAvatar = (ImageView) itemView.findViewById(R.id.answer_user_avatar);
            tvUserName = (TextView) itemView.findViewById(R.id.answer_user_name);
            tvAnswerTime = (TextView) itemView.findViewById(R.id.answer_time);
            tvDayi = (TextView) itemView.findViewById(R.id.answer_dayi);
            tvBestAnswer = (TextView) itemView.findViewById(R.id.answer_best_answer);
        }
    }

    private void showHtml(LinearLayout layout, String html) {
        // The layout is cleared first because a recycled holder still has the previous item's
        // views.
        layout.removeAllViews();

        // First pass: each img tag becomes a plain marker that Html.fromHtml leaves as text, so
        // image positions survive the conversion.
        String MY_IMG_PATTERN = "<img src=\".*?\".*?/>";
        StringBuilder copy = new StringBuilder(html);
        final Pattern imgPattern = Pattern.compile(MY_IMG_PATTERN);
        Matcher matcher = imgPattern.matcher(copy);

        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            String matchStr = copy.substring(start, end);
            // Index 10 is just past the opening img src and its quote; for an img tag whose src is
            // /a.png the scan stops at the closing quote and url becomes /a.png, giving the marker
            // #imgsrc="/a.png"#.
            int i = 10;

            while (i < matchStr.length() && matchStr.charAt(i) != '"') {
                i++;
            }

            String url = matchStr.substring(10, i);
            String rep = "#imgsrc=\"" + url + "\"#";

            copy.replace(start, end, rep);

            // A new matcher is needed because the builder changed length; since the marker no
            // longer matches the img pattern, scanning again from the start finds only the tags
            // still left.
            matcher = imgPattern.matcher(copy);
        }

        Spanned text = Html.fromHtml(copy.toString());

        // Second pass: the text between markers becomes TextViews and each marker becomes an
        // image, in document order.
        final int sEnd = text.length();
        int sStart = 0;
        int end = 0;

        String IMG_SRC_PATTERN = "#imgsrc=\".*?\"#";
        Pattern pattern = Pattern.compile(IMG_SRC_PATTERN);
        Matcher m = pattern.matcher(text);

        while (m.find()) {
            int start = m.start();
            end = m.end();

            // Text is added only when something lies between the previous marker and this one, so
            // adjacent images produce no empty TextView.
            if (start != sStart) {
                TextView tv = new TextView(mContext);
                tv.setTextSize(16);

                // A newline just before an image is dropped so the text view does not end with a
                // blank line.
                if (text.charAt(start - 1) == '\n') {
                    tv.setText(text.subSequence(sStart, start - 1));
                } else {
                    tv.setText(text.subSequence(sStart, start));
                }

                layout.addView(tv);
            }

            sStart = end;

            final DataImageView iv = new DataImageView(mContext);
            iv.setImageResource(R.mipmap.cover);
            // Skipping 9 characters of the marker prefix and 2 of the closing quote and hash
            // leaves the relative path, which is appended to a fixed host prefix.
            String url = "http://www.exam-online.example" + text.subSequence(start + 9, end - 2).toString();

            iv.setUrl(url);

            Point p = new Point();
            aty.getWindowManager().getDefaultDisplay().getSize(p);

            // The placeholder is half the screen width wide and a quarter high, e.g. 540 by 270
            // pixels on a 1080-pixel-wide display.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(p.x / 2, p.x / 4);
            iv.setLayoutParams(params);

            Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // Once loaded, the view is resized to the bitmap's pixel size, replacing the
                    // placeholder size.
                    iv.setImageBitmap(bitmap);

                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();

                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) iv.getLayoutParams();
                    params.width = width;
                    params.height = height;
                    iv.setLayoutParams(params);
                    iv.setImageBitmap(bitmap);
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {

                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            };
            // Picasso holds a target weakly: the view keeps it until the picture comes
            iv.setTag(target);
            PicassoUtil.load(target, url);

            layout.addView(iv);

            iv.setOnClickListener(mListener);

        }

        // Text after the last marker, or the whole text when there were no images, goes into a
        // final TextView, skipping one leading newline left over from the image.
        if (end != sEnd) {
            TextView tv = new TextView(mContext);
            tv.setTextSize(16);

            int index = end < text.length() && text.charAt(end) == '\n' ? end + 1 : end;

            if (index != sEnd) {
                tv.setText(text.subSequence(index, sEnd));

                layout.addView(tv);
            }
        }
    }

    /**
     * Values are in dp and converted here; when the view's layout params carry no margins, the
     * call does nothing.
     */
    public void setMargins(View v, int l, int t, int r, int b) {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(dp2px(l), dp2px(t), dp2px(r), dp2px(b));
            v.requestLayout();
        }
    }

    /**
     * Converts dp to pixels using the display density; at density 2.0, 16 dp gives 32 px.
     */
    private int dp2px(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                value, mContext.getResources().getDisplayMetrics());
    }

    /**
     * Opens the reply and adopt menu for a tapped answer, one listener serving all answer rows.
     */
    private class ItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();

            final Answer answer = mQuestion.answer.get(position - 1);

            SharedPreferences sp = mContext.getSharedPreferences("com.melsatec.online.user.status",
                    Context.MODE_PRIVATE);
            // When no user id is stored the default is an empty string, so the check below ignores
            // only answers whose user id equals it.
            String currentUserId = sp.getString("com.melsatec.onlineuser.id", "");

            // Tapping your own answer opens no menu.
            if (answer.idUser.equals(currentUserId)) {
                return;
            }

            View layout = View.inflate(mContext, R.layout.question_answer_menu, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setView(layout);
            final AlertDialog dialog = builder.create();
            // The dialog is shown before its views are looked up, since the menu views are found
            // through the dialog.
            dialog.show();

            TextView tvReply = (TextView) dialog.findViewById(R.id.reply);
            TextView tvAdopt = (TextView) dialog.findViewById(R.id.adopt);

            // Adopting is offered only on the current user's own question and only while no best
            // answer is recorded; otherwise the option is hidden.
            if (mMe && mQuestion.bestAnswerId.equals("")) {
                tvAdopt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ArrayMap<String, Object> param = new ArrayMap<>();
                        param.put("idQuestion", answer.idQuestion);
                        param.put("idAnswer", answer._id);
                        param.put("idUser", answer.idUser);
                        param.put("answer", answer.content);

                            // The screen reloads on failure as well as on success, so either way
                            // it shows the server's current state.
                            OkHttpUtils.post("http://www.exam-online.example/question/best", param, "AtyQuestionDetail", new OkHttpUtils.SimpleOkCallBack() {
                                @Override
                                public void onFailure(IOException e) {
                                    aty.reloadView(false);
                                }

                                @Override
                                public void onResponse(String resp) {
                                    aty.reloadView(false);
                                }
                            });

                        dialog.dismiss();
                    }
                });
            } else {
                tvAdopt.setVisibility(View.GONE);
            }

            tvReply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Replying is handed to the activity with the chosen answer, and the menu
                    // closes right after.
                    aty.replyToAnswer(answer);
                    dialog.dismiss();
                }
            });
        }
    }
}
