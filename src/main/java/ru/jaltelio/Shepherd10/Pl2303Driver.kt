/*
 * Drives a serial adapter over USB through control and bulk transfers on interface 0. setDevice
 * and setConnection must be called first. open then claims the interface, picks the read, write
 * and interrupt endpoints by address, raises DTR and RTS and runs a fixed vendor initialisation
 * sequence; configure sends the line coding, and read and write move bulk data. controlValue
 * carries the control-line state across setControlState, setDtrRts and close, and bits are only
 * ever added to it. close raises the lines again, releases the interface and drops the connection.
 */
package ru.jaltelio.Shepherd10

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface

import java.util.Arrays
import kotlin.math.min

import ru.jaltelio.Shepherd20.R

class Pl2303Driver : UsbTransport {
    private val WRITE_TIMEOUT = 1000
    private val CONTROL_TIMEOUT = 5000

    private val PL2303_REQTYPE_INTERFACE = 0x01
    private val PL2303_VENDOR_READ_REQUEST = 0x01
    private val PL2303_VENDOR_WRITE_REQUEST = 0x01
    /**
     * 0x40 is a vendor request from host to device and 0xC0 a vendor request from device to host,
     * following the USB bmRequestType layout.
     */
    private val PL2303_VENDOR_WRITE_REQUEST_TYPE = 0x40
    private val PL2303_VENDOR_READ_REQUEST_TYPE = 0xC0
    /**
     * 0x01 + 0x20 gives 0x21: a class request from host to interface, used by every sendCdcRequest
     * call.
     */
    private val PL2303_DEFAULT_REQUEST_TYPE = PL2303_REQTYPE_INTERFACE + 0x20

    /**
     * Bit 0x80 marks an IN address, so 0x83 and 0x81 carry data to the host and 0x02 carries data
     * to the device.
     */
    private val PL2303_WRITE_ENDPOINT = 0x02
    private val PL2303_READ_ENDPOINT = 0x83
    private val PL2303_INTERRUPT_ENDPOINT = 0x81

    private val PL2303_SET_LINE_REQUEST = 0x20
    private val PL2303_SET_CONTROL_REQUEST = 0x22

    private val PL2303_CONTROL_DTR = 0x01
    private val PL2303_CONTROL_RTS = 0x02

    private val WRITE_HS_DTR = 0x01
    private val WRITE_RS_DTR = 0x02

    private val DEFAULT_DATA_BITS = 8

    private val BUF_SIZE = 128

    private val RESET_TIMEOUT = 10

    private val DATA_BITS_8 = 8

    private val NO_FLOW_CONTROL = 0 /* flow control flag */
    private val FLOW_CONTROL_ON = 1
    private val FLOW_CONTROL_HW = 2

    private lateinit var device: UsbDevice
    lateinit var usbInterface: UsbInterface
    private var readEndpoint: UsbEndpoint? = null
    private var writeEndpoint: UsbEndpoint? = null
    private var interruptEndpoint: UsbEndpoint? = null
    private var connection: UsbDeviceConnection? = null
    private var connected = true
    /**
     * Holds 128 * 128 = 16384 bytes; read fills it and getReadBuffer returns this same array, so
     * callers find the latest read at indices 0 until its returned count.
     */
    private val readBuffer = ByteArray(BUF_SIZE * 128)
    private val writeBuffer = ByteArray(BUF_SIZE * 128)
    private var portName = ""
    private var flowControl = NO_FLOW_CONTROL
    private var controlValue = 0

    private var lineStateCache = -1
    private var modemCache = -1
    private var rxCache = -1
    private var txCache = -1

    /**
     * Returns the transfer result, or null when there is no connection; a null payload is sent
     * with length 0.
     */
    private fun sendVendorRequest(value: Int, index: Int, bytes: ByteArray?): Int? {
        return connection?.controlTransfer(
            PL2303_VENDOR_WRITE_REQUEST_TYPE,
            PL2303_VENDOR_WRITE_REQUEST,
            value,
            index,
            bytes,
            bytes?.size ?: 0,
            CONTROL_TIMEOUT
        )
    }

    /**
     * Does nothing without a connection, and the transfer result is discarded.
     */
    private fun sendCdcRequest(request: Int, value: Int, index: Int, bytes: ByteArray?) {
        if (connection != null) {
            connection!!.controlTransfer(
                PL2303_DEFAULT_REQUEST_TYPE,
                request,
                value,
                index,
                bytes,
                bytes?.size ?: 0,
                CONTROL_TIMEOUT
            )
        }
    }

