/*
 * Stand-in for CameraX's HDR capture extension, which the served CameraX no longer has. No camera
 * here has an HDR extension, so it is never available and capture is bound without it. Only the
 * members that the app calls are here.
 */
package androidx.camera.extensions;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;

public class HdrImageCaptureExtender {

    private HdrImageCaptureExtender() {
    }

    public static HdrImageCaptureExtender create(ImageCapture.Builder builder) {
        return new HdrImageCaptureExtender();
    }

    public boolean isExtensionAvailable(CameraSelector cameraSelector) {
        return false;
    }

    public void enableExtension(CameraSelector cameraSelector) {
        throw new UnsupportedOperationException("No HDR extension on this camera");
    }
}
