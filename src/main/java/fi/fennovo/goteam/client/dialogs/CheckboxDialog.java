/*
 * Message dialog with an optional title, an optional detail, an accept checkbox and one dismiss
 * button. The detail is given either as a String or as a string resource id. dialogWithTitle fills
 * the fields, onCreateView binds them, and updateTexts sets the checkbox label on resume.
 * onDismiss hands the dialog to the callback so the caller can read isChecked.
 */
package fi.fennovo.goteam.client.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.protocols.CallbackBlock;

public class CheckboxDialog extends BaseDialog {

    private int mDismissId;
    private int mTitleId;
    private int mCheckboxRes;
    private CallbackBlock<CheckboxDialog> mCheckboxCallbackBlock;
    /**
     * Either a String shown as is, or an Integer string resource id where 0 hides the content.
     */
    private Object mDetail;
    private CheckBox mCheckBox;

    public static CheckboxDialog dialogWithTitle(int titleId, Object detail, int checkboxRes, int dismissButton, CallbackBlock<CheckboxDialog> checkboxCallbackBlock) {
        CheckboxDialog fragment = new CheckboxDialog();
        fragment.mCheckboxCallbackBlock = checkboxCallbackBlock;
        fragment.mTitleId = titleId;
        fragment.mDetail = detail;
        fragment.mCheckboxRes = checkboxRes;
        fragment.mDismissId = dismissButton;

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialog = inflater.inflate(R.layout.view_dialog_checkbox, container);
        assert dialog != null;

        Button dismiss = (Button)dialog.findViewById(R.id.dialog_message_dismiss);
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        dismiss.setText(mDismissId);

        TextView title = (TextView)dialog.findViewById(R.id.dialog_message_title);
        // A title id of 0 hides the title and its separator.
        if (mTitleId != 0)
            title.setText(mTitleId);
        else {
            title.setVisibility(View.GONE);
            dialog.findViewById(R.id.dialog_message_title_separator).setVisibility(View.GONE);
        }

        TextView content = (TextView)dialog.findViewById(R.id.dialog_message_content);
        // A String is shown directly; any other detail is cast to Integer. For example, 0 hides
        // the content and its separator, while a nonzero value such as a string resource id sets
        // the text.
        if (mDetail instanceof String)
            content.setText((String) mDetail);
        else if ((Integer)mDetail != 0) {
            content.setText((Integer) mDetail);
        }
        else {
            content.setVisibility(View.GONE);
            dialog.findViewById(R.id.dialog_message_content_separator).setVisibility(View.GONE);
        }

        mCheckBox = (CheckBox)dialog.findViewById(R.id.accept_checkbox);

        return dialog;
    }

    @Override
    public void updateTexts() {
        super.updateTexts();
        // Sets the label on every resume from BaseDialog, after the checkbox view exists.
        mCheckBox.setText(mCheckboxRes);
    }

    public boolean isChecked() {
        // Valid only after onCreateView has assigned mCheckBox.
        return mCheckBox.isChecked();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mCheckboxCallbackBlock != null)
        {
            // Runs for any dismissal, including the dismiss button, and passes this dialog so the
            // checkbox state can be read.
            mCheckboxCallbackBlock.call(this);
        }
    }
}
