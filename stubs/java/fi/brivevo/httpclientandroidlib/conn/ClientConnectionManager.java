// Stand-in for the bundled httpclientandroidlib: hands on to Apache HttpClient/HttpMime 4.5.14.
package fi.brivevo.httpclientandroidlib.conn;

public interface ClientConnectionManager extends org.apache.http.conn.ClientConnectionManager {
}
