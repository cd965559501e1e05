/*
 * Checks that the fullscreen menu item on LoginActivity sets the three immersive system UI flags
 * and clears them again. It also checks that an activity created after the switch starts with the
 * flags already set, so the state is held outside any single activity.
 */
package ch.renvilia.idbrowser.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import ch.renvilia.idbrowser.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The Fullscreen menu item switches to immersive full screen and back, and screens
 * opened later keep the state.
 */
@RunWith(RobolectricTestRunner.class)
public class FullscreenTest {

    /**
     * Only these bits are compared: flags masks the decor view's visibility with them, so other
     * bits the view carries cannot change the result.
     */
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    @Test
    public void fullscreenMenuItemTogglesAndLaterScreensKeepIt() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(0, flags(login));

        shadowOf(login).clickMenuItem(R.id.btnFullscreen);
        assertEquals(IMMERSIVE, flags(login));

        LoginActivity later = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(IMMERSIVE, flags(later));

        shadowOf(later).clickMenuItem(R.id.btnFullscreen);
        assertEquals(0, flags(later));
    }

    private static int flags(LoginActivity activity) {
        return activity.getWindow().getDecorView().getSystemUiVisibility() & IMMERSIVE;
    }
}
