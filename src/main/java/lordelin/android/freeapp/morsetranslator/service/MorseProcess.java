/*
 * Decodes Morse code from a stream of timed signal samples inside a bindable Android service.
 * Callers push samples through addSignal, which appends each one to an unbounded history and to
 * two sliding windows. Every 100 ms mainTask rebuilds the dot/dash/space symbols from the short
 * window and queues the decoded text. Every second autodetect re-decodes the long window at each
 * speed from 1 to MAX_WPM, adopts the best-scoring speed and broadcasts any change. Speed is held
 * both as wpm and as dotband, the dot length of 1200 / wpm milliseconds, and the setters keep the
 * two in step.
 */
package lordelin.android.freeapp.morsetranslator.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;

import lordelin.android.freeapp.morsetranslator.MorseUtils;

public class MorseProcess extends Service {
    public MorseProcess() {
    }

    /**
     * Handed to every client in onBind so that it can reach this instance directly.
     */
    private         final IBinder           mBinder = new LocalBinder();
    /**
     * Each instance has its own timers, cancelled in onDestroy.
     */
    private         Timer                   timer   = new Timer();
    private         Timer                   timer2   = new Timer();

    // for decoding
    ArrayList<Character>    morse    = new ArrayList<Character>();
    ArrayList<Character>    text    = new ArrayList<Character>();
    /**
     * Only read and written through getResult and setResult; decoding never sets it.
     */
    String                  result  = "";           // result as characters from Morse
    /**
     * Fraction of the observed level range a sample must exceed to count as high: with min 0.1,
     * max 0.9 and 0.5, any level above 0.5 is high.
     */
    float                   threshold= 0.5f;             // 5:5
    /**
     * Set by addSignal and cleared by mainTask, so decoding is skipped while no samples arrive.
     */
    boolean                 isUpdate = true;
    /**
     * Enables the speed search in autodetect.
     */
    boolean                 isAuto = true;

    // for queue stack
    int                     queue_size = 1500;

    // for input value
    private float           maxSignal = 0;
    /**
     * Running level range used by mainTask: it only widens as samples arrive until refreshMinMax
     * recomputes it from the short window.
     */
    private float           minSignal = 1.0f;

    /**
     * Every sample ever added; only getDecodeForAll reads it.
     */
    CopyOnWriteArrayList<Signal>      signal  = new CopyOnWriteArrayList<Signal>(); // input signal array
    /**
     * Short window, trimmed to queue_size samples, that mainTask decodes.
     */
    public  CopyOnWriteArrayList<Signal>      queue_signal = new CopyOnWriteArrayList<Signal>();
    /**
     * Long window of up to ten times queue_size samples, used for speed detection.
     */
    public  CopyOnWriteArrayList<Signal>      long_queue_signal = new CopyOnWriteArrayList<Signal>();
    List<Character>         allMorse = new ArrayList<Character>();

    /**
     * Run state for mainTask, held across samples within one pass.
     */
    boolean                 isHigh = false;
    long                    countforHigh = 0;
    long                    countforLow = 0;
    long                    ts_hight;
    long                    ts_low;

    // for wpm setting
    public int              dotband = 120;                // calc from wpm default(10wpm)
    int                     wpm = 10;                      // default wpm
    int                     MAX_WPM = 20;

    /**
     * Decoded text of each mainTask pass, newest last, capped at queue_size entries.
     */
    ConcurrentLinkedDeque<String> decodedBlock  = new ConcurrentLinkedDeque<String>(); // decoded morse block
    LinkedList<String>        codedBlock    = new LinkedList<String>(); // codes block

    /**
     * Starts both timers as soon as the service is created, whether or not anyone binds.
     */
    public void onCreate() {
        super.onCreate();
        startService();
    }

    @Override
    public void onDestroy() {
        // Stops both timer threads so that no task runs on a destroyed service.
        timer.cancel();
        timer2.cancel();
        super.onDestroy();
    }

