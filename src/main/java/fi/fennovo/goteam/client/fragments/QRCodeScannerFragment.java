/*
 * Shows a camera preview that scans only for QR codes and posts each decoded text on the default
 * EventBus as a QRCodeScannedEvent. A ScannerView subclass built in onCreateView forwards its
 * scan-result, allowed-format and camera-configuration hooks to methods of this fragment. onResume
 * and onPause pass the fragment's lifecycle on to that view.
 */
package fi.fennovo.goteam.client.fragments;

import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;

import de.greenrobot.event.EventBus;

import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.events.QRCodeScannedEvent;
import fi.brivevo.qrcodelib.enums.FocusMode;
import fi.brivevo.qrcodelib.view.ScannerView;

import java.util.Collection;

public class QRCodeScannerFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_qr_code_scanner, container, false);
        assert view != null;

        // The anonymous subclass only forwards each ScannerView hook to the fragment, so scanning
        // behaviour is changed in the fragment's methods below.
        mScannerView = new ScannerView(getHostActivity().getContext()) {
            @Override
            protected void onScanResult(final String scanResult, final BarcodeFormat barcodeFormat) {
                QRCodeScannerFragment.this.onScanResult(scanResult, barcodeFormat);
            }

            @Override
            protected void onProvideAllowedCodeFormats(final Collection<BarcodeFormat> allowedCodeFormats) {
                QRCodeScannerFragment.this.onProvideAllowedCodeFormats(allowedCodeFormats);
            }

            @Override
            protected void onConfigureCamera(final Camera.Parameters cameraParameters) {
                QRCodeScannerFragment.this.onConfigureCamera(cameraParameters);
            }
        };
        // Automatic focus is retriggered on a fixed interval of 2000, as passed to the scanner
        // view.
        mScannerView.setFocusMode(FocusMode.AUTOMATIC);
        mScannerView.setAutofocusInterval(2000L);

        final FrameLayout scannerContainer = (FrameLayout) view.findViewById(R.id.fragment_qr_code_scanner_camera_preview_container);
        scannerContainer.addView(mScannerView);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The scanner view exists only after onCreateView, which the fragment lifecycle runs
        // before onResume.
        mScannerView.onResume();
    }

    @Override
    public void onPause() {
        // Scanning is stopped and the view paused before super.onPause, so the camera work ends
        // while the fragment is still resumed.
        mScannerView.stopScanning();
        mScannerView.onPause();
        super.onPause();
    }

    @Override
    protected void updateTexts(View view) {

    }

    /**
     * Created in onCreateView and used by onResume and onPause.
     */
    private ScannerView mScannerView;

    /**
     * Invoked to configure the barcode formats that the scanner will recognize.
     * Only QR codes are accepted.
     */
    private void onProvideAllowedCodeFormats(final Collection<BarcodeFormat> allowedCodeFormats) {
        // The collection is supplied by the scanner view; adding only QR_CODE limits recognition
        // to that format.
        allowedCodeFormats.add(BarcodeFormat.QR_CODE);
    }

    /**
     * Invoked when a barcode has been successfully scanned.
     * Posts the result as a {@link QRCodeScannedEvent}.
     *
     * @param scanResult    The scanned data.
     * @param barcodeFormat The scanned {@link BarcodeFormat}.
     */
    public void onScanResult(final String scanResult, final BarcodeFormat barcodeFormat) {
        // Only the text is posted; the barcode format is not passed on.
        EventBus.getDefault().post(new QRCodeScannedEvent(scanResult));
    }

    /**
     * Invoked to configure the camera. The camera parameters are left unchanged.
     */
    private void onConfigureCamera(final Camera.Parameters cameraParameters) {

    }
}
