/*
 * Static helpers for a game app that share no state: they find per-game storage folders and list
 * their files, read JSON files and copy, search or append to JSON values, escape text with marker
 * tokens, format seconds and dates, look up localized strings with a fallback, open system
 * settings screens, vibrate, check permissions and evaluate a formula held in a result array. Most
 * methods catch their own exceptions and log or ignore them, then return a default: an empty
 * string, an empty JSON value, -1, or the input unchanged.
 */
package ru.dorsaren.games;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Matcher;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CobaHelper {

    public static final String LOG_TAG = "CobaHelper";

    /**
     * Returns the names of plain files directly inside dir, leaving out subdirectories and their
     * contents; a path that is not a directory gives an empty list.
     */
    public static ArrayList<String> getFilesList(String dir) {
        ArrayList<String> FilesList = new ArrayList<String>();
        File f = new File(dir);
        if (f.isDirectory()) {
            File files[] = f.listFiles();
            // null when the directory cannot be read.
            if (files == null) return FilesList;
            for (File inF : files) {
                if (inF.isFile()) {
                    try {
                        FilesList.add(inF.getName());
                    }catch(Exception e) {}
                }
            }
        }
        return FilesList;
    }

    /**
     * Only images, sound and map get a path, with a trailing separator. For example, gid 7 and
     * "sound" give <external>/ru.dorsaren.games/7/sound/. "config", any other type, or unmounted
     * storage give "".
     */
    public static String getPath(String type, Integer gid) {
        String result = "";
        switch(type) {
            case "config":
                break;
            case "images":
            case "sound":
            case "map":
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    try {
                        result = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "ru.dorsaren.games" + File.separator + gid + File.separator + type + File.separator;
                    }catch (Exception e) {
                        Log.e(LOG_TAG, "getPath: " + e.toString());
                    }
                }else {
                    Log.e(LOG_TAG, "MEDIA_MOUNTED false ");
                }
                break;
        }
        return result;
    }

    /**
     * Only "config" resolves, to the app's internal files directory with a trailing separator; any
     * other type gives "".
     */
    public static String getPath(String type, Context ctx) {
        String result = "";
        switch(type) {
            case "config":
                result = ctx.getFilesDir().getAbsolutePath() + File.separator;
                break;
        }
        return result;
    }

    public static JSONObject getJsonFile(String url) {
        url = url.replace("file:///", "/");
        File inF = new File(url);
        StringBuilder text = new StringBuilder();
        String res = "{}";
        try {
            BufferedReader br = new BufferedReader(new FileReader(inF));
            String line;
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
            res = text.toString();
        } catch (IOException e) {
            Log.e(LOG_TAG, "not read gameConfig file. " + e.toString());
        }
        try {
            return new JSONObject(res);
        } catch (JSONException err) {
            Log.e(LOG_TAG, "Error parsing data " + err.toString());
        }
        return new JSONObject();
    }

    /**
     * Deep copy by serializing and reparsing, so nested objects and arrays in the result are
     * separate from those in toCopy; a parse error yields an empty object.
     */
    public static JSONObject copyValue(JSONObject toCopy) {
        JSONObject result = new JSONObject();
        try {
            result = new JSONObject(toCopy.toString());
        }catch (JSONException err){
            Log.e(LOG_TAG, "copyValue. Error parsing " + err.toString());
        }
        return result;
    }

    public static JSONArray copyValue(JSONArray toCopy) {
        JSONArray result = new JSONArray();
        try {
            result = new JSONArray(toCopy.toString());
        }catch (JSONException err){
            Log.e(LOG_TAG, "copyValue. Error parsing " + err.toString());
        }
        return result;
    }

    /**
     * Compares each element's string form, so the number 5 matches "5". Gives the first matching
     * index, or -1.
     */
    public static int indexOf(JSONArray arr, String searchValue) {
        int result = -1;
        if (arr.length() > 0) {
            for(int i = 0; i < arr.length(); i++){
                try {
                    if (searchValue.equals(arr.get(i).toString())){
                        result = i;
                        break;
                    }
                } catch (JSONException e) {}
            }
        }
        return result;
    }

    /**
     * Elements that getInt cannot read as an int throw, are skipped, and the search goes on.
     */
    public static int indexOf(JSONArray arr, Integer searchValue) {
        int result = -1;
        if (arr.length() > 0) {
            for(int i = 0; i < arr.length(); i++){
                try {
                    if (searchValue.compareTo(arr.getInt(i)) == 0) {
                        result = i;
                        break;
                    }
                } catch (JSONException e) {}
            }
        }
        return result;
    }

    /**
     * Finds the first object element whose field equals searchValue; elements that are not objects
     * are skipped through the caught exception.
     */
    public static int indexOf(JSONArray arr, String field, String searchValue) {
        int result = -1;
        if (arr.length() > 0) {
            for(int i = 0; i < arr.length(); i++) {
                try {
                    JSONObject obj = arr.getJSONObject(i);
                    if (obj.has(field) && searchValue.compareTo(obj.getString(field)) == 0) {
                        result = i;
                        break;
                    }
                } catch (JSONException e) {}
            }
        }
        return result;
    }

    /**
     * Appends value to the array already stored under field, changing object in place. If field is
     * missing or is not an array, getJSONArray throws and object comes back unchanged.
     */
    public static JSONObject pushJSONArray(JSONObject object, String field, String value){
        JSONArray arr;
        try {
            arr = object.getJSONArray(field);
            arr.put(value);
            object.put(field, arr);
        } catch (JSONException e) { }
        return object;
    }

    public static JSONObject pushJSONArray(JSONObject object, String field, JSONObject value) {
        try {
            JSONArray arr = object.getJSONArray(field);
            arr.put(value);
            object.put(field, arr);
        } catch (JSONException e) { }
        return object;
    }

    /**
     * The whole value array is appended as one nested element, not spread out; mergeArray spreads
     * elements instead.
     */
    public static JSONObject pushJSONArray(JSONObject object, String field, JSONArray value){
        JSONArray arr;
        try {
            arr = object.getJSONArray(field);
            arr.put(value);
            object.put(field, arr);
        } catch (JSONException e) { }
        return object;
    }

    /**
     * Both bounds are inclusive for a non-negative minimum: for rnd(1, 6), Math.random() * 6 + 1
     * lies in [1, 7) and the cast truncates it to 1..6.
     */
    public static Integer rnd(Integer minimum, Integer maximum) {
        return (int)(Math.random() * (maximum - minimum + 1) + minimum);
    }

    /**
     * Appends each element of arr2 to arr1 in place and returns arr1; arr2 is not changed.
     */
    public static JSONArray mergeArray(JSONArray arr1, JSONArray arr2) {
        if (arr2.length() > 0) {
            for(int i = 0; i < arr2.length(); i++) {
                try {
                    arr1.put(arr2.get(i));
                } catch (JSONException e) { }
            }
        }
        return arr1;
    }

    /**
     * Turns parseText's markers back into characters. The "\\$" replacement produces a literal
     * dollar sign, because replaceAll would otherwise read $ as a group reference.
     */
    public static String unparseText(String value) {
        value = value.replaceAll("#p#", "_");
        value = value.replaceAll("#z#", ",");
        value = value.replaceAll("#q#", "\"");
        value = value.replaceAll("#tz#", ";");
        value = value.replaceAll("#b#", "\\$");
        return value;
    }

    /**
     * Both quote kinds become #q#, so unparseText turns an original single quote into a double
     * quote. Example: "a_b,c" gives "a#p#b#z#c". The "\\$" pattern escapes $, which a regex would
     * otherwise read as end of input.
     */
    public static String parseText(String value) {
        value = value.replaceAll("_", "#p#");
        value = value.replaceAll(",", "#z#");
        value = value.replaceAll("\'", "#q#");
        value = value.replaceAll("\"", "#q#");
        value = value.replaceAll(";", "#tz#");
        value = value.replaceAll("\\$", "#b#");
        return value;
    }

    /**
     * Pads 0..9 to two digits, so 7 gives "07" while 42 and 100 are unchanged.
     */
    public static String addZero(int val) {
        String result = String.valueOf(val);
        if (val < 10) {
            result = "0" + result;
        }
        return result;
    }

    /**
     * Integer.parseInt throws NumberFormatException when sec is not an integer string.
     */
    public static String secondToTime(String sec) {
        return secondToTime(Integer.parseInt(sec));
    }

    /**
     * Leading zero units are dropped and hours are not capped: 3725 gives h=1, m=2, s=5 and
     * "01:02:05"; 125 gives "02:05"; 7 gives "07"; 90000 gives "25:00:00".
     */
    public static String secondToTime(int sec) {
        int h = sec / 3600;
        int m = (sec - h * 3600) / 60;
        int s = sec - h * 3600 - m * 60 ;
        String result = "";
        if (h > 0) {
            result += addZero(h) + ":";
            result += addZero(m) + ":";
            result += addZero(s);
        } else if (m > 0) {
            result += addZero(m) + ":";
            result += addZero(s);
        } else {
            result += addZero(s);
        }
        return result;
    }

    /**
     * second is a Unix time in seconds, formatted in the device's default time zone and locale.
     * Format keys other than the four listed fall back to "dd.MM.yyyy HH:mm".
     */
    public static String formatDate(int second, String format) {
        long dv = Long.valueOf(second) * 1000;// its need to be in milisecond
        Date df = new Date(dv);
        String frmt = "dd.MM.yyyy HH:mm";
        switch(format) {
            case "hm":
                frmt = "HH:mm";
                break;
            case "hms":
                frmt = "HH:mm:ss";
                break;
            case "dmy":
                frmt = "dd.MM.yyyy";
                break;
            case "dmyhms":
                frmt = "dd.MM.yyyy HH:mm:ss";
                break;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(frmt);
        return sdf.format(df);
    }

    /**
     * Narrows the long seconds value to int.
     */
    public static int getCurSecondInt () {
        return getCurSecond().intValue();
    }

    public static Long getCurSecond () {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * time is in milliseconds. API 26 and later use a one-shot VibrationEffect at default
     * amplitude; older releases use the plain duration call.
     */
    public static void vibrate(Integer time, Context ctx) {
        Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(time, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            v.vibrate(time);
        }

    }

    /**
     * With size 0 or less the value is floored without rounding, so 2.7 gives "2" and -2.3 gives
     * "-3". With size above 0 it is rounded in the default locale and a decimal comma becomes a
     * dot, so 3.14159 with size 2 gives "3.14" everywhere.
     */
    public static String toFixed(Double val, int size) {
        String result = String.valueOf((int)Math.floor(val));
        if (size > 0) {
            result = String.format("%."+ String.valueOf(size) +"f", val).replace(",", ".");
        }
        return result;
    }

    /**
     * getIdentifier returns 0 when no string resource has that name; the key itself is then
     * returned as the text.
     */
    public static String getLangValue(String value, Context ctx) {
        String result = "";
        int ind = ctx.getResources().getIdentifier(value, "string", ctx.getPackageName());
        if (ind > 0) {
            result = ctx.getString(ind);
        } else {
            result = value;
        }
        return result;
    }

    /**
     * In the fallback, String.replace is literal and hits every %s, so each placeholder gets
     * values1.
     */
    public static String getLangValue(String value, Context ctx, String values1) {
        String result = "";
        int ind = ctx.getResources().getIdentifier(value, "string", ctx.getPackageName());
        if (ind > 0) {
            result = ctx.getString(ind, values1);
        } else {
            result = value.replace("%s", values1);
        }
        return result;
    }

    public static String getLangValue(String value, Context ctx, String values1, String values2) {
        return getLangValue(value, ctx, new Object[] { values1, values2 });
    }

    public static String getLangValue(String value, Context ctx, String values1, String values2, String values3) {
        return getLangValue(value, ctx, new Object[] { values1, values2, values3 });
    }

    public static String getLangValue(String value, Context ctx, String values1, String values2, String values3, String values4) {
        return getLangValue(value, ctx, new Object[] { values1, values2, values3, values4 });
    }

    /**
     * A found resource is formatted by getString with values as its format arguments.
     */
    public static String getLangValue(String value, Context ctx, Object[] values) {
        String result = "";
        int ind = ctx.getResources().getIdentifier(value, "string", ctx.getPackageName());
        if (ind > 0) {
            result = ctx.getString(ind, values);
        } else {
            // Without a resource, each %s in the key text takes the next value.
            result = value;
            for (Object val : values) {
                // quoteReplacement keeps $ and backslashes in values literal. Values beyond the
                // number of %s change nothing, and unmatched %s stay in the text.
                result = result.replaceFirst("%s", Matcher.quoteReplacement(String.valueOf(val)));
            }
        }
        return result;
    }

    /**
     * Only "gps", "dateTime" and "permissions" open a screen; any other name returns without
     * starting anything.
     */
    public static void openPage(String page, Context ctx) {
        Intent i;
        switch (page) {
            case "gps":
                i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                break;
            case "dateTime":
                i = new Intent(Settings.ACTION_DATE_SETTINGS);
                break;
            case "permissions":
                i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", ctx.getPackageName(), null);
                i.setData(uri);
                break;
            default:
                return;
        }
        // NEW_TASK lets a non-Activity context start the screen; NO_HISTORY keeps it off the back
        // stack once the user leaves.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        // Starting only when some activity resolves the intent avoids ActivityNotFoundException on
        // devices that lack that settings screen.
        if (i.resolveActivity(ctx.getPackageManager()) != null) {
            ctx.startActivity(i);
        }
    }

    /**
     * Whole-string, case-insensitive equality, not a substring search.
     */
    public static boolean codeSearch(String str, String code) {
        return str.equalsIgnoreCase(code);
    }

    public static boolean checkPermission(String permission, Context ctx) {
        return ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Decodes the bytes as UTF-8; malformed sequences become replacement characters instead of
     * throwing.
     */
    public static String byteArrToString(byte[] byteArr) {
        return new String(byteArr, StandardCharsets.UTF_8);
    }

    /**
     * True if any checked bit is set: mask 6 with check 2 gives true, mask 4 with check 2 gives
     * false.
     */
    public static boolean checkBitMask(int bitMask, int bitMaskCheck) {
        return (bitMask & bitMaskCheck) != 0;
    }

    /**
     * rez is changed in place. If rez[2] is "f(...)", the inner formula is evaluated with d =
     * curLevel and p<id> for each eligible param, and rez[3] decides whether the result is kept.
     * Values 0 or below always keep it, 1 keeps only positive results and 2 only negative ones.
     * Otherwise, including when rez[2] is not a formula or anything throws, rez[1] becomes 1 and
     * rez[2] becomes 0. Example: "f(d*2+p3)", curLevel 2 and status param 3 = 1.5 give 5.5, which
     * is kept with sign 1 and replaced by 0 with sign 2.
     */
    public static JSONArray fx(JSONArray rez, double curLevel, JSONObject config, JSONObject status) {
        try {
            JSONObject params = config.getJSONObject("params");
            JSONObject paramsCurrent = status.getJSONObject("params");
            if (rez.getString(2).indexOf("f(") == 0) {
                // Drops the leading "f(" and the last character, the closing parenthesis.
                String f = rez.getString(2).substring(2, rez.getString(2).length() - 1);
                HashSet<String> args = new HashSet<>();
                JSONArray variables = new JSONArray();
                args.add("d");
                variables.put(new JSONObject().put("id", "d").put("value", curLevel));
                if (params.length() > 0) {
                    Iterator<String> keys = params.keys();
                    while (keys.hasNext()) {
                        JSONObject element = params.getJSONObject(keys.next());
                        String tp = element.getString("type");
                        // Only numeric params that hold a value in status become variables named
                        // "p" plus id; slot, text and list types and null values are excluded.
                        if (!tp.equals("slot") && !tp.equals("text") && !tp.equals("list") && !paramsCurrent.isNull(element.getString("id"))) {
                            args.add("p" + element.getString("id"));
                            // getDouble throws on a value that is not numeric, which sends the
                            // whole call to the fallback at the end.
                            variables.put(new JSONObject().put("id", "p" + element.getString("id")).put("value", paramsCurrent.getDouble(element.getString("id"))));
                        }
                    }
                }
                // exp4j needs every variable declared at build time; a name in the formula that is
                // not in args makes build throw, which leads to the fallback.
                Expression e = new ExpressionBuilder(f).variables(args).build();
                if (variables.length() > 0) {
                    for (int i = 0; i < variables.length(); i++) {
                        JSONObject obj = variables.getJSONObject(i);
                        e.setVariable(obj.getString("id"), obj.getDouble("value"));
                    }
                }
                double d = e.evaluate();
                int sign = rez.getInt(3);
                if (sign <= 0) {
                    rez.put(2, d);
                    return rez;
                } else if ((sign == 1 && d > 0) || (sign == 2 && d < 0)) {
                    rez.put(2, d);
                    return rez;
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "fx: error" +e.toString());
        }
        try {
            rez.put(1, 1);
            rez.put(2, 0);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "fx json)" +e.toString());
        }
        return rez;
    }
}
