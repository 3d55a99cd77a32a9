package fi.brivevo.qrcodelib.activity;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;

import fi.brivevo.qrcodelib.R;
import fi.brivevo.qrcodelib.enums.FocusMode;
import fi.brivevo.qrcodelib.view.ScannerView;

import java.util.Collection;

/**
 * Generic QR/Barcode scanner Activity.
 *
 * Provides basic functionalities needed for Scannner Activity
 */
public abstract class CodeScannerActivity extends Activity {

    private ScannerView mScannerView;
    private FrameLayout mOverlayout;
    private FrameLayout mRootLayout;
    /**
     * Copy of the ScannerView status, updated through the listener below.
     */
    private boolean mScanCompleted;
    private ScannerView.ScanStatusListener mScanStatusListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Calls super because setContentView is overridden here to fill the overlay, and
        // mOverlayout is still null at this point.
        super.setContentView(R.layout.scanner_activity);

        // Retrieve references to the preview- and overlay views
        mOverlayout = (FrameLayout) findViewById(R.id.overlay);
        // The scanner_activity layout must contain both of these ids.
        mRootLayout = (FrameLayout) findViewById(R.id.scanner_root);

        // The ScannerView constructor opens the camera and calls onProvideAllowedCodeFormats and
        // onConfigureCamera. Subclasses therefore get those callbacks inside super.onCreate,
        // before their own onCreate code runs.
        initScannerView();
    }

    @Override
    protected void onResume() {
        if(mScannerView == null) {
            initScannerView();
        }

        // Reopens the camera released in onPause, then starts scanning unless the view reports the
        // scan as completed.
        mScannerView.onResume();

        super.onResume();
    }

    private void initScannerView() {

        // Anonymous subclass that forwards the view's abstract callbacks to this Activity.
        mScannerView = new ScannerView(this) {
            @Override
            protected void onScanResult(String result, BarcodeFormat resultFormat) {
                CodeScannerActivity.this.onScanResult(result, resultFormat);
            }

            @Override
            protected void onProvideAllowedCodeFormats(Collection<BarcodeFormat> allowedFormats) {
                CodeScannerActivity.this.onProvideAllowedCodeFormats(allowedFormats);
            }

            @Override
            protected void onConfigureCamera(Camera.Parameters params) {
                CodeScannerActivity.this.onConfigureCamera(params);
            }
        };

        mScannerView.setScannerViewListener(new ScannerView.ScanStatusListener() {
            @Override
            public void onScanStatusChanged(boolean scanCompleted) {
                // Cached before forwarding, so scanCompleted() is already current when the outer
                // listener runs.
                mScanCompleted = scanCompleted;
                if(mScanStatusListener != null) {
                    mScanStatusListener.onScanStatusChanged(scanCompleted);
                }
            }
        });

        // Keeps only the last child, which is the overlay, and drops any earlier scanner view. The
        // new view goes in at index 0 so it is drawn under the overlay.
        while (mRootLayout.getChildCount() > 1) {
            mRootLayout.removeViewAt(0);
        }

        mRootLayout.addView(mScannerView, 0);
    }

    public final void rescan() {
        mScannerView.rescan();
    }

    public void startScanning() {
        mScannerView.startScanning();
    }

    public void stopScanning() {
        mScannerView.stopScanning();
    }

    public boolean scanCompleted() {
        return mScanCompleted;
    }

    /**
     * Sets scan status changed listener
     *
     * @param listener
     */
    public void setScanStatusListener(ScannerView.ScanStatusListener listener) {
        this.mScanStatusListener = listener;
    }

    /**
     * Sets new focus mode
     *
     * @param mode new focus mode
     */
    public void setFocusMode(FocusMode mode) {
        mScannerView.setFocusMode(mode);
    }

    /**
     * Sets new autofocus interval in milliseconds
     *
     * @param focusInterval new interval in milliseconds
     */
    public void setAutofocusInterval(long focusInterval) {
        mScannerView.setAutofocusInterval(focusInterval);
    }

    /**
     * Provides layout resource for overlay view
     *
     * @param layoutResID
     */
    @Override
    public void setContentView(int layoutResID) {
        // Replaces the overlay content instead of adding to it; the scanner view underneath stays.
        mOverlayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        inflater.inflate(layoutResID, mOverlayout);
    }

    /**
     * Provides overlay view
     *
     * @param view
     * @param layoutParams
     */
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        mOverlayout.removeAllViews();
        mOverlayout.addView(view);
        view.setLayoutParams(layoutParams);
    }

    /**
     * Provides overlay view
     *
     * @param view
     */
    @Override
    public void setContentView(View view) {
        mOverlayout.removeAllViews();
        mOverlayout.addView(view);
    }

    /**
     * Implement this to provide result when scan completes (when scan status changes from false to true)
     */
    abstract protected void onScanResult(String result, BarcodeFormat resultFormat);

    /**
     * Implement this to provide allowed code formats for scanner
     */
    abstract protected void onProvideAllowedCodeFormats(Collection<BarcodeFormat> allowedFormats);

    /**
     * Implement this if you want to do additional camera configurations other than setting preview size.
     */
    abstract protected void onConfigureCamera(Camera.Parameters params);

    @Override
    public void onPause() {
        // The camera is released before super.onPause so other applications can open it.
        mScannerView.onPause();
        super.onPause();
    }
}
