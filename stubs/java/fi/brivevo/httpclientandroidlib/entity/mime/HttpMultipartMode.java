// Stand-in for the bundled httpclientandroidlib: hands on to Apache HttpClient/HttpMime 4.5.14.
package fi.brivevo.httpclientandroidlib.entity.mime;

public enum HttpMultipartMode {
    STRICT, BROWSER_COMPATIBLE, RFC6532;

    org.apache.http.entity.mime.HttpMultipartMode toApache() {
        return org.apache.http.entity.mime.HttpMultipartMode.valueOf(name());
    }
}
