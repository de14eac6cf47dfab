/*
 * Reads Morse code sent as flashes of light through the legacy Camera API: it shows a Preview view
 * built on the opened camera and hands that view LightSignalSV, while the decoding state lives in
 * the bound MorseProcess service. A screen-bright wake lock and the service binding are taken in
 * onStart and dropped in onStop. The WPM receiver and the camera are set up in onResume and torn
 * down in onPause, so the camera and its preview are rebuilt on each resume. The camera is opened
 * on a dedicated handler thread while the calling thread waits, and every delegate method checks
 * isBound and returns 0, null or nothing while unbound.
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
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.material.snackbar.Snackbar;

import lordelin.android.freeapp.morsetranslator.service.MorseProcess;

public class M2T_Light2Text extends AppCompatActivity {

    MorseUtils mu = new MorseUtils();
    private boolean isBound = false;
    int wpm = 10;
    View mLayout;
    static String TAG = "Light2Text";
    private LightSignalView LightSignalSV;
    Button btn_addThreshold, btn_subtractThreshold, btn_addDotBand, btn_subtractDotband, btn_clipboard;
    TextView tv_wpm;
    TextView tv_decoding;
    Switch sw_auto;
    MorseProcess morseservice;

    /**
     * The broadcast carries the new speed in "wpm"; without that extra, the display falls back to
     * 10.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            wpm = intent.getIntExtra("wpm", 10);
            tv_wpm.setText("WPM:" + wpm);
        }
    };

    /**
     * isBound changes only here and in onStop; until onServiceConnected runs, every call into
     * morseservice is skipped.
     */
    private ServiceConnection connection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            MorseProcess.LocalBinder binder = (MorseProcess.LocalBinder) service;
            morseservice = binder.getService();

            isBound = true;
        }

        public void onServiceDisconnected(ComponentName arg0) {
            isBound = false;
        }
    };

    FrameLayout fr_viwer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.m2_t__light2_text);

        btn_clipboard = findViewById(R.id.btn_copyclipboard);
        tv_wpm = findViewById(R.id.tv_wpm);
        sw_auto = findViewById(R.id.sw_auto);

        tv_wpm.setText("WPM:" + wpm);
        tv_decoding = findViewById(R.id.tv_decoding);
        mLayout = findViewById(R.id.root);
        LightSignalSV = findViewById(R.id.sv_signal);
        LightSignalSV.passhoder(this);
        fr_viwer = findViewById(R.id.fr_viewer);
        // Created once here so that onStart and onStop can acquire and release it;
        // SCREEN_BRIGHT_WAKE_LOCK keeps the screen on and bright while it is held.
        mWakeLock =
                ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "morsertranslator:light");
        btn_addThreshold = findViewById(R.id.btn_l2t_addthres);
        btn_addThreshold.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Raises the threshold by 0.01: 0.50 gives 0.51, and a value above 0.99 is sent
                // back unchanged. While unbound, getThreshold yields 0 and setThreshold drops the
                // value.
                float nowthres = getThreshold();
                if (nowthres <= 0.99) {
                    nowthres += 0.01;
                }
                setThreshold(nowthres);
            }
        });
        btn_subtractThreshold = findViewById(R.id.btn_l2t_subthres);
        btn_subtractThreshold.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 0.50 gives 0.49; a value below 0.01 is left unchanged, so the threshold cannot
                // go negative.
                float nowthres = getThreshold();
                if (nowthres >= 0.01) {
                    nowthres -= 0.01;
                }
                setThreshold(nowthres);
            }
        });
        btn_addDotBand = findViewById(R.id.btn_l2t_addwidth);
        btn_addDotBand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                increaseWpm();
            }
        });
        btn_subtractDotband = findViewById(R.id.btn_l2t_subwidth);
        btn_subtractDotband.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                decreaseWpm();
            }
        });
        btn_clipboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new GetFullDecodeText().execute("");
            }
        });
        sw_auto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Takes effect, including showing or hiding the tuning buttons, only once the
                // service is bound.
                setAuto(sw_auto.isChecked());
            }
        });

    }

    /**
     * Only the four tuning buttons change; the clipboard button and the auto switch stay visible.
     */
    private void hideController() {
        btn_addDotBand.setVisibility(View.INVISIBLE);
        btn_addThreshold.setVisibility(View.INVISIBLE);
        btn_subtractDotband.setVisibility(View.INVISIBLE);
        btn_subtractThreshold.setVisibility(View.INVISIBLE);
    }

    private void showController() {
        btn_addDotBand.setVisibility(View.VISIBLE);
        btn_addThreshold.setVisibility(View.VISIBLE);
        btn_subtractDotband.setVisibility(View.VISIBLE);
        btn_subtractThreshold.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The isHeld check keeps a repeated onStart from acquiring it twice, so the single release
        // in onStop balances it.
        if (!mWakeLock.isHeld())
            mWakeLock.acquire();
        Intent intent = new Intent(this, MorseProcess.class);
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
        // The tuning buttons start hidden on every start.
        hideController();
    }

    /**
     * Called from onResume and does nothing while mCamera is set. Without the permission it only
     * asks for it, and onRequestPermissionsResult finishes the setup if the permission is granted.
     */
    public void initializeCamera() {
        if (mCamera == null) {
            // Open an instance of the camera
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                Log.d("MorseTool", "permission camera not grand");
                requestCameraPermission();

            } else {
                Log.d("MorseTool", "open camera");
                newOpenCamera();
                // A busy or missing camera leaves mCamera null, and no preview is made for it.
                if (mCamera == null) return;

                // Create our Preview view and set it as the content of our
                // activity.
                mPreview = new Preview(this, mCamera);
                mPreview.LightSignalSV = LightSignalSV;
                fr_viwer.addView(mPreview);

            }
        }
    }

    private PowerManager.WakeLock mWakeLock;

    @Override
    public void onStop() {
        super.onStop();
        if (mWakeLock.isHeld())
            mWakeLock.release();
        // unbindService does not call onServiceDisconnected, so isBound has to be cleared here.
        // onStart bound the service, even when the connection has not arrived yet.
        unbindService(connection);
        isBound = false;
    }


    /**
     * Forwards one sample and its time to the service; samples sent before binding are dropped.
     */
    public void sendSignal(float signal, long time) {
        if (isBound) {
            morseservice.addSignal(signal, time);
        }
    }

    public int getDotband() {
        if (isBound) {
            return morseservice.getDotband();
        } else {
            return 0;
        }
    }

    /**
     * The service returns the new speed, which is stored and shown; clicks while unbound do
     * nothing.
     */
    public void increaseWpm() {
        if (isBound) {
            wpm = morseservice.increaseWpm();
            tv_wpm.setText("WPM:" + wpm);
        }
    }

    public void decreaseWpm() {
        if (isBound) {
            wpm = morseservice.decreaseWpm();
            tv_wpm.setText("WPM:" + wpm);
        }
    }

    public void setThreshold(float threshold) {
        if (isBound) {
            morseservice.setThreshold(threshold);
        }
    }

    /**
     * setChecked with the current value does not re-fire the switch listener, so calling this from
     * that listener does not recurse.
     */
    public void setAuto(boolean auto) {
        if (isBound) {
            morseservice.setAuto(auto);
            sw_auto.setChecked(auto);
            if (auto) {
                hideController();
            } else {
                showController();
            }
        }
    }

    /**
     * This getter and the ones below return null or 0 when unbound, so callers see those values
     * instead of service data.
     */
    public String getRecentDecode() {
        if (isBound) {
            return morseservice.getRecentDecode();
        } else {
            return null;
        }
    }

    public String getRecentCode() {
        if (isBound) {
            return morseservice.getRecentCode();
        } else {
            return null;
        }
    }

    public float getMaxSignal() {
        if (isBound) {
            return morseservice.getMaxSignal();
        } else {
            return 0;
        }
    }

    public float getMinSignal() {
        if (isBound) {
            return morseservice.getMinSignal();
        } else {
            return 0;
        }
    }

    public float getThreshold() {
        if (isBound) {
            return morseservice.getThreshold();
        } else {
            return 0;
        }
    }

    /**
     * Checked in onRequestPermissionsResult; any other code is passed to super.
     */
    private static final int REQUEST_CAMERA = 1;

    private Preview mPreview;

    private void requestCameraPermission() {
        Log.i("Morse Tools",
                "Write external storage permission has NOT been granted. Requesting permission.");

        // True when the user has denied the permission before without blocking further prompts; in
        // that case an explanation is shown and the request waits for the OK action.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.CAMERA)) {
            // Provide an additional rationale to the user if the permission was
            // not granted
            // and the user would benefit from additional context for the use of
            // the permission.
            // Display a SnackBar with a button to request the missing
            // permission.
            Snackbar.make(
                    mLayout,
                    "Camera permission is needed to get Morse code signal",
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Request the permission
                            ActivityCompat
                                    .requestPermissions(
                                            M2T_Light2Text.this,
                                            new String[]{Manifest.permission.CAMERA},
                                            REQUEST_CAMERA);
                        }
                    }).show();

        } else {
            // Request the permission. The result will be received in
            // onRequestPermissionResult().
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CAMERA) {
            // Exactly one result is expected because only CAMERA is requested; the camera open and
            // preview setup repeat what initializeCamera skipped while the permission was missing.
            if ((grantResults.length == 1)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // Permission has been granted. Open the camera and show the preview.
                Snackbar.make(mLayout, R.string.permision_available_camera,
                        Snackbar.LENGTH_SHORT).show();
                newOpenCamera();
                if (mCamera == null) return;
                mPreview = new Preview(this, mCamera);
                mPreview.LightSignalSV = LightSignalSV;
                fr_viwer.addView(mPreview);
            } else {
                // Permission request was denied.
                Snackbar.make(mLayout, R.string.permissions_not_granted,
                        Snackbar.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
        }
    }

    /**
     * Static, so it is shared by every instance of this activity; it is written from the handler
     * thread in oldOpenCamera and released and cleared in onPause.
     */
    private static Camera mCamera;

    /**
     * Camera.open() opens the first back-facing camera and throws a RuntimeException when the
     * camera is in use or unavailable; here the exception is only logged, and mCamera keeps its
     * previous value.
     */
    private static void oldOpenCamera() {
        try {
            Log.d(TAG, "oldOpenCamera: open now");
            mCamera = Camera.open();

        } catch (RuntimeException e) {
            Log.e(TAG, "failed to open front camera");
        }
    }

    /**
     * Created on the first open and reused on later resumes; onDestroy quits it.
     */
    private CameraHandlerThread mThread = null;

    // Opens the camera on its own looper thread while the caller waits
    private static class CameraHandlerThread extends HandlerThread {
        Handler mHandler = null;

        /**
         * start() must run before getLooper(), which waits until the started thread has prepared
         * its looper; mHandler then posts work onto that thread.
         */
        CameraHandlerThread() {
            super("CameraHandlerThread");
            start();
            mHandler = new Handler(getLooper());
        }

        synchronized void notifyCameraOpened() {
            notify();
        }

        /**
         * The caller must hold this object's monitor, as newOpenCamera does, or wait() throws
         * IllegalMonitorStateException. Because the monitor stays held until wait() releases it,
         * the posted notifyCameraOpened cannot run first, so the wake-up is not missed. The legacy
         * Camera delivers its callbacks on the looper of the thread that opened it, which here is
         * this thread. An interrupt logs and returns, possibly before the camera is open.
         */
        void openCamera() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    oldOpenCamera();
                    notifyCameraOpened();
                }
            });
            try {
                wait();
            } catch (InterruptedException e) {
                Log.w(TAG, "wait was interrupted");
            }
        }
    }

    /**
     * Blocks the calling thread until the handler thread has tried to open the camera; afterwards
     * mCamera is either set or still null.
     */
    private void newOpenCamera() {
        if (mThread == null) {
            Log.d("MorseTool", "new Camera handler");
            mThread = new CameraHandlerThread();
        }

        synchronized (mThread) {
            Log.d("MorseTool", "Camera open by thread");
            mThread.openCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // stopPreview comes before release, and the field is cleared so initializeCamera reopens
        // the camera, with a new preview in place of this one, on resume.
        unregisterReceiver(receiver);
        // mCamera is null when opening failed or the permission is still pending, and then the
        // release is skipped.
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        fr_viwer.removeView(mPreview);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("MORSETRANSLATOR.ACTION.WPM");
        registerReceiver(receiver, filter);
        // The receiver is registered before the camera is set up, so it is in place even if the
        // camera cannot open.
        initializeCamera();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the camera thread's looper; mThread is null if no camera open was ever attempted.
        if (mThread != null) mThread.quit();

    }

    /**
     * doInBackground runs off the main thread; if the service is unbound, DecodedText receives a
     * null "text" extra.
     */
    private class GetFullDecodeText extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            tv_decoding.setText("Decoding...");
        }

        @Override
        protected String doInBackground(String... params) {
            String decodedtext = null;
            if (isBound) {
                decodedtext = morseservice.getDecodeForAll();
            }
            return decodedtext;
        }

        @Override
        protected void onPostExecute(String result) {
            tv_decoding.setText("");
            Intent intent = new Intent(getApplicationContext(), DecodedText.class);
            intent.putExtra("text", result);
            startActivity(intent);
        }

    }

}
