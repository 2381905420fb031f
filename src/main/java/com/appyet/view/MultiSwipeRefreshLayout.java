/*
 * Lets the pull-to-refresh gesture start only when every listed child that is on screen is already
 * at its top. The children are looked up by id on each check.
 */
package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A SwipeRefreshLayout whose pull starts only when none of the given children can scroll up.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
    /**
     * The default is an empty array, so the loop finds nothing and the pull is never blocked until
     * setSwipeableChildren is called.
     */
    public int[] swipeableChildIds = new int[0];

    public MultiSwipeRefreshLayout(Context context) {
        super(context);
    }

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeableChildren(int... ids) {
        swipeableChildIds = ids;
    }

    @Override
    public boolean canChildScrollUp() {
        for (int id : swipeableChildIds) {
            View child = findViewById(id);
            // A child that is missing or not shown does not count, so a hidden list that is
            // scrolled down cannot block the pull.
            if (child != null && child.isShown() && child.canScrollVertically(-1)) {
                return true;
            }
        }
        return false;
    }
}
