/*
 * Exercises the rule codes of one sample game through a started service. It covers the static
 * parsers parseThen and parseIf, the instance parser that splits a whole code, condition checks
 * through checkIfs, and runCode for then-actions, limits, timers, logs, reverts and formulas.
 * Every test calls start() first, so the stored game 7 and its session exist. The helpers then
 * read the service's gameActs and gameParams, which each run updates. A code here is four
 * comma-separated blocks led by the game id, with conditions in the second block and then-actions
 * in the third.
 */
package ru.dorsaren.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rule codes: parsing and the errors the editor shows, conditions, and how actions run. */
public class TeleportRulesTest extends TeleportTestBase {

    /**
     * Returns the first error the then-parser reports, or an empty string when there is none,
     * since optString(0) on an empty errors array gives "".
     */
    private String thenError(String text) throws Exception {
        return TeleportActions.parseThen(text).getJSONArray("errors").optString(0);
    }

    private String ifError(String text) throws Exception {
        // Same for a condition, parsed with ";" as its separator.
        return TeleportActions.parseIf(text, ";").getJSONArray("errors").optString(0);
    }

    private String messages() throws Exception {
        // The messages queued by the runs so far, as JSON text so a test can compare the whole
        // list at once.
        return service().gameActs.getJSONArray("messages").toString();
    }

    private boolean holds(String ifCode, JSONObject sender) throws Exception {
        // Wraps the conditions as the second block of a game-7 code with empty action blocks, so
        // only the condition list matters; the same string is passed on to checkIfs.
        String code = "7," + ifCode + ",,";
        JSONArray ifs = service().gameActions.parser(code).getJSONArray("ifAction");
        // The sender object is parsed first, so conditions on level or source can read it, as in
        // the gps and events cases below.
        return service().checkIfs(ifs, service().gameActions.parseSender(sender), code);
    }

    @Test
    public void parserSplitsBlocksAndCollectsErrors() throws Exception {
        start();
        TeleportActions actions = service().gameActions;
        // Only three blocks, so the whole code is refused.
        assertEquals("[\"Bad code\"]", actions.parser("7,1_1_0_1,").getJSONArray("errors").toString());
        // Game id 8 does not match the started game 7.
        assertEquals("[\"The code belongs to another game\"]", actions.parser("8,,6_1_a,").getJSONArray("errors").toString());
        // Each condition keeps the separator before it, and the first, having none, gets ";", so
        // the three read ";", "$", ";".
        JSONArray ifs = actions.parser("7,1_1_0_1$1_1_0_2;1_5_1_4_50,6_1_a,").getJSONArray("ifAction");
        assertEquals(";$;", ifs.getJSONObject(0).getString("separator") + ifs.getJSONObject(1).getString("separator")
                + ifs.getJSONObject(2).getString("separator"));
        // Errors from every block are collected, not just the first: the then-block and the fourth
        // block each add one.
        assertEquals("[\"Status not found\",\"Parameter not found\"]",
                actions.parser("7,,1_1_9,1_5_99_0_1_0").getJSONArray("errors").toString());
        // The empty action after the trailing ";" is reported.
        assertEquals("[\"Enter an action\"]", actions.parser("7,,6_1_a;,").getJSONArray("errors").toString());
    }

