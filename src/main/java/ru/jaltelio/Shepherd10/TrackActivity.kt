/*
 * Connects to a USB serial GNSS receiver, sets up its port and output, and records everything it
 * sends into a new text file while passing each chunk on as a broadcast. startTracking does the
 * whole path in one blocking call. It scans USB devices, gets a connection (asking for permission
 * if needed), opens and configures the port, creates the track file, and sends the command
 * sequence chosen by the port name and the highRate and gpsOnly flags. It then loops reading data
 * until its thread is interrupted. The driver, hfTrack and recording fields hold this shared state
 * so that stopTracking, called from elsewhere, can close the file and the port.
 */
package ru.jaltelio.Shepherd10

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Environment
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import android.widget.Toast
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import ru.jaltelio.Shepherd20.R

/**
 * The constructor values drive everything below. cxt supplies the USB service, sends broadcasts
 * and updates the UI, and it is cast to AppCompatActivity in two places, so it must be an
 * activity. highRate is read only when the port name is "neo8", and gpsOnly only inside that
 * high-rate branch.
 */
class TrackActivity(
    private val cxt: Context,
    private val mLog: FileLogger,
    private val highRate: Boolean,
    private val gpsOnly: Boolean
) : AppCompatActivity() {

    /**
     * Assigned only in startTracking. Reading it before that throws
     * UninitializedPropertyAccessException, which is why stopTracking checks the recording flag
     * first.
     */
    lateinit var driver: UsbTransport

    /**
     * Opened only after the driver is configured, in append mode, and written from the read loop
     * of startTracking.
     */
    lateinit var hfTrack: FileOutputStream
    /**
     * Becomes true only once hfTrack has been assigned, so it tells whether both lateinit fields
     * can be touched safely. Only stopTracking sets it back to false.
     */
    private var recording = false

    /**
     * Blocks the calling thread for the whole session, so it must run on a worker thread. It
     * returns early on a missing driver or a missing permission, and otherwise stays in the read
     * loop until that thread is interrupted or an exception ends it.
     */
    fun startTracking() {
        // Find all available drivers from attached devices.
        mLog.writeLine("Scan for USB device ...")
        // The first log line is flushed right away, before any USB system call is made.
        mLog.flushLog()

        // The cast assumes the USB service exists on this device; a null result would fail here
        // with a TypeCastException.
        val manager: UsbManager =
            cxt.getSystemService(Context.USB_SERVICE) as UsbManager
        mLog.writeLine("Got service ...")

        // check if there are any devices available
        val deviceList = manager.deviceList
        // deviceList is the platform's map from device name to UsbDevice, possibly empty. It is
        // passed whole to selectDriver.
        mLog.writeLine("Got devices set ...")

        // select the UsbDevice and corresponding driver
        driver = selectDriver(deviceList, mLog)

        // Only a driver reporting isConnected goes on. Any other result drops to the "Have no
        // driver`s" log line at the end, and nothing is opened or created.
        if (driver.isConnected()) {
            mLog.writeLine("Got driver !!")
            // openDevice returns null when the app has no permission for the device, and that null
            // is what the check below tests.
            driver.setConnection(manager.openDevice(driver.getDevice()))
            if (driver.getConnection() == null) {
                val permissionIntent =
                    PendingIntent.getBroadcast(
                        cxt,
                        0,
                        Intent("com.android.example.USB_PERMISSION"),
                        0
                    )
                // The permission request is answered asynchronously through the broadcast intent.
                // The hasPermission check right after it therefore only sees a grant made earlier.
                // On a first request the method returns here, and the Start button of the activity
                // that started tracking (cxt) shows again and asks the user to start again.
                manager.requestPermission(driver.getDevice(), permissionIntent)
                val hasPermission = manager.hasPermission(driver.getDevice())
                // Without permission, the method stops here, before the try block. The finally
                // below therefore does not run, and no file is created.
                if (!hasPermission) {
                    (cxt as AppCompatActivity).runOnUiThread {
                        // View changes must happen on the UI thread, so the button update is
                        // posted there. The button is found in cxt's layout by R.id.MyButton.
                        cxt.findViewById<Button>(R.id.MyButton).apply { text = "Push me again"; visibility = Button.VISIBLE }
                    }
                    mLog.writeLine("Can`t open device ...")
                    return
                } else {
                    mLog.writeLine("Device access granted ...")
                }
            }
            try {
                // The result of open only chooses which log line is written. Configuration and the
                // rest of the steps run either way.
                if (driver.open()) {
                    mLog.writeLine("Port opened!")
                } else {
                    mLog.writeLine("Port not opened!")
                }
                // The port name alone picks the baud rate: "neo8" gets 38400 and any other name
                // gets 9600. The same name check later chooses the command sequence.
                if (driver.getPortName() == "neo8") {
                    driver.configure(
                        38400,
                        8,
                        R.integer.STOPBITS_1,
                        R.integer.PARITY_NONE
                    )
                } else {
                    driver.configure(
                        9600,
                        8,
                        R.integer.STOPBITS_1,
                        R.integer.PARITY_NONE
                    )
                }

                mLog.writeLine("Parameters setted!")

                // start a new track file
                val currentDate: String =
                    SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(Date())
                // The track lives in a "Shepherd" folder under the public Documents directory. The
                // name is the local time to the second plus ".txt", so two starts within the same
                // second reuse one file.
                val root = File(
                    Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOCUMENTS
                    ).absolutePath, "Shepherd"
                )
                val name = "$currentDate.txt"
                // createNewFile does not create the Shepherd folder itself, so it is made here
                // when absent (a first run whose log found no storage).
                val trackFile = File(root, name)
                root.mkdirs()
                // createNewFile leaves an existing file alone and returns false. The stream below
                // opens in append mode, so a reused name adds to the end of that file.
                trackFile.createNewFile()
                // With ownerOnly set to false, the file is made readable by everyone and not only
                // by the app.
                trackFile.setReadable(true, false)
                hfTrack = FileOutputStream(trackFile, true)
                // The flag is set once the track file is open. stopTracking uses it to decide
                // whether to close hfTrack and the driver.
                recording = true
                mLog.writeLine("New track file started!")

                // The buffer collects incoming bytes until a newline arrives or all 1024 bytes are
                // filled; then the contents are flushed to the file and broadcast.
                val buffer = ByteArray(1024) // Will store read NMEA messages

                // These four text commands go out as ASCII with CR LF endings before any binary
                // frame. The same four are sent again after the binary frames.
                driver.write("\$PMTK514,0,1,0,10,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0*1E\r\n".toByteArray())
                driver.write("\$PMTK314,0,1,0,10,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0*18\r\n".toByteArray()) // NMEA
                driver.write("\$PMTK220,100*2F\r\n".toByteArray()) // 10 Hz
                driver.write("\$PMTK300,100,0,0,0,0*2C\r\n".toByteArray()) // 10 Hz

                // One var is reused for every binary frame, and each byteArrayOf builds a new
                // array that is written whole. Kotlin needs .toByte() for literals above 0x7F
                // because they do not fit a signed Byte; for example, 0xb5 (181) becomes -75, with
                // the same bit pattern on the wire.
                var bytes = byteArrayOf(
                    0xb5.toByte(),
                    0x62, // Sync UBX chars
                    0x06,
                    0x24, // configuration NAV5
                    0x24,
                    0x00, // Length (36 bytes)
                    0xff.toByte(),
                    0xff.toByte(), // mask
                    0x04,  // dyn model Automotive
                    0x02,  // fix mode
                    0x00, 0x00,
                    0x00, 0x00, 0x10, 0x27, 0x00, 0x00, // fixed alt // 10000
                    0x05, 0x00, 0xfa.toByte(), 0x00,
                    0xfa.toByte(), 0x00, 0x64, 0x00,
                    0x5e, 0x01, 0x00, 0x3c, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, // 12 Bytes of 0x0 for rest
                    0x81.toByte(),
                    0xa3.toByte() // CRC
                )
                // This frame is sent to every receiver, before the port name check splits the
                // sequence.
                driver.write(bytes)

                // There are three sequences. A "neo8" port with highRate gets the frames ending in
                // the 18 Hz rate and a GNSS frame. A "neo8" port without highRate gets the frames
                // ending in the 10 Hz rate. Any other port gets its own frames, the 10 Hz rate and
                // a broadcast.
                if (driver.getPortName() == "neo8") {
                    // The high-rate branch sends twelve "F0" frames (00 to 0A, then 0D) in order,
                    // each followed right away by its write. The measurement rate frame comes
                    // after them.
                    if (highRate) {
                        // F0 00
                        bytes = byteArrayOf(
                            0xb5.toByte(),
                            0x62, // Sync UBX chars
                            0x06,
                            0x01, // message
                            0x08,
                            0x00, // len 8 bytes
                            0xf0.toByte(),
                            0x00, // rate set
                            0x00,
                            0x00,
                            0x00, 0x12, 0x00, 0x00, 0x11, 0x59
                        )
                        driver.write(bytes)
                        // F0 01
                        bytes = byteArrayOf(
                            0xb5.toByte(),
                            0x62, // Sync UBX chars
                            0x06,
                            0x01, // message
                            0x08,
                            0x00, // len 8 bytes
                            0xf0.toByte(),
                            0x01, // rate set
                            0x00,
                            0x00,
                            0x00, 0x00, 0x00, 0x00, 0x00, 0x2a
                        )
                        driver.write(bytes)
                        // F0 02
                        bytes = byteArrayOf(
                            0xb5.toByte(),
                            0x62, // Sync UBX chars
                            0x06,
                            0x01, // message
                            0x08,
                            0x00, // len 8 bytes
                            0xf0.toByte(),
                            0x02, // rate set
                            0x00,
                            0x00,
                            0x00, 0x00, 0x00, 0x00, 0x01, 0x31
                        )
                        driver.write(bytes)
                        // F0 03
                        bytes = byteArrayOf(
                            0xb5.toByte(),
                            0x62, // Sync UBX chars
                            0x06,
                            0x01, // message
                            0x08,
                            0x00, // len 8 bytes
                            0xf0.toByte(),
                            0x03, // rate set
                            0x00,
                            0x00,
                            0x00, 0x00, 0x00, 0x00, 0x02, 0x38
                        )
                        driver.write(bytes)
                        // F0 04
                        bytes = byteArrayOf(
                            0xb5.toByte(),
                            0x62, // Sync UBX chars
                            0x06,
                            0x01, // message
                            0x08,
                            0x00, // len 8 bytes
                            0xf0.toByte(),
                            0x04, // rate set
                            0x00,
                            0x00,
                            0x00, 0x01, 0x00, 0x00, 0x04, 0x42
                        )
                        driver.write(bytes)
                        // F0 05
                        bytes = byteArrayOf(
                            0xb5.toByte(),
                            0x62, // Sync UBX chars
                            0x06,
                            0x01, // message
                            0x08,
                            0x00, // len 8 bytes
                            0xf0.toByte(),
                            0x05, // rate set
                            0x00,
                            0x00,
                            0x00, 0x00, 0x00, 0x00, 0x04, 0x46
                        )
                        driver.write(bytes)
                        // F0 06
                        bytes = byteArrayOf(
                            0xb5.toByte(),
                            0x62, // Sync UBX chars
                            0x06,
                            0x01, // message
                            0x08,
                            0x00, // len 8 bytes
                            0xf0.toByte(),
                            0x06, // rate set
                            0x00,
                            0x00,
                            0x00, 0x00, 0x00, 0x00, 0x05, 0x4D
                        )
                        driver.write(bytes)
                        // F0 07
                        bytes = byteArrayOf(
                            0xb5.toByte(),
                            0x62, // Sync UBX chars
                            0x06,
                            0x01, // message class
                            0x08,
                            0x00, // len 8 bytes
                            0xf0.toByte(),
                            0x07, // rate set
                            0x00,
                            0x00,
                            0x00, 0x00, 0x00, 0x00, 0x06, 0x54,
                        )
                        driver.write(bytes)
                        // F0 08
                        bytes = byteArrayOf(
                            0xb5.toByte(),
                            0x62, // Sync UBX chars
                            0x06,
                            0x01, // message class
                            0x08,
                            0x00, // len 8 bytes
                            0xf0.toByte(),
                            0x08, // rate set
                            0x00,
                            0x00,
                            0x00, 0x00, 0x00, 0x00, 0x07, 0x5B
                        )
                        driver.write(bytes)
                        // F0 09
                        bytes = byteArrayOf(
                            0xb5.toByte(),
                            0x62, // Sync UBX chars
                            0x06,
                            0x01, // message class
                            0x08,
                            0x00, // len 8 bytes
                            0xf0.toByte(),
                            0x09, // rate set
                            0x00,
                            0x00,
                            0x00, 0x00, 0x00, 0x00, 0x08, 0x62
                        )
                        driver.write(bytes)
                        // F0 0A
                        bytes = byteArrayOf(
                            0xb5.toByte(),
                            0x62, // Sync UBX chars
                            0x06,
                            0x01, // message class
                            0x08,
                            0x00, // len 8 bytes
                            0xf0.toByte(),
                            0x0a, // rate set
                            0x00,
                            0x00,
                            0x00, 0x00, 0x00, 0x00, 0x09, 0x69
                        )
                        driver.write(bytes)
                        // F0 0D
                        bytes = byteArrayOf(
                            0xb5.toByte(),
                            0x62, // Sync UBX chars
                            0x06,
                            0x01, // message class
                            0x08,
                            0x00, // len 8 bytes
                            0xf0.toByte(),
                            0x0d, // rate set
                            0x00,
                            0x00,
                            0x00, 0x00, 0x00, 0x00, 0x0c, 0x7e
                        )
                        // This is the last of the twelve "F0" frames in the high-rate branch. The
                        // rate frame follows it.
                        driver.write(bytes)
                        // Set measurement rate 18 Hz
                        bytes = byteArrayOf(
                            0xb5.toByte(),
                            0x62, // Sync UBX chars
                            0x06,
                            0x08, // message class
                            0x06,
                            0x00, // len 6 bytes
                            0x37,
                            0x00, // 55 ms, 18 Hz
                            0x01,
                            0x00,
                            0x01,
                            0x00,
                            0x4d,
                            0x04  // CRC
                        )
                        // The rate frame is written only after all twelve "F0" frames.
                        driver.write(bytes)
                        // GNSS configuration: GPS only or GLONASS
                        if (gpsOnly) {
                            bytes = byteArrayOf(
                                0xb5.toByte(),
                                0x62, // Sync UBX chars
                                0x06,
                                0x3e, // message class
                                0x3c,
                                0x00, // len 60 bytes
                                0x00,
                                0x20,
                                0x20,
                                0x07, // 7 config blocks
                                0x00, 0x08, 0x10, 0x00, 0x01, 0x00, 0x01, 0x01, // GPS enabled
                                0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                                0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                                0x03, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                                0x04, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                                0x05, 0x00, 0x03, 0x00, 0x01, 0x00, 0x01, 0x05,
                                0x06, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                                0x01,
                                0x55, // CRC
                            )
                            // Sent last in the gpsOnly case. The log line after it records which
                            // mode was chosen.
                            driver.write(bytes)

                            mLog.writeLine("Neo8 18 hz GPS mode")

                        } else {

                            bytes = byteArrayOf(
                                0xb5.toByte(),
                                0x62, // Sync UBX chars
                                0x06,
                                0x3e, // message class
                                0x3c,
                                0x00, // len 60 bytes
                                0x00,
                                0x20,
                                0x20,
                                0x07, // 7 config blocks
                                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                                0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                                0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                                0x03, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                                0x04, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                                0x05, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                                0x06, 0x08, 0x0e, 0x00, 0x01, 0x00, 0x01, 0x01, // GLONASS enabled
                                0xf5.toByte(),
                                0xcc.toByte() // CRC
                            )
                            // Sent last in the other case, followed by its own log line.
                            driver.write(bytes)

                            mLog.writeLine("Neo8 18 hz Глонасс mode")
                        }
                    } else {
                        // F0 00
                        bytes = byteArrayOf(
                            0xb5.toByte(),
                            0x62, // Sync UBX chars
                            0x06,
                            0x01, // message class
                            0x08,
                            0x00, // len 8 bytes
                            0xf0.toByte(),
                            0x00, // rate set
                            0x00,
                            0x00,
                            0x00, 0x0a, 0x00, 0x00, 0x09, 0x41
                        )
                        // Without highRate, a "neo8" port gets the same twelve "F0" identifiers in
                        // the same order, then the 10 Hz rate frame. No GNSS frame is sent.
                        driver.write(bytes)
                        // F0 01
                        bytes = byteArrayOf(
                            0xb5.toByte(),
                            0x62, // Sync UBX chars
                            0x06,
                            0x01, // message class
                            0x08,
                            0x00, // len 8 bytes
                            0xf0.toByte(),
                            0x01, // rate set
                            0x00,
                            0x00,
                            0x00, 0x00, 0x00, 0x00, 0x00, 0x2a
                        )
                        driver.write(bytes)
                        // F0 02
                        bytes = byteArrayOf(
                            0xb5.toByte(),
                            0x62, // Sync UBX chars
                            0x06,
                            0x01, // message class
                            0x08,
                            0x00, // len 8 bytes
                            0xf0.toByte(),
                            0x02, // rate set
                            0x00,
                            0x00,
                            0x00, 0x00, 0x00, 0x00, 0x01, 0x31
                        )
                        driver.write(bytes)
                        // F0 03
                        bytes = byteArrayOf(
                            0xb5.toByte(),
                            0x62, // Sync UBX chars
                            0x06,
                            0x01, // message class
                            0x08,
                            0x00, // len 8 bytes
                            0xf0.toByte(),
                            0x03, // rate set
                            0x00,
                            0x00,
                            0x00, 0x00, 0x00, 0x00, 0x02, 0x38
                        )
                        driver.write(bytes)
                        // F0 04
                        bytes = byteArrayOf(
                            0xb5.toByte(),
                            0x62, // Sync UBX chars
                            0x06,
                            0x01, // message class
                            0x08,
                            0x00, // len 8 bytes
                            0xf0.toByte(),
                            0x04, // rate set
                            0x00,
                            0x00,
                            0x00, 0x01, 0x00, 0x00, 0x04, 0x42
                        )
                        driver.write(bytes)
                        // F0 05
                        bytes = byteArrayOf(
                            0xb5.toByte(),
                            0x62, // Sync UBX chars
                            0x06,
                            0x01, // message class
                            0x08,
                            0x00, // len 8 bytes
                            0xf0.toByte(),
                            0x05, // rate set
                            0x00,
                            0x00,
                            0x00, 0x00, 0x00, 0x00, 0x04, 0x46
                        )
                        driver.write(bytes)
                        // F0 06
                        bytes = byteArrayOf(
                            0xb5.toByte(),
                            0x62, // Sync UBX chars
                            0x06,
                            0x01, // message class
                            0x08,
                            0x00, // len 8 bytes
                            0xf0.toByte(),
                            0x06, // rate set
                            0x00,
                            0x00,
                            0x00, 0x00, 0x00, 0x00, 0x05, 0x4D
                        )
                        driver.write(bytes)
                        // F0 07
                        bytes =
                            byteArrayOf(
                                0xb5.toByte(),
                                0x62, // Sync UBX chars
                                0x06,
                                0x01, // message class
                                0x08,
                                0x00, // len 8 bytes
                                0xf0.toByte(), 0x07, // rate set
                                0x00,
                                0x00,
                                0x00, 0x00, 0x00, 0x00, 0x06, 0x54,
                            )
                        driver.write(bytes)
                        // F0 08
                        bytes =
                            byteArrayOf(
                                0xb5.toByte(),
                                0x62, // Sync UBX chars
                                0x06,
                                0x01, // message class
                                0x08,
                                0x00, // len 8 bytes
                                0xf0.toByte(), 0x08, // rate set
                                0x00,
                                0x00,
                                0x00, 0x00, 0x00, 0x00, 0x07, 0x5b,
                            )
                        driver.write(bytes)
                        // F0 09
                        bytes = byteArrayOf(
                            0xb5.toByte(),
                            0x62, // Sync UBX chars
                            0x06,
                            0x01, // message class
                            0x08,
                            0x00, // len 8 bytes
                            0xf0.toByte(),
                            0x09, // rate set
                            0x00,
                            0x00,
                            0x00, 0x00, 0x00, 0x00, 0x08, 0x62
                        )
                        driver.write(bytes)
                        // F0 0A
                        bytes = byteArrayOf(
                            0xb5.toByte(),
                            0x62, // Sync UBX chars
                            0x06,
                            0x01, // message class
                            0x08,
                            0x00, // len 8 bytes
                            0xf0.toByte(),
                            0x0a, // rate set
                            0x00,
                            0x00,
                            0x00, 0x00, 0x00, 0x00, 0x09, 0x69
                        )
                        driver.write(bytes)
                        // F0 0D
                        bytes = byteArrayOf(
                            0xb5.toByte(),
                            0x62, // Sync UBX chars
                            0x06,
                            0x01, // message class
                            0x08,
                            0x00, // len 8 bytes
                            0xf0.toByte(),
                            0x0d, // rate set
                            0x00,
                            0x00,
                            0x00, 0x00, 0x00, 0x00, 0x0c, 0x7e
                        )
                        // This is the last "F0" frame of the "neo8" branch without highRate.
                        driver.write(bytes)
                        // Set measurement rate 10 Hz
                        bytes = byteArrayOf(
                            0xb5.toByte(),
                            0x62, // Sync UBX chars
                            0x06,
                            0x08, // message class
                            0x06,
                            0x00, // len 6 bytes
                            0x64,
                            0x00, // 100 ms, 10 Hz
                            0x01,
                            0x00,
                            0x01,
                            0x00,
                            0x7a,
                            0x12  // CRC
                        )
                        // The 10 Hz rate frame closes the "neo8" branch without highRate.
                        driver.write(bytes)
                        // This log line is the only record of which "neo8" mode was set up.
                        mLog.writeLine("Neo8 10 hz mode")
                    }
                } else {
                    // F0 00
                    bytes = byteArrayOf(
                        0xb5.toByte(),
                        0x62, // Sync UBX chars
                        0x06,
                        0x01, // message class
                        0x08,
                        0x00, // len 8 bytes
                        0xf0.toByte(),
                        0x00, // rate set
                        0x00,
                        0x0a,
                        0x00, 0x00, 0x00, 0x00, 0x09, 0x55
                    )
                    // Any port name other than "neo8" starts here, with the same twelve "F0"
                    // identifiers in the same order, then the 10 Hz rate frame.
                    driver.write(bytes)
                    // F0 01
                    bytes = byteArrayOf(
                        0xb5.toByte(),
                        0x62, // Sync UBX chars
                        0x06,
                        0x01, // message class
                        0x08,
                        0x00, // len 8 bytes
                        0xf0.toByte(),
                        0x01, // rate set
                        0x00,
                        0x00,
                        0x00, 0x00, 0x00, 0x00, 0x00, 0x2a
                    )
                    driver.write(bytes)
                    // F0 02
                    bytes = byteArrayOf(
                        0xb5.toByte(),
                        0x62, // Sync UBX chars
                        0x06,
                        0x01, // message class
                        0x08,
                        0x00, // len 8 bytes
                        0xf0.toByte(),
                        0x02, // rate set
                        0x00,
                        0x00,
                        0x00, 0x00, 0x00, 0x00, 0x01, 0x31
                    )
                    driver.write(bytes)
                    // F0 03
                    bytes = byteArrayOf(
                        0xb5.toByte(),
                        0x62, // Sync UBX chars
                        0x06,
                        0x01, // message class
                        0x08,
                        0x00, // len 8 bytes
                        0xf0.toByte(),
                        0x03, // rate set
                        0x00,
                        0x00,
                        0x00, 0x00, 0x00, 0x00, 0x02, 0x38
                    )
                    driver.write(bytes)
                    // F0 04
                    bytes = byteArrayOf(
                        0xb5.toByte(),
                        0x62, // Sync UBX chars
                        0x06,
                        0x01, // message class
                        0x08,
                        0x00, // len 8 bytes
                        0xf0.toByte(),
                        0x04, // rate set
                        0x00,
                        0x01,
                        0x00, 0x00, 0x00, 0x00, 0x04, 0x44
                    )
                    driver.write(bytes)
                    // F0 05
                    bytes = byteArrayOf(
                        0xb5.toByte(),
                        0x62, // Sync UBX chars
                        0x06,
                        0x01, // message class
                        0x08,
                        0x00, // len 8 bytes
                        0xf0.toByte(),
                        0x05, // rate set
                        0x00,
                        0x00,
                        0x00, 0x00, 0x00, 0x00, 0x04, 0x46
                    )
                    driver.write(bytes)
                    // F0 06
                    bytes = byteArrayOf(
                        0xb5.toByte(),
                        0x62, // Sync UBX chars
                        0x06,
                        0x01, // message class
                        0x08,
                        0x00, // len 8 bytes
                        0xf0.toByte(),
                        0x06, // rate set
                        0x00,
                        0x00,
                        0x00, 0x00, 0x00, 0x00, 0x05, 0x4D
                    )
                    driver.write(bytes)
                    // F0 07
                    bytes = byteArrayOf(
                        0xb5.toByte(),
                        0x62, // Sync UBX chars
                        0x06,
                        0x01, // message class
                        0x08,
                        0x00, // len 8 bytes
                        0xf0.toByte(),
                        0x07, // rate set
                        0x00,
                        0x00,
                        0x00, 0x00, 0x00, 0x00, 0x06, 0x54
                    )
                    driver.write(bytes)
                    // F0 08
                    bytes = byteArrayOf(
                        0xb5.toByte(),
                        0x62, // Sync UBX chars
                        0x06,
                        0x01, // message class
                        0x08,
                        0x00, // len 8 bytes
                        0xf0.toByte(),
                        0x08, // rate set
                        0x00,
                        0x00,
                        0x00, 0x00, 0x00, 0x00, 0x07, 0x5b
                    )
                    driver.write(bytes)
                    // F0 09
                    bytes = byteArrayOf(
                        0xb5.toByte(),
                        0x62, // Sync UBX chars
                        0x06,
                        0x01, // message class
                        0x08,
                        0x00, // len 8 bytes
                        0xf0.toByte(),
                        0x09, // rate set
                        0x00,
                        0x00,
                        0x00, 0x00, 0x00, 0x00, 0x08, 0x62
                    )
                    driver.write(bytes)
                    // F0 0A
                    bytes = byteArrayOf(
                        0xb5.toByte(),
                        0x62, // Sync UBX chars
                        0x06,
                        0x01, // message class
                        0x08,
                        0x00, // len 8 bytes
                        0xf0.toByte(),
                        0x0a, // rate set
                        0x00,
                        0x00,
                        0x00, 0x00, 0x00, 0x00, 0x09, 0x69
                    )
                    driver.write(bytes)
                    // F0 0D
                    bytes = byteArrayOf(
                        0xb5.toByte(),
                        0x62, // Sync UBX chars
                        0x06,
                        0x01, // message class
                        0x08,
                        0x00, // len 8 bytes
                        0xf0.toByte(),
                        0x0d, // rate set
                        0x00,
                        0x00,
                        0x00, 0x00, 0x00, 0x00, 0x0c, 0x7e
                    )
                    driver.write(bytes)
                    // Set measurement rate 10 Hz
                    bytes = byteArrayOf(
                        0xb5.toByte(),
                        0x62, // Sync UBX chars
                        0x06,
                        0x08, // message class
                        0x06,
                        0x00, // len 6 bytes
                        0x64,
                        0x00, // 100 ms, 10 Hz
                        0x01,
                        0x00,
                        0x01,
                        0x00,
                        0x7a,
                        0x12  // CRC
                    )
                    // This is the last binary frame for a port not named "neo8".
                    driver.write(bytes)
                    // This broadcast is sent only in this branch, after its frames, so receivers
                    // learn that the port name was not "neo8". The "Neo7" log line below is just a
                    // label for this branch.
                    cxt.sendBroadcast(Intent("ru.jaltelio.Shepherd10.action.NO_NEO8"))
                    mLog.writeLine("Neo7 10 hz mode")
                }

                // The four text commands from the start are sent once more, after all binary
                // frames, whichever branch ran.
                driver.write("\$PMTK514,0,1,0,10,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0*1E\r\n".toByteArray())
                driver.write("\$PMTK314,0,1,0,10,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0*18\r\n".toByteArray()) // NMEA
                driver.write("\$PMTK220,100*2F\r\n".toByteArray()) // 10 Hz
                driver.write("\$PMTK300,100,0,0,0,0*2C\r\n".toByteArray()) // 10 Hz

                // len does two jobs. Between reads it is the number of bytes already held. During
                // the scan it moves forward as the cursor looking for '\n'.
                var len = 0 // Length of data collected in the buffer
                var newLine = false
                // Thread.interrupted also clears the interrupt flag. Only an interrupt of this
                // thread or an exception ends the loop.
                while (!Thread.interrupted()) {
                    // Copy newly received data from the driver's read buffer
                    val readCount = driver.read()
                    // Prevent buffer overflow
                    val realReadCount =
                        if (readCount + len <= buffer.size)
                            // This caps the copy at the space left in buffer. For example, with
                            // len 1000 and readCount 50, only 24 bytes are copied, total becomes
                            // 1024, and the buffer-full flush below fires.
                            readCount else buffer.size - len
                    System.arraycopy(
                        driver.getReadBuffer(), 0, buffer,
                        len, realReadCount
                    )
                    // total is the fill level after this read, and len still marks where the new
                    // bytes begin.
                    val total = len + realReadCount
                    // Check the newly received bytes for a "new line" character
                    while (len < total) {
                        if (buffer[len] == '\n'.toByte()) {
                            newLine = true
                            break
                        }
                        len++
                    }
                    // Write out the data if buffer is full or new line is detected
                    if (total >= buffer.size || newLine) {
                        // copyOfRange hands the stream a new array holding exactly the first total
                        // bytes. Any bytes beyond total are left over from earlier data.
                        hfTrack.write(buffer.copyOfRange(0, total))
                        val newDataIntent = Intent(
                            "ru.jaltelio.Shepherd10.action.NEW_DATA"
                        )
                        // The broadcast carries the same bytes as the file write, decoded as UTF-8
                        // into the "data" extra.
                        newDataIntent.putExtra(
                            "data",
                            String(buffer, 0, total, Charsets.UTF_8)
                        )
                        cxt.sendBroadcast(
                            newDataIntent
                        )
                        // After a flush, the next read fills from index 0 and overwrites the old
                        // contents.
                        len = 0
                        newLine = false
                    } else {
                        // With no newline and space left, the bytes are kept and the next read is
                        // appended after them.
                        len = total
                    }
                }

            } catch (ie: Exception) {
                ie.printStackTrace()
                // This runs on the tracking thread, which has no Looper, so the toast is shown
                // from the UI thread.
                (cxt as AppCompatActivity).runOnUiThread {
                    Toast.makeText(
                        cxt,
                        "Exception: gps reading " + ie.message,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } finally {
                // This runs after the loop ends by interrupt, by exception, or after any early
                // failure inside the try. The permission return above happens before the try, so
                // it skips this close.
                driver.close()
            }
        } else {
            // This is reached when the driver returned by selectDriver does not report a
            // connection. Nothing is opened and the fields other than driver stay unset.
            mLog.writeLine("Have no driver`s ...")
        }
    }

    /**
     * Declared for Java callers because closing the track file can throw IOException.
     */
    @Throws(IOException::class)
    fun stopTracking() {
        // The recording guard keeps the lateinit fields from being read before startTracking has
        // assigned them, which would throw. It also makes a second call do nothing.
        if (recording) {
            hfTrack.close()
            driver.close()
            // This is reset only after both closes return. If hfTrack.close throws, the flag stays
            // true.
            recording = false
        }
    }

}
