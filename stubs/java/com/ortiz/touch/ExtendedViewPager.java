// Replaces com.ortiz.touch.ExtendedViewPager (library not served by any registry): a ViewPager
// whose D-pad left/right paging can be switched off, so the activity's own key handling decides.
package com.ortiz.touch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.viewpager.widget.ViewPager;

public class ExtendedViewPager extends ViewPager {
    private boolean disableLeftRightKeyEvent;

    public ExtendedViewPager(Context context) {
        super(context);
    }

    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDisableLeftRightKeyEvent(boolean disable) {
        this.disableLeftRightKeyEvent = disable;
    }

    @Override
    public boolean executeKeyEvent(KeyEvent event) {
        if (disableLeftRightKeyEvent && (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT
                || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            return false;
        }
        return super.executeKeyEvent(event);
    }
}
