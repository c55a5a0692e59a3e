package com.quametro;

import static org.junit.Assert.assertEquals;

import org.junit.rules.ExternalResource;

import java.io.File;

/** Starts the servers' replacement (stubs/servers.sh) for a test class, and stops it if it started it. */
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
}
