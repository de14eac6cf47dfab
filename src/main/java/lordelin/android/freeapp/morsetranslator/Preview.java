/*
 * Shows the camera preview on a surface and passes preview frames to a LightSignalView. Surface
 * callbacks drive the camera: creation starts the preview, and a change restarts it with new
 * parameters and installs the frame callback. Each frame's bytes and image size are stored in the
 * view's fields, then prepareSignal is called with a small square at the image centre. Frames are
 * ignored while LightSignalSV is null and after the surface is destroyed, and the callback pauses
 * to keep about 50 ms between frames.
 */
package lordelin.android.freeapp.morsetranslator;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

    public class Preview extends SurfaceView implements SurfaceHolder.Callback {

        String TAG = "Light2Text";

        Camera mCamera;
        /**
         * Set true when the surface is destroyed, which stops frame processing. Only the
         * constructor sets it false.
         */
        boolean mFinished;

        /**
         * Must be assigned from outside, since the frame callback returns early while it is null.
         */
        public LightSignalView LightSignalSV;





        public Preview(Context context, Camera camera)
        {
            super(context);
            mCamera = camera;

            // Install a SurfaceHolder.Callback so we get notified when the
            // underlying surface is created and destroyed.
            mFinished = false;
            mHolder = getHolder();
            mHolder.addCallback(this);
            mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        SurfaceHolder mHolder;


        public void surfaceCreated(SurfaceHolder holder) {
            // The Surface has been created, tell the camera where to draw.
            Log.d(TAG,"on surface create");
            try {
                mCamera.setPreviewDisplay(holder);
                mCamera.startPreview();
            } catch (IOException exception) {
                Log.e(TAG,"exception:"+exception);
            }
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            // Stop processing preview frames.
            Log.d(TAG,"on surface destroy");
            mFinished = true;
        }

        /**
         * Time in ms when the last frame finished. It starts at 0, so the first frame never
         * sleeps.
         */
        long lastcheck = 0;


        /**
         * Stops any running preview, applies parameters and restarts it. Any error while
         * configuring or starting is only logged and leaves the preview stopped.
         */
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            Log.d(TAG,"on surface change");

            if (holder.getSurface() == null){
                // preview surface does not exist
                Log.d(TAG,"holder.getSurface() == null");
                return;
            }

            // stop preview before making changes
            try {
                mCamera.stopPreview();
            } catch (Exception e){
                // ignore: tried to stop a non-existent preview
                Log.d(TAG,"Error stopping camera preview: " + e.getMessage());
            }

            // start preview with new settings
            try {
                Camera.Parameters params = mCamera.getParameters();
                List<Camera.Size> sizes = params.getSupportedPreviewSizes();
                // Uses whatever size the device lists first; w and h are not used.
                params.setPreviewSize(sizes.get(0).width, sizes.get(0).height);

                // Camera fps values are scaled by 1000, so this asks for 20 to 25 frames per
                // second.
                params.setPreviewFpsRange(20000,25000);

                params.setSceneMode(Camera.Parameters.SCENE_MODE_NIGHT);
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

                mCamera.setPreviewDisplay(holder);
                mCamera.setParameters(params);

                mCamera.setPreviewCallback(new Camera.PreviewCallback() {
                    @Override
                    public void onPreviewFrame(byte[] yuv, Camera camera) {
                        if (LightSignalSV==null || mFinished || camera == null) {
                            Log.d(TAG,"something null");
                            return;
                        }
                        try {

                        Camera.Parameters params = camera.getParameters();

                        // Read from the parameters on every frame, so the buffers below match the
                        // active preview size.
                        LightSignalSV.mImageWidth = params.getPreviewSize().width;
                        LightSignalSV.mImageHeight = params.getPreviewSize().height;

                        // sample a small square around the image centre
                        int out = 5;
                        int centerx = LightSignalSV.mImageWidth/2;
                        int centery = LightSignalSV.mImageHeight/2;
                        // With out = 5 the square is 10 by 10 pixels: a 640x480 preview gives
                        // Rect(315, 235, 325, 245).
                        Rect area = new Rect(centerx-out,centery-out,centerx+out,centery+out);

                        // New arrays are made for each frame, and the YUV bytes are copied so the
                        // view holds this frame in its own array.
                        LightSignalSV.mRGBData = new int[LightSignalSV.mImageWidth*LightSignalSV.mImageHeight];
                        LightSignalSV.mYUVData = new byte[yuv.length];
                        System.arraycopy(yuv,0,LightSignalSV.mYUVData,0,yuv.length);

                        LightSignalSV.prepareSignal(area, System.currentTimeMillis());

                        // keep at least 50 ms between processed frames
                        long sleept = 50 - (System.currentTimeMillis()-lastcheck);
                        // Example: 30 ms after the last frame it sleeps 20 ms. The sleep blocks
                        // inside the callback.
                        if (sleept>0) {
                            Thread.sleep(sleept);
                            Log.i(TAG,"sleep:" +sleept);
                        }
                        Log.i(TAG,"last frame" +(System.currentTimeMillis()-lastcheck));
                        lastcheck = System.currentTimeMillis();
                        }catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                        catch (Exception exx) {
                            exx.printStackTrace();
                        }
                    }
                });

                mCamera.startPreview();
            } catch (Exception e){
                Log.d(TAG,"Error starting camera preview: " + e.getMessage());
            }
        }

    }
