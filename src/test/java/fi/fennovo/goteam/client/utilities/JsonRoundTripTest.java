/*
 * Serializes answers and downloaded activities with Helpers.toJSON and Helpers.toObject, both
 * directly and through FileHandle saving and loading files in a temporary folder. It then checks
 * that each element's data comes back as its typed class. answerWithEveryType builds one
 * TaskAnswer holding text, number, checkbox, photo and video-recording answers, and
 * assertEveryType checks every field after a trip. The data helper looks up an element answer by
 * id and checks its type first. The Robolectric runner provides android.net.Uri on the JVM, which
 * FileHandle needs.
 */
package fi.fennovo.goteam.client.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import fi.fennovo.goteam.client.Helpers;
import fi.fennovo.goteam.client.models.backend.GeoCoordinate;
import fi.fennovo.goteam.client.models.backend.activity.Activity;
import fi.fennovo.goteam.client.models.backend.activity.Checkpoint;
import fi.fennovo.goteam.client.models.backend.activity.Task;
import fi.fennovo.goteam.client.models.backend.activity.TaskElement;
import fi.fennovo.goteam.client.models.backend.task_answer.TaskAnswer;
import fi.fennovo.goteam.client.models.backend.task_answer.TaskElementAnswer;
import fi.fennovo.goteam.client.models.backend.task_element_data.CheckboxTaskElementAnswerData;
import fi.fennovo.goteam.client.models.backend.task_element_data.CheckboxTaskElementData;
import fi.fennovo.goteam.client.models.backend.task_element_data.MultimediaTaskElementData;
import fi.fennovo.goteam.client.models.backend.task_element_data.NumberRangeTaskElementData;
import fi.fennovo.goteam.client.models.backend.task_element_data.TaskElementData;
import fi.fennovo.goteam.client.models.backend.task_element_data.TextTaskElementData;
import fi.fennovo.goteam.client.models.backend.task_element_data.WeblinkTaskElementData;
import fi.fennovo.goteam.client.models.runtime.ActivityData;
import fi.fennovo.goteam.client.models.runtime.BinData;
import fi.fennovo.goteam.client.persistence.FileHandle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers and downloaded activities go through Helpers' JSON mapper when saved (FileHandle), loaded
 * and copied for sending; their typed data must come back as the same classes.
 */
@RunWith(RobolectricTestRunner.class)
public class JsonRoundTripTest {

