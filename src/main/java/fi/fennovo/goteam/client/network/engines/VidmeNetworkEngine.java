/*
 * Gets an upload code from the video API and passes a local file and a code on to a background
 * upload service. getUrl builds a POST operation, queues it on the inherited engine and returns a
 * promise that the operation's callback settles later. transferVideo only hands the code and file
 * path to UploadIntentService, using the Android context taken at construction.
 */
package fi.fennovo.goteam.client.network.engines;

import fi.fennovo.goteam.client.Config;
import android.content.Context;

import fi.fennovo.goteam.client.models.backend.video.UrlRequestResponse;
import fi.fennovo.goteam.client.network.NetworkCallback;
import fi.fennovo.goteam.client.network.NetworkError;
import fi.fennovo.goteam.client.network.VideoBackend;
import fi.fennovo.goteam.client.network.operations.NetworkOperation;
import fi.fennovo.goteam.client.services.UploadIntentService;
import fi.fennovo.goteam.client.utilities.Promise;
import fi.brivevo.androidutilslib.context.WorkContext;
import fi.brivevo.androidutilslib.task.NetworkTask;

public class VidmeNetworkEngine extends NetworkEngine implements VideoBackend {
    private Context context;

    public VidmeNetworkEngine(WorkContext context) {
        super(context);
        // Kept because transferVideo needs an Android Context to enqueue the upload service.
        this.context = context.getContext();

    }

    @Override
    public Promise getUrl() {
        final Promise.Deferred deferred = Promise.defer();
        NetworkOperation op = new NetworkOperation();
        op.url = Config.VIDEO_API_URL + "/video/request?private=true&token=YOUR_VIDME_TOKEN";
        op.method = NetworkTask.HttpMethod.POST;
        // Allows up to four tries, each with the 60000 ms default timeout from NetworkOperation.
        op.tryCount = 4;
        op.responseDataClass = UrlRequestResponse.class;
        op.callback = new NetworkCallback<UrlRequestResponse>() {
            @Override
            public void call(UrlRequestResponse data) {

                // The error is checked first, so a failed request rejects the promise even if some
                // response data is present.
                if (hasError()) {
                    deferred.reject(getError());
                }
                else if (data != null && data.getCode() != null && !data.getCode().isEmpty()) {
                    String code = data.getCode();
                    deferred.resolve(code);
                } else {
                    // A null response, a null code or an empty code all end here and reject with a
                    // 404 error.
                    deferred.reject(new NetworkError(404));
                }
            }};

        enqueueNetworkOperation(op);
        // Returned before the request runs; the result arrives only through the callback above.
        return deferred.promise;
    }

    @Override
    public void transferVideo(String file, String code) {
        UploadIntentService.enqueueUpload(context, code, file);
    }

}
