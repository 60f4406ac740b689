/*
 * Checks that AccelerationStore chains each record to the one before it, starting from a hash of
 * the device id, and that queryRecordsSince returns only records after its bound. Two records are
 * written a second apart, read back, re-hashed step by step and compared with the stored chain
 * field.
 */
package ru.jaltelio.Shepherd10

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCloseGuard

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccelerationStoreTest {

    @Test
    fun eachRecordsChainCoversThePreviousOneSeededFromTheDeviceId() {
        Phone.prepare()
        val context = RuntimeEnvironment.getApplication()
        val store = AccelerationStore(context, FileLogger(context))
        val speeds = FloatArray(512) { it / 10f }
        store.insertRecord(speeds, 9f, 0.9f, 1f, 8.6f, "first", 40f, 130f, 16.5f, 130f, 18f, false)
        Thread.sleep(1000) // records are keyed by the second
        store.insertRecord(speeds, 9f, 0.9f, 1f, 8.6f, "second", 40f, 130f, 16.5f, 130f, 18f, false)
        val records = store.queryRecordsSince("2000-01-01 00:00:00")
        assertEquals(listOf("first", "second"), records.map { it[3] })

        // The seed hashes the ANDROID_ID that Phone.prepare stored. Each record's expected value
        // is md5 of md5 of the previous value plus fields 0 and 1, with the same suffix.
        var chain = md5(md5(Phone.ANDROID_ID) + "wtf?")
        for (record in records) {
            chain = md5(md5(chain + record[0] + record[1]) + "wtf?")
            assertEquals(chain, record[2])
        }
        // Passing the first record's key as the bound leaves only the second record, so the bound
        // is exclusive.
        assertEquals(listOf("second"), store.queryRecordsSince(records[0][0]).map { it[3] })
        store.closeDatabase()
        // Counts close-guard reports about cursors left open; zero means every cursor the store
        // opened was closed.
        assertEquals(0, ShadowCloseGuard.getErrors().count { it.message!!.contains("AbstractCursor.close") })
    }
}
