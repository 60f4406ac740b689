// Part of the GPS receiver stand-in (a device): a bulk IN request that requestWait fills.
package stubs;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(UsbRequest.class)
public class GpsRequestShadow {
  static volatile UsbRequest queued;

  @RealObject private UsbRequest realRequest;
  ByteBuffer buffer;

  @Implementation
  protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
    return true;
  }

  @Implementation
  protected boolean queue(ByteBuffer buffer, int length) {
    this.buffer = buffer;
    queued = realRequest;
    return true;
  }

  @Implementation
  protected void close() {}
}