    /**
     * Sends the data in chunks of at most the endpoint's max packet size. With 100 bytes and a
     * 64-byte packet, 64 bytes go out directly from a copy, then the remaining 36. i advances by
     * the bytes actually sent, so a short transfer resends the rest. A negative result returns 0
     * even when earlier chunks already went out.
     */
    override fun write(data: ByteArray): Int {
        val numBytes = data.size
        var totalBytesWritten = 0
        // The cast throws if the write endpoint was never found, so open must run before write.
        val maxPacketSize = writeEndpoint?.maxPacketSize as Int
        // The lock is on the caller's array, so only writes that pass the same array are
        // serialised against each other.
        synchronized(data) {
            var i = 0
            while (i < numBytes) {
                val buffLength = min(
                    numBytes - i,
                    maxPacketSize
                )
                val bytesWritten: Int
                // This can only hold when i is 0, so the array goes out uncopied only when it fits
                // in one packet.
                if (buffLength == numBytes) {
                    bytesWritten = connection?.bulkTransfer(
                        writeEndpoint,
                        data, buffLength, WRITE_TIMEOUT
                    ) as Int
                } else {
                    val buffer = Arrays.copyOfRange(
                        data, i,
                        i + buffLength
                    )
                    bytesWritten = connection?.bulkTransfer(
                        writeEndpoint,
                        buffer, buffLength, WRITE_TIMEOUT
                    ) as Int
                }
                if (bytesWritten < 0) {
                    return 0
                } else {
                    totalBytesWritten += bytesWritten
                }
                i += bytesWritten
            }
        }
        return totalBytesWritten
    }

    override fun configure(baudRate: Int, bits: Int, stopBits: Int, parity: Int) {
        val data = ByteArray(7)
        // The baud rate is stored little-endian: 9600 (0x2580) gives data[0] = 0x80, data[1] =
        // 0x25 and zeros in data[2] and data[3].
        data[0] = (baudRate and 0x000000FF).toByte()
        data[1] = (baudRate and 0x0000FF00).ushr(8).toByte()
        data[2] = (baudRate and 0x00FF0000).ushr(16).toByte()
        // -0x1000000 is 0xFF000000 as an Int; ushr shifts in zeros, so the top byte comes out
        // unsigned.
        data[3] = (baudRate and -0x1000000).ushr(24).toByte()
        // The cases compare against the R.integer resource identifiers themselves, so callers must
        // pass those identifiers; an unmatched value leaves the byte at 0, the same as STOPBITS_1
        // or PARITY_NONE.
        when (stopBits) {
            R.integer.STOPBITS_1 -> data[4] = 0
            R.integer.STOPBITS_1_5 -> data[4] = 1
            R.integer.STOPBITS_2 -> data[4] = 2
        }
        when (parity) {
            R.integer.PARITY_NONE -> data[5] = 0
            R.integer.PARITY_ODD -> data[5] = 1
            R.integer.PARITY_EVEN -> data[5] = 2
            R.integer.PARITY_MARK -> data[5] = 3
            R.integer.PARITY_SPACE -> data[5] = 4
        }
        data[6] = bits.toByte()
        sendCdcRequest(PL2303_SET_LINE_REQUEST, 0, 0, data)

        raiseControlLines()
    }

    fun setDevice(device: UsbDevice) {
        this.device = device
    }

    override fun setConnection(connection: UsbDeviceConnection?) {
        this.connection = connection
    }

    fun setPortName(name: String) {
        portName = name
    }

    /* (non-Javadoc)
   * @see ru.jaltelio.Shepherd10.UsbTransport#isConnected()
   */
    override fun isConnected(): Boolean {
        return connected
    }

    /**
     * Only raises the requested lines, by the control-line request with their bits added to the
     * current state; passing false sends nothing and never lowers a line.
     */
    fun setDtrRts(dtr: Boolean, rts: Boolean): Boolean {
        var value = controlValue
        if (dtr) value = value or PL2303_CONTROL_DTR
        if (rts) value = value or PL2303_CONTROL_RTS
        if (dtr || rts) setControlState(value)
        return dtr || rts
    }

