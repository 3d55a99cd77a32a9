/*
 * Shows the model's connections as a list of radio buttons and lets the user confirm one with a
 * continue button, which posts the choice as a ConnectionSelectedInViewEvent on the default
 * EventBus. setup resets the selection state, reads the screen density and rebuilds the buttons
 * before configuring continue, because continue is enabled only when a connection was preselected
 * during the rebuild. Connections missing from the model's selectable list appear greyed and
 * disabled, and the first selectable one is checked automatically. setModel reruns setup when a
 * view already exists, so a new model rebuilds the list in place.
 */
package fi.fennovo.goteam.client.fragments.activity;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.dialogs.UsingKeysDialog;
import fi.fennovo.goteam.client.events.ConnectionSelectedInViewEvent;
import fi.fennovo.goteam.client.models.backend.activity.Checkpoint;
import fi.fennovo.goteam.client.models.backend.activity.Connection;
import fi.fennovo.goteam.client.models.runtime.view.ConnectionSelectionViewModel;
import fi.fennovo.goteam.client.protocols.CallbackBlock;
import fi.fennovo.goteam.client.protocols.ViewManager;
import fi.fennovo.goteam.client.utilities.EvenOddColoring;
import fi.fennovo.goteam.client.views.GraphicButton;

public class ConnectionSelectionFragment extends ActivityViewFragment<ConnectionSelectionViewModel>
{
    // Member variables
    private RadioButton mSelectedButton = null;
    /**
     * Connection whose button is checked, paired with mSelectedButton; stays null while no
     * selectable connection exists.
     */
    private Connection mSelection = null;
    /**
     * Set once the selection has been posted, so later continue clicks do nothing until setup
     * resets it.
     */
    private boolean mSelectionMade = false;
    /**
     * Screen density in dpi, used to shrink the key icon.
     */
    private int mDensity;

    @Override
    public ViewManager.ViewId getViewId()
    {
        return ViewManager.ViewId.CONNECTION_SELECTION_VIEW;
    }

    @Override
    public boolean needsRecreateToUpdate()
    {
        return false;
    }

    @Override
    public void setModel(ConnectionSelectionViewModel model)
    {
        super.setModel(model);
        // Before onCreateView there is no view and onCreateView runs setup itself; afterwards a
        // new model rebuilds the existing view.
        if (getView() != null) {
            setup(getView(), getActivity().getLayoutInflater());
            getView().invalidate();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.view_connection_selection, container, false);

        // Ensures a model exists so the getModel calls in setup do not dereference null.
        if (getModel() == null) {
            setModel(new ConnectionSelectionViewModel());
        }

        setup(root, inflater);
        return root;
    }

    private void setup(View root, LayoutInflater inflater)
    {
        // Reset so the rebuild preselects the first selectable connection of the current model and
        // continue can post again.
        mSelection = null;
        mSelectionMade = false;

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        mDensity = dm.densityDpi;

        setupRadioButtons(root, inflater);
        setupContinueButton(root);
        updateTexts(root);
    }

    private void setupRadioButtons(View root, LayoutInflater inflater)
    {
        RadioGroup choices = (RadioGroup)root.findViewById(R.id.view_connection_list);
        EvenOddColoring coloring = new EvenOddColoring(getResources());

        // Clears buttons from an earlier setup so a rebuild does not duplicate rows.
        choices.removeAllViews();

        for (int i = 0; i < getModel().getConnections().size(); i++) {
            Connection connection = getModel().getConnections().get(i);
            RadioButton button = (RadioButton)inflater.inflate(R.layout.view_connection_selection_element, choices, false);
            boolean isSelectable = getModel().getSelectableConnections().contains(connection);

            button.setText(connection.getDescription());
            button.setEnabled(isSelectable);
            button.setTextColor(isSelectable ? Color.BLACK : Color.LTGRAY);
            // The tag carries the connection so the shared click handler can recover it from the
            // view.
            button.setTag(connection);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    radioButtonClicked((RadioButton)view);
                }
            });

            // Add key image to button
            Checkpoint targetCheckpoint = getActivity_().getTemplate().checkpointById(connection.getEndId());
            // The key icon appears if either the connection or its end checkpoint has a key
            // requirement; key_ok is used only when both required key expressions test true.
            if (connection.hasKeyRequirement() || targetCheckpoint.hasKeyRequirement()) {
                Drawable key;
                if (getKeyManager().testExpression(connection.getRequiredKeyExpression()).getResult() &&
                        getKeyManager().testExpression(targetCheckpoint.getRequiredKeyExpression()).getResult()) {
                    key = getActivity().getResources().getDrawable(R.drawable.key_ok);
                } else {
                    key = getActivity().getResources().getDrawable(R.drawable.key_red);
                }

                // Shrinks the icon below its minimum size by density/16 in width and density/15 in
                // height; at 480 dpi that is 30 and 32 pixels.
                key.setBounds(0, 0, key.getMinimumWidth() - (mDensity / 16), key.getMinimumHeight() - (mDensity / 15));

                // setCompoundDrawables sets all four sides at once, so the radio graphic is
                // supplied again on the left while the key goes on the right.
                Drawable btn = getActivity().getResources().getDrawable(R.drawable.radio);
                btn.setBounds(0, 0, btn.getMinimumWidth(), btn.getMinimumHeight());
                button.setCompoundDrawables(btn, null, key, null);
            }

            choices.addView(button);

            // Only the first selectable connection in list order is preselected, because
            // mSelection is no longer null afterwards.
            if (mSelection == null && isSelectable) {
                selectConnection(button, connection);
            }
        }
    }

    private void radioButtonClicked(RadioButton button)
    {
        Object connection = button.getTag();
        if (connection instanceof Connection) {
            selectConnection(button, (Connection) connection);
        }
    }

    private void selectConnection(RadioButton button, Connection connection)
    {
        // The previously checked button is unchecked by hand so only one stays checked.
        if (mSelectedButton != null && button != mSelectedButton) {
            mSelectedButton.setChecked(false);
        }

        mSelection = connection;
        mSelectedButton = button;
        button.setChecked(true);
    }

    private void setupContinueButton(View root)
    {
        GraphicButton continueButton = (GraphicButton)root.findViewById(R.id.view_connection_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                continueButtonClicked();
            }
        });
        // At this point mSelection is set only by preselection, so continue stays disabled when no
        // connection is selectable.
        continueButton.setEnabled(mSelection != null);
        continueButton.setFilter(0, getResources().getColor(R.color.positive_color));
        continueButton.setConstantTextColor(Color.WHITE);
    }

    private void continueButtonClicked()
    {
        if (!mSelectionMade) {
            UsingKeysDialog usingDialog = UsingKeysDialog.usingKeysDialog(mSelection, getKeyManager(), new CallbackBlock.P0() {
                @Override
                public void call() {
                    mSelectionMade = true;
                    EventBus.getDefault().post(new ConnectionSelectedInViewEvent(mSelection));
                }
            });

            // When usingKeysDialog returns null the event is posted at once; otherwise only the
            // dialog's callback marks the selection made and posts it.
            if (usingDialog != null) {
                getHostFragment().showDialog(usingDialog);
            } else {
                mSelectionMade = true;
                EventBus.getDefault().post(new ConnectionSelectedInViewEvent(mSelection));
            }
        }
    }

    @Override
    protected void updateTexts(View root)
    {
        super.updateTexts(root);

        ((TextView)root.findViewById(R.id.view_connection_instructions)).setText(getModel().getInstructions());
    }
}
