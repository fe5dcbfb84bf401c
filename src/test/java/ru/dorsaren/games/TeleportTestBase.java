package ru.dorsaren.games;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A host per test, the sample game of game.json, and calls that return the reply's message. */
@RunWith(RobolectricTestRunner.class)
public abstract class TeleportTestBase {
    TeleportHost host;
    JSONObject config;

    @Before
    public void setUpHost() throws Exception {
        host = new TeleportHost();
        config = new JSONObject(new String(Files.readAllBytes(Paths.get("src/test/resources/game.json"))));
    }

    @After
    public void closeHost() {
        host.close();
    }

    /** The reply's status and message ("OK 1"), or null when the plugin sent none. */
    String call(String action, Object... args) {
        String reply = host.call(action, new JSONArray(java.util.Arrays.asList(args)).toString());
        return reply == null ? null : reply.split(" ", 3)[2];
    }

    /** Stores the game and starts a session with vibration and sound on. */
    void start() {
        call("gameUpdate", 7, 42, config.toString());
        call("init", "Teleport", "On", "", 7, 42, true, true);
    }

    JSONObject poll() throws Exception {
        return new JSONObject(call("pereodical").substring(3));
    }

    TeleportService service() {
        return host.service;
    }

    JSONObject params() throws Exception {
        return service().gameParams.value.getJSONObject("params");
    }

    void run(String code) throws Exception {
        service().runCode(code, new JSONObject(), 1);
    }
}
