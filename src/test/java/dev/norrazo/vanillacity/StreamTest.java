/*
 * Drives MainActivity's audio stream through Robolectric's ShadowMediaPlayer. Three fake sources
 * are registered: one that prepares at once, one that takes 1000 ms to prepare, and one whose
 * opening throws IOException. A create listener keeps the shadow of the player MainActivity
 * builds. The tests check playback and volume, pausing and resuming with the activity, preparation
 * that finishes while paused, and release on stop or failure.
 */
package dev.norrazo.vanillacity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class StreamTest {
    private static final String RADIO = "https://example.com/radio.mp3";
    private static final String SLOW = "https://example.com/slow.mp3";
    private static final String DOWN = "https://example.com/down.mp3";
    private ShadowMediaPlayer player;

    @Before
    public void setUp() {
        // MediaInfo takes a duration of 60000 ms and a preparation delay. RADIO prepares with no
        // delay, SLOW after 1000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RADIO), new MediaInfo(60000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SLOW), new MediaInfo(60000, 1000));
        ShadowMediaPlayer.addException(DataSource.toDataSource(DOWN), new IOException("unreachable"));
        // The listener fires for each player MainActivity creates, so player always holds the most
        // recent one.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
    }

    @Test
    public void streamPlaysAtItsVolumePausesWithTheActivityAndStops() {
        ActivityController<MainActivity> run = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity app = run.get();
        app.playStream(RADIO, 0.5f);
        // Running the queued main-looper work lets the player finish preparing before its state is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(State.STARTED, player.getState());
        // A single volume value is applied to both channels. The left channel is checked here and
        // the right one after streamVolume.
        assertEquals(0.5f, player.getLeftVolume(), 0f);

        app.streamVolume(0.25f);
        assertEquals(0.25f, player.getRightVolume(), 0f);

        run.pause();
        assertEquals(State.PAUSED, player.getState());
        run.resume();
        assertEquals(State.STARTED, player.getState());

        app.stopStream();
        // END is the state of a released player.
        assertEquals(State.END, player.getState());
    }

    @Test
    public void streamPreparedInTheBackgroundWaitsForResume() {
        ActivityController<MainActivity> run = Robolectric.buildActivity(MainActivity.class).setup();
        run.get().playStream(SLOW, 1f);
        shadowOf(Looper.getMainLooper()).idle();
        // The first idle runs only work that is already due. The 1000 ms preparation of SLOW
        // therefore finishes during idleFor, after the pause.
        run.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Preparation completed while paused, so the player waits in PREPARED instead of starting.
        assertEquals(State.PREPARED, player.getState());
        run.resume();
        assertEquals(State.STARTED, player.getState());
    }

    @Test
    public void streamThatCannotBeOpenedIsReleased() {
        Robolectric.buildActivity(MainActivity.class).setup().get().playStream(DOWN, 1f);
        shadowOf(Looper.getMainLooper()).idle();
        // Opening DOWN throws. The player must still be released and must not be left half set up.
        assertEquals(State.END, player.getState());
    }
}
