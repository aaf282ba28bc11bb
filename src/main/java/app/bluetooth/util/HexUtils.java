/*
 * Converts between byte arrays and lowercase hex text, with or without colons between bytes, and
 * turns an int into four bytes. Each hex digit comes from a table lookup on the byte's high or low
 * nibble.
 */
package app.bluetooth.util;

public class HexUtils {

    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    public static String toColonHex(byte[] data) {
        // {0x0A, 0xFF} becomes "0a:ff". An empty array gives an empty string, and null throws
        // NullPointerException.
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            sb.append(HEX_DIGITS[(data[i] & 0xF0) >>> 4]).append(HEX_DIGITS[data[i] & 0x0F]);
            if (i < data.length - 1) {
                sb.append(':');
            }
        }
        return sb.toString();
    }


    public static byte[] fromColonHex(String hex) {
        if (hex == null) {
            return null;
        }
        // Parsing never fails: any part that is not exactly two characters or not valid hex
        // becomes 0, so "0a:zz:1" yields {0x0A, 0, 0}. split drops trailing empty parts, so "0a:"
        // yields one byte.
        String[] split = hex.split(":");
        int i = 0;
        byte[] result = new byte[split.length];
        while (i < result.length) {
            if (split[i].length() != 2) {
                result[i] = 0;
            } else {
                try {
                    result[i] = (byte) Integer.parseInt(split[i], 16);
                } catch (Exception e) {
                    result[i] = 0;
                }
            }
            ++i;
        }
        return result;
    }


    public static byte[] intToBytes(int value) {
        // isBigEndian always returns true, so 0x01020304 becomes {01, 02, 03, 04}.
        return intToBytesOrdered(value, isBigEndian());
    }


    private static byte[] intToBytesOrdered(int value, boolean bigEndian) {
        // Only the low 8 bits are taken after each shift, so the sign-extending shift does not
        // change the bytes written for negative values.
        byte[] result = new byte[4];
        if (bigEndian) {
            for (int i = 3; i >= 0; --i) {
                result[i] = (byte) (value & 0xFF);
                value >>= 8;
            }
        } else {
            System.out.println("1");
            // The little-endian branch writes the low byte first, giving {04, 03, 02, 01} for the
            // same value.
            for (int j = 0; j < 4; j++) {
                result[j] = (byte) (value & 0xFF);
                value >>= 8;
            }
        }
        return result;
    }

    private static boolean isBigEndian() {
        return true;
    }


    public static String toHex(byte[] data) {
        // Uses the same digits without separators, so {0x0A, 0xFF} becomes "0aff".
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(HEX_DIGITS[(b & 0xF0) >>> 4]).append(HEX_DIGITS[b & 0x0F]);
        }
        return sb.toString();
    }

    public static String toColonHexRange(byte[] data, int startIndex, int length) {
        // A range past the end, a negative start or a non-positive length returns an empty string
        // instead of throwing.
        if (data.length < startIndex + length || startIndex < 0 || length <= 0)
            return "";
        byte[] temp = new byte[length];
        System.arraycopy(data, startIndex, temp, 0, length);
        StringBuilder sb = new StringBuilder(temp.length * 2);
        for (int i = 0; i < temp.length; i++) {
            sb.append(HEX_DIGITS[(temp[i] & 0xF0) >>> 4]).append(HEX_DIGITS[temp[i] & 0x0F]);
            if (i < temp.length - 1) sb.append(":");
        }
        return sb.toString();
    }
}
