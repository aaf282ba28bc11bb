/*
 * Reads one value from the private "app_config" SharedPreferences, picking the typed getter from
 * the runtime type of the default value.
 */
package app.bluetooth;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {
    public static Object getValue(Context context, String key, Object defaultValue) {
        SharedPreferences prefs = getPreferences(context);
        // Short and Byte defaults widen to int, so a Byte 5 default reads getInt(key, 5) and
        // returns an Integer. A Double default narrows to float and returns a Float.
        if (defaultValue instanceof Integer || defaultValue instanceof Short || defaultValue instanceof Byte) {
            return prefs.getInt(key, ((Number) defaultValue).intValue());
        } else if (defaultValue instanceof Float || defaultValue instanceof Double) {
            return prefs.getFloat(key, ((Number) defaultValue).floatValue());
        } else if (defaultValue instanceof Long) {
            return prefs.getLong(key, (long) defaultValue);
        } else if(defaultValue instanceof Boolean){
            return prefs.getBoolean(key, (boolean) defaultValue);
        } else if (defaultValue instanceof String){
            return prefs.getString(key, (String) defaultValue);
        }
        // A null default or any other type returns null without reading.
        return null;
    }

    private static SharedPreferences getPreferences(Context context){
        return context.getSharedPreferences("app_config", Context.MODE_PRIVATE);
    }

}
