// Stand-in for the device scanner SDK's (EMDK) profile manager, not the real one. It answers the
// RemoteScannerMgr profile XML it is sent from the state of simulated remote scanners, which a
// test or a try attaches with attachScanner(serialNumber, values):
// - status query (characteristic-query QueryScannerDetails): with exactly one scanner attached,
//   a CHECK_XML reply carrying that scanner's values; none attached: "No connection"; more than
//   one: "Unsupported - More than one scanner is connected" (the query names no scanner);
// - page (Action 4) and firmware update (Action 2): the scanner is named by the SerialNumber parm
//   (a firmware update without one means the only attached scanner); accepted (SUCCESS) when that
//   scanner is attached, answered "No connection" otherwise.
// Every extra-data string received is kept in processedProfiles.
// values keys are parm names; a bare name goes in the QueryScannerDetails characteristic, a name
// written "Type/Parm" (e.g. "GiftedBatteryInfo/Level_percent", "ScannerBluetoothInfo/MACAddress")
// goes in characteristic Type. The SerialNumber parm is taken from the serial given.
package com.symbol.emdk;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class ProfileManager {

    public enum PROFILE_FLAG {
        SET
    }

    /** Every extra-data XML string passed to processProfile, oldest first. */
    public static final List<String> processedProfiles = new CopyOnWriteArrayList<>();

    private static final Map<String, Map<String, String>> scanners = new LinkedHashMap<>();
    private static final AtomicInteger requestsInProgress = new AtomicInteger();

    ProfileManager() {
    }

    /** Attaches (or replaces) a simulated remote scanner with the given serial number and values. */
    public static void attachScanner(String serialNumber, Map<String, String> values) {
        synchronized (scanners) {
            scanners.put(serialNumber, values == null ? new LinkedHashMap<String, String>() : new LinkedHashMap<>(values));
        }
    }

    public static void detachScanner(String serialNumber) {
        synchronized (scanners) {
            scanners.remove(serialNumber);
        }
    }

    /** Detaches every scanner and forgets the received profiles. */
    public static void reset() {
        synchronized (scanners) {
            scanners.clear();
        }
        processedProfiles.clear();
    }

    public boolean isPreviousRequestPending() {
        return requestsInProgress.get() > 0;
    }

    public EMDKResults processProfile(String profileName, PROFILE_FLAG flag, String[] extraData) {
        requestsInProgress.incrementAndGet();
        try {
            if (extraData == null || extraData.length == 0 || extraData[0] == null) {
                return new EMDKResults(EMDKResults.STATUS_CODE.FAILURE, "No profile data for " + profileName);
            }
            EMDKResults results = null;
            for (String xml : extraData) {
                processedProfiles.add(xml);
                results = answer(profileName, xml);
            }
            return results;
        } finally {
            requestsInProgress.decrementAndGet();
        }
    }

    private EMDKResults answer(String profileName, String xml) {
        String action = null;
        String serialNumber = null;
        boolean query = false;
        boolean remoteScannerMgr = false;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("characteristic".equals(parser.getName()) && "RemoteScannerMgr".equals(parser.getAttributeValue(null, "type"))) {
                    remoteScannerMgr = true;
                } else if ("characteristic-query".equals(parser.getName()) && "QueryScannerDetails".equals(parser.getAttributeValue(null, "type"))) {
                    query = true;
                } else if ("parm".equals(parser.getName())) {
                    String name = parser.getAttributeValue(null, "name");
                    if ("Action".equals(name)) {
                        action = parser.getAttributeValue(null, "value");
                    } else if ("SerialNumber".equals(name)) {
                        serialNumber = parser.getAttributeValue(null, "value");
                    }
                }
            }
        } catch (Exception e) {
            return new EMDKResults(EMDKResults.STATUS_CODE.FAILURE, "Invalid profile XML: " + e.getMessage());
        }
        if (!remoteScannerMgr || !(query || "4".equals(action) || "2".equals(action))) {
            return new EMDKResults(EMDKResults.STATUS_CODE.FAILURE, "Unsupported profile " + profileName);
        }

        String target;
        Map<String, String> values;
        synchronized (scanners) {
            if (query || serialNumber == null) {
                // No scanner named: the request goes to the only attached scanner.
                if (scanners.size() > 1) {
                    return error(profileName, "Unsupported - More than one scanner is connected");
                }
                target = scanners.isEmpty() ? null : scanners.keySet().iterator().next();
            } else {
                target = scanners.containsKey(serialNumber) ? serialNumber : null;
            }
            if (target == null) {
                return error(profileName, "No connection");
            }
            values = new LinkedHashMap<>(scanners.get(target));
        }

        if (!query) {
            return new EMDKResults(EMDKResults.STATUS_CODE.SUCCESS, reply(profileName, ""));
        }

        // Group the scanner's values by characteristic type.
        Map<String, List<String[]>> byType = new LinkedHashMap<>();
        byType.put("QueryScannerDetails", new ArrayList<String[]>());
        byType.get("QueryScannerDetails").add(new String[]{"SerialNumber", target});
        for (Map.Entry<String, String> entry : values.entrySet()) {
            String key = entry.getKey();
            int slash = key.indexOf('/');
            String type = slash < 0 ? "QueryScannerDetails" : key.substring(0, slash);
            String name = slash < 0 ? key : key.substring(slash + 1);
            if ("QueryScannerDetails".equals(type) && "SerialNumber".equals(name)) {
                continue;
            }
            if (!byType.containsKey(type)) {
                byType.put(type, new ArrayList<String[]>());
            }
            byType.get(type).add(new String[]{name, entry.getValue()});
        }
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, List<String[]>> group : byType.entrySet()) {
            body.append("<characteristic type=\"").append(escape(group.getKey())).append("\">");
            for (String[] parm : group.getValue()) {
                body.append("<parm name=\"").append(escape(parm[0])).append("\" value=\"").append(escape(parm[1])).append("\"/>");
            }
            body.append("</characteristic>");
        }
        return new EMDKResults(EMDKResults.STATUS_CODE.CHECK_XML, reply(profileName, body.toString()));
    }

    private static EMDKResults error(String profileName, String description) {
        return new EMDKResults(EMDKResults.STATUS_CODE.CHECK_XML, reply(profileName,
                "<characteristic-error type=\"RemoteScannerMgr\" desc=\"" + escape(description) + "\"/>"));
    }

    private static String reply(String profileName, String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><characteristic type=\"Profile\">"
                + "<parm name=\"ProfileName\" value=\"" + escape(profileName) + "\"/>"
                + "<characteristic type=\"RemoteScannerMgr\">" + body + "</characteristic></characteristic>";
    }

    private static String escape(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
