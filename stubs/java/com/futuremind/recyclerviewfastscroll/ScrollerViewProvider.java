// Replaces com.futuremind.recyclerviewfastscroll.ScrollerViewProvider (library not served by any
// registry): supplies the handle and the section bubble that a FastScroller shows.
package com.futuremind.recyclerviewfastscroll;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Unlike the library, the bubble itself is the title TextView.
 */
public abstract class ScrollerViewProvider {

    /**
     * The handle the user drags, created for the given scroller.
     */
    public abstract View provideHandleView(ViewGroup container);

    /**
     * The bubble beside the handle that shows the section title while dragging.
     */
    public abstract TextView provideBubbleView(ViewGroup container);
}
