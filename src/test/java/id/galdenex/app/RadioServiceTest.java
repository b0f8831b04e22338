/*
 * Checks RadioService as the activity starts it. The tests cover which foreground types, locks and
 * location subscriptions it takes for the permissions held, how GPS and network fixes reach the
 * core and lastLocation, and how the Stop action ends the app. Each test first clears
 * lastLocation. It then pulls the service's start intent from the application and runs create and
 * one start command on it.
 */
package id.galdenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RadioServiceTest {
    @Rule public final NativeCalls calls = new NativeCalls();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * lastLocation is static, so a fix left by another test would hide the behaviour under test.
     */
    @Before public void noFixYet() { MainActivity.lastLocation = null; }

    /** The service as the activity's resume starts it: its own intent, run through onStartCommand. */
    private ServiceController<RadioService> startedByResume(ActivityController<MainActivity> activity) {
        // The intent comes from the application's queue of started services. The activity's
        // resume, or a permission result, must therefore have started the service before this
        // runs.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(RadioService.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(RadioService.class, intent).create().startCommand(0, 1);
    }

    private static Location fix(String provider, double lat, long time) {
        Location l = new Location(provider);
        // Only provider, latitude and time vary. Latitude is what tells fixes apart in assertions,
        // and accuracy is always 5.
        l.setLatitude(lat); l.setLongitude(106.8); l.setAccuracy(5); l.setTime(time);
        return l;
    }

    private static void deliver(LocationManager lm, Location l) {
        shadowOf(lm).simulateLocation(l);
        // Listener callbacks run on the main looper, so it is idled before any result is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test public void resumeStartsTheForegroundServiceWithLocksAndLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO);
        ServiceController<RadioService> service = startedByResume(Robolectric.buildActivity(MainActivity.class).setup());
        RadioService s = service.get();
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("radio", n.getChannelId());
        assertEquals("Stop", n.actions[0].title);
        // With fine location and audio granted, all three types are expected together.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION | ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
                | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, s.getForegroundServiceType());
        PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wake.isHeld());
        // The Wi-Fi lock is read from the service's wifi field.
        WifiManager.WifiLock wifi = ReflectionHelpers.getField(s, "wifi");
        assertTrue(wifi.isHeld());
        LocationManager lm = app.getSystemService(LocationManager.class);
        assertEquals(1, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        assertEquals(1, shadowOf(lm).getLocationRequests(LocationManager.NETWORK_PROVIDER).size());

        service.startCommand(0, 2); // a later start takes no second lock and no second subscription
        assertSame(wake, ShadowPowerManager.getLatestWakeLock());
        assertEquals(1, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size());

        // Destroy must release both locks and drop the location subscription.
        service.destroy();
        assertFalse(wake.isHeld());
        assertFalse(wifi.isHeld());
        assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test public void foregroundTypesFollowThePermissionsHeld() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).create().get();
        // A permission result with nothing granted is what starts the service here.
        a.onRequestPermissionsResult(3, new String[0], new int[0]);
        RadioService s = startedByResume(null).get();
        // With no permission held, only the connected-device type remains and no GPS updates are
        // requested.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE, s.getForegroundServiceType());
        assertTrue(shadowOf(app.getSystemService(LocationManager.class)).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test public void fixesReachTheCoreAndGpsOutranksNetworkFor15Seconds() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        startedByResume(Robolectric.buildActivity(MainActivity.class).setup());
        LocationManager lm = app.getSystemService(LocationManager.class);
        long now = System.currentTimeMillis();
        Location gps = fix(LocationManager.GPS_PROVIDER, -6.2, now);
        deliver(lm, gps);
        // The network fix has the same time as the GPS fix and is dropped, because a GPS fix
        // outranks network fixes for 15 seconds.
        deliver(lm, fix(LocationManager.NETWORK_PROVIDER, -6.3, now));
        assertEquals(-6.2, MainActivity.lastLocation.getLatitude(), 0);
        assertEquals(1, calls.of("nativeGps(").size());
        // Latitude and longitude are printed with six decimals, followed by three floats starting
        // with the accuracy, 5.0.
        assertEquals("nativeGps(-6.200000, 106.800000, 5.0, 0.0, -1.0)", calls.of("nativeGps(").get(0));
    }

    @Test public void networkFixesPassUntilAGpsFixAndOnlyRecentLastKnownFixesSeed() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        long now = System.currentTimeMillis();
        // The GPS last-known fix is 121 s old and must be ignored, while the 1 s old network fix
        // seeds the core.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, -6.0, now - 121000));
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, -6.1, now - 1000));
        startedByResume(Robolectric.buildActivity(MainActivity.class).setup());
        assertEquals(1, calls.of("nativeGps(").size()); // the stale GPS fix is not used
        assertEquals(-6.1, MainActivity.lastLocation.getLatitude(), 0);
        // With no GPS fix received yet, a new network fix replaces the seed.
        deliver(lm, fix(LocationManager.NETWORK_PROVIDER, -6.4, now));
        assertEquals(-6.4, MainActivity.lastLocation.getLatitude(), 0);
    }

    @Test public void stopActionExitsTheApp() {
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        ServiceController<RadioService> service = startedByResume(activity);
        // The Stop action arrives as a second start command on the same service.
        service.withIntent(new Intent(app, RadioService.class).setAction(RadioService.STOP)).startCommand(0, 2);
        assertEquals(1, calls.of("nativeShutdown()").size());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertTrue(activity.get().isFinishing());
        assertEquals(RadioService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The process kill is checked only after the looper clock has moved 400 ms.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        assertTrue(org.robolectric.shadows.ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
