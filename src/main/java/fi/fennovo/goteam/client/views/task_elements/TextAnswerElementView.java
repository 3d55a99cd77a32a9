/*
 * Shows a free-text input for a task element and wraps its text as the element's answer. The host
 * is told of a change only when the field loses focus and its text differs from the text last
 * restored or reported.
 */
package fi.fennovo.goteam.client.views.task_elements;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.models.backend.task_answer.TaskElementAnswer;
import fi.fennovo.goteam.client.models.backend.task_element_data.TextTaskElementData;

public class TextAnswerElementView extends AbstractTaskElementView {
    private EditText mTextView;
    /**
     * Text last restored or reported. It starts empty, so leaving an untouched empty field reports
     * nothing.
     */
    private String mPreviousAnswer = "";

    @Override
    public View createView(LayoutInflater inflater, ViewGroup root) {
        mTextView = (EditText) inflater.inflate(R.layout.element_text_answer, root, false);
        mTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(!b) {
                    // We lost focus, notify activity
                    notifyElementChanged();
                }
            }
        });
        return super.createView(mTextView);
    }

    @Override
    public TaskElementAnswer getAnswer() {
        // Unlike the number view, an empty field still yields an answer, one that carries empty
        // text.
        String a = mTextView.getText().toString();

        TextTaskElementData text = new TextTaskElementData();
        text.setText(a);
        return TaskElementAnswer.answerToTaskElement(mElement, text);
    }

    @Override
    public void setAnswer(TaskElementAnswer answer) {
        if(answer == null || answer.getAnswerObject() == null) {
            return;
        }

        TextTaskElementData data = (TextTaskElementData) answer.getAnswerObject();

        String textData = "";
        // A null stored text is shown as an empty field.
        if(data.getText() != null) {
            textData = data.getText();
        }
        mTextView.setText(textData);

        // Store this as a previous answer
        mPreviousAnswer = textData;
    }

    @Override
    protected void notifyElementChanged() {
        String newAnswer = mTextView.getText().toString();
        // The base notification runs before the stored text is updated, so repeated focus losses
        // on the same text notify once.
        if(!mPreviousAnswer.equals(newAnswer)) {
            super.notifyElementChanged();
            mPreviousAnswer = newAnswer;
        }
    }

    @Override
    public void updateTexts(View root) {
        // Input placeholder
        mTextView.setHint(R.string.view_task_answer_placeholder);
    }

}