    private void startService() {
        // Decoding runs every 100 ms, starting at once; speed detection runs every second after a
        // one-second delay.
        timer.scheduleAtFixedRate(new mainTask(), 0, 100);
        timer2.scheduleAtFixedRate(new autodetect(), 1000, 1000);
    }

    /**
     * Decodes the short window on the timer thread and publishes the symbols and text.
     */
    private class mainTask extends TimerTask {
        public void run() {
            // Works only after addSignal has set isUpdate, and clears it before the snapshot, so it
            // runs at most once per batch of new samples and a sample added meanwhile sets it again.
            if (isUpdate) {
                isUpdate = false;
                // Works on a copy, so samples added during the pass do not shift the indexes.
                CopyOnWriteArrayList<Signal>      signal  = (CopyOnWriteArrayList<Signal>) queue_signal.clone();

                for (int i = 0; i < signal.size(); i++){
                    if (signal.get(i).signal > maxSignal) {
                        maxSignal = signal.get(i).signal;
                    }
                    if (signal.get(i).signal < minSignal) {
                        minSignal = signal.get(i).signal;
                    }
                }

                // The symbols are rebuilt from the whole window each run, starting low, into a new
                // list that replaces morse once it is complete.
                ArrayList<Character> morse = new ArrayList<Character>();
                isHigh = false;
                countforLow = 0;

                for (int i = 0; i < signal.size(); i++) {
                    if (signal.get(i).signal - minSignal > threshold * (maxSignal - minSignal)) {
                        if (!isHigh) {
                            // A high run starts, so the low run that preceded it is classed as a
                            // gap.
                            ts_hight = signal.get(i).timestamp;
                            morse = processLowSignals(morse, countforLow, dotband);
                        }
                        isHigh = true;
                    } else {
                        if (isHigh) {
                            // A high run ends, so its length is classed as a dot or dash.
                            ts_low = signal.get(i).timestamp;
                            morse = processHighSignals(morse, countforHigh, dotband);
                        }
                        isHigh = false;
                    }

                    // The counts are updated after the edge check, so the length handed over at an
                    // edge ends at the run's last sample; a one-sample run has length 0 and adds
                    // nothing, and a run still open at the end of the window adds no symbol.
                    if (isHigh) {
                        countforHigh = signal.get(i).timestamp - ts_hight;
                        countforLow = 0;
                    } else {
                        countforHigh = 0;
                        countforLow =  signal.get(i).timestamp - ts_low;
                    }
                }

                // Replaces the list read by getRecentCode only once it is complete.
                MorseProcess.this.morse = morse;
                MorseUtils mu = new MorseUtils();
                if (morse.size() > 0) {
                    String decoded = mu.morse2text(morse);
                    decodedBlock.addLast(decoded);
                    // Drops the oldest decoded text so the deque holds at most queue_size entries.
                    if (decodedBlock.size() > queue_size) {
                        decodedBlock.removeFirst();
                    }
                }
            }
        }
    }

