/*
 * Lets the user pick a words-per-minute speed on a seek bar and stores it in the private
 * "userconfig" preferences under "wpm". The bar is zero-based, so its progress is wpm minus one:
 * the default of 10 shows as progress 9. The label follows every move, and the value is saved only
 * when the touch ends.
 */
package lordelin.android.freeapp.morsetranslator;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class Settings extends AppCompatActivity {

    TextView textView;
    SeekBar seekBar;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);


        textView=findViewById(R.id.tv_wordperminute);

        seekBar=findViewById(R.id.sb_wpm);

        int wpm = LoadPreUserConfig(this);
        seekBar.setProgress(wpm-1);
        textView.setText(""+wpm);


        seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {


                    // Set when the listener is built, after setProgress, so releasing the bar
                    // without moving it saves the loaded value again.
                    int progress = seekBar.getProgress();

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                        progress = progresValue;
                        textView.setText(""+(progress+1));

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Display the value in textview
                        textView.setText(""+(progress+1));
                        SaveUserConfig(getApplicationContext(), progress+1);
                    }
                });

    }


    public void SaveUserConfig(final Context mContext, int wpm) {
        // commit writes synchronously before returning.
        SharedPreferences sp = mContext.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt("wpm", wpm);
        edit.commit();
    }

    public int LoadPreUserConfig(final Context mContext) {
        SharedPreferences settings = mContext.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
        // Returns 10 when no value has been saved yet.
        return settings.getInt("wpm", 10);
    }

}
