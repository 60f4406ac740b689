/*
 * Keeps acceleration runs in a SQLite file under the public Documents/Shepherd folder, one row per
 * run. The constructor opens or creates the database and its table. insertRecord packs a run into
 * a fixed-width digit string and links it to the newest row through a chained hash.
 * queryRecordsSince reads back rows newer than a timestamp, and closeDatabase ends use. Every
 * method catches its errors and writes them through the shared FileLogger rather than throwing; if
 * storage was not mounted, database stays uninitialized and each later call only logs.
 */
package ru.jaltelio.Shepherd10

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Environment
import android.provider.Settings
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

class AccelerationStore: android.support.v7.app.AppCompatActivity {

    private val context: Context
    /**
     * Set only when external storage is mounted; otherwise every method that touches it throws
     * inside its own try block and only logs.
     */
    lateinit var database: SQLiteDatabase
    lateinit var dbFile: File
    private var logger: FileLogger


    constructor(cxt: Context, mLog: FileLogger) {
        this.logger = mLog
        this.context = cxt
        try {
            if (isExternalStorageMounted()) {
                var dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).absolutePath
                val shepherdDir = File(dir,"Shepherd")

                if (!shepherdDir.exists()) {
                    if (!shepherdDir.mkdirs())
                        logger.writeLine ("Error: Can`t create folder on SD " + shepherdDir.absolutePath)
                    // setReadable(true, false) grants read access to all users, not only the
                    // owner.
                    shepherdDir.setReadable(true, false)
                }

                dbFile = File(shepherdDir, "db.sqlite")
                database = SQLiteDatabase.openOrCreateDatabase(dbFile.toString(), null, null)
                // kogda is the primary key at one-second resolution, so a second insert within the
                // same second is rejected by SQLite and only logged.
                database.execSQL("CREATE TABLE IF NOT EXISTS acceleration (kogda date NOT NULL PRIMARY KEY, chto text, chain text, car text); ")
            }

            else logger.writeLine ("Can`t write on disk")
        } catch (e: Exception) {
            e.printStackTrace()
            logger.writeLine ("Exception: DB init failed " + e.message)
        }
    }



    fun insertRecord (speeds: FloatArray, avgSat:Float, avgHDOP:Float, rise: Float,
                      time100: Float, car: String, distance60: Float, distance100: Float,
                      time402: Float, speed402: Float, elapsed: Float, halfTime: Boolean ) {
        var s = ""
        try {
            // This format sorts as text in time order, which ORDER BY kogda here and the kogda>
            // comparison in queryRecordsSince rely on.
            val kogda = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
            var chto = ""
            // Each value is scaled, truncated to Int and cut to its last four characters: 12.34
            // gives 123 and "0123", 1234.5 gives 12345 and "2345", -0.5 gives -5 and "00-5".
            // speeds needs at least 512 entries, or the exception skips the insert. The finished
            // string holds 522 fields, which is 2088 characters.
            for (i in 0..511) chto += ("0000"+(speeds[i]*10.0f).toInt()).takeLast(4)
            chto += ("0000"+(avgSat*10.0f).toInt()).takeLast(4)
            chto += ("0000"+(avgHDOP*10.0f).toInt()).takeLast(4)
            chto += ("0000"+(rise*10.0f).toInt()).takeLast(4)
            // Times are scaled by 100 rather than 10, so 4.56 becomes "0456".
            chto += ("0000"+(time100*100.0f).toInt()).takeLast(4)
            chto += ("0000"+(distance60*10.0f).toInt()).takeLast(4)
            chto += ("0000"+(distance100*10.0f).toInt()).takeLast(4)
            chto += ("0000"+(time402*100.0f).toInt()).takeLast(4)
            chto += ("0000"+(speed402*10.0f).toInt()).takeLast(4)
            chto += ("0000"+(elapsed*10.0f).toInt()).takeLast(4)
            chto += if (halfTime)"0001" else "0000"

            s = "SELECT chain FROM acceleration ORDER BY kogda DESC LIMIT 1;"
            val cursor = database.rawQuery(s, null)

            // each record's chain hash covers the previous record's chain, seeded from the device id
            val md5Chain: String = if (cursor.count == 0) {
                logger.writeLine ("Empty db")
                // The first row's seed comes from the device's ANDROID_ID, so chains on different
                // devices differ from the start.
                val md5id = md5(Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID))
                md5(md5id+"wtf?")
            } else {
                cursor.moveToFirst()
                val csr = cursor.getColumnIndex("chain")
                cursor.getString(csr)
            }
            cursor.close()

            // The stored chain is md5 of md5(previous chain + kogda + chto) plus the fixed suffix,
            // so changing any earlier row breaks every later link. Single quotes in car become
            // backticks so they cannot end the SQL string literal.
            s = "INSERT INTO acceleration (kogda,chto,chain,car) VALUES ('" +
                    kogda + "','" +
                    chto + "','" +
                    md5(md5(md5Chain+kogda+chto)+"wtf?") + "','" +
                    car.replace("'", "`") + "'); "
            database.execSQL(s)

        } catch (e: Exception) {
            e.printStackTrace()
            logger.writeLine("Exception: DB query '"+s+"' failed " + e.message)
        }
    }


    /**
     * Returns rows strictly after Checkpoint in ascending time order, each as [kogda, chto, chain,
     * car]. The array is empty when nothing matches or the query fails. Quotes in Checkpoint are
     * replaced in the same way as in car.
     */
    fun queryRecordsSince (Checkpoint: String):Array<Array<String>> {

        var s: String
        var acceleration = Array(0) { Array(4){""} }
        s = ""
        try {
            s = "SELECT kogda,chto,chain,car FROM acceleration WHERE kogda>'" +
                        Checkpoint.replace("'", "`") + "' ORDER BY kogda ASC;"
            val cursor = database.rawQuery(s, null)
            val count = cursor.count
            if (cursor.count==0) logger.writeLine("There are nothing to share")
            else {
                if (cursor.moveToFirst()) {
                    // Sized from cursor.count before the do-while fills it one row per step.
                    acceleration = Array(count){Array(4){""} }
                    val kogdaColIndex = cursor.getColumnIndex("kogda")
                    val chtoColIndex = cursor.getColumnIndex("chto")
                    val chainColIndex = cursor.getColumnIndex("chain")
                    val carColIndex = cursor.getColumnIndex("car")
                    var i = 0
                    do {
                        acceleration[i][0] = cursor.getString(kogdaColIndex)
                        acceleration[i][1] = cursor.getString(chtoColIndex)
                        acceleration[i][2] = cursor.getString(chainColIndex)
                        acceleration[i][3] = cursor.getString(carColIndex)
                        i++
                    } while (cursor.moveToNext())
                }
            }
            cursor.close()
        } catch (e: Exception) {
            logger.writeLine("Exception: DB query '"+s+"' failed " + e.message)
        }
        return acceleration
    }




    /**
     * Any failure, including a database that was never initialized, is logged instead of thrown.
     */
    fun closeDatabase() {
        try {
            database.close()
        } catch (e: Exception) {
            e.printStackTrace()
            logger.writeLine("Exception: DB close failed " + e.message)
        }
    }
}
