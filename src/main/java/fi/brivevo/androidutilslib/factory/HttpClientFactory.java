/*
 * Builds the HTTP client for a connection manager: each newClient call wraps the given manager in
 * a new DefaultHttpClient.
 */
package fi.brivevo.androidutilslib.factory;

import fi.brivevo.httpclientandroidlib.conn.ClientConnectionManager;
import fi.brivevo.httpclientandroidlib.impl.client.AbstractHttpClient;
import fi.brivevo.httpclientandroidlib.impl.client.DefaultHttpClient;

public class HttpClientFactory {
    public AbstractHttpClient newClient(ClientConnectionManager mgr) {
        return new DefaultHttpClient(mgr);
    }
}