    /**
     * Picks the speed that decodes the long window best and applies it through setWpm.
     */
    private class autodetect extends TimerTask {
        public void run() {
            if (isAuto) {
                int dotband;
                int wpm_bestfit = wpm;
                float maxEvaluate = 0.0f;
                float max = 0;
                // The range is local to this pass and starts from 9999 and 0, unlike the running
                // fields.
                float min = 9999;

                CopyOnWriteArrayList<Signal> signal = (CopyOnWriteArrayList<Signal>) long_queue_signal.clone();

                for (int i = 0; i < signal.size(); i++) {
                    if (signal.get(i).signal > max) {
                        max = signal.get(i).signal;
                    }
                    if (signal.get(i).signal < min) {
                        min = signal.get(i).signal;
                    }
                }

                // try each wpm and keep the one whose decoded morse evaluates best
                for (int i_wpm = 1; i_wpm <= MAX_WPM; i_wpm++) {
                    // Dot length for the speed tried: 1 wpm gives 1200, 10 gives 120, 20 gives 60.
                    dotband = 60000 / (50 * i_wpm);

                    ArrayList<Character> morse = new ArrayList<Character>();
                    MorseUtils mu = new MorseUtils();
                    long countforHigh = 0;
                    long countforLow = 0;
                    long ts_hight = 0;
                    long ts_low = 0;
                    boolean isHigh = false;

                    for (int i = 0; i < signal.size(); i++) {
                        // Uses a fixed half-range threshold rather than the threshold field.
                        if (signal.get(i).signal - min > 0.5f * (max - min)) {
                            if (!isHigh) {
                                ts_hight = signal.get(i).timestamp;
                                morse = processLowSignals(morse, countforLow, dotband);
                            }
                            isHigh = true;
                        } else {
                            if (isHigh) {
                                ts_low = signal.get(i).timestamp;
                                morse = processHighSignals(morse, countforHigh, dotband);
                            }
                            isHigh = false;
                        }

                        if (isHigh) {
                            countforHigh = signal.get(i).timestamp - ts_hight;
                            countforLow = 0;
                        } else {
                            countforHigh = 0;
                            countforLow = signal.get(i).timestamp - ts_low;
                        }
                    }

                    // Only a score above zero can win, and ties keep the lower speed; if nothing
                    // decodes, the current wpm stays.
                    if (morse.size() > 0) {
                        float evaluate = mu.evalmorse(morse);
                        if (evaluate > maxEvaluate) {
                            maxEvaluate = evaluate;
                            wpm_bestfit = i_wpm;
                        }
                    }
                }

            // Announces a speed change with action MORSETRANSLATOR.ACTION.WPM and the new speed in
            // extra "wpm".
            if (wpm != wpm_bestfit) {
                Intent i = new Intent();
                i.setAction("MORSETRANSLATOR.ACTION.WPM");
                i.putExtra("wpm", wpm_bestfit);
                sendBroadcast(i);
            }
                setWpm(wpm_bestfit);
            }
        }
    }

    public float getThreshold() {
        return threshold;
    }

    public void setThreshold(float threshold) {
        this.threshold = threshold;
    }

    public boolean isAuto() {
        return isAuto;
    }

    public void setAuto(boolean isAuto) {
        this.isAuto = isAuto;
    }

    public String getResult() {
        return result;
    }

    /**
     * Rebuilds the running range from the short window only, so old extremes stop stretching the
     * threshold; on an empty window it is left at 9999 and 0.
     */
    public void refreshMinMax() {
        minSignal = 9999;
        maxSignal = 0;

        CopyOnWriteArrayList<Signal>      signal  = (CopyOnWriteArrayList<Signal>) queue_signal.clone();
        for (int i = 0; i < signal.size(); i++) {
            if (signal.get(i).signal > maxSignal) {
                maxSignal = signal.get(i).signal;
            }
            if (signal.get(i).signal < minSignal) {
                minSignal = signal.get(i).signal;
            }
        }
    }

    public void setResult(String result) {
        this.result = result;
    }

    /**
     * Text from the latest mainTask pass, or null before any pass has produced symbols.
     */
    public String getRecentDecode() {
        if (decodedBlock.size() > 0) {
            return decodedBlock.getLast();
        }
        return null;
    }

    public String getRecentCode() {
        String coded = "";
        // The timer thread replaces morse with a complete list. Any exception here returns the
        // characters gathered so far.
        try {
            for (int i = 0; i < morse.size(); i++) {
                coded += String.valueOf(morse.get(i));
            }
        } catch (Exception e) {
        }
        return coded;
    }


