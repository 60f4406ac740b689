/*
 * A UsbTransport that does nothing: open reports failure, read and write move no bytes, and
 * configure and close have no effect; only the connection given to setConnection and the fixed
 * fields are handed back.
 */
package ru.jaltelio.Shepherd10;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

public final class ReadOnlyUsbTransport implements UsbTransport {
  public UsbDevice device;
  private UsbDeviceConnection connection;
  /**
   * Never set here, so isConnected returns false, while the other transports start true.
   */
  private boolean connected;
  private byte[] readBuffer = new byte[16384];
  private byte[] writeBuffer = new byte[16384];
  private String portName = "";

  @Override
  public void setConnection(UsbDeviceConnection connection) {
    this.connection = connection;
  }

  @Override
  public boolean isConnected() {
    return connected;
  }

  @Override
  public UsbDevice getDevice() {
    return device;
  }

  @Override
  public UsbDeviceConnection getConnection() {
    return connection;
  }

  @Override
  public byte[] getReadBuffer() {
    return readBuffer;
  }

  @Override
  public String getPortName() {
    return portName;
  }

  @Override
  public void close() {
  }

  @Override
  public int write(byte[] data) {
    return 0;
  }

  @Override
  public void configure(int baudRate, int dataBits, int stopBits, int parity) {
  }

  @Override
  public boolean open() {
    // Returns false without touching the connection, so callers see a port that is not ready.
    return false;
  }

  @Override
  public int read() {
    return 0;
  }
}
