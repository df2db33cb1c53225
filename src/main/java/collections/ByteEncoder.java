package collections;

import update.HexOptions;

public final class ByteEncoder {
    /** Two hex digits a byte, no separator, in the case the options give. */
    public static String encode(byte[] bytes, HexOptions options) {
        String digits = options.upperCase ? "0123456789ABCDEF" : "0123456789abcdef";
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            builder.append(digits.charAt((value >> 4) & 0xf)).append(digits.charAt(value & 0xf));
        }
        return builder.toString();
    }
}
