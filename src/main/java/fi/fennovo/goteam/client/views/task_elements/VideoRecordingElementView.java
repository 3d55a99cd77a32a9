/*
 * Lets the user record a video for a task element and then upload it, keeping the resulting URL as
 * the element's text answer. The host fragment is asked to record. The recorded file path comes
 * back as a sticky VideoRecordedEvent, which enables the upload button. Uploading first fetches a
 * URL from the host's video manager, then transfers the file to it and reports the change. After a
 * new recording, the answer text is empty until that recording's upload succeeds.
 */
package fi.fennovo.goteam.client.views.task_elements;

import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.greenrobot.event.EventBus;

import fi.fennovo.goteam.client.Helpers;
import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.events.VideoRecordedEvent;
import fi.fennovo.goteam.client.models.backend.task_answer.TaskElementAnswer;
import fi.fennovo.goteam.client.models.backend.task_element_data.TextTaskElementData;
import fi.fennovo.goteam.client.utilities.Promise;
import fi.fennovo.goteam.client.views.GraphicButton;

public class VideoRecordingElementView extends AbstractTaskElementView {
    GraphicButton mCapture, mUpload;
    /**
     * Path of the recorded file waiting for upload, emptied once the transfer is started.
     */
    String mFile = "";
    /**
     * URL the video is sent to, which is also the answer text.
     */
    String mUrl = "";
    int mYellowColor;
    boolean showUploadButton = true;

    public View createView(LayoutInflater inflater, ViewGroup root) {
        View returnView = inflater.inflate(R.layout.element_video_recording, root, false);

        TextTaskElementData data = (TextTaskElementData) mElement.dataObject();
        // Runs before createButtons, which reads this flag. Element text "no", in any letter case,
        // hides the upload button.
        showUploadButton = !data.getText().equalsIgnoreCase("no");

        assert returnView != null;
        createButtons(returnView, inflater.getContext().getResources());

        return super.createView(returnView);
    }

    private void createButtons(View root, Resources resources) {
        // Capture and display
        mCapture = (GraphicButton) root.findViewById(R.id.element_record_video);
        mUpload = (GraphicButton) root.findViewById(R.id.element_upload_video);
        mCapture.setText(R.string.view_task_record_video);
        mUpload.setText(R.string.view_task_upload_video);
        mCapture.setFilter(Color.TRANSPARENT, resources.getColor(R.color.positive_color));
        mCapture.setConstantTextColor(Color.WHITE);
        mUpload.setFilter(Color.TRANSPARENT, resources.getColor(R.color.disabled_color));
        mUpload.setConstantTextColor(Color.WHITE);
        mYellowColor = resources.getColor(R.color.yellow_color);
        // Upload stays disabled, in the disabled color, until a recording arrives.
        mUpload.setEnabled(false);
        mUpload.setVisibility((showUploadButton) ? View.VISIBLE : View.GONE);

        mCapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The element id lets onEvent match the returned recording to this view.
                mHostController.getHostFragment().showVideoRecorder(mElement.getId());
            }
        });

        // Vidme uploader
        mUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final VideoRecordingElementView elementView = VideoRecordingElementView.this;
                // Disabled at once so a second tap can't start another upload. After success it
                // stays disabled.
                elementView.mUpload.setEnabled(false);
                elementView.mHostController.getHostFragment().showLoadingDialog(R.string.powered_by_vidme);
                elementView.mHostController.getHostFragment().getVideoManager().getUrl().then(new Promise.Callback<String>() {
                    @Override
                    public Object run(String url) {
                        mUrl = url;
                        VideoRecordingElementView v = VideoRecordingElementView.this;
                        // The URL is stored before the transfer starts, and the answer picks it up
                        // when notifyElementChanged runs below.
                        v.mHostController.getHostFragment().getVideoManager().transferVideo(mFile, url);

                        // Set file to nothing
                        mFile = "";
                        v.mHostController.getHostFragment().hideLoadingDialog();
                        v.mUpload.setText(R.string.general_done);

                        // Update answer
                        notifyElementChanged();
                        return url;
                    }
                }).error(new Promise.Callback() {
                    @Override
                    public Object run(Object error) {
                        VideoRecordingElementView v = VideoRecordingElementView.this;
                        v.mHostController.getHostFragment().hideLoadingDialog();
                        // On failure, the button is re-enabled in yellow for a retry and the error
                        // is passed on as a rejection.
                        v.mUpload.setEnabled(true);
                        v.mUpload.setFilter(Color.TRANSPARENT, v.mYellowColor);
                        v.mUpload.setText(R.string.view_task_upload_video);
                        return Promise.reject(error);
                    }
                });
            }
        });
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
    }

    public void onEvent(VideoRecordedEvent event) {
        if(event.getElementId() != mElement.getId()) {
            // An event for another element
            return;
        }

        VideoRecordingElementView v = this;
        String file = event.getObject();
        // An empty path changes nothing and leaves the sticky event in place.
        if(!file.isEmpty()) {
            v.mFile = file;
            // Enable upload and notify video recorded
            v.mUrl = "";
            v.mUpload.setEnabled(true);
            v.mUpload.setFilter(Color.TRANSPARENT, mYellowColor);
            v.mUpload.setText(R.string.view_task_upload_video);
            // Removing the sticky event stops the same recording from being delivered again.
            EventBus.getDefault().removeStickyEvent(event);

            // Set text appropriately
            v.mCapture.setText(R.string.view_task_record_again);
        }
    }

    @Override
    public TaskElementAnswer getAnswer() {
        TextTaskElementData data = new TextTaskElementData();
        // Always returns an answer, whose text is the upload URL or empty.
        data.setText(mUrl);
        return TaskElementAnswer.answerToTaskElement(mElement, data);
    }

    @Override
    public void setAnswer(TaskElementAnswer answer) {
        if(answer == null || answer.getAnswerObject() == null) {
            return;
        }
        TextTaskElementData data = (TextTaskElementData) answer.getAnswerObject();
        String txt = "";
        if(data.getText() != null) {
            txt = data.getText();
        }
        // Only the URL is restored. The buttons keep their state, so upload stays disabled until a
        // new recording.
        mUrl = txt;
    }
}
