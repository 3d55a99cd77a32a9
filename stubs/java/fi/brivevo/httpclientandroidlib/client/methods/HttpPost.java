// Stand-in for the bundled httpclientandroidlib: hands on to Apache HttpClient/HttpMime 4.5.14.
package fi.brivevo.httpclientandroidlib.client.methods;

public class HttpPost extends org.apache.http.client.methods.HttpPost {
    public HttpPost(String uri) {
        super(uri);
    }
}
