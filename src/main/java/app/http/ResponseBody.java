package app.http;

/**
 * The body of a finished exchange, with the type (the request's tag) that tells how to read it.
 */
public class ResponseBody {
    public final int type;
    public final String body;

    public ResponseBody(int type, String body) {
        this.type = type;
        this.body = body;
    }

    @Override
    public String toString() {
        return "ResponseBody{" + "type=" + type + ",body=" + body + '}';
    }

}
