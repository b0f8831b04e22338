/*
 * Drives USB serial ports found by the usb-serial-for-android prober, each addressed by its index
 * in the prober's current port list, and one HID audio interface whose GPIO3 can be switched.
 * bridge opens a port and binds a one-client TCP server on 127.0.0.1. Two threads then copy bytes
 * between that client and the serial port. setLine toggles RTS or DTR, and cm108 sends an HID
 * output report. Open ports live in a static map shared by all entry points, which synchronize on
 * the class. init must run first, because manager() reads context.
 */
package id.galdenex.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * USB serial radios over USB OTG via the usb-serial-for-android library; each serial
 * link can be bridged to a plain TCP loopback socket.
 */
public final class UsbRadio {
	/**
	 * closed is volatile because the pump threads poll it while drop sets it from other threads.
	 */
	private static final class Line {
		UsbSerialPort port;
		ServerSocket server;
		Socket socket;
		volatile boolean closed;
	}

	private static Context context;
	/**
	 * Keyed by port index. An index only has meaning against the current enumeration order.
	 */
	private static final Map<Integer, Line> lines = new HashMap<>();
	private static UsbDeviceConnection hid;
	private static UsbInterface hidInterface;
	/**
	 * One throttle timestamp is shared by all devices.
	 */
	private static long lastRequest;

	static synchronized void init(Context c) {
		context = c.getApplicationContext();
	}

	private static UsbManager manager() {
		return (UsbManager) context.getSystemService(Context.USB_SERVICE);
	}

	private static List<UsbSerialPort> ports() {
		List<UsbSerialPort> result = new ArrayList<>();
		for (UsbSerialDriver driver : UsbSerialProber.getDefaultProber().findAllDrivers(manager()))
			result.addAll(driver.getPorts());
		return result;
	}

	static String[] list() {
		List<String> out = new ArrayList<>();
		for (UsbSerialPort p : ports()) {
			// Strips the driver class suffix, so a driver class named FtdiSerialDriver lists as
			// "Ftdi #0" followed by the product name, if there is one.
			String chip = p.getDriver().getClass().getSimpleName().replace("SerialDriver", "");
			String product = p.getDriver().getDevice().getProductName();
			out.add(chip + " #" + p.getPortNumber() + (product != null ? " " + product : ""));
		}
		return out.toArray(new String[0]);
	}

	/** Ask for USB permission at most once per 15 s (repeated opens won't spam prompts). */
	private static boolean permitted(UsbDevice device) {
		if (manager().hasPermission(device))
			return true;
		long now = System.currentTimeMillis();
		// A request for one device within 15 s also holds back requests for any other device.
		// Callers get false until permission is granted and must retry.
		if (now - lastRequest > 15000) {
			lastRequest = now;
			// setPackage makes the broadcast explicit; FLAG_MUTABLE lets UsbManager add the device
			// and result extras to the intent.
			Intent intent = new Intent("id.galdenex.app.USB").setPackage(context.getPackageName());
			manager().requestPermission(device, PendingIntent.getBroadcast(context, 0, intent,
					PendingIntent.FLAG_MUTABLE));
		}
		return false;
	}

	private static Line open(int index, int baud) {
		Line line = lines.get(index);
		// Returns the cached open line with its existing baud. A closed entry stays in the map
		// until the put below replaces it.
		if (line != null && !line.closed)
			return line;
		List<UsbSerialPort> all = ports();
		if (index < 0 || index >= all.size())
			return null;
		UsbSerialPort port = all.get(index);
		if (!permitted(port.getDriver().getDevice()))
			return null; // permission not granted yet
		try {
			UsbDeviceConnection connection = manager().openDevice(port.getDriver().getDevice());
			if (connection == null)
				return null;
			port.open(connection);
			port.setParameters(baud, 8, 1, UsbSerialPort.PARITY_NONE);
		} catch (Exception e) {
			try {
				port.close();
			} catch (Exception ignored) {
			}
			return null;
		}
		// Keep both control lines deasserted after opening.
		try {
			port.setRTS(false);
			port.setDTR(false);
		} catch (Exception ignored) {
		}
		line = new Line();
		line.port = port;
		lines.put(index, line);
		return line;
	}

