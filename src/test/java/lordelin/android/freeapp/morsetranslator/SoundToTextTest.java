/*
 * Tests the microphone decoder screen with two fakes. A MediaRecorder shadow reports a peak
 * amplitude that follows Host's keyed SOS, and an AudioRecord source gives a sine while the key is
 * on, for the frequency mode that runs through a TarsosDSP dispatcher. Tests cover decoding and
 * drawing, the permission request then grant, a busy microphone, frequency choice and its bounds,
 * and the WPM and threshold controls. tearDown clears the static busy flag, the audio source and
 * the AsyncTask override so nothing carries over.
 */
package lordelin.android.freeapp.morsetranslator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import be.tarsos.dsp.AudioDispatcher;
import lordelin.android.freeapp.morsetranslator.service.MorseProcess;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoundToTextTest.KeyedMicrophone.class)
public class SoundToTextTest {

    /** The microphone's peak level: loud while the keyed tone is on, room noise otherwise. */
    @Implements(MediaRecorder.class)
    public static class KeyedMicrophone extends ShadowMediaRecorder {
        /**
         * Static so that a test can set it before the screen prepares the recorder. tearDown
         * resets it.
         */
        static boolean busy;

        @Implementation
        protected void prepare() {
            // Throwing from prepare stands for a recorder that cannot start, and the
            // busy-microphone test expects the level to stay at 0.
            if (busy) {
                throw new IllegalStateException("another app holds the microphone");
            }
            super.prepare();
        }

        @Implementation
        protected int getMaxAmplitude() {
            // The tests read the idle level as 100/2700 and the peak as 1.0, which fits a level of
            // amplitude over 2700.
            return Host.keyOn() ? 2700 : 100;
        }
    }

