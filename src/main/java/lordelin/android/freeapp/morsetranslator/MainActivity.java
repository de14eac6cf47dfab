/*
 * Wires each of the eight launcher buttons to start one activity class by explicit intent.
 * setContentView must run first, because open looks each button up with findViewById and would get
 * null before the layout is set.
 */
package lordelin.android.freeapp.morsetranslator;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Launcher screen: one button for each screen that nothing else opens.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        open(R.id.btn_text2screen, T2M_Text2Screen.class);
        open(R.id.btn_text2flash, T2M_Text2Flash.class);
        open(R.id.btn_morse2text, M2T_Text2Text.class);
        open(R.id.btn_sound2text, M2T_Sound2Text.class);
        open(R.id.btn_light2text, M2T_Light2Text.class);
        open(R.id.btn_light2textx, M2T_Ligh2TextX.class);
        open(R.id.btn_settings, Settings.class);
        open(R.id.btn_instructions, Instructions.class);
    }

    /**
     * Only registers a click listener, so nothing starts until the button is tapped. screen is
     * final so that the anonymous listener can capture it, and v.getContext() is this activity,
     * which starts the target screen.
     */
    private void open(int buttonId, final Class<?> screen) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(v.getContext(), screen));
            }
        });
    }
}
