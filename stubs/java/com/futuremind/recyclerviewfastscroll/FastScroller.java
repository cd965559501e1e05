// Replaces com.futuremind.recyclerviewfastscroll.FastScroller (library not served by any registry):
// a vertical track beside a RecyclerView. Dragging along it scrolls the list to the matching
// position and shows the adapter's section title (SectionTitleProvider) in a bubble.
package com.futuremind.recyclerviewfastscroll;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class FastScroller extends LinearLayout {
    private View handle;
    private TextView bubble;
    private RecyclerView recyclerView;
    private OnTouchListener touchListener;
    private boolean dragging;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {
            // The handle follows the list when it scrolls by other means.
            if (!dragging && handle != null) {
                int range = rv.computeVerticalScrollRange() - rv.computeVerticalScrollExtent();
                moveHandle(range > 0 ? (float) rv.computeVerticalScrollOffset() / range : 0);
            }
        }
    };

    public FastScroller(Context context) {
        this(context, null);
    }

    public FastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.TOP);
    }

    /**
     * The library's provider also supplies a separate bubble text view and show/hide behaviours
     * for both views. This stub takes the bubble itself as the text view and asks for nothing
     * more.
     */
    public void setViewProvider(ScrollerViewProvider provider) {
        removeAllViews();
        bubble = provider.provideBubbleView(this);
        handle = provider.provideHandleView(this);
        bubble.setVisibility(INVISIBLE);
        addView(bubble);
        addView(handle);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        if (this.recyclerView != null) {
            this.recyclerView.removeOnScrollListener(scrollListener);
        }
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * Called with each touch event of a drag before the scroller handles it; returning true
     * consumes the event.
     */
    public void setFastScrollTouchListener(OnTouchListener listener) {
        this.touchListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // Only a touch on the handle's column starts a drag; elsewhere it reaches the list.
        if (action == MotionEvent.ACTION_DOWN && (handle == null || event.getX() < handle.getLeft())) {
            return false;
        }
        if (touchListener != null && touchListener.onTouch(this, event)) {
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            dragging = true;
            float proportion = (event.getY() - handle.getHeight() / 2f) / (getHeight() - handle.getHeight());
            proportion = Math.max(0, Math.min(1, proportion));
            moveHandle(proportion);
            scrollTo(proportion);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dragging = false;
            // On release the bubble hides at once. The library instead leaves showing and hiding
            // to the provider's behaviours, whose default animates them.
            bubble.setVisibility(INVISIBLE);
        }
        return true;
    }

    private void moveHandle(float proportion) {
        float y = proportion * (getHeight() - handle.getHeight());
        handle.setTranslationY(y);
        // The bubble ends level with the handle's bottom, kept inside the track.
        bubble.setTranslationY(Math.max(0, y + handle.getHeight() - bubble.getHeight()));
    }

    private void scrollTo(float proportion) {
        if (recyclerView == null || recyclerView.getAdapter() == null) {
            return;
        }
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        int count = adapter.getItemCount();
        if (count == 0) {
            return;
        }
        int position = Math.min(count - 1, (int) (proportion * count));
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, 0);
        } else {
            recyclerView.scrollToPosition(position);
        }
        if (adapter instanceof SectionTitleProvider) {
            bubble.setText(((SectionTitleProvider) adapter).getSectionTitle(position));
            bubble.setVisibility(VISIBLE);
        }
    }
}
