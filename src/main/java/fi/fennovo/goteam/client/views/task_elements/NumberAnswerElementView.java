/*
 * Shows a single-number input field for a task element and turns its text into a number range
 * whose start and end are the same value. Text is parsed and formatted with English number rules,
 * so restored and typed answers use the same decimal point and grouping. The host is told of a
 * change only when the field loses focus and the text differs from the text last restored or
 * reported.
 */
package fi.fennovo.goteam.client.views.task_elements;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.models.backend.task_answer.TaskElementAnswer;
import fi.fennovo.goteam.client.models.backend.task_element_data.NumberRangeTaskElementData;

import java.text.NumberFormat;
import java.util.Locale;

public class NumberAnswerElementView extends AbstractTaskElementView {
    private EditText mTextView;
    /**
     * Text last restored by setAnswer or last reported, compared on focus loss so that leaving the
     * field unedited sends no change.
     */
    private String mPreviousAnswer = "";

    @Override
    public View createView(LayoutInflater inflater, ViewGroup root) {
        mTextView = (EditText) inflater.inflate(R.layout.element_number_answer, root, false);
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
        TaskElementAnswer answer = null;

        String a = mTextView.getText().toString();
        // An empty field yields a null answer, not zero.
        if(a.length() == 0) {
            // No answer is given
        } else {
            NumberRangeTaskElementData range = new NumberRangeTaskElementData();
            Double value = 0.0;
            try {
                // Parsing reads a leading number and ignores what follows, so "12abc" gives 12 and
                // "1,234.5" gives 1234.5. Text with no leading number throws, which leaves value
                // at 0.0.
                value = createNumberFormat().parse(mTextView.getText().toString()).doubleValue();
            } catch (Exception e) {
                // Do nothing
            }
            range.setStart(value);
            range.setEnd(value);
            answer = TaskElementAnswer.answerToTaskElement(mElement, range);
        }

        return answer;
    }

    @Override
    public void setAnswer(TaskElementAnswer answer) {
        if(answer == null || answer.getAnswerObject() == null) {
            return;
        }

        NumberRangeTaskElementData range = (NumberRangeTaskElementData) answer.getAnswerObject();
        if(range != null) {
            // Only the range start is shown. With grouping on, 1234.5 is shown as "1,234.5", which
            // getAnswer parses back to the same value.
            mTextView.setText(createNumberFormat().format(range.getStart()));
        } else {
            mTextView.setText("");
        }

        // Store this as a previous answer
        mPreviousAnswer = mTextView.getText().toString();
    }

    @Override
    protected void notifyElementChanged() {
        String newAnswer = mTextView.getText().toString();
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

    private static NumberFormat createNumberFormat() {
        NumberFormat f = NumberFormat.getInstance(Locale.ENGLISH);
        // Allows up to 15 fraction digits, so restored decimals are not cut to the default of
        // three.
        f.setMaximumFractionDigits(15);
        return f;
    }
}
