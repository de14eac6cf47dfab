/*
 * Turns typed text into Morse durations at the saved words-per-minute and opens the full-screen
 * flasher with them. The durations list and the repeat choice are passed as intent extras, under
 * the keys that T2M_Screen reads. Each non-empty click starts a new flasher activity.
 */
package lordelin.android.freeapp.morsetranslator;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class T2M_Text2Screen extends AppCompatActivity
{
    private static final String TAG = "MorseTranslate";
    EditText ed_plaintext;
    ArrayList<Integer> timmings;
    int wpm = 10;

    CheckBox ch_repeat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.t2_m__text2_screen);
        Button btn_convert = findViewById(R.id.btn_t2m_screen);
        ed_plaintext = findViewById(R.id.ed_t2m_screen);
        MorseUtils mu = new MorseUtils();
        // Read once at creation, so a changed speed applies the next time this activity is
        // created.
        wpm = LoadPreUserConfig(this);
        ch_repeat = findViewById(R.id.ch_t2m_screen);

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        btn_convert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String plaintext = ed_plaintext.getText().toString();



                // Empty input opens nothing.
                if (plaintext!= "" && plaintext != null && plaintext.length()>0) {
                    String textmorse = mu.text2morsePro(plaintext);
                    timmings = mu.morse2timings(textmorse, wpm);
                    Intent intent = new Intent(v.getContext(), T2M_Screen.class);
                    // The key names "timmings" and "repeat" must match those that T2M_Screen reads
                    // from its extras.
                    intent.putIntegerArrayListExtra("timmings", timmings);
                    // The checkbox state is read at click time, so each launch uses its current
                    // value.
                    if (ch_repeat.isChecked()){
                        intent.putExtra("repeat", true);
                    }
                    else intent.putExtra("repeat", false);
                    startActivity(intent);
                }
            }
        });


    }

    /**
     * Same file and key as T2M_Text2Flash, so both activities use one saved speed, defaulting to
     * 10 words per minute.
     */
    public int LoadPreUserConfig(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
        return sharedPreferences.getInt("wpm", 10);
    }

}
