package me.imid.swipebacklayout.lib;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * STAND-IN for the SwipeBackLayout library (not served on Maven Central): only the members the
 * older classes call; it keeps the edge settings and does not track swipes.
 */
public class SwipeBackLayout extends FrameLayout {
    public static final int EDGE_LEFT = 1;

    private int edgeSize;
    private int edgeFlags;

    public SwipeBackLayout(Context context) {
        super(context);
    }

    public void setEdgeSize(int size) {
        edgeSize = size;
    }

    public void setEdgeTrackingEnabled(int edgeFlags) {
        this.edgeFlags = edgeFlags;
    }
}
