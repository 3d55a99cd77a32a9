/*
 * Builds the screen for one task. For each element in the model's task it picks a TaskElementView
 * class from one of two static type-to-class tables, chosen by Normal or CheckAnswer mode, creates
 * it by reflection, attaches any earlier element answer and adds its view to a vertical container.
 * In Normal mode the pass and submit buttons post TaskSkippedEvent or TaskAnsweredEvent on the
 * EventBus, and submit first posts a TaskAnswerChangedEvent built from the element views' current
 * answers. In CheckAnswer mode a score field and button post the supervisor's score instead.
 * Lifecycle calls are forwarded to every element view, and event subscription is active only
 * between onResume and onPause.
 */
package fi.fennovo.goteam.client.fragments.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import fi.fennovo.goteam.client.Helpers;
import fi.fennovo.goteam.client.Log;
import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.dialogs.SimpleDialog;
import fi.fennovo.goteam.client.events.AboutExitResultEvent;
import fi.fennovo.goteam.client.events.ExitConfirmationEvent;
import fi.fennovo.goteam.client.events.TaskAnswerChangedEvent;
import fi.fennovo.goteam.client.events.TaskAnswerCheckedBySupervisorEvent;
import fi.fennovo.goteam.client.events.TaskAnsweredEvent;
import fi.fennovo.goteam.client.events.TaskElementAnswerChangedEvent;
import fi.fennovo.goteam.client.events.TaskSkippedEvent;
import fi.fennovo.goteam.client.models.backend.activity.TaskElement;
import fi.fennovo.goteam.client.models.backend.task_answer.TaskElementAnswer;
import fi.fennovo.goteam.client.models.backend.task_element_data.TextTaskElementData;
import fi.fennovo.goteam.client.models.runtime.view.TaskViewModel;
import fi.fennovo.goteam.client.protocols.CallbackBlock;
import fi.fennovo.goteam.client.protocols.ViewManager;
import fi.fennovo.goteam.client.views.GraphicButton;
import fi.fennovo.goteam.client.views.InputMethodCloser;
import fi.fennovo.goteam.client.views.NonEmptyTextListener;
import fi.fennovo.goteam.client.views.task_elements.ActivityLinkElementView;
import fi.fennovo.goteam.client.views.task_elements.AudioTaskElementView;
import fi.fennovo.goteam.client.views.task_elements.CheckboxTaskElementView;
import fi.fennovo.goteam.client.views.task_elements.FinishElementView;
import fi.fennovo.goteam.client.views.task_elements.NumberAnswerElementView;
import fi.fennovo.goteam.client.views.task_elements.PhotoAnswerTaskElementView;
import fi.fennovo.goteam.client.views.task_elements.PictureTaskElementView;
import fi.fennovo.goteam.client.views.task_elements.TaskElementView;
import fi.fennovo.goteam.client.views.task_elements.TextAnswerElementView;
import fi.fennovo.goteam.client.views.task_elements.TextElementView;
import fi.fennovo.goteam.client.views.task_elements.VideoRecordingElementView;
import fi.fennovo.goteam.client.views.task_elements.WeblinkElementView;
import fi.fennovo.goteam.client.views.task_elements.WebpageElementView;
import fi.fennovo.goteam.client.views.task_elements.YoutubeVideoElementView;
import fi.fennovo.goteam.client.views.task_elements.check.CheckCheckboxAnswerElementView;
import fi.fennovo.goteam.client.views.task_elements.check.CheckNumberAnswerElementView;
import fi.fennovo.goteam.client.views.task_elements.check.CheckPhotoAnswerElementView;
import fi.fennovo.goteam.client.views.task_elements.check.CheckTextAnswerElementView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskViewFragment extends ActivityViewFragment<TaskViewModel> {

    /**
     * Maps a task element type string (the TaskElementType value) to the view class used in Normal
     * mode; filled once by the static block below.
     */
    private static Map<String, Class<? extends TaskElementView>> sElementTypeNameMapping = new HashMap<String, Class<? extends TaskElementView>>();
    /**
     * Same keys for CheckAnswer mode: display-only types reuse the Normal class, while answer
     * types map to the Check* review views.
     */
    private static Map<String, Class<? extends TaskElementView>> sCheckElementTypeNameMapping = new HashMap<String, Class<? extends TaskElementView>>();

    /**
     * Keyed by getValue() because onCreateView looks classes up by the string returned from
     * element.getType().
     */
    private static void putElement(TaskElement.TaskElementType type, Class<? extends TaskElementView> clazz) {
        sElementTypeNameMapping.put(type.getValue(), clazz);
    }

    private static void putCheck(TaskElement.TaskElementType type, Class<? extends TaskElementView> clazz) {
        sCheckElementTypeNameMapping.put(type.getValue(), clazz);
    }

    static {
        // Every type registered here gets an entry in both tables. A type missing from the table
        // for the current mode is skipped with a warning in onCreateView rather than failing the
        // screen.
        putElement(TaskElement.TaskElementType.Audio, AudioTaskElementView.class);
        putCheck(TaskElement.TaskElementType.Audio, AudioTaskElementView.class);
        putElement(TaskElement.TaskElementType.Picture, PictureTaskElementView.class);
        putCheck(TaskElement.TaskElementType.Picture, PictureTaskElementView.class);
        putElement(TaskElement.TaskElementType.Text, TextElementView.class);
        putCheck(TaskElement.TaskElementType.Text, TextElementView.class);
        putElement(TaskElement.TaskElementType.Finish, FinishElementView.class);
        putCheck(TaskElement.TaskElementType.Finish, FinishElementView.class);
        putElement(TaskElement.TaskElementType.YoutubeVideo, YoutubeVideoElementView.class);
        putCheck(TaskElement.TaskElementType.YoutubeVideo, YoutubeVideoElementView.class);
        putElement(TaskElement.TaskElementType.Webpage, WebpageElementView.class);
        putCheck(TaskElement.TaskElementType.Webpage, WebpageElementView.class);
        putElement(TaskElement.TaskElementType.Weblink, WeblinkElementView.class);
        putCheck(TaskElement.TaskElementType.Weblink, WeblinkElementView.class);
        putElement(TaskElement.TaskElementType.VideoRecording, VideoRecordingElementView.class);
        putCheck(TaskElement.TaskElementType.VideoRecording, VideoRecordingElementView.class);
        putElement(TaskElement.TaskElementType.ActivityLink, ActivityLinkElementView.class);
        putCheck(TaskElement.TaskElementType.ActivityLink, ActivityLinkElementView.class);
        putElement(TaskElement.TaskElementType.PhotoAnswer, PhotoAnswerTaskElementView.class);
        putCheck(TaskElement.TaskElementType.PhotoAnswer, CheckPhotoAnswerElementView.class);
        putElement(TaskElement.TaskElementType.TextAnswer, TextAnswerElementView.class);
        putCheck(TaskElement.TaskElementType.TextAnswer, CheckTextAnswerElementView.class);
        putElement(TaskElement.TaskElementType.CheckBoxAnswer, CheckboxTaskElementView.class);
        putCheck(TaskElement.TaskElementType.CheckBoxAnswer, CheckCheckboxAnswerElementView.class);
        // Radio group answers reuse the checkbox views in both modes.
        putElement(TaskElement.TaskElementType.RadioGroupAnswer, CheckboxTaskElementView.class);
        putCheck(TaskElement.TaskElementType.RadioGroupAnswer, CheckCheckboxAnswerElementView.class);
        putElement(TaskElement.TaskElementType.NumberAnswer, NumberAnswerElementView.class);
        putCheck(TaskElement.TaskElementType.NumberAnswer, CheckNumberAnswerElementView.class);
    }

    /**
     * Shown only for tasks with answer elements; after a confirmed pass it stays disabled for 5000
     * ms together with the submit button.
     */
    private GraphicButton mPassButton;
    private GraphicButton mSubmitButton;
    private GraphicButton mCheckSubmitButton;
    /**
     * Holds the real views of the elements; its child at position i belongs to the controller at
     * mTaskViews.get(i), since both are appended together.
     */
    private LinearLayout mTaskContent = null;
    /**
     * Element controllers in display order, rebuilt on every onCreateView; lifecycle and answer
     * collection iterate over this list.
     */
    private List<TaskElementView> mTaskViews = null;
    private TextView mCheckDetails;
    /**
     * Score input for CheckAnswer mode; its text decides whether mCheckSubmitButton is enabled.
     */
    private EditText mCheckScore;

    public TaskViewFragment() {
    }

    @Override
    public ViewManager.ViewId getViewId() {
        return ViewManager.ViewId.TASK_VIEW;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.view_task, container, false);
        // A fragment shown without a model gets an empty TaskViewModel so the getModel() calls
        // below and in the buttons always have an object; with no task only the controls are set
        // up.
        if (getModel() == null) {
            setModel(new TaskViewModel());
        }

        assert root != null;
        mTaskContent = (LinearLayout) root.findViewById(R.id.view_task_elements);
        mTaskContent.removeAllViews();
        mTaskViews = new ArrayList<TaskElementView>();
        // The mode selects the lookup table; any mode other than the two handled leaves it null,
        // which the assert catches only when Java assertions are enabled.
        Map<String, Class<? extends TaskElementView>> typeMapping = null;
        if (getModel().getMode() == TaskViewModel.Mode.Normal) {
            typeMapping = sElementTypeNameMapping;
        } else if (getModel().getMode() == TaskViewModel.Mode.CheckAnswer) {
            typeMapping = sCheckElementTypeNameMapping;
        }
        assert typeMapping != null;

        // Both control sets are looked up in every mode so their fields are never null in
        // updateTexts; the container for the unused mode is hidden further down.
        createAnswerButtons(root);
        createCheckAnswerControls(root);

        if (getModel().getTask() == null) {
            Log.d("GoTeam", "Task view started without task.");
        } else {
            Log.d("GoTeam", "Task view started for id " + getModel().getTask().getId());
            List<View> textEditElements = new ArrayList<View>();

            List<TaskElement> elements = getModel().getTask().getElements();
            // The index i is the element's position in the task, not in mTaskContent. For example,
            // if element 0 has no mapped class, element 1 gets index 1 but becomes child 0.
            for (int i = 0; i < elements.size(); i++) {
                TaskElement element = elements.get(i);
                Class<? extends TaskElementView> type = typeMapping.get(element.getType());
                if (type == null) {
                    Log.w("GoTeam", "TaskElement " + element.getName() + " by " + element.getType() + " skipped due missing implementation");
                    continue;
                }
                try {
                    // newInstance needs an accessible no-argument constructor on each mapped
                    // class; if it fails the error is logged and the element is left out of both
                    // the container and mTaskViews.
                    TaskElementView view = type.newInstance();
                    view.setTaskElement(element);
                    view.setHostController(this);
                    view.setElementIndex(i);
                    View realView = view.createView(inflater, mTaskContent);
                    // The tag lets code holding only the real view reach its controller.
                    realView.setTag(view);
                    // An earlier answer is matched by element id; without an answer record every
                    // view is given null and starts blank.
                    if (getModel().getAnswer() != null) {
                        TaskElementAnswer answer = getModel().getAnswer().elementAnswerById(element.getId());
                        view.setAnswer(answer);
                    } else {
                        view.setAnswer(null);
                    }
                    mTaskContent.addView(realView);
                    mTaskViews.add(view);
                    // Only text and number answer views are collected, so in Normal mode just
                    // these views are handed to InputMethodCloser along with the root.
                    if (type == TextAnswerElementView.class || type == NumberAnswerElementView.class) {
                        textEditElements.add(realView);
                    }
                    assert realView.getTag() != null;
                } catch (java.lang.InstantiationException e) {
                    Log.e("GoTeam", "TaskElement creation failed", e);
                } catch (IllegalAccessException e) {
                    Log.e("GoTeam", "TaskElement creation failed", e);
                }
            }

            // Normal mode hides the supervisor check container. Check mode hides the submit and
            // pass container and gives only the score field to InputMethodCloser. This runs only
            // when a task exists.
            if (getModel().getMode() == TaskViewModel.Mode.Normal) {
                root.findViewById(R.id.view_task_check_container).setVisibility(View.GONE);
                new InputMethodCloser(root, textEditElements.toArray(new View[textEditElements.size()]));
            } else {
                root.findViewById(R.id.view_task_submit_container).setVisibility(View.GONE);
                new InputMethodCloser(root, mCheckScore);
            }
        }

        return root;
    }

    @Override
    protected void updateTexts(View root) {
        super.updateTexts(root);
        mPassButton.setText(R.string.view_task_pass);
        // Tasks without answer elements show "continue" instead of "submit", matching
        // createAnswerButtons, which hides the pass button for them.
        if (getModel().getTask() != null && getModel().getTask().hasAnswerElements()) {
            mSubmitButton.setText(R.string.view_task_submit);
        } else {
            mSubmitButton.setText(R.string.view_task_continue);
        }

        // The maximum points are formatted into the label, e.g. 10 is passed as the string "10";
        // without an answer record the label text is left unchanged.
        if (getModel().getAnswer() != null) {
            mCheckDetails.setText(getString(R.string.view_task_check_label, Integer.toString(getModel().getAnswer().getMaximumPoints())));
        }
        mCheckScore.setHint(R.string.view_task_check_score);
        mCheckSubmitButton.setText(R.string.view_task_submit);

        // Pairs controllers and real views by position, which holds because both are appended in
        // the same step in onCreateView.
        for (int i = 0; i < mTaskViews.size(); i++) {
            TaskElementView view = mTaskViews.get(i);
            View realView = mTaskContent.getChildAt(i);
            view.updateTexts(realView);
        }
    }

    /**
     * Wires the pass and submit buttons; pass needs a confirmation dialog, while submit asks only
     * when a recorded video has not been uploaded.
     */
    private void createAnswerButtons(final View root)
    {
        mPassButton = (GraphicButton) root.findViewById(R.id.view_task_pass);
        // Pass is offered only when the task has answer elements; otherwise the button is removed
        // from the layout.
        if (getModel().getTask() != null && getModel().getTask().hasAnswerElements()) {
            mPassButton.setFilter(0, getResources().getColor(R.color.negative_color));
            mPassButton.setConstantTextColor(Color.WHITE);
            mPassButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (mPassButton.isEnabled()) {
                                            getHostFragment().showDialog(new SimpleDialog.Builder().text(R.string.view_queue_give_up)
                                                            .cancellable(true)
                                                            .callback(new CallbackBlock.P2<SimpleDialog, Boolean>() {
                                                                @Override
                                                                public void call(SimpleDialog dialog, Boolean ok) {
                                                                    // The isResumed check drops a confirmation that
                                                                    // arrives after the fragment has paused. Both
                                                                    // buttons are then disabled, and mButtonEnabler
                                                                    // re-enables them after 5000 ms, blocking a second
                                                                    // skip or submit in that window.
                                                                    if (ok && isResumed()) {
                                                                        mPassButton.setEnabled(false);
                                                                        mSubmitButton.setEnabled(false);
                                                                        getHostFragment().getHandler().postDelayed(mButtonEnabler, 5000);
                                                                        EventBus.getDefault().post(new TaskSkippedEvent());
                                                                        InputMethodCloser.closeInput(root);
                                                                    }
                                                                }
                                                            }).build());
                                        }
                                    }
                                }
            );
        } else {
            mPassButton.setVisibility(View.GONE);
        }

        mSubmitButton = (GraphicButton) root.findViewById(R.id.view_task_submit);
        mSubmitButton.setFilter(0, getResources().getColor(R.color.positive_color));
        mSubmitButton.setConstantTextColor(Color.WHITE);
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (mSubmitButton.isEnabled()) {
                                            // Both buttons are disabled at once and re-enabled by
                                            // mButtonEnabler after 2000 ms, so rapid repeated taps
                                            // post at most one answer in that window.
                                            mPassButton.setEnabled(false);
                                            mSubmitButton.setEnabled(false);
                                            getHostFragment().getHandler().postDelayed(mButtonEnabler, 2000);
                                            // The answer list is posted before TaskAnsweredEvent
                                            // in both branches, so subscribers receive the current
                                            // answers first. If a video is missing, submitting
                                            // waits for the user to confirm in the dialog.
                                            if(checkIfVideosUploaded()){
                                                postAnswerChangeEvent();
                                                EventBus.getDefault().post(new TaskAnsweredEvent());
                                            } else{
                                                getHostFragment().showDialog(new SimpleDialog.Builder().cancellable(true)
                                                    .text(R.string.videos_not_uploaded)
                                                    .callback(new CallbackBlock.P2<SimpleDialog, Boolean>() {
                                                        @Override
                                                        public void call(SimpleDialog dialog, Boolean ok) {
                                                            if (ok) {
                                                                postAnswerChangeEvent();
                                                                EventBus.getDefault().post(new TaskAnsweredEvent());
                                                            }
                                                        }
                                                    }).build());
                                            }
                                            // The keyboard is closed right away, even while the
                                            // dialog is still open.
                                            InputMethodCloser.closeInput(root);
                                        }
                                    }
                                }
        );
    }

    /**
     * Shared by both button handlers and onResume; onPause removes any pending post of it, so it
     * never runs while the fragment is paused.
     */
    private final Runnable mButtonEnabler = new Runnable() {
        @Override
        public void run() {
            mSubmitButton.setEnabled(true);
            mPassButton.setEnabled(true);
        }
    };

    private void createCheckAnswerControls(final View root) {
        mCheckDetails = (TextView) root.findViewById(R.id.view_task_check_label);
        mCheckSubmitButton = (GraphicButton) root.findViewById(R.id.view_task_check_submit);
        // Starts disabled; only the score text listener below enables it.
        mCheckSubmitButton.setEnabled(false);
        mCheckSubmitButton.setFilter(0, getResources().getColor(R.color.positive_color));
        mCheckSubmitButton.setConstantTextColor(Color.WHITE);
        mCheckSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodCloser.closeInput(mCheckScore);
                Editable e = mCheckScore.getText();
                assert e != null;
                // The score is parsed as an int; the listener enables the button only for text
                // within 0 to the answer's maximum points.
                EventBus.getDefault().post(new TaskAnswerCheckedBySupervisorEvent(Integer.parseInt(e.toString())));
            }
        });
        mCheckScore = (EditText) root.findViewById(R.id.view_task_check_score);
        // NonEmptyTextListener receives the check button; enable(...) below toggles that button.
        mCheckScore.addTextChangedListener(new NonEmptyTextListener(mCheckSubmitButton) {
            @Override
            public void afterTextChanged(Editable s) {
                if ( s != null && s.length() > 0) {
                    Double value = Double.parseDouble(s.toString());
                    // A value above Integer.MAX_VALUE loses its last digit, e.g. "2147483648"
                    // becomes "214748364". The result is then range-checked: with a maximum of 10,
                    // "7" enables the button and "12" disables it.
                    if ( value > (double) Integer.MAX_VALUE ) {
                        s.replace(0, s.length(), s.toString().substring(0, s.length() - 1));
                    }
                    Integer i = Integer.parseInt(s.toString());
                    enable(i >= 0 && i <= getModel().getAnswer().getMaximumPoints());
                } else {
                    enable(false);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs the enabler directly because onPause cancelled any pending re-enable, which would
        // otherwise leave both buttons disabled after returning.
        mButtonEnabler.run();
        Helpers.registerEvents(this, true);
        for (TaskElementView view : mTaskViews) {
            view.onResume();
        }
        // In Normal mode the current answers are posted on every resume, so subscribers get the
        // latest answers without waiting for an edit.
        if (getModel().getTask() != null && getModel().getMode() == TaskViewModel.Mode.Normal) {
            postAnswerChangeEvent();
        }
    }

    @Override
    public void onPause() {
        // Element views are paused before events are unregistered and the enabler removed, the
        // reverse of the order in onResume.
        for (TaskElementView view : mTaskViews) {
            view.onPause();
        }
        Helpers.registerEvents(this, false);
        getHostFragment().getHandler().removeCallbacks(mButtonEnabler);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Gives each element view a chance to release its resources before the view hierarchy goes
        // away.
        for (TaskElementView view : mTaskViews) {
            view.onDestroy();
        }
        super.onDestroyView();
    }

    /**
     * Any single element's change is rebroadcast as the full list of the task's current answers.
     */
    public void onEvent(TaskElementAnswerChangedEvent event) {
        postAnswerChangeEvent();
    }

    /**
     * Only a true result saves answers and then posts ExitConfirmationEvent, in that order; a
     * false result is ignored.
     */
    public void onEvent(AboutExitResultEvent event) {
        if (event.getObject()) {
            postAnswerChangeEvent();
            EventBus.getDefault().post(new ExitConfirmationEvent());
        }
    }

    private void postAnswerChangeEvent() {
        EventBus.getDefault().post(new TaskAnswerChangedEvent(extractElementAnswers()));
    }
    
    /**
     * Checks only views whose answer is a VideoRecording. Both the answer object and the element's
     * data are read as TextTaskElementData. The check fails at the first element whose data text
     * is not "no" and whose answer text is empty, and it stops there. Views with a null answer are
     * not checked.
     */
    private boolean checkIfVideosUploaded(){
    	boolean allVideosUploaded = true;
    	for ( TaskElementView view : mTaskViews){
    		TaskElementAnswer answer = view.getAnswer();
    		if(answer != null && TaskElement.TaskElementType.VideoRecording.eq(answer.getType())){
    			TextTaskElementData answerObject = (TextTaskElementData) answer.getAnswerObject();
    			TextTaskElementData textData = (TextTaskElementData) view.getTaskElement().dataObject();
    			if(!textData.getText().equals("no") && answerObject.getText().length() < 1 ){
    				allVideosUploaded = false;
    				break;
    			}
    		}
    	}
    	return allVideosUploaded;
    }

    /**
     * Collects the non-null answers in view order; the result is an empty list if no view has an
     * answer.
     */
    private List<TaskElementAnswer> extractElementAnswers() {
        List<TaskElementAnswer> answers = new ArrayList<TaskElementAnswer>();
        for (TaskElementView view : mTaskViews) {
            TaskElementAnswer answer = view.getAnswer();
            if (answer != null) {
                answers.add(answer);
            }
        }
        return answers;
    }

    @Override
    public boolean getAllowImageSharing() {
        // Needs a non-null task in the model; the value comes straight from the task.
        return getModel().getTask().getAllowImageSharing();
    }
    
    @Override
    public boolean getPlayAudioAutomatically(){
    	return getModel().getTask().getPlayAudioAutomatically();
    }
}
