/*
 * Bridges a web page to receipt printers over USB, classic Bluetooth RFCOMM or Bluetooth LE, and
 * returns results as JSON strings. list() collects candidate devices, connect() clears any earlier
 * link and opens one transport, and write() sends decoded bytes through the handle that is set.
 * write() checks the USB handles first, then the GATT characteristic, then the RFCOMM stream. The
 * id of the last successful connection is stored in shared preferences, so write() can reconnect
 * by itself when nothing is connected. Connection and write failures come back as
 * {"ok":false,"error":...} instead of exceptions, and disconnect() clears every transport field at
 * once.
 */
package com.syvilix.pos

import android.Manifest
import android.annotation.SuppressLint
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import androidx.core.content.ContextCompat
import org.json.JSONArray
import org.json.JSONObject
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Missing Bluetooth permissions are handled at runtime instead, through canUseBluetooth() and the
 * SecurityException catches around each Bluetooth call.
 */
@SuppressLint("MissingPermission")
class SyvilixPrinter(private val context: Context) {

    /**
     * Holds a single key, "last", with the id of the most recent successful connection; write()
     * reads it to reconnect.
     */
    private val prefs = context.getSharedPreferences("syvilix-printer", Context.MODE_PRIVATE)

    /**
     * The three USB fields are set together in connectUsb() and cleared together in disconnect().
     * write() takes the USB path only when both the connection and the endpoint are non-null.
     */
    private var usbConnection: UsbDeviceConnection? = null
    private var usbInterface: UsbInterface? = null
    private var usbEndpointOut: UsbEndpoint? = null

    /**
     * Non-null only after a successful connect; write() treats null as "not connected" and tries
     * the saved id.
     */
    private var connectedId: String? = null
    private var connectedName: String? = null
    /**
     * gatt and bleChar are assigned together in onServicesDiscovered, and only when a writable
     * characteristic exists.
     */
    private var gatt: BluetoothGatt? = null
    private var bleChar: BluetoothGattCharacteristic? = null
    private var socket: BluetoothSocket? = null
    private var output: OutputStream? = null
    /**
     * Payload bytes per BLE write. 20 matches the default ATT MTU of 23 minus its 3-byte header.
     * onMtuChanged raises it after a larger MTU is negotiated.
     */
    private var bleChunkSize = 20

    /**
     * write() creates this for each BLE chunk, and onCharacteristicWrite counts it down on a
     * Bluetooth callback thread. It is volatile because the two threads share it.
     */
    @Volatile private var writeLatch: CountDownLatch? = null
    /**
     * Status of the last write confirmation, read by write() after the latch is released.
     */
    @Volatile private var lastWriteOk = true

    private fun adapter(): BluetoothAdapter? {
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        return manager?.adapter
    }

    private fun usbManager(): UsbManager? =
        context.getSystemService(Context.USB_SERVICE) as? UsbManager

