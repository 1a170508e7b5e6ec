// Stand-in for the game's native library (an engine, not rebuilt here): on a device
// NativeActivity.onCreate loads that library; under Robolectric this shadow runs
// Activity.onCreate alone in its place.
package dev.norrazo.vanillacity;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @Implementation
    protected void onCreate(Bundle bundle) {
        // On a device, NativeActivity.onCreate also takes over the window's surface and input
        // queue and sets its own content view. Under this shadow none of that happens, and only
        // Activity.onCreate runs.
        reflector(ActivityReflector.class, realActivity).onCreate(bundle);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle bundle);
    }
}
