/*
 * Listens to the microphone and feeds a signal level every 10 ms into the SignalSufaceView, while
 * passing decoder settings and results to and from the bound MorseProcess service. There are two
 * sources: the SoundMeter's overall amplitude, or, when the frequency checkbox is on, the peak FFT
 * magnitude near a chosen tone, computed by a TarsosDSP dispatcher on its own thread. start() and
 * stop() switch the source and the poll loop on and off, and they run as a pair around every mode
 * or frequency change, because the FFT bin is computed only in start(). The service is bound in
 * onStart and unbound in onStop. Every method that calls the service checks isBound first and
 * returns a default until the connection arrives.
 */
package lordelin.android.freeapp.morsetranslator;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import be.tarsos.dsp.AudioDispatcher;
import be.tarsos.dsp.AudioEvent;
import be.tarsos.dsp.AudioProcessor;
import be.tarsos.dsp.io.android.AudioDispatcherFactory;
import be.tarsos.dsp.util.fft.FFT;

import com.google.android.material.snackbar.Snackbar;

import lordelin.android.freeapp.morsetranslator.service.MorseProcess;

public class M2T_Sound2Text extends AppCompatActivity {

    View mLayout;
    TextView tv_wpm;
    TextView tv_title_wpm,tv_title_threshold,tv_decoding;
    /**
     * Shown words-per-minute value. It starts at 10 and is then replaced by whatever the service
     * returns or the WPM broadcast carries.
     */
    int wpm = 10;
    /**
     * Thread that runs the TarsosDSP dispatcher in frequency mode. A new one is created on each
     * start(), because start() also builds a new dispatcher.
     */
    Thread dispatcherThread;
    Switch sw_auto;
    LinearLayout pn_frequency;
    CheckBox ch_frequency;
    SeekBar seekBar;
    Button btn_addDotBand, btn_subtractDotband, btn_addThreshold, btn_subtractThreshold;

    private SoundMeter mSensor;
    private PowerManager.WakeLock mWakeLock;

    private SignalSufaceView mDisplay;

    private boolean mAutoResume = false;
    /**
     * Set by start() and cleared by stop(). It stops a second start() from posting a second poll
     * loop or opening the microphone twice.
     */
    private boolean mRunning = false;
    private boolean mTestMode = false;

    private int mTickCount = 0;
    private int mHitCount = 0;

    private static final int NO_NUM_DIALOG_ID = 1;

    /**
     * Delay in milliseconds between amplitude samples pushed to the display, so about 100 samples
     * per second.
     */
    private static final int POLL_INTERVAL = 10;


    // 请求录音权限
    private static final int REQUEST_RECORD = 1;

    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop. It guards every
     * use of morseservice, which is null until the first connection.
     */
    private boolean isBound = false;

    MorseProcess morseservice ;

    private static final String LOG_TAG = "MorseTool:M2T_Sound2Text";
    private static final String[] REMOTE_CMDS = new String[] {
            "start", "stop", "panic"
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m2_t__sound2_text);

        mLayout = findViewById(R.id.root);

        mSensor = new SoundMeter(getApplicationContext());

        mDisplay = findViewById(R.id.SurfaceView01);
        // Gives the view a reference to this activity, whose public methods below reach the
        // service.
        mDisplay.passhoder(M2T_Sound2Text.this);



        pn_frequency = findViewById(R.id.pn_frequency);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        tv_wpm = findViewById(R.id.tv_wpm);
        sw_auto = findViewById(R.id.sw_auto);

        tv_wpm.setText("WPM:"+wpm);

        tv_title_threshold = findViewById(R.id.tv_title_threshold) ;
        tv_title_wpm = findViewById(R.id.tv_title_wpm) ;
        tv_decoding = findViewById(R.id.tv_decoding);

