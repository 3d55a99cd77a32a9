// Stand-in for the bundled httpclientandroidlib: hands on to Apache HttpClient/HttpMime 4.5.14.
package fi.brivevo.httpclientandroidlib.impl.client;

import fi.brivevo.httpclientandroidlib.client.HttpClient;
import fi.brivevo.httpclientandroidlib.conn.ClientConnectionManager;

/**
 * Built on Apache's DefaultHttpClient (itself an Apache AbstractHttpClient), so the default
 * parameters and protocol interceptors come from there.
 */
@SuppressWarnings("deprecation")
public abstract class AbstractHttpClient extends org.apache.http.impl.client.DefaultHttpClient implements HttpClient {
    /**
     * Subclasses inherit DefaultHttpClient's createHttpParams and createHttpProcessor; the
     * library's AbstractHttpClient leaves both abstract.
     */
    protected AbstractHttpClient() {
        super();
    }

    protected AbstractHttpClient(ClientConnectionManager conman) {
        super(conman);
    }
}
