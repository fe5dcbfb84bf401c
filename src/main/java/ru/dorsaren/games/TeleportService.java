/*
 * Runs a game in an Android foreground service. A "start" intent posts an ongoing notification and
 * stores user settings; a later startDb call supplies the database helper and loads the game whose
 * id came with those extras. Loading builds the parameter, rule, geolocation, Bluetooth and audio
 * helpers and starts a Timer tick that expires timed events, runs status and equipment rules, and
 * processes location and Bluetooth scans. Rule code strings are parsed by gameActions, tested by
 * checkIfs/checkIf and applied by runAction, whose changes pass through setParam and can trigger
 * further rule code. Output for callers collects in the shared gameActs object, and bound clients
 * reach the instance through MyBinder.
 */
package ru.dorsaren.games;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeleportService extends Service {
  final String LOG_TAG = "TeleportService";
  final String channelName = "teleport.service.channel";
  final String channelId = "teleport.service.channelId";

  NotificationManager notificationManager;
  Notification.Builder notificationBuilder;
  MyBinder binder = new MyBinder();
  /**
   * Used by both startForeground and updateNotification's notify call, so each update replaces the
   * foreground notification instead of posting a second one.
   */
  private static int NOTIFICATION_ID = 3313;
  private gamesDbHelper db = null;

  TimerTask tTask;
  Timer timer;
  /**
   * Set to the current second by setInterval and at the end of every completed pereodical run.
   */
  private Long ts;

  /**
   * Filled with uid, vibrate and sound from the start extras and changed through setUserConfig.
   * vibrate, playSound, scanerBeep and updateNotification read the flags with getBoolean, so a
   * missing key throws a JSONException that each of those methods catches and logs.
   */
  public JSONObject userConfig = new JSONObject();

  /**
   * Tick period in milliseconds for schedule; 0 means no periodic task is scheduled.
   */
  long interval = 1000;
  private int gameId;
  private JSONObject gameConfig;
  public TeleportParams gameParams;
  private TeleportGeolocation gameGeolocation = null;
  public TeleportActions gameActions;
  private TeleportBt gameBt;
  public TeleportAudio gameAudio;
  /**
   * Holds arrays under pages, messages, webMessage, webParams and webChat, plus single-object
   * entries. gameActsAdd appends to the arrays but overwrites geolocation, bt and notification, so
   * only their latest value is kept.
   */
  public JSONObject gameActs;
  /**
   * Set through paramsChange when setParam reports a change or a game is loaded, and cleared when
   * the service handles a start intent.
   */
  public boolean paramsChanged;
  /**
   * Counts pereodicalBt calls. On the ninth call the count passes 8, checkStatus runs and the
   * count returns to 0, so the values cycle 1..8, 0. A beep is due when the count is divisible by
   * 3, which happens on every third call.
   */
  private int gameBtPereodicalCnt = 0;
  private int gameBtPereodicalMax = 8;
  /**
   * Counts pereodicalGeolocation calls in the same way with a limit of 5, so the values cycle
   * 1..5, 0. Beeps fall on 3 and 0, again once every three calls.
   */
  private int gameGpsPereodicalCnt = 0;
  private int gameGpsPereodicalMax = 5;

  /**
   * Handles the two control actions and returns START_STICKY, which asks the system to recreate
   * the service after it is killed. That restart arrives with a null intent, which the guard below
   * absorbs.
   */
  @TargetApi(26)
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A sticky restart after the process was killed brings no intent and no command.
    if (intent == null) return START_STICKY;
    Log.d(LOG_TAG, intent.getAction());

    // "start" only prepares the notification and the user config; the game itself loads when
    // startDb is called. "stop" releases the game, removes the notification and ends the service.
    // Any other action falls through to the return.
    switch (intent.getAction()) {
      case "start":
        startPluginForegroundService(intent.getExtras());
        break;
      case "stop":
        gameDeinit();
        stopForeground(true);
        stopSelf();
        break;
    }
    return START_STICKY;
  }

  /**
   * With gameId at 0, a startDb that arrives before a start intent with a positive gameId calls
   * gameInit(0), which takes the deinit branch.
   */
  public TeleportService() {
    gameId = 0;
  }

  /**
   * Builds the notification's content intent, which reopens the activity class currently held by
   * the plugin's Cordova interface. Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls
   * update a single PendingIntent rather than creating new ones.
   */
  private PendingIntent getPendingIntent() {
    Activity currentActivity = TeleportPlugin.cordovaInterface.getActivity();
    Context appct = currentActivity.getApplicationContext();
    Intent i = new Intent(appct, currentActivity.getClass());
    return PendingIntent.getActivity(appct, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  /**
   * Expects extras with title, text, icon and gameId. When gameId is positive it also reads uid,
   * vibrate and sound. The icon string must be present, because its length is read even when no
   * icon is wanted.
   */
  private void startPluginForegroundService(Bundle extras) {

    Context ctx = getApplicationContext();
    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    // getIdentifier returns 0 when the app has no ic_launcher mipmap, and the builder below then
    // falls back to android.R.drawable.btn_star.
    int res = getResources().getIdentifier("ic_launcher", "mipmap", ctx.getPackageName());

    // Notification channels exist from API 26 (O) onward, and a builder there must name one; older
    // versions use the channel-less constructor.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      notificationBuilder = new Notification.Builder(ctx, createNotificationChannel(notificationManager));
    } else {
      notificationBuilder = new Notification.Builder(ctx);
    }

    notificationBuilder
      .setContentTitle((CharSequence)extras.get("title"))
      .setContentText((CharSequence)extras.get("text"))
      .setOngoing(true)
      .setSmallIcon((res == 0) ? android.R.drawable.btn_star : res)
      .setContentIntent(getPendingIntent())
      .setShowWhen(true)
    ;

    // The large icon is loaded only for a non-empty name, from CobaHelper.getPath("images",
    // gameId) with the name appended. BitmapFactory.decodeFile returns null for a file it cannot
    // decode.
    if (extras.getString("icon").length() > 0) {
      Bitmap notificationIcon = BitmapFactory.decodeFile(CobaHelper.getPath("images", extras.getInt("gameId")) + extras.get("icon"));
      notificationBuilder.setLargeIcon(notificationIcon);
    }

    // Start foreground service.
    startForeground(NOTIFICATION_ID, notificationBuilder.build());

    // A cancelled Timer cannot be reused, so a repeated start replaces it. Cancelling the old one
    // also ensures its thread no longer runs ticks next to the new Timer's.
    if (timer != null) timer.cancel();
    timer = new Timer();
    paramsChanged = false;

    try {
      // User settings and gameId change only for a positive id. A start with gameId 0 keeps the
      // previous gameId and user config, so the following startDb reloads that game.
      if (extras.getInt("gameId") > 0) {
        userConfig.put("uid", extras.get("uid"));
        userConfig.put("vibrate", extras.get("vibrate"));
        userConfig.put("sound", extras.get("sound"));
        gameId = extras.getInt("gameId");
      }
    } catch (JSONException e) {
      Log.e(LOG_TAG, "startPluginForegroundService. Error parsing data " + e.toString());
    }
    Log.d(LOG_TAG, "startForeground");
  }

  /**
   * Needs a start intent to have been handled first: gameInit reaches setInterval, whose schedule
   * call uses the Timer created in startPluginForegroundService.
   */
  public void startDb(gamesDbHelper sqlHelper) {
    Log.d(LOG_TAG, "startDb");
    db = sqlHelper;
    gameInit(gameId);
  }

  /**
   * Recreates the channel with IMPORTANCE_LOW, so the channel itself makes no sound; audible
   * feedback comes from gameAudio instead (updateNotification plays it when the sound setting is
   * on).
   */
  @TargetApi(26)
  private String createNotificationChannel(NotificationManager notificationManager) {
    notificationManager.deleteNotificationChannel(channelName);
    NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
    notificationManager.createNotificationChannel(chan);
    return channelId;
  }

  /**
   * Missing or empty text and title keep the builder's previous values. A missing or empty icon is
   * replaced by a blank 1×1 ARGB_8888 bitmap, which drops the old large icon. The payload is
   * recorded under "notification" in gameActs, the notification is reposted under the same id, and
   * a 100 ms vibration follows if enabled.
   */
  public void updateNotification(JSONObject res) {
    try {
      Bitmap notificationIcon;
      if (res.has("text") && res.getString("text").length() > 0) {
        notificationBuilder.setContentText(res.getString("text"));
      }
      if (res.has("title") && res.getString("title").length() > 0) {
        notificationBuilder.setContentTitle(res.getString("title"));
      }
      if (res.has("icon") && res.getString("icon").length() > 0) {
        // The image folder is chosen by gameConfig's gameId here, while
        // startPluginForegroundService uses the id from the start extras.
        notificationIcon = BitmapFactory.decodeFile(CobaHelper.getPath("images", gameConfig.getInt("gameId")) + res.getString("icon"));
      } else {
        notificationIcon = Bitmap.createBitmap(1,1, Bitmap.Config.ARGB_8888);
      }
      notificationBuilder.setLargeIcon(notificationIcon);
      // A JSONException at this point only skips the sound. The gameActs entry, the notify call
      // and the vibration all sit after the catch and still run.
      if (userConfig.getBoolean("sound")) {
          gameAudio.play("def", "app");
      }
    } catch (JSONException e) {
      Log.e(LOG_TAG, "updateNotification" + e.toString());
    }
    gameActsAdd("notification", res);
    notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    vibrate(100);
  }

  /**
   * The steps run in a fixed order. gameActs is reset before anything can add to it.
   * gameParams.init runs before getGameConfig. TeleportActions receives that config. Bluetooth and
   * audio are rebuilt on every load, but the geolocation helper is created only once and then
   * reused. A "game"/"load" log with type 1 records version.fileversion, and setInterval(1000)
   * starts the once-per-second tick.
   */
  private void gameInit(int gId) {
    Log.d(LOG_TAG, "gameInit");
    gameId = gId;
    gameParams = null;

    if (gameId > 0) {
      gameParams = new TeleportParams(db);
      gameActsReset();
      gameParams.init(gameId);
      gameConfig = gameParams.getGameConfig();
      gameActions = new TeleportActions(this, gameConfig);
      paramsChange(true);

      if (gameGeolocation == null) {
        gameGeolocation = new TeleportGeolocation(this);
      }

      gameBt = new TeleportBt(this);
      gameBt.init(gameConfig);

      gameAudio = new TeleportAudio(this, gameId);
      // The default sound plays on every load, whatever the user's sound setting, unlike
      // updateNotification, which checks it.
      gameAudio.play("def", "app");

      try {
        gameParams.logsAdd("game", "load", gameConfig.getString("version") + "." + gameConfig.getString("fileversion"), 1, new JSONObject().put("logs", 1));
      } catch (JSONException e) {
        Log.e(LOG_TAG, "gameInit:" + e.toString());
      }
      setInterval(1000);
    } else {
      gameDeinit();
    }
  }

  /**
   * Writes a "load" log with type 2 and empty text. setInterval(0) cancels the periodic task
   * before the helpers are released. gameConfig becomes an empty object, so a task still held by
   * the Timer fails its gameConfig.has("gameId") check in schedule and skips pereodical.
   */
  void gameDeinit() {
    Log.d(LOG_TAG, "gameDeinit");
    // Nothing was loaded, so there is nothing to release.
    if (gameParams == null) return;
    try {
      gameParams.logsAdd("game", "load", "", 2, new JSONObject().put("logs", 1));
    } catch (JSONException e) {
      Log.e(LOG_TAG, "gameDeinit:" + e.toString());
    }
    setInterval(0);
    gameActsReset();
    gameGeolocation.deinit();
    gameParams.deinit();
    gameBt.deinit();
    gameAudio.deinit();
    gameConfig = new JSONObject();
  }

  /**
   * Replaces gameActs with the empty layout, discarding any entries that have not yet been
   * collected.
   */
  public void gameActsReset() {
    try {
      gameActs = new JSONObject("{\"pages\":[],\"messages\":[],\"webMessage\":[],\"webParams\":[],\"webChat\":[],\"geolocation\":{}}");
    } catch (JSONException e) {
      Log.e(LOG_TAG, "gameActsReset" + e.toString());
    }
  }

  /**
   * Used by sendParamsToWeb: the array is handed to CobaHelper.pushJSONArray under key i rather
   * than replacing the existing entry.
   */
  private void gameActsAdd(String i, JSONArray data) {
    CobaHelper.pushJSONArray(gameActs, i, data);
  }

  /**
   * geolocation, bt and notification are single-value slots overwritten on every call; every other
   * key goes through CobaHelper.pushJSONArray.
   */
  private void gameActsAdd(String i, JSONObject data) {
    switch (i) {
      case "geolocation":
      case "bt":
      case "notification":
        try {
          gameActs.put(i, data);
        } catch (JSONException e) {
          Log.e(LOG_TAG, "gameActsAdd (object)" + e.toString());
        }
        break;
      default:
        CobaHelper.pushJSONArray(gameActs, i, data);
    }
  }

  public void paramsChange(boolean useradd) {
    paramsChanged = useradd;
  }

  /**
   * Turns a change record with params, paramId, value and type into a notification title, text and
   * icon. Labels come from language keys built from upper-cased names; for example params "status"
   * with paramId "role" uses LOGS_STATUS_ROLE for the text and LOGS_TITLE_STATUS_ROLE for the
   * title. A missing key anywhere throws a JSONException, and then nothing is posted.
   */
  private void showNotification(JSONObject data) {
    String params = "";
    String value = "";
    String title = "";
    String icon = "";
    String paramId = "";

    try {
      params = data.getString("params");
      paramId = data.getString("paramId");
      value = data.getString("value");
      int valType = data.getInt("type");
      JSONObject dataVal = new JSONObject();

      switch (params) {
        case "status":
          switch (paramId) {
            case "id":
              // A status id missing from the config's status map leaves the value empty, but the
              // language formatting below still runs.
              if (gameConfig.getJSONObject("status").has(value)) {
                dataVal = gameConfig.getJSONObject("status").getJSONObject(value);
                value = dataVal.getString("title");
                if (dataVal.has("image")) {
                  icon = dataVal.getString("image");
                }
              } else {
                value = "";
              }
              break;
            case "role":
              // Values below 2, such as 0 or 1, use fixed language keys like ROLE1. Higher values
              // are keys into the config's roles map, which also supplies the icon.
              if (Integer.parseInt(value) < 2) {
                value = CobaHelper.getLangValue("ROLE" + value, this);
              } else {
                dataVal = gameConfig.getJSONObject("roles").getJSONObject(value);
                value = dataVal.getString("title");
                if (dataVal.has("image")) {
                  icon = dataVal.getString("image");
                }
              }
              break;
            case "scaner":
              // Scanner id "0" means none and shows the NO label; any other id must exist in the
              // config's scaner map.
              if (value.equals("0")) {
                value = CobaHelper.getLangValue("NO", this);
              } else {
                dataVal = gameConfig.getJSONObject("scaner").getJSONObject(value);
                value = dataVal.getString("title");
                if (dataVal.has("image")) {
                  icon = dataVal.getString("image");
                }
              }
              break;
            case "time":
              value = CobaHelper.secondToTime(value);
              break;
            default:
              value = "";
              break;
          }
          value = CobaHelper.getLangValue("LOGS_" + params.toUpperCase() + "_" + paramId.toUpperCase(), this, value);
          title = CobaHelper.getLangValue("LOGS_TITLE_" + params.toUpperCase() + "_" + paramId.toUpperCase(), this);
          break;
        case "params":
          dataVal = gameConfig.getJSONObject("params").getJSONObject(paramId);
          // A hidden parameter shows its title with the UNKNOWN label, and the type-specific
          // formatting below is skipped.
          if (dataVal.getBoolean("hidden")) {
            value = CobaHelper.getLangValue("LOGS_" + params.toUpperCase(), this, new Object[] { dataVal.getString("title"), CobaHelper.getLangValue("UNKNOWN", this)});
          } else {
            switch (dataVal.getString("type")) {
              case "list":
                // For a list parameter, value is an option id that is looked up in the values
                // array by its "id" field; no match (-1) shows UNKNOWN.
                int valInd = CobaHelper.indexOf(dataVal.getJSONArray("values"), "id", value);
                if (valInd > -1) {
                  value = dataVal.getJSONArray("values").getJSONObject(valInd).getString("title");
                } else {
                  value = CobaHelper.getLangValue("UNKNOWN", this);
                }
                break;
              case "slot":
                // For a slot parameter, a positive value is an eqs id and is shown by its title; 0
                // or less shows NO. Types not listed here, such as "value" or "text", keep the raw
                // value.
                if (Integer.parseInt(value) > 0) {
                  value = gameConfig.getJSONObject("eqs").getJSONObject(value).getString("title");
                } else {
                  value = CobaHelper.getLangValue("NO", this);
                }
                break;
              case "time":
                value = CobaHelper.secondToTime(value);
                break;
            }
            value = CobaHelper.getLangValue("LOGS_" + params.toUpperCase(), this, new Object[] { dataVal.getString("title"), value });
          }

          if (dataVal.has("image")) {
            icon = dataVal.getString("image");
          }
          title = CobaHelper.getLangValue("LOGS_TITLE_" + params.toUpperCase(), this);
          break;
        case "eqs":
          dataVal = gameConfig.getJSONObject("eqs").getJSONObject(paramId);
          value = CobaHelper.getLangValue("LOGS_" + params.toUpperCase(), this, new Object[] { dataVal.getString("title"), value});
          if (dataVal.has("image")) {
            icon = dataVal.getString("image");
          }
          title = CobaHelper.getLangValue("LOGS_TITLE_" + params.toUpperCase(), this);
          break;
        case "quests":
          dataVal = gameConfig.getJSONObject("quests").getJSONObject(paramId);
          switch (valType) {
            case 0:
            case 2:
              // Types 0 and 2 pass a single string: the quest title, plus " ( status label )" when
              // value is positive. For example, type 2 with value "3" formats LOGS_QUESTS_TYPE2
              // with the title followed by the QUESTS_STATUS3 text in brackets.
              value = CobaHelper.getLangValue("LOGS_" + params.toUpperCase() + "_TYPE" + String.valueOf(valType), this, dataVal.getString("title") +
                          ((Integer.parseInt(value) > 0) ? " ( " + CobaHelper.getLangValue("QUESTS_STATUS" + value, this) + " )" : ""));
              break;
            case 1:
              // Type 1 passes the title and the status label as two separate arguments to the
              // LOGS_QUESTS_TYPE1 string.
              value = CobaHelper.getLangValue("LOGS_" + params.toUpperCase() + "_TYPE" + String.valueOf(valType), this, new Object[]{dataVal.getString("title"), CobaHelper.getLangValue("QUESTS_STATUS" + value, this) });
              break;
            default:
              value = "";
              break;
          }
          if (dataVal.has("image")) {
            icon = dataVal.getString("image");
          }
          title = CobaHelper.getLangValue("LOGS_TITLE_" + params.toUpperCase() + "_TYPE" + String.valueOf(valType), this);
          break;
        default:
          value = "";
          break;
      }
      // A fresh object is built so that updateNotification receives only title, text and icon, not
      // the fields of the change record.
      data = new JSONObject();

      data.put("title", title);
      data.put("text", value);
      data.put("icon", icon);
      updateNotification(data);
    } catch (JSONException e) {
      Log.e(LOG_TAG, "showNotification" + e.toString());
    }
  }

  /**
   * Each TimerTask can be scheduled only once, so the old task is cancelled and a new one created.
   * Timer.schedule with a period runs at fixed delay: the first run comes after 1 s, then runs are
   * spaced by interval. Runs happen on the Timer's background thread, not the main thread.
   */
  void schedule() {
    Log.d(LOG_TAG, "schedule: " + String.valueOf(interval));
    if (tTask != null) tTask.cancel();
    if (interval > 0) {
      tTask = new TimerTask() {
        public void run() { if (gameConfig.has("gameId")) pereodical(); }
      };
      timer.schedule(tTask, 1000L, interval);
    }
  }

  /**
   * Negative times clamp to 0, which cancels the current task without scheduling another. For
   * example, setInterval(-5) returns 0, and setInterval(1000) returns 1000 after rescheduling.
   */
  public long setInterval(long time) {
    interval = time;
    if(interval < 0) interval = 0;
    ts = CobaHelper.getCurSecond();
    schedule();
    return interval;
  }

  /**
   * Always returns true; the values are appended to gameActs under webParams for the caller to
   * collect.
   */
  public boolean sendParamsToWeb(JSONArray values) {
    gameActsAdd("webParams", values);
    return true;
  }

  /**
   * gameParams.change returns a "change" flag, a "rules" array whose entries carry value, sender
   * and plus, and an optional "notification" record. Triggered rules run before the change flag is
   * raised and before the notification is shown, and they can call setParam again, so changes can
   * chain. Returns the flag, or false when a JSONException interrupts.
   */
  public boolean setParam(String key, String value, Integer mode, JSONObject sender) {
    boolean result = false;
    try {
      JSONObject data = gameParams.change(key, value, mode, sender);
      result = data.getBoolean("change");
      if (data.getJSONArray("rules").length() > 0) {
        for (int i = 0; i < data.getJSONArray("rules").length(); i++) {
          JSONObject act = data.getJSONArray("rules").getJSONObject(i);
          runCode(act.getString("value"), act.getJSONObject("sender"), act.getInt("plus"));
        }
      }
      if (result) {
        paramsChange(true);
      }
      if (data.has("notification") && data.getJSONObject("notification").length() > 0) {
        showNotification(data.getJSONObject("notification"));
      }
    } catch (JSONException e) {
      Log.e(LOG_TAG, "setParam)" + e.toString());
    }
    return result;
  }

  /**
   * "active" counts equipped items, "free" is total minus active (for example 5 owned with 2
   * active gives 3), and any other act returns the total. A JSONException returns 0.
   */
  public Integer getEqsCnt(String id, String act) {
    Log.d(LOG_TAG, "getEqsCnt " + act + " " + id);
    try {
      switch (act) {
        case "active":
          return gameParams.getActiveEqs(id);
        case "free":
          return (gameParams.getCntEqs(id) - gameParams.getActiveEqs(id));
        default:
          return gameParams.getCntEqs(id);
      }
    } catch (JSONException e) {
      Log.e(LOG_TAG, "getEqsCnt:" + e.toString());
      return 0;
    }
  }

  public Integer searchSlot(String slotId, Integer eqId) {
    return gameParams.searchSlot(slotId, eqId);
  }

  /**
   * Runs one rule. Parse errors are copied into the result and nothing runs. When the conditions
   * hold, runBefore either returns the then actions to apply, followed by runAfter bookkeeping, or
   * redirects the code to a QR page, beacon or Bluetooth serial write. When the conditions fail,
   * the else actions run with the same plus. If the parser itself throws, the returned object is
   * the empty one created first.
   */
  public JSONObject runCode(String code, JSONObject sender, Integer plus) {
    JSONObject result = new JSONObject();
    JSONObject compileCode;
    try {
      compileCode = gameActions.parser(code);
      result = new JSONObject("{\"errors\":[],\"result\":false}");

      // sender is replaced by gameActions.parseSender's result before any condition or action
      // reads fields such as name, level or baseName from it.
      sender = gameActions.parseSender(sender);

      if (compileCode.getJSONArray("errors").length() == 0) {
        if (checkIfs(compileCode.getJSONArray("ifAction"), sender, code)) {
          JSONObject runBeforeResult = runBefore(compileCode.getJSONArray("ifAction"), compileCode.getJSONArray("thenAction"), code, sender);
          if (runBeforeResult.getBoolean("run")) {
            JSONArray thenActions = runBeforeResult.getJSONArray("thenActions");
            if (thenActions.length() > 0) {
              for (int i = 0; i < thenActions.length(); i++) {
                runAction(thenActions.getJSONObject(i), sender, plus);
              }
            }
            runAfter(compileCode.getJSONArray("ifAction"), code, sender);
          } else {
            // A redirect target of "" (sender types other than 0, 1 and 2) matches no case, so the
            // code is dropped with no effect.
            switch (runBeforeResult.getString("target")) {
              case "qr":
                JSONObject currentPage = new JSONObject();
                currentPage.put("value", "qrPrint");
                currentPage.put("id", runBeforeResult.getString("codeText"));
                gameActsAdd("pages", currentPage);
                break;
              case "beaconOn":
                // The remaining code text is turned into a GUID by CobaBeacon.getGuidFromString
                // and broadcast as an iBeacon.
                gameBt.startBeacon(CobaBeacon.getGuidFromString(runBeforeResult.getString("codeText")), "iBeacon");
                break;
              case "bt":
                gameBt.gattSerialWrite(runBeforeResult.getString("codeText"));
                break;
            }
          }
        } else {
          if (compileCode.getJSONArray("elseAction").length() > 0) {
            for (int i = 0; i < compileCode.getJSONArray("elseAction").length(); i++) {
              runAction(compileCode.getJSONArray("elseAction").getJSONObject(i), sender, plus);
            }
          }
        }
      } else {
        result.put("errors", compileCode.getJSONArray("errors"));
      }
    } catch (JSONException e) {
      Log.e(LOG_TAG, "run)" + e.toString());
    }
    return result;
  }

  /**
   * Runs in two passes. The first looks for a "sender" then action of type 0, 1 or 2; the first
   * one found stops the run and returns the code text, with the then part removed, for runCode to
   * redirect. The second pass scans the conditions for flags, random selection and delays. If
   * neither returns early, all then actions are returned unchanged with run true.
   */
  private JSONObject runBefore(JSONArray ifActions, JSONArray thenActions, String codeText, JSONObject sender) {
    JSONObject result = new JSONObject();
    try {
      result.put("run", true);
      if (thenActions.length() > 0) {
        for (int i = 0; i < thenActions.length(); i++) {
          JSONObject act = thenActions.getJSONObject(i);
          String actionName = act.getString("name");

          // Only a "sender" action other than type 3 redirects the code
          switch (actionName) {
            case "sender":
              // Type 3 is left to runAction, which stops the beacon, so it does not redirect the
              // code here.
              if (act.getJSONArray("values").getInt(0) == 3) continue;
              break;
            default:
              continue;
          }

          codeText = gameActions.delThenActionText(codeText, thenActions);
          String actionTitle = "";

          // 0 redirects to a QR page, 1 to a Bluetooth serial write and 2 to a beacon; any other
          // value leaves the target empty.
          switch (act.getJSONArray("values").getInt(0)) {
            case 1:
              actionTitle = "bt";
              break;
            case 0:
              actionTitle = "qr";
              break;
            case 2:
              actionTitle = "beaconOn";
              break;
          }
          result.put("run", false);
          result.put("target", actionTitle);
          result.put("codeText", codeText);
          return result;
        }
      }

      if (ifActions.length() > 0) {
        JSONArray thenActionResult = new JSONArray();
        for (int i = 0; i < ifActions.length(); i++) {
          JSONObject act = ifActions.getJSONObject(i);
          String actionName = act.getString("name");

          switch (actionName) {
            case "notification":
            case "logs":
              // The notification and logs flags are copied into sender under the condition's name,
              // so later setParam calls receive them along with the sender.
              sender.put(act.getString("name"), act.getJSONArray("values").getInt(0));
              break;
            case "random":
              // Selects N distinct then actions when N is smaller than their count. For example, 3
              // then actions with random 2 might give indices [2, 0], and those two actions then
              // run in that order. When N is at least the count, nothing is selected and every
              // then action runs.
              if (act.getJSONArray("values").getInt(0) < thenActions.length()) {
                for (int j = 0; j < act.getJSONArray("values").getInt(0); j++) {
                  int rnd = CobaHelper.rnd(0, thenActions.length() - 1);
                  // Redraws until the index is not yet taken. Because N is below the action count,
                  // a free index always remains, so the loop ends.
                  while (CobaHelper.indexOf(thenActionResult, rnd) > -1) {
                    rnd = CobaHelper.rnd(0, thenActions.length() - 1);
                  }
                  thenActionResult.put(j, rnd);
                }

                for (int k = 0; k < thenActionResult.length(); k++) {
                  // Overwrites each chosen index in place with the action it points to, reusing
                  // the same array for the result.
                  thenActionResult.put(k, thenActions.getJSONObject(thenActionResult.getInt(k)));
                }

                result.put("thenActions", thenActionResult);
                return result;
              }
              break;
            case "time":
              // Time type 4 defers the whole rule. It stores a type 3 event that ends in values[1]
              // seconds and returns no actions for now. When the event expires, pereodical reruns
              // the code with sender "events" and plus 1; then the sender check here fails, so the
              // actions run instead of being delayed again.
              if (act.getJSONArray("values").getInt(0) == 4 && (!sender.getString("name").equals("events"))) {
                JSONObject event = new JSONObject();
                event.put("code", codeText);
                event.put("endDate", CobaHelper.getCurSecond() + act.getJSONArray("values").getLong(1));
                event.put("type", 3);
                gameParams.change("events.0", event.toString(), 1, new JSONObject("{\"logs\":0,\"notification\":0}"));

                result.put("thenActions", new JSONArray());
                return result;
              }
              break;
          }
        }
      }

      result.put("thenActions", thenActions);
    } catch (JSONException e) {
      Log.e(LOG_TAG, "run)" + e.toString());
    }
    return result;
  }

  /**
   * Runs only after the then actions were applied. Time types 1 and 2 store a type 1 event ending
   * values[1] seconds from now, which pereodical later drops without running anything. Type 3
   * stores a type 2 event, which pereodical reruns with plus 0 so that runAction can reverse the
   * change. "unique" appends its id to uniq, after which checkIf's unique condition fails for that
   * id.
   */
  private void runAfter(JSONArray ifActions, String codeText, JSONObject sender) {
    try {
      if (ifActions.length() > 0) {
        for (int i = 0; i < ifActions.length(); i++) {
          JSONObject act = ifActions.getJSONObject(i);
          String actionName = act.getString("name");

          switch (actionName) {
            case "time":
              switch (act.getJSONArray("values").getInt(0)) { // type of event
                case 1:
                case 2:
                  JSONObject event = new JSONObject();
                  event.put("code", codeText);
                  event.put("endDate", CobaHelper.getCurSecond() + act.getJSONArray("values").getLong(1));
                  event.put("type", 1);
                  gameParams.change("events.0", event.toString(), 1, new JSONObject("{\"logs\":0,\"notification\":0}"));
                  break;
                case 3:
                  // Skipped when the code is already running from an expired event, so the reverse
                  // run does not queue another reversal.
                  if (!(sender.getString("name").equals("events"))) {
                    event = new JSONObject();
                    event.put("code", codeText);
                    event.put("endDate", CobaHelper.getCurSecond() + act.getJSONArray("values").getLong(1));
                    event.put("type", 2);
                    gameParams.change("events.0", event.toString(), 1, new JSONObject("{\"logs\":0,\"notification\":0}"));
                  }
                  break;
              }
              break;
            case "unique":
              gameParams.change("uniq.0", act.getJSONArray("values").getString(0), 1, new JSONObject("{\"logs\":0,\"notification\":0}"));
              break;
          }
        }
      }
    } catch (JSONException e) {
      Log.e(LOG_TAG, "runAfter)" + e.toString());
    }
  }

  /**
   * With plus 1, actions apply as written. With any other plus, only statusTime, eq and param act,
   * using the opposite mode: for eq and param 1 and 2 swap and 3 and 4 swap, while statusTime mode
   * 1 becomes 2 and anything else becomes 1. The other actions do nothing when plus is not 1.
   * Actions with an empty values array are ignored.
   */
  public boolean runAction(JSONObject act, JSONObject sender, Integer plus) {
    try {
      if (act.getJSONArray("values").length() > 0) {
        String actionName = act.getString("name");
        switch (actionName) {
          case "status":
            if (plus == 1) {
              setParam("status.id", act.getJSONArray("values").getString(0), 0, sender);
              return true;
            }
            break;
          case "statusTime":
            if (plus == 1) {
              // values holds [mode, amount]; the amount at index 1 is what setParam changes on
              // status.time.
              setParam("status.time", act.getJSONArray("values").getString(1), act.getJSONArray("values").getInt(0), sender);
            } else {
              setParam("status.time", act.getJSONArray("values").getString(1), (act.getJSONArray("values").getInt(0) == 1) ? 2 : 1, sender);
            }
            return true;
          case "role":
          case "scaner":
            if (plus == 1) {
              setParam("status." + act.getString("name"), act.getJSONArray("values").getString(0), 0, sender);
              return true;
            }
            break;
          case "eq":
            if (plus == 1) {
              // values holds [eq id, mode, amount], which becomes key "eqs.<id>" with the amount
              // as value and the mode passed through.
              setParam("eqs." + act.getJSONArray("values").getString(0), act.getJSONArray("values").getString(2), act.getJSONArray("values").getInt(1), sender);
              return true;
            } else {
              switch (act.getJSONArray("values").getInt(1)) {
                case 1:
                  setParam("eqs." + act.getJSONArray("values").getString(0), act.getJSONArray("values").getString(2), 2, sender);
                  return true;
                case 2:
                  setParam("eqs." + act.getJSONArray("values").getString(0), act.getJSONArray("values").getString(2), 1, sender);
                  return true;
                case 4:
                  setParam("eqs." + act.getJSONArray("values").getString(0), act.getJSONArray("values").getString(2), 3, sender);
                  return true;
                case 3:
                  setParam("eqs." + act.getJSONArray("values").getString(0), act.getJSONArray("values").getString(2), 4, sender);
                  return true;
              }
            }
            break;
          case "questAdd":
            if (plus == 1) {
              setParam("quests." + act.getJSONArray("values").getString(0), act.getJSONArray("values").getString(1), 0, sender);
              return true;
            }
            break;
          case "questStatus":
            if (plus == 1) {
              // A quest status of "3" is written with mode 2; any other status uses mode 1.
              setParam("quests." + act.getJSONArray("values").getString(0), act.getJSONArray("values").getString(1), (act.getJSONArray("values").getString(1).equals("3")) ? 2 : 1, sender);
              return true;
            }
            break;
          case "param":
            if (gameConfig.getJSONObject("params").has(act.getJSONArray("values").getString(0))) {
              // A value at index 2 that starts with "f(" is computed by CobaHelper.fx from the
              // sender's level, the game config and the current values. The action's values array
              // is replaced in place before use.
              if (act.getJSONArray("values").getString(2).indexOf("f(") == 0) {
                act.put("values", CobaHelper.fx(act.getJSONArray("values"), sender.getDouble("level"), gameParams.getGameConfig(), gameParams.value));
              }

              // Parameters whose config marks them "game" are not stored; with plus 1 they are
              // queued for the web page through sendParamsToWeb, and a reverse run leaves them
              // untouched.
              if (gameConfig.getJSONObject("params").getJSONObject(act.getJSONArray("values").getString(0)).getBoolean("game")) {
                if (plus == 1) {
                  sendParamsToWeb(act.getJSONArray("values"));
                  return true;
                }
              } else {
                if (plus == 1) {
                  // The value sent is a two-element array literal made from values 2 and 3. For
                  // example, values ["hp", 1, "10", "0"] become key "params.hp", value "[10,0]"
                  // and mode 1.
                  setParam("params." + act.getJSONArray("values").getString(0), "[" + act.getJSONArray("values").getString(2) + "," + act.getJSONArray("values").getString(3) + "]", act.getJSONArray("values").getInt(1), sender);
                  return true;
                } else {
                  switch (act.getJSONArray("values").getInt(1)) {
                    case 1:
                      setParam("params." + act.getJSONArray("values").getString(0), "[" + act.getJSONArray("values").getString(2) + "," + act.getJSONArray("values").getString(3) + "]", 2, sender);
                      return true;
                    case 2:
                      setParam("params." + act.getJSONArray("values").getString(0), "[" + act.getJSONArray("values").getString(2) + "," + act.getJSONArray("values").getString(3) + "]", 1, sender);
                      return true;
                    case 3:
                      setParam("params." + act.getJSONArray("values").getString(0), "[" + act.getJSONArray("values").getString(2) + "," + act.getJSONArray("values").getString(3) + "]", 4, sender);
                      return true;
                    case 4:
                      setParam("params." + act.getJSONArray("values").getString(0), "[" + act.getJSONArray("values").getString(2) + "," + act.getJSONArray("values").getString(3) + "]", 3, sender);
                      return true;
                  }
                }
              }
            }
            break;
          case "code":
            if (plus == 1) {
              // The code id must be positive and present in the config's codes. Each of its rules
              // then runs with plus 1, and those rules can reach this case again.
              if (act.getJSONArray("values").getInt(0) > 0 && gameConfig.getJSONObject("codes").has(act.getJSONArray("values").getString(0))) {
                JSONArray rules = gameConfig.getJSONObject("codes").getJSONObject(act.getJSONArray("values").getString(0)).getJSONArray("rules");
                if (rules.length() > 0) {
                  for (int i = 0; i < rules.length(); i++) {
                    runCode(rules.getString(i), sender, 1);
                  }
                }
                return true;
              }
            }
            break;
          case "page":
            if (plus == 1) {
              // A page action with two values also passes an id to the page; with any other count,
              // only the page value is queued.
              if (act.getJSONArray("values").length() == 2) {
                gameActsAdd("pages", new JSONObject().put("value", act.getJSONArray("values").getString(0)).put("id", act.getJSONArray("values").getString(1)));
              } else {
                gameActsAdd("pages", new JSONObject().put("value", act.getJSONArray("values").getString(0)));
              }
            }
            break;
          case "message":
            if (plus == 1) {
              gameActsAdd("messages", new JSONObject().put("value", act.getJSONArray("values").getString(0)));
              return true;
            }
            break;
          case "webMessage":
            if (plus == 1) {
              gameActsAdd("webMessage", new JSONObject().put("value", act.getJSONArray("values").getString(0)).put("id", act.getJSONArray("values").getInt(1)));
              return true;
            }
            break;
          case "webChat":
            if (plus == 1) {
              gameActsAdd("webChat", new JSONObject().put("value", act.getJSONArray("values").getString(0)));
              return true;
            }
            break;
          case "sound":
            if (plus == 1) {
              // values[1] equal to 1 plays the sound even when the user turned sound off. No
              // vibration is requested, and the type is "game".
              playSound(act.getJSONArray("values").getString(0), act.getJSONArray("values").getInt(1) == 1, false, "game");
              return true;
            }
            break;
          case "sender":
            if (plus == 1) {
              // Only type 3 reaches this point with an effect, since runBefore redirects types 0
              // to 2; it calls devices("BT", 0), which stops the beacon.
              switch (act.getJSONArray("values").getInt(0)) {
                case 3:
                  devices("BT", 0);
                  break;
              }
            }
            break;
        }
      }
    } catch (JSONException e) {
      Log.e(LOG_TAG, "runAction)" + e.toString());
    }
    return false;
  }

  /**
   * useradd forces playback past the sound setting. Vibration is separate from sound and still
   * depends on the vibrate setting checked in vibrate().
   */
  public void playSound(String name, Boolean useradd, Boolean vibrate, String soundType) {
    try {
      if (userConfig.getBoolean("sound") || useradd) {
        gameAudio.play(name, soundType);
      }
    } catch (JSONException e) {
      Log.e(LOG_TAG, "playSound) " + e.toString());
    }
    if(vibrate) {
      vibrate(100);
    }
  }

  /**
   * Exposes the rule parser's three entry points to callers; an unknown act or a JSONException
   * returns an empty object.
   */
  public JSONObject code(String act, JSONArray values) {
    try {
      switch (act) {
        case "parserCode":
          return gameActions.parser(values.getString(0));
        case "parseIfCode":
          return gameActions.parseIf(values.getString(0), values.getString(1));
        case "parseThenCode":
          return gameActions.parseThen(values.getString(0));
      }
    } catch (JSONException e) {
      Log.e(LOG_TAG, "code) " + e.toString());
    }
    return new JSONObject();
  }

  /**
   * Each condition whose separator equals gameActions.separator("and") starts a new group, and the
   * others join the current group. A group passes when any of its members passes, and every group
   * must pass. For example, A and-separated, B and-separated, C or-separated forms [A] and [B, C],
   * which means A and (B or C). Empty input, and any JSONException caught below, end at the final
   * return true.
   */
  public boolean checkIfs(JSONArray ifs, JSONObject sender, String codeText) {
    if (ifs.length() > 0) {
      JSONArray ifActions = new JSONArray();
      int ifActionsInd = -1;
      try {
        for (int i = 0; i < ifs.length(); i++) {
          JSONObject act = ifs.getJSONObject(i);
          if (act.getString("separator").equals(gameActions.separator("and"))) {
            ifActionsInd++;
            ifActions.put(ifActionsInd, new JSONArray());
          }
          JSONArray tmp = ifActions.getJSONArray(ifActionsInd);
          tmp.put(act);
          ifActions.put(ifActionsInd, tmp);
        }
        if (ifActions.length() > 0) {
          boolean checkResult;
          boolean result;

          for (int i = 0; i < ifActions.length(); i++) {
            result = false;
            for (int j = 0; j < ifActions.getJSONArray(i).length(); j++) {
              checkResult = checkIf(ifActions.getJSONArray(i).getJSONObject(j), sender, codeText);
              if (checkResult) {
                result = true;
                break;
              }
            }
            if (!result) return result;
          }
        }
      } catch (JSONException e) {
        Log.e(LOG_TAG, "checkIfs) " + e.toString());
      }
    }
    return true;
  }

  /**
   * Tests one condition against gameParams.value, the game config, the sender or the user config;
   * unknown names, empty values and caught JSONExceptions give false.
   */
  public Boolean checkIf(JSONObject act, JSONObject sender, String codeText) {
    JSONObject params = gameParams.value;
    try {
      if (act.getJSONArray("values").length() > 0) {
        JSONArray values = act.getJSONArray("values");
        String actionName = act.getString("name");
        switch (actionName) {
          case "eq":
            // Mode 0 compares the owned count, treating a missing id as 0. Mode 1 is true when the
            // item's id is in its slot array and mode 2 when it is not. An empty slot array leaves
            // the switch and gives false for both modes.
            switch (values.getInt(1)) {
              case 0:
                int cnt = 0;
                if (params.getJSONObject("eqs").has(values.getString(0))) {
                  cnt = params.getJSONObject("eqs").getInt(values.getString(0));
                }
                return gameActions.checkIfCompare(cnt, values.getInt(2), values.getInt(3));
              case 1:
              case 2:
                JSONObject eq = gameConfig.getJSONObject("eqs").getJSONObject(values.getString(0));
                JSONArray slots = params.getJSONObject("params").getJSONArray(eq.getString("slot"));

                if (slots.length() > 0) {
                  for (int i = 0; i < slots.length(); i++) {
                    if (slots.getInt(i) == eq.getInt("id")) {
                      return (values.getInt(1) == 1);
                    }
                  }
                  return (values.getInt(1) != 1);
                }
            }
            break;
          case "quest":
            // Mode 0 means the quest was taken and mode 4 means it was not. Other modes compare
            // the stored status with mode minus 1; for example mode 3 passes when the status is 2.
            // A quest that is not taken gives false.
            switch (values.getInt(1)) {
              case 0:
                return params.getJSONObject("quests").has(values.getString(0));
              case 4:
                return !params.getJSONObject("quests").has(values.getString(0));
              default:
                if (params.getJSONObject("quests").has(values.getString(0))) {
                  return (params.getJSONObject("quests").getJSONObject(values.getString(0)).getInt("status") == values.getInt(1) - 1);
                }
            }
            break;
          case "param":
            if (gameConfig.getJSONObject("params").has(values.getString(0))) {
              switch (gameConfig.getJSONObject("params").getJSONObject(values.getString(0)).getString("type")) {
                case "value":
                  return gameActions.checkIfCompare(params.getJSONObject("params").getDouble(values.getString(0)), values.getInt(1), values.getDouble(2));
                case "text":
                  return gameActions.checkIfCompare(params.getJSONObject("params").getString(values.getString(0)), values.getInt(1), values.getString(2));
                case "list":
                case "time":
                  return gameActions.checkIfCompare(params.getJSONObject("params").getInt(values.getString(0)), values.getInt(1), values.getInt(2));
                case "slot":
                  // Mode 0 requires the item id in the slot array and any other mode requires its
                  // absence; an empty slot array gives false.
                  if (params.getJSONObject("params").getJSONArray(values.getString(0)).length() > 0) {
                    if (values.getInt(1) == 0) {
                      return CobaHelper.indexOf(params.getJSONObject("params").getJSONArray(values.getString(0)), values.getString(2)) > -1;
                    } else {
                      return CobaHelper.indexOf(params.getJSONObject("params").getJSONArray(values.getString(0)), values.getString(2)) == -1;
                    }
                  }
                  break;
              }
            }
            break;
          case "statusTime":
            return gameActions.checkIfCompare(params.getJSONObject("status").getInt("time"), values.getInt(0), values.getInt(1));
          case "status":
            return gameActions.checkIfCompare(params.getJSONObject("status").getInt("id"), values.getInt(0), values.getInt(1));
          case "role":
          case "scaner":
            return gameActions.checkIfCompare(params.getJSONObject("status").getInt(act.getString("name")), values.getInt(0), values.getInt(1));
          case "random":
            return true;
          case "unique":
            return CobaHelper.indexOf(params.getJSONArray("uniq"), values.getString(0)) == -1;
          case "time":
            // Type 4 always passes, because its delay is handled in runBefore. Types 2 and 3 ask
            // gameParams.checkEvents with the end time the rule would store, and type 1 asks it
            // with 0.
            switch (values.getInt(0)) { // type of event
              case 1:
                return gameParams.checkEvents(codeText, 0L);
              case 4:
                return true;
              case 2:
              case 3:
                return gameParams.checkEvents(codeText, CobaHelper.getCurSecond() + values.getLong(1));
            }
            break;
          case "date":
            return gameActions.checkIfCompare(CobaHelper.getCurSecond(), values.getInt(0), values.getInt(1));
          case "level":
            return gameActions.checkIfCompare(sender.getInt("level"), values.getInt(0), values.getInt(1));
          case "user":
            return gameActions.checkIfCompare(userConfig.getInt("uid"), values.getInt(0), values.getInt(1));
          case "sender":
            // Compares the sender's baseName with the value of the child named by values[1] in the
            // condition's "if" code; a missing child gives false.
            JSONObject code = gameActions.getCode(act.getJSONArray("code"), "if");
            if (code.has("child")) {
              if (code.getJSONObject("child").has(values.getString(1))) {
                return gameActions.checkIfCompare(sender.getString("baseName"), values.getInt(0), code.getJSONObject("child").getJSONObject(values.getString(1)).getString("value"));
              }
            }
            break;
          case "logs":
          case "notification":
            return true;
        }
      }
    } catch (JSONException e) {
      Log.e(LOG_TAG, "checkIf)" + e.toString());
    }
    return false;
  }

  /**
   * Overwrites one flag in userConfig, such as sound or vibrate, that later reads take effect from
   * immediately.
   */
  public void setUserConfig(String key, Boolean value) throws JSONException {
    userConfig.put(key, value);
  }

  /**
   * Scanning happens only when the fix status is 1 and the game config enables gps scaner. For
   * each object returned by filterObjects, its actions run with a "gps" sender whose level is the
   * distance. When a scanner is equipped, the first of those actions that getObjectsList maps to a
   * positive id adds an {id, level} entry. The geolocation data, with its scaner list, overwrites
   * the geolocation slot in gameActs.
   */
  private void pereodicalGeolocation(JSONObject geolocation) {
    gameGpsPereodicalCnt++;
    if (gameGpsPereodicalCnt > gameGpsPereodicalMax) {
      gameGpsPereodicalCnt = 0;
    }
    try {
      JSONArray scanerResult = new JSONArray();
      if ((geolocation.getInt("status") == 1) &&
        gameConfig.getJSONObject("config").getJSONObject("devices").getJSONObject("gps").has("scaner") &&
        gameConfig.getJSONObject("config").getJSONObject("devices").getJSONObject("gps").getBoolean("scaner")
      ) {
        JSONObject questsGeo;
        if (gameParams.value.has("quests")) {
          questsGeo = gameParams.value.getJSONObject("quests");
        } else {
          questsGeo = new JSONObject();
        }
        JSONArray checkResult = gameGeolocation.filterObjects(geolocation.getJSONObject("coords"), gameConfig.getJSONObject("map"), questsGeo);
        if (checkResult.length() > 0) {
          int scanerId = gameParams.value.getJSONObject("status").getInt("scaner");
          int status = 0;
          // The status id is read only when a scanner is equipped; otherwise 0 is passed to
          // getObjectsList.
          if (scanerId > 0) {
            status = gameParams.value.getJSONObject("status").getInt("id");
          }
          JSONArray actionResult;
          JSONObject row;
          JSONObject sender;
          JSONArray actions;
          for (int i = 0; i < checkResult.length(); i++) {
            row = checkResult.getJSONObject(i);
            actionResult = new JSONArray();
            // The key level is written unquoted, which org.json's lenient parser accepts.
            sender = new JSONObject("{\"name\":\"gps\",level:" + row.getDouble("coordLength") + "}");
            actions = new JSONArray();
            if (row.getJSONObject("properties").has("actions")) {
              actions = row.getJSONObject("properties").getJSONArray("actions");
            }
            if (actions.length() > 0) {
              for (int j = 0; j < actions.length(); j++) {
                runCode(actions.getString(j), sender, 1);
                actionResult.put(actions.getString(j));
              }
              if (actionResult.length() > 0) {
                for (int j = 0; j < actionResult.length(); j++) {
                  int objects = gameActions.getObjectsList(actionResult.getString(j), status, scanerId);
                  if (objects > 0) {
                    scanerResult.put(new JSONObject().put("id", objects).put("level", row.getString("coordLength")));
                    break;
                  }
                }
              }
            }
          }
          if (gameGpsPereodicalCnt % 3 == 0) {
            scanerBeep(scanerResult, scanerId);
          }
        }
      }
      // The scaner list is attached on every tick, and stays empty when scanning is off or nothing
      // matched.
      geolocation.put("scaner", scanerResult);
    } catch (JSONException e) {
      Log.e(LOG_TAG, "pereodicalGeolocation" + e.toString());
    }
    gameActsAdd("geolocation", geolocation);
  }

  /**
   * Bluetooth codes queued since the last tick run first with a "bt" sender; codes that produce
   * parse errors are collected under "serial" for the caller, and the queue is reset. Each scanned
   * row then triggers rules: checked rows run their ssid as code, while other rows run the rules
   * of every configured code whose btmac password matches the bssid or whose bt password matches
   * the name. This happens only while getStatus(false) is 1.
   */
  private void pereodicalBt(JSONArray list) {
    gameBtPereodicalCnt++;

    if (gameBtPereodicalCnt > gameBtPereodicalMax) {
      gameBt.checkStatus();
      gameBtPereodicalCnt = 0;
    }

    JSONArray scanerResult = new JSONArray();
    JSONArray serial = new JSONArray();

    if (gameBt.getStatus(false) == 1) {
      JSONArray listCode = gameBt.getListCode();
      JSONObject sender ;
      JSONObject row;
      JSONObject codeRes;
      JSONArray arr;
      if (listCode.length() > 0) {
        for (int i = 0; i < listCode.length(); i++) {
          try {
            sender = new JSONObject("{\"name\":\"bt\"}");
            codeRes = runCode(listCode.getString(i), sender, 1);

            if (codeRes.getJSONArray("errors").length() > 0) {
              serial.put(listCode.getString(i));
            }
            Log.d(LOG_TAG, "listCode:" + listCode.getString(i));
            Log.d(LOG_TAG, "data:" + codeRes.toString());
          } catch (JSONException e) {
            Log.e(LOG_TAG, "pereodicalBt listCode" + e.toString());
          }
        }
        gameBt.resetListCode();
      }

      if (list.length() > 0) {
        int scanerId = 0;
        int status = 0;

        // When the Bluetooth scaner option is off, scanerId stays 0, so no scanner entries are
        // built below.
        if (gameBt.getConfig("scaner")) {
          try {
            scanerId = gameParams.value.getJSONObject("status").getInt("scaner");
            if (scanerId > 0) {
              status = gameParams.value.getJSONObject("status").getInt("id");
            }
          } catch (JSONException e) {
            Log.e(LOG_TAG, "pereodicalBtscaner" + e.toString());
          }
        }

        for (int i = 0; i < list.length(); i++) {
          try {
            row = list.getJSONObject(i);
            arr = new JSONArray();

            sender = new JSONObject("{\"name\":\"bt\",level:" + row.getDouble("level") + "}");
            if (row.getBoolean("checked")) {
              runCode(row.getString("ssid"), sender, 1);
              arr.put(row.getString("ssid"));
            } else {
              if (gameConfig.getJSONObject("codes").length() > 0) {
                Iterator<String> keys = gameConfig.getJSONObject("codes").keys();
                while( keys.hasNext() ) {
                  JSONObject act = gameConfig.getJSONObject("codes").getJSONObject(keys.next());
                  if ((act.getString("password").length() > 0) && (act.getJSONArray("rules").length() > 0)) {
                    if ((act.getString("type").equals("btmac")) && CobaHelper.codeSearch(row.getString("bssid"), act.getString("password"))) {
                      for (int j = 0; j < act.getJSONArray("rules").length(); j++) {
                        runCode(act.getJSONArray("rules").getString(j), sender, 1);
                        arr.put(act.getJSONArray("rules").getString(j));
                      }
                    }
                    if ((act.getString("type").equals("bt")) && CobaHelper.codeSearch(row.getString("name"), act.getString("password"))) {
                      for (int j = 0; j < act.getJSONArray("rules").length(); j++) {
                        runCode(act.getJSONArray("rules").getString(j), sender, 1);
                        arr.put(act.getJSONArray("rules").getString(j));
                      }
                    }
                  }
                }
              }
            }
            if (gameBt.getConfig("scaner")) {
              if (scanerId > 0 && arr.length() > 0) {
                for (int j = 0; j < arr.length(); j++) {
                  int objects = gameActions.getObjectsList(arr.getString(j), status, scanerId);
                  if (objects > 0) {
                    // The level string is inserted into the JSON text as-is, so it has to be
                    // numeric text for the parse to succeed.
                    scanerResult.put(new JSONObject("{\"id\":" + String.valueOf(objects) + ",\"level\":" + row.getString("level") + "}"));
                    break;
                  }
                }
              }
            }
          } catch (JSONException e) {
            Log.e(LOG_TAG, "pereodicalBt" + e.toString());
          }
        }
        if (gameBt.getConfig("scaner")) {
          if (gameBtPereodicalCnt % 3 == 0) {
            scanerBeep(scanerResult, scanerId);
          }
        }
      }
    }
    // List of finded items
    try {
      // The summary overwrites the bt slot in gameActs on every call, even when Bluetooth status
      // is not 1, and carries the raw list, status, beacon name and connection.
      JSONObject bt = new JSONObject();
      bt.put("list", list);
      bt.put("status", gameBt.getStatus(false));
      bt.put("beacon", gameBt.beaconName);
      bt.put("connect", gameBt.getConnect());
      if (gameBt.getConfig("scaner")) {
        bt.put("scaner", scanerResult);
      }
      if (serial.length() > 0) {
        bt.put("serial", serial);
        Log.d(LOG_TAG, "serial:" + serial.toString());
      }
      gameActsAdd("bt", bt);
    } catch (JSONException e) {
      Log.e(LOG_TAG, "pereodicalBt" + e.toString());
    }
  }

  /**
   * Picks the nearest entry, the smallest level, and chooses a sound tier from it: at most 1 uses
   * "1", at most 5 uses "2", at most 15 uses "3" and above 15 uses "4". A missing or empty sound
   * moves on to the next test, so a level of 0.5 without sound "1" plays "2" if set, while a level
   * of 7 without "3" plays nothing. With sound off, only a 100 ms vibration is requested.
   */
  private void scanerBeep(JSONArray scanerResult, int scanerId) {
    if (scanerResult.length() > 0 && scanerId > 0) {
      try {
        if (userConfig.getBoolean("sound")) {
          double minLevel = scanerResult.getJSONObject(0).getDouble("level");
          for (int i = 1; i < scanerResult.length(); i++) {
            if (scanerResult.getJSONObject(i).getDouble("level") < minLevel) {
              minLevel = scanerResult.getJSONObject(i).getDouble("level");
            }
          }
          JSONObject scanerConfig = gameConfig.getJSONObject("scaner").getJSONObject(String.valueOf(scanerId));
          scanerConfig = scanerConfig.getJSONObject("sounds");

          if (minLevel <= 1 && scanerConfig.has("1") && scanerConfig.getString("1").length() > 0) {
            playSound(scanerConfig.getString("1"), false, true, "scaner");
          } else if (minLevel <= 5 && scanerConfig.has("2") && scanerConfig.getString("2").length() > 0) {
            playSound(scanerConfig.getString("2"), false, true, "scaner");
          } else if (minLevel <= 15 && scanerConfig.has("3") && scanerConfig.getString("3").length() > 0) {
            playSound(scanerConfig.getString("3"), false, true, "scaner");
          } else if (minLevel > 15 && scanerConfig.has("4") && scanerConfig.getString("4").length() > 0) {
            playSound(scanerConfig.getString("4"), false, true, "scaner");
          }
        } else {
          vibrate(100);
        }
      } catch (JSONException e) {
        Log.e(LOG_TAG, "scanerBeep" + e.toString());
      }
    }
  }

  /**
   * Runs on each timer tick while a game is loaded. Expired events are removed; type 2 events
   * rerun their code with plus 0, type 3 events with plus 1, and type 1 events are simply dropped.
   * Next come the current status's pereodical rules, and, if the status allows "use", the
   * pereodical rules of equipped items. Finally the geolocation, Bluetooth and audio helpers are
   * polled.
   */
  private void pereodical() {
    try {
      if (gameParams.value.length() > 0) {
        if (gameParams.value.has("events")) {
          JSONArray events = gameParams.value.getJSONArray("events");
          if (events.length() > 0) {
            boolean change = false;
            JSONArray newEvents = new JSONArray();
            JSONArray rules = new JSONArray();
            JSONObject event;
            JSONObject tmp;
            Long ts = CobaHelper.getCurSecond();
            for (int i = 0; i < events.length(); i++) {
              event = events.getJSONObject(i);
              // Example: at ts 150, an event of type 2 ending at 100 expires and its code reruns
              // with plus 0, while an event of type 1 ending at 200 stays in newEvents.
              if (ts >= event.getLong("endDate")) {
                change = true;
                switch (event.getInt("type")) {
                  case 2:
                    tmp = new JSONObject();
                    tmp.put("code", event.getString("code"));
                    tmp.put("plus", 0);
                    rules.put(tmp);
                    break;
                  case 3:
                    tmp = new JSONObject();
                    tmp.put("code", event.getString("code"));
                    tmp.put("plus", 1);
                    rules.put(tmp);
                    break;
                }
              } else {
                newEvents.put(event);
              }
            }

            if (change) {
              // The trimmed list is written before the expired rules run, so events those rules
              // add are stored on top of the list without the expired entries.
              gameParams.change("events.0", newEvents.toString(), 0, new JSONObject("{\"logs\":0,\"notification\":0}"));
              if (rules.length() > 0) {
                for (int i = 0; i < rules.length(); i++) {
                  JSONObject act = rules.getJSONObject(i);
                  runCode(act.getString("code"), new JSONObject("{\"name\":\"events\"}"), act.getInt("plus"));
                }
              }
            }
          }
        }

        // Pereodical calls
        if (gameParams.value.has("status") && gameParams.value.getJSONObject("status").has("id")) {
          String status = gameParams.value.getJSONObject("status").getString("id");
          // Status "0", or an id missing from the config, skips both the status rules and the
          // equipment rules.
          if ((!status.equals("0")) && gameConfig.getJSONObject("status").has(status)) {
            JSONObject curStatus = gameConfig.getJSONObject("status").getJSONObject(status);
            if (curStatus.getJSONObject("rules").getJSONArray("pereodical").length() > 0) {
              for (int i = 0; i < curStatus.getJSONObject("rules").getJSONArray("pereodical").length(); i++) {
                runCode(curStatus.getJSONObject("rules").getJSONArray("pereodical").getString(i), new JSONObject(), 1);
              }
            }
            if (CobaHelper.indexOf(curStatus.getJSONArray("permission"), "use") > -1) {
              JSONObject paramsConf = gameConfig.getJSONObject("params");
              JSONArray slotList = new JSONArray();
              if (paramsConf.length() > 0) {
                Iterator<String> keys = paramsConf.keys();
                while (keys.hasNext()) {
                  String key = keys.next();
                  if (paramsConf.getJSONObject(key).getString("type").equals("slot")) {
                    slotList.put(key);
                  }
                }
              }

              if (slotList.length() > 0 ) {
                for (int i = 0; i < slotList.length(); i++) {
                  JSONArray slotParams = gameParams.value.getJSONObject("params").getJSONArray(slotList.getString(i));
                  if (slotParams.length() > 0) {
                    for (int j = 0; j < slotParams.length(); j++) {
                      String id = slotParams.getString(j);
                      if ((!id.equals("0")) && gameConfig.getJSONObject("eqs").has(id)) {
                        JSONObject eqConf = gameConfig.getJSONObject("eqs").getJSONObject(id);
                        if (eqConf.has("pereodical")) {
                          JSONObject pereodical = eqConf.getJSONObject("pereodical");
                          // Only items whose pereodical block has title equal to the string "true"
                          // run their rules, each with an empty sender and plus 1.
                          if (pereodical.has("title") && pereodical.getString("title").equals("true")) {
                            if (pereodical.has("rules") && pereodical.getJSONArray("rules").length() > 0) {
                              for (int k = 0; k < pereodical.getJSONArray("rules").length(); k++) {
                                runCode(pereodical.getJSONArray("rules").getString(k), new JSONObject() , 1);
                              }
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    } catch (JSONException e) {
      Log.e(LOG_TAG, "pereodical. Error parsing " + e.toString());
    }

    Long ts = CobaHelper.getCurSecond();
    // Geolocation and audio are polled even after a JSONException above, because they sit outside
    // the try block; Bluetooth is polled only when its config enables it.
    pereodicalGeolocation(gameGeolocation.pereodical());

    if (gameBt.getConfig("enabled")) {
      pereodicalBt(gameBt.pereodical());
    }

    gameAudio.checkVolume();
    gameAudio.play("no", "no");
    this.ts = ts;
  }

  /**
   * Vibrates only when the user's vibrate flag is true and the duration is positive.
   */
  public void vibrate(Integer interval) {
    try {
      if (userConfig.getBoolean("vibrate") && interval > 0) {
        CobaHelper.vibrate(interval, this);
      }
    } catch (JSONException e) {
      Log.e(LOG_TAG, "vibrate. Error parsing " + e.toString());
    }
  }

  /**
   * Only logs, so the service and its timer keep running after the app's task is swiped away.
   */
  @Override
  public void onTaskRemoved(Intent rootIntent) {
    Log.d(LOG_TAG, "MyService onTaskRemoved");
  }

  /**
   * Returns the same MyBinder on each bind, giving clients direct access to this instance.
   */
  @Override
  public IBinder onBind(Intent intent) {
    Log.d(LOG_TAG, "MyService onBind");
    return binder;
  }

  @Override
  public void onRebind(Intent intent) {
    Log.d(LOG_TAG, "MyService onRebind");
    super.onRebind(intent);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    Log.d(LOG_TAG, "MyService onUnbind");
    return super.onUnbind(intent);
  }

  /**
   * Cancels the Timer so no ticks run after destruction; the game's helpers are released only by
   * the "stop" action through gameDeinit.
   */
  @Override
  public void onDestroy() {
    Log.d(LOG_TAG, "TeleportService onDestroy");
    if (timer != null) timer.cancel();
    super.onDestroy();
  }

  public int btStatus() {
    return gameBt.getStatus();
  }

  public int btConnect(String deviceAddress) {
    return gameBt.connect(deviceAddress);
  }

  public int btDisconnect() {
    return gameBt.disconnect();
  }

  public int btSetParams(JSONObject params) {
    gameBt.setParams(params);
    return 1;
  }

  /**
   * Strings longer than 18 characters are sent in 16-character pieces. For example, 40 characters
   * give sl = 39 / 16 = 2, so the pieces are 0–16, 16–32 and a final 8 characters; only the last
   * write's result is returned. Shorter strings go out in one write.
   */
  public boolean btSetSerial(String serial) {
    if (serial.length() > 18) {
      int s = 16;
      int sl = (serial.length() - 1)/s;

      for (int i = 0; i <= sl; i++) {
        if (i==sl) return gameBt.gattSerialWrite(serial.substring(i*s));
        else        gameBt.gattSerialWrite(serial.substring(i*s,(i+1)*s));
      }

      return true;
    }

    return gameBt.gattSerialWrite(serial);
  }

  public void devices(String device, Integer status) {
    devices(device, status, new JSONObject());
  }

  /**
   * For BT, status 1 starts a beacon with params name and type, and any other status stops it. For
   * GPS, status 1 starts location updates, and any other status stops them and stores the deinit
   * result in the geolocation slot of gameActs.
   */
  public void devices(String device, Integer status, JSONObject params) {
    switch (device) {
      case "BT":
        if (status != 1) {
          Log.d(LOG_TAG, "stopBeacon");
          gameBt.stopBeacon();
        } else {
          Log.d(LOG_TAG, "startBeacon");
          try {
            gameBt.startBeacon(params.getString("name"), params.getString("type"));
          } catch (JSONException e) {
            Log.e(LOG_TAG, "devices. BT " + e.toString());
          }
        }
        break;
      case "GPS":
        if (status != 1) {
          Log.d(LOG_TAG, "GPS Stop");
          gameActsAdd("geolocation", gameGeolocation.deinit());
        } else {
          Log.d(LOG_TAG, "GPS Start");
          gameGeolocation.init();
        }
        break;
    }
  }

  public JSONArray getLogsList(int from, int count, String orderType) {
    return gameParams.getLogsList(from, count, orderType);
  }

  /**
   * A local binder: clients in the same process call getService and then use the public methods of
   * this instance directly.
   */
  class MyBinder extends Binder {
    TeleportService getService() {
      return TeleportService.this;
    }
  }
}
