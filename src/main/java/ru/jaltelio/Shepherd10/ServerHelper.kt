/*
 * Holds the app's standalone helpers: a distance estimate from degree-and-minute coordinate
 * strings, MD5 hex hashing, rendering and saving a speed-run chart, and HTTP exchanges with one
 * server. saveGraph draws the run into a PNG in public Documents and then stores the same figures
 * through AccelerationStore. The network functions all build the URL with buildServerUrl and send
 * the MD5 of the device's ANDROID_ID as a header. Their results go back to the app as broadcast
 * Intents, not return values. They are blocking and check the thread's interrupt flag, so they are
 * meant to run on a worker thread.
 */
@file:JvmName("ServerHelper")

package ru.jaltelio.Shepherd10

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Environment
import android.provider.Settings

import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date

import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt

// Return distance between two points by detailed latitudes & longitudes
// (degrees followed by minutes), in meters; R is added to the Earth radius in km
fun distanceMeters(
    lat0: String,
    lon0: String,
    lat1: String,
    lon1: String,
    R: Float
): Float {
    // Each coordinate string is degrees then minutes: latitude takes two degree digits and
    // longitude three, and the rest of the string is minutes divided by 60. For example, "5530.0"
    // becomes 55 + 30/60 = 55.5 degrees.
    var degLat0: Float
    var degLon0: Float
    var degLat1: Float
    var degLon1: Float
    var dLat: Double
    var dLon: Double
    var distance = 0.0
    try {
        degLat0 = lat0.substring(0, 2).toFloat()
        degLat0 += lat0.substring(2, lat0.length).toFloat() / 60f
        degLon0 = lon0.substring(0, 3).toFloat()
        degLon0 += lon0.substring(3, lon0.length).toFloat() / 60f
        degLat1 = lat1.substring(0, 2).toFloat()
        degLat1 += lat1.substring(2, lat1.length).toFloat() / 60f
        degLon1 = lon1.substring(0, 3).toFloat()
        degLon1 += lon1.substring(3, lon1.length).toFloat() / 60f
        // The latitude leg is the sine of the absolute angle difference times (6371 + R) km. A
        // 0.01 degree difference with R = 0 gives about 1.112 km.
        dLat = Math.abs(degLat0 - degLat1) * PI / 180.0f
        dLat = sin(dLat)
        dLat *= (6371.0f + R).toDouble()
        // The longitude leg uses PI/360, so it is the sine of half the angle difference. With R =
        // 0, a 0.01 degree difference gives about 0.556 km, and combined with the latitude example
        // above the result is about 1243 m.
        dLon = Math.abs(degLon0 - degLon1) * PI / 360.0f
        dLon = sin(dLon)
        dLon *= (6371.0f + R).toDouble()
        distance = sqrt(
            dLat * dLat + dLon * dLon
        )
    } catch (e: Exception) {
    }
    // If any string is too short or not numeric, the exception is swallowed and distance stays 0,
    // so the caller gets 0 m.
    return (distance * 1000.0).toFloat()
}

fun md5(s: String): String {
    try {
        val md5 = MessageDigest.getInstance("MD5")
        // Signum 1 keeps the number positive. toString(16) drops leading zeros, so the loop below
        // pads the result back to the full 32 hex digits.
        var hash = BigInteger(1, md5.digest(s.toByteArray(Charsets.UTF_8)))
            .toString(16)
        while (hash.length < 32) hash = "0$hash"
        return hash
    } catch (e: Exception) {
    }
    // Reached only if the digest cannot be computed; returns an empty string.
    return ""
}

