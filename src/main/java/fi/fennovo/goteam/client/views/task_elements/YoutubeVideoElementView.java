/*
 * Builds a view for a task element whose text data holds a YouTube video identifier. It loads a
 * small HTML page with the video's thumbnail image into a WebView, and shows a loading label until
 * the page is fully loaded. It then swaps that label for a play button, which fires an ACTION_VIEW
 * intent for the video's watch page. If the element has no text data, the bare inflated layout is
 * returned without any of this setup.
 */
package fi.fennovo.goteam.client.views.task_elements;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.models.backend.task_element_data.TextTaskElementData;

/**
 * YouTube video task view.
 */
public class YoutubeVideoElementView extends AbstractTaskElementView{
	
	@Override
	public View createView(final LayoutInflater inflater, ViewGroup container) {
		final View root = inflater.inflate(R.layout.element_youtubevideo, container, false);
		final WebView videoView = (WebView) root.findViewById(R.id.videoView);
		final ImageButton playButton = (ImageButton) root.findViewById(R.id.playButton);
		final TextView loadingText = (TextView) root.findViewById(R.id.loadingText);
		
		// The cast expects TextTaskElementData; any other data type throws ClassCastException
		// here.
		final TextTaskElementData textData = (TextTaskElementData) mElement.dataObject();
		
		if(textData == null){
			return createView(root);
		}
		
		loadingText.setText(R.string.view_task_loading_video);
		// The button stays hidden until onProgressChanged reports 100, so it cannot be pressed
		// while the thumbnail is still loading.
		playButton.setVisibility(View.INVISIBLE);
		
		//Check the loading progress to disable "loading description"
		videoView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Progress runs from 0 to 100, and only the final value changes visibility.
                if (progress == 100) {
                	loadingText.setVisibility(View.INVISIBLE);
                	playButton.setVisibility(View.VISIBLE);
                }
            }
       });
        
        WebSettings settings = videoView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Overview mode and wide viewport let the page scale to the WebView width, matching the
        // image's 100% width.
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        
        playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The raw text is used here, not the encoded videoId built below.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + textData.getText()));
				inflater.getContext().startActivity(intent);
			}
		});
        
        // Uri.encode percent-escapes characters such as spaces or slashes, so they cannot alter
        // the URL path.
        final String videoId = Uri.encode(textData.getText());
        
        final String thumbUrl = "http://img.youtube.com/vi/" + videoId + "/hqdefault.jpg";
        
        // htmlEncode escapes quotes and ampersands so each URL fits inside its single-quoted
        // attribute.
        final String url = "<html><body><a href='" + TextUtils.htmlEncode("http://www.youtube.com/watch?v=" + videoId) + "'>" +
        		"<img width='100%' src='" + TextUtils.htmlEncode(thumbUrl) + "' />" +
        		"</a></body></html>";
        	
        videoView.loadData(url, "text/html", null);
		
        return createView(root);
	}

}
