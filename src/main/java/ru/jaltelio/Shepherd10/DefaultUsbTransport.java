package ru.jaltelio.Shepherd10;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import ru.jaltelio.Shepherd20.R;

/**
 * FTDI FT232 transport. The chip is driven by vendor requests, and every packet it sends starts
 * with two modem-status bytes that are not data.
 */
public final class DefaultUsbTransport implements UsbTransport {
  private static final int REQUEST_TYPE_OUT = 0x40; // vendor, host to device
  private static final int SIO_RESET = 0;
  private static final int SIO_MODEM_CTRL = 1;
  private static final int SIO_SET_FLOW_CTRL = 2;
  private static final int SIO_SET_BAUD_RATE = 3;
  private static final int SIO_SET_DATA = 4;
  private static final int SIO_SET_LATENCY_TIMER = 9;
  /** DTR and RTS high, with both change masks set; 0x0300 drops them. */
  private static final int MODEM_DTR_RTS_ON = 0x0303;
  private static final int MODEM_DTR_RTS_OFF = 0x0300;
  private static final int STATUS_BYTES = 2;
  private static final int TIMEOUT = 1000;
  private static final int READ_TIMEOUT = 100;

  public UsbDevice device;
  private UsbDeviceConnection connection;
  /**
   * Starts true and stays true: a selected FT232 is always offered for opening.
   */
  private boolean connected = true;
  private byte[] readBuffer = new byte[16384];
  private byte[] writeBuffer = new byte[16384];
  private String portName = "";
  private final byte[] packetBuffer = new byte[16384];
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
    // Returns the shared 16384-byte array itself; changes by a caller persist.
    return readBuffer;
  }

  @Override
  public String getPortName() {
    return portName;
  }

  private void vendorRequest(int request, int value) {
    connection.controlTransfer(REQUEST_TYPE_OUT, request, value, 0, null, 0, TIMEOUT);
  }

  @Override
  public void close() {
    if (connection == null) return;
    vendorRequest(SIO_MODEM_CTRL, MODEM_DTR_RTS_OFF);
    connection.releaseInterface(usbInterface);
    connection.close();
    connection = null;
  }

  @Override
  public int write(byte[] data) {
    return UsbTransport.writeInChunks(connection, writeEndpoint, data, writeBuffer, TIMEOUT);
  }

  /**
   * The baud divisor is 3 MHz / baud in eighths: the whole part in the low 14 bits, the eighth
   * coded in bits 14-16 (9600 gives 0x4138, 38400 gives 0xC04E).
   */
  @Override
  public void configure(int baudRate, int dataBits, int stopBits, int parity) {
    final int[] eighthCodes = {0, 3, 2, 4, 1, 5, 6, 7};
    int eighths = (24000000 + baudRate / 2) / baudRate;
    int divisor = (eighths >> 3) | (eighthCodes[eighths & 7] << 14);
    if (divisor == 1) divisor = 0; // 3 Mbaud
    else if (divisor == 0x4001) divisor = 1; // 2 Mbaud
    connection.controlTransfer(REQUEST_TYPE_OUT, SIO_SET_BAUD_RATE, divisor & 0xFFFF, divisor >> 16,
        null, 0, TIMEOUT);

    int line = dataBits;
    switch (parity) {
      case R.integer.PARITY_ODD: line |= 1 << 8; break;
      case R.integer.PARITY_EVEN: line |= 2 << 8; break;
      case R.integer.PARITY_MARK: line |= 3 << 8; break;
      case R.integer.PARITY_SPACE: line |= 4 << 8; break;
      default: break; // none
    }
    switch (stopBits) {
      case R.integer.STOPBITS_1_5: line |= 1 << 11; break;
      case R.integer.STOPBITS_2: line |= 2 << 11; break;
      default: break; // one
    }
    vendorRequest(SIO_SET_DATA, line);
  }

  /**
   * Claims interface 0, finds its bulk endpoints, resets the chip and raises DTR and RTS with no
   * flow control. Returns true when the port is ready.
   */
  @Override
  public boolean open() {
    usbInterface = device.getInterface(0);
    if (!connection.claimInterface(usbInterface, true)) return false;
    readEndpoint = UsbTransport.findBulkEndpoint(usbInterface, UsbConstants.USB_DIR_IN);
    writeEndpoint = UsbTransport.findBulkEndpoint(usbInterface, UsbConstants.USB_DIR_OUT);
    if (readEndpoint == null || writeEndpoint == null) return false;
    vendorRequest(SIO_RESET, 0);
    vendorRequest(SIO_MODEM_CTRL, MODEM_DTR_RTS_ON);
    vendorRequest(SIO_SET_FLOW_CTRL, 0);
    vendorRequest(SIO_SET_LATENCY_TIMER, 16);
    return true;
  }

  /**
   * One bulk IN read; the two status bytes at the head of each packet are dropped, and the data
   * bytes are packed at the start of the read buffer. Returns their count.
   */
  @Override
  public int read() {
    synchronized (readBuffer) {
      int size = connection.bulkTransfer(readEndpoint, packetBuffer, packetBuffer.length, READ_TIMEOUT);
      int count = 0;
      int packetSize = readEndpoint.getMaxPacketSize();
      for (int packet = 0; packet < size; packet += packetSize) {
        int length = Math.min(packetSize, size - packet) - STATUS_BYTES;
        if (length <= 0) continue;
        System.arraycopy(packetBuffer, packet + STATUS_BYTES, readBuffer, count, length);
        count += length;
      }
      return count;
    }
  }
}
