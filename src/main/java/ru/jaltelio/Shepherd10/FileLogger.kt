/*
 * Appends timestamped lines to log.txt in the public Documents/Shepherd folder, and also creates
 * an img subfolder there. The constructor opens the file in append mode and writes a start marker.
 * writeLine adds entries and flushLog pushes buffered bytes. finishLog writes an end marker,
 * closes the stream and asks the media scanner to index the folder and its files. finishLog must
 * come last, because afterwards writeLine and flushLog reach a closed stream, which throws
 * IOException.
 */
package ru.jaltelio.Shepherd10

import android.content.Context
import android.media.MediaScannerConnection
import android.os.Environment
import android.widget.Toast
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

class FileLogger : android.support.v7.app.AppCompatActivity {

    private val context: Context
    // stays null when storage is not mounted or the log file can't be opened: nothing is logged then
    var logStream: FileOutputStream? = null
    /**
     * Initialized only when storage is mounted, which is why finishLog checks isInitialized before
     * listing it.
     */
    lateinit var logDir: File
    lateinit var imageDir: File


    constructor(cxt: Context) {
        this.context = cxt

        if (isExternalStorageMounted()) {

            val storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).absolutePath
            logDir = File(storageDir,"Shepherd")
            if (!logDir.exists()) {
                if (!logDir.mkdirs())
                    Toast.makeText(context, "Error: Can`t create folder on SD " + logDir.absolutePath, Toast.LENGTH_LONG).show()
                logDir.setReadable(true, false)
            }

            imageDir = File(logDir,"img")
            if (!imageDir.exists()) {
                if (!imageDir.mkdirs())
                    Toast.makeText(context, "Error: Can`t create folder on SD " + imageDir.absolutePath, Toast.LENGTH_LONG).show()
                imageDir.setReadable(true, false)
            }

            try {
                val file = File(logDir, "log.txt")
                file.createNewFile()
                file.setReadable(true, false)
                // The true argument opens in append mode, so entries from earlier sessions stay in
                // the file.
                logStream = FileOutputStream(file, true)
                logStream?.write("\r\nСтартуем!".toByteArray())
            } catch (e: Exception){
                e.printStackTrace()
                Toast.makeText(context, "Exception: Log file failed " + e.message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun writeLine (m:String){
        // Each entry starts with CRLF and then the date and time, and the message follows on the
        // same line. Write errors are not caught here and reach the caller.
        logStream?.write((SimpleDateFormat("\r\nyyyy.MM.dd HH:mm:ss ").format(Date())+m).toByteArray())
    }

    @Throws(IOException::class)
    fun finishLog(){
        logStream?.write("\r\nЗакругляемся!".toByteArray())
        logStream?.close()
        if (!::logDir.isInitialized) return
        // после логов нужно обновить информацию о папке чтобы она была видна на пк
        var files = logDir.listFiles()
        // The folder itself is scanned along with each file in it; if listFiles returns null, only
        // the folder is scanned.
        val fileList = mutableListOf(logDir.absolutePath)
        if (files != null) {
            for (file in files){
                fileList.add(file.absolutePath)
            }
        }
        MediaScannerConnection.scanFile(context,
                fileList.toTypedArray(),null, null )
    }
    fun flushLog() { logStream?.flush() }

}
