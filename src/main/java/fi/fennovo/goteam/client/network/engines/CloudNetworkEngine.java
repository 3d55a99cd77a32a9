/*
 * Fetches a model object or a file from any absolute URL and exposes the result as a Promise. Each
 * call creates a deferred, enqueues a plain NetworkOperation whose callback settles that deferred,
 * and returns the promise at once, before the request has run.
 */
package fi.fennovo.goteam.client.network.engines;

import fi.fennovo.goteam.client.network.CloudBackend;
import fi.fennovo.goteam.client.network.NetworkCallback;
import fi.fennovo.goteam.client.network.operations.NetworkOperation;
import fi.fennovo.goteam.client.persistence.FileHandle;
import fi.fennovo.goteam.client.utilities.Promise;
import fi.brivevo.androidutilslib.context.WorkContext;
import fi.brivevo.androidutilslib.task.NetworkTask;

public class CloudNetworkEngine extends NetworkEngine implements CloudBackend
{
    public CloudNetworkEngine(WorkContext workContext)
    {
        super(workContext);
    }

    @Override
    public Promise getObject(Class modelClass, String url)
    {
        Promise.Deferred deferred = Promise.defer();
        // A bare operation, not a login- or join-requiring one, with up to four tries.
        NetworkOperation network = new NetworkOperation();

        network.url = url;
        network.method = NetworkTask.HttpMethod.GET;
        network.responseDataClass = modelClass;
        network.tryCount = 4;
        network.callback = NetworkCallback.forDeferred(deferred);

        enqueueNetworkOperation(network);
        return deferred.promise;
    }

    @Override
    public Promise getFile(FileHandle target, String url)
    {
        Promise.Deferred deferred = Promise.defer();
        NetworkOperation network = new NetworkOperation();

        network.url = url;
        network.method = NetworkTask.HttpMethod.GET;
        // The download goes to target rather than through a response model.
        network.targetFile = target;
        network.tryCount = 4;
        network.callback = NetworkCallback.forDeferred(deferred);

        enqueueNetworkOperation(network);
        return deferred.promise;
    }
}
