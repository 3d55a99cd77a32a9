// Stand-in for the bundled httpclientandroidlib: hands on to Apache HttpClient/HttpMime 4.5.14.
package fi.brivevo.httpclientandroidlib.entity;

public class StringEntity extends org.apache.http.entity.StringEntity {
    public StringEntity(String string, String charset) {
        super(string, charset);
    }
}
