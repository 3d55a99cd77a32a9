/*
 * Drives a Camera from the SurfaceHolder callbacks the view registers for itself. surfaceCreated
 * attaches the holder, and every surfaceChanged runs a fixed restart order: stop, rotate, attach,
 * arm the callback, start, then focus. Because the preview callback is one-shot, each restart
 * delivers a single frame to previewCb, and autofocus results go to autoFocusCb. Camera errors are
 * logged and swallowed, leaving the view blank.
 */
package fi.brivevo.qrcodelib;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

/**
 * Surface that shows the camera preview. Each time the surface changes it restarts the preview with
 * a one-shot preview callback and starts autofocus when the focus mode allows it. The camera may be
 * null (in use or missing); then the surface stays empty. Releasing the camera is up to the owner.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "CameraPreview";

    private final Camera mCamera;
    private final Camera.PreviewCallback mPreviewCallback;
    private final Camera.AutoFocusCallback mAutoFocusCallback;

    public CameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCb, Camera.AutoFocusCallback autoFocusCb) {
        super(context);
        mCamera = camera;
        mPreviewCallback = previewCb;
        mAutoFocusCallback = autoFocusCb;

        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mCamera == null) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(holder);
        } catch (Exception e) {
            Log.w(TAG, "Setting the preview display failed", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mCamera == null || holder.getSurface() == null) {
            return;
        }

        // The preview must be stopped before its display changes; it may not have been started yet.
        try {
            mCamera.stopPreview();
        } catch (Exception e) {
            // Nothing to stop
        }

        try {
            // Rotation is applied while the preview is stopped, ahead of startPreview.
            setDisplayOrientation();
            mCamera.setPreviewDisplay(holder);
            // Armed before startPreview so the first frame reaches previewCb; it fires only once
            // per restart.
            mCamera.setOneShotPreviewCallback(mPreviewCallback);
            mCamera.startPreview();

            String focusMode = mCamera.getParameters().getFocusMode();
            if (Camera.Parameters.FOCUS_MODE_AUTO.equals(focusMode) || Camera.Parameters.FOCUS_MODE_MACRO.equals(focusMode)) {
                // autoFocus is started only in these two modes; in any other mode focusing is left
                // to the camera.
                mCamera.autoFocus(mAutoFocusCallback);
            }
        } catch (Exception e) {
            Log.w(TAG, "Starting the camera preview failed", e);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The owner stops and releases the camera.
    }

    /**
     * Turns the preview upright for the current screen rotation. Camera.open() opens the first
     * back-facing camera, so its sensor orientation is the one used.
     */
    private void setDisplayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Uses the sensor orientation of the first back-facing camera id; with no back camera the
        // display orientation is left unchanged.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                // Surface.ROTATION_0..ROTATION_270 are 0..3.
                int degrees = windowManager.getDefaultDisplay().getRotation() * 90;
                // Example: sensor orientation 90 gives 90 at ROTATION_0 and (90 - 90 + 360) % 360
                // = 0 at ROTATION_90; the +360 keeps the result non-negative, so orientation 0 at
                // ROTATION_270 gives 90.
                mCamera.setDisplayOrientation((info.orientation - degrees + 360) % 360);
                return;
            }
        }
    }
}
