package fi.selbenix.maggio.reader.util;

public class StringUtils {
    private StringUtils() {
    }

    /**
     * "0a1B" gives {0x0a, 0x1b}. Every pair of hex digits is one byte.
     */
    public static byte[] hexStringToByteArray(String hex) {
        int length = hex.length();
        byte[] result = new byte[length / 2];
        for (int i = 0; i < length - 1; i += 2) {
            result[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
        }
        return result;
    }
}
