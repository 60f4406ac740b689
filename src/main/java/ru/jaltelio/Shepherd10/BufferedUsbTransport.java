package ru.jaltelio.Shepherd10;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import ru.jaltelio.Shepherd20.R;

/**
 * WCH CH340 transport: vendor requests initialise the chip, write its baud and line registers and
 * set the modem lines, which are active low; bulk data carries no headers.
 */
public final class BufferedUsbTransport implements UsbTransport {
  private static final int REQUEST_TYPE_OUT = 0x40; // vendor, host to device
  private static final int REQUEST_TYPE_IN = 0xC0; // vendor, device to host
  private static final int READ_VERSION = 0x5F;
  private static final int WRITE_REGISTERS = 0x9A;
  private static final int SERIAL_INIT = 0xA1;
  private static final int MODEM_CONTROL = 0xA4;
  /** Register pairs: prescaler and divisor, and the line control register. */
  private static final int REG_BAUD = 0x1312;
  private static final int REG_LCR = 0x2518;
  private static final int LCR_ENABLE_RX_TX = 0xC0;
  private static final int LCR_PARITY = 0x08;
  private static final int LCR_EVEN = 0x10;
  private static final int LCR_MARK_SPACE = 0x20;
  private static final int LCR_STOP_2 = 0x04;
  private static final int DTR = 0x20;
  private static final int RTS = 0x40;
  private static final int BAUD_FACTOR = 1532620800;
  private static final int TIMEOUT = 1000;
  private static final int READ_TIMEOUT = 100;

  public UsbDevice device;
  private UsbDeviceConnection connection;
  /**
   * Starts as connected and nothing here changes it, so isConnected is always true.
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
    // Returns the internal 16384-byte array itself, so callers share and may overwrite it.
    return readBuffer;
  }

  @Override
  public String getPortName() {
    return portName;
  }

  private void vendorRequest(int request, int value, int index) {
    connection.controlTransfer(REQUEST_TYPE_OUT, request, value, index, null, 0, TIMEOUT);
  }

  /** Sets the modem lines; the chip takes them inverted. */
  private void setModemLines(int lines) {
    vendorRequest(MODEM_CONTROL, ~lines & 0xFF, 0);
  }

  @Override
  public void close() {
    if (connection == null) return;
    setModemLines(0);
    connection.releaseInterface(usbInterface);
    connection.close();
    connection = null;
  }

  @Override
  public int write(byte[] data) {
    return UsbTransport.writeInChunks(connection, writeEndpoint, data, writeBuffer, TIMEOUT);
  }

  /**
   * The baud rate is 1532620800 / (factor * 8^(3 - prescaler)); the factor register gets
   * 0x10000 - factor, its high byte beside the prescaler (9600 gives 0xB282, 38400 0x6483).
   */
  @Override
  public void configure(int baudRate, int dataBits, int stopBits, int parity) {
    int factor = BAUD_FACTOR / baudRate;
    int prescaler = 3;
    while (factor > 0xFFF0 && prescaler > 0) {
      factor >>= 3;
      prescaler--;
    }
    factor = 0x10000 - factor;
    int lcr = LCR_ENABLE_RX_TX | (dataBits - 5);
    switch (parity) {
      case R.integer.PARITY_ODD: lcr |= LCR_PARITY; break;
      case R.integer.PARITY_EVEN: lcr |= LCR_PARITY | LCR_EVEN; break;
      case R.integer.PARITY_MARK: lcr |= LCR_PARITY | LCR_MARK_SPACE; break;
      case R.integer.PARITY_SPACE: lcr |= LCR_PARITY | LCR_EVEN | LCR_MARK_SPACE; break;
      default: break; // none
    }
    // The chip has no 1.5 stop bits: it takes two for either.
    if (stopBits == R.integer.STOPBITS_2 || stopBits == R.integer.STOPBITS_1_5) lcr |= LCR_STOP_2;
    vendorRequest(WRITE_REGISTERS, REG_BAUD, (factor & 0xFF00) | 0x80 | prescaler);
    vendorRequest(WRITE_REGISTERS, REG_LCR, lcr);
  }

  /**
   * Claims interface 0, finds its bulk endpoints, reads the chip version, initialises the serial
   * engine and raises DTR and RTS. Returns true when the port is ready.
   */
  @Override
  public boolean open() {
    usbInterface = device.getInterface(0);
    if (!connection.claimInterface(usbInterface, true)) return false;
    readEndpoint = UsbTransport.findBulkEndpoint(usbInterface, UsbConstants.USB_DIR_IN);
    writeEndpoint = UsbTransport.findBulkEndpoint(usbInterface, UsbConstants.USB_DIR_OUT);
    if (readEndpoint == null || writeEndpoint == null) return false;
    connection.controlTransfer(REQUEST_TYPE_IN, READ_VERSION, 0, 0, new byte[2], 2, TIMEOUT);
    vendorRequest(SERIAL_INIT, 0, 0);
    setModemLines(DTR | RTS);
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
