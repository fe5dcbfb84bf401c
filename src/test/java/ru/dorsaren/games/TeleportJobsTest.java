/*
 * Drives each plugin job as the web app would, through TeleportTestBase's call, start, run and
 * poll helpers over a TeleportHost. Replies are compared as status and message, and delayed
 * results are read from host.replies. Side effects are checked on Robolectric shadows of the
 * notification manager, vibrator, media players, window, package manager, location manager and
 * Bluetooth adapter, scanner, GATT and advertiser. Ticks come from host.tick or waitSeconds, so
 * timed rules run in a fixed order.
 */
package ru.dorsaren.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** One test a job, each sent through Cordova's PluginManager as the web app sends it. */
public class TeleportJobsTest extends TeleportTestBase {

    @Test
    public void sessionStartsInForegroundAndStops() throws Exception {
        // Before any session, pereodical answers 0.
        assertEquals("OK 0", call("pereodical"));
        start();
        Notification notification = shadowOf(service()).getLastForegroundNotification();
        assertEquals("Teleport", shadowOf(notification).getContentTitle().toString());
        // Starting a session puts the service in the foreground with a Teleport notification, and
        // the first poll carries status 1.
        assertEquals(1, poll().getJSONObject("params").getJSONObject("status").getInt("id"));
        assertEquals("OK 1", call("check"));
        // deinit makes the service stop itself, after which pereodical answers 0 again.
        assertEquals("OK 1", call("deinit"));
        assertTrue(shadowOf(service()).isStoppedBySelf());
        assertEquals("OK 0", call("pereodical"));
        // A sticky restart hands the service no intent.
        assertEquals(Service.START_STICKY, service().onStartCommand(null, Service.START_FLAG_RETRY, 99));
    }

    @Test
    public void sessionWithoutGameStartsAndStops() {
        // With an empty game argument and game id 0, the session still starts and stops, but no
        // gameParams are loaded.
        assertEquals("OK 1", call("init", "Teleport", "On", "", 0, 42, true, true));
        assertNull(service().gameParams);
        assertEquals("OK 1", call("deinit"));
        assertTrue(shadowOf(service()).isStoppedBySelf());
    }

    @Test
    public void gameLibraryStoresListsAndDeletes() throws Exception {
        // Game id 0 is refused with 0, while games 7 and 8 are stored and listed together.
        assertEquals("OK 0", call("gameUpdate", 0, 42, "{}"));
        assertEquals("OK 1", call("gameUpdate", 7, 42, config.toString()));
        assertEquals("OK 1", call("gameUpdate", 8, 42, "{\"id\":8}"));
        assertEquals(2, new JSONArray(call("gameConfig", 0, 42).substring(3)).length());
        // The second argument must match the one given at update: 43 against the stored 42 returns
        // 0, as it does after the game is deleted.
        assertEquals("OK 0", call("gameConfig", 7, 43));
        // substring(3) drops the leading "OK " so that the message can be parsed as JSON.
        assertEquals("Scout", new JSONObject(call("gameConfig", 7, 42).substring(3))
                .getJSONObject("status").getJSONObject("1").getString("title"));
        assertEquals("OK 1", call("gameDelete", 7, 42));
        assertEquals("OK 0", call("gameConfig", 7, 42));
    }

    @Test
    public void editorParsesCodesIntoTranslatedTexts() throws Exception {
        start();
        // The code is game id, condition and action split by commas, and each part is translated
        // into readable text.
        JSONObject parsed = new JSONObject(call("parserCode", "7,1_5_1_4_50,1_1_2,").substring(3));
        assertEquals("Health >= 50", parsed.getJSONArray("ifAction").getJSONObject(0).getString("result"));
        assertEquals("Status: Wounded", parsed.getJSONArray("thenAction").getJSONObject(0).getString("result"));
        // parseIfCode returns the given separator alongside the translated text.
        JSONObject ifCode = new JSONObject(call("parseIfCode", "3_9_2", "$").substring(3));
        assertEquals("Quest Cache = Completed", ifCode.getString("result"));
        assertEquals("$", ifCode.getString("separator"));
        // An action whose value is not allowed is reported in the errors list.
        JSONObject thenCode = new JSONObject(call("parseThenCode", "1_5_4_0_3_0").substring(3));
        assertEquals("Value not allowed", thenCode.getJSONArray("errors").getString(0));
    }

