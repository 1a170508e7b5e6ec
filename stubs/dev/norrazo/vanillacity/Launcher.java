// The start: launches MainActivity under Robolectric as Android does (created, started,
// resumed and visible, with the game's stand-in in place) and prints one line read from
// the running activity. Run it with: mvn -q test -Dtest=Launcher
package dev.norrazo.vanillacity;

import android.view.Window;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SystemBars;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() {
        SystemBars.show();
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        Window w = app.getWindow();
        System.out.printf("MainActivity is up: status bar #%08x, navigation bar #%08x, insets() %s%n",
            w.getStatusBarColor(), w.getNavigationBarColor(), Arrays.toString(app.insets()));
    }
}
