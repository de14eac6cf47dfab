/*
 * Drives the preview-callback light decoder end to end under Robolectric. It binds the service,
 * builds the screen, fakes the surface the preview needs, and feeds NV21 frames keyed as SOS in
 * real time. It then checks the decode, the peak signal, the manual WPM and threshold controls,
 * Copy, and that a pause and resume leave one preview. Host.keyed is static and shared with other
 * tests, so tearDown puts it back.
 */
package lordelin.android.freeapp.morsetranslator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;

import lordelin.android.freeapp.morsetranslator.service.MorseProcess;

@RunWith(RobolectricTestRunner.class)
public class LightToTextTest {

    /** An NV21 frame, 320x240, whose centre is lit or whose surroundings are. */
    static byte[] frame(boolean centreLit) {
        // NV21 is a full luma plane followed by interleaved chroma at a quarter of that size per
        // channel: 76800 + 38400 = 115200 bytes. The fill with 128 leaves chroma neutral, and the
        // loop below rewrites only the luma bytes.
        byte[] nv21 = new byte[320 * 240 * 3 / 2];
        java.util.Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 320; x++) {
                // |x-160| < 20 gives x from 141 to 179 and likewise y from 101 to 139, a 39 by 39
                // square around the frame centre.
                boolean centre = Math.abs(x - 160) < 20 && Math.abs(y - 120) < 20;
                // 235 and 16 are the bright and dark luma values. With centreLit false the square
                // is dark and everything around it bright.
                nv21[y * 320 + x] = (byte) (centre == centreLit ? 235 : 16);
            }
        }
        return nv21;
    }

    @After
    public void tearDown() {
        Host.keyed = Host.SOS_AT_10_WPM;
        // Undoes the inline executor that Host.copyDecodesAll installs, so later tests get the
        // normal AsyncTask executor again.
        ShadowPausedAsyncTask.reset();
    }

    @Test
    public void lightKeyedAtTheFrameCentreIsDecoded() throws Exception {
        // Granted before the screen is built, so the screen finds the camera permission already
        // held when it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MorseProcess service = Host.bindMorseProcess();
        ActivityController<M2T_Light2Text> controller = Robolectric.buildActivity(M2T_Light2Text.class).setup();
        M2T_Light2Text screen = controller.get();
        Host.idle();
        FrameLayout viewer = screen.findViewById(R.id.fr_viewer);
        Preview preview = (Preview) viewer.getChildAt(0);
        assertNotNull("the camera opens on its handler thread", preview.mCamera);

        // Robolectric's surface view has no real surface. The fake holder hands out one backed by
        // a SurfaceTexture, and each callback the preview registered is driven through created and
        // then changed at 320x240, as the system would do on layout.
        final Surface surface = new Surface(new SurfaceTexture(0));
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        };
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 320, 240);
        }
        Camera camera = preview.mCamera;
        byte[] lit = frame(true), dark = frame(false);
        // The preview gives a frame every 50 ms at best, so the light is keyed at 7 WPM, where
        // even a dot spans three frames.
        Host.keyed = new MorseUtils().morse2timings("... --- ...", 7);
        Host.keySosInFrames(on -> shadowOf(camera).invokePreviewCallback(on ? lit : dark));
        Host.assertHeardSos(service);
        assertEquals("the mean of the lit centre", 254f, service.getMaxSignal(), 1f);
        LightSignalView trace = screen.findViewById(R.id.sv_signal);
        // An unattached view has zero size, so it is laid out first. Drawing into a bitmap canvas
        // then checks that rendering the collected trace completes without throwing.
        trace.layout(0, 0, 320, 150);
        trace.draw(new Canvas(Bitmap.createBitmap(320, 150, Bitmap.Config.ARGB_8888)));

        ((Switch) screen.findViewById(R.id.sw_auto)).performClick();
        View wpmUp = screen.findViewById(R.id.btn_l2t_addwidth);
        assertTrue(!service.isAuto() && wpmUp.getVisibility() == View.VISIBLE);
        int wpm = service.getWpm();
        wpmUp.performClick();
        // One click raises the service's WPM by exactly one, and the label reads "WPM:" followed
        // by the new value.
        assertEquals("WPM:" + (wpm + 1), ((TextView) screen.findViewById(R.id.tv_wpm)).getText().toString());
        screen.findViewById(R.id.btn_l2t_addthres).performClick();
        // One step takes the threshold from 0.50 to 0.51.
        assertEquals(0.51f, service.getThreshold(), 0.0001f);

        Intent decoded = Host.copyDecodesAll(screen, service);
        assertTrue(decoded.getStringExtra("text").contains("SOS"));

        // A pause and resume replace the preview view, and the viewer must end with a single
        // child, not the old one plus the new.
        controller.pause().resume();
        assertEquals("a resume puts its preview in place of the old one", 1, viewer.getChildCount());
    }
}
