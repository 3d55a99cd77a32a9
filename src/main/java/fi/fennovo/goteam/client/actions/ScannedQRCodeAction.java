/*
 * Matches a scanned QR code against checkpoints. It posts ScannedQRCodeOfVisitableCheckpointEvent
 * for the first match, or ScannedInvalidQRCodeEvent when nothing matches. The target checkpoint is
 * tried first. The router's invisible checkpoints and then its graph starting checkpoints are
 * tried only when the team is not inside a graph and map view is enabled. Each test stops the
 * search once it has posted.
 */
package fi.fennovo.goteam.client.actions;

import de.greenrobot.event.EventBus;

import fi.fennovo.goteam.client.events.QRCodeScannedEvent;
import fi.fennovo.goteam.client.events.ScannedInvalidQRCodeEvent;
import fi.fennovo.goteam.client.events.ScannedQRCodeOfVisitableCheckpointEvent;
import fi.fennovo.goteam.client.models.backend.activity.Checkpoint;

public class ScannedQRCodeAction extends RouterAction {

    public void onEvent(QRCodeScannedEvent event) {
        // First test if the code belongs to the target checkpoint
        if (testTargetCheckpoint(event.getObject())) {
            return;
        }

        // These tests should only be done if map view is enabled
        if (!mActivityData.isTeamInsideGraph() && mActivity.getTemplate().getEnableMapView()) {
            // Test first for invisible checkpoints
            if (testInvisibleCheckpoints(event.getObject())) {
                return;
            }
            // Test last for graph starting checkpoints
            if (testGraphStartingCheckpoints(event.getObject())) {
                return;
            }
        }

        // Reached when no test matched, including when the map view tests were skipped, so such
        // codes are reported as invalid.
        EventBus.getDefault().post(new ScannedInvalidQRCodeEvent());

    }

    private boolean testTargetCheckpoint(String qrCode) {
        Checkpoint checkpoint = mActivityData.getTargetCheckpoint();
        // The target only matches when it is a QR checkpoint whose code equals the scanned string
        // exactly.
        if (checkpoint != null && checkpoint.isQRCheckpoint() && qrCode.equals(checkpoint.getQrCode())) {
            EventBus.getDefault().post(new ScannedQRCodeOfVisitableCheckpointEvent(checkpoint));
            return true;
        }
        return false;
    }

    private boolean testInvisibleCheckpoints(String qrCode) {
        return postEventIfMatch(mOfflineRouter.visitableInvisibleCheckpoints(), qrCode);
    }

    private boolean testGraphStartingCheckpoints(String qrCode) {
        return postEventIfMatch(mOfflineRouter.routableGraphStartingCheckpoints(), qrCode);
    }

    private boolean postEventIfMatch(Iterable<Checkpoint> checkPoints, String qrCode) {
        // Non-QR checkpoints are skipped, and the first QR checkpoint with an equal code is the
        // one reported.
        for (Checkpoint checkpoint : checkPoints) {
            if (!checkpoint.isQRCheckpoint()) {
                continue;
            }
            if (qrCode.equals(checkpoint.getQrCode())) {
                EventBus.getDefault().post(new ScannedQRCodeOfVisitableCheckpointEvent(checkpoint));
                return true;
            }
        }
        return false;
    }
}
