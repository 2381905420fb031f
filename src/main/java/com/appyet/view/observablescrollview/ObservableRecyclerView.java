/*
 * Tells a callbacks owner three things: each scroll's vertical offset, the start of a touch, and
 * the direction of a drag when the finger lifts. The DOWN is caught in onInterceptTouchEvent,
 * which a ViewGroup always receives for ACTION_DOWN. The UP or CANCEL is caught in onTouchEvent.
 * For a context menu, the row that holds the touched view is stored, and the framework then reads
 * it back through getContextMenuInfo.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that reports its scroll offset and, when a drag ends, its direction (UP or DOWN);
 * a row's context menu carries the row's adapter position.
 */
public class ObservableRecyclerView extends RecyclerView {
    public ObservableScrollViewCallbacks callbacks;
    /**
     * The Y of the last DOWN; it is compared with the Y of the UP to find the drag's direction.
     */
    public float downY;
    public boolean dragging;
    /**
     * Set on each DOWN and cleared after the first onScrolled reports it, so the owner can tell
     * the first scroll of a gesture apart from the rest.
     */
    public boolean firstScroll;
    public ContextMenu.ContextMenuInfo contextMenuInfo;

    public ObservableRecyclerView(Context context) {
        super(context);
    }

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The owner also gets the list's context menu (a right click on a row) when it makes one. */
    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        this.callbacks = callbacks;
        if (callbacks instanceof OnCreateContextMenuListener) {
            setOnCreateContextMenuListener((OnCreateContextMenuListener) callbacks);
        }
    }

    @Override
    public boolean showContextMenuForChild(View view, float x, float y) {
        setContextMenuRow(view);
        return super.showContextMenuForChild(view, x, y);
    }

    @Override
    public boolean showContextMenuForChild(View view) {
        setContextMenuRow(view);
        return super.showContextMenuForChild(view);
    }

    private void setContextMenuRow(View view) {
        View row = findContainingItemView(view);
        // findContainingItemView returns null for a view that is not inside a row, so the menu
        // then has no info. Otherwise the info holds the row, its adapter position and its item
        // id.
        contextMenuInfo = row == null ? null : new AdapterView.AdapterContextMenuInfo(row, getChildAdapterPosition(row), getChildItemId(row));
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return contextMenuInfo;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        if (callbacks != null) {
            // computeVerticalScrollOffset gives the offset from the list's top, not this scroll's
            // delta dy.
            callbacks.onScrollChanged(computeVerticalScrollOffset(), firstScroll, dragging);
            firstScroll = false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = e.getY();
            dragging = true;
            firstScroll = true;
            if (callbacks != null) {
                callbacks.onDownMotionEvent();
            }
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int action = e.getActionMasked();
        // The direction is reported only when the UP or CANCEL reaches this view's own
        // onTouchEvent. Clearing dragging makes sure a gesture is reported at most once.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && dragging) {
            dragging = false;
            if (callbacks != null) {
                // Example: a DOWN at y 300 and an UP at y 100 give dy -200, which is reported as
                // UP. An UP at the same Y as the DOWN gives STOP.
                float dy = e.getY() - downY;
                callbacks.onUpOrCancelMotionEvent(dy < 0 ? ScrollState.UP : dy > 0 ? ScrollState.DOWN : ScrollState.STOP);
            }
        }
        return super.onTouchEvent(e);
    }
}
