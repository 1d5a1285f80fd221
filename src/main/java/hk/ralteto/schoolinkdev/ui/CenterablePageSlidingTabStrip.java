/*
 * Builds one TextView tab per ViewPager page inside a LinearLayout that this HorizontalScrollView
 * scrolls. setViewPager must run after the pager has its adapter: it creates the tabs, wires each
 * tap to setCurrentItem and listens for page changes. Both the listener and the first selection
 * call selectTab, which bolds and tints the current tab and scrolls until its centre meets the
 * strip's centre.
 */
package hk.ralteto.schoolinkdev.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;

/**
 * A scrolling row of tabs, one per page of a ViewPager titled by the adapter's page title. A tap
 * opens its page; the current page's tab is highlighted and scrolled to the centre.
 */
public class CenterablePageSlidingTabStrip extends HorizontalScrollView {
    private LinearLayout tabsContainer;
    private ViewPager pager;

    public CenterablePageSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        tabsContainer = new LinearLayout(context);
        // A HorizontalScrollView holds a single child, so every tab goes into this container.
        addView(tabsContainer);
    }

    /**
     * Needs the adapter already set, since getAdapter is read at once; the tabs are rebuilt from
     * scratch, so a changed page count needs another call.
     */
    public void setViewPager(ViewPager viewPager) {
        pager = viewPager;
        tabsContainer.removeAllViews();

        int padding = UIHelpers.dpToPixels(getContext(), 12);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // A final copy per pass, so each click listener keeps its own page number.
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(pager.getAdapter().getPageTitle(i));
            tab.setPadding(padding, padding, padding, padding);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            tabsContainer.addView(tab);
        }

        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        // Marks the pager's starting page now, since no selection event fires for it.
        selectTab(pager.getCurrentItem());
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) tabsContainer.getChildAt(i);
            // Every tab is reset on each call, so only the selected one stays bold and tinted.
            tab.setTypeface(null, i == position ? Typeface.BOLD : Typeface.NORMAL);
            tab.setBackgroundColor(i == position ? ContextCompat.getColor(getContext(), R.color.course_tab_selected) : Color.TRANSPARENT);
        }

        // Centred once the tabs are laid out.
        final View selected = tabsContainer.getChildAt(position);
        // Run after the pending layout pass, when the tab's getLeft and getWidth hold real values;
        // freshly added tabs still read 0 before it.
        post(new Runnable() {
            @Override
            public void run() {
                // A tab at left 400 and width 120 in a strip 300 wide gives 400 + 60 − 150 = 310;
                // smoothScrollTo clamps to the scroll range, so tabs near either end stop short of
                // the centre.
                smoothScrollTo(selected.getLeft() + selected.getWidth() / 2 - getWidth() / 2, 0);
            }
        });
    }
}
