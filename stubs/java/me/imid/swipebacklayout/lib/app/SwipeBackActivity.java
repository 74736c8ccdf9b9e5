package me.imid.swipebacklayout.lib.app;

import android.support.v4.app.FragmentActivity;

import me.imid.swipebacklayout.lib.SwipeBackLayout;

/**
 * STAND-IN for the SwipeBackLayout library (not served on Maven Central): an activity that hands
 * out its SwipeBackLayout; swiping back is not tracked.
 */
public class SwipeBackActivity extends FragmentActivity {
    private SwipeBackLayout swipeBackLayout;

    public SwipeBackLayout getSwipeBackLayout() {
        if (swipeBackLayout == null) {
            swipeBackLayout = new SwipeBackLayout(this);
        }
        return swipeBackLayout;
    }
}
