/*
 * A white search header that switches between a text field and a tappable selector row, with a
 * small grey triangle drawn in selector mode. init inflates the layout, looks up the child views
 * and wires them up. The field forwards each text change to a callback, the button toggles between
 * states through setState, and the selector row fires another callback. setState refuses to enter
 * Select until setSelectStateEnabled(true) has been called, and it swaps view visibility, focus
 * and keyboard. onDraw reads the state to decide whether to draw the triangle.
 */
package fi.fennovo.goteam.client.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.fennovo.goteam.client.Helpers;
import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.protocols.CallbackBlock;

public class MainMenuSearchView extends FrameLayout {

    private EditText editText;
    private ImageButton button;
    private LinearLayout selectorContainer;
    private TextView selectorTitleText;
    private TextView selectorValueText;
    public enum State {Search, Select}
    /**
     * Starts as Search, while the initial child visibility comes from the layout. setState(Search)
     * is a no-op at first, since the state already matches.
     */
    private State state = State.Search;
    private Paint trianglePaint;
    private Path trianglePath;
    private CallbackBlock<String> textChanged;
    private CallbackBlock.P0 selectorClicked;
    /**
     * Defaults to false, so button taps do nothing until a caller enables the selector mode.
     */
    private boolean selectStateEnabled = false;

    public MainMenuSearchView(Context context) {
        super(context);
        init(context);
    }

    public MainMenuSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MainMenuSearchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Must run before the findViewById calls below, which look up views from this inflated
        // layout.
        inflate(context);
        // FrameLayout skips onDraw by default; the triangle needs it to run.
        setWillNotDraw(false);
        Helpers.setBackgroundColorForView(this, Color.WHITE);

        trianglePaint = new Paint();
        trianglePaint.setAntiAlias(true);
        trianglePaint.setStyle(Paint.Style.FILL);
        trianglePaint.setColor(Color.GRAY);
        trianglePath = new Path();

        editText = (EditText)findViewById(R.id.view_search_header_text);
        button = (ImageButton)findViewById(R.id.view_search_header_button);
        selectorContainer = (LinearLayout)findViewById(R.id.view_search_header_selector);
        selectorTitleText = (TextView)findViewById(R.id.view_search_header_selector_title_text);
        selectorValueText = (TextView)findViewById(R.id.view_search_header_selector_value_text);

        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // The callback may be unset; text typed before it is assigned is not reported
                // later.
                if (textChanged != null) {
                    textChanged.call(charSequence.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the state; while Select is disabled, the switch to Select is ignored and
                // the state stays Search.
                if (state == State.Search) {
                    setState(State.Select);
                } else {
                    setState(State.Search);
                }
            }
        });

        selectorContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectorClicked != null) {
                    selectorClicked.call();
                }
            }
        });

        invalidate();
    }

    private void inflate(Context context) {
        getInflater(context).inflate(R.layout.view_search_header, this, true);
    }

    private LayoutInflater getInflater(Context context) {
        return (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    public void setState(State state) {
        // Checked before the state comparison, so a disabled Select leaves every view untouched.
        if (!selectStateEnabled && state == State.Select) {
            return;
        }

        if (this.state != state) {
            switch (state) {
                case Search:
                    selectorContainer.setVisibility(GONE);
                    editText.setVisibility(VISIBLE);
                    // Focus is requested before the keyboard is shown so that the keyboard targets
                    // this field.
                    editText.requestFocus();
                    showKeyboard(true);
                    break;
                case Select:
                    selectorContainer.setVisibility(VISIBLE);
                    editText.setVisibility(GONE);
                    // Clearing the text here also fires the text-changed callback with an empty
                    // string.
                    editText.setText("");
                    showKeyboard(false);
                    break;
            }

            this.state = state;
            invalidate();
        }
    }

    private void showKeyboard(boolean show) {
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (show) {
            // SHOW_FORCED keeps the keyboard open until it is hidden explicitly, as in the Select
            // branch.
            inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
        } else {
            inputMethodManager.hideSoftInputFromWindow(editText.getApplicationWindowToken(), 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (state == State.Select) {
            // The triangle points down and measures 16 by 12 pixels, placed 42 to 58 pixels left
            // of the button. For a height of 100 and a button left of 400, the points are (342,
            // 44), (350, 56) and (358, 44). Offsets are raw pixels and do not scale with screen
            // density.
            int yStart = getHeight() / 2 - 6;
            int xStart = button.getLeft() - 50 - 8;

            // Resetting the shared path keeps earlier frames' triangles from accumulating.
            trianglePath.reset();
            trianglePath.moveTo(xStart, yStart);
            trianglePath.lineTo(xStart + 8, yStart + 12);
            trianglePath.lineTo(xStart + 16, yStart);
            trianglePath.close();
            canvas.drawPath(trianglePath, trianglePaint);
        }
    }

    /**
     * Receives the full current text after each change.
     */
    public void setTextChangedListener(CallbackBlock<String> block) {
        textChanged = block;
    }

    public void setSelectorClicked(CallbackBlock.P0 b) {
        selectorClicked = b;
        // invalidate redraws this header, but the new callback takes effect on the next tap either
        // way.
        invalidate();
    }

    public void setSelectStateEnabled(boolean enabled) {
        selectStateEnabled = enabled;
        // Disabling does not leave a Select state already entered; only new entries into Select
        // are blocked.
        invalidate();
    }

    public void setSelectorValue(String value) {
        selectorValueText.setText(value);
        invalidate();
    }

    public void setSelectorTitle(String title) {
        selectorTitleText.setText(title);
        invalidate();
    }
}