    /**
     * Decodes the whole history at the current wpm with a fixed half-range threshold and returns
     * the text, or null when no symbol results.
     */
    public String getDecodeForAll() {
        long            countforHigh = 0;
        long            countforLow = 0;
        long            ts_hight = 0;
        long            ts_low = 0;
        ArrayList<Character> morse = new ArrayList<Character>();
        MorseUtils      mu = new MorseUtils();

        CopyOnWriteArrayList<Signal>      signal  = (CopyOnWriteArrayList<Signal>) this.signal.clone();
        boolean         isHigh = false;

        // Widens the shared running range that mainTask uses too.
        for (int i = 0; i < signal.size(); i++){
            if (signal.get(i).signal > maxSignal) {
                maxSignal = signal.get(i).signal;
            }
            if (signal.get(i).signal < minSignal) {
                minSignal = signal.get(i).signal;
            }
        }

        int dotband = 60000 / (50 * wpm);

        for (int i = 0; i < signal.size(); i++) {
            if (signal.get(i).signal - minSignal > 0.5f * (maxSignal - minSignal)) {
                if (!isHigh) {
                    ts_hight = signal.get(i).timestamp;
                    morse = processLowSignals(morse, countforLow, dotband);
                }
                isHigh = true;
            } else {
                if (isHigh) {
                    ts_low = signal.get(i).timestamp;
                    morse = processHighSignals(morse, countforHigh, dotband);
                }
                isHigh = false;
            }

            if (isHigh) {
                countforHigh = signal.get(i).timestamp - ts_hight;
                countforLow = 0;
            } else {
                countforHigh = 0;
                countforLow = signal.get(i).timestamp - ts_low;
            }
        }

        if (morse.size() > 0) {
            return mu.morse2text(morse);
        }
        return null;
    }

    public int getQueue_size() {
        return queue_size;
    }

    public float getMaxSignal() {
        return maxSignal;
    }

    public float getMinSignal() {
        return minSignal;
    }

