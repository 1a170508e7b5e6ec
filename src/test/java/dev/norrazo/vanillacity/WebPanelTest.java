/*
 * Checks MainActivity's in-game web panels. Each panel is a PopupWindow identified by a number,
 * here 7, whose content view holds a WebView. webPlace moves and shows or hides the popup window,
 * webRun evaluates script, and webClip sets a clip path that the host view keeps in a private
 * field named path. Messages the page posts through the VCHost bridge reach the game tagged with
 * the panel's number. Calls naming a panel that was never opened are ignored.
 */
package dev.norrazo.vanillacity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.PopupWindow;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebPanelTest {
    private MainActivity app;
    private PopupWindow panel;
    private ShadowWebView page;

    @Before
    public void open() {
        ShadowMainActivity.received.clear();
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
        app.webOpen(7, "https://example.com/shop");
        // The content view is a ViewGroup whose first child is the panel's WebView.
        panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        page = shadowOf((WebView)((ViewGroup)panel.getContentView()).getChildAt(0));
    }

    private WindowManager.LayoutParams window() {
        // The root view's layout params are the popup window's own params, where placement shows
        // up as x, y, width and height.
        return (WindowManager.LayoutParams)panel.getContentView().getRootView().getLayoutParams();
    }

    // the clip the panel's host view draws with, in its own pixels
    private Path clip() throws Exception {
        // The field is read by name through reflection, so renaming it in the host view breaks
        // these tests. A null value means no clip.
        Field path = panel.getContentView().getClass().getDeclaredField("path");
        path.setAccessible(true);
        return (Path)path.get(panel.getContentView());
    }

    @Test
    public void panelLoadsPlacesRunsClipsPostsAndCloses() throws Exception {
        assertTrue(panel.isShowing());
        assertEquals("https://example.com/shop", page.getLastLoadedUrl());

        app.webPlace(7, 100, 50, 300, 200, true);
        WindowManager.LayoutParams at = window();
        assertEquals(List.of(100, 50, 300, 200), List.of(at.x, at.y, at.width, at.height));
        assertEquals(View.VISIBLE, panel.getContentView().getVisibility());

        app.webRun(7, "score(3)");
        assertEquals("score(3)", page.getLastEvaluatedJavascript());

        app.webClip(7, new float[]{130, 80, 230, 80, 230, 180});
        RectF bounds = new RectF();
        clip().computeBounds(bounds, true);
        // The points arrive in screen coordinates and are shifted by the placement origin (100,
        // 50). (130,80), (230,80) and (230,180) become (30,30), (130,30) and (130,130), whose
        // bounds are 30, 30, 130, 130.
        assertEquals(new RectF(30, 30, 130, 130), bounds);

        Object bridge = page.getJavascriptInterface("VCHost");
        Method post = bridge.getClass().getMethod("post", String.class);
        // The method is called reflectively, as the page would call it. setAccessible lets the
        // call through whatever the bridge class's access.
        post.setAccessible(true);
        post.invoke(bridge, "{\"buy\":1}");
        assertEquals(List.of("nativeWebMessage 7 {\"buy\":1}"), ShadowMainActivity.received);

        app.webClose(7);
        assertFalse(panel.isShowing());
        // Closing first loads about:blank, then destroys the WebView.
        assertEquals("about:blank", page.getLastLoadedUrl());
        assertTrue(page.wasDestroyCalled());
    }

    @Test
    public void hiddenPanelIsParkedOffScreen() {
        app.webPlace(7, 100, 50, 300, 200, true);
        app.webPlace(7, 100, 50, 300, 200, false);
        WindowManager.LayoutParams at = window();
        // A hidden panel keeps its window but is moved to (-10, -10) at 1 by 1 pixel and made
        // INVISIBLE.
        assertEquals(List.of(-10, -10, 1, 1), List.of(at.x, at.y, at.width, at.height));
        assertEquals(View.INVISIBLE, panel.getContentView().getVisibility());
    }

    @Test
    public void shortNullOrUnplacedShapesClearTheClip() throws Exception {
        float[] triangle = {130, 80, 230, 80, 230, 180};
        app.webClip(7, triangle);
        // With no placement yet, there is no origin to shift the points by, and the clip stays
        // null.
        assertNull("before any webPlace", clip());
        app.webPlace(7, 100, 50, 300, 200, true);
        app.webClip(7, triangle);
        // Five floats are fewer than three x,y pairs, so the clip set just before is cleared.
        app.webClip(7, new float[]{1, 2, 3, 4, 5});
        assertNull("fewer than six floats", clip());
        app.webClip(7, triangle);
        app.webClip(7, null);
        assertNull("null", clip());
    }

    @Test
    public void callsForAnUnknownPanelDoNothing() {
        // Panel 8 was never opened. None of these calls may touch panel 7, which stays shown with
        // no script run.
        app.webPlace(8, 0, 0, 10, 10, true);
        app.webRun(8, "score(1)");
        app.webClip(8, new float[]{0, 0, 1, 0, 1, 1});
        app.webClose(8);
        assertTrue(panel.isShowing());
        assertNull(page.getLastEvaluatedJavascript());
    }
}
