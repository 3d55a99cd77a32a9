/*
 * Shows a dialog with an optional title, image and body text plus OK and cancel buttons, filled
 * from fields that the nested Builder copies onto a new instance. onCreateView inflates the
 * layout, restores any saved fields, then sets the image, the button colours and the click
 * handlers. updateTexts does its work only once a view exists: it fills the title, body and button
 * labels and applies the tap-to-close setting. Each button passes its choice to the callback (true
 * for OK, false for cancel) and then dismisses the dialog. A resource id of 0 means unset, and a
 * non-zero id wins over the matching string.
 */
package fi.fennovo.goteam.client.dialogs;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import fi.fennovo.goteam.client.Helpers;
import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.protocols.CallbackBlock;
import fi.fennovo.goteam.client.views.text.TAZFontTextView;

public class SimpleDialog extends BaseDialog {

    /**
     * String resource ids. A value of 0 means unset, so the matching string field or a default
     * label is used instead.
     */
    protected int mTitleRes;
    protected int mTextRes;
    protected int mOkButtonRes;
    protected int mCancelButtonRes;

    protected String mTitle;
    protected String mText;
    protected Bitmap mImage;
    /**
     * Colour string passed to Helpers.parseColor for both buttons. Null keeps the main colour from
     * resources.
     */
    protected String mButtonColor;
    /**
     * Format arguments for the body text. They are applied only when the array is non-null and
     * non-empty.
     */
    protected Object[] mTextArgs;

    /**
     * Controls only whether the cancel button is visible. Dismissal through setCancelable follows
     * mTapToClose instead.
     */
    protected boolean mCancellable;
    /**
     * Defaults to true here, but the Builder's own default is false and it always copies its value
     * over.
     */
    protected boolean mTapToClose = true;

    /**
     * Receives the dialog and true for OK or false for cancel, before the dialog dismisses itself.
     */
    protected CallbackBlock.P2<SimpleDialog,Boolean> mCallback;


