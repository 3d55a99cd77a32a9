/*
 * Uploads queued task answers to the backend one at a time, oldest first. A tick does nothing
 * while a request is running or the queue is empty. Otherwise it takes the head answer and sends a
 * deep copy with photo data loaded into it. On success the original moves from the send queue to
 * the sent answers, a TaskAnswerSentEvent is posted and the action triggers again at once to drain
 * the queue. A failure leaves the answer at the head, posts TaskAnswerUploadFailedEvent and slows
 * the timer from 10 to 30 seconds.
 */
package fi.fennovo.goteam.client.actions.periodic;

import de.greenrobot.event.EventBus;

import fi.fennovo.goteam.client.Helpers;
import fi.fennovo.goteam.client.Log;
import fi.fennovo.goteam.client.events.TaskAnswerSentEvent;
import fi.fennovo.goteam.client.events.TaskAnswerUploadFailedEvent;
import fi.fennovo.goteam.client.models.backend.activity.TaskElement;
import fi.fennovo.goteam.client.models.backend.task_answer.TaskAnswer;
import fi.fennovo.goteam.client.models.backend.task_answer.TaskElementAnswer;
import fi.fennovo.goteam.client.models.backend.task_element_data.MultimediaTaskElementData;
import fi.fennovo.goteam.client.models.runtime.BinData;
import fi.fennovo.goteam.client.network.NetworkCallback;

public class TaskAnswerSendAction extends PeriodicAction {
    private static final int PERIOD = 10000;                    // normal answer send period
    private static final int PERIOD_AFTER_FAILURE = 30000;      // answer send period after a failed send

    public TaskAnswerSendAction(){
        // The no-argument PeriodicAction constructor is used, which passes false as
        // listenToEvents.
        setPeriod(PERIOD);
    }

    @Override
    protected void onTrigger() {
        if (isRequestRunning() || mActivityData.getTaskAnswerSendQueue().size() == 0) return;

        // element() cannot throw here because the size check above has already returned on an
        // empty queue.
        TaskAnswer queuedAnswer = mActivityData.getTaskAnswerSendQueue().element();
        final TaskAnswer answerToSend = prepareAnswerForSending(queuedAnswer);
        setIsRequestRunning(true);
        mBackend.sendTaskAnswer(answerToSend, new NetworkCallback<Object>() {
            @Override
            public void call(Object arg) {
                setIsRequestRunning(false);
                if (isEnabled()) {
                if (hasError()) {
                    // post failure event
                    EventBus.getDefault().post(new TaskAnswerUploadFailedEvent(getError()));
                    setPeriod(PERIOD_AFTER_FAILURE);
                    Log.e("GoTeam", String.format("Error sending answer: %d. Queue size: %d", getError().getHttpStatusCode(), mActivityData.getTaskAnswerSendQueue().size()));
                } else {
                    // The original queued answer is removed and recorded, not the prepared copy,
                    // which is a different object carrying loaded image data.
                    mActivityData.getTaskAnswerSendQueue().remove(queuedAnswer);
                    mActivityData.addSentAnswer(queuedAnswer);
                    EventBus.getDefault().post(new TaskAnswerSentEvent(queuedAnswer));
                    Log.d("GoTeam", String.format("Answer to task %d sent. Queue size: %d", queuedAnswer.getTaskId(), mActivityData.getTaskAnswerSendQueue().size()));
                    setPeriod(PERIOD);
                    // Calling onTrigger directly sends the next queued answer without waiting a
                    // full period; the chain stops once the queue is empty or a send fails.
                    onTrigger();
                }
            }
        }
    });
    }

    // We use JSON serialization and deserialization on the answer to make a deep copy of it
    // This allows us to load images into the answer while keeping the original answer unchanged
    private TaskAnswer prepareAnswerForSending(TaskAnswer answer) {
        String json = Helpers.toJSON(answer);
        TaskAnswer deserialized = Helpers.toObject(json, TaskAnswer.class);

        // Only PhotoAnswer elements are changed. An image for which the data provider returns null
        // is sent without loaded data.
        for (TaskElementAnswer elementAnswer : deserialized.getElementAnswers()) {
            if (TaskElement.TaskElementType.PhotoAnswer.eq(elementAnswer.getType())) {
                MultimediaTaskElementData image = (MultimediaTaskElementData) elementAnswer.getAnswerObject();
                BinData imageData = mDataProvider.getData(image.getIdentifier());
                if (imageData != null) {
                    image.load(imageData, "image/jpeg");
                    elementAnswer.setAnswerObject(image);
                }
            }
        }
        return deserialized;
    }

}