	/**
	 * Each step has its own try, so one failure does not skip the rest. Closing the sockets first
	 * unblocks a thread waiting in accept or read.
	 */
	private static void drop(Line line) {
		line.closed = true;
		try {
			if (line.server != null)
				line.server.close();
		} catch (Exception ignored) {
		}
		try {
			if (line.socket != null)
				line.socket.close();
		} catch (Exception ignored) {
		}
		try {
			line.port.setRTS(false); // never leave the rig keyed on drop
			line.port.setDTR(false);
		} catch (Exception ignored) {
		}
		try {
			line.port.close();
		} catch (Exception ignored) {
		}
	}

	/** Serial pump between one port and one loopback client; returns the bridge's TCP port (0 = failure). */
	static synchronized int bridge(int index, int baud) {
		// A new bridge always tears down any existing line at this index, so the port is reopened
		// at the requested baud.
		Line old = lines.remove(index);
		if (old != null)
			drop(old);
		Line line = open(index, baud);
		if (line == null)
			return 0;
		try {
			// Port 0 lets the OS pick a free port; a backlog of 1 on loopback only.
			line.server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		} catch (Exception e) {
			return 0;
		}
		ServerSocket server = line.server;
		new Thread(() -> {
			try {
				// Blocks until the first client connects. Closing the server afterwards refuses
				// any further client.
				Socket socket = server.accept();
				server.close();
				socket.setTcpNoDelay(true);
				line.socket = socket;
				OutputStream rx = socket.getOutputStream();
				new Thread(() -> {
					byte[] buffer = new byte[512];
					try {
						while (!line.closed) {
							// The 50 ms read timeout makes the loop recheck closed regularly even
							// when the radio is silent.
							int n = line.port.read(buffer, 50);
							if (n > 0)
								rx.write(buffer, 0, n);
						}
					} catch (Exception e) {
						drop(line);
					}
				}).start();
				InputStream tx = socket.getInputStream();
				byte[] buffer = new byte[512];
				// Client to serial. Each read is copied into an array of exact size before writing
				// with a 500 ms timeout. End of stream (n <= 0) or a failed write ends this thread and
				// drops the line.
				while (!line.closed) {
					int n = tx.read(buffer);
					if (n <= 0)
						break;
					byte[] chunk = new byte[n];
					System.arraycopy(buffer, 0, chunk, 0, n);
					line.port.write(chunk, 500);
				}
			} catch (Exception ignored) {
			}
			drop(line);
		}).start();
		// Returned at once, before any client has connected.
		return server.getLocalPort();
	}

	/** Sets RTS (rts = true) or DTR on the port at index. */
	static synchronized boolean setLine(int index, boolean rts, boolean high) {
		// Opens at 9600 baud only if the port is not already open.
		Line line = open(index, 9600);
		if (line == null)
			return false;
		try {
			if (rts)
				line.port.setRTS(high);
			else
				line.port.setDTR(high);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Drives GPIO3 of a CM108-style USB audio interface over HID. */
	static synchronized boolean cm108(boolean on) {
		// Scans only while no HID connection is cached. Later matches overwrite earlier ones.
		if (hid == null) {
			for (UsbDevice device : manager().getDeviceList().values()) {
				// Only devices from the two supported vendor IDs.
				if (device.getVendorId() != 0x0D8C && device.getVendorId() != 0x1209)
					continue;
				for (int i = 0; i < device.getInterfaceCount(); i++) {
					UsbInterface iface = device.getInterface(i);
					if (iface.getInterfaceClass() != UsbConstants.USB_CLASS_HID || !permitted(device))
						continue;
					UsbDeviceConnection connection = manager().openDevice(device);
					if (connection != null && connection.claimInterface(iface, true)) {
						if (hid != null)
							hid.close();
						hid = connection;
						hidInterface = iface;
					} else if (connection != null)
						connection.close();
				}
			}
		}
		if (hid == null)
			return false;
		// HID output report: byte 1 sets the GPIO3 level, byte 2 makes GPIO3 an output.
		byte[] report = new byte[] { 0x00, (byte) (on ? 0x04 : 0x00), 0x04, 0x00 };
		int sent = hid.controlTransfer(0x21, 0x09, 0x0200, hidInterface.getId(), report, report.length, 500);
		// A negative result means the transfer failed. Closing and clearing hid forces a fresh
		// scan on the next call.
		if (sent < 0) {
			hid.close();
			hid = null;
			return false;
		}
		return true;
	}

	static synchronized void closeAll() {
		for (Line line : lines.values())
			drop(line);
		lines.clear();
		if (hid != null) {
			// Sets GPIO3 low before closing. cm108 may itself clear hid on failure, hence the
			// second check.
			cm108(false);
			if (hid != null)
				hid.close();
			hid = null;
		}
	}
}
