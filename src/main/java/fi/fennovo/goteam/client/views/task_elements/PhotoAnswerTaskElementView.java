/*
 * Lets the user pick a photo as a task answer, then shrinks and rotates it, stores it through the
 * host's data provider and shows it with an optional share button. The host fragment is asked to
 * pick the image. The result comes back as a sticky ImagePickedEvent, which onEvent handles only
 * for its own element id. Image ids are kept in a static map keyed by element id and shared by all
 * instances, so an id survives view recreation. A newly picked image gets a fresh timestamped id,
 * while getAnswer and loading reuse the current id.
 */
package fi.fennovo.goteam.client.views.task_elements;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import de.greenrobot.event.EventBus;

import fi.fennovo.goteam.client.Config;
import fi.fennovo.goteam.client.Helpers;
import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.events.ImagePickedEvent;
import fi.fennovo.goteam.client.models.backend.task_answer.TaskElementAnswer;
import fi.fennovo.goteam.client.models.backend.task_element_data.MultimediaTaskElementData;
import fi.fennovo.goteam.client.persistence.FileHandle;
import fi.fennovo.goteam.client.persistence.IBinaryDataProvider;
import fi.fennovo.goteam.client.views.GraphicButton;

public class PhotoAnswerTaskElementView extends AbstractTaskElementView {
    private ImageView mImage = null;
    private GraphicButton mCapture = null;
    private GraphicButton mShare = null;
    private Bitmap mBitmap = null;
    /**
     * Maps element id to its current stored image id. The map is created on the first view
     * creation and never cleared, so ids outlive any single view.
     */
    private static LongSparseArray<String> answerImageIdStrings = null;

    public View createView(LayoutInflater inflater, ViewGroup root) {
        View returnView = inflater.inflate(R.layout.element_photo, root, false);
        assert returnView != null;

        // Resolve container views
        mImage = (ImageView) returnView.findViewById(R.id.element_photo_image);
        createButtons(returnView, inflater.getContext().getResources());

        if(answerImageIdStrings == null) {
            answerImageIdStrings = new LongSparseArray<String>();
        }

        return super.createView(returnView);
    }