    @Test
    public void runCodeAppliesThenOrElseActions() throws Exception {
        start();
        // Two conditions joined by $, actions joined by ;, and an else part after the last comma:
        // the conditions hold, so status becomes 2, Health falls from 100 to 70, and no reply is
        // sent right away.
        assertNull(call("runCode", "7,1_5_1_4_50$1_1_0_2,1_1_2;1_5_1_2_30_0;6_6_eqs;6_1_hi,6_1_no", "{}", 1));
        JSONObject state = poll();
        assertEquals(2, state.getJSONObject("params").getJSONObject("status").getInt("id"));
        // The messages list gets "wounded" before the rule's own "hi".
        assertEquals(70, params().getInt("1"));
        JSONObject actions = state.getJSONObject("actions");
        assertEquals("eqs", actions.getJSONArray("pages").getJSONObject(0).getString("value"));
        assertEquals("[{\"value\":\"wounded\"},{\"value\":\"hi\"}]", actions.getJSONArray("messages").toString());
        // Health is now 70, so the condition of at least 90 fails and the else message "no" is
        // queued.
        call("runCode", "7,1_5_1_3_90,6_1_yes,6_1_no", "{}", 1);
        assertEquals("no", poll().getJSONObject("actions").getJSONArray("messages").getJSONObject(0).getString("value"));
        // A text param under a log divisor is changed, not logged.
        assertNull(call("runCode", "7,5_2_2,1_5_2_0_Ann_0,", "{}", 1));
        assertEquals("Ann", params().getString("2"));
    }

    @Test
    public void changeParamIsLoggedAndNotified() throws Exception {
        start();
        // The change is applied at once, logged as the double 42.0, and shown in a "Parameter
        // changed" notification that names the param.
        assertNull(call("changeParam", "params.1", "[42,0]", 0));
        assertEquals(42, params().getInt("1"));
        JSONArray logs = service().getLogsList(0, 1, "DESC");
        assertEquals("42.0", logs.getJSONObject(0).getString("value"));
        Notification last = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("Parameter changed", shadowOf(last).getContentTitle().toString());
        assertEquals("Health: 42.0", shadowOf(last).getContentText().toString());
    }

    @Test
    public void pereodicalSendsParamsOncePerChangeAndPendingActions() throws Exception {
        start();
        // The first poll sends every param, here Health at 100.
        assertEquals(100, poll().getJSONObject("params").getJSONObject("params").getInt("1"));
        run("7,,6_4_hello_100;6_5_chat;1_5_8_0_5_0,");
        JSONObject state = poll();
        // The next poll has an empty params object, since params are sent once per change.
        assertEquals(0, state.getJSONObject("params").length());
        JSONObject actions = state.getJSONObject("actions");
        assertEquals(100, actions.getJSONArray("webMessage").getJSONObject(0).getInt("id"));
        assertEquals("chat", actions.getJSONArray("webChat").getJSONObject(0).getString("value"));
        assertEquals("[8,0,5,0]", actions.getJSONArray("webParams").getJSONArray(0).toString());
        // Queued actions are cleared once sent, so a further poll has none.
        assertEquals(0, poll().getJSONObject("actions").length());
    }

    @Test
    public void tickRunsStatusAndEquipmentRulesAndExpiredEvents() throws Exception {
        start();
        // Equipment setup alone leaves Health at 100.
        run("7,,3_5_1_1;1_5_3_0_5_1,");
        assertEquals(100, params().getInt("1"));
        run("7,,1_5_1_0_50_0,");
        // A single tick takes Health from 50 to 51.
        host.tick();
        assertEquals(51, params().getInt("1"));
        // Under this condition, 20 is added (51 to 71) and status 2 is set.
        run("7,4_1_3_1,1_5_1_1_20_0;1_1_2,");
        assertEquals(71, params().getInt("1"));
        // Two ticks take Health from 71 to 47, and by then the event list is empty.
        host.waitSeconds(2);
        assertEquals(47, params().getInt("1"));
        assertEquals(0, service().gameParams.value.getJSONArray("events").length());
    }