        ch_frequency = findViewById(R.id.ch_frequency) ;
        ch_frequency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // stop() runs before usingFreq changes so that it closes the source that is
                // actually running (dispatcher or SoundMeter). start() then opens the other one.
                if (((CheckBox) view).isChecked()) {
                    pn_frequency.setVisibility(View.VISIBLE);
                    ch_frequency.setText("Set frequency to "+current_frequency);
                    stop();
                    usingFreq=true;
                    start();
                } else {
                    pn_frequency.setVisibility(View.GONE);
                    stop();
                    usingFreq=false;
                    start();
                    ch_frequency.setText("Set frequency");
                }

            }
        });

        btn_addThreshold = findViewById(R.id.btn_addThreshold);
        btn_addThreshold.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The threshold moves in 0.01 steps and only within about 0 to 1: 0.99 becomes
                // 1.00, and anything above 0.99 is left as is. While unbound, getThreshold()
                // returns 0 and setThreshold() ignores the new value.
                float threshold = getThreshold();
                if(threshold <= 0.99)
                    threshold += 0.01;
                setThreshold(threshold);
            }
        });

        btn_subtractThreshold = findViewById(R.id.btn_subtractThreshold);
        btn_subtractThreshold.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                float threshold = getThreshold();
                // Mirrors the add button: 0.01 becomes 0.00, and a value below 0.01 is not lowered
                // further.
                if(threshold >= 0.01)
                    threshold -= 0.01;
                setThreshold(threshold);
            }
        });

        btn_addDotBand = findViewById(R.id.btn_addBand) ;
        btn_addDotBand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                increaseWpm();
            }
        });

        btn_subtractDotband = findViewById(R.id.btn_subtractBand);
        btn_subtractDotband.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                decreaseWpm();
            }
        });

        Button btn_refresh = findViewById(R.id.btn_refresh);
        btn_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets the service's recorded minimum and maximum, then the view. Nothing
                // happens until the service is bound.
                if(isBound) {
                    morseservice.refreshMinMax();
                    mDisplay.refresh();
                }

            }
        });

        sw_auto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Auto mode hides the manual WPM and threshold buttons. If the service is not
                // bound yet, the change is not forwarded and the controls keep their current
                // visibility.
                setAuto(sw_auto.isChecked());
            }
        });

        // The controls start hidden and become visible only through setAuto(false) while the
        // service is bound.
        hideController();

        Button btn_copyClipboard = findViewById(R.id.btn_copyclipboard);
        btn_copyClipboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The full decode is fetched off the main thread, and the result opens
                // DecodedText.
                new GetFullDecodeText().execute("");
            }
        });


        // Without RECORD_AUDIO, hasPermission is cleared so onResume does not start listening.
        // onRequestPermissionsResult starts listening once the permission is granted.
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            requestRecordPermission();
            hasPermission = false;
        }

        seekBar = findViewById(R.id.sk_frequency);

        // The starting slider position matches the 1000 Hz default of current_frequency.
        seekBar.setProgress(1000);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progress = 1;
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
               // While dragging, only the label changes. The listening frequency changes on
               // release, so a drag does not restart the dispatcher on every step.
               progress=i;
               ch_frequency.setText("Set frequency to "+progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                ch_frequency.setText("Set frequency to "+progress);
                // Releasing the slider applies the frequency and restarts, because start() is
                // where the FFT bin for the new frequency is computed.
                current_frequency =progress;
                stop();
                start();
            }
        });

        Button btn_fAdd = findViewById(R.id.btn_addfrequency);
        btn_fAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // setProgress keeps the slider in step, and its change listener rewrites the label.
               // The restart then recomputes the FFT bin.
               current_frequency++;
               seekBar.setProgress(current_frequency);
               stop();
               start();
            }
        });

        Button btn_fSub = findViewById(R.id.btn_subfrequency);
        btn_fSub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The slider starts at 0 Hz, so the frequency stops there too.
                if (current_frequency > 0) current_frequency--;
                // Same sequence as the add button: slider, label through the listener, then a
                // restart at the new bin.
                seekBar.setProgress(current_frequency);
                stop();
                start();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // A zero-level sample at the current time goes in first, as stop() also does, so the
        // signal resumes from silence.
        mDisplay.addSignal( 0, System.currentTimeMillis() );
        if(hasPermission)
            start();

        // Receives WPM updates sent under this action. It is registered here and unregistered in
        // onPause, so the two calls stay paired.
        IntentFilter filter = new IntentFilter();
        filter.addAction("MORSETRANSLATOR.ACTION.WPM");
        registerReceiver(receiver,filter);

    }
    @Override
    public void onStop() {
        super.onStop();
        // Monitoring is stopped before the service is unbound. onStart bound it, even when the
        // connection has not arrived yet.
        stop();
        unbindService(connection);
        isBound = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(this, MorseProcess.class);

        // BIND_AUTO_CREATE creates the service if needed. morseservice can be used only after
        // onServiceConnected fires; calls made before that get defaults.
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Matches the registerReceiver call in onResume.
        unregisterReceiver(receiver);
    }

    private Handler mHandler = new Handler();
    MorseUtils mu = new MorseUtils();

    private boolean hasPermission = true;

    /**
     * Runs on the main thread through mHandler and reposts itself every POLL_INTERVAL ms until
     * stop() removes it. In frequency mode it reads the last peak stored by the dispatcher thread.
     * One 1024-sample frame at 22050 Hz lasts about 46 ms, so the same value is sampled roughly
     * four or five times.
     */
    private Runnable mPollTask = new Runnable() {
        public void run() {
            long t = System.currentTimeMillis();
            double amp = 0;
            if(usingFreq){

                amp = ampfrequecty;

            }
            else{
                amp = mSensor.getAmplitude();
            }

            // updateDisplay does not use the status text; only the amplitude reaches the view.
            updateDisplay("monitoring...", amp);

            mHandler.postDelayed(mPollTask, POLL_INTERVAL);
        }
    };

    /**
     * Target tone in Hz for frequency mode. Only start() reads it, when it computes the FFT bin.
     */
    int current_frequency = 1000;
    boolean usingFreq = false;

    AudioDispatcher dispatcher;
    int point;
    /**
     * Latest peak magnitude. The dispatcher thread writes it and mPollTask reads it on the main
     * thread.
     */
    double ampfrequecty;
    String TAG=LOG_TAG;
    private void start() {
        // Already listening, for example after a granted permission started it before onResume.
        if (mRunning) return;
        mRunning = true;
        if(usingFreq){
          // 22050 Hz sample rate, 1024-sample buffers and no overlap, so each processed frame
          // covers about 46 ms of audio.
          dispatcher = AudioDispatcherFactory.fromDefaultMicrophone(22050,1024,0);
          // Converts Hz to an FFT bin. 22050 / 8192 ≈ 2.692 Hz per bin, so 1000 Hz gives bin 371
          // (1000 / 2.692 ≈ 371.5, truncated).
          point  = (int) (current_frequency/2.692);

            dispatcher.addAudioProcessor(new AudioProcessor() {
                // The FFT size is 8192 while each buffer holds 1024 samples, so the input is
                // zero-padded; that is what gives the 2.692 Hz bin spacing.
                int bufferSize = 8192;
                FFT fft = new FFT(bufferSize);

                float[] amplitudes = new float[bufferSize];

                @Override
                public boolean process(AudioEvent audioEvent) {
                    float[] audioBuffer = audioEvent.getFloatBuffer();
                    // A new array is made for every frame, twice the FFT size, so every slot past
                    // the copied samples is zero.
                    float[] transformbuffer = new float[bufferSize*2];
                    System.arraycopy(audioBuffer,0,transformbuffer,0,audioBuffer.length);

                    fft.forwardTransform(transformbuffer);
                    fft.modulus(transformbuffer,amplitudes);
                    // The search window spans ten bins each side of the target. For bin 371 it
                    // scans bins 361 to 380, with the upper bound excluded. Below bin 10 the
                    // window starts at the point itself rather than at 0, and near the top it ends
                    // before amplitudes.length - 1.
                    double maximum = 0;

                    // Peak amplitude in the bins around the selected frequency
                    for (int i =(point -10 <0)?point:point-10; i < (((point +10)< amplitudes.length)?(point+10):amplitudes.length-1); i++) {
                        if(maximum < amplitudes[i])
                            maximum = amplitudes[i];
                    }

                    ampfrequecty = maximum;
                    return true;
                }

                @Override
                public void processingFinished() {

                }
            });

           // The dispatcher reads the microphone in a loop, so it runs on its own thread; stop()
           // ends it through dispatcher.stop().
           dispatcherThread = new Thread(dispatcher,"Audio Dispatcher");
            dispatcherThread.start();
        }
        else {
            mSensor.start();
        }

        // The first poll waits one interval, and after that mPollTask keeps itself going.
        mHandler.postDelayed(mPollTask, POLL_INTERVAL);

    }

    private void stop() {
        // The branch depends on usingFreq, so stop() must run before usingFreq changes. In
        // frequency mode a dispatcher must already exist from an earlier start().
        mRunning = false;
        if(usingFreq){
            dispatcher.stop();
        }
        else {
            mSensor.stop();
        }

        // Removing the callback ends the poll loop, even if a run is already queued.
        mHandler.removeCallbacks(mPollTask);

        // Clear the display by adding a 0db signal
        mDisplay.addSignal(0, System.currentTimeMillis() );
        updateDisplay("stopped...", 0.0);

    }

    private void updateDisplay(String status, double amp) {
        // Each sample is stamped with the wall-clock time of the poll, not the time of the audio
        // frame.
        mDisplay.addSignal( (float)amp, System.currentTimeMillis() );
    }


    private void requestRecordPermission() {
        // Permission has not been granted and must be requested.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.RECORD_AUDIO)) {
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            // Display a SnackBar with a button to request the missing permission.
            Snackbar.make(mLayout, R.string.permision_request_record,
                    Snackbar.LENGTH_INDEFINITE).setAction(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Request the permission
                    ActivityCompat.requestPermissions(M2T_Sound2Text.this,
                            new String[]{Manifest.permission.RECORD_AUDIO},
                            REQUEST_RECORD);
                }
            }).show();

        } else {
            // Request the permission. The result will be received in onRequestPermissionResult().
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_RECORD) {
            // Received permission result for record audio permission.
            // Check if the only required permission has been granted
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Record audio permission has been granted, monitoring can start
                Snackbar.make(mLayout, R.string.permision_available_record,
                        Snackbar.LENGTH_SHORT).show();
                hasPermission = true;
                // Listening starts right away, and the mRunning guard keeps a later onResume from
                // starting it a second time.
                start();
            } else {
                Snackbar.make(mLayout, R.string.permissions_not_granted,
                        Snackbar.LENGTH_SHORT).show();
                hasPermission = false;
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }



    /**
     * Forwards a sample to the service. The sample is dropped while the service is unbound.
     */
    public void sendSignal(float s, long t){
        if(isBound)
            morseservice.addSignal(s,t);
    }

    /**
     * Returns 0 until the service is connected.
     */
    public int getDotband(){
        if(isBound)
            return morseservice.getDotband();
        else
            return 0;
    }

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast holds only for an in-process bind, where the service hands back its
            // LocalBinder.
            MorseProcess.LocalBinder binder = (MorseProcess.LocalBinder) iBinder;
            morseservice = binder.getService();
            isBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // morseservice keeps its last reference, but with isBound false no method calls it.
            isBound = false;

        }
    };

    public void increaseWpm(){
        if(isBound){
            // The service decides the new value, and the activity only displays it.
            wpm = morseservice.increaseWpm();
            tv_wpm.setText("WPM:"+wpm);
        }


    }

    public void decreaseWpm(){
        if(isBound){
            wpm = morseservice.decreaseWpm();
            tv_wpm.setText("WPM:"+wpm);
        }

    }

    public void setThreshold(float threshold){
        if(isBound){
            morseservice.setThreshold(threshold);
        }
    }

    public void setAuto(boolean on){
        if(isBound){
            morseservice.setAuto(on);
            // Setting the switch to the value it already holds does not fire its listener again,
            // so this does not loop back into setAuto.
            sw_auto.setChecked(on);
            if(on)
                hideController();
            else
                showController();
        }
    }

    /**
     * Uses INVISIBLE rather than GONE, so the layout keeps the space and nothing shifts when auto
     * mode toggles.
     */
    private void hideController(){
        btn_addDotBand.setVisibility(View.INVISIBLE);
        btn_addThreshold.setVisibility(View.INVISIBLE);
        btn_subtractDotband.setVisibility(View.INVISIBLE);
        btn_subtractThreshold.setVisibility(View.INVISIBLE);
        tv_title_threshold.setVisibility(View.INVISIBLE);
        tv_title_wpm.setVisibility(View.INVISIBLE);
    }
    private void showController(){
        btn_addDotBand.setVisibility(View.VISIBLE);
        btn_addThreshold.setVisibility(View.VISIBLE);
        btn_subtractDotband.setVisibility(View.VISIBLE);
        btn_subtractThreshold.setVisibility(View.VISIBLE);
        tv_title_threshold.setVisibility(View.VISIBLE);
        tv_title_wpm.setVisibility(View.VISIBLE);
    }

    /**
     * Returns null while unbound, as getRecentCode does, so callers must allow for it.
     */
    public String getRecentDecode(){
        if(isBound)
            return morseservice.getRecentDecode();
        else
            return null;
    }

    public String getRecentCode(){
        if(isBound)
            return morseservice.getRecentCode();
        else
            return null;
    }

    /**
     * Returns 0 while unbound, as getMinSignal does.
     */
    public float getMaxSignal(){
        if(isBound)
            return morseservice.getMaxSignal();
        else
            return 0;
    }

    public float getMinSignal(){
        if(isBound)
            return morseservice.getMinSignal();
        else
            return 0;
    }

    public float getThreshold(){
        if(isBound)
            return morseservice.getThreshold();
        else
            return 0.0f;
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Falls back to 10 when the broadcast has no wpm extra.
            wpm = intent.getIntExtra("wpm", 10);
            tv_wpm.setText("WPM:"+wpm);
        }
    };

    /**
     * Runs getDecodeForAll on a background thread and shows "Decoding..." meanwhile. onPostExecute
     * runs on the main thread, clears the label and opens DecodedText.
     */
    private class GetFullDecodeText extends AsyncTask<String,Integer,String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            tv_decoding.setText("Decoding...");
        }

        @Override
        protected String doInBackground(String... strings) {
           if(isBound)
               return morseservice.getDecodeForAll();
            // With no bound service the result is null, and DecodedText receives a null text
            // extra.
            return null;
        }

        @Override
        protected void onPostExecute(String toCopy) {
            tv_decoding.setText("");

            Intent intent = new Intent(getApplicationContext(),DecodedText.class);
            intent.putExtra("text",toCopy);
            startActivity(intent);
        }
    }

}
