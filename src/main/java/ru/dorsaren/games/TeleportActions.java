/*
 * Parses and describes the rule codes of a game. A code has four comma-separated blocks: game id,
 * conditions, actions and else-actions. Each entry in a block is an underscore path followed by
 * arguments. The constructor stores the game configuration and the Android context in static
 * fields and builds two localized catalogs, actionIf and actionThen, whose nested child nodes
 * define which paths exist. parser splits a code, hands each condition to parseIf and each action
 * to parseThen, and gathers their errors; those two resolve the path through getCode, check
 * argument counts and configuration entries, and return result text, a show object from getShow,
 * and typed values. Because all state is static, an instance must be constructed before any static
 * parse method is used, and every new instance replaces the configuration and catalogs for all
 * callers.
 */
package ru.dorsaren.games;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeleportActions {

    /**
     * Tag for every Log.e call in this class; each message also carries the name of the method
     * whose JSONException was caught, so log lines can be traced back to the parser, checker or
     * rebuild step that failed.
     */
    public static final String LOG_TAG = "TeleportActions";
    /**
     * Game configuration shared by every instance and static method; its id, status, roles,
     * scaner, params, eqs, quests, objects, codes, files and permission sections are read during
     * parsing. Empty until the first constructor call, and replaced on each later one.
     */
    private static JSONObject config = new JSONObject();
    /**
     * Catalog of action paths for the then and else blocks, keyed by numeric strings and walked by
     * getCode when type is then. Nodes that have a name are sub-actions to descend into; nodes
     * without one are options that an argument selects by key.
     */
    private static  JSONObject actionThen = new JSONObject();
    /**
     * Catalog of condition paths for the if block, built like actionThen; getCode uses it for
     * every type other than then.
     */
    private static  JSONObject actionIf = new JSONObject();
    /**
     * Context passed to every lang overload, and through them to CobaHelper.getLangValue; it holds
     * whatever the latest constructor call stored.
     */
    private static Context ctx = null;

    /**
     * Stores the context and configuration in the static fields, then rebuilds both catalogs with
     * titles localized at this moment. Every node carries id, name or title and usually an icon,
     * and child maps nest sub-actions or options; for example then path 4 then 0 (questAdd) offers
     * options 0, 1 and 2. A later instance replaces all of this for every user of the class.
     */
    public TeleportActions(Context context, JSONObject cfg){
        // Has to come before the catalog texts are built, because each lang call below reads ctx.
        ctx = context;
        try {
            // Kept by reference, so the parse methods see any later change the caller makes to
            // cfg.
            config = cfg;
            // The if catalog has top-level groups 1 variable, 2 eq, 3 quest, 4 dateTime, 5
            // messages and 6 other. Option nodes without a name (eq 0 to 2, quest 0 to 4, time 1
            // to 4, sender 0 to 4) are later read by parseIf through codeRes.child. Titles are
            // concatenated straight into the JSON text, so a title that breaks the syntax makes
            // this parse throw.
            actionIf = new JSONObject("{" +
                    "\"1\":{\"id\":1,\"name\":\"variable\",\"title\":\""+ lang("ACTION_IF_1") +"\",\"icon\":\"user\",\"child\":{" +
                    "\"1\":{\"id\":1,\"name\":\"status\",\"title\":\""+ lang("ACTION_IF_1_1") +"\",\"icon\":\"user\"}," +
                    "\"2\":{\"id\":2,\"name\":\"statusTime\",\"title\":\""+ lang("ACTION_IF_1_2") +"\",\"icon\":\"time\"}," +
                    "\"3\":{\"id\":3,\"name\":\"role\",\"title\":\""+ lang("ACTION_IF_1_3") +"\",\"icon\":\"user\"}," +
                    "\"4\":{\"id\":4,\"name\":\"scaner\",\"title\":\""+ lang("ACTION_IF_1_4") +"\",\"icon\":\"scaner\"}," +
                    "\"5\":{\"id\":5,\"name\":\"param\",\"title\":\""+ lang("ACTION_IF_1_5") +"\",\"icon\":\"params\"}}" +
                    "}," +
                    "\"2\":{\"id\":2,\"name\":\"eq\",\"title\":\""+ lang("ACTION_IF_2") +"\",\"icon\":\"eqs\",\"child\":{" +
                    "\"0\":{\"id\":0,\"title\":\""+ lang("ACTION_IF_2_0") +"\"}," +
                    "\"1\":{\"id\":1,\"title\":\""+ lang("ACTION_IF_2_1") +"\"}," +
                    "\"2\":{\"id\":2,\"title\":\""+ lang("ACTION_IF_2_2") +"\"}" +
                    "}}," +
                    "\"3\":{\"id\":3,\"name\":\"quest\",\"title\":\""+ lang("ACTION_IF_3") +"\",\"icon\":\"quests\",\"child\":{" +
                    "\"0\":{\"id\":0,\"title\":\""+ lang("ACTION_IF_3_0") +"\",\"icon\":\"quests\"}," +
                    "\"1\":{\"id\":1,\"title\":\""+ lang("ACTION_IF_3_1") +"\",\"icon\":\"quests\"}," +
                    "\"2\":{\"id\":2,\"title\":\""+ lang("ACTION_IF_3_2") +"\",\"icon\":\"quests\"}," +
                    "\"3\":{\"id\":3,\"title\":\""+ lang("ACTION_IF_3_3") +"\",\"icon\":\"quests\"}," +
                    "\"4\":{\"id\":4,\"title\":\""+ lang("ACTION_IF_3_4") +"\",\"icon\":\"quests\"}" +
                    "}}," +

                    "\"4\":{\"id\":4,\"name\":\"dateTime\",\"title\":\""+ lang("ACTION_IF_4") +"\",\"icon\":\"date\",\"child\":{" +
                    "\"1\":{\"id\":1,\"name\":\"time\",\"title\":\""+ lang("ACTION_IF_4_1") +"\",\"icon\":\"time\",\"child\":{" +
                    "\"1\":{\"id\":1,\"title\":\""+ lang("ACTION_IF_4_1_1") +"\",\"icon\":\"time\"}," +
                    "\"2\":{\"id\":2,\"title\":\""+ lang("ACTION_IF_4_1_2") +"\",\"icon\":\"time\"}," +
                    "\"3\":{\"id\":3,\"title\":\""+ lang("ACTION_IF_4_1_3") +"\",\"icon\":\"time\"}," +
                    "\"4\":{\"id\":4,\"title\":\""+ lang("ACTION_IF_4_1_4") +"\",\"icon\":\"time\"}}" +
                    "}," +
                    "\"2\":{\"id\":2,\"name\":\"date\",\"title\":\""+ lang("ACTION_IF_4_2") +"\",\"icon\":\"date\"}" +
                    "}}," +
                    "\"5\":{\"id\":5,\"name\":\"messages\",\"title\":\""+ lang("ACTION_IF_5") +"\",\"icon\":\"info\",\"child\":{" +
                    "\"1\":{\"id\":1,\"title\":\""+ lang("ACTION_IF_5_1") +"\",\"name\":\"notification\",\"icon\":\"messages\"}," +
                    "\"2\":{\"id\":2,\"title\":\""+ lang("ACTION_IF_5_2") +"\",\"name\":\"logs\",\"icon\":\"logs\"}" +
                    "}}," +
                    "\"6\":{\"id\":6,\"name\":\"other\",\"title\":\""+ lang("ACTION_IF_6") +"\",\"icon\":\"info\",\"child\":{" +
                    "\"1\":{\"id\":1,\"name\":\"level\",\"title\":\""+ lang("ACTION_IF_6_1") +"\",\"icon\":\"level\"}," +
                    "\"2\":{\"id\":2,\"name\":\"user\",\"title\":\""+ lang("ACTION_IF_6_2") +"\",\"icon\":\"user\"}," +
                    "\"3\":{\"id\":3,\"name\":\"unique\",\"title\":\""+ lang("ACTION_IF_6_3") +"\",\"icon\":\"update\"}," +
                    "\"4\":{\"id\":4,\"name\":\"sender\",\"title\":\""+ lang("ACTION_IF_6_4") +"\",\"icon\":\"source\",\"child\":{" +
                    "\"0\":{\"id\":0,\"title\":\""+ lang("ACTION_IF_6_4_0") +"\",\"value\":\"app\"}," +
                    "\"1\":{\"id\":1,\"title\":\""+ lang("ACTION_IF_6_4_1") +"\",\"value\":\"gps\"}," +
                    "\"2\":{\"id\":2,\"title\":\""+ lang("ACTION_IF_6_4_2") +"\",\"value\":\"qr\"}," +
                    "\"3\":{\"id\":3,\"title\":\""+ lang("ACTION_IF_6_4_3") +"\",\"value\":\"web\"}," +
                    "\"4\":{\"id\":4,\"title\":\""+ lang("ACTION_IF_6_4_4") +"\",\"value\":\"wifi\"}" +
                    "}}," +
                    "\"5\":{\"id\":5,\"name\":\"random\",\"title\":\""+ lang("ACTION_IF_6_5") +"\",\"icon\":\"update\"}" +
                    "}}" +
                    "}");

            // The then catalog has top-level keys 1, 3, 4, 5 and 6; there is no key 2, so a then
            // path starting with 2 finds no node. Options under questAdd, questStatus,
            // objectStandart and sender lack a name, which makes getCode stop there and leave the
            // option key as an argument.
            actionThen = new JSONObject("{" +
                    "\"1\":{\"id\":1,\"name\":\"variable\",\"title\":\""+ lang("ACTION_THEN_1") +"\",\"icon\":\"user\",\"child\":{" +
                    "\"1\":{\"id\":1,\"name\":\"status\",\"title\":\""+ lang("ACTION_THEN_1_1") +"\",\"icon\":\"user\"}," +
                    "\"2\":{\"id\":2,\"name\":\"statusTime\",\"title\":\""+ lang("ACTION_THEN_1_2") +"\",\"icon\":\"time\"}," +
                    "\"3\":{\"id\":3,\"name\":\"role\",\"title\":\""+ lang("ACTION_THEN_1_3") +"\",\"icon\":\"user\"}," +
                    "\"4\":{\"id\":4,\"name\":\"scaner\",\"title\":\""+ lang("ACTION_THEN_1_4") +"\",\"icon\":\"scaner\"}," +
                    "\"5\":{\"id\":5,\"name\":\"param\",\"title\":\""+ lang("ACTION_THEN_1_5") +"\",\"icon\":\"params\"}" +
                    "}}," +
                    "\"3\":{\"id\":3,\"name\":\"eq\",\"title\":\""+ lang("ACTION_THEN_3") +"\",\"icon\":\"eqs\"}," +
                    "\"4\":{\"id\":4,\"name\":\"quest\",\"title\":\""+ lang("ACTION_THEN_4") +"\",\"icon\":\"quests\",\"child\":{" +
                    "\"0\":{\"id\":0,\"name\":\"questAdd\",\"title\":\""+ lang("ACTION_THEN_4_0") +"\",\"icon\":\"quests\",\"child\":{" +
                    "\"0\":{\"id\":0,\"title\":\""+ lang("ACTION_THEN_4_0_0") +"\",\"icon\":\"quests\"}," +
                    "\"1\":{\"id\":1,\"title\":\""+ lang("ACTION_THEN_4_0_1") +"\",\"icon\":\"quests\"}," +
                    "\"2\":{\"id\":2,\"title\":\""+ lang("ACTION_THEN_4_0_2") +"\",\"icon\":\"quests\"}" +
                    "}}," +
                    "\"1\":{\"id\":1,\"name\":\"questStatus\",\"title\":\""+ lang("ACTION_THEN_4_1") +"\",\"icon\":\"time\",\"child\":{" +
                    "\"0\":{\"id\":0,\"title\":\""+ lang("ACTION_THEN_4_1_0") +"\",\"icon\":\"quests\"}," +
                    "\"1\":{\"id\":1,\"title\":\""+ lang("ACTION_THEN_4_1_1") +"\",\"icon\":\"quests\"}," +
                    "\"2\":{\"id\":2,\"title\":\""+ lang("ACTION_THEN_4_1_2") +"\",\"icon\":\"quests\"}," +
                    "\"3\":{\"id\":3,\"title\":\""+ lang("ACTION_THEN_4_1_3") +"\",\"icon\":\"quests\"}" +
                    "}}" +
                    "}}," +
                    "\"5\":{\"id\":5,\"name\":\"object\",\"title\":\""+ lang("ACTION_THEN_5") +"\",\"icon\":\"objects\",\"child\":{" +
                    "\"0\":{\"id\":0,\"name\":\"objectStandart\",\"title\":\""+ lang("ACTION_THEN_5_0") +"\",\"icon\":\"objects\",\"child\":{" +
                    "\"0\":{\"id\":0,\"title\":\""+ lang("ACTION_THEN_5_0_0") +"\",\"icon\":\"objects\"}," +
                    "\"1\":{\"id\":1,\"title\":\""+ lang("ACTION_THEN_5_0_1") +"\",\"icon\":\"objects\"}," +
                    "\"2\":{\"id\":2,\"title\":\""+ lang("ACTION_THEN_5_0_2") +"\",\"icon\":\"objects\"}" +
                    "}}," +
                    "\"1\":{\"id\":1,\"name\":\"objectObject\",\"title\":\""+ lang("ACTION_THEN_5_1") +"\",\"icon\":\"objects\"}" +
                    "}}," +
                    "\"6\":{\"id\":6,\"name\":\"other\",\"title\":\""+ lang("ACTION_THEN_6") +"\",\"icon\":\"messages\",\"child\":{" +
                    "\"1\":{\"id\":1,\"name\":\"message\",\"title\":\""+ lang("ACTION_THEN_6_1") +"\",\"icon\":\"messages\"}," +
                    "\"2\":{\"id\":2,\"name\":\"sound\",\"title\":\""+ lang("ACTION_THEN_6_2") +"\",\"icon\":\"sound\"}," +
                    "\"3\":{\"id\":3,\"name\":\"code\",\"title\":\""+ lang("ACTION_THEN_6_3") +"\",\"icon\":\"codes\"}," +
                    "\"4\":{\"id\":4,\"name\":\"webMessage\",\"title\":\""+ lang("ACTION_THEN_6_4") +"\",\"icon\":\"messages\"}," +
                    "\"5\":{\"id\":5,\"name\":\"webChat\",\"title\":\""+ lang("ACTION_THEN_6_5") +"\",\"icon\":\"chat\"}," +
                    "\"6\":{\"id\":6,\"name\":\"page\",\"title\":\""+ lang("ACTION_THEN_6_6") +"\",\"icon\":\"page\"}," +
                    "\"7\":{\"id\":7,\"name\":\"sender\",\"title\":\""+ lang("ACTION_THEN_6_7") +"\",\"icon\":\"source\",\"child\":{" +
                    "\"0\":{\"id\":0,\"title\":\""+ lang("ACTION_THEN_6_7_0") +"\",\"value\":\"qr\"}," +
                    "\"1\":{\"id\":1,\"title\":\""+ lang("ACTION_THEN_6_7_1") +"\",\"value\":\"bt\"}," +
                    "\"2\":{\"id\":2,\"title\":\""+ lang("ACTION_THEN_6_7_2") +"\",\"value\":\"beaconOn\"}," +
                    "\"3\":{\"id\":3,\"title\":\""+ lang("ACTION_THEN_6_7_3") +"\",\"value\":\"beaconOff\"}" +
                    "}}" +
                    "}}" +
                    "}");

        } catch (JSONException e ){
            // Only logs. If actionIf failed, actionThen was never reached, so both catalogs keep
            // their previous contents while ctx and config have already been replaced.
            Log.e(LOG_TAG, "TeleportActions errors: " + e.toString());
        }
    }
    /**
     * Maps a separator role to the literal used in code text: main splits the four blocks, base
     * splits a path into pieces, and and or join conditions. or2 is the regex-escaped dollar
     * needed by String.split, where a bare $ is the end-of-input anchor and would never split.
     * Unknown roles fall back to the underscore.
     */
    public static String separator(String type){
        switch (type){
            case "main": return ",";
            case "base": return "_";
            case "and": return ";";
            case "or": return "$";
            case "or2": return "\\$";
            default:return "_";
        }
    }

    /**
     * Resolves a localized string through CobaHelper.getLangValue using the static ctx. The
     * overloads below pass one to four extra strings along in the same way; result sentences use
     * them to carry titles, values and labels.
     */
    public static String lang(String value){
        return CobaHelper.getLangValue(value, ctx);
    }
    public static String lang(String value, String one){
        return CobaHelper.getLangValue(value, ctx, one);
    }
    public static String lang(String value, String one, String two){
        return CobaHelper.getLangValue(value, ctx, one, two);
    }
    public static String lang(String value, String one, String two, String three){
        return CobaHelper.getLangValue(value, ctx, one, two, three);
    }
    public static String lang(String value, String one, String two, String three, String four) { return CobaHelper.getLangValue(value, ctx, one, two, three, four); }

    /**
     * Fills missing sender fields with defaults (level 0, name app, logs 1, notification 1),
     * derives baseName, and modifies and returns the same object; no class state is used. Example:
     * {"name":"code"} gains level 0, logs 1, notification 1 and baseName app, while {"name":"gps"}
     * gets baseName gps.
     */
    public JSONObject parseSender(JSONObject sender) throws JSONException {
        if (!sender.has("level")) sender.put("level", 0);
        if (!sender.has("name")) sender.put("name", "app");
        if (!sender.has("logs")) sender.put("logs", 1);
        if (!sender.has("notification")) sender.put("notification", 1);
        // The names quest, code, admin and events are grouped under baseName app; any other name,
        // including the default app, is copied to baseName as is.
        switch (sender.getString("name")){
            case "quest":
            case "code":
            case "admin":
            case "events":
                sender.put("baseName", "app");
                break;
            default: sender.put("baseName", sender.getString("name"));
        }
        return sender;
    }

    /**
     * Applies an operator code to two integers: 0 equal, 1 less, 2 less or equal, 3 greater, 4
     * greater or equal, 5 not equal. Example: checkIfCompare(3, 2, 5) gives res -1, and -1 != 1,
     * so the result is true. A null operand or operator throws NullPointerException through
     * compareTo or unboxing.
     */
    public static Boolean checkIfCompare(Integer val1, Integer compare, Integer val2) {
        // Codes 1 to 4 test res against exactly -1 or 1 rather than its sign, so they depend on
        // compareTo returning only -1, 0 or 1.
        int res = val1.compareTo(val2);
        switch (compare) {
            case 0: return res == 0; // ==
            case 1: return res == -1; // <
            case 2: return res != 1; // <=
            case 3: return res == 1; // >
            case 4: return res != -1; // >=
            case 5: return res != 0; // <>
            // Any code outside 0 to 5, such as a negative one, answers false instead of throwing.
            default: return false;
        }
    }
    /**
     * Tells whether scanner scanerID may act on object objectID holding eq eqID. Both the objects
     * and status fields of the scanner entry are either a flag or a list of ids; the object must
     * be allowed first, then the eq. Any JSON problem, including an unknown scanner id, ends in
     * false.
     */
    private boolean checkScaner(int objectID, int eqID, int scanerID){
        try {
            // Throws when the scaner section or this id is missing; the catch below turns that
            // into false.
            JSONObject scaner = config.getJSONObject("scaner").getJSONObject(String.valueOf(scanerID));
            int objects = 0, eqs = 0;
            // getString renders any stored value as text, so a JSON false and the string false
            // both deny access at once.
            if (scaner.getString("objects").equals("false")
                    || scaner.getString("status").equals("false")) return false;
            // objects is either true, allowing every object, or an array of object ids. Example:
            // with objects [3,5], objectID 5 counts and objectID 4 does not.
            if (scaner.getString("objects").equals("true")) objects++;
            else if (scaner.getJSONArray("objects").length() > 0
                    && CobaHelper.indexOf(scaner.getJSONArray("objects"), objectID) > -1) objects ++;
            if (objects > 0){
                // status works like objects but over eq ids: true admits any eq, an array must
                // contain eqID. Example: status [2] returns true for eqID 2 and falls through to
                // false for eqID 7.
                if (scaner.getString("status").equals("true")) return true;
                else if (scaner.getJSONArray("status").length() > 0
                        && CobaHelper.indexOf(scaner.getJSONArray("status"), eqID) > -1) eqs++;
                if (eqs > 0) return true;
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "checkScaner" + e.toString());
        }
        // Reached when the object or the eq is not listed, or after a logged JSONException.
        return false;
    }
    /**
     * Returns the first object id in the then block of codeText that the scanner allows, or 0 when
     * there is none. A code with any parse error is skipped whole. objectObject actions are tested
     * in order; a code action looks up the referenced entry in config codes and runs each of its
     * rule strings through this same method, returning the first positive result. If and else
     * blocks are not consulted.
     */
    public int getObjectsList(String codeText, int eqID, int scanerID) {
        // Goes through the full parser, so the game id in codeText must match config or errors is
        // non-empty and 0 results.
        JSONObject codeList = parser(codeText);
        try {
            if (codeList.getJSONArray("errors").length() == 0){
                if (codeList.getJSONArray("thenAction").length() > 0) {
                    for (int i = 0; i < codeList.getJSONArray("thenAction").length(); i++) {
                        JSONObject action = codeList.getJSONArray("thenAction").getJSONObject(i);
                        switch (action.getString("name")) {
                            case "objectObject":
                                // values[0] is the object id that parseThen stored as an int after
                                // finding it in config objects.
                                int objectID = action.getJSONArray("values").getInt(0);
                                if (checkScaner(objectID, eqID, scanerID)) return objectID;
                                break;
                            case "code":
                                // values[0] of a code action is the key into config codes;
                                // getString renders the stored int as that key, so 12 becomes
                                // "12".
                                JSONObject codesConfig = config.getJSONObject("codes");
                                JSONArray rules = codesConfig.getJSONObject(action.getJSONArray("values").getString(0))
                                        .getJSONArray("rules");
                                if (rules.length() > 0) {
                                    for (int j = 0; j < rules.length(); j++) {
                                        // Each rule is a full code string with game id and four
                                        // blocks. A result of 0 means that rule found nothing, so
                                        // the loop moves on to the next rule.
                                        int ruleObjectID = getObjectsList(rules.getString(j), eqID, scanerID);
                                        if (ruleObjectID>0) return ruleObjectID;
                                    }
                                }
                                break;
                            default: break;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // A JSONException, for example from a codes entry without rules, ends the whole
            // search, and 0 is returned even if a later action would have matched.
            Log.e(LOG_TAG, "getObjectsList" + e.toString());
        }
        // 0 also means not found, so a match on object id 0 cannot be told apart from no match.
        return 0;
    }

    /**
     * Same operator codes as the Integer version, for a long left operand. val2 is widened to long
     * so compareTo compares like types. Example: checkIfCompare(3000000000L, 3, 5) is true, with a
     * left value no Integer could hold.
     */
    public static Boolean checkIfCompare(Long val1, Integer compare, Integer val2) {
        Long val3 = (long) val2;
        int res = val1.compareTo(val3);
        switch (compare) {
            case 0: return res == 0; // ==
            case 1: return res == -1; // <
            case 2: return res != 1; // <=
            case 3: return res == 1; // >
            case 4: return res != -1; // >=
            case 5: return res != 0; // <>
            default: return false;
        }
    }
    /**
     * Same operator codes over doubles through Double.compareTo, which orders -0.0 below 0.0 and
     * treats NaN as equal to itself and greater than every other value. Example:
     * checkIfCompare(0.0, 0, -0.0) is false, although 0.0 == -0.0 holds for primitives.
     */
    public static Boolean checkIfCompare(Double val1, Integer compare, Double val2) {
        int res = val1.compareTo(val2);
        switch (compare) {
            case 0: return res == 0; // ==
            case 1: return res == -1; // <
            case 2: return res != 1; // <=
            case 3: return res == 1; // >
            case 4: return res != -1; // >=
            case 5: return res != 0; // <>
            default: return false;
        }
    }
    /**
     * Only equality (0) and inequality (5) are defined for text; ordering codes 1 to 4 return
     * false instead of comparing lexicographically, so checkIfCompare("a", 1, "b") is false. val1
     * must be non-null for codes 0 and 5, since equals is called on it.
     */
    public static Boolean checkIfCompare(String val1, Integer compare, String val2) {

        switch (compare) {
            case 0: return val1.equals(val2); // ==
            case 5: return !val1.equals(val2); // !=
            default: return false;
        }

    }
    /**
     * Walks the then catalog (type then) or the if catalog (any other type) along the pieces in
     * arr and returns the deepest action node reached, with codeText set to the path taken.
     * Descent stops at the first piece that is no child key or whose child has no name; that piece
     * and the rest are arguments, which callers locate by counting the pieces of codeText. The
     * node returned is the catalog object itself, so the codeText put here lands in the shared
     * static catalog.
     */
    public static JSONObject getCode(JSONArray arr, String type){
        JSONObject res = new JSONObject();
        try {
            // Starts at the catalog root, which has no name key, so a caller's name check rejects
            // any path that never leaves the root.
            if (type.equals("then")) res = actionThen;
            else res = actionIf;

            String codeText = "";
            // With an empty arr, the loop is skipped and the root comes back with an empty
            // codeText.
            if (arr.length() > 0){
                for (int i = 0; i < arr.length(); i++){
                    String val = arr.getString(i);
                    if (i == 0){
                        // An unknown first piece, such as then path 2, returns the root at once
                        // without setting codeText.
                        if (!res.has(val)) return res;
                        res = res.getJSONObject(val);
                        codeText = val;
                    } else {
                        // A node without child has no deeper actions, so every remaining piece is
                        // an argument. Example: then path 1_1_5 reaches status, which has no
                        // child, so codeText stays 1_1 and 5 is left over.
                        if (!res.has("child")){
                            res.put("codeText", codeText);
                            break;
                        } else {
                            JSONObject child = res.getJSONObject("child");
                            // A piece that is not a child key also ends the walk. For then path
                            // 4_0_12_1, 12 is not under questAdd, so 12 and 1 become arguments.
                            if (!child.has(val)) {
                                res.put("codeText", codeText);
                                break;
                            }
                            child = child.getJSONObject(val);
                            // Option nodes have no name, so matching one ends descent and its key
                            // stays an argument. For then path 4_0_1_1, child 1 of questAdd exists
                            // but is an option, so the node stays questAdd with codeText 4_0.
                            if (!child.has("name")){
                                res.put("codeText", codeText);
                                break;
                            }
                            // Only named children extend the path; codeText grows by the base
                            // separator and the key, for example from 4 to 4_0.
                            codeText += separator("base") + val;
                            res = res.getJSONObject("child").getJSONObject(val);
                        }
                    }
                }
            }
            // Also covers a walk that used every piece, such as then path 1_5, which reaches param
            // with codeText 1_5 and leaves no arguments.
            res.put("codeText", codeText);
        } catch (JSONException e) {
            // After logging, the node reached so far is returned, possibly without codeText.
            Log.e(LOG_TAG, "getCode)" + e.toString());
        }
        return res;
    }
    /**
     * Builds the display object from up to three parts, leaving out empty ones: an empty param or
     * value object, or an empty action string, adds no key. Example: getShow(param, "", new
     * JSONObject()) returns just {"param": param}.
     */
    private static JSONObject getShow(JSONObject param, String action, JSONObject value) throws JSONException {
        JSONObject res = new JSONObject();
        if (param.length() > 0) res.put("param", param);
        if (action.length() > 0) res.put("action", action);
        if (value.length() > 0) res.put("value", value);
        return res;
    }
    /**
     * Parses a whole code gameId,if,then,else into errors, ifAction, thenAction, elseAction and
     * codeText. Conditions are joined by ; or $ and each goes through parseIf, tagged with how it
     * joins the previous one; then and else actions are ;-separated and go through parseThen.
     * Every entry's errors are copied into the top-level errors, which callers such as
     * getObjectsList check before using any parsed action.
     */
    public JSONObject parser(String codeText){
        JSONObject res = new JSONObject();
        try {
            // All four keys are created up front so that the early returns below still give
            // callers every array.
            res = new JSONObject()
                    .put("errors", new JSONArray())
                    .put("ifAction", new JSONArray())
                    .put("thenAction", new JSONArray())
                    .put("elseAction", new JSONArray());
            res.put("codeText", codeText);
            // Limit -1 keeps trailing empty blocks, so 7,a,b, splits into four parts with an empty
            // else block; without it, any code with an empty else block would fail the count
            // check.
            String[] arr = codeText.split(separator("main"), -1);
            // Anything other than exactly four blocks returns at once with a single error and no
            // parsed actions.
            if (arr.length != 4) return CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_BAD_CODE"));
            // The first block has to equal the configured game id as text, so a code for another
            // game is rejected. If config has no id, getString throws and the catch only logs,
            // leaving errors empty.
            if (!arr[0].equals(config.getString("id"))) return CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_GAMEID"));
            if (arr[1].length() > 0){
                // Split without a limit, so trailing empty conditions are dropped, while an empty
                // condition between two semicolons reaches parseIf as empty text and adds no
                // error.
                String[] tmp = arr[1].split(separator("and"));
                if (tmp.length > 0){
                    for (int i = 0; i < tmp.length; i++){
                        // indexOf looks for the literal $, while the split below needs the escaped
                        // or2 form because split reads a regular expression.
                        if (tmp[i].indexOf(separator("or")) > -1){
                            // Within a $ group, the first condition keeps separator ; because it
                            // joins the previous entry by and; the rest get $. Example: the if
                            // block 1_1_0_3;6_5_10$6_2_0_150 gives three entries tagged ;, ; and
                            // $.
                            String[] tmp2 = tmp[i].split(separator("or2"));
                            for (int j = 0; j < tmp2.length; j++){
                                if (j == 0){
                                    res = CobaHelper.pushJSONArray(res, "ifAction", parseIf(tmp2[j], separator("and")));
                                } else {
                                    res = CobaHelper.pushJSONArray(res, "ifAction", parseIf(tmp2[j], separator("or")));
                                }
                            }
                        } else {
                            // A condition without $ always joins the previous entry with ;.
                            res = CobaHelper.pushJSONArray(res, "ifAction", parseIf(tmp[i], separator("and")));
                        }
                    }
                }
            }
            if (arr[2].length() > 0){
                // Then actions are split with limit -1, so a trailing ; produces an empty last
                // action that parseThen reports as missing code, unlike the if block above.
                String[] tmp = arr[2].split(separator("and"), -1);
                if (tmp.length > 0){
                    for (int i = 0; i < tmp.length; i++){
                        res = CobaHelper.pushJSONArray(res, "thenAction", parseThen(tmp[i]));
                    }
                }
            }
            if (arr[3].length() > 0){
                // The else block is parsed exactly like then and stored under elseAction.
                String[] tmp = arr[3].split(separator("and"), -1);
                if (tmp.length > 0){
                    for (int i = 0; i < tmp.length; i++){
                        res = CobaHelper.pushJSONArray(res, "elseAction", parseThen(tmp[i]));
                    }
                }
            }
            // Проверка действий в элементах
            JSONArray tmpArray = res.getJSONArray("ifAction");
            JSONArray tmpArray2;
            // Each if entry's non-empty error strings are copied into the top-level errors; the
            // same loop follows for thenAction and then elseAction, so the top-level order is if,
            // then, else.
            if (tmpArray.length() > 0){
                for (int i = 0; i < tmpArray.length(); i++){
                    tmpArray2 = tmpArray.getJSONObject(i).getJSONArray("errors");
                    if (tmpArray2.length() > 0){
                        for (int j = 0; j < tmpArray2.length(); j++){
                            String error = tmpArray2.getString(j);
                            if (error.length() > 0) res = CobaHelper.pushJSONArray(res, "errors", error);
                        }
                    }
                }
            }
            // Then errors follow the if errors.
            tmpArray = res.getJSONArray("thenAction");
            if (tmpArray.length() > 0){
                for (int i = 0; i < tmpArray.length(); i++){
                    tmpArray2 = tmpArray.getJSONObject(i).getJSONArray("errors");
                    if (tmpArray2.length() > 0){
                        for (int j = 0; j < tmpArray2.length(); j++){
                            String error = tmpArray2.getString(j);
                            if (error.length() > 0) res = CobaHelper.pushJSONArray(res, "errors", error);
                        }
                    }
                }
            }
            // Else errors come last.
            tmpArray = res.getJSONArray("elseAction");
            if (tmpArray.length() > 0){
                for (int i = 0; i < tmpArray.length(); i++){
                    tmpArray2 = tmpArray.getJSONObject(i).getJSONArray("errors");
                    if (tmpArray2.length() > 0){
                        for (int j = 0; j < tmpArray2.length(); j++){
                            String error = tmpArray2.getString(j);
                            if (error.length() > 0) res = CobaHelper.pushJSONArray(res, "errors", error);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // Parsing stops where the exception arose; the partial result is returned after
            // logging.
            Log.e(LOG_TAG, "parser)" + e.toString());
        }
        return res;
    }
    /**
     * Parses one then or else action: splits the text on _, unparses each piece, resolves the
     * action node with getCode, and checks the up to four remaining pieces, a0 to a3, against the
     * action's rules and the configuration. The result carries name, the raw codeText, the
     * unparsed pieces in code, a localized result sentence, a show object and typed values; each
     * broken rule adds a localized error instead. Numeric arguments go through Integer.parseInt,
     * whose NumberFormatException the catch here does not handle.
     */
    public static JSONObject parseThen(String text){
        JSONObject res = new JSONObject();

        try {
            // Every key is set up front, so entries with errors still have result, show, values
            // and name.
            res = new JSONObject()
                    .put("result", "")
                    .put("show", new JSONObject())
                    .put("errors", new JSONArray())
                    .put("code", new JSONArray())
                    .put("values", new JSONArray())
                    .put("name", "");
            // The raw text is kept, not the unparsed pieces; delThenActionText rebuilds codes from
            // it.
            res.put("codeText", text);
            if (text.length() > 0){
                // split drops trailing empty pieces, so 6_1_ becomes the path 6_1 with no argument
                // and then fails the message case's count check.
                String[] code = text.split(separator("base"));
                // Text without any _ gets the bad code error, even for the one-piece eq path 3.
                if (code.length > 1){
                    // Pieces are stored after CobaHelper.unparseText; the arguments below are read
                    // from these stored forms, while cnt counts raw path pieces.
                    for (int i = 0; i < code.length; i++) res = CobaHelper.pushJSONArray(res, "code", CobaHelper.unparseText(code[i]));
                    //Поиск действия
                    JSONObject codeRes = getCode(res.getJSONArray("code"), "then");
                    // No name means the walk never left the root, for example because the first
                    // piece was 2 or 9.
                    if (!codeRes.has("name")) res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_BAD_CODE"));
                    else{
                        // Number of path pieces consumed: 2 for codeText 4_0, so pieces from index
                        // 2 on are arguments; 1 for the top-level eq path 3.
                        int cnt = codeRes.getString("codeText").split(separator("base")).length;
                        // Absent arguments default to "0"; argsLength counts only those actually
                        // given, and each case checks it exactly.
                        String a0 = "0";
                        String a1 = "0";
                        String a2 = "0";
                        String a3 = "0";
                        int argsLength = 0;
                        // Localization key of the result sentence, for example
                        // ACTION_THEN_4_0_TEXT for questAdd.
                        String resultText = "ACTION_THEN_" + codeRes.getString("codeText") + "_TEXT";
                        //Обрезка
                        if (code.length > cnt){
                            // Pieces beyond the fourth argument are passed over without being
                            // stored or counted, so extra trailing pieces do not fail any count
                            // check. Example: 1_1_5 gives a0 5 and argsLength 1.
                            int argIndex = -1;
                            for (int i = cnt; i < code.length; i++){
                                argIndex ++;
                                switch (argIndex){
                                    case 0:a0 = res.getJSONArray("code").getString(i); argsLength ++; break;
                                    case 1:a1 = res.getJSONArray("code").getString(i); argsLength ++; break;
                                    case 2:a2 = res.getJSONArray("code").getString(i); argsLength ++; break;
                                    case 3:a3 = res.getJSONArray("code").getString(i); argsLength ++; break;
                                    default:break;
                                }
                            }
                        }
                        // Результат
                        res.put("name",  codeRes.getString("name"));
                        // Default show param: the catalog icon, name and localized title. The
                        // param, eq, questStatus, object and sender cases build their own instead.
                        JSONObject param = new JSONObject().put("icon", codeRes.getString("icon"))
                                .put("name", codeRes.getString("name"))
                                .put("title", lang("ACTION_THEN_" + codeRes.getString("codeText")));
                        // Default action label from a0; the param and eq cases take the operation
                        // from a1 instead.
                        String action = lang("ACTION_THEN_VALUE_" + a0);
                        // Each case checks argument count first and then the referenced entry. On
                        // success it sets result, show and values; otherwise it adds one error and
                        // usually leaves them at their defaults.
                        switch (codeRes.getString("name")){
                            // One argument, a status id that must be a key of config status.
                            // Example: 1_1_5 stores values [5] when status 5 exists.
                            case "status":
                                if (argsLength == 1) {
                                    JSONObject status = CobaHelper.copyValue(config.getJSONObject("status"));
                                    if (status.has(a0)) {
                                        status = status.getJSONObject(a0);
                                        res.put("result", lang(resultText, status.getString("title")));
                                        res.put("show", getShow(param , "", new JSONObject()
                                                .put("image", status.getString("image"))
                                                .put("title", status.getString("title"))
                                                .put("id", Integer.parseInt(a0))));
                                        res.put("values", new JSONArray()
                                                .put(Integer.parseInt(a0)));
                                    } else {
                                        res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_STATUS_NOT_FOUND"));
                                    }
                                } else {
                                    res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_BAD_CODE"));
                                }
                                break;
                            // Two arguments: a0 must be 0, 1 or 2, matched as text, and a1 is
                            // seconds shown through CobaHelper.secondToTime. Example: 1_2_1_600
                            // stores values [1, 600].
                            case "statusTime":
                                if (argsLength == 2) {
                                    if (!a0.equals("0") && !a0.equals("1") && !a0.equals("2")){
                                        res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_VALUE_NOT_FOUND"));
                                    } else {
                                        res.put("result", lang(resultText,
                                                lang("ACTION_THEN_VALUE_" + a0),
                                                CobaHelper.secondToTime(Integer.parseInt(a1))));
                                        res.put("show", getShow(param , action, new JSONObject()
                                                .put("title", CobaHelper.secondToTime(Integer.parseInt(a1)))
                                                .put("id", Integer.parseInt(a1))));
                                        res.put("values", new JSONArray()
                                                .put(Integer.parseInt(a0))
                                                .put(Integer.parseInt(a1)));
                                    }
                                } else {
                                    res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_BAD_CODE"));
                                }
                                break;
                            // One argument, a role id; it has to be a key once the built-in roles
                            // below are added.
                            case "role":
                                if (argsLength == 1) {
                                    JSONObject roles = CobaHelper.copyValue(config.getJSONObject("roles"));
                                    // Roles 0 and 1 are always available with the ROLE0 and ROLE1
                                    // titles, and they replace any entries with those keys from
                                    // config roles.
                                    roles.put("0", new JSONObject().put("id", 0).put("title", lang("ROLE0")));
                                    roles.put("1", new JSONObject().put("id", 1).put("title",lang("ROLE1")));
                                    if (roles.has(a0)){
                                        roles = roles.getJSONObject(a0);
                                        res.put("result", lang(resultText, roles.getString("title")));
                                        res.put("show", getShow(param , "", new JSONObject()
                                                .put("title", roles.getString("title"))
                                                .put("id", Integer.parseInt(a0))));
                                        res.put("values", new JSONArray().put(Integer.parseInt(a0)));
                                    } else {
                                        res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_ROLES_NOT_FOUND"));
                                    }
                                } else {
                                    res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_BAD_CODE"));
                                }
                                break;
                            // One argument; scanner 0 is added with the NO title, so 1_4_0 is
                            // valid even when config scaner has no key 0.
                            case "scaner":
                                if (argsLength == 1) {
                                    JSONObject scaner = CobaHelper.copyValue(config.getJSONObject("scaner"));
                                    scaner.put("0", new JSONObject().put("id", 0).put("title", lang("NO")));
                                    if (scaner.has(a0)){
                                        scaner = scaner.getJSONObject(a0);
                                        res.put("result", lang(resultText, scaner.getString("title")));
                                        res.put("show", getShow(param , "", new JSONObject()
                                                .put("title", scaner.getString("title"))
                                                .put("id", Integer.parseInt(a0))));
                                        res.put("values", new JSONArray().put(Integer.parseInt(a0)));
                                    } else {
                                        res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_SCANER_NOT_FOUND"));
                                    }
                                } else {
                                    res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_BAD_CODE"));
                                }
                                break;
                            // Four arguments: a0 param id, a1 operation 0 to 4, a2 value, a3 a
                            // further number used by slot params. The param's type in config
                            // decides which operations and values are accepted.
                            case "param":
                                if (argsLength == 4) {
                                    JSONObject params = CobaHelper.copyValue(config.getJSONObject("params"));
                                    if (params.has(a0)) {
                                        params = params.getJSONObject(a0);
                                        // a1 outside 0 to 4 is rejected before any type check;
                                        // each type then narrows the allowed operations further.
                                        if (!a1.equals("0") && !a1.equals("1") && !a1.equals("2")
                                                && !a1.equals("3") && !a1.equals("4") ){
                                            res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_VALUE_NOT_FOUND"));
                                        } else {
                                            // Here the action label comes from a1, and the show
                                            // param switches to the param's image and title,
                                            // without an icon.
                                            action = lang("ACTION_THEN_VALUE_" + a1);
                                            param = new JSONObject().put("image", params.getString("image"))
                                                    .put("title", params.getString("title"))
                                                    .put("name", codeRes.getString("name"));
                                            switch (params.getString("type")){
                                                // Text params accept only operation 0; a2 is stored
                                                // as a string and the other three as ints.
                                                case "text":
                                                    if (a1.equals("0")){
                                                        res.put("result", lang(resultText,
                                                                params.getString("title"),
                                                                lang("ACTION_THEN_VALUE_" + a1),
                                                                a2));
                                                        res.put("show", getShow(param , action, new JSONObject()
                                                                .put("title", a2)
                                                                .put("id", a2)));
                                                        res.put("values", new JSONArray()
                                                                .put(Integer.parseInt(a0))
                                                                .put(Integer.parseInt(a1))
                                                                .put(a2)
                                                                .put(Integer.parseInt(a3)));
                                                    } else res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_VALUE_NOT_FOUND"));
                                                    break;
                                                // Time params accept operations 0, 1 and 2; a2 is
                                                // seconds, stored as an int and shown through
                                                // secondToTime.
                                                case "time":
                                                    if (!a1.equals("0") && !a1.equals("1") && !a1.equals("2")){
                                                        res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_VALUE_NOT_FOUND"));
                                                    } else {
                                                        res.put("result", lang(resultText,
                                                                params.getString("title"),
                                                                lang("ACTION_THEN_VALUE_" + a1),
                                                                CobaHelper.secondToTime(Integer.parseInt(a2))));
                                                        res.put("show", getShow(param , action, new JSONObject()
                                                                .put("title", CobaHelper.secondToTime(Integer.parseInt(a2)))
                                                                .put("id", Integer.parseInt(a2))));
                                                        res.put("values", new JSONArray()
                                                                .put(Integer.parseInt(a0))
                                                                .put(Integer.parseInt(a1))
                                                                .put(Integer.parseInt(a2))
                                                                .put(Integer.parseInt(a3)));
                                                    }
                                                    break;
                                                // Slot params accept only operation 0. values is set
                                                // before the eq checks, so an entry with an eq error
                                                // still carries values.
                                                case "slot":
                                                    if (a1.equals("0")){
                                                        res.put("values", new JSONArray()
                                                                .put(Integer.parseInt(a0))
                                                                .put(Integer.parseInt(a1))
                                                                .put(Integer.parseInt(a2))
                                                                .put(Integer.parseInt(a3)));
                                                        JSONObject eqs = CobaHelper.copyValue(config.getJSONObject("eqs"));
                                                        // Eq 0 stands for no eq and skips the slot match;
                                                        // any other a2 must name an eq whose slot equals a0.
                                                        // Example: a0 3 with a2 8 passes when eq 8 has slot
                                                        // 3 and gives the slot error when it has slot 4.
                                                        eqs.put("0", new JSONObject().put("id", 0).put("image", "").put("title", lang("NO")));
                                                        if (eqs.has(a2)){
                                                            eqs = eqs.getJSONObject(a2);
                                                            if (!a2.equals("0") && !a0.equals(eqs.getString("slot"))) {
                                                                // Несуществующий слот
                                                                res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_PARAMS_SLOT"));
                                                            } else {
                                                                // When the param has more than one slot, the result
                                                                // also names the slot: a3 0 uses the _SLOT0 text,
                                                                // and any other a3 is inserted as written.
                                                                if (params.getInt("slot") > 1){
                                                                    res.put("result", lang(resultText,
                                                                            params.getString("title"), lang("ACTION_THEN_VALUE_" + a1),
                                                                            eqs.getString("title") + " (" + lang("ACTION_THEN_" + codeRes.getString("codeText") + "_SLOT", a3.equals("0") ? lang("ACTION_THEN_" + codeRes.getString("codeText") + "_SLOT0") : a3) + ")"));
                                                                } else {
                                                                    res.put("result", lang(resultText,
                                                                            params.getString("title"), lang("ACTION_THEN_VALUE_" + a1),
                                                                            eqs.getString("title")));
                                                                }
                                                                res.put("show", getShow(param , action, new JSONObject()
                                                                        .put("image", eqs.getString("image"))
                                                                        .put("title", eqs.getString("title"))
                                                                        .put("id", Integer.parseInt(a2))));
                                                            }
                                                        } else {
                                                            res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_EQS_NOT_FOUND"));
                                                        }
                                                    } else {
                                                        res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_VALUE_NOT_FOUND"));
                                                    }
                                                    break;
                                                // List params accept only operation 0; a2 must match
                                                // the id of an entry in the param's values array,
                                                // located through CobaHelper.indexOf, and that
                                                // entry's title is shown.
                                                case "list":
                                                    if (a1.equals("0")){
                                                        int propertyValueIndex = CobaHelper.indexOf(params.getJSONArray("values"), "id", a2);
                                                        if (propertyValueIndex > -1){
                                                            res.put("result", lang(resultText,
                                                                    params.getString("title"), lang("ACTION_THEN_VALUE_" + a1),
                                                                    params.getJSONArray("values").getJSONObject(propertyValueIndex).getString("title")));
                                                            res.put("show", getShow(param , action, new JSONObject()
                                                                    .put("title", params.getJSONArray("values").getJSONObject(propertyValueIndex).getString("title"))
                                                                    .put("id", Integer.parseInt(a2))));
                                                            res.put("values", new JSONArray()
                                                                    .put(Integer.parseInt(a0))
                                                                    .put(Integer.parseInt(a1))
                                                                    .put(Integer.parseInt(a2))
                                                                    .put(Integer.parseInt(a3)));
                                                        } else res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_VALUE_NOT_FOUND"));
                                                    } else res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_VALUE_NOT_FOUND"));
                                                    break;
                                                // Any other param type is numeric. An a2 beginning
                                                // with f( is kept as a formula: shown as f(x) and
                                                // stored in values as a quoted string. Otherwise
                                                // operation 4 with a zero value is refused, and
                                                // values is parsed from JSON text, so a2 stays an
                                                // int or a double as written, for example a2 2.5
                                                // gives [a0, a1, 2.5, a3].
                                                default:
                                                    if (a2.indexOf("f(") == 0){
                                                        res.put("result", lang(resultText,
                                                                params.getString("title"), lang("ACTION_THEN_VALUE_" + a1), "f(x)"));
                                                        res.put("show", getShow(param , action, new JSONObject()
                                                                .put("title", "f(x)")
                                                                .put("id", "f(x)")));
                                                        res.put("values", new JSONArray("["
                                                                + a0 + ","
                                                                + a1 + ",\""
                                                                + a2 + "\","
                                                                + a3 +
                                                                "]"));
                                                    }
                                                    else if (Double.parseDouble(a2) == 0 && Integer.parseInt(a1) == 4){
                                                        // Double.parseDouble makes 0, 0.0 and -0 all count
                                                        // as zero here, so each is refused with operation 4.
                                                        res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_DIV_ZERO"));
                                                    }
                                                    else {
                                                        res.put("result", lang(resultText,
                                                                params.getString("title"), lang("ACTION_THEN_VALUE_" + a1), a2));
                                                        res.put("show", getShow(param , action, new JSONObject()
                                                                .put("title", a2)
                                                                .put("id", Double.parseDouble(a2))));
                                                        // Building values from text keeps a2's written form:
                                                        // 5 is stored as an int and 2.5 as a double.
                                                        res.put("values", new JSONArray("["
                                                                + a0 + ","
                                                                + a1 + ","
                                                                + a2 + ","
                                                                + a3 +
                                                                "]"));
                                                    }
                                                    break;
                                            }
                                        }
                                    } else {
                                        res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_PARAMS_NOT_FOUND"));
                                    }
                                } else {
                                    res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_BAD_CODE"));
                                }
                                break;
                            // Three arguments: a0 eq id, where 0 stands for all eqs, a1 operation
                            // 0 to 4, and a2 a non-negative amount. Example: 3_7_1_2 with eq 7
                            // stores [7, 1, 2].
                            case "eq":
                                if (argsLength == 3) {
                                    if (!a1.equals("0") && !a1.equals("1") && !a1.equals("2")
                                            && !a1.equals("3") && !a1.equals("4")){
                                        res = CobaHelper.pushJSONArray(res, "errors",lang("ACTION_ERROR_VALUE_NOT_FOUND"));
                                    } else {
                                        JSONObject eqs = CobaHelper.copyValue(config.getJSONObject("eqs"));
                                        eqs.put("0", new JSONObject().put("id", 0).put("image", "").put("title", lang("ALL")));
                                        if (eqs.has(a0)) {
                                            eqs = eqs.getJSONObject(a0);
                                            // A negative amount is refused before the division
                                            // check.
                                            if (Integer.parseInt(a2) < 0) res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_POSITIVE_ZERO"));
                                            else {
                                                // Operation 4 with amount 0 adds the division error
                                                // and skips result and show.
                                                if (Integer.parseInt(a2) == 0 && Integer.parseInt(a1) == 4) res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_DIV_ZERO"));
                                                else  {
                                                    res.put("result", lang(resultText,
                                                            lang("ACTION_THEN_VALUE_" + a1), a2,
                                                            eqs.getString("title")));
                                                    res.put("show", getShow(new JSONObject()
                                                            .put("image", eqs.getString("image"))
                                                            .put("title", eqs.getString("title"))
                                                            .put("name", codeRes.getString("name")), lang("ACTION_THEN_VALUE_" + a1), new JSONObject()
                                                            .put("title", a2)
                                                            .put("id", Integer.parseInt(a2))));
                                                }
                                                // Set whenever the amount is non-negative, so an
                                                // entry carrying the division error still has
                                                // values.
                                                res.put("values", new JSONArray()
                                                        .put(Integer.parseInt(a0))
                                                        .put(Integer.parseInt(a1))
                                                        .put(Integer.parseInt(a2)));
                                            }
                                        } else {
                                            res = CobaHelper.pushJSONArray(res, "errors",lang("ACTION_ERROR_EQS_NOT_FOUND"));
                                        }
                                    }
                                } else {
                                    res = CobaHelper.pushJSONArray(res, "errors",lang("ACTION_ERROR_BAD_CODE"));
                                }
                                break;
                            // Two arguments: a0 a quest id from config quests, a1 one of the
                            // option keys under the matched catalog node, 0 to 2 for questAdd and
                            // 0 to 3 for questStatus. Example: 4_0_12_1 adds quest 12 with option
                            // 1 in the result.
                            case "questAdd":
                            case "questStatus":
                                if (argsLength == 2) {
                                    JSONObject quests = CobaHelper.copyValue(config.getJSONObject("quests"));
                                    if (quests.has(a0)){
                                        quests = quests.getJSONObject(a0);
                                        // An a1 that is not an option of this node gets the bad
                                        // code error, not the quest error.
                                        if (codeRes.getJSONObject("child").has(a1)){
                                            JSONObject quest = codeRes.getJSONObject("child").getJSONObject(a1);
                                            res.put("values", new JSONArray()
                                                    .put(Integer.parseInt(a0))
                                                    .put(Integer.parseInt(a1)));
                                            // questAdd shows the quest itself and appends the
                                            // option title to the result only when a1 is not 0;
                                            // questStatus shows the quest as param and the option
                                            // as value.
                                            if (codeRes.getString("name").equals("questAdd")){
                                                res.put("result", lang(resultText, quests.getString("title"),
                                                        a1.equals("0")
                                                                ? ""
                                                                : " ( " + quest.getString("title") + " )"));
                                                res.put("show", getShow(param , "", new JSONObject()
                                                        .put("image", quests.getString("image"))
                                                        .put("title", quests.getString("title"))
                                                        .put("id", Integer.parseInt(a0))));
                                            } else {
                                                res.put("result", lang(resultText, quests.getString("title"), quest.getString("title")));
                                                res.put("show", getShow(new JSONObject()
                                                        .put("image", quests.getString("image"))
                                                        .put("title", quests.getString("title"))
                                                        .put("id", Integer.parseInt(a0)), "", new JSONObject()
                                                        .put("title", quest.getString("title"))
                                                        .put("id", Integer.parseInt(a1))));
                                            }
                                        } else res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_BAD_CODE"));
                                    } else {
                                        res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_QUESTS_NOT_FOUND"));
                                    }
                                } else {
                                    res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_BAD_CODE"));
                                }
                                break;

                            // One argument selecting one of the three option nodes under this
                            // catalog node; no configuration is read.
                            case "objectStandart":
                                if (argsLength == 1) {
                                    JSONObject object = codeRes.getJSONObject("child");
                                    if (object.has(a0)){
                                        object = object.getJSONObject(a0);
                                        res.put("result", lang(resultText, object.getString("title")));
                                        res.put("show", getShow(new JSONObject()
                                                .put("title", object.getString("title"))
                                                .put("name", codeRes.getString("name")), "", new JSONObject()));
                                        res.put("values", new JSONArray()
                                                .put(Integer.parseInt(a0)));
                                    } else {
                                        res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_BAD_CODE"));
                                    }
                                } else {
                                    res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_BAD_CODE"));
                                }
                                break;
                            // One argument, an object id that must exist in config objects;
                            // getObjectsList later reads it back from values[0].
                            case "objectObject":
                                if (argsLength == 1) {
                                    JSONObject objects = CobaHelper.copyValue(config.getJSONObject("objects"));
                                    if (objects.has(a0)){
                                        objects = objects.getJSONObject(a0);
                                        res.put("result", lang(resultText, objects.getString("title")));
                                        res.put("show", getShow(new JSONObject()
                                                .put("image", objects.getString("image"))
                                                .put("title", objects.getString("title"))
                                                .put("name", codeRes.getString("name")), "", new JSONObject()));
                                        res.put("values", new JSONArray()
                                                .put(Integer.parseInt(a0)));
                                    } else {
                                        res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_OBJECTS_NOT_FOUND"));
                                    }
                                } else {
                                    res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_BAD_CODE"));
                                }
                                break;
                            // One argument, text that is non-empty after unparsing, stored as a
                            // string; the result sentence takes no inserted value.
                            case "message":
                                if (argsLength == 1) {
                                    if (a0.length() > 0) {
                                        res.put("result", lang(resultText));
                                        res.put("show", getShow(param , "", new JSONObject()));
                                        res.put("values", new JSONArray().put(a0));

                                    } else  res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_INSERT_TEXT"));
                                } else {
                                    res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_BAD_CODE"));
                                }
                                break;
                            // Two arguments: a0 a file name that must appear in config
                            // files.sound, and a1 a flag where 1 adds a ! marker to the result and
                            // the show action.
                            case "sound":
                                if (argsLength == 2) {
                                    JSONArray sound = CobaHelper.copyValue(config.getJSONObject("files").getJSONArray("sound"));
                                    if (CobaHelper.indexOf(sound, a0) > -1){
                                        res.put("result", lang(resultText, a0, a1.equals("1")?"!":""));
                                        res.put("show", getShow(param , a1.equals("1")?"!":"", new JSONObject().put("title", a0).put("id",a0)));
                                        res.put("values", new JSONArray().put(a0).put(Integer.parseInt(a1)));
                                    } else {
                                        res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_SOUND_NOT_FOUND"));
                                    }
                                } else {
                                    res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_BAD_CODE"));
                                }
                                break;
                            // One argument, a key of config codes; getObjectsList follows that
                            // entry's rules.
                            case "code":
                                if (argsLength == 1) {
                                    JSONObject codes = CobaHelper.copyValue(config.getJSONObject("codes"));
                                    if (codes.has(a0)) {
                                        codes = codes.getJSONObject(a0);
                                        res.put("result", lang(resultText, codes.getString("title")));
                                        res.put("show", getShow(param , "", new JSONObject().put("title", codes.getString("title")).put("id", Integer.parseInt(a0))));
                                        res.put("values", new JSONArray().put(Integer.parseInt(a0)));
                                    } else {
                                        res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_CODES_NOT_FOUND"));
                                    }
                                } else {
                                    res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_BAD_CODE"));

                                }
                                break;
                            // Two arguments: a0 text and a1 a user id of at least 100. The text is
                            // checked first, so an empty text is reported even when the id is also
                            // too small.
                            case "webMessage":
                                if (argsLength == 2) {
                                    if (a0.length() > 0) {
                                        // The id must parse as an int, so a non-numeric a1 throws
                                        // NumberFormatException rather than giving the id error.
                                        if (Integer.parseInt(a1) >= 100) {
                                            res.put("result", lang(resultText,a1));
                                            res.put("show", getShow(param , "", new JSONObject()
                                                    .put("title", a1)
                                                    .put("id", a1)));
                                            res.put("values", new JSONArray().put(a0).put(Integer.parseInt(a1)));
                                        } else {
                                            res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_INSERT_UID"));
                                        }
                                    } else  res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_INSERT_TEXT"));
                                } else {
                                    res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_BAD_CODE"));
                                }
                                break;
                            // One argument, non-empty text, handled like message.
                            case "webChat":
                                if (argsLength == 1) {
                                    if (a0.length() > 0) {
                                        res.put("result", lang(resultText));
                                        res.put("show", getShow(param , "", new JSONObject()));
                                        res.put("values", new JSONArray().put(a0));
                                    } else  res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_INSERT_TEXT"));
                                } else {
                                    res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_BAD_CODE"));
                                }
                                break;
                            // One or two arguments: a0 a page key and a1 an optional positive
                            // number. The allowed pages are rebuilt on every call: admin and logs
                            // always, the permitted action keys handled below, and otg, wifi and
                            // qr when their device flag is true.
                            case "page":
                                if (argsLength == 1 || argsLength == 2) {
                                    JSONObject pages = new JSONObject()
                                            .put("admin", lang("PAGES_ADMIN"))
                                            .put("logs", lang("PAGES_LOGS"));

                                    JSONArray configActions = config.getJSONObject("permission").getJSONArray("actions");
                                    if (configActions.length() > 0){
                                        for (int i = 0; i < configActions.length(); i++){
                                            String pageKey = configActions.getString(i);
                                            // map uses PAGES_MAPS; the other listed keys use
                                            // PAGES_ plus the upper-case key, for example shop
                                            // becomes PAGES_SHOP. Unknown keys are ignored and so
                                            // cannot be chosen.
                                            switch (pageKey){
                                                case "map":pages.put(pageKey, lang("PAGES_MAPS")); break;
                                                case "catalog":
                                                case "chat":
                                                case "codes":
                                                case "eqs":
                                                case "quests":
                                                case "shop":
                                                case "nps":
                                                case "params":pages.put(pageKey, lang("PAGES_"+pageKey.toUpperCase()));break;
                                                default:break;
                                            }
                                        }
                                    }
                                    JSONObject configDevices = config.getJSONObject("permission").getJSONObject("devices");
                                    // A device flag that is absent or false leaves its page
                                    // unavailable.
                                    if (configDevices.has("otg") && configDevices.getBoolean("otg")) pages.put("otg", lang("PAGES_OTG"));
                                    if (configDevices.has("wifi") && configDevices.getBoolean("wifi")) pages.put("wifi", lang("PAGES_WIFI"));
                                    if (configDevices.has("qr") && configDevices.getBoolean("qr")) pages.put("qr", lang("PAGES_QR"));
                                    if (pages.has(a0)) {
                                        // a1 counts only when two arguments are given and it is
                                        // positive; otherwise the one-argument form is used, so
                                        // 6_6_qr_0 stores just ["qr"].
                                        if (argsLength == 2 && Integer.parseInt(a1)>0){
                                            res.put("values", new JSONArray().put(a0).put(Integer.parseInt(a1)));
                                            res.put("result", lang(resultText,pages.getString(a0) + " ( " + a1 + " )"));
                                            res.put("show", getShow(param , "", new JSONObject()
                                                    .put("title", pages.getString(a0) + " ( " + a1 + " )")
                                                    .put("id",a0)));
                                        } else {
                                            res.put("values", new JSONArray().put(a0));
                                            res.put("result", lang(resultText,pages.getString(a0)));
                                            res.put("show", getShow(param ,"", new JSONObject().put("title", pages.getString(a0)).put("id",a0)));
                                        }
                                    } else {
                                        res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_PAGES_NOT_FOUND"));
                                    }
                                } else {
                                    res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_BAD_CODE"));
                                }
                                break;
                            // One argument, an option key 0 to 3 under the sender node, stored as
                            // text; the option's value field is not read here.
                            case "sender":
                                if (argsLength == 1) {
                                    JSONObject sender = codeRes.getJSONObject("child");
                                    if (sender.has(a0)) {
                                        sender = sender.getJSONObject(a0);
                                        res.put("result", lang(resultText, sender.getString("title")));
                                        res.put("show", getShow(new JSONObject()
                                                .put("title", sender.getString("title"))
                                                .put("name", codeRes.getString("name")),"", new JSONObject()));
                                        res.put("values", new JSONArray().put(a0));
                                    } else {
                                        res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_BAD_CODE"));
                                    }
                                } else {
                                    res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_BAD_CODE"));
                                }
                                break;
                            // A named node without a case here, such as a group node like
                            // variable, quest, object or other reached when the next piece matched
                            // nothing, leaves name empty and adds no error.
                            default:res.put("name", "");break;
                        }
                    }
                } else {
                    // Text without any _ gets the bad code error.
                    res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_BAD_CODE"));
                }
            } else {
                // Empty text, for example from a trailing ; in the then block, gets the
                // missing-code error.
                res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_INSERT_CODE"));
            }
        } catch (JSONException e ){
            // Logs and returns the partly filled result; if the exception came from a missing
            // configuration section, no error is recorded for the entry.
            Log.e(LOG_TAG, "parseThen) " + e.toString());
        }

        return res;
    }
    /**
     * Parses one condition the way parseThen parses an action, against the if catalog, and records
     * separatorName: ; when the condition joins the previous entry by and, $ when by or. In most
     * cases a0 is the comparison operator whose label becomes the show action and a1 the compared
     * value. Unlike parseThen, empty text, text without _ and paths missing from the catalog add
     * no error; the entry just keeps an empty name.
     */
    public static JSONObject parseIf(String text, String separatorName){
        JSONObject res = new JSONObject();
        try {
            res = new JSONObject()
                    .put("result", "")
                    .put("show", new JSONObject())
                    .put("errors", new JSONArray())
                    .put("code", new JSONArray())
                    .put("values", new JSONArray())
                    .put("name", "");
            res.put("codeText", text);
            // ifAction is a flat list, and this field is the only place its and/or grouping is
            // kept.
            res.put("separator", separatorName);
            if (text.length() > 0){
                //Обрезка по разделителю base
                String[] code = text.split(separator("base"));
                // A single piece is skipped without an error, leaving name empty.
                if (code.length > 1){
                    for (int i = 0; i < code.length; i++){
                        res = CobaHelper.pushJSONArray(res, "code", CobaHelper.unparseText(code[i]));
                    }
                    //Поиск действия
                    JSONObject codeRes = getCode(res.getJSONArray("code"), "if");
                    // No else branch: an unknown path gives an entry with an empty name and no
                    // error.
                    if (codeRes.has("name")) {
                        // Path pieces consumed, as in parseThen. Example: if path 4_1_2_3600
                        // resolves to the time node with codeText 4_1, so cnt is 2 and the
                        // arguments are 2 and 3600.
                        int cnt = codeRes.getString("codeText").split(separator("base")).length;
                        String a0 = "0",
                            a1 = "0",
                            a2 = "0",
                            a3 = "0";
                        int argsLength = 0;
                        // Localization key such as ACTION_IF_4_1_TEXT for the time node.
                        String resultText = "ACTION_IF_" + codeRes.getString("codeText") + "_TEXT";
                        //Обрезка
                        if (code.length > cnt){
                            // Up to four arguments are stored and counted; any further pieces are
                            // ignored, as in parseThen.
                            int argIndex = -1;
                            for (int i = cnt; i < code.length; i++){
                                argIndex ++;
                                switch (argIndex){
                                    case 0:a0 = res.getJSONArray("code").getString(i); argsLength ++; break;
                                    case 1:a1 = res.getJSONArray("code").getString(i); argsLength ++; break;
                                    case 2:a2 = res.getJSONArray("code").getString(i); argsLength ++; break;
                                    case 3:a3 = res.getJSONArray("code").getString(i); argsLength ++; break;
                                    default:break;
                                }
                            }
                        }
                        //Результат
                        JSONObject param = new JSONObject()
                                .put("icon",codeRes.getString("icon"))
                                .put("name",codeRes.getString("name"))
                                .put("title",lang("ACTION_IF_" + codeRes.getString("codeText")));
                        // Default operator label from a0; param takes it from a1, and eq and quest
                        // pass their own.
                        String action = lang("ACTION_IF_VALUE_" + a0);
                        res.put("name",  codeRes.getString("name"));
                        switch (codeRes.getString("name")){
                            // Two arguments: operator a0 and a status id a1 from config status.
                            // Example: 1_1_0_3 compares with operator 0 against status 3 and
                            // stores [0, 3].
                            case "status":
                                if (argsLength == 2) {
                                    JSONObject status = CobaHelper.copyValue(config.getJSONObject("status"));
                                    if (status.has(a1)) {
                                        status = status.getJSONObject(a1);
                                        res.put("result", lang(resultText,lang("ACTION_IF_VALUE_" + a0), status.getString("title")));
                                        res.put("show", getShow(param , action, new JSONObject()
                                                .put("image", status.getString("image"))
                                                .put("title", status.getString("title"))
                                                .put("id", Integer.parseInt(a1))));
                                        res.put("values", new JSONArray().put(Integer.parseInt(a0)).put(Integer.parseInt(a1)));
                                    } else {
                                        res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_STATUS_NOT_FOUND"));
                                    }
                                } else {
                                    res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_BAD_CODE"));
                                }
                                break;
                            // Two arguments, operator and seconds. The seconds go to secondToTime
                            // as a string here, and no lookup is made, so any int a1 is accepted.
                            case "statusTime":
                                if (argsLength == 2) {
                                    res.put("result", lang(resultText, lang("ACTION_IF_VALUE_" + a0), CobaHelper.secondToTime(a1)));
                                    res.put("show", getShow(param , action, new JSONObject()
                                            .put("title", CobaHelper.secondToTime(a1))
                                            .put("id", Integer.parseInt(a1))));
                                    res.put("values", new JSONArray()
                                            .put(Integer.parseInt(a0))
                                            .put(Integer.parseInt(a1)));
                                } else {
                                    res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_BAD_CODE"));
                                }
                                break;
                            // Two arguments; roles 0 and 1 are added with the ROLE0 and ROLE1
                            // titles as in parseThen, and a1 must be a key afterwards.
                            case "role":
                                if (argsLength == 2) {
                                    JSONObject roles = CobaHelper.copyValue(config.getJSONObject("roles"));
                                    roles.put("0", new JSONObject().put("id", 0).put("title", lang("ROLE0")));
                                    roles.put("1", new JSONObject().put("id", 1).put("title",lang("ROLE1")));
                                    if (roles.has(a1)){
                                        roles = roles.getJSONObject(a1);
                                        res.put("result", lang(resultText, lang("ACTION_IF_VALUE_" + a0), roles.getString("title")));
                                        res.put("show", getShow(param , action, new JSONObject()
                                                .put("title", roles.getString("title"))
                                                .put("id", Integer.parseInt(a1))));
                                        res.put("values", new JSONArray().put(Integer.parseInt(a0)).put(Integer.parseInt(a1)));
                                    } else {
                                        res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_ROLES_NOT_FOUND"));
                                    }
                                } else {
                                    res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_BAD_CODE"));
                                }
                                break;
                            // Two arguments; scanner 0 titled NO is always available as a1.
                            case "scaner":
                                if (argsLength == 2) {
                                    JSONObject scaner = CobaHelper.copyValue(config.getJSONObject("scaner"));
                                    scaner.put("0", new JSONObject().put("id", 0).put("title", lang("NO")));
                                    if (scaner.has(a1)){
                                        scaner = scaner.getJSONObject(a1);
                                        res.put("result", lang(resultText, lang("ACTION_IF_VALUE_" + a0),  scaner.getString("title")));
                                        res.put("show", getShow(param , action, new JSONObject()
                                                .put("title", scaner.getString("title"))
                                                .put("id", Integer.parseInt(a1))));
                                        res.put("values", new JSONArray().put(Integer.parseInt(a0)).put(Integer.parseInt(a1)));
                                    } else {
                                        res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_SCANER_NOT_FOUND"));
                                    }
                                } else {
                                    res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_BAD_CODE"));
                                }
                                break;
                            // Three arguments: a0 param id, a1 operator, whose label becomes the
                            // show action, and a2 the compared value; the param's type decides how
                            // a2 is shown and stored.
                            case "param":
                                if (argsLength == 3) {
                                    JSONObject params = CobaHelper.copyValue(config.getJSONObject("params"));
                                    if (params.has(a0)) {
                                        params = params.getJSONObject(a0);
                                        // Replaces the default param with the configured param's
                                        // image and title and the fixed name param.
                                        param = new JSONObject().put("image", params.getString("image"))
                                                .put("title", params.getString("title"))
                                                .put("name", "param");
                                        action = lang("ACTION_IF_VALUE_" + a1);
                                        switch (params.getString("type")){
                                            // The value is compared as text and stored as a
                                            // string.
                                            case "text":
                                                res.put("result", lang(resultText,
                                                        params.getString("title"), lang("ACTION_IF_VALUE_" + a1), a2));
                                                res.put("show", getShow(param , action, new JSONObject()
                                                        .put("title", a2)
                                                        .put("id", a2)));
                                                res.put("values", new JSONArray()
                                                        .put(Integer.parseInt(a0))
                                                        .put(Integer.parseInt(a1))
                                                        .put(a2));
                                                break;
                                            // The value is seconds, stored as an int and shown
                                            // through secondToTime.
                                            case "time":
                                                res.put("result", lang(resultText,
                                                        params.getString("title"), lang("ACTION_IF_VALUE_" + a1), CobaHelper.secondToTime(a2)));
                                                res.put("show", getShow(param , action, new JSONObject()
                                                        .put("title", CobaHelper.secondToTime(a2))
                                                        .put("id", Integer.parseInt(a2))));
                                                res.put("values", new JSONArray()
                                                        .put(Integer.parseInt(a0))
                                                        .put(Integer.parseInt(a1))
                                                        .put(Integer.parseInt(a2)));
                                                break;
                                            // Eq 0 titled NO is given slot a0, so choosing no eq
                                            // always passes the slot match; values is set after
                                            // the checks whatever their outcome. Example: a0 3
                                            // with a2 8 passes only if eq 8 has slot 3.
                                            case "slot":
                                                JSONObject eqs = CobaHelper.copyValue(config.getJSONObject("eqs"));
                                                eqs.put("0", new JSONObject().put("image", "").put("title", lang("NO")).put("id", 0).put("slot", Integer.parseInt(a0)));
                                                if (eqs.has(a2)) {
                                                    eqs = eqs.getJSONObject(a2);
                                                    // getString renders the stored slot as text so it
                                                    // can be compared with a0.
                                                    if (a0.equals(eqs.getString("slot"))){
                                                        res.put("result", lang(resultText,
                                                                params.getString("title"), lang("ACTION_IF_VALUE_" + a1), eqs.getString("title")));
                                                        res.put("show", getShow(param , action, new JSONObject()
                                                                .put("image", eqs.getString("image"))
                                                                .put("title", eqs.getString("title"))
                                                                .put("id", Integer.parseInt(a2))));
                                                    }
                                                    else res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_PARAMS_SLOT"));
                                                }
                                                else res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_EQS_NOT_FOUND"));
                                                // Set even when an eq or slot error was just
                                                // recorded.
                                                res.put("values", new JSONArray()
                                                        .put(Integer.parseInt(a0))
                                                        .put(Integer.parseInt(a1))
                                                        .put(Integer.parseInt(a2)));
                                                break;
                                            // a2 must match the id of an entry in the param's
                                            // values array; that entry's title is shown.
                                            case "list":
                                                int propertyValueIndex = CobaHelper.indexOf(params.getJSONArray("values"), "id", a2);
                                                if (propertyValueIndex > -1){
                                                    res.put("result", lang(resultText,
                                                            params.getString("title"), lang("ACTION_IF_VALUE_" + a1),
                                                            params.getJSONArray("values").getJSONObject(propertyValueIndex).getString("title")));
                                                    res.put("show", getShow(param , action, new JSONObject()
                                                            .put("title",  params.getJSONArray("values").getJSONObject(propertyValueIndex).getString("title"))
                                                            .put("id", Integer.parseInt(a2))));
                                                    res.put("values", new JSONArray()
                                                            .put(Integer.parseInt(a0))
                                                            .put(Integer.parseInt(a1))
                                                            .put(Integer.parseInt(a2)));
                                                } else res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_VALUE_NOT_FOUND"));
                                                break;
                                            // Numeric params: the size field gives the number of
                                            // decimals. Size 0 stores a2 as an int; otherwise show
                                            // uses CobaHelper.toFixed with that size and values is
                                            // parsed from JSON text, keeping a2's written number.
                                            // Example: size 2 with a2 1.5 stores [a0, a1, 1.5].
                                            default:
                                                res.put("result", lang(resultText,
                                                        params.getString("title"), lang("ACTION_IF_VALUE_" + a1), a2));
                                                JSONObject id = new JSONObject();
                                                // Because Integer.parseInt is used when size is 0, a
                                                // fractional a2 for such a param throws
                                                // NumberFormatException.
                                                if (params.getInt("size") == 0){
                                                    id.put("title", Integer.parseInt(a2)); id.put("id", Integer.parseInt(a2));
                                                    res.put("values", new JSONArray()
                                                            .put(Integer.parseInt(a0))
                                                            .put(Integer.parseInt(a1))
                                                            .put(Integer.parseInt(a2)));
                                                }
                                                else {
                                                    id.put("title", CobaHelper.toFixed(Double.parseDouble(a2), params.getInt("size")));
                                                    id.put("id", CobaHelper.toFixed(Double.parseDouble(a2), params.getInt("size")));
                                                    // Text parsing lets a2 remain a double, where the
                                                    // size 0 branch forces an int.
                                                    res.put("values", new JSONArray("["
                                                            + a0 + ","
                                                            + a1 + ","
                                                            + a2 +
                                                            "]"));
                                                }
                                                res.put("show", getShow(param , action, id));
                                                break;
                                        }
                                    } else {
                                        res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_PARAMS_NOT_FOUND"));
                                    }
                                } else {
                                    res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_BAD_CODE"));
                                }
                                break;
                            // Four arguments: a0 an eq id above 0, a1 one of the eq options 0 to
                            // 2, and for option 0, a2 the operator and a3 the count. Example:
                            // 2_7_0_3_5 checks eq 7 with operator 3 against 5. With option 1 or 2,
                            // the option title replaces operator and count, though all four are
                            // still parsed as ints.
                            case "eq":
                                if (argsLength == 4) {
                                    // Eq 0 is refused with its own error before any lookup, unlike
                                    // the then eq case where 0 means all.
                                    if (Integer.parseInt(a0) > 0){
                                        JSONObject eqs = CobaHelper.copyValue(config.getJSONObject("eqs"));
                                        if (eqs.has(a0)){
                                            eqs = eqs.getJSONObject(a0);
                                            // Проверяем значение
                                            JSONObject codeChild = codeRes.getJSONObject("child");
                                            // An a1 outside options 0 to 2 gets the bad code
                                            // error.
                                            if (codeChild.has(a1)){
                                                codeChild = codeChild.getJSONObject(a1);
                                                res.put("result", lang(resultText, eqs.getString("title"),
                                                        a1.equals("0") ? lang("ACTION_IF_VALUE_" + a2) + a3 : codeChild.getString("title")));
                                                res.put("show", getShow(new JSONObject()
                                                        .put("image", eqs.getString("image"))
                                                        .put("title", eqs.getString("title"))
                                                        .put("name", "eq"), a1.equals("0") ? lang("ACTION_IF_VALUE_" + a2) : codeChild.getString("title"),  a1.equals("0") ? new JSONObject().put("title", a3).put("id", Integer.parseInt(a3)) : new JSONObject()));
                                                res.put("values", new JSONArray().put(Integer.parseInt(a0)).put(Integer.parseInt(a1)).put(Integer.parseInt(a2)).put(Integer.parseInt(a3)));
                                            } else {
                                                res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_BAD_CODE"));
                                            }
                                        } else {
                                            res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_EQS_NOT_FOUND"));
                                        }
                                    } else {
                                        res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_INSERT_EQ"));
                                    }
                                } else {
                                    res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_BAD_CODE"));
                                }
                                break;
                            // Two arguments: a0 a quest id from config quests and a1 one of
                            // options 0 to 4 under the quest node; option 0 adds nothing to result
                            // or show action. Example: 3_12_1 with quest 12 stores [12, 1].
                            case "quest":
                                if (argsLength == 2) {
                                    JSONObject quests = CobaHelper.copyValue(config.getJSONObject("quests"));
                                    if (quests.has(a0)){
                                        quests = quests.getJSONObject(a0);
                                        JSONObject codeChild = codeRes.getJSONObject("child");
                                        if (codeChild.has(a1)){
                                            codeChild = codeChild.getJSONObject(a1);
                                            res.put("result", lang(resultText, quests.getString("title"),
                                                    a1.equals("0") ? "" : " = " + codeChild.getString("title")));
                                            res.put("show", getShow(new JSONObject()
                                                    .put("image", quests.getString("image"))
                                                    .put("title", quests.getString("title"))
                                                    .put("name", "eq"),  a1.equals("0") ? "" : codeChild.getString("title"), new JSONObject()));
                                            res.put("values", new JSONArray().put(Integer.parseInt(a0)).put(Integer.parseInt(a1)));
                                        } else {
                                            res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_BAD_CODE"));
                                        }
                                    } else {
                                        res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_QUEST_NOT_FOUND"));
                                    }
                                } else {
                                    res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_BAD_CODE"));
                                }
                                break;
                            // Reached through path 4_1, with two arguments: a0 one of options 1 to
                            // 4 under the time node, and a1 a positive number of seconds; option 1
                            // adds no title to the result. Example: 4_1_2_3600 stores [2, 3600].
                            case "time":
                                if (argsLength == 2) {
                                    JSONObject timeChild = codeRes.getJSONObject("child");
                                    if (timeChild.has(a0)){
                                        timeChild = timeChild.getJSONObject(a0);
                                        // Zero or negative seconds are refused.
                                        if (Integer.parseInt(a1) > 0){
                                            res.put("result", lang(resultText,
                                                    CobaHelper.secondToTime(a1),
                                                    a0.equals("1") ? "" : " " + timeChild.getString("title")));
                                            res.put("show", getShow(param , "", new JSONObject().put("title", CobaHelper.secondToTime(a1)).put("id", Integer.parseInt(a1))));
                                            res.put("values", new JSONArray().put(Integer.parseInt(a0)).put(Integer.parseInt(a1)));
                                        } else {
                                            res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_POSITIVE"));
                                        }
                                    } else {
                                        res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_BAD_CODE"));

                                    }
                                } else {
                                    res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_BAD_CODE"));
                                }
                                break;
                            // Two arguments: operator and a timestamp formatted through
                            // CobaHelper.formatDate with the dmyhms pattern; Integer.parseInt
                            // limits it to the int range.
                            case "date":
                                if (argsLength == 2) {
                                    res.put("result", lang(resultText, lang("ACTION_IF_VALUE_" + a0), CobaHelper.formatDate(Integer.parseInt(a1), "dmyhms")));
                                    res.put("show", getShow(param , action, new JSONObject()
                                            .put("title", CobaHelper.formatDate(Integer.parseInt(a1), "dmyhms"))
                                            .put("id", Integer.parseInt(a1))));
                                    res.put("values", new JSONArray()
                                            .put(Integer.parseInt(a0))
                                            .put(Integer.parseInt(a1)));
                                } else {
                                    res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_BAD_CODE"));

                                }
                                break;
                            // Two arguments: operator and a level from 0 to 100 inclusive; a level
                            // outside that range gets the general bad code error.
                            case "level":
                                if (argsLength == 2) {
                                    if (Integer.parseInt(a1) >= 0 && Integer.parseInt(a1) <= 100){
                                        res.put("result", lang(resultText, lang("ACTION_IF_VALUE_" + a0), a1));
                                        res.put("show", getShow(param , action, new JSONObject().put("title", a1).put("id", Integer.parseInt(a1))));
                                        res.put("values", new JSONArray()
                                                .put(Integer.parseInt(a0))
                                                .put(Integer.parseInt(a1)));
                                    } else {
                                        res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_BAD_CODE"));
                                    }
                                } else {
                                    res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_BAD_CODE"));

                                }
                                break;
                            // Two arguments: operator and a user id of at least 100, the same
                            // bound as webMessage in parseThen.
                            case "user":
                                if (argsLength == 2) {
                                    if (Integer.parseInt(a1) >= 100){
                                        res.put("result", lang(resultText, lang("ACTION_IF_VALUE_" + a0), a1));
                                        res.put("show", getShow(param, action, new JSONObject()
                                                .put("title", a1)
                                                .put("id", Integer.parseInt(a1))));
                                        res.put("values", new JSONArray()
                                                .put(Integer.parseInt(a0))
                                                .put(Integer.parseInt(a1)));
                                    } else {
                                        res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_INSERT_UID"));
                                    }
                                } else {
                                    res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_BAD_CODE"));

                                }
                                break;
                            // One argument kept as text with no check; show holds only the param.
                            case "unique":
                                if (argsLength == 1) {
                                    res.put("result", lang(resultText, a0));
                                    res.put("show", getShow(param , "", new JSONObject()));
                                    res.put("values", new JSONArray().put(a0));
                                } else {
                                    res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_BAD_CODE"));

                                }
                                break;
                            // Two arguments: operator and an option key 0 to 4 under the sender
                            // node, stored as an int; the option's value field is not read here.
                            case "sender":
                                if (argsLength == 2) {
                                    JSONObject senderChild = codeRes.getJSONObject("child");
                                    if (senderChild.has(a1)) {
                                        senderChild = senderChild.getJSONObject(a1);
                                        res.put("result", lang(resultText, lang("ACTION_IF_VALUE_" + a0), senderChild.getString("title")));
                                        res.put("show", getShow(param , action, new JSONObject()
                                                .put("title", senderChild.getString("title"))
                                                .put("id", Integer.parseInt(a1))));
                                        res.put("values", new JSONArray()
                                                .put(Integer.parseInt(a0))
                                                .put(Integer.parseInt(a1)));
                                    } else {
                                        res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_BAD_CODE"));
                                    }
                                } else {
                                    res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_BAD_CODE"));
                                }
                                break;
                            // One positive integer argument; 0 or a negative value gets the
                            // positive-value error.
                            case "random":
                                if (argsLength == 1) {
                                    if (Integer.parseInt(a0) > 0){
                                        res.put("result", lang(resultText,a0));
                                        res.put("show", getShow(param , "", new JSONObject().put("title", a0).put("id", Integer.parseInt(a0))));
                                        res.put("values", new JSONArray().put(Integer.parseInt(a0)));
                                    } else {
                                        res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_POSITIVE"));
                                    }
                                } else {
                                    res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_BAD_CODE"));
                                }
                                break;
                            // One argument that must be 0 or at least 2: 1 has its own error and
                            // negatives get the non-negative error. Example: 5_2_3 gives logs with
                            // values [3], while 5_1_0 uses the ACTION_IF_5_1_0 text instead of
                            // resultText.
                            case "logs":
                            case "notification":
                                if (argsLength == 1) {
                                    if (Integer.parseInt(a0) >= 0){
                                        // Value 0 uses the dedicated _0 text, and any other value
                                        // is inserted into resultText.
                                        if (Integer.parseInt(a0) != 1){
                                            res.put("result", a0.equals("0")
                                                    ? lang("ACTION_IF_" + codeRes.getString("codeText") + "_0")
                                                    : lang(resultText, a0));
                                            res.put("show", getShow(param , "", new JSONObject()
                                                    .put("title", a0)
                                                    .put("id", Integer.parseInt(a0))));
                                            res.put("values", new JSONArray().put(Integer.parseInt(a0)));
                                        } else {
                                            res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_NOT_1"));
                                        }
                                    } else {
                                        res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_POSITIVE_ZERO"));
                                    }
                                } else {
                                    res = CobaHelper.pushJSONArray(res, "errors", lang("ACTION_ERROR_BAD_CODE"));
                                }
                                break;
                            // A group node reached without a handled name, such as variable or
                            // other, leaves name empty and adds no error.
                            default:res.put("name", ""); break;
                        }
                    }
                }
            }
        } catch (JSONException e ){
            // Logs and returns the partly filled result; a missing configuration section leaves
            // the entry without an error.
            Log.e(LOG_TAG, "parseIf) " + e.toString());
        }
        return res;
    }
    /**
     * Puts the raw codeText of each entry in thenActions whose name is not sender in place of the
     * then block of codeText, joined by ;. Game id, if and else blocks stay unchanged, and a code
     * without exactly four blocks comes back as is. Example: 7,,6_1_hi;6_7_2, with both actions
     * parsed gives 7,,6_1_hi, and an entry that throws is logged and left out.
     */
    public static String delThenActionText(String codeText, JSONArray thenActions) {
        // Пересобирает блок then без действий sender
        String[] tmp = codeText.split(separator("main"), -1);
        // The split keeps an empty else block, so this count matches the rule parser applies.
        if (tmp.length == 4){
            List<String> tmp2 = new ArrayList<>();
            for (int i2 = 0; i2 < thenActions.length(); i2++){
                try {
                    JSONObject thenAction = thenActions.getJSONObject(i2);
                    // Entries with any other name, including the empty name left by a failed
                    // parse, are kept.
                    if (!thenAction.getString("name").equals("sender")) {
                        tmp2.add(thenAction.getString("codeText"));
                    }
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "deleteThenAction)" + e.toString());
                }
            }
            // An empty list, for example when every action is sender, leaves an empty then block.
            tmp[2] = TextUtils.join(separator("and"), tmp2);
            // Joining with the main separator restores the four-block form.
            codeText = String.join(separator("main"), tmp);
        }
        return codeText;
    }
}