    private fun granted(permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Returns false when there is no adapter or it is off. Android 12 and later need the runtime
     * CONNECT and SCAN permissions; older releases need BLUETOOTH plus fine location, which
     * scanning required there.
     */
    private fun canUseBluetooth(): Boolean {
        val adapter = adapter() ?: return false
        if (!adapter.isEnabled) return false
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            granted(Manifest.permission.BLUETOOTH_CONNECT) &&
            granted(Manifest.permission.BLUETOOTH_SCAN)
        } else {
            granted(Manifest.permission.BLUETOOTH) &&
            granted(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    /**
     * Runs two passes. The first accepts only a bulk OUT endpoint on a printer-class interface.
     * The second accepts any bulk OUT endpoint except on a hub interface. So a printer-class
     * interface wins even if a vendor interface with a bulk OUT endpoint comes earlier.
     */
    private fun findUsbPrinterEndpoint(device: UsbDevice): Pair<UsbInterface, UsbEndpoint>? {
        for (i in 0 until device.interfaceCount) {
            val ui = device.getInterface(i)
            if (ui.interfaceClass != UsbConstants.USB_CLASS_PRINTER) continue
            for (e in 0 until ui.endpointCount) {
                val ep = ui.getEndpoint(e)
                if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                    ep.direction == UsbConstants.USB_DIR_OUT) return Pair(ui, ep)
            }
        }
        // No printer-class interface: accept any bulk OUT endpoint that is not on a hub interface
        for (i in 0 until device.interfaceCount) {
            val ui = device.getInterface(i)
            if (ui.interfaceClass == UsbConstants.USB_CLASS_HUB) continue
            for (e in 0 until ui.endpointCount) {
                val ep = ui.getEndpoint(e)
                if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                    ep.direction == UsbConstants.USB_DIR_OUT) return Pair(ui, ep)
            }
        }
        return null
    }

    private fun usbDisplayName(device: UsbDevice): String {
        // productName can throw on some devices, so any exception becomes null.
        val product = try { device.productName } catch (e: Exception) { null }?.trim()
        // For example, a null product name with vendorId 1234 and productId 5678 gives "Impresora
        // USB (1234:5678)".
        return (if (product.isNullOrEmpty()) "Impresora USB" else product) +
            " (${device.vendorId}:${device.productId})"
    }

    @JavascriptInterface
    fun platform(): String = "android"

    @JavascriptInterface
    fun log(level: String, message: String) {
        // Every level is logged at info priority; the level only shows up as a text prefix.
        Log.i(TAG, "[$level] $message")
    }

    @JavascriptInterface
    fun list(): String {
        // Builds a JSON array of {id, name, transport}. USB ids are "usb:" plus the device path,
        // and Bluetooth ids are MAC addresses. The seen set removes duplicates across all sources.
        val out = JSONArray()
        val seen = mutableSetOf<String>()
        val found = mutableListOf<JSONObject>()

        try {
            // Only USB devices with a usable bulk OUT endpoint are listed.
            usbManager()?.deviceList?.values?.forEach { dev ->
                if (findUsbPrinterEndpoint(dev) != null) {
                    val id = "usb:" + dev.deviceName
                    if (seen.add(id)) {
                        found += JSONObject().put("id", id).put("name", usbDisplayName(dev)).put("transport", "usb")
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "USB list error: ${e.message}")
        }

        // The whole Bluetooth part is skipped when the adapter is missing or off, or when
        // permissions are not granted.
        if (canUseBluetooth()) adapter()?.let { adapter ->
            fun add(device: BluetoothDevice, fallbackName: String? = null) {
                // Devices without an address are skipped.
                val address = device.address ?: return
                // Uses the device's own name if it can be read, otherwise the name from the scan
                // record. A device with neither is dropped.
                val name = (try {
                    device.name
                } catch (e: SecurityException) {
                    null
                } ?: fallbackName)?.trim() ?: return
                // Unnamed devices are not listed
                if (name.isBlank() || name == "null") return
                // The first entry for an address wins, so bonded devices keep the name they had
                // before scanning.
                if (!seen.add(address)) return
                found += JSONObject()
                    .put("id", address)
                    .put("name", name)
                    .put("transport", "bluetooth")
            }

            try {
                // Bonded devices go in before the scan, so they appear even if nearby devices are
                // not advertising.
                adapter.bondedDevices?.forEach { add(it) }
            } catch (e: SecurityException) { }

            // Only onScanFailed releases this latch, so a working scan always runs the full 3500
            // ms before it is stopped.
            val latch = CountDownLatch(1)
            val scanCallback = object : ScanCallback() {
                override fun onScanResult(callbackType: Int, result: ScanResult) {
                    val name = try {
                        result.scanRecord?.deviceName
                    } catch (e: Exception) {
                        null
                    }
                    // Scan results arrive on another thread, so additions to found are
                    // synchronized with the final copy.
                    synchronized(found) { add(result.device, name) }
                }
                override fun onScanFailed(errorCode: Int) { latch.countDown() }
            }
            try {
                // The scan has no filters, so every advertising named device can be listed, not
                // only printers.
                adapter.bluetoothLeScanner?.startScan(scanCallback)
                latch.await(3500, TimeUnit.MILLISECONDS)
                adapter.bluetoothLeScanner?.stopScan(scanCallback)
            } catch (e: Exception) { }
        }
        // Copies under the same lock the scan callback uses, in case a late result is still being
        // added.
        synchronized(found) { found.forEach { out.put(it) } }
        return out.toString()
    }

    private fun findBtDevice(id: String): BluetoothDevice? {
        // Looks for a bonded device whose address matches, ignoring case, before falling back to
        // getRemoteDevice.
        val adapter = adapter() ?: return null
        try {
            adapter.bondedDevices?.firstOrNull { it.address?.equals(id, true) == true }
                ?.let { return it }
        } catch (e: SecurityException) { }
        // getRemoteDevice throws on a malformed address; that case returns null, and connect()
        // reports the printer as unavailable.
        return try {
            adapter.getRemoteDevice(id)
        } catch (e: Exception) {
            null
        }
    }

    @JavascriptInterface
    fun connect(id: String): String {
        // Any existing link is closed first, so no stale handle is left that write() might pick
        // before the new transport.
        disconnect()
        if (id.startsWith("usb:")) return connectUsb(id, id.removePrefix("usb:"))

        if (!canUseBluetooth()) {
            return error("Faltan permisos de Bluetooth.")
        }
        val device = findBtDevice(id) ?: return error("Esa impresora no está disponible.")
        val name = try {
            device.name
        } catch (e: SecurityException) {
            null
        } ?: id
        val type = try {
            device.type
        } catch (e: SecurityException) {
            BluetoothDevice.DEVICE_TYPE_UNKNOWN
        }
        // Classic-only devices try RFCOMM first. LE, dual-mode and unknown types try GATT first.
        // Each falls back to the other transport on failure.
        val ok = when (type) {
            BluetoothDevice.DEVICE_TYPE_CLASSIC -> connectSpp(device) || connectBle(device)
            else -> connectBle(device) || connectSpp(device)
        }
        return if (ok) {
            connectedId = id; connectedName = name
            // Saved so that a later write() with no live connection can reconnect to this printer.
            prefs.edit().putString("last", id).apply()
            JSONObject().put("ok", true).put("name", name).put("transport", "bluetooth").toString()
        } else {
            error("No se pudo conectar con $name. Enciéndela y vuelve a intentarlo.")
        }
    }

    /**
     * Blocks for up to 15 s while the user answers the system permission dialog. The receiver is
     * registered before the request so the reply cannot be missed. If the wait times out, the
     * result falls back to hasPermission().
     */
    private fun ensureUsbPermission(mgr: UsbManager, device: UsbDevice): Boolean {
        if (mgr.hasPermission(device)) return true
        val latch = CountDownLatch(1)
        var granted = false
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                if (intent?.action == ACTION_USB_PERMISSION) {
                    granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                    latch.countDown()
                }
            }
        }
        val filter = IntentFilter(ACTION_USB_PERMISSION)
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        return try {
            // On Android 12 and later the PendingIntent must be mutable, so the system can add the
            // grant extra to the broadcast.
            val flags = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                PendingIntent.FLAG_MUTABLE else 0)
            val pi = PendingIntent.getBroadcast(
                context, 0,
                Intent(ACTION_USB_PERMISSION).setPackage(context.packageName), flags,
            )
            mgr.requestPermission(device, pi)
            latch.await(15, TimeUnit.SECONDS)
            granted || mgr.hasPermission(device)
        } catch (e: Exception) {
            false
        } finally {
            // Always unregistered, even on timeout or error, so receivers do not pile up across
            // calls.
            try { context.unregisterReceiver(receiver) } catch (e: Exception) { }
        }
    }

