/*
 * Shows the result of an answered task: a picture and a feedback text picked by how many points
 * the answer earned, plus optional retry and points labels. onCreateView looks up the widgets and
 * decides which ones are visible, and updateTexts later fills in the strings for whatever is still
 * visible. answerCorrectness is the single place that grades the answer, and both the picture and
 * the feedback text follow from its result. The retry and continue buttons hand the model's answer
 * to the rest of the app as EventBus events.
 */
package fi.fennovo.goteam.client.fragments.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import fi.fennovo.goteam.client.Log;
import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.events.TaskRetryRequestEvent;
import fi.fennovo.goteam.client.events.TaskScoringAcceptedEvent;
import fi.fennovo.goteam.client.models.backend.activity.Task;
import fi.fennovo.goteam.client.models.runtime.view.TaskFeedbackViewModel;
import fi.fennovo.goteam.client.protocols.CallbackBlock;
import fi.fennovo.goteam.client.protocols.ViewManager;
import fi.fennovo.goteam.client.views.GraphicButton;

public class TaskFeedbackFragment extends ActivityViewFragment<TaskFeedbackViewModel> {

    /**
     * The widget fields are set once in onCreateView and reused by updateTexts, which reads their
     * visibility to decide which strings to fill in.
     */
    private GraphicButton mRetryButton;
    private GraphicButton mContinueButton;
    private TextView mFeedbackLabel;
    private TextView mRetryLabel;
    private TextView mPointsLabel;

    @Override
    public ViewManager.ViewId getViewId() {
        return ViewManager.ViewId.TASK_FEEDBACK_VIEW;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.view_task_feedback, container, false);

        // A default model is created here so that every later getModel() call in this fragment has
        // something to read.
        if (getModel() == null) {
            setModel(new TaskFeedbackViewModel());
        }

        // Check the model data
        if (getModel().getTask() == null) {
            Log.d("GoTeam", "Started feedback view without task.");
        } else  {
            Log.d("GoTeam", "Started feedback view for id " + getModel().getTask().getId());
        }

        // Visibility is decided in these calls, so they must run before updateTexts, which skips
        // labels that were hidden here.
        createRetryButton(root);
        createContinueButton(root);
        createFeedback(root);
        createRetryLabel(root);
        createPointsLabel(root);

