// Stand-in for an unidentified banner (carousel) library's view (not served here): a ViewPager
// whose pages come from a CarouselAdapter. Built with with(context).setAdapter(..).setLoop(..)
// .setAutoPlay(..).setInterval(ms).start(): with loop on, paging past the last page goes on to the
// first (and back); with auto-play on, it turns to the next page every interval while its activity
// is resumed and no finger is on it. Page changes and taps are reported with the adapter's positions.
package carousel;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class CarouselView extends FrameLayout {

    /** Loop pages on each side of the start, so that paging either way seldom reaches an end. */
    private static final int LOOP_ROUNDS = 1000;

    private final ViewPager pager;
    private CarouselAdapter adapter;
    private boolean loop;
    private boolean autoPlay;
    private int interval = 3000;
    private boolean started;
    private boolean paused;
    private CarouselPageListener pageListener;
    private CarouselClickListener clickListener;

    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            int count = pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
            if (count > 1) pager.setCurrentItem((pager.getCurrentItem() + 1) % count, true);
            schedule();
        }
    };

    public CarouselView(Context context) {
        this(context, null);
    }

    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (pageListener != null) pageListener.onPageScrolled(realPosition(position), positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                if (pageListener != null) pageListener.onPageSelected(realPosition(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (pageListener != null) pageListener.onPageScrollStateChanged(state);
            }
        });
    }

    /** Ties auto-play to the activity behind the context: it pauses while that activity is not resumed. */
    public CarouselView with(Context context) {
        if (!(context instanceof Activity)) return this;
        final Activity activity = (Activity) context;
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity a) {
                if (a == activity) setPaused(false);
            }

            @Override
            public void onActivityPaused(Activity a) {
                if (a == activity) setPaused(true);
            }

            @Override
            public void onActivityDestroyed(Activity a) {
                if (a != activity) return;
                setPaused(true);
                a.getApplication().unregisterActivityLifecycleCallbacks(this);
            }

            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }
        });
        return this;
    }

    public CarouselView setAdapter(CarouselAdapter adapter) {
        this.adapter = adapter;
        return this;
    }

    public CarouselView setLoop(boolean loop) {
        this.loop = loop;
        return this;
    }

    public CarouselView setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        return this;
    }

    /** Milliseconds between auto-play page turns. */
    public CarouselView setInterval(int interval) {
        this.interval = interval;
        return this;
    }

    /** Shows the adapter's pages from its first one and starts auto-play when asked for. */
    public void start() {
        pager.setAdapter(new Pages());
        int count = adapter.getCount();
        pager.setCurrentItem(loop && count > 1 ? LOOP_ROUNDS * count : 0, false);
        started = true;
        schedule();
    }

    public void setOnPageListener(CarouselPageListener listener) {
        pageListener = listener;
    }

    public void setOnItemClickListener(CarouselClickListener listener) {
        clickListener = listener;
    }

    private int realPosition(int position) {
        int count = adapter == null ? 0 : adapter.getCount();
        return count == 0 ? 0 : position % count;
    }

    private void setPaused(boolean paused) {
        this.paused = paused;
        schedule();
    }

    private void schedule() {
        removeCallbacks(next);
        if (started && autoPlay && !paused) postDelayed(next, interval);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A finger on the pages holds auto-play until it is lifted.
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            removeCallbacks(next);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            schedule();
        }
        return super.dispatchTouchEvent(ev);
    }

    /** The adapter's pages, repeated LOOP_ROUNDS times on each side of the start when looping. */
    private class Pages extends PagerAdapter {
        @Override
        public int getCount() {
            int count = adapter.getCount();
            return loop && count > 1 ? count * (2 * LOOP_ROUNDS + 1) : count;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final int real = realPosition(position);
            View view = adapter.createView(container, real);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) clickListener.onItemClick(v, real);
                }
            });
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
