/*
 * Wraps android.util.Log so callers log at debug, info, warning and error level without passing a
 * tag; every call reads one shared static tag, "SampleApp" until setTag changes it.
 */
package fr.brilevio.android.util;

public class Log {
    private static String tag = "SampleApp";
    private static Log inst = null;

    public static String getStackTrace(Exception e) {
        return android.util.Log.getStackTraceString(e);
    }

    /**
     * Each construction replaces the stored instance, and getInst returns null until a Log is
     * constructed or setInst is called.
     */
    public Log() {
        setInst(this);
    }

    public static void setTag(String tag) {
        Log.tag = tag;
    }

    public static String getTag() {
        return tag;
    }

    public static void setInst(Log inst) {
        Log.inst = inst;
    }

    public static Log getInst() {
        return inst;
    }

    public static void d(String s) {
        android.util.Log.d(tag, s);
    }

    public static void e(String s) {
        android.util.Log.e(tag, s);
    }

    public static void w(String s) {
        android.util.Log.w(tag, s);
    }

    public static void i(String s) { android.util.Log.i(tag, s); }
}
