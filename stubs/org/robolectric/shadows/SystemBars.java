// Part of the host's stand-in: gives Robolectric's default display a status bar and a
// three-button navigation bar, as a phone has. SystemUi is package-private, hence this package.
package org.robolectric.shadows;

public final class SystemBars {
    // Call before the activity is built.
    public static void show() {
        SystemUi.systemUiForDefaultDisplay().setBehavior(SystemUi.STANDARD_STATUS_BAR,
            SystemUi.THREE_BUTTON_NAVIGATION);
    }
}
