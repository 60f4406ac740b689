/*
 * Drives a USB CDC-ACM serial device through Android's USB host API. The caller supplies the
 * device and an open connection through setDevice and setConnection, then calls open, which claims
 * the interfaces and picks the endpoints. The endpoints come either all from interface 0 or split
 * across interfaces 0 and 1. configure sends the line settings as a class request on interface 0.
 * write pushes bulk OUT transfers, and read waits on one queued bulk IN request that fills the
 * shared readBuffer; close releases interface 0 and drops the connection.
 */
package ru.jaltelio.Shepherd10

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbRequest

import java.nio.ByteBuffer

import ru.jaltelio.Shepherd20.R

class CdcAcmDriver : UsbTransport {
    private lateinit var device_: UsbDevice
    lateinit var controlInterface: UsbInterface
    lateinit var secondInterface: UsbInterface
    private var connection_: UsbDeviceConnection? = null
    private var bulkInEndpoint: UsbEndpoint? = null
    private var bulkOutEndpoint: UsbEndpoint? = null
    private var interruptEndpoint: UsbEndpoint? = null
    /**
     * Nothing in this class sets it to false, so isConnected always returns true whatever the
     * connection state.
     */
    private var supported = true

    /**
     * read wraps this array for its request and locks on it, so one read returns at most 16384
     * bytes.
     */
    private val readBuffer = ByteArray(16384)
    private val writeBuffer = ByteArray(16384)
    private var description = ""
    private val timeoutMs = 5000 // Default USB transfer timeout

    // CDC/ACM class-specific request codes
    private val requestTypeBase = 0x01 // recipient: interface

    /**
     * 0x01 or 0x20 gives 0x21: host-to-device direction, class type, interface recipient, as CDC
     * requests need.
     */
    private val classRequestType = requestTypeBase or UsbConstants.USB_TYPE_CLASS // 0x21 for class-specific

    /**
     * Of these codes only setLineCodingRequest is sent in this class.
     */
    private val setLineCodingRequest = 0x20
    private val getLineCodingRequest = 0x21
    private val setControlLineStateRequest = 0x22
    private val sendBreakRequest = 0x23


    /**
     * wIndex 0 addresses interface 0. With no connection the transfer is skipped, and the transfer
     * result is discarded in every case.
     */
    private fun controlTransfer(request: Int, value: Int, data: ByteArray?) {
        getConnection()?.controlTransfer(
            classRequestType,
            request,
            value,
            0,
            data,
            data?.size ?: 0,
            timeoutMs
        )


    }
    /**
     * Sends data in chunks no larger than the OUT endpoint's max packet size and advances by the
     * count each transfer reports. For example, 100 bytes with a 64-byte packet go out as 64 and
     * then 36, returning 100.
     */
    override fun write(data: ByteArray): Int {

        val length = data.size
        // Needs open to have set the OUT endpoint first; the cast throws if it is null.
        val maxPacket = bulkOutEndpoint?.maxPacketSize as Int

        synchronized(data) {
            var offset = 0
            while (offset < length) {
                val trans = minOf(length - offset, maxPacket)

                val result = if (trans == length) {
                    // When the whole array fits in one packet it is sent as is; otherwise each
                    // chunk is copied out first.
                    getConnection()?.bulkTransfer(bulkOutEndpoint, data, trans, timeoutMs) as Int
                } else {
                    getConnection()?.bulkTransfer(bulkOutEndpoint, data.copyOfRange(offset, offset+trans), trans, timeoutMs) as Int
                }

                // One failed chunk makes the whole call report 0, even if earlier chunks went out.
                if (result < 0) return 0
                offset += result
            }
            return offset
        }




    }

    /**
     * Builds the 7-byte line coding: a 4-byte little-endian baud rate, then stop bits, parity and
     * data bits. For example, 9600 (0x2580) encodes as 0x80, 0x25, 0x00, 0x00.
     */
    override fun configure(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
        // Line coding structure
        val lineCoding = ByteArray(7)

        // Baud rate (32-bit little-endian)

        lineCoding[0] = (baudRate and 0xFF).toByte()
        lineCoding[1] = ((baudRate shr 8) and 0xFF).toByte()
        lineCoding[2] = ((baudRate shr 16) and 0xFF).toByte()
        lineCoding[3] = ((baudRate shr 24) and 0xFF).toByte()

        // Stop bits
        when(stopBits) {
            // The arguments are matched against R.integer resource IDs. An unmatched value leaves
            // the byte at 0, which encodes one stop bit.
            R.integer.STOPBITS_1 -> lineCoding[4] = 0
            R.integer.STOPBITS_1_5 -> lineCoding[4] = 1
            R.integer.STOPBITS_2 -> lineCoding[4] = 2
        }

        // Parity
        when(parity) {
            // An unmatched parity value leaves 0, which encodes no parity.
            R.integer.PARITY_NONE -> lineCoding[5] = 0
            R.integer.PARITY_ODD -> lineCoding[5] = 1
            R.integer.PARITY_EVEN -> lineCoding[5] = 2
            R.integer.PARITY_MARK -> lineCoding[5] = 3
            R.integer.PARITY_SPACE -> lineCoding[5] = 4
        }

        // Data bits
        lineCoding[6] = dataBits.toByte()

        controlTransfer(setLineCodingRequest, 0, lineCoding)
    }