    @Test
    public void parseThenChecksArgumentsAgainstTheGame() throws Exception {
        start();
        // Too few parts for the action kind.
        assertEquals("Bad code", thenError("1_1"));
        assertEquals("Bad code", thenError("2_1_1"));
        assertEquals("Bad code", thenError("6_1_"));
        // A plain division and a division inside a param action are both rejected when the divisor
        // is 0.
        assertEquals("Division by zero", thenError("3_5_4_0"));
        assertEquals("Division by zero", thenError("1_5_1_4_0_0"));
        assertEquals("The value must not be negative", thenError("3_5_1_-1"));
        // Ids missing from the game config produce the not-found errors below.
        assertEquals("Quest not found", thenError("4_0_99_0"));
        assertEquals("Equipment not found", thenError("3_9_1_1"));
        assertEquals("Code not found", thenError("6_3_99"));
        assertEquals("Page not found", thenError("6_6_shop"));
        assertEquals("Page not found", thenError("6_6_otg"));
        assertEquals("Sound not found", thenError("6_2_x.wav_0"));
        assertEquals("Enter a user id of 100 or more", thenError("6_4_hi_99"));
        assertEquals("Object not found", thenError("5_1_5"));
        assertEquals("Value not allowed", thenError("1_2_3_60"));
        assertEquals("Scanner not found", thenError("1_4_7"));
        // A formula stays as text in the values array, and the summary shows it as f(x) rather
        // than the expression.
        JSONObject formula = TeleportActions.parseThen("1_5_1_1_f(d*2)_1");
        assertEquals("[1,1,\"f(d*2)\",1]", formula.getJSONArray("values").toString());
        assertEquals("Health: add f(x)", formula.getString("result"));
        assertEquals("Hands: set to Medkit (slot 2)", TeleportActions.parseThen("1_5_3_0_5_2").getString("result"));
        // Slot 0 is shown as any free slot.
        assertEquals("Hands: set to Medkit (slot any free)", TeleportActions.parseThen("1_5_3_0_5_0").getString("result"));
        assertEquals("Open page: Map ( 3 )", TeleportActions.parseThen("6_6_map_3").getString("result"));
        assertEquals("Open page: QR scanner", TeleportActions.parseThen("6_6_qr").getString("result"));
        assertEquals("Equipment all: subtract 2", TeleportActions.parseThen("3_0_2_2").getString("result"));
        // The trailing 1 of the sound action shows as the "!" mark.
        assertEquals("Play sound near.wav !", TeleportActions.parseThen("6_2_near.wav_1").getString("result"));
        assertEquals("Role: Game master", TeleportActions.parseThen("1_3_1").getString("result"));
    }

    @Test
    public void parseIfChecksConditions() throws Exception {
        start();
        assertEquals("Status not found", ifError("1_1_0_9"));
        assertEquals("Role not found", ifError("1_3_0_5"));
        // Values are range-checked by kind: 1 is refused for this notification flag, negatives for
        // the log count, and 0 for the limit and timer lengths.
        assertEquals("The value cannot be 1", ifError("5_1_1"));
        assertEquals("The value must not be negative", ifError("5_2_-1"));
        assertEquals("The value must be above zero", ifError("6_5_0"));
        assertEquals("The value must be above zero", ifError("4_1_1_0"));
        assertEquals("Choose equipment", ifError("2_0_0_0_1"));
        assertEquals("Quest not found", ifError("3_99_0"));
        assertEquals("Enter a user id of 100 or more", ifError("6_2_0_42"));
        assertEquals("Bad code", ifError("6_1_0_101"));
        // Each condition also gets a readable summary; the 60 of the timer shows as 01:00.
        assertEquals("No notification", TeleportActions.parseIf("5_1_0", ";").getString("result"));
        assertEquals("Log every 3", TeleportActions.parseIf("5_2_3", ";").getString("result"));
        assertEquals("Timer 01:00 then undone after", TeleportActions.parseIf("4_1_3_60", ";").getString("result"));
        assertEquals("Equipment Medkit: >=2", TeleportActions.parseIf("2_5_0_4_2", ";").getString("result"));
        assertEquals("Side = South", TeleportActions.parseIf("1_5_4_0_2", ";").getString("result"));
        assertEquals("Source = GPS", TeleportActions.parseIf("6_4_0_1", ";").getString("result"));
        // An unknown condition kind is not an error here; it parses with an empty name.
        assertEquals("", TeleportActions.parseIf("9_1", ";").getString("name"));
    }

