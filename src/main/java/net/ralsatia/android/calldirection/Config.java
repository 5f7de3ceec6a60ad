/*
 * Reads flat XML resources into static lookup maps and holds global feature flags. Each loader
 * walks a caller-positioned XmlPullParser with next() until END_DOCUMENT (event 1), treating every
 * event whose name matches the entry tag and that carries both the key and value attributes as one
 * map entry. loadOperatorsMap and loadOperatorColorsMap replace their static map on each call,
 * while loadErrorsMap and loadMap add to a map the caller passes in. Any exception stops the walk
 * and is only logged, so a map keeps just the entries read before the failure.
 */
package net.ralsatia.android.calldirection;

import android.util.Log;

import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class Config {
    public static final String TAG = "CallDir";
    /**
     * Operator code to ARGB color, with Constants.alpha added to each parsed color; a new map is
     * assigned on every loadOperatorColorsMap call.
     */
    public static HashMap<String, Integer> operatorColors;
    /**
     * Not assigned here; loadMap and loadErrorsMap never create a map, so one passed to them must
     * already exist, or the first put throws and ends that load at its catch.
     */
    public static HashMap<String, String> opIconsMap;
    public static HashMap<String, String> appErrorsMap;
    public static HashMap<String, String> errorsMap;
    /**
     * Operator code to operator name; a new map is assigned on every loadOperatorsMap call, so
     * entries from an earlier call are discarded.
     */
    public static HashMap<String, String> operatorsMap;
    public static boolean STOP_SERVICE_ON_CALL_END = false;
    public static boolean OVERLAY_TIMEOUT = true;
    /**
     * When true, GlobalState.debugToast shows its messages; when false they are dropped.
     */
    public static boolean DEBUG = false;
    public static boolean IS_FUTURE = false;

    public static void loadOperatorsMap(XmlPullParser parser) {
        StringBuffer operatorsMapSB = new StringBuffer();
        try {
            // Assigned inside the try, so the old map is replaced even if parsing later fails, and
            // readers then see only the entries read so far.
            operatorsMap = new HashMap<>();
            while (true) {
                int eventType = parser.next();
                // 1 is XmlPullParser.END_DOCUMENT; every other event, including text and end tags,
                // falls through to the name check.
                if (eventType != 1) {
                    String tag = parser.getName();
                    if (tag != null && tag.equals("operator")) {
                        // On an end tag getAttributeCount returns -1, so the loop is skipped and
                        // both values stay null, which keeps a closing operator tag from adding
                        // anything.
                        int count = parser.getAttributeCount();
                        String code = null;
                        String name = null;
                        for (int i = 0; i < count; i++) {
                            String attrName = parser.getAttributeName(i);
                            String attrValue = parser.getAttributeValue(i);
                            if (attrName != null && attrName.equals("code")) {
                                code = attrValue;
                            } else if (attrName != null && attrName.equals("name")) {
                                name = attrValue;
                            }
                        }
                        // An element missing either attribute is skipped; a repeated code
                        // overwrites the earlier name.
                        if (code != null && name != null) {
                            operatorsMapSB.append(code + "=" + name + "\n");
                            Log.d(TAG, "Config.loadOperatorsMap; adding to map (" + code + ", " + name + ")");
                            operatorsMap.put(code, name);
                        }
                    }
                } else {
                    return;
                }
            }
        } catch (Exception e) {
            String message = e.getMessage();
            Log.d(TAG, "Config.loadOperatorsMap; exception during load of operators' map " + message, e);
        }
    }

    public static void loadOperatorColorsMap(XmlPullParser parser) {
        StringBuffer operatorColorsSB = new StringBuffer();
        try {
            operatorColors = new HashMap<>();
            while (true) {
                int eventType = parser.next();
                if (eventType != 1) {
                    String tag = parser.getName();
                    if (tag != null && tag.equals("operator")) {
                        int count = parser.getAttributeCount();
                        String code = null;
                        Integer argb = null;
                        for (int i = 0; i < count; i++) {
                            String attrName = parser.getAttributeName(i);
                            String attrValue = parser.getAttributeValue(i);
                            if (attrName != null && attrName.equals("code")) {
                                code = attrValue;
                            } else if (attrName != null && attrName.equals("color")) {
                                // Integer.decode accepts forms such as 0x00FF00, #00FF00 or plain
                                // decimal; a malformed value throws NumberFormatException, which
                                // ends the whole load at the catch below.
                                argb = Integer.decode(attrValue);
                                // Adds the alpha bits: 0x00FF00 (65280) becomes 0x4000FF00, giving
                                // alpha 0x40 to a color written without one.
                                argb = Integer.valueOf(argb.intValue() + Constants.alpha);
                            }
                        }
                        if (code != null && argb != null) {
                            operatorColorsSB.append(code + "=" + argb + "\n");
                            Log.d(TAG, "Config.loadOperatorColorsMap; adding to map (" + code + ", " + Integer.toHexString(argb.intValue()) + ")");
                            operatorColors.put(code, argb);
                        }
                    }
                } else {
                    return;
                }
            }
        } catch (Exception e) {
            String message = e.getMessage();
            Log.d(TAG, "Config.loadOperatorColorsMap; exception during load of operators' colors " + message, e);
        }
    }

    /**
     * Unlike the operator loaders, fills the caller's map without clearing it, so existing keys
     * with the same code are overwritten and all others are kept.
     */
    public static void loadErrorsMap(XmlPullParser parser, HashMap<String, String> map) {
        StringBuffer errMapSB = new StringBuffer();
        try {
            while (true) {
                int eventType = parser.next();
                if (eventType != 1) {
                    String tag = parser.getName();
                    if (tag != null && tag.equals("error")) {
                        int count = parser.getAttributeCount();
                        String errcode = null;
                        String message = null;
                        for (int i = 0; i < count; i++) {
                            String attrName = parser.getAttributeName(i);
                            String attrValue = parser.getAttributeValue(i);
                            if (attrName != null && attrName.equals("code")) {
                                errcode = attrValue;
                            } else if (attrName != null && attrName.equals("message")) {
                                message = attrValue;
                            }
                        }
                        if (errcode != null && message != null) {
                            errMapSB.append(errcode + "=" + message + "\n");
                            Log.d(TAG, "Config.loadErrorsMap; adding to map (" + errcode + ", " + message + ")");
                            map.put(errcode, message);
                        }
                    }
                } else {
                    return;
                }
            }
        } catch (Exception e) {
            String message = e.getMessage();
            Log.d(TAG, "Config.loadErrorsMap; exception during load of errors " + message, e);
        }
    }

    /**
     * Generic form of the loaders: entryTagName selects the element and keyAttrName and
     * valueAttrName pick the attributes, all matched case-sensitively. If both attribute names are
     * equal the else-if can never match, so value stays null and nothing is added.
     */
    public static void loadMap(XmlPullParser parser, HashMap<String, String> map, String entryTagName, String keyAttrName, String valueAttrName) {
        StringBuffer mapSB = new StringBuffer();
        try {
            while (true) {
                int eventType = parser.next();
                if (eventType != 1) {
                    String tag = parser.getName();
                    if (tag != null && tag.equals(entryTagName)) {
                        int count = parser.getAttributeCount();
                        String name = null;
                        String value = null;
                        for (int i = 0; i < count; i++) {
                            String attrName = parser.getAttributeName(i);
                            String attrValue = parser.getAttributeValue(i);
                            if (attrName != null && attrName.equals(keyAttrName)) {
                                name = attrValue;
                            } else if (attrName != null && attrName.equals(valueAttrName)) {
                                value = attrValue;
                            }
                        }
                        if (name != null && value != null) {
                            mapSB.append(name + "=" + value + "\n");
                            Log.d(TAG, "Config.loadMap; adding to map (" + name + ", " + value + ")");
                            map.put(name, value);
                        }
                    }
                } else {
                    return;
                }
            }
        } catch (Exception e) {
            String message = e.getMessage();
            Log.d(TAG, "Config.loadMap; exception during load; " + message, e);
            // Logs where the exception was thrown as Class.method:line, taken from the top stack
            // frame.
            StackTraceElement[] stackTraces = e.getStackTrace();
            StackTraceElement stackTraceElement = stackTraces[0];
            String classAndPackage = stackTraceElement.getClassName();
            // lastIndexOf gives -1 when there is no dot, so ppos is 0 and the full name is kept;
            // for java.lang.Integer ppos is 10 and clazz is Integer.
            int ppos = classAndPackage.lastIndexOf(".") + 1;
            String clazz = ppos > 0 ? classAndPackage.substring(ppos) : classAndPackage;
            Log.d(TAG, "Config.loadMap; " + clazz + "." + stackTraceElement.getMethodName() + ":" + stackTraceElement.getLineNumber());
        }
    }
}
