// Stand-in for the device scanner SDK's (EMDK) scan-and-pair result codes, not the real one.
package com.symbol.emdk.scanandpair;

public enum ScanAndPairResults {
    SUCCESS,
    FAILURE,
    BLUETOOTH_NOT_ENABLED
}
