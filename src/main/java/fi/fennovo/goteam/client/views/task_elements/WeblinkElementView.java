/*
 * Shows a task element's web link as a button that opens its URL in a viewing activity. If either
 * the link text or the URL is empty, the button is shown gray, with no text set and no click
 * handling.
 */
package fi.fennovo.goteam.client.views.task_elements;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.models.backend.task_element_data.WeblinkTaskElementData;
import fi.fennovo.goteam.client.views.GraphicButton;

public class WeblinkElementView extends AbstractTaskElementView {
    public View createView(final LayoutInflater inflater, ViewGroup root) {
        GraphicButton returnView = (GraphicButton) inflater.inflate(R.layout.element_weblink, root, false);
        assert returnView != null;

        final WeblinkTaskElementData weblinkData = (WeblinkTaskElementData) mElement.dataObject();
        // Both getTextData and getUrlData must return non-null here, or equals throws.
        if(weblinkData.getTextData().equals("") || weblinkData.getUrlData().equals("")) {
            returnView.setFilter(Color.TRANSPARENT, inflater.getContext().getResources().getColor(R.color.gray_color));
        } else {
            returnView.setText(weblinkData.getTextData());
            returnView.setFilter(Color.TRANSPARENT, inflater.getContext().getResources().getColor(R.color.positive_color));
            returnView.setConstantTextColor(Color.WHITE);

            returnView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Starts a standard view intent from the inflater's context, so the system
                    // picks the app that opens the URL.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(weblinkData.getUrlData()));
                    inflater.getContext().startActivity(browserIntent);
                }
            });
        }

        return super.createView(returnView);
    }
}
