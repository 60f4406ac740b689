// Part of the GPS receiver stand-in (a device): a bulk IN request that requestWait fills.
package stubs;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

@Implements(UsbRequest.class)
public class GpsRequestShadow {
  @RealObject private UsbRequest realRequest;
  private UsbDeviceConnection connection;
  ByteBuffer buffer;

  @Implementation
  protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
    this.connection = connection;
    return true;
  }

  /**
   * Ignores length, unlike Android, which caps the transfer at length bytes; requestWait later
   * fills the buffer.
   */
  @Implementation
  protected boolean queue(ByteBuffer buffer, int length) {
    this.buffer = buffer;
    ((GpsConnectionShadow) Shadow.extract(connection)).queued = realRequest;
    return true;
  }

  @Implementation
  protected void close() {}
}
