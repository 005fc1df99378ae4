/*
 * Overrides only canChildScrollUp, the check SwipeRefreshLayout makes before starting a pull,
 * using the view ids given to setSwipeableChildren.
 */
package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A SwipeRefreshLayout whose pull may start from any of several children: from the first of them
 * that is shown, once it is scrolled to its top.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
    private int[] swipeableChildren = new int[0];

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeableChildren(int... ids) {
        swipeableChildren = ids;
    }

    @Override
    public boolean canChildScrollUp() {
        for (int id : swipeableChildren) {
            View view = findViewById(id);
            if (view != null && view.isShown()) {
                // -1 asks about scrolling toward the top, so a list already at its top returns
                // false and the pull may begin. Later ids are not checked once one is shown.
                return view.canScrollVertically(-1);
            }
        }
        return true;
    }
}