    @Test
    public void thenActionsWithoutSendersAndScannedObjects() throws Exception {
        start();
        // The then-block holds a sender action, 6_7_2, after the message.
        JSONArray thens = service().gameActions.parser("7,1_1_0_1,6_1_hi;6_7_2,6_1_no").getJSONArray("thenAction");
        // delThenActionText drops the sender action from the text and leaves the other blocks as
        // they are.
        assertEquals("7,1_1_0_1,6_1_hi,6_1_no", TeleportActions.delThenActionText("7,1_1_0_1,6_1_hi;6_7_2,6_1_no", thens));
        // With no parsed actions to keep, the whole then-block is emptied.
        assertEquals("7,a,,b", TeleportActions.delThenActionText("7,a,6_7_0,b", new JSONArray()));
        TeleportActions actions = service().gameActions;
        // getObjectsList gives 4 through the 5_1_4 action only when both extra arguments are 1;
        // with 2 in either place it gives 0.
        assertEquals(4, actions.getObjectsList("7,,6_1_x;5_1_4,", 1, 1));
        assertEquals(0, actions.getObjectsList("7,,5_1_4,", 2, 1));
        assertEquals(0, actions.getObjectsList("7,,5_1_4,", 1, 2));
        assertEquals(4, actions.getObjectsList("7,,6_3_12,", 1, 1));
        // An error elsewhere in the block (1_1_9 is not a known status) makes the result 0.
        assertEquals(0, actions.getObjectsList("7,,5_1_4;1_1_9,", 1, 1));
    }

    @Test
    public void conditionsGroupByAndOr() throws Exception {
        start();
        // Turning the 0 in the param check into 1 makes the result false, and moving that failing
        // check to the front gives false again, so the outcome does not hang on where it stands.
        assertTrue(holds("1_1_0_1;1_1_0_2$1_5_1_0_100", new JSONObject()));
        assertFalse(holds("1_1_0_1;1_1_0_2$1_5_1_1_100", new JSONObject()));
        assertFalse(holds("1_1_0_2$1_5_1_1_100;1_1_0_1", new JSONObject()));
        // No conditions at all count as holding.
        assertTrue(holds("", new JSONObject()));
    }

    @Test
    public void eachKindOfConditionIsChecked() throws Exception {
        start();
        // Sets up the state read below: adds 2 of equipment 5 and puts it in slot 2, sets quest 9,
        // status time 75, role 2, scanner 1, the Ann text and side 2.
        run("7,,3_5_1_2;1_5_3_0_5_2;4_0_9_1;1_2_0_75;1_3_2;1_4_1;1_5_2_0_Ann_0;1_5_4_0_2_0,");
        // Most checks come in pairs where only the comparison or value changes, so each kind is
        // seen both holding and failing.
        assertTrue(holds("2_5_0_0_2", new JSONObject()));
        assertTrue(holds("2_5_1_0_0", new JSONObject()));
        assertFalse(holds("2_5_2_0_0", new JSONObject()));
        assertTrue(holds("3_9_2", new JSONObject()));
        assertFalse(holds("3_9_1", new JSONObject()));
        assertTrue(holds("3_9_0", new JSONObject()));
        assertFalse(holds("3_9_4", new JSONObject()));
        assertTrue(holds("1_5_2_0_Ann", new JSONObject()));
        assertFalse(holds("1_5_2_3_Ann", new JSONObject()));
        assertTrue(holds("1_5_4_3_1", new JSONObject()));
        assertTrue(holds("1_5_5_2_30", new JSONObject()));
        assertTrue(holds("1_5_3_0_5", new JSONObject()));
        assertFalse(holds("1_5_3_5_5", new JSONObject()));
        assertTrue(holds("1_2_4_75", new JSONObject()));
        assertTrue(holds("1_3_0_2", new JSONObject()));
        assertTrue(holds("1_4_0_1", new JSONObject()));
        assertTrue(holds("4_2_3_1000", new JSONObject()));
        // The level of 20 comes from the sender object.
        assertTrue(holds("6_1_1_50", new JSONObject().put("level", 20)));
        // The same user-id check fails with comparison 0 and holds with 5.
        assertFalse(holds("6_2_0_142", new JSONObject()));
        assertTrue(holds("6_2_5_142", new JSONObject()));
        // The source check reads the sender's name: gps matches 1, events matches 0, and a sender
        // without a name fails.
        assertTrue(holds("6_4_0_1", new JSONObject().put("name", "gps")));
        assertFalse(holds("6_4_0_1", new JSONObject()));
        assertTrue(holds("6_4_0_0", new JSONObject().put("name", "events")));
    }

