package update;

public final class HexOptions {
    public final boolean upperCase;

    /** Flag 1 asks for uppercase hex digits, 0 for lowercase. */
    public HexOptions(int flags) {
        this.upperCase = (flags & 1) != 0;
    }
}
