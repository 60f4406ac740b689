// The start: runs Shepherd's Activity0 under Robolectric (its host) as a phone would, with the GPS
// receiver stand-in from stubs/ plugged in. See README.md for the command and its options.
package ru.jaltelio.Shepherd10

import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import ru.jaltelio.Shepherd20.R
import stubs.GpsReceiver
import stubs.ShepherdServer
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

/** What a phone has and Robolectric lacks, and the steps a user takes: shared by the start and the tests. */
object Phone {
    const val ANDROID_ID = "3f2a9c41b7d05e68"

    /** Mounts external storage, sets the ANDROID_ID and stores the given preference values. */
    fun prepare(prefs: Map<String, String> = emptyMap()) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, ANDROID_ID)
        val edit = PreferenceManager.getDefaultSharedPreferences(app).edit()
        for ((key, value) in prefs) {
            // Only the exact texts "true" and "false" are stored as booleans. "TRUE" or "1" stay
            // strings.
            if (value == "true" || value == "false") edit.putBoolean(key, value.toBoolean()) else edit.putString(key, value)
        }
        // commit writes synchronously, so the values are in place before the activity is built.
        edit.commit()
    }

    /** Plugs the GPS receiver stand-in in, playing the given NMEA file (the drive in stubs/ by default). */
    fun plugIn(kind: String, nmea: InputStream = Phone::class.java.getResourceAsStream("/drive.nmea")!!,
               permission: Boolean = true): GpsReceiver =
        GpsReceiver.attach(RuntimeEnvironment.getApplication(), kind, nmea, permission)

    /** Presses Start and runs the main looper until the receiver is played out and each sentence handled. */
    fun drive(activity: Activity0, receiver: GpsReceiver) {
        activity.findViewById<TextView>(R.id.MyButton).performClick()
        // Waits at most two minutes. A receiver that never plays out ends the drive with whatever
        // was handled by then.
        val end = System.currentTimeMillis() + 120_000
        while (!receiver.playedOut() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // A last idle handles messages posted after the final sentence.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Collects each time (a text ending in "s") that the speed field shows from now on. */
    fun watchTimes(activity: Activity0): List<String> {
        val times = mutableListOf<String>()
        activity.findViewById<TextView>(R.id.MySpeed).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Every change of the field is seen, but only texts ending in "s" are kept. The list
            // fills live, so read it after drive.
            override fun afterTextChanged(s: Editable?) { if (s.toString().endsWith("s")) times.add(s.toString()) }
        })
        return times
    }

    /** Starts the server stand-in and points the JVM's HTTP proxy at it, so the app's requests reach it. */
    fun server(): ShepherdServer {
        val server = ShepherdServer()
        // Only plain HTTP requests honour these properties. They must be set before the activity
        // launches.
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.port().toString())
        return server
    }

    /** Leaves the activity, and, as Android does for a destroyed activity, unregisters the receivers it left. */
    fun finish(controller: ActivityController<Activity0>) {
        controller.pause().stop().destroy()
        val app = RuntimeEnvironment.getApplication()
        // Matching on the base context's identity leaves the receivers of any other activity
        // registered.
        for (wrapper in shadowOf(app).registeredReceivers.filter { it.context === controller.get().baseContext }) {
            app.unregisterReceiver(wrapper.broadcastReceiver)
        }
    }

    /** Runs the main looper until the checkpoint request, and the sharing of records it started, are done. */
    fun share(activity: Activity0) {
        // Each wait is capped at 20 s. The looper runs between the two joins, so work the first
        // thread posted to the main thread is handled before the second is awaited.
        activity.hThreadShare.join(20_000)
        shadowOf(Looper.getMainLooper()).idle()
        activity.hThreadShare2.join(20_000)
    }

    fun shepherdDir() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Shepherd")

    fun recordCount(): Long {
        val db = SQLiteDatabase.openDatabase(File(shepherdDir(), "db.sqlite").path, null, SQLiteDatabase.OPEN_READONLY)
        try {
            return android.database.DatabaseUtils.queryNumEntries(db, "acceleration")
        } finally {
            db.close()
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    @Test
    fun run() {
        val kind = System.getProperty("receiver", "neo8")
        // Example: -Dprefs=share=true,nickname=Bob gives {share=true, nickname=Bob}. Entries
        // without '=' are dropped, and "a=b=c" gives a to "b=c".
        val prefs = System.getProperty("prefs", "").split(',').filter { it.contains('=') }
            .associate { it.substringBefore('=') to it.substringAfter('=') }
        Phone.prepare(prefs)
        // The server is started only when share is exactly "true", and before the activity is
        // built.
        val server = if (prefs["share"] == "true") Phone.server() else null
        val nmea = System.getProperty("nmea")
        val receiver = if (nmea.isNullOrEmpty()) Phone.plugIn(kind) else Phone.plugIn(kind, FileInputStream(nmea))
        println("Receiver: $kind, preferences: $prefs")

        val controller = Robolectric.buildActivity(Activity0::class.java).setup()
        val activity = controller.get()
        println("Toast: " + ShadowToast.getTextOfLatestToast())
        // The watcher is attached before driving, so the first time is not missed.
        val times = Phone.watchTimes(activity)

        Phone.drive(activity, receiver)

        fun text(id: Int) = activity.findViewById<TextView>(id).text
        println("Times shown in the speed field (60 km/h, 100 km/h, 402 m): $times")
        println("Screen: speed ${text(R.id.MySpeed)} | time ${text(R.id.MyTime)} | sat ${text(R.id.MySat)}" +
                " | HDOP ${text(R.id.MyHDOP)} | alt ${text(R.id.MyAlt)}")

        // A relative path is resolved against the working directory. Its parent also receives the
        // graph copies and the advert screenshot.
        val shotFile = File(System.getProperty("screenshot", "target/shepherd-screen.png")).absoluteFile
        screenshot(activity, shotFile)

        Phone.finish(controller)
        println("Toast: " + ShadowToast.getTextOfLatestToast())

        val dir = Phone.shepherdDir()
        dir.walkTopDown().filter { it.isFile }.forEach { println("File: ${it.relativeTo(dir.parentFile)} (${it.length()} bytes)") }
        // Copies overwrite files of the same name. listFiles fails the run if the img directory is
        // missing.
        File(dir, "img").listFiles()!!.forEach { println("Graph copied to " + it.copyTo(File(shotFile.parentFile, it.name), true)) }
        println("Records in db.sqlite: ${Phone.recordCount()}")
        println("Received by the receiver: ${receiver.written().size} bytes by bulk OUT, ${receiver.controls().size} control requests")
        // The second launch runs only with sharing on, since it relies on the server.
        if (server != null) startAgain(kind, File(shotFile.parentFile, "shepherd-advert.png"))
        println("Log:" + File(dir, "log.txt").readText().replace("\r\n", "\n  "))
        server?.stop()
    }

    private fun screenshot(activity: Activity0, file: File) {
        val root = activity.window.decorView
        // The bitmap takes the decor view's laid-out size, so this needs setup to have run. A zero
        // width makes createBitmap throw.
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $file")
    }

    /** The user launches the app again and presses Start: the drive's record is shared and the advert shows, then hides. */
    private fun startAgain(kind: String, shotFile: File) {
        println("Launched again, Start pressed (receiver attached, no sentences yet)")
        // An empty stream keeps the receiver attached but sends no sentences, so the press starts
        // tracking with nothing to track.
        Phone.plugIn(kind, "".byteInputStream())
        val controller = Robolectric.buildActivity(Activity0::class.java).setup()
        val activity = controller.get()
        activity.findViewById<View>(R.id.MyButton).performClick()
        Phone.share(activity)
        val advert = activity.findViewById<ImageView>(R.id.Reklama)
        val speed = activity.findViewById<TextView>(R.id.MySpeed)
        var seen = "hidden"
        var tapped = false
        do {
            // Aliveness is read before the idle, so after the thread ends one more idle runs and
            // the final hide is still seen.
            val adThreadAlive = activity.hAdThread.isAlive
            shadowOf(Looper.getMainLooper()).idle()
            val now = if (advert.visibility == View.VISIBLE) "shown, link ${activity.adLink}" else "hidden"
            if (now != seen) {
                println("Advert $now; speed field: ${speed.text}")
                // Only the first change of visibility is captured and tapped.
                if (!tapped) {
                    screenshot(activity, shotFile)
                    advert.performClick()
                    println("A tap on the advert opens " + shadowOf(activity).nextStartedActivity?.data)
                    tapped = true
                }
                seen = now
            }
            Thread.sleep(20)
        } while (adThreadAlive)
        Phone.finish(controller)
    }
}