    @Test
    public void randomAndUniqueLimitRuns() throws Exception {
        start();
        // 6_5_1 runs one of the three actions, so one message is queued.
        run("7,6_5_1,6_1_a;6_1_b;6_1_c,");
        assertEquals(1, service().gameActs.getJSONArray("messages").length());
        // With 3, three more messages arrive, bringing the total to 4.
        run("7,6_5_3,6_1_a;6_1_b;6_1_c,");
        assertEquals(4, service().gameActs.getJSONArray("messages").length());
        // The second run with the same 6_3 key is skipped, so the key is stored once in uniq and
        // only one more message arrives.
        run("7,6_3_key,6_1_once,");
        run("7,6_3_key,6_1_once,");
        assertEquals("[\"key\"]", service().gameParams.value.getJSONArray("uniq").toString());
        assertEquals(5, service().gameActs.getJSONArray("messages").length());
    }

    @Test
    public void timeConditionsBlockDelayAndUndo() throws Exception {
        start();
        // A 4_1_1 timer blocks a repeat within 60 seconds, so t1 is sent once.
        run("7,4_1_1_60,6_1_t1,");
        run("7,4_1_1_60,6_1_t1,");
        // 4_1_2 also blocks the repeat, but the blocked run moves the event's endDate forward; the
        // sleep of over a second lets the new endDate come out strictly greater.
        run("7,4_1_2_60,6_1_t2,");
        JSONArray events = service().gameParams.value.getJSONArray("events");
        long firstEnd = events.getJSONObject(1).getLong("endDate");
        Thread.sleep(1100);
        run("7,4_1_2_60,6_1_t2,");
        assertEquals("[{\"value\":\"t1\"},{\"value\":\"t2\"}]", messages());
        assertTrue(service().gameParams.value.getJSONArray("events").getJSONObject(1).getLong("endDate") > firstEnd);
        // 4_1_4 delays the action: a type 3 event is stored and no message is queued until the
        // host's two-second wait has passed, after which the event is dropped and two remain.
        run("7,4_1_4_1,6_1_later,");
        assertEquals(3, service().gameParams.value.getJSONArray("events").getJSONObject(2).getInt("type"));
        assertEquals(2, service().gameActs.getJSONArray("messages").length());
        host.waitSeconds(2);
        assertEquals("later", service().gameActs.getJSONArray("messages").getJSONObject(2).getString("value"));
        assertEquals(2, service().gameParams.value.getJSONArray("events").length());
    }

    @Test
    public void logsAndNotificationFlagsFilterChanges() throws Exception {
        start();
        int rows = service().getLogsList(0, 100, "ASC").length();
        // 5_2_0 adds no log row, and 5_1_0 raises no notification.
        run("7,5_2_0;5_1_0,1_5_1_0_50_0,");
        assertEquals(rows, service().getLogsList(0, 100, "ASC").length());
        assertFalse(service().gameActs.has("notification"));
        // Logging every 2nd change: of these two runs only the second, with 52, adds a row.
        run("7,5_2_2;5_1_0,1_5_1_0_51_0,");
        run("7,5_2_2;5_1_0,1_5_1_0_52_0,");
        JSONArray logs = service().getLogsList(0, 100, "ASC");
        assertEquals(rows + 1, logs.length());
        assertEquals("52.0", logs.getJSONObject(0).getString("value"));
    }

    @Test
    public void senderActionsRedirectTheCode() throws Exception {
        start();
        // 6_7_0 runs nothing and instead opens a qrPrint page whose id is the code with the sender
        // action removed.
        run("7,1_1_0_1,6_1_hi;6_7_0,");
        assertEquals("[]", messages());
        JSONObject page = service().gameActs.getJSONArray("pages").getJSONObject(0);
        assertEquals("qrPrint", page.getString("value"));
        assertEquals("7,1_1_0_1,6_1_hi,", page.getString("id"));
        // 6_7_1 also holds the actions back, while 6_7_3 lets them run.
        run("7,1_1_0_1,6_1_hi;6_7_1,");
        assertEquals("[]", messages());
        run("7,1_1_0_1,6_1_hi;6_7_3,");
        assertEquals("[{\"value\":\"hi\"}]", messages());
    }

