/*
 * Replacement, in stubs/, for the part of the usb-serial-for-android library that UsbRadio calls
 * (the library is not served by the registry). Written from UsbRadio's calls: a driver for one
 * USB device, holding its serial ports.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

public interface UsbSerialDriver {
	UsbDevice getDevice();

	List<UsbSerialPort> getPorts();
}
