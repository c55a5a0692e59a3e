package com.quametro;

import static org.junit.Assert.assertEquals;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/**
 * Starts the servers' replacement (stubs/servers.sh) for a test class, and stops it if it started it;
 * get and post talk to it as a test's own client.
 */
public class ReplacementServers extends ExternalResource {
    private boolean startedHere;

    private static int run(String action) throws Exception {
        return new ProcessBuilder("bash", "stubs/servers.sh", action).inheritIO().start().waitFor();
    }

    @Override
    protected void before() throws Throwable {
        startedHere = !new File("target/servers/server.pid").exists();
        assertEquals(0, run("start"));
    }

    @Override
    protected void after() {
        try {
            if (startedHere) run("stop");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String get(String url) throws Exception {
        return read((HttpURLConnection) new URL(url).openConnection());
    }

    /** A form POST to the command API; headers come as name, value pairs. */
    public static String post(String form, String... headers) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://localhost/api.php").openConnection();
        c.setDoOutput(true);
        for (int i = 0; i < headers.length; i += 2) {
            c.setRequestProperty(headers[i], headers[i + 1]);
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return read(c);
    }

    private static String read(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getInputStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }
}
