/*
 * Flashes the whole screen white and black to a list of Morse durations received in the launching
 * intent. A runnable posted on the main handler performs one step per run, sleeping the previous
 * duration, then showing white on even steps and black on odd ones. It reposts itself until the
 * list is done, then either restarts after a pause when repeat is set or finishes the activity.
 */
package lordelin.android.freeapp.morsetranslator;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class T2M_Screen extends AppCompatActivity {
    private static final String TAG = "MorseTranslate";
    ScreenSignalView frm_screen;
    ArrayList<Integer> timmings = new ArrayList<>();
    boolean repeat;
    Runnable runnable;
    private Handler mHandler = new Handler();
    private int count = 0;
    private boolean isRunning = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.t2_m__screen);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Bundle extras = getIntent().getExtras();
        timmings = extras.getIntegerArrayList("timmings");
        // The added 1000 is never slept itself; it adds one step so that the last original
        // duration is still waited out before the sequence ends.
        timmings.add(1000);
        repeat = extras.getBoolean("repeat",false);
        frm_screen = findViewById(R.id.sv_screensignal);

        runnable = new Runnable() {
            @Override
            public void run() {
                turnOffScreen();
                if (count <timmings.size()) {
                    try {
                        // Step n waits timmings[n-1], the length of the state set by the step
                        // before, on the main thread; step 0 turns the screen white without
                        // waiting.
                        if (count>0) Thread.sleep(timmings.get(count-1));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (count%2 == 0){
                        turnOnScreen();
                    }
                    else turnOffScreen();
                    count ++;
                    mHandler.post(runnable);
                }
                else if (repeat && isRunning){
                    count = 0;
                    turnOffScreen();
                    // Each repeated round starts 4 seconds after the previous one ends.
                    mHandler.postDelayed(runnable, 4000);
                }
                else{
                    turnOffScreen();
                    mHandler.removeCallbacks(runnable);
                    finish();
                }
            }
        };
        // The first step runs half a second after creation.
        mHandler.postDelayed(runnable, 500);
    }

    private void turnOnScreen() {
        frm_screen.setColor(Color.WHITE);
    }

    private void turnOffScreen() {
        frm_screen.setColor(Color.BLACK);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause(){
        super.onPause();
        isRunning = false;
        // Nothing reposts the runnable on resume, so flashing ends once the activity is paused.
        mHandler.removeCallbacks(runnable);
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
