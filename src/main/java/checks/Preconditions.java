package checks;

import java.util.Objects;

public final class Preconditions {
    public static void parameterNotNull(String name, Object value) {
        if (value == null) throw new NullPointerException("parameter " + name + " tidak boleh null");
    }

    public static void checkNotNull(Object value) {
        Objects.requireNonNull(value);
    }

    public static boolean areEqual(Object first, Object second) {
        return Objects.equals(first, second);
    }
}
