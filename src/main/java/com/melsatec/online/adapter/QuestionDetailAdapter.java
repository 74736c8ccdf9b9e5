/*
 * Shows one question and its answers in a RecyclerView: position 0 is the question header and
 * position n is answer n-1, so the count is the number of answers plus one. Question and answer
 * bodies are HTML, which showHtml splits into text views and tappable image views that open
 * AtyShowImage. Answers by users listed in mDayi or mZhujiao get a label, and the best answer is
 * highlighted. Tapping an answer by another user opens a dialog to reply, and, when mMe is true
 * and no answer has been adopted, to adopt it through AtyQuestionDetail.AdoptTask. The context
 * must be an AtyQuestionDetail, because the constructor casts it to one.
 */
package com.melsatec.online.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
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
import com.melsatec.online.ui.aty.AtyQuestionComeFrom;
import com.melsatec.online.ui.aty.AtyQuestionDetail;
import com.melsatec.online.ui.aty.AtyShowImage;
import com.melsatec.online.util.ImageFactory;
import com.melsatec.online.widget.DataImageView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private static final int VIEW_TOP = 1;
	private static final int VIEW_ANSWER = 2;
	private Context mContext;
	/**
	 * aty is the same object as mContext, cast once; it is used for the window size and for
	 * replying.
	 */
	private AtyQuestionDetail aty;
	private Question mQuestion;
	private boolean mMe;
	private ItemClickListener mItemClickListener;
	private String[] mDayi;
	private String[] mZhujiao;
	private View.OnClickListener mListener;

	public QuestionDetailAdapter(Context context, Question question, boolean me, String[] dayi, String[] zhujiao) {
		mContext = context;
		aty = (AtyQuestionDetail)mContext;
		mQuestion = question;
		mMe = me;
		mItemClickListener = new ItemClickListener();
		mDayi = dayi;
		mZhujiao = zhujiao;
		// One listener is shared by every image view that showHtml creates; each view carries its
		// own URL, so the one listener serves them all.
		mListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DataImageView view = (DataImageView)v;
				Intent i = new Intent(mContext, AtyShowImage.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); 
				i.putExtra("url", view.getUrl());
				mContext.startActivity(i);
			}
		};
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v;
		RecyclerView.ViewHolder vh;
		if (viewType == VIEW_TOP) {
			v = LayoutInflater.from(mContext).inflate(R.layout.aty_question_detail_title, parent, false);
			vh = new TopViewHolder(v);
		} else {
			v = LayoutInflater.from(mContext).inflate(R.layout.aty_question_detail_answer, parent, false);
			vh = new ItemViewHolder(v);
		}
		return vh;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
		if (holder instanceof TopViewHolder) {
			TopViewHolder top = (TopViewHolder) holder;
			// Without idLesson the source row is hidden; with it, the lesson title is shown, and
			// tapping only has an effect when idData is present, which is greyed out otherwise.
			if (mQuestion.idLesson == null) {
				top.comFrom.setVisibility(View.GONE);
			} else {
				TextView tv = (TextView)top.comFrom.findViewById(R.id.question_come_from_lesson);
				tv.setText(mQuestion.titleLesson);
				if (mQuestion.idData == null)
					tv.setTextColor(0xFFB1B1B1);
				else
					tv.setTextColor(mContext.getResources().getColor(R.color.keju_gap));
				top.comFrom.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mQuestion.idData != null) {
							try {
								// idData holds a JSON object string that is parsed into an
								// Exercise; if parsing fails, the error is only printed and the
								// tap does nothing.
								Exercise exercise = Exercise.fromJson(new JSONObject(mQuestion.idData));
								Intent i = new Intent(mContext, AtyQuestionComeFrom.class);
								i.putExtra("Exercise", exercise);
								mContext.startActivity(i);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
			}
			top.tvTitle.setText(mQuestion.title);
			top.tvQuestionTime.setText(mQuestion.askedAt);
			showHtml(top.llQuestionContent, mQuestion.content);
		} else {
			ItemViewHolder item = (ItemViewHolder) holder;
			// Position 0 is the header, so answer rows are shifted by one: position 3 binds answer
			// index 2.
			Answer answer = mQuestion.answer.get(position - 1);
			ImageFactory.showImage(item.ivAvatar, answer.avatar);
			item.tvAnswerTime.setText(answer.answerAt);
			item.tvUserName.setText(answer.userName);
			showHtml(item.llAnswerContent, answer.content);
			// The position is stored as the tag so that the shared ItemClickListener can tell
			// which answer was tapped.
			item.itemView.setTag(position);
			item.itemView.setOnClickListener(mItemClickListener);
			boolean dayi = false, zhujiao = false;
			// Both id arrays are scanned in full; a user who appears in both gets the mDayi label,
			// because that check comes first.
			for (String id: mDayi) {
				if (answer.idUser.equals(id)) {
					dayi = true;
					break;
				}
			}
			for (String id: mZhujiao) {
				if (answer.idUser.equals(id)) {
					zhujiao = true;
					break;
				}
			}
			if (dayi) {
				item.tvDayi.setVisibility(View.VISIBLE);
				item.tvDayi.setText(R.string.email);
			} else if (zhujiao) {
				item.tvDayi.setVisibility(View.VISIBLE);
				item.tvDayi.setText(R.string.zhujiao);
			} else {
				item.tvDayi.setVisibility(View.INVISIBLE);
			}
			// Each branch sets the background, the best-answer label and the margins, so a
			// recycled holder keeps no styling from its previous answer; other answers get a 16 dp
			// top margin, the best answer 8 dp.
			if (!answer._id.equals(mQuestion.bestAnswerId)) {
				item.itemView.setBackgroundColor(Color.WHITE);
				item.tvBestAnswer.setVisibility(View.GONE);
				setMargins(item.llAnswerContent, 16, 16, 16, 8);
			} else {
				item.tvBestAnswer.setTypeface(item.tvBestAnswer.getTypeface(), Typeface.BOLD);
				item.itemView.setBackgroundColor(0xFFEEF8EA);
				item.tvBestAnswer.setVisibility(View.VISIBLE);
				setMargins(item.llAnswerContent, 16, 8, 16, 8);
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
		return mQuestion.answer.size() + 1;
	}

	private static class TopViewHolder extends RecyclerView.ViewHolder {

		RelativeLayout comFrom;
		TextView tvTitle;
		LinearLayout llQuestionContent;
		TextView tvQuestionTime;

		public TopViewHolder(View view) {
			super(view);
			comFrom = (RelativeLayout)view.findViewById(R.id.question_come_from);
			tvTitle = (TextView)view.findViewById(R.id.question_title);
			llQuestionContent = (LinearLayout)view.findViewById(R.id.question_content);
			tvQuestionTime = (TextView)view.findViewById(R.id.question_time);
		}
	}

	private class ItemViewHolder extends RecyclerView.ViewHolder {

		LinearLayout llAnswerContent;
		ImageView ivAvatar;
		TextView tvUserName;
		TextView tvAnswerTime;
		TextView tvDayi;
		TextView tvBestAnswer;

		public ItemViewHolder(View itemView) {
			super(itemView);
			llAnswerContent = (LinearLayout)itemView.findViewById(R.id.answer_content);
			ivAvatar = (ImageView)itemView.findViewById(R.id.answer_user_avatar);
			tvUserName = (TextView)itemView.findViewById(R.id.answer_user_name);
			tvAnswerTime = (TextView)itemView.findViewById(R.id.answer_time);
			tvDayi = (TextView)itemView.findViewById(R.id.answer_dayi);
			tvBestAnswer = (TextView)itemView.findViewById(R.id.answer_best_answer);
		}
	}
	
	/**
	 * Rebuilds the layout on every bind. The first pass rewrites each img tag into a marker
	 * holding only its src, so that Html.fromHtml keeps the path as plain text. The second pass
	 * walks those markers in the result, adding a TextView for text between markers and a
	 * DataImageView for each marker.
	 */
	private void showHtml(LinearLayout layout, String html) {
		layout.removeAllViews();
		StringBuilder copy = new StringBuilder(html);
		// replace <img> tags with #imgsrc="..."# markers that survive Html.fromHtml
		String PATTERN = "<img src=\".*?\".*?/>";
		Pattern imgPattern = Pattern.compile(PATTERN);
		Matcher matcher = imgPattern.matcher(copy);
		while (matcher.find()) {
			int start = matcher.start(), end = matcher.end();
			String matchStr = copy.substring(start, end);
			// Index 10 is the first character after the ten characters of the opening img tag up
			// to its first quote, so the scan stops at the closing quote; for example, <img
			// src="/a.png" /> yields /a.png.
			int secondQ = 10;
			while (secondQ < matchStr.length() && matchStr.charAt(secondQ) != '"')
				secondQ++;
			String url = matchStr.substring(10, secondQ);
			copy.replace(start, end, "#imgsrc=\"" + url + "\"#");
			// The matcher is recreated because each replacement changes the builder's length;
			// scanning again from the start is harmless, because markers no longer match the img
			// pattern.
			matcher = imgPattern.matcher(copy);
		}
		Spanned text = Html.fromHtml(copy.toString());
		int sStart = 0, sEnd = text.length(), end = 0;
		Pattern pattern = Pattern.compile("#imgsrc=\".*?\"#");
		Matcher m = pattern.matcher(text);
		while (m.find()) {
			int start = m.start();
			end = m.end();
			// Text before a marker becomes its own TextView, with one trailing newline dropped;
			// two markers with nothing between them produce no TextView.
			if (start != sStart) {
				TextView tv = new TextView(mContext);
				tv.setTextSize(16);
				int eEnd = start;
				if (text.charAt(start - 1) == '\n') --eEnd;
				tv.setText(text.subSequence(sStart, eEnd));
				layout.addView(tv);
			}
			sStart = end;
			DataImageView iv = new DataImageView(mContext);
			iv.setImageResource(R.drawable.corner_orange_2dp);
			// The offsets skip the 9-character marker prefix #imgsrc=" and the 2-character suffix,
			// so the marker #imgsrc="/a.png"# gives /a.png, which is then prefixed with the site
			// host.
			String url = "http://www.melsatec.com" + text.subSequence(start + 9, end - 2).toString();
			iv.setUrl(url);
			Point p = new Point();
			aty.getWindowManager().getDefaultDisplay().getSize(p);
			// Each image is half the screen width wide and a quarter of it high, for example 540
			// by 270 pixels on a display 1080 pixels wide.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(p.x / 2, p.x / 4);
			iv.setLayoutParams(params);
			ImageFactory.showResizedBitmap(iv, url);
			layout.addView(iv);
			iv.setOnClickListener(mListener);
		}
		// Adds the text after the last marker, or all of the text when there is no marker, since
		// end stays 0. One leading newline is skipped, and nothing is added if only that newline
		// remains.
		if (end != sEnd) {
			TextView tv = new TextView(mContext);
			tv.setTextSize(16);
			int sE = end;
			if (sE < text.length() && text.charAt(sE) == '\n')
				++sE;
			if (sE != sEnd) {
				tv.setText(text.subSequence(sE, sEnd));
				layout.addView(tv);
			}
		}
	}

	private class ItemClickListener implements View.OnClickListener {
		@Override
		public void onClick(final View v) {
			// The tag holds the adapter position set in onBindViewHolder, and the same shift by
			// one gives the answer index.
			final int position = (Integer)v.getTag();
			final Answer answer = mQuestion.answer.get(position - 1);
			String currentUserId = mContext.getSharedPreferences("com.melsatec.online.user.status", Context.MODE_PRIVATE).
					getString("com.melsatec.onlineuser.id", "");
			// Tapping an answer whose idUser equals the user id stored in shared preferences does
			// nothing.
			if (!answer.idUser.equals(currentUserId)) {
				View layout = View.inflate(mContext, R.layout.support_simple_spinner_dropdown_item, null);
				final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setView(layout);
				final AlertDialog dialog = builder.create();
				dialog.show();
				// The views are looked up on the dialog after show(), once its content has been
				// installed.
				TextView tvReply = (TextView)dialog.findViewById(R.id.dialog_reply);
				TextView tvAdopt = (TextView)dialog.findViewById(R.id.dialog_adopt);
				// Adopt is offered only when mMe is true and bestAnswerId equals the empty string;
				// otherwise the entry is hidden.
				if (mMe && mQuestion.bestAnswerId.equals("")) {
					tvAdopt.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							JSONObject param = new JSONObject();
							try {
								param.put("idQuestion", answer.idQuestion);
								param.put("idAnswer", answer._id);
								param.put("idUser", answer.idUser);
								param.put("answer", answer.content);
							} catch (JSONException e) {
							}
							// AdoptTask receives the JSON body, the row position and the activity;
							// the dialog closes right after the task starts, without waiting for
							// its result.
							new AtyQuestionDetail.AdoptTask(param.toString(), position, (AtyQuestionDetail)mContext).execute();
							dialog.dismiss();
						}
					});
				} else {
					tvAdopt.setVisibility(View.GONE);
				}
				tvReply.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						aty.replyToAnswer(answer);
						dialog.dismiss();
					}
				});
			}
		}
	}
	
	/**
	 * Converts the dp values to pixels and applies them only when the view's layout params support
	 * margins; otherwise it does nothing.
	 */
	public void setMargins (View v, int l, int t, int r, int b) {
	    if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
	        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
	        p.setMargins(dp2px(l), dp2px(t), dp2px(r), dp2px(b));
	        v.requestLayout();
	    }
	}

	/**
	 * For example, 16 dp at density 2.0 gives 32 pixels; the cast to int truncates any fraction.
	 */
	private int dp2px(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, mContext.getResources().
				getDisplayMetrics());
	}
}
