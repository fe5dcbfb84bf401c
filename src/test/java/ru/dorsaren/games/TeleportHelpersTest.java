/*
 * Checks the helpers the plugin's jobs rest on, each called directly rather than through Cordova.
 * The helpers are CobaHelper's formula, time and text functions, CobaBeacon's name checks, GUID
 * packing and scan-result parsing, TeleportGeolocation's map filter, and TeleportBt's device and
 * code lists. Tests share config and host from TeleportTestBase, and they reach TeleportBt's
 * private list and update method by reflection.
 */
package ru.dorsaren.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** Formulas, texts, beacon frames, map distances and the Bluetooth lists the jobs rest on. */
public class TeleportHelpersTest extends TeleportTestBase {

    @Test
    public void formulasEvaluateWithLevelAndParams() throws Exception {
        // Param 1 is 80 and param 8 is null; terms such as p1 in a formula read from this params
        // object.
        JSONObject state = new JSONObject("{\"params\":{\"1\":80,\"8\":null}}");
        // d takes the level argument, so with level 3 the formula d*2 puts 6 into the third slot
        // while the other slots stay as given.
        assertEquals("[1,0,6,0]", CobaHelper.fx(new JSONArray("[1,0,\"f(d*2)\",0]"), 3, config, state).toString());
        // p1 reads 80 from the state, so 80/4+1 gives 21 at level 0, and the fourth slot 1 is
        // kept.
        assertEquals("[1,0,21,1]", CobaHelper.fx(new JSONArray("[1,0,\"f(p1/4+1)\",1]"), 0, config, state).toString());
        // When the fourth slot is 2, or the formula cannot be read, as with q+ below, the result
        // has 1 in the second slot and 0 as its value.
        assertEquals("[1,1,0,2]", CobaHelper.fx(new JSONArray("[1,0,\"f(d)\",2]"), 3, config, state).toString());
        assertEquals("[1,1,0,0]", CobaHelper.fx(new JSONArray("[1,0,\"f(q+)\",0]"), 3, config, state).toString());
    }

    @Test
    public void timesAndEncodedTexts() {
        // 3725 seconds is 1 hour, 2 minutes and 5 seconds; the shorter cases below show that zero
        // hours, then zero minutes, are left out, and that a numeric string is accepted.
        assertEquals("01:02:05", CobaHelper.secondToTime(3725));
        assertEquals("02:05", CobaHelper.secondToTime("125"));
        assertEquals("05", CobaHelper.secondToTime(5));
        String text = "a_b,c;d$e\"f'g";
        String encoded = CobaHelper.parseText(text);
        // The encoded text must hold none of the underscore, comma, semicolon, dollar and quote
        // characters.
        assertFalse(encoded.matches(".*[_,;$\"'].*"));
        // The round trip restores every character except the single quote, which comes back as a
        // double quote.
        assertEquals("a_b,c;d$e\"f\"g", CobaHelper.unparseText(encoded));
        assertEquals("3.14", CobaHelper.toFixed(3.14159, 2));
        // At zero places, -3.2 is expected to come out as -4.
        assertEquals("-4", CobaHelper.toFixed(-3.2, 0));
    }

    @Test
    public void beaconNamesAndFrames() throws Exception {
        assertEquals(40, CobaBeacon.getMacSumm("AA:10:20:30:40:50"));
        // The name's x40 part must match the MAC, while a different value or a MAC with one group
        // fewer gives false.
        assertTrue(CobaBeacon.checkMac("7,x40", "AA:10:20:30:40:50"));
        assertFalse(CobaBeacon.checkMac("7,x41", "AA:10:20:30:40:50"));
        assertFalse(CobaBeacon.checkMac("7,x40", "AA:10:20:30:40"));
        // A one-character text and a 17-character text both give null instead of a GUID.
        assertNull(CobaBeacon.getGuidFromString("x"));
        assertNull(CobaBeacon.getGuidFromString("0123456789abcdefg"));
        String guid = CobaBeacon.getGuidFromString("7,1_1_0_1,,");
        // The GUID holds the code's characters as hex bytes, so parseUuid turns it back into the
        // same code text.
        assertEquals("37002C00-3100-5F00-3100-5F305F312C2C", guid);
        assertEquals("7,1_1_0_1,,", CobaBeacon.parseUuid(guid));
        AdvertiseData data = CobaBeacon.getAdvertiseData(guid, "iBeacon");
        // Company id 0x004c keys the iBeacon frame in the manufacturer-specific data.
        byte[] frame = data.getManufacturerSpecificData().get(0x004c);
        // Builds a raw advertising record around the frame: a length byte counting the type byte,
        // the two company-id bytes and the frame, then type 0xff, then the id low byte first, with
        // byte 3 left at zero as the high byte.
        byte[] record = new byte[frame.length + 4];
        record[0] = (byte) (frame.length + 3);
        record[1] = (byte) 0xff;
        record[2] = 0x4c;
        System.arraycopy(frame, 0, record, 4, frame.length);
        Method parseFromBytes = ScanRecord.class.getMethod("parseFromBytes", byte[].class);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("AA:10:20:30:40:50");
        org.robolectric.Shadows.shadowOf(device).setName("7,,6_1_b,40 ");
        // Game id 7 matches the name's leading 7, so the result is checked, and the data field
        // holds the name without its trailing 40 and space.
        JSONObject parsed = CobaBeacon.parse(new ScanResult(device, (ScanRecord) parseFromBytes.invoke(null, record), -75, 0),
                7, 0.89976, 7.7095, 0.111);
        assertEquals("iBeacon", parsed.getString("type"));
        assertEquals(guid.toLowerCase(), parsed.getString("uuid"));
        assertEquals(100, parsed.getInt("major"));
        assertEquals(200, parsed.getInt("minor"));
        assertEquals(1.011, parsed.getDouble("distance"), 1e-3);
        assertTrue(parsed.getBoolean("checked"));
        assertEquals("7,,6_1_b,", parsed.getString("data"));
        // A record with only a flags structure (length 2, type 1, value 6), parsed for game 8, is
        // typed unknown and left unchecked.
        JSONObject other = CobaBeacon.parse(new ScanResult(device, (ScanRecord) parseFromBytes.invoke(null, new byte[]{2, 1, 6}), -50, 0),
                8, 0.89976, 7.7095, 0.111);
        assertEquals("unknown", other.getString("type"));
        assertFalse(other.getBoolean("checked"));
    }

