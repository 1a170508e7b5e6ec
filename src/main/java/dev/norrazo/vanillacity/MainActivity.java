package dev.norrazo.vanillacity;

import android.app.NativeActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Path;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.PopupWindow;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

// Native host. The invisible EditText here is the keyboard target and
// forwards its text to the game.
public class MainActivity extends NativeActivity {
    private EditText typing;
    private boolean open;   // a typing field is live and keeps the keyboard

    private MediaPlayer player;
    private boolean paused; // between onPause and onResume
    private boolean quiet;  // programmatic edits hidden from the listener

    // Embedded web panels by instance id, each in its own PopupWindow.
    // -10 parks a window off-screen. Every UI sync is posted to the UI
    // thread and the maps are touched there only.
    private final HashMap<Integer, PopupWindow> webs = new HashMap<>();
    // instance -> {x, y} in window pixels; path clips arrive in world
    // pixels, the window only ever learns its own origin
    private final HashMap<Integer, int[]> webAt = new HashMap<>();

    // Render behind transparent status and navigation bars.
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Window w = getWindow();
        w.setStatusBarColor(android.graphics.Color.TRANSPARENT);
        w.setNavigationBarColor(android.graphics.Color.TRANSPARENT);
        // setDecorFitsSystemWindows exists only from API 30. Older versions get the same
        // edge-to-edge layout through the legacy flags.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            w.setDecorFitsSystemWindows(false);
        }
        else {
            w.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
    }

    // Blocking HTTP for the game thread. The status rides in the first four
    // bytes (big-endian) ahead of the body, error pages included; null on
    // transport failure.
    public static byte[] http(String method, String url, String[] headers,
        byte[] body, int timeout_ms)
    {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection)new URL(url).openConnection();
            c.setRequestMethod(method);
            c.setConnectTimeout(8000);
            // Any timeout_ms below 1000, including zero or a negative value, becomes a 1000 ms
            // read timeout. The connect timeout is always 8000 ms.
            c.setReadTimeout(Math.max(1000, timeout_ms));
            c.setUseCaches(false);
            c.setRequestProperty("User-Agent",
                "VanillaCity-Android/1.0");
            if (headers != null) {
                for (String h : headers) {
                    int k = h.indexOf(':');
                    // Header lines without a colon, or with nothing before it, are dropped.
                    if (k > 0) {
                        c.setRequestProperty(h.substring(0, k).trim(),
                            h.substring(k + 1).trim());
                    }
                }
            }
            if (body != null && body.length > 0) {
                c.setDoOutput(true);
                // A fixed length sends the body without buffering it first. An empty or null body
                // sends no body at all.
                c.setFixedLengthStreamingMode(body.length);
                OutputStream os = c.getOutputStream();
                os.write(body);
                os.close();
            }
            int status = c.getResponseCode();
            // getInputStream throws for statuses of 400 and above, so those bodies come from the
            // error stream. That stream may be null, and then only the four status bytes are
            // returned.
            InputStream is = status >= 400 ? c.getErrorStream() : c.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            // The status goes first as four big-endian bytes, so the reader takes bytes 0 to 3 as
            // the code and the rest as the body. For example, 404 is sent as 00 00 01 94.
            buf.write((status >>> 24) & 255);
            buf.write((status >>> 16) & 255);
            buf.write((status >>> 8) & 255);
            buf.write(status & 255);
            if (is != null) {
                byte[] tmp = new byte[16384];
                int n;
                while ((n = is.read(tmp)) > 0) buf.write(tmp, 0, n);
                is.close();
            }
            return buf.toByteArray();
        }
        catch (Exception e) {
            // Any failure returns null, including a bad URL or a reset while reading. A short body
            // is not a failure.
            return null;
        }
        finally {
            if (c != null) c.disconnect();
        }
    }

    // Hands the URL to whatever app handles it; no handler is ignored.
    public void openUrl(String url) {
        runOnUiThread(() -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(url)));
            } catch (ActivityNotFoundException ignored) {}
        });
    }

    // Streams audio from a URL with MediaPlayer, replacing any current
    // stream.
    public void playStream(String url, float volume) {
        runOnUiThread(() -> {
            stopStreamNow();
            MediaPlayer mp = null;
            try {
                mp = new MediaPlayer();
                mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
                mp.setDataSource(url);
                mp.setVolume(volume, volume);
                // In the background the start waits for onResume.
                mp.setOnPreparedListener(m -> { if (!paused) m.start(); });
                // Returning true marks the error as handled, so no completion callback follows.
                mp.setOnErrorListener((m, what, extra) -> true);
                mp.prepareAsync();
                // The player is stored before it is prepared. Volume changes and onResume can
                // therefore reach a player that is still preparing.
                player = mp;
            } catch (Exception e) {
                if (mp != null) mp.release();
                player = null;
            }
        });
    }

    public void stopStream() {
        runOnUiThread(this::stopStreamNow);
    }

    private void stopStreamNow() {
        if (player == null) return;
        try { player.release(); } catch (Exception ignored) {}
        player = null;
    }

    public void streamVolume(float volume) {
        runOnUiThread(() -> {
            if (player != null) player.setVolume(volume, volume);
        });
    }

    // Pause playback while the activity is in the background and resume it
    // on return.
    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        runOnUiThread(() -> {
            // runOnUiThread runs at once when called on the UI thread, as it is here, so the pause
            // is not deferred.
            if (player != null && player.isPlaying()) player.pause();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        runOnUiThread(() -> {
            try {
                // start() on a player that is still preparing can throw. The exception is
                // swallowed here.
                if (player != null && !player.isPlaying()) player.start();
            } catch (Exception ignored) {}
        });
    }

    private static WebView webOf(PopupWindow w) {
        // This relies on the layout built in webOpen: a Clip with the WebView as child 0.
        return (WebView)((Clip)w.getContentView()).getChildAt(0);
    }

    // A FrameLayout that clips its children to an optional path at draw
    // time.
    private static final class Clip extends android.widget.FrameLayout {
        Path path;

        Clip(Context c) {
            super(c);
            setWillNotDraw(false);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            if (path == null) super.dispatchDraw(canvas);
            else {
                // save and restore keep the clip from reaching anything drawn after the children.
                // The path is in this view's own pixels.
                canvas.save();
                canvas.clipPath(path);
                super.dispatchDraw(canvas);
                canvas.restore();
            }
        }
    }

    // JavaScript interface exposed to the page as VCHost; forwards posted
    // messages to the game.
    private static final class Bridge {
        private final int id;
        Bridge(int instance) {
            id = instance;
        }

        /**
         * Only methods with this annotation can be called from page script.
         */
        @android.webkit.JavascriptInterface
        public void post(String json) {
            // A null message reaches native code as an empty string.
            nativeWebMessage(id, json == null ? "" : json);
        }
    }

    static native void nativeWebMessage(int instance, String json);

    public void webOpen(final int id, final String url) {
        runOnUiThread(() -> {
            PopupWindow w = webs.get(id);
            WebView wv;
            if (w == null) {
                wv = new WebView(this);
                WebSettings s = wv.getSettings();
                s.setJavaScriptEnabled(true);
                s.setDomStorageEnabled(true);
                s.setMediaPlaybackRequiresUserGesture(false);
                wv.setBackgroundColor(android.graphics.Color.BLACK);
                wv.addJavascriptInterface(new Bridge(id), "VCHost");
                wv.setWebViewClient(new WebViewClient());
                wv.setWebChromeClient(new WebChromeClient());
                Clip host = new Clip(this);
                host.addView(wv, new android.widget.FrameLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT));
                // A popup that is not focusable leaves the key focus, and so the keyboard, with
                // the activity's typing field.
                w = new PopupWindow(host, 1, 1, false);
                // Without clipping, the window can sit at negative coordinates, such as the -10
                // parking spot.
                w.setClippingEnabled(false);
                w.setTouchable(true);
                w.setOutsideTouchable(false);
                webs.put(id, w);
                // the decor view may not have a window token yet; showWeb
                // defers until it does
                showWeb(w, -10, -10);
            }
            else wv = webOf(w);
            wv.loadUrl(url);
        });
    }

    // Shows the popup once the decor view has a window token, retrying
    // every 200 ms while the popup is still registered.
    private void showWeb(final PopupWindow w, final int x, final int y) {
        final View decor = getWindow().getDecorView();
        if (decor.getWindowToken() == null) {
            decor.postDelayed(() -> {
                // The retry stops once the popup is showing or webClose has removed it from the
                // map.
                if (!w.isShowing() && webs.containsValue(w)) {
                    showWeb(w, x, y);
                }
            }, 200);
            return;
        }
        if (!w.isShowing()) w.showAtLocation(decor, Gravity.TOP | Gravity.START, x, y);
    }

    // shown=false hides the content and parks the window off-screen at 1x1
    public void webPlace(final int id, final int x, final int y, final int w,
        final int h, final boolean shown)
    {
        runOnUiThread(() -> {
            PopupWindow pop = webs.get(id);
            if (pop == null) return;
            pop.getContentView().setVisibility(shown ? View.VISIBLE
                : View.INVISIBLE);
            if (!pop.isShowing()) showWeb(pop, shown ? x : -10, shown ? y : -10);
            // The origin is stored even when the panel is hidden, so a clip sent while hidden uses
            // these x and y values.
            webAt.put(id, new int[]{x, y});
            // Sizes are clamped to at least 1 pixel.
            if (shown) pop.update(x, y, Math.max(1, w), Math.max(1, h));
            else pop.update(-10, -10, 1, 1);
        });
    }

    public void webRun(final int id, final String js) {
        runOnUiThread(() -> {
            PopupWindow w = webs.get(id);
            if (w != null) webOf(w).evaluateJavascript(js, null);
        });
    }

    // shape = flat [x0,y0, ...] in world pixels; null clears to the full
    // window. The polygon is shifted to window-relative pixels for the view
    // to clip against.
    public void webClip(final int id, final float[] shape) {
        runOnUiThread(() -> {
            PopupWindow w = webs.get(id);
            if (w == null) return;
            Clip host = (Clip)w.getContentView();
            int[] at = webAt.get(id);
            // A shape needs at least three points (six floats). Otherwise the clip is cleared, and
            // it is also cleared when webPlace has never recorded an origin for this id.
            if (shape == null || shape.length < 6 || at == null) {
                host.path = null;
            }
            else {
                Path p = new Path();
                // With an odd length, the last lone value is ignored.
                for (int k = 0; k + 1 < shape.length; k += 2) {
                    // This shifts world pixels to the window's own origin. With the window at
                    // (100, 50), the point (130, 80) becomes (30, 30). The origin is read only
                    // here, so after webPlace moves the window the clip must be sent again.
                    float x = shape[k] - at[0];
                    float y = shape[k + 1] - at[1];
                    if (k == 0) p.moveTo(x, y);
                    else p.lineTo(x, y);
                }
                p.close();
                host.path = p;
            }
            host.invalidate();
        });
    }

    public void webClose(final int id) {
        runOnUiThread(() -> {
            // The id is removed first, so any pending showWeb retry sees it gone and stops.
            PopupWindow w = webs.remove(id);
            if (w == null) return;
            WebView wv = webOf(w);
            webAt.remove(id);
            w.dismiss();
            // The page is blanked before destroy, after the window has been dismissed.
            wv.loadUrl("about:blank");
            wv.destroy();
        });
    }

    // safe-area {top, bottom} in device pixels from the system bars (and
    // display cutouts on API 30+); {0, 0} while no insets are known
    public int[] insets() {
        WindowInsets root = getWindow().getDecorView().getRootWindowInsets();
        // This returns {0, 0} before the decor view is attached. Below API 30 cutouts are not
        // counted.
        if (root == null) return new int[]{0, 0};
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            Insets in = root.getInsets(WindowInsets.Type.systemBars()
                | WindowInsets.Type.displayCutout());
            return new int[]{in.top, in.bottom};
        }
        return new int[]{root.getSystemWindowInsetTop(),
            root.getSystemWindowInsetBottom()};
    }

    private static native void nativeTextEntered(String text);
    private static native void nativeTextChanged(String text);

    // kind: 0 text, 1 visible password without suggestions, 2 password,
    // 3 autocorrected text with a send action
    public void startTyping(final String text, final int kind) {
        runOnUiThread(() -> {
            if (typing == null) {
                typing = new EditText(this);
                typing.setSingleLine(true);
                typing.setBackground(null);
                // The field stays invisible through transparent text, zero alpha and a 1x1 size.
                // It is created once and reused on every call.
                typing.setTextColor(android.graphics.Color.TRANSPARENT);
                typing.setCursorVisible(false);
                typing.setAlpha(0.0f);
                addContentView(typing, new android.view.ViewGroup.LayoutParams(1, 1));
                typing.addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int i, int c, int a) {}
                    public void onTextChanged(CharSequence s, int a, int b, int c) {}
                    public void afterTextChanged(Editable e) {
                        if (open && !quiet) nativeTextChanged(e.toString());
                    }
                });
                typing.setOnEditorActionListener((v, action, event) -> {
                    // IME_ACTION_UNSPECIFIED shares its value with IME_NULL, which is what an
                    // Enter key press delivers. Returning true keeps the default DONE handling
                    // from closing the keyboard.
                    if (action == EditorInfo.IME_ACTION_SEND
                        || action == EditorInfo.IME_ACTION_DONE
                        || action == EditorInfo.IME_ACTION_UNSPECIFIED)
                    {
                        // This fires even while open is false.
                        nativeTextEntered(typing.getText().toString());
                        return true;
                    }
                    return false;
                });
            }
            int inputType;
            int action;
            switch (kind) {
                case 1:
                    inputType = InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                    action = EditorInfo.IME_ACTION_DONE;
                    break;
                case 2:
                    inputType = InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                    action = EditorInfo.IME_ACTION_DONE;
                    break;
                case 3:
                    inputType = InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                        | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
                    action = EditorInfo.IME_ACTION_SEND;
                    break;
                default:
                    inputType = InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
                    action = EditorInfo.IME_ACTION_DONE;
            }
            typing.setInputType(inputType);
            typing.setImeOptions(action | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_FLAG_NO_FULLSCREEN);
            // assign the incoming text without feeding the listener
            quiet = true;
            typing.setText(text);
            typing.setSelection(typing.getText().length());
            quiet = false;
            // open is set only after the text is assigned. Listener callbacks for the new text
            // therefore see open false or quiet true.
            open = true;
            typing.setFocusable(true);
            typing.setFocusableInTouchMode(true);
            typing.requestFocus();
            InputMethodManager imm =
                (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            // rebind the IME to the field with its new input type
            if (imm != null) imm.restartInput(typing);
            // ask for the keyboard now and again after 250 ms
            typing.post(this::showKeyboard);
            // The second request covers the case where the first runs before the field has window
            // focus. showKeyboard checks open, so a stopTyping in between cancels both requests.
            typing.postDelayed(this::showKeyboard, 250);
        });
    }

    private void showKeyboard() {
        if (!open || typing == null) return;
        typing.requestFocus();
        InputMethodManager im =
            (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        if (im != null) im.showSoftInput(typing, 0);
    }

    public void stopTyping() {
        runOnUiThread(() -> {
            // open is cleared before the null check, so pending keyboard requests and text
            // callbacks stop even if no field was ever made.
            open = false;
            if (typing == null) return;
            InputMethodManager imm =
                (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(typing.getWindowToken(), 0);
            }
            typing.clearFocus();
        });
    }
}
