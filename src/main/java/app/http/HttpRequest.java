/*
 * Sends one form-encoded POST as a Callable and returns the outcome as an HttpResponse instead of
 * throwing. call() encodes the body as UTF-8, opens and configures the connection, writes the
 * body, then reads the text reply and pairs it with the status code. Any IOException on that path
 * becomes an error response. Each instance takes a sequential id from a shared counter, and that
 * id is the handle callers get back with the response.
 */
package app.http;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

public class HttpRequest implements Callable<HttpResponse> {

    public final RequestSpec request;

    /**
     * Shared by all instances; getAndIncrement gives each new request a distinct id, starting at
     * 0.
     */
    public static final AtomicInteger nextId = new AtomicInteger();
    public final int id;

    public HttpRequest(RequestSpec request) {
        this.request = request;
        this.id = nextId.getAndIncrement();
    }

    @Override
    public HttpResponse call() {
        HttpURLConnection urlConnection = null;

        try {
            // Encoding comes first, so an unsupported charset is returned as an error response
            // before any connection opens.
            byte[] postData = request.body.getBytes("UTF-8");

            urlConnection = openConnection(request.url);
            configureConnection(urlConnection, postData.length);
            
            writeBody(urlConnection, postData);
            
            // The body is read before the status because getInputStream throws for statuses of 400
            // and above. Such replies reach buildErrorResponse with code -1, so only successful
            // codes reach buildResponse.
            String response = readResponse(urlConnection);
            int responseCode = urlConnection.getResponseCode();
            return buildResponse(responseCode, response);
        
        } catch (IOException e) {
            return buildErrorResponse(e);

        } finally {
            // This runs on both the success and the error path and releases the connection even
            // when writing or reading failed.
            if (urlConnection != null) urlConnection.disconnect();
        }
    }

    /**
     * Must run before writeBody, because the method and request properties cannot change once the
     * output stream is open. Custom headers are applied after the defaults, so a header with the
     * same name replaces Content-Length, Accept-Encoding or Content-Type.
     */
    public final void configureConnection(HttpURLConnection connection, int contentLength)
        throws ProtocolException {

        connection.setRequestMethod("POST");
        connection.setUseCaches(false);
        connection.setReadTimeout(20000);
        connection.setConnectTimeout(20000);

        connection.setRequestProperty("Content-Length", String.valueOf(contentLength));
        connection.setRequestProperty("Accept-Encoding", "gzip");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

        if (request.headers != null) {
            for (String key : request.headers.keySet()) {
                connection.setRequestProperty(key, request.headers.get(key));
            }
        }

        connection.setDoOutput(true);
        connection.setDoInput(true);
    }

    public final HttpURLConnection openConnection(String url) throws IOException {
        URL u = new URL(url);
        return (HttpURLConnection) u.openConnection();
    }

    public final void writeBody(HttpURLConnection connection, byte[] postData)
        throws IOException {

        DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
        wr.write(postData);
        wr.flush();
        wr.close();
    }

    public final String readResponse(HttpURLConnection connection) throws IOException {

        InputStream is = connection.getInputStream();

        String encoding = connection.getContentEncoding();
        // The server may ignore Accept-Encoding, so the stream is unwrapped only when the reply's
        // Content-Encoding is gzip, in any letter case.
        if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
            is = new GZIPInputStream(is);
        }

        BufferedReader r = new BufferedReader(new InputStreamReader(is, "UTF-8"));

        StringBuilder sb = new StringBuilder();
        String line;

        // readLine strips line terminators, so a multi-line reply is joined with no separators;
        // for example, "a\nb" yields "ab".
        while ((line = r.readLine()) != null) {
            sb.append(line);
        }

        // We're done, flush any remaining data the server might have sent us.
        int available = is.available();
        if (available > 0) {
            r.skip(available);
        }

        r.close();
        return sb.toString();
    }

    public final HttpResponse buildResponse(int responseCode, String data) {
        ResponseBody resp = new ResponseBody(request.tag, data);
        return new HttpResponse(this, responseCode, resp);
    }

    /**
     * Uses the wrapped cause when there is one, so the failure handler sees the underlying
     * exception; otherwise it uses the IOException itself.
     */
    public final HttpResponse buildErrorResponse(Exception e) {
        Throwable cause = e.getCause();
        if (cause == null) {
            cause = e;
        }
        return new HttpResponse(this, cause);
    }

    @Override
    public String toString() {
        return "HttpRequest{" + "req=" + request + '}';
    }

}
