// Stand-in for SlidingMenu (com.jeremyfeinstein.slidingmenu.lib), for this app.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A layer over the activity's content holding a left menu and a right (secondary) menu. A shown
 * menu sits on its side over the dimmed content; a tap on the content shows the content again.
 */
public class SlidingMenu extends FrameLayout {
    public static final int LEFT_RIGHT = 2;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int SLIDING_CONTENT = 1;

    private int mode = LEFT_RIGHT;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private float fadeDegree;
    private int behindWidth = LayoutParams.MATCH_PARENT;
    private View menu;
    private View secondaryMenu;

    public SlidingMenu(Context context) {
        super(context);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Stored but never read, so a swipe opens no menu here, unlike the library.
     */
    public void setTouchModeAbove(int touchMode) {
        touchModeAbove = touchMode;
    }

    /** How much the content darkens under a shown menu, 0 to 1. */
    public void setFadeDegree(float degree) {
        fadeDegree = degree;
    }

    /** Puts this layer over the activity's content view. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutId) {
        menu = replace(menu, layoutId, Gravity.START);
    }

    public void setSecondaryMenu(int layoutId) {
        secondaryMenu = replace(secondaryMenu, layoutId, Gravity.END);
    }

    private View replace(View old, int layoutId, int gravity) {
        if (old != null) removeView(old);
        View view = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
        view.setVisibility(GONE);
        view.setClickable(true);
        addView(view, new LayoutParams(behindWidth, LayoutParams.MATCH_PARENT, gravity));
        return view;
    }

    public void setBehindWidth(int width) {
        behindWidth = width;
        for (View view : new View[] {menu, secondaryMenu}) {
            if (view != null) view.getLayoutParams().width = width;
        }
        requestLayout();
    }

    public View getMenu() {
        return menu;
    }

    public View getSecondaryMenu() {
        return secondaryMenu;
    }

    /**
     * The animate flag is ignored, so the menu appears at once; the library slides it open
     * instead.
     */
    public void showMenu(boolean animate) {
        show(menu);
    }

    public void showSecondaryMenu(boolean animate) {
        show(secondaryMenu);
    }

    public void showContent(boolean animate) {
        show(null);
    }

    private void show(View shown) {
        if (menu != null) menu.setVisibility(menu == shown ? VISIBLE : GONE);
        if (secondaryMenu != null) secondaryMenu.setVisibility(secondaryMenu == shown ? VISIBLE : GONE);
        setBackgroundColor(shown == null ? Color.TRANSPARENT : Color.argb((int) (fadeDegree * 255), 0, 0, 0));
    }

    /** True while either menu is shown. */
    public boolean isMenuShowing() {
        return isShown(menu) || isShown(secondaryMenu);
    }

    public boolean isSecondaryMenuShowing() {
        return isShown(secondaryMenu);
    }

    private static boolean isShown(View view) {
        return view != null && view.getVisibility() == VISIBLE;
    }

    /** With a menu shown, a tap beside it (on the content) closes it; otherwise touches reach the content. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isMenuShowing()) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_UP) showContent(true);
        return true;
    }
}
