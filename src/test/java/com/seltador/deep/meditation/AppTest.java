/*
 * Before each test, one HTTP server, made only once for the JVM, answers every path with
 * remoteJson and remoteCookie, and Volley's queue is pointed at it. The app's statics are then
 * reset and the bundled config is parsed again. Helpers read private fields, idle the main looper
 * until a condition holds, gather logs by tag and pass started-service intents to one
 * MediaPlayerService.
 */
package com.seltador.deep.meditation;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.seltador.deep.meditation.audio2.RequestHelper;
import com.seltador.deep.meditation.data.AppState;
import com.seltador.deep.meditation.data.ConfigLoader;
import com.seltador.deep.meditation.service.MediaPlayerService;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Shared set-up: the app as Robolectric starts it, with the statics that outlive one test reset,
 * the remote config host replaced by a server on 127.0.0.1, and every sound preparable in 0.1 s.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** What the local config host answers; 404 while null. */
    protected static volatile String remoteJson;
    /**
     * While not null, this is sent as a Set-Cookie header with every answer.
     */
    protected static volatile String remoteCookie;
    /**
     * Static, so it is started once and shared by all tests in the JVM; port 0 lets the system
     * pick the port.
     */
    private static HttpServer server;
    protected final android.app.Application app = RuntimeEnvironment.getApplication();
    private ServiceController<MediaPlayerService> service;

    @Before
    public void resetApp() throws Exception {
        // Only the first test makes the server and the queue; later tests reuse both, which is why
        // the fields are reset after this block.
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                // Read once, so the body and the status agree even if a test changes remoteJson in
                // the meantime.
                String json = remoteJson;
                byte[] body = (json == null ? "missing" : json).getBytes("UTF-8");
                if (remoteCookie != null) exchange.getResponseHeaders().add("Set-Cookie", remoteCookie);
                exchange.sendResponseHeaders(json == null ? 404 : 200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            String local = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            RequestHelper.requestQueue = Volley.newRequestQueue(app,
                    new HurlStack(url -> local + url.replaceFirst("https?://", "")));
        }
        remoteJson = null;
        remoteCookie = null;
        MediaPlayerService.isPlaying = false;
        MediaPlayerService.tabIndex = 0;
        MediaPlayerService.audioIndex = 0;
        AppState.background = null;
        ((List<?>) field(MediaPlayerService.class, "listeners")).clear();
        // A fresh catalogue: the items carry play states between tests otherwise.
        forgetParsedConfig();
        ConfigLoader.loadLocalConfig();
        // Every source reports Integer.MAX_VALUE as its duration, so no sound ends by itself
        // during a test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 100));
    }

    /** The app's RxJava timers end with the test that started them, not in the next one. */
    @After
    public void stopTimers() {
        // Shutting the schedulers down and starting them again drops pending work; without this a
        // timer could fire into the next test's state.
        Schedulers.shutdown();
        Schedulers.start();
    }

    /** parseConfig skips a text that it has just read; this makes the next parse a real one. */
    protected static void forgetParsedConfig() throws Exception {
        java.lang.reflect.Field cached = ConfigLoader.class.getDeclaredField("cachedConfigJson");
        cached.setAccessible(true);
        cached.set(null, "");
    }

    protected static Object field(Object owner, String name) throws Exception {
        // A Class means a static field of that class; any other object means a field declared on
        // its own runtime class, so inherited fields are not found.
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    /** Runs the main looper, as the device would, until the condition holds (10 s at most). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round idles the main looper, checks the condition, then sleeps 10 ms so that
        // background threads can post their work; the assertion fails the test once 10 s have
        // passed.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** What a stand-in logged under the tag, one line a call. */
    protected static String log(String tag) {
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) text.append(item.msg).append('\n');
        return text.toString();
    }

    protected static <T extends Activity> T launch(Class<T> activity) {
        return Robolectric.buildActivity(activity).setup().get();
    }

    /** Hands the intents that the app sent to MediaPlayerService to one running service. */
    protected void runService() {
        // One service instance is made lazily and kept for the test, so its state carries across
        // calls.
        if (service == null) service = Robolectric.buildService(MediaPlayerService.class).create();
        Intent intent;
        // Drains every queued start intent in order and hands each to the service as a new start
        // command.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.withIntent(intent).startCommand(0, 1);
        }
    }
}
