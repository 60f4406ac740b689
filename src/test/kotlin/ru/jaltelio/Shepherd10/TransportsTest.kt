/*
 * Checks the FT232, CP210x and CH340 transports against GpsReceiver, both by a whole drive through
 * Activity0 and by the control requests each transport sends when opened and configured. open and
 * requests bypass the activity: they hand the receiver's single USB device and an opened
 * connection straight to a transport. The last test covers Start when USB permission is refused.
 * controller stays null in tests that never launch the activity, so tearDown then skips destroy.
 */
package ru.jaltelio.Shepherd10

import android.content.Context
import android.hardware.usb.UsbManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import ru.jaltelio.Shepherd20.R
import stubs.GpsReceiver
import java.io.File

/** The FT232, CP210x and CH340 transports, and the USB permission branch of startTracking. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TransportsTest {
    private var controller: ActivityController<Activity0>? = null

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
    }

    private fun driveWith(kind: String) {
        Phone.prepare()
        controller = Robolectric.buildActivity(Activity0::class.java).setup()
        val activity = controller!!.get()
        val receiver = Phone.plugIn(kind)
        Phone.drive(activity, receiver)
        // Every transport must give the same screen values as the other tests, the same
        // configuration sentence and the same track file.
        assertEquals("15:00:27.9", activity.findViewById<TextView>(R.id.MyTime).text.toString())
        assertEquals("09", activity.findViewById<TextView>(R.id.MySat).text.toString())
        assertTrue(String(receiver.written()).contains("\$PMTK314,0,1,0,10,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0*18\r\n"))
        val track = Phone.shepherdDir().listFiles()!!.single { it.name.matches(Regex("[-0-9]+\\.txt")) }
        // For ft232, this equality shows that the transport keeps out of the track any bytes the
        // receiver adds beyond the sentences.
        assertEquals(javaClass.getResource("/drive.nmea")!!.readText(), track.readText())
    }

    @Test
    fun ft232DriveLeavesTheStatusBytesOutOfTheTrack() = driveWith("ft232")

    @Test
    fun cp210xDrive() = driveWith("cp210x")

    @Test
    fun ch340Drive() = driveWith("ch340")

    /** Plugs a receiver in and hands its device, opened, to the transport. */
    private fun open(kind: String, transport: UsbTransport, setDevice: (android.hardware.usb.UsbDevice) -> Unit): GpsReceiver {
        Phone.prepare()
        val receiver = Phone.plugIn(kind)
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE) as UsbManager
        // single throws unless exactly one device is attached, so plugIn must be called once per
        // test.
        val device = manager.deviceList.values.single()
        setDevice(device)
        transport.setConnection(manager.openDevice(device))
        return receiver
    }

    /** The control requests a transport sends when it is opened and configured at the given baud rate. */
    private fun requests(kind: String, transport: UsbTransport, setDevice: (android.hardware.usb.UsbDevice) -> Unit, baud: Int): List<List<Int>> {
        val receiver = open(kind, transport, setDevice)
        assertTrue(transport.open())
        transport.configure(baud, 8, R.integer.STOPBITS_1, R.integer.PARITY_NONE)
        // Flattens each request to request type, request, value and index, followed by the data
        // bytes as unsigned ints, for comparison with literal lists.
        return receiver.controls().map { c -> listOf(c.requestType, c.request, c.value, c.index) + c.data.map { it.toInt() and 0xff } }
    }

    @Test
    fun ft232SetUpAndLineRequests() {
        // The four set-up requests come first and the two line requests follow, so index 4 is the
        // first line request.
        val setUp = listOf(listOf(0x40, 0, 0, 0), listOf(0x40, 1, 0x0303, 0), listOf(0x40, 2, 0, 0), listOf(0x40, 9, 16, 0))
        val ft = DefaultUsbTransport()
        assertEquals(setUp + listOf(listOf(0x40, 3, 0x4138, 0), listOf(0x40, 4, 8, 0)), requests("ft232", ft, ft::setDevice, 9600))
        val ft2 = DefaultUsbTransport()
        // At 38400 only that first line request differs from the 9600 one.
        assertEquals(listOf(0x40, 3, 0xC04E, 0), requests("ft232", ft2, ft2::setDevice, 38400)[4])
    }

    @Test
    fun cp210xSetUpAndLineRequests() {
        val setUp = listOf(listOf(0x41, 0, 1, 0), listOf(0x41, 7, 0x0303, 0))
        val cp = SimpleUsbTransport()
        // Data 0x80, 0x25, 0, 0 read little-endian is 0x2580 = 9600; at 38400 it is 0x9600, that
        // is bytes 0x00, 0x96.
        assertEquals(setUp + listOf(listOf(0x41, 0x1E, 0, 0, 0x80, 0x25, 0, 0), listOf(0x41, 3, 0x0800, 0)),
            requests("cp210x", cp, cp::setDevice, 9600))
        val cp2 = SimpleUsbTransport()
        // Index 2 is the first request after the two set-up requests.
        assertEquals(listOf(0x41, 0x1E, 0, 0, 0x00, 0x96, 0, 0), requests("cp210x", cp2, cp2::setDevice, 38400)[2])
    }

    @Test
    fun ch340SetUpAndLineRequests() {
        val setUp = listOf(listOf(0xC0, 0x5F, 0, 0, 0, 0), listOf(0x40, 0xA1, 0, 0), listOf(0x40, 0xA4, 0x9F, 0))
        val ch = BufferedUsbTransport()
        assertEquals(setUp + listOf(listOf(0x40, 0x9A, 0x1312, 0xB282), listOf(0x40, 0x9A, 0x2518, 0xC3)),
            requests("ch340", ch, ch::setDevice, 9600))
        val ch2 = BufferedUsbTransport()
        // Index 3 is the first 0x9A request after the three set-up ones; only its index field
        // changes with the baud rate, from 0xB282 to 0x6483.
        assertEquals(listOf(0x40, 0x9A, 0x1312, 0x6483), requests("ch340", ch2, ch2::setDevice, 38400)[3])
    }

    @Test
    fun cdcAcmWithoutNotificationEndpointIsReportedNotOpened() {
        val cdc = CdcAcmDriver()
        // The cdc-acm device that GpsReceiver attaches has no notification endpoint, so open must
        // report failure.
        open("cdc-acm", cdc, cdc::setDevice)
        assertFalse(cdc.open())
    }

    @Test
    fun pl2303RaisesDtrAndRtsByTheControlLineRequest() {
        val pl = Pl2303Driver()
        val receiver = open("pl2303", pl, pl::setDevice)
        pl.open()
        pl.configure(9600, 8, R.integer.STOPBITS_1, R.integer.PARITY_NONE)
        // Request type 0x21 with request 0x22 is the CDC set-control-line-state request. Value 3
        // sets bits 0 and 1, and the test expects 0 and then 3 twice.
        assertEquals(listOf(0, 3, 3), receiver.controls().filter { it.requestType == 0x21 && it.request == 0x22 }.map { it.value })
    }

    @Test
    fun withoutUsbPermissionStartAsksToBePushedAgain() {
        Phone.prepare()
        controller = Robolectric.buildActivity(Activity0::class.java).setup()
        val activity = controller!!.get()
        // The receiver is plugged in after launch with permission refused, so pressing Start
        // cannot open the device.
        Phone.plugIn("cp210x", permission = false)
        val button = activity.findViewById<Button>(R.id.MyButton)
        button.performClick()
        // Waits up to 10 s for the tracking thread, then idles the main looper so that the
        // button's new text and visibility are applied before they are checked.
        activity.hThread.join(10_000)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Push me again", button.text.toString())
        assertEquals(View.VISIBLE, button.visibility)
        assertTrue(File(Phone.shepherdDir(), "log.txt").readText().contains("Can`t open device"))
    }
}
