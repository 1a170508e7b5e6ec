// Stand-in for the game's native library (an engine, not rebuilt here): it implements
// MainActivity's static native methods as the game receiving them, and keeps what
// arrives, in order, in `received`.
package dev.norrazo.vanillacity;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MainActivity.class)
public class ShadowMainActivity extends ShadowNativeActivity {
    public static final List<String> received = new ArrayList<>();

    @Implementation
    protected static void nativeWebMessage(int instance, String json) {
        received.add("nativeWebMessage " + instance + " " + json);
    }

    @Implementation
    protected static void nativeTextEntered(String text) {
        received.add("nativeTextEntered " + text);
    }

    @Implementation
    protected static void nativeTextChanged(String text) {
        received.add("nativeTextChanged " + text);
    }
}
