/*
 * Stand-in for the M500 USB ultrasonic microphone, which is a device: a UsbDevice with the M500's
 * vendor and product ids (interface 0 with one bulk IN and one bulk OUT endpoint) added to
 * Robolectric's UsbManager with permission, and a shadow of UsbDeviceConnection that answers the
 * 32-byte BatMic commands (byte 6: 1 stream on, 4 stream off, 2 and 3 LED). While streaming, bulk IN
 * reads return the s16le PCM of the WAV file that the setting m500.input names, paced at the
 * device's 1,000,000 bytes a second; when not streaming, or past the end of that PCM, a read waits
 * its timeout and returns -1.
 */
package com.ixrovik.m500

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.IUsbSerialReader
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

object M500Device {
    /** The WAV file streamed once the app sends stream-on; the setting m500.input names it. */
    @Volatile var input: File? = System.getProperty("m500.input")?.takeIf { it.isNotEmpty() }?.let(::File)
    @Volatile var streaming = false
        private set
    /** LED commands received (2 flash, 3 on). */
    @Volatile var ledCommands = 0
        private set
    private var pcm = ByteArray(0)
    private var pos = 0
    private lateinit var device: UsbDevice

    /** Plugs the device in: reads [input] and adds the device to the UsbManager, permission granted. */
    fun attach(context: Context): UsbDevice {
        pcm = input?.let { pcmOf(it.readBytes()) } ?: ByteArray(0)
        pos = 0
        streaming = false
        ledCommands = 0
        val intf = UsbInterface(0, 0, "M500", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0).apply {
            setEndpoints(arrayOf(
                UsbEndpoint(UsbConstants.USB_DIR_IN or 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                UsbEndpoint(UsbConstants.USB_DIR_OUT or 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)))
        }
        val config = UsbConfiguration(1, "M500", 0, 50).apply { setInterfaces(arrayOf(intf)) }
        device = UsbDevice.Builder("/dev/bus/usb/001/002", M500Usb.VENDOR_ID, M500Usb.PRODUCT_ID,
            0, 0, 0, "M500", "M500", "1.0", arrayOf(config), "M500", false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String?) = "M500" })
        shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
        return device
    }

    /** Unplugs the device and sends the system's detach broadcast. */
    fun detach(context: Context) {
        shadowOf(context.getSystemService(UsbManager::class.java)).removeUsbDevice(device)
        streaming = false
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
    }

    /** The data chunk of a RIFF/WAVE file. */
    private fun pcmOf(wav: ByteArray): ByteArray {
        val b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        var p = 12
        while (p + 8 <= wav.size) {
            val id = String(wav, p, 4, Charsets.US_ASCII)
            val len = b.getInt(p + 4)
            if (id == "data") return wav.copyOfRange(p + 8, minOf(wav.size, p + 8 + len))
            p += 8 + len + (len and 1)
        }
        error("no data chunk in $input")
    }

    internal fun transfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
            if (length < 32 || String(buffer, 0, 6, Charsets.US_ASCII) != "BatMic") return -1
            when (buffer[6].toInt()) {
                1 -> streaming = true
                4 -> streaming = false
                2, 3 -> ledCommands++
                else -> return -1
            }
            return length
        }
        val n = synchronized(this) {
            minOf(length, pcm.size - pos).also { if (streaming && it > 0) { System.arraycopy(pcm, pos, buffer, 0, it); pos += it } }
        }
        if (!streaming || n <= 0) {
            Thread.sleep(timeout.toLong())
            return -1
        }
        Thread.sleep(n / 1000L)
        return n
    }
}

@Implements(UsbDeviceConnection::class)
class ShadowM500Connection {
    @Implementation
    protected fun claimInterface(intf: UsbInterface, force: Boolean): Boolean = true

    @Implementation
    protected fun releaseInterface(intf: UsbInterface): Boolean = true

    @Implementation
    protected fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int =
        M500Device.transfer(endpoint, buffer, length, timeout)
}
