// Stand-in for a USB GPS receiver (a device): it answers the USB calls that the app's transports
// make, plays an NMEA file one sentence a read, and keeps what the app writes to it.
package stubs;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public final class GpsReceiver {
  private static final int BULK = UsbConstants.USB_ENDPOINT_XFER_BULK;
  private static final int INTERRUPT = UsbConstants.USB_ENDPOINT_XFER_INT;

  /** The receiver now attached; the connection and request shadows talk to it. */
  static volatile GpsReceiver attached;

  public final String kind;
  private final List<byte[]> sentences = new ArrayList<>();
  private int next;
  private final ByteArrayOutputStream written = new ByteArrayOutputStream();
  private final List<Control> controls = new ArrayList<>();
  private volatile int emptyReads;

  private GpsReceiver(String kind, InputStream nmea) throws IOException {
    this.kind = kind;
    BufferedReader reader = new BufferedReader(new InputStreamReader(nmea, StandardCharsets.US_ASCII));
    for (String line; (line = reader.readLine()) != null; ) {
      if (line.isEmpty()) continue;
      byte[] sentence = (line + "\r\n").getBytes(StandardCharsets.US_ASCII);
      sentences.add(kind.equals("ft232") ? withStatusBytes(sentence) : sentence);
    }
  }

  /** An FT232 sends 64-byte packets, each headed by its two modem-status bytes. */
  private static byte[] withStatusBytes(byte[] data) {
    ByteArrayOutputStream packets = new ByteArrayOutputStream();
    for (int i = 0; i < data.length; i += 62) {
      packets.write(0x01);
      packets.write(0x60);
      packets.write(data, i, Math.min(62, data.length - i));
    }
    return packets.toByteArray();
  }

  /**
   * Plugs a receiver of the given kind ("neo8", "cdc-acm", "pl2303", "ft232", "cp210x" or
   * "ch340") into the phone, with or without the app's permission to open it, and loads the NMEA
   * it will send.
   */
  public static GpsReceiver attach(Context context, String kind, InputStream nmea, boolean permission)
      throws IOException {
    GpsReceiver receiver = new GpsReceiver(kind, nmea);
    UsbDevice device;
    switch (kind) {
      case "neo8": // CDC-ACM: control interface with the interrupt endpoint, data interface OUT, IN
        device = device(5446, 424, 2,
            usbInterface(0, 2, endpoint(0x81, INTERRUPT, 8)),
            usbInterface(1, 10, endpoint(0x01, BULK, 64), endpoint(0x82, BULK, 64)));
        break;
      case "cdc-acm": // CDC-ACM whose control interface has no notification endpoint
        device = device(9025, 67, 2, usbInterface(0, 2),
            usbInterface(1, 10, endpoint(0x01, BULK, 64), endpoint(0x82, BULK, 64)));
        break;
      case "pl2303":
        device = device(1659, 8963, 0,
            usbInterface(0, 255, endpoint(0x81, INTERRUPT, 10), endpoint(0x02, BULK, 64),
                endpoint(0x83, BULK, 64)));
        break;
      case "ft232":
        device = device(1027, 24577, 0,
            usbInterface(0, 255, endpoint(0x81, BULK, 64), endpoint(0x02, BULK, 64)));
        break;
      case "cp210x":
        device = device(4292, 60000, 0,
            usbInterface(0, 255, endpoint(0x81, BULK, 64), endpoint(0x01, BULK, 64)));
        break;
      case "ch340":
        device = device(6790, 29987, 255,
            usbInterface(0, 255, endpoint(0x82, BULK, 32), endpoint(0x02, BULK, 32),
                endpoint(0x81, INTERRUPT, 8)));
        break;
      default:
        throw new IllegalArgumentException("unknown receiver " + kind);
    }
    UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    shadowOf(manager).addOrUpdateUsbDevice(device, permission);
    attached = receiver;
    return receiver;
  }

  private static UsbEndpoint endpoint(int address, int type, int maxPacket) {
    return new UsbEndpoint(address, type, maxPacket, 0);
  }

  private static UsbInterface usbInterface(int id, int usbClass, UsbEndpoint... endpoints) {
    UsbInterface usbInterface = new UsbInterface(id, 0, null, usbClass, 0, 0);
    usbInterface.setEndpoints(endpoints);
    return usbInterface;
  }

  private static UsbDevice device(int vendor, int product, int usbClass, UsbInterface... interfaces) {
    UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
    configuration.setInterfaces(interfaces);
    return new UsbDevice.Builder("/dev/bus/usb/001/002", vendor, product, usbClass, 0, 0, "GPS",
        "GPS receiver", "1.00", new UsbConfiguration[] {configuration}, "1", false, false, false,
        false, false).build(new IUsbSerialReader.Default());
  }

  /** The next packet that the receiver sends, or null after waiting timeoutMs when played out. */
  byte[] read(int timeoutMs) {
    synchronized (this) {
      if (next < sentences.size()) return sentences.get(next++);
    }
    emptyReads++;
    try {
      Thread.sleep(timeoutMs);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    return null;
  }

  synchronized void receive(byte[] data, int length) {
    written.write(data, 0, length);
  }

  /** A control request that the app sent, with a copy of its data stage. */
  public record Control(int requestType, int request, int value, int index, byte[] data) {}

  /**
   * IN requests only get recorded; their buffer is never filled, unlike a real device, which
   * answers with data.
   */
  synchronized void control(int requestType, int request, int value, int index, byte[] data, int length) {
    controls.add(new Control(requestType, request, value, index,
        data == null ? new byte[0] : java.util.Arrays.copyOf(data, length)));
  }

  /** True once every sentence is sent and the app has come back for more. */
  public boolean playedOut() {
    return emptyReads > 0;
  }

  /** All bytes that the app wrote to the receiver by bulk OUT. */
  public synchronized byte[] written() {
    return written.toByteArray();
  }

  /** The control requests received, in order. */
  public synchronized List<Control> controls() {
    return new ArrayList<>(controls);
  }
}