    /**
     * Steps run in order: find the device by path, pick the endpoint, get permission, open, and
     * claim the interface. Each failure returns its own error message.
     */
    private fun connectUsb(fullId: String, deviceName: String): String {
        val mgr = usbManager() ?: return error("USB OTG no disponible en este dispositivo.")
        val device = mgr.deviceList.values.firstOrNull { it.deviceName == deviceName }
            ?: return error("Impresora USB desconectada.")
        val ep = findUsbPrinterEndpoint(device)
            ?: return error("El dispositivo USB no expone un puerto de impresión ESC/POS.")

        if (!ensureUsbPermission(mgr, device)) {
            return error("Permiso USB rechazado. Acepta el acceso USB para imprimir.")
        }

        val conn = mgr.openDevice(device)
            ?: return error("No se pudo abrir la impresora USB.")
        // Passing force=true detaches any kernel driver bound to the interface. If the claim
        // fails, the opened connection is closed here because no field holds it yet.
        if (!conn.claimInterface(ep.first, true)) {
            conn.close()
            return error("No se pudo reservar la interfaz USB de la impresora.")
        }

        usbConnection = conn
        usbInterface = ep.first
        usbEndpointOut = ep.second

        val name = usbDisplayName(device)
        connectedId = fullId; connectedName = name
        prefs.edit().putString("last", fullId).apply()
        return JSONObject().put("ok", true).put("name", name).put("transport", "usb").toString()
    }

