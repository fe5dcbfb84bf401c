/*
 * Keeps one game's state in memory as a JSON object (value) beside that game's config, and applies
 * change requests to both the state and the database. init loads both from gamesDbHelper and
 * splits the config out. It then either builds and saves a default state or re-runs the stored
 * params through changeParam. change routes a "section.key" name to one handler per section. Each
 * handler edits value and returns a result holding a "change" flag, a "rules" array and, for most
 * handlers, a "notification" from db.logsAdd; change saves value through paramsUpdate whenever the
 * flag is true. Every handler reads config, so init must run before change; deinit empties both
 * objects again.
 */
package ru.dorsaren.games;

import android.util.Log;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeleportParams {

    /**
     * Only stores the helper; nothing is loaded until init is called.
     */
    public TeleportParams(gamesDbHelper gDb)
    {
        db = gDb;
    }

    /**
     * A gameId of zero or less skips all loading and returns whatever value already holds (an
     * empty object on a fresh instance).
     */
    public JSONObject init(int gameId) {
        if(gameId>0) {

            value = db.gameInit(gameId, true);
            try {
                // The config is copied out and then removed from value, so the object later passed
                // to paramsUpdate carries only state keys.
                config = CobaHelper.copyValue(value.getJSONObject("config"));
                value.remove("config");
                // An empty status object marks a game with no saved state: defaults are built from
                // config, saved, and value is replaced by a fresh read from the helper. config is
                // not re-read on that path.
                if (value.getJSONObject("status").length() == 0) {
                    setInitialState();
                    db.paramsUpdate(value);
                    value = db.gameInit(gameId, false);
                    Log.d(LOG_TAG,"nevval:"+value.toString());
                } else if (config.has("params")){
                    if(config.getJSONObject("params").length()>0) {
                        JSONObject configParams = config.getJSONObject("params");
                        JSONObject paramsValues = value.getJSONObject("params");
                        // Every change made during init is logged through changeParam with this
                        // sender object.
                        JSONObject senderValue = new JSONObject("{\"name\":\"app\"}");
                        for (Iterator<String> iter = configParams.keys(); iter.hasNext(); ) {
                            String dynamicKey = iter.next();
                            JSONObject configParam = configParams.getJSONObject(dynamicKey);
                            if(configParam.getString("type").equals("slot")){
                                // A missing slot param is filled by setting each slot to 0 through
                                // its 1-based index. value is saved if any slot changed.
                                if(!paramsValues.has(configParam.getString("id"))){
                                    JSONObject result = new JSONObject().put("change", false);
                                    // i runs 1..slot because changeParam takes a 1-based slot
                                    // number and subtracts one when the param has more than one
                                    // slot. With a single slot it always writes index 0.
                                    for (int i=1;i<=configParam.getInt("slot");i++) {
                                        if (changeParam(configParam.getString("id"), "0",0,i,senderValue).getBoolean("change")) result.put("change", true);
                                    }
                                    if(result.getBoolean("change")) {
                                        db.paramsUpdate(value);
                                    }
                                }
                            } else {
                                JSONObject result = new JSONObject().put("change", false);
                                if(paramsValues.has(configParam.getString("id"))){
                                    // Existing values are passed back in so that normalisation and
                                    // clamping apply to them. A stored null is left as it is.
                                    if (!paramsValues.isNull(configParam.getString("id"))) {
                                        // actionType 0 matches no arithmetic case in changeParam,
                                        // so the stored value is simply set again. It is then
                                        // clamped or mapped, and a change is reported only if
                                        // normalisation altered it.
                                        result = changeParam(configParam.getString("id"), paramsValues.getString(configParam.getString("id")),0,0,senderValue);
                                    }
                                } else {
                                    String defvalue;
                                    // A param absent from the stored values gets its configured
                                    // defvalue, or "0" when none is set. For a "text" param with
                                    // no defvalue this stores the string "0".
                                    if(configParam.has("defvalue")) {
                                        defvalue = configParam.getString("defvalue");
                                    } else {
                                        defvalue = "0";
                                    }
                                    result = changeParam(configParam.getString("id"), defvalue,0,0,senderValue);
                                }
                                // Each param that changed is saved on its own, so a later
                                // JSONException still leaves the earlier params saved.
                                if(result.getBoolean("change")) {
                                    db.paramsUpdate(value);
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // A JSON error ends the loop at that param; value is returned as it stands at that
                // point.
                Log.e(LOG_TAG, "init " + e.toString());
            }


        }
        return value;
    }

    /**
     * Returns the same object held in the field, not a copy, so edits by the caller reach this
     * instance.
     */
    public JSONObject getGameConfig(){
        return config;
    }

    /**
     * After this, handlers that read config keys hit a JSONException and return their default
     * no-change result until init runs again.
     */
    public void deinit() {
        value = new JSONObject();
        config = new JSONObject();
        db.gameDeinit();
    }

    /**
     * Replaces value with a new default state built from config.status and config.params. value is
     * assigned first, so a JSON error midway leaves it partly built.
     */
    private void setInitialState(){
        try {
            value = new JSONObject()
                    .put("quests", new JSONObject())
                    .put("eqs",new JSONObject())
                    .put("uniq",new JSONArray())
                    .put("events",new JSONArray())
                    .put("chat", new JSONObject().put("max",0).put("new",false));

            // Status starts with id, time, scaner and role all at 0.
            JSONObject tmp = new JSONObject()
                    .put("id",0)
                    .put("time",0)
                    .put("scaner",0)
                    .put("role",0);
            JSONObject status = config.getJSONObject("status");
            if(status.length()>0) {
                // Each status entry flagged "def" writes its key into id. If several are flagged,
                // the last one in iteration order wins; an entry without "def" throws.
                for (Iterator<String> iter = status.keys(); iter.hasNext(); ) {
                    String dynamicKey = iter.next();
                    boolean def = status.getJSONObject(dynamicKey).getBoolean("def");
                    if(def){
                        tmp.put("id",dynamicKey);
                    }
                }
            }

            value.put("status",tmp);

            tmp = new JSONObject();
            JSONObject params = config.getJSONObject("params");
            if(params.length()>0) {
                for (Iterator<String> iter = params.keys (); iter.hasNext(); ) {
                    String dynamicKey = iter.next();
                    JSONObject val = params.getJSONObject(dynamicKey);

                    // Params flagged "game" always start as JSON null, whatever their type or
                    // defvalue.
                    if (val.getBoolean("game")){
                        tmp.put(dynamicKey,JSONObject.NULL);
                    } else {
                        if (val.has("defvalue")) {
                            // A defvalue is stored with the type's JSON kind: string for text,
                            // double for value, int for time and list. A slot param or an unknown
                            // type that has a defvalue gets no entry at all.
                            switch (val.getString("type")) {
                                case "text":
                                    tmp.put(dynamicKey, val.getString("defvalue"));
                                    break;
                                case "value":
                                    tmp.put(dynamicKey, val.getDouble("defvalue"));
                                    break;
                                case "time":
                                case "list":
                                    tmp.put(dynamicKey, val.getInt("defvalue"));
                                    break;
                            }
                        }else {
                            // A slot param without defvalue gets one 0 per slot; for example slot
                            // 3 gives [0,0,0].
                            if (val.getString("type").equals("slot")) {
                                int slot = val.getInt("slot");
                                JSONArray result = new JSONArray();
                                for (int i = 0;i < slot; i++) {
                                    result.put(0);
                                }
                                tmp.put(dynamicKey,result);
                            } else {
                                tmp.put(dynamicKey,JSONObject.NULL);
                            }
                        }
                    }
                }
            }

            value.put("params",tmp);

        } catch (JSONException e) {
            Log.e(LOG_TAG, "setInitialState " + e.toString());
        }
    }

    /**
     * Handles names of the form "section.key"; a name that does not split into exactly two parts
     * returns change=false with an empty rules list. Only JSONException is caught, so a
     * non-numeric val for the integer sections propagates to the caller.
     */
    public JSONObject change(String name, String val, Integer actionType, JSONObject sender){
        JSONObject result = new JSONObject();
        try {
            result = new JSONObject()
                    .put("change",false)
                    .put("rules",new JSONArray());
            String[] arr = name.split("\\.");
            if (arr.length == 2) {
                switch (arr[0]) {
                    case "params":
                        // val is a bracketed "value,slot" pair; the value itself may contain commas
                        String[] tmp = val.substring(1, val.length() - 1).split("\\,");
                        // Example: val "[a,b,c,2]" splits into a, b, c, 2. cnt is 3, the loop
                        // rebuilds tmp[0] as "a,b,c" and tmp[1] becomes "2". For "[5,1]" the two
                        // parts are used as they are.
                        if (tmp.length > 2) {
                            int cnt = tmp.length - 1;
                            for (int i = 1; i < cnt; i++) {
                                tmp[0] = tmp[0] + "," + tmp[i];
                            }
                            tmp[1] = tmp[cnt];
                        }
                        result = changeParam(arr[1],tmp[0],actionType,Integer.parseInt(tmp[1]),sender);
                        break;
                    case "status":
                        // Status, quests and eqs all read val as an integer, with actionType
                        // choosing how it is applied.
                        result = changeStatus(arr[1],Integer.parseInt(val),actionType,sender);
                        break;
                    case "quests":
                        result = changeQuests(arr[1],Integer.parseInt(val),actionType,sender);
                        break;
                    case "eqs":
                        result = changeEqs(arr[1],Integer.parseInt(val),actionType,sender);
                        break;
                    case "events":
                        // For events, uniq and chat the key after the dot is ignored and only val
                        // and actionType count.
                        result = changeEvents(val,actionType);
                        break;
                    case "uniq":
                        result = changeUniq(val,actionType);
                        break;
                    case "chat":
                        result = changeChat(new JSONObject(val),actionType);
                        break;
                }
            }
            // Persistence happens here and only when the handler set the flag. A handler that hit
            // a JSON error or returned early leaves the flag false.
            if(result.getBoolean("change")){
                Log.d(LOG_TAG, "paramsUpdate:" + arr[0]+"="+result.toString());
                db.paramsUpdate(value);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "change. Error parsing " + e.toString());
        }
        return result;
    }

    /**
     * Sets a param of the type named in config and returns change, rules and, when something
     * changed, the log notification. An id not in config.params returns change=false.
     */
    private JSONObject changeParam(String id,String newParamValue,Integer actionType,Integer slot,JSONObject sender) {
        JSONObject result = new JSONObject();
        try {
            result = new JSONObject()
                    .put("change",false)
                    .put("rules",new JSONArray());
            JSONObject params = config.getJSONObject("params");
            if(params.has(id)) {
                JSONObject param = params.getJSONObject(id);
                JSONObject paramsValue = value.getJSONObject("params");
                // The string "null" stands for "no stored entry" in all the type checks below.
                String curValueString = "null";
                if (value.getJSONObject("params").has(id)) {
                    curValueString = value.getJSONObject("params").getString(id);
                }
                switch (param.getString("type")) {
                    case "slot":
                        int slotNum;
                        // For a multi-slot param, slot 0 means "first empty slot" (searchSlot for
                        // 0), and any other number is a 1-based position. A single-slot param
                        // always uses index 0.
                        if (param.getInt("slot") > 1) {
                            if (slot == 0) {
                                // searchSlot returns -1 when no slot is empty, and that -1 skips
                                // the whole change below.
                                slotNum = searchSlot(id, 0);
                            } else {
                                slotNum = slot - 1;
                            }
                        } else {
                            slotNum = 0;
                        }
                        JSONArray curValueArr = new JSONArray();
                        // A missing array is treated as all zeros with one entry per configured
                        // slot.
                        if (curValueString.equals("null")) {
                            for (int i=0;i<param.getInt("slot");i++) {
                                curValueArr.put(0);
                            }
                        } else {
                            curValueArr = CobaHelper.copyValue(paramsValue.getJSONArray(id));
                        }
                        Log.d(LOG_TAG, "slot:" + curValueArr.toString());

                        int NewParamValueSlot;
                        if (slotNum > -1) {
                            NewParamValueSlot = Integer.parseInt(newParamValue);
                            // A positive eq id is accepted only while fewer copies of it are
                            // equipped than are owned. Example: owned 2, already active 2, so it
                            // becomes -1 and nothing changes. Zero or a negative value empties the
                            // slot.
                            if (NewParamValueSlot > 0) {
                                if (getActiveEqs(String.valueOf(NewParamValueSlot)) >= getCntEqs(String.valueOf(NewParamValueSlot))) {
                                    NewParamValueSlot = -1;
                                }
                            } else {
                                NewParamValueSlot = 0;
                            }

                            if (NewParamValueSlot > -1) {
                                // The slot is rewritten when its content differs, or always when
                                // the param had no stored array yet.
                                if (curValueArr.getInt(slotNum) != NewParamValueSlot || curValueString.equals("null")) {
                                    // When the slot held an eq, its activate rules are queued with
                                    // plus 0 and its deactivate rules with plus 1. The string
                                    // "false" in either field means there are no rules.
                                    if (curValueArr.getInt(slotNum) > 0) {
                                        JSONObject eqConfigSlot = config.getJSONObject("eqs").getJSONObject(String.valueOf(curValueArr.getInt(slotNum)));

                                        if (!eqConfigSlot.getString("activate").equals("false") &&
                                                eqConfigSlot.getJSONObject("activate").has("rules") &&
                                                eqConfigSlot.getJSONObject("activate").getJSONArray("rules").length() > 0) {
                                            result.put("rules", CobaHelper.mergeArray(CobaHelper.copyValue(result.getJSONArray("rules")), putRules(eqConfigSlot.getJSONObject("activate").getJSONArray("rules"), 0)));
                                        }

                                        if (!eqConfigSlot.getString("deactivate").equals("false") &&
                                                eqConfigSlot.getJSONObject("deactivate").has("rules") &&
                                                eqConfigSlot.getJSONObject("deactivate").getJSONArray("rules").length() > 0) {
                                            result.put("rules", CobaHelper.mergeArray(CobaHelper.copyValue(result.getJSONArray("rules")), putRules(eqConfigSlot.getJSONObject("deactivate").getJSONArray("rules"), 1)));
                                        }

                                    }
                                    // The new eq's activate rules are added with plus 1 only when
                                    // that eq's config names this param as its slot. The eq is
                                    // placed in the slot either way.
                                    if (NewParamValueSlot > 0) {
                                        JSONObject eqConfigSlot = config.getJSONObject("eqs").getJSONObject(newParamValue);

                                        if (eqConfigSlot.getString("slot").equals(id)) {
                                            if (!eqConfigSlot.getString("activate").equals("false") &&
                                                    eqConfigSlot.getJSONObject("activate").has("rules") &&
                                                    eqConfigSlot.getJSONObject("activate").getJSONArray("rules").length() > 0) {
                                                result.put("rules", CobaHelper.mergeArray(CobaHelper.copyValue(result.getJSONArray("rules")), putRules(eqConfigSlot.getJSONObject("activate").getJSONArray("rules"), 1)));
                                            }
                                        }
                                    }

                                    // The log entry is written before value is updated, and its
                                    // return value becomes the notification.
                                    result.put("notification",db.logsAdd("params",id,String.valueOf(NewParamValueSlot),actionType,sender));

                                    // The edited copy of the array is stored back into params and
                                    // params back into value.
                                    curValueArr.put(slotNum, NewParamValueSlot);
                                    paramsValue.put(id, curValueArr);
                                    value.put("params", paramsValue);
                                    result.put("change",true);
                                }
                            }
                        }
                        break;
                    case "text":
                        // A missing text value counts as the empty string, so setting "" on a
                        // missing param reports no change.
                        if (curValueString.equals("null")) {
                            curValueString = "";
                        }
                        if (!curValueString.equals(newParamValue)) {
                            result.put("notification",db.logsAdd("params",id,newParamValue,actionType,sender));
                            paramsValue.put(id, newParamValue);
                            value.put("params", paramsValue);
                            result.put("change",true);
                        }
                        break;
                    case "value":
                        double curValue_value;
                        // A missing value falls back to defvalue; with no defvalue getDouble
                        // throws, and the error is logged with change=false.
                        if (!curValueString.equals("null")) {
                            curValue_value = value.getJSONObject("params").getDouble(id);
                        } else {
                            curValue_value = param.getDouble("defvalue");
                        }
                        double newValue_value = Double.parseDouble(newParamValue);
                        double NewParamValueDouble = newValue_value;
                        // actionType 1 adds, 2 subtracts, 3 multiplies and 4 divides the current
                        // value by the given one. Any other type, including 0, sets the value
                        // directly.
                        switch (actionType) {
                            case 1:
                                newValue_value = curValue_value + NewParamValueDouble;
                                break;
                            case 2:
                                newValue_value = curValue_value - NewParamValueDouble;
                                break;
                            case 3:
                                newValue_value = curValue_value * NewParamValueDouble;
                                break;
                            case 4:
                                // Division by zero returns at once with change=false, and the
                                // current value is kept.
                                if (NewParamValueDouble != 0) {
                                    newValue_value = curValue_value / NewParamValueDouble;
                                } else {
                                    result.put("change", false);
                                    return result;
                                }
                                break;
                        }
                        // The result is clamped or rounded before comparison. Example: minvalue
                        // "0" with a current 5 and subtract 8 gives -3, which is stored as 0.0.
                        double newValue_value1 = normalizeParam(param, newValue_value);
                        // A missing entry is always written even if the value equals the default,
                        // so the param then exists in value.
                        if (curValueString.equals("null") || curValue_value != newValue_value1) {
                            result.put("notification",db.logsAdd("params",id,String.valueOf(newValue_value1),actionType,sender));
                            paramsValue.put(id, newValue_value1);
                            value.put("params", paramsValue);
                            result.put("change",true);
                        }
                        break;
                    case "list":
                    case "time":
                        // A missing list or time value counts as 0, so unlike the "value" case a
                        // missing param whose new value is 0 gets no entry.
                        int curValue_list = 0;
                        if (!curValueString.equals("null")) {
                            curValue_list = value.getJSONObject("params").getInt(id);
                        }
                        int newValue_list = Integer.parseInt(newParamValue);
                        int NewParamValueInt = newValue_list;
                        switch (actionType) {
                            case 1:
                                newValue_list = curValue_list + NewParamValueInt;
                                break;
                            case 2:
                                newValue_list = curValue_list - NewParamValueInt;
                                break;
                            case 3:
                                newValue_list = curValue_list * NewParamValueInt;
                                break;
                            case 4:
                                if (NewParamValueInt != 0) {
                                    // Integer division truncates; for example 7 divided by 2 gives
                                    // 3.
                                    newValue_list = curValue_list / NewParamValueInt;
                                } else {
                                    result.put("change", false);
                                    return result;
                                }
                                break;
                        }
                        // List values not among the configured ids fall back to defvalue, and time
                        // values are floored at 0.
                        int newValue_list1 = normalizeParam(param, newValue_list);
                        if (curValue_list != newValue_list1) {
                            result.put("notification",db.logsAdd("params",id,String.valueOf(newValue_list1),actionType,sender));
                            paramsValue.put(id, newValue_list1);
                            value.put("params", paramsValue);
                            result.put("change",true);
                        }
                        break;
                }
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "changeParam. Error parsing " + e.toString());
        }
        return result;
    }

    /**
     * Returns the 0-based index of the first entry in the slotId array equal to eqId, or -1. A
     * missing array is logged and also gives -1.
     */
    public Integer searchSlot(String slotId,Integer eqId) {
        int result = -1;
        try {
            JSONArray arr = value.getJSONObject("params").getJSONArray(slotId);
            if(arr.length() > 0) {
                for (int i=0;i<arr.length();i++) {
                    if (arr.getInt(i) == eqId) {
                        return i;
                    }
                }
            }
        } catch (JSONException e){
         Log.e(LOG_TAG, "searchSlot. Error parsing " + e.toString());
        }
        return result;
    }

    /**
     * Counts how many entries in the eq's slot param currently hold eqId, comparing as strings. An
     * unknown eq gives 0.
     */
    public Integer getActiveEqs(String eqId) throws JSONException{
        int result = 0;
        JSONObject eq = config.getJSONObject("eqs");
        if (eq.has(eqId)) {
            eq = eq.getJSONObject(eqId);
            // The eq's "slot" must read as a positive integer; the same value is then used as the
            // param key. A missing slot param array throws to the caller.
            if(eq.getInt("slot")>0) {
                JSONArray paramValue = CobaHelper.copyValue(value.getJSONObject("params").getJSONArray(eq.getString("slot")));
                if (paramValue.length() > 0) {
                    for (int i = 0; i < paramValue.length(); i++) {
                        if (paramValue.getString(i).equals(eqId)) {
                            result++;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Owned count of the eq from value.eqs, or 0 when it has no entry (changeEqs removes entries
     * that reach 0).
     */
    public Integer getCntEqs(String eqId) throws JSONException{
        int result = 0;
        JSONObject eqsValue = CobaHelper.copyValue(value.getJSONObject("eqs"));
        if (eqsValue.has(eqId)) {
            return eqsValue.getInt(eqId);
        }
        return result;
    }

    /**
     * Integer normalisation: a list value must equal the "id" of one of the configured values or
     * it becomes defvalue, and time is floored at 0. Other types pass through.
     */
    private Integer normalizeParam(JSONObject param, Integer newValue) {
        try {
            switch (param.getString("type")) {
                case "list":
                    JSONArray values = param.getJSONArray("values");
                    int ind = CobaHelper.indexOf(values,"id",String.valueOf(newValue));
                    if (ind == -1) {
                        newValue = param.getInt("defvalue");
                    }
                    break;
                case "time":
                    if (newValue < 0) {
                        newValue = 0;
                    }
                    break;
            }
        } catch (JSONException e){
            Log.e(LOG_TAG, "normalizeParam_Integer. Error parsing " + e.toString());
        }
        return newValue;
    }

    /**
     * Clamps to minvalue, then maxvalue, each skipped when missing or empty. A clamped bound is
     * returned at once without rounding. Otherwise a non-empty "size" formats the value through
     * CobaHelper.toFixed with that many decimals and parses it back.
     */
    private Double normalizeParam(JSONObject param, Double newValue) {
        try {
            if (param.has("minvalue") && param.getString("minvalue").length() > 0) {
                if (newValue < param.getDouble("minvalue")) {
                    return param.getDouble("minvalue");
                }
            }
            if (param.has("maxvalue") && param.getString("maxvalue").length() > 0) {
                if (newValue > param.getDouble("maxvalue")) {
                    return param.getDouble("maxvalue");
                }
            }
            if (param.has("size") && param.getString("size").length() > 0) {
                return Double.parseDouble(CobaHelper.toFixed(newValue, param.getInt("size")));
            }
        } catch (JSONException e){
            Log.e(LOG_TAG, "normalizeParam_Double. Error parsing " + e.toString());
        }
        return newValue;
    }

    /**
     * Changes one of the four status fields. time supports add (1) and subtract (2), and every
     * other actionType sets it directly. scaner, role and id are always set directly.
     */
    private JSONObject changeStatus(String id,Integer newValue,Integer actionType,JSONObject sender) {
        JSONObject result = new JSONObject();
        try {
            result = new JSONObject()
                    .put("change",false)
                    .put("rules",new JSONArray());
            JSONObject statusValue = value.getJSONObject("status");
            // A status field missing from value throws, which is logged and gives change=false.
            int curValue = value.getJSONObject("status").getInt(id);
            int newResult = newValue;

            switch (id) {
                case "time":
                    switch (actionType) {
                        case 1:
                            newResult = curValue + newValue;
                            break;
                        case 2:
                            newResult = curValue - newValue;
                            break;
                    }
                    break;
                case "scaner":
                case "role":
                case "id":
                    break;
                // Any other status key is rejected without change.
                default:
                    result.put("change",false);
                    return result;
            }

            int newResult1 = normalizeStatus(id, newResult);

            if (curValue != newResult1) {
                // When the status id changes to a positive value, the raw newValue must be a key
                // in config.status, or the method returns with no change. This holds even when
                // normalizeStatus had mapped the value to the default status.
                if(id.equals("id") && newResult1>0) {
                    if(config.getJSONObject("status").has(String.valueOf(newValue))) {
                        JSONObject statusConfig = config.getJSONObject("status").getJSONObject(String.valueOf(newValue));
                        if (statusConfig.getJSONObject("rules").has("change") && statusConfig.getJSONObject("rules").getJSONArray("change").length() > 0) {
                            // The status's "change" rules go out with plus 1 through the
                            // one-argument putRules.
                            result.put("rules",putRules(statusConfig.getJSONObject("rules").getJSONArray("change")));
                        }
                    }else {
                        return result;
                    }
                }
                result.put("notification",db.logsAdd("status",id,String.valueOf(newResult1),actionType,sender));
                statusValue.put(id, newResult1);
                value.put("status", statusValue);
                result.put("change",true);
            }

        } catch (JSONException e) {
            Log.e(LOG_TAG, "changeStatus. Error parsing " + e.toString());
        }
        return result;
    }

    /**
     * Keeps status values within config. Negative values become 0. A scaner must be a key in
     * config.scaner, and a role above 1 must be a key in config.roles, so roles 0 and 1 always
     * pass.
     */
    private Integer normalizeStatus(String type,int newValue) {
        try {
            switch (type) {
                case "time":
                    if (newValue < 0) {
                        newValue = 0;
                    }
                    break;
                case "scaner":
                    if (newValue < 0) {
                        return 0;
                    }
                    if (!config.getJSONObject("scaner").has(String.valueOf(newValue))) {
                        newValue = 0;
                    }
                    break;
                case "role":
                    if (newValue < 0) {
                        newValue = 0;
                    }
                    if (newValue > 1) {
                        if (!config.getJSONObject("roles").has(String.valueOf(newValue))) {
                            newValue = 0;
                        }
                    }
                    break;
                case "id":
                    if (newValue < 0) {
                        newValue = 0;
                    }
                    JSONObject status = config.getJSONObject("status");
                    if (status.length() > 0) {
                        // An id not found in config.status is replaced by the "id" field of the
                        // first entry flagged def. With no def entry the value stays as given, and
                        // an empty status config forces 0.
                        if (!status.has(String.valueOf(newValue))) {

                            for (Iterator<String> iter = status.keys(); iter.hasNext(); ) {
                                String dynamicKey = iter.next();
                                if (status.getJSONObject(dynamicKey).getBoolean("def")) {
                                    return status.getJSONObject(dynamicKey).getInt("id");
                                }
                            }
                        }
                    } else {
                        newValue = 0;
                    }
                    break;
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "normalizeStatus. Error parsing " + e.toString());
        }
        return newValue;
    }

    /**
     * Writes a log entry directly and drops the helper's return value.
     */
    public void logsAdd(String paramName, String paramId, String value, int actionType, JSONObject sender){
        db.logsAdd(paramName,paramId,value,actionType,sender);
    }

    /**
     * Tracks quests listed in config.quests, keyed by quest id. actionType 0 adds a quest, 1
     * changes its status and 2 removes it. Any other type, or an unknown quest id, gives no
     * change.
     */
    private JSONObject changeQuests(String id,Integer status,Integer actionType,JSONObject sender) {
        JSONObject result = new JSONObject();
        try {
            result = new JSONObject()
                    .put("change",false)
                    .put("rules",new JSONArray());
            JSONObject quests = config.getJSONObject("quests");
            if(quests.has(id)) {
                JSONObject quest = quests.getJSONObject(id);
                JSONObject questsValue = CobaHelper.copyValue(value.getJSONObject("quests"));
                JSONObject curValue = new JSONObject();
                if (questsValue.has(id)) {
                    curValue = questsValue.getJSONObject(id);
                }
                JSONArray rowVal = new JSONArray();
                switch (actionType) {
                    case 0:
                        if (curValue.length() == 0) {
                            // The log entry is added before the quest's status rules are read, so
                            // a missing status config throws after the log entry already exists.
                            result.put("notification",db.logsAdd("quests",id,String.valueOf(status),actionType,sender));

                            // id and status are placed unquoted into JSON text, so id must be
                            // numeric text for this to parse.
                            questsValue.put(id, new JSONObject("{\"addDate\":" + CobaHelper.getCurSecond() + ",\"id\":" + id + ",\"status\":" + status + "}"));
                            rowVal = quest.getJSONObject("status").getJSONObject(String.valueOf(status)).getJSONArray("rules");
                            result.put("rules",putRules(rowVal));
                            result.put("change",true);
                            value.put("quests", questsValue);
                        }else {
                            result.put("change",false);
                        }
                        break;
                    case 1:
                        // A status update needs an existing quest whose status differs; the new
                        // status's rules are returned with plus 1.
                        if (curValue.length()>0 && curValue.getInt("status") != status) {
                            result.put("notification",db.logsAdd("quests",id,String.valueOf(status),actionType,sender));

                            curValue.put("status",status);
                            questsValue.put(id, curValue);
                            rowVal = quest.getJSONObject("status").getJSONObject(String.valueOf(status)).getJSONArray("rules");
                            result.put("rules",putRules(rowVal));
                            result.put("change",true);
                            value.put("quests", questsValue);
                        }else {
                            result.put("change",false);
                        }
                        break;
                    case 2:
                        // Removal returns no rules and logs the value 0.
                        if (curValue.length() > 0) {
                            result.put("notification",db.logsAdd("quests",id,String.valueOf(0),actionType,sender));

                            questsValue.remove(id);
                            result.put("change",true);
                            value.put("quests", questsValue);
                        }else {
                            result.put("change",false);
                        }
                        break;
                }
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "changeQuests. Error parsing " + e.toString());
        }
        return result;
    }

    /**
     * Sets owned counts for eqs. An id of "0" applies the operation to every configured eq, and
     * other ids match the eq's "id" field rather than its config key.
     */
    private JSONObject changeEqs(String id,Integer cnt,Integer actionType,JSONObject sender) {
        JSONObject result = new JSONObject();
        try {
            result = new JSONObject()
                    .put("change",false)
                    .put("rules",new JSONArray());
            JSONObject eqs = config.getJSONObject("eqs");
            boolean toUpdate = false;
            JSONObject eqsValue = CobaHelper.copyValue(value.getJSONObject("eqs"));
            if (eqs.length() > 0) {
                for (Iterator<String> iter = eqs.keys(); iter.hasNext(); ) {
                    String dynamicKey = iter.next();
                    JSONObject eq = eqs.getJSONObject(dynamicKey);
                    String eqId = eq.getString("id");
                    if (eqId.equals(id) || id.equals("0")) {

                        int curValue = 0;
                        if(eqsValue.has(eqId)) {
                            curValue = eqsValue.getInt(eqId);
                        }
                        int newValue = cnt;

                        switch (actionType) {
                            case 1:
                                newValue = curValue + cnt;
                                break;
                            case 2:
                                newValue = curValue - cnt;
                                break;
                            case 3:
                                newValue = curValue * cnt;
                                break;
                            case 4:
                                // Unlike params, dividing eqs by zero sets the count to 0 instead
                                // of rejecting the change.
                                if (cnt != 0) {
                                    newValue = curValue / cnt;
                                } else {
                                    newValue = 0;
                                }
                                break;
                        }

                        // Counts never go below 0; a result of 0 removes the eq's entry further
                        // down.
                        if(newValue <= 0){
                            newValue = 0;
                        }

                        if (newValue != curValue) {
                            int activeEgs = getActiveEqs(eqId);
                            // When more copies are equipped than are now owned, the surplus is
                            // unequipped one at a time. Each pass finds the slot holding the eq,
                            // converts it to 1-based and sets it to 0 through changeParam,
                            // collecting that call's rules. Example: 2 equipped and a new count of
                            // 1 unequips 1.
                            if (activeEgs > newValue){
                                activeEgs = activeEgs - newValue;
                                for (int i=0;i<activeEgs;i++) {
                                    JSONObject tmp = changeParam(eq.getString("slot"),"0",0,searchSlot(eq.getString("slot"),eq.getInt("id"))+1,sender);
                                    if(tmp.getJSONArray("rules").length()>0) {
                                        result.put("rules",CobaHelper.mergeArray(CobaHelper.copyValue(result.getJSONArray("rules")),tmp.getJSONArray("rules")));
                                    }
                                }
                            }

                            toUpdate = true;
                            result.put("notification",db.logsAdd("eqs",eqId,String.valueOf(newValue),actionType,sender));

                            if (newValue==0) {
                                eqsValue.remove(eqId);
                            }else {
                                eqsValue.put(eqId, newValue);
                            }
                        }
                    }
                }
                // eqs is written back once after all matching eqs are processed. The slot edits
                // above were already made in value.params by changeParam.
                if (toUpdate) {
                    value.put("eqs", eqsValue);
                    result.put("change",true);
                }
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "changeEqs. Error parsing " + e.toString());
        }
        return result;
    }

    /**
     * Defaults give plus 1 and an empty sender object.
     */
    private JSONArray putRules(JSONArray rules) {
        return putRules(rules, 1, new JSONObject());
    }

    private JSONArray putRules(JSONArray rules,int plus) {
        return putRules(rules, plus, new JSONObject());
    }

    /**
     * Wraps each rule string as {value, plus, sender}, keeping the input order.
     */
    private JSONArray putRules(JSONArray rules,int plus,JSONObject sender) {
        JSONArray result = new JSONArray();
        try {
            if(rules.length()>0) {
                for (int i = 0; i < rules.length(); i++) {
                    JSONObject row = new JSONObject();
                    row.put("value", rules.getString(i));
                    row.put("plus", plus);
                    row.put("sender",sender);
                    result.put(i,row);
                }
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "putRules. Error parsing " + e.toString());
        }
        return result;
    }

    /**
     * actionType 0 replaces the whole events array with val parsed as a JSON array. actionType 1
     * appends val as one event object only if no event with its code exists yet.
     */
    private JSONObject changeEvents(String val,Integer actionType) {
        JSONObject result = new JSONObject();
        try {
            result = new JSONObject()
                    .put("change",false)
                    .put("rules",new JSONArray());
            switch (actionType) {
                case 0:
                    value.put("events", new JSONArray(val));
                    result.put("change",true);
                    break;
                case 1:
                    JSONObject tmp = new JSONObject(val);
                    if (checkEvents(tmp.getString("code"), 0L)) {
                        JSONArray events = CobaHelper.copyValue(value.getJSONArray("events"));
                        events.put(tmp);
                        value.put("events", events);
                        result.put("change",true);
                    }
                    break;
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "changeEvents. Error parsing " + e.toString());
        }
        return result;
    }

    /**
     * Returns true when no stored event has the code, and also when a JSON error occurs. It
     * returns false on the first match.
     */
    public Boolean checkEvents(String code,Long autoUpdate) {
        try {
            JSONArray events = CobaHelper.copyValue(value.getJSONArray("events"));
            if (events.length() > 0) {
                for (int i = 0; i < events.length(); i++) {
                    if (events.getJSONObject(i).getString("code").equals(code)) {
                        // With a positive autoUpdate, the matching event's endDate is set on a
                        // copy, and the whole array is saved through change("events.0") with
                        // actionType 0, which also persists it.
                        if (autoUpdate > 0) {
                            events.getJSONObject(i).put("endDate",autoUpdate);
                            change("events.0",events.toString() ,0,new JSONObject().put("logs",0).put("notification",0));
                        }
                        return false;
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "checkEvents)" + e.toString());
        }
        return true;
    }

    /**
     * Only actionType 1 does anything: val is appended without any check for duplicates.
     */
    private JSONObject changeUniq(String val,Integer actionType) {
        JSONObject result = new JSONObject();
        try {
            result = new JSONObject()
                    .put("change",false)
                    .put("rules",new JSONArray());
            if (actionType == 1) {
                JSONArray uniq = CobaHelper.copyValue(value.getJSONArray("uniq"));
                uniq.put(val);
                value.put("uniq", uniq);
                result.put("change",true);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "changeUniq. Error parsing " + e.toString());
        }
        return result;
    }

    /**
     * Only actionType 0 applies. The chat object is replaced when the new max is larger or the
     * "new" flag differs. Example: stored {max:5,new:false} with val {max:3,new:true} is replaced,
     * so max drops to 3.
     */
    private JSONObject changeChat(JSONObject val,Integer actionType) {
        JSONObject result = new JSONObject();
        try {
            result = new JSONObject()
                    .put("change",false)
                    .put("rules",new JSONArray());
            if (actionType == 0) {
                if (val.getInt("max") > value.getJSONObject("chat").getInt("max") ||
                    val.getBoolean("new") != value.getJSONObject("chat").getBoolean("new")){
                    value.put("chat", val);
                    result.put("change",true);
                }
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "changeChat. Error parsing " + e.toString());
        }
        return result;
    }

    public JSONArray getLogsList(int from,int count,String orderType) {
        return db.getLogsList(from,count,orderType);
    }

    /**
     * Shared game state that every handler edits in place. It is public, so outside code can read
     * or replace it.
     */
    public JSONObject value = new JSONObject();
    /**
     * Game definitions taken from the loaded game. Handlers look up params, status, quests, eqs,
     * scaner and roles here.
     */
    private JSONObject config = new JSONObject();
    private int userId = 0;


    public static final String LOG_TAG = "TeleportParams";

    /**
     * Source and sink for all loading, saving and logging.
     */
    private gamesDbHelper db;
}
