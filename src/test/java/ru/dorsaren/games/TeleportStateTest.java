/*
 * Drives gameParams.change directly with logging on and notification off, then reads the stored
 * value object to check how each kind of key is applied. A key names a section and an entry, such
 * as params.1, eqs.5 or quests.9. For params, the mode picks set, add, subtract, multiply or
 * divide. The returned object tells whether anything changed and which rules the change triggered.
 * The last tests restart the session or open the games database directly to check what survives a
 * reload, a config update or a delete.
 */
package ru.dorsaren.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The game's state: params, equipment, quests, events, and the database behind them. */
public class TeleportStateTest extends TeleportTestBase {

    /**
     * Logs every change and raises no notification; the result carries the change flag and the
     * rules to run.
     */
    private JSONObject change(String key, String value, int mode) throws Exception {
        return service().gameParams.change(key, value, mode, new JSONObject().put("logs", 1).put("notification", 0));
    }

    private JSONObject value() {
        return service().gameParams.value;
    }

    @Test
    public void valueParamsCountClampAndRound() throws Exception {
        start();
        // 40 is set, then +5 = 45, -15 = 30, ×3 = 90, ÷4 = 22.5, which is stored as 22.0.
        change("params.1", "[40,0]", 0);
        change("params.1", "[5,0]", 1);
        change("params.1", "[15,0]", 2);
        change("params.1", "[3,0]", 3);
        change("params.1", "[4,0]", 4);
        assertEquals(22.0, params().getDouble("1"), 0);
        // Dividing by zero is refused with no change.
        assertFalse(change("params.1", "[0,0]", 4).getBoolean("change"));
        // This param is held to 0..100: 500 becomes 100, and 100 - 200 becomes 0.
        change("params.1", "[500,0]", 0);
        assertEquals(100.0, params().getDouble("1"), 0);
        change("params.1", "[200,0]", 2);
        assertEquals(0.0, params().getDouble("1"), 0);
        // Param 6 keeps two decimals.
        change("params.6", "[1.23456,0]", 0);
        assertEquals(1.23, params().getDouble("6"), 0);
        // For a text param the last item is left out and the rest are joined with commas.
        change("params.2", "[a,b,0]", 0);
        assertEquals("a,b", params().getString("2"));
    }

    @Test
    public void listAndTimeParamsAreNormalised() throws Exception {
        start();
        // This list param keeps 2, but a 3 is turned into 1.
        change("params.4", "[2,0]", 0);
        assertEquals(2, params().getInt("4"));
        change("params.4", "[3,0]", 0);
        assertEquals(1, params().getInt("4"));
        // For this param 7 ÷ 2 = 3.5 is stored as 3, and 3 - 10 stops at 0.
        change("params.5", "[7,0]", 0);
        change("params.5", "[2,0]", 4);
        assertEquals(3, params().getInt("5"));
        change("params.5", "[10,0]", 2);
        assertEquals(0, params().getInt("5"));
    }

    @Test
    public void slotsHoldOnlyOwnedEquipment() throws Exception {
        start();
        // Equipment 5 is not owned yet, so it cannot go in a slot.
        assertFalse(change("params.3", "[5,1]", 0).getBoolean("change"));
        change("eqs.5", "1", 0);
        // Slot 0 places it in a free slot and returns the equipment's rule to run.
        JSONObject placed = change("params.3", "[5,0]", 0);
        assertEquals("7,,1_5_1_1_10_0,", placed.getJSONArray("rules").getJSONObject(0).getString("value"));
        // With only one owned and already placed, a second slot is refused.
        assertFalse(change("params.3", "[5,2]", 0).getBoolean("change"));
        change("eqs.5", "2", 0);
        change("params.3", "[5,2]", 0);
        // Once a second is owned, both slots hold 5 and two count as active.
        assertEquals("[5,5]", params().getJSONArray("3").toString());
        assertEquals(2, (int) service().gameParams.getActiveEqs("5"));
        // Taking one away empties the first slot; the rules undo its placing rule (plus 0) and run
        // the equipment's off rule.
        JSONObject removed = change("eqs.5", "1", 2);
        assertEquals("[0,5]", params().getJSONArray("3").toString());
        JSONArray rules = removed.getJSONArray("rules");
        assertEquals(0, rules.getJSONObject(0).getInt("plus"));
        assertEquals("7,,6_1_medkit off,", rules.getJSONObject(1).getString("value"));
        // Setting eqs.0 clears all equipment and both slots.
        change("eqs.0", "0", 0);
        assertEquals("[0,0]", params().getJSONArray("3").toString());
        assertEquals(0, value().getJSONObject("eqs").length());
        change("eqs.5", "4", 0);
        change("eqs.5", "0", 4);
        assertEquals(0, value().getJSONObject("eqs").length());
    }

