/*
 * Keeps the app running in the foreground with a wake lock and a Wi-Fi lock, and feeds location
 * fixes to the native layer. Each start command either handles the notification's Stop action by
 * calling MainActivity.exitApp, or promotes the service with foreground types picked from the
 * permissions held right now. It then takes both locks once and subscribes again to GPS and
 * network location. Fixes pass through onLocationChanged, which prefers recent GPS fixes, stores
 * the fix in MainActivity.lastLocation and forwards it through nativeGps. onDestroy unsubscribes
 * and releases whichever locks are still held.
 */
package id.galdenex.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

/** Foreground service that keeps the radio/APRS-IS connection and location updates running. */
public class RadioService extends Service implements LocationListener {
	private static final String CHANNEL = "radio";
	static final String STOP = "id.galdenex.app.STOP";

	private PowerManager.WakeLock wake;
	private WifiManager.WifiLock wifi;
	private LocationManager locations;
	/**
	 * Wall-clock time in ms of the last accepted GPS fix. It stays 0 until the first GPS fix, so
	 * network fixes pass until then.
	 */
	private long gpsTime;

	private boolean granted(String permission) {
		return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	private Notification notification() {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Runs on every start; creating a channel whose ID already exists does not add a second
		// channel.
		manager.createNotificationChannel(new NotificationChannel(CHANNEL, "APRS Quest", NotificationManager.IMPORTANCE_LOW));
		PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
				PendingIntent.FLAG_IMMUTABLE);
		// Sends an intent with the STOP action back to this service, where the top of
		// onStartCommand handles it.
		PendingIntent stop = PendingIntent.getService(this, 1, new Intent(this, RadioService.class).setAction(STOP),
				PendingIntent.FLAG_IMMUTABLE);
		return new Notification.Builder(this, CHANNEL)
				.setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
				.setContentTitle("APRS Quest")
				.setContentText("Radio / APRS-IS running")
				.setContentIntent(open)
				.setOngoing(true)
				.addAction(new Notification.Action.Builder(null, "Stop", stop).build())
				.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int id) {
		// A Stop request returns before startForeground and before any lock or location setup.
		if (intent != null && STOP.equals(intent.getAction())) {
			MainActivity.exitApp(this);
			return START_NOT_STICKY;
		}
		// Claim only the FGS types for permissions held now: a foreground-service type
		// must be backed by that permission, else startForeground() throws.
		int types = 0;
		// Example: on API 29 with fine location granted, types is LOCATION|CONNECTED_DEVICE.
		// Without it, types is only CONNECTED_DEVICE. On API 30+, MICROPHONE is added when
		// RECORD_AUDIO is held.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			types = granted(Manifest.permission.ACCESS_FINE_LOCATION)
					? ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION | ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
					: ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && granted(Manifest.permission.RECORD_AUDIO))
			types |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				startForeground(1, notification(), types);
			else
				startForeground(1, notification());
		} catch (Exception e) {
			// Never crash if the foreground start is refused; just let the service end.
			stopSelf();
			return START_NOT_STICKY;
		}
		// Later start commands skip this block, so each lock is created and acquired only once per
		// service instance.
		if (wake == null) {
			wake = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "galdenex:radio");
			wake.acquire();
			WifiManager manager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
			if (manager != null) {
				wifi = manager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "galdenex:net");
				wifi.acquire();
			}
		}
		// Runs on every start, so a location permission granted after an earlier start takes
		// effect on the next start command.
		startLocation();
		return START_NOT_STICKY;
	}

	private void startLocation() {
		if (!granted(Manifest.permission.ACCESS_FINE_LOCATION) && !granted(Manifest.permission.ACCESS_COARSE_LOCATION))
			return;
		locations = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Removing first keeps repeated starts from registering this listener more than once.
		locations.removeUpdates(this);
		try {
			// Subscribe to both GPS and network; onLocationChanged lets recent GPS fixes
			// take precedence over network fixes.
			for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
				// Providers the device lacks are skipped; requesting updates from one would throw
				// IllegalArgumentException.
				if (!locations.getAllProviders().contains(provider)) continue;
				Location last = locations.getLastKnownLocation(provider);
				// Seeds only with fixes younger than 2 minutes. GPS is tried first, so a recent
				// GPS seed sets gpsTime, and the network seed that follows is then dropped by the
				// 15 s rule.
				if (last != null && System.currentTimeMillis() - last.getTime() < 120000)
					onLocationChanged(last); // seed immediately from a recent fix
				// Updates at most every 1000 ms and only after at least 1 m of movement, delivered
				// on the main thread.
				locations.requestLocationUpdates(provider, 1000, 1f, this, Looper.getMainLooper());
			}
		} catch (SecurityException | IllegalArgumentException ignore) {
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// With no speed the native side gets 0; with no bearing it gets -1.
		boolean gps = LocationManager.GPS_PROVIDER.equals(location.getProvider());
		// Non-GPS fixes are ignored while a GPS fix arrived within the last 15 s.
		if (!gps && System.currentTimeMillis() - gpsTime < 15000) return;
		if (gps) gpsTime = System.currentTimeMillis();
		MainActivity.lastLocation = location;
		MainActivity.nativeGps(location.getLatitude(), location.getLongitude(),
				location.getAccuracy(), location.hasSpeed() ? location.getSpeed() : 0,
				location.hasBearing() ? location.getBearing() : -1);
	}

	@Override public void onStatusChanged(String provider, int status, Bundle extras) { }
	@Override public void onProviderEnabled(String provider) { }
	@Override public void onProviderDisabled(String provider) { }

	@Override
	public void onDestroy() {
		// locations stays null when no location permission was held, so it needs this check.
		if (locations != null) locations.removeUpdates(this);
		if (wake != null && wake.isHeld()) wake.release();
		if (wifi != null && wifi.isHeld()) wifi.release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
