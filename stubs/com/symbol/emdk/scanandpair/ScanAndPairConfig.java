// Stand-in for the device scanner SDK's (EMDK) scan-and-pair configuration, not the real one. Only
// the fields the app sets; the stand-in manager reads bluetoothInfo.macAddress.
package com.symbol.emdk.scanandpair;

public class ScanAndPairConfig {

    public enum NotificationType {
        NONE,
        BEEPER
    }

    public enum TriggerType {
        SOFT
    }

    public enum ScanDataType {
        UNSPECIFIED,
        MAC_ADDRESS
    }

    public static class ScanInfo {
        public int scanTimeout;
        public TriggerType triggerType = TriggerType.SOFT;
        public ScanDataType scanDataType = ScanDataType.UNSPECIFIED;
    }

    public static class BluetoothInfo {
        public String macAddress;
    }

    public boolean alwaysScan;
    public NotificationType notificationType = NotificationType.NONE;
    public final ScanInfo scanInfo = new ScanInfo();
    public final BluetoothInfo bluetoothInfo = new BluetoothInfo();
}
