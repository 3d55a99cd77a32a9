/*
 * Hosts a camera preview and runs a one-frame-at-a-time scan loop. rescan arms a one-shot preview
 * callback and starts the preview; each delivered frame is decoded with CodeDecoder, and the
 * callback re-arms itself until a code is found. mScanCompleted is the shared flag that halts
 * frame decoding, timed autofocus and tap focus, and each change goes through setScanCompleted so
 * the listener hears it. onPause releases the camera, and onResume reopens it before restarting or
 * halting scanning according to the flag.
 */
package fi.brivevo.qrcodelib.view;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import fi.brivevo.qrcodelib.CameraPreview;
import fi.brivevo.qrcodelib.CodeDecoder;
import fi.brivevo.qrcodelib.LibConfig;
import fi.brivevo.qrcodelib.enums.FocusMode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Generic View for QR/barcode scanning
 *
 * Contains CameraPreview and provides own callback interfaces
 * from essential camera preview callbacks.
 */
public abstract class ScannerView extends FrameLayout {

    /**
     * Called on every flag change, including when the value does not actually change.
     */
    public interface ScanStatusListener {
        public void onScanStatusChanged(boolean scanCompleted);
    }

    private CameraPreview mPreview;
    private Camera mCamera;
    /**
     * Filled by the subclass in initCamera; an empty collection means any format is accepted.
     */
    private Collection<BarcodeFormat> mAllowedBarcodeFormats;
    /**
     * AUTOMATIC makes autoFocusCB re-post doAutoFocus after every focus pass.
     */
    private FocusMode mFocusMode = FocusMode.AUTOMATIC;
    private Handler mAutoFocusHandler;
    private long mAutofocusInterval = LibConfig.AUTOFOCUS_DEFAULT_INTERVAL;
    private boolean mScanCompleted;
    private ScanStatusListener mScanStatusListener;

    public ScannerView(Context context) {
        super(context);
        init(context);
    }

    public ScannerView(Context context, AttributeSet attr) {
        super(context, attr);
        init(context);
    }

