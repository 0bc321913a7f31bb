// Stand-in for the device scanner SDK's (EMDK) result of a call, not the real one. Written from
// the app's calls: a public statusCode and the status string the app reads (and parses as XML when
// the code is CHECK_XML).
package com.symbol.emdk;

public class EMDKResults {

    public enum STATUS_CODE {
        SUCCESS,
        FAILURE,
        CHECK_XML
    }

    public STATUS_CODE statusCode;
    private final String statusString;

    EMDKResults(STATUS_CODE statusCode, String statusString) {
        this.statusCode = statusCode;
        this.statusString = statusString;
    }

    public String getStatusString() {
        return statusString;
    }
}
