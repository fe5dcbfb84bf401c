/*
 * Static helpers that turn BLE scan results into JSON and build iBeacon advertisements. parse
 * reads the manufacturer data for company id 0x004C. It decodes the iBeacon layout there,
 * estimates distance through calculateDistance, and accepts a device name only when it starts with
 * the game id and ends in a two-digit suffix equal to getMacSumm of the MAC. getAdvertiseData
 * writes the same 23-byte layout that parse reads, and getGuidFromString and parseUuid move short
 * text into and out of the UUID slot. The remaining methods format GATT characteristics and
 * advertising error codes.
 */
package ru.dorsaren.games;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CobaBeacon {
    public static final String LOG_TAG = "CobaBeacon";
    private static final String UUID_esp32 = "9a8ca9ef-e43f-4157-9fee-c37a3d7dc12d";
    private static final String UUID_hm10 = "0000ffe0-0000-1000-8000-00805f9b34fb";

    /**
     * Written as the advertised major and minor by getAdvertiseData; parse does not compare
     * against them.
     */
    private static final int majorBeaconId = 100;
    private static final int minorBeaconId = 200;

    /**
     * Returns an object with type, data, checked, mac, rssi (as a string), btType, name and
     * distance, plus uuid, major, minor and txPower for iBeacons; a, b and c are the curve
     * constants passed on to calculateDistance. On JSONException the error is logged and the
     * partly filled object is returned.
     */
    public static JSONObject parse(ScanResult scanResult, int gameId, double a, double b, double c) {
        JSONObject result = new JSONObject();
        try {
            ScanRecord scanRecord = scanResult.getScanRecord();
            BluetoothDevice bluetoothDevice = scanResult.getDevice();
            // Null when the record has no data for company id 0x004C, which leaves the type as
            // unknown.
            byte[] manufacturerData = scanRecord.getManufacturerSpecificData(0x004C);
            result = new JSONObject()
                    .put("type", "unknown")
                    .put("data", "")
                    .put("checked", false)
                    .put("mac", bluetoothDevice.getAddress())
                    .put("rssi", String.valueOf(scanResult.getRssi()))
                    .put("btType", bluetoothDevice.getType());

            String _name = bluetoothDevice.getName();
            // A missing name becomes empty, so the length check further down simply fails.
            if (_name == null) {
                _name = "";
            }
            else{
                _name = _name.trim();
            }

            result.put("name", _name);

            int txPower = 0;
            if (manufacturerData != null) {
                    // The frame checked here is 23 bytes: 0x02 0x15, a 16-byte UUID, big-endian
                    // major and minor, then one signed tx power byte.
                    if (manufacturerData.length >= 23 && manufacturerData[0] == 0x02 && manufacturerData[1] == 0x15) {
                        //iBeacon
                        result.put("type", "iBeacon");
                        String uuid = getGuidFromByteArray(Arrays.copyOfRange(manufacturerData, 2, 18)).toString();
                        result.put("uuid", uuid);
                        // Read as unsigned big-endian: bytes 0x00 0x64 give 0*256 + 100 = 100.
                        result.put("major", (manufacturerData[18] & 0xff) * 0x100 + (manufacturerData[19] & 0xff));
                        result.put("minor", (manufacturerData[20] & 0xff) * 0x100+ (manufacturerData[21] & 0xff));
                        // Kept signed, so a byte 0xC5 becomes -59.
                        txPower = manufacturerData[22];
                        result.put("txPower", txPower);
                    }
            }
            // A zero tx power means no iBeacon frame was read, so the fallback -59 is used; rssi
            // is parsed back from the string stored earlier.
            if (txPower != 0) result.put("distance", calculateDistance(txPower,result.getDouble("rssi"), a, b, c));
            else result.put("distance", calculateDistance(-59,result.getDouble("rssi"), a, b, c));

            if (_name.length() > 2) {
                boolean checked = checkMac(_name, result.getString("mac"));
                // Example with gameId 7 and a MAC whose sum is 15: the name 7,abc15 passes, and
                // data becomes 7,abc, keeping the game prefix.
                if (checked && _name.startsWith(String.valueOf(gameId)+",")) {
                    result.put("checked", checked);
                    result.put("data", _name.substring(0, _name.length() - 2));
                    // An iBeacon that also carries a valid name keeps its iBeacon type.
                    if (result.getString("type").equals("unknown")) result.put("type", "BLE");
                }
            }

        } catch (JSONException e) {
            Log.e(LOG_TAG, "-beaconParser-:" + e.toString());
            Log.e(LOG_TAG, "res:" + result.toString());
        }
        return result;
    }

    /**
     * The last two characters of data must parse as a decimal equal to getMacSumm(mac); a
     * non-numeric tail returns false, and mac must have the 17-character XX:XX:XX:XX:XX:XX form.
     */
    public static boolean checkMac(String data, String mac) {
        if ((data.length() > 3) && (mac.length() == 17)) {
            try {
                int dataMac10 = Integer.parseInt(data.substring(data.length() - 2));
                int macSumm = getMacSumm(mac);
                return dataMac10 == macSumm;
            } catch (NumberFormatException ignored) { }
        }
        return false;
    }

    /**
     * Sums the last five hex octets, skipping the first, and keeps the sum mod 100, so the result
     * is 0..99, or -1 for a badly formed MAC. Example: 00:FF:FF:FF:FF:FF gives 5*255 = 1275, so
     * 75.
     */
    public static int getMacSumm(String mac){
        int result = -1;
        if (mac.length() == 17) {
            String[] macChunks = mac.split(":");
            if (macChunks.length == 6) {
                try{
                    int cs = 0;
                    cs += Integer.parseInt(macChunks[1], 16);
                    cs += Integer.parseInt(macChunks[2], 16);
                    cs += Integer.parseInt(macChunks[3], 16);
                    cs += Integer.parseInt(macChunks[4], 16);
                    cs += Integer.parseInt(macChunks[5], 16);
                    result = cs % 100;
                }catch (NumberFormatException e){
                    Log.e(LOG_TAG, "getMacSumm:" + e.toString());
                    result = -1;
                }
            }
        }
        return result;
    }

    /**
     * Turns each hex byte of a 36-character UUID into the char with that code and drops zero
     * bytes, such as the padding getGuidFromString inserts; the pair 41 gives A. Other lengths
     * give an empty string, and a non-hex pair throws NumberFormatException.
     */
    public static String parseUuid(String uuid){
        String res = "";

        if (uuid.length() == 36) {
            uuid = uuid.replaceAll("-", "");
            if (uuid.length() == 32) {
                for (int i = 0; i < 16; i++) {
                    String tmpStr = uuid.substring(i*2, i*2+2);
                    int chUnicode = Integer.parseInt(tmpStr, 16);
                    if ((chUnicode > 0)&&(chUnicode<=255))
                        res += String.valueOf(Character.toChars(chUnicode));
                }
            }
        }
        return res;
    }

    /**
     * Both values are normally negative dBm, so the ratio is positive. Below 1 (a stronger signal
     * than the reference) the result is ratio^10; otherwise it is a*ratio^b + c. Example: rssi -59
     * at txPower -59 gives ratio 1, so a + c; rssi -50 gives 0.847^10, about 0.19.
     */
    protected static double calculateDistance(int txPower, double rssi, double a, double b, double c) {
        if (rssi == 0) {
            return -1.0; // if we cannot determine distance, return -1.
        }

        double ratio = rssi/txPower;
        if (ratio < 1.0) {
            return Math.pow(ratio,10);
        }
        else {
            return a*Math.pow(ratio,b) + c;
        }
    }

    public static UUID getGuidFromByteArray(byte[] bytes) {
        // ByteBuffer is big-endian by default, so the first 8 bytes become the most significant
        // half; fewer than 16 bytes throw BufferUnderflowException.
        ByteBuffer bb = ByteBuffer.wrap(bytes);
        long high = bb.getLong();
        long low = bb.getLong();
        return new UUID(high, low);
    }

    /**
     * Inverse of getGuidFromByteArray, giving the 16 bytes in the same big-endian order.
     */
    public static byte[] getByteArrayFromGuid(UUID uuid) {
        byte[] strBuf = new byte[16];
        ByteBuffer bb = ByteBuffer.wrap(strBuf);
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());
        return bb.array();
    }

    /**
     * Encodes each char as hex, inserts 00 pairs among the leading bytes to reach 32 digits, and
     * formats the result as 8-4-4-4 plus the rest. Returns null for empty input, for more than 32
     * digits, or on any exception.
     */
    public static String getGuidFromString(String guid) {
        String result = "";
        if (guid.length() > 0) {
            try {
                Log.d(LOG_TAG, "value:" + guid);
                for (int i = 0; i < guid.length(); i++) {
                    char chr = guid.charAt(i);
                    // Integer.toHexString adds no leading zero, so chars below 0x10 give one digit
                    // and chars above 0xFF give more than two.
                    result += Integer.toHexString(chr);
                }
                result = result.toUpperCase();
                if (result.length() > 32) return null; // слишком длинная строка нам для уида не подходит? сразу возвращаем null

                // Inserting from the highest index down keeps the earlier insertion points in
                // place. Example: 24 digits give cntZero 4, and the result is p1 00 p2 00 p3 00 p4
                // 00 followed by p5 to p12, 32 digits. The insert at i*2 needs at least 2*cntZero
                // digits, so fewer than 16 digits throw there and the catch returns null.
                int cntZero = (32 - result.length()) / 2;
                if (cntZero > 0){
                    for (int i = cntZero; i >= 1; i--) {
                        result = result.substring(0, i*2) + "00" + result.substring(i*2);
                    }

                }
                result = result.substring(0,8)+"-"+result.substring(8,12)+"-"+result.substring(12,16)+"-"+result.substring(16,20)+"-"+result.substring(20);
                Log.d(LOG_TAG, "result:" + result);
            } catch (Exception e) {
                Log.e(LOG_TAG, "getGuidFromString:" + e.toString());
                return null;
            }
        }
        else return null;
        return result;
    }

    /**
     * Fills the same 23-byte frame that parse reads: the UUID from value, major 100, minor 200 and
     * tx power -75, under company id 0x004C. value must be accepted by UUID.fromString, which
     * otherwise throws IllegalArgumentException.
     */
    public static AdvertiseData getAdvertiseData(String value, String type) {
        byte txPower = -75;
        byte[] manufacturerData = new byte[23];
        ByteBuffer manufacturerDataBuffer = ByteBuffer.wrap(manufacturerData);

        //Set the beacon type - 0x0215 is iBeacon
        manufacturerDataBuffer.order(ByteOrder.BIG_ENDIAN);
        manufacturerDataBuffer.put((byte) 0x02);
        manufacturerDataBuffer.put((byte) 0x15);
        UUID tmpUuid = UUID.fromString(value);
        //Set the UUID
        manufacturerDataBuffer.putLong(tmpUuid.getMostSignificantBits());
        manufacturerDataBuffer.putLong(tmpUuid.getLeastSignificantBits());
        //Set the major and minor versions
        manufacturerDataBuffer.putShort((short) majorBeaconId);
        manufacturerDataBuffer.putShort((short) minorBeaconId);
        manufacturerDataBuffer.put(txPower);

        AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder();
        // The tx power field also counts toward the 31-byte advertising limit.
        dataBuilder.setIncludeTxPowerLevel(true);

        dataBuilder.addManufacturerData(0x004c, manufacturerData);
        return dataBuilder.build();
    }

    /**
     * timer is the advertising timeout in milliseconds. The platform builder accepts 0, meaning no
     * timeout, up to 180000, and throws IllegalArgumentException for other values.
     */
    public static AdvertiseSettings getAdvertiseSettings(int timer) {
        AdvertiseSettings.Builder mBuilder = new AdvertiseSettings.Builder();
        mBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
        mBuilder.setConnectable(false);
        mBuilder.setTimeout(timer);
        mBuilder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);
        return mBuilder.build();
    }

    /**
     * A characteristic whose JSON fails to build is logged and left out, so the result can be
     * shorter than charList.
     */
    public static JSONArray getCharacteristics(List<BluetoothGattCharacteristic> charList) {
        JSONArray result = new JSONArray();
        if (charList.size() > 0) {
            for (int j = 0; j < charList.size(); j++) {
                BluetoothGattCharacteristic c = charList.get(j);
                String uuid = c.getUuid().toString();
                try {
                    JSONObject tmpObj = new JSONObject();
                    tmpObj.put("uuid", uuid);
                    tmpObj.put("properties", getCharacteristicsProperties(c.getProperties()));
                    // getValue is the cached byte array, stored as an array of its bytes. A null
                    // value removes the "value" key instead of storing null.
                    tmpObj.put("value", c.getValue() == null ? null : new JSONArray(c.getValue()));
                    result.put(tmpObj);
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "getCharacteristics:" + e.toString());
                }
            }
        }
        return result;
    }

    /**
     * Each set property bit adds its name in this fixed order, so READ | NOTIFY gives NOTIFY, then
     * READ.
     */
    public static JSONArray getCharacteristicsProperties(int flag){
        JSONArray result = new JSONArray();
        if ((flag & BluetoothGattCharacteristic.PROPERTY_BROADCAST) == BluetoothGattCharacteristic.PROPERTY_BROADCAST) result.put("BROADCAST");
        if ((flag & BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS) == BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS) result.put("EXTENDED_PROPS");
        if ((flag & BluetoothGattCharacteristic.PROPERTY_INDICATE) == BluetoothGattCharacteristic.PROPERTY_INDICATE) result.put("INDICATE");
        if ((flag & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY) result.put("NOTIFY");
        if ((flag & BluetoothGattCharacteristic.PROPERTY_READ) == BluetoothGattCharacteristic.PROPERTY_READ) result.put("READ");
        if ((flag & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) == BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) result.put("SIGNED_WRITE");
        if ((flag & BluetoothGattCharacteristic.PROPERTY_WRITE) == BluetoothGattCharacteristic.PROPERTY_WRITE) result.put("WRITE");
        if ((flag & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) result.put("WRITE_NO_RESPONSE");
        return result;
    }

    /**
     * Codes outside the five handled cases give unknown error.
     */
    public static String parseAdvertiseCallbackError(int errorCode) {
        String result = "unknown error";
        switch (errorCode) {
            case (AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE):
                result = "Data to be broadcasted is larger than 31 bytes";
                //max_len = 31 byte
                break;
            case  (AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS):
                result = "No advertising instance is available";
                //при повторной попытке запуска если предыдущий запуск еще не закончился
                break;
            case (AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED):
                result = "Advertising is already started";
                break;
            case (AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR):
                result = "Internal error";
                break;
            case (AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED):
                result = "Not supported on this platform";
                break;
        }
        return result;
    }
}
