/*
 * Computes an HMAC-SHA256 over a message and returns the MAC as lowercase hex. The key is
 * assembled from app resources by buildKey, which hmacSha256 calls on every use. buildKey
 * interleaves bytes from three sources: a color resource taken as four big-endian bytes, a parsed
 * colon-hex string, and a string resource parsed as colon-hex.
 */
package app.bluetooth.util;

import android.content.Context;

import android.support.v4.content.ContextCompat;

import com.huawei.cmh1c.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacUtil {


    public static byte[] buildKey(Context context) {
        byte[] keyPart1 = HexUtils.intToBytes(ContextCompat.getColor(context, R.color.mac_key));
        byte[] keyPart2 = HexUtils.fromColonHex("");
        byte[] keyPart3 = HexUtils.fromColonHex(context.getString(R.string.mac_key));

        int totalLength = keyPart1.length + keyPart2.length + keyPart3.length;
        byte[] result = new byte[totalLength];

        // Interleave the three key parts
        for (int i = 0, p1=0, p2=0, p3=0; i < totalLength; i++) {
            if (i % 8 == 0) {
                result[i] = keyPart1[p1++];
            } else if (i % 2 == 0) {
                result[i] = keyPart2[p2++];
            } else {
                result[i] = keyPart3[p3++];
            }
        }
        return result;
    }


    public static String hmacSha256(Context context, byte[] message) {
        String result = null;
        try {
            byte[] key = buildKey(context);
            // Keys longer than the 64-byte block size are hashed first, as HMAC itself does, so
            // this step leaves the MAC unchanged.
            if (key.length > 64) {
                key = sha256Digest(key);
            }
            Mac mac = Mac.getInstance("HmacSHA256");
            SecretKeySpec secretKey = new SecretKeySpec(key, "HmacSHA256");
            mac.init(secretKey);
            byte[] doFinal = mac.doFinal(message);
            // The 32 MAC bytes become 64 hex characters. Any exception, including one from
            // buildKey, makes the method return null.
            return HexUtils.toHex(doFinal);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static byte[] sha256Digest(byte[] data) {
        // Returns null for null input or when no SHA-256 provider is found.
        if (data == null) {
            return null;
        }
        byte[] md = null;
        try {
            md = MessageDigest.getInstance("sha-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md;
    }

}
