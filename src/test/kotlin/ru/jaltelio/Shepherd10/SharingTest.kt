/*
 * Tests the sharing of stored records, the advert and the Buy button against ShepherdServer, which
 * Phone.server starts and the app reaches through the JVM's HTTP proxy properties. JUnit makes a
 * new instance for each test, so each test gets its own server. tearDown stops the advert thread
 * and then the server. Records are written straight into the store before launch, so that pressing
 * Start with share on has something to send. server.records is looked up by the md5 of the
 * ANDROID_ID.
 */
package ru.jaltelio.Shepherd10

import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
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
import stubs.ShepherdServer
import java.io.File

/** Sharing records, adverts and Buy, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SharingTest {
    private val server = Phone.server()
    private lateinit var activity: Activity0

    @After
    fun tearDown() {
        // runCatching keeps a failure in interrupting or joining the advert thread from skipping
        // server.stop below.
        if (::activity.isInitialized) runCatching { activity.hAdThread.interrupt(); activity.hAdThread.join() }
        server.stop()
    }

    private fun launch(prefs: Map<String, String>): ActivityController<Activity0> {
        Phone.prepare(prefs)
        val controller = Robolectric.buildActivity(Activity0::class.java).setup()
        activity = controller.get()
        return controller
    }

    private fun log() = File(Phone.shepherdDir(), "log.txt").readText()

    /** Two records, as two earlier drives would have saved them. */
    private fun storeTwoRecords() {
        // prepare mounts storage and stores the ANDROID_ID that seeds the records' chain, so it
        // must come before the store is opened.
        Phone.prepare()
        val app = RuntimeEnvironment.getApplication()
        val store = AccelerationStore(app, FileLogger(app))
        store.insertRecord(FloatArray(512) { 50f }, 9f, 0.9f, 0f, 8.6f, "Lada", 40f, 130f, 16.5f, 140f, 18f, false)
        Thread.sleep(1000) // records are keyed by the second
        store.insertRecord(FloatArray(512) { 60f }, 9f, 0.9f, 0f, 7.9f, "Volga", 40f, 120f, 15.5f, 150f, 17f, false)
        store.closeDatabase()
    }

    @Test
    fun recordsNewerThanTheCheckpointAreSharedWithTheNickname() {
        storeTwoRecords()
        launch(mapOf("share" to "true", "nickname" to "Bob"))
        activity.findViewById<View>(R.id.MyButton).performClick()
        Phone.share(activity)
        // Both records reach the server in the order they were inserted, each carrying the
        // nickname preference.
        val held = server.records(md5(Phone.ANDROID_ID))
        assertEquals(listOf("Lada", "Volga"), held.map { it.car })
        assertEquals(listOf("Bob", "Bob"), held.map { it.nick })

        // The advert thread from the first press is interrupted before Start is pressed again.
        activity.hAdThread.interrupt()
        activity.findViewById<View>(R.id.MyButton).performClick()
        Phone.share(activity)
        // A second press sends nothing new, because the checkpoint now lies after both records,
        // and the log says so.
        assertEquals(2, server.records(md5(Phone.ANDROID_ID)).size)
        assertTrue(log().contains("There are nothing to share"))
    }

    @Test
    fun aRefusedRecordStopsTheSharing() {
        storeTwoRecords()
        val db = SQLiteDatabase.openDatabase(File(Phone.shepherdDir(), "db.sqlite").path, null, 0)
        // Overwrites the chto column of the Lada record with 2088 zeros, so that the record no
        // longer matches its stored chain value.
        db.execSQL("UPDATE acceleration SET car = ?, chto = ? WHERE car = ?", arrayOf("Lada", "0".repeat(2088), "Lada"))
        db.close()
        launch(mapOf("share" to "true"))
        activity.findViewById<View>(R.id.MyButton).performClick()
        Phone.share(activity)
        assertEquals(0, server.records(md5(Phone.ANDROID_ID)).size)
        // Neither record is held and the error is logged exactly once, so the Volga record was not
        // sent after the Lada one was refused.
        assertEquals(1, Regex("Sharing error: chain broken").findAll(log()).count())
    }

    @Test
    fun advertIsShownOpensItsLinkAndHidesAgain() {
        launch(mapOf("share" to "true"))
        activity.findViewById<View>(R.id.MyButton).performClick()
        val advert = activity.findViewById<ImageView>(R.id.Reklama)
        // Idles the main looper until the advert becomes visible or its thread ends; checking
        // isAlive stops the loop from spinning if the advert is never shown.
        while (advert.visibility != View.VISIBLE && activity.hAdThread.isAlive) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals("advertising", activity.findViewById<TextView>(R.id.MySpeed).text.toString())
        // The width of the image decoded from the advert frame that the server sent.
        assertEquals(240, advert.drawable.intrinsicWidth)
        advert.performClick()
        assertEquals(Uri.parse("http://ads.example/first.htm"), shadowOf(activity).nextStartedActivity.data)

        // Once the advert thread has ended and the looper has run, the advert is hidden and the
        // speed field is back to 0.
        activity.hAdThread.join(20_000)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.INVISIBLE, advert.visibility)
        assertEquals("0", activity.findViewById<TextView>(R.id.MySpeed).text.toString())
    }

    @Test
    fun leavingWhileTheAdvertRunsDoesNotHoldTheScreen() {
        val controller = launch(mapOf("share" to "true"))
        activity.findViewById<View>(R.id.MyButton).performClick()
        // Waits for the sharing thread, so the advert thread is running when the activity is
        // destroyed. Destroy must then return in under 5 s instead of waiting for the advert to
        // end.
        activity.hThreadShare.join(20_000)
        val started = System.currentTimeMillis()
        controller.pause().stop().destroy()
        assertTrue(System.currentTimeMillis() - started < 5000)
    }

    @Test
    fun aBadAdvertFrameIsLogged() {
        // The frame's first field carries a minus sign, and the advert thread must log the frame
        // rather than show it.
        server.advertFrame = ("-001" + "000010" + "0000" + "000000").toByteArray()
        launch(mapOf("share" to "true"))
        activity.findViewById<View>(R.id.MyButton).performClick()
        activity.hAdThread.join(20_000)
        assertTrue(log().contains("bAd"))
    }

    @Test
    fun buyOpensTheServerPageWithTheHashedDeviceId() {
        launch(emptyMap())
        activity.findViewById<View>(R.id.MyTesto).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The page is the server URL with the md5 of the ANDROID_ID as the buy parameter, opened
        // with ACTION_VIEW.
        assertEquals(Uri.parse(buildServerUrl() + "?buy=" + md5(Phone.ANDROID_ID)), intent.data)
    }
}
