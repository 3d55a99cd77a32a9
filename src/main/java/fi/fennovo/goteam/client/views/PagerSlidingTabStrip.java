/*
 * Shows a horizontally scrolling row of tab labels for a ViewPager and draws the selection and
 * scroll indicator itself. setViewPager installs a PageListener on the pager and builds the tabs.
 * That listener records the selected page and the scroll position, scrolls the strip and redraws,
 * then forwards each event to the delegate. onDraw paints the selected background, a full-width
 * underline and an indicator interpolated between the current and next tab. setViewPager must come
 * before notifyDataSetChanged, which reads the pager.
 */
package fi.fennovo.goteam.client.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs, one per page title of a ViewPager's adapter. Tapping a tab selects its page, and a
 * line under the tabs follows the pager as it scrolls. Sizes are in pixels.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /**
     * The only child of the scroll view. Child i is the tab for page i.
     */
    private final LinearLayout mTabs;
    private final Paint mPaint = new Paint();
    private ViewPager mPager = null;
    /**
     * The strip takes the pager's single listener slot. Other code registers here instead and
     * receives every event after the strip has handled it.
     */
    private ViewPager.OnPageChangeListener mDelegate = null;

    /**
     * Page whose tab gets the selected text colour and background.
     */
    private int mSelected = 0;
    /** The page at the pager's left edge and how far (0..1) the next page has moved in. */
    private int mScrollPosition = 0;
    private float mScrollOffset = 0f;

    /**
     * Colours are ARGB ints.
     */
    private int mIndicatorColor = 0xFF666666;
    private int mUnderlineColor = 0x1A000000;
    /**
     * Heights are in pixels and are drawn up from the bottom edge.
     */
    private int mIndicatorHeight = 8;
    private int mUnderlineHeight = 2;
    private int mTextColor = 0xFF666666;
    private int mSelectedTextColor = 0xFF666666;
    private int mSelectedBackgroundColor = Color.TRANSPARENT;
    private Typeface mTypeface = null;
    private int mTypefaceStyle = Typeface.NORMAL;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stretches the tab row to the strip's width when the tabs are narrower than it.
        setFillViewport(true);
        // Lets onDraw run so the background, underline and indicator get painted.
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        mTabs = new LinearLayout(context);
        mTabs.setOrientation(LinearLayout.HORIZONTAL);
        addView(mTabs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
    }

    public void setViewPager(ViewPager pager) {
        mPager = pager;
        // Replaces any listener already set on the pager; see setOnPageChangeListener for
        // receiving events.
        pager.setOnPageChangeListener(new PageListener());
        notifyDataSetChanged();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mDelegate = listener;
    }

    /**
     * Rebuilds the tabs from the adapter's page titles, e.g. after a language change.
     */
    public void notifyDataSetChanged() {
        mTabs.removeAllViews();
        PagerAdapter adapter = mPager.getAdapter();
        // A pager without an adapter gives an empty strip, and onDraw then draws nothing.
        int count = adapter != null ? adapter.getCount() : 0;
        // The 12 dp padding is converted to pixels for the current screen density.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                getResources().getDisplayMetrics());
        for (int i = 0; i < count; i++) {
            // A final copy so that each click listener selects its own page.
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setPadding(padding, 0, padding, 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The pager then calls onPageSelected, which updates mSelected and the tab
                    // colours.
                    mPager.setCurrentItem(position);
                }
            });
            // The weight spreads the tabs over the strip when they are narrower than it
            mTabs.addView(tab, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        }
        // After a rebuild, both the selection and the indicator start at the pager's current page,
        // with no partial scroll.
        mSelected = mScrollPosition = mPager.getCurrentItem();
        mScrollOffset = 0f;
        // Runs after the tabs are added so the new TextViews get the typeface and colours.
        updateTabStyles();
    }

    public void setIndicatorColor(int color) {
        mIndicatorColor = color;
        invalidate();
    }

    public void setIndicatorHeight(int height) {
        mIndicatorHeight = height;
        invalidate();
    }

    public void setUnderlineHeight(int height) {
        mUnderlineHeight = height;
        invalidate();
    }

    public void setTextColor(int color) {
        mTextColor = color;
        updateTabStyles();
    }

    public void setSelectedTextColor(int color) {
        mSelectedTextColor = color;
        updateTabStyles();
    }

    /**
     * Only invalidates, because this colour is painted in onDraw and not set on the TextViews.
     */
    public void setTabSelectedBackgroundColor(int color) {
        mSelectedBackgroundColor = color;
        invalidate();
    }

    public void setTypeface(Typeface typeface, int style) {
        mTypeface = typeface;
        mTypefaceStyle = style;
        updateTabStyles();
    }

    private void updateTabStyles() {
        // Each tab's text colour depends on mSelected, so this must run again after the selection
        // changes.
        for (int i = 0; i < mTabs.getChildCount(); i++) {
            TextView tab = (TextView) mTabs.getChildAt(i);
            tab.setTypeface(mTypeface, mTypefaceStyle);
            tab.setTextColor(i == mSelected ? mSelectedTextColor : mTextColor);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = mTabs.getChildCount();
        // Edit mode skips drawing, as in a layout preview.
        if (count == 0 || isInEditMode()) {
            return;
        }
        int height = getHeight();

        // Selected tab's background; the tabs themselves are drawn over it
        View selected = mTabs.getChildAt(Math.min(mSelected, count - 1));
        // The index is clamped to the last tab, so a selection past the end draws on the last tab
        // and never reads a null child.
        mPaint.setColor(mSelectedBackgroundColor);
        canvas.drawRect(selected.getLeft(), 0, selected.getRight(), height, mPaint);

        mPaint.setColor(mUnderlineColor);
        // The underline spans the whole tab row, not just the visible part.
        canvas.drawRect(0, height - mUnderlineHeight, mTabs.getWidth(), height, mPaint);

        // The indicator slides from the current tab towards the next one as the pager scrolls
        View current = mTabs.getChildAt(Math.min(mScrollPosition, count - 1));
        // The scroll position is clamped the same way as the selection.
        float left = current.getLeft();
        float right = current.getRight();
        // With no offset, or on the last tab, the indicator sits exactly under the current tab.
        if (mScrollOffset > 0f && mScrollPosition < count - 1) {
            View next = mTabs.getChildAt(mScrollPosition + 1);
            // Linear interpolation of both edges. For example, a current tab at 0..100 and a next
            // tab at 100..250 with offset 0.5 give an indicator at 50..175.
            left += (next.getLeft() - left) * mScrollOffset;
            right += (next.getRight() - right) * mScrollOffset;
        }
        mPaint.setColor(mIndicatorColor);
        canvas.drawRect(left, height - mIndicatorHeight, right, height, mPaint);
    }

    /** Scrolls the strip so that the given (possibly half-way) tab position is centred. */
    private void scrollToTab(int position, float offset) {
        // Ignores positions with no tab, for example while the tabs are being rebuilt.
        if (position >= mTabs.getChildCount()) {
            return;
        }
        View tab = mTabs.getChildAt(position);
        // For example, a tab at left 300 and width 100 with offset 0.5 has its centre at 400. With
        // a strip 200 wide, the strip scrolls to x 300.
        float center = tab.getLeft() + tab.getWidth() * (0.5f + offset);
        scrollTo((int) (center - getWidth() / 2f), 0);
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // The position and offset are kept for onDraw, and the strip both scrolls and redraws
            // on every frame of the pager's scroll.
            mScrollPosition = position;
            mScrollOffset = positionOffset;
            scrollToTab(position, positionOffset);
            invalidate();
            if (mDelegate != null) {
                mDelegate.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // The indicator is not moved here; it follows onPageScrolled and snaps on idle.
            mSelected = position;
            updateTabStyles();
            if (mDelegate != null) {
                mDelegate.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // When scrolling stops, any leftover fractional offset is cleared, so the indicator
            // and scroll rest exactly on the current page.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                mScrollPosition = mPager.getCurrentItem();
                mScrollOffset = 0f;
                scrollToTab(mScrollPosition, 0f);
                invalidate();
            }
            // Forwarded for every state, not only idle.
            if (mDelegate != null) {
                mDelegate.onPageScrollStateChanged(state);
            }
        }
    }
}
