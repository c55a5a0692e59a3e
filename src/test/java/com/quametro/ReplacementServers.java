package com.quametro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.quametro.api.User;
import com.quametro.api.YabbEncryptor;
import com.quametro.connect.Connect;
import com.quametro.connect.WeLikeUser;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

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

    /** A command to the command API as that user (signed up on device udid), with the app's headers and the user's phone. */
    public static String command(JSONObject user, String udid, String form) throws Exception {
        return post(form + "&phone=" + user.getString("id"), "X-Powered-By", YabbEncryptor.encrypt(user.getString("pass")),
                "X-Model", YabbEncryptor.encrypt(udid));
    }

    /** Registers a new number (made from base) with the code the server sent; returns the reply's data (id, pass, pin...). */
    public static JSONObject register(long base) throws Exception {
        String phone = String.valueOf(base + (System.nanoTime() / 1000) % 10000000L);
        post("cmd=register&json=1&phone=" + phone);
        String code = get("https://localhost/debug/code?for=phone:" + phone);
        return new JSONObject(post("cmd=register&json=1&udid=0a1b&phone=" + phone + "&code=" + code)).getJSONObject("data");
    }

    /** As the sign-up screens leave it: the app's user (command API) and the social API's user and key. */
    public static void signIn(Context context, JSONObject data) throws Exception {
        User user = User.get();
        user.setPhone(data.getString("id"));
        user.setPass(data.getString("pass"));
        user.setPin(data.getString("pin"));
        user.setUdid("0a1b");
        WeLikeUser me = new WeLikeUser();
        me.userID = data.getString("id");
        Connect.getInstance(context).setUser(me);
        Connect.getInstance(context).SetApiKey(YabbEncryptor.encrypt(data.getString("pass")));
    }

    /** Runs the main looper until the condition holds (20 s at most), as the app's replies arrive on other threads. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Runs the main looper until the value is there (30 s at most) and returns it. */
    public static <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.get();
            if (v != null) return v;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    private static String read(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getInputStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }
}
