/*
 * ViewPager that lets zoom and crop image views keep horizontal drags before the pager turns the
 * page, and that retries a measure that fails.
 */
package com.zenvetec.mdscan;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class MyZoomViewPager extends ViewPager {
    public MyZoomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof ZoomImageView) {
            // The offset is negated to match ViewPager's own check, which tests
            // canScrollHorizontally(-dx). A true result keeps the drag inside the image instead of
            // paging.
            return ((ZoomImageView) v).scrollHorizontal(-dx);
        } else if (v instanceof CropImageView) {
            return ((CropImageView) v).scrollHorizontal(-dx);
        }
        return super.canScroll(v, checkV,dx,x,y);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch(IllegalStateException e) {
            // After an IllegalStateException, the adapter is notified and the view measured once
            // more. A second failure is not caught, and without an adapter no second measure
            // happens.
            PagerAdapter adapter = getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }
}
