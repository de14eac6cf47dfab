package lordelin.android.freeapp.morsetranslator;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.List;
import java.util.function.Consumer;

import lordelin.android.freeapp.morsetranslator.service.MorseProcess;

/** The phone's part in the tests: the bound service, the main looper, and a light or tone keyed as Morse. */
final class Host {
    static final List<Integer> SOS_AT_10_WPM = new MorseUtils().morse2timings("... --- ...", 10);
    /** The timings keyed: SOS at 10 WPM unless a test keys another. */
    static List<Integer> keyed = SOS_AT_10_WPM;
    static long keyedFrom = Long.MAX_VALUE;

    private Host() {
    }

    /** Android creates the service that a screen binds; Robolectric leaves that to the test. */
    static MorseProcess bindMorseProcess() {
        Application app = RuntimeEnvironment.getApplication();
        MorseProcess service = Robolectric.setupService(MorseProcess.class);
        ShadowApplication shadow = shadowOf(app);
        shadow.setComponentNameAndServiceForBindService(new ComponentName(app, MorseProcess.class),
                service.onBind(new Intent(app, MorseProcess.class)));
        shadow.setUnbindServiceCallsOnServiceDisconnected(false);
        return service;
    }

    /** Taps Copy on a decoder screen at 10 WPM, its full decode run at once, and gives what it opens. */
    static Intent copyDecodesAll(Activity screen, MorseProcess service) {
        service.setWpm(10);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        screen.findViewById(R.id.btn_copyclipboard).performClick();
        idle();
        return shadowOf(screen).getNextStartedActivity();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper in real time, as the phone would, for the given milliseconds. */
    static void runFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        }
    }

    static void keySosNow() {
        keyedFrom = System.currentTimeMillis() + 300;
    }

    /** Keys the timings in real time, giving each camera frame the light on or off, then lets the service decode. */
    static void keySosInFrames(Consumer<Boolean> frame) throws InterruptedException {
        keySosNow();
        long end = System.currentTimeMillis() + sosMillis();
        while (System.currentTimeMillis() < end) {
            frame.accept(keyOn());
        }
        Thread.sleep(300);
    }

    static void assertHeardSos(MorseProcess service) {
        assertTrue(service.getRecentCode(), service.getRecentCode().contains("... --- ..."));
        assertTrue(service.getRecentDecode(), service.getRecentDecode().contains("SOS"));
    }

    /** Whether the keyed "SOS" has its tone or light on now. */
    static boolean keyOn() {
        long t = System.currentTimeMillis() - keyedFrom;
        for (int i = 0; i < keyed.size() && t >= 0; i++) {
            if (t < keyed.get(i)) {
                return i % 2 == 0;
            }
            t -= keyed.get(i);
        }
        return false;
    }

    /** How long keying "SOS" takes, with the silence before and after it. */
    static long sosMillis() {
        long sum = 300 + 1000;
        for (int t : keyed) {
            sum += t;
        }
        return sum;
    }
}
