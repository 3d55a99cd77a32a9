/*
 * Builds tasks worth 100 points out of TaskElements whose data and correct answers are raw strings
 * in DataChunks. It answers them with typed TaskElementAnswers and reads the points that
 * TaskAnswer.check gives. The score helper makes a fresh TaskAnswer for each call, checks it with
 * a duration, and confirms that the duration is stored as the answer time. The tests cover text
 * patterns, number ranges, checkbox and radio partial credit, photos, averaging over answer
 * elements, and the stepwise loss of points over time.
 */
package fi.fennovo.goteam.client.models.backend.task_answer;

import static org.junit.Assert.assertEquals;

import fi.fennovo.goteam.client.models.backend.activity.Activity;
import fi.fennovo.goteam.client.models.backend.activity.DataChunk;
import fi.fennovo.goteam.client.models.backend.activity.Task;
import fi.fennovo.goteam.client.models.backend.activity.TaskElement;
import fi.fennovo.goteam.client.models.backend.task_element_data.CheckboxTaskElementAnswerData;
import fi.fennovo.goteam.client.models.backend.task_element_data.MultimediaTaskElementData;
import fi.fennovo.goteam.client.models.backend.task_element_data.NumberRangeTaskElementData;
import fi.fennovo.goteam.client.models.backend.task_element_data.TaskElementData;
import fi.fennovo.goteam.client.models.backend.task_element_data.TextTaskElementData;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * TaskAnswer.check scores through TaskAnswerChecker: each answer element gives 0..1, the task's
 * points are the time-adjusted maximum scaled by the mean.
 */
public class TaskAnswerTest {

    @Test
    public void textAnswerMatchesPatternWholeIgnoringCaseAndSpaces() {
        TaskElement e = element(1, "TEXT_ANSWER", null, "yes|ok");
        // " YES " passes once trimmed and compared without case, while "yes please" fails because
        // the pattern must match the whole answer.
        assertEquals(100, score(task(e), answer(e, text(" YES "))));
        assertEquals(100, score(task(e), answer(e, text("ok"))));
        assertEquals(0, score(task(e), answer(e, text("yes please"))));
        // A null answer text scores 0 rather than throwing.
        assertEquals(0, score(task(e), answer(e, text(null))));
        // A blank pattern accepts anything.
        TaskElement any = element(2, "TEXT_ANSWER", null, " ");
        assertEquals(100, score(task(any), answer(any, text("whatever"))));
    }

    @Test
    public void numberAnswerMustLieInInclusiveRange() {
        // The data chunk is an empty object, and the correct answer is a range whose two ends, 10
        // and 20.5, both count.
        TaskElement e = element(1, "NUMBER_ANSWER", "{}", "{\"start\":10,\"end\":20.5}");
        assertEquals(100, score(task(e), answer(e, number(10))));
        assertEquals(100, score(task(e), answer(e, number(20.5))));
        assertEquals(0, score(task(e), answer(e, number(9.99))));
        assertEquals(0, score(task(e), answer(e, number(21))));
        // One bound alone is an exact value.
        TaskElement exact = element(2, "NUMBER_ANSWER", "{}", "{\"start\":7}");
        assertEquals(100, score(task(exact), answer(exact, number(7))));
        // 8 misses the exact value 7.
        assertEquals(0, score(task(exact), answer(exact, number(8))));
    }

    @Test
    public void checkboxGivesPartialCredit() {
        // Four options, the first two correct: right picks count against 2, wrong ones against 4.
        TaskElement e = element(1, "CHECK_BOX_ANSWER", "[\"a\",\"b\",\"c\",\"d\"]", "[0,1]");
        // The expected values fit right/2 minus wrong/4, floored at 0: two right picks give 1 in
        // any order.
        assertEquals(100, score(task(e), answer(e, boxes(1, 0))));
        // One right and one wrong pick give 0.5 - 0.25 = 0.25, so 25.
        assertEquals(25, score(task(e), answer(e, boxes(0, 2))));
        // All four picks give 1 - 0.5 = 0.5, so 50.
        assertEquals(50, score(task(e), answer(e, boxes(0, 1, 2, 3))));
        // Two wrong picks give 0 - 0.5, which is floored to 0.
        assertEquals(0, score(task(e), answer(e, boxes(2, 3))));
        assertEquals(0, score(task(e), answer(e, boxes())));
        // The correct answer may also be one flag per option.
        TaskElement flags = element(2, "CHECK_BOX_ANSWER", "{\"checkboxTexts\":[\"a\",\"b\",\"c\",\"d\"]}",
                "[true,true,false,false]");
        // The flags mark a and b as right, so picking b and d gives 0.5 - 0.25, the same as the
        // index form.
        assertEquals(25, score(task(flags), answer(flags, boxes(1, 3))));
        // A radio group is scored with the same list of correct indexes, and a wrong pick gives 0.
        TaskElement radio = element(3, "RADIO_GROUP_ANSWER", "[\"x\",\"y\",\"z\"]", "[2]");
        assertEquals(100, score(task(radio), answer(radio, boxes(2))));
        assertEquals(0, score(task(radio), answer(radio, boxes(1))));
    }

