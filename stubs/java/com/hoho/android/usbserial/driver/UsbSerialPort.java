/*
 * Replacement, in stubs/, for the part of the usb-serial-for-android library that UsbRadio calls
 * (the library is not served by the registry). Written from UsbRadio's calls: one serial port of
 * a driver, opened on a UsbDeviceConnection.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.Closeable;
import java.io.IOException;

public interface UsbSerialPort extends Closeable {
	int PARITY_NONE = 0;

	UsbSerialDriver getDriver();

	int getPortNumber();

	void open(UsbDeviceConnection connection) throws IOException;

	void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

	void setRTS(boolean value) throws IOException;

	void setDTR(boolean value) throws IOException;

	/** Reads what the device sent, waiting up to timeout ms; 0 when nothing came. */
	int read(byte[] dest, int timeout) throws IOException;

	void write(byte[] src, int timeout) throws IOException;
}
