/*
 * GATT helpers that find the configuration descriptor (0x2902) of a notifying characteristic and
 * fetch characteristic FFE1 of service FFE0. They also rebuild the list of connected GATT devices,
 * keeping the earlier JSON entries for devices already known.
 */
package ru.dorsaren.games;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CobaBle {
    public static final String LOG_TAG = "CobaBle";
    /**
     * Tail of the Bluetooth base UUID; putting a 16-bit id, written as 8 digits, in front gives
     * the full 128-bit UUID.
     */
    private static final String UUID_base = "0000-1000-8000-00805f9b34fb";
    private static final String UUID_serialCharacteristic = "0000ffe1-"+UUID_base;
    private static final String UUID_serialService = "0000ffe0-"+UUID_base;
    private static final String UUID_CCC = "00002902-"+UUID_base;

    /**
     * Returns null when CobaHelper.checkBitMask does not report the NOTIFY bit, and otherwise
     * whatever getDescriptor returns.
     */
    public static BluetoothGattDescriptor getConfigDescriptor(BluetoothGattCharacteristic bgtc) {
        int bgtcProps = bgtc.getProperties();
        if (!CobaHelper.checkBitMask(bgtcProps, BluetoothGattCharacteristic.PROPERTY_NOTIFY)) //нет заметочек
            return null;
        return bgtc.getDescriptor(UUID.fromString(UUID_CCC));
    }

    /**
     * Chains getService and getCharacteristic directly, so the services of mBtGatt must already be
     * discovered.
     */
    public static BluetoothGattCharacteristic getSerialCharacteristic(BluetoothGatt mBtGatt) {
        return mBtGatt.getService(UUID.fromString(UUID_serialService)).getCharacteristic(UUID.fromString(UUID_serialCharacteristic));
    }

    /**
     * Devices absent from prevArr get a new entry with update 0, and known devices reuse their
     * object from prevArr with its fields. Entries for devices no longer connected are dropped. A
     * JSONException stops the loop, and the partial array is returned.
     */
    public static JSONArray getConnectedDevices(JSONArray prevArr, BluetoothManager mgr){
        List<BluetoothDevice> connectedDevices = mgr.getConnectedDevices(BluetoothProfile.GATT);
        JSONArray arr = new JSONArray();

        try {
            for (int i = 0; i < connectedDevices.size(); i++) {
                BluetoothDevice dev = connectedDevices.get(i);
                String mac = dev.getAddress();
                int ind = CobaHelper.indexOf(prevArr, "mac", mac);
                if (ind == -1) {
                    JSONObject tmp = new JSONObject();
                    tmp.put("name", dev.getName());
                    tmp.put("mac", mac);
                    tmp.put("update", 0);
                    arr.put(tmp);
                }
                else{
                    JSONObject tmp = prevArr.getJSONObject(ind);
                    arr.put(tmp);
                }
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "getConnectedDevices:" + e.toString());
        }
        return arr;
    }

}