    @Test
    public void mapFeaturesWithin100Metres() throws Exception {
        TeleportGeolocation geo = new TeleportGeolocation(host.app);
        JSONObject map = config.getJSONObject("map");
        JSONObject near = new JSONObject().put("latitude", 55.7501).put("longitude", 37.6);
        // A point 0.0001° of latitude north finds one feature, and its coordLength of 11 is in
        // line with about 11 m.
        JSONArray found = geo.filterObjects(near, map, new JSONObject());
        assertEquals(1, found.length());
        assertEquals(11, found.getJSONObject(0).getInt("coordLength"));
        // A quest with status 0 adds a second feature; once its status is 1, only the first one is
        // found again.
        JSONObject quests = new JSONObject("{\"9\":{\"id\":9,\"status\":0}}");
        assertEquals(2, geo.filterObjects(near, map, quests).length());
        quests.getJSONObject("9").put("status", 1);
        assertEquals(1, geo.filterObjects(near, map, quests).length());
        JSONObject inZone = new JSONObject().put("latitude", 55.005).put("longitude", 37.005);
        // Inside a zone, coordLength is 0.
        assertEquals(0, geo.filterObjects(inZone, map, quests).getJSONObject(0).getInt("coordLength"));
        JSONObject byZone = new JSONObject().put("latitude", 55.0104).put("longitude", 37.005);
        assertEquals(1, geo.filterObjects(byZone, map, quests).length());
        // 0.0101° of latitude is about 1.1 km away, so nothing is found.
        JSONObject far = new JSONObject().put("latitude", 55.76).put("longitude", 37.6);
        assertEquals(0, geo.filterObjects(far, map, quests).length());
    }

    @Test
    public void btListAgesAndDeviceCodesTakeTheGameId() throws Exception {
        TeleportBt bt = new TeleportBt(host.app);
        bt.init(config);
        long now = CobaHelper.getCurSecond();
        Field list = TeleportBt.class.getDeclaredField("listResult");
        list.setAccessible(true);
        // Entries 5 and 4 seconds old: pereodical returns only the 4-second one, and a second call
        // still has one entry.
        list.set(bt, new JSONArray().put(new JSONObject().put("timestamp", now - 5)).put(new JSONObject().put("timestamp", now - 4)));
        assertEquals(now - 4, bt.pereodical().getJSONObject(0).getLong("timestamp"));
        assertEquals(1, bt.pereodical().length());
        Method update = TeleportBt.class.getDeclaredMethod("updateList", JSONObject.class);
        update.setAccessible(true);
        list.set(bt, new JSONArray());
        JSONObject seen = new JSONObject("{\"name\":\"n\",\"mac\":\"m\",\"rssi\":-60,\"checked\":false,\"distance\":1.234,\"type\":\"unknown\"}");
        // A repeat with the same name and MAC updates the row, so its level becomes 2.5, and only
        // the new name "o" adds a second row.
        update.invoke(bt, seen);
        update.invoke(bt, seen.put("distance", 2.5));
        update.invoke(bt, seen.put("name", "o"));
        JSONArray rows = bt.pereodical();
        assertEquals(2, rows.length());
        assertEquals(2.5, rows.getJSONObject(0).getDouble("level"), 0);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0);
        // The value is trimmed and a leading x becomes the game id 7, while "ax,5" is kept as it
        // is; resetListCode then empties the list.
        characteristic.setValue(" x,5 ");
        bt.bluetoothGattCallback.onCharacteristicChanged(null, characteristic);
        characteristic.setValue("ax,5");
        bt.bluetoothGattCallback.onCharacteristicChanged(null, characteristic);
        assertEquals("[\"7,5\",\"ax,5\"]", bt.getListCode().toString());
        bt.resetListCode();
        assertEquals(0, bt.getListCode().length());
    }
}
