/*
 * Stand-in for the app builder's dashboard widget, which no registry serves: a small working
 * replacement that places its children in a grid of equal cells and scrolls vertically when they
 * don't fit.
 */
package com.andromo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class ScrollableDashboardLayout extends ViewGroup {
    private static final int COLUMNS = 2;

    private final int touchSlop;
    private int cellWidth;
    private int cellHeight;
    private int contentHeight;
    private float lastY;

    public ScrollableDashboardLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        cellWidth = (width - getPaddingLeft() - getPaddingRight()) / COLUMNS;
        cellHeight = 0;
        final int cellWidthSpec = MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            final int childHeightSpec = getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, child.getLayoutParams().height);
            child.measure(cellWidthSpec, childHeightSpec);
            cellHeight = Math.max(cellHeight, child.getMeasuredHeight());
        }
        final int rows = (getChildCount() + COLUMNS - 1) / COLUMNS;
        contentHeight = rows * cellHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(contentHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            final int left = getPaddingLeft() + (i % COLUMNS) * cellWidth;
            final int top = getPaddingTop() + (i / COLUMNS) * cellHeight;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    /** Takes the gesture from the items once it moves further than a tap. */
    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastY = event.getY();
        }
        return event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getY() - lastY) > touchSlop;
    }

    /** Scrolls by the finger's movement, within the rows that don't fit. */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            final int maxScroll = Math.max(0, contentHeight - getHeight());
            scrollTo(0, Math.min(maxScroll, Math.max(0, getScrollY() + (int) (lastY - event.getY()))));
        }
        lastY = event.getY();
        return true;
    }
}
