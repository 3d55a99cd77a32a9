/*
 * Caution dialog with an optional title, warning text and legal text, an accept checkbox, a
 * privacy-policy button and a single dismiss button. dialogWithTitle stores resource ids, strings
 * and a callback in fields, and onCreateView binds them to the layout. The callback runs from
 * onDismiss, so the caller can read isChecked once the dialog closes. The checkbox label is set in
 * updateTexts, which BaseDialog calls on every resume after the view exists.
 */
package fi.fennovo.goteam.client.dialogs;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.protocols.CallbackBlock;

public class CautionDialog extends BaseDialog {

    /**
     * String resource id for the dismiss button's label.
     */
    private int mDismissId;
    private String mWarningText;
    private int mTitleId;
    private int mCheckboxRes;
    private CallbackBlock<CautionDialog> mCautionCallbackBlock;
    private String mLegalText;
    private CheckBox mCheckBox;

    /**
     * The values live in plain fields rather than a Bundle, so only an instance built through this
     * method carries them.
     */
    public static CautionDialog dialogWithTitle(int title, String warningText, String legalText, int checkboxRes, int dismissButton, CallbackBlock<CautionDialog> cautionCallbackBlock) {
        CautionDialog fragment = new CautionDialog();
        fragment.mCautionCallbackBlock = cautionCallbackBlock;
        fragment.mTitleId = title;
        fragment.mWarningText = warningText;
        fragment.mLegalText = legalText;
        fragment.mCheckboxRes = checkboxRes;
        fragment.mDismissId = dismissButton;

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialog = inflater.inflate(R.layout.view_dialog_caution, container);
        assert dialog != null;

        Button dismiss = (Button)dialog.findViewById(R.id.caution_dialog_message_dismiss);
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        dismiss.setText(mDismissId);

        TextView title = (TextView)dialog.findViewById(R.id.caution_dialog_message_title);
        // A title id of 0 hides both the title and its separator line.
        if (mTitleId != 0)
            title.setText(mTitleId);
        else {
            title.setVisibility(View.GONE);
            dialog.findViewById(R.id.caution_dialog_message_title_separator).setVisibility(View.GONE);
        }

        // A null warning or legal text leaves the text the layout defines.
        if (mWarningText != null) {
            TextView warningText = (TextView)dialog.findViewById(R.id.caution_dialog_warning_text);
            warningText.setText(mWarningText);
        }


        if (mLegalText != null) {
            TextView legalText = (TextView)dialog.findViewById(R.id.caution_dialog_legal_text);
            legalText.setText(mLegalText);
        }

        mCheckBox = (CheckBox)dialog.findViewById(R.id.caution_dialog_accept_checkbox);

        Button privacyPolicyButton = (Button)dialog.findViewById(R.id.caution_dialog_privacy_policy_button);
        privacyPolicyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uriUrl = Uri.parse("http://www.company.example/privacy.txt");
                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                // Opens the privacy policy address in whichever app handles ACTION_VIEW for it.
                startActivity(launchBrowser);
            }
        });
        privacyPolicyButton.setText(getString(R.string.warning_dialog_privacy_policy));

        return dialog;
    }

    @Override
    public void updateTexts() {
        super.updateTexts();
        // mCheckboxRes is a string resource id; setting it here refreshes the label on each
        // resume.
        mCheckBox.setText(mCheckboxRes);
    }

    public boolean isChecked() {
        // Valid only after onCreateView has assigned mCheckBox.
        return mCheckBox.isChecked();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on any dismissal, from the button or otherwise, and passes this dialog so the
        // checkbox state can be read.
        if (mCautionCallbackBlock != null)
        {
            mCautionCallbackBlock.call(this);
        }
    }
}