    /** 16-bit PCM at 22050 Hz from the microphone: a sine of the given frequency while the key is on. */
    private static ShadowAudioRecord.AudioRecordSource keyedTone(final double hertz) {
        return new ShadowAudioRecord.AudioRecordSource() {
            // The sample counter lives across reads, so the sine's phase carries on from one
            // buffer to the next.
            long sample;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                try {
                    // The 5 ms sleep paces reads so the reader thread does not spin. An interrupt
                    // returns 0 bytes.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return 0;
                }
                // i + 1 < size skips a trailing odd byte. Each 16-bit sample is written
                // little-endian, low byte first, at an amplitude of 10000 with a sample rate of
                // 22050 Hz.
                for (int i = 0; i + 1 < size; i += 2, sample++) {
                    short level = Host.keyOn() ? (short) (10000 * Math.sin(2 * Math.PI * hertz * sample / 22050)) : 0;
                    data[offset + i] = (byte) level;
                    data[offset + i + 1] = (byte) (level >> 8);
                }
                return size;
            }
        };
    }

    private MorseProcess service;
    private ActivityController<M2T_Sound2Text> controller;

    /**
     * Permission is granted and the service bound before setup, so the screen starts listening at
     * once. The idle runs its posted start-up work.
     */
    private M2T_Sound2Text listen() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        service = Host.bindMorseProcess();
        controller = Robolectric.buildActivity(M2T_Sound2Text.class).setup();
        Host.idle();
        return controller.get();
    }

    /**
     * The key starts 300 ms out, the looper runs for all of SOS plus its silence, and the last 300
     * ms leave time for decoding to finish.
     */
    private void keySos() throws InterruptedException {
        Host.keySosNow();
        Host.runFor(Host.sosMillis());
        Thread.sleep(300);
    }

    @After
    public void tearDown() {
        KeyedMicrophone.busy = false;
        ShadowAudioRecord.clearSource();
        ShadowPausedAsyncTask.reset();
    }

    @Test
    public void loudnessKeyedAsMorseIsDecodedAndDrawn() throws Exception {
        M2T_Sound2Text screen = listen();
        keySos();
        Host.assertHeardSos(service);

        SignalSufaceView trace = screen.findViewById(R.id.SurfaceView01);
        assertEquals(service.getRecentDecode(), screen.getRecentDecode());
        assertEquals(service.getMaxSignal(), 1.0f, 0.001f);
        trace.layout(0, 0, 320, 200);
        trace.draw(new Canvas(Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void withoutRecordPermissionItAsksAndAGrantStartsListening() throws Exception {
        service = Host.bindMorseProcess();
        M2T_Sound2Text screen = Robolectric.buildActivity(M2T_Sound2Text.class).setup().get();
        Host.idle();
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        Host.runFor(100);
        SignalSufaceView trace = screen.findViewById(R.id.SurfaceView01);
        // Before any grant nothing is recorded, so the newest trace sample is 0.
        assertEquals(0f, trace.queue_signal.getLast().signal, 0f);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A grant result of 0 is PackageManager.PERMISSION_GRANTED. After it, the recorder's idle
        // 100 shows up as 100/2700.
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{0});
        Host.runFor(100);
        assertEquals(100 / 2700f, trace.queue_signal.getLast().signal, 0.0001f);
    }

    @Test
    public void aBusyMicrophoneLeavesTheLevelAtZero() throws Exception {
        KeyedMicrophone.busy = true;
        M2T_Sound2Text screen = listen();
        Host.runFor(100);
        SignalSufaceView trace = screen.findViewById(R.id.SurfaceView01);
        assertEquals(0f, trace.queue_signal.getLast().signal, 0f);
        controller.pause().stop();
    }

    @Test
    public void oneFrequencyIsHeardAndOthersAreNot() throws Exception {
        M2T_Sound2Text screen = listen();
        CheckBox frequency = screen.findViewById(R.id.ch_frequency);
        SeekBar bar = screen.findViewById(R.id.sk_frequency);
        frequency.performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pn_frequency).getVisibility());
        assertEquals(1000, bar.getProgress());
        // The 1000 Hz slider maps to a point of (int)(1000 / 2.692) = (int)371.47 = 371.
        assertEquals(371, screen.point);
        AudioDispatcher listening = screen.dispatcher;
        controller.pause().resume();
        // A pause and resume must keep the same dispatcher, not start a second one.
        assertSame("a resume keeps the one dispatcher listening", listening, screen.dispatcher);

        for (int i = 0; i < 10; i++) {
            screen.findViewById(R.id.btn_addfrequency).performClick();
        }
        // Each click adds 1 Hz: 1000 + 10 = 1010, and the point becomes (int)375.18 = 375.
        assertEquals(1010, bar.getProgress());
        assertEquals((int) (1010 / 2.692), screen.point);
        screen.findViewById(R.id.btn_subfrequency).performClick();
        assertEquals((int) (1009 / 2.692), screen.point);
        bar.setProgress(3000);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals((int) (3000 / 2.692), screen.point);
        assertEquals("Set frequency to 3000", frequency.getText().toString());
        bar.setProgress(0);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        for (int i = 0; i < 3; i++) {
            screen.findViewById(R.id.btn_subfrequency).performClick();
        }
        // From the slider's 0, three more steps down leave the point at 0 rather than below it.
        assertEquals("the frequency stops at the slider's 0 Hz", 0, screen.point);
        bar.setProgress(1000);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(371, screen.point);

        // A tone at the chosen 1000 Hz is keyed, so its marks must decode as SOS.
        ShadowAudioRecord.setSource(keyedTone(1000));
        keySos();
        String heard = service.getDecodeForAll();
        assertTrue(heard, heard.contains("SOS"));

        ShadowAudioRecord.setSource(keyedTone(3000));
        keySos();
        // A 3000 Hz tone must leave the full decode exactly as it was after the 1000 Hz run.
        assertEquals("a tone far from the chosen frequency makes no marks", heard, service.getDecodeForAll());

        frequency.performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.pn_frequency).getVisibility());
        // Unchecking hides the panel, stops the dispatcher and returns to the recorder's loudness
        // level.
        assertTrue(screen.dispatcher.isStopped());
        Host.runFor(100);
        SignalSufaceView trace = screen.findViewById(R.id.SurfaceView01);
        assertEquals("back to loudness", 100 / 2700f, trace.queue_signal.getLast().signal, 0.0001f);
    }

    @Test
    public void decoderControlsChangeTheServiceAndCopyDecodesAll() throws Exception {
        M2T_Sound2Text screen = listen();
        Button wpmUp = screen.findViewById(R.id.btn_addBand), wpmDown = screen.findViewById(R.id.btn_subtractBand);
        Button thresholdUp = screen.findViewById(R.id.btn_addThreshold);
        Button thresholdDown = screen.findViewById(R.id.btn_subtractThreshold);
        TextView wpm = screen.findViewById(R.id.tv_wpm);
        // While Auto is on, the manual WPM buttons are hidden and the label starts at "WPM:10".
        assertEquals(View.INVISIBLE, wpmUp.getVisibility());
        assertEquals("WPM:10", wpm.getText().toString());

        keySos();
        Host.idle();
        assertTrue(service.isAuto());
        assertEquals("the label follows the service's broadcast", "WPM:" + service.getWpm(), wpm.getText().toString());

        ((Switch) screen.findViewById(R.id.sw_auto)).performClick();
        assertTrue(!service.isAuto() && wpmUp.getVisibility() == View.VISIBLE);
        service.setWpm(10);
        wpmUp.performClick();
        assertEquals(11, service.getWpm());
        assertEquals("WPM:11", wpm.getText().toString());
        for (int i = 0; i < 30; i++) {
            wpmUp.performClick();
        }
        // Thirty clicks up stop at 20 WPM, and thirty down stop at 1.
        assertEquals(20, service.getWpm());
        for (int i = 0; i < 30; i++) {
            wpmDown.performClick();
        }
        assertEquals("WPM:1", wpm.getText().toString());
        thresholdUp.performClick();
        // Threshold steps are 0.01: 0.50 up to 0.51, then two down to 0.49.
        assertEquals(0.51f, service.getThreshold(), 0.0001f);
        thresholdDown.performClick();
        thresholdDown.performClick();
        assertEquals(0.49f, service.getThreshold(), 0.0001f);

        SignalSufaceView trace = screen.findViewById(R.id.SurfaceView01);
        screen.findViewById(R.id.btn_refresh).performClick();
        // Refresh empties the trace. The service's minimum then reads as the idle level, 100/2700.
        assertEquals(0, trace.queue_signal.size());
        assertEquals(100 / 2700f, service.getMinSignal(), 0.0001f);

        Intent decoded = Host.copyDecodesAll(screen, service);
        assertEquals(DecodedText.class.getName(), decoded.getComponent().getClassName());
        assertTrue(decoded.getStringExtra("text").contains("SOS"));
    }
}
