/*
 * Checks that openUrl hands a link to another app through a VIEW intent, and that it ignores a
 * link that no installed activity can open.
 */
package dev.norrazo.vanillacity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OpenUrlTest {
    private final MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void openUrlStartsAViewIntentForIt() {
        app.openUrl("https://example.com/news");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.com/news"), started.getData());
    }

    @Test
    public void openUrlWithNoAppToHandleItIsIgnored() {
        // With this flag set, Robolectric's startActivity throws when no activity resolves the
        // intent. openUrl must absorb that failure and leave nothing recorded as started.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        app.openUrl("nowhere:at-all");
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
