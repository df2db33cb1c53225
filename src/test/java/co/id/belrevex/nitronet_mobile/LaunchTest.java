/*
 * Checks what a launched MainActivity offers before any update work: the update path, channel
 * answers for unknown methods and missing arguments, and the window protections, including a
 * launch without the setup Host.launch does.
 */
package co.id.belrevex.nitronet_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void prepareUpdateApkPathAnswersAPathInCacheUpdates() throws Exception {
        MainActivity activity = Host.launch();
        Host.Answer answer = Host.call(activity, "prepareUpdateApkPath", null);
        File updates = new File(activity.getCacheDir(), "updates");
        // The answered file lies directly in cache/updates, and the directory exists after the
        // call.
        assertEquals(updates.getAbsolutePath(), new File((String) answer.value).getParent());
        assertTrue(updates.isDirectory());
    }

    @Test
    public void unknownMethodAnswersNotImplemented() throws Exception {
        assertTrue(Host.call(Host.launch(), "noSuchMethod", null).notImplemented);
    }

    @Test
    public void missingArgumentAnswersAnError() throws Exception {
        // An empty map gives installApk a null path, and the resulting exception answers
        // NATIVE_ERROR with no value.
        Host.Answer answer = Host.call(Host.launch(), "installApk", Collections.emptyMap());
        assertEquals("NATIVE_ERROR", answer.code);
        assertNull(answer.value);
    }

    @Test
    public void launchSecuresTheWindow() throws Exception {
        WindowManager.LayoutParams attributes = Host.launch().getWindow().getAttributes();
        assertTrue((attributes.flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        // This private flag comes from setHideOverlayWindows, which needs the HIDE_OVERLAY_WINDOWS
        // grant that Host.launch gives.
        assertTrue((attributes.privateFlags & WindowManager.LayoutParams.SYSTEM_FLAG_HIDE_NON_SYSTEM_OVERLAY_WINDOWS) != 0);
    }

    @Test
    public void launchWithoutOverlayGrantStillSucceeds() {
        // Built without Host.launch, so there is no overlay grant: launch must still succeed,
        // keeping touch filtering but leaving the hide-overlay flag unset.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getWindow().getDecorView().getFilterTouchesWhenObscured());
        assertFalse((activity.getWindow().getAttributes().privateFlags
                & WindowManager.LayoutParams.SYSTEM_FLAG_HIDE_NON_SYSTEM_OVERLAY_WINDOWS) != 0);
    }
}
