// Stand-in for ImmersionBar 2.x (com.gyf.barlibrary, not served here): a builder over an activity's
// window. The calls collect the bar settings; init() applies those that were asked for with the
// Window's own calls (status/navigation bar colours, light status-bar icons, layout-behind-bars and
// hide flags, fitsSystemWindows, action-bar room, soft input mode) and leaves the rest as the
// window has it; with keyboardEnable, watches the decor view's layout
// to tell the OnKeyboardListener when the keyboard opens or closes. addTag/getTag keep and bring
// back a copy of the settings; reset() returns to the defaults.
package com.gyf.barlibrary;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class ImmersionBar {

    /** Settings by addTag's name, shared by all bars like the tag names themselves. */
    private static final Map<String, Settings> TAGS = new HashMap<>();
    /** The keyboard watcher installed on each decor view, so a later init replaces it. */
    private static final Map<View, ViewTreeObserver.OnGlobalLayoutListener> WATCHERS = new WeakHashMap<>();

    private final Activity activity;
    private Settings settings = new Settings();

    private ImmersionBar(Activity activity) {
        this.activity = activity;
    }

    /**
     * Each call builds a new bar with default settings, so nothing set through an earlier with()
     * on the same activity carries over, unlike ImmersionBar 2.x, which keeps one instance per
     * activity.
     */
    public static ImmersionBar with(Activity activity) {
        return new ImmersionBar(activity);
    }

    public ImmersionBar transparentStatusBar() {
        settings.statusBarColor = Color.TRANSPARENT;
        settings.layoutBehindStatusBar = true;
        return this;
    }

    public ImmersionBar transparentNavigationBar() {
        settings.navigationBarColor = Color.TRANSPARENT;
        settings.layoutBehindNavigationBar = true;
        return this;
    }

    public ImmersionBar transparentBar() {
        return transparentStatusBar().transparentNavigationBar();
    }

    public ImmersionBar statusBarColor(int colorRes) {
        settings.statusBarColor = ContextCompat.getColor(activity, colorRes);
        return this;
    }

    public ImmersionBar navigationBarColor(int colorRes) {
        settings.navigationBarColor = ContextCompat.getColor(activity, colorRes);
        return this;
    }

    public ImmersionBar barColor(int colorRes) {
        return statusBarColor(colorRes).navigationBarColor(colorRes);
    }

    /** How far the status bar's colour is darkened towards black (0 keeps it, 1 is black). */
    public ImmersionBar statusBarAlpha(float alpha) {
        settings.statusBarAlpha = alpha;
        return this;
    }

    public ImmersionBar navigationBarAlpha(float alpha) {
        settings.navigationBarAlpha = alpha;
        return this;
    }

    public ImmersionBar barAlpha(float alpha) {
        return statusBarAlpha(alpha).navigationBarAlpha(alpha);
    }

    /** Dark status-bar icons and text, for light bar colours. */
    public ImmersionBar statusBarDarkFont(boolean darkFont) {
        settings.statusBarDarkFont = darkFont;
        return this;
    }

    /** Status-bar text colour on Flyme OS only; Android itself has only statusBarDarkFont, so nothing to set here. */
    public ImmersionBar flymeOSStatusBarFontColor(int colorRes) {
        return this;
    }

    /** The content is laid out behind both bars. */
    public ImmersionBar fullScreen(boolean fullScreen) {
        settings.fullScreen = fullScreen;
        return this;
    }

    public ImmersionBar hideBar(BarHide barHide) {
        settings.barHide = barHide;
        return this;
    }

    /** The content view keeps clear of the system bars. */
    public ImmersionBar fitsSystemWindows(boolean fits) {
        settings.fitsSystemWindows = fits;
        return this;
    }

    /** The content view keeps clear of the activity's action bar, when it shows one. */
    public ImmersionBar supportActionBar(boolean support) {
        settings.supportActionBar = support;
        return this;
    }

    /** Drops the adjustments that keep the content clear of the bars (fitsSystemWindows, supportActionBar). */
    public ImmersionBar removeSupportAllView() {
        settings.fitsSystemWindows = false;
        settings.supportActionBar = false;
        return this;
    }

    public ImmersionBar addTag(String tag) {
        TAGS.put(tag, settings.copy());
        return this;
    }

    public ImmersionBar getTag(String tag) {
        Settings saved = TAGS.get(tag);
        if (saved != null) settings = saved.copy();
        return this;
    }

    public ImmersionBar reset() {
        settings = new Settings();
        return this;
    }

    /**
     * Here keyboardEnable only sets the soft input mode and reports keyboard changes; ImmersionBar
     * also pads the bottom of the content by the keyboard's height so that input fields stay in
     * view.
     */
    public ImmersionBar keyboardEnable(boolean enable) {
        settings.keyboardEnable = enable;
        return this;
    }

    public ImmersionBar setOnKeyboardListener(OnKeyboardListener listener) {
        settings.keyboardListener = listener;
        return this;
    }

    /** A WindowManager.LayoutParams.SOFT_INPUT_* mode, applied when keyboardEnable is on. */
    public ImmersionBar keyboardMode(int softInputMode) {
        settings.keyboardMode = softInputMode;
        return this;
    }

    public void init() {
        Window window = activity.getWindow();
        final Settings s = settings;
        // The Window calls in init need Android 5.0 or later (the light status bar flag needs
        // 6.0), with no fallback; on 4.4, ImmersionBar uses translucent bars and adds a view of
        // its own in the status bar's place.
        if (s.statusBarColor != null || s.navigationBarColor != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        if (s.statusBarColor != null) {
            window.setStatusBarColor(ColorUtils.blendARGB(s.statusBarColor, Color.BLACK, s.statusBarAlpha));
        }
        if (s.navigationBarColor != null) {
            window.setNavigationBarColor(ColorUtils.blendARGB(s.navigationBarColor, Color.BLACK, s.navigationBarAlpha));
        }

        int ui = 0;
        if (s.layoutBehindStatusBar || s.fullScreen) ui |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        if (s.layoutBehindNavigationBar || s.fullScreen) ui |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        // Only Android's own light-status-bar flag is set here; ImmersionBar also sets the
        // dark-font flags that MIUI and Flyme use.
        if (s.statusBarDarkFont) ui |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        if (s.barHide == BarHide.FLAG_HIDE_BAR) {
            ui |= View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        final View decor = window.getDecorView();
        if (ui != 0) decor.setSystemUiVisibility(ui | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content != null && s.fitsSystemWindows && content.getChildAt(0) != null) {
            content.getChildAt(0).setFitsSystemWindows(true);
            content.getChildAt(0).requestApplyInsets();
        }
        boolean actionBarShown = activity instanceof AppCompatActivity
                ? ((AppCompatActivity) activity).getSupportActionBar() != null && ((AppCompatActivity) activity).getSupportActionBar().isShowing()
                : activity.getActionBar() != null && activity.getActionBar().isShowing();
        if (content != null && s.supportActionBar && actionBarShown) {
            TypedArray a = activity.obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
            content.setPadding(content.getPaddingLeft(), a.getDimensionPixelSize(0, 0), content.getPaddingRight(), content.getPaddingBottom());
            a.recycle();
        }

        ViewTreeObserver.OnGlobalLayoutListener old = WATCHERS.remove(decor);
        if (old != null) decor.getViewTreeObserver().removeOnGlobalLayoutListener(old);
        if (s.keyboardEnable) {
            window.setSoftInputMode(s.keyboardMode);
            ViewTreeObserver.OnGlobalLayoutListener watcher = new ViewTreeObserver.OnGlobalLayoutListener() {
                private int lastHeight = -1;

                @Override
                public void onGlobalLayout() {
                    // What the window shows is smaller than the decor view by the keyboard's height.
                    Rect visible = new Rect();
                    decor.getWindowVisibleDisplayFrame(visible);
                    int height = Math.max(0, decor.getBottom() - visible.bottom);
                    if (height != lastHeight && s.keyboardListener != null) {
                        s.keyboardListener.onKeyboardChange(height > 0, height);
                    }
                    lastHeight = height;
                }
            };
            WATCHERS.put(decor, watcher);
            decor.getViewTreeObserver().addOnGlobalLayoutListener(watcher);
        }
    }

    /** One bar's settings; the defaults (nothing asked for) are what reset() returns to. */
    private static class Settings {
        Integer statusBarColor;
        Integer navigationBarColor;
        float statusBarAlpha;
        float navigationBarAlpha;
        boolean layoutBehindStatusBar;
        boolean layoutBehindNavigationBar;
        boolean statusBarDarkFont;
        boolean fullScreen;
        BarHide barHide;
        boolean fitsSystemWindows;
        boolean supportActionBar;
        boolean keyboardEnable;
        OnKeyboardListener keyboardListener;
        int keyboardMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;

        Settings copy() {
            Settings c = new Settings();
            c.statusBarColor = statusBarColor;
            c.navigationBarColor = navigationBarColor;
            c.statusBarAlpha = statusBarAlpha;
            c.navigationBarAlpha = navigationBarAlpha;
            c.layoutBehindStatusBar = layoutBehindStatusBar;
            c.layoutBehindNavigationBar = layoutBehindNavigationBar;
            c.statusBarDarkFont = statusBarDarkFont;
            c.fullScreen = fullScreen;
            c.barHide = barHide;
            c.fitsSystemWindows = fitsSystemWindows;
            c.supportActionBar = supportActionBar;
            c.keyboardEnable = keyboardEnable;
            c.keyboardListener = keyboardListener;
            c.keyboardMode = keyboardMode;
            return c;
        }
    }
}
