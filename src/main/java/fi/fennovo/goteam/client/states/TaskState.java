/*
 * Runs one task inside an activity. A fresh entry records the arrival time and task id in the
 * model and builds an answer timer. Each edit to the answer arrives as an event and replaces the
 * stored answer for that task in the activity data. Submitting, whether by event, timeout or the
 * finishing and join buttons, raises the retry count, pauses the timer and queues the answer; only
 * a normal submission is then checked, routed by answerCheckType to instant feedback, a supervisor
 * password and manual scoring flow, or straight to taskFinishedOrSkipped. Accepted scoring adds
 * points and finishes the task, and subclasses override the hooks for completion, retries and
 * check type.
 */
package fi.fennovo.goteam.client.states;

import de.greenrobot.event.EventBus;

import fi.fennovo.goteam.client.Helpers;
import fi.fennovo.goteam.client.Log;
import fi.fennovo.goteam.client.events.ActivityFinishingTaskButtonClickedEvent;
import fi.fennovo.goteam.client.events.JoinActivityTaskButtonClickedEvent;
import fi.fennovo.goteam.client.events.JoinNewActivityInitiatedEvent;
import fi.fennovo.goteam.client.events.SupervisorPasswordAcceptedEvent;
import fi.fennovo.goteam.client.events.SupervisorPasswordSkippedEvent;
import fi.fennovo.goteam.client.events.TaskAnswerChangedEvent;
import fi.fennovo.goteam.client.events.TaskAnswerCheckedBySupervisorEvent;
import fi.fennovo.goteam.client.events.TaskAnsweredEvent;
import fi.fennovo.goteam.client.events.TaskRetryRequestEvent;
import fi.fennovo.goteam.client.events.TaskScoringAcceptedEvent;
import fi.fennovo.goteam.client.events.TaskSkippedEvent;
import fi.fennovo.goteam.client.events.TeamEndedActivityEvent;
import fi.fennovo.goteam.client.models.backend.activity.Checkpoint.CheckType;
import fi.fennovo.goteam.client.models.backend.activity.Task;
import fi.fennovo.goteam.client.models.backend.task_answer.TaskAnswer;
import fi.fennovo.goteam.client.models.backend.task_answer.TaskElementAnswer;
import fi.fennovo.goteam.client.models.runtime.EventTimer;
import fi.fennovo.goteam.client.models.runtime.EventTimer.Finished;
import fi.fennovo.goteam.client.models.runtime.state.TaskStateModel;
import fi.fennovo.goteam.client.models.runtime.view.SupervisorViewModel;
import fi.fennovo.goteam.client.models.runtime.view.TaskFeedbackViewModel;
import fi.fennovo.goteam.client.models.runtime.view.TaskViewModel;
import fi.fennovo.goteam.client.models.runtime.view.TaskViewModel.Mode;
import fi.fennovo.goteam.client.protocols.ViewManager.ViewId;
import fi.fennovo.goteam.client.sound.ISoundPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class TaskState<T extends TaskStateModel> extends ActivityState<T>
{
  /**
   * Name given to each answer timer created here.
   */
  public static final String RanOutOfTaskAnswerTime = "ranoutoftaskanswertime";
  
  /**
   * Task cached for the model's current task id; getTask refreshes it whenever that id changes or
   * becomes null.
   */
  private Task mCacheTask = null;
  
  protected TaskState(Class<? extends T> modelClass)
  {
    super(modelClass);
  }
  
  @Override
  public void enterWithResumingFlag(boolean resumed, Map<String, Object> data)
  {
    // Always throws, so every entry has to go through the overload that takes the task.
    throw new RuntimeException("Calling forbidden method TaskState.enterWithResumingFlag(boolean, Map)");
  }
  
  protected void enterWithResumingFlag(boolean resumed, Map<String, Object> data, Task task)
  {
    super.enterWithResumingFlag(resumed, data);
    
    // A resumed entry keeps the stored arrival time, task id and timer, so elapsed answer time
    // carries over.
    if(resumed == false)
    {
      mModel.setArrivalTimestamp(System.currentTimeMillis());
      // A null task clears the id, which makes getTask return null and skips timer creation.
      if(task == null) mModel.setTaskId(null);
      else mModel.setTaskId(task.getId());
      
      // getTask looks up the id just set, so a task the template cannot resolve also gets no
      // timer.
      if(getTask() != null)
      {
        createTaskAnswerTimer();
      }
    }
  }
  
  @Override
  public void exit()
  {
    // Guarded because pauseTaskAnswerTimer dereferences the task.
    if(getTask() != null)
    {
      pauseTaskAnswerTimer();
    }
    
    super.exit();
  }
  
  @Override
  public boolean canScanQRCodes()
  {
    return false;
  }
  
  @Override
  public boolean canUseMap()
  {
    return false;
  }
  
  @Override
  public boolean canPerformOnDemandTasks()
  {
    return false;
  }
  
  public void resumeTask()
  {
    Helpers.registerEvents(this, true);
    
    // A count above zero means at least one answer was already submitted, so the answer flow is
    // shown again instead of the task: field-checked tasks return to the password view, others
    // show feedback for the stored answer.
    if(mModel.getRetryCount() > 0)
    {
      if (answerCheckType() == CheckType.Field)
      {
        showTaskSupervisorPasswordView();
      }
      else
      {
        giveFeedbackForAnswer(mostRecentAnswer());
      }
    }
    else
    {
      // Only a task without a submitted answer gets its timer restarted on resume.
      showTaskView();
      resumeTaskAnswerTimer();
    }
  }
  
  public void skipTask()
  {
    Log.d("GoTeam", "Skipping task");
    // Needs a current task, since getTask() is dereferenced; the id is listed before
    // taskFinishedOrSkipped(true) runs, so the hook already sees it among the skipped ids.
    mActivityData.getSkippedTaskIds().add(getTask().getId());
    
    taskFinishedOrSkipped(true);
  }
  
  /* Override in subclass: */
  
  protected void taskFinishedOrSkipped(boolean skipped)
  {
    
  }
  
  protected void taskAnswered()
  {
    
  }
  
  /**
   * With the default false, the feedback view never gets a retry button.
   */
  protected boolean canRetryAfterAnswer(TaskAnswer answer)
  {
    return false;
  }
  
  protected int maxRetryCount()
  {
    return 0;
  }
  
  protected boolean useCustomFeedback()
  {
    // True when any of the three feedback texts is non-null and non-empty; for example, a task
    // with only a wrong-answer text set gives true.
    return 
      ((getTask().getCorrectAnswerFeedback() != null) && (getTask().getCorrectAnswerFeedback().isEmpty() == false)) ||
      ((getTask().getNotEntirelyCorrectAnswerFeedback() != null) && (getTask().getNotEntirelyCorrectAnswerFeedback().isEmpty() == false)) ||
      ((getTask().getWrongAnswerFeedback() != null) && (getTask().getWrongAnswerFeedback().isEmpty() == false));
  }
  
  protected CheckType answerCheckType()
  {
    // Subclasses returning another type change the routing in checkAnswer and in resumeTask.
    return CheckType.Automatic;
  }
  
  /* View management: */
  
  private void showTaskView()
  {
    Log.d("GoTeam", "showing task view for task " + getTask().getName());
    
    TaskViewModel model = new TaskViewModel();
    model.setTask(getTask());
    // The answer is null when no change event has arrived for this task yet.
    model.setAnswer(mostRecentAnswer());
    model.setMode(Mode.Normal);
    
    mViewManager.showView(ViewId.TASK_VIEW, model);
  }
  
  private void showTaskSupervisorPasswordView()
  {
    Log.d("GoTeam", "Showing task supervisor password view");
    
    SupervisorViewModel model = new SupervisorViewModel();
    // The expected password comes from the activity template, not from the task.
    model.setPassword(getActivityTemplate().getFieldCheckPassword());
    
    mViewManager.showView(ViewId.TASK_SUPERVISOR_PASSWORD_VIEW, model);
  }
  
  private void showTaskAnswerCheckView()
  {
    Log.d("GoTeam", "Showing task answer checking view for task " + getTask().getName());
    
    TaskViewModel model = new TaskViewModel();
    model.setTask(getTask());
    model.setAnswer(mostRecentAnswer());
    // Same task view as normal play, but in checking mode, shown once the supervisor password is
    // accepted.
    model.setMode(Mode.CheckAnswer);
    
    mViewManager.showView(ViewId.TASK_VIEW, model);
  }
  
  private void showFeedbackViewForAnswer(TaskAnswer answer)
  {
    Log.d("GoTeam", "Showing task feedback view");
    
    TaskFeedbackViewModel model = new TaskFeedbackViewModel();
    model.setTask(getTask());
    model.setAnswer(answer);
    model.setUseCustomFeedback(useCustomFeedback());
    
    // Retry fields are set only when the subclass allows a retry for this answer; otherwise the
    // model keeps its defaults.
    if(canRetryAfterAnswer(answer))
    {
      model.setShowRetryButton(true);
      model.setRetryCount(mModel.getRetryCount());
      model.setRetryMaxCount(maxRetryCount());
    }
    
    mViewManager.showView(ViewId.TASK_FEEDBACK_VIEW, model);
  }
  
  /* Task answer timing: */
  
  protected void createTaskAnswerTimer()
  {
    if(mModel.getTaskAnswerTimer() != null)
    {
      mModel.getTaskAnswerTimer().pause();
    }
    
    // Tasks without a limit get a zero-second timer; resume and pause both test hasTimeLimit, so
    // such a timer is never started or paused here.
    Long limitSeconds = getTask().hasTimeLimit() ? getTask().getTimeLimit() : 0;
    EventTimer timer = new EventTimer(limitSeconds, RanOutOfTaskAnswerTime);
    mModel.setTaskAnswerTimer(timer);
  }
  
  protected void resumeTaskAnswerTimer()
  {
    if(getTask().hasTimeLimit())
    {
      EventTimer timer = mModel.getTaskAnswerTimer();
      // The value is treated as milliseconds and rounded to seconds, for example 45600 becomes 46;
      // it is read before resuming and used only for the log.
      long remainingSeconds = Math.round(((float)timer.remainingTime()) / 1000);
      
      timer.resume();
      
      Log.d("GoTeam", "Starting answer timer with remaining: " + remainingSeconds);
      
      // The bar receives the remaining time and the full duration, so a retry after a new timer
      // starts with a full bar.
      mViewManager.startTimerBar(timer.remainingTime(), timer.getDurationMilliSeconds());
    }
  }
  
  protected void pauseTaskAnswerTimer()
  {
    if(this.getTask().hasTimeLimit())
    {
      EventTimer timer = mModel.getTaskAnswerTimer();
      long remainingSeconds = Math.round(((float)timer.remainingTime()) / 1000);
      
      timer.pause();
      
      Log.d("GoTeam", "Stopping answer timer with remaining: " + remainingSeconds);
      
      // The bar is hidden together with the pause; tasks without a limit touch neither.
      mViewManager.stopAndHideTimerBar();
    }
  }
  
  private int answerDuration()
  {
    // Zero before any timer exists; the elapsed time is truncated to int.
    return (mModel.getTaskAnswerTimer() == null) ? 0 : (int)mModel.getTaskAnswerTimer().elapsedTime();
  }
  
  /* Answer and feedback handling: */
  
  private void checkMostRecentAnswer()
  {
    checkAnswer(mostRecentAnswer());
  }
  
  private void checkAnswer(TaskAnswer answer)
  {
    CheckType checkType = answerCheckType();
    
    // Every answer is checked against the task and the elapsed time before routing; the Field path
    // later overwrites its points with the supervisor's score.
    answer.check(getTask(), answerDuration());
    
    if(checkType == CheckType.Automatic)
    {
      checkAnswerAutomatically(answer);
    }
    else if(checkType == CheckType.Field)
    {
      checkAnswerUsingTaskPerson(answer);
    }
    else
    {
      checkAnswerUsingBackend(answer);
    }
  }
  
  private void checkAnswerAutomatically(TaskAnswer answer)
  {
    Log.d("GoTeam", "Checking task automatically");
    
    giveFeedbackForAnswer(answer);
  }
  
  private void acceptScoringForAnswer(TaskAnswer answer)
  {
    // Scoring goes through the event bus, so points are added by whichever subscriber receives the
    // event, such as the handler in this class.
    EventBus.getDefault().post(new TaskScoringAcceptedEvent(answer));
  }
  
  private void giveFeedbackForAnswer(TaskAnswer answer)
  {
    // Feedback appears only when the template does not hide it, the task has answer elements and
    // is worth non-zero points; for example, a zero-point task skips straight to accepting
    // scoring, which adds the points and finishes it.
    if (getActivityTemplate().getHideFeedbackView() == false && getTask().hasAnswerElements() && getTask().getPoints() != 0)
    {
      playFeedbackSoundsForAnswer(answer);
      showFeedbackViewForAnswer(answer);
    }
    else
    {
      acceptScoringForAnswer(answer);
    }
  }
  
  private void checkAnswerUsingTaskPerson(TaskAnswer answer)
  {
    Log.d("GoTeam", "Checking task using task person");
    
    // The play timer stays paused during the supervisor check; the checked and skipped handlers
    // unpause it.
    mPlayTimer.setPlayTimerPause(true);
    showTaskSupervisorPasswordView();
  }
  
  private void checkAnswerUsingBackend(TaskAnswer answer)
  {
    Log.d("GoTeam", "Checking task using backend");
    
    // A backend check finishes the task without adding any points locally.
    taskFinishedOrSkipped(false);
  }
  
  /* Event handling: */
  
  public void onEvent(Finished e)
  {
    Log.d("GoTeam", "Ran out of task answer time");
    
    // A timeout counts as submitting whatever answer is stored, an empty one when nothing was
    // changed yet. The answered handler never reads its event, so null is passed.
    if(mostRecentAnswer() == null)
    {
      onEvent(new TaskAnswerChangedEvent(new ArrayList<TaskElementAnswer>()));
    }
    onEvent((TaskAnsweredEvent)null);
  }
  
  public void onEvent(TaskAnsweredEvent e)
  {
    Log.d("GoTeam", "Task answered");
    
    // The retry count goes up before checking, so the feedback view shows this attempt; on the
    // first answer it shows 1, while the answer object itself was built with the count at edit
    // time.
    taskAnswered();
    increaseRetryCount();
    pauseTaskAnswerTimer();
    addMostRecentAnswerToSendQueue();
    checkMostRecentAnswer();
  }
  
  public void onEvent(SupervisorPasswordAcceptedEvent e)
  {
    Log.d("GoTeam", "Task supervisor entered correct password");
    
    showTaskAnswerCheckView();
  }
  
  public void onEvent(TaskAnswerCheckedBySupervisorEvent e)
  {
    Log.d("GoTeam", "Task supervisor checked the task");
    
    TaskAnswer answer = mostRecentAnswer();
    // The supervisor's score replaces the points set by check.
    answer.setPoints(e.getObject());
    
    mPlayTimer.setPlayTimerPause(false);
    giveFeedbackForAnswer(answer);
  }
  
  public void onEvent(TaskAnswerChangedEvent e)
  {
    Log.d("GoTeam", "Task answer changed");
    
    TaskAnswer answer = createTaskAnswerObject(e.getObject());
    // Keyed by task id, so each edit replaces the previous answer; nothing is queued until the
    // answer is submitted.
    mActivityData.getTaskAnswers().put(answer.getTaskId(), answer);
  }

  public void onEvent(SupervisorPasswordSkippedEvent e)
  {
    Log.d("GoTeam", "Task skipped (supervisor)");
    
    mPlayTimer.setPlayTimerPause(false);
    skipTask();
  }
  
  public void onEvent(TaskSkippedEvent e)
  {
    Log.d("GoTeam", "Task skipped");
    
    // The play timer is unpaused even when the task was never sent to a supervisor.
    mPlayTimer.setPlayTimerPause(false);
    skipTask();
  }
  
  public void onEvent(TaskScoringAcceptedEvent e)
  {
    Log.d("GoTeam", "Team accepted task scoring");
    
    TaskAnswer answer = e.getObject();
    
    // Points come from the answer carried in the event, not from mostRecentAnswer.
    mActivityData.addPoints(answer.getPoints());
    taskFinishedOrSkipped(false);
  }
  
  public void onEvent(TaskRetryRequestEvent e)
  {
    Log.d("GoTeam", "Team requested task retry " + mModel.getRetryCount() + "/" + maxRetryCount());
    
    // A retry gets a new timer with the full limit, while the retry count keeps growing.
    createTaskAnswerTimer();
    resumeTaskAnswerTimer();
    showTaskView();
  }
  
  
  public void onEvent(ActivityFinishingTaskButtonClickedEvent e) 
  {
    Log.d("GoTeam", "Activity finishing task button clicked");
    
    // Same steps as a submission, but with no checking or feedback; the activity end is posted
    // instead.
    taskAnswered();
    increaseRetryCount();
    pauseTaskAnswerTimer();
    addMostRecentAnswerToSendQueue();
    EventBus.getDefault().post(new TeamEndedActivityEvent());
  }
  
  public void onEvent(JoinActivityTaskButtonClickedEvent e) 
  {
    Log.d("GoTeam", "Join Activity task button clicked");
    
    taskAnswered();
    increaseRetryCount();
    pauseTaskAnswerTimer();
    addMostRecentAnswerToSendQueue();
    // The join event carries along the data from the clicked button.
    EventBus.getDefault().post(new JoinNewActivityInitiatedEvent(e.getData()));
  }
  
  /* Other: */
  
  private Task getTask()
  {
    if(mModel.getTaskId() == null)
    {
      mCacheTask = null;
    }
    else
    {
      // The task is looked up again when the cache is empty or belongs to another id; if the
      // template has no such task the cache stays null and the lookup repeats on the next call.
      if ((mCacheTask == null) ||(!mModel.getTaskId().equals(mCacheTask.getId())))
      {
        mCacheTask = getActivityTemplate().taskById(mModel.getTaskId());
      }
    }
    
    return mCacheTask;
  }
  
  private TaskAnswer createTaskAnswerObject(List<TaskElementAnswer> elementAnswers)
  {
    // The retry count, elapsed time and arrival time are taken at the moment of the edit.
    return TaskAnswer.answerToTask(
        getTask(), mActivity, elementAnswers, mModel.getRetryCount(), 
        answerDuration(), mModel.getArrivalTimestamp(),
        mLocationManager.getLastCoordinate()
    );
  }
  
  private void playFeedbackSoundsForAnswer(TaskAnswer a)
  {
    // A silent mode below 1 plays sounds; any higher value only vibrates.
    if (mActivity.getTemplate().getSilentMode() < 1)
    {
      // The wrong-answer sound plays only when the answer scored 0 on a task worth positive
      // points; a 0 on a task with negative points plays the correct sound.
      if (a.getPoints() == 0)
      {
        if (getTask().getPoints() > 0)
        {
          mSoundPlayer.playSound(ISoundPlayer.Sound.WRONG_ANSWER, false);
          return;
        }
      }
      
      mSoundPlayer.playSound(ISoundPlayer.Sound.CORRECT_ANSWER, false);
    }
    else
    {
      mSoundPlayer.vibrate();
    }
  }
  
  protected TaskAnswer mostRecentAnswer()
  {
    // Null when this task has no stored answer; throws when there is no current task.
    return mActivityData.getTaskAnswers().get(this.getTask().getId());
  }
  
  private void addMostRecentAnswerToSendQueue()
  {
    TaskAnswer answer = mostRecentAnswer();
    
    // Nothing is queued when no answer exists, for example when the finishing button is pressed
    // before any edit.
    if(answer != null)
    {
      mActivityData.addTaskAnswer(answer);
      logAnswerSend(answer);
    }
  }
  
  private void increaseRetryCount()
  {
    // No cap is applied here; maxRetryCount is only passed to the feedback view and the log.
    mModel.setRetryCount(mModel.getRetryCount() + 1);
  }
  
  private void logAnswerSend(TaskAnswer answer)
  {
    Log.d("GoTeam", String.format(
        "Adding answer to send queue: points: %d/%d (max: %d) time: %d/%d",
        answer.getPoints(), answer.getMaximumPoints(), getTask().getPoints(), 
        answer.answerDurationInSeconds(), getTask().answerTimeLimitInSeconds()
      )
    );
  }
}
