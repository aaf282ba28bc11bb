package app.bluetooth.util;

// Logging is disabled: all methods are no-ops.
public class Logger {

    public static void info(String log) {
    }

    public static void debug(String tag,String msg) {
    }

    public static void warn(String tag, String log){
    }

}
