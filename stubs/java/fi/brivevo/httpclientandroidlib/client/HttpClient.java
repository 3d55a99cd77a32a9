// Stand-in for the bundled httpclientandroidlib: hands on to Apache HttpClient/HttpMime 4.5.14.
package fi.brivevo.httpclientandroidlib.client;

public interface HttpClient extends org.apache.http.client.HttpClient {
}