    /**
     * The transfer result is ignored, so on failure or without a connection the caller gets the
     * zero-filled buffer. This uses the 1000 ms WRITE_TIMEOUT.
     */
    fun vendorRead(value: Int, index: Int, length: Int): ByteArray {
        val buffer = ByteArray(length)
        connection?.controlTransfer(
            PL2303_VENDOR_READ_REQUEST_TYPE,
            PL2303_VENDOR_READ_REQUEST,
            value, index, buffer, length, WRITE_TIMEOUT
        )

        return buffer
    }

    /* (non-Javadoc)
   * @see ru.jaltelio.Shepherd10.UsbTransport#getDevice()
   */
    override fun getDevice(): UsbDevice {
        return device
    }

    override fun getConnection(): UsbDeviceConnection? {
        return connection
    }

    override fun getReadBuffer(): ByteArray {
        return readBuffer
    }

    override fun getPortName(): String {
        return portName
    }

    /* (non-Javadoc)
   * @see ru.jaltelio.Shepherd10.UsbTransport#close()
   */
    override fun close() {
        // Returns early when there is no connection, so a second close does nothing.
        if (connection == null) return
        raiseControlLines()
        connection?.releaseInterface(usbInterface)
        connection?.close()
        setConnection(null)
    }

    override fun open(): Boolean {
        // The lateinit device and the connection!! call throw unless setDevice and setConnection
        // ran first.
        usbInterface = device.getInterface(0)

        // force = true lets the claim detach any kernel driver bound to the interface.
        if (!connection!!.claimInterface(usbInterface, true)) {
            return false
        }
        try {
            // Endpoints are matched by address only; any that is absent stays null, and write then
            // fails on its cast.
            for (i in 0 until usbInterface.endpointCount) {
                val endpoint = usbInterface.getEndpoint(i)
                if (endpoint.address == PL2303_READ_ENDPOINT) {
                    this.readEndpoint = endpoint
                } else {
                    if (endpoint.address == PL2303_WRITE_ENDPOINT) {
                        this.writeEndpoint = endpoint
                    } else {
                        if (endpoint.address == PL2303_INTERRUPT_ENDPOINT)
                            this.interruptEndpoint = endpoint
                    }
                }
            }

            // A communications-class device turns flow control on, which switches the final
            // initPort value from 0x44 to 0x24.
            if (device.deviceClass == UsbConstants.USB_CLASS_COMM) flowControl = FLOW_CONTROL_ON
            // Resends the stored line state before raising DTR and RTS.
            setControlState(controlValue)
            raiseControlLines()
            initPort()
        } finally {
            connection?.releaseInterface(usbInterface)
        }
        return false
    }

    /**
     * Waits up to 100 ms. Timeouts and errors both return 0, so a 0 cannot tell "no data" apart
     * from a failure.
     */
    override fun read(): Int {
        synchronized(readBuffer) {
            val size = connection?.bulkTransfer(
                readEndpoint, readBuffer,
                readBuffer.size, 100
            ) as Int
            return if (size < 0) 0 else size
        }
    }

    private fun setControlState(value: Int) {
        sendCdcRequest(
            PL2303_SET_CONTROL_REQUEST,
            value, 0, null
        )
        // controlValue is updated even when no connection was present to send the request.
        controlValue = value
    }

    fun raiseControlLines() {
        setDtrRts(true, true)
    }

    /**
     * Runs a fixed sequence of vendor reads and writes on interface 0, keeping this order. The
     * read results are discarded, so only the requests themselves matter to the device.
     */
    fun initPort() {
        val interfaceNumber = 0
        vendorRead(0x8484, interfaceNumber, 1)
        sendVendorRequest(0x404, 0, null)
        vendorRead(0x8484, interfaceNumber, 1)
        vendorRead(0x8383, interfaceNumber, 1)
        vendorRead(0x8484, interfaceNumber, 1)
        sendVendorRequest(0x0404, 1, null)
        vendorRead(0x8484, interfaceNumber, 1)
        vendorRead(0x8383, interfaceNumber, 1)
        sendVendorRequest(0, 1, null)
        sendVendorRequest(1, 0, null)
        // Index 0x44 is sent with no flow control and 0x24 otherwise, based on the flag chosen in
        // open.
        sendVendorRequest(2, if (flowControl == NO_FLOW_CONTROL) 0x44 else 0x24, null)
    }
}
