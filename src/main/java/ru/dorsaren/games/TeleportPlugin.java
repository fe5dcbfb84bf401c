/*
 * Bridges calls from a Cordova web view to a bound TeleportService and to a per-user
 * gamesDbHelper. execute maps each action name to a private handler, and runs none of them below
 * Android M. init opens the database for the given uid, starts the service with the game's
 * notification settings, then binds. When the connection arrives, the service receives that
 * database and bound turns true, which deinit and pereodical check. Most handlers forward to
 * myService and answer through the CallbackContext, game config handlers use the database
 * directly, and permission requests park their callback until onRequestPermissionResult routes the
 * answer by request code.
 */
package ru.dorsaren.games;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.WindowManager;

import java.lang.reflect.Method;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeleportPlugin extends CordovaPlugin {
    /**
     * Set to the newest instance in initialize and cleared in onDestroy; permission passes it to
     * cordova.requestPermission as the plugin that receives the result.
     */
    public static TeleportPlugin instance = null;

    /**
     * Static copies of what the latest initialize received, so they are shared by every instance
     * of the class.
     */
    static CordovaWebView cordovaWebView;
    static CordovaInterface cordovaInterface;
    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected; most handlers call it
     * directly, so they rely on init having bound the service first.
     */
    TeleportService myService;
    ServiceConnection sConn;
    Intent serviceIntent;
    final String LOG_TAG = "TeleportPlugin";
    /**
     * Turns true only inside onServiceConnected, which runs after bindService has returned, so
     * right after init it can still be false and pereodical then answers 0.
     */
    boolean bound = false;
    /**
     * Helper for one user's database, replaced by dbInit when a different uid arrives.
     */
    private gamesDbHelper db = null;

    /**
     * Four distinct request codes let onRequestPermissionResult tell which stored callback below
     * gets the answer.
     */
    private static final int permissionACCESS_COARSE_LOCATIONRequestCode = 55431;
    private static final int permissionACCESS_FINE_LOCATIONRequestCode = 55432;
    private static final int permissionWRITE_EXTERNAL_STORAGERequestCode = 55433;
    private static final int permissionCAMERARequestCode = 55434;
    private LocationManager locationManager;
    /**
     * One pending callback per permission; a second request for the same permission before its
     * result replaces the stored callback, so only the newer caller is answered.
     */
    private CallbackContext permissionACCESS_COARSE_LOCATIONCallback;
    private CallbackContext permissionACCESS_FINE_LOCATIONCallback;
    private CallbackContext permissionWRITE_EXTERNAL_STORAGECallback;
    private CallbackContext permissionCAMERACallback;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        TeleportPlugin.instance = this;
        cordovaWebView = webView;
        cordovaInterface = cordova;
    }

    @Override
    public void onDestroy() {
        TeleportPlugin.instance = null;
        // The service runs on; only this plugin's binding ends.
        if (this.bound) {
            this.cordova.getActivity().getApplicationContext().unbindService(this.sConn);
            this.bound = false;
        }
        Log.d(LOG_TAG, "onDestroy");
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        // Every action is handled only from Android M (API 23) upward; below that, and for any
        // unknown action name, execute returns false.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            switch (action) {
                case "init":
                    this.init(args, callbackContext);
                    return true;
                case "deinit":
                    this.deinit();
                    callbackContext.success(1);
                    return true;
                case "changeParam":
                    this.changeParam(args, callbackContext);
                    return true;
                case "runCode":
                    // Запустить процедурный код
                    this.runCode(args, callbackContext);
                    return true;
                case "play":
                    // Arguments are a url, a loop flag and a count; the loop flag means looping
                    // only when it equals 1.
                    this.play(args.getString(0), args.getInt(1), args.getInt(2));
                    return true;
                case "setSound":
                    this.setUserConfig("sound", args.getBoolean(0));
                    return true;
                case "setVibrate":
                    this.setUserConfig("vibrate", args.getBoolean(0));
                    return true;
                case "vibrate":
                    this.vibrate(args.getInt(0));
                    return true;
                case "screenLock":
                    this.screenLock(args.getBoolean(0));
                    return true;
                case "openPage":
                    this.openPage(args.getString(0));
                    return true;
                case "pereodical":
                    this.pereodical(callbackContext);
                    return true;
                case "parseIfCode":
                case "parseThenCode":
                // These three share one handler, which passes the action name on so the service
                // can tell them apart.
                case "parserCode":
                    this.code(action, args, callbackContext);
                    return true;
                case "permission":
                    this.permission(args.getString(0), callbackContext);
                    return true;
                case "check":
                    this.check( callbackContext);
                    return true;
                case "notification":
                    // Установка текста уведомления
                    this.notification(args, callbackContext);
                    return true;
                case "gameUpdate":
                    // Полное обновление настроек игры
                    this.gameUpdate(args.getInt(0), args.getInt(1), args.getString(2), callbackContext);
                    return true;
                case "gameConfig":
                    this.gameConfig(args.getInt(0), args.getInt(1), callbackContext);
                    return true;
                case "gameDelete":
                    this.gameDelete(args.getInt(0), args.getInt(1), callbackContext);
                    return true;
                case "geolocationStart":
                    this.geolocationStart(callbackContext);
                    return true;
                case "geolocationStatus":
                    this.geolocationStatus(callbackContext);
                    return true;
                case "geolocationStop":
                    this.geolocationStop(callbackContext);
                    return true;
                case "btStatus":
                    this.btStatus(callbackContext);
                    return true;
                case "btConnect":
                    this.btConnect(args.getString(0), callbackContext);
                    return true;
                case "btDisconnect":
                    this.btDisconnect(callbackContext);
                    return true;
                case "btSetParams":
                    this.btSetParams(args.getString(0), callbackContext);
                    return true;
                case "btSetSerial":
                    this.btSetSerial(args.getString(0), callbackContext);
                    return true;
                case "beaconStart":
                    this.beaconStart(args, callbackContext);
                    return true;
                case "beaconStop":
                    this.beaconStop(callbackContext);
                    return true;
                case "getEqsCnt":
                    this.getEqsCnt(args, callbackContext);
                    return true;
                case "searchSlot":
                    this.searchSlot(args, callbackContext);
                    return true;
                case "getLogsList":
                    this.getLogsList(args.getInt(0), args.getInt(1), args.getString(2), callbackContext);
                    return true;
            }
        }
        return false;
    }


    //Инит
    private void init(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Expects args in the order title, text, icon, gameId, uid, vibrate, sound; the same uid
        // at index 4 selects the database and goes into the service intent.
        Log.d(LOG_TAG, "-----init----");

        Activity activity = this.cordova.getActivity();
        this.serviceIntent = new Intent(activity, TeleportService.class);

        Context ctx = activity.getApplicationContext();

        // The database is opened before the service is bound so that onServiceConnected can hand
        // it to startDb. dbInit keeps an existing helper only while the uid is the same.
        this.dbInit(args.getInt(4));


        // The "start" action and these extras tell the service which notification to show and
        // which game and user it runs.
        serviceIntent.setAction("start");
        serviceIntent.putExtra("title", args.getString(0)).
                putExtra("text", args.getString(1)).
                putExtra("icon", args.getString(2)).
                putExtra("gameId", args.getInt(3)).
                putExtra("uid", args.getInt(4)).
                putExtra("vibrate", args.getBoolean(5)).
                putExtra("sound", args.getBoolean(6));

        // From Android O the service is started with startForegroundService, below that with
        // startService.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            ctx.startForegroundService(serviceIntent);
        } else {
            ctx.startService(serviceIntent);
        }

        //начать читать инфу с сервиса
        // A second init first releases the binding of the first.
        if (this.bound) ctx.unbindService(this.sConn);
        // A fresh connection object is made on each init, so a later unbindService always refers
        // to the latest binding.
        sConn = new ServiceConnection() {

            public void onServiceConnected(ComponentName name, IBinder service) {
                myService = ((TeleportService.MyBinder) service).getService();
                Log.d(LOG_TAG, "onServiceConnected" + name.toString());
                // The db field is read when this callback runs, so the service gets the helper
                // that the latest dbInit set before the connection arrived.
                myService.startDb(db);
                bound = true;
            }

            public void onServiceDisconnected(ComponentName name) {
                myService = null;
                Log.d(LOG_TAG, "onServiceDisconnected" + name.toString());
                bound = false;
            }

            // Only logged; bound and myService keep their values here.
            public void onBindingDied(ComponentName name) {
                Log.d(LOG_TAG, "onBindingDied:" + name.toString());
            }

            public void onNullBinding(ComponentName name) {
                Log.d(LOG_TAG, "onNullBinding:" + name.toString());
            }
        };

        // BIND_AUTO_CREATE creates the service if it is not running; the result of the binding is
        // reported later through sConn.
        ctx.bindService(this.serviceIntent, sConn, Context.BIND_AUTO_CREATE);
        Log.d(LOG_TAG, "bindService");

        Log.d(LOG_TAG, "-----end init----");
        // Success here only means the start and bind requests were sent, not that the service is
        // already connected.
        callbackContext.success(1);
    }

    //Дестрой
    private void deinit() {
        try {
            // The stop request and the unbind happen only while a connected service is known;
            // otherwise only the database is closed below.
            if (this.myService != null && this.bound) {
                Log.d(LOG_TAG, "-----deinit----");

                Log.d(LOG_TAG, "deinit!!!");
                Activity activity = this.cordova.getActivity();
                Context ctx = activity.getApplicationContext();

                Log.d(LOG_TAG, "deinitend0");
                this.serviceIntent = new Intent(activity, TeleportService.class);
                Log.d(LOG_TAG, "deinitend1");
                // The intent with action "stop" goes through the same start call init used, chosen
                // by API level, so the running service receives it as a command.
                serviceIntent.setAction("stop");
                Log.d(LOG_TAG, "deinitend2");
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    ctx.startForegroundService(serviceIntent);
                } else {
                    ctx.startService(serviceIntent);
                }

                ctx.unbindService(this.sConn);
            }
        } catch (Exception ex) {
            // A failure while stopping is only logged, so the database is still closed and bound
            // still reset below.
            Log.e(LOG_TAG, "deinit", ex);
        }


        this.dbDeinit();

        Log.d(LOG_TAG, "deinitend");
        // Reset even when the branch above was skipped, so later handlers treat the service as
        // gone.
        this.bound = false;
    }

    private void notification(JSONArray args, CallbackContext callbackContext) throws JSONException {
        JSONObject param = new JSONObject();
        try {
            // Only non-empty strings are put, so args ["", "Go", ""] give {"text":"Go"}; a missing
            // index throws JSONException, which is logged, and whatever was put before is kept.
            if (args.getString(0).length() > 0) {
                param.put("title", args.getString(0));
            }
            if (args.getString(1).length() > 0) {
                param.put("text", args.getString(1));
            }
            if (args.getString(2).length() > 0) {
                param.put("icon", args.getString(2));
            }
        } catch(JSONException e) {
            Log.e(LOG_TAG, "notification"+ e.toString());
        }

        // The object goes to the service even when building it stopped part way.
        myService.updateNotification(param);
        callbackContext.success(1);
    }

    //обновление настроечных штук для игры по ИД
    private void gameUpdate(int id, int uid, String cfg, CallbackContext callbackContext) {
        // Both uid and id must be positive; any other combination answers 0 without touching the
        // database, and dbInit first switches the helper to this uid if it differs.
        if (uid > 0){
            this.dbInit(uid);
            if (id > 0) {
                this.db.gameUpdateConfig(id, cfg);
                callbackContext.success(1);
            }else {
                callbackContext.success(0);
            }
        } else {
            callbackContext.success(0);
        }
    }

    //Получение настроечных штук для игры по ИД
    private void gameConfig(int id, int uid, CallbackContext callbackContext) {
        // A uid of 0 or below answers 0; otherwise the helper is switched to that user before
        // reading.
        if (uid > 0){
            this.dbInit(uid);
            JSONArray gameConfig = this.db.gameGetConfig(id);
            // id 0 answers the whole array from gameGetConfig; any other id answers its first
            // object, or 0 when the array is empty.
            if (id == 0){
                callbackContext.success(gameConfig);
            } else {
                try {
                    if (gameConfig.length() > 0) {
                        callbackContext.success(gameConfig.getJSONObject(0));
                    } else {
                        callbackContext.success(0);
                    }
                } catch (JSONException e) {
                    // On this path the error is only logged and no answer is sent.
                    Log.e(LOG_TAG, "gameConfig "+e.toString());
                }
            }
        } else {
            callbackContext.success(0);
        }
    }

    //Удаление игры
    private void gameDelete(int id, int uid, CallbackContext callbackContext) {
        // Same guards as gameUpdate: only a positive uid and id reach gameDelete, anything else
        // answers 0.
        if (uid > 0){
            this.dbInit(uid);
            if (id > 0) {
                Log.d(LOG_TAG, "gameDelete:"+String.valueOf(id)+"_"+String.valueOf(uid));
                this.db.gameDelete(id);
                callbackContext.success(1);
            }else {
                callbackContext.success(0);
            }
        } else {
            callbackContext.success(0);
        }
    }

    //periodical - пришел периодический сигнал
    private void pereodical( CallbackContext callbackContext) {
        try {
            if (this.bound) {
                // Empty params and actions are the default, so a poll with nothing new returns
                // {"params":{},"actions":{}}.
                JSONObject result = new JSONObject().put("params", new JSONObject()).put("actions", new JSONObject());
                // paramsChange(false) is called right after the params are read, so the next poll
                // sends empty params unless the flag is set again.
                if (myService.paramsChanged) {
                    result.put("params", myService.gameParams.value);
                    myService.paramsChange(false);
                }
                // getJSONArray and getJSONObject throw when a key is absent, so gameActs must hold
                // pages, messages, webMessage, webChat, webParams and geolocation, or the catch
                // below is reached and no answer is sent; bt, wifi and notification count by
                // presence alone.
                if (myService.gameActs.getJSONArray("pages").length() > 0 ||
                        myService.gameActs.getJSONArray("messages").length() > 0 ||
                        myService.gameActs.getJSONArray("webMessage").length() > 0 ||
                        myService.gameActs.getJSONArray("webChat").length() > 0 ||
                        myService.gameActs.getJSONArray("webParams").length() > 0 ||
                        myService.gameActs.getJSONObject("geolocation").length() > 0 ||
                        myService.gameActs.has("bt") || myService.gameActs.has("wifi") ||
                        myService.gameActs.has("notification")){
                    // The actions are put into the result before gameActsReset is called, so this
                    // poll reports them ahead of the reset.
                    result.put("actions", CobaHelper.copyValue(myService.gameActs));
                    myService.gameActsReset();
                }
                callbackContext.success(result);
            }else {
                // Until the binding is reported, polls answer 0.
                callbackContext.success(0);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "pereodical)" + e.toString());
        }
    }

    //changeParam - записать параметр
    private void changeParam(JSONArray action, CallbackContext callbackContext) throws JSONException {
        // The first two args go as strings and the third as an int, with options logs 1 and
        // notification 1; nothing is sent through the callback.
        myService.setParam(action.getString(0), action.getString(1), action.getInt(2), new JSONObject().put("logs", 1).put("notification", 1));
    }

    //runCode - запустить код
    private void runCode(JSONArray action, CallbackContext callbackContext) throws JSONException {
        // The second argument is a JSON object encoded as a string; a malformed one throws
        // JSONException out to execute.
        myService.runCode(action.getString(0), new JSONObject(action.getString(1)), action.getInt(2));
    }

    //code - полотно кода
    //функция упрощенного применения условий и последствий
    private void code(String functionName, JSONArray action, CallbackContext callbackContext) throws JSONException {
        // The service gets the action name, one of parseIfCode, parseThenCode or parserCode, with
        // the raw args, and its return value becomes the answer.
        callbackContext.success(myService.code(functionName, action));
    }

    //play - воспроизвести файл
    private void play(String url, Integer isLoop, Integer cnt) {
        // isLoop equal to 1 requests looping playback, any other value plays once.
        myService.playSound(url, isLoop == 1, false, "game");
    }

    //getEqsCnt - получить количество хранимого в игровом аккаунте по параметру
    private void getEqsCnt(JSONArray action, CallbackContext callbackContext) throws JSONException {
        // Both string args go to the service, and its numeric result is sent as an int through
        // intValue.
        callbackContext.success(myService.getEqsCnt(action.getString(0), action.getString(1)).intValue());
    }
    //search - искать вхождения в массиве
    private void searchSlot(JSONArray action, CallbackContext callbackContext) throws JSONException {
        // The service gets a string and an int, and its numeric result is sent as an int.
        callbackContext.success(myService.searchSlot(action.getString(0), action.getInt(1)).intValue());
    }

    //screenLock - блокировка-снятие блокировок экрана устройства
    private void screenLock(Boolean action) {
        final Boolean screenAction = action;
        // Window flags are changed on the UI thread, while Cordova calls execute on a different
        // thread, hence runOnUiThread.
        this.cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // true keeps the screen on while this activity's window is shown; false clears
                // that flag again.
                if (screenAction) {
                    TeleportPlugin.this.cordova.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }else{
                    TeleportPlugin.this.cordova.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });

    }

    //vibrate - провибрировать заданное время
    private void vibrate(Integer action) throws JSONException {
        myService.vibrate(action);
    }

    //setUserConfig - записать параметр
    private void setUserConfig(String name, Boolean action) throws JSONException {
        myService.setUserConfig(name, action);
    }

    //check - проверить
    private void check(CallbackContext callbackContext) {
        Log.d(LOG_TAG, "check!!!");
        // Answers 1 without touching the service, so it works even before init.
        callbackContext.success(1);
    }

    private void permission(String name, CallbackContext callbackContext) throws JSONException {
        // An already granted permission answers "granted" at once; otherwise the callback is
        // stored in the field for that permission and answered from onRequestPermissionResult.
        if(!this.cordova.hasPermission(name)) {
            switch (name) {
                case Manifest.permission.CAMERA:
                    this.permissionCAMERACallback = callbackContext;
                    this.cordova.requestPermission(instance, permissionCAMERARequestCode, name);
                    break;
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    this.permissionWRITE_EXTERNAL_STORAGECallback = callbackContext;
                    this.cordova.requestPermission(instance, permissionWRITE_EXTERNAL_STORAGERequestCode, name);
                    break;
                case Manifest.permission.ACCESS_FINE_LOCATION:
                    this.permissionACCESS_FINE_LOCATIONCallback = callbackContext;
                    this.cordova.requestPermission(instance, permissionACCESS_FINE_LOCATIONRequestCode, name);
                    break;
                case Manifest.permission.ACCESS_COARSE_LOCATION:
                    this.permissionACCESS_COARSE_LOCATIONCallback = callbackContext;
                    this.cordova.requestPermission(instance, permissionACCESS_COARSE_LOCATIONRequestCode, name);
                    break;
                default:
                    // Names other than these four permissions answer error(0) and request nothing.
                    callbackContext.error(0);
                    return;
            }
        }else {
            callbackContext.success("granted");
        }
    }
    protected boolean checkNeverPermission(String permission) throws Exception {
        try {
            // The static method is found by reflection and invoked with a null target; it returns
            // true when a rationale would be shown, and a missing method is turned into an
            // Exception with a message.
            Method rationaleMethod = ActivityCompat.class.getMethod("shouldShowRequestPermissionRationale", Activity.class, String.class);
            return (boolean) rationaleMethod.invoke(null, this.cordova.getActivity(), permission);
        }
        catch (NoSuchMethodException e) {
            throw new Exception("shouldShowRequestPermissionRationale() method not found in ActivityCompat class. Check you have Android Support Library v23+ installed");
        }
    }
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) {
        // Only the first result is read; with no results, or a value other than granted or denied,
        // the answer stays "denied".
        String action = "denied";
        if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_DENIED || grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            switch (grantResults[0]) {
                case PackageManager.PERMISSION_DENIED:
                    try {
                        // отказ без объяснения означает "больше не спрашивать"
                        if(!this.checkNeverPermission(permissions[0])){
                            action = "never";
                        }
                    } catch ( Exception e){
                        Log.e(LOG_TAG, "onRequestPermissionResult", e);
                    }
                    break;
                case PackageManager.PERMISSION_GRANTED:
                    action = "granted";
                    break;
            }
        }
        // The request code picks which stored callback receives the answer; codes not listed here
        // get no answer.
        switch(requestCode)
        {
            case permissionCAMERARequestCode:
                this.permissionCAMERACallback.success(action);
                break;
            case permissionWRITE_EXTERNAL_STORAGERequestCode:
                this.permissionWRITE_EXTERNAL_STORAGECallback.success(action);
                break;
            case permissionACCESS_FINE_LOCATIONRequestCode:
                this.permissionACCESS_FINE_LOCATIONCallback.success(action);
                break;
            case permissionACCESS_COARSE_LOCATIONRequestCode:
                this.permissionACCESS_COARSE_LOCATIONCallback.success(action);
                break;
        }
    }
    private void openPage(String name) {
        CobaHelper.openPage(name, this.cordova.getActivity().getApplicationContext());
    }

    // Гео и блютуз блок

    //Проверка доступных источников геолокации
    private void geolocationStatus(CallbackContext callbackContext){
        this.locationManager = (LocationManager) this.cordova.getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // GPS counts 3 and network 1, so the answer is 0 for none, 1 for network only, 3 for GPS
        // only and 4 for both.
        int cnt = 0;
        if (gps_enabled) {
            cnt = cnt + 3;
        }
        if (network_enabled) {
            cnt = cnt + 1;
        }

        callbackContext.success(cnt);
    }
    private void geolocationStart(CallbackContext callbackContext){
        this.locationManager = (LocationManager) this.cordova.getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        int cnt = 0;
        if (gps_enabled) {
            cnt = cnt + 3;
        }
        if (network_enabled) {
            cnt = cnt + 1;
        }

        // The service's GPS device is turned on only when at least one provider is enabled, and
        // off otherwise; either way the same 0 to 4 score as geolocationStatus is answered.
        if (cnt > 0){
            this.myService.devices("GPS", 1);
            callbackContext.success(cnt);
        } else {
            this.myService.devices("GPS", 0);
            callbackContext.success(cnt);
        }
    }

    private void geolocationStop(CallbackContext callbackContext){
        // Answers 1 after telling the service to turn GPS off.
        this.myService.devices("GPS", 0);
        callbackContext.success(1);
    }
    private void beaconStart(JSONArray action, CallbackContext callbackContext) {
        try{
            // The service gets the device config {"name": args[0], "type": "iBeacon"}; if building
            // it fails, devices is not called but the call still answers 1.
            this.myService.devices("BT", 1, new JSONObject().put("name",action.getString(0)).put("type", "iBeacon"));
        } catch (JSONException e) {
            Log.e(LOG_TAG, "beaconStart"+ e.toString());
        }
        callbackContext.success(1);
    }
    private void beaconStop(CallbackContext callbackContext){
        this.myService.devices("BT", 0);
        callbackContext.success(1);
    }
    private void btStatus(CallbackContext callbackContext){
        callbackContext.success(this.myService.btStatus());
    }

    private void btConnect(String action, CallbackContext callbackContext){
        callbackContext.success(this.myService.btConnect(action));
    }

    private void btDisconnect(CallbackContext callbackContext){
        callbackContext.success(this.myService.btDisconnect());
    }
    private void btSetParams(String action, CallbackContext callbackContext) {
        try {
            // The string argument is parsed into a JSONObject first; a parse error is logged and
            // no answer is sent.
            callbackContext.success(this.myService.btSetParams(new JSONObject(action)));
        } catch (JSONException e) {
            Log.e(LOG_TAG, "btSetParams"+ e.toString());
        }
    }

    private void btSetSerial(String action, CallbackContext callbackContext){
        // The service's boolean result is turned into 1 or 0 for the callback.
        callbackContext.success(this.myService.btSetSerial(action) ? 1 : 0);
    }

    private void getLogsList(int from, int count, String orderType, CallbackContext callbackContext){
        callbackContext.success(this.myService.getLogsList(from, count, orderType));
    }


    //DB
    private void dbInit(int uid){
        //Подключения большой базы
        if (this.db == null || this.db.userId != uid){
            Log.d(LOG_TAG, "dbInit");
            // A helper is made when none exists or when it belongs to another userId; for example
            // init with uid 7 then gameConfig with uid 7 reuses it, while uid 8 creates a new one.
            this.db = new gamesDbHelper(this.cordova.getActivity().getApplicationContext(), uid);
        } else {
            Log.d(LOG_TAG, "ne dbInit");
        }
    }

    private void dbDeinit(){
        // Does nothing when no helper has been opened yet.
        if (this.db != null){
            this.db.deinit();
        }
    }
}
