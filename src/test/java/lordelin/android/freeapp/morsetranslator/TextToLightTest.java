/*
 * Robolectric tests that drive the Settings screen to store a speed of 20 words per minute under
 * the "wpm" key of the "userconfig" preferences, then check that the text-to-screen and
 * text-to-flash activities turn "SOS" into on and off timings at that speed. Every light test
 * calls saveWpm20WithSettings first, because the timings it expects depend on the stored speed.
 * The colours and torch helpers run the main looper one task at a time and record only the steps
 * where the screen colour or the torch mode changes.
 */
package lordelin.android.freeapp.morsetranslator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TextToLightTest {

    /**
     * The 17 entries alternate on and off, starting on: S is five 60s (dot, gap, dot, gap, dot),
     * then 180 between letters, then O as 180,60,180,60,180 with dashes three times a dot, another
     * 180, and S again.
     */
    private static final List<Integer> SOS_AT_20_WPM =
            Arrays.asList(60, 60, 60, 60, 60, 180, 180, 60, 180, 60, 180, 180, 60, 60, 60, 60, 60);

    /**
     * The seek bar shows progress plus one, so progress 19 shows "20"; the stop-touch callback is
     * called by hand because setProgress never fires it, and the later tests need the stored
     * value.
     */
    private void saveWpm20WithSettings() {
        Settings settings = Robolectric.setupActivity(Settings.class);
        TextView shown = settings.findViewById(R.id.tv_wordperminute);
        assertEquals("10", shown.getText().toString());
        SeekBar bar = settings.findViewById(R.id.sb_wpm);
        bar.setProgress(19);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals("20", shown.getText().toString());
    }

    @Test
    public void settingsSavesTheWpmAndShowsItAgain() {
        saveWpm20WithSettings();
        Context app = RuntimeEnvironment.getApplication();
        // A missing key would read back as 0 and fail here.
        assertEquals(20, app.getSharedPreferences("userconfig", 0).getInt("wpm", 0));
        Settings again = Robolectric.setupActivity(Settings.class);
        assertEquals("20", ((TextView) again.findViewById(R.id.tv_wordperminute)).getText().toString());
        SeekBar bar = again.findViewById(R.id.sb_wpm);
        assertEquals(19, bar.getProgress());
        // A touch that starts and stops without moving the bar must keep the stored 20 rather than
        // reset it.
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals("a touch that does not move it keeps the speed", 20,
                app.getSharedPreferences("userconfig", 0).getInt("wpm", 0));
    }

    /** Runs the screen's steps one at a time and notes each colour it turns to. */
    private List<Integer> colours(T2M_Screen screen, int steps) {
        // Only changes are recorded, so a step that keeps the colour adds nothing; the loop ends
        // at the step limit or once the screen finishes.
        List<Integer> seen = new ArrayList<>();
        int last = screen.frm_screen.color;
        while (seen.size() < steps && !screen.isFinishing()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            if (screen.frm_screen.color != last) {
                last = screen.frm_screen.color;
                seen.add(last);
            }
        }
        return seen;
    }

    @Test
    public void textToScreenLightFlashesTheMorseAtTheSavedWpm() {
        saveWpm20WithSettings();
        T2M_Text2Screen text = Robolectric.setupActivity(T2M_Text2Screen.class);
        text.findViewById(R.id.btn_t2m_screen).performClick();
        assertNull("an empty field opens nothing", shadowOf(text).getNextStartedActivity());

        ((EditText) text.findViewById(R.id.ed_t2m_screen)).setText("SOS");
        text.findViewById(R.id.btn_t2m_screen).performClick();
        Intent opened = shadowOf(text).getNextStartedActivity();
        assertEquals(SOS_AT_20_WPM, opened.getIntegerArrayListExtra("timmings"));

        // setup() runs the lifecycle through resume with the intent from the text screen, so the
        // flashing is queued on the main looper.
        T2M_Screen screen = Robolectric.buildActivity(T2M_Screen.class, opened).setup().get();
        List<Integer> seen = colours(screen, 100);
        // 17 timings give 18 changes: white for each of the nine on periods, black for each of the
        // eight gaps, and a final black after the last one.
        assertEquals(SOS_AT_20_WPM.size() + 1, seen.size());
        for (int i = 0; i < seen.size(); i++) {
            assertEquals(i % 2 == 0 ? Color.WHITE : Color.BLACK, (int) seen.get(i));
        }
        // After the last change the screen finishes by itself.
        assertTrue(screen.isFinishing());

        ((android.widget.CheckBox) text.findViewById(R.id.ch_t2m_screen)).setChecked(true);
        text.findViewById(R.id.btn_t2m_screen).performClick();
        T2M_Screen repeating = Robolectric.buildActivity(T2M_Screen.class, shadowOf(text).getNextStartedActivity())
                .setup().get();
        // Asking for 20 changes gets past the 18 of one pass, which only happens if the sequence
        // starts over.
        assertEquals(SOS_AT_20_WPM.size() + 3, colours(repeating, SOS_AT_20_WPM.size() + 3).size());
        assertFalse("with Repeat ticked it starts again", repeating.isFinishing());
    }

    /** Runs the flash steps one at a time and notes each flash mode the torch is set to. */
    private List<String> torch(T2M_Text2Flash flash, Camera camera, int steps) {
        List<String> seen = new ArrayList<>();
        String last = camera.getParameters().getFlashMode();
        // The seen.isEmpty() test keeps the loop going until the first change is recorded; after
        // that it stops once the run flag clears.
        while (seen.size() < steps && (flash.isRunning || seen.isEmpty())) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            if (!camera.getParameters().getFlashMode().equals(last)) {
                last = camera.getParameters().getFlashMode();
                seen.add(last);
            }
        }
        return seen;
    }

    @Test
    public void textToFlashLightSwitchesTheTorchByTheMorse() {
        saveWpm20WithSettings();
        ActivityController<T2M_Text2Flash> controller = Robolectric.buildActivity(T2M_Text2Flash.class).setup();
        T2M_Text2Flash flash = controller.get();
        // setup() asks for the camera permission before anything else.
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(flash).getLastRequestedPermission().requestedPermissions[0]);
        ((EditText) flash.findViewById(R.id.ed_t2m_flash)).setText("SOS");
        Button convert = flash.findViewById(R.id.btn_t2m_flash);
        // The pause and resume around the result follow the lifecycle a permission dialog causes;
        // -1 is PackageManager.PERMISSION_DENIED.
        controller.pause();
        flash.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        controller.resume();
        convert.performClick();
        assertFalse("without the camera a tap does nothing", flash.isRunning);

        controller.pause();
        // The grant is made in the shadow application so a permission check passes, and the result
        // code 0 is PackageManager.PERMISSION_GRANTED.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        flash.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        // The camera is taken right after the grant so the resume that follows can be checked for
        // not opening a second one.
        Camera opened = flash.cam;
        controller.resume();
        assertTrue("a grant opens the camera", opened != null);
        assertSame("and the resume after it keeps that one", opened, flash.cam);
        convert.performClick();
        // The Morse is shown with one space between letters.
        assertEquals("... --- ...", ((EditText) flash.findViewById(R.id.tv_t2m_flash_currentchar)).getText().toString());
        List<String> seen = torch(flash, flash.cam, 100);
        // Same 18 changes as the screen test: torch on for each on period, off for each gap and
        // after the last.
        assertEquals(SOS_AT_20_WPM.size() + 1, seen.size());
        for (int i = 0; i < seen.size(); i++) {
            assertEquals(i % 2 == 0 ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF, seen.get(i));
        }
        // The button label returns once the run ends.
        assertEquals("Convert to Flash signals", convert.getText().toString());

        convert.performClick();
        // Three mode changes in, the run is still going when the next tap comes.
        torch(flash, flash.cam, 3);
        convert.performClick();
        assertFalse("a tap while it runs stops it", flash.isRunning);
        assertEquals("and turns the torch off", Camera.Parameters.FLASH_MODE_OFF, flash.cam.getParameters().getFlashMode());
        assertEquals("Convert to Flash signals", convert.getText().toString());

        ((android.widget.CheckBox) flash.findViewById(R.id.cb_flash_repeat)).setChecked(true);
        convert.performClick();
        // Twenty changes again need a second pass, so reaching them shows Repeat restarted the
        // sequence.
        assertEquals(SOS_AT_20_WPM.size() + 3, torch(flash, flash.cam, SOS_AT_20_WPM.size() + 3).size());
        assertTrue("Repeat starts it again", flash.isRunning);
    }
}
