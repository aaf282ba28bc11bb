/*
 * Static wrapper over one private SharedPreferences file, cached after the first non-null context.
 * It stores the app version code, per-side hashes and random codes as colon-separated hex, two
 * consent flags, a survey serial and serial numbers keyed by device address. Getters return
 * defaults when a key is absent: -1 for the version, false for the flags and null for bytes and
 * serial numbers.
 */
package app.bluetooth.util;

import android.content.Context;
import android.content.SharedPreferences;

public class TrackerPrefs {

	/**
	 * Shared by every method; once set, later context arguments are ignored.
	 */
	private static SharedPreferences prefs;

	/**
	 * Returns null only when no non-null context has been given yet; the methods that check
	 * context first avoid that case.
	 */
	private static SharedPreferences getPrefs(Context context) {
		if (null == prefs && null != context) {
			prefs = context.getSharedPreferences("TRACKER_PREF", Context.MODE_PRIVATE);
		}
		return prefs;
	}

	private static final String KEY_APP_VERSION_CODE = "app_version_code";
	public static void setAppVersionCode(Context context, int versionCode) {
		SharedPreferences.Editor editor =  getPrefs(context).edit();
		editor.putInt(KEY_APP_VERSION_CODE, versionCode);
		editor.apply();
	}
	public static int getAppVersionCode(Context context) {
		// -1 means no version code has been stored.
		return getPrefs(context).getInt(KEY_APP_VERSION_CODE, -1);
	}

	private static final String KEY_BIN_SHA_LEFT = "bin_Sha_left";
	/**
	 * A null array removes the key instead of storing an empty string, so the getter returns null
	 * for it.
	 */
	public static void setBinShaLeft(Context context, byte[] shaVer) {
		if(null == context) return;
		SharedPreferences.Editor editor =  getPrefs(context).edit();
		if(null != shaVer){
			editor.putString(KEY_BIN_SHA_LEFT, HexUtils.toColonHex(shaVer));
		}else{
			editor.remove(KEY_BIN_SHA_LEFT);
		}
		editor.apply();
	}
	public static byte[] getBinShaLeft(Context context) {
		if(null == context) return null;
		String strSha = getPrefs(context).getString(KEY_BIN_SHA_LEFT, null);
		// An absent or empty string gives null; otherwise the colon hex is parsed back into bytes.
		return ByteUtil.isEmpty(strSha)?null:HexUtils.fromColonHex(strSha);
	}

	private static final String KEY_BIN_SHA_RIGHT = "bin_Sha_right";
	public static void setBinShaRight(Context context, byte[] shaVer) {
		if(null == context) return;
		SharedPreferences.Editor editor =  getPrefs(context).edit();
		if(null != shaVer){
			editor.putString(KEY_BIN_SHA_RIGHT, HexUtils.toColonHex(shaVer));
		}else{
			editor.remove(KEY_BIN_SHA_RIGHT);
		}
		editor.apply();
	}
	public static byte[] getBinShaRight(Context context) {
		if(null == context) return null;
		String strSha = getPrefs(context).getString(KEY_BIN_SHA_RIGHT, null);
		return ByteUtil.isEmpty(strSha)?null:HexUtils.fromColonHex(strSha);
	}

	/**
	 * The key is the hex SHA-256 of the address bytes, and getSnByAddress derives the same key, so
	 * a serial number can be looked up by address without the address being stored as a key. A
	 * null sn, null address or null hash stores nothing.
	 */
	public static void saveSnForAddress(Context context, String address, String sn) {
		if (null == sn || null == address) {
			return;
		}
		byte[] sha = ByteUtils.sha256(address.getBytes());
		if (null == sha) {
			return;
		}
		String key = HexUtils.toHex(sha);
		SharedPreferences.Editor editor =  getPrefs(context).edit();
		editor.putString(key + "", sn);
		editor.apply();
	}

	/**
	 * Kept under a single fixed key, so each call replaces the previous survey serial number.
	 */
	public static void setSurveySn(Context context, String sn) {
		if (null == sn) {
			return;
		}
		SharedPreferences.Editor editor =  getPrefs(context).edit();
		editor.putString("Survey_sn", sn);
		editor.apply();
	}

	/**
	 * Returns null for a null address, a null hash or an address with no saved serial number.
	 */
	public static String getSnByAddress(Context context, String address) {
		if (null == address) {
			return null;
		}
		byte[] sha = ByteUtils.sha256(address.getBytes());
		if (null == sha) {
			return null;
		}
		String key = HexUtils.toHex(sha);
		return getPrefs(context).getString(key + "", null);
	}

	private static final String KEY_REMOTE_RND_LEFT = "random_code_left";
	/**
	 * Stored and removed the same way as the hash values above.
	 */
	public static void setRandomCodeLeft(Context context, byte[] rnd) {
		if(null == context) return;
		SharedPreferences.Editor editor =  getPrefs(context).edit();
		if(null != rnd){
			editor.putString(KEY_REMOTE_RND_LEFT, HexUtils.toColonHex(rnd));
		}else{
			editor.remove(KEY_REMOTE_RND_LEFT);
		}
		editor.apply();
	}
	public static byte[] getRandomCodeLeft(Context context) {
		if(null == context) return null;
		String strSha = getPrefs(context).getString(KEY_REMOTE_RND_LEFT, null);
		return ByteUtil.isEmpty(strSha)?null:HexUtils.fromColonHex(strSha);
	}

	private static final String KEY_REMOTE_RND_RIGHT = "random_code_right";
	public static void setRandomCodeRight(Context context, byte[] rnd) {
		if(null == context) return;
		SharedPreferences.Editor editor =  getPrefs(context).edit();
		if(null != rnd){
			editor.putString(KEY_REMOTE_RND_RIGHT, HexUtils.toColonHex(rnd));
		}else{
			editor.remove(KEY_REMOTE_RND_RIGHT);
		}
		editor.apply();
	}
	public static byte[] getRandomCodeRight(Context context) {
		if(null == context) return null;
		String strSha = getPrefs(context).getString(KEY_REMOTE_RND_RIGHT, null);
		return ByteUtil.isEmpty(strSha)?null:HexUtils.fromColonHex(strSha);
	}

	private static final String KEY_NOTIFICATION_PERMISSION_AGREED = "permission_notification_agree";

	public static boolean isNotificationPermissionAgreed(Context context) {
		return getPrefs(context).getBoolean(KEY_NOTIFICATION_PERMISSION_AGREED, false);
	}

	public static void setNotificationPermissionAgreed(Context context, boolean agreed) {
		SharedPreferences.Editor editor =  getPrefs(context).edit();
		editor.putBoolean(KEY_NOTIFICATION_PERMISSION_AGREED, agreed);
		editor.apply();
	}

	private static final String KEY_SUBMIT_SN_AGREED = "submit_sn_agreed";

	public static boolean isSubmitSnAgreed(Context context) {
		// Defaults to false, so submission stays off until setSubmitSnAgreed(true) has been
		// called.
		return getPrefs(context).getBoolean(KEY_SUBMIT_SN_AGREED, false);
	}

	public static void setSubmitSnAgreed(Context context, boolean agreed) {
		SharedPreferences.Editor editor =  getPrefs(context).edit();
		editor.putBoolean(KEY_SUBMIT_SN_AGREED, agreed);
		editor.apply();
	}
}
