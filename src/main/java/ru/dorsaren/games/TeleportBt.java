/*
 * Wraps the Android Bluetooth adapter for a game: init reads the bt settings from a JSON config,
 * registers a receiver for adapter state changes and keeps a BLE scan running while the adapter is
 * on. Each scan result passes through CobaBeacon.parse and updateList into listResult, and
 * pereodical drops entries older than actualPeriod seconds. The class can also advertise a beacon,
 * and can hold one GATT connection whose serial characteristic notifications are appended to
 * listCode and which accepts writes through gattSerialWrite. init must run before scanning, beacon
 * or connection calls, because it obtains bluetoothAdapter. deinit stops scanning and unregisters
 * the receiver.
 */
package ru.dorsaren.games;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeleportBt {

	final String LOG_TAG = "TeleportBt";

	/**
	 * pereodical keeps an entry only while now minus its timestamp is below this, e.g. at curTs
	 * 100 an entry stamped 96 (difference 4) stays and one stamped 95 (difference 5) is dropped.
	 */
	final int actualPeriod = 5;// время в секундах хранения записи

	private BluetoothAdapter bluetoothAdapter;
	private BluetoothManager bluetoothManager;
	private BluetoothReceiver bluetoothReceiver;
	private BluetoothLeScanner bluetoothLeScanner;
	private Context ctx;
	/**
	 * enabled, autoon and scaner are filled by init from config.devices.bt, cleared in deinit and
	 * readable through getConfig.
	 */
	private boolean enabled = false;// конфиг
	private boolean autoon = false; // конфиг
	private int gameId = 0;// конфиг
	private boolean scaner = false; // конфиг -это разрешение на работу сканера
	/**
	 * Set true as soon as startScanning passes its permission check, before the async scan
	 * actually starts; checkStatus relies on it to avoid starting a second scan.
	 */
	private boolean scanerstart = false; // статус сканера, включен или нет
	/**
	 * Set only when advertising reports success; cleared by stopBeacon and when the adapter starts
	 * turning off.
	 */
	public String beaconName = "";
	/**
	 * -1 unsupported or permission missing at scan start, 0 adapter off, 1 adapter on; recomputed
	 * by getStatus(true) and written directly by the receiver.
	 */
	private int status = 0; // статус модуля
	/**
	 * Goes false once init finds no adapter and is never set back, so later init, deinit and
	 * checkStatus calls do nothing and getStatus returns -1.
	 */
	private boolean isSupported = true;

	// Коэффициенты для вычисления дистанции
	private double coefA = 0.89976;
	/**
	 * All three coefficients are passed unchanged to CobaBeacon.parse for every scan result;
	 * setParams can override each one.
	 */
	private double coefB = 7.7095;
	private double coefC = 0.111;

	/**
	 * Holds objects with name, bssid, rssi, checked, timestamp, level, type and optional uuid and
	 * ssid; emptied on every startScanning, stopScanning and deinit.
	 */
	private JSONArray listResult = new JSONArray();
	private JSONArray listConnected = new JSONArray();

	/**
	 * Notification strings from the connected device, growing until resetListCode replaces the
	 * array.
	 */
	private JSONArray listCode = new JSONArray();
	private BluetoothGatt bluetoothGatt = null;
	private BluetoothLeAdvertiser bluetoothLeAdvertiser = null;
	private AdvertiseCallback advertiseCallback = null;
	/**
	 * Holds mac, name and status, where status 0 means a connection was requested and 1 means
	 * services were discovered; null when there is no connection.
	 */
	private JSONObject gattConnect = null;
	private BluetoothDevice bluetoothDevice;

	public TeleportBt(Context context) {

		ctx = context;
	}

	/**
	 * Reads config.devices.bt.enable first and the other keys only when it is true. If the adapter
	 * is already on, scanning starts here; if it is off and autoon is set, the adapter is switched
	 * on and the STATE_ON broadcast then starts scanning. A missing key throws JSONException,
	 * which stops the remaining steps and is only logged.
	 */
	@SuppressWarnings("deprecation")
	public void init(JSONObject cfg) {

		try {
			status = 0;
			enabled = cfg.getJSONObject("config").getJSONObject("devices").getJSONObject("bt").getBoolean("enable");
			scanerstart = false;
			gattConnect = null;
			beaconName = "";
			if (isSupported) {
				if (enabled) {
					gameId = cfg.getInt("id");

					autoon = cfg.getJSONObject("config").getJSONObject("devices").getJSONObject("bt").getBoolean("autoon");

					scaner = cfg.getJSONObject("config").getJSONObject("devices").getJSONObject("bt").getBoolean("scaner");

					bluetoothManager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
					bluetoothAdapter = bluetoothManager.getAdapter();
					if (bluetoothAdapter == null) {
						// Device does not support Bluetooth
						isSupported = false;
						return;
					}

					bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
					bluetoothReceiver = new BluetoothReceiver();

					IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
					// The receiver is registered before switcher(true) so that the STATE_ON
					// broadcast caused by enabling is caught, since that broadcast is what starts
					// the scan.
					ctx.registerReceiver(bluetoothReceiver, intentFilter);
					status = getStatus();
					if ((status == 0) && (autoon)) {
						switcher(true);
					} else
					if (status == 1) {
						startScanning();
					}
				} else {
					gameId = 0;
					autoon = false;
					scaner = false;
				}
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, "init:"+e.toString());
		}
	}

	/**
	 * Each of a, b and c is optional; a present key that is not a number throws and stops the
	 * rest, e.g. {"a":1,"b":"x"} sets coefA and leaves coefB and coefC unchanged.
	 */
	public void setParams(JSONObject params){
		Log.d(LOG_TAG, "setParams:" + params.toString());

		try {
			if (params.has("a"))	coefA = params.getDouble("a");
			if (params.has("b"))	coefB = params.getDouble("b");
			if (params.has("c"))	coefC = params.getDouble("c");
		}catch (JSONException e) {
			Log.e(LOG_TAG, "setParams:"+e.toString());
		}

	}
	/**
	 * Stops the scan only when the adapter is on, and leaves any beacon or GATT connection as it
	 * is; the null check lets the receiver be unregistered at most once.
	 */
	public void deinit() {
		if (isSupported) {
			if (getStatus() == 1) {
				stopScanning();
			}
			gattConnect = null;
			enabled = false;
			autoon = false;
			gameId = 0;
			scaner = false;
			status = 0;
			listResult = new JSONArray();
			if (bluetoothReceiver != null) {
				ctx.unregisterReceiver(bluetoothReceiver);
				bluetoothReceiver = null;
			}
		}
	}

	/**
	 * Meant to be called repeatedly: with coarse location permission it restarts scanning when the
	 * adapter is on but no scan was started, or switches the adapter on when autoon is set.
	 */
	public void checkStatus() {

		if (isSupported) {
			if (enabled) {
				if (CobaHelper.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, ctx)) {

					if (getStatus() == 1) {
						if (!scanerstart) {
							startScanning();
						}
					} else if ((getStatus() == 0) && (autoon)) {
						switcher(true);
					}
				}
			}
		}

	}

	/**
	 * Any name other than the three listed yields false.
	 */
	public boolean getConfig(String name) {
		switch (name) {
			case "enabled":
				return enabled;
			case "autoon":
				return autoon;
			case "scaner":
				return scaner;
			default:
				return false;
		}
	}

	public int getStatus() {
		return getStatus(true);
	}

	/**
	 * With check false the cached value is returned, which may be the -1 set by startScanning;
	 * with check true it is recomputed as 0 or 1 from the adapter, overwriting any -1.
	 */
	public int getStatus(boolean check) {
		if (!isSupported) {
			return -1;
		} else {

			if (!check) {
				return status;
			}
			status = 0;
			if ((bluetoothAdapter != null) && (bluetoothAdapter.isEnabled())
					&& (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON)) {
				status = 1;
			}
			return status;
		}

	}

	/**
	 * Enabling or disabling completes asynchronously; the result arrives as a state broadcast to
	 * BluetoothReceiver.
	 */
	private void switcher(Boolean on) {

		if (on) {
			bluetoothAdapter.enable();
		} else {
			bluetoothAdapter.disable();
		}

	}

	/**
	 * Rebuilds listResult keeping only fresh entries and returns the stored array itself; an entry
	 * that cannot be read is logged and dropped.
	 */
	public JSONArray pereodical() {
		JSONArray newList = new JSONArray();
		int curTs = CobaHelper.getCurSecondInt();
		for (int i = 0; i < listResult.length(); i++) {

			try {
				if ((curTs - listResult.getJSONObject(i).getInt("timestamp")) < actualPeriod) {
					newList.put(listResult.getJSONObject(i));
				}
			} catch (JSONException e) {
				Log.e(LOG_TAG,"pereodical:"+e.toString());
			}
		}
		listResult = newList;
		return listResult;
	}

	/**
	 * Turns one parsed scan result into a list entry, with level being distance rounded to two
	 * decimals via toFixed. An entry replaces an existing one with the same bssid and name,
	 * otherwise it is appended, so one MAC advertising two names gives two entries.
	 */
	private void updateList(JSONObject val) {

		JSONObject newVal = new JSONObject();
		int curTs = CobaHelper.getCurSecondInt();
		try {
			newVal.put("name", (val.has("name")) ? val.getString("name") : "");
			newVal.put("bssid", val.getString("mac"));
			newVal.put("rssi", val.getInt("rssi"));
			newVal.put("checked", val.getBoolean("checked"));
			newVal.put("timestamp", curTs);
			newVal.put("level", Double.parseDouble(CobaHelper.toFixed(val.getDouble("distance"),2)));
			// type is read here unconditionally, so a result without type throws before uuid and
			// ssid are copied, and the partly filled entry is still merged below.
			newVal.put("type", val.getString("type"));
			if (val.has("type") && !val.getString("type").equals("unknown")) {
				if (val.has("uuid")) {
					newVal.put("uuid", val.getString("uuid"));
				}
				if (val.has("data")) {
					newVal.put("ssid", val.getString("data"));
				}
			}

		} catch (JSONException e) {
			Log.e(LOG_TAG, "updateList1:"+ e.toString() + "__"+val.toString());
		}

		if (listResult.length() > 0) {
			try {
				for (int i = 0; i < listResult.length(); i++) {
					if (listResult.getJSONObject(i).getString("bssid").equals(newVal.getString("bssid")) &&
							listResult.getJSONObject(i).getString("name").equals(newVal.getString("name"))) {

						listResult.put(i, newVal);
						return;

					}
				}

				listResult.put(newVal);
			} catch (JSONException e) {
				Log.e(LOG_TAG,"updateList2:"+e.toString());

			}

		} else {

			// With an empty list the entry is appended without reading its bssid, so it is added
			// even if that field is missing.
			listResult.put(newVal);
		}

	}

	/**
	 * Clears the list, then starts the scan on an AsyncTask thread after checking again that the
	 * adapter is on. Low-latency mode, all-match callbacks and a zero report delay make each
	 * advertisement arrive in onScanResult rather than in batches.
	 */
	public void startScanning() {
		listResult = new JSONArray();
		Log.d(LOG_TAG, "startScanning"  );
		if (CobaHelper.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, ctx)) {
			scanerstart = true;
			AsyncTask.execute(new Runnable() {
				@SuppressLint("NewApi")
				@Override
				public void run() {
					if (getStatus() > 0) {
						ScanSettings.Builder sb = new ScanSettings.Builder();
						sb.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
								.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
								.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
								.setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT)
								.setReportDelay(0L);

						ScanSettings settings = sb.build();

						List<ScanFilter> filters = new ArrayList<>();
						filters.add(getScanFilter());

						// Reassigning the field makes stopScanning stop the same scanner instance
						// this scan was started on.
						bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
						bluetoothLeScanner.startScan(filters, settings, leScanCallback);
					}
				}
			});
		} else {
			status = -1;
		}

	}

	/**
	 * A builder with no criteria matches every device, so the scan reports all advertisements.
	 */
	public static ScanFilter getScanFilter() {
		ScanFilter.Builder builder = new ScanFilter.Builder();
		return builder.build();
	}

	/**
	 * The flag and list are reset at once; stopScan is called only while the adapter state is
	 * STATE_ON, so a call made during STATE_TURNING_OFF only resets the local state.
	 */
	public void stopScanning() {
		scanerstart = false;
		listResult = new JSONArray();
		Log.d(LOG_TAG, "stopScanning");
		if ((bluetoothLeScanner != null) && (leScanCallback != null) && (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON)) {
			AsyncTask.execute(new Runnable() {
				@Override
				public void run() {
					bluetoothLeScanner.stopScan(leScanCallback);
				}
			});
		}

	}

	/**
	 * beaconName is cleared on both paths; nulling the advertiser makes a repeated call take the
	 * else branch.
	 */
	public void stopBeacon() {
		if (bluetoothLeAdvertiser!=null) {
			Log.d(LOG_TAG,"to stopBeacon");
			try {

				// The advertiser finds the advertising by the callback that started it.
				bluetoothLeAdvertiser.stopAdvertising(advertiseCallback);
			}catch (Exception e){
				Log.e(LOG_TAG, "stopBeacon"+e.toString());
			}

			beaconName = "";
			bluetoothLeAdvertiser = null;
		}else {
			beaconName = "";
			Log.d(LOG_TAG, "ne stopBeacon");
		}

	}

	/**
	 * type is passed through to CobaBeacon.getAdvertiseData. Each call replaces advertiseCallback,
	 * so stopBeacon stops only the most recently started advertising, and beaconName changes only
	 * once the start succeeds.
	 */
	public void startBeacon(final String name,String type) {
		if (bluetoothAdapter==null) {
			Log.d(LOG_TAG, "bluetoothAdapter is null");
			return;
		}
		Log.d(LOG_TAG, "startBeacon:"+ name);
		//name отражает то что должно быть при сканировании
		bluetoothLeAdvertiser  = bluetoothAdapter.getBluetoothLeAdvertiser();
		if (bluetoothLeAdvertiser == null) {
			// There is no advertiser while the adapter is off.
			Log.d(LOG_TAG, "bluetoothLeAdvertiser is null");
			return;
		}
		// The callback is stored in the field inside the call because stopAdvertising needs that
		// same object later.
		bluetoothLeAdvertiser.startAdvertising(CobaBeacon.getAdvertiseSettings(0), CobaBeacon.getAdvertiseData(name, type), advertiseCallback = new AdvertiseCallback() {
			@Override
			public void onStartFailure(int errorCode) {
				Log.d(LOG_TAG, "stopBeacon failed with code: " + CobaBeacon.parseAdvertiseCallbackError(errorCode));
			}
			@Override
			public void onStartSuccess(AdvertiseSettings settingsInEffect) {
				Log.d(LOG_TAG, "startBeacon succeeded. Name:=" + name);
				beaconName = name;
			}

		});


	}

	/**
	 * Every result is parsed with gameId and the distance coefficients and passed to updateList
	 * whether or not it is marked checked; checked only adds a log line.
	 */
	private ScanCallback leScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			JSONObject res = CobaBeacon.parse(result, gameId, coefA, coefB, coefC);
			try {
				if (res.getBoolean("checked")) {
					Log.d(LOG_TAG, "Interval:" + result.getDevice().getName());
				}
			}catch (JSONException e){
				Log.e(LOG_TAG, "onScanResult:"+e.toString());
			}

			updateList(res);
		}

		@Override
		public void onScanFailed(int errorCode) {
			Log.d(LOG_TAG, "onScanFailed:"+String.valueOf(errorCode));
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			Log.d(LOG_TAG, "onBatchScanResults"  );
		}
	};


    /**
     * Closes any previous connection first, so at most one GATT connection is held. It connects
     * only while the adapter is on and always returns 0; an invalid MAC throws in getRemoteDevice
     * before gattConnect is set, leaving it null.
     */
    public int connect(String macAddress) {
        disconnect();
		Log.d(LOG_TAG, "to connect");
		if (getStatus() == 1) {
			try {
				bluetoothDevice = bluetoothAdapter.getRemoteDevice(macAddress);

				gattConnect = new JSONObject();
				gattConnect.put("mac", bluetoothDevice.getAddress());
				gattConnect.put("name", bluetoothDevice.getName());
				gattConnect.put("status", 0);

				bluetoothGatt = bluetoothDevice.connectGatt(ctx, false, bluetoothGattCallback);
			} catch (Exception e) {
				Log.e(LOG_TAG, "connect" + e.toString());
			}

		}
        return 0;
    }

    /**
     * Always returns 1, whether or not a connection existed.
     */
    public int disconnect() {
        if (bluetoothGatt!=null) {
			Log.d(LOG_TAG, "toDisconnect");
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
		gattConnect = null;
        return 1;

    }

	/**
	 * Writes only after onServicesDiscovered has set status 1. It returns true once the write is
	 * issued without waiting for a response, and false when not ready or when no serial
	 * characteristic is found.
	 */
	public boolean gattSerialWrite(String text) {
		try {
			if ( (gattConnect !=null)   && gattConnect.has("status") && (gattConnect.getInt("status") == 1)) {
				BluetoothGattCharacteristic characteristic = CobaBle.getSerialCharacteristic(bluetoothGatt);
				if (characteristic != null) {
					characteristic.setValue(text);
					characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
					bluetoothGatt.writeCharacteristic(characteristic);
					return true;
				}
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, "gattSerialWrite:"+e.toString());
		}
		return false;
	}

	public JSONObject getConnect() { return gattConnect;}

	public JSONArray getListCode() { return listCode;	}

	public void resetListCode() { listCode = new JSONArray();	}

	/**
	 * A value starting with "x," gets the prefix replaced by gameId, e.g. gameId 7 and "x,12" give
	 * "7,12"; other values are stored as they are.
	 */
	private void addListCode(String value) {
		String s = value;
		if (value.indexOf("x,")==0) {
			s = gameId + "," + value.substring(2);
		}
		listCode.put(s);
	}

	/**
	 * Connection flow: STATE_CONNECTED triggers service discovery, onServicesDiscovered marks the
	 * connection ready, enables notifications and writes "readparams", and later notifications
	 * reach onCharacteristicChanged and listCode.
	 */
	@SuppressWarnings("deprecation")
	public BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
			if (status==BluetoothGatt.GATT_SUCCESS) {
				switch (newState) {
					case BluetoothProfile.STATE_CONNECTED:

						Log.d(LOG_TAG, "onConnectionStateChange:connect_c=" + gattConnect.toString());
						gatt.discoverServices();
						break;
					case BluetoothProfile.STATE_DISCONNECTED:
						gattConnect = null;
						Log.d(LOG_TAG, "onConnectionStateChange:disconnect");
						break;
					default:
						gattConnect = null;
						Log.d(LOG_TAG, "onConnectionStateChange:unknown_"+newState);
						break;
				}
			}
			else {
				// Status 8 closes and releases the GATT object through disconnect; any other
				// failure only clears gattConnect, leaving bluetoothGatt for the next connect or
				// disconnect to close.
				if ( status==8 ) {
					disconnect();
				}else {
					gattConnect = null;
				}

				Log.d(LOG_TAG, "onConnectionStateChange:notSuccess ( " + String.valueOf(status) + " )");
			}

		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			Log.d(LOG_TAG, "onServicesDiscovered:");
			if (status==BluetoothGatt.GATT_SUCCESS) {

				try {
					gattConnect.put("status", 1);
				}catch (JSONException e){
					Log.e(LOG_TAG, "onServicesDiscovered:"+e.toString());
				}

				BluetoothGattCharacteristic characteristic = CobaBle.getSerialCharacteristic(gatt);

				if (characteristic != null) {

					// The descriptor write enables notification delivery by the device, while
					// setCharacteristicNotification only enables local routing.
					if (gatt.setCharacteristicNotification(characteristic, true)) {
						BluetoothGattDescriptor descriptor = CobaBle.getConfigDescriptor(characteristic);
						if(descriptor != null) {
							descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
							gatt.writeDescriptor(descriptor);
						}

						characteristic.setValue("readparams");
						gatt.writeCharacteristic(characteristic);

					}
				}

			}
			else{
				Log.d(LOG_TAG, "onServicesDiscovered status:" + String.valueOf(status));
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status==BluetoothGatt.GATT_SUCCESS) {
				String res = CobaHelper.byteArrToString(characteristic.getValue());
				Log.d(LOG_TAG, "onCharacteristicRead: "+res);
			}else{
				Log.d(LOG_TAG, "onCharacteristicRead: NE SUCCESS");
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			String res = CobaHelper.byteArrToString(characteristic.getValue());
			Log.d(LOG_TAG, "onCharacteristicChanged: ->"+ res +"<-");
			// The value is trimmed before it is stored, so trailing line endings from the device
			// do not reach listCode.
			addListCode(res.trim());
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			String res = CobaHelper.byteArrToString(characteristic.getValue());
			Log.d(LOG_TAG, "onCharacteristicWrite: ->"+ res +"<- status:" + String.valueOf(status)+"_length:"+String.valueOf(res.length()) );
			super.onCharacteristicWrite(gatt, characteristic, status);
		}

	};

	/**
	 * STATE_TURNING_OFF resets status, stops scanning, clears beaconName and, with autoon set,
	 * requests the adapter on again. STATE_ON sets status 1 and starts scanning, which is how
	 * scanning resumes after switcher(true).
	 */
	public class BluetoothReceiver extends BroadcastReceiver {
		// Reacts to Bluetooth adapter state changes
		@SuppressLint("UnsafeProtectedBroadcastReceiver")
		@SuppressWarnings("deprecation")
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				switch (state) {
					case BluetoothAdapter.STATE_OFF:
						Log.d(LOG_TAG, "Bluetooth Receiver State OFF");
						Log.d(LOG_TAG, "Stopping Service");

						break;
					case BluetoothAdapter.STATE_TURNING_OFF:

						Log.d(LOG_TAG, "Bluetooth Receiver State Turning OFF");
						status = 0;
						stopScanning();
						beaconName = "";
						if (autoon) {
							switcher(true);
						}
						break;
					case BluetoothAdapter.STATE_TURNING_ON:
						Log.d(LOG_TAG, "Bluetooth Receiver State Turning ON");
						break;
					case BluetoothAdapter.STATE_ON:
						status = 1;
						Log.d(LOG_TAG, "Bluetooth Receiver State ON");
						startScanning();
						break;
					default:
						Log.d(LOG_TAG, "Bluetooth hz:" + String.valueOf(state));
						break;

				}

			} else {
				Log.d(LOG_TAG, "Bluetooth hz2:" + action);
			}

		}
	}

}
