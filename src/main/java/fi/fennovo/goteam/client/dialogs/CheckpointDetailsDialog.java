/*
 * Shows a two-button details dialog with a title, an optional icon, text, an image and a distance,
 * and reports through one callback whether the accept button closed it. The static factory stores
 * the texts, the button string resources and the callback. The icon and bitmap setters only take
 * effect if they are called before onCreateView reads them. Accept sets mResult before dismissing
 * and onDismiss passes that flag on, so the dismiss button or any other close reports false. The
 * distance may be set before or after the view exists; it is kept in fields and shown whenever the
 * distance view is available.
 */
package fi.fennovo.goteam.client.dialogs;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.protocols.CallbackBlock;
import fi.fennovo.goteam.client.utilities.LocalizedFormatter;

public class CheckpointDetailsDialog extends BaseDialog {
    private String mTitle;
    private String mDetails;
    private int mDismissRes;
    private int mAcceptRes;
    private Bitmap mBitmap;
    /**
     * Receives this dialog and true only when the accept button closed it; may be null.
     */
    private CallbackBlock.P2<BaseDialog, Boolean> mCallback;

    /**
     * Stays false unless accept is pressed, and is read by onDismiss.
     */
    private boolean mResult = false;
    private TextView mDistance;
    private int  mTitleIconRes;
    /**
     * The distance stays hidden while mDistanceType is null, so a value alone is never shown.
     */
    private long mDistanceValue = 0;
    private LocalizedFormatter.FormatType mDistanceType = null;

    /**
     * The dismiss and accept arguments are string resource ids passed to Button.setText, not
     * literal text.
     */
    public static CheckpointDetailsDialog dialog(
        String title, String details,
        int dismissRes, int acceptRes,
        final CallbackBlock.P2<BaseDialog, Boolean> callback
    ) {
        CheckpointDetailsDialog d = new CheckpointDetailsDialog();
        d.mTitle = title;
        d.mDetails = details;
        d.mDismissRes = dismissRes;
        d.mAcceptRes = acceptRes;
        d.mCallback = callback;
        return d;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View dialog = inflater.inflate(R.layout.view_dialog_details, container, false);
        assert(dialog != null);

        Button dismiss = (Button) dialog.findViewById(R.id.dialog_message_dismiss);
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        dismiss.setText(mDismissRes);

        Button accept = (Button) dialog.findViewById(R.id.dialog_message_accept);
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mResult = true;
                dismiss();
            }
        });
        accept.setText(mAcceptRes);

        TextView title = (TextView) dialog.findViewById(R.id.dialog_message_title);
        title.setText(mTitle);
        // Zero means no icon; otherwise the icon is drawn left of the title with 10 pixels of
        // padding.
        if (mTitleIconRes != 0) {
            title.setCompoundDrawablesWithIntrinsicBounds(mTitleIconRes, 0, 0, 0);
            title.setCompoundDrawablePadding(10);
        }

        TextView content = (TextView) dialog.findViewById(R.id.dialog_message_content);
        if (mDetails == null || mDetails.isEmpty())
            content.setVisibility(View.GONE);
        else
            content.setText(mDetails);

        mDistance = (TextView) dialog.findViewById(R.id.dialog_message_detail_distance);
        // Hidden at first; the view exists only from here on, so a distance set earlier is shown
        // by the next updateTexts or setDistance call.
        mDistance.setVisibility(View.GONE);

        ImageView image = (ImageView) dialog.findViewById(R.id.dialog_message_detail_image);
        if (mBitmap != null) {
            image.setVisibility(View.VISIBLE);
            image.setImageBitmap(mBitmap);
        }
        else
            image.setVisibility(View.GONE);

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The callback runs on every dismissal, and mResult tells an accept apart from any other
        // close.
        if (mCallback != null)
            mCallback.call(this, mResult);
    }

    @Override
    public void updateTexts() {
        super.updateTexts();
        View dlg = getView();
        if (dlg != null) {
            ((TextView) dlg.findViewById(R.id.dialog_message_accept)).setText(mAcceptRes);
            ((TextView) dlg.findViewById(R.id.dialog_message_dismiss)).setText(mDismissRes);
            // Reapplies the stored distance so its localized text follows the current formatting.
            setDistance();
        }
    }

    /**
     * Stores the value and unit, then shows them at once if the view exists; before onCreateView
     * only the fields change.
     */
    public void setDistance(long distance, LocalizedFormatter.FormatType unit) {
        mDistanceValue = distance;
        mDistanceType = unit;
        setDistance();
    }

    private void setDistance() {
        // Both the unit and the inflated view must exist before anything is shown.
        if (mDistanceType != null && mDistance != null) {
            mDistance.setText(LocalizedFormatter.localized(mDistanceValue, mDistanceType));
            mDistance.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Read only in onCreateView, so it must be called before the view is created.
     */
    public void setBitmap(Bitmap aBitmap) {
        mBitmap = aBitmap;
    }

    public void setTitleIcon(int iconRes) { mTitleIconRes = iconRes; }
}