fun saveGraph(
    cxt: Context,
    Log: FileLogger,
    res_c: Float,
    speeds: FloatArray,
    avgSat: Float,
    avgHDOP: Float,
    rise: Float,
    car: String,
    distance60: Float,
    distance100: Float,
    time402: Float,
    speed402: Float,
    elapsed: Float,
    nick: String,
    halfTime: Boolean
) {
    // The drawing is laid out in 256x128 logical units, and every coordinate is multiplied by
    // res_c to get pixels.
    val WW = 256
    val HH = 128
    val bmp = Bitmap.createBitmap((WW * res_c).toInt(), (HH * res_c).toInt(), Bitmap.Config.ARGB_8888)
    var f: Float
    var tstr = ""
    var sec100 = "%.2f"
    var t100 = 0f // time label value, also stored in the DB
    val sdf = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss")
    val theDate = sdf.format(Date())
    try {
        val canvas = Canvas(bmp)
        val p = Paint()
        p.textSize = 12f * res_c
        p.textScaleX = 1.0f
        p.isAntiAlias = true
        p.color = Color.BLUE
        canvas.drawText("Shepherd 2.0 / $nick", 0f, 12f * res_c, p)
        p.color = Color.GREEN
        p.textScaleX = 0.75f
        canvas.drawText(theDate, 0f, 24f * res_c, p)
        p.textScaleX = 1f
        p.color = Color.MAGENTA
        canvas.drawText("Avg sat/HDOP: " + String.format("%.1f", avgSat) + "/" + String.format(
            "%.1f",
            avgHDOP
        ),115f * res_c, 24f * res_c, p)
        p.textScaleX = 0.75f
        canvas.drawText("Rise: " + String.format("%.1f", rise), 200f * res_c, 12f * res_c, p)
        p.textScaleX = 1f
        p.color = Color.MAGENTA
        canvas.drawText(car, 157f * res_c, 123f * res_c, p)
        if (time402 > 10f) {
            p.textScaleX = 0.5f
            canvas.drawText("402m", 157f * res_c, 78f * res_c, p)
            canvas.drawText(String.format("%.2f", time402) + "s", 157f * res_c, 90f * res_c, p)
            canvas.drawText(
                String.format(
                    "%.2f",
                    speed402
                ) + "km\\h", 157f * res_c, 103f * res_c, p
            )
            p.textScaleX = 1f
        }
        // The grid has horizontal lines at y=25 and y=65 and vertical lines every 50 units. Since
        // y = 125 - speed, these horizontal lines mark 100 and 60 km/h.
        p.color = Color.DKGRAY
        canvas.drawLine(5f * res_c, 25f * res_c, 250f * res_c, 25f * res_c, p)
        canvas.drawLine(5f * res_c, 65f * res_c, 250f * res_c, 65f * res_c, p)
        canvas.drawLine(55f * res_c, 125f * res_c, 55f * res_c, 25f * res_c, p)
        canvas.drawLine(105f * res_c, 125f * res_c, 105f * res_c, 25f * res_c, p)
        canvas.drawLine(155f * res_c, 125f * res_c, 155f * res_c, 25f * res_c, p)
        canvas.drawLine(205f * res_c, 125f * res_c, 205f * res_c, 25f * res_c, p)
        p.color = Color.GRAY
        canvas.drawLine(5f * res_c, 125f * res_c, 250f * res_c, 125f * res_c, p)
        canvas.drawLine(5f * res_c, 125f * res_c, 5f * res_c, 25f * res_c, p)
        var lastX = 5f * res_c
        var nowX = lastX
        var lastF = 125f * res_c
        var draw100 = true
        var draw60 = true
        // Each sample moves x right by 0.5 units. Zero samples only advance x, and lastX/lastF
        // stay put, so the next non-zero sample draws a line bridging the gap. The loop stops at
        // the right edge or once x/10 units reaches elapsed.
        for (i in speeds.indices) {
            f = speeds[i]
            if (nowX >= (WW - 6) * res_c) break
            if ((nowX / (10f * res_c)) >= elapsed.toDouble()) break
            if (f == 0f) {
                nowX += 0.5f * res_c
                continue
            }
            var newF = (125f - f) * res_c
            if (newF < 1f) newF = 1f
            p.color = Color.RED
            canvas.drawLine(lastX, lastF, nowX, newF, p)
            val nextX = nowX + 0.5f * res_c
            // While 100 km/h has not been reached, t100 is recomputed from x at 0.1 s per unit.
            // For example, with halfTime true, res_c = 1 and nextX = 55: (55 - 5 - 0.5) * 0.1 =
            // 4.95 s. Without halfTime, 1 unit is subtracted and the label uses one decimal place.
            if (draw100) {
                if (halfTime) t100 = (nextX - 5f * res_c - 0.5f * res_c) / res_c * 0.1f
                else {
                    t100 = (nextX - 5f * res_c - 1.0f * res_c) / res_c * 0.1f
                    sec100 = "%.1f"
                }
            }
            // The 60 km/h box is drawn once, at the first sample of 60 km/h or more, and shows the
            // t100 value as of that sample together with distance60.
            if (f >= 60f) {
                if (draw60) {
                    p.color = Color.BLACK
                    canvas.drawRect(
                        nextX + 1f * res_c,
                        67f * res_c,
                        nextX + 25f * res_c,
                        93f * res_c,
                        p
                    )
                    p.color = Color.GREEN
                    p.textScaleX = 0.75f
                    canvas.drawText(String.format(sec100, t100), nextX + 1f * res_c, 78f * res_c, p)
                    p.textScaleX = 0.5f
                    canvas.drawText(
                        String.format(sec100, distance60) + "m",
                        nextX + 1f * res_c + 1f,
                        90f * res_c,
                        p
                    )
                    p.textScaleX = 1f
                    draw60 = false
                }
            }
            // The 100 km/h box is drawn once. It freezes t100 (draw100 becomes false) and sets
            // tstr, which later goes into the PNG file name.
            if (f >= 100f) {
                if (draw100) {
                    p.color = Color.BLUE
                    canvas.drawRect(
                        nextX + 1f * res_c,
                        27f * res_c,
                        nextX + 39f * res_c,
                        53f * res_c,
                        p
                    )
                    p.color = Color.YELLOW
                    p.textScaleX = 1.25f
                    tstr = String.format(sec100, t100)
                    canvas.drawText(tstr, nextX + 1f * res_c, 38f * res_c, p)
                    p.textScaleX = 0.5f
                    canvas.drawText(
                        String.format(sec100, distance100) + "m",
                        nextX + 1f * res_c + 1f,
                        50f * res_c,
                        p
                    )
                    p.textScaleX = 1f
                    draw100 = false
                }
            }
            lastX = nowX
            lastF = newF
            nowX = nextX
        }
        val dir: File = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
        val parent = File(dir.absolutePath, "Shepherd")
        val folder = File(parent, "img")
        // The name is the timestamp followed by the 100 km/h time in parentheses. If 100 km/h was
        // never reached, the parentheses are empty.
        val pngFile = File(folder, "$theDate($tstr).png")
        var stream: FileOutputStream? = null
        folder.mkdirs()
        pngFile.createNewFile()
        pngFile.setReadable(true, false)
        stream = FileOutputStream(pngFile, true)
        bmp.compress(Bitmap.CompressFormat.PNG, 100, stream)
        bmp.recycle()
        stream.close()
        Log.writeLine("Graph stored - $theDate")
    } catch (e: Exception) {
        e.printStackTrace()
        Log.writeLine("Graph storing exception " + e.message)
    }
    // The database insert runs in its own try, so the record is still stored when drawing or
    // writing the PNG fails. t100 is whatever was last computed, even when 100 km/h was never
    // reached.
    try {
        val gStore = AccelerationStore(cxt, Log)
        gStore.insertRecord(
            speeds, avgSat, avgHDOP, rise, t100, car, distance60, distance100, time402, speed402, elapsed, halfTime,
        )
        gStore.closeDatabase()
    } catch (e: Exception) {
        e.printStackTrace()
        Log.writeLine("DB storing exception " + e.message)
    }
}

