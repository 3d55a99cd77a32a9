/*
 * Shows the on-demand tasks left view with a details text and two buttons: quit posts
 * QuitButtonClickedInOnDemandTasksLeftViewEvent and play posts OnDemandTaskButtonClickedEvent on
 * the default EventBus. onCreateView looks up both buttons and stores them so updateTexts can
 * label them, and no model data is read.
 */
package fi.fennovo.goteam.client.fragments.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.events.OnDemandTaskButtonClickedEvent;
import fi.fennovo.goteam.client.events.QuitButtonClickedInOnDemandTasksLeftViewEvent;
import fi.fennovo.goteam.client.models.runtime.view.ViewModel;
import fi.fennovo.goteam.client.protocols.ViewManager;
import fi.fennovo.goteam.client.views.GraphicButton;

public class OnDemandTasksLeftFragment extends ActivityViewFragment<ViewModel>
{
    /**
     * Assigned in onCreateView; updateTexts needs them set before it runs.
     */
    private GraphicButton mQuitButton;
    private GraphicButton mPlayButton;

    @Override
    public ViewManager.ViewId getViewId()
    {
        return ViewManager.ViewId.ON_DEMAND_TASKS_LEFT_VIEW;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.view_on_demand_tasks_left, container, false);
        createQuitButton(root);
        createPlayButton(root);

        return root;

    }

    private void createQuitButton(View root)
    {
        mQuitButton = (GraphicButton)root.findViewById(R.id.view_on_demand_quit);
        mQuitButton.setFilter(0, getResources().getColor(R.color.negative_color));
        mQuitButton.setConstantTextColor(Color.WHITE);
        mQuitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new QuitButtonClickedInOnDemandTasksLeftViewEvent());
            }
        });
    }

    private void createPlayButton(View root)
    {
        mPlayButton = (GraphicButton)root.findViewById(R.id.view_on_demand_play);
        mPlayButton.setFilter(0, getResources().getColor(R.color.positive_color));
        mPlayButton.setConstantTextColor(Color.WHITE);
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new OnDemandTaskButtonClickedEvent());
            }
        });
    }

    @Override
    protected void updateTexts(View root)
    {
        // The details text is looked up in the given root each time, while the button labels go
        // through the stored fields.
        super.updateTexts(root);
        ((TextView)root.findViewById(R.id.view_on_demand_details)).setText(R.string.view_on_demand_left_details);
        mQuitButton.setText(R.string.view_on_demand_left_quit);
        mPlayButton.setText(R.string.view_on_demand_left_play);
    }
}
