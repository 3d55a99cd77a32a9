/*
 * Asks the user for a name and delivers it through a promise. OK closes the dialog and resolves
 * the promise only when the input is non-empty; cancel closes without resolving. Button text color
 * comes from the theme; after recreation it falls back to a color saved in the instance state,
 * otherwise black. The soft keyboard is shown after the dialog resumes and hidden before each
 * dismiss.
 */
package fi.fennovo.goteam.client.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.themes.ITheme;
import fi.fennovo.goteam.client.utilities.Promise;

public class AskNameDialog extends BaseDialog {
    private ITheme theme;
    private TextView nameInput;
    /**
     * Callers get this promise through getResultPromise. This class only ever resolves it, with
     * the entered name.
     */
    private final Promise.Deferred resultPromise = Promise.defer();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialog = inflater.inflate(R.layout.view_dialog_ask_name, container, false);

        nameInput = (TextView)dialog.findViewById(R.id.dialog_ask_name_input);

        String textColor = "#000000";
        if (theme != null) {
            textColor = theme.getMainColor();
        }
        else if (savedInstanceState != null && savedInstanceState.containsKey("textColor")) {
            textColor = savedInstanceState.getString("textColor");
        }

        Button cancelButton = (Button)dialog.findViewById(R.id.dialog_ask_name_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showKeyboard(false);
                dismiss();
            }
        });

        Button okButton = (Button) dialog.findViewById(R.id.dialog_ask_name_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap with empty input is ignored and the dialog stays open.
                if (nameInput.getText() != null && nameInput.getText().length() > 0) {
                    showKeyboard(false);
                    dismiss();
                    // The promise is resolved right after dismiss. BaseDialog closes the dialog at
                    // once only while it is resumed, otherwise at the next resume.
                    resultPromise.resolve(nameInput.getText().toString());
                }
            }
        });
        cancelButton.setTextColor(parseColor(textColor));
        okButton.setTextColor(parseColor(textColor));
        return dialog;
    }

    public Promise getResultPromise() {
        return resultPromise.promise;
    }

    public void setTheme(ITheme theme) {
        this.theme = theme;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The color is saved only when a theme is set; otherwise a recreated dialog falls back to
        // black unless a theme is set before its view is created.
        if (theme != null) {
            outState.putString("textColor", theme.getMainColor());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getHostActivity().getHandler().post(new Runnable() {
            @Override
            public void run() {
                showKeyboard(true);
            }
        });
    }

    private void showKeyboard(boolean show) {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        if (show) {
            nameInput.requestFocus();
            // SHOW_FORCED keeps the keyboard up until it is hidden explicitly, which both button
            // handlers do before dismissing.
            imm.showSoftInput(nameInput, InputMethodManager.SHOW_FORCED);
        }
        else {
            imm.hideSoftInputFromWindow(nameInput.getApplicationWindowToken(), 0);
        }
    }



}