fun shareCheckpoint(
    Log: FileLogger,
    cxt: Context
) {
    Log.writeLine("Sharing started ...")
    var theTime = ""
    var conn: HttpURLConnection
    try {
        val url = URL(buildServerUrl())
        conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 10000
        conn.doInput = true
        // The device's ANDROID_ID is sent only as its MD5 hex digest.
        var uid: String = Settings.Secure.getString(cxt.contentResolver, Settings.Secure.ANDROID_ID)
        uid = md5(uid)
        conn.setRequestProperty("Hash", uid)
        conn.connect()
        // Thread.interrupted() also clears the interrupt flag, so callers will not see it set
        // after this return.
        if (Thread.interrupted()) return
        val srv = conn.responseCode
        if (srv != HttpURLConnection.HTTP_OK) {
            Log.writeLine("No server " + srv.toString())
            return
        } else {
            val responseStream = conn.inputStream
            val responseStreamReader = InputStreamReader(responseStream, Charsets.UTF_8)
            val bufferedReader = BufferedReader(responseStreamReader)
            theTime = bufferedReader.readLine()
            // Any first response line that is not exactly 19 characters is rejected and nothing is
            // broadcast.
            if(theTime.length != 19) {
                Log.writeLine("Bad srv date $theTime")
                return
            } else {
                Log.writeLine("Last seen $theTime")
            }
        }
    } catch (ex: Exception) {
        Log.writeLine("Share error at handshake " + ex.message)
        return
    }
    // Only a successful handshake reaches this point. The server's line is sent to the app in the
    // "Checkpoint" extra.
    val checkpointIntent = Intent("ru.jaltelio.Shepherd10.action.ShareCheckpoint")
    checkpointIntent.putExtra("Checkpoint", theTime)
    cxt.sendBroadcast(checkpointIntent)
}

