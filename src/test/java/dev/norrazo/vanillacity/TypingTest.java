/*
 * Checks MainActivity's soft-keyboard text field. startTyping shows the keyboard and sets the
 * field's text and kind. User edits and submit actions are then reported to the game's native
 * methods, which ShadowMainActivity records in order. stopTyping hides the keyboard and stops the
 * reporting. The tests also check the input type and IME action set for each kind, and that
 * stopTyping is harmless before any start.
 */
package dev.norrazo.vanillacity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.text.InputType;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInputMethodManager;

@RunWith(RobolectricTestRunner.class)
public class TypingTest {
    private MainActivity app;
    private ShadowInputMethodManager keyboard;

    @Before
    public void setUp() {
        // received is static and shared by every test, so it is cleared before each one.
        ShadowMainActivity.received.clear();
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
        keyboard = shadowOf((InputMethodManager)app.getSystemService(Context.INPUT_METHOD_SERVICE));
    }

    private EditText field() {
        ViewGroup content = app.findViewById(android.R.id.content);
        // The field is read as the last child of the activity's content view.
        return (EditText)content.getChildAt(content.getChildCount() - 1);
    }

    @Test
    public void editsAndDoneReachTheGameAndStopHidesTheKeyboard() {
        app.startTyping("An", 0);
        app.startTyping("Ann", 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(keyboard.isSoftInputVisible());
        // Text set by startTyping, including the second call that replaces "An" with "Ann", is not
        // reported to the game.
        assertEquals(List.of(), ShadowMainActivity.received);

        // Appending "a" makes "Anna". Only this user edit produces nativeTextChanged, and Done
        // then produces nativeTextEntered.
        field().append("a");
        field().onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(List.of("nativeTextChanged Anna", "nativeTextEntered Anna"),
            ShadowMainActivity.received);

        app.stopTyping();
        assertFalse(keyboard.isSoftInputVisible());
        field().append("s");
        // After stopTyping, further edits reach the game no more: the count stays at 2.
        assertEquals(2, ShadowMainActivity.received.size());
    }

    @Test
    public void enterAndSendSendTheText() {
        app.startTyping("hi", 3);
        field().onEditorAction(EditorInfo.IME_NULL);
        field().onEditorAction(EditorInfo.IME_ACTION_SEND);
        // IME_NULL (the Enter key) and Send each submit the text, while Next submits nothing. That
        // gives exactly two entries.
        field().onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertEquals(List.of("nativeTextEntered hi", "nativeTextEntered hi"), ShadowMainActivity.received);
    }

    @Test
    public void eachKindSetsItsInputTypeAndAction() {
        int text = InputType.TYPE_CLASS_TEXT;
        // The row index is the kind passed to startTyping. Kinds 0 to 2 finish with Done; kind 3
        // adds auto-correct and finishes with Send.
        int[][] kinds = {
            {text | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, EditorInfo.IME_ACTION_DONE},
            {text | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, EditorInfo.IME_ACTION_DONE},
            {text | InputType.TYPE_TEXT_VARIATION_PASSWORD, EditorInfo.IME_ACTION_DONE},
            {text | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT, EditorInfo.IME_ACTION_SEND},
        };
        for (int kind = 0; kind < kinds.length; kind++) {
            app.startTyping("", kind);
            assertEquals("kind " + kind, kinds[kind][0], field().getInputType());
            // Masking keeps only the action bits, so any IME flags the field also sets don't
            // affect the comparison.
            assertEquals("kind " + kind, kinds[kind][1],
                field().getImeOptions() & EditorInfo.IME_MASK_ACTION);
        }
    }

    @Test
    public void stopTypingBeforeAnyStartDoesNothing() {
        app.stopTyping();
        assertFalse(keyboard.isSoftInputVisible());
    }
}
