/*
 * View model for a hint: optional text, an optional image id and a flag for a QR scan button, all
 * null or false by default.
 */
package fi.fennovo.goteam.client.models.runtime.view;

public class GuideHintViewModel extends ViewModel {

    private String hintText = null;
    /**
     * Boxed so that null can mean no image, distinct from any numeric id.
     */
    private Long hintImageId = null;
    private boolean showScanQRCodeButton = false;

    public GuideHintViewModel() {}

    public String getHintText() { return hintText; }

    public void setHintText(String hintText) { this.hintText = hintText; }

    public Long getHintImageId() { return hintImageId; }

    public void setHintImageId(Long hintImageId) { this.hintImageId = hintImageId; }

    public boolean getShowScanQRCodeButton() { return showScanQRCodeButton; }

    public void setShowScanQRCodeButton(boolean showScanQRCodeButton) { this.showScanQRCodeButton = showScanQRCodeButton; }
}
