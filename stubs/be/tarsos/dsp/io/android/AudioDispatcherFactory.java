/*
 * Stand-in for TarsosDSP's Android module (be.tarsos.dsp.io.android), which no registry serves: it
 * reads 16-bit mono PCM from the microphone through android.media.AudioRecord and hands it on to
 * TarsosDSP's own AudioDispatcher. Only the member that the app calls is here.
 */
package be.tarsos.dsp.io.android;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.InputStream;

import be.tarsos.dsp.AudioDispatcher;
import be.tarsos.dsp.io.TarsosDSPAudioFormat;
import be.tarsos.dsp.io.UniversalAudioInputStream;

public class AudioDispatcherFactory {

    public static AudioDispatcher fromDefaultMicrophone(int sampleRate, int audioBufferSize, int bufferOverlap) {
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(minBufferSize, audioBufferSize * 2));
        record.startRecording();
        InputStream microphone = new InputStream() {
            @Override
            public int read() {
                byte[] one = new byte[1];
                return read(one, 0, 1) == 1 ? one[0] & 0xff : -1;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) {
                // AudioRecord answers a stopped or released recording with an error code: the end.
                int read = record.read(buffer, offset, length);
                return read > 0 ? read : -1;
            }

            @Override
            public void close() {
                record.stop();
                record.release();
            }
        };
        // Signed little-endian 16-bit PCM, as AudioRecord gives it.
        TarsosDSPAudioFormat format = new TarsosDSPAudioFormat(sampleRate, 16, 1, true, false);
        return new AudioDispatcher(new UniversalAudioInputStream(microphone, format), audioBufferSize, bufferOverlap);
    }
}
