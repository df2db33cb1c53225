package text;

public final class Texts {
    public static boolean startsWith(String text, String prefix) {
        return text.startsWith(prefix);
    }
}
