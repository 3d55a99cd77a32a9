/*
 * Shows a number task element's accepted range next to the team's number, and colours the team
 * value positive when it lies inside the range. createView looks up the two TextViews and calls
 * update, and setAnswer calls update too, so either order of calls ends with a filled view.
 * Numbers are formatted with the default-locale NumberFormat, so separators follow the device
 * settings.
 */
package fi.fennovo.goteam.client.views.task_elements.check;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.models.backend.task_answer.TaskElementAnswer;
import fi.fennovo.goteam.client.models.backend.task_element_data.NumberRangeTaskElementData;
import fi.fennovo.goteam.client.views.task_elements.AbstractTaskElementView;

import java.text.NumberFormat;

/**
 * Checking view for the Number elements.
 */
public class CheckNumberAnswerElementView extends AbstractTaskElementView
{
	/** Displays the correct answer. */
	private TextView mCorrectAnswer = null;

	/** Displays the team answer. */
	private TextView mTeamAnswer = null;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * fi.fennovo.goteam.client.views.task_elements.AbstractTaskElementView#createView
	 * (android.view.LayoutInflater, android.view.ViewGroup)
	 */
	@Override
	public View createView(LayoutInflater inflater, ViewGroup container)
	{
		final View root = inflater.inflate(R.layout.check_element_number_answer, container, false);

		assert root != null;

		mTeamAnswer = (TextView) root.findViewById(R.id.task_element_number_team_answer);
		mCorrectAnswer = (TextView) root.findViewById(R.id.task_element_number_correct_answer);

		update();

		return createView(root);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * fi.fennovo.goteam.client.views.task_elements.AbstractTaskElementView#setAnswer
	 * (fi.fennovo.goteam.client.models.backend.task_answer.TaskElementAnswer)
	 */
	@Override
	public void setAnswer(TaskElementAnswer answer)
	{
		super.setAnswer(answer);

		update();
	}

	/**
	 * Updates the UI with new answer data.
	 */
	private void update()
	{
		// Before createView the fields do not exist yet; createView calls update again.
		if ((mCorrectAnswer == null) || (mTeamAnswer == null))
		{
			return;
		}

		// Without an element there is no range to show, so both fields are blanked and the
		// background is left unchanged.
		if (mElement == null)
		{
			mCorrectAnswer.setText("");
			mTeamAnswer.setText("");

			return;
		}
		else
		{
			final NumberRangeTaskElementData correctRange = (NumberRangeTaskElementData) mElement
					.correctAnswerObject();

			final NumberFormat formatter = NumberFormat.getInstance();
			// With at most 8 fraction digits, 1.123456789 shows as 1.12345679, and 3.0 shows as 3.
			formatter.setMaximumFractionDigits(8);

			// Format and set the correct answer.
			if (correctRange != null)
			{
				// The range string resource receives the formatted start and end values as its two
				// arguments.
				final String correct = mHostController.getString(R.string.view_task_number_range_format,
						formatter.format(correctRange.getStart()), formatter.format(correctRange.getEnd()));

				mCorrectAnswer.setText(correct);
			}
			else
			{
				mCorrectAnswer.setText("");
			}

			// Format and set the team answer.
			if ((mAnswer == null) || (mAnswer.getAnswerObject() == null))
			{
				mTeamAnswer.setText("");
				// A missing answer shows an empty field on the negative colour.
				mTeamAnswer.setBackgroundColor(mHostController.getResources().getColor(
						R.color.negative_color));
			}
			else
			{
				final NumberRangeTaskElementData answerRange = (NumberRangeTaskElementData) mAnswer
						.getAnswerObject();
				// Only the start is shown, but both start and end are checked against the range
				// below.
				mTeamAnswer.setText(formatter.format(answerRange.getStart()));

				// Check if the answer lies within the correct range.
				if ((correctRange != null) && (answerRange.getStart() >= correctRange.getStart())
						&& (answerRange.getEnd() <= correctRange.getEnd()))
				{
					// Positive when the team range lies inside the correct range; with a correct
					// range of 10 to 20, a team value of 15 is positive and 9 is negative. With no
					// correct range, the team value is always negative.
					mTeamAnswer.setBackgroundColor(mHostController.getResources().getColor(
							R.color.positive_color));
				}
				else
				{
					mTeamAnswer.setBackgroundColor(mHostController.getResources().getColor(
							R.color.negative_color));
				}
			}
		}
	}
}