    @Test
    public void questsAreAddedMovedAndRemoved() throws Exception {
        start();
        // Adding quest 9 runs its taken rule; adding it again changes nothing.
        assertEquals("7,,6_1_quest taken,", change("quests.9", "0", 0).getJSONArray("rules").getJSONObject(0).getString("value"));
        assertFalse(change("quests.9", "1", 0).getBoolean("change"));
        // Mode 1 with status 0 changes nothing; with 1 it marks the quest done and runs that rule.
        assertFalse(change("quests.9", "0", 1).getBoolean("change"));
        assertEquals("7,,6_1_quest done,", change("quests.9", "1", 1).getJSONArray("rules").getJSONObject(0).getString("value"));
        assertEquals(1, value().getJSONObject("quests").getJSONObject("9").getInt("status"));
        // Quest 8 is not in the config.
        assertFalse(change("quests.8", "0", 0).getBoolean("change"));
        // This then-action removes quest 9, after which removing it with mode 2 changes nothing.
        run("7,,4_1_9_3,");
        assertFalse(value().getJSONObject("quests").has("9"));
        assertFalse(change("quests.9", "0", 2).getBoolean("change"));
    }

    @Test
    public void statusChangesRunTheirRules() throws Exception {
        start();
        // A status change runs that status's rule; the unknown id 9 is refused and 2 stays.
        JSONObject result = change("status.id", "2", 0);
        assertEquals("7,,6_1_wounded,", result.getJSONArray("rules").getJSONObject(0).getString("value"));
        assertFalse(change("status.id", "9", 0).getBoolean("change"));
        assertEquals(2, value().getJSONObject("status").getInt("id"));
        // Adding 30 and then taking away 50 stops at 0.
        change("status.time", "30", 1);
        change("status.time", "50", 2);
        assertEquals(0, value().getJSONObject("status").getInt("time"));
        // An unknown role falls back to 0, and an unknown status key is refused.
        change("status.role", "5", 0);
        assertEquals(0, value().getJSONObject("status").getInt("role"));
        assertFalse(change("status.other", "1", 0).getBoolean("change"));
    }

    @Test
    public void eventsKeepOneEntryACodeAndUniqAppends() throws Exception {
        start();
        String event = "{\"code\":\"c\",\"endDate\":5,\"type\":1}";
        // Events are kept one per code, so adding the same code again is no change.
        assertTrue(change("events.0", event, 1).getBoolean("change"));
        assertFalse(change("events.0", event, 1).getBoolean("change"));
        // checkEvents gives false for a code it holds and moves that event's endDate to the time
        // passed in; for an unknown code it gives true.
        assertFalse(service().gameParams.checkEvents("c", 99L));
        assertEquals(99, value().getJSONArray("events").getJSONObject(0).getInt("endDate"));
        assertTrue(service().gameParams.checkEvents("d", 99L));
        // Mode 1 appends to uniq even a repeated key, while mode 0 adds nothing.
        change("uniq.0", "k", 1);
        change("uniq.0", "k", 1);
        change("uniq.0", "x", 0);
        assertEquals("[\"k\",\"k\"]", value().getJSONArray("uniq").toString());
    }

