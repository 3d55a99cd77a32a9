package fi.brivevo.qrcodelib.enums;

/**
 * Enum interface for setting focus mode when using ScannerView/CodeScannerActivity
 *
 */
public enum FocusMode {
    NONE,
    /**
     * Repeats autofocus on a timer after each focus completes.
     */
    AUTOMATIC,
    /**
     * Runs autofocus when the preview is tapped.
     */
    MANUAL;
}
