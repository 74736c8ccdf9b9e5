package com.melsatec.online.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsatec.online.R;

/**
 * The tabs of a ViewPager, one per page, titled with the adapter's page titles. Tapping a tab
 * shows its page; a line under the tabs follows the pager as it scrolls, and thin dividers stand
 * between the tabs. Tabs share out the width; if they don't fit, the strip scrolls.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    private static final int DIVIDER_COLOR = 0x1A000000;

    private final LinearLayout mTabsContainer;
    private final Paint mIndicatorPaint = new Paint();
    private final Paint mDividerPaint = new Paint();
    private final int mIndicatorHeight;

    private ViewPager mPager;
    private int mTextColor = Color.BLACK;
    private int mTextColorUnselected = 0xFF888888;
    private int mDividerPadding;
    private int mTabPadding;

    /**
     * the selected page
     */
    private int mSelected;

    /**
     * the page at the left of the pager's view and how far (0 to 1) it is scrolled to the next
     */
    private int mScrollPosition;
    private float mScrollOffset;

    private final ViewPager.OnPageChangeListener mPageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            mScrollPosition = position;
            mScrollOffset = positionOffset;
            scrollToTab(position, positionOffset);
            invalidate();
        }

        @Override
        public void onPageSelected(int position) {
            mSelected = position;
            updateTabStyles();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        mTabsContainer = new LinearLayout(context);
        mTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(mTabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mIndicatorHeight = getResources().getDimensionPixelSize(R.dimen.tab_strip_indicator_height);
        mDividerPadding = getResources().getDimensionPixelSize(R.dimen.tab_strip_divider_padding);
        mTabPadding = getResources().getDimensionPixelSize(R.dimen.tab_strip_tab_padding);
        mDividerPaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.tab_strip_divider_width));
        mDividerPaint.setColor(DIVIDER_COLOR);
    }

    /**
     * makes a tab for each page of pager's adapter and follows pager
     */
    public void setViewPager(ViewPager pager) {
        mPager = pager;
        pager.addOnPageChangeListener(mPageListener);
        mSelected = pager.getCurrentItem();
        mScrollPosition = mSelected;
        PagerAdapter adapter = pager.getAdapter();
        float textSize = getResources().getDimension(R.dimen.tab_strip_text_size);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPager.setCurrentItem(position);
                }
            });
            mTabsContainer.addView(tab, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        }
        updateTabStyles();
    }

    /**
     * space in px above and below each divider
     */
    public void setDividerPadding(int px) {
        mDividerPadding = px;
        invalidate();
    }

    /**
     * space in px at the left and at the right of each tab title
     */
    public void setTabPaddingLeftRight(int px) {
        mTabPadding = px;
        updateTabStyles();
    }

    /**
     * colour of the selected tab's title and of the line under it
     */
    public void setTextColor(int color) {
        mTextColor = color;
        updateTabStyles();
    }

    /**
     * colour of the other tabs' titles
     */
    public void setTextColorUnselected(int color) {
        mTextColorUnselected = color;
        updateTabStyles();
    }

    private void updateTabStyles() {
        for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) mTabsContainer.getChildAt(i);
            tab.setPadding(mTabPadding, 0, mTabPadding, 0);
            tab.setTextColor(i == mSelected ? mTextColor : mTextColorUnselected);
        }
        invalidate();
    }

    /**
     * scrolls the strip so that the tab at position, moved on by offset of its width, is centred
     */
    private void scrollToTab(int position, float offset) {
        View tab = mTabsContainer.getChildAt(position);
        int x = tab.getLeft() + (int) (offset * tab.getWidth());
        scrollTo(x - (getWidth() - tab.getWidth()) / 2, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = mTabsContainer.getChildCount();
        if (count == 0) {
            return;
        }
        int height = getHeight();

        // the line under the tab, sliding towards the next tab while the pager scrolls
        View tab = mTabsContainer.getChildAt(mScrollPosition);
        float left = tab.getLeft();
        float right = tab.getRight();
        if (mScrollOffset > 0 && mScrollPosition < count - 1) {
            View next = mTabsContainer.getChildAt(mScrollPosition + 1);
            left += mScrollOffset * (next.getLeft() - left);
            right += mScrollOffset * (next.getRight() - right);
        }
        mIndicatorPaint.setColor(mTextColor);
        canvas.drawRect(left, height - mIndicatorHeight, right, height, mIndicatorPaint);

        for (int i = 0; i < count - 1; i++) {
            float x = mTabsContainer.getChildAt(i).getRight();
            canvas.drawLine(x, mDividerPadding, x, height - mDividerPadding, mDividerPaint);
        }
    }
}
