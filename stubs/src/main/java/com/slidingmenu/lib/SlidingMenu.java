/*
 * A small replacement of the SlidingMenu library (com.slidingmenu.lib), written for this app from its
 * callers (TMActivity), not from the library's source. It keeps a menu view ("behind") under the
 * content view ("above"); showing the menu slides the content right by the behind width.
 */
package com.slidingmenu.lib;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A view group holding the menu (behind) and the content (above) of a SlidingFragmentActivity.
 */
public class SlidingMenu extends ViewGroup {

    private final FrameLayout behind;
    private final FrameLayout above;
    private int behindWidth;
    private boolean behindShowing;

    public SlidingMenu(Context context) {
        super(context);
        behind = new FrameLayout(context);
        above = new FrameLayout(context);
        behind.setVisibility(View.INVISIBLE);
        addView(behind);
        addView(above);
    }

    /** Puts the given view in as the menu, replacing the previous one. */
    public void setMenu(View v) {
        behind.removeAllViews();
        behind.addView(v);
    }

    /** Puts the given view in as the content, replacing the previous one. */
    public void setContent(View v) {
        above.removeAllViews();
        above.addView(v);
    }

    /** Width of the open menu in px; the content slides right by this much. */
    public void setBehindWidth(int px) {
        behindWidth = px;
        requestLayout();
    }

    public boolean isBehindShowing() {
        return behindShowing;
    }

    public void showBehind() {
        show(true);
    }

    /** Opens the menu if it is closed, closes it if it is open (no animation here). */
    public void toggle(boolean animate) {
        show(!behindShowing);
    }

    private void show(boolean menu) {
        behindShowing = menu;
        behind.setVisibility(menu ? View.VISIBLE : View.INVISIBLE);
        requestLayout();
    }

    private int menuWidth(int width) {
        return behindWidth > 0 ? Math.min(behindWidth, width) : width;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int height = MeasureSpec.getSize(heightSpec);
        setMeasuredDimension(width, height);
        int h = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        above.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), h);
        behind.measure(MeasureSpec.makeMeasureSpec(menuWidth(width), MeasureSpec.EXACTLY), h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        behind.layout(0, 0, menuWidth(width), b - t);
        int x = behindShowing ? menuWidth(width) : 0;
        above.layout(x, 0, x + width, b - t);
    }

    /** While the menu is open, a touch on the slid-away content closes it instead of reaching it. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return behindShowing && ev.getX() >= above.getLeft();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!behindShowing || ev.getX() < above.getLeft()) {
            return false;
        }
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            show(false);
        }
        return true;
    }
}
