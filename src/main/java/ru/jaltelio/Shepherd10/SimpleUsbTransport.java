package ru.jaltelio.Shepherd10;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import ru.jaltelio.Shepherd20.R;

/**
 * Silicon Labs CP210x transport: vendor requests to the interface enable it, set the baud rate,
 * the line and the modem lines; bulk data carries no headers.
 */
public final class SimpleUsbTransport implements UsbTransport {
  private static final int REQUEST_TYPE_OUT = 0x41; // vendor, host to interface
  private static final int IFC_ENABLE = 0x00;
  private static final int SET_LINE_CTL = 0x03;
  private static final int SET_MHS = 0x07;
  private static final int SET_BAUDRATE = 0x1E;
  /** DTR and RTS high, with both change masks set. */
  private static final int MHS_DTR_RTS_ON = 0x0303;
  private static final int TIMEOUT = 1000;
  private static final int READ_TIMEOUT = 100;

  public UsbDevice device;
  private UsbDeviceConnection connection;
  /**
   * Always reported as connected; no method clears this flag.
   */
  private boolean connected = true;
  private byte[] readBuffer = new byte[16384];
  private byte[] writeBuffer = new byte[16384];
  private String portName = "";
  private UsbInterface usbInterface;
  private UsbEndpoint readEndpoint;
  private UsbEndpoint writeEndpoint;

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
    // Hands out the shared 16384-byte buffer rather than a copy.
    return readBuffer;
  }

  @Override
  public String getPortName() {
    return portName;
  }

  private void vendorRequest(int request, int value, byte[] data) {
    connection.controlTransfer(REQUEST_TYPE_OUT, request, value, 0, data,
        data == null ? 0 : data.length, TIMEOUT);
  }

  @Override
  public void close() {
    if (connection == null) return;
    vendorRequest(IFC_ENABLE, 0, null);
    connection.releaseInterface(usbInterface);
    connection.close();
    connection = null;
  }

  @Override
  public int write(byte[] data) {
    return UsbTransport.writeInChunks(connection, writeEndpoint, data, writeBuffer, TIMEOUT);
  }

  /**
   * The baud rate goes as 4 little-endian bytes; the line word holds stop bits in bits 0-3, parity
   * in bits 4-7 and data bits in bits 8-15.
   */
  @Override
  public void configure(int baudRate, int dataBits, int stopBits, int parity) {
    vendorRequest(SET_BAUDRATE, 0, new byte[] {(byte) baudRate, (byte) (baudRate >> 8),
        (byte) (baudRate >> 16), (byte) (baudRate >> 24)});
    int line = dataBits << 8;
    switch (stopBits) {
      case R.integer.STOPBITS_1_5: line |= 1; break;
      case R.integer.STOPBITS_2: line |= 2; break;
      default: break; // one
    }
    switch (parity) {
      case R.integer.PARITY_ODD: line |= 1 << 4; break;
      case R.integer.PARITY_EVEN: line |= 2 << 4; break;
      case R.integer.PARITY_MARK: line |= 3 << 4; break;
      case R.integer.PARITY_SPACE: line |= 4 << 4; break;
      default: break; // none
    }
    vendorRequest(SET_LINE_CTL, line, null);
  }

  /**
   * Claims interface 0, finds its bulk endpoints, enables the UART and raises DTR and RTS.
   * Returns true when the port is ready.
   */
  @Override
  public boolean open() {
    usbInterface = device.getInterface(0);
    if (!connection.claimInterface(usbInterface, true)) return false;
    readEndpoint = UsbTransport.findBulkEndpoint(usbInterface, UsbConstants.USB_DIR_IN);
    writeEndpoint = UsbTransport.findBulkEndpoint(usbInterface, UsbConstants.USB_DIR_OUT);
    if (readEndpoint == null || writeEndpoint == null) return false;
    vendorRequest(IFC_ENABLE, 1, null);
    vendorRequest(SET_MHS, MHS_DTR_RTS_ON, null);
    return true;
  }

  /**
   * One bulk IN read into the read buffer; returns the count of bytes read, 0 on a timeout.
   */
  @Override
  public int read() {
    synchronized (readBuffer) {
      int size = connection.bulkTransfer(readEndpoint, readBuffer, readBuffer.length, READ_TIMEOUT);
      return Math.max(size, 0);
    }
  }
}
