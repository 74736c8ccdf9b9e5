/*
 * Lists a course's questions on four swipeable tabs, each a FgtQuestionList built for the course
 * and the tab's position. A button opens AtyQuestionAsk for the same course. onCreate reads the
 * course from the intent before building the pager, and getCourse hands it to other code. Resume
 * and pause are reported to MobclickAgent.
 */
package com.melsatec.online.ui.aty;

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
import com.melsatec.online.ui.question.FgtQuestionList;
import com.melsatec.online.widget.PagerSlidingTabStrip;
import com.umeng.analytics.MobclickAgent;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

public class AtyQuestions extends SwipeBackActivity {
    ImageView ivAskQuestion;
    Course course;

    @Override
    public void onResume() {
        super.onResume();
        // Each onResume is matched with onPause below, so the analytics library can track time on
        // this screen.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_questions);
        // Hidden only when the window has an action bar; getActionBar may return null.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        SwipeBackLayout mSwipeBackLayout = getSwipeBackLayout();
        // A fifth of the screen width is the swipe edge, e.g. 216 px on a 1080 px wide screen. The
        // narrow edge leaves room for sideways tab swipes.
        mSwipeBackLayout.setEdgeSize(getResources().getDisplayMetrics().widthPixels/5);
        mSwipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);

        // Passed on to the ask screen and to every tab fragment.
        course = getIntent().getParcelableExtra("course");

        ivAskQuestion = (ImageView) findViewById(R.id.add_question);
        ivAskQuestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(AtyQuestions.this, AtyQuestionAsk.class);
                i.putExtra("course", course);
                startActivity(i);
            }
        });

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new QuestionPagerAdapter(getFragmentManager()));

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        // The strip reads its tab labels from the pager adapter's getPageTitle.
        tabs.setViewPager(pager);
        tabs.setDividerPadding(0);
        tabs.setTabPaddingLeftRight(0);
        tabs.setTextColor(Color.WHITE);
        // The selected tab's text is white and the others are semi-transparent white.
        tabs.setTextColorUnselected(0x85ffffff);
    }

    public class QuestionPagerAdapter extends FragmentPagerAdapter {
        public QuestionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0 to 3 are passed through, so each fragment knows which tab it fills.
            return FgtQuestionList.newInstance(course, position);
        }

        @Override
        public int getCount() {
            // The page count is fixed, so the string array of tab titles needs at least four
            // entries or getPageTitle fails.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String[] titles = getApplicationContext().getResources().getStringArray(R.array.string_array_question_tabs);
            // The array is read from resources again on every call.
            return titles[position];
        }
    }

    public Course getCourse() {
        return course;
    }
}
