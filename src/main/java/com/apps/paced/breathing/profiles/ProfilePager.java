/*
 * A ViewPager whose height follows the tab strip plus the current profile page instead of filling
 * its space. It also styles the tab strip after inflation. onMeasure lets ViewPager measure first,
 * then measures the strip and the current page's view, adds their heights and keeps ViewPager's
 * width. Measuring and selectProfile cast the adapter to ProfilePagerAdapter, so one must be set.
 */
package com.apps.paced.breathing.profiles;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.apps.paced.breathing.R;

/**
 * ViewPager whose height follows the tab strip and the current profile page
 */
public class ProfilePager extends ViewPager {

    public ProfilePager(Context context) {
        super(context);
    }

    public ProfilePager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * EXACTLY returns the parent's size; otherwise the child's measured height is used, capped in
     * AT_MOST mode, e.g. a 620 child under AT_MOST 500 gives 500. A null child counts as 0.
     */
    private static int resolveMeasureSize(final int measureSpec, final View childView) {
        final int specMode = MeasureSpec.getMode(measureSpec);
        final int specSize = MeasureSpec.getSize(measureSpec);
        int result;
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            result = (childView != null) ? childView.getMeasuredHeight() : 0;
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec,
            final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int heightSize = 0;
        // The strip is optional; without it only the page height counts.
        final View v = findViewById(R.id.pager_strip);
        if (v != null) {
            v.measure(widthMeasureSpec, heightMeasureSpec);
            heightSize += resolveMeasureSize(heightMeasureSpec, v);
        }

        final ProfilePagerAdapter profileAdapter = (ProfilePagerAdapter) super.getAdapter();
        // createFragment returns the live fragment if the pager has instantiated this position;
        // otherwise it returns a new fragment with no view, and only the strip height counts. It
        // returns null for a position outside the adapter's range.
        final ProfileFragment currentFragment = profileAdapter.createFragment(getCurrentItem());
        final View currentScreen = currentFragment.getView();

        if (currentScreen != null) {
            currentScreen.measure(widthMeasureSpec, heightMeasureSpec);
            heightSize += resolveMeasureSize(heightMeasureSpec, currentScreen);
        }

        setMeasuredDimension(getMeasuredWidth(), heightSize);
    }

    /**
     * indexOfName gives -1 for an unknown name, and that value is passed to setCurrentItem
     * unchanged.
     */
    public final void selectProfile(final String text) {
        final int position = ((ProfilePagerAdapter) super.getAdapter())
                .indexOfName(text);
        super.setCurrentItem(position, true);
    }

    public final ProfilePagerAdapter getProfileAdapter() {
        return (ProfilePagerAdapter) super.getAdapter();
    }

    @Override
    public void onFinishInflate() {
        // Only TextView children present at inflation get the font named by the light_font string.
        final PagerTabStrip strip = (PagerTabStrip) findViewById(R.id.pager_strip);
        if (strip != null) {
            strip.setDrawFullUnderline(false);
            strip.setTabIndicatorColorResource(R.color.pager_indicator_color_dark);
            for (int i = 0; i < strip.getChildCount(); i++) {
                final View nextChild = strip.getChildAt(i);
                if (nextChild instanceof TextView) {
                    ((TextView) nextChild).setTypeface(Typeface.create(getContext().getString(R.string.light_font), Typeface.NORMAL));
                }
            }
        }
    }
}
