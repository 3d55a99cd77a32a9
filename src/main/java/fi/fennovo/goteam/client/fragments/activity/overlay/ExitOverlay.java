/*
 * Inflates the exit question page and wires its yes and no buttons to one shared listener. The
 * listener disables both buttons and posts the answer on the default EventBus. The answer is true
 * only when the clicked view is the yes button.
 */
package fi.fennovo.goteam.client.fragments.activity.overlay;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.greenrobot.event.EventBus;

import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.events.AboutExitResultEvent;

/**
 * Overlay page asking whether to leave the activity. The answer goes out as an
 * AboutExitResultEvent: true leads to the exit confirmation, false closes the overlay menu.
 */
public class ExitOverlay extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.overlay_exit, container, false);
        final View yes = view.findViewById(R.id.overlay_exit_yes);
        final View no = view.findViewById(R.id.overlay_exit_no);
        View.OnClickListener answer = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Answered once only, so a double tap cannot post two results
                yes.setEnabled(false);
                no.setEnabled(false);
                // v == yes compares identity, so any view other than the yes button counts as a
                // no.
                EventBus.getDefault().post(new AboutExitResultEvent(v == yes));
            }
        };
        yes.setOnClickListener(answer);
        no.setOnClickListener(answer);
        return view;
    }
}
