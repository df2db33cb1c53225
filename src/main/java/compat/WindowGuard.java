package compat;

import android.view.Window;

public final class WindowGuard {
    /** Hides overlay windows (S and later); throws SecurityException without HIDE_OVERLAY_WINDOWS. */
    public static void secureWindow(Window window) {
        window.setHideOverlayWindows(true);
    }
}