    /**
     * The callback chain runs connect, then requestMtu(512), then onMtuChanged, then
     * discoverServices, then onServicesDiscovered. If the MTU request is not issued, it goes
     * straight to discovery. Any state other than connected releases the latch. Success means
     * bleChar was set within 12 s.
     */
    private fun connectBle(device: BluetoothDevice): Boolean {
        bleChunkSize = 20
        val latch = CountDownLatch(1)
        val callback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    var requested = false; try { requested = g.requestMtu(512) } catch (e: Exception) { }
                    if (!requested) try { g.discoverServices() } catch (e: SecurityException) { latch.countDown() }
                } else {
                    latch.countDown()
                }
            }
            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
                // For example, a negotiated MTU of 247 gives 244, capped to 180. An MTU of 23 or a
                // failed status keeps 20.
                if (status == BluetoothGatt.GATT_SUCCESS && mtu > 23) bleChunkSize = (mtu - 3).coerceAtMost(180)
                try { g.discoverServices() } catch (e: SecurityException) { latch.countDown() }
            }
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
                findWritable(g)?.let {
                    bleChar = it
                    gatt = g
                }
                latch.countDown()
            }
            override fun onCharacteristicWrite(
                g: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int,
            ) {
                // Records this chunk's status before releasing the waiting write().
                lastWriteOk = (status == BluetoothGatt.GATT_SUCCESS)
                writeLatch?.countDown()
            }
        }
        return try {
            val gattConn = device.connectGatt(
                context, false, callback, BluetoothDevice.TRANSPORT_LE,
            )
            latch.await(12, TimeUnit.SECONDS)
            // On failure the GATT handle is disconnected and closed here, because gatt was never
            // assigned and disconnect() would not reach it.
            bleChar != null || run {
                try {
                    gattConn?.disconnect()
                    gattConn?.close()
                } catch (e: SecurityException) { }
                false
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * A characteristic counts as writable if it supports write with or without a response.
     */
    private fun isWritableChar(c: BluetoothGattCharacteristic): Boolean {
        val p = c.properties
        return (p and BluetoothGattCharacteristic.PROPERTY_WRITE) != 0 ||
            (p and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
    }

    /**
     * Checks the known service and characteristic pairs in list order first, then takes the first
     * writable characteristic in any service.
     */
    private fun findWritable(g: BluetoothGatt): BluetoothGattCharacteristic? {
        val services = g.services ?: return null
        // Known printer services first, then any writable characteristic
        for ((svc, ch) in BLE_CANDIDATES) {
            val service = services.firstOrNull { it.uuid == svc } ?: continue
            // Within a matched service, the listed characteristic is preferred, then any writable
            // characteristic in that service.
            if (ch != null) {
                service.characteristics?.firstOrNull { it.uuid == ch && isWritableChar(it) }?.let { return it }
            }
            service.characteristics?.firstOrNull { isWritableChar(it) }?.let { return it }
        }
        for (s in services) {
            s.characteristics?.firstOrNull { isWritableChar(it) }?.let { return it }
        }
        return null
    }

    private fun connectSpp(device: BluetoothDevice): Boolean {
        return try {
            // The socket field is assigned before connect() so the catch block can close a
            // half-open socket.
            val sock = device.createRfcommSocketToServiceRecord(SPP_UUID)
            socket = sock
            sock.connect()
            output = sock.outputStream
            true
        } catch (e: Exception) {
            try { socket?.close() } catch (e2: Exception) { }
            socket = null; output = null
            false
        }
    }

    @JavascriptInterface
    fun write(base64: String): String {
        val data = try {
            Base64.decode(base64, Base64.DEFAULT)
        } catch (e: Exception) {
            null
        } ?: return error("Los datos de impresión no son base64 válido.")
        if (data.isEmpty()) return error("No hay nada que imprimir.")

        // With no active connection, reconnects to the saved id. Without a saved id, or if that
        // reconnect fails, it asks the user to connect a printer.
        if (connectedId == null) {
            val last = prefs.getString("last", null) ?: return error(
                "Conecta una impresora en «Esta terminal imprime».",
            )
            if (!JSONObject(connect(last)).optBoolean("ok")) {
                return error("Conecta una impresora en «Esta terminal imprime».")
            }
        }

        usbConnection?.let { conn ->
            usbEndpointOut?.let { ep ->
                var offset = 0
                while (offset < data.size) {
                    // Sends at most 4096 bytes per bulk transfer. For example, 10000 bytes go out
                    // as 4096, 4096 and 1808. Because offset moves by the count actually sent, a
                    // short transfer resends the rest.
                    val chunk = data.copyOfRange(offset, minOf(4096, data.size - offset) + offset)
                    // Each transfer may take up to 8000 ms. A return of zero or below is treated
                    // as failure.
                    val n = conn.bulkTransfer(ep, chunk, chunk.size, 8000)
                    if (n <= 0) return error("La impresora USB rechazó la escritura.")
                    offset += n
                }
                return JSONObject().put("ok", true).toString()
            }
        }

        val ch = bleChar
        val g = gatt
        if (ch != null && g != null) {
            // Write-without-response is used whenever the characteristic supports it; otherwise
            // the default acknowledged write is used.
            val writeType = if ((ch.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0)
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE else BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            // For example, with a chunk size of 180, 500 bytes go out as 180, 180 and 140.
            val chunkSize = bleChunkSize.coerceIn(20, 180)
            var offset = 0
            while (offset < data.size) {
                val chunk = data.copyOfRange(offset, minOf(offset + chunkSize, data.size))
                // Each chunk waits for its onCharacteristicWrite confirmation
                val latch = CountDownLatch(1)
                // Reset before each write so the flag reflects only this chunk's callback.
                lastWriteOk = true
                writeLatch = latch
                val accepted = try {
                    // Before API 33 the bytes are set on the characteristic and the call returns a
                    // boolean. From API 33 they are passed directly and a status code is returned.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        ch.writeType = writeType
                        ch.value = chunk
                        g.writeCharacteristic(ch)
                    } else {
                        g.writeCharacteristic(ch, chunk, writeType) == BluetoothStatusCodes.SUCCESS
                    }
                } catch (e: SecurityException) {
                    false
                }
                if (!accepted) {
                    writeLatch = null
                    return error("La impresora BLE rechazó los datos.")
                }
                // Each chunk waits up to 2500 ms; a timeout or a failure status stops the whole
                // job.
                val confirmed = try {
                    latch.await(2500, TimeUnit.MILLISECONDS)
                } catch (e: InterruptedException) {
                    false
                }
                writeLatch = null
                if (!confirmed || !lastWriteOk) return error("Error de confirmación BLE al imprimir.")
                offset += chunk.size
            }
            return JSONObject().put("ok", true).toString()
        }

        // RFCOMM is the last option and sends the whole buffer in one write, then flushes.
        val stream = output ?: return error("La impresora no está conectada.")
        return try {
            stream.write(data)
            stream.flush()
            JSONObject().put("ok", true).toString()
        } catch (e: Exception) {
            error("No se pudo escribir en la impresora: ${e.message}")
        }
    }

    @JavascriptInterface
    fun disconnect() {
        try {
            usbInterface?.let { usbConnection?.releaseInterface(it) }
        } catch (e: Exception) { }
        try { usbConnection?.close() } catch (e: Exception) { }
        usbInterface = null
        usbEndpointOut = null
        usbConnection = null
        try { gatt?.disconnect() } catch (e: SecurityException) { }
        try { gatt?.close() } catch (e: Exception) { }
        try { socket?.close() } catch (e: Exception) { }
        gatt = null; bleChar = null; socket = null; output = null
        connectedId = null; connectedName = null
    }

    private fun error(message: String): String =
        JSONObject().put("ok", false).put("error", message).toString()

    @JavascriptInterface
    fun isAvailable(): Boolean = true

    @JavascriptInterface
    fun version(): String = BuildConfig.VERSION_NAME

    companion object {
        private const val TAG = "SyvilixPrinter"
        /**
         * Public, unlike the other constants, so code outside this class can refer to it.
         */
        const val BRIDGE_NAME = "SyvilixPrinter"
        private const val ACTION_USB_PERMISSION = "com.syvilix.pos.USB_PERMISSION"

        /**
         * Pairs of a service UUID and a preferred characteristic UUID, where null means any
         * writable characteristic in that service. List order sets the priority in findWritable().
         */
        private val BLE_CANDIDATES = listOf(
            UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e") to UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"),
            UUID.fromString("000018f0-0000-1000-8000-00805f9b34fb") to UUID.fromString("00002af1-0000-1000-8000-00805f9b34fb"),
            UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb") to null,
            UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb") to null,
            UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455") to null,
            UUID.fromString("e7810a71-73ae-499d-8c15-faa9aef0c3f2") to null,
        )

        /**
         * The standard Serial Port Profile UUID, used to open the RFCOMM socket in connectSpp().
         */
        private val SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")
    }
}