    @Test
    public void equipmentCountsAndSlots() throws Exception {
        start();
        // The counts of active, free and other equipment, and the slot search, are read after this
        // equipment setup.
        run("7,,3_5_1_3;1_5_3_0_5_2,");
        assertEquals("OK 1", call("getEqsCnt", "5", "active"));
        assertEquals("OK 2", call("getEqsCnt", "5", "free"));
        assertEquals("OK 3", call("getEqsCnt", "5", "other"));
        assertEquals("OK 1", call("searchSlot", "3", 5));
        assertEquals("OK 0", call("searchSlot", "3", 0));
    }

    @Test
    public void logsArePagedInOrder() throws Exception {
        start();
        // Three logged changes, with values 1, 2 and 3.
        for (int i = 1; i <= 3; i++) call("changeParam", "params.1", "[" + i + ",0]", 0);
        JSONArray page = new JSONArray(call("getLogsList", 1, 2, "DESC").substring(3));
        assertEquals(2, page.length());
        // With arguments 1, 2 and DESC, the page holds the values 1.0 and then 2.0.
        assertEquals("1.0", page.getJSONObject(0).getString("value"));
        assertEquals("2.0", page.getJSONObject(1).getString("value"));
        // In ASC order, the first entry is the "load" log written when the session started.
        assertEquals("load", new JSONArray(call("getLogsList", 0, 1, "ASC").substring(3)).getJSONObject(0).getString("paramId"));
    }

