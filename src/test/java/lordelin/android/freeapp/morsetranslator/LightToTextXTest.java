/*
 * Tests the CameraX light decoder screen as opened from the launcher. A fake back camera is
 * registered with the camera manager, and the test waits in real time until CameraX has bound
 * preview, analysis and capture. It then pulls the screen's analyzer out of ImageAnalysis by
 * reflection and calls it directly with synthetic YUV frames keyed by Host. The setup runs before
 * each test, and tearDown restores Host's keying and shuts the provider down so the next test
 * binds afresh.
 */
package lordelin.android.freeapp.morsetranslator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Range;
import android.util.Size;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.UseCase;
import androidx.camera.lifecycle.LifecycleCamera;
import androidx.camera.lifecycle.ProcessCameraProvider;

import com.google.common.util.concurrent.ListenableFuture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lordelin.android.freeapp.morsetranslator.service.MorseProcess;

@RunWith(RobolectricTestRunner.class)
public class LightToTextXTest {

    /** The back camera that the phone would have. */
    private static void addBackCamera(Application app) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics camera = shadowOf(characteristics);
        // Describes a back-facing camera: a limited hardware level, a sensor turned 90 degrees, a
        // 640x480 array, a 15 to 30 fps range and a flash.
        camera.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        camera.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        camera.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        camera.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[]{CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        camera.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 640, 480));
        camera.set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, new Size(640, 480));
        camera.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[]{new Range<>(15, 30)});
        camera.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        StreamConfigurationMapBuilder sizes = StreamConfigurationMapBuilder.newBuilder();
        // Each of the three output formats offers both 640x480 and 320x240, so the stream
        // configuration map has sizes to choose from.
        for (int format : new int[]{0x23, 0x21, 0x22}) {
            sizes.addOutputSize(format, new Size(640, 480)).addOutputSize(format, new Size(320, 240));
        }
        camera.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build());
        // Registering under id "0" with the shadowed CameraManager makes this the camera that the
        // device lists.
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", characteristics);
    }

    /**
     * getDeclaredField does not search superclasses, so the caller names the class that declares
     * the field. The analyzer lookup passes getSuperclass for exactly this reason.
     */
    private static Object field(Object owner, Class<?> declaring, String name) throws Exception {
        Field field = declaring.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The use cases that CameraX has bound, as its lifecycle cameras hold them. */
    private static List<UseCase> boundUseCases(ProcessCameraProvider provider) throws Exception {
        // Follows private fields from the provider to its lifecycle camera repository, then
        // gathers the use cases of every LifecycleCamera it holds. If the library renames any of
        // these members, this throws NoSuchFieldException or NoSuchMethodException.
        Object impl = field(provider, ProcessCameraProvider.class, "lifecycleCameraProvider");
        Object repository = field(impl, impl.getClass(), "lifecycleCameraRepository");
        Method cameras = repository.getClass().getDeclaredMethod("getLifecycleCameras");
        cameras.setAccessible(true);
        List<UseCase> useCases = new ArrayList<>();
        for (Object camera : (Collection<?>) cameras.invoke(repository)) {
            useCases.addAll(((LifecycleCamera) camera).getUseCases());
        }
        return useCases;
    }

    /** A YUV_420_888 analysis frame, 320x240 in rows of 352 bytes, with interleaved chroma, whose centre is lit or not. */
    private static ImageProxy frame(boolean centreLit) {
        // Reuses the NV21 layout: 240 luma rows plus 120 interleaved chroma rows, 360 in all. Each
        // row of 320 bytes is copied into a 352-byte stride, so every row ends in 32 padding bytes
        // of 16.
        byte[] nv21 = LightToTextTest.frame(centreLit);
        byte[] rows = new byte[352 * 360];
        java.util.Arrays.fill(rows, (byte) 16);
        for (int row = 0; row < 360; row++) {
            System.arraycopy(nv21, row * 320, rows, row * 352, 320);
        }
        // The luma plane is the first 352*240 = 84480 bytes and the chroma plane the next 352*120
        // = 42240. slice() makes each buffer start at position 0 with its own limit.
        final ByteBuffer luma = ByteBuffer.wrap(rows, 0, 352 * 240).slice();
        final ByteBuffer chroma = ByteBuffer.wrap(rows, 352 * 240, 352 * 120).slice();
        ClassLoader loader = LightToTextXTest.class.getClassLoader();
        // The proxy answers only getRotationDegrees, with 0. Every other method returns null,
        // which a dynamic proxy turns into a NullPointerException for any other
        // primitive-returning method.
        final ImageInfo info = (ImageInfo) Proxy.newProxyInstance(loader, new Class<?>[]{ImageInfo.class},
                (proxy, method, args) -> method.getName().equals("getRotationDegrees") ? 0 : null);
        final Object[] planes = new ImageProxy.PlaneProxy[2];
        for (int i = 0; i < 2; i++) {
            final ByteBuffer buffer = i == 0 ? luma : chroma;
            // getBuffer returns the plane's bytes, and any other call, the row stride included,
            // gets 352.
            planes[i] = Proxy.newProxyInstance(loader, new Class<?>[]{ImageProxy.PlaneProxy.class},
                    (proxy, method, args) -> method.getName().equals("getBuffer") ? buffer : 352);
        }
        // Width, height, planes and info come from the values above. Anything else, close()
        // included, returns null, so closing the frame does nothing.
        return (ImageProxy) Proxy.newProxyInstance(loader, new Class<?>[]{ImageProxy.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getWidth": return 320;
                case "getHeight": return 240;
                case "getPlanes": return planes;
                case "getImageInfo": return info;
                default: return null;
            }
        });
    }

    private MorseProcess service;
    private ActivityController<M2T_Ligh2TextX> controller;
    private M2T_Ligh2TextX screen;
    private ImageAnalysis.Analyzer analyzer;

    /** Opens the screen from the launcher with the camera granted, and takes the analyzer that CameraX feeds. */
    @Before
    public void openFromTheLauncher() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        addBackCamera(app);
        service = Host.bindMorseProcess();
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        launcher.findViewById(R.id.btn_light2textx).performClick();
        // The screen is built from the very intent the launcher started, so it receives exactly
        // what the launcher sends.
        controller = Robolectric.buildActivity(M2T_Ligh2TextX.class, shadowOf(launcher).getNextStartedActivity()).setup();
        screen = controller.get();

        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(app);
        List<UseCase> bound = new ArrayList<>();
        // ProcessCameraProvider starts up asynchronously. The loop runs the main looper in 20 ms
        // real-time steps, at most 300 times, until three use cases are bound, and it reads them
        // only once the future is done.
        for (int i = 0; i < 300 && bound.size() < 3; i++) {
            Host.runFor(20);
            if (future.isDone()) {
                bound = boundUseCases(future.get());
            }
        }
        ImageAnalysis analysis = null;
        boolean capture = false;
        for (UseCase useCase : bound) {
            if (useCase instanceof ImageAnalysis) analysis = (ImageAnalysis) useCase;
            capture |= useCase instanceof ImageCapture;
        }
        // The check comes before analysis is used, so a missing analysis use case fails here with
        // the bound list in the message.
        assertTrue("preview, analysis and capture are bound: " + bound, bound.size() == 3 && capture);

        // The field holds the object that forwards frames. Its superclass keeps the analyzer the
        // screen subscribed, and calling that directly bypasses CameraX's frame pipeline.
        Object feeder = field(analysis, ImageAnalysis.class, "mImageAnalysisAbstractAnalyzer");
        analyzer = (ImageAnalysis.Analyzer) field(feeder, feeder.getClass().getSuperclass(), "mSubscribedAnalyzer");
    }

    @After
    public void tearDown() throws Exception {
        Host.keyed = Host.SOS_AT_10_WPM;
        ShadowPausedAsyncTask.reset();
        // Releases the bindings held by the process-wide provider, so they do not carry into the
        // next test's setup.
        ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication()).get().shutdownAsync();
    }

    @Test
    public void cameraXAnalysisFramesAreDecoded() throws Exception {
        // A new frame is built and analysed as fast as the loop turns, until the keyed SOS and the
        // silence after it have passed.
        Host.keySosInFrames(on -> analyzer.analyze(frame(on)));
        Host.assertHeardSos(service);
        // 235 is the luma value of the lit square in LightToTextTest.frame. Rows are read through
        // their 352-byte stride, so the padding is skipped.
        assertEquals("the mean of the lit centre", 235f, service.getMaxSignal(), 1f);
        LightSignalViewX trace = screen.findViewById(R.id.sv_signal);
        trace.layout(0, 0, 320, 150);
        // A one-element array lets the anonymous Canvas record the largest x that any drawLine
        // reaches, without drawing any pixels.
        float[] right = {0};
        trace.draw(new Canvas(Bitmap.createBitmap(320, 150, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                right[0] = Math.max(right[0], Math.max(startX, stopX));
            }
        });
        assertEquals("the newest samples are drawn at the right edge", 320f, right[0], 0.5f);
        // Runs posted main-looper work so that the WPM update from Auto reaches the label before
        // it is read.
        Host.idle();
        assertEquals("the label follows Auto's WPM", "WPM:" + service.getWpm(),
                ((TextView) screen.findViewById(R.id.tv_wpm)).getText().toString());

        ((Switch) screen.findViewById(R.id.sw_auto)).performClick();
        assertTrue(!service.isAuto() && screen.findViewById(R.id.btn_l2t_addthres).getVisibility() == View.VISIBLE);
        Intent decoded = Host.copyDecodesAll(screen, service);
        assertTrue(decoded.getStringExtra("text").contains("SOS"));
        controller.pause().stop();
        // After pause and stop, at least one service connection must have been unbound.
        assertTrue("a stop unbinds", shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size() > 0);
    }

    @Test
    public void autoTakesAShortWordAtItsOwnSpeed() throws Exception {
        // "TEN" at 11 WPM has a dot of about 1200/11 ≈ 109 ms, off the 10 WPM default, so Auto has
        // to find the speed from this short word.
        Host.keyed = new MorseUtils().morse2timings("- . -.", 11);
        Host.keySosInFrames(on -> analyzer.analyze(frame(on)));
        // Extra real time for the service to finish decoding and for its WPM update to reach the
        // label.
        Host.runFor(1500);
        assertTrue(service.getWpm() + " WPM: " + service.getRecentCode(), service.getRecentDecode().contains("TEN"));
        assertEquals("WPM:" + service.getWpm(), ((TextView) screen.findViewById(R.id.tv_wpm)).getText().toString());
    }
}
