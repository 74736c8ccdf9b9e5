/*
 * Backs a RecyclerView of course questions with two kinds of row: a question row and a progress
 * row with an indeterminate spinner. Until setQuestionsList supplies a list, the adapter reports
 * five rows, all of them progress rows, so a placeholder loading list appears. Null entries in a
 * supplied list are also drawn as progress rows. Tapping a question row opens AtyQuestionDetail
 * with the course and the question's id. setQuestionsList only swaps the reference and sends no
 * change notification itself.
 */
package com.melsatec.online.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melsatec.online.R;
import com.melsatec.online.model.Course;
import com.melsatec.online.model.Question;
import com.melsatec.online.ui.question.AtyQuestionDetail;
import com.melsatec.online.util.ImageFactory;

import java.util.ArrayList;

public class QuestionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

	/**
	 * These are the values that getItemViewType returns and that onCreateViewHolder checks to pick
	 * a layout and holder class.
	 */
	private final int VIEW_ITEM = 1;
    private final int VIEW_PROG = 0;

    Context mContext;
	ArrayList<Question> questionsList;
	Course course;
	
	public QuestionAdapter(Context context, Course course) {
		super();
		this.mContext = context;
		this.course = course;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder vh;
		if (viewType == VIEW_ITEM) {
	        View v = LayoutInflater.from(parent.getContext())
	                .inflate(R.layout.question_adapter_item, parent, false);
	        vh = new QuestionViewHolder(v);

	    } else {
	        View v = LayoutInflater.from(parent.getContext())
	                .inflate(R.layout.question_adapter_progress, parent, false);
	        vh = new ProgressViewHolder(v);
	    }
    return vh;
	}
	
	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder superHolder, final int position) {
		
		
		// getItemViewType decides the holder type for this position, and that type selects which
		// binding branch runs.
		if (superHolder instanceof QuestionViewHolder) {
			QuestionViewHolder holder = (QuestionViewHolder) superHolder;
			final Question question = questionsList.get(position);
			holder.title.setText(question.title.trim());
			// answered questions are greyed out
			if(question.answerBest != null)
				holder.title.setTextColor(0xFFB1B1B1);
			else
				holder.title.setTextColor(Color.BLACK);
			holder.questionTime.setText(question.askedAt);
			holder.userName.setText(question.name);
			holder.replyNumber.setText("" + question.answerCount);
			ImageFactory.showImage(holder.avatar,question.avatar);
			// The listener reads the list by position at click time, so if the list is replaced
			// after binding, the tap opens whatever question now sits at that position.
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(mContext != null){
						Intent i = new Intent(mContext, AtyQuestionDetail.class);
						i.putExtra("course", course);
						i.putExtra("questionID", questionsList.get(position)._id);
						mContext.startActivity(i);
					}
				}
			});
		} else {
			ProgressViewHolder holder = (ProgressViewHolder) superHolder;
	        holder.progressBar.setIndeterminate(true);
		}
	}

	
	@Override
	public int getItemViewType(int position) {
		// null entries and a list that is not loaded yet show progress rows
		return questionsList != null && questionsList.get(position) != null ? VIEW_ITEM : VIEW_PROG;
		
	}

	@Override
	public int getItemCount() {
		// While questionsList is null there are five placeholder rows; once it is set, the count
		// equals its size, so an empty list shows no rows.
		return questionsList == null ? 5 : questionsList.size();
	}

	public void setQuestionsList(ArrayList<Question> questionsList) {
		this.questionsList = questionsList;
	}

	/**
	 * Looks up the question row's child views once, when the holder is created, so that binding
	 * can reuse them.
	 */
	private static class QuestionViewHolder extends RecyclerView.ViewHolder {
		TextView title;
		TextView userName;
		ImageView avatar;
		TextView questionTime;
		TextView replyNumber;

		QuestionViewHolder(View view) {
			super(view);
			title = (TextView) view.findViewById(R.id.question_title);
			userName = (TextView) view.findViewById(R.id.question_user);
			avatar = (ImageView) view.findViewById(R.id.question_user_avatar);
			questionTime = (TextView) view.findViewById(R.id.question_time);
			replyNumber = (TextView) view.findViewById(R.id.question_reply_number);
		}
	}
	
	private static class ProgressViewHolder extends RecyclerView.ViewHolder {
	    public ProgressBar progressBar;

	    public ProgressViewHolder(View v) {
	        super(v);
	        progressBar = (ProgressBar) v.findViewById(R.id.progress);
	    }
	}
}
