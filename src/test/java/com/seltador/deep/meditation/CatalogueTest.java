/*
 * Checks how the catalogue is loaded. A remote config is preferred and stored; the stored copy
 * comes next and the bundled catalogue last. Further tests cover the JSON request's session cookie
 * handling and the texts made from Volley errors. Remote answers come from AppTest's local server
 * through remoteJson and remoteCookie.
 */
package com.seltador.deep.meditation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.seltador.deep.meditation.audio2.ErrorMessageWrapper;
import com.seltador.deep.meditation.audio2.RequestHelper;
import com.seltador.deep.meditation.audio2.SessionJsonRequest;
import com.seltador.deep.meditation.data.AppState;
import com.seltador.deep.meditation.data.ConfigLoader;
import com.seltador.deep.meditation.data.Prefs;
import com.seltador.deep.meditation.service.MediaPlayerService;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;

public class CatalogueTest extends AppTest {
    /**
     * Two remote items in one tab; the second has id 42.
     */
    private static final String REMOTE = "{\"audio_list\":[{\"tab\":\"Remote\",\"list\":["
            + "{\"id\":41,\"title\":\"Wind\",\"img\":\"w.png\",\"audio\":\"w.mp3\",\"local\":0,\"locked\":0,"
            + "\"limit_free\":0,\"new\":0,\"wallpaper\":\"w.png\"},{\"id\":42,\"title\":\"Creek\",\"img\":\"c.png\","
            + "\"audio\":\"c.mp3\",\"local\":0,\"locked\":0,\"limit_free\":0,\"new\":0,\"wallpaper\":\"c.png\"}]}]}";

    /** Loads the catalogue as StartUpActivity does; the answer the callback got, on the main thread. */
    private Boolean load() throws Exception {
        // The assertion inside the callback fails the test if the answer arrives on another
        // thread.
        AtomicReference<Boolean> result = new AtomicReference<>();
        ConfigLoader.loadConfig(ok -> {
            assertTrue(Looper.myLooper() == Looper.getMainLooper());
            result.set(ok);
        });
        waitFor(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void remoteConfigIsLoadedStoredAndPlacesSavedTrack() throws Exception {
        remoteJson = REMOTE;
        // Saved id 42 is the second item of the first tab, so audioIndex is expected to be 1.
        Prefs.put("curAudioID", 42);
        assertTrue(load());
        assertEquals(Collections.singletonList("Remote"), AppState.tabNames);
        assertEquals("Creek", AppState.audioGroups.get(0).get(1).title);
        // The stored text is expected in JSONObject's own serialised form.
        assertEquals(new JSONObject(REMOTE).toString(), Prefs.get("audioList2", ""));
        assertEquals(1, MediaPlayerService.audioIndex);
        assertEquals(42, AppState.currentAudioId);
    }

    @Test
    public void storedCopyThenBundledCatalogueWhenRemoteFails() throws Exception {
        // The server answers 404, so the copy stored under audioList2 is used.
        Prefs.put("audioList2", REMOTE);
        assertTrue(load());
        assertEquals("Remote", AppState.tabNames.get(0));

        // A remote config that breaks partway is neither used nor stored, nor is a broken copy.
        remoteJson = REMOTE.replace("\"list\"", "\"lost\"");
        Prefs.put("audioList2", "{\"audio_list\":[{\"tab\":\"Half\"}]}");
        // Saved id 5 falls in the bundled catalogue's second tab, at index 1.
        Prefs.put("curAudioID", 5);
        assertTrue(load());
        assertEquals("[Nature, Sleep]", AppState.tabNames.toString());
        assertEquals(1, MediaPlayerService.tabIndex);
        assertEquals(1, MediaPlayerService.audioIndex);
        assertEquals("{\"audio_list\":[{\"tab\":\"Half\"}]}", Prefs.get("audioList2", ""));

        // A remote body that is no JSON, and no stored copy: the bundled catalogue again.
        remoteJson = "not json";
        // An empty object counts as no stored copy.
        Prefs.put("audioList2", "{}");
        assertTrue(load());
        assertEquals("[Nature, Sleep]", AppState.tabNames.toString());
    }

    /**
     * fetchJson runs on a worker thread because waitFor keeps the test thread busy idling the main
     * looper; a failure is recorded as its cause.
     */
    private static Object fetch() throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        new Thread(() -> {
            try {
                result.set(RequestHelper.fetchJson("https://config-host.example/c.json", 3000));
            } catch (Exception e) {
                result.set(e.getCause());
            }
        }).start();
        waitFor(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void jsonRequestParsesBodyKeepsSessionAndWrapsErrors() throws Exception {
        remoteJson = "{\"a\":1}";
        remoteCookie = "JSESSIONID=abc123; Path=/";
        assertEquals(1, ((JSONObject) fetch()).getInt("a"));
        // The session id is taken from the JSESSIONID cookie without its attributes.
        assertEquals("abc123", field(SessionJsonRequest.class, "sessionId"));

        remoteJson = "not json";
        remoteCookie = "other=1";
        // A body that is not JSON gives an empty object, and a cookie without JSESSIONID leaves
        // the stored id as it was.
        assertEquals(0, ((JSONObject) fetch()).length());
        assertEquals("abc123", field(SessionJsonRequest.class, "sessionId"));

        remoteJson = null;
        // A 404 comes back as the error's text, which starts with its status code.
        assertTrue(fetch().toString().startsWith("errCode 404, cost "));
    }

    @Test
    public void errorTexts() {
        // Each error kind maps to a text: a response gives its status, a message is used as it is,
        // timeouts and parse errors give their class names, and anything else gives unknownError;
        // the cost is 0 for all of these.
        NetworkResponse response = new NetworkResponse(500, new byte[0], false, 0,
                Collections.emptyList());
        assertEquals("errCode 500, cost 0",
                new ErrorMessageWrapper(new VolleyError(response)).toString());
        assertEquals("gone, cost 0", new ErrorMessageWrapper(new VolleyError("gone")).toString());
        assertEquals("TimeoutError, cost 0", new ErrorMessageWrapper(new TimeoutError()).toString());
        assertEquals("ParseError, cost 0", new ErrorMessageWrapper(new ParseError()).toString());
        assertEquals("unknownError, cost 0", new ErrorMessageWrapper(new VolleyError()).toString());
    }
}
