package update;

/** Installing needs the unknown-sources grant, which the user has not given yet. */
public final class UnknownSourcesException extends Exception {
    public UnknownSourcesException() {
        super("izin instal dari sumber tidak dikenal belum diberikan");
    }
}
