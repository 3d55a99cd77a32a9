/*
 * Reuses the supervisor password screen for a different step. It swaps the view id, the
 * description text and both posted events, and shows a person picture picked at random.
 */
package fi.fennovo.goteam.client.fragments.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.events.SupervisorPasswordAcceptedEvent;
import fi.fennovo.goteam.client.events.SupervisorPasswordSkippedEvent;
import fi.fennovo.goteam.client.protocols.ViewManager;

public class TaskSupervisorPasswordFragment extends TaskQueueFragment {

    @Override
    public ViewManager.ViewId getViewId() {
        return ViewManager.ViewId.TASK_SUPERVISOR_PASSWORD_VIEW;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass inflates the layout and wires the password field and buttons, so this
        // method only adds the picture.
        View root = super.onCreateView(inflater,container, savedInstanceState);

        // NOTE: The description text is replaced in updateTexts.

        double rndVal = Math.random();
        int pictureRes;
        // Math.random() returns a value in [0, 1), so each picture is shown about half the time.
        if (rndVal >= 0.5) {
            pictureRes = R.drawable.task_check_person_female;
        } else {
            pictureRes = R.drawable.task_check_person_male;
        }

        ImageView image = (ImageView) root.findViewById(R.id.view_queue_image);
        image.setImageResource(pictureRes);
        return root;
    }

    @Override
    protected void updateTexts(View root) {
        // The superclass sets the queue description first, and the next line overwrites it, so the
        // super call must come before it.
        super.updateTexts(root);
        ((TextView)root.findViewById(R.id.view_queue_description)).setText(R.string.view_task_supervisor_password_description);
    }

    @Override
    protected Object newOkEvent() {
        return new SupervisorPasswordAcceptedEvent();
    }

    @Override
    protected Object newPassEvent() {
        return new SupervisorPasswordSkippedEvent();
    }
}
