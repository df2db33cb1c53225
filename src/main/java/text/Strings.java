package text;

import java.util.Locale;

public final class Strings {
    public static boolean contains(String text, String part, boolean ignoreCase) {
        return ignoreCase
                ? text.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT))
                : text.contains(part);
    }

    /** The first n characters of text, or all of it when it is shorter. */
    public static String truncate(int n, String text) {
        return text.substring(0, Math.min(n, text.length()));
    }

    public static boolean isBlank(String text) {
        return text.trim().isEmpty();
    }
}
