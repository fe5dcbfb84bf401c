/*
 * Keeps per-user game data in a SQLite database whose file name is "teleportDB" plus the user id,
 * with one table of JSON text columns keyed by gameId and one table of log entries. gameInit
 * stores the current game id in a field and returns that game's saved state as one JSON object.
 * paramsUpdate, logsAdd and getLogsList read that field, so they act on whichever game was last
 * selected; gameDeinit sets it back to 0. gameUpdateConfig, gameGetConfig and gameDelete take the
 * game id as an argument instead and ignore the field. logsAdd runs each entry through parseSender
 * twice, once to decide whether to store it and once to decide whether to return it for
 * notification.
 */
package ru.dorsaren.games;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As a SQLiteOpenHelper subclass, the database is opened on the first getReadableDatabase or
 * getWritableDatabase call, and onCreate runs only when the file does not yet exist.
 */
public class gamesDbHelper extends SQLiteOpenHelper {

    /**
     * Both names are concatenated straight into the SQL of onCreate and test and into the table
     * arguments of every query, so renaming one needs the matching text in test changed too.
     */
    private final String
            tableNameParams = "TeleportConfig",
            tableNameLogs = "TeleportLog";

    private static final String DATABASE_NAME = "teleportDB";
    /**
     * onUpgrade only logs, so raising this number would not change the schema of an existing file.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Current game selected by gameInit; 0 means none. paramsUpdate does nothing while it is not
     * positive, logsAdd writes it into every log row and getLogsList filters on it.
     */
    private int gameId = 0;
    int userId = 0;

    public static final String LOG_TAG = "gamesDbHelper";

    public gamesDbHelper(Context context, int uid) {
        // Example: uid 7 opens "teleportDB7", so each user id gets a separate file with its own
        // two tables.
        super(context, DATABASE_NAME + String.valueOf(uid), null, DATABASE_VERSION);
        this.userId = uid;
        Log.d(LOG_TAG, "--- init database ---" + DATABASE_NAME + String.valueOf(uid));
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        Log.d(LOG_TAG, "--- onOpen database ---");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // gameId is not declared unique in either table; one config row per game depends on
        // gameUpdateConfig and paramsUpdate checking for an existing row before they insert.
        Log.d(LOG_TAG, "--- onCreate database ---");
        // create block of games
        db.execSQL(
                "create table " + this.tableNameParams + " ("
                        + "id integer primary key autoincrement,"
                        + "config text,"
                        + "params text,"
                        + "eqs text,"
                        + "quests text,"
                        + "status text,"
                        + "uniq text,"
                        + "events text,"
                        + "chat text,"
                        + "gameId INTEGER"
                        + ");"
        );
        // create block of logs
        db.execSQL(
                "create table " + this.tableNameLogs + " ("
                        + "id integer primary key autoincrement,"
                        + "params text,"
                        + "paramId text,"
                        + "value text,"
                        + "type INTEGER,"
                        + "addDate INTEGER,"
                        + "gameId INTEGER"
                        + ");"
        );
        Log.d(LOG_TAG, "--- end onCreate database ---");
    }

