/*
 * Checks the receiver set-up that pressing Start writes, and the rules that end a measured run.
 * run launches Activity0, plugs in a GpsReceiver with a given NMEA stream and drives it. The tests
 * then parse the written bytes into UBX frames or count the graphs saved in img. ramps builds RMC
 * streams from speed profiles so that each rule is met by known numbers. tearDown destroys the
 * activity, which every test creates through run.
 */
package ru.jaltelio.Shepherd10

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import stubs.GpsReceiver
import java.io.File
import java.io.InputStream
import java.util.Locale
import kotlin.math.PI

/** The receiver configuration that Start writes, and the measurement's finish and turn rules. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TrackingRulesTest {
    private lateinit var controller: ActivityController<Activity0>

    private fun run(kind: String, nmea: InputStream, prefs: Map<String, String> = emptyMap()): GpsReceiver {
        Phone.prepare(prefs)
        controller = Robolectric.buildActivity(Activity0::class.java).setup()
        val receiver = Phone.plugIn(kind, nmea)
        Phone.drive(controller.get(), receiver)
        return receiver
    }

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
    }

    /** The UBX frames in what the app wrote, by class and id, each checked for length and checksum. */
    private fun ubxFrames(written: ByteArray): Map<Int, List<ByteArray>> {
        val frames = mutableMapOf<Int, MutableList<ByteArray>>()
        var i = 0
        // i + 1 must stay in range to test both sync bytes; bytes that do not start a frame are
        // skipped one at a time.
        while (i < written.size - 1) {
            if (written[i] != 0xb5.toByte() || written[i + 1] != 0x62.toByte()) { i++; continue }
            // A frame is two sync bytes, class, id, a little-endian 16-bit payload length, the
            // payload and two checksum bytes, 8 + length bytes in all.
            val length = (written[i + 4].toInt() and 0xff) or ((written[i + 5].toInt() and 0xff) shl 8)
            var a = 0
            var b = 0
            // The two running sums cover class, id, length and payload. Adding a signed byte and
            // masking with 0xff keeps each sum modulo 256, so a byte of 0xff still adds 255.
            for (k in i + 2 until i + 6 + length) { a = (a + written[k]) and 0xff; b = (b + a) and 0xff }
            assertEquals(a, written[i + 6 + length].toInt() and 0xff)
            assertEquals(b, written[i + 7 + length].toInt() and 0xff)
            // The key is the class in the high byte and the id in the low byte, so class 0x06 with
            // id 0x08 gives 0x0608.
            val key = ((written[i + 2].toInt() and 0xff) shl 8) or (written[i + 3].toInt() and 0xff)
            frames.getOrPut(key) { mutableListOf() }.add(written.copyOfRange(i + 6, i + 6 + length))
            i += 8 + length
        }
        return frames
    }

    /**
     * Only the low byte of the payload's first field is read, which is enough for 55 and 100; 1000
     * / 55 gives about 18 measurements a second and 1000 / 100 gives 10.
     */
    private fun measureRateMs(frames: Map<Int, List<ByteArray>>) = frames.getValue(0x0608).single()[0].toInt() and 0xff

    /** The enable bit of a GNSS system's block in the CFG-GNSS frame. */
    private fun gnssEnabled(frames: Map<Int, List<ByteArray>>, gnssId: Int): Boolean {
        val payload = frames.getValue(0x063e).single()
        // Blocks of 8 bytes start at offset 4; the first byte of a block is its system id, and bit
        // 0 of its fifth byte is the enable flag.
        return (4 until payload.size step 8).any { payload[it].toInt() == gnssId && payload[it + 4].toInt() and 1 == 1 }
    }

    /**
     * Reads the first four bytes of a line coding request as a little-endian integer: bytes 00 96
     * 00 00 give 0x9600 = 38400.
     */
    private fun baud(coding: ByteArray) = (0..3).sumOf { (coding[it].toInt() and 0xff) shl (8 * it) }

    /**
     * With an empty stream, only the configuration written on Start is checked.
     */
    private fun nothing() = "".byteInputStream()

    @Test
    fun neo8At18HzGpsOnly() {
        val receiver = run("neo8", nothing(), mapOf("neo8_18" to "true", "neo8_gn" to "true"))
        val frames = ubxFrames(receiver.written())
        assertEquals(55, measureRateMs(frames))
        assertTrue(gnssEnabled(frames, 0))
        assertFalse(gnssEnabled(frames, 6))
        // Request 0x20 carries the line coding, and its baud must be 38400 for a neo8 at 18 Hz.
        assertEquals(38400, baud(receiver.controls().single { it.request == 0x20 }.data))
    }

    @Test
    fun neo8At18HzWithGlonass() {
        val frames = ubxFrames(run("neo8", nothing(), mapOf("neo8_18" to "true")).written())
        assertEquals(55, measureRateMs(frames))
        assertFalse(gnssEnabled(frames, 0))
        assertTrue(gnssEnabled(frames, 6))
    }

    @Test
    fun neo8At10Hz() {
        val frames = ubxFrames(run("neo8", nothing()).written())
        assertEquals(100, measureRateMs(frames))
        // At 10 Hz no GNSS frame is sent, while 12 frames of class 0x06 and id 0x01 are.
        assertFalse(frames.containsKey(0x063e))
        assertEquals(12, frames.getValue(0x0601).size)
    }

    @Test
    fun otherReceiverAt10HzAnd9600Baud() {
        val receiver = run("pl2303", nothing(), mapOf("neo8_18" to "true"))
        val frames = ubxFrames(receiver.written())
        assertEquals(100, measureRateMs(frames))
        assertEquals(9600, baud(receiver.controls().single { it.request == 0x20 }.data))
        assertArrayEquals(byteArrayOf(0xf0.toByte(), 0, 0, 0x0a, 0, 0, 0, 0), frames.getValue(0x0601)[0]) // GGA once a second
        // The 18 Hz preference is turned off when the receiver is not a neo8.
        assertFalse(controller.get().isNeo18Enabled)
    }

    /** RMC sentences at 10 Hz from 12:00:00, moving north at the speeds of linear ramps (seconds to km/h). */
    private fun ramps(vararg ramps: Pair<Double, Double>): InputStream {
        val lines = StringBuilder()
        var t = 0.0
        var kmh = 0.0
        var metres = 0.0
        for ((seconds, to) in ramps) {
            val from = kmh
            // Each ramp takes seconds × 10 samples, so 0.5 s gives 5. Speed rises linearly from
            // where the previous ramp ended; for example, 2.5 s to 35 from rest adds 1.4 km/h per
            // sample.
            val steps = (seconds * 10).toInt()
            for (s in 1..steps) {
                kmh = from + (to - from) * s / steps
                // kmh / 3.6 metres a second for 0.1 s is kmh / 36 metres.
                metres += kmh / 36
                t += 0.1
                // Turns the distance into arc minutes of latitude on a sphere of radius 6371 km,
                // added to 55°45'. Speed is written in knots, as km/h / 1.852.
                val minutes = 45 + metres / 6371000 * 180 / PI * 60
                // Seconds are printed straight after 1200, so a stream must stay under 60 s; the
                // longest here lasts 31 s.
                lines.append(String.format(Locale.US, "\$GPRMC,1200%05.2f,A,55%08.5f,N,03737.00000,E,%.3f,0.00,131226,,,A*00\r\n",
                    t, minutes, kmh / 1.852))
            }
        }
        return lines.toString().byteInputStream()
    }

    private fun graphs() = File(Phone.shepherdDir(), "img").listFiles()!!.size

    @Test
    fun turnBeforeSixtyEndsTheRunWithoutARecord() {
        // Peaks at 35 km/h and stops without reaching 60, and no graph is saved.
        run("neo8", ramps(1.0 to 0.0, 2.5 to 35.0, 1.0 to 15.0, 2.0 to 0.0, 1.0 to 0.0))
        assertEquals(0, graphs())
    }

    @Test
    fun stoppingAfterThirtyKmhSavesTheRun() {
        // Holds 40 km/h for 2 s and then stops, and one graph is saved.
        run("neo8", ramps(1.0 to 0.0, 3.0 to 40.0, 2.0 to 40.0, 2.0 to 0.0, 1.0 to 0.0))
        assertEquals(1, graphs())
    }

    @Test
    fun twentyFiveSecondsEndTheRunWhileMoving() {
        // Reaches 70 km/h and keeps moving for 30 s in all, and one graph is saved.
        run("neo8", ramps(1.0 to 0.0, 4.0 to 70.0, 26.0 to 70.0))
        assertEquals(1, graphs())
    }

    @Test
    fun slowingAfterHundredAnd402mEndsTheRun() {
        // The climb to 120 km/h covers 120 × 5050 / 100 / 36 ≈ 168 m, and 8 s at 120 add about 267
        // m. The slowing to 100 therefore comes at about 435 m, past 402 m, and one graph is
        // saved.
        run("neo8", ramps(1.0 to 0.0, 10.0 to 120.0, 8.0 to 120.0, 0.5 to 100.0, 2.0 to 100.0))
        assertEquals(1, graphs())
    }

    @Test
    fun slowingBefore402mGoesOn() {
        // The climb covers 168 m, the 0.5 s slowdown adds 15 m and 3 s at 100 km/h add 83 m. The
        // run ends at about 267 m, short of 402, so no graph is saved.
        run("neo8", ramps(1.0 to 0.0, 10.0 to 120.0, 0.5 to 100.0, 3.0 to 100.0))
        assertEquals(0, graphs())
    }
}
