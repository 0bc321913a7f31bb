/*
 * Holds the string keys and values that the app's classes share for SharedPreferences entries,
 * Bundle and Intent extras, and broadcast events, so the code that writes an entry and the code
 * that reads it use one spelling. Matching is by the string value, not by the field name. Changing
 * a value here therefore changes the key on both sides at once, and any entry already stored under
 * the old key is no longer read.
 */
package com.symbol.devicecentral;

public class AppConstants {

	/**
	 * Boolean preference key. CordedScannerPeripheral.isConnected reads it from the per-connection
	 * preferences file and falls back to its own flag when the entry is absent.
	 */
	public static String connected = "connected";
	public static String connection = "connection";
	/**
	 * Long preference key holding the connection start as epoch milliseconds. A missing entry
	 * reads as 0, which getConnectedDuration turns into an empty duration.
	 */
	public static String connectionStartTime = "connection_start_time";
	/**
	 * Extra name on the command broadcast; processQueue below is the value sendPage puts under it.
	 */
	public static String event = "event";
	public static String processQueue = "process_queue";
    public static String updateNotification = "update_notification";
    public static String firmwareFile = "firmwareFile";

    public static String batteryCharge = "batteryCharge";
    public static String batterySerial = "batterySerial";
    public static String batteryHealth = "batteryHealth";
    public static String deviceType = "deviceType";
    public static String manufacturer = "manufacturer";
    public static String model = "model";
    public static String headsetCapability = "headsetCapability";

    public static String action = "action";
    public static String refresh = "refresh";
    public static String actionType = "actionType";

    public static String source = "source";

    public static String notification = "notification";

    public static String associatedPeripheral = "associatedPeripheral";

    public static String deviceId = "deviceId";

    public static String emptyString = "";

    public static String allowMultiplePairingOfSameClass = "allowMultipleDevicePairingOfSameClass";
    public static String enableBtScannerFwUpdateButton = "enableBTScannerFWUpdateButton";
    public static String deviceCentralConfig = "DEVICE_CENTRAL_CONFIG";

    /**
     * The keys from here to serialNumber serve both as preference keys and as extra names in the
     * detail Bundle, so one name carries a value from storage to the detail screen.
     */
    public static String peripheralId = "peripheralId";
    public static String deviceName = "deviceName";
    public static String macAddress = "macAddress";
    public static String manufactureDate = "manufactureDate";
    public static String firmwareVersion = "firmwareVersion";
    public static String hardwareVersion = "hardwareVersion";
    public static String deviceClass = "deviceClass";
    public static String serviceDate = "serviceDate";
    public static String serialNumber = "serialNumber";

    public static String batteryPercentChargeMah = "batteryPercentChargeMah";
    public static String batteryDecommissionThresholdPercent = "batteryDecommissionThresholdPercent";
    public static String batteryVoltageMv = "batteryVoltageMv";
    public static String batteryTechnology = "batteryTechnology";
    public static String batteryManufactureDate = "batteryManufactureDate";
    public static String batteryHealthStatus = "batteryHealthStatus";
    public static String batteryHealthPercent = "batteryHealthPercent";
    public static String batteryTotalAccumulatedChargeMah = "batteryTotalAccumulatedChargeMah";
    public static String batteryLevelPercent = "Battery_Level_percent";
    public static String batteryTimeToEmptyMin = "batteryTimeToEmptyMin";
    public static String batteryTimeToFullChargeMin = "batteryTimeToFullChargeMin";
    public static String batteryModelNumber = "batteryModleNumber";
    public static String batteryDesignCapacityMah = "batteryDesignCapacityMah";
    public static String batteryTimeUsedSec = "batteryTimeUsedSec";
    public static String batteryGiftedBatterySerialNumber = "batteryGiftedBatterySerialNumber";
    public static String batteryPresentCapacityMah = "batteryPresentCapacityMah";
    public static String batteryTemperature = "batteryTemperatureDegreeC";
    public static String batteryInfo = "batteryInfo";
}