    @Test
    public void nullParamsSurviveASecondLoad() throws Exception {
        start();
        // The change is stored, so after deinit and a new init the loaded params hold 42, a null
        // param 8 stays null, and the others come back as Bob and [0,0].
        change("params.1", "[42,0]", 0);
        call("deinit");
        call("init", "Teleport", "On", "", 7, 42, true, true);
        JSONObject loaded = poll().getJSONObject("params").getJSONObject("params");
        assertTrue(loaded.isNull("8"));
        assertEquals(42, loaded.getInt("1"));
        assertEquals("Bob", loaded.getString("2"));
        assertEquals("[0,0]", loaded.getJSONArray("3").toString());
    }

    @Test
    public void storedGamesKeepStateAcrossConfigUpdates() throws Exception {
        start();
        // A config update for a stored game keeps its state: param 1 stays 42 and the newly added
        // param 7 takes its default of 12.
        change("params.1", "[42,0]", 0);
        call("deinit");
        config.getJSONObject("params").put("7", new JSONObject("{\"id\":\"7\",\"type\":\"value\",\"title\":\"Ammo\",\"image\":\"\",\"game\":false,\"hidden\":false,\"defvalue\":\"12\"}"));
        assertEquals("OK 1", call("gameUpdate", 7, 42, config.toString()));
        call("init", "Teleport", "On", "", 7, 42, true, true);
        assertEquals(42, params().getInt("1"));
        assertEquals(12, params().getInt("7"));
        // After the delete no log rows and no stored game remain for id 7.
        call("gameDelete", 7, 42);
        gamesDbHelper db = new gamesDbHelper(host.app, 42);
        db.gameInit(7, true);
        assertEquals(0, db.getLogsList(0, 10, "ASC").length());
        assertEquals(0, db.gameInit(7, true).length());
        // A change after the delete stores the state in a row without config: that game loads
        // no config and is left out of the list.
        change("params.1", "[50,0]", 0);
        call("deinit");
        // Only game 8 has config, so init for game 7 succeeds but loads an empty config, and the
        // list holds game 8 alone.
        call("gameUpdate", 8, 42, "{\"id\":8}");
        assertEquals("OK 1", call("init", "Teleport", "On", "", 7, 42, true, true));
        assertEquals(0, service().gameParams.getGameConfig().length());
        assertEquals("OK [{\"id\":8}]", call("gameConfig", 0, 42));
    }

    @Test
    public void logsFollowTheSendersFlags() throws Exception {
        // Uses the database helper without a service, for game 3.
        gamesDbHelper db = new gamesDbHelper(host.app, 1);
        db.gameInit(3, false);
        JSONObject every = new JSONObject().put("logs", 1).put("notification", 0);
        // With logs 1 and notification 0 the call returns an empty object.
        assertEquals(0, db.logsAdd("params", "1", "5", 0, every).length());
        // The logs flag decides by section and key: these seven calls leave three rows.
        db.logsAdd("params", "1", "7", 0, new JSONObject().put("logs", 0));
        db.logsAdd("params", "1", "9", 0, new JSONObject().put("logs", 3));
        db.logsAdd("eqs", "1", "4", 0, new JSONObject().put("logs", 3));
        db.logsAdd("status", "time", "60", 0, new JSONObject().put("logs", 7));
        db.logsAdd("status", "id", "2", 0, new JSONObject().put("logs", 7));
        // With notification 2 the call returns an entry with the value "2".
        assertEquals("2", db.logsAdd("status", "id", "2", 0, new JSONObject().put("notification", 2)).getString("value"));
        JSONArray logs = db.getLogsList(0, 10, "ASC");
        assertEquals(3, logs.length());
        assertEquals("2", logs.getJSONObject(0).getString("value"));
        assertEquals("9", logs.getJSONObject(1).getString("value"));
        assertEquals(3, logs.getJSONObject(2).getInt("gameId"));
        // After gameDeinit the log list has nothing to read.
        db.gameDeinit();
        assertEquals(0, db.getLogsList(0, 10, "ASC").length());
    }
}
