/*
 * Scans the attached USB devices, logs each one's vendor and product ids, and returns a transport
 * object for the first device whose id pair is recognised, with that device already set on it.
 */
package ru.jaltelio.Shepherd10

import android.hardware.usb.UsbDevice

/**
 * Returns the driver according to found device
 * @param devices the device list
 *
 * @return the driver
 */
fun selectDriver(devices: HashMap<String, UsbDevice>, mLog: FileLogger): UsbTransport {
    // HashMap iteration order is unspecified, so when several supported devices are attached,
    // which one gets chosen does not follow insertion order.
    for ((key, value) in devices) {
        val vendorId = value.vendorId
        val productId = value.productId
        mLog.writeLine("USB device: $key vId: $vendorId pId: $productId")
        if (vendorId == 1027 && productId == 24597 || vendorId == 1027 && productId == 24577) { //FT232
            mLog.writeLine("Using Ftdi driver")
            val driver = DefaultUsbTransport()
            driver.setDevice(value)
            return driver
        }
        // Because && binds tighter than ||, vendor 9025 matches with any product id, while the
        // other two vendors need their exact product id.
        if (vendorId == 9025 || vendorId == 5824 && productId == 1155 || vendorId == 5446 && productId == 424) {
            mLog.writeLine("Using cdc-acm driver")
            val driver = CdcAcmDriver()
            driver.setDevice(value)
            driver.setPortName("cdc-acm")
            if (vendorId == 5446 && productId == 424) driver.setPortName("neo8")
            return driver
        }
        if (vendorId == 4292 && productId == 60000) {
            mLog.writeLine("Using cp210x driver")
            val driver = SimpleUsbTransport()
            driver.setDevice(value)
            return driver
        }
        if (vendorId == 1659 && productId == 8963) {
            mLog.writeLine("Using PL2303 driver")
            val driver = Pl2303Driver()
            driver.setPortName("pl2303")
            driver.setDevice(value)
            return driver
        }
        if (vendorId == 6790 && productId == 29987) { //ch340
            mLog.writeLine("Using CH340 driver")
            val driver = BufferedUsbTransport()
            driver.setDevice(value)
            return driver
        }
    }
    // Reached for an empty map or when nothing matches; this transport gets no device set.
    return ReadOnlyUsbTransport()
}
