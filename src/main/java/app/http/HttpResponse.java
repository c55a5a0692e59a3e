/*
 * Holds the outcome of one HttpRequest: either a status code with a body, or an error with code -1
 * and no body. The request reference lets the dispatcher report its id or resubmit it.
 */
package app.http;

public class HttpResponse {
    public final HttpRequest request;
    public final int code;
    public final ResponseBody response;
    public final Throwable error;

    /**
     * Constructor for a normal response.
     */
    public HttpResponse(HttpRequest request, int code, ResponseBody response) {
        this.request = request;
        this.code = code;
        this.response = response;
        this.error = null;
    }

    /**
     * Constructor for an error response.
     */
    public HttpResponse(HttpRequest request, Throwable error) {
        this.request = request;
        // -1 marks that no status was obtained.
        this.code = -1;
        this.response = null;
        this.error = error;
    }

    /**
     * Checks the error alone; a non-2xx code never appears here because such replies arrive as
     * errors.
     */
    public boolean hasError() {
        return error != null;
    }

    @Override
    public String toString() {
        return "HttpResponse{" + "code=" + code 
                + (response != null ? "," + "resp=" + response : "")
                + (error != null ? "," + "err=" + error : "")
                + '}';
    }

}
