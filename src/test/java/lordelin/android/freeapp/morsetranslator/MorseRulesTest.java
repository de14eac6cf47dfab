/*
 * Pins MorseUtils' conversions and timings with fixed examples. It also drives MorseProcess
 * through addSignal with made-up millisecond timestamps to find where dot, dash and gap boundaries
 * fall. Each decode builds a fresh service with Auto off, so the speed stays fixed.
 */
package lordelin.android.freeapp.morsetranslator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lordelin.android.freeapp.morsetranslator.service.MorseProcess;

/** The rules under the jobs: MorseUtils' tables and timings, and how MorseProcess reads runs of a signal. */
@RunWith(RobolectricTestRunner.class)
public class MorseRulesTest {

    private final MorseUtils mu = new MorseUtils();

    @Test
    public void textBecomesMorseWithProsignsAndWordGaps() {
        // A prosign in angle brackets becomes its letters run together with no gaps, and words are
        // joined with " / ".
        assertEquals("... --- ... / ...---... / .-.-.", mu.text2morsePro("sos <SOS> <ar>"));
        assertEquals(".-.-.", mu.text2morse("+"));
        assertEquals("a character with no code is left out", ".... ..", mu.text2morse("HI!"));
    }

    @Test
    public void morseBecomesTextWithProsignsOnlyWhereAsked() {
        // With no gaps, a run that matches a prosign reads as that prosign, and eight dots match
        // none, so they read as "?".
        assertEquals("<SOS>?", mu.morse2textPro("...---... ........"));
        assertEquals("?", mu.morse2text("...---..."));
        // The same run read as a string gives "?", but as a character list it gives the prosign.
        assertEquals("<SOS>", mu.morse2text(Arrays.asList('.', '.', '.', '-', '-', '-', '.', '.', '.')));
        assertEquals("A B", mu.morse2textPro(".- / -..."));
        // Underscores read as dashes and a double space stays a letter gap, while "|" makes a word
        // gap.
        assertEquals("SOS A", mu.morse2text("... ___  ... | .-"));
        assertEquals("SOS", mu.convert("... --- ..."));
        assertEquals("... --- ...", mu.convert("SOS"));
    }

    @Test
    public void timingsFollowTheWpmAndFarnsworthGaps() {
        // At 20 WPM a unit is 60 ms: dot 60, gap inside a letter 60, dash 180, word gap 420. The
        // list alternates on and off, starting on.
        assertEquals(Arrays.asList(60, 60, 180, 420, 180), mu.morse2timings(".- / -", 20));
        // Farnsworth keeps 60 ms elements at 20 WPM but stretches the gaps to the 10 WPM spacing:
        // letter gap 360 and word gap 840.
        assertEquals(Arrays.asList(60, 360, 60, 840, 60), mu.morse2timingsFarnsworth(". . / .", 20, 10));
        // One symbol with no timing makes the whole result null.
        assertNull(mu.morse2timings(". ?", 20));
        assertEquals(Arrays.asList(60, 240, 60), mu.morse2timingsFarnsworth(". .", 20, 15));
        assertTrue(mu.morse2timings(" ", 20).isEmpty());
    }

    @Test
    public void speedIsScoredByTheShareOfKnownLetters() {
        List<Character> morse = new ArrayList<>();
        for (char c : ".- ... ..--".toCharArray()) {
            morse.add(c);
        }
        // Two of the three letters (.- and ...) have a code and ..-- has none, so the score is
        // 2/3.
        assertEquals(2f / 3f, mu.evalmorse(morse), 0.0001f);
    }

    /** Feeds the service runs of high and low, in ms, every 10 ms at 10 WPM (a dot band of 120 ms). */
    private String decode(int... runs) {
        MorseProcess service = Robolectric.setupService(MorseProcess.class);
        service.setAuto(false);
        long time = 0;
        service.addSignal(0f, time);
        // The loop runs one extra pass with 1000 ms of low, so the last mark is closed and
        // decoded. Even-indexed runs are high, and a run of 120 ms gives 12 samples.
        for (int run = 0; run <= runs.length; run++) {
            int length = run < runs.length ? runs[run] : 1000;
            for (int t = 0; t < length; t += 10) {
                service.addSignal(run % 2 == 0 && run < runs.length ? 1f : 0f, time += 10);
            }
        }
        return service.getDecodeForAll();
    }

    @Test
    public void highRunsAreDotsUpToFiveThirdsOfADotBandThenDashes() {
        // With a 120 ms dot band the dash limit is 5/3 * 120 = 200 ms, so 200 is still a dot and
        // 230 a dash.
        assertEquals("E", decode(120));
        assertEquals("E", decode(200));
        assertEquals("T", decode(230));
        assertEquals("T", decode(360));
        assertEquals("T", decode(700));
    }

    @Test
    public void lowRunsAreNothingThenLetterGapsThenWordGaps() {
        // A low of 230 keeps the marks in one letter, 280 splits letters, and 600 or more splits
        // words.
        assertEquals("I", decode(120, 230, 120));
        assertEquals("EE", decode(120, 280, 120));
        assertEquals("E E", decode(120, 600, 120));
        assertEquals("E E", decode(120, 1500, 120));
    }

    @Test
    public void noMarkDecodesToNothing() {
        // With only the closing low there is no mark, and the decode is null.
        assertNull(decode());
    }

    @Test
    public void eachDecodeOfTheWindowStartsLow() throws Exception {
        MorseProcess service = Robolectric.setupService(MorseProcess.class);
        service.setAuto(false);
        // High from 110 to 200 ms, then low. The sleeps give the decoding that runs outside the
        // test thread time to finish.
        for (int t = 0; t <= 200; t += 10) {
            service.addSignal(t > 100 ? 1f : 0f, t);
        }
        Thread.sleep(300);
        for (int t = 210; t <= 400; t += 10) {
            service.addSignal(0f, t);
        }
        Thread.sleep(300);
        assertEquals("a run that ended high adds no mark before the window", ".", service.getRecentCode());
    }

    @Test
    public void aDestroyedServiceDecodesNoMore() throws Exception {
        // The service is destroyed before any signal, and the two high samples afterwards must
        // produce no decode.
        ServiceController<MorseProcess> controller = Robolectric.buildService(MorseProcess.class).create().destroy();
        for (int t = 0; t <= 300; t += 50) {
            controller.get().addSignal(t == 100 || t == 150 ? 1f : 0f, t);
        }
        Thread.sleep(300);
        assertNull(controller.get().getRecentDecode());
    }
}
