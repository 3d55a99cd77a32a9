/*
 * Loads the URL held in a task element's text data into an embedded WebView with JavaScript, zoom
 * controls and page-width fitting, and shows a loading text until the page finishes. Without data,
 * the layout is returned with nothing loaded.
 */
package fi.fennovo.goteam.client.views.task_elements;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.models.backend.task_element_data.TextTaskElementData;

public class WebpageElementView extends AbstractTaskElementView {
    public View createView(LayoutInflater inflater, ViewGroup root) {
        View returnView = inflater.inflate(R.layout.element_webpage, root, false);
        WebView webOverlay = (WebView) returnView.findViewById(R.id.videoView);

        TextTaskElementData data = (TextTaskElementData) mElement.dataObject();
        if(data == null) {
            return super.createView(returnView);
        }

        final TextView loadingText = (TextView)returnView.findViewById(R.id.loadingText);
        loadingText.setText(R.string.general_loading);

        webOverlay.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress 100 means the page finished loading. The text is hidden but keeps its
                // space in the layout.
                if (newProgress == 100) {
                    loadingText.setVisibility(View.INVISIBLE);
                }
            }
        });

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webOverlay.setWebViewClient(new WebViewClient());
        webOverlay.getSettings().setJavaScriptEnabled(true);
        // Overview mode with a wide viewport shows the page zoomed out to its full width.
        webOverlay.getSettings().setLoadWithOverviewMode(true);
        webOverlay.getSettings().setUseWideViewPort(true);
        webOverlay.getSettings().setBuiltInZoomControls(true);
        webOverlay.loadUrl(data.getText());

        return super.createView(returnView);
    }
}
