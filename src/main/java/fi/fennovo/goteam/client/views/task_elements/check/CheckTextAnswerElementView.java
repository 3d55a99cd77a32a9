/*
 * Shows the correct text and the team's text for a text task element in two TextViews. createView
 * finds the views and calls update, and setAnswer calls update again whenever the answer changes.
 * Any missing element, answer or data object leaves the matching field empty.
 */
package fi.fennovo.goteam.client.views.task_elements.check;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.models.backend.task_answer.TaskElementAnswer;
import fi.fennovo.goteam.client.models.backend.task_element_data.TextTaskElementData;
import fi.fennovo.goteam.client.views.task_elements.AbstractTaskElementView;

/**
 * Checking view for the Text elements.
 */
public class CheckTextAnswerElementView extends AbstractTaskElementView
{
	/** TextView that displays the correct answer. */
	private TextView mCorrectAnswer = null;

	/** TextView that displays the team answer. */
	private TextView mTeamAnswer = null;

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container)
	{
		final View root = inflater.inflate(R.layout.check_element_text_answer, container, false);

		assert root != null;

		mTeamAnswer = (TextView) root.findViewById(R.id.task_element_text_team_answer);
		mCorrectAnswer = (TextView) root.findViewById(R.id.task_element_text_correct_answer);

		update();

		return createView(root);
	}

	@Override
	public void setAnswer(final TaskElementAnswer answer)
	{
		super.setAnswer(answer);

		update();
	}

	private void update()
	{
		// Before createView the views are null; the update call inside createView fills them
		// later.
		if (mCorrectAnswer == null || mTeamAnswer == null)
			return;

		if (mElement != null)
		{
			// The cast expects TextTaskElementData; any other correct-answer type throws
			// ClassCastException.
			final TextTaskElementData correct = (TextTaskElementData) mElement.correctAnswerObject();
			if (correct != null)
				mCorrectAnswer.setText(correct.getText());
			else
				mCorrectAnswer.setText("");
		}
		else
		{
			mCorrectAnswer.setText("");
		}

		if (mAnswer != null)
		{
			// The same cast applies to the team's answer object.
			final TextTaskElementData answer = (TextTaskElementData) mAnswer.getAnswerObject();
			if (answer != null)
				mTeamAnswer.setText(answer.getText());
			else
				mTeamAnswer.setText("");
		}
		else
		{
			mTeamAnswer.setText("");
		}
	}
}
