/*
 * Asks a supervisor for a password before a task can continue, or lets the user give up. OK
 * accepts the input when the model has no password or the text matches it exactly, and otherwise
 * shows a wrong-password dialog. Pass asks for confirmation first. Each outcome is posted on the
 * EventBus as the object built by newOkEvent or newPassEvent, and subclasses override those hooks
 * to reuse the same screen for other flows.
 */
package fi.fennovo.goteam.client.fragments.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.dialogs.SimpleDialog;
import fi.fennovo.goteam.client.events.CorrectTaskSupervisorPasswordEnteredEvent;
import fi.fennovo.goteam.client.events.TaskQueuingSkippedEvent;
import fi.fennovo.goteam.client.models.runtime.view.SupervisorViewModel;
import fi.fennovo.goteam.client.protocols.CallbackBlock;
import fi.fennovo.goteam.client.protocols.ViewManager;
import fi.fennovo.goteam.client.views.GraphicButton;
import fi.fennovo.goteam.client.views.InputMethodCloser;

public class TaskQueueFragment extends ActivityViewFragment<SupervisorViewModel> {

    private EditText mPasswordEdit = null;
    protected GraphicButton mOkButton = null;
    protected GraphicButton mPassButton = null;

    @Override
    public ViewManager.ViewId getViewId() {
        return ViewManager.ViewId.TASK_QUEUE_VIEW;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.view_task_queue, container, false);

        if (getModel() == null) {
            setModel(new SupervisorViewModel());
        }

        // The password field is looked up before the buttons are built, because both click
        // listeners read mPasswordEdit.
        mPasswordEdit = (EditText) root.findViewById(R.id.view_queue_password);
        createOkButton(root);
        createPassButton(root);

        new InputMethodCloser(root, mPasswordEdit);
        return root;
    }

    @Override
    protected void updateTexts(View root) {
        super.updateTexts(root);

        ((TextView)root.findViewById(R.id.view_queue_description)).setText(R.string.view_queue_description);
        mPasswordEdit.setHint(R.string.general_password);
        // Button colours are applied in updateTexts together with the labels, so they are set
        // again on every text update.
        mOkButton.setFilter(Color.TRANSPARENT, getResources().getColor(R.color.positive_color));
        mOkButton.setConstantTextColor(Color.WHITE);
        mOkButton.setText(R.string.general_ok);
        mPassButton.setFilter(Color.TRANSPARENT, getResources().getColor(R.color.negative_color));
        mPassButton.setConstantTextColor(Color.WHITE);
        mPassButton.setText(R.string.general_pass);
    }

    private void createOkButton(View root) {
        mOkButton = (GraphicButton) root.findViewById(R.id.view_queue_ok);
        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is closed before the check so that it does not stay open over the
                // dialog or the next view.
                InputMethodCloser.closeInput(mPasswordEdit);
                if (checkPassword()) {
                    EventBus.getDefault().post(newOkEvent());
                } else {
                    showWrongPasswordDialog();
                }
            }
        });
    }


    private void createPassButton(View root) {
        mPassButton = (GraphicButton) root.findViewById(R.id.view_queue_pass);
        mPassButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodCloser.closeInput(mPasswordEdit);
                getHostFragment().showDialog(new SimpleDialog.Builder().text(R.string.view_queue_give_up).cancellable(true)
                        .callback(new CallbackBlock.P2<SimpleDialog, Boolean>() {
                            @Override
                            public void call(SimpleDialog dialog, Boolean ok) {
                                // The event is posted only when the user confirms and the fragment
                                // is still resumed, so a confirmation that arrives after the
                                // fragment has paused does nothing.
                                if (ok && isResumed()) {
                                    EventBus.getDefault().post(newPassEvent());
                                }
                            }
                        })
                        .build());
            }
        });
    }

    /**
     * These factories are overridden by subclasses to post different events from the same buttons.
     */
    protected Object newOkEvent() {
        return new CorrectTaskSupervisorPasswordEnteredEvent();
    }

    protected Object newPassEvent() {
        return new TaskQueuingSkippedEvent();
    }

    private boolean checkPassword() {
        // A null model password accepts any input. Otherwise the typed text must match exactly,
        // case included, so an empty field passes only when the password is the empty string.
        return getModel().getPassword() == null || getModel().getPassword().equals(mPasswordEdit.getText().toString());
    }

    private void showWrongPasswordDialog() {
        getHostFragment().showDialog(new SimpleDialog.Builder().text(R.string.general_wrong_password).build());
    }
}
