/*
 * Tests RequestDispatcher against an HttpServer on this machine. Each test builds a dispatcher
 * whose listener and failure handler both push into one shared queue, then polls that queue with a
 * timeout and tells outcomes apart by their type. The tests check that a successful POST carries
 * its body and header both ways, that a refused connection with RETRY is reported again, and that
 * a request which throws or stops does not block later ones. Each test clears the dispatcher's
 * running flag when it ends, and tearDown stops any server.
 */
package app.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/** The app API's request path: a form POST through RequestDispatcher to a server on this machine. */
public class RequestDispatcherTest {

    private HttpServer server;
    /**
     * JUnit makes a new instance for each test, so each test starts with an empty queue. With a
     * capacity of 4, add throws IllegalStateException once four results are waiting unpolled.
     */
    private final BlockingQueue<Object> results = new ArrayBlockingQueue<>(4);

    /**
     * The listener queues the reply body, and the failure handler queues the error and then
     * answers with the given action.
     */
    private RequestDispatcher dispatcher(FailureHandler.FailureAction onFailure) {
        return new RequestDispatcher(
                (id, body) -> results.add(body),
                (code, error) -> { results.add(error); return onFailure; });
    }

    @After
    public void tearDown() {
        // server stays null in the refused-connection test, which starts none.
        if (server != null) server.stop(0);
    }

    @Test
    public void postReachesTheServerAndItsReplyTheListener() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            byte[] buf = new byte[256];
            for (int n; (n = in.read(buf)) > 0; ) got.write(buf, 0, n);
            // Echoing the body and the X-Key header lets one assertion check that both reached the
            // server unchanged: form "cmd=geo&a=%C3%A9" with header k1 gives
            // {"got":"cmd=geo&a=%C3%A9","key":"k1"}.
            String reply = "{\"got\":\"" + got.toString("UTF-8") + "\",\"key\":\""
                    + exchange.getRequestHeaders().getFirst("X-Key") + "\"}";
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) { os.write(out); }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api";

        dispatcher(FailureHandler.FailureAction.STOP)
                .submit(new RequestSpec(7, url, "cmd=geo&a=%C3%A9", Collections.singletonMap("X-Key", "k1")));

        // poll returns null after 10 s without a result, and body.type then throws
        // NullPointerException. The expected type 7 is the id given to RequestSpec.
        ResponseBody body = (ResponseBody) results.poll(10, TimeUnit.SECONDS);
        assertEquals(7, body.type);
        assertEquals("{\"got\":\"cmd=geo&a=%C3%A9\",\"key\":\"k1\"}", body.body);
    }

    @Test
    public void refusedConnectionReachesTheFailureHandlerAndRetryResubmits() throws Exception {
        int port;
        // Binding a free port and closing it at once leaves nothing listening there, so a
        // connection to it is refused.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }

        RequestDispatcher dispatcher = dispatcher(FailureHandler.FailureAction.RETRY);
        dispatcher.submit(new RequestSpec(1, "http://127.0.0.1:" + port + "/api", "cmd=x", null));

        assertTrue(results.poll(10, TimeUnit.SECONDS) instanceof ConnectException);
        // A second ConnectException shows that the RETRY answer resubmitted the request.
        assertTrue(results.poll(10, TimeUnit.SECONDS) instanceof ConnectException);
        dispatcher.running = false;
    }

    @Test
    public void aRequestThatThrowsOrStopsDoesNotEndLaterReplies() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api", exchange -> {
            // The declared length 2 matches the two bytes of "ok".
            exchange.sendResponseHeaders(200, 2);
            try (OutputStream os = exchange.getResponseBody()) { os.write("ok".getBytes(StandardCharsets.UTF_8)); }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
        int refused;
        try (ServerSocket s = new ServerSocket(0)) { refused = s.getLocalPort(); }
        RequestDispatcher dispatcher = dispatcher(FailureHandler.FailureAction.STOP);

        // A URL that is not http: its task throws rather than answering.
        dispatcher.submit(new RequestSpec(1, "ftp://127.0.0.1/api", "cmd=x", null));
        // Submitted right after the failing request, so a reply of type 2 shows the dispatcher
        // went on past it.
        dispatcher.submit(new RequestSpec(2, url, "cmd=x", null));
        ResponseBody reply = (ResponseBody) results.poll(10, TimeUnit.SECONDS);
        assertNotNull("no reply after a request that threw", reply);
        assertEquals(2, reply.type);

        // A refused connection whose handler says STOP: the next request is still sent and answered.
        dispatcher.submit(new RequestSpec(3, "http://127.0.0.1:" + refused + "/api", "cmd=x", null));
        assertTrue(results.poll(10, TimeUnit.SECONDS) instanceof ConnectException);
        // Waits up to 10 s for the dispatcher's thread to finish, so request 4 tests a submit made
        // after the STOP took effect.
        dispatcher.thread.join(10000);
        dispatcher.submit(new RequestSpec(4, url, "cmd=x", null));
        reply = (ResponseBody) results.poll(10, TimeUnit.SECONDS);
        assertNotNull("no reply after a STOP", reply);
        assertEquals(4, reply.type);
        dispatcher.running = false;
    }
}