    private void createButtons(View root, Resources resources) {
        // Button (capture image) graphic button
        mCapture = (GraphicButton) root.findViewById(R.id.element_photo_capture);
        mCapture.setFilter(Color.TRANSPARENT, resources.getColor(R.color.positive_color));
        mCapture.setConstantTextColor(Color.WHITE);
        mCapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the element id so the returned ImagePickedEvent can be matched to this
                // view.
                mHostController.getHostFragment().showImagePicker(mElement.getId());
            }
        });

        // Button for sharing on social media
        mShare = (GraphicButton) root.findViewById(R.id.element_photo_share);
        mShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Display options screen and share the image, if desired
                mHostController.getHostFragment().showSocialMediaShareScreen(mBitmap);
            }
        });
    }

    @Override
    public void updateTexts(View root) {
        super.updateTexts(root);
        // Capture button text
        mCapture.setText(R.string.view_task_photo_capture);
    }

    @Override
    public void onResume() {
        super.onResume();
        Helpers.registerStickyEvents(this, true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Helpers.registerEvents(this, false);
        clearBitmap();
    }

    private void clearBitmap() {
        if(mBitmap != null) {
            // Detaches the bitmap from the ImageView before recycling it, so the view never draws
            // a recycled bitmap.
            mImage.setImageBitmap(null);
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    @Override
    public TaskElementAnswer getAnswer() {
        TaskElementAnswer answer = null;

        // Image visibility marks a loaded photo, because it is set visible only after a bitmap
        // loads.
        if (mImage.getVisibility() != View.VISIBLE) {
            // If no picture has been taken, return a null answer
        } else {
            // Passing false reuses the stored id, so the answer names the image saved last rather
            // than a new one.
            MultimediaTaskElementData multimedia = new MultimediaTaskElementData(answerImageIdentifierWithNewTimestamp(false));
            answer = TaskElementAnswer.answerToTaskElement(mElement, multimedia);
        }

        return answer;
    }

    @Override
    public void setAnswer(TaskElementAnswer answer) {
        if(answer == null || answer.getAnswerObject() == null) {
            // Nothing to restore
        } else {
            MultimediaTaskElementData multimedia = (MultimediaTaskElementData) answer.getAnswerObject();
            if(multimedia.getIdentifier() != null) {
                clearBitmap();
                // Restores the earlier image by its id. If loading fails, the id is not recorded
                // and the view stays as it was.
                mBitmap = mHostController.getHostFragment().getDataProvider().getImage(multimedia.getIdentifier());
                if(mBitmap != null) {
                    // There was a previous image, update imageview and store the image id
                    answerImageIdStrings.put(mElement.getId(), multimedia.getIdentifier());
                    mImage.setImageBitmap(mBitmap);
                    mImage.setVisibility(View.VISIBLE);
                    // The share button appears only when the activity template allows photo
                    // sharing.
                    if (mHostController.getHostFragment().getActivity_().getTemplate().getAllowPhotoSharing()) {
                        mShare.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Runs before the view reloads the image. It reads the orientation, decodes the picked file at
     * reduced size, scales it so its longer side matches the configured width, rotates it upright,
     * and saves it under a newly timestamped id for the event's element.
     */
    private static void processImageResult(ImagePickedEvent event, IBinaryDataProvider dataProvider) {
        // Save rescaled image
        FileHandle image = event.getObject();

        // Get exif before anything
        ExifInterface exif = null;
        try {
            // EXIF is read from the file path before decoding. If reading fails, no rotation is
            // applied.
            exif = new ExifInterface(image.getFile().getAbsolutePath());
        } catch(Exception e) {
            // Do nothing
        }

        // Resize so that the longer side is 640 pixels
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the dimensions and decodes no pixels.
        options.inJustDecodeBounds = true;
        Bitmap bmp = BitmapFactory.decodeStream(image.inputStream(), null, options);
        BitmapFactory.Options realOpt = new BitmapFactory.Options();

        int longestSide = Math.max(options.outWidth, options.outHeight);
        if (longestSide > Config.TASK_ANSWER_IMAGE_WIDTH) {
            // Picks the largest power of two that is not above longestSide divided by the target,
            // so the decoded side stays at least the target. With a 640 target and a 3000-pixel
            // side: 640/3000 ≈ 0.213, log base 0.5 ≈ 2.23, floor gives 2, the sample size is 4 and
            // the decoded side is 750.
            realOpt.inSampleSize = (int) Math.pow(2d, (int) Math.floor(Math.log(Config.TASK_ANSWER_IMAGE_WIDTH / (double) longestSide) / Math.log(0.5)));
        } else {
            realOpt.inSampleSize = 1;
        }
        bmp = BitmapFactory.decodeStream(image.inputStream(), null, realOpt);

        // Close file stream
        image.close();
        // A file that can't be decoded is dropped and nothing is saved.
        if (bmp == null) {
            return;
        }

        // Final rescale
        float scale = (float) Config.TASK_ANSWER_IMAGE_WIDTH / Math.max(bmp.getWidth(), bmp.getHeight());

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        // Scaling is applied first, then rotation by the EXIF angle. Other orientation values,
        // including flips, leave the image unrotated.
        if(exif != null) {
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270);
                    break;
                default:
                    break;
            }
        }

        Bitmap finalBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

        // Passing true creates and stores a new id, so the later lookup in onEvent with false
        // finds this image.
        dataProvider.saveImage(finalBitmap, answerImageIdentifierWithNewTimestamp(event.getElementId(), true));

        // Both bitmaps are recycled after saving, and the view reloads its own copy from the data
        // provider.
        bmp.recycle();
        finalBitmap.recycle();
    }

    public void onEvent(ImagePickedEvent event) {
        // Events for other elements are left on the bus for their own views.
        if(event.getElementId() != mElement.getId()) {
            // An event for another element
            return;
        }

        // Clear the event
        EventBus.getDefault().removeStickyEvent(event);

        // Process the image
        processImageResult(event, mHostController.getHostFragment().getDataProvider());

        // Try loading the image
        clearBitmap();
        // Loads the image using the id that processImageResult just renewed. If the image can't be
        // loaded, the ImageView is left without a bitmap.
        mBitmap = mHostController.getHostFragment().getDataProvider().getImage(answerImageIdentifierWithNewTimestamp(false));
        if(mBitmap != null) {
            // Image loaded, update imageview
            mImage.setImageBitmap(mBitmap);
            mImage.setVisibility(View.VISIBLE);
            if (mHostController.getHostFragment().getActivity_().getTemplate().getAllowPhotoSharing()) {
                mShare.setVisibility(View.VISIBLE);
            }
        }

        // Update element answer
        notifyElementChanged();
    }

    private String answerImageIdentifierWithNewTimestamp(boolean renew) {
        return PhotoAnswerTaskElementView.answerImageIdentifierWithNewTimestamp(mElement.getId(), renew);
    }

    /**
     * Returns the stored id for the element. It creates "<elementId>_answer_<millis>" when none
     * exists or when renew is true, so element 7 at 1000 ms gives "7_answer_1000".
     */
    private static String answerImageIdentifierWithNewTimestamp(long elementId, boolean renew) {
        if(answerImageIdStrings.get(elementId) == null || renew) {
            String newImageId = elementId + "_answer_" + System.currentTimeMillis();
            answerImageIdStrings.put(elementId, newImageId);
        }
        return answerImageIdStrings.get(elementId);
    }
}
