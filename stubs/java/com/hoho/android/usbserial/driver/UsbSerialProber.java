/*
 * Replacement, in stubs/, for the part of the usb-serial-for-android library that UsbRadio calls
 * (the library is not served by the registry). Written from UsbRadio's calls: finds a driver for
 * each device UsbManager lists that one of the known drivers (here CDC-ACM only) can run.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {
	private static final UsbSerialProber DEFAULT = new UsbSerialProber();

	public static UsbSerialProber getDefaultProber() {
		return DEFAULT;
	}

	public List<UsbSerialDriver> findAllDrivers(UsbManager manager) {
		List<UsbSerialDriver> drivers = new ArrayList<>();
		for (UsbDevice device : manager.getDeviceList().values())
			if (CdcAcmSerialDriver.probe(device))
				drivers.add(new CdcAcmSerialDriver(device));
		return drivers;
	}
}
