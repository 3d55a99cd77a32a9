/*
 * Shows a task element's text in a plain TextView. When there is no element, no data or no text,
 * the view is still returned, empty.
 */
package fi.fennovo.goteam.client.views.task_elements;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.models.backend.task_element_data.TextTaskElementData;

public class TextElementView extends AbstractTaskElementView {
    public View createView(LayoutInflater inflater, ViewGroup root) {
        TextView returnView = (TextView) inflater.inflate(R.layout.element_text, root, false);

        if(mElement == null) {
            return super.createView(returnView);
        }

        // The element's data object must be text data, because the cast fails for any other type.
        TextTaskElementData data = (TextTaskElementData) mElement.dataObject();
        if (data == null || data.getText() == null) {
            return super.createView(returnView);
        }
        returnView.setText(data.getText());

        return super.createView(returnView);
    }
}
