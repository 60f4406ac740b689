/*
 * Runs a GPS acceleration timer screen. The start button launches a TrackActivity on a background
 * thread, and the NMEA sentences it broadcasts reach the NEW_DATA receiver. That receiver parses
 * RMC and GGA lines, updates the time, speed, satellite, HDOP and altitude views, and drives a
 * state machine that measures a run from standstill and hands finished runs to saveGraph. Other
 * receivers share stored records since a checkpoint, show an advert image while the car stands,
 * and drop the faster-mode flag. All per-run fields are shared by these main-thread receivers, and
 * onDestroy interrupts each worker thread before stopping the tracker and closing the log.
 */
package ru.jaltelio.Shepherd10

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import ru.jaltelio.Shepherd20.R
import java.util.Locale

class Activity0 : AppCompatActivity() {

    //shared preferences
    lateinit var pref: SharedPreferences

    //flags and variables
    var isSpeedPrecision: Boolean = false
        private set
    /**
     * isShareEnabled gates checkpoint sharing on start and the periodic advert fetch. Like the
     * other private-set flags, it is read from preferences once in onCreate, so changed settings
     * only apply when the activity is created again.
     */
    var isShareEnabled:   Boolean = false
        private set
    var isZoomEnabled:    Boolean = false
        private set
    /**
     * Unlike its neighbours this flag can be written from outside and is cleared by the NO_NEO8
     * receiver. When true, RMC seconds are parsed and shown with two decimals and milestone skip
     * counts become skip*2-3.
     */
    var isNeo18Enabled:   Boolean = false
    var isNeo8GnEnabled:  Boolean = false
        private set
    /**
     * True while an advert fetch is in flight or its image is shown; it blocks a second fetch and
     * tells the moving branch to hide the image.
     */
    var isSharing: Boolean = false
    /**
     * Hours added to the UTC RMC hour for display only, wrapped with mod 24; it falls back to 0
     * when the stored text is not an integer.
     */
    var timeShift: Int = 0
        private set
    /**
     * Set once the tracker thread starts, so onDestroy only stops a tracker that exists.
     */
    var tracking: Boolean = false
    /**
     * Altitudes taken from GGA during a run; baseAltitude is the first one seen, and
     * currentAltitude minus baseAltitude is saved as the run's climb.
     */
    var currentAltitude = 0F
    var baseAltitude = 0F

    /**
     * Running sums and counts of satellites and HDOP over the GGA sentences of state 2, divided at
     * save time with a guard against a zero count.
     */
    var satSum = 0F
    var satCount = 0F
    var hdopSum = 0F
    var hdopCount = 0F
    /**
     * True once the standstill reset has run, so further slow fixes neither reset nor save again;
     * cleared when motion starts a run.
     */
    var stopped = false
    /**
     * Highest speed of the current run in km/h; it decides whether a run is saved and, together
     * with the 100 and 402 markers, when it ends.
     */
    var maxSpeed = 0F
    var isReached60 = false
    var isReached100 = false
    var isReached402 = false
    /**
     * marker60Value and marker100Value hold distances in meters from the standstill point at the
     * first 60 and 100 km/h fixes. marker402Time and marker402Speed hold elapsed seconds and km/h
     * at the 402 meter fix.
     */
    var marker60Value = 0F
    var marker100Value = 0F
    var marker402Time = 0F
    var marker402Speed = 0F
    /**
     * Position of the last standstill fix, the origin of every distance measured during a run.
     */
    var latitude = ""
    var longitude = ""
    /**
     * Number of upcoming live speed updates to suppress so a milestone time stays on screen; it is
     * decremented once per RMC fix.
     */
    var skipCount = 0

    /**
     * 0 before any valid fix, 1 standing, 2 measuring a run, 3 run ended or abandoned until speed
     * falls to standstill again.
     */
    var state = 0
    var comment = ""
    var adLink = "http://ads.example/shepherd.htm"
    /**
     * Seconds since lastPositionTime, the RMC time of the last standstill fix; during a run this
     * is the run's elapsed time.
     */
    var elapsed = 0F
    var lastPositionTime = 0F
    /**
     * GPS time of the last advert fetch, seeded by the first fix, so the first refresh comes at
     * least 900 seconds later.
     */
    var lastAdTime = 0F

    //only broadcasts from this app (its signature permission) reach the receivers below
    private val ownBroadcasts = "ru.jaltelio.Shepherd20.permission.BROADCAST"