    /**
     * Tables are left as they are when the version rises, because this method makes no schema
     * changes.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(LOG_TAG, "--- upgrade database start ---");
        Log.d(LOG_TAG, "--- upgrade database end ---");
    }

    // удаление игры
    public void gameDelete(int gameId) {
        // Ids of 0 or below do nothing. Log rows go first, whether or not a config row exists; the
        // config row is then deleted by its primary key only when exactly one row matches, so with
        // two rows for one game both stay. Any exception is logged and swallowed.
        if (gameId > 0) {
            Cursor c = null;
            try {
                SQLiteDatabase db = this.getWritableDatabase();
                // The id is put into the WHERE text here, whereas the query below binds it as an
                // argument.
                db.delete(this.tableNameLogs, "gameId=" + String.valueOf(gameId), null);
                String selection = "gameId=?";
                String[] selectionArgs = new String[]{Integer.toString(gameId)};
                // запрашиваем запись игры
                c = db.query(this.tableNameParams, null, selection, selectionArgs, null, null, null);
                if (null != c) {
                    // если нашли, то получаем длину для проверки
                    if (c.getCount() == 1) {
                        // получаем значения
                        if (c.moveToFirst()) {
                            // Deleting by the row's own id rather than by gameId removes just the
                            // single row that was found.
                            db.delete(this.tableNameParams, "id=" + c.getString(c.getColumnIndexOrThrow("id")), null);
                        }
                    } else {
                        Log.d(LOG_TAG, "params not load");
                    }
                } else {
                    Log.d(LOG_TAG, "params not load2");
                }

            } catch (Exception ex) {
                Log.e(LOG_TAG, "gameDelete", ex);
            } finally {
                if (null != c && !c.isClosed()) {
                    c.close();
                }
            }
        }
    }

    // обновление конфигурации
    public void gameUpdateConfig(int gameId, String config) {
        // Upsert of one game's config. Unlike most methods here it has no catch, so database
        // errors reach the caller; the finally block only closes the cursor.
        Cursor c = null;
        // открываем
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String selection = "gameId=? ";
            String[] selectionArgs = new String[]{Integer.toString(gameId)};
            // запрашиваем запись игры
            c = db.query(this.tableNameParams, null, selection, selectionArgs, null, null, null);
            // если записи нет - добавляем, иначе обновляем
            ContentValues cv = new ContentValues();
            // No row yet for this game, so a complete row is created; otherwise only the config
            // column changes.
            if (c.getCount() == 0) {
                Log.d(LOG_TAG, "insert ");
                cv.put("config", config);
                cv.put("gameId", gameId);
                // Placeholders match the types gameInit parses: objects for params, eqs, quests,
                // status and chat, arrays for uniq and events, so a new game loads as empty state.
                cv.put("params", "{}");
                cv.put("eqs", "{}");
                cv.put("quests", "{}");
                cv.put("status", "{}");
                cv.put("uniq", "[]");
                cv.put("events", "[]");
                cv.put("chat", "{}");
                long rowID = db.insert(this.tableNameParams, null, cv);
                Log.d(LOG_TAG, "id = " + rowID);
            } else {
                Log.d(LOG_TAG, "update ");
                cv.put("config", config);
                // Only config is in cv, so saved params, eqs and the other columns keep their
                // values, and every row with this gameId is updated.
                int updCount = db.update(this.tableNameParams, cv, "(gameId = ?)", new String[]{Integer.toString(gameId)});
                Log.d(LOG_TAG, "updated rows count = " + updCount);
            }
        } finally {
            if (null != c && !c.isClosed()) {
                c.close();
            }
        }
    }

    // список всех игр на устройстве
    public JSONArray gameGetConfig(int gameId) {
        // Returns an array of parsed config objects: one game when gameId is positive, every
        // stored game otherwise.
        final JSONArray result = new JSONArray();
        Cursor c = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            if (gameId > 0) {
                String selection = "gameId=?";
                String[] selectionArgs = new String[]{Integer.toString(gameId)};
                // запрашиваем конфигурацию игры
                c = db.query(this.tableNameParams, new String[]{"config"}, selection, selectionArgs, null, null, null);
            } else {
                // An empty selection string adds no WHERE clause, so 0 or a negative id reads the
                // config of every row.
                c = db.query(this.tableNameParams, new String[]{"config"}, "", new String[]{}, null, null, null);
            }
            // проверка на null
            if (null != c) {
                if (c.moveToFirst()) {
                    // перебираем
                    do {
                        // конвертируем перед добавлением
                        // A row made by paramsUpdate has no config and is skipped too.
                        if (c.isNull(c.getColumnIndexOrThrow("config"))) continue;
                        try {
                            // A config that is not valid JSON is logged and skipped, so the array
                            // can hold fewer entries than there are rows.
                            JSONObject config = new JSONObject(c.getString(c.getColumnIndexOrThrow("config")));
                            result.put(config);
                        } catch (JSONException e) {
                            Log.e(LOG_TAG, "gameGetConfig " + e.toString());
                        }
                    } while (c.moveToNext());
                }
            } else {
                Log.d(LOG_TAG, "gameGetConfig: cursor==null");
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "exception", ex);
        } finally {
            if (null != c && !c.isClosed()) {
                c.close();
            }
        }

        // When opening or querying fails, the exception is logged and the array built so far,
        // often empty, is returned.
        return result;
    }

    // деинициализация
    public void gameDeinit() {
        // With the field at 0, paramsUpdate returns at once, and logsAdd and getLogsList work with
        // gameId 0.
        this.gameId = 0;
    }

    // инициализация
    public JSONObject gameInit(int gameId, boolean withConfig) {
        // Returns the saved state of one game as keys config (optional), params, eqs, quests,
        // status, uniq, events, chat and gameId, or an empty object when nothing is loaded.
        final JSONObject result = new JSONObject();
        // The field is set before the lookup, so the game stays selected even when no row is
        // found; a later paramsUpdate then inserts that row.
        this.gameId = gameId;
        if (this.gameId > 0) {
            SQLiteDatabase db;
            Cursor c = null;
            try {
                db = this.getReadableDatabase();
                String selection = "gameId=?";
                String[] selectionArgs = new String[]{Integer.toString(gameId)};
                // запрашиваем запись игры
                c = db.query(this.tableNameParams, null, selection, selectionArgs, null, null, null);
                // проверка на null
                if (null != c) {
                    int rows = c.getCount();
                    // Data is read only when exactly one row matches; zero rows or duplicates
                    // leave the result empty.
                    if (rows == 1) {
                        // получаем значения
                        if (c.moveToFirst()) {
                            // получаем значения
                            try {
                                // A row made by paramsUpdate has no config, and is then loaded without one.
                                if (withConfig && !c.isNull(c.getColumnIndexOrThrow("config"))) {
                                    result.put("config", new JSONObject(c.getString(c.getColumnIndexOrThrow("config"))));
                                }
                                // Columns are parsed in order, and a JSONException stops at the
                                // failing column, so the caller gets the keys put before it and
                                // none after.
                                result.put("params", new JSONObject(c.getString(c.getColumnIndexOrThrow("params"))));
                                result.put("eqs", new JSONObject(c.getString(c.getColumnIndexOrThrow("eqs"))));
                                result.put("quests", new JSONObject(c.getString(c.getColumnIndexOrThrow("quests"))));
                                result.put("status", new JSONObject(c.getString(c.getColumnIndexOrThrow("status"))));
                                result.put("uniq", new JSONArray(c.getString(c.getColumnIndexOrThrow("uniq"))));
                                result.put("events", new JSONArray(c.getString(c.getColumnIndexOrThrow("events"))));
                                result.put("chat", new JSONObject(c.getString(c.getColumnIndexOrThrow("chat"))));
                                // Errors other than JSONException are not caught here and
                                // propagate; finally still closes the cursor.
                                result.put("gameId", c.getInt(c.getColumnIndexOrThrow("gameId")));
                            } catch (JSONException e) {
                                Log.e(LOG_TAG, "gameInit. Error parsing data " + e.toString());
                            }
                        }
                    } else {
                        Log.d(LOG_TAG, "params not load");
                    }
                } else {
                    Log.d(LOG_TAG, "params not load2");
                }
            } finally {
                if (null != c && !c.isClosed()) {
                    c.close();
                }
            }
        } else {
            Log.d(LOG_TAG, "params not load");
        }
        // An id of 0 or below returns an empty object and still clears the current selection
        // through the assignment above.
        return result;
    }

    // сохраняем параметры
    public void paramsUpdate(JSONObject data) {
        // Needs a positive id from an earlier gameInit. data must hold all seven keys with these
        // types, or nothing is written.
        if (this.gameId > 0) {
            SQLiteDatabase db;
            Cursor c = null;
            Log.d(LOG_TAG, "paramsUpdate");
            try {
                db = this.getWritableDatabase();
                String selection = "gameId=? ";
                String[] selectionArgs = new String[]{Integer.toString(this.gameId)};
                // запрашиваем запись игры
                c = db.query(this.tableNameParams, null, selection, selectionArgs, null, null, null);
                // если записи нет - добавляем, иначе обновляем
                ContentValues cv = new ContentValues();
                try {
                    // getJSONObject and getJSONArray throw JSONException when a key is missing or
                    // has the wrong type, and that happens before any insert or update, so a bad
                    // payload writes nothing.
                    cv.put("params", data.getJSONObject("params").toString());
                    cv.put("eqs", data.getJSONObject("eqs").toString());
                    cv.put("quests", data.getJSONObject("quests").toString());
                    cv.put("status", data.getJSONObject("status").toString());
                    cv.put("uniq", data.getJSONArray("uniq").toString());
                    cv.put("events", data.getJSONArray("events").toString());
                    cv.put("chat", data.getJSONObject("chat").toString());
                    // Insert carries gameId but no config; update writes all seven columns to
                    // every row of this game and leaves config as it is.
                    if (c.getCount() == 0) {
                        Log.d(LOG_TAG, "insert ");
                        cv.put("gameId", this.gameId);
                        long rowID = db.insert(this.tableNameParams, null, cv);
                        Log.d(LOG_TAG, "id = " + rowID);
                    } else {
                        Log.d(LOG_TAG, "update ");
                        int updCount = db.update(this.tableNameParams, cv, "(gameId = ?)", new String[]{Integer.toString(this.gameId)});
                        Log.d(LOG_TAG, "updated rows count = " + updCount);
                    }
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "paramsUpdate: " + e.toString());
                }

            } finally {
                if (null != c && !c.isClosed()) {
                    c.close();
                }
            }
        }
    }

    // добавление в лог
    public JSONObject logsAdd(String params, String paramId, String value, int type, JSONObject logsData) {
        // Returns an empty object unless the notification rule passes. Storing and notifying are
        // checked separately, each with its own divisor from logsData. Example: logsData
        // {"logs":1,"notification":10} with params "params" and value "30" stores a row and
        // returns it; value "35" stores a row but returns {}.
        JSONObject result = new JSONObject();

        try {
            // log parse
            if (
                    // есть отдельный настройки для логирования
                    logsData.has("logs")
                            // настройки позволяют логировать данные
                            && parseSender(params, paramId, value, logsData.getInt("logs"))
            ) {
                // A failed insert is logged here, so the notification check below still runs.
                SQLiteDatabase db;
                try {
                    // 1 - запрашиваем базу
                    db = this.getWritableDatabase();
                    // подготавливаем строку с аргуметами записываемыми
                    ContentValues cv = new ContentValues();
                    cv.put("params", params);
                    cv.put("paramId", paramId);
                    cv.put("value", value);
                    cv.put("type", type);
                    cv.put("addDate", CobaHelper.getCurSecondInt());
                    // Rows take the game chosen by gameInit, or 0 if none is selected.
                    cv.put("gameId", this.gameId);
                    // добавляем
                    db.insertOrThrow(this.tableNameLogs, null, cv);
                } catch (Exception ex) {
                    Log.e(LOG_TAG, "exception", ex);
                }
            }

            // log parse notifications
            if (logsData.has("notification")
                    && parseSender(params, paramId, value, logsData.getInt("notification"))
            ) {
                // параметр к которому привязана запись
                result.put("params", params);
                // ИД ствойства, при изменении которого возникла запись
                result.put("paramId", paramId);
                // значение
                result.put("value", value);
                // тип
                result.put("type", type);

            }
        } catch (JSONException | NumberFormatException e) {
            // getInt throws JSONException for a non-numeric setting, and parseSender can throw
            // NumberFormatException. Either one ends the method here, so a failure in the logs
            // check also skips the notification check.
            Log.e(LOG_TAG, "logsAdd: " + e.toString());
        }

        return result;
    }

    // парсим отправку
    private boolean parseSender(String params, String paramId, String value, int div) {
        // по умолчанию разрешено
        boolean result = true;
        // логируем каждое значение
        if (div == 1) {
            // A divisor of 1 lets every value through.
            result = true;
        }
        // отключаем логи
        else if (div == 0) {
            // A divisor of 0 blocks everything; returning here also avoids the modulo by zero
            // below.
            return false;
        }
        // условие на деление
        else {
            // Any other divisor filters only "params", "eqs" and status "time"; every other params
            // name and status entry falls through with result still true.
            switch (params) {
                // параметры и эквипы делим
                case "params":
                case "eqs":
                    double dvalue = Double.parseDouble(value);
                    // Floating remainder: with div 5, "15" gives 0.0 and passes, while "12.5"
                    // gives 2.5 and is dropped.
                    result = dvalue % div == 0;
                    break;
                case "status":
                    if (paramId.equals("time")) {
                        // Only the status entry "time" is filtered, and its value must be an
                        // integer string. A non-numeric value throws NumberFormatException here
                        // and at the double parse above, and logsAdd then neither logs nor notifies.
                        int ivalue = Integer.parseInt(value);
                        // With div 60, "120" passes and "90" is dropped.
                        result = ivalue % div == 0;
                    }
                    break;
            }
        }
        return result;
    }

    // список всех логов
    public JSONArray getLogsList(int from, int count, String orderType) {
        // объявляем
        JSONArray result = new JSONArray();
        Cursor c = null;

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // допускаются только ASC и DESC
            String orderBy = "id " + ("DESC".equals(orderType.toUpperCase()) ? "DESC" : "ASC");
            // SQLite reads "offset,count", so from 20 and count 10 skips 20 rows and returns the
            // next 10.
            String limit = String.valueOf(from) + "," + String.valueOf(count);
            // логи текущей игры
            String selection = "gameId=?";
            // Reads the field set by gameInit, not a parameter, so the page belongs to the
            // selected game.
            String[] selectionArgs = new String[]{Integer.toString(gameId)};
            // запрашиваем
            c = db.query(this.tableNameLogs, null, selection, selectionArgs, null, null, orderBy, limit);
            // проверка на null
            if (null != c) {
                // переходим на первый
                if (c.moveToFirst()) {
                    // перебираем
                    do {
                        // конвертируем перед добавлением
                        try {
                            JSONObject log = new JSONObject();
                            log.put("id", c.getInt(c.getColumnIndexOrThrow("id")));
                            log.put("params", c.getString(c.getColumnIndexOrThrow("params")));
                            log.put("paramId", c.getString(c.getColumnIndexOrThrow("paramId")));
                            log.put("value", c.getString(c.getColumnIndexOrThrow("value")));
                            log.put("type", c.getInt(c.getColumnIndexOrThrow("type")));
                            log.put("gameId", c.getInt(c.getColumnIndexOrThrow("gameId")));
                            // addDate is read back with getInt, the same type that logsAdd stored.
                            log.put("addDate", c.getInt(c.getColumnIndexOrThrow("addDate")));
                            result.put(log);
                        } catch (JSONException e) {
                            Log.e(LOG_TAG, "getLogsList " + e.toString());
                        }
                    } while (c.moveToNext());
                }
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "exception", ex);
        } finally {
            if (null != c && !c.isClosed()) {
                c.close();
            }
        }
        // реверсим и возвращаем
        if (result.length() > 0) {
            // The page is returned in reverse of its query order. With ids 1 to 50, DESC, from 0
            // and count 3, the query yields 50, 49, 48 and the caller gets 48, 49, 50, the newest
            // entries in ascending order; ASC gives 3, 2, 1.
            JSONArray finalResult = new JSONArray();
            // перебираем с конца и заполняем
            for (int i = result.length() - 1; i >= 0; i--) {
                try {
                    finalResult.put(result.getJSONObject(i));
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "reverseResult " + e.toString());
                }
            }
            // отдаем
            return finalResult;
        }
        return result;
    }

    // служебное
    // ---------------------------------------------------------------------------------
    @Override
    public void close() {
        Log.d(LOG_TAG, "close");
        // super.close closes the database if one is open; a later get*Database call opens it
        // again.
        super.close();
        Log.d(LOG_TAG, "end close");
    }

    // деинициализация
    public void deinit() {
        // Only closes the database; the selected gameId stays set.
        Log.d(LOG_TAG, "deinit");
        this.close();
    }

    // тестируем
    public void test() {
        Cursor c = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            c = db.rawQuery("pragma table_info(TeleportConfig)", null);
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    Log.d(LOG_TAG,
                            "Table Name=> " + c.getString(0) +
                                    " , " + c.getString(1) + " ," + c.getString(2) +
                                    " , " + c.getString(3));
                    // The loop moves forward by hand and ends when isAfterLast turns true after
                    // the last row.
                    c.moveToNext();
                }
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "exception", ex);
        } finally {
            if (null != c && !c.isClosed()) {
                c.close();
            }
        }
    }
}
