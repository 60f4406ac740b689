package ru.jaltelio.Shepherd10

import android.hardware.usb.UsbDevice

/**
 * Returns the driver according to found device
 * @param devices_hmap the device list
 *
 * @return the driver
 */
fun selectDriver(devices_hmap: HashMap<String, UsbDevice>, m2Log: FileLogger): UsbTransport {
    // The first device in map order that matches a known ID wins, so with several adapters
    // attached the choice depends on HashMap iteration order.
    for ((key, value) in devices_hmap) {
        val VId = value.vendorId
        val PId = value.productId
        val toast = "USB device: $key vId: $VId pId: $PId"
        m2Log.writeLine(toast)
        if (VId == 1027 && PId == 24597 || VId == 1027 && PId == 24577) { //FT232
            m2Log.writeLine("Using Ftdi driver")
            val driver = DefaultUsbTransport()
            driver.setDevice(value)
            return driver
        }
        // Any device with vendor 9025 uses cdc-acm whatever its product ID. The other two entries
        // need both IDs to match.
        if (VId == 9025 || VId == 5824 && PId == 1155 || VId == 5446 && PId == 424) {
            m2Log.writeLine("Using cdc-acm driver")
            val driver = CdcAcmDriver()
            driver.setDevice(value)
            driver.setPortName("cdc-acm")
            // The name set just above is overwritten for this one device.
            if (VId == 5446 && PId == 424) driver.setPortName("neo8")
            return driver
        }
        if (VId == 4292 && PId == 60000) {
            m2Log.writeLine("Using cp210x driver")
            val driver = SimpleUsbTransport()
            driver.setDevice(value)
            return driver
        }
        if (VId == 1659 && PId == 8963) {
            m2Log.writeLine("Using PL2303 driver")
            val driver = Pl2303Driver()
            driver.setPortName("pl2303")
            driver.setDevice(value)
            return driver
        }
        if (VId == 6790 && PId == 29987) { //ch340
            m2Log.writeLine("Using CH340 driver")
            val driver = BufferedUsbTransport()
            driver.setDevice(value)
            return driver
        }
    }
    // With no match, including an empty map, a read-only transport is returned instead of null.
    return ReadOnlyUsbTransport()
}
