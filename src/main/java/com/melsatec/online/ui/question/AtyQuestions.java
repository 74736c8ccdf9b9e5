/*
 * Lists a course's questions in four swipeable tabs, each an FgtQuestionList built for the course
 * and the tab's position, with titles from the string_array_question_tabs resource. The add icon
 * opens AtyQuestionAsk with only the course, so questions asked from here carry no lesson.
 */
package com.melsatec.online.ui.question;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.melsatec.online.R;
import com.melsatec.online.model.Course;
import com.melsatec.online.ui.BaseActivity;
import com.melsatec.online.widget.PagerSlidingTabStrip;

public class AtyQuestions extends BaseActivity {
    private static final String TAG = "AtyQuestions";
    Course course;
    ImageView ivAskQuestion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_questions);

        ActionBar actionBar = getActionBar();
        // getActionBar can return null when the theme has no action bar, so hiding is guarded.
        if (actionBar != null) {
            actionBar.hide();
        }
        course = getIntent().getParcelableExtra("course");
        ivAskQuestion = (ImageView) findViewById(R.id.add_question);
        ivAskQuestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(AtyQuestions.this, AtyQuestionAsk.class);
                i.putExtra("course", course);
                startActivity(i);
            }
        });
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        QuestionPagerAdapter pagerAdapter = new QuestionPagerAdapter(getFragmentManager());
        pager.setAdapter(pagerAdapter);

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabs.setViewPager(pager);
        tabs.setDividerPadding(0);
        tabs.setTabPaddingLeftRight(0);
        tabs.setTextColor(Color.WHITE);
        // White text at alpha 0x85 of 0xff, roughly half opaque, marks unselected tabs.
        tabs.setTextColorUnselected(0x85ffffff);
    }

    /**
     * Returns the course read from the launching intent, or null if none was passed.
     */
    public Course getCourse() {
        return course;
    }

    @Override
    public String tag() {
        return TAG;
    }

    public class QuestionPagerAdapter extends FragmentPagerAdapter  {

        public QuestionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each tab gets a new fragment for the same course, told apart only by its position
            // from 0 to 3.
            return FgtQuestionList.newInstance(AtyQuestions.this.course, position);
        }

        @Override
        public int getCount() {
            // Fixed at four; the tab title array must hold at least this many entries or
            // getPageTitle fails.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The array is read again on every call and indexed directly by position, so position
            // 2 shows its third entry.
            String[] titles = AtyQuestions.this.getApplicationContext().getResources().getStringArray(R.array.string_array_question_tabs);
            return titles[position];
        }
    }
}
