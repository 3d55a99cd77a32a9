/*
 * Shows a checking table for a checkbox or radio-group task element, with one row per option text,
 * a team box and a correct-answer box. createView inflates the rows and collects the two boxes of
 * each row into parallel lists, in option order. update() then sets each pair from the team's
 * answer and the element's correct answer, and colours the team box. setAnswer may come before
 * createView: update then finds empty lists and sets nothing, and the update call at the end of
 * createView fills the boxes later.
 */
package fi.fennovo.goteam.client.views.task_elements.check;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.models.backend.activity.TaskElement;
import fi.fennovo.goteam.client.models.backend.task_answer.TaskElementAnswer;
import fi.fennovo.goteam.client.models.backend.task_element_data.CheckboxTaskElementAnswerData;
import fi.fennovo.goteam.client.models.backend.task_element_data.CheckboxTaskElementData;
import fi.fennovo.goteam.client.views.task_elements.AbstractTaskElementView;

import java.util.ArrayList;
import java.util.List;

/**
 * Checking view for the CheckBox elements. Shows a compact answer in a table form.
 */
public class CheckCheckboxAnswerElementView extends AbstractTaskElementView{
	/** Containers for each checkbox, for both team answers and correct answers */
	private List<CompoundButton> mTeamBoxes = new ArrayList<CompoundButton>();
	/**
	 * Index i here pairs with index i in mTeamBoxes; update reads both lists by the same index, so
	 * rows must add to both together.
	 */
	private List<CompoundButton> mCorrectBoxes = new ArrayList<CompoundButton>();
	
	/** Whether the answer is a 'choose one' type (RadioGroupElementView). */
	private boolean mIsRadioAnswer = false;
	
	/**
	 * Inflates the element.
	 */
	@Override
	public View createView(LayoutInflater inflater, ViewGroup container) {
		// Set before update runs, because teamAnswerBackground reads this flag.
		mIsRadioAnswer = TaskElement.TaskElementType.RadioGroupAnswer.eq(mElement.getType());
		
		final int subLayout = mIsRadioAnswer ? R.layout.check_element_radiobox : R.layout.check_element_checkbox;
		
		final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.check_element_checkbox_container, container, false);
		assert(root != null);
		
		// Clears any children defined in the container layout, so only the header and option rows
		// appear.
		root.removeAllViews();
		
		final ViewGroup header = (ViewGroup) inflater.inflate(R.layout.check_element_checkbox_header, root, false);
		assert(header != null);
		root.addView(header);
		
		//add a checkbox for each different option
		final CheckboxTaskElementData data = (CheckboxTaskElementData) mElement.dataObject();
		
		for(final String text : data.getCheckboxTexts()){
			// Inflated with root as the parent so layout params apply, but not attached; addView
			// attaches it below.
			final ViewGroup item = (ViewGroup) inflater.inflate(subLayout, root, false);
			assert(item != null);
			
			final TextView label = (TextView) item.findViewById(R.id.task_element_checkbox_label);
			label.setText(text);
			mTeamBoxes.add((CompoundButton) item.findViewById(R.id.task_element_checkbox_team));
			mCorrectBoxes.add((CompoundButton) item.findViewById(R.id.task_element_checkbox_correct));
			root.addView(item);
		}
		
		// Covers an answer that was set before the view existed.
		update();
		
		return createView(root);
	}
	
	/*
	 * Updates the displayed answer data (non-Javadoc)
	 * @see fi.fennovo.goteam.client.views.task_elements.AbstractTaskElementView#setAnswer(fi.fennovo.goteam.client.models.backend.task_answer.TaskElementAnswer)
	 */
	@Override
	public void setAnswer(final TaskElementAnswer answer){
		// The base class handles the answer first, so update sees the new mAnswer.
		super.setAnswer(answer);
		
		update();
	}
	
	/**
	 * Update the checkboxes to show the current answer.
	 */
	private void update(){
		if(mAnswer == null || mElement == null){
			return;
		}

		// Either data object may be null; each null reads as every box unchecked.
		final CheckboxTaskElementAnswerData answer = (CheckboxTaskElementAnswerData) mAnswer.getAnswerObject();
		final CheckboxTaskElementAnswerData correctAnswer = (CheckboxTaskElementAnswerData) mElement.correctAnswerObject();
		
		for(int i = 0; i < mTeamBoxes.size(); ++i){
			final CompoundButton team = mTeamBoxes.get(i);
			final CompoundButton correct = mCorrectBoxes.get(i);
			
			// True only when answer data exists and option i is checked in it; the ternary adds
			// nothing beyond that.
			final boolean teamAnswer = answer != null && answer.isIndexChecked(i) ? true : false;
			final boolean correctAnswer2 = correctAnswer != null && 
					correctAnswer.isIndexChecked(i) ? true : false;
			
			team.setChecked(teamAnswer);
			correct.setChecked(correctAnswer2);
			
			// Only the team box is coloured; the correct box keeps its layout background.
			team.setBackgroundResource(teamAnswerBackground(teamAnswer, correctAnswer2));
		}
	}
	
	/**
	 * Whether team answer was correct or not.
	 * @return resolved background
	 */
	private int teamAnswerBackground(boolean teamAnswer, boolean correctAnswer){
		// For radio answers, a picked option is positive if it is correct and negative if not, and
		// an unpicked option gets the plain cell background whatever the correct answer is. For
		// checkboxes, matching states are positive, so team unchecked with correct checked gives
		// negative.
		int background = R.drawable.cell_background_positive;
		
		if(mIsRadioAnswer){
			if(teamAnswer){
				if(!correctAnswer){
					background = R.drawable.cell_background_negative;
				}
			} else {
				background = R.drawable.cell_background;
			}
		} else {
			if(teamAnswer != correctAnswer){
				background = R.drawable.cell_background_negative;
			}
		}
		
		return background;
	}
}