    public void setQueue_size(int queue_size) {
        this.queue_size = queue_size;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    public int getDotband() {
        return dotband;
    }

    public void setDotband(int dotband) {
        this.dotband = dotband;
    }

    public int getWpm() {
        return wpm;
    }

    /**
     * wpm must be non-zero because it is the divisor; 12 wpm gives a dotband of 60000 / 600 = 100.
     */
    public void setWpm(int wpm) {
        this.dotband = (60000 / (wpm * 50));
        this.wpm = wpm;
    }

    /**
     * Capped at MAX_WPM, and dotband is recomputed even when the cap holds wpm unchanged.
     */
    public int increaseWpm () {
        if (wpm < MAX_WPM) {
            wpm += 1;
        }
        this.dotband = 60000 / (50 * wpm);
        return wpm;
    }

    /**
     * Floored at 1, which keeps the dotband division from reaching zero.
     */
    public int decreaseWpm () {
        if (wpm > 1) {
            wpm -= 1;
        }
        this.dotband = 60000 / (50 * wpm);
        return wpm;
    }

    /**
     * Adds one sample to all three lists and flags mainTask to decode again; calls should come in
     * time order, since run lengths are timestamp differences.
     */
    public void addSignal (float value, long current_time) {
        isUpdate = true;
        Signal signal_obj = new Signal(current_time, value);

        signal.add(signal_obj);
        queue_signal.add(signal_obj);
        long_queue_signal.add(signal_obj);

        // Removes one sample per call, so each window stays at its cap once reached.
        if (queue_signal.size() > queue_size) {
            queue_signal.remove(0);
        }

        if (long_queue_signal.size() > queue_size * 10) {
            long_queue_signal.remove(0);
        }
    }

    /**
     * Appends '.' or '-' for a high run of signal_length, scored in units of dotband; a length of
     * 0 appends nothing. At dotband 120, 100 gives factor 0.83 and a dot, 300 gives 2.5 and a
     * dash.
     */
    private ArrayList<Character> processHighSignals(ArrayList<Character> morse, long signal_length, int dotband) {
        float dot_possible = 0f;
        float dash_possible = 0f;

        if (signal_length > 0) {
            float signal_factor = ((float) signal_length) / (float) dotband;

            if (signal_factor < 1) {                    //      0<x<1 - DOT
                dot_possible = signal_factor;
                dash_possible = 0;
            } else if (1 <= signal_factor && signal_factor < 2) {      //      1<x<2 - DOT
                // In this band dash rises from 0 and dot falls from 1; they cross at factor 5/3,
                // so 1.5 is a dot and 1.9 a dash.
                dash_possible = 0.5f * signal_factor - 1 + 0.5f;     // straight
                dot_possible = -1f * signal_factor + 1f + 1f;       // straight reverse
            } else if (2 <= signal_factor && signal_factor < 3) {      //      2<x<3 - DASH
                dash_possible = 0.5f * signal_factor - 1f + 0.5f;         // straight
                dot_possible = 0f;
            } else if (3 <= signal_factor && signal_factor < 5) {
                dash_possible = -0.5f * signal_factor + 1.5f + 1f;         // straight
                dot_possible = 0;
            }

            if (dot_possible > dash_possible) {
                morse.add('.');
            } else {
                morse.add('-');
            }
        }
        return morse;
    }

    /**
     * Appends nothing, a character gap ' ', or a word gap " / " for a low run of signal_length in
     * dotband units; a length of 0 appends nothing. At dotband 120, 300 gives factor 2.5 and ' ',
     * 700 gives 5.83 and " / ".
     */
    private ArrayList<Character> processLowSignals(ArrayList<Character> morse, long signal_length, int dotband) {

        float space_char_possible = 0f;
        float space_word_possible = 0f;
        float space_symbol_possible = 0f;

        if (signal_length > 0) {
            float signal_factor = ((float) (signal_length)) / (float) dotband;

            if (signal_factor < 1) {
                // ignore
            } else if (1 <= signal_factor && signal_factor < 2) {      // 1<t<2 - SINGLE inside
                // This score is negative, so gaps under two dots match neither branch below and
                // add nothing, like the gaps between the marks of a letter.
                space_symbol_possible = (float) (-0.5 * signal_factor - 1.5);
            } else if (2 <= signal_factor && signal_factor < 3) {      // 2<t<3 - CHAR
                space_char_possible = signal_factor - 2f;
                space_symbol_possible = (float) (-0.5 * signal_factor - 1.5);
            } else if (3 <= signal_factor && signal_factor < 4) {      // 3<t<4 - CHAR
                space_char_possible = (float) (-0.5 * signal_factor + 2.5);
            } else if (4 <= signal_factor && signal_factor < 5) {      // 4<t<5 - CHAR or WORD
                // Between factors 4 and 5 the word score rises past the falling char score near
                // 4.6, where the gap becomes a word gap.
                space_word_possible = (float) (0.333 * signal_factor - 1.333);
                space_char_possible = (float) (-0.5 * signal_factor + 2.5);
            } else if (5 <= signal_factor && signal_factor < 7) {      // 5<t<7 - WORD
                space_word_possible = (float) (0.333 * signal_factor - 1.333);
            } else {                                                    // 7<t - WORD
                space_word_possible = 1f;
            }

            // Strict comparisons mean a tie adds nothing, as at factor exactly 2, where every
            // score is 0.
            if (space_char_possible > space_symbol_possible && space_char_possible > space_word_possible) {
                morse.add(' ');
            }

            if (space_word_possible > space_symbol_possible && space_word_possible > space_char_possible) {
                morse.add(' ');
                morse.add('/');
                morse.add(' ');
            }
        }
        return morse;
    }

    /**
     * Gives bound clients the running service instance so that they can call its public methods.
     */
    public class LocalBinder extends Binder {
        public MorseProcess getService() {
            return MorseProcess.this;
        }
    }
}
