// Stand-in for the bundled httpclientandroidlib: hands on to Apache HttpClient/HttpMime 4.5.14.
package fi.brivevo.httpclientandroidlib.impl.client;

import fi.brivevo.httpclientandroidlib.conn.ClientConnectionManager;

public class DefaultHttpClient extends AbstractHttpClient {
    public DefaultHttpClient() {
        super();
    }

    public DefaultHttpClient(ClientConnectionManager conman) {
        super(conman);
    }
}