    @Test
    public void photoCountsWhenPresentAndElementsAverage() {
        TaskElement photo = element(1, "PHOTO_ANSWER", null, null);
        // An identifier makes the photo count, while the no-argument instance scores 0.
        assertEquals(100, score(task(photo), answer(photo, new MultimediaTaskElementData("1_answer_5"))));
        assertEquals(0, score(task(photo), answer(photo, new MultimediaTaskElementData())));
        // Two answer elements, one right and one unanswered, and a display element that is not graded.
        TaskElement text = element(2, "TEXT_ANSWER", null, "42");
        TaskElement info = element(3, "TEXT", "Read this", null);
        // The photo is unanswered and the text is right, so (0 + 1) / 2 = 0.5 gives 50; the TEXT
        // element is left out of the mean.
        assertEquals(50, score(task(photo, text, info), answer(text, text("42"))));
    }

    @Test
    public void pointsFallWithTimeInStepsButNeverBelowZero() {
        // 100 points, 60 s, 4 steps: the maximum drops by 25 per started 15 s.
        Task task = task();
        task.setPointsDecreaseWithTime(true);
        task.setTimeLimit(60000L);
        task.setNumberOfPointDecreaseSteps(4);
        assertEquals(100, score(task, 0));
        // 20000 / 15000 is 1 whole step, so 100 - 25 = 75.
        assertEquals(75, score(task, 20000));
        // 50000 ms is 3 whole steps, so 100 - 75 = 25.
        assertEquals(25, score(task, 50000));
        // Past the 60 s limit, no points remain.
        assertEquals(0, score(task, 70000));
        TaskAnswer late = TaskAnswer.answerToTask(task, new Activity(), new ArrayList<TaskElementAnswer>(), 0, 0, 0L, null);
        // With no element answers at all, a 200 s answer still has its maximum cut to 0 and
        // reports 200000 ms as 200 seconds.
        late.check(task, 200000);
        assertEquals(0, late.getMaximumPoints());
        assertEquals(0, late.getPoints());
        assertEquals(200, late.answerDurationInSeconds());
        // Without the option the time does not matter.
        task.setPointsDecreaseWithTime(false);
        // The same 200 s duration gives full points once the option is off.
        assertEquals(100, score(task, 200000));
    }

    private static int score(Task task, int durationMs, TaskElementAnswer... answers) {
        TaskAnswer answer = TaskAnswer.answerToTask(task, new Activity(), Arrays.asList(answers), 0, 0, 0L, null);
        answer.check(task, durationMs);
        assertEquals(durationMs, answer.getAnswerTime());
        return answer.getPoints();
    }

    private static int score(Task task, TaskElementAnswer answer) {
        // The duration is 0, so time never lowers these scores.
        return score(task, 0, answer);
    }

    private static Task task(TaskElement... elements) {
        Task task = new Task();
        task.setId(9);
        task.setPoints(100);
        task.setNumberOfPointDecreaseSteps(1);
        // Copying gives the task a resizable list instead of the fixed-size view that
        // Arrays.asList returns.
        task.setElements(new ArrayList<TaskElement>(Arrays.asList(elements)));
        return task;
    }

    private static TaskElement element(long id, String type, String data, String correctAnswer) {
        TaskElement element = new TaskElement();
        element.setId(id);
        element.setType(type);
        element.setData(chunk(data));
        element.setCorrectAnswer(chunk(correctAnswer));
        return element;
    }

    private static DataChunk chunk(String rawData) {
        // A null string gives no chunk at all rather than a chunk with null raw data, so an
        // element without data or a correct answer keeps null there.
        if (rawData == null) {
            return null;
        }
        DataChunk chunk = new DataChunk();
        chunk.setRawData(rawData);
        return chunk;
    }

    private static TaskElementAnswer answer(TaskElement element, TaskElementData data) {
        return TaskElementAnswer.answerToTaskElement(element, data);
    }

    private static TextTaskElementData text(String value) {
        TextTaskElementData text = new TextTaskElementData();
        text.setText(value);
        return text;
    }

    private static NumberRangeTaskElementData number(double value) {
        // A number answer is a range whose start and end are equal.
        NumberRangeTaskElementData range = new NumberRangeTaskElementData();
        range.setStart(value);
        range.setEnd(value);
        return range;
    }

    private static CheckboxTaskElementAnswerData boxes(int... indexes) {
        CheckboxTaskElementAnswerData boxes = new CheckboxTaskElementAnswerData();
        for (int index : indexes) {
            // Only the picked indexes are set, and their order doesn't matter, as boxes(1, 0)
            // scoring full shows.
            boxes.setIndex(index, true);
        }
        return boxes;
    }
}
