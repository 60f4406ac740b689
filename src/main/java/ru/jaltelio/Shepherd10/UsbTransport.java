package ru.jaltelio.Shepherd10;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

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
   * Returns a count of bytes written; implementations shown always return 0.
   */
  int write(byte[] data);

  void configure(int baudRate, int dataBits, int stopBits, int parity);

  void setConnection(UsbDeviceConnection connection);

  boolean isBusy();

  int getStatus();
}
