/*
 * Shows a task element's fixed picture, loaded through the host's data provider from the element's
 * multimedia data. A share button is shown only when the host allows image sharing, and it hands
 * over whatever bitmap is currently held.
 */
package fi.fennovo.goteam.client.views.task_elements;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.models.backend.task_element_data.MultimediaTaskElementData;
import fi.fennovo.goteam.client.views.GraphicButton;

public class PictureTaskElementView extends AbstractTaskElementView {
    /**
     * Bitmap loaded for display and handed to the share screen.
     */
    private Bitmap mBitmap = null;
    private GraphicButton mShare = null;

    public View createView(LayoutInflater inflater, ViewGroup root) {
        View returnView = inflater.inflate(R.layout.element_picture, root, false);
        assert returnView != null;

        // Resolve container views
        ImageView img = (ImageView) returnView.findViewById(R.id.element_picture_image);

        // Try to load image
        MultimediaTaskElementData multimedia = (MultimediaTaskElementData) mElement.dataObject();
        // With no data or no identifier, the image view is left empty, but the share button is
        // still set up.
        if(multimedia == null || multimedia.getIdentifier() == null) {
            // No image to load
        } else {
            clearBitmap();
            mBitmap = mHostController.getHostFragment().getDataProvider().getImage(multimedia.getId());
            img.setImageBitmap(mBitmap);
        }

        createSocialMediaShareButton(returnView);
        // Visibility is decided once, here, from the host controller. Otherwise the button keeps
        // the layout's own visibility.
        if(mHostController.getAllowImageSharing()) {
            mShare.setVisibility(View.VISIBLE);
        }

        return super.createView(returnView);
    }

    private void createSocialMediaShareButton(View root) {
        // Button for sharing on social media
        mShare = (GraphicButton) root.findViewById(R.id.element_picture_share);
        mShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Display options screen and share the image, if desired
                mHostController.getHostFragment().showSocialMediaShareScreen(mBitmap);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void clearBitmap() {
        // Recycles and drops the bitmap, and does nothing when none is loaded.
        if(mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }
}
