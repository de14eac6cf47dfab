/*
 * Reads Morse code sent as flashes of light by sampling a small patch at the centre of each
 * back-camera frame through CameraX and handing it to LightSignalSV, while the decoding state
 * lives in the bound MorseProcess service. onCreate checks the camera permission, starts the
 * camera and wires the tuning buttons and the auto switch. onStart binds the service and onStop
 * unbinds it, and every delegate method checks isBound first, so until the connection arrives it
 * returns 0 or null or does nothing. Frame analysis runs on a single-thread executor. Speed
 * changes reach the screen both from the service's replies to button clicks and from a WPM
 * broadcast registered between onResume and onPause.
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
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageProxy;
import androidx.camera.extensions.HdrImageCaptureExtender;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lordelin.android.freeapp.morsetranslator.service.MorseProcess;

public class M2T_Ligh2TextX extends AppCompatActivity {
    private LightSignalViewX LightSignalSV;
    PreviewView mPreviewView;
    String TAG = "MorseTool:M2T_Light2TextX";
    /**
     * Single thread, so analyze calls never overlap and lastcheck is only touched by one frame at
     * a time; onDestroy shuts it down.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Matched in onRequestPermissionsResult; results carrying any other request code are ignored.
     */
    private int REQUEST_CODE_PERMISSIONS = 1001;

    private final String[] REQUIRED_PERMISSIONS = new String[]{Manifest.permission.CAMERA};
    Button btn_addThreshold, btn_subtractThreshold, btn_addDotBand, btn_subtractDotband,  btn_clipboard,captureImage;
    TextView tv_wpm;
    TextView tv_decoding;
    Switch sw_auto;
    MorseProcess morseservice;
    MorseUtils mu = new MorseUtils();
    private boolean isBound = false;
    int wpm = 10;
    /**
     * Takes speed updates sent with the action MORSETRANSLATOR.ACTION.WPM; a broadcast without a
     * "wpm" extra sets the display back to 10. It is registered only while the activity is
     * resumed.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            wpm = intent.getIntExtra("wpm", 10);
            tv_wpm.setText("WPM:" + wpm);
        }
    };
    /**
     * Until onServiceConnected runs, isBound is false and every method that reaches morseservice
     * skips it, so calls made right after onStart are dropped, not queued.
     */
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            MorseProcess.LocalBinder binder = (MorseProcess.LocalBinder) service;
            morseservice = binder.getService();
            isBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            isBound = false;
        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_m2_t__ligh2_text_x);
        mPreviewView = findViewById(R.id.camera);




        // Without the permission, the camera starts from onRequestPermissionsResult instead; the
        // rest of onCreate runs either way.
        if (allPermissionsGranted()) {
            startCamera();
        } else {
            ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS, REQUEST_CODE_PERMISSIONS);
        }

        btn_clipboard = findViewById(R.id.btn_copyclipboard);
        tv_wpm = findViewById(R.id.tv_wpm);
        sw_auto = findViewById(R.id.sw_auto);
        tv_wpm.setText("WPM:" + wpm);
        tv_decoding = findViewById(R.id.tv_decoding);
        LightSignalSV = findViewById(R.id.sv_signal);
        LightSignalSV.passhoder(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        btn_addThreshold = findViewById(R.id.btn_l2t_addthres);
        btn_addThreshold.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Steps the threshold by 0.01: 0.50 becomes 0.51, while a value above 0.99 is sent
                // back unchanged. When the service is not bound, getThreshold returns 0 and
                // setThreshold ignores the result, so the click has no effect.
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
            public void onClick(View v) {
                // Mirror of the increase: 0.50 becomes 0.49, and a value below 0.01 is left as it
                // is, so the threshold does not go negative.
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
            public void onClick(View v) {
                increaseWpm();
            }
        });
        btn_subtractDotband = findViewById(R.id.btn_l2t_subwidth);
        btn_subtractDotband.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                decreaseWpm();
            }
        });
        btn_clipboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs the full decode off the main thread and then opens DecodedText with the
                // result.
                new GetFullDecodeText().execute("");
            }
        });

        sw_auto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // setAuto applies the switch state, and hides or shows the tuning buttons, only
                // once the service is bound.
                setAuto(sw_auto.isChecked());
            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();
        Intent intent = new Intent(this, MorseProcess.class);
        // BIND_AUTO_CREATE creates the service if needed; the binder arrives later, in
        // onServiceConnected.
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
        // Each start hides the tuning buttons, so they reappear only when the switch is turned off
        // while the service is bound.
        hideController();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("MORSETRANSLATOR.ACTION.WPM");
        // Paired with unregisterReceiver in onPause, so the receiver is never registered twice.
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the bindService in onStart.
        unbindService(connection);
        // unbindService does not fire onServiceDisconnected, so the flag is cleared here to keep
        // later calls from reaching the service.
        isBound = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the analyzer executor from taking new frames; the camera use cases were bound to
        // this activity's lifecycle in bindPreview.
        executor.shutdown();
    }

    /**
     * Time in ms at which the last analysed frame finished; used to pace analysis.
     */
    long lastcheck = 0L;

    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);

        // The listener runs on the main thread once the provider future completes; an
        // ExecutionException or InterruptedException leaves the camera unbound and nothing is
        // shown.
        cameraProviderFuture.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    // Camera provider is now guaranteed to be available
                    ProcessCameraProvider cameraProvider = cameraProviderFuture.get();

                    bindPreview(cameraProvider);

                } catch (ExecutionException | InterruptedException e) {
                }
            }
        }, ContextCompat.getMainExecutor(this));
    }

    void bindPreview(@NonNull ProcessCameraProvider cameraProvider) {
        androidx.camera.core.Preview preview = new androidx.camera.core.Preview.Builder()
                .build();

        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                .build();
        // KEEP_ONLY_LATEST drops frames that arrive while analyze is still busy, including its
        // pacing sleep, so each call sees the newest frame.
        ImageAnalysis imageAnalysis = new ImageAnalysis.Builder().setTargetResolution(new Size(1280, 720))
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build();

                imageAnalysis.setAnalyzer(executor, new ImageAnalysis.Analyzer() {
                    @Override
                    public void analyze(ImageProxy image) {
                        try{


                        // For 1280x720, x = 640 and y = 360, so the rect is (635, 355, 645, 365).
                        int y = image.getHeight() >> 1;
                        int x = image.getWidth() >> 1;

                        // 10x10 sample area around the image centre
                        Rect rect = new Rect(x - 5, y - 5, x + 5, y + 5);
                        // The view gets the real frame size, which can differ from the 1280x720
                        // target; the buffer below holds one int per pixel, 921,600 for 1280x720.
                        LightSignalSV.mImageWidth = image.getWidth();
                        LightSignalSV.mImageHeight = image.getHeight();
                        image.setCropRect(rect);

                        LightSignalSV.mRGBData = new int[LightSignalSV.mImageWidth * LightSignalSV.mImageHeight];
                        // The timestamp is taken before the pacing sleep, so it reflects when the
                        // frame was handled rather than when the sleep ended.
                        LightSignalSV.prepareSignal(image, rect, System.currentTimeMillis());

                        // keep at least 20 ms between two analysed frames
                        long finaltime = 20 - (System.currentTimeMillis() - lastcheck);

                        // Example: if 8 ms passed since lastcheck, finaltime is 12 and the thread
                        // sleeps 12 ms; after 30 ms it is -10 and there is no sleep.
                        if (finaltime > 0) {
                            Thread.sleep(finaltime);
                        }
                        lastcheck = System.currentTimeMillis();
                        // Closing the frame lets CameraX deliver the next one; both catch blocks
                        // close it as well, so analysis does not stall after an error.
                        image.close();
                    } catch (InterruptedException e) {
                            e.printStackTrace();
                            image.close();
                        }catch (Exception e){
                       e.printStackTrace();
                       image.close();


                   }



                    }
                });
        ImageCapture.Builder builder = new ImageCapture.Builder();

        // HDR is enabled only when the back camera supports the extension; otherwise the capture
        // use case is built plain.
        HdrImageCaptureExtender hdrImageCaptureExtender = HdrImageCaptureExtender.create(builder);

        // Query if extension is available (optional).
        if (hdrImageCaptureExtender.isExtensionAvailable(cameraSelector)) {
            // Enable the extension if available.
            hdrImageCaptureExtender.enableExtension(cameraSelector);
        }

        final ImageCapture imageCapture = builder
                .setTargetRotation(getWindowManager().getDefaultDisplay().getRotation())
                .build();





        preview.setSurfaceProvider(mPreviewView.getSurfaceProvider());
        // Binding to this activity's lifecycle lets CameraX start and stop the camera along with
        // it, so no explicit release is needed.
        cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageAnalysis,imageCapture);
    }


    /**
     * Returns false at the first permission not granted; with only CAMERA in the list, this is a
     * single check.
     */
    private boolean allPermissionsGranted() {
        for (String permission : REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {

                Log.i(TAG, permission + " not grand");
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Re-checks the current permission state rather than reading grantResults; if the
        // permission is still missing, a toast is shown and the activity closes.
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            if (allPermissionsGranted()) {
                startCamera();
            } else {
                Toast.makeText(this, "Permissions not granted by the user.", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    /**
     * Forwards one sample with its time to the service; samples sent before the service binds are
     * lost.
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
     * The service returns the new speed, which is stored and shown; nothing changes while the
     * service is unbound.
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
     * setChecked with the switch's current value does not call the listener again, so calling this
     * from the switch listener does not loop. Auto mode hides the manual tuning buttons.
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
     * This getter and the ones below return null or 0 while unbound, so callers get those values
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
     * onPreExecute and onPostExecute run on the main thread and doInBackground on a worker thread;
     * if the service is unbound, DecodedText receives a null "text" extra.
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
}
