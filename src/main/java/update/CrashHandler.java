package update;

import android.util.Log;

import co.id.belrevex.nitronet_mobile.MainActivity;

/**
 * Saves an uncaught exception as a pending crash, then hands it on to the handler that was there
 * before, also when saving fails.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    /** The activity that crashes are saved through; each new MainActivity sets itself here. */
    public static volatile MainActivity activity;
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Thread.UncaughtExceptionHandler previous) {
        this.previous = previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            activity.savePendingCrash(
                    "native_android",
                    throwable.getClass().getSimpleName(),
                    MainActivity.sha256Hex(Log.getStackTraceString(throwable))
            );
        } catch (Throwable ignored) {
        } finally {
            if (previous != null) previous.uncaughtException(thread, throwable);
        }
    }
}
