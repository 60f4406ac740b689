/*
 * Drives Activity0 through Robolectric to check its screen, preferences, keyboard handling,
 * tracking start and stop, and what a drive leaves on storage. Each test launches through launch,
 * which stores preferences before setup so the activity reads them when it is created. Most tests
 * then plug a GpsReceiver in and play the drive with Phone.drive. Results are read from views, the
 * log, the track file, the img folder and the records database under Phone.shepherdDir. tearDown
 * destroys the activity unless the test already did so through finish.
 */
package ru.jaltelio.Shepherd10

import android.Manifest
import android.content.Context
import android.os.Environment
import android.preference.PreferenceManager
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenu
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.shadows.ShadowToast
import ru.jaltelio.Shepherd20.R
import java.io.File

/** The main screen's jobs, each through Activity0 as Robolectric launches it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Activity0Test {
    private lateinit var controller: ActivityController<Activity0>
    private val activity get() = controller.get()
    /**
     * Set by finish so that tearDown does not take the activity through pause, stop and destroy a
     * second time.
     */
    private var destroyed = false

    private fun launch(prefs: Map<String, String> = emptyMap()) {
        Phone.prepare(prefs)
        controller = Robolectric.buildActivity(Activity0::class.java).setup()
    }

    private fun finish() {
        controller.pause().stop().destroy()
        destroyed = true
    }

    @After
    fun tearDown() {
        if (::controller.isInitialized && !destroyed) finish()
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun log() = File(Phone.shepherdDir(), "log.txt").readText()
    /**
     * The track is the only file in the Shepherd folder whose name has just digits and dashes
     * before .txt; single throws if there are none or several.
     */
    private fun trackFile() = Phone.shepherdDir().listFiles()!!.single { it.name.matches(Regex("[-0-9]+\\.txt")) }

    @Test
    fun mainScreenLoadsDefaultsStartsLogAndAsksForStorage() {
        launch()
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        // Nothing was stored before launch, so these are the values the activity fills in on first
        // launch.
        assertTrue(prefs.getBoolean("zoom", false))
        assertEquals("3", prefs.getString("timeshift", null))
        assertTrue(log().contains("Стартуем!"))
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        assertEquals("Started", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun settingsButtonOpensPreferencesWithEveryKey() {
        launch()
        activity.findViewById<View>(R.id.MySettings).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(PrefActivity::class.java.name, intent.component!!.className)
        val prefActivity = Robolectric.buildActivity(PrefActivity::class.java, intent).setup().get()
        val fragment = prefActivity.fragmentManager.findFragmentById(R.id.prefs_content) as PrefActivity.PrefsFragment
        for (key in listOf("speed_prec", "share", "neo8_18", "neo8_gn", "zoom", "nickname", "timeshift", "hide_buy")) {
            assertTrue(key, fragment.findPreference(key) != null)
        }
    }

    @Test
    fun preferencesHideBuyShiftTheHourAndShowADecimal() {
        // Other tests show the hour as 15 with the default timeshift of 3, so the drive's hour is
        // 12; with -2 it shows as 10.
        launch(mapOf("hide_buy" to "true", "timeshift" to "-2", "speed_prec" to "true"))
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.MyTesto).visibility)
        Phone.drive(activity, Phone.plugIn("neo8"))
        assertEquals("10:00:27.9", text(R.id.MyTime))
        // speed_prec makes the final speed show with one decimal, 0.0 rather than a whole number.
        assertEquals("0.0", text(R.id.MySpeed))
    }

    @Test
    fun optionsMenuHasSettings() {
        launch()
        val menu = RoboMenu(activity)
        assertTrue(activity.onCreateOptionsMenu(menu))
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_settings)))
    }

    @Test
    fun imeDoneHidesTheKeyboard() {
        launch()
        val comment = activity.findViewById<EditText>(R.id.Comment)
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The keyboard is shown first so that the assertion proves IME_ACTION_DONE hid it.
        imm.showSoftInput(comment, 0)
        comment.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertFalse(shadowOf(imm).isSoftInputVisible)
    }

    @Test
    fun startHidesControlsConfiguresTheReceiverAndRecordsTheTrack() {
        launch()
        val receiver = Phone.plugIn("neo8")
        Phone.drive(activity, receiver)
        for (id in listOf(R.id.MyButton, R.id.MySettings, R.id.Comment, R.id.MyTesto)) {
            assertEquals(View.INVISIBLE, activity.findViewById<View>(id).visibility)
        }
        // The configuration written to the receiver must contain this exact sentence, checksum and
        // line end included.
        assertTrue(String(receiver.written()).contains("\$PMTK220,100*2F\r\n"))
        assertTrue(log().contains("Using cdc-acm driver"))
        val drive = javaClass.getResource("/drive.nmea")!!.readText()
        // The track file must hold the played drive byte for byte.
        assertEquals(drive, trackFile().readText())
    }

    @Test
    fun liveDisplayShowsSentencesAndTheRunsTimes() {
        launch()
        val times = Phone.watchTimes(activity)
        Phone.drive(activity, Phone.plugIn("neo8"))
        // Only texts ending in s are collected, so these are the three run times in the order
        // Start labels them: 60 km/h, 100 km/h and 402 m.
        assertEquals(listOf("4.0s", "8.6s", "16.5s"), times)
        assertEquals("09", text(R.id.MySat))
        assertEquals("0.9", text(R.id.MyHDOP))
        assertEquals("12.0 M", text(R.id.MyAlt))
        assertEquals("15:00:27.9", text(R.id.MyTime))
    }

    @Test
    fun aRunIsSavedAsGraphAndRecordWithTheComment() {
        launch()
        activity.findViewById<EditText>(R.id.Comment).setText("Lada 2107")
        Phone.drive(activity, Phone.plugIn("neo8"))
        val graphs = File(Phone.shepherdDir(), "img").listFiles()!!
        // The single graph saved for the run has the run's 8.6 s time in brackets at the end of
        // its name.
        assertTrue(graphs.single().name.endsWith("(8.6).png"))
        // Opens the store with the activity's own logger and closes it before asserting, so no
        // database stays open if an assertion fails.
        val db = AccelerationStore(activity, activity.mLog)
        val records = db.queryRecordsSince("2000-01-01 00:00:00")
        db.closeDatabase()
        assertEquals("Lada 2107", records.single()[3])
        // Each slot is four characters wide, so slot 518 spans characters 2072 to 2075 of the
        // second field.
        assertEquals("1650", records.single()[1].substring(4 * 518, 4 * 519)) // 402 m time, 16.50 s
    }

    @Test
    fun storageMountedOnlyAfterLaunchStillRecordsTheDrive() {
        Phone.prepare()
        // Storage is unmounted between prepare and setup, so the activity starts without it.
        // Remounting after launch checks that the drive is still timed and its track still
        // written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED)
        controller = Robolectric.buildActivity(Activity0::class.java).setup()
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val times = Phone.watchTimes(activity)
        Phone.drive(activity, Phone.plugIn("neo8"))
        assertEquals(listOf("4.0s", "8.6s", "16.5s"), times)
        assertEquals(javaClass.getResource("/drive.nmea")!!.readText(), trackFile().readText())
        finish()
        assertEquals("Finished", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun noNeo8FallsBackTo10Hz() {
        launch(mapOf("neo8_18" to "true"))
        // The preference alone turns 18 Hz on before any receiver is attached.
        assertTrue(activity.isNeo18Enabled)
        Phone.drive(activity, Phone.plugIn("pl2303"))
        // A pl2303 receiver turns 18 Hz off during the drive, and the log records the fall-back.
        assertFalse(activity.isNeo18Enabled)
        assertTrue(log().contains("Only 10 hz"))
    }

    @Test
    fun finishingStopsTrackingEndsTheLogAndScansTheFiles() {
        launch()
        val receiver = Phone.plugIn("pl2303")
        Phone.drive(activity, receiver)
        finish()
        // After destroy, the tracking thread must have ended, the log must close with its last
        // line, and the track file must have been passed to the media scanner.
        assertFalse(activity.hThread.isAlive)
        assertTrue(log().endsWith("Закругляемся!"))
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(trackFile().absolutePath))
        assertEquals("Finished", ShadowToast.getTextOfLatestToast())
    }
}