    @Test
    public void notificationIsShownAndQueued() throws Exception {
        start();
        // The notification is shown at once, repeated in the next poll's actions, and comes with a
        // 100 ms vibration.
        assertEquals("OK 1", call("notification", "Alarm", "Run", ""));
        Notification shown = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("Alarm", shadowOf(shown).getContentTitle().toString());
        assertEquals("Run", shadowOf(shown).getContentText().toString());
        assertEquals("{\"title\":\"Alarm\",\"text\":\"Run\"}", poll().getJSONObject("actions").getJSONObject("notification").toString());
        Vibrator vibrator = (Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void soundsPlayAndVibrationFollowsSettings() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The listener must be set before start so that the players start creates are recorded.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        start();
        int def = host.app.getResources().getIdentifier("def", "raw", host.app.getPackageName());
        int no = host.app.getResources().getIdentifier("no", "raw", host.app.getPackageName());
        assertTrue(def > 0 && no > 0);
        // Start creates a player for the "no" raw sound and then one for "def", and only the
        // second one is playing.
        assertEquals(no, players.get(0).getSourceResId());
        assertEquals(def, players.get(1).getSourceResId());
        assertTrue(players.get(1).isReallyPlaying());
        // Game sounds are read from game 7's sound folder.
        call("play", "near.wav", 0, 1);
        assertEquals(DataSource.toDataSource(CobaHelper.getPath("sound", 7) + "near.wav"), players.get(2).getDataSource());
        // With sound off, play with second argument 0 creates no player, while with 1 the file
        // plays anyway on the same third player.
        call("setSound", false);
        call("play", "far.wav", 0, 1);
        assertEquals(3, players.size());
        call("play", "far.wav", 1, 1);
        assertEquals(DataSource.toDataSource(CobaHelper.getPath("sound", 7) + "far.wav"), players.get(2).getDataSource());
        // A rule's second sound replaces the first before it starts, on a player that refuses
        // calls in the wrong state, as the phone's does.
        players.get(2).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // Two sound actions in one rule leave far.wav as the data source even on a player that
        // emulates invalid-state errors.
        call("runCode", "7,,6_2_near.wav_1;6_2_far.wav_1,", "{}", 1);
        assertEquals(DataSource.toDataSource(CobaHelper.getPath("sound", 7) + "far.wav"), players.get(2).getDataSource());
        Vibrator vibrator = (Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE);
        call("vibrate", 300);
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
        // With vibration off, the later 500 ms request leaves the last duration at 300.
        call("setVibrate", false);
        call("vibrate", 500);
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void screenLockKeepsScreenOn() {
        // screenLock sets FLAG_KEEP_SCREEN_ON on the activity window, and false clears it.
        call("screenLock", true);
        int flags = host.activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        call("screenLock", false);
        flags = host.activity.getWindow().getAttributes().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void openPageStartsSettingsScreens() {
        // Only the location settings intent is made resolvable, and dateTime starts no activity.
        Intent gps = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.name = "Location";
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(gps, info);
        call("openPage", "dateTime");
        assertNull(shadowOf(host.app).getNextStartedActivity());
        call("openPage", "gps");
        Intent started = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.getAction());
        // The settings screen is started with FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void permissionsAreRequestedAndAnswered() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
        // An already granted permission answers "granted" at once, while READ_CONTACTS is answered
        // with ERROR 0.
        assertEquals("OK \"granted\"", call("permission", Manifest.permission.CAMERA));
        assertEquals("ERROR 0", call("permission", Manifest.permission.READ_CONTACTS));
        // Fine location is not yet granted, so no reply comes until the request result arrives.
        assertNull(call("permission", Manifest.permission.ACCESS_FINE_LOCATION));
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        host.cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // The reply is "id action status message", so splitting in three parts leaves "OK
        // \"never\"" at index 2.
        assertEquals("OK \"never\"", host.replies.get(host.replies.size() - 1).split(" ", 3)[2]);
        call("permission", Manifest.permission.WRITE_EXTERNAL_STORAGE);
        request = shadowOf(host.activity).getLastRequestedPermission();
        host.cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("OK \"granted\"", host.replies.get(host.replies.size() - 1).split(" ", 3)[2]);
    }

    @Test
    public void geolocationFeedsPositionAndMapScanner() throws Exception {
        // Bluetooth is switched off in the game config before start.
        config.getJSONObject("config").getJSONObject("devices").getJSONObject("bt").put("enable", false);
        start();
        LocationManager lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With the network provider off, status and start both answer 3.
        assertEquals("OK 3", call("geolocationStatus"));
        assertEquals("OK 3", call("geolocationStart"));
        run("7,,1_4_1,");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(55.7501);
        here.setLongitude(37.6);
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        // A GPS fix 0.0001° north of the map feature.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // This poll drains what start queued, so the poll after the tick holds only that tick's
        // actions.
        poll();
        host.tick();
        JSONObject geo = poll().getJSONObject("actions").getJSONObject("geolocation");
        assertEquals(1, geo.getInt("status"));
        assertEquals(55.7501, geo.getJSONObject("coords").getDouble("latitude"), 1e-9);
        assertEquals(4, geo.getJSONArray("scaner").getJSONObject(0).getInt("id"));
        // The tick reports status 1 with the fix and lists feature 4 in scaner, and Health drops
        // from 100 to 99.
        assertEquals(99, params().getInt("1"));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The player listener is set here, so players.get(0) is the first player created from this
        // point on.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        host.tick();
        host.tick();
        // Two more ticks play far.wav from game 7's sound folder.
        assertEquals(DataSource.toDataSource(CobaHelper.getPath("sound", 7) + "far.wav"), players.get(0).getDataSource());
        assertEquals("OK 1", call("geolocationStop"));
        assertEquals(0, poll().getJSONObject("actions").getJSONObject("geolocation").getInt("status"));
    }

    /**
     * Grants coarse location and turns the shadow adapter on before the Bluetooth jobs are used.
     */
    private BluetoothAdapter adapterOn() {
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = ((BluetoothManager) host.app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    @Test
    public void bleScanRunsCodesOfCheckedGameBeacons() throws Exception {
        BluetoothAdapter adapter = adapterOn();
        start();
        assertEquals("OK 1", call("btStatus"));
        assertEquals("OK 1", call("btSetParams", "{\"a\":1}"));
        // Waits up to 2 seconds (100 × 20 ms) for a scan callback to appear on the shadow scanner.
        for (int i = 0; i < 100 && shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty(); i++) {
            Thread.sleep(20);
        }
        String mac = "AA:10:20:30:40:50";
        android.bluetooth.BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName("7,,6_1_beacon,40");
        // The record holds only a flags structure, so the code comes from the device name.
        ScanRecord record = (ScanRecord) ScanRecord.class.getMethod("parseFromBytes", byte[].class).invoke(null, new byte[]{2, 1, 6});
        shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next()
                .onScanResult(1, new ScanResult(device, record, -59, SystemClock.elapsedRealtimeNanos()));
        poll();
        host.tick();
        JSONObject actions = poll().getJSONObject("actions");
        assertEquals("beacon", actions.getJSONArray("messages").getJSONObject(0).getString("value"));
        JSONObject found = actions.getJSONObject("bt").getJSONArray("list").getJSONObject(0);
        assertEquals(mac, found.getString("bssid"));
        assertTrue(found.getBoolean("checked"));
        // A checked beacon runs its own code only, not the btmac code 11 that matches its MAC.
        assertEquals(100, params().getInt("1"));
        call("deinit");
        // deinit leaves no TeleportBt.BluetoothReceiver registered.
        assertTrue(shadowOf(host.app).getRegisteredReceivers().stream()
                .noneMatch(wrapper -> wrapper.broadcastReceiver instanceof TeleportBt.BluetoothReceiver));
    }

    @Test
    public void btSerialDeviceWritesAndSendsCodes() throws Exception {
        BluetoothAdapter adapter = adapterOn();
        start();
        String mac = "00:11:22:33:44:55";
        // btConnect answers 0, and the GATT connection is then completed through the shadow.
        assertEquals("OK 0", call("btConnect", mac));
        BluetoothGatt gatt = shadowOf(adapter.getRemoteDevice(mac)).getBluetoothGatts().get(0);
        BluetoothGattService serial = new BluetoothGattService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), 0);
        // Serial service 0000ffe0 with characteristic 0000ffe1, which allows writes without
        // response and notifications.
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        serial.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(serial);
        gatt.discoverServices();
        shadowOf(gatt).getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        // After discovery, btSetSerial writes the text to the device.
        assertEquals("OK 1", call("btSetSerial", "hello"));
        assertEquals("hello", new String(shadowOf(gatt).getLatestWrittenBytes()));
        // The incoming value is trimmed and its leading x becomes game id 7, so the rule queues
        // the message "serial".
        characteristic.setValue(" x,,6_1_serial, ");
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        poll();
        host.tick();
        assertEquals("serial", poll().getJSONObject("actions").getJSONArray("messages").getJSONObject(0).getString("value"));
        assertEquals("OK 1", call("btDisconnect"));
        // After disconnect, a write answers 0.
        assertEquals("OK 0", call("btSetSerial", "bye"));
    }

    @Test
    public void beaconAdvertisesAndStops() throws Exception {
        BluetoothAdapter adapter = adapterOn();
        start();
        String uuid = "37002c00-3100-3200-3300-340035003600";
        assertEquals("OK 1", call("beaconStart", uuid));
        org.robolectric.shadows.ShadowBluetoothLeAdvertiser advertiser = shadowOf(adapter.getBluetoothLeAdvertiser());
        byte[] data = advertiser.getLastAdvertisingData().getManufacturerSpecificData().get(0x004c);
        // The UUID sits in bytes 2 to 17 of the manufacturer data under company id 0x004c.
        assertEquals(UUID.fromString(uuid), CobaBeacon.getGuidFromByteArray(java.util.Arrays.copyOfRange(data, 2, 18)));
        assertEquals(1, advertiser.getAdvertisementRequestCount());
        assertEquals("OK 1", call("beaconStop"));
        assertEquals(0, advertiser.getAdvertisementRequestCount());
        // Rule action 6_7_2 starts advertising and 6_7_3 stops it.
        run("7,1_1_0_1,6_7_2,");
        assertEquals(1, advertiser.getAdvertisementRequestCount());
        run("7,1_1_0_1,6_7_3,");
        assertEquals(0, advertiser.getAdvertisementRequestCount());
        // With the adapter off and BLE scanning not always available, the start action leaves no
        // advertisement running.
        shadowOf(adapter).setEnabled(false);
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        run("7,1_1_0_1,6_7_2,");
        assertEquals(0, advertiser.getAdvertisementRequestCount());
    }
}
