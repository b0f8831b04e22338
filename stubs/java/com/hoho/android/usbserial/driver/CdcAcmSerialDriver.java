/*
 * Replacement, in stubs/, for the part of the usb-serial-for-android library that UsbRadio calls
 * (the library is not served by the registry). A CDC-ACM driver over Android's own USB classes:
 * a device with a communications interface and a data interface has one port, whose line is set
 * with SET_LINE_CODING and SET_CONTROL_LINE_STATE on the communications interface and whose bytes
 * move over the data interface's bulk endpoints (reads through a UsbRequest, writes by bulk
 * transfer).
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * Finds a device's communications and data interfaces by class and drives the device's one port:
 * line settings go as class control requests to the communications interface, and bytes move over
 * the data interface's bulk endpoints, with read keeping one UsbRequest queued between calls.
 */
public class CdcAcmSerialDriver implements UsbSerialDriver {
	private static final int REQUEST_TYPE = 0x21; // class request to an interface, host to device
	private static final int SET_LINE_CODING = 0x20;
	private static final int SET_CONTROL_LINE_STATE = 0x22;

	private final UsbDevice device;
	private final UsbSerialPort port = new Port();

	CdcAcmSerialDriver(UsbDevice device) {
		this.device = device;
	}

	static boolean probe(UsbDevice device) {
		return find(device, UsbConstants.USB_CLASS_COMM) != null && find(device, UsbConstants.USB_CLASS_CDC_DATA) != null;
	}

	private static UsbInterface find(UsbDevice device, int interfaceClass) {
		for (int i = 0; i < device.getInterfaceCount(); i++)
			if (device.getInterface(i).getInterfaceClass() == interfaceClass)
				return device.getInterface(i);
		return null;
	}

	@Override
	public UsbDevice getDevice() {
		return device;
	}

	@Override
	public List<UsbSerialPort> getPorts() {
		return Collections.singletonList(port);
	}

	private class Port implements UsbSerialPort {
		private UsbDeviceConnection connection;
		private UsbInterface control, data;
		private UsbEndpoint in, out;
		private UsbRequest request;
		private ByteBuffer received;
		private boolean pending, rts, dtr;

		@Override
		public UsbSerialDriver getDriver() {
			return CdcAcmSerialDriver.this;
		}

		@Override
		public int getPortNumber() {
			return 0;
		}

		@Override
		public void open(UsbDeviceConnection connection) throws IOException {
			if (this.connection != null)
				throw new IOException("Already open");
			this.connection = connection;
			control = find(device, UsbConstants.USB_CLASS_COMM);
			data = find(device, UsbConstants.USB_CLASS_CDC_DATA);
			if (!connection.claimInterface(control, true) || !connection.claimInterface(data, true))
				throw new IOException("Could not claim the CDC interfaces");
			for (int i = 0; i < data.getEndpointCount(); i++) {
				UsbEndpoint endpoint = data.getEndpoint(i);
				if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
					continue;
				if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
					in = endpoint;
				else
					out = endpoint;
			}
			if (in == null || out == null)
				throw new IOException("No bulk endpoints");
			request = new UsbRequest();
			if (!request.initialize(connection, in))
				throw new IOException("Could not start reading");
			received = ByteBuffer.allocate(in.getMaxPacketSize());
		}

		private void controlOut(int request, int value, byte[] buffer) throws IOException {
			if (connection == null)
				throw new IOException("Not open");
			int length = buffer == null ? 0 : buffer.length;
			if (connection.controlTransfer(REQUEST_TYPE, request, value, control.getId(), buffer, length, 5000) < 0)
				throw new IOException("Control transfer failed");
		}

		@Override
		public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
			// bCharFormat: 0 one stop bit, 2 two (1.5 is not asked for by the callers).
			byte stop = (byte) (stopBits == 2 ? 2 : 0);
			// No argument is checked here, and any stopBits other than 2 becomes one stop bit, so
			// the library's 1.5 setting also gives one. The library instead maps 1.5 to its own
			// code and rejects values it does not support.
			byte[] coding = { (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
					stop, (byte) parity, (byte) dataBits };
			controlOut(SET_LINE_CODING, 0, coding);
		}

		private void setLines() throws IOException {
			controlOut(SET_CONTROL_LINE_STATE, (rts ? 2 : 0) | (dtr ? 1 : 0), null);
		}

		@Override
		public void setRTS(boolean value) throws IOException {
			rts = value;
			setLines();
		}

		@Override
		public void setDTR(boolean value) throws IOException {
			dtr = value;
			setLines();
		}

		@Override
		public int read(byte[] dest, int timeout) throws IOException {
			if (connection == null)
				throw new IOException("Not open");
			// One request stays queued across timeouts, filled with at most one packet.
			if (!pending) {
				received.clear();
				if (!request.queue(received))
					throw new IOException("Connection closed");
				pending = true;
			}
			UsbRequest done;
			try {
				done = timeout > 0 ? connection.requestWait(timeout) : connection.requestWait();
			} catch (TimeoutException e) {
				return 0;
			}
			pending = false;
			if (done == null)
				throw new IOException("Connection closed");
			received.flip();
			int n = Math.min(received.remaining(), dest.length);
			received.get(dest, 0, n);
			return n;
		}

		@Override
		public void write(byte[] src, int timeout) throws IOException {
			if (connection == null)
				throw new IOException("Not open");
			for (int offset = 0; offset < src.length;) {
				int n = connection.bulkTransfer(out, src, offset, src.length - offset, timeout);
				if (n <= 0)
					throw new IOException("Write failed");
				offset += n;
			}
		}

		@Override
		public void close() throws IOException {
			if (connection == null)
				throw new IOException("Already closed");
			request.close();
			connection.releaseInterface(data);
			connection.releaseInterface(control);
			connection.close();
			connection = null;
			pending = false;
		}
	}
}
