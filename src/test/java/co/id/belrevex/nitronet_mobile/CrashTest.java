/*
 * Exercises the pending-crash store through the channel on a freshly launched activity:
 * savePendingCrash normalises its three strings, getPendingCrashes lists entries oldest first with
 * a cap of twenty, removePendingCrash drops one by id, and CrashHandler saves an uncaught
 * exception before forwarding it.
 */
package co.id.belrevex.nitronet_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashTest {
    private static void save(MainActivity activity, String source, String errorType, String fingerprint) throws Exception {
        Map<String, Object> args = new HashMap<>();
        args.put("source", source);
        args.put("errorType", errorType);
        args.put("fingerprint", fingerprint);
        // done is set by success, error and notImplemented alike, so this checks only that an
        // answer came.
        assertEquals(true, Host.call(activity, "savePendingCrash", args).done);
    }

    private static List<Map<?, ?>> pending(MainActivity activity) throws Exception {
        return (List<Map<?, ?>>) Host.call(activity, "getPendingCrashes", null).value;
    }

    @Test
    public void saveListAndRemove() throws Exception {
        MainActivity activity = Host.launch();
        // Worked case: "Flutter UI!" becomes flutter_ui, StateError becomes stateerror, and the
        // non-hex fingerprint is replaced by the SHA-256 of flutter_ui:stateerror.
        save(activity, "Flutter UI!", "StateError", "not-hex");
        // Empty source and type fall back to unknown and exception, while a hex fingerprint is
        // kept but lower-cased.
        save(activity, "", "", "0123456789ABCDEF");
        List<Map<?, ?>> crashes = pending(activity);
        assertEquals(2, crashes.size());
        assertEquals("flutter_ui", crashes.get(0).get("source"));
        assertEquals("stateerror", crashes.get(0).get("error_type"));
        assertEquals(MainActivity.sha256Hex("flutter_ui:stateerror"), crashes.get(0).get("fingerprint"));
        assertEquals("unknown", crashes.get(1).get("source"));
        assertEquals("exception", crashes.get(1).get("error_type"));
        assertEquals("0123456789abcdef", crashes.get(1).get("fingerprint"));
        // The id comes from the listing itself; the answer to the remove call is not checked.
        Host.call(activity, "removePendingCrash", Map.of("crashId", crashes.get(0).get("id")));
        // The surviving entry is unchanged and keeps its place.
        assertEquals(List.of(crashes.get(1)), pending(activity));
    }

    @Test
    public void theTwentyNewestStay() throws Exception {
        MainActivity activity = Host.launch();
        // Twenty-one saves, s0 to s20, one more than the cap.
        for (int index = 0; index <= 20; index++) save(activity, "s" + index, "e", "");
        List<Map<?, ?>> crashes = pending(activity);
        assertEquals(20, crashes.size());
        // The oldest, s0, was dropped and the rest stay oldest first.
        assertEquals("s1", crashes.get(0).get("source"));
    }

    @Test
    public void emptyStoreAnswersTheSharedReadOnlyList() throws Exception {
        MainActivity activity = Host.launch();
        List<Map<?, ?>> crashes = pending(activity);
        // With nothing stored, both calls answer the very same list instance.
        assertSame(crashes, pending(activity));
        assertThrows(UnsupportedOperationException.class, () -> crashes.add(Map.of()));
    }

    @Test
    public void uncaughtExceptionIsSavedAndHandedOn() throws Exception {
        Throwable[] handedOn = new Throwable[1];
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn[0] = throwable);
        // Cleared so this launch installs CrashHandler on top of the recording handler even if an
        // earlier launch in this JVM set the flag.
        MainActivity.crashHandlerInstalled = false;
        try {
            MainActivity activity = Host.launch();
            Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
            Host.launch();
            // A second launch must not wrap the handler again.
            assertSame(installed, Thread.getDefaultUncaughtExceptionHandler());
            IllegalStateException crash = new IllegalStateException("boom");
            // Called directly rather than thrown, so the test thread survives.
            installed.uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, handedOn[0]);
            Map<?, ?> saved = pending(activity).get(0);
            assertEquals("native_android", saved.get("source"));
            // sanitizeName keeps 20 characters.
            assertEquals("illegalstateexceptio", saved.get("error_type"));
        } finally {
            // The default handler is process-wide, so it is restored for later tests.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
