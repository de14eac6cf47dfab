/*
 * Turns typed text into Morse and then into on/off durations at the saved words-per-minute, and
 * plays them on the camera torch. The convert button toggles between starting and stopping
 * playback, which runs as a self-reposting runnable on the main handler. The runnable and the
 * click handler share count and isRunning. The camera is opened in onResume or right after
 * permission is granted, and released in onPause. Each step reattaches the preview surface before
 * changing the torch.
 */
package lordelin.android.freeapp.morsetranslator;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.util.ArrayList;

public class T2M_Text2Flash extends AppCompatActivity{
    private static final String TAG = "MorseTool:T2Flash";
    Button btn_convert;
    EditText ed_plaintext;
    ArrayList<Integer> timmings;
    CheckBox ch_repeat;
    SurfaceView preview;
    Camera cam;
    SurfaceHolder mHolder;
    boolean repeat;
    EditText tv_display;
    /**
     * The runnable does nothing while this is false, so clearing it stops playback even if a step
     * is still posted.
     */
    boolean isRunning = false;
    /**
     * Index of the next duration; even indices turn the torch on and odd ones turn it off.
     */
    int count = 0;
    int wpm = 10;

    private static final int REQUEST_CAMERA = 1;
    private Handler mHandler = new Handler();
    private boolean hasPermission = false;

    /**
     * Each step sets the torch for timmings[count], then sleeps that long on the main thread, so
     * durations [200, 200, 600] give 200 ms on, 200 ms off, then 600 ms on.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                // An IOException here is only printed, and the step goes on to change the torch.
                cam.setPreviewDisplay(mHolder);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (isRunning) {
                Log.i(TAG, "timming size:" + timmings.size());

                if (count < timmings.size()) {
                    if (count % 2 == 0) turnOnFlash(cam);
                    else turnOffFlash(cam);
                    try {
                        Thread.sleep(timmings.get(count));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    count++;
                    mHandler.post(runnable);
                } else if (repeat && isRunning) {
                    count = 0;
                    turnOffFlash(cam);
                    // A repeated message restarts 5 seconds after the previous one ends.
                    mHandler.postDelayed(runnable, 5000);
                } else {
                    turnOffFlash(cam);
                    isRunning = false;
                    // Resetting count makes the next click start from the first duration.
                    count = 0;
                    mHandler.removeCallbacks(runnable);
                    btn_convert.setText("Convert to Flash signals");
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.t2_m__text2_flash);
        btn_convert = findViewById(R.id.btn_t2m_flash);
        ed_plaintext = findViewById(R.id.ed_t2m_flash);
        // Must be set before the permission request below, because its Snackbar is anchored on
        // this view.
        mLayout = findViewById(R.id.root);
        MorseUtils mu = new MorseUtils();
        preview = findViewById(R.id.sfv_cam);
        ch_repeat = findViewById(R.id.cb_flash_repeat);
        tv_display = findViewById(R.id.tv_t2m_flash_currentchar);
        // Read once here, so a changed speed takes effect only when the activity is next created.
        wpm = LoadPreUserConfig(this);

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        btn_convert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            String plaintext = ed_plaintext.getText().toString();
            // Empty input is ignored, and so is a click while no camera is open.
            if (plaintext!= "" && plaintext != null && plaintext.length()>0 && cam != null) {
                // The same button starts playback when idle and stops it when running.
                if (!isRunning) {
                    String textmorse = mu.text2morsePro(plaintext);
                    timmings = mu.morse2timings(textmorse, wpm);
                    tv_display.setText(textmorse);
                    if (ch_repeat.isChecked()) {
                        repeat = true;
                    } else repeat = false;
                    isRunning = true;
                    // The first step runs 100 ms after the click.
                    mHandler.postDelayed(runnable, 100);
                    btn_convert.setText("Stop broadcasting");
                } else {
                    // Cancelling the pending step and switching the torch off returns to the idle
                    // state that the next click expects.
                    mHandler.removeCallbacks(runnable);
                    turnOffFlash(cam);
                    isRunning = false;
                    count = 0;
                    btn_convert.setText("Convert to Flash signals");
                }
            }

            }
        });

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            requestCameraPermission();
            hasPermission = false;
        } else {
            hasPermission = true;
        }
    }

    public int LoadPreUserConfig(Context context){
        // T2M_Text2Screen reads the same file and key, and wpm defaults to 10.
        SharedPreferences sharedPreferences = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
        return sharedPreferences.getInt("wpm", 10);
    }

    /**
     * Torch mode keeps the LED lit until turnOffFlash sets it off; cam must be open, or reading
     * its parameters fails.
     */
    private void turnOnFlash(Camera cam) {
        Camera.Parameters params;
        params =cam.getParameters();
        params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        cam.setParameters(params);
    }

    private void turnOffFlash(Camera cam) {
        Camera.Parameters params;
        params =cam.getParameters();
        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        cam.setParameters(params);
    }

    @Override
    public void onResume(){
        super.onResume();
        // The camera is opened here and released in onPause, so every resume opens a fresh
        // instance, unless a granted permission has just opened it.
        mHolder = preview.getHolder();
        if (hasPermission && cam == null) {
            cam = Camera.open();
            cam.startPreview();
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        // The camera is only ever opened once permission is held, so the release is gated on the
        // same flag.
        if (hasPermission) {
            cam.release();
            cam = null;
        }
        mHandler.removeCallbacks(runnable);

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Root view used as the anchor for the permission Snackbars.
     */
    View mLayout;

    private void requestCameraPermission() {
        // Permission has not been granted and must be requested.
        Log.i("Morse Tools", "Write external storage permission has " +
                "NOT been granted. Requesting permission.");
        // True when the user has denied the permission before, so a Snackbar explains why before
        // asking again.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            // Display a SnackBar with a button to request the missing permission.
            Snackbar.make(mLayout, "Camera permission is needed to get Morse code signal",
                    Snackbar.LENGTH_INDEFINITE).setAction(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Request the permission
                    ActivityCompat.requestPermissions(T2M_Text2Flash.this,
                            new String[]{Manifest.permission.CAMERA},
                            REQUEST_CAMERA);
                }
            }).show();

        } else {
            // Request the permission. The result will be received in onRequestPermissionResult().
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Only this activity's camera request is handled here; other codes go to the superclass.
        if (requestCode == REQUEST_CAMERA) {
            // Received permission result for camera permission.
            // Check if the only required permission has been granted
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Camera permission has been granted, preview can be displayed
                Snackbar.make(mLayout, R.string.permision_available_camera,
                        Snackbar.LENGTH_SHORT)
                        .show();
                hasPermission = true;
                // onResume has already run without permission, so the camera is opened here, and
                // the onResume that follows keeps it.
                cam = Camera.open();
                cam.startPreview();

            } else {
                // Without permission cam stays null, and the convert button ignores clicks.
                Snackbar.make(mLayout, R.string.permissions_not_granted,
                        Snackbar.LENGTH_SHORT)
                        .show();
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
