/*
 * Builds either a radio group or a column of checkboxes, one button per text in the element's
 * data; which one depends on whether the element type is RadioGroupAnswer. The buttons are kept in
 * mBoxes in data order, and that position is the index stored in the answer data. Each change of
 * checked state posts an answer-changed event, through each checkbox's own listener or through the
 * group's listener. getAnswer reads the checked positions into a new answer, and setAnswer writes
 * them back onto the buttons.
 */
package fi.fennovo.goteam.client.views.task_elements;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import fi.fennovo.goteam.client.Log;
import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.models.backend.activity.TaskElement;
import fi.fennovo.goteam.client.models.backend.task_answer.TaskElementAnswer;
import fi.fennovo.goteam.client.models.backend.task_element_data.CheckboxTaskElementAnswerData;
import fi.fennovo.goteam.client.models.backend.task_element_data.CheckboxTaskElementData;

import java.util.ArrayList;
import java.util.List;

/**
 * View implementation for checkbox and radio group task elements.
 * 
 * @see CheckboxTaskElementAnswerData
 */
public class CheckboxTaskElementView extends AbstractTaskElementView {

	/**
	 * Filled by createView; getAnswer and setAnswer read it, so createView must run first.
	 */
	private List<CompoundButton> mBoxes = new ArrayList<CompoundButton>();
	private boolean mIsRadioAnswer = false;

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container) {
		mIsRadioAnswer = TaskElement.TaskElementType.RadioGroupAnswer.eq(mElement.getType());

		int rootLayout = mIsRadioAnswer ? R.layout.element_radio_container : R.layout.element_checkbox_container;
		int subLayout = mIsRadioAnswer ? R.layout.element_radio : R.layout.element_checkbox;

		// For radio answers this layout must inflate to a RadioGroup, because it is cast to one
		// below.
		ViewGroup root = (ViewGroup) inflater.inflate(rootLayout, container, false);
		CheckboxTaskElementData data = (CheckboxTaskElementData) mElement.dataObject();
		for (String text : data.getCheckboxTexts()) {
			// Given root as parent only for its layout params; the button is added to root
			// explicitly below.
			CompoundButton cb = (CompoundButton) inflater.inflate(subLayout, root, false);
			cb.setText(text);
			mBoxes.add(cb);
			if (!mIsRadioAnswer) {
				cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						notifyElementChanged();
					}
				});
			}
			root.addView(cb);
		}
		if (mIsRadioAnswer) {
			((RadioGroup) root).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					notifyElementChanged();
				}
			});
		}

		return createView(root);
	}

	@Override
	public TaskElementAnswer getAnswer() {
		CheckboxTaskElementAnswerData answerData = new CheckboxTaskElementAnswerData();
		int checkedCount = 0;
		for (int i = 0; i < mBoxes.size(); i++) {
			if (mBoxes.get(i).isChecked()) {
				// Only checked positions are set; for example, with boxes 0 and 2 of 3 checked,
				// indices 0 and 2 are marked and checkedCount is 2.
				answerData.setIndex(i, true);
				checkedCount++;
			}
		}

		// Only logged; the answer still holds every checked position.
		if (mIsRadioAnswer && checkedCount > 1) {
			Log.w("GoTeam", "More than one radio button was selected! " + checkedCount);
		}

		return TaskElementAnswer.answerToTaskElement(mElement, answerData);
	}

	@Override
	public void setAnswer(TaskElementAnswer answer) {
		// With no saved answer, a radio group defaults to its first option, which needs at least
		// one box; checkboxes are left as they are.
		if (answer == null || answer.getAnswerObject() == null) {
			if (mIsRadioAnswer) {
				mBoxes.get(0).setChecked(true);
			}
			return;
		}
		CheckboxTaskElementAnswerData answerData = (CheckboxTaskElementAnswerData) answer.getAnswerObject();
		int checkedCount = 0;
		for (int i = 0; i < mBoxes.size(); i++) {
			// Every box is set, so any box the saved data does not mark is unchecked.
			boolean isChecked = answerData.isIndexChecked(i);
			mBoxes.get(i).setChecked(isChecked);
			
			if(isChecked) {
				checkedCount++;
			}
		}
		if (mIsRadioAnswer && checkedCount > 1) {
			Log.w("GoTeam", "More than one radio button was selected! " + checkedCount);
		}
	}
}