    fun setDevice(device: UsbDevice) {
        this.device_ = device
    }

    override fun setConnection(connection: UsbDeviceConnection?) {
        connection_ = connection
    }

    fun setPortName(description: String) {
        this.description = description
    }

    override fun isConnected(): Boolean {
        return supported
    }

    override fun getDevice(): UsbDevice {
        return device_
    }

    override fun getConnection(): UsbDeviceConnection? {
        return connection_
    }

    override fun getReadBuffer(): ByteArray {
        return readBuffer
    }

    override fun getPortName(): String {
        return description
    }



    /**
     * Returns at once when no connection is set; clearing the reference afterwards makes later
     * calls see null.
     */
    override fun close() {
        if (getConnection() == null) return
        getConnection()?.releaseInterface(controlInterface)
        getConnection()?.close()

        setConnection(null)

    }

    /**
     * Every path returns false. The work done here is claiming interfaces and choosing the
     * endpoints that write and read use.
     */
    override fun open(): Boolean {
        // Get the control interface (typically interface 0)
        controlInterface = getDevice().getInterface(0)
        // The catch block reads this flag to decide whether interface 1 was claimed and needs
        // releasing.
        var singleCdcAcm = false


        // Requires setConnection to have been called first, since !! throws on null; force = true
        // detaches any kernel driver.
        if (!getConnection()!!.claimInterface(controlInterface, true)) {
            return false
        }

        // Check if we have a single CDC-ACM interface (interfaceCount == 1)
        //(если 1 интерфейс, значит это и есть весь CDC-ACM)
        singleCdcAcm = (1 == getDevice().interfaceCount)

        // getInterface and getEndpoint throw on missing indices; the catch releases what was
        // claimed and falls through to return false.
        try {
            if (singleCdcAcm) {
                // Find the interrupt, bulk-in, and bulk-out endpoints in the same interface
                for (i in 0 until controlInterface.endpointCount) {
                    val endpoint = controlInterface.getEndpoint(i)
                    if (endpoint.direction == UsbConstants.USB_DIR_IN &&
                        endpoint.type == UsbConstants.USB_ENDPOINT_XFER_INT
                    ) {
                        interruptEndpoint = endpoint
                    } else if (endpoint.direction == UsbConstants.USB_DIR_IN &&
                        endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK
                    ) {
                        bulkInEndpoint = endpoint
                    } else if (endpoint.direction == UsbConstants.USB_DIR_OUT &&
                        endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK
                    ) {
                        bulkOutEndpoint = endpoint
                    }
                }
                // Both bulk endpoints are required; the interrupt endpoint is optional.
                if (bulkOutEndpoint == null || bulkInEndpoint == null) {
                    return false
                }
            } else {
                // Traditional CDC-ACM with data interface at index 1
                interruptEndpoint = controlInterface.getEndpoint(0)
                // This layout takes endpoint 0 of interface 1 as OUT and endpoint 1 as IN without
                // checking their direction.
                secondInterface = getDevice().getInterface(1)

                if (!getConnection()!!.claimInterface(secondInterface, true)) {
                    return false
                }

                bulkOutEndpoint = secondInterface.getEndpoint(0)
                bulkInEndpoint = secondInterface.getEndpoint(1)
            }
        } catch (e: Exception) {
            getConnection()?.releaseInterface(controlInterface)
            // isInitialized covers the case where getInterface(1) threw before the field was
            // assigned.
            if (!singleCdcAcm && ::secondInterface.isInitialized) {
                getConnection()?.releaseInterface(secondInterface)
            }
        }
        return false
    }

    /**
     * Queues one asynchronous bulk IN request into readBuffer and blocks in requestWait with no
     * timeout. The returned count is the buffer position after completion.
     */
    override fun read(): Int {


        val bytesRead = synchronized(getReadBuffer()) {
            val asyncRequest = UsbRequest()
            try {
                asyncRequest.initialize(getConnection(), bulkInEndpoint)

                val byteBuffer = ByteBuffer.wrap(getReadBuffer())
                if (!asyncRequest.queue(byteBuffer, readBuffer.size)) {
                    return 0
                }
                // requestWait returns whichever request finished on this connection, which need
                // not be asyncRequest.
                val request = getConnection()!!.requestWait()
                if (request == null) {
                    return 0
                }

                val bytesRead = byteBuffer.position()
                asyncRequest.close()
                request.close()
                bytesRead
            } catch (ex: Exception) {
                // Exceptions also yield 0, so a caller cannot tell a failure from an empty read.
                0
            }
        }
        // Any negative count is reported as 0.
        return if (bytesRead >= 0)
            bytesRead
        else
            0


    }

}
