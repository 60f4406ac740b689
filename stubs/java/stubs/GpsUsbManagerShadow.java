// Part of the GPS receiver stand-in (a device): as on a phone, UsbManager opens a device only when
// the app holds permission for it.
package stubs;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class GpsUsbManagerShadow extends ShadowUsbManager {
  @Implementation
  @Override
  protected UsbDeviceConnection openDevice(UsbDevice device) {
    return hasPermission(device) ? super.openDevice(device) : null;
  }
}
