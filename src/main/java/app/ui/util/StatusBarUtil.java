package app.ui.util;

import android.app.Activity;

public class StatusBarUtil {

    /**
     * Colours the status bar of the activity's window.
     */
    public static void setColor(Activity activity, int color) {
        activity.getWindow().setStatusBarColor(color);
    }
}
