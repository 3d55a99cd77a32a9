/*
 * Holds the state every task element view shares: the element, its answer, the host fragment and
 * the element's position. The lifecycle hooks do nothing, so subclasses override only the ones
 * they need. Subclasses build their views and finish by passing the root to createView(View).
 * notifyElementChanged posts a TaskElementAnswerChangedEvent for the current element on the
 * default EventBus.
 */
package fi.fennovo.goteam.client.views.task_elements;

import android.view.View;

import de.greenrobot.event.EventBus;

import fi.fennovo.goteam.client.events.TaskElementAnswerChangedEvent;
import fi.fennovo.goteam.client.fragments.activity.ActivityViewFragment;
import fi.fennovo.goteam.client.models.backend.activity.TaskElement;
import fi.fennovo.goteam.client.models.backend.task_answer.TaskElementAnswer;

/**
 * Abstract implementation for TaskElementViews.
 * 
 * @see TaskElementView
 */
public abstract class AbstractTaskElementView implements TaskElementView {

	protected TaskElement mElement = null;
	protected TaskElementAnswer mAnswer = null;
	protected ActivityViewFragment mHostController = null;
	/**
	 * Stays -1 until setElementIndex is called.
	 */
	private int mElementIndex = -1;

	@Override
	public void setTaskElement(TaskElement element) {
		mElement = element;
	}

	@Override
	public TaskElement getTaskElement() {
		return mElement;
	}
	
	@Override
	public void setHostController(ActivityViewFragment controller) {
		mHostController = controller;
	}

	/**
	 * Helper method for child classes, called with the inflated root view.
	 * Returns the root view unchanged.
	 */
	protected View createView(View root) {
		return root;
	}
	
	@Override
	public void onPause() {
		// do nothing
	}
	
	@Override
	public void onResume() {
		// do nothing
	}
	
	@Override
	public void onDestroy() {
		// do nothing
	}

	@Override
	public void updateTexts(View root) {
		// do nothing
	}

	@Override
	public TaskElementAnswer getAnswer() {
		return mAnswer;
	}

	@Override
	public void setAnswer(TaskElementAnswer answer) {
		// A null answer, or one without an answer object, is ignored, so any answer stored earlier
		// stays in place.
		if(answer != null && answer.getAnswerObject() != null){
			mAnswer = answer;
		}
	}
	
	@Override
	public void setElementIndex(int index) {
		mElementIndex = index;		
	}

	@Override
	public int getElementIndex() {
		return mElementIndex;
	}
	
	protected void notifyElementChanged() {
		// Posts whatever mElement holds at call time, which is null if setTaskElement was never
		// called.
		EventBus.getDefault().post(new TaskElementAnswerChangedEvent(mElement));
	}
}
