package app.http;

import java.util.Map;

/**
 * One form POST: the tag that its response carries back, the target url, the url-encoded body and
 * optional extra headers.
 */
public class RequestSpec {
    public final int tag;
    public final String url;
    public final String body;
    public final Map<String, String> headers;

    public RequestSpec(int tag, String url, String body, Map<String, String> headers) {
        this.tag = tag;
        this.url = url;
        this.body = body;
        this.headers = headers;
    }

    @Override
    public String toString() {
        return "RequestSpec{" + "tag=" + tag + ",url=" + url + '}';
    }

}
