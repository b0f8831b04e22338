/*
 * Checks what creating MainActivity does: the core is initialised with the files directory, the GL
 * view becomes the content and UsbRadio is set up. It also checks that only permissions not yet
 * granted are requested, with the notification permission included only from API 33.
 */
package id.galdenex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.ViewGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule public final NativeCalls calls = new NativeCalls();

    @Test public void createInitialisesTheCoreSetsTheGlViewAndAsksForMissingPermissions() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).create().get();
        // Only the prefix up to the files path is matched, so further arguments are not checked.
        assertEquals(1, calls.of("nativeInit(" + a.getFilesDir().getAbsolutePath() + ", ").size());
        assertTrue(((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0) instanceof GLSurfaceView);
        assertEquals(0, UsbRadio.list().length); // UsbRadio.init ran: its manager is reachable
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS }, asked.requestedPermissions);
    }

    @Test public void grantedPermissionsAreNotAskedAgain() {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO);
        // Fine location and audio are granted beforehand, so only coarse location and
        // notifications remain in the request.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).create().get();
        assertArrayEquals(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS },
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
    }

    @Test public void beforeApi33TheRepeatedMicrophoneIsAskedOnce() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field. It is forced to 32 for this one activity and restored in
        // finally, so later tests in the process see the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            MainActivity a = Robolectric.buildActivity(MainActivity.class).create().get();
            // At API 32 the request carries no notification permission.
            assertArrayEquals(new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.RECORD_AUDIO }, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