    /**
     * A fresh folder is made for each test and removed afterwards, so file names can repeat across
     * tests.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void answerWithEveryTypeSurvivesSaveAndLoadOfActivityData() throws Exception {
        ActivityData data = new ActivityData();
        TaskAnswer answer = answerWithEveryType();
        // The answer goes into the map directly and also through addTaskAnswer. After loading, it
        // is read back both from the map and from the send queue.
        data.getTaskAnswers().put(answer.getTaskId(), answer);
        data.addTaskAnswer(answer);
        FileHandle file = new FileHandle(Uri.fromFile(mFolder.newFile("activityData.json")));
        // saveModel reports success as true.
        assertTrue(file.saveModel(data));

        ActivityData loaded = file.loadModelOfClass(ActivityData.class);
        // 3L is the task id set in answerWithEveryType.
        assertEveryType(loaded.getTaskAnswers().get(3L));
        // peek reads the queued answer without removing it.
        assertEveryType(loaded.getTaskAnswerSendQueue().peek());
    }

    @Test
    public void sendCopyCarriesPhotoBytesAndLeavesOriginal() {
        // As TaskAnswerSendAction.prepareAnswerForSending does.
        TaskAnswer answer = answerWithEveryType();
        // The JSON round trip makes a separate copy, so loading photo bytes into the copy leaves
        // the original untouched.
        TaskAnswer copy = Helpers.toObject(Helpers.toJSON(answer), TaskAnswer.class);
        assertEveryType(copy);
        MultimediaTaskElementData photo = (MultimediaTaskElementData) copy.elementAnswerById(4).getAnswerObject();
        // Loading three bytes with a mime type makes the photo carry its content when it is
        // serialized.
        photo.load(new BinData(new byte[] {1, 2, 3}), "image/jpeg");

        String json = Helpers.toJSON(copy);
        // Bytes 01 02 03 are 24 bits that base64 splits into four 6-bit groups, 0, 16, 8 and 3,
        // which give "AQID" after the data-URI prefix.
        assertTrue(json, json.contains("\"data:image/jpeg;base64,AQID\""));
        TaskAnswer sent = Helpers.toObject(json, TaskAnswer.class);
        // The data URI survives being parsed back into a TaskAnswer.
        assertEquals("data:image/jpeg;base64,AQID", ((MultimediaTaskElementData) sent.elementAnswerById(4).getAnswerObject()).getData());
        // The original answer never got any bytes, so its data is still null.
        assertNull(((MultimediaTaskElementData) answer.elementAnswerById(4).getAnswerObject()).getData());
    }

    @Test
    public void downloadedActivitySurvivesSaveAndLoad() throws Exception {
        // The JSON is written with single quotes, which are turned into double quotes before
        // parsing. The \" sequences stay escaped, so rawData holds JSON text such as
        // ["a","b","c"].
        String json = "{'id':7,'uuid':'u-7','name':'Walk','template':{'id':7,'name':'Walk','onDemandTasks':[],"
                + "'checkPoints':[{'id':11,'name':'Gate','radius':25,'requiredPoints':5,"
                + "'position':{'latitude':60.1,'longitude':24.9},'task':{'id':3,'points':10,'elements':["
                + "{'id':1,'type':'TEXT','data':{'id':100,'rawData':'Hello'}},"
                + "{'id':2,'type':'PICTURE','data':{'id':101,'rawData':null}},"
                + "{'id':3,'type':'AUDIO','data':{'id':102,'rawData':'https://example.org/a.mp3'}},"
                + "{'id':4,'type':'CHECK_BOX_ANSWER','data':{'rawData':'[\\\"a\\\",\\\"b\\\",\\\"c\\\"]'},"
                + "'correctAnswer':{'rawData':'[0,2]'}},"
                + "{'id':5,'type':'NUMBER_ANSWER','data':{'rawData':'{}'},'correctAnswer':{'rawData':'{\\\"start\\\":1.5,\\\"end\\\":2}'}},"
                + "{'id':6,'type':'WEBLINK','data':{'rawData':'{\\\"textData\\\":\\\"Open\\\",\\\"urlData\\\":\\\"https://example.org\\\"}'}},"
                + "{'id':7,'type':'ACTIVITY_LINK','data':{'rawData':'{}'}}]}}]}}";
        Activity downloaded = Helpers.toObject(json.replace('\'', '"'), Activity.class);
        // The parsed activity is saved and reloaded, so every check below runs on what came back
        // from the file.
        FileHandle file = new FileHandle(Uri.fromFile(mFolder.newFile("activity.json")));
        assertTrue(file.saveModel(downloaded));
        Activity activity = file.loadModelOfClass(Activity.class);

        assertEquals(7, activity.getId());
        assertEquals("u-7", activity.getUuid());
        Checkpoint checkpoint = activity.getTemplate().getCheckPoints().get(0);
        // Radius and required points come back as boxed numbers.
        assertEquals(25.0, checkpoint.getRadius().doubleValue(), 0);
        assertEquals(5.0, checkpoint.getRequiredPoints().doubleValue(), 0);
        assertEquals(24.9, checkpoint.getPosition().getLongitude(), 0);
        Task task = checkpoint.getTask();
        assertEquals(10, (int) task.getPoints());
        List<TaskElement> elements = task.getElements();

        // A TEXT element's raw string becomes the text of a TextTaskElementData.
        assertEquals("Hello", ((TextTaskElementData) elements.get(0).dataObject()).getText());
        MultimediaTaskElementData picture = (MultimediaTaskElementData) elements.get(1).dataObject();
        // A PICTURE with null raw data is not a URL. Its identifier is the data chunk id 101 as a
        // string, which is also kept as a long id.
        assertFalse(picture.isUrl());
        assertEquals("101", picture.getIdentifier());
        assertEquals(101L, (long) picture.getId());
        MultimediaTaskElementData audio = (MultimediaTaskElementData) elements.get(2).dataObject();
        // An AUDIO element with a URL as raw string counts as a URL and uses that URL as its
        // identifier.
        assertTrue(audio.isUrl());
        assertEquals("https://example.org/a.mp3", audio.getIdentifier());
        // The checkbox data gives three option texts, and the correct answer [0,2] reads back as a
        // set of checked indexes.
        assertEquals(3, ((CheckboxTaskElementData) elements.get(3).dataObject()).getCheckboxTexts().size());
        CheckboxTaskElementAnswerData correct = (CheckboxTaskElementAnswerData) elements.get(3).correctAnswerObject();
        assertTrue(correct.isIndexChecked(0) && !correct.isIndexChecked(1) && correct.isIndexChecked(2));
        // The NUMBER_ANSWER correct answer keeps both ends of its range.
        NumberRangeTaskElementData range = (NumberRangeTaskElementData) elements.get(4).correctAnswerObject();
        assertEquals(1.5, range.getStart(), 0);
        assertEquals(2.0, range.getEnd(), 0);
        // The WEBLINK data fields map to textData and urlData.
        WeblinkTaskElementData link = (WeblinkTaskElementData) elements.get(5).dataObject();
        assertEquals("Open", link.getTextData());
        assertEquals("https://example.org", link.getUrlData());
        // Missing link fields read as empty, never null.
        assertEquals("", ((WeblinkTaskElementData) elements.get(6).dataObject()).getUrlData());
    }

    /**
     * The TaskElements carry only an id and a type, and the answers alone hold the typed data.
     */
    private static TaskAnswer answerWithEveryType() {
        Task task = new Task();
        task.setId(3);
        List<TaskElementAnswer> answers = new ArrayList<TaskElementAnswer>();
        TextTaskElementData text = new TextTaskElementData();
        text.setText("yes");
        answers.add(TaskElementAnswer.answerToTaskElement(element(1, "TEXT_ANSWER"), text));
        NumberRangeTaskElementData number = new NumberRangeTaskElementData();
        number.setStart(1.5);
        number.setEnd(1.5);
        answers.add(TaskElementAnswer.answerToTaskElement(element(2, "NUMBER_ANSWER"), number));
        CheckboxTaskElementAnswerData boxes = new CheckboxTaskElementAnswerData();
        boxes.setIndex(0, true);
        boxes.setIndex(2, true);
        answers.add(TaskElementAnswer.answerToTaskElement(element(3, "CHECK_BOX_ANSWER"), boxes));
        answers.add(TaskElementAnswer.answerToTaskElement(element(4, "PHOTO_ANSWER"),
                new MultimediaTaskElementData("4_answer_1000")));
        TextTaskElementData video = new TextTaskElementData();
        video.setText("abc123");
        // The video-recording answer is carried as TextTaskElementData, and the round trip must
        // keep that class.
        answers.add(TaskElementAnswer.answerToTaskElement(element(5, "VIDEO_RECORDING"), video));
        // 15000 is the answer time that assertEveryType expects back.
        TaskAnswer answer = TaskAnswer.answerToTask(task, new Activity(), answers, 2, 15000, 1234L,
                new GeoCoordinate(60.5, 24.5));
        // Points are set by hand, since check is never called here.
        answer.setMaximumPoints(80);
        answer.setPoints(60);
        return answer;
    }