    /**
     * Must stay public and argument-free because Builder.build creates instances through
     * Class.newInstance.
     */
    public SimpleDialog() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.view_dialog_simple, container, false);
        assert root != null;

        // Restoring before setupImage and setupButtons lets a recreated dialog keep its
        // cancel-button visibility and button colour.
        if (savedInstanceState != null) {
            loadInstanceState(savedInstanceState);
        }

        setupImage(root);
        setupButtons(root);

        return root;
    }

    @Override
    public void updateTexts() {

        super.updateTexts();

        View root = getView();

        // Without a view there is nothing to fill, so a call made before onCreateView has returned
        // changes nothing.
        if (root != null) {
            setupTitle(root);
            setupText(root);
            setupButtonTexts(root);
            // Cancelability follows mTapToClose and is independent of whether the cancel button is
            // shown.
            setCancelable(mTapToClose);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in loadInstanceState, so a rename has to change
        // both.
        outState.putInt("mTitleRes", mTitleRes);
        outState.putInt("mTextRes", mTextRes);
        outState.putInt("mOkButtonRes", mOkButtonRes);
        outState.putInt("mCancelButtonRes", mCancelButtonRes);
        outState.putString("mTitle", mTitle);
        outState.putString("mText", mText);
        outState.putBoolean("mCancellable", mCancellable);
        outState.putBoolean("mTapToClose", mTapToClose);
        outState.putSerializable("mTextArgs", mTextArgs);
        outState.putString("mButtonColor", mButtonColor);
    }

    private void loadInstanceState(Bundle savedInstanceState) {
        mTitleRes = savedInstanceState.getInt("mTitleRes");
        mTextRes = savedInstanceState.getInt("mTextRes");
        mOkButtonRes = savedInstanceState.getInt("mOkButtonRes");
        mCancelButtonRes = savedInstanceState.getInt("mCancelButtonRes");
        mTitle = savedInstanceState.getString("mTitle");
        mText = savedInstanceState.getString("mText");
        mCancellable = savedInstanceState.getBoolean("mCancellable");
        mTapToClose = savedInstanceState.getBoolean("mTapToClose");
        // The array was stored with putSerializable, so it comes back as a Serializable and needs
        // the cast.
        mTextArgs = (Object[])savedInstanceState.getSerializable("mTextArgs");
        mButtonColor = savedInstanceState.getString("mButtonColor");
    }

    private void setupTitle(View root) {

        TAZFontTextView titleTV = (TAZFontTextView)root.findViewById(R.id.dialog_simple_title);
        View separator = root.findViewById(R.id.dialog_simple_title_separator);

        // With neither source set, the title and its separator are both hidden so no empty header
        // shows.
        if (mTitle == null && mTitleRes == 0) {
            titleTV.setVisibility(View.GONE);
            separator.setVisibility(View.GONE);
        }

        else {

            // The resource id wins. With mTitleRes set and mTitle "Hi", the resource string is
            // shown.
            String title = mTitleRes != 0 ? getString(mTitleRes) : mTitle;

            if (title != null) {
                // The title is parsed as HTML, so any markup in it is rendered.
                titleTV.setText(Html.fromHtml(title));
            }
        }
    }

    private void setupImage(View root) {

        ImageView imageView = (ImageView)root.findViewById(R.id.dialog_simple_image);

        if (mImage != null) {
            imageView.setImageBitmap(mImage);
        }

        else {

            // Clears any earlier bitmap as well as hiding the view.
            imageView.setImageBitmap(null);
            imageView.setVisibility(View.GONE);
        }
    }

    private void setupText(View root) {

        TAZFontTextView textTV = (TAZFontTextView)root.findViewById(R.id.dialog_simple_text);

        if (mText == null && mTextRes == 0) {
            textTV.setVisibility(View.GONE);
        }

        else {

            String text = mTextRes != 0 ? getString(mTextRes) : mText;

            // Formatting is skipped when there are no arguments. text(id) with no varargs passes
            // an empty array, so a literal '%' in plain text is left as it is.
            if (text != null && mTextArgs != null && mTextArgs.length > 0) {
                text = String.format(text, mTextArgs);
            }

            if (text != null) {
                textTV.setText(Html.fromHtml(text));
            }
        }
    }

    private void setupButtons(View root) {

        Button cancelButton = (Button)root.findViewById(R.id.dialog_simple_cancel);
        Button okButton = (Button)root.findViewById(R.id.dialog_simple_ok);

        if (!mCancellable) {
            cancelButton.setVisibility(View.GONE);
        }

        // Default colour from resources, replaced when a colour string was given.
        int buttonColor = getResources().getColor(R.color.main_color);

        if (mButtonColor != null) {
            buttonColor = Helpers.parseColor(mButtonColor);
        }

        okButton.setTextColor(buttonColor);
        cancelButton.setTextColor(buttonColor);

        // The callback runs first and receives false. The dialog then dismisses whether or not a
        // callback was set.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (mCallback != null) {
                    mCallback.call(SimpleDialog.this, false);
                }

                dismiss();
            }
        });

        // Same order as the cancel button, but the callback receives true.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (mCallback != null) {
                    mCallback.call(SimpleDialog.this, true);
                }

                dismiss();
            }
        });
    }

    private void setupButtonTexts(View root) {

        Button cancelButton = (Button)root.findViewById(R.id.dialog_simple_cancel);
        Button okButton = (Button)root.findViewById(R.id.dialog_simple_ok);

        int cancelTextRes = R.string.general_cancel;
        int okTextRes = R.string.general_ok;

        // A non-zero id replaces the generic Cancel or OK label, and 0 keeps the default.
        cancelTextRes = mCancelButtonRes != 0 ? mCancelButtonRes : cancelTextRes;
        okTextRes = mOkButtonRes != 0 ? mOkButtonRes : okTextRes;

        cancelButton.setText(cancelTextRes);
        okButton.setText(okTextRes);
    }

    /**
     * Collects settings and copies them onto a new dialog. The class argument lets subclasses such
     * as UsingKeysDialog reuse it, and callers cast the built result to that subclass.
     */
    public static class Builder {

        private final Class<? extends SimpleDialog> dialogClass;

        private int mTitleRes;
        private int mTextRes;
        private int mOkButtonRes;
        private int mCancelButtonRes;

        private String mTitle;
        private String mText;
        private Bitmap mImage;
        private Object[] mTextArgs;
        private String mButtonColor;

        private boolean mCancellable;
        private boolean mTapToClose = false;

        private CallbackBlock.P2<SimpleDialog,Boolean> mCallback;

        public Builder() {
            dialogClass = SimpleDialog.class;
        }

        public Builder(Class<? extends SimpleDialog> dialogClass) {
            this.dialogClass = dialogClass;
        }

        public Builder title(int resId) {
            mTitleRes = resId;
            return this;
        }

        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        public Builder image(Bitmap image) {
            mImage = image;
            return this;
        }

        /**
         * Replaces any earlier args. When both resource text and string text are set, the resource
         * id takes precedence on display.
         */
        public Builder text(int resId, Object ... args) {
            mTextRes = resId;
            mTextArgs = args;
            return this;
        }

        public Builder text(String text, Object ... args) {
            mText = text;
            mTextArgs = args;
            return this;
        }

        public Builder cancelText(int resId) {
            mCancelButtonRes = resId;
            return this;
        }

        public Builder okText(int resId) {
            mOkButtonRes = resId;
            return this;
        }

        public Builder cancellable(boolean cancellable) {
            mCancellable = cancellable;
            return this;
        }

        public Builder tapToClose(boolean tapToClose) {
            mTapToClose = tapToClose;
            return this;
        }

        public Builder callback(CallbackBlock.P2<SimpleDialog,Boolean> callback) {
            mCallback = callback;
            return this;
        }

        public Builder buttonColor(String buttonColor) {
            mButtonColor = buttonColor;
            return this;
        }

        public SimpleDialog build() {

            SimpleDialog dialog;

            try {
                // newInstance needs an accessible no-argument constructor. Any reflection failure
                // is rethrown as an unchecked RuntimeException.
                dialog = dialogClass.newInstance();
            }

            catch (Exception e) {
                throw new RuntimeException(e);
            }

            // The fields are assigned directly, so every dialog built from one builder shares the
            // same image, args array and callback objects.
            dialog.mTitleRes = mTitleRes;
            dialog.mTextRes = mTextRes;
            dialog.mOkButtonRes = mOkButtonRes;
            dialog.mCancelButtonRes = mCancelButtonRes;
            dialog.mTitle = mTitle;
            dialog.mImage = mImage;
            dialog.mText = mText;
            dialog.mTextArgs = mTextArgs;
            dialog.mCancellable = mCancellable;
            dialog.mTapToClose = mTapToClose;
            dialog.mCallback = mCallback;
            dialog.mButtonColor = mButtonColor;

            return dialog;
        }
    }

}
