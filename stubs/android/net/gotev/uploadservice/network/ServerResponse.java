// Stand-in for gotev android-upload-service 4.x (not served): a small working replacement that really posts the multipart request and tells the observers.
package net.gotev.uploadservice.network;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public class ServerResponse {
    private final int code;
    private final byte[] body;
    private final Map<String, List<String>> headers;

    public ServerResponse(int code, byte[] body, Map<String, List<String>> headers) {
        this.code = code;
        this.body = body;
        this.headers = headers;
    }

    public int getCode() { return code; }
    public byte[] getBody() { return body; }
    public String getBodyString() { return new String(body, StandardCharsets.UTF_8); }
    public Map<String, List<String>> getHeaders() { return headers; }
    public boolean isSuccessful() { return code >= 200 && code < 400; }
}