fun shareRecords(
    Log: FileLogger,
    cxt: Context,
    recs: Array<Array<String>>,
    nick: String
) {
    var conn: HttpURLConnection
    Log.writeLine("Sharing " + recs.size.toString() + " records")

    // One POST is sent per record, in order. The first non-200 status, reply other than "+", or
    // exception stops the remaining records, and records already sent stay sent.
    run exit@{
        recs.forEach {
            try {
                // This bare return leaves shareRecords itself because forEach is inline. It has
                // the same effect as return@exit, since nothing follows the run block.
                if (Thread.interrupted()) return
                val url = URL(buildServerUrl())
                conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.connectTimeout = 10000
                conn.doInput = true
                var uid: String = Settings.Secure.getString(cxt.contentResolver, Settings.Secure.ANDROID_ID)
                uid = md5(uid)
                conn.setRequestProperty("HASH", uid)
                conn.setRequestProperty("NICK2", URLEncoder.encode(nick, "UTF-8"))
                conn.doOutput = true
                val outp = conn.outputStream
                // The body is form-encoded from positions 0 to 3 of each record. Fields 0 and 3
                // are URL-encoded; fields 1 and 2 are inserted as they are.
                val data = ("kogda="
                        + URLEncoder.encode(it[0], "UTF-8") + "&chto=" + it[1] +
                        "&chain=" + it[2] + "&car=" + URLEncoder.encode(it[3], "UTF-8")
                        ).toByteArray(Charsets.UTF_8)
                // The body is written before connect(); getOutputStream already opens the
                // connection, so the later connect() call does nothing.
                outp.write(data)
                conn.connect()
                if (Thread.interrupted()) return@exit
                val srv = conn.responseCode
                if (srv != HttpURLConnection.HTTP_OK) {
                    Log.writeLine("No server at stage2 " + srv.toString())
                    return@exit
                } else {
                    val responseStream = conn.inputStream
                    val responseStreamReader = InputStreamReader(responseStream, Charsets.UTF_8)
                    val bufferedReader = BufferedReader(responseStreamReader)
                    val answer = bufferedReader.readLine()
                    if (answer != "+") {
                        Log.writeLine("Sharing error: $answer")
                        return@exit
                    }
                }
            } catch (ex: Exception) {
                Log.writeLine("Share error at rec " + it[0] + " " + ex.message)
                return@exit
            }
        }
    }
}

fun isExternalStorageMounted(): Boolean {
    val state = Environment.getExternalStorageState()
    return Environment.MEDIA_MOUNTED == state
}

/**
 * Keeps reading until neededLen bytes are in the buffer. It stops early on end of stream, a read
 * returning 0, more than 100 reads, or an exception. The array is always neededLen long, and any
 * unread tail stays zero-filled.
 */
fun readBytes(IS: InputStream, neededLen: Int): ByteArray {
    var offset = 0
    val buffer = ByteArray(neededLen)
    var readed = 0
    var readAttempt = 0
    while (true) {
        if (offset >= neededLen) break
        val needed = neededLen - offset
        try {
            readed = IS.read(buffer, offset, needed)
            if (readed < 0) break // end of stream
            offset += readed
            readAttempt++
            if (readAttempt > 100) break
            if (readed == 0) break
        } catch (ex: Exception) {
            break
        }
    }
    return buffer
}

fun buildServerUrl(): String {
    // Builds the server URL one character at a time and returns it. All network calls in this file
    // use it.
    var xlr8ed = ""
    xlr8ed += 'h'
    xlr8ed += 't'
    xlr8ed += 't'
    xlr8ed += 'p'
    xlr8ed += ':'
    xlr8ed += '/'
    xlr8ed += '/'
    xlr8ed += 'w'
    xlr8ed += 'w'
    xlr8ed += 'w'
    xlr8ed += '.'
    xlr8ed += 's'
    xlr8ed += 'e'
    xlr8ed += 'r'
    xlr8ed += 'v'
    xlr8ed += 'e'
    xlr8ed += 'r'
    xlr8ed += '.'
    xlr8ed += 'e'
    xlr8ed += 'x'
    xlr8ed += 'a'
    xlr8ed += 'm'
    xlr8ed += 'p'
    xlr8ed += 'l'
    xlr8ed += 'e'
    xlr8ed += '/'
    xlr8ed += 'a'
    xlr8ed += '.'
    xlr8ed += 'p'
    xlr8ed += 'h'
    xlr8ed += 'p'
    return xlr8ed
}

