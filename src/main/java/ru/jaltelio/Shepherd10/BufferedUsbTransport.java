package ru.jaltelio.Shepherd10;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

/**
 * Transport whose I/O methods do nothing; write always reports 0 bytes and configure ignores its
 * arguments.
 */
public final class BufferedUsbTransport implements UsbTransport {
  public UsbDevice device;
  private UsbDeviceConnection connection;
  /**
   * Starts as connected and nothing here changes it, so isConnected is always true.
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
    // Returns the internal 16384-byte array itself, so callers share and may overwrite it.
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
