/*
 * Records the microphone through MediaRecorder into an app-private file only so that the peak
 * input level can be polled. start sets up and starts recording once, getAmplitude turns each peak
 * reading into a scaled level, and getAmplitudeEMA smooths those levels. stop releases the
 * recorder, after which readings are 0 until start runs again.
 */
package lordelin.android.freeapp.morsetranslator;

import android.content.Context;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

public class SoundMeter {
    String TAG = "MorseTool:SoundMeter";
    private MediaRecorder mRecorder = null;
    /**
     * Weight given to the newest reading in the moving average; 0.4 stays on the previous average.
     */
    private static final double EMA_FILTER = 0.6;
    private double mEMA = 0.0;
    double lastAmplitude = 0;
    LinkedList<Double> lastAmplitudes = new LinkedList<>();
    private Context context;

    public SoundMeter(Context context){
        this.context = context;
    }

    public void start() {
        // While a recorder exists, start does nothing, so repeated calls do not open a second one.
        if (mRecorder == null) {
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            File path = context.getFilesDir();
            File outputFile = new File(path, "temp");
            mRecorder.setOutputFile(outputFile.getPath());
            try {
                mRecorder.prepare();
                // Blocks the calling thread for one second between prepare and start.
                Thread.sleep(1000);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                Log.e(TAG, e.toString());
                // An unprepared recorder cannot start, so it is released and the level stays 0.
                mRecorder.release();
                mRecorder = null;
                return;
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, e.toString());
                mRecorder.release();
                mRecorder = null;
                return;
            } catch (InterruptedException e) {
                e.printStackTrace();
                Log.e(TAG, e.toString());
            }
            mRecorder.start();
            // The average restarts from zero for each new recording.
            mEMA = 0.0;

            for (int i = 0; i < 4; i++){
                lastAmplitudes.addFirst(0.5);
            }
        }
    }

    public void stop() {
        if (mRecorder != null) {
            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;
        }
    }

    public double getAmplitude() {
        if (mRecorder != null)
        {
            // getMaxAmplitude reports the peak since the previous call, and dividing by 2700 maps
            // a peak of 1350 to 0.5; louder input gives values above 1.
            double maxSignal = 2700;
            double currentAmplitude = mRecorder.getMaxAmplitude() / maxSignal;
            if (currentAmplitude > 0)
                lastAmplitude = currentAmplitude;
            // A zero peak repeats the last non-zero level, so a poll with no new reading does not
            // drop the trace to silence.
            if (currentAmplitude == 0)
                currentAmplitude = lastAmplitude;
            return currentAmplitude;
        }
        else
            return 0;

    }

    public double getAmplitudeEMA() {
        double amp = getAmplitude();
        // Starting from 0 with two readings of 0.5, the average becomes 0.3 and then 0.6 * 0.5 +
        // 0.4 * 0.3 = 0.42.
        mEMA = EMA_FILTER * amp + (1.0 - EMA_FILTER) * mEMA;
        return mEMA;
    }
}