    public ScannerView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        init(context);
    }

    protected abstract void onProvideAllowedCodeFormats(Collection<BarcodeFormat> allowedFormats);

    protected abstract void onScanResult(String result, BarcodeFormat resultFormat);

    protected abstract void onConfigureCamera(Camera.Parameters params);



    private void init(Context context) {
        initCamera();
    }

    /**
     * Runs from the constructors, so subclass overrides of onProvideAllowedCodeFormats and
     * onConfigureCamera run before the subclass's own field initializers.
     */
    private void initCamera() {
        mAutoFocusHandler = new Handler();
        mAllowedBarcodeFormats = new ArrayList<BarcodeFormat>();

        onProvideAllowedCodeFormats(mAllowedBarcodeFormats);

        // This can be null when the camera is unavailable; configureCamera and rescan then skip
        // all camera calls.
        mCamera = getCameraInstance();
        mPreview = new CameraPreview(getContext(), mCamera, previewCb, autoFocusCB);

        // Clears any earlier preview so that re-initialising after onPause does not stack
        // previews.
        this.removeAllViews();
        this.addView(mPreview, 0);
        mPreview.setOnTouchListener(mOnTouchFocusListener);

        configureCamera();

        setScanCompleted(false);
    }

    public void onResume() {
        if (mCamera == null) {
            initCamera();
        }

        if (mScanCompleted) {
            stopScanning();
        } else {
            startScanning();
        }
    }

    public void onPause() {
        // releaseCamera resets the flag to false when a camera was open, so the next onResume
        // starts scanning again.
        releaseCamera();
        this.removeAllViews();
    }

    public void setScannerViewListener(ScanStatusListener listener) {
        this.mScanStatusListener = listener;
    }

    /**
     * Gets an instance of the Camera object.
     */
    private static Camera getCameraInstance() {
        Camera c = null;
        try {
            c = Camera.open(); // attempt to get a Camera instance
        } catch (Exception e) {
            // Camera is not available (in use or does not exist)
        }
        return c; // returns null if camera is unavailable
    }

    /**
     * Configure camera parameters. Will call {@link #onConfigureCamera(Camera.Parameters)} for custom preparations.
     *
     */
    private void configureCamera() {
        if (mCamera == null) {
            return;
        }
        Camera.Parameters params = mCamera.getParameters();
        // Picks the size with the largest pixel area; e.g. 1920x1080 (2,073,600) wins over
        // 1280x720 (921,600).
        Camera.Size bestPreviewSize = findBiggestPreviewSizeFromOptions(params.getSupportedPreviewSizes());
        params.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);
        // The hook runs after the preview size is set, so it can override that size, and before
        // setParameters applies everything.
        onConfigureCamera(params);
        mCamera.setParameters(params);
    }

    private Camera.Size findBiggestPreviewSizeFromOptions(List<Camera.Size> sizes) {
        return Collections.max(sizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size lhs, Camera.Size rhs) {
                return ((lhs.width * lhs.height) - (rhs.width * rhs.height));
            }
        });
    }

    public void stopScanning() {
        // The flag is set before the preview stops, so a frame already in flight is ignored by
        // previewCb.
        setScanCompleted(true);
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    public void startScanning() {
        rescan();
    }

    public final void rescan() {
        setScanCompleted(false);

        if (mCamera != null) {
            // One-shot delivers only the next frame; previewCb re-arms itself to keep the loop
            // going.
            mCamera.setOneShotPreviewCallback(previewCb);
            mCamera.startPreview();

            final String focusMode = mCamera.getParameters().getFocusMode();

            // Only autofocus if it's supported
            if (Camera.Parameters.FOCUS_MODE_AUTO.equals(focusMode) || Camera.Parameters.FOCUS_MODE_MACRO.equals(focusMode)) {
                // Starts the first focus pass; in AUTOMATIC mode autoFocusCB then chains further
                // passes.
                mCamera.autoFocus(autoFocusCB);
            }
        }
    }

    /**
     * Sets new focus mode. Default is AUTOMATIC
     *
     * @param mode new focus mode
     */
    public void setFocusMode(FocusMode mode) {
        this.mFocusMode = mode;
    }

    /**
     * Sets new autofocus interval in milliseconds
     * Only applies when FocusMode is set to AUTOMATIC
     *
     * @param focusInterval new interval in milliseconds
     */
    public void setAutofocusInterval(long focusInterval) {
        this.mAutofocusInterval = focusInterval;
    }

    private Runnable doAutoFocus = new Runnable() {
        public void run() {
            // Checked when the delayed run fires, since the scan may have completed or the camera
            // been released during the wait.
            if (mCamera != null && !mScanCompleted) {
                mCamera.autoFocus(autoFocusCB);
            }
        }
    };

    /**
     * Checks camera capture callback and tries to decode result.
     * If success, mark the scan completed and call onScanResult.
     */
    Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera camera) {
            if (!mScanCompleted) {
                // Parameters and size
                Camera.Parameters parameters = camera.getParameters();
                Camera.Size size = parameters.getPreviewSize();

                // Decode image
                Result result;
                // With no allowed formats given, the decoder tries every format.
                if (mAllowedBarcodeFormats.isEmpty() || mAllowedBarcodeFormats == null) {
                    result = CodeDecoder.decode(data, size.width, size.height);
                } else {
                    result = CodeDecoder.decode(data, mAllowedBarcodeFormats, size.width, size.height);
                }

                if (result != null) {
                    // The flag is set before onScanResult, so listeners already see true when the
                    // result arrives.
                    setScanCompleted(true);
                    onScanResult(result.getText(), result.getBarcodeFormat());
                }

                // After a success this still arms one more frame, but that frame fails the flag
                // check and does not re-arm, so the loop ends.
                mCamera.setOneShotPreviewCallback(previewCb);
            }
        }
    };

    private OnTouchListener mOnTouchFocusListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Focus triggers on finger lift; returning true consumes every touch event on the
            // preview.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (mFocusMode == FocusMode.MANUAL && mCamera != null && !mScanCompleted) {
                    mCamera.autoFocus(autoFocusCB);
                }
            }
            return true;
        }
    };

    // Mimic continuous auto-focusing
    Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
            // The success value is ignored; with the default 1500 ms, the next pass starts 1.5 s
            // after the previous one reports.
            if (mFocusMode == FocusMode.AUTOMATIC) {
                mAutoFocusHandler.postDelayed(doAutoFocus, mAutofocusInterval);
            }
        }
    };

    private void releaseCamera() {
        if (mCamera != null) {
            setScanCompleted(false);
            // Drops a pending focus run so it cannot target the camera about to be released.
            mAutoFocusHandler.removeCallbacks(doAutoFocus);
            mCamera.setOneShotPreviewCallback(null);
            mPreview.getHolder().removeCallback(mPreview);
            mCamera.stopPreview();
            mCamera.release(); // release the camera for other applications
            // Null marks the camera as released, which makes onResume call initCamera again.
            mCamera = null;
        }
    }

    public boolean scanCompleted() {
        return mScanCompleted;
    }

    private void setScanCompleted(boolean completed) {
        this.mScanCompleted = completed;
        if (mScanStatusListener != null) {
            mScanStatusListener.onScanStatusChanged(completed);
        }
    }
}
