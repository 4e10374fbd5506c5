/*
 * A LinearLayout that handles dividers and "measure with largest child" itself, reading the
 * matching platform attributes. Room for dividers is reserved during measurement by writing
 * divider sizes into children's margins. onDraw then paints the dividers into those margins. After
 * the normal measure pass, weighted children can be re-measured to the size of the largest child.
 */
package com.dalvevio.PicMessages.utils.internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * LinearLayout that draws its own dividers and can measure its children by the largest one.
 */
public class IcsLinearLayout extends LinearLayout {

    /**
     * The order matters: the constructor reads these by index 0 to 3, and the index order is not
     * the order of the attributes' names.
     */
    private static final int[] DIVIDER_ATTRS = {
            android.R.attr.divider,
            android.R.attr.measureWithLargestChild,
            android.R.attr.showDividers,
            android.R.attr.dividerPadding
    };

    /**
     * Before Honeycomb, ColorDrawable dividers are drawn through a clip instead of setBounds.
     */
    private static final boolean IS_HONEYCOMB_OR_LATER = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;


    private Drawable divider;
    protected int dividerWidth;
    protected int dividerHeight;

    private boolean dividerIsColor;
    private int showDividers;
    private int dividerPadding;

    private boolean measureWithLargestChild;

    public IcsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, DIVIDER_ATTRS);
        setDividerDrawable(a.getDrawable(0));
        showDividers = a.getInt(2, 0);
        dividerPadding = a.getDimensionPixelSize(3, 0);
        measureWithLargestChild = a.getBoolean(1, false);
        a.recycle();
    }

    @Override
    public int getShowDividers() {
        return showDividers;
    }

    @Override
    public void setShowDividers(int showDividers) {
        // A relayout is requested only when the flags change; the new value is stored either way.
        if (showDividers != this.showDividers) {
            requestLayout();
            invalidate();
        }
        this.showDividers = showDividers;
    }

    @Override
    public void setDividerDrawable(Drawable divider) {
        // Passing the current instance returns early and skips the relayout.
        if (divider == this.divider) {
            return;
        }
        this.divider = divider;
        dividerIsColor = divider instanceof ColorDrawable;
        if (divider != null) {
            dividerWidth = divider.getIntrinsicWidth();
            dividerHeight = divider.getIntrinsicHeight();
        } else {
            dividerWidth = 0;
            dividerHeight = 0;
        }
        // onDraw is enabled only while a divider exists, which is what lets the divider drawing
        // run.
        setWillNotDraw(divider == null);
        requestLayout();
    }

    @Override
    public int getDividerPadding() {
        return dividerPadding;
    }

    @Override
    public void setDividerPadding(int dividerPadding) {
        // Only stores the value, with no relayout or redraw, so a change shows on the next draw.
        this.dividerPadding = dividerPadding;
    }

    @Override
    public int getDividerWidth() {
        return dividerWidth;
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
                                           int parentHeightMeasureSpec, int heightUsed) {
        // Reserve room for the dividers by giving the child a margin of the divider's size.
        final int childIndex = indexOfChild(child);
        final int orientation = getOrientation();
        final LayoutParams params = (LayoutParams) child.getLayoutParams();
        // The margin is assigned straight into the child's LayoutParams, so it replaces any margin
        // from the layout on that side and stays after measurement. Children without a divider
        // keep their own margin.
        if (hasDividerAt(childIndex)) {
            if (orientation == VERTICAL) {
                params.topMargin = dividerHeight;
            } else {
                params.leftMargin = dividerWidth;
            }
        }
        final int count = getChildCount();
        // The last child also reserves room for an end divider on its bottom or right side.
        if (childIndex == count - 1) {
            if (hasDividerAt(count)) {
                if (orientation == VERTICAL) {
                    params.bottomMargin = dividerHeight;
                } else {
                    params.rightMargin = dividerWidth;
                }
            }
        }

        // Measure the child.
        super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed,
                parentHeightMeasureSpec, heightUsed);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (divider != null) {
            if (getOrientation() == VERTICAL) {
                drawVerticalDividers(canvas);
            } else {
                drawHorizontalDividers(canvas);
            }
        }
        super.onDraw(canvas);
    }

    private void drawVerticalDividers(Canvas canvas) {
        final int count = getChildCount();

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);

            if (child == null || child.getVisibility() == GONE) {
                // Don't draw dividers around invisible children.
                continue;
            }

            if (hasDividerAt(i)) {
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                // The divider is drawn in the margin reserved above the child during measurement.
                final int top = child.getTop() - lp.topMargin;
                drawHorizontalDivider(canvas, top);
            }
        }

        // Draw the last divider if it should be drawn after the last row.
        if (hasDividerAt(count)) {
            // With no children, getChildAt(-1) returns null, so the end divider is placed from the
            // bottom padding instead.
            View child = getChildAt(count - 1);
            int bottom;
            if (child == null) {
                bottom = getHeight() - getPaddingBottom() - dividerHeight;
            } else {
                // Starts at the child's bottom edge, inside the bottomMargin reserved in
                // measureChildWithMargins.
                bottom = child.getBottom();
            }
            drawHorizontalDivider(canvas, bottom);
        }
    }

    private void drawHorizontalDividers(Canvas canvas) {
        final int count = getChildCount();

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);

            if (child == null || child.getVisibility() == GONE) {
                // Don't draw dividers around invisible children.
                continue;
            }

            if (hasDividerAt(i)) {
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                // Mirrors the vertical case: the divider fills the left margin reserved for this
                // child.
                final int left = child.getLeft() - lp.leftMargin;
                drawVerticalDivider(canvas, left);
            }
        }


        if (hasDividerAt(count)) {

            View child = getChildAt(count - 1);
            int right;
            if (child == null) {

                // With no children, the end divider is placed from the right padding.
                right = getWidth() - getPaddingRight() - dividerWidth;
            } else {

                right = child.getRight();
            }
            drawVerticalDivider(canvas, right);
        }
    }

    private void drawHorizontalDivider(Canvas canvas, int top) {
        // Clips the canvas to the divider's rectangle and restores it afterwards, so later drawing
        // is not clipped.
        if (dividerIsColor && !IS_HONEYCOMB_OR_LATER) {
            canvas.save();
            canvas.clipRect(getPaddingLeft() + dividerPadding, top,
                    getWidth() - getPaddingRight() - dividerPadding, top + dividerHeight);
            divider.draw(canvas);
            canvas.restore();
        } else {
            // The divider is inset by padding plus dividerPadding on both ends: a width of 300,
            // side padding of 10 and dividerPadding of 8 give 18 to 282.
            divider.setBounds(getPaddingLeft() + dividerPadding, top,
                    getWidth() - getPaddingRight() - dividerPadding, top + dividerHeight);
            divider.draw(canvas);
        }
    }

    private void drawVerticalDivider(Canvas canvas, int left) {
        if (dividerIsColor && !IS_HONEYCOMB_OR_LATER) {
            canvas.save();
            canvas.clipRect(left, getPaddingTop() + dividerPadding,
                    left + dividerWidth, getHeight() - getPaddingBottom() - dividerPadding);
            divider.draw(canvas);
            canvas.restore();
        } else {
            divider.setBounds(left, getPaddingTop() + dividerPadding,
                    left + dividerWidth, getHeight() - getPaddingBottom() - dividerPadding);
            divider.draw(canvas);
        }
    }

    /**
     * Index 0 depends only on the beginning flag and index == child count only on the end flag. A
     * middle index needs the middle flag and at least one earlier child that is not GONE: for
     * [GONE, A], index 1 gets no divider.
     */
    private boolean hasDividerAt(int childIndex) {
        if (childIndex == 0) {
            return (showDividers & SHOW_DIVIDER_BEGINNING) != 0;
        } else if (childIndex == getChildCount()) {
            return (showDividers & SHOW_DIVIDER_END) != 0;
        } else if ((showDividers & SHOW_DIVIDER_MIDDLE) != 0) {
            for (int i = childIndex - 1; i >= 0; --i) {
                if (getChildAt(i).getVisibility() != GONE) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isMeasureWithLargestChildEnabled() {
        return measureWithLargestChild;
    }

    @Override
    public void setMeasureWithLargestChildEnabled(boolean enabled) {
        measureWithLargestChild = enabled;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Runs after the standard pass, so the measured sizes of the children are available to the
        // methods below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (measureWithLargestChild) {
            switch (getOrientation()) {
                case HORIZONTAL:
                    measureHorizontalWithLargest();
                    break;
                case VERTICAL:
                    measureVerticalWithLargest();
                    break;
            }
        }
    }

    /**
     * The largest width is taken over all children, GONE ones included. Weighted children are
     * re-measured to exactly that width, and margins, including divider margins, are added. For
     * example, widths 40 (weight 1), 60 and 30 (weight 1) with no margins or padding give 60 + 60
     * + 60 = 180. The measured height is kept.
     */
    private void measureHorizontalWithLargest() {
        int largestChildWidth = 0;
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; ++i) {
            largestChildWidth = Math.max(getChildAt(i).getMeasuredWidth(), largestChildWidth);
        }

        int totalWidth = 0;

        LinearLayout.LayoutParams lp;
        for (int i = 0; i < childCount; ++i) {
            View child = getChildAt(i);
            if (child == null || child.getVisibility() == GONE) {
                continue;
            }

            lp = (LinearLayout.LayoutParams) child.getLayoutParams();
            if (lp.weight > 0) {
                child.measure(
                        MeasureSpec.makeMeasureSpec(largestChildWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(child.getMeasuredHeight(), MeasureSpec.EXACTLY));
                totalWidth += largestChildWidth;
            } else {
                totalWidth += child.getMeasuredWidth();
            }
            totalWidth += lp.leftMargin + lp.rightMargin;
        }

        setMeasuredDimension(getPaddingLeft() + getPaddingRight() + totalWidth, getMeasuredHeight());
    }

    /**
     * Mirrors the horizontal case with heights. Weighted children are re-measured to the tallest
     * child's height and keep their measured width; top and bottom margins plus vertical padding
     * give the total height.
     */
    private void measureVerticalWithLargest() {
        int largestChildHeight = 0;
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; ++i) {
            largestChildHeight = Math.max(getChildAt(i).getMeasuredHeight(), largestChildHeight);
        }

        int totalHeight = 0;

        LinearLayout.LayoutParams lp;
        for (int i = 0; i < childCount; ++i) {
            View child = getChildAt(i);
            if (child == null || child.getVisibility() == GONE) {
                continue;
            }

            lp = (LinearLayout.LayoutParams) child.getLayoutParams();
            if (lp.weight > 0) {
                child.measure(MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(largestChildHeight, MeasureSpec.EXACTLY));
                totalHeight += largestChildHeight;
            } else {
                totalHeight += child.getMeasuredHeight();
            }
            totalHeight += lp.topMargin + lp.bottomMargin;
        }

        setMeasuredDimension(getMeasuredWidth(), getPaddingTop() + getPaddingBottom() + totalHeight);
    }
}
