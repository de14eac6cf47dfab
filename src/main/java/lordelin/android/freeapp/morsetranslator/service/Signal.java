/*
 * One input sample: a signal level and its timestamp, which MorseProcess measures in dotband
 * units.
 */
package lordelin.android.freeapp.morsetranslator.service;

public class Signal {
    public long  timestamp;
    public float signal;

    // constructors
    public Signal() {
    }

    public Signal(long timestamp, float signal) {
        this.timestamp = timestamp;
        this.signal = signal;
    }
}
