// Part of the GPS receiver stand-in (a device): the USB connection to the attached GpsReceiver.
package stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(UsbDeviceConnection.class)
public class GpsConnectionShadow {
  /** Read timeout of requestWait, which has none of its own. */
  private static final int WAIT_MS = 100;

  /** The receiver at the other end: the one attached when the connection was opened. */
  private final GpsReceiver receiver = GpsReceiver.attached;
  /** The bulk IN request queued last, which requestWait completes. */
  volatile UsbRequest queued;

  @Implementation
  protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
    return true;
  }

  @Implementation
  protected boolean releaseInterface(UsbInterface usbInterface) {
    return true;
  }

  @Implementation
  protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
      int length, int timeout) {
    receiver.control(requestType, request, value, index, buffer, length);
    return length;
  }

  @Implementation
  protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
    if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
      receiver.receive(buffer, length);
      return length;
    }
    byte[] packet = receiver.read(timeout);
    if (packet == null) return -1;
    System.arraycopy(packet, 0, buffer, 0, packet.length);
    return packet.length;
  }

  @Implementation
  protected UsbRequest requestWait() {
    UsbRequest request = queued;
    if (request == null) return null;
    // Unlike Android's requestWait, which blocks until a request completes, this returns null
    // after 100 ms with nothing to read.
    byte[] packet = receiver.read(WAIT_MS);
    if (packet == null) return null;
    queued = null;
    ((GpsRequestShadow) Shadow.extract(request)).buffer.put(packet);
    return request;
  }
}
