/*
 * Wraps Android USB Host access to one M500 device. open() claims interface 0 and resolves its
 * bulk IN and OUT endpoints, sendCommand() writes 32-byte packets from buildCommand() to OUT, and
 * readChunk() pulls data from IN. The nullable connection is the shared state: both I/O calls
 * return failure while it is null. open() must run before any I/O, reopen() swaps in a fresh
 * connection, and close() sets a flag that stops later reopen() calls from reviving the handle.
 */
package com.ixrovik.m500

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbManager
import java.io.Closeable
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * USB Host access to the M500 mic. Claims interface 0 and drives it with the
 * "BatMic" 32-byte command ([buildCommand]) over bulk endpoints.
 */
class M500Usb(
    private val usbManager: UsbManager,
    private val device: UsbDevice,
) : Closeable {

    /**
     * Volatile so that close() on one thread and reopen() or I/O on another see each other's
     * writes to the connection and the flag.
     */
    @Volatile private var connection: UsbDeviceConnection? = null
    @Volatile private var closed = false
    /**
     * Set only by claimAndResolveEndpoints, so reading either before a successful claim throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var endpointIn: UsbEndpoint
    private lateinit var endpointOut: UsbEndpoint

    val deviceName: String
        get() = device.deviceName

    /** Open and claim the interface. Throws if the device can't be opened/claimed. */
    fun open() {
        // Clearing the flag lets a closed handle be opened again, after which reopen() works once
        // more.
        closed = false
        val conn =
            checkNotNull(usbManager.openDevice(device)) {
                "openDevice failed (USB permission missing or device gone)"
            }
        connection = conn
        try {
            claimAndResolveEndpoints(conn)
        } catch (e: Exception) {
            // A bulk endpoint was absent (or another app wouldn't release): close the
            // connection before propagating, mirroring the reopen() cleanup.
            connection = null
            // Each cleanup step is wrapped on its own, so a failing release still lets close run,
            // and the original exception is rethrown instead of a cleanup one.
            runCatching { conn.releaseInterface(device.getInterface(0)) }
            runCatching { conn.close() }
            throw e
        }
    }

    private fun claimAndResolveEndpoints(conn: UsbDeviceConnection) {
        val intf = device.getInterface(0)
        // Passing true forces any kernel driver off the interface so the claim can succeed.
        check(conn.claimInterface(intf, true)) {
            "claimInterface failed — is another app using the M500?"
        }
        var epIn: UsbEndpoint? = null
        var epOut: UsbEndpoint? = null
        for (i in 0 until intf.endpointCount) {
            val ep = intf.getEndpoint(i)
            if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                // Non-bulk endpoints are skipped, and if several bulk endpoints share a direction,
                // the last one found wins.
                if (ep.direction == UsbConstants.USB_DIR_IN) epIn = ep else epOut = ep
            }
        }
        endpointIn = checkNotNull(epIn) { "bulk IN endpoint not found" }
        endpointOut = checkNotNull(epOut) { "bulk OUT endpoint not found" }
    }

    /**
     * Re-establish a live, claimed connection, only while this handle is still open.
     * Returns whether a connection is live.
     */
    fun reopen(): Boolean {
        if (closed) return false
        connection?.let { old ->
            // Drop the stale connection up front so a failed re-open leaves no connection.
            connection = null
            runCatching {
                old.releaseInterface(device.getInterface(0))
                old.close()
            }
        }
        // A null from openDevice returns false with the old connection already dropped, so I/O
        // calls fail until a later reopen succeeds.
        val conn =
            usbManager.openDevice(device)
                ?: return false
        try {
            claimAndResolveEndpoints(conn)
            if (closed) {
                // close() ran while claiming (its connection snapshot was null, so it
                // didn't release this handle itself) — undo or the interface leaks.
                runCatching { conn.releaseInterface(device.getInterface(0)) }
                runCatching { conn.close() }
                return false
            }
            connection = conn
            return true
        } catch (e: Exception) {
            runCatching { conn.releaseInterface(device.getInterface(0)) }
            runCatching { conn.close() }
            return false
        }
    }

    /**
     * Whether the mic currently attached still has the deviceId captured by this handle.
     */
    fun isDeviceStillEnumerated(): Boolean {
        // Compares deviceId rather than only vendor and product, so another M500, or the same one
        // enumerated again under a new id, reports false.
        val current = find(usbManager) ?: return false
        return current.deviceId == device.deviceId
    }

    companion object {
        const val VENDOR_ID = 0x287D
        const val PRODUCT_ID = 0x0146

        const val SAMPLE_RATE = 500_000
        const val READ_SIZE = 128 * 1024

        const val CMD_STREAM_ON: Byte = 1
        const val CMD_LED_FLASH: Byte = 2
        const val CMD_LED_ON: Byte = 3
        const val CMD_STREAM_OFF: Byte = 4

        /** Find the M500 among attached USB devices, or null if it isn't present. */
        fun find(usbManager: UsbManager): UsbDevice? =
            usbManager.deviceList.values.firstOrNull {
                it.vendorId == VENDOR_ID && it.productId == PRODUCT_ID
            }

        /**
         * Applies the same vendor and product test as find to one given device, which may be null.
         */
        fun matches(device: UsbDevice?): Boolean =
            device != null && device.vendorId == VENDOR_ID && device.productId == PRODUCT_ID

        /**
         * Build the "BatMic" 32-byte command:
         *   [0..5] "BatMic" · [6] command · [7..10] rate u32 LE · [11..14] 16384 u32 LE
         *   [15..18] zero · [19..20] zero · [21] 0xFF on LED commands, else 0
         */
        fun buildCommand(cmd: Byte): ByteArray {
            // allocate zero-fills all 32 bytes and the puts below write only [0..21], so bytes 22
            // to 31 stay zero; array() returns the whole backing array.
            val b = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN)
            b.put("BatMic".toByteArray(Charsets.US_ASCII)) // [0..5]
            b.put(cmd) // [6]
            b.putInt(SAMPLE_RATE) // [7..10]
            b.putInt(16384) // [11..14]
            b.putInt(0) // [15..18]
            b.put(0) // [19]
            b.put(0) // [20]
            // -1 as a byte is 0xFF: for example, CMD_LED_ON (3) gives byte 6 = 3 and byte 21 =
            // 0xFF, while CMD_STREAM_ON (1) leaves byte 21 at 0.
            b.put((if (cmd == CMD_LED_FLASH || cmd == CMD_LED_ON) -1 else 0).toByte()) // [21]
            return b.array()
        }

        private const val COMMAND_TIMEOUT_MS = 1000

        /** Bound on every bulk read. */
        private const val READ_TIMEOUT_MS = 1000
    }

    fun sendCommand(cmd: Byte): Boolean {
        val conn = connection ?: return false
        val pkt = buildCommand(cmd)
        // Success means the whole packet went out: a short or negative transfer result gives
        // false.
        return conn.bulkTransfer(endpointOut, pkt, pkt.size, COMMAND_TIMEOUT_MS) == pkt.size
    }

    /**
     * One bulk-IN read into the caller's preallocated [buffer]. Returns the bulk transfer
     * result (negative on timeout or error), or `-1` when there is no connection.
     */
    fun readChunk(buffer: ByteArray): Int {
        val conn = connection ?: return -1
        // On success, bulkTransfer returns the byte count received, at most buffer.size, after
        // waiting up to READ_TIMEOUT_MS.
        return conn.bulkTransfer(endpointIn, buffer, buffer.size, READ_TIMEOUT_MS)
    }

    override fun close() {
        // Flag first, so a concurrent reopen() won't install a new connection afterwards.
        closed = true
        // Nulling the field before release means a second close() returns at once, and I/O calls
        // stop using the released connection.
        val conn = connection ?: return
        connection = null
        runCatching { conn.releaseInterface(device.getInterface(0)) }
        runCatching { conn.close() }
    }
}
