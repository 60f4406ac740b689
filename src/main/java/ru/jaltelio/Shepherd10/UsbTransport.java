package ru.jaltelio.Shepherd10;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

/**
 * Contract for a USB serial link; read data lives in the array from getReadBuffer, not in a return
 * value.
 */
public interface UsbTransport {
  boolean isConnected();

  UsbDevice getDevice();

  UsbDeviceConnection getConnection();

  byte[] getReadBuffer();

  String getPortName();

  void close();

  /**
   * Returns a count of bytes written.
   */
  int write(byte[] data);

  void configure(int baudRate, int dataBits, int stopBits, int parity);

  void setConnection(UsbDeviceConnection connection);

  boolean open();

  int read();

  /**
   * The interface's bulk endpoint in the given direction (UsbConstants.USB_DIR_IN or _OUT), or null.
   */
  static UsbEndpoint findBulkEndpoint(UsbInterface usbInterface, int direction) {
    for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
      UsbEndpoint endpoint = usbInterface.getEndpoint(i);
      if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == direction) {
        return endpoint;
      }
    }
    return null;
  }

  /**
   * Sends data by bulk OUT in chunks of the endpoint's packet size, each copied into buffer first.
   * Returns the count written, or 0 when a transfer fails.
   */
  static int writeInChunks(UsbDeviceConnection connection, UsbEndpoint endpoint, byte[] data,
      byte[] buffer, int timeout) {
    int offset = 0;
    synchronized (buffer) {
      while (offset < data.length) {
        int length = Math.min(data.length - offset, endpoint.getMaxPacketSize());
        System.arraycopy(data, offset, buffer, 0, length);
        int written = connection.bulkTransfer(endpoint, buffer, length, timeout);
        if (written < 0) return 0;
        offset += written;
      }
    }
    return offset;
  }
}