    //speed samples, twenty per second
    lateinit var speedata: FloatArray

    //for log
    lateinit var mLog: FileLogger

    /**
     * Nickname read once in onCreate and passed to saveGraph; the checkpoint receiver reads it
     * from preferences again instead.
     */
    lateinit var nick_pref: String
    lateinit var cxt: Context
    /**
     * Records from the last checkpoint query, handed to the sharing thread.
     */
    lateinit var recs: Array<Array<String>>
    lateinit var tracker: TrackActivity

    //threads
    lateinit var hThread: Thread
    /**
     * These threads are assigned only on demand, so code that touches them before assignment
     * relies on its surrounding catch to absorb UninitializedPropertyAccessException.
     */
    lateinit var hThreadShare: Thread
    lateinit var hThreadShare2: Thread
    lateinit var hAdThread: Thread

    //preferences menu in actionbar
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_activity0, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The settings item is consumed with no action; settings are opened through the MySettings
        // button.
        return if (id == R.id.action_settings) {
            true
        } else super.onOptionsItemSelected(item)

    }

    /**
     * Body of hThread, started by the start button.
     */
    fun startTracking() {
        tracker.startTracking()
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity0_layout)

        //preferences
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false)
        // setDefaultValues writes the XML defaults only the first time, so the reads below see
        // those defaults rather than only the inline fallbacks.
        pref = PreferenceManager.getDefaultSharedPreferences(this)
        isSpeedPrecision = pref.getBoolean("speed_prec", false)
        isShareEnabled = pref.getBoolean("share", false)
        isNeo18Enabled = pref.getBoolean("neo8_18", false)
        isNeo8GnEnabled = pref.getBoolean("neo8_gn", false)
        isZoomEnabled = pref.getBoolean("zoom", true)
        nick_pref = pref.getString("nickname", "")

        try {
            // A non-integer string such as "3.5" throws here, and the shift becomes 0.
            timeShift = Integer.parseInt(pref.getString("timeshift", "3"))
        } catch (e: Exception) {
            timeShift = 0
        }

        if (pref.getBoolean("hide_buy", false)) {
            findViewById<Button>(R.id.MyTesto).visibility = Button.INVISIBLE
        }

        //storage permissions
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Both requests use the same request code, and onCreate carries on without waiting for
            // the answer.
            ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
            23456)
        }

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            23456)
        }

        //controls init
        val buttonsettings = findViewById<Button>(R.id.MySettings)
        buttonsettings.setOnClickListener {
            startActivity(Intent(this@Activity0, PrefActivity::class.java))
        }
        val advert = findViewById<ImageView>(R.id.Reklama)
        // Opens whatever link the advert receiver last stored in adLink.
        advert.setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(adLink))) }
        val commentfield = findViewById<EditText>(R.id.Comment)
        // Done on the keyboard only hides it; the comment text is read later, when the start
        // button is pressed.
        commentfield.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val imm = cxt.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.Comment).windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                return@setOnEditorActionListener true
            }
            false
        }

        //start button
        val startButton = findViewById<Button>(R.id.MyButton)
        startButton.setOnClickListener {

            // mLog and cxt are assigned further down in onCreate, but click handlers run only
            // after onCreate returns, so both are set by then.
            mLog.writeLine("Connecting ...")
            if (isShareEnabled) {
                // Each press starts a new checkpoint-sharing thread, while the advert fetch starts
                // only when none is already in flight.
                hThreadShare = Thread(Runnable { shareCheckpoint(mLog, cxt) })
                hThreadShare.start()
                if (isShareEnabled && !isSharing) {
                    isSharing = true
                    hAdThread = Thread(Runnable { fetchAdvert(mLog, cxt) })
                    hAdThread.start()
                }
            }

            //maximum track record time is 25 seconds, 20 hz = 500 elements
            //we need more in case of timing errors etc
            speedata = FloatArray(512)

            //start tracking
            tracker = TrackActivity(this, mLog, isNeo18Enabled, isNeo8GnEnabled)
            // The tracker receives the Neo flags by value at construction, so a later change to
            // isNeo18Enabled does not reach it.
            hThread = Thread(Runnable {
                startTracking()
            })
            hThread.start()
            tracking = true

            //hide controls
            findViewById<Button>(R.id.MyButton).setVisibility(Button.INVISIBLE)
            findViewById<Button>(R.id.MySettings).setVisibility(Button.INVISIBLE)
            findViewById<EditText>(R.id.Comment).setVisibility(EditText.INVISIBLE)
            findViewById<Button>(R.id.MyTesto).setVisibility(Button.INVISIBLE)

            //getting comment
            comment = findViewById<EditText>(R.id.Comment).text.toString()
        }

        cxt = applicationContext
        Toast.makeText(cxt, "Started", Toast.LENGTH_SHORT).show()
        mLog = FileLogger(cxt)

        //buy button opens the server page
        val buyButton = findViewById<Button>(R.id.MyTesto)
        buyButton.setOnClickListener {
            mLog.writeLine("Buy")
            // The buy link is the server URL with an md5 hash of the device ANDROID_ID as the buy
            // parameter.
            val server = buildServerUrl()
            val androidId = Settings.Secure.getString(cxt.contentResolver, Settings.Secure.ANDROID_ID)

            val buyUrl = Uri.parse(server + "?buy=" + md5(androidId))
            startActivity(Intent(Intent.ACTION_VIEW, buyUrl))
        }

        //creating database receiver
        val checkpointFilter = IntentFilter("ru.jaltelio.Shepherd10.action.ShareCheckpoint")
        // The checkpoint extra selects which stored records are queried. The database is closed
        // before a new thread shares the records under the nickname from preferences, and any
        // failure, including a missing extra, is only logged.
        registerReceiver(object : BroadcastReceiver() {
            //shares records since the received checkpoint
            override fun onReceive(context: Context, intent: Intent) {
                val checkpoint = intent.getStringExtra("Checkpoint")
                try {
                    val db = AccelerationStore(cxt, mLog)
                    recs = db.queryRecordsSince(checkpoint)
                    db.closeDatabase()
                    hThreadShare2 = Thread(Runnable { shareRecords(mLog, cxt, recs, pref.getString("nickname", "")) })
                    hThreadShare2.start()
                } catch (e: Exception) {
                    mLog.writeLine("DB sharing exception " + e.message)
                }

            }
        }, checkpointFilter, ownBroadcasts, null)

        //shows a value in the speed field and sets how many updates to skip
        val speedDisplay = fun(color: Int, bgcolor: Int, skip: Int, value: Float, measure: String, precision: String) {

            val mySpeed = findViewById<TextView>(R.id.MySpeed)
            mySpeed.setTextColor(color)
            mySpeed.setBackgroundColor(bgcolor)
            // precision is spliced into the pattern, so "1" gives "%.1f" and 7.25 shows as "7.3";
            // Locale.US keeps the decimal point a dot.
            val s = String.format(Locale.US, "%." + precision + "f", value)

            mySpeed.setText(s + measure)
                // With isNeo18Enabled, 11 becomes 19 and 16 becomes 29. A skip of 0 becomes -3,
                // which the skipCount > 0 test treats like 0.
                skipCount = if (isNeo18Enabled) skip*2 - 3 else skip
            return

        }

        //receiver for ad link and image
        val filterAd = IntentFilter("ru.jaltelio.Shepherd10.action.advert")
        registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val url = intent.getStringExtra("url")
                // An empty url ends the advert: the speed view returns to its large size, and
                // isSharing clears so a later fetch may start.
                if (url == "") {
                    findViewById<TextView>(R.id.MySpeed).setTextSize(160f)
                    findViewById<TextView>(R.id.MySpeed).setText("0")
                    findViewById<ImageView>(R.id.Reklama).setVisibility(ImageView.INVISIBLE)
                    isSharing = false
                } else {
                    adLink = url
                    // A new link is always stored, but the image is shown only while not measuring
                    // (state 0 or 1).
                    if (state == 0 || state == 1) {
                        findViewById<TextView>(R.id.MySpeed).setTextSize(40f)
                        findViewById<TextView>(R.id.MySpeed).setText("advertising")
                        try {
                            val byteArr = intent.getByteArrayExtra("png")
                            val bmp: Bitmap = BitmapFactory.decodeByteArray(byteArr, 0, byteArr.size)
                            findViewById<ImageView>(R.id.Reklama).setImageBitmap(bmp)
                            findViewById<ImageView>(R.id.Reklama).setVisibility(ImageView.VISIBLE)
                        } catch (e: Exception) {
                            mLog.writeLine("Ad error: " + e.message)
                        }

                    }
                }
            }
        }, filterAd, ownBroadcasts, null)

        //creating new data receiver
        val dataFilter = IntentFilter("ru.jaltelio.Shepherd10.action.NEW_DATA")
        val broadCastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                try {
                    val message = intent.getStringExtra("data") //recieving nmea message
                    val parts = message.split(',')
                    // Characters 3 to 5 are the sentence type after the '$' and two-letter talker,
                    // so "$GNRMC,..." gives "RMC".
                    var msg = message.substring(3, 6)

                    //rmc message processing
                    if (msg == "RMC" && parts[2] == "A" && parts.size >= 13) {
                        // parts[1] is UTC hhmmss.ss and field 2 "A" marks a valid fix. A sentence
                        // too short for the indexes used throws and ends in the catch below.
                        val rmctime = parts[1]
                        //calculate total seconds
                        val seconds = rmctime.substring(0, 2).toFloat() * 60 * 60 + rmctime.substring(2, 4).toFloat() * 60 + rmctime.substring(4, if (isNeo18Enabled) 9 else 8).toFloat()
                        // For "123045.25", the default slice gives 12*3600 + 30*60 + 45.2 =
                        // 45045.2, and the 4..9 slice keeps 45.25. Subtracting the last standstill
                        // time gives seconds into the run.
                        elapsed = seconds - lastPositionTime

                        // During a run the time view shows elapsed seconds, large on black.
                        // Otherwise it shows clock time with the shifted hour: hour 22 with
                        // timeShift 3 shows 1.
                        if (state == 2) {
                            //monitored time displayed in blitz mode
                            findViewById<TextView>(R.id.MyTime).setText(String.format(Locale.US, if (isNeo18Enabled) "%.2f" else "%.1f", elapsed))
                            findViewById<TextView>(R.id.MyTime).setTextColor(Color.YELLOW)
                            findViewById<TextView>(R.id.MyTime).setBackgroundColor(Color.BLACK)
                            findViewById<TextView>(R.id.MyTime).setTextSize(110f)

                        } else {
                            //normal measurement mode, time not zeroed
                            findViewById<TextView>(R.id.MyTime).setText(
                                    (rmctime.substring(0, 2).toInt() + timeShift).mod(24).toString(
                                    ) + ":" + rmctime.substring(2, 4) + ":" + rmctime.substring(4, if (isNeo18Enabled) 9 else 8))
                            findViewById<TextView>(R.id.MyTime).setTextColor(Color.BLACK)
                            findViewById<TextView>(R.id.MyTime).setBackgroundColor(Color.WHITE)
                            findViewById<TextView>(R.id.MyTime).setTextSize(55f)
                        }

                        //may need ad update
                        if (lastAdTime == 0F) lastAdTime = seconds

                        //current speed (in knots)
                        if (parts[7] == "") {
                            // An empty speed field shows n/a and skips all run logic for this fix.
                            findViewById<TextView>(R.id.MySpeed).setText("n/a")
                        } else {
                            // RMC speed is in knots, and multiplying by 1.852 gives km/h, so 54
                            // knots is 100.008 km/h.
                            val speed = java.lang.Float.valueOf(parts[7]) * 1.852f
                            // Live speed is drawn only when no milestone is being held on screen;
                            // drawing it with skip 0 also resets skipCount.
                            if (skipCount > 0) skipCount-- else {
                                speedDisplay(Color.BLACK, Color.WHITE, 0, speed, "", if (isSpeedPrecision) "1" else "0")
                            }

                            // At or below 1 km/h the car counts as standing. The first slow fix
                            // after motion saves a run still in state 2 whose maximum reached 30
                            // km/h, then clears every per-run value; later slow fixes only refresh
                            // the standstill point.
                            if (speed <= 1) {
                                //rolling back to initial state
                                if (!stopped) {
                                    //try to save track record if deep enough
                                    if (state == 2 && maxSpeed >= 30) {
                                        // The scale argument is 1 only when both neo-8 mode and
                                        // zoom are off, otherwise 2. The averages divide by 1 when
                                        // no GGA arrived, so an empty run saves 0.
                                        saveGraph(cxt, mLog,
                                                if (!isNeo18Enabled && !isZoomEnabled) 1F else 2F, speedata, satSum / (if (satCount == 0F) 1F else satCount), hdopSum / (if (hdopCount == 0F) 1F else hdopCount), currentAltitude - baseAltitude, comment, marker60Value, marker100Value, marker402Time, marker402Speed, elapsed, nick_pref, isNeo18Enabled)
                                    }
                                    //need to zero all counters
                                    baseAltitude = 0F
                                    // Altitudes are zeroed so that the next run's first GGA
                                    // becomes its base.
                                    currentAltitude = baseAltitude
                                    satSum = 0F
                                    satCount = 0F
                                    hdopSum = 0F
                                    hdopCount = 0F
                                    maxSpeed = 0F
                                    speedata.fill(0F)
                                    //readiness for measurement again
                                    skipCount = 0
                                    isReached60 = false
                                    isReached100 = false
                                    isReached402 = false
                                    marker60Value = 0F
                                    marker100Value = 0F
                                    marker402Time = 0F
                                    marker402Speed = 0F
                                    stopped = true

                                    //timer for ad update
                                    try {
                                        if (isShareEnabled) {
                                            // Adverts refresh at most every 900 seconds of GPS
                                            // time, and this is checked only on the transition to
                                            // standstill.
                                            if (!isSharing) if (seconds - lastAdTime >= 900F) {
                                                isSharing = true
                                                hAdThread = Thread(Runnable { fetchAdvert(mLog, cxt) })
                                                hAdThread.start()
                                                lastAdTime = seconds
                                            }
                                        }
                                    } catch (e: Exception) {
                                    }

                                }
                                //store last position and time
                                state = 1
                                // Each standstill fix moves the origin and the time base forward,
                                // so a run's distance and elapsed time count from the last fix
                                // before moving.
                                latitude = parts[3]
                                longitude = parts[5]
                                lastPositionTime = seconds
                            } else {
                                //speed >1 , moving, car
                                //shut down ad image if it was
                                try {
                                    // Moving hides any advert and interrupts an unfinished record
                                    // share; the catch covers hThreadShare2 never having been
                                    // assigned.
                                    if (isSharing) {
                                        findViewById<ImageView>(R.id.Reklama).setVisibility(ImageView.INVISIBLE)
                                        findViewById<TextView>(R.id.MySpeed).setTextSize(160f)
                                        isSharing = false
                                        //maybe sharing still going
                                        if (hThreadShare2.isAlive) hThreadShare2.interrupt()
                                    }
                                } catch (e: Exception) {
                                }

                                // State 3 ignores motion until the next standstill, so each run is
                                // measured once. A run ends at 25 s, or when 100 km/h and 402 m
                                // are both reached and speed falls below its maximum; it is saved
                                // only if the maximum passed 60 km/h. A run still under 20 km/h
                                // between 3 and 4 s is dropped as a turn, without saving.
                                if (state != 3) {
                                    state = 2
                                    stopped = false
                                    // store every twentieth part of second
                                    val sampleIndex = Math.floor((elapsed * 20).toDouble()).toInt()
                                    // Samples land at elapsed*20, so 3.27 s goes to index 65;
                                    // fixes outside 0..509 are dropped, which keeps writes inside
                                    // the 512-slot array.
                                    if (sampleIndex in 0..509) speedata[sampleIndex] = speed
                                    // check if finish tracking is required
                                    if (speed > maxSpeed) maxSpeed = speed

                                    //conditions for finishing
                                    if (elapsed >= 25F || (isReached100 && isReached402 && speed < maxSpeed)) {
                                        //stop analyzing
                                        state = 3
                                        //save file
                                        if (maxSpeed > 60) {
                                            // Same arguments as the standstill save, with elapsed
                                            // as the run length.
                                            saveGraph(cxt, mLog,
                                                    if (!isNeo18Enabled && !isZoomEnabled) 1F else 2F, speedata, satSum / (if (satCount == 0F) 1F else satCount), hdopSum / (if (hdopCount == 0F) 1F else hdopCount), currentAltitude - baseAltitude, comment, marker60Value, marker100Value, marker402Time, marker402Speed, elapsed, nick_pref, isNeo18Enabled)
                                        }
                                    }

                                    //checking milestones
                                    if (speed >= 60) {
                                        // Each milestone flashes the elapsed time and holds it
                                        // through skipCount. The stored value is the straight
                                        // distance from the standstill point, using the mean of
                                        // current and base altitude.
                                        if (!isReached60) {
                                            speedDisplay(Color.BLACK, Color.GREEN, 11, elapsed, "s", if (isNeo18Enabled) "2" else "1")
                                            isReached60 = true
                                            marker60Value = distanceMeters(latitude, longitude, parts[3], parts[5], (currentAltitude + baseAltitude) / 2)
                                        }
                                        if (speed >= 100) {
                                            if (!isReached100) {
                                                speedDisplay(Color.YELLOW, Color.BLUE, 16, elapsed, "s", if (isNeo18Enabled) "2" else "1")
                                                isReached100 = true
                                                marker100Value = distanceMeters(latitude, longitude, parts[3], parts[5], (currentAltitude + baseAltitude) / 2)
                                            }
                                            if (!isReached402) {
                                                // The 402 meter check runs only at 100 km/h or more,
                                                // so a run that never reaches 100 cannot end by the
                                                // 100-and-402 rule.
                                                if (distanceMeters(latitude, longitude, parts[3], parts[5], (currentAltitude + baseAltitude) / 2) >= 402) {
                                                    speedDisplay(Color.WHITE, Color.BLACK, 11, elapsed, "s", if (isNeo18Enabled) "2" else "1")
                                                    isReached402 = true
                                                    marker402Time = elapsed
                                                    marker402Speed = speed
                                                }
                                            }
                                        }
                                    }
                                    //if we dont have milestones and speed is decreasing from 20 - this is turn
                                    if (elapsed >= 3 && elapsed <= 4 && speed < 20) {
                                        //stop analyzing
                                        state = 3
                                    }
                                }

                            }
                        }
                    }

                    //gga message processing
                    msg = message.substring(3, 6)
                    // GGA is tested separately from RMC, and a sentence of any other type falls
                    // through both tests untouched.
                    if (msg == "GGA") {
                        // Exactly 15 comma fields are required; fields 7 to 10 are satellites,
                        // HDOP, altitude and its unit.
                        if (parts.size == 15) {
                            findViewById<TextView>(R.id.MySat).setText(parts[7])
                            findViewById<TextView>(R.id.MyHDOP).setText(parts[8])
                            findViewById<TextView>(R.id.MyAlt).setText(parts[9] + " " + parts[10])
                            // Fix quality and altitude are accumulated only in state 2, matching
                            // the window that saveGraph records.
                            if (state == 2) {
                                satSum += parts[7].toFloat() // sat
                                satCount++
                                hdopSum += parts[8].toFloat() // hdop
                                hdopCount++
                                currentAltitude = parts[9].toFloat()
                                // The first GGA altitude of a run becomes its base, because the
                                // standstill reset zeroes baseAltitude.
                                if (baseAltitude == 0F) baseAltitude = currentAltitude
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Malformed sentences, number parse failures and messages shorter than six
                    // characters all land here and are only logged.
                    mLog.writeLine("Wrong message " + e.message)
                }

            }
        }
        // This receiver is the only place where state changes; the advert receiver only reads it.
        registerReceiver(broadCastReceiver, dataFilter, ownBroadcasts, null)

        //receiver for missing neo-8
        val noNeo8Filter = IntentFilter("ru.jaltelio.Shepherd10.action.NO_NEO8")
        // Clearing the flag switches later sentences to one-decimal seconds and plain skip counts.
        registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                isNeo18Enabled=false
                mLog.writeLine("Only 10 hz. Buy neo-8 :)")
            }
        }, noNeo8Filter, ownBroadcasts, null)

    }

    override fun onDestroy() {
        val context = applicationContext
        // Each thread is stopped in its own try, so one never created does not keep the rest from
        // stopping; each worker gets an interrupt and up to one second to join.
        try {
            if (hAdThread.isAlive || isSharing) {hAdThread.interrupt()
                hAdThread.join(1000)}
        } catch (e: Exception) { }
        try {
            if (hThreadShare.isAlive) { hThreadShare.interrupt()
                hThreadShare.join(1000)}
        } catch (e: Exception) { }
        try {
            if (hThreadShare2.isAlive) { hThreadShare2.interrupt()
                hThreadShare2.join(1000)}
        } catch (e: Exception) { }
        try {
            // The tracker thread is interrupted and given a fixed second before stopTracking and
            // closing the log.
            if (tracking) {
                hThread.interrupt()
                Thread.sleep(1000)
                tracker.stopTracking()
                mLog.finishLog()
            }
            Toast.makeText(context, "Finished", Toast.LENGTH_SHORT).show()
            super.onDestroy()
        } catch (e: Exception) { }
    }

}
