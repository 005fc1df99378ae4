/*
 * Keeps its own scroll offset as the sum of every dy passed to onScrolled and records that offset
 * at each ACTION_DOWN. At ACTION_UP or ACTION_CANCEL, the sign of the difference picks the
 * ScrollState. The dragging and firstScroll flags set by touches go out with every scroll report,
 * and each touch event still reaches RecyclerView afterwards.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that tells its callbacks how far it scrolled and, when a touch ends, which way
 * the finger moved the content.
 */
public class ObservableRecyclerView extends RecyclerView {
    private ObservableScrollViewCallbacks callbacks;
    private int scrollY;
    private int downScrollY;
    private boolean dragging;
    private boolean firstScroll;

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        scrollY += dy;
        if (callbacks != null) {
            callbacks.onScrollChanged(scrollY, firstScroll, dragging);
        }
        // Cleared after the first report, so firstScroll is true only for the first scroll after a
        // touch goes down.
        firstScroll = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            dragging = true;
            firstScroll = true;
            downScrollY = scrollY;
            if (callbacks != null) {
                callbacks.onDownMotionEvent();
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dragging = false;
            if (callbacks != null) {
                // Example: down at scrollY 0, then a scroll of 600 brings it to 600, so the up
                // reports UP; a later drag of 300 back ends at 300 < 600, which gives DOWN.
                callbacks.onUpOrCancelMotionEvent(scrollY > downScrollY ? ScrollState.UP : scrollY < downScrollY ? ScrollState.DOWN : ScrollState.STOP);
            }
        }
        return super.dispatchTouchEvent(event);
    }
}
