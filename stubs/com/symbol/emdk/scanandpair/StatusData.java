// Stand-in for the device scanner SDK's (EMDK) scan-and-pair status report, not the real one: the
// state reached and the result that goes with it.
package com.symbol.emdk.scanandpair;

public class StatusData {

    public enum ScanAndPairStates {
        DISCOVERING,
        PAIRED,
        UNPAIRED,
        SCANNING,
        WAITING,
        ERROR
    }

    private final ScanAndPairStates state;
    private final ScanAndPairResults result;

    StatusData(ScanAndPairStates state, ScanAndPairResults result) {
        this.state = state;
        this.result = result;
    }

    public ScanAndPairStates getState() {
        return state;
    }

    public ScanAndPairResults getResult() {
        return result;
    }
}
