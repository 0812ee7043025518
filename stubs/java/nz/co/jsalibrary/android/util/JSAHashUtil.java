// Stands in for the unavailable jsalibrary utility library: hashing helpers.
package nz.co.jsalibrary.android.util;

public class JSAHashUtil {

    /** Lower-case hex, two digits per byte. */
    public static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }
}
