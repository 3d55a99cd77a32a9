/*
 * Shows a link element as a button. When both its text and its URL are non-empty, it shows the
 * text in white over the positive color, and a click posts a JoinActivityTaskButtonClickedEvent
 * carrying the URL on the default EventBus. Otherwise the button is gray and gets no click
 * listener.
 */
package fi.fennovo.goteam.client.views.task_elements;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.greenrobot.event.EventBus;

import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.events.JoinActivityTaskButtonClickedEvent;
import fi.fennovo.goteam.client.models.backend.task_element_data.WeblinkTaskElementData;
import fi.fennovo.goteam.client.views.GraphicButton;

/**
 * View implementation for TaskElementType.ActivityLink.
 */
public class ActivityLinkElementView extends AbstractTaskElementView {

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container) {
		GraphicButton root = (GraphicButton) inflater.inflate(R.layout.element_weblink, container, false);
		assert root != null;
		// mElement must be set before createView, and its data object must be a
		// WeblinkTaskElementData, or the cast fails.
		final WeblinkTaskElementData activityLinkData = ((WeblinkTaskElementData) mElement.dataObject());

		// If either the text or url fields are empty, show the link as deactivated
		if (activityLinkData.getTextData().equals("") || activityLinkData.getUrlData().equals("")) {
			root.setFilter(0, inflater.getContext().getResources().getColor(R.color.gray_color));
		} else {
			root.setText(activityLinkData.getTextData());
			root.setFilter(0, inflater.getContext().getResources().getColor(R.color.positive_color));
			root.setConstantTextColor(Color.WHITE);

			root.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					EventBus.getDefault().post(new JoinActivityTaskButtonClickedEvent(activityLinkData.getUrlData()));
				}
			});
		}

		// The inherited helper returns the root as it is.
		return createView(root);
	}
}
