/*
 * Supplies the two views of the fast scroller, built in code rather than from layouts: a small
 * rounded rectangle as the handle and an oval text view as the bubble, both filled with one shared
 * color. Every size is given in dp and turned into pixels by the local helper, using the
 * container's screen density.
 */
package ch.renvilia.idbrowser.ui.customview;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.futuremind.recyclerviewfastscroll.ScrollerViewProvider;

/**
 * The app's fast scroller look: a narrow rounded handle and a round bubble with the section
 * title.
 */
public class CustomScrollerViewProvider extends ScrollerViewProvider {
    private static final int COLOR = Color.rgb(0x30, 0x7a, 0xc8);

    @Override
    public View provideHandleView(ViewGroup container) {
        View handle = new View(container.getContext());
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(COLOR);
        shape.setCornerRadius(dp(container, 4));
        handle.setBackground(shape);
        // The handle is 8 dp wide and 48 dp tall, which is 16 by 96 pixels at a density of 2.0.
        handle.setLayoutParams(new LinearLayout.LayoutParams(dp(container, 8), dp(container, 48)));
        return handle;
    }

    @Override
    public TextView provideBubbleView(ViewGroup container) {
        TextView bubble = new TextView(container.getContext());
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(COLOR);
        bubble.setBackground(shape);
        bubble.setTextColor(Color.WHITE);
        bubble.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        bubble.setGravity(Gravity.CENTER);
        // A 56 by 56 dp square, which the oval shape draws as a circle; the bubble is kept 8 dp
        // from the right edge.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(container, 56), dp(container, 56));
        params.rightMargin = dp(container, 8);
        bubble.setLayoutParams(params);
        return bubble;
    }

    private static int dp(View view, int dp) {
        // The cast truncates rather than rounds: at a density of 1.5, 8 dp gives 12 pixels, but 3
        // dp gives 4.5 and becomes 4.
        return (int) (dp * view.getResources().getDisplayMetrics().density);
    }
}
