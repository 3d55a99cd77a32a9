/*
 * Runs one on-demand task on top of the state stack. On entry it picks the first unfinished
 * on-demand task, hands it to the base task state, alerts the team unless resuming, and resumes
 * the task. When that task is finished or skipped, the state pops itself and control returns to
 * the state beneath it.
 */
package fi.fennovo.goteam.client.states;

import fi.fennovo.goteam.client.models.backend.activity.Activity;
import fi.fennovo.goteam.client.models.backend.activity.Task;
import fi.fennovo.goteam.client.models.backend.task_answer.TaskAnswer;
import fi.fennovo.goteam.client.models.runtime.ActivityData;
import fi.fennovo.goteam.client.models.runtime.state.TaskStateModel;
import fi.fennovo.goteam.client.sound.ISoundPlayer;

import java.util.Map;

public class OnDemandTaskState extends TaskState<TaskStateModel>
{
    // ---- Static methods ---------------------------------------------------------------------------------------------------

    public static Task nextUnfinishedOnDemandTask(Activity activity, ActivityData activityData)
    {
        // Returns the first task in template order that is neither skipped nor answered. An answer
        // counts whether it is still queued for sending or already sent. Example: for tasks 5, 6
        // and 7, with 5 skipped and 6 in the send queue, the result is 7. If every task is skipped
        // or answered, or the list is empty, the result is null.
        for (Task task : activity.getTemplate().getOnDemandTasks())
        {
            long taskId = task.getId();
            boolean isTaskCompleted = false;

            if (!activityData.getSkippedTaskIds().contains(taskId))
            {
                // A task counts as done once its answer is queued or already sent
                for (TaskAnswer answer : activityData.getTaskAnswerSendQueue())
                {
                    if (answer.getTaskId() == taskId)
                    {
                        isTaskCompleted = true;
                        break;
                    }
                }

                if (!isTaskCompleted)
                {
                    for (TaskAnswer answer : activityData.getSentTaskAnswers())
                    {
                        if (answer.getTaskId() == taskId)
                        {
                            isTaskCompleted = true;
                            break;
                        }
                    }

                    if (!isTaskCompleted)
                    {
                        return task;
                    }
                }
            }
        }

        return null;
    }


    // ---- Constructors & initializers --------------------------------------------------------------------------------------

    public OnDemandTaskState()
    {
        super(TaskStateModel.class);
    }


    // ---- StateMachineNode:overrides ---------------------------------------------------------------------------------------

    @Override
    public void enterWithResumingFlag(boolean resuming, Map<String, Object> changeData)
    {
        // The task is chosen again on every entry, including resumes, so a task answered in
        // between is passed over.
        Task activeOnDemandTask = nextUnfinishedOnDemandTask(mActivity, mActivityData);
        super.enterWithResumingFlag(resuming, changeData, activeOnDemandTask);

        if (!resuming)
        {
            // Silent mode values below 2 play the sound and any higher value only vibrates; no
            // alert is given when resuming.
            if (mActivity.getTemplate().getSilentMode() < 2)
            {
                mSoundPlayer.playSound(ISoundPlayer.Sound.TOKS_ARRIVED_TO_CHECKPOINT, true);
            }
            else
            {
                mSoundPlayer.vibrate();
            }
        }

        resumeTask();
    }


    // ---- StateMachineNode:interfaces --------------------------------------------------------------------------------------

    @Override
    public String getPersistenceId()
    {
        return "onDemandTaskState";
    }


    // ---- TaskState:interfaces --------------------------------------------------------------------------------------

    @Override
    public void taskFinishedOrSkipped(boolean manualSkip)
    {
        // Pops whatever manualSkip is, so finishing and skipping both return to the state beneath
        // this one.
        mStateChanger.popState();
    }
}