    @Test
    public void plusZeroRevertsActions() throws Exception {
        start();
        // Builds the state: param 1 at 50, 3 of equipment 5, status time 100, param 5 at 40.
        run("7,,1_5_1_0_50_0;3_5_0_3;1_2_0_100;1_5_5_0_40_0,");
        // The last argument 0 reverts each action: subtracting 30 adds it (50+30=80), adding 2
        // equipment takes it away (3-2=1), adding 60 to time gives 100-60=40, the status set
        // leaves 1, subtracting 20 from param 5 gives 40+20=60, and the message is not sent.
        service().runCode("7,,1_5_1_2_30_0;3_5_1_2;1_2_1_60;1_1_2;6_1_no;1_5_5_2_20_0,", new JSONObject(), 0);
        assertEquals(80, params().getInt("1"));
        assertEquals(1, service().gameParams.value.getJSONObject("eqs").getInt("5"));
        assertEquals(40, service().gameParams.value.getJSONObject("status").getInt("time"));
        assertEquals(1, service().gameParams.value.getJSONObject("status").getInt("id"));
        assertEquals(60, params().getInt("5"));
        assertEquals("[]", messages());
    }

    @Test
    public void formulasUseLevelAndParams() throws Exception {
        start();
        // The formula reads param 1 as p1 and the sender's level 5 as d, and the value set is 30.
        service().runCode("7,,1_5_1_0_f(p1/4+d)_0,", new JSONObject().put("level", 5), 1);
        assertEquals(30, params().getInt("1"));
        // This action leaves param 1 at 30.
        service().runCode("7,,1_5_1_0_f(-d)_1,", new JSONObject().put("level", 5), 1);
        assertEquals(30, params().getInt("1"));
        // With no level in the sender, f(d) sets 0, and the fourth block's action does not change
        // it.
        run("7,,1_5_1_0_f(d)_0,1_5_1_0_1_0");
        assertEquals(0, params().getInt("1"));
    }

    private String notified(String key, String value, int mode) throws Exception {
        // Changes a value with logging and notification on, and returns the text of the
        // notification it raised.
        service().setParam(key, value, mode, new JSONObject().put("logs", 1).put("notification", 1));
        return service().gameActs.getJSONObject("notification").getString("text");
    }

    @Test
    public void notificationsNameWhatChanged() throws Exception {
        start();
        // Ids are shown by their names from the game config.
        assertEquals("Status: Wounded", notified("status.id", "2", 0));
        assertEquals("Role: Medic", notified("status.role", "2", 0));
        assertEquals("Role: Game master", notified("status.role", "1", 0));
        assertEquals("Scanner: Detector", notified("status.scaner", "1", 0));
        assertEquals("Scanner: none", notified("status.scaner", "0", 0));
        // 75 reads as 01:15, and the timer's 3725 as 01:02:05 (3600 + 2·60 + 5).
        assertEquals("Status time: 01:15", notified("status.time", "75", 0));
        assertEquals("Secret: unknown", notified("params.6", "[2,0]", 0));
        assertEquals("Side: South", notified("params.4", "[2,0]", 0));
        assertEquals("Timer: 01:02:05", notified("params.5", "[3725,0]", 0));
        assertEquals("Medkit: 2", notified("eqs.5", "2", 0));
        assertEquals("Hands: Medkit", notified("params.3", "[5,1]", 0));
        // A slot value of 0 shows as none, as does scanner 0.
        assertEquals("Hands: none", notified("params.3", "[0,1]", 0));
        // The mode picks the quest wording: 0 adds, 1 completes, 2 removes, and the title follows
        // it.
        assertEquals("New quest: Cache", notified("quests.9", "0", 0));
        assertEquals("Quest Cache: completed", notified("quests.9", "1", 1));
        assertEquals("Quest removed: Cache", notified("quests.9", "1", 2));
        assertEquals("Quest removed", service().gameActs.getJSONObject("notification").getString("title"));
    }
}
