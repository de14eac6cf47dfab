/*
 * Exercises the text-side screens: the keyer pad that builds Morse in a field and converts it, the
 * decoded-text screen's copy and share actions, and the instructions page loaded from the app's
 * assets.
 */
package lordelin.android.freeapp.morsetranslator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class MorseToTextTest {

    private ClipboardManager clipboard() {
        return (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
    }

    private void press(M2T_Text2Text screen, int... buttons) {
        for (int button : buttons) {
            screen.findViewById(button).performClick();
        }
    }

    @Test
    public void typedMorseBecomesTextAndALongPressCopiesIt() {
        M2T_Text2Text screen = Robolectric.setupActivity(M2T_Text2Text.class);
        EditText morse = screen.findViewById(R.id.ed_m2t_morse);
        EditText text = screen.findViewById(R.id.ed_m2t_plaintext);
        int dot = R.id.btn_dot, dash = R.id.btn_dash, letterGap = R.id.btn_shortgap, wordGap = R.id.btn_mediumtgap;

        // The letter-gap button puts one space between letters, and convert writes the decoded
        // text into the plain-text field.
        press(screen, dot, dot, dot, letterGap, dash, dash, dash, letterGap, dot, dot, dot, R.id.btn_m2t_convert);
        assertEquals("... --- ...", morse.getText().toString());
        assertEquals("SOS", text.getText().toString());

        morse.setText("");
        // Without gaps the nine symbols form one run, which converts as the prosign.
        press(screen, dot, dot, dot, dash, dash, dash, dot, dot, dot, R.id.btn_m2t_convert);
        assertEquals("<SOS>", text.getText().toString());

        morse.setText("");
        // The word-gap button inserts " / " between words.
        press(screen, dot, dash, wordGap, dash, dot, dot, dot, R.id.btn_m2t_convert);
        assertEquals(".- / -...", morse.getText().toString());
        assertEquals("A B", text.getText().toString());

        morse.setText("");
        press(screen, R.id.btn_m2t_convert);
        assertEquals("an empty field leaves the text as it was", "A B", text.getText().toString());

        // A long press on the plain-text field copies its contents to the clipboard.
        text.performLongClick();
        assertEquals("A B", clipboard().getText().toString());
    }

    @Test
    public void decodedTextIsShownCopiedAndShared() {
        // "text" is the same extra that the decoder screens' Copy sends, as Host.copyDecodesAll
        // reads it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DecodedText.class).putExtra("text", "SOS");
        DecodedText screen = Robolectric.buildActivity(DecodedText.class, intent).setup().get();
        assertEquals("SOS", ((EditText) screen.findViewById(R.id.ed_text)).getText().toString());

        screen.findViewById(R.id.btn_copy).performClick();
        assertEquals("SOS", clipboard().getText().toString());
        assertEquals("Copied to Clipboard", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.btn_share).performClick();
        // Share wraps an ACTION_SEND intent in a chooser, and the inner intent is carried in
        // EXTRA_INTENT.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("SOS", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void instructionsShowThePageShippedWithTheApp() throws Exception {
        Instructions screen = Robolectric.setupActivity(Instructions.class);
        String page = shadowOf((WebView) screen.findViewById(R.id.wv_instructions)).getLastLoadedUrl();
        assertEquals(screen.getString(R.string.tutorial), page);
        assertTrue(page.startsWith("file:///android_asset/"));
        // Stripping the asset URL prefix leaves the asset path, so the page opened here is the one
        // the WebView loaded.
        try (InputStream shipped = screen.getAssets().open(page.substring("file:///android_asset/".length()))) {
            assertTrue(new String(shipped.readAllBytes(), "UTF-8").contains("Morse"));
        }
    }
}