fun fetchAdvert(
    Log: FileLogger,
    cxt: Context
) {

    Log.writeLine("Rating request ...")
    var conn: HttpURLConnection
    try {
        val url = URL(buildServerUrl())
        conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 10000
        conn.doInput = true
        var uid: String = Settings.Secure.getString(cxt.contentResolver, Settings.Secure.ANDROID_ID)
        uid = md5(uid)
        conn.setRequestProperty("Hash", uid)
        // Besides the device hash, this request sends the MD5 of a fixed phrase as the DONATE
        // header.
        conn.setRequestProperty("DONATE", md5("Why no?"))
        conn.connect()
        if (Thread.interrupted()) return
        val srv = conn.responseCode
        if (srv != HttpURLConnection.HTTP_OK) {
            if (!Thread.interrupted()) Log.writeLine("No server " + srv.toString())
            return
        } else {
            val responseStream = conn.inputStream

            // Header: lengths of first url, first image, second url, second image
            val firstUrlLength = String(readBytes(responseStream,4)).toInt()
            val firstImageLength = String(readBytes(responseStream,6)).toInt()
            val secondUrlLength = String(readBytes(responseStream,4)).toInt()
            val secondImageLength = String(readBytes(responseStream,6)).toInt()

            // Negative lengths are rejected, and so is a combined size of 200000 bytes or more,
            // before any body bytes are allocated or read.
            if(firstUrlLength < 0 || firstImageLength < 0 || secondUrlLength < 0 || secondImageLength < 0 ||
                (firstUrlLength+secondUrlLength+firstImageLength+secondImageLength) >= 200000) {
                Log.writeLine("bAd")
                return
            }
            val firstUrl = String(readBytes(responseStream,firstUrlLength))
            val firstImage = readBytes(responseStream,firstImageLength)
            val secondUrl = String(readBytes(responseStream,secondUrlLength))
            val secondImage = readBytes(responseStream,secondImageLength)

            if(Thread.interrupted()) return

            // The first advert is optional and is shown only if its URL is non-empty. The app then
            // waits five periods of 1111 ms (about 5.6 s), checking for interruption after each.
            if(firstUrl != "") {
                val firstAdvert = Intent("ru.jaltelio.Shepherd10.action.advert")
                firstAdvert.putExtra("url", firstUrl)
                firstAdvert.putExtra("png", firstImage)
                cxt.sendBroadcast(firstAdvert)

                Thread.sleep(1111)
                if(Thread.currentThread().isInterrupted) return
                Thread.sleep(1111)
                if(Thread.currentThread().isInterrupted) return
                Thread.sleep(1111)
                if(Thread.currentThread().isInterrupted) return
                Thread.sleep(1111)
                if(Thread.currentThread().isInterrupted) return
                Thread.sleep(1111)
                if(Thread.currentThread().isInterrupted) return
            }

            // The second advert is always broadcast, even with an empty URL. It is held for seven
            // periods of 1111 ms (about 7.8 s), then a broadcast with an empty URL and an empty
            // byte array follows to hide the advert.
            val secondAdvert = Intent("ru.jaltelio.Shepherd10.action.advert")
            secondAdvert.putExtra("url", secondUrl)
            secondAdvert.putExtra("png", secondImage)
            cxt.sendBroadcast(secondAdvert)
            Thread.sleep(1111)
            if(Thread.interrupted()) return
            Thread.sleep(1111)
            if(Thread.interrupted()) return
            Thread.sleep(1111)
            if(Thread.interrupted()) return
            Thread.sleep(1111)
            if(Thread.interrupted()) return
            Thread.sleep(1111)
            if(Thread.interrupted()) return
            Thread.sleep(1111)
            if(Thread.interrupted()) return
            Thread.sleep(1111)
            if(Thread.interrupted()) return

            val hideAdvert = Intent("ru.jaltelio.Shepherd10.action.advert")
            hideAdvert.putExtra("url", "")
            hideAdvert.putExtra("png", "".toByteArray(Charsets.UTF_8))
            cxt.sendBroadcast(hideAdvert)
        }
    } catch (ex:Exception) {
        if (!Thread.interrupted()) Log.writeLine("Share error at rating request "+ex.message)
        return
    }
}
