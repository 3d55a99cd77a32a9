/*
 * Scores a team's answer to a task. Each answer element of the task is checked against its stored
 * answer object according to its type, and the mean of those scores scales a maximum score that
 * can shrink with the time taken to answer. checkAnswer is the entry point and writes both the
 * maximum and the awarded points back onto the answer. An answer element the team left unanswered
 * adds nothing to the sum, so it counts as 0.
 */
package fi.fennovo.goteam.client.utilities;

import fi.fennovo.goteam.client.Log;
import fi.fennovo.goteam.client.models.backend.activity.Task;
import fi.fennovo.goteam.client.models.backend.activity.TaskElement;
import fi.fennovo.goteam.client.models.backend.task_answer.TaskAnswer;
import fi.fennovo.goteam.client.models.backend.task_answer.TaskElementAnswer;
import fi.fennovo.goteam.client.models.backend.task_element_data.CheckboxTaskElementAnswerData;
import fi.fennovo.goteam.client.models.backend.task_element_data.CheckboxTaskElementData;
import fi.fennovo.goteam.client.models.backend.task_element_data.MultimediaTaskElementData;
import fi.fennovo.goteam.client.models.backend.task_element_data.NumberRangeTaskElementData;
import fi.fennovo.goteam.client.models.backend.task_element_data.TextTaskElementData;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class TaskAnswerChecker {
	
	public static void checkAnswer(TaskAnswer answer, Task task) {
		double correctness = calculateCorrectness(answer, task);
		int maximumPoints = calculateMaximumPoints(task, answer.getAnswerTime());
		answer.setMaximumPoints(maximumPoints);
		// The score is rounded to the nearest whole point, e.g. 100 maximum points with
		// correctness 0.75 gives 75.
		answer.setPoints((int)Math.round(maximumPoints * correctness));
	}
	
	
	private static double calculateCorrectness(TaskAnswer answer, Task task) {
		double correctness = 0.0;
		int numAnswerElements = 0;
		for (TaskElement element : task.getElements()) {
			if (element.isAnswerElement()) {
				++numAnswerElements;
				TaskElementAnswer elementAnswer = answer.elementAnswerById(element.getId());
				if (elementAnswer != null) {
					correctness += checkTaskElementAnswer(elementAnswer, element);
				}
			}
		}
		// Only answer elements count toward the divisor. A task with no answer elements is treated
		// as fully correct rather than dividing by zero.
		return numAnswerElements == 0 ? 1.0 : correctness / (double)numAnswerElements;
	}
	
	private static double checkTaskElementAnswer(TaskElementAnswer elementAnswer, TaskElement element){
		double correctness;
		TaskElement.TaskElementType type = TaskElement.TaskElementType.find(element.getType());
		switch (type) {
		case CheckBoxAnswer:
		case RadioGroupAnswer:
			correctness = checkCheckboxAnswer(elementAnswer, element);
			break;
		case NumberAnswer:
			correctness = checkNumberAnswer(elementAnswer, element);
			break;
		case TextAnswer:
			correctness = checkTextAnswer(elementAnswer, element);
			break;
		case PhotoAnswer:
			correctness = checkPhotoAnswer(elementAnswer, element);
			break;
		// Any other element type is treated as fully correct.
		default:
			correctness = 1.0;
			break;
		}
		return correctness;
	}

	private static double checkTextAnswer(TaskElementAnswer elementAnswer,
			TaskElement element) {
		double result = 1;
		TextTaskElementData answer = (TextTaskElementData)elementAnswer.getAnswerObject();
		TextTaskElementData correctAnswer = (TextTaskElementData)element.correctAnswerObject();
		// A missing or blank correct text accepts any answer, so the result stays 1.
		if (correctAnswer != null && correctAnswer.getText() != null && !correctAnswer.getText().trim().isEmpty()) {
			String answerText;
			if (answer != null && answer.getText() != null) {
				answerText = answer.getText();
			} else {
				answerText = "";
			}
			try {
				// The correct text is used as a case-insensitive regular expression that must
				// match the whole trimmed answer. The group keeps alternatives inside the anchors,
				// so "cat|dog" matches " Dog " but not "cats".
				Pattern regExp = Pattern.compile("^\\s*(" + correctAnswer.getText() + ")\\s*$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
				Matcher matcher = regExp.matcher(answerText.trim());
				if (!matcher.matches()) {
					result = 0;
				}
			} catch (Exception e) {
				// An invalid pattern is caught here and only logged, leaving the result at 1, so
				// the answer is accepted.
				Log.w("GoTeam", "invalid regular expression in task element " + element.getId() + ": " + correctAnswer.getText());
			}
		}
		return result;
	}
	
	private static double checkPhotoAnswer(TaskElementAnswer elementAnswer,
			TaskElement element) {
		MultimediaTaskElementData answer = (MultimediaTaskElementData)elementAnswer.getAnswerObject();
		// Any submitted media with an identifier counts as correct. Its content is not checked.
		return (answer != null && answer.getIdentifier() != null) ? 1.0 : 0.0;
	}

	private static double checkNumberAnswer(TaskElementAnswer elementAnswer,
			TaskElement element) {
		double result = 1;
		NumberRangeTaskElementData answer = (NumberRangeTaskElementData)elementAnswer.getAnswerObject();
		NumberRangeTaskElementData correctAnswer = (NumberRangeTaskElementData)element.correctAnswerObject();
		if (correctAnswer != null) {
			if (answer == null) {
				result = 0;
			}
			else if (!(answer.getStart() >= correctAnswer.getStart() && answer.getEnd() <= correctAnswer.getEnd())) {
				result = 0;
			}
		}
		return result;
	}

	private static double checkCheckboxAnswer(TaskElementAnswer elementAnswer,
			TaskElement element) {
		CheckboxTaskElementData taskElement = (CheckboxTaskElementData)element.dataObject();
		CheckboxTaskElementAnswerData answer = (CheckboxTaskElementAnswerData)elementAnswer.getAnswerObject();
		CheckboxTaskElementAnswerData correctAnswer = (CheckboxTaskElementAnswerData)element.correctAnswerObject();
		double result;
		// With no correct options defined, any answer scores 1.
		if (correctAnswer != null && !correctAnswer.isEmpty()) {
			if (answer == null) {
				result = 0.0;
			}
			else {
				double numElementAnswerOptions = (double)taskElement.getCheckboxTexts().size();
				double numElementCorrectAnswers = (double)correctAnswer.size();
				double numTeamCorrectAnswers = 0.0;
				double numTeamIncorrectAnswers = 0.0;
				
				for (Integer answerIndex : answer) {
					if (correctAnswer.isIndexChecked(answerIndex)) {
						numTeamCorrectAnswers += 1.0;
					} else {
						numTeamIncorrectAnswers += 1.0;
					}
				}

				// Each correct pick adds 1 over the number of correct options, and each wrong pick
				// subtracts 1 over the number of all options, floored at 0. With 5 options, 2 of
				// them correct, one correct and one wrong pick gives 0.5 - 0.2 = 0.3.
				double elementCorrectness = Math.max( 
						numTeamCorrectAnswers / numElementCorrectAnswers - 
						numTeamIncorrectAnswers / numElementAnswerOptions, 
						0.0
					);
				// Rounds to two decimals, e.g. 1/3 becomes 0.33.
				result = ((double)(Math.round(100.0 * elementCorrectness))) / 100.0;
			}
		}
		else {
			result = 1.0;
		}
		return result;
	}
	
	private static int calculateMaximumPoints(Task task, long answerDurationMS) {
		int maximumPoints;
		// Time decay applies only with more than one step, decay turned on and a nonzero time
		// limit. Otherwise the task's full points are the maximum.
		if (task.getNumberOfPointDecreaseSteps() > 1 && task.getPointsDecreaseWithTime() && task.getTimeLimit() != null && task.getTimeLimit() != 0L) {
			double steps = (double)task.getNumberOfPointDecreaseSteps();
			double answerTimeLimit = (double)task.getTimeLimit();
			double relativeTime = 1.0 - (double)answerDurationMS / answerTimeLimit;
			// The remaining fraction of time is rounded up to a whole step and floored at 0. With
			// a 600000 ms limit, 4 steps and an answer after 200000 ms: 0.667 × 4 = 2.67, rounded
			// up to 3, giving 0.75, so 100 points become 75. An answer past the limit gets 0.
			double quantizedRelativeTime = Math.max(0.0, Math.ceil(relativeTime * steps) / steps);
			maximumPoints = (int)Math.round(task.getPoints() * quantizedRelativeTime);
		}
		else {
			maximumPoints = task.getPoints();
		}
		return maximumPoints;
	}
}
