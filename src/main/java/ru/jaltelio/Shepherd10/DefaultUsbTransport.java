package ru.jaltelio.Shepherd10;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

/**
 * Placeholder transport; every operation returns a fixed value and no I/O happens.
 */
public final class DefaultUsbTransport implements UsbTransport {
  public UsbDevice device;
  private UsbDeviceConnection connection;
  /**
   * Starts true and stays true, so callers always see a connection.
   */
  private boolean connected = true;
  private byte[] readBuffer = new byte[16384];
  private byte[] writeBuffer = new byte[16384];
  private String portName = "";

  public void setDevice(UsbDevice device) {
    this.device = device;
  }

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
    // Returns the shared 16384-byte array itself; changes by a caller persist.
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
  public boolean isBusy() {
    return false;
  }

  @Override
  public int getStatus() {
    return 0;
  }
}