        return root;
    }

    private void createRetryButton(View root) {
        mRetryButton = (GraphicButton) root.findViewById(R.id.view_feedback_retry);

        // Only a visible retry button gets a listener, and a hidden button takes no space because
        // it is set to GONE.
        if (getModel().getShowRetryButton() == true) {
            mRetryButton.setFilter(0, getResources().getColor(R.color.yellow_color));
            mRetryButton.setConstantTextColor(Color.WHITE);
            mRetryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The answer is read from the model when the button is clicked, so the event
                    // carries whatever answer the model holds at that moment.
                    EventBus.getDefault().post(new TaskRetryRequestEvent(getModel().getAnswer()));
                }
            });
        } else {
            mRetryButton.setVisibility(View.GONE);
        }
    }

    private void createContinueButton(View root) {
        mContinueButton = (GraphicButton) root.findViewById(R.id.view_feedback_continue);

        mContinueButton.setFilter(0, getResources().getColor(R.color.positive_color));
        mContinueButton.setConstantTextColor(Color.WHITE);
        mContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new TaskScoringAcceptedEvent(getModel().getAnswer()));
            }
        });
    }

    /**
     * This is true only when custom feedback is enabled and the task's text for the current grade
     * is non-null and non-empty. For example, a wrong answer with an empty wrong-answer text falls
     * back to the default text.
     */
    private boolean canShowCustomFeedback() {
        boolean show = false;
        if (getModel().getUseCustomFeedback() == true) {
            String feedbackText = answerCorrectness().feedbackGetter.call(getModel().getTask());
            if (feedbackText != null && feedbackText.length() > 0) {
                show = true;
            }
        }
        return show;
    }

    private void createFeedback(View root) {
        mFeedbackLabel = (TextView) root.findViewById(R.id.view_feedback_label);

        ImageView image = (ImageView) root.findViewById(R.id.view_feedback_image);
        AnswerCorrectness ansCorr = answerCorrectness();

        // The custom text is set here, and otherwise updateTexts sets the default text. Both
        // places use the same check, so exactly one of them writes the label.
        if (canShowCustomFeedback() == true) {
            mFeedbackLabel.setText(ansCorr.feedbackGetter.call(getModel().getTask()));
        }
        image.setImageResource(ansCorr.imageRes);
    }

    /**
     * The checks run in this order. With task points 10, an answer of 10 is Correct, 4 is
     * NotEntirelyCorrect, and 0 or a negative score is Wrong. A missing answer counts as
     * NotEntirelyCorrect. Equality is tested first, so with task points 0 an answer of 0 is
     * Correct, not Wrong.
     */
    private AnswerCorrectness answerCorrectness() {
        AnswerCorrectness ansCor;
        if (getModel().getAnswer() == null) {
            ansCor = AnswerCorrectness.NotEntirelyCorrect;
        } else if (getModel().getAnswer().getPoints() == getModel().getTask().getPoints()) {
            ansCor = AnswerCorrectness.Correct;
        } else if (getModel().getAnswer().getPoints() > 0) {
            ansCor = AnswerCorrectness.NotEntirelyCorrect;
        } else {
            ansCor = AnswerCorrectness.Wrong;
        }
        return ansCor;
    }

    private void createRetryLabel(View root) {
        mRetryLabel = (TextView) root.findViewById(R.id.view_feedback_retry_text);

        // A maximum of zero retries hides the label, and updateTexts then leaves it unfilled.
        if (getModel().getRetryMaxCount() == 0) {
            mRetryLabel.setVisibility(View.GONE);
        }
    }

    private void createPointsLabel(View root) {
        mPointsLabel = (TextView) root.findViewById(R.id.view_feedback_points);

        // Hiding the label on a null answer is what makes the getAnswer() call in updateTexts
        // safe, because that call only runs for a visible label.
        if ( (getModel().getAnswer() == null) || (getModel().getAnswer().getPoints() == 0) ) {
            mPointsLabel.setVisibility(View.GONE);
        }
    }

    @Override
    protected void updateTexts(View root) {
        super.updateTexts(root);

        mRetryButton.setText(R.string.view_task_feedback_retry);
        mContinueButton.setText(R.string.view_task_feedback_continue);

        // Show the labels. Retry count and used points.
        // The answer shouldn't ever be null at this point.
        if (mRetryLabel.getVisibility() == View.VISIBLE) {
            mRetryLabel.setText(getString(R.string.view_task_feedback_retry_prompt,
                    getModel().getRetryCount(),
                    getModel().getRetryMaxCount()));
        }
        if (mPointsLabel.getVisibility() == View.VISIBLE) {
            mPointsLabel.setText(getString(R.string.view_task_feedback_points,
                    getModel().getAnswer().getPoints()));
        }

        // The default text is taken from a string array by the grade's index, 0 to 2, so the array
        // needs at least three entries.
        if (canShowCustomFeedback() == false) {
            String[] feedbackTexts = getResources().getStringArray(R.array.view_task_feedback_text);
            mFeedbackLabel.setText(feedbackTexts[ answerCorrectness().feedbackResIndex ]);
        }
    }

    /**
     * Each grade bundles three things: the picture to show, an index into the default feedback
     * string array, and a getter that reads the matching custom feedback text from the Task.
     */
    enum AnswerCorrectness {
        Correct(R.drawable.feedback_ok, 0, new CallbackBlock.P1r<String, Task>() {
            @Override
            public String call(Task arg) {
                return arg.getCorrectAnswerFeedback();
            }
        }
        ),
        NotEntirelyCorrect(R.drawable.feedback_neutral, 1, new CallbackBlock.P1r<String, Task>() {
            @Override
            public String call(Task arg) {
                return arg.getNotEntirelyCorrectAnswerFeedback();
            }
        }
        ),
        Wrong(R.drawable.feedback_wrong, 2, new CallbackBlock.P1r<String, Task>() {
            @Override
            public String call(Task arg) {
                return arg.getWrongAnswerFeedback();
            }
        }
        );

        public final int imageRes;
        public final int feedbackResIndex;
        public final CallbackBlock.P1r<String, Task> feedbackGetter;

        AnswerCorrectness(int imageRes_, int feedbackResIndex_, CallbackBlock.P1r<String, Task> fGetter) {
            imageRes = imageRes_;
            feedbackResIndex = feedbackResIndex_;
            feedbackGetter = fGetter;
        }
    };
}
