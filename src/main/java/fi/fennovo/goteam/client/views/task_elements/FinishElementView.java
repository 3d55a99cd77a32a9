/*
 * Shows the finish element as a button with the element's text in white over the negative color. A
 * click opens a cancellable confirmation dialog. Only when it returns true does the view post the
 * answer-changed event and then an ActivityFinishingTaskButtonClickedEvent on the default
 * EventBus, in that order.
 */
package fi.fennovo.goteam.client.views.task_elements;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.greenrobot.event.EventBus;

import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.dialogs.SimpleDialog;
import fi.fennovo.goteam.client.events.ActivityFinishingTaskButtonClickedEvent;
import fi.fennovo.goteam.client.models.backend.task_element_data.TextTaskElementData;
import fi.fennovo.goteam.client.protocols.CallbackBlock;
import fi.fennovo.goteam.client.views.GraphicButton;

/**
 * View implementation for TaskElementType.Finish.
 * 
 * @see TaskElementType
 */
public class FinishElementView extends AbstractTaskElementView implements
		View.OnClickListener {
	@Override
	public View createView(LayoutInflater inflater, ViewGroup container) {
		GraphicButton root = (GraphicButton) inflater.inflate(
				R.layout.element_finish, container, false);
		assert root != null;
		// The element's data object must be a TextTaskElementData, or the cast fails.
		TextTaskElementData textData = (TextTaskElementData) mElement.dataObject();
		root.setText(textData.getText());
		root.setFilter(0, inflater
				.getContext().getResources().getColor(R.color.negative_color));
		root.setConstantTextColor(Color.WHITE);
		// The view object itself handles the click through its onClick method.
		root.setOnClickListener(this);
		return createView(root);
	}

	@Override
	public void onClick(View v) {
		mHostController.getHostFragment().showDialog(
				new SimpleDialog.Builder().cancellable(true)
						.text(R.string.view_task_finish_confirmation)
						.callback(new CallbackBlock.P2<SimpleDialog, Boolean>() {
							@Override
							public void call(SimpleDialog dialog, Boolean ok) {
								if (ok) {
									// Set answer and mark as finished
									notifyElementChanged();
									// Posted only after confirmation, and after the answer-changed
									// event for this element.
									EventBus.getDefault().post(new ActivityFinishingTaskButtonClickedEvent());
								}
							}
						}).build());
	}
}
