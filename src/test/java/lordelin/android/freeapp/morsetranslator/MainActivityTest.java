/*
 * Checks, button by button, that each launcher button starts the expected activity class. The two
 * arrays are paired by index, so their order must match.
 */
package lordelin.android.freeapp.morsetranslator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void eachButtonOpensItsScreen() {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        int[] buttons = {R.id.btn_text2screen, R.id.btn_text2flash, R.id.btn_morse2text, R.id.btn_sound2text,
                R.id.btn_light2text, R.id.btn_light2textx, R.id.btn_settings, R.id.btn_instructions};
        Class<?>[] screens = {T2M_Text2Screen.class, T2M_Text2Flash.class, M2T_Text2Text.class, M2T_Sound2Text.class,
                M2T_Light2Text.class, M2T_Ligh2TextX.class, Settings.class, Instructions.class};
        for (int i = 0; i < buttons.length; i++) {
            launcher.findViewById(buttons[i]).performClick();
            // getNextStartedActivity removes the recorded intent, so each pass sees only the
            // intent its own click produced.
            Intent opened = shadowOf(launcher).getNextStartedActivity();
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
        }
    }
}
