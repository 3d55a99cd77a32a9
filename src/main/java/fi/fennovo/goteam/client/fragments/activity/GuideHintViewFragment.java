/*
 * Shows a hint for the current target: optional text, an optional image fetched through the host's
 * data provider and, when the model's scan flag is set, a give-up button and a QR scan button.
 * setup applies each part from the model, and setModel reruns it on an existing view. Giving up
 * opens a cancellable confirmation dialog and posts TargetCheckpointSkippedEvent only if the
 * answer is positive and the fragment is still resumed.
 */
package fi.fennovo.goteam.client.fragments.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.dialogs.SimpleDialog;
import fi.fennovo.goteam.client.events.TargetCheckpointSkippedEvent;
import fi.fennovo.goteam.client.models.runtime.view.GuideHintViewModel;
import fi.fennovo.goteam.client.protocols.CallbackBlock;
import fi.fennovo.goteam.client.protocols.ViewManager;
import fi.fennovo.goteam.client.views.GraphicButton;

public class GuideHintViewFragment extends ActivityViewFragment<GuideHintViewModel>
{
    // Member variables
    private GraphicButton mPassButton = null;
    /**
     * Both buttons are kept as fields so updateTexts can label them after setup has looked them
     * up.
     */
    private GraphicButton mScanButton = null;

    @Override
    public ViewManager.ViewId getViewId()
    {
        return ViewManager.ViewId.GUIDE_HINT_VIEW;
    }

    @Override
    public boolean needsRecreateToUpdate()
    {
        return false;
    }

    @Override
    public void setModel(GuideHintViewModel model)
    {
        super.setModel(model);

        // Without a view, onCreateView performs the setup; with one, the new model is applied in
        // place.
        if (getView() != null) {
            setup(getView());
            getView().invalidate();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.view_guide_hint, container, false);

        if (getModel() == null) {
            setModel(new GuideHintViewModel());
        }

        setup(root);

        return root;
    }

    private void setup(View root)
    {
        setupText(root);
        setupImage(root);
        setupPassButton(root);
        setupQRButton(root);
    }

    private void setupText(View root)
    {
        TextView text = (TextView)root.findViewById(R.id.view_guide_hint_text);

        // Null and empty hint text both hide the text view.
        if (getModel().getHintText() != null && getModel().getHintText().length() > 0) {
            text.setVisibility(View.VISIBLE);
            text.setText(getModel().getHintText());
        } else {
            text.setVisibility(View.GONE);
        }
    }

    private void setupImage(View root)
    {
        ImageView imageView = (ImageView) root.findViewById(R.id.view_guide_hint_image);

        // The image is hidden when there is no id or the data provider returns no bitmap; the
        // bitmap is cleared so an earlier model's image does not remain.
        if (getModel().getHintImageId() != null) {
            Bitmap image = getHostFragment().getDataProvider().getImage(getModel().getHintImageId());
            if (image != null) {
                imageView.setImageBitmap(image);
                imageView.setVisibility(View.VISIBLE);
            }
            else {
                imageView.setImageBitmap(null);
                imageView.setVisibility(View.GONE);
            }
        }
        else {
            imageView.setImageBitmap(null);
            imageView.setVisibility(View.GONE);
        }
    }

    private void setupPassButton(View root)
    {
        mPassButton = (GraphicButton)root.findViewById(R.id.view_guide_hint_pass);

        // Visibility of the give-up button follows the same scan flag as the scan button.
        if (getModel().getShowScanQRCodeButton()) {
            mPassButton.setVisibility(View.VISIBLE);
            mPassButton.setFilter(0, getResources().getColor(R.color.negative_color));
            mPassButton.setConstantTextColor(Color.WHITE);
            mPassButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    passButtonClicked();
                }
            });
        } else {
            mPassButton.setVisibility(View.GONE);
        }
    }

    private void passButtonClicked()
    {
        getHostFragment().showDialog(new SimpleDialog.Builder()
            .text(R.string.view_queue_give_up)
            .cancellable(true)
            .callback(new CallbackBlock.P2<SimpleDialog,Boolean>() {
                @Override
                public void call(SimpleDialog dialog, Boolean ok) {
                    // The dialog can be answered after the fragment has stopped being resumed, and
                    // in that case nothing is posted.
                    if (ok && isResumed()) {
                        EventBus.getDefault().post(new TargetCheckpointSkippedEvent());
                    }
                }
            })
            .build());
    }

    private void setupQRButton(View root)
    {
        // The padding between the buttons is shown only together with the scan button.
        View buttonPadding = root.findViewById(R.id.view_guide_hint_button_padding);
        mScanButton = (GraphicButton)root.findViewById(R.id.view_guide_hint_scan);

        if (getModel().getShowScanQRCodeButton()) {
            buttonPadding.setVisibility(View.VISIBLE);
            mScanButton.setVisibility(View.VISIBLE);
            mScanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getHostFragment().showQRCodeScanner();
                }
            });
        } else {
            buttonPadding.setVisibility(View.GONE);
            mScanButton.setVisibility(View.GONE);
        }
    }

    // ------------------------------------------------------------------------------------------------------------------
    // ActivityViewFragment overrides

    @Override
    protected void updateTexts(View root)
    {
        super.updateTexts(root);

        // Depends on setup having run, since both button fields are assigned there.
        mPassButton.setText(R.string.view_hint_give_up);
        mScanButton.setText(R.string.view_hint_scan);
    }
}
