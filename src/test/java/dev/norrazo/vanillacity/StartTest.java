/*
 * Checks how MainActivity sets up its window on start: the system bars are made transparent and
 * drawn over. insets() reports the bar heights only after the activity has become visible.
 */
package dev.norrazo.vanillacity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.Window;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SystemBars;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startDrawsBehindTransparentBars() {
        Window w = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow();
        // 0 is a fully transparent ARGB color.
        assertEquals(0, w.getStatusBarColor());
        assertEquals(0, w.getNavigationBarColor());
        // False means the content is laid out behind the status and navigation bars.
        assertFalse(w.decorFitsSystemWindows());
    }

    @Test
    public void insetsAreTheSystemBarsOnceTheWindowHasThem() {
        // The bars must be configured before the activity is built, or its window never sees them.
        SystemBars.show();
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        // a 24 dp status bar and a 48 dp navigation bar at the default density
        assertArrayEquals(new int[]{24, 48}, app.insets());
    }

    @Test
    public void insetsAreZeroBeforeTheWindowKnowsAny() {
        SystemBars.show();
        // Here create() runs without start, resume or visible. No insets have reached the window
        // yet, so both values stay 0 even though bars exist.
        MainActivity app = Robolectric.buildActivity(MainActivity.class).create().get();
        assertArrayEquals(new int[]{0, 0}, app.insets());
    }
}