    private static void assertEveryType(TaskAnswer answer) {
        assertEquals(3, answer.getTaskId());
        assertEquals(60, answer.getPoints());
        assertEquals(80, answer.getMaximumPoints());
        assertEquals(15000, answer.getAnswerTime());
        assertEquals(5, answer.getElementAnswers().size());
        assertEquals("yes", ((TextTaskElementData) data(answer, 1, "TEXT_ANSWER")).getText());
        assertEquals(1.5, ((NumberRangeTaskElementData) data(answer, 2, "NUMBER_ANSWER")).getEnd(), 0);
        CheckboxTaskElementAnswerData boxes = (CheckboxTaskElementAnswerData) data(answer, 3, "CHECK_BOX_ANSWER");
        // Setting indexes 0 and 2 gives size 2, so size counts the set indexes, not the highest
        // index plus one.
        assertEquals(2, boxes.size());
        assertTrue(boxes.isIndexChecked(0) && boxes.isIndexChecked(2));
        assertEquals("4_answer_1000", ((MultimediaTaskElementData) data(answer, 4, "PHOTO_ANSWER")).getIdentifier());
        assertEquals("abc123", ((TextTaskElementData) data(answer, 5, "VIDEO_RECORDING")).getText());
    }

    private static TaskElementData data(TaskAnswer answer, long elementId, String type) {
        TaskElementAnswer elementAnswer = answer.elementAnswerById(elementId);
        // The type check makes sure the answer came back on the right element before its data is
        // cast.
        assertEquals(type, elementAnswer.getType());
        return elementAnswer.getAnswerObject();
    }

    private static TaskElement element(long id, String type) {
        TaskElement element = new TaskElement();
        element.setId(id);
        element.setType(type);
        return element;
    }
}
