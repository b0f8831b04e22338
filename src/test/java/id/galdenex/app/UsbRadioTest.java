/*
 * Checks UsbRadio against Robolectric's USB shadows. The tests cover listing a CDC-ACM radio,
 * bridging it to a local TCP port that pumps bytes both ways, dropping the line when a serial
 * write fails, throttling permission requests, and keying a CM108 HID interface. Before each test
 * an activity's create prepares UsbRadio and the permission throttle is reset. Every line is
 * closed after each test. Private state such as lines, port, connection and lastRequest is reached
 * by reflection.
 */
package id.galdenex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UsbRadioTest {
    private UsbManager usb;

    @Before public void start() {
        Robolectric.buildActivity(MainActivity.class).create(); // runs UsbRadio.init
        usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // lastRequest is static; resetting it to 0 keeps an earlier test's request from
        // suppressing this one.
        ReflectionHelpers.setStaticField(UsbRadio.class, "lastRequest", 0L);
    }

    /**
     * The lines are static, so each test's bridges are closed before the next test begins.
     */
    @After public void stop() { UsbRadio.closeAll(); }

    private static UsbDevice device(int vendor, String product, UsbInterface... interfaces) {
        UsbConfiguration config = new UsbConfiguration(1, "config", 0x80, 50);
        config.setInterfaces(interfaces);
        // The device path ends in the vendor id, so devices of different vendors get different
        // names; everything apart from vendor, product and interfaces is fixed.
        return new UsbDevice.Builder("/dev/bus/usb/001/" + vendor, vendor, 1, 0, 0, 0, "maker", product, "1.0",
                new UsbConfiguration[] { config }, "serial", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String packageName) { return "serial"; }
                });
    }

    /** A CDC-ACM radio: a communications interface and a data interface with bulk endpoints of 5-byte packets. */
    private static UsbDevice radio() {
        // The data interface's bulk endpoints are IN 0x81 and OUT 0x02, each with a 5-byte maximum
        // packet.
        UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new UsbEndpoint[] { new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 5, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 5, 0) });
        return device(0x2341, "Radio", new UsbInterface(0, 0, "comm", UsbConstants.USB_CLASS_COMM, 2, 1), data);
    }

    private static UsbDeviceConnection connection(int index) {
        // The line at an index holds a port, and the port holds the UsbDeviceConnection whose
        // shadow records the traffic.
        Map<Integer, Object> lines = ReflectionHelpers.getStaticField(UsbRadio.class, "lines");
        Object port = ReflectionHelpers.getField(lines.get(index), "port");
        return ReflectionHelpers.getField(port, "connection");
    }

    @Test public void bridgePumpsBytesBothWaysAndSetLineDrivesTheOpenPort() throws Exception {
        shadowOf(usb).addOrUpdateUsbDevice(radio(), true);
        // The entry shows the driver, the index and the product name.
        assertArrayEquals(new String[] { "CdcAcm #0 Radio" }, UsbRadio.list());

        int port = UsbRadio.bridge(0, 9600);
        assertTrue(port > 0);
        ShadowUsbDeviceConnection device = shadowOf(connection(0));
        try (Socket client = new Socket(InetAddress.getByName("127.0.0.1"), port)) {
            client.setSoTimeout(5000);
            client.getOutputStream().write("KEY".getBytes(StandardCharsets.US_ASCII));
            byte[] sent = new byte[3];
            // Bytes the client writes must come out on the serial connection unchanged.
            new DataInputStream(device.getOutgoingDataStream()).readFully(sent);
            assertEquals("KEY", new String(sent, StandardCharsets.US_ASCII));

            // The five bytes from the radio fill one 5-byte packet and must reach the client.
            device.writeIncomingData("radio".getBytes(StandardCharsets.US_ASCII));
            byte[] received = new byte[5];
            new DataInputStream(client.getInputStream()).readFully(received);
            assertEquals("radio", new String(received, StandardCharsets.US_ASCII));
            // setLine succeeds on the open port for both argument pairs; index 1 has no open port
            // and gives false.
            assertTrue(UsbRadio.setLine(0, true, true));
            assertTrue(UsbRadio.setLine(0, false, true));
            assertFalse("no port at that index", UsbRadio.setLine(1, true, true));
        }
    }

    @Test public void aFailedSerialWriteDropsTheLine() throws Exception {
        shadowOf(usb).addOrUpdateUsbDevice(radio(), true);
        int port = UsbRadio.bridge(0, 9600);
        // Closing the shadow's pipe for outgoing data makes every later serial write fail.
        InputStream radio = ReflectionHelpers.getField(shadowOf(connection(0)), "outgoingDataPipedInputStream");
        radio.close(); // the radio takes no more bytes
        try (Socket client = new Socket(InetAddress.getByName("127.0.0.1"), port)) {
            client.setSoTimeout(5000);
            client.getOutputStream().write("KEY".getBytes(StandardCharsets.US_ASCII));
            // The failed write must close the TCP client, which the client sees as end of stream.
            assertEquals("the bridge closes the client", -1, client.getInputStream().read());
        }
    }

    @Test public void permissionIsAskedAtMostOncePer15Seconds() {
        shadowOf(usb).addOrUpdateUsbDevice(radio(), false);
        // Without USB permission the bridge opens nothing, returns 0 and records when it asked.
        assertEquals(0, UsbRadio.bridge(0, 9600));
        long asked = ReflectionHelpers.getStaticField(UsbRadio.class, "lastRequest");
        assertNotEquals("asked", 0L, asked);

        // 14 s ago is inside the 15 s window, so no new request is made and lastRequest stays as
        // set.
        ReflectionHelpers.setStaticField(UsbRadio.class, "lastRequest", asked - 14000);
        assertEquals(0, UsbRadio.bridge(0, 9600));
        assertEquals("not asked again within 15 s", asked - 14000, (long) ReflectionHelpers.getStaticField(UsbRadio.class, "lastRequest"));

        // 15.001 s ago is past the window, so a new request is made and lastRequest moves to the
        // present.
        ReflectionHelpers.setStaticField(UsbRadio.class, "lastRequest", asked - 15001);
        assertEquals(0, UsbRadio.bridge(0, 9600));
        assertTrue("asked again after 15 s", (long) ReflectionHelpers.getStaticField(UsbRadio.class, "lastRequest") >= asked);
    }

    @Test public void cm108KeysOnlyAHidInterfaceOfTheSupportedVendors() {
        UsbInterface hid = new UsbInterface(3, 0, "hid", UsbConstants.USB_CLASS_HID, 0, 0);
        shadowOf(usb).addOrUpdateUsbDevice(device(0x046D, "Headset", hid), true);
        // A HID interface from vendor 0x046D is not accepted.
        assertFalse(UsbRadio.cm108(true));

        shadowOf(usb).addOrUpdateUsbDevice(device(0x0D8C, "CM108", hid), true);
        // From vendor 0x0D8C the same interface is both keyed and unkeyed.
        assertTrue(UsbRadio.cm108(true));
        assertTrue(UsbRadio.cm108(false));
    }
}
